/*
 * Robolectric tests of two screens. The conversation screen lists one contact's stored and live
 * messages. The dock takes over queued toasts and live messages. Messages arrive in two ways:
 * records appended to unread.dat before an activity starts, and ON_NOTIF_BROADCAST local
 * broadcasts that are delivered by idling the main looper. Before each test, local broadcasts, the
 * static toast list and the service's static flags are reset, because these outlive a single test.
 */
package com.ralsavan.notifapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsavan.notifapp.adapters.NotifObject;
import com.ralsavan.notifapp.services.NotifiAppService;
import com.ralsavan.notifapp.widgets.supertoast.SuperToast;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConversationDockTest {
  @Before
  public void reset() throws Exception {
    MainActivityTest.resetLocalBroadcasts();
    // Empties SuperToast's static list, so getCountSuperToasts starts at zero.
    SuperToast.cancelAllSuperToasts();
    NotifiAppService.mInDockMode = false;
    NotifiAppService.mShowToast = true;
  }

  /**
   * Each record ends with a '|' separator; records are appended in the order given.
   */
  private static void store(String... records) {
    for (String r : records)
      FileUtils.appendToFile(RuntimeEnvironment.getApplication(), "unread.dat", r + "|");
  }

  private static String rec(String group, String message) {
    // Fields are separated by ';': a timestamp in milliseconds with a clock time, then the group,
    // then the message. Example: rec("WhatsApp", "Ann: hi") gives the current millis, then "
    // 10:15;WhatsApp;Ann: hi;".
    return System.currentTimeMillis() + " 10:15;" + group + ";" + message + ";";
  }

  private static void live(String group, String message) {
    LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(
        new Intent("ON_NOTIF_BROADCAST").putExtra("data", rec(group, message)));
    // Idling delivers the broadcast before the caller checks the screen.
    shadowOf(getMainLooper()).idle();
  }

  private static ConversationActivity conversation(String contact) {
    Intent i = new Intent(RuntimeEnvironment.getApplication(), ConversationActivity.class);
    // Without a contact no extras are set at all, which the error test relies on.
    if (contact != null) i.putExtra("contact", contact).putExtra("color", 4);
    return Robolectric.buildActivity(ConversationActivity.class, i).setup().get();
  }

  private static ListView list(Activity a) {
    return (ListView) a.findViewById(R.id.lv_list);
  }

  private static String text(Activity a, int id) {
    return ((TextView) a.findViewById(id)).getText().toString();
  }

  @Test
  public void conversationListsOneContactInItsColourAndAppendsLive() {
    // Two of the three stored records are Ann's, and each is shown with the colour passed in the
    // intent, 4.
    store(rec("WhatsApp", "Ann: hello"), rec("WhatsApp", "Bob: hi"), rec("WhatsApp", "Ann: bye"));
    ConversationActivity a = conversation("Ann");
    assertEquals(2, list(a).getAdapter().getCount());
    for (int i = 0; i < 2; i++) assertEquals(4, ((NotifObject) list(a).getAdapter().getItem(i)).mColor);
    assertEquals("2 messages", text(a, R.id.tv_info));
    // Bob's live message is skipped. Ann's is appended last with its "Ann: " prefix cut, so the
    // count goes from 2 to 3.
    live("WhatsApp", "Bob: news");
    live("WhatsApp", "Ann: again");
    assertEquals(3, list(a).getAdapter().getCount());
    assertEquals("again", ((NotifObject) list(a).getAdapter().getItem(2)).mMessage);
    assertEquals("3 messages", text(a, R.id.tv_info));
  }

  @Test
  public void conversationItemMenuHasNoFilter() {
    store(rec("WhatsApp", "Ann: hello"));
    ActivityController<ConversationActivity> c = Robolectric.buildActivity(ConversationActivity.class,
        new Intent().putExtra("contact", "Ann").putExtra("color", 4)).setup();
    ConversationActivity a = c.get();
    // Tapping the first row opens its popup menu.
    list(a).performItemClick(list(a).getChildAt(0), 0, 0);
    Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
    assertFalse(menu.findItem(R.id.actionFilter).isVisible());
    menu.performIdentifierAction(R.id.actionShare, 0);
    // Sharing goes through a chooser; the text is the sender, a newline, then the message.
    Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("Ann\nhello", share.getStringExtra(Intent.EXTRA_TEXT));
    menu.performIdentifierAction(R.id.actionStartFakeConversation, 0);
    assertEquals("Ann", shadowOf(a).getNextStartedActivity().getStringExtra("PARAM_USER_NAME"));
    // A full stop and restart must keep the activity open and must not add the list a second time.
    c.pause().stop().restart().start().resume();
    assertFalse(a.isFinishing());
    assertEquals(1, list(a).getAdapter().getCount());
  }

  @Test
  public void conversationOfUnknownContactOrNoExtrasFinishesWithError() {
    store(rec("WhatsApp", "Ann: hello"));
    for (String contact : new String[] {"Zed", null}) {
      // Reset on each pass so that each pass checks its own toast.
      ShadowToast.reset();
      // An unknown contact and missing extras both finish the activity at once with the same
      // toast.
      assertTrue(conversation(contact).isFinishing());
      assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());
    }
  }

  @Test
  public void contactFilterParsesSenderAndGroup() {
    store(rec("WhatsApp", "Ann: at: 5"), rec("Ann @ Family", "dinner"),
        rec("WhatsApp", "Bob @ Family: at 10:30"), rec("Family", "plain"), rec("WhatsApp", "Family"));
    ListView l = list(conversation("Family"));
    // Three of the five records count for Family. The first two in the list are those whose group
    // or sender is written as "name @ Family", and they are shown with that name as the sender
    // prefix.
    assertEquals(3, l.getAdapter().getCount());
    assertEquals("Ann: dinner", ((NotifObject) l.getAdapter().getItem(0)).mMessage);
    assertEquals("Bob: at 10:30", ((NotifObject) l.getAdapter().getItem(1)).mMessage);
    // Only the first colon splits sender from text, so "Ann: at: 5" keeps "at: 5".
    assertEquals("at: 5", ((NotifObject) list(conversation("Ann")).getAdapter().getItem(0)).mMessage);
  }

  // ---- dock ----

  private static void toasts(String... texts) {
    // Each shown toast joins SuperToast's static list, which the dock takes over.
    for (String t : texts) {
      SuperToast s = new SuperToast(RuntimeEnvironment.getApplication());
      s.setText(t);
      s.show();
    }
  }

  private static ActivityController<DockActivity> dock() {
    return Robolectric.buildActivity(DockActivity.class, new Intent()).setup();
  }

  @Test
  public void dockTakesPendingToasts() {
    // The dock shows the first of six toasts and counts the other five as pending; the snackbar
    // action then clears the count.
    toasts("1", "2", "3", "4", "5", "6");
    DockActivity a = dock().get();
    // Taking the toasts over empties the static list.
    assertEquals(0, SuperToast.getCountSuperToasts());
    assertEquals("1", text(a, R.id.tv_message));
    assertEquals("5 pending", text(a, R.id.tv_info));
    a.getWindow().getDecorView().findViewById(com.nispok.snackbar.R.id.sb__action).performClick();
    assertEquals("0 pending", text(a, R.id.tv_info));
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  @Config(qualifiers = "xxhdpi")
  public void dockShowsLiveMessageAtOnceFittingItsBox() {
    DockActivity a = dock().get();
    // Opening the dock puts the service into dock mode.
    assertTrue(NotifiAppService.mInDockMode);
    TextView tv = (TextView) a.findViewById(R.id.tv_message);
    float first = tv.getTextSize();
    // Five copies of the phrase, about thirty words, too long for the box at its starting size.
    String words = new String(new char[5]).replace("\0", "a message that fills the dock ").trim();
    LocalBroadcastManager.getInstance(a).sendBroadcast(
        new Intent("ON_NOTIF_BROADCAST").putExtra("data", rec("WhatsApp", "Ann: " + words)));
    // Runs one task per pass and checks after each that fitting never tries a size above the
    // starting one.
    for (int pass = 0; pass < 40; pass++) { // no size tried while fitting is above the first
      shadowOf(getMainLooper()).runOneTask();
      assertTrue(tv.getTextSize() <= first);
    }
    // A live message shows at once as sender, newline, text, with nothing left pending.
    assertEquals("Ann\n" + words, text(a, R.id.tv_message));
    assertEquals("0 pending", text(a, R.id.tv_info));
    Rect last = new Rect();
    tv.getLineBounds(tv.getLineCount() - 1, last);
    // The last line's bottom must stay inside the padded box, so the fitted text is not cut off.
    assertTrue(last.bottom <= tv.getHeight() - tv.getPaddingBottom());
  }

  @Test
  public void dockAutoStyleAdvancesOnTheTimer() {
    // 80 characters. The expected times below show a long message staying longer: it gives way
    // between 5.8 and 6.2 s after start, while "b" gives way between 10.3 and 10.7 s.
    String longText = new String(new char[80]).replace('\0', 'x');
    toasts(longText, "b", "c");
    long t0 = SystemClock.uptimeMillis(); // fade animations move the clock too: aim at times since start
    DockActivity a = dock().get();
    for (long at : new long[] {5800, 6200, 10300, 10700}) {
      // Each target is measured from t0, and the wait is clamped at 0 in case the clock is already
      // past it.
      shadowOf(getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, t0 + at - SystemClock.uptimeMillis())));
      assertEquals(at < 6000 ? longText : at < 10500 ? "b" : "c", text(a, R.id.tv_message));
    }
  }

  @Test
  public void dockManualStyleTogglesKeepsAndAdvancesOnTap() {
    toasts("a", "b");
    DockActivity a = dock().get();
    Toolbar bar = (Toolbar) a.findViewById(R.id.toolbar);
    shadowOf(getMainLooper()).idle();
    // Toggling the style stores the manual style in the default preferences and retitles the item.
    assertTrue(bar.getMenu().performIdentifierAction(R.id.actionDockStyle, 0));
    shadowOf(getMainLooper()).idle();
    assertEquals("PREFS_DOCK_STYLE_MANUAL", PreferenceManager.getDefaultSharedPreferences(a)
        .getString("PREFS_DOCK_STYLE", ""));
    assertEquals("Style: manual", bar.getMenu().findItem(R.id.actionDockStyle).getTitle());
    // In manual style ten seconds pass without a change; only a tap moves on.
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10000));
    assertEquals("a", text(a, R.id.tv_message));
    a.findViewById(R.id.tv_message).performClick();
    assertEquals("b", text(a, R.id.tv_message));
  }

  @Test
  public void dockClearPendingAsksFirst() {
    toasts("a", "b");
    DockActivity a = dock().get();
    // Clearing first opens a dialog. One toast stays pending until it is confirmed; then none are
    // pending and the message box is empty.
    a.findViewById(R.id.bt_clear_pending).performClick();
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("1 pending", text(a, R.id.tv_info));
    d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(getMainLooper()).idle();
    assertEquals("0 pending", text(a, R.id.tv_info));
    assertEquals("", text(a, R.id.tv_message));
  }

  @Test
  public void dockLeftRetoastsUnshownMessages() {
    toasts("a", "b", "c");
    ActivityController<DockActivity> c = dock();
    assertTrue(NotifiAppService.mInDockMode);
    // Pausing leaves dock mode and turns the toasts not yet shown, here b and c, back into queued
    // toasts in their order.
    c.pause();
    assertFalse(NotifiAppService.mInDockMode);
    assertEquals(Arrays.asList("b", "c"), SuperToast.getPendingToastsArrayAndCancelAll());
  }

  @Test
  public void dockQueuePositionAndPendingCount() {
    // Manual style, so nothing advances on a timer during the checks.
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        .putString("PREFS_DOCK_STYLE", "PREFS_DOCK_STYLE_MANUAL").commit();
    toasts("q");
    DockActivity a = dock().get();
    live("WhatsApp", "Ann: hi"); // the queued one shows first
    live("WhatsApp", "Ann: hi"); // repeat dropped
    live("Ann", " "); // empty dropped
    live("Bob @ Family", "x");
    assertEquals("q", text(a, R.id.tv_message));
    // Of the four live messages one repeats and one is blank, so "q" shows with two pending.
    assertEquals("2 pending", text(a, R.id.tv_info));
    for (int i = 0; i < 2; i++) a.findViewById(R.id.tv_message).performClick();
    // Two taps pass Ann's message and reach Bob's, whose "Bob @ Family" group shows as Family with
    // Bob as sender.
    assertEquals("Family\nBob: x", text(a, R.id.tv_message));
    assertEquals("0 pending", text(a, R.id.tv_info));
  }
}
