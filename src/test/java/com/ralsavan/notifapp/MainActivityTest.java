/*
 * Writes two records straight into the app's unread.dat store, starts MainActivity through the
 * package's launcher intent and checks the rows and message count the screen shows.
 * resetLocalBroadcasts is also called by the other test classes, so each of them starts with no
 * receivers left over from earlier activities.
 */
package com.ralsavan.notifapp;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsavan.notifapp.adapters.NotifObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Activities that earlier tests left resumed keep their receivers in the support library's
   * process-wide LocalBroadcastManager; tests that broadcast start from a fresh one.
   */
  static void resetLocalBroadcasts() throws Exception {
    // The support library keeps its singleton in this static field. Setting it to null (the target
    // is null because the field is static) makes the next getInstance build a manager with no
    // receivers.
    Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
    instance.setAccessible(true);
    instance.set(null, null);
  }

  private static String record(String group, String message) {
    // A stored record is "<millis> 10:15;group;message;|", where the bar ends each record, so both
    // records can go into one appendToFile call.
    return System.currentTimeMillis() + " 10:15;" + group + ";" + message + ";|";
  }

  @Test
  public void launcherListsTheStoredMessages() {
    FileUtils.appendToFile(RuntimeEnvironment.getApplication(), "unread.dat",
        record("WhatsApp", "Ann: hello") + record("Bob @ Family", "dinner at 8"));
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage("com.ralsavan.notifapp");

    MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

    ListView list = (ListView) activity.findViewById(R.id.lv_list);
    assertEquals(2, list.getAdapter().getCount());
    // The stored group "WhatsApp" with "Ann: hello" becomes group Ann and message hello, while
    // "Bob @ Family" becomes group Family and message "Bob: dinner at 8".
    NotifObject first = (NotifObject) list.getAdapter().getItem(0);
    NotifObject second = (NotifObject) list.getAdapter().getItem(1);
    assertEquals("Ann", first.mGroup);
    assertEquals("hello", first.mMessage);
    assertEquals("Family", second.mGroup);
    assertEquals("Bob: dinner at 8", second.mMessage);
    assertEquals("2 messages", ((TextView) activity.findViewById(R.id.tv_info)).getText().toString());
  }
}
