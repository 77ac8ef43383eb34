/*
 * Drives MainActivity's main screen. It covers the list built from unread.dat, the unread counter
 * and separator row tied to the "listUnreadPos" preference, the scroll buttons, the clear dialog,
 * the per-row popup actions, the toolbar items that depend on NotifiAppService's static state, the
 * hints and snackbars, and the handling of the settings result. Helpers store records, run the
 * paused main looper, fake live broadcasts and replay touch drags. reset runs before and after
 * every test so that the shared LocalBroadcastManager, the service's static flags and pending
 * SuperToasts carry nothing from one test into the next.
 */
package com.ralsavan.notifapp;

import android.app.*;
import android.content.*;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.*;
import android.widget.*;
import com.nispok.snackbar.Snackbar;
import com.ralsavan.notifapp.adapters.NotifObject;
import com.ralsavan.notifapp.widgets.supertoast.SuperToast;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import static android.view.View.*;
import static com.ralsavan.notifapp.R.id.*;
import static com.ralsavan.notifapp.services.NotifiAppService.*;
import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
  /**
   * Builds a record without its closing bar: store adds the "|", while live sends the same string
   * bare as broadcast data.
   */
  static String rec(String group, String msg) {
    return System.currentTimeMillis() + " 10:15;" + group + ";" + msg + ";";
  }

  static void store(String... recs) {
    for (String r : recs) FileUtils.appendToFile(getApplication(), "unread.dat", r + "|");
  }

  static SharedPreferences prefs() { return PreferenceManager.getDefaultSharedPreferences(getApplication()); }

  /**
   * "listUnreadPos" holds how many rows count as already seen; listAndUnread shows a separator row
   * placed at that index. commit writes synchronously, so the activity reads the value when it
   * starts.
   */
  static void pos(int seen) { prefs().edit().putInt("listUnreadPos", seen).commit(); }

  /**
   * idleFor moves the paused looper's clock forward and runs every task that falls due; idle(0)
   * runs only tasks that are already due.
   */
  static void idle(int ms) { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms)); }

  static ActivityController<MainActivity> start() {
    Intent launch = getApplication().getPackageManager().getLaunchIntentForPackage("com.ralsavan.notifapp");
    return Robolectric.buildActivity(MainActivity.class, launch).setup();
  }

  static void live(Activity a, String data) {
    // Sends the same action and "data" extra that NotifiAppServiceTest checks the service
    // broadcasts. LocalBroadcastManager delivers through a main-looper handler, so idle(0) is
    // needed before the screen changes.
    LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent("ON_NOTIF_BROADCAST").putExtra("data", data));
    idle(0);
  }

  static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

  static ListView list(Activity a) { return (ListView) a.findViewById(lv_list); }

  static NotifObject row(ListView l, int i) { return (NotifObject) l.getAdapter().getItem(i); }

  /**
   * The toolbar holds the menu the activity inflates, so shown and click can check and run items
   * by id without opening the overflow.
   */
  static Menu menu(Activity a) { return ((Toolbar) a.findViewById(toolbar)).getMenu(); }

  static boolean shown(Activity a, int id) { return menu(a).findItem(id).isVisible(); }

  static void click(Activity a, int id) { menu(a).performIdentifierAction(id, 0); }

  static Intent next(Activity a, Class<?> screen) {
    // getNextStartedActivity removes the intent it returns, so successive calls see later starts
    // in order; the assertion fails if another screen was started.
    Intent i = shadowOf(a).getNextStartedActivity();
    assertEquals(screen.getName(), i.getComponent().getClassName());
    return i;
  }

  /**
   * Depth-first search that returns the first Snackbar under v, or null; the loop stops as soon as
   * s is set.
   */
  static Snackbar bar(View v) {
    Snackbar s = v instanceof Snackbar ? (Snackbar) v : null;
    for (int i = 0; s == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
      s = bar(((ViewGroup) v).getChildAt(i));
    return s;
  }

  /**
   * Sends 13 events 100 ms apart: action 0 (DOWN) at i=0, 1 (UP) at i=12 and 2 (MOVE) between
   * them. y moves linearly over the first ten steps and then stays at toY; for 250 to 100 the
   * steps are 250, 235, 220 … 100, 100, 100.
   */
  static void drag(View v, int fromY, int toY) {
    for (int i = 0; i <= 12; i++) {
      v.dispatchTouchEvent(MotionEvent.obtain(0, 100 * i, i == 0 ? 0 : i == 12 ? 1 : 2, 9,
          fromY + (toY - fromY) * Math.min(i, 10) / 10, 0));
      idle(100);
    }
  }

  @Before
  @After
  public void reset() throws Exception {
    MainActivityTest.resetLocalBroadcasts();
    mIsRunning = false;
    mAlarmState = false;
    mShowNotif = 1;
    SuperToast.cancelAllSuperToasts();
    ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
  }

  @Test
  public void listAndUnread() {
    // Ten records with the position set to 4 give 11 rows, with the separator at row 4. unread is
    // 11 minus the rows on screen; if rows 0 to 6 are visible, the label reads "4 unread".
    for (int i = 0; i < 10; i++) store(rec("G" + i, "m"));
    pos(4);
    ActivityController<MainActivity> c = start();
    MainActivity a = c.get();
    ListView l = list(a);
    assertTrue(row(l, 4).mSeparator);
    assertEquals("10 messages", text(a, tv_info));
    int seen = l.getFirstVisiblePosition() + l.getChildCount();
    assertEquals((11 - seen) + " unread", text(a, tv_info_unread));
    String live = rec("WhatsApp", "Zed: hi");
    // The live record is written to the file and also broadcast, so the total becomes 11 and
    // unread grows by one.
    store(live);
    live(a, live);
    assertEquals("11 messages", text(a, tv_info));
    assertEquals((12 - seen) + " unread", text(a, tv_info_unread));
    live(a, "1 10:16;WhatsApp;;"); // a blank text is stored with too few fields: no row
    // 12 rows are 11 messages plus the separator; the blank live message added nothing.
    assertEquals(12, l.getCount());
    assertEquals("11 messages", text(a, tv_info));
    // Dragging up by 150 px brings more rows into view, so the unread count drops.
    drag(l, 250, 100);
    int unread = Integer.parseInt(text(a, tv_info_unread).split(" ")[0]);
    assertTrue(unread < 12 - seen);
    // Pause and resume save the position and rebuild the list, so the separator moves to 11 -
    // unread; with 3 unread it lands at row 8, after the eight messages counted as seen.
    c.pause().resume();
    assertTrue(row(l, 11 - unread).mSeparator);
  }

  @Test
  public void navigation() {
    for (int i = 0; i < 30; i++) store(rec("G" + i, "m"));
    MainActivity a = start().get();
    ListView l = list(a);
    View top = a.findViewById(bt_scrollto_top), bottom = a.findViewById(bt_scrollto_bottom);
    // With 30 rows, dragging up shows the bottom button, and a click on it scrolls to row 29.
    drag(l, 250, 50);
    assertEquals(VISIBLE, bottom.getVisibility());
    bottom.performClick();
    idle(0);
    assertEquals(29, l.getLastVisiblePosition());
    drag(l, 50, 250);
    assertEquals(VISIBLE, top.getVisibility());
    assertEquals(GONE, bottom.getVisibility());
    // After 1500 ms the top button is hidden again. performClick still runs its listener on a GONE
    // view, so the click after that still scrolls to row 0.
    idle(1500);
    assertEquals(GONE, top.getVisibility());
    top.performClick();
    idle(0);
    assertEquals(0, l.getFirstVisiblePosition());
    // A tap on the info bar scrolls to the end; 2000 ms of idle lets the scroll finish.
    a.findViewById(layout_info).performClick();
    idle(2000);
    assertEquals(29, l.getLastVisiblePosition());
  }

  @Test
  public void clearAsksFirst() {
    store(rec("Ann", "a"), rec("Bob", "b"), rec("Cy", "c"));
    pos(2);
    MainActivity a = start().get();
    a.findViewById(bt_clear_list).performClick();
    // Three messages plus a separator make 4 rows, and nothing changes until the dialog's positive
    // button is pressed.
    assertEquals(4, list(a).getCount());
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle(0);
    assertEquals(0, list(a).getCount());
    assertEquals("", FileUtils.readFile(a, "unread.dat"));
    // The default 9 makes this fail if the key were simply removed instead of being set to 0.
    assertEquals(0, prefs().getInt("listUnreadPos", 9));
    live(a, rec("Dee", "d"));
    // After clearing, a live record is counted from zero.
    assertEquals("1 messages", text(a, tv_info));
  }

  static String pick(ListView l, int pos, int id) {
    // getChildAt takes an index relative to the first visible row. When no popup opens (as on a
    // separator), no action runs and the latest toast, possibly null, is returned.
    l.performItemClick(l.getChildAt(pos - l.getFirstVisiblePosition()), pos, pos);
    PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
    if (p != null) p.getMenu().performIdentifierAction(id, 0);
    return ShadowToast.getTextOfLatestToast();
  }

  @Test
  public void itemMenu() {
    store(rec("Bob", "x"), rec("WhatsApp", "Ann: hi"));
    // Position 1 puts the separator at row 1, which opens no popup; row 2 is the WhatsApp message
    // "Ann: hi".
    pos(1);
    MainActivity a = start().get();
    ListView l = list(a);
    pick(l, 1, actionShare);
    assertNull(ShadowPopupMenu.getLatestPopupMenu());
    // Clears the noWhatsApp toast shown at launch (see hints), so pick returns only the toast
    // raised by the launch action.
    ShadowToast.reset();
    assertEquals(a.getString(R.string.noWhatsApp), pick(l, 2, actionLaunchWa));
    ShadowPackageManager pm = shadowOf(a.getPackageManager());
    ComponentName wa = new ComponentName("com.whatsapp", "com.whatsapp.Main");
    // Registering a MAIN/LAUNCHER activity for com.whatsapp makes the same action start it instead
    // of showing the toast.
    pm.addActivityIfNotPresent(wa);
    IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
    f.addCategory(Intent.CATEGORY_LAUNCHER);
    pm.addIntentFilterForActivity(wa, f);
    pick(l, 2, actionLaunchWa);
    assertEquals(wa, shadowOf(a).getNextStartedActivity().getComponent());
    pick(l, 2, actionShare);
    // Share starts a wrapper intent whose EXTRA_INTENT carries the text as "sender\nmessage".
    Intent i = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("Ann\nhi", i.getStringExtra(Intent.EXTRA_TEXT));
    assertEquals(a.getString(R.string.messageCopied), pick(l, 2, actionCopyClipboard));
    assertEquals("Ann\nhi", ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
    pick(l, 2, actionFilter);
    i = next(a, ConversationActivity.class);
    assertEquals("Ann", i.getStringExtra("contact"));
    // The default 9 only passes if the "color" extra is present, or if the row's color happens to
    // be 9.
    assertEquals(row(l, 2).mColor, i.getIntExtra("color", 9));
    pick(l, 2, actionStartFakeConversation);
    i = next(a, FakeConversationActivity.class);
    assertEquals("Ann", i.getStringExtra("PARAM_USER_NAME"));
    assertEquals("hi", i.getStringExtra("PARAM_FIRST_MESSAGE"));
  }

  @Test
  public void toolbarMenu() {
    store(rec("Ann", "a"));
    MainActivity a = start().get();
    assertTrue(shown(a, actionClearList));
    // With one message and no running service, only clear is visible.
    assertFalse(shown(a, actionDockMode) || shown(a, actionCancelAllToast) || shown(a, actionSilenceTts));
    // Setting mIsRunning and queuing two SuperToasts, then rebuilding the menu, shows the dock and
    // cancel-toast items.
    mIsRunning = true;
    new SuperToast(a).show();
    new SuperToast(a).show();
    a.supportInvalidateOptionsMenu();
    idle(0);
    assertTrue(shown(a, actionDockMode) && shown(a, actionCancelAllToast));
    click(a, actionCancelAllToast);
    assertEquals(0, SuperToast.getCountSuperToasts());
    click(a, actionDockMode);
    next(a, DockActivity.class);
    click(a, actionCreateFakeConversation);
    next(a, FakeConversationActivity.class);
    click(a, actionPreferences);
    // Settings open for a result with request code 2003, which the activity handles in
    // backFromSettings.
    assertEquals(2003, shadowOf(a).getNextStartedActivityForResult().requestCode);
    click(a, actionClearList);
    // The toolbar's clear empties the list without the confirmation dialog used by the clear
    // button.
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    assertEquals(0, list(a).getCount());
    a.supportInvalidateOptionsMenu();
    idle(0);
    assertFalse(shown(a, actionClearList));
  }

  @Test
  public void hints() {
    ActivityController<MainActivity> c = start();
    MainActivity a = c.get();
    View decor = a.getWindow().getDecorView();
    // On first launch, with the service not running and WhatsApp absent, the empty view and a
    // toast explain both.
    assertEquals(a.getString(R.string.noAccessibilityEnabled), text(a, tv_empty));
    assertEquals(a.getString(R.string.noWhatsApp), ShadowToast.getTextOfLatestToast());
    a.findViewById(bt_open_settings).performClick();
    assertEquals("android.settings.ACCESSIBILITY_SETTINGS", shadowOf(a).getNextStartedActivity().getAction());
    mIsRunning = true;
    for (int i = 0; i < 6; i++) new SuperToast(a).show();
    // With the service running and six toasts pending, resuming shows noMessages and a snackbar
    // whose action cancels every pending toast.
    c.pause().resume();
    idle(0);
    assertEquals(a.getString(R.string.noMessages), text(a, tv_empty));
    assertEquals("You have 6 messages waiting to be shown", bar(decor).getText().toString());
    bar(decor).findViewById(com.nispok.snackbar.R.id.sb__action).performClick();
    assertEquals(0, SuperToast.getCountSuperToasts());
  }

  @Test
  public void backFromSettings() {
    MainActivity a = start().get();
    // Mode "3" with a trigger of one space: after the result mAlarmState stays false and notice
    // 922 is posted. Mode "2" with the trigger "hi" turns the alarm on and removes 922.
    prefs().edit().putString("showNotif", "3").putBoolean("alarmState", true).putString("alarmMessageTrigger", " ")
        .commit();
    click(a, actionPreferences);
    Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
    shadowOf(a).receiveResult(settings, Activity.RESULT_OK, null);
    assertFalse(mAlarmState);
    ShadowNotificationManager nm = shadowOf((NotificationManager) a.getSystemService("notification"));
    assertNotNull(nm.getNotification(922));
    prefs().edit().putString("showNotif", "2").putString("alarmMessageTrigger", "hi").commit();
    shadowOf(a).receiveResult(settings, Activity.RESULT_OK, null);
    assertTrue(mAlarmState);
    assertNull(nm.getNotification(922));
  }

  @Test
  public void listRules() {
    // Ten stored records give 9 rows. The short record is dropped, the repeated "Ann: a" yields
    // one row, "Bob: Fam: x" splits at its first ": " only, and the separator sits at row 3.
    store(rec("WhatsApp", "Ann: a"), rec("WhatsApp", "Ann: a"), rec("Ann @ Fam", "at 10:30"), "1 10:15;short",
        rec("WhatsApp", "Bob: Fam: x"));
    for (int i = 0; i < 5; i++) store(rec("G" + i, "m"));
    pos(3);
    ActivityController<MainActivity> c = start();
    ListView l = list(c.get());
    assertEquals(9, l.getCount());
    assertEquals("Fam: x", row(l, 2).mMessage);
    assertTrue(row(l, 3).mSeparator);
    // Message rows take colors 0 to 5 in turn and then wrap to 0, while the separator row has 0.
    int[] colors = {0, 1, 2, 0, 3, 4, 5, 0, 1};
    for (int i = 0; i < 9; i++) assertEquals(colors[i], row(l, i).mColor);
    FileUtils.clearFile(getApplication(), "unread.dat");
    store(rec("Ann", "only"));
    // Each resume reloads from the file, so after the file is replaced the list holds the single
    // new record.
    c.pause().resume().pause().resume();
    assertEquals(1, l.getCount());
  }
}
