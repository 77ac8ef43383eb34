/*
 * Puts the app in a ghost mode for WhatsApp. When the activity is created, it switches off Wi-Fi
 * and mobile data and records in default shared preferences which of them were on. It then posts
 * an ongoing notification whose tap starts GhostModeOffService, launches WhatsApp after a short
 * delay, and finishes. If WhatsApp has no launch intent, it only shows a toast and finishes,
 * leaving connectivity as it was.
 */
package com.ralsavan.notifapp.extras;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.ralsavan.notifapp.ConnectivityUtils;
import com.ralsavan.notifapp.ConstantValues;
import com.ralsavan.notifapp.R;
import com.ralsavan.notifapp.services.GhostModeOffService;

public class GhostModeOnActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// activate ghost mode
		ghostModeOn();
	}

	private void ghostModeOn() {
		// check if WhatsApp is installed
		if (isWhatsAppInstalled()) {
			// One editor serves both flags, and each put is committed at once. A flag is written
			// only when its connection was on, so a true value left from an earlier start stays
			// untouched when that connection is already off.
			SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(GhostModeOnActivity.this).edit();

			// save if wi-fi is enable and turn if off
			if (ConnectivityUtils.isWIFIEnabled(GhostModeOnActivity.this)) {
				prefsEditor.putBoolean("ghostModeStateWIFI", true).commit();
				ConnectivityUtils.setWIFIEnabled(GhostModeOnActivity.this, false);
			}

			// save if mobile data is enable and turn if off
			if (isMobileDataEnabled()) {
				prefsEditor.putBoolean("ghostModeStateData", true).commit();
				ConnectivityUtils.setMobileDataEnabled(GhostModeOnActivity.this, false);
			}

			// set ghost mode on notification
			NotificationManager mNotificationManager = (NotificationManager) GhostModeOnActivity.this.getSystemService(Context.NOTIFICATION_SERVICE);
			// The ghost-mode notification is cancelled and then reposted, so repeated ghost-mode
			// starts leave a single ongoing notification.
			mNotificationManager.cancel(ConstantValues.NOTIFICATION_GHOSTMODE_ID);

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(GhostModeOnActivity.this).
					setSmallIcon(R.drawable.ic_ghostmode_notification).
					setContentTitle(getString(R.string.ghostModeOn)).
					setContentText(getString(R.string.ghostModeOffInstructions)).
					setTicker(getString(R.string.ghostModeOn)).
					setOngoing(true);

			Intent notificationIntent = new Intent(GhostModeOnActivity.this, GhostModeOffService.class);
			// With request code 0 and no flags, a tap sends this Intent to GhostModeOffService
			// rather than opening a screen.
			PendingIntent intent = PendingIntent.getService(GhostModeOnActivity.this, 0, notificationIntent, 0);
			mBuilder.setContentIntent(intent);
			mNotificationManager.notify(ConstantValues.NOTIFICATION_GHOSTMODE_ID, mBuilder.build());

			// run WhatsApp
			Handler h = new Handler();
			// The Handler is created on the main thread during onCreate, so the launch runs there
			// 1500 ms later. The activity stays alive until then and finishes only after WhatsApp
			// has been started.
			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					Intent launchIntent = getPackageManager().getLaunchIntentForPackage(ConstantValues.WHATSAPP_PACKAGE);
					startActivity(launchIntent);

					// finish current activity
					finish();
				}
			}, 1500);
		} else {
			// no WhatsApp
			Toast.makeText(GhostModeOnActivity.this, getString(R.string.noWhatsApp), Toast.LENGTH_LONG).show();

			// finish current activity
			finish();
		}
	}

	private boolean isMobileDataEnabled() {
		// A missing mobile_data setting falls back to 1, so it counts as enabled and the caller
		// then tries to switch data off.
		return Settings.Secure.getInt(getContentResolver(), "mobile_data", 1) == 1;
	}

	private boolean isWhatsAppInstalled() {
		// Presence is judged by a launch intent, so a WhatsApp package with no launchable activity
		// is treated as not installed.
		Intent launchIntent = getPackageManager().getLaunchIntentForPackage(ConstantValues.WHATSAPP_PACKAGE);
		return launchIntent != null;
	}

}
