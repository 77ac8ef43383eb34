/*
 * Hosts the app's settings screen: the activity fills its content area with a preference fragment
 * built from an XML resource and sets up an action bar whose home button closes the screen. The
 * fragment listens for preference changes only between onResume and onPause, and each change or
 * click marks the activity's result as RESULT_OK. Changes toggle a launcher shortcut component and
 * keep the alarm "from" and "to" hours ordered. Clicks on a few keyed entries open system
 * settings, store links or an about dialog.
 */
package com.ralsavan.notifapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralsavan.notifapp.widgets.ListPreferenceAutoSummary;

public class PreferencesActivity extends ActionBarActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Replaces whatever sits in the content area, so the fragment is the whole visible screen.
		getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		
	}
	
	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		// The home/up button just finishes this activity instead of navigating to a parent.
		if(item.getItemId() == android.R.id.home) {
			finish();
			return true;
		} else
			return super.onOptionsItemSelected(item);
	}
	
	public static class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View v = super.onCreateView(inflater, container, savedInstanceState);
			// Forces a white background behind the preference list.
			v.setBackgroundColor(getResources().getColor(android.R.color.white));
			return v;
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences);
		}
		
		@Override
		public void onResume() {
			super.onResume();
			// Registered here and removed in onPause, so changes are only handled while the screen
			// is visible.
			getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
			
			RingtonePreference prefsAlarmSound = (RingtonePreference) getPreferenceManager().findPreference("alarmSound");
			if(prefsAlarmSound != null) {
				// An empty stored value, which is also the default, means no sound was picked, so
				// the summary shows the "none" string.
				String ringtone_uri = getPreferenceManager().getSharedPreferences().getString(prefsAlarmSound.getKey(), "");
				if(ringtone_uri.equals(""))
					prefsAlarmSound.setSummary(getString(R.string.none));
				else {
					Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), Uri.parse(ringtone_uri));
					// A sound that can no longer be opened gives no ringtone, and no title
					if (ringtone != null)
						prefsAlarmSound.setSummary(ringtone.getTitle(getActivity()));
				}
					
			 	
			 }
		}
		
		@Override
		public void onPause() {
			super.onPause();
			getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		}
		
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			
			// Any change sets RESULT_OK with the launching intent, so the caller can tell that
			// settings were touched.
			getActivity().setResult(Activity.RESULT_OK, getActivity().getIntent());
			
			if(key.equals("showGhostModeShorcut")) {
				
				CheckBoxPreference checkbox;
				checkbox = (CheckBoxPreference) getPreferenceManager().findPreference("showGhostModeShorcut");
				
				final PackageManager pm = getActivity().getPackageManager();
				// Checked restores the component to its manifest default state and unchecked
				// disables it; DONT_KILL_APP keeps the app process running after the change.
				if(checkbox.isChecked())
				    pm.setComponentEnabledSetting(new ComponentName("com.ralsavan.notifapp", "com.ralsavan.notifapp.extras.GhostModeOnActivity"),
				    		PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
				else
				    pm.setComponentEnabledSetting(new ComponentName("com.ralsavan.notifapp", "com.ralsavan.notifapp.extras.GhostModeOnActivity"),
				    		PackageManager.COMPONENT_ENABLED_STATE_DISABLED , PackageManager.DONT_KILL_APP);
				
			} else if(key.equals("alarmFrom")) {

				ListPreferenceAutoSummary from;
				ListPreferenceAutoSummary to;
				
				from = (ListPreferenceAutoSummary)getPreferenceManager().findPreference("alarmFrom");
				to = (ListPreferenceAutoSummary)getPreferenceManager().findPreference("alarmTo");
				
				// List values are stored as strings and parsed here. Example: from "22" and to "8"
				// makes to "22". setValue writes to the preferences and re-enters this method with
				// "alarmTo", where 22 < 22 is false, so the two branches do not loop.
				if(Integer.valueOf(from.getValue()) > Integer.valueOf(to.getValue())) {
					to.setValue(from.getValue());
					to.setSummary(from.getSummary());
				}
					
			} else if(key.equals("alarmTo")) {
				
				ListPreferenceAutoSummary from;
				ListPreferenceAutoSummary to;
				
				from = (ListPreferenceAutoSummary)getPreferenceManager().findPreference("alarmFrom");
				to = (ListPreferenceAutoSummary)getPreferenceManager().findPreference("alarmTo");
				
				// Mirror of the rule above. Example: to "6" and from "9" pulls from down to "6".
				if(Integer.valueOf(to.getValue()) < Integer.valueOf(from.getValue())) {
					from.setValue(to.getValue());
					from.setSummary(to.getSummary());
				}
					
			}
		
		}
		
		@Override
		public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
			
			// Clicks count as changes too and set RESULT_OK.
			getActivity().setResult(Activity.RESULT_OK, getActivity().getIntent());
			
			if(preference.getKey().equals("openSettings")) {
				Intent intent = new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS);
				startActivity(intent);
			} else if(preference.getKey().equals("rateIt")) {
				// If starting the store link throws, the web link is opened instead.
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.playStoreLink))));
				} catch(Exception e) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.playStoreWebLink))));
				}
			} else if(preference.getKey().equals("moreApps")) {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.moreAppsPlayStoreLink))));
				} catch(Exception e) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.moreAppsWebLink))));
				}
			} else if(preference.getKey().equals("aboutMe")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				PackageInfo pInfo;
				// If the package info lookup or building the dialog throws, the exception is
				// swallowed and no dialog is shown.
				try {
					pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			        String version = pInfo.versionName;
					builder.setTitle(getString(R.string.appName) + " version " + version)
						.setMessage(getString(R.string.appTerms))
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			               public void onClick(DialogInterface dialog, int id) {
			                   dialog.dismiss();
			               }
			           }).setNeutralButton(getString(R.string.goToPlayStore), new DialogInterface.OnClickListener() {
				   		public void onClick(DialogInterface dialog, int id) {
				   			dialog.dismiss();
				   			try {
				   				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.playStoreLink))));
				   			} catch(Exception e) {
				   				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.playStoreWebLink))));
				   			}
				   		}
					   });
					builder.create().show();
				} catch (Exception e) { }
			}
			
			// The super call still runs for every click, including the keys handled above.
			return super.onPreferenceTreeClick(preferenceScreen, preference);
		}
	}
}
