package com.ralsavan.notifapp.services;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.ralsavan.notifapp.ConnectivityUtils;
import com.ralsavan.notifapp.ConstantValues;

/**
 * Started by the ghost-mode notification: turns back on the radios that ghost mode turned
 * off, as its saved flags say, clears the flags, removes the notification and stops itself.
 */
public class GhostModeOffService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		if (prefs.getBoolean("ghostModeStateWIFI", false)) {
			ConnectivityUtils.setWIFIEnabled(this, true);
		}
		if (prefs.getBoolean("ghostModeStateData", false)) {
			ConnectivityUtils.setMobileDataEnabled(this, true);
		}
		prefs.edit().putBoolean("ghostModeStateWIFI", false).putBoolean("ghostModeStateData", false).commit();

		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(ConstantValues.NOTIFICATION_GHOSTMODE_ID);

		stopSelf();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
