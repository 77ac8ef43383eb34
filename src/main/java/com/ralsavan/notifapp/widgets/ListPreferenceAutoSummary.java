package com.ralsavan.notifapp.widgets;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A ListPreference whose summary is always the entry of its current value.
 */
public class ListPreferenceAutoSummary extends ListPreference {
  public ListPreferenceAutoSummary(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public CharSequence getSummary() {
    return getEntry();
  }
}
