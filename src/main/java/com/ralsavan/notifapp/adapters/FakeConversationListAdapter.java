/*
 * Shows a fixed chat-style conversation in a list, with each FakeConversationObject drawn as a
 * left or right bubble holding its message and an hour:minute time. Right-hand bubbles also show a
 * read or receipt icon next to the time.
 */
package com.ralsavan.notifapp.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ralsavan.notifapp.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class FakeConversationListAdapter extends ArrayAdapter<FakeConversationObject> {
	
	private final Context mContext;
	private final LayoutInflater mInflater;
	private ArrayList<FakeConversationObject> mList = new ArrayList<FakeConversationObject>();
	
	public FakeConversationListAdapter(Context context, ArrayList<FakeConversationObject> list) {
		super(context, R.layout.item_fakeconversation_left, list);
		mContext = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mList = list;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;

		// Each call inflates a new row from the layout that matches the side, rather than reusing
		// convertView.
		if(mList.get(position).mAlignLeft)
			v = mInflater.inflate(R.layout.item_fakeconversation_left, parent, false);
		else
			v = mInflater.inflate(R.layout.item_fakeconversation_right, parent, false);
		
		((TextView) v.findViewById(R.id.tv_message)).setText(mList.get(position).mMessage);
		((TextView) v.findViewById(R.id.tv_date)).setText(formatToShortTime(mList.get(position).mDate));
		// Only right-aligned rows get an icon; mRead chooses between the read and receipt
		// drawables.
		if(!mList.get(position).mAlignLeft)
			if(mList.get(position).mRead) {
				Drawable img = mContext.getResources().getDrawable(R.drawable.ic_message_read);
				// setCompoundDrawables uses the drawable's own bounds, so the intrinsic size is
				// set first.
				img.setBounds(0, 0, img.getIntrinsicWidth(), img.getIntrinsicHeight());
				((TextView) v.findViewById(R.id.tv_date)).setCompoundDrawables(null, null, img, null);
			} else {
				Drawable img = mContext.getResources().getDrawable(R.drawable.ic_message_receipt);
				img.setBounds(0, 0, img.getIntrinsicWidth(), img.getIntrinsicHeight());
				((TextView) v.findViewById(R.id.tv_date)).setCompoundDrawables(null, null, img, null);
			}
		
		return v;
	}
	
	private String formatToShortTime(long dateInMillis) {
		Date date = new Date(dateInMillis);
		// 24-hour time in the default time zone; 3:05 PM becomes "15:05".
		SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");

		return dateFormat.format(date);
	}

}
