/*
 * Robolectric tests of the fake conversation screen: composing bubbles with the soft or emoji
 * keyboard, editing them through a per-bubble menu, setting a profile picture, and saving or
 * sharing a rendered picture. Native graphics give views real sizes and real drawn pixels. start
 * builds the activity and routes the IME shadow's show and hide requests to ime, which puts a
 * 200-pixel IME band into the window's insets. Together with WindowFrame, this lets keyboard
 * detection based on the visible display frame see the keyboard open and close. Helpers perform a
 * UI step and then idle the main looper, so posted work is done before any assertion.
 */
package com.ralsavan.notifapp;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.*;
import android.graphics.drawable.*;
import android.net.Uri;
import android.os.*;
import android.support.v7.widget.Toolbar;
import android.view.*;
import android.view.inputmethod.InputMethodManager;
import android.widget.*;

import com.rockerhieu.emojicon.emoji.People;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = FakeConversationTest.WindowFrame.class)
public class FakeConversationTest {
  /** Robolectric answers the whole display; Android asks the window, which knows the IME's insets. */
  @Implements(RelativeLayout.class)
  public static class WindowFrame extends ShadowViewGroup {
    @Override
    protected void getWindowVisibleDisplayFrame(Rect r) {
      // Reflection is used because ViewRootImpl and this method of it are hidden API.
      ReflectionHelpers.callInstanceMethod(realView.getViewRootImpl(), "getWindowVisibleDisplayFrame",
          ReflectionHelpers.ClassParameter.from(Rect.class, r));
    }
  }

  ActivityController<FakeConversationActivity> ctl;
  FakeConversationActivity a;
  /**
   * Where saved pictures are expected to appear.
   */
  File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

  void start(String user, String first) {
    Intent i = new Intent();
    // The first message is passed only together with a user name.
    if (user != null) i.putExtra("PARAM_USER_NAME", user).putExtra("PARAM_FIRST_MESSAGE", first);
    ctl = Robolectric.buildActivity(FakeConversationActivity.class, i).setup();
    a = ctl.get();
    // The IME answers show/hide requests as Android's does: its insets reach the window.
    shadowOf(a.getSystemService(InputMethodManager.class)).setSoftInputVisibilityHandler(this::ime);
    idle();
  }

  void ime(boolean shown) {
    View d = a.getWindow().getDecorView();
    InsetsController c = (InsetsController) d.getViewRootImpl().getInsetsController();
    // Copies the current inset state and adds an IME source covering the bottom 200 pixels of the
    // decor view, visible or not as asked.
    InsetsState s = new InsetsState(c.getState(), true);
    s.addSource(new InsetsSource(InsetsSource.ID_IME, WindowInsets.Type.ime())
        .setFrame(0, d.getHeight() - 200, d.getWidth(), d.getHeight()).setVisible(shown));
    // Handing the state to the controller is what lets the change reach the window's visible frame
    // and the layout listeners.
    c.onStateChanged(s);
  }

  static void idle() {
    ShadowLooper.idleMainLooper();
  }

  void send(String text, int item) {
    a.mEditMessage.setText(text);
    a.mBtSend.performClick();
    // Sending opens a popup menu that picks received or sent; item chooses one of them.
    ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
    idle();
  }

  Menu bubbleMenu(int position, int item) {
    // Clicking a row opens its bubble menu; an item of 0 only opens the menu without choosing
    // anything.
    a.mListView.performItemClick(row(position), position, position);
    Menu m = ShadowPopupMenu.getLatestPopupMenu().getMenu();
    if (item != 0) m.performIdentifierAction(item, 0);
    idle();
    return m;
  }

  MenuItem toolbarItem(int id) {
    idle();
    return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(id);
  }

  void menu(int id) {
    assertTrue(toolbarItem(id).isVisible());
    ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
    idle();
  }

  View row(int position) {
    return a.mListView.getChildAt(position);
  }

  String text(View v, int id) {
    return ((TextView) v.findViewById(id)).getText().toString();
  }

