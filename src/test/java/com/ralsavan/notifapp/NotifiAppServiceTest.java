/*
 * Exercises NotifiAppService as an accessibility service. post builds a Notification whose
 * RemoteViews action list is replaced by reflection with parcelable Act entries (title, text,
 * time), wraps it in a TYPE_NOTIFICATION_STATE_CHANGED event, passes it to onAccessibilityEvent
 * and then runs the main looper. start commits preferences and calls onServiceConnected on one
 * service instance per test each time, which the later steps of the tests rely on after a
 * preference change. The tests check the stored and broadcast record, toasts, speech, status-bar
 * notices, the alarm, boot handling and WhatsApp sender parsing. setUp clears the shared broadcast
 * manager and the service's static dock and TTS flags.
 */
package com.ralsavan.notifapp;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.accessibility.AccessibilityEvent;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.nispok.snackbar.Snackbar;
import com.ralsavan.notifapp.services.BootUpReceiver;
import com.ralsavan.notifapp.services.NotifiAppService;
import com.ralsavan.notifapp.widgets.supertoast.SuperToast;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotifiAppServiceTest {
  /**
   * A fixed time sent through the setTime action; the record's time field is this value formatted
   * with the app's time format.
   */
  private static final long WHEN = 1500000000000L;
  private final Application app = RuntimeEnvironment.getApplication();
  private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
  private NotifiAppService svc;

  /** A RemoteViews action parcelled in the layout the service reads: tag 2, view id, method, type, value. */
  static class Act implements Parcelable {
    final String method;
    final Object value;

    Act(String method, Object value) {
      this.method = method;
      this.value = value;
    }

    public int describeContents() {
      return 0;
    }

    public void writeToParcel(Parcel p, int flags) {
      p.writeInt(2);
      // The view id, which is 1 for every action.
      p.writeInt(1);
      p.writeString(method);
      // Long values get type 6; any other value is cast to CharSequence and written with type 10,
      // so value must be a Long or text.
      if (value instanceof Long) {
        p.writeInt(6);
        p.writeLong((Long) value);
      } else {
        p.writeInt(10);
        TextUtils.writeToParcel((CharSequence) value, p, 0);
      }
    }
  }

  @Before
  public void setUp() throws Exception {
    MainActivityTest.resetLocalBroadcasts();
    SuperToast.cancelAllSuperToasts();
    // These flags are static, so they are reset before each test.
    NotifiAppService.mInDockMode = false;
    NotifiAppService.mTextToSpeech = false;
    NotifiAppService.mTtsAvailable = false;
  }

  private void start(Object... prefs) {
    android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(app).edit();
    // Arguments are key/value pairs; a Boolean value is stored with putBoolean, and any other
    // value must be a String. An odd count throws.
    for (int i = 0; i < prefs.length; i += 2) {
      if (prefs[i + 1] instanceof Boolean) e.putBoolean((String) prefs[i], (Boolean) prefs[i + 1]);
      else e.putString((String) prefs[i], (String) prefs[i + 1]);
    }
    e.commit();
    // The service is created once and reused, so later start calls in the same test keep its state
    // and only reconnect.
    if (svc == null) svc = Robolectric.buildService(NotifiAppService.class).create().get();
    svc.onServiceConnected();
  }

  private void post(String pkg, String title, String text) throws Exception {
    RemoteViews views = new RemoteViews(app.getPackageName(), android.R.layout.simple_list_item_1);
    // Replacing mActions puts the Act objects where RemoteViews keeps its actions, in the order
    // title, text, time.
    Field f = RemoteViews.class.getDeclaredField("mActions");
    f.setAccessible(true);
    f.set(views, new ArrayList<>(Arrays.asList(new Act("setText", title), new Act("setText", text), new Act("setTime", WHEN))));
    Notification n = new Notification();
    n.contentView = views;
    AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
    event.setPackageName(pkg);
    event.setParcelableData(n);
    svc.onAccessibilityEvent(event);
    // Lets posted work such as broadcast delivery and toast display run before the asserts.
    shadowOf(getMainLooper()).idle();
  }

  private void post(String text) throws Exception {
    post("com.whatsapp", "WhatsApp", text);
  }

  @Test
  public void captureAppendsTheRecordAndBroadcastsIt() throws Exception {
    final ArrayList<String> received = new ArrayList<>();
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        received.add(intent.getStringExtra("data"));
      }
    }, new IntentFilter("ON_NOTIF_BROADCAST"));
    start();

    // ";", "|" and the line break become spaces in the record, so "Ann: a;b|c\nd" is stored as
    // "Ann: a b c d". The posts from com.other and from the app's own package leave no second
    // record or broadcast.
    post("Ann: a;b|c\nd");
    post("com.other", "WhatsApp", "Ann: x");
    post("com.ralsavan.notifapp", "WhatsApp", "Ann: y");

    String time = android.text.format.DateFormat.getTimeFormat(app).format(new Date(WHEN));
    // Digits, a space, then "time;WhatsApp;Ann: a b c d;". The file copy ends with the bar, while
    // the broadcast data does not.
    String record = "\\d+ " + Pattern.quote(time + ";WhatsApp;Ann: a b c d;");
    assertTrue(FileUtils.readFile(app, "unread.dat").matches(record + "\\|"));
    assertEquals(1, received.size());
    assertTrue(received.get(0).matches(record));
  }

  @Test
  public void toastShowsGroupAndMessageOnceAndNoneInDockMode() throws Exception {
    // toastSize "3" gives 9 max lines (the settings test shows value n as 3n lines), and
    // toastPosition "2" places the toast at the bottom centre. The repeated post adds no second
    // toast.
    start("toastSize", "3", "toastPosition", "2");

    post("Ann: hi");
    post("Ann: hi");

    assertEquals(1, SuperToast.getCountSuperToasts());
    ArrayList<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
    // The toast is the last window view added.
    View toast = windows.get(windows.size() - 1);
    TextView text = (TextView) toast.findViewById(com.github.johnpersano.supertoasts.R.id.message_textview);
    assertEquals("Ann\nhi", text.getText().toString());
    assertEquals(9, text.getMaxLines());
    WindowManager.LayoutParams params = (WindowManager.LayoutParams) toast.getLayoutParams();
    assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, params.gravity);
    assertEquals(app.getResources().getDimensionPixelSize(R.dimen.superToastYOffestGravityBottom), params.y);

    // In dock mode the new post is not queued, so only the earlier toast is pending.
    NotifiAppService.mInDockMode = true;
    post("Bob: yo");
    assertEquals(Arrays.asList("Ann\nhi"), SuperToast.getPendingToastsArrayAndCancelAll());
  }

  @Test
  public void speechOnlyWhileWiredHeadsetIsOn() throws Exception {
    // textToSpeechHeadphoneOnly is not set until the last step, so its default applies until then,
    // and here it acts as headphones-only.
    start("textToSpeech", true, "showToast", false);
    ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    audio.setWiredHeadsetOn(true);
    tts.getOnInitListener().onInit(TextToSpeech.ERROR); // the engine did not start
    post("Ann: hi");
    assertNull(tts.getLastSpokenText());

    audio.setWiredHeadsetOn(false);
    // After a successful init, speech still waits for a wired headset, then speaks "Ann\nhi".
    tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
    post("Ann: hi");
    assertNull(tts.getLastSpokenText());

    audio.setWiredHeadsetOn(true);
    post("Ann: hi");
    assertEquals("Ann\nhi", tts.getLastSpokenText());

    audio.setWiredHeadsetOn(false);
    // With headphones-only turned off, it speaks without a headset.
    start("textToSpeechHeadphoneOnly", false);
    post("Bob: yo");
    assertEquals("Bob\nyo", tts.getLastSpokenText());
  }

  /** Robolectric's engine never says it is speaking; this one speaks from speak() until stop(). */
  @Implements(TextToSpeech.class)
  public static class SpeakingTts extends ShadowTextToSpeech {
    @Implementation
    protected boolean isSpeaking() {
      return !isStopped();
    }
  }

  @Test
  @Config(shadows = SpeakingTts.class)
  public void speechSilencedFromMainSnackbarAndMenu() throws Exception {
    start("textToSpeech", true, "textToSpeechHeadphoneOnly", false, "showToast", false);
    // The init is reported as successful, so the post starts speaking, and SpeakingTts keeps that
    // reported until stop.
    shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    post("Ann: hi");

    MainActivity a = MainScreenTest.start().get();
    assertTrue(MainScreenTest.shown(a, R.id.actionSilenceTts));
    // The main screen shows a ttsIsSpeaking snackbar whose action stops speech; the toolbar item
    // then stops a later utterance the same way.
    Snackbar bar = MainScreenTest.bar(a.getWindow().getDecorView());
    assertEquals(a.getString(R.string.ttsIsSpeaking), bar.getText().toString());
    bar.findViewById(com.nispok.snackbar.R.id.sb__action).performClick();
    assertFalse(NotifiAppService.isTtsSpeaking());

    post("Bob: yo");
    assertTrue(NotifiAppService.isTtsSpeaking());
    MainScreenTest.click(a, R.id.actionSilenceTts);
    assertFalse(NotifiAppService.isTtsSpeaking());
  }

  @Test
  public void statusBarNoticePerMessageInMode2AndPersistentInMode3AtBoot() throws Exception {
    start("showNotif", "2");
    post("Ann: hi");
    Notification perMessage = shadowOf(nm).getNotification(922);
    assertNotNull(perMessage);
    // Mode "2" posts notice 922 per message, without the ongoing flag.
    assertEquals(0, perMessage.flags & Notification.FLAG_ONGOING_EVENT);

    // cancelAll ensures the next check sees the notice the boot receiver posts in mode "3", which
    // is ongoing.
    nm.cancelAll();
    start("showNotif", "3");
    new BootUpReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
    assertNotEquals(0, shadowOf(nm).getNotification(922).flags & Notification.FLAG_ONGOING_EVENT);
  }

  @Test
  public void alarmOnlyForTheTriggerInsideTheHours() throws Exception {
    int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    // With the hours set to hour+1 through hour+2, only a message containing the trigger raises
    // insistent notice 933.
    start("alarmState", true, "alarmMessageTrigger", "help", "alarmFrom", "" + (hour + 1), "alarmTo", "" + (hour + 2));

    post("Ann: hello");
    assertNull(shadowOf(nm).getNotification(933));
    post("Ann: help me");
    assertNotEquals(0, shadowOf(nm).getNotification(933).flags & Notification.FLAG_INSISTENT);

    nm.cancelAll();
    // With the hours set to 1 through the current hour, the same trigger raises no alarm.
    start("alarmFrom", "1", "alarmTo", "" + hour);
    post("Ann: help now");
    assertNull(shadowOf(nm).getNotification(933));
  }

  @Test
  public void bootSetsTheGhostModeShortcutState() {
    ComponentName shortcut = new ComponentName("com.ralsavan.notifapp", "com.ralsavan.notifapp.extras.GhostModeOnActivity");
    PackageManager pm = app.getPackageManager();
    Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);

    // The key is used as spelled. When false, boot disables GhostModeOnActivity; when true, boot
    // returns it to its default state.
    PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("showGhostModeShorcut", false).commit();
    new BootUpReceiver().onReceive(app, boot);
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(shortcut));

    PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("showGhostModeShorcut", true).commit();
    new BootUpReceiver().onReceive(app, boot);
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, pm.getComponentEnabledSetting(shortcut));
  }

  @Test
  public void whatsAppSenderAndGroupParsing() throws Exception {
    start();
    post("Ann: hi");
    post("Ann: time: 10:30");
    post("com.whatsapp", "Bob @ Family", "dinner");

    // The sender before the first ": " becomes the title and the rest is kept, colons included;
    // "Bob @ Family" gives title Family and message "Bob: dinner".
    assertEquals(Arrays.asList("Ann\nhi", "Ann\ntime: 10:30", "Family\nBob: dinner"),
        SuperToast.getPendingToastsArrayAndCancelAll());
  }
}
