/*
 * Reports which way the list scrolls by comparing each onScroll call with the one before it. The
 * constructor installs its own scroll listener on the base ListView. That listener works out up or
 * down from the first visible row and that row's top edge, then passes every callback on to the
 * listener a caller set through the overridden setter. The direction listener and the caller's
 * listener sit in fields, so either can be set or replaced after construction.
 */
package com.ralsavan.notifapp.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A ListView that tells its OnDetectScrollListener which way the list moves. The OnScrollListener
 * set from outside still gets every call.
 */
public class CustomListView extends ListView {
  private OnDetectScrollListener mOnDetectScrollListener;
  private OnScrollListener mOnScrollListener;
  /**
   * Position and top edge of the first visible row, as seen at the last onScroll while a direction
   * listener was set. Both start at 0, so the first call compares against row 0 at top 0.
   */
  private int mLastFirstVisibleItem = 0;
  private int mLastTop = 0;

  public CustomListView(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Registered on super, so the overridden setter below can never replace it; a caller's
    // listener is stored instead and called from here.
    super.setOnScrollListener(new OnScrollListener() {
      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (mOnScrollListener != null) {
          mOnScrollListener.onScrollStateChanged(view, scrollState);
        }
      }

      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                           int totalItemCount) {
        if (mOnDetectScrollListener != null) {
          View first = view.getChildAt(0);
          // When the list has no child rows, the top is taken as 0.
          int top = (first == null) ? 0 : first.getTop();
          // Within the same first row its top edge tells the direction; otherwise the row index.
          if (firstVisibleItem == mLastFirstVisibleItem) {
            // Example: with row 3 still first, a top of -40 then -10 means the content moved down
            // the screen, reported as upward scrolling; an unchanged top reports nothing.
            if (top > mLastTop) {
              mOnDetectScrollListener.onUpScrolling();
            } else if (top < mLastTop) {
              mOnDetectScrollListener.onDownScrolling();
            }
          } else if (firstVisibleItem < mLastFirstVisibleItem) {
            mOnDetectScrollListener.onUpScrolling();
          } else {
            mOnDetectScrollListener.onDownScrolling();
          }
          // Updated only while a direction listener is set, so the first comparison after
          // attaching one uses the last values stored before it.
          mLastFirstVisibleItem = firstVisibleItem;
          mLastTop = top;
        }
        if (mOnScrollListener != null) {
          mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
      }
    });
  }

  @Override
  public void setOnScrollListener(OnScrollListener onScrollListener) {
    // Never passed to super; the inner listener forwards each call to it.
    mOnScrollListener = onScrollListener;
  }

  public void setOnDetectScrollListener(OnDetectScrollListener onDetectScrollListener) {
    mOnDetectScrollListener = onDetectScrollListener;
  }

  public interface OnDetectScrollListener {
    void onUpScrolling();

    void onDownScrolling();
  }
}
