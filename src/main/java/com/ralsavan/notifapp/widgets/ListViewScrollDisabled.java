/*
 * A list view that never scrolls by touch and passes a tap on only when the finger lifts over the
 * same item it went down on; otherwise it clears the pressed state and swallows the release.
 */
package com.ralsavan.notifapp.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class ListViewScrollDisabled extends ListView {
  /**
   * Item position under the finger at ACTION_DOWN, compared on ACTION_UP.
   */
  private int mPosition;

  public ListViewScrollDisabled(Context context) {
    super(context);
  }

  public ListViewScrollDisabled(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ListViewScrollDisabled(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    boolean result = true;

    final int action = ev.getActionMasked() & MotionEvent.ACTION_MASK;

    switch (action) {

      case MotionEvent.ACTION_DOWN:
        mPosition = pointToPosition((int) ev.getX(), (int) ev.getY());
        result = super.dispatchTouchEvent(ev);
        break;

      case MotionEvent.ACTION_MOVE:
        // Moves are consumed here so the list itself never scrolls
        break;

      case MotionEvent.ACTION_UP:
        int pos = pointToPosition((int) ev.getX(), (int) ev.getY());
        // Both positions can be the no-item value pointToPosition returns off any item, which
        // still counts as a match.
        if (pos == mPosition) {
          result = super.dispatchTouchEvent(ev);
        }
        else {
          setPressed(false);
          invalidate();
          return true;
        }
        break;

      default:
        result = super.dispatchTouchEvent(ev);
        break;

    }

    return result;
  }
}
