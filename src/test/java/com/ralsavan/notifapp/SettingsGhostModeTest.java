/*
 * Exercises PreferencesActivity and the ghost-mode flow. Helpers open settings, optionally with
 * the intent MainActivity started for a result, find the PreferenceFragment in
 * android.R.id.content, read ListPreferences and tap rows through the fragment's ListView.
 * Ghost-mode tests register a launchable WhatsApp and check that wifi goes off, that flags are
 * written only for radios that were on, that ongoing notice 911 starts GhostModeOffService when
 * tapped, and that WhatsApp is launched about 1.5 s later. The off service restores the radios,
 * clears the flags and the notice, and stops itself.
 */
package com.ralsavan.notifapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import com.ralsavan.notifapp.extras.GhostModeOnActivity;
import com.ralsavan.notifapp.services.GhostModeOffService;
import com.ralsavan.notifapp.services.NotifiAppService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsGhostModeTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
  private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
  private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
  private Activity settings;
  private PreferenceFragment fragment;

  @Before
  public void setUp() {
    // Static, so it is set to 2 before each test; the return from settings must then change it to
    // 3.
    NotifiAppService.mToastMaxLines = 2;
  }

  private void installWhatsApp() {
    // Registers a MAIN/LAUNCHER activity in com.whatsapp so the package manager resolves a launch
    // for it.
    ComponentName wa = new ComponentName("com.whatsapp", "com.whatsapp.Main");
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(wa);
    IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
    f.addCategory(Intent.CATEGORY_LAUNCHER);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(wa, f);
  }

  private MainActivity main() {
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Runs work the activity posted during setup.
    shadowOf(getMainLooper()).idle();
    return a;
  }

  private void clickMenu(MainActivity a, int id) {
    ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
  }

  private void openSettings(Intent intent) {
    // intent may be null when no caller started the screen.
    settings = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
    shadowOf(getMainLooper()).idle();
    fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
  }

  private ListPreference list(String key) {
    return (ListPreference) fragment.findPreference(key);
  }

  private void choose(String key, String value) {
    // The tests show that setValue stores the value and updates summaries and linked preferences,
    // for example toastSize "3" gives "9 lines".
    list(key).setValue(value);
  }

  private Intent next() {
    return shadowOf(settings).getNextStartedActivity();
  }

  private ListView lv() {
    return (ListView) fragment.getView().findViewById(android.R.id.list);
  }

  // a tap on the preference's row, as PreferenceScreen.onItemClick gets it
  private void tap(String key) {
    // Rows are matched by identity with the preference, and each match is clicked with a null
    // view, its position and id 0.
    ListView lv = lv();
    for (int i = 0; i < lv.getAdapter().getCount(); i++)
      if (lv.getAdapter().getItem(i) == fragment.findPreference(key)) lv.performItemClick(null, i, 0);
  }

  @Test
  public void settingsFromMainMenuShowPreferencesAndApplyOnReturn() {
    MainActivity main = main();
    clickMenu(main, R.id.actionPreferences);
    Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
    openSettings(started);
    assertEquals(6 + 18, lv().getAdapter().getCount()); // categories + preferences
    // Defaults are "6 lines" and "Top", and the result stays RESULT_CANCELED until a value
    // changes.
    assertEquals("6 lines", list("toastSize").getSummary());
    assertEquals("Top", list("toastPosition").getSummary());
    assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());

    choose("toastSize", "3");
    assertEquals("9 lines", list("toastSize").getSummary());
    // A changed value sets RESULT_OK; delivering that result to main sets mToastMaxLines to the
    // stored value 3, not to the 9 lines shown.
    assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
    settings.finish();
    shadowOf(main).receiveResult(started, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
    assertEquals(3, NotifiAppService.mToastMaxLines);
  }

  @Test
  public void alarmSoundSummary() {
    openSettings(null);
    // Without a media provider the summary is "None"; once an entry named "Beep" exists, the
    // summary is its title.
    assertEquals("None", fragment.findPreference("alarmSound").getSummary());
    FakeMediaProvider media = Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
    ContentValues v = new ContentValues();
    v.put(MediaStore.Audio.Media.TITLE, "Beep");
    v.put(MediaStore.Audio.Media.DISPLAY_NAME, "Beep.ogg");
    v.put(MediaStore.Audio.Media.MIME_TYPE, "audio/ogg");
    Uri beep = app.getContentResolver().insert(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, v);
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, beep), new ShadowMediaPlayer.MediaInfo());
    prefs.edit().putString("alarmSound", beep.toString()).commit();
    openSettings(null);
    assertEquals("Beep", fragment.findPreference("alarmSound").getSummary());
    media.shutdown();
    prefs.edit().putString("alarmSound", beep + "0").commit(); // a sound that is gone
    openSettings(null);
    assertNull(fragment.findPreference("alarmSound").getSummary());
  }

  @Test
  public void shortcutCheckboxTogglesGhostModeComponent() {
    openSettings(null);
    ComponentName c = new ComponentName(app, GhostModeOnActivity.class);
    tap("showGhostModeShorcut");
    // Each tap flips the checkbox: the first tap disables GhostModeOnActivity and the second
    // returns it to its default state.
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(c));
    tap("showGhostModeShorcut");
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, app.getPackageManager().getComponentEnabledSetting(c));
  }

  @Test
  public void linksOpenAccessibilitySettingsAndStoreWithWebFallback() {
    openSettings(null);
    tap("openSettings");
    assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, next().getAction());
    // Opening accessibility settings also sets RESULT_OK.
    assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
    tap("rateIt");
    assertEquals("market://details?id=com.ralsavan.notifapp", next().getDataString());
    // With checkActivities on, a start that resolves to nothing throws. The market link then fails
    // and rateIt falls back to the web link once a browser handles https.
    shadowOf(app).checkActivities(true);
    ComponentName browser = new ComponentName("com.browser", "com.browser.Main");
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
    IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
    web.addDataScheme("https");
    web.addCategory(Intent.CATEGORY_DEFAULT);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
    tap("rateIt");
    assertEquals(app.getString(R.string.playStoreWebLink), next().getDataString());
    tap("moreApps");
    assertEquals(app.getString(R.string.moreAppsWebLink), next().getDataString());
  }

  @Test
  public void aboutShowsVersionDialogWithStoreButton() {
    openSettings(null);
    tap("aboutMe");
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    // The neutral button opens the same market link as rateIt.
    assertEquals("NotifiApp version 1.0", shadowOf(d).getTitle().toString());
    assertEquals(app.getString(R.string.appTerms), shadowOf(d).getMessage().toString());
    d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
    shadowOf(getMainLooper()).idle();
    assertEquals("market://details?id=com.ralsavan.notifapp", next().getDataString());
  }

  private PendingIntent assertGhostOn(Activity a) {
    assertFalse(wifi.isWifiEnabled());
    assertTrue(prefs.getBoolean("ghostModeStateWIFI", false));
    assertTrue(prefs.getBoolean("ghostModeStateData", false));
    Notification n = shadowOf(nm).getNotification(911);
    assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    assertTrue(shadowOf(n.contentIntent).isServiceIntent());
    assertEquals(GhostModeOffService.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    // Nothing starts within 1400 ms and WhatsApp starts by 1500 ms, which pins the delay to that
    // 100 ms window.
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1400));
    assertNull(shadowOf(a).getNextStartedActivity());
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
    assertEquals("com.whatsapp", shadowOf(a).getNextStartedActivity().getPackage());
    // Returned so the caller can start the off service with the notice's own intent.
    return n.contentIntent;
  }

  @Test
  public void ghostModeFromMainMenu() {
    installWhatsApp();
    MainActivity main = main();
    clickMenu(main, R.id.actionGhostWa);
    assertGhostOn(main);
  }

  @Test
  public void ghostModeShortcutThenOffFromItsNotification() {
    installWhatsApp();
    Activity a = Robolectric.buildActivity(GhostModeOnActivity.class).setup().get();
    PendingIntent tap = assertGhostOn(a);
    assertTrue(a.isFinishing());
    // Runs the off service with the intent saved in the notice's PendingIntent; startCommand uses
    // flags 0 and start id 1.
    Service off = Robolectric.buildService(GhostModeOffService.class, shadowOf(tap).getSavedIntent()).create().startCommand(0, 1).get();
    assertTrue(wifi.isWifiEnabled());
    assertFalse(prefs.getAll().containsValue(true));
    assertNull(shadowOf(nm).getNotification(911));
    assertTrue(shadowOf(off).isStoppedBySelf());
  }

  @Test
  public void ghostModeShortcutWithoutWhatsAppOnlyToasts() {
    Activity a = Robolectric.buildActivity(GhostModeOnActivity.class).setup().get();
    // Without WhatsApp the shortcut only toasts: wifi, preferences and notices stay untouched and
    // the activity still finishes.
    assertEquals("WhatsApp is not installed", ShadowToast.getTextOfLatestToast());
    assertTrue(wifi.isWifiEnabled());
    assertTrue(prefs.getAll().isEmpty());
    assertNull(shadowOf(nm).getNotification(911));
    assertTrue(a.isFinishing());
  }

  @Test
  public void alarmRangeRuleComparesNumbersBothWays() {
    openSettings(null);
    choose("alarmTo", "7");
    // alarmFrom 22 above alarmTo 7 raises alarmTo to 22, and alarmTo 3 below alarmFrom 22 lowers
    // alarmFrom to 3. Summaries show the value minus one, padded to two digits: 22 gives "21h" and
    // 3 gives "02h".
    choose("alarmFrom", "22");
    assertEquals("22", list("alarmTo").getValue());
    assertEquals("21h", list("alarmTo").getSummary());
    choose("alarmTo", "3");
    assertEquals("3", list("alarmFrom").getValue());
    assertEquals("02h", list("alarmFrom").getSummary());
    choose("alarmFrom", "9");
    // 9 and 10 are compared as numbers; compared as strings "9" would sort after "10" and one
    // value would be moved.
    choose("alarmTo", "10");
    assertEquals("9", prefs.getString("alarmFrom", ""));
    assertEquals("10", prefs.getString("alarmTo", ""));
  }

  @Test
  public void ghostFlagsOnlyForRadiosThatWereOnAndOnlyThoseComeBack() {
    installWhatsApp();
    // With wifi already off, only the data flag is written, and the off service leaves wifi off.
    wifi.setWifiEnabled(false);
    clickMenu(main(), R.id.actionGhostWa);
    assertFalse(prefs.contains("ghostModeStateWIFI"));
    assertTrue(prefs.getBoolean("ghostModeStateData", false));
    Robolectric.buildService(GhostModeOffService.class).create().startCommand(0, 1);
    assertFalse(wifi.isWifiEnabled());

    prefs.edit().clear().commit();
    wifi.setWifiEnabled(true);
    // With wifi on and mobile_data at 0, only the wifi flag is written.
    Settings.Secure.putInt(app.getContentResolver(), "mobile_data", 0);
    Robolectric.buildActivity(GhostModeOnActivity.class).setup();
    assertTrue(prefs.getBoolean("ghostModeStateWIFI", false));
    assertFalse(prefs.contains("ghostModeStateData"));
  }
}
