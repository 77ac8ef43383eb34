/*
 * Serializable value holder for one message in the fake conversation: its text, a time in millis,
 * which side it sits on and whether it counts as read.
 */
package com.ralsavan.notifapp.adapters;

import java.io.Serializable;

public class FakeConversationObject implements Serializable {
	public String mMessage;
	public long mDate;
	public boolean mAlignLeft;
	public boolean mRead;
	
	public FakeConversationObject(String message, long date, boolean alignLeft, boolean read) {
		this.mMessage = message;
		this.mDate = date;
		this.mAlignLeft = alignLeft;
		this.mRead = read;
	}
	
	/**
	 * Defaults to an empty, left-aligned, read message at time 0.
	 */
	public FakeConversationObject() {
		this.mMessage = "";
		this.mDate = 0;
		this.mAlignLeft = true;
		this.mRead = true;
	}
}
