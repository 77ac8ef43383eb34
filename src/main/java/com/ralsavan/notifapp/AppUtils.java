/*
 * Static helpers for counting separators and for whole days elapsed, found by integer division of
 * millisecond spans.
 */
package com.ralsavan.notifapp;

import android.content.Context;

public class AppUtils {
  public static int charCount(String s, String c) {
    // Counts matches of the regex c as the number of split pieces minus one; trailing matches are
    // dropped, so "a:b:" gives 1.
    return s.trim().split(c).length - 1;
  }

  public static long daysFromFirstInstall(Context context) {
    long installed = 0;
    try {
      installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0)
          .firstInstallTime;
    } catch (Exception e) {
    }

    return (System.currentTimeMillis() - installed) / (24 * 60 * 60 * 1000);
  }

  public static int getTotalDaysBetweenMilli(long milliOld, long milliNew) {
    return (int) ((milliNew - milliOld) / (1000 * 60 * 60 * 24));
  }
}
