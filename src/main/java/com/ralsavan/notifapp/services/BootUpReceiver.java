/*
 * Restores two things from default shared preferences when boot completes, and ignores any other
 * broadcast action. When showNotif is "3", it posts an ongoing notification that opens
 * MainActivity. It also enables or disables the GhostModeOnActivity component according to
 * showGhostModeShorcut.
 */
package com.ralsavan.notifapp.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.ralsavan.notifapp.ConstantValues;
import com.ralsavan.notifapp.MainActivity;
import com.ralsavan.notifapp.R;

public class BootUpReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

			// The preference is stored as a string and parsed here. With the default "1", no
			// notification is posted, since only 3 posts one; a non-numeric value would throw
			// NumberFormatException out of onReceive.
			int showNotif = Integer.parseInt(prefs.getString("showNotif", "1"));
			if (showNotif == 3) {
				NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).
						setSmallIcon(R.drawable.ic_launcher_notification).
						setContentTitle(context.getString(R.string.appName)).
						setContentText(context.getString(R.string.touchToOpen)).
						setOngoing(true);

				Intent notificationIntent = new Intent(context, MainActivity.class);
				PendingIntent intentPendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
				mBuilder.setContentIntent(intentPendingIntent);
				// Uses NOTIFICATION_GENERAL_ID, the same ID that NotifiAppService posts under, so
				// a later post there replaces this entry.
				mNotificationManager.notify(ConstantValues.NOTIFICATION_GENERAL_ID, mBuilder.build());
			}

			PackageManager pm = context.getPackageManager();
			// A missing key defaults to true, which puts the shortcut activity back to its
			// manifest default state. DONT_KILL_APP keeps the app process running when the
			// component state changes.
			if (prefs.getBoolean("showGhostModeShorcut", true)) {
				pm.setComponentEnabledSetting(new ComponentName("com.ralsavan.notifapp", "com.ralsavan.notifapp.extras.GhostModeOnActivity"), PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
			} else {
				pm.setComponentEnabledSetting(new ComponentName("com.ralsavan.notifapp", "com.ralsavan.notifapp.extras.GhostModeOnActivity"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
			}
		}
	}

}
