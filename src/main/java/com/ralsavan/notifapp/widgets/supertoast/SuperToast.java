package com.ralsavan.notifapp.widgets.supertoast;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;

/**
 * The app's toast: display and queueing are handed on to the supertoasts library, while this class
 * keeps the list of toasts still queued or showing, so that they can be counted, taken over by the
 * dock or cancelled together.
 */
public class SuperToast {
  private static final ArrayList<com.github.johnpersano.supertoasts.SuperToast> sToasts =
      new ArrayList<>();

  private final com.github.johnpersano.supertoasts.SuperToast mSuperToast;

  public SuperToast(Context context) {
    mSuperToast = new com.github.johnpersano.supertoasts.SuperToast(context);
  }

  public void setText(CharSequence text) {
    mSuperToast.setText(text);
  }

  public void setDuration(int duration) {
    mSuperToast.setDuration(duration);
  }

  public void setMaxLines(int maxLines) {
    mSuperToast.getTextView().setMaxLines(maxLines);
  }

  public void setGravity(int gravity, int xOffset, int yOffset) {
    mSuperToast.setGravity(gravity, xOffset, yOffset);
  }

  public void show() {
    sToasts.add(mSuperToast);
    mSuperToast.setOnDismissListener(new com.github.johnpersano.supertoasts.SuperToast.OnDismissListener() {
      @Override
      public void onDismiss(View view) {
        sToasts.remove(mSuperToast);
      }
    });
    mSuperToast.show();
  }

  /**
   * Toasts queued or showing.
   */
  public static int getCountSuperToasts() {
    return sToasts.size();
  }

  public static void cancelAllSuperToasts() {
    sToasts.clear();
    com.github.johnpersano.supertoasts.SuperToast.cancelAllSuperToasts();
  }

  /**
   * Texts of the toasts queued or showing, in their order; then all of them are cancelled.
   */
  public static ArrayList<String> getPendingToastsArrayAndCancelAll() {
    ArrayList<String> pending = new ArrayList<>();
    for (com.github.johnpersano.supertoasts.SuperToast superToast : sToasts) {
      pending.add(superToast.getText().toString());
    }
    cancelAllSuperToasts();
    return pending;
  }
}
