/*
 * Adapts a list of NotifObject entries into rows that are either separator headers or notification
 * items. Item rows show a relative date plus the time, the message with any text up to the first
 * colon enlarged, and a group name tinted from a color table built in the constructor. Views are
 * reused through a view holder kept in each row's tag.
 */
package com.ralsavan.notifapp.adapters;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralsavan.notifapp.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class NotifListAdapter extends ArrayAdapter<NotifObject> {
	
	private final Context mContext;
	private final LayoutInflater mInflater;
	/**
	 * Static, so it is shared by every instance and rebuilt on each construction;
	 * NotifObject.mColor indexes it, so valid values are 0 to 5.
	 */
	public static int[] mGroupColors;
	
	private ArrayList<NotifObject> mNotifiList = new ArrayList<NotifObject>();
	
	public NotifListAdapter(Context context, ArrayList<NotifObject> values) {
		super(context, R.layout.item_notification, values);
		mContext = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mNotifiList = values;
		
		mGroupColors = new int[]{
				context.getResources().getColor(R.color.material_green_500),
				context.getResources().getColor(R.color.material_orange_500),
				context.getResources().getColor(R.color.material_light_green_500),
				context.getResources().getColor(R.color.material_deep_purple_a200),
				context.getResources().getColor(R.color.material_amber_500),
				context.getResources().getColor(R.color.material_light_blue_500)
				};
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		NotifiViewHolder holder;
		
		// Fresh rows are inflated once and their child views cached in the tag; recycled rows
		// reuse that holder.
		if(convertView == null) {
			convertView = mInflater.inflate(R.layout.item_notification, parent, false);
			
			holder = new NotifiViewHolder();
			holder.item_when = (TextView) convertView.findViewById(R.id.item_when);
			holder.item_message = (TextView) convertView.findViewById(R.id.item_message);
			holder.item_group = (TextView) convertView.findViewById(R.id.item_group);
			holder.layout_item = (RelativeLayout) convertView.findViewById(R.id.layout_item);
			holder.layout_separator = (RelativeLayout) convertView.findViewById(R.id.layout_separator);
			holder.item_message_separator = (TextView) convertView.findViewById(R.id.item_message_separator);
			convertView.setTag(holder);
			
		} else {
			holder = (NotifiViewHolder) convertView.getTag();
		}
		
		// Any exception while binding is printed, and the row is returned partly filled.
		try {
			
			// One layout serves both kinds, so each branch must set both visibilities or a
			// recycled row would keep the other kind's state.
			if(mNotifiList.get(position).mSeparator) {
				holder.layout_item.setVisibility(View.GONE);
				holder.layout_separator.setVisibility(View.VISIBLE);
				holder.item_message_separator.setText(mNotifiList.get(position).mMessage);
			} else {
				
				holder.layout_item.setVisibility(View.VISIBLE);
				holder.layout_separator.setVisibility(View.GONE);
				
				// mWhen holds millis, a space, then text shown as-is; "1400000000000 14:30"
				// becomes the date part, a space and "14:30".
				String[] whenSplitted = mNotifiList.get(position).mWhen.split(" ");
				holder.item_when.setText(millisStringToShortDateString(Long.parseLong(whenSplitted[0])) + " " + whenSplitted[1]);
				
				String message = mNotifiList.get(position).mMessage;
				// Example: "Ann: hi" renders "Ann:", colon included, at 16.5sp, and the rest at
				// the view's own size.
				if(message.contains(":")) {
					Spannable string = new SpannableString(message);
					string.setSpan(
							new AbsoluteSizeSpan((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16.5f, mContext.getResources().getDisplayMetrics())),
							0, message.indexOf(":") + 1,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					holder.item_message.setText(string);
				} else
				holder.item_message.setText(message);
				holder.item_group.setText(mNotifiList.get(position).mGroup);
				// An mColor outside 0 to 5 throws here and is caught above, leaving the color
				// unchanged.
				holder.item_group.setTextColor(mGroupColors[mNotifiList.get(position).mColor]);
			
			}
			
		} catch(Exception e) { e.printStackTrace(); }
		return convertView;
		
	}
	
	private int getTotalDaysBetweenMilli(long milliOld, long milliNew) {
		// Counts whole 24-hour spans truncated toward zero, not calendar days; 36 hours gives 1,
		// and 20 hours across midnight gives 0.
		return (int) ((milliNew - milliOld) / (1000*60*60*24));
	}
	
	private String millisStringToShortDateString(long milli) {

		Calendar now = Calendar.getInstance();
		int days = getTotalDaysBetweenMilli(milli, now.getTimeInMillis());
		
		String dateString;
		
		// For 0 days the result is empty, so the time line starts with a space, like " 14:30". A
		// time in the future gives a negative count and falls to the short date format.
		if(days == 0)
			dateString = "";
		else if(days == 1)
			dateString = mContext.getResources().getString(R.string.yesterday);
		else {
			DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
			dateString = df.format(milli);
		}
		
		return dateString;
		
	}
	/**
	 * Caches a row's child views so findViewById runs only when the row is first inflated.
	 */
	static class NotifiViewHolder {
		TextView item_when, item_message, item_group, item_message_separator;
		RelativeLayout layout_item, layout_separator;
	}
}
