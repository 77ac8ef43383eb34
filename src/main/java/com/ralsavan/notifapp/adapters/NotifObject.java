/*
 * Plain data for one notification list row: a when string of millis followed by a time, a group
 * name, the message, a color index, and a flag marking the row as a separator header.
 */
package com.ralsavan.notifapp.adapters;

public class NotifObject {
	public String mWhen;
	public String mGroup;
	public String mMessage;
	public int mColor;
	public boolean mSeparator;
	
	public NotifObject(String when, String group, String message, int color, boolean separator) {
		this.mWhen = when;
		this.mGroup = group;
		this.mMessage = message;
		this.mColor = color;
		this.mSeparator = separator;
	}
	
	/**
	 * Defaults to empty strings, color index 0 and a non-separator row.
	 */
	public NotifObject() {
		this.mWhen = "";
		this.mGroup = "";
		this.mMessage = "";
		this.mColor = 0;
		this.mSeparator = false;
	}
}
