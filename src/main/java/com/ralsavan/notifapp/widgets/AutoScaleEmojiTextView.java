/*
 * Fits the text of an emoji-capable text view inside its height by bisecting on the pixel text
 * size. setFitTextToBox seeds all three sizes from the current text size, then _shrinkToFit
 * measures after layout and re-posts itself until the text fits and the last step is under one
 * pixel.
 */
package com.ralsavan.notifapp.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.rockerhieu.emojicon.EmojiconTextView;

public class AutoScaleEmojiTextView extends EmojiconTextView {
  /**
   * size is the size being tried, sizeOld the last size that overflowed (or the start size), and
   * sizeTmp the last size that fitted.
   */
  private float size = 0;
  private float sizeOld = 0;
  private float sizeTmp = 0;

  public AutoScaleEmojiTextView(Context context) {
    super(context);
  }

  public AutoScaleEmojiTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public AutoScaleEmojiTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public void setFitTextToBox() {
    size = getTextSize();
    sizeOld = getTextSize();
    sizeTmp = getTextSize();
    _shrinkToFit();
  }

  protected void _shrinkToFit() {
    // Posting defers the check until the view has laid out at the size just set, so the line
    // bounds reflect it.
    post(new Runnable() {
      @Override
      public void run() {
        int height = AutoScaleEmojiTextView.this.getHeight();
        int lines = AutoScaleEmojiTextView.this.getLineCount();
        Rect r = new Rect();
        AutoScaleEmojiTextView.this.getLineBounds(0, r);
        // Bottom of the last line, compared with the view height less the bottom padding.
        AutoScaleEmojiTextView.this.getLineBounds(lines - 1, r);
        int y2 = r.bottom;
        if (y2 > height - getPaddingBottom()) {
          // A fitting size below the one just tried is known, so fall back to it; otherwise halve,
          // e.g. 40px overflowing gives 20px.
          if (sizeTmp < size) {
            sizeOld = size;
            size = sizeTmp;
          }
          else {
            sizeOld = size;
            size = size / 2;
            sizeTmp = size;
          }
          AutoScaleEmojiTextView.this.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
          AutoScaleEmojiTextView.this._shrinkToFit();
        }
        else {
          // Text fits: grow back towards the last size that didn't, until the step is below 1
          if (!(Math.abs(sizeOld - size) < 1.0f)) {
            sizeTmp = size;
            // Midpoint between fit and overflow, e.g. 20px fits with 40px overflowing gives 30px;
            // if 30px overflows, it falls back to 20px and then tries 25px.
            size = (sizeOld + size) / 2;
            AutoScaleEmojiTextView.this.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            AutoScaleEmojiTextView.this._shrinkToFit();
          }
        }
      }
    });
  }
}