  int side(int position) {
    // Row gravity marks the side: LEFT for a received bubble, RIGHT for a sent one.
    return ((LinearLayout) row(position)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;
  }

  Drawable icon(int position) {
    // Index 2 is the end compound drawable of the date, where the read receipt sits.
    return ((TextView) row(position).findViewById(R.id.tv_date)).getCompoundDrawables()[2];
  }

  @Test
  public void composeWithEmojiKeyboard() {
    start(null, null);
    a.mEditMessage.setText("hi!");
    a.mEditMessage.setSelection(2);
    a.mBtKeyboard.performClick(); // keyboard closed: it is asked for, the popup waits for it
    idle();
    assertTrue(a.mEditMessage.hasFocus()); // Android opens no keyboard for a view without focus
    assertTrue(a.mEmojiconsKeyboardPopup.isShowing());
    ViewGroup keys = (ViewGroup) a.mEmojiconsKeyboardPopup.getContentView();
    ((GridView) keys.findViewById(R.id.Emoji_GridView)).performItemClick(null, 0, 0);
    String emoji = People.DATA[0].getEmoji();
    assertEquals("hi" + emoji + "!", a.mEditMessage.getText().toString());
    // Two backspaces remove the emoji and the "i" before it; the emoji counts as one step.
    keys.getChildAt(0).performClick();
    keys.getChildAt(0).performClick();
    assertEquals("h!", a.mEditMessage.getText().toString());
    // Hiding the IME must also close the emoji popup.
    ime(false);
    idle();
    assertFalse(a.mEmojiconsKeyboardPopup.isShowing());

    send("Hello " + emoji, R.id.actionReceived);
    send("Hi", R.id.actionSent);
    assertEquals("Hello " + emoji, text(row(0), R.id.tv_message));
    assertEquals(Gravity.LEFT, side(0));
    assertEquals(Gravity.RIGHT, side(1));
    // A sent bubble's date is a two-digit hours:minutes time.
    assertTrue(text(row(1), R.id.tv_date).matches("\\d\\d:\\d\\d"));
  }

  @Test
  public void editBubbleMenu() {
    start("Ann", "hello");
    assertEquals("Ann", a.mEditUser.getText().toString());
    assertEquals("hello", text(row(0), R.id.tv_message));
    assertEquals(Gravity.LEFT, side(0));
    bubbleMenu(0, R.id.actionSentReceived);
    assertEquals(Gravity.RIGHT, side(0));
    Drawable.ConstantState read = icon(0).getConstantState();
    // Toggling the read receipt changes the icon, and toggling it again brings back the same
    // drawable state.
    bubbleMenu(0, R.id.actionReadReceipt);
    assertNotSame(read, icon(0).getConstantState());
    bubbleMenu(0, R.id.actionReadReceipt);
    assertSame(read, icon(0).getConstantState());
    bubbleMenu(0, R.id.actionDelete);
    assertEquals(0, a.mListView.getCount());
  }

  @Test
  public void newConversationAfterConfirmation() {
    start("Ann", "hello");
    ((TextView) a.findViewById(R.id.fake_statusbar_time)).setText("");
    menu(R.id.actionNewFake);
    // Nothing is lost until the dialog is confirmed.
    assertEquals(1, a.mListView.getCount());
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    assertEquals(0, a.mListView.getCount());
    assertEquals("", a.mEditUser.getText().toString());
    assertTrue(text(a.findViewById(R.id.fake_statusbar_autopromo), R.id.fake_statusbar_time).matches("\\d\\d:\\d\\d"));
  }

  @Test
  public void profilePicture() throws Exception {
    start(null, null);
    File png = new File(a.getCacheDir(), "face.png");
    try (OutputStream out = new FileOutputStream(png)) {
      // A 7 by 5 PNG, so a width of 7 read back shows this file was loaded.
      Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    a.mIvProfile.performClick();
    ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
    // The picker is wrapped in a chooser and uses request code 2004.
    assertEquals(2004, pick.requestCode);
    assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    // -1 is Activity.RESULT_OK.
    shadowOf(a).receiveResult(pick.intent, -1, new Intent().setData(Uri.fromFile(png)));
    assertEquals(7, ((BitmapDrawable) a.mIvProfile.getDrawable()).getBitmap().getWidth());
  }

  @Test
  public void rotationKeepsBubblesAndName() {
    start("Ann", "hello");
    send("Hi", R.id.actionSent);
    // Recreation stands for rotation: bubbles, their sides and the name must survive it.
    a = ctl.recreate().get();
    idle();
    assertEquals(2, a.mListView.getCount());
    assertEquals(Gravity.RIGHT, side(1));
    assertEquals("Ann", a.mEditUser.getText().toString());
  }

  void save(int item) throws Exception {
    menu(item);
    saved();
  }

  void saved() throws Exception {
    // The save task can post to the main looper, so the looper is idled between short sleeps until
    // the task finishes.
    while (((AsyncTask<?, ?, ?>) a.mSavePictureAsyncTask).getStatus() != AsyncTask.Status.FINISHED) {
      idle();
      Thread.sleep(10);
    }
  }

  boolean newestShows() {
    View last = a.mListView.getChildAt(a.mListView.getChildCount() - 1);
    // The newest bubble is the last adapter item, and its bottom lies within the list's height.
    return a.mListView.getLastVisiblePosition() == a.mListView.getCount() - 1
        && last.getBottom() <= a.mListView.getHeight();
  }

  @Test
  public void savePicture() throws Exception {
    start("Ann", "hello");
    for (int i = 0; i < 8; i++) send("message " + i, R.id.actionSent);
    assertTrue(newestShows());
    View fake = a.findViewById(R.id.layout_fake);
    boolean[] offMain = {false};
    // The wrapped background records whether any draw runs off the main looper.
    fake.setBackground(new InsetDrawable(fake.getBackground(), 0) {
      @Override
      public void draw(Canvas c) {
        offMain[0] |= Looper.myLooper() != Looper.getMainLooper();
        super.draw(c);
      }
    });
    menu(R.id.actionSaveFake);
    assertTrue(newestShows()); // above the keyboard band, in the picture
    saved();
    assertFalse(offMain[0]); // the capture draws on the UI thread
    File f = pictures.listFiles()[0];
    // Saved as DoubleCheck_ followed by digits, with a .PNG extension.
    assertTrue(f.getName().matches("DoubleCheck_\\d+\\.PNG"));
    Bitmap shot = BitmapFactory.decodeFile(f.getPath());
    // The top-left pixel is the fake status bar; the bottom-left pixel is the grey fake keyboard.
    assertEquals(a.getResources().getColor(R.color.material_green_700), shot.getPixel(1, 1)); // status bar
    assertEquals(0xFFAAAAAA, shot.getPixel(1, shot.getHeight() - 2)); // keyboard
    assertEquals(a.getString(R.string.pictureSaved), ShadowToast.getTextOfLatestToast());
    // After saving, the fake keyboard is hidden again and the name field is visible again.
    assertEquals(View.GONE, a.findViewById(R.id.layout_fake_keyboard).getVisibility());
    assertEquals(View.VISIBLE, a.mEditUser.getVisibility());
  }

  @Test
  public void sharePicture() throws Exception {
    start("Ann", "hello");
    save(R.id.actionShareFake);
    Intent chooser = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("image/png", share.getType());
    assertEquals(Uri.fromFile(pictures.listFiles()[0]), share.getParcelableExtra(Intent.EXTRA_STREAM));
  }

  @Test
  public void saveFailureShowsErrorToast() throws Exception {
    start("Ann", "hello");
    assertTrue(pictures.delete()); // storage that takes no file
    // The pictures directory becomes a link to /proc, so creating the picture file fails.
    java.nio.file.Files.createSymbolicLink(pictures.toPath(), new File("/proc").toPath());
    save(R.id.actionShareFake);
    // No share is started when saving fails.
    assertNull(shadowOf(a).getNextStartedActivity());
    assertEquals(a.getString(R.string.errorSavingPicture), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void emojiPopupFollowsKeyboardAndFocus() {
    start(null, null);
    // The IME is opened first, so the emoji popup has no keyboard to wait for.
    a.getSystemService(InputMethodManager.class).showSoftInput(a.mEditMessage, 0);
    idle();
    a.mBtKeyboard.performClick(); // over the open keyboard: at once
    assertTrue(a.mEmojiconsKeyboardPopup.isShowing());
    // Tapping the message field, or moving focus to the name, closes the popup.
    a.mEditMessage.performClick();
    assertFalse(a.mEmojiconsKeyboardPopup.isShowing());
    a.mBtKeyboard.performClick();
    a.mEditUser.requestFocus();
    assertFalse(a.mEmojiconsKeyboardPopup.isShowing());
  }

  @Test
  public void sendOnlyWithText() {
    start(null, null);
    // Send is disabled for empty or blank text. A leading space is kept in the bubble, and after
    // sending the field is cleared, so Send is disabled again.
    assertFalse(a.mBtSend.isEnabled());
    a.mEditMessage.setText("  ");
    assertFalse(a.mBtSend.isEnabled());
    send(" a", R.id.actionSent);
    assertEquals(" a", text(row(0), R.id.tv_message));
    assertFalse(a.mBtSend.isEnabled());
  }

  @Test
  public void shareAndSaveOnlyWithBubbles() {
    start(null, null);
    // Share and save are visible only while at least one bubble exists.
    assertFalse(toolbarItem(R.id.actionShareFake).isVisible() || toolbarItem(R.id.actionSaveFake).isVisible());
    send("a", R.id.actionReceived);
    assertTrue(toolbarItem(R.id.actionShareFake).isVisible() && toolbarItem(R.id.actionSaveFake).isVisible());
    bubbleMenu(0, R.id.actionDelete);
    assertFalse(toolbarItem(R.id.actionShareFake).isVisible() || toolbarItem(R.id.actionSaveFake).isVisible());
  }

  @Test
  public void readReceiptOnlyOnSentBubbles() {
    start("Ann", "hello");
    send("Hi", R.id.actionSent);
    // A received bubble has neither the read-receipt item nor the icon; a sent bubble has both.
    assertFalse(bubbleMenu(0, 0).findItem(R.id.actionReadReceipt).isVisible());
    assertNull(icon(0));
    assertTrue(bubbleMenu(1, 0).findItem(R.id.actionReadReceipt).isVisible());
    assertNotNull(icon(1));
  }

  @Test
  public void newAsksOnlyWhenSomethingIsLost() {
    start(null, null);
    a.mEditUser.setText(" ");
    menu(R.id.actionNewFake);
    // A blank name with no bubbles loses nothing, so no dialog appears. With a name it asks first,
    // and the negative button keeps the name.
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    a.mEditUser.setText("Bo");
    menu(R.id.actionNewFake);
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    assertEquals("Bo", a.mEditUser.getText().toString());
  }
}
