package com.ralsavan.notifapp.widgets.emoji;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.ralsavan.notifapp.R;
import com.rockerhieu.emojicon.emoji.Emojicon;
import com.rockerhieu.emojicon.emoji.Nature;
import com.rockerhieu.emojicon.emoji.Objects;
import com.rockerhieu.emojicon.emoji.People;
import com.rockerhieu.emojicon.emoji.Places;
import com.rockerhieu.emojicon.emoji.Symbols;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * An emoji keyboard shown in place of the soft keyboard, at the bottom of the root view: a
 * backspace key over a grid of the emojicon library's emojis. setSizeForSoftKeyboard watches the
 * root view to learn when the soft keyboard opens or closes and how tall it is.
 */
public class EmojiconsPopup extends PopupWindow {
  private final View rootView;
  private boolean isOpened = false;
  private boolean pendingOpen = false;
  EmojiconGridView.OnEmojiconClickedListener onEmojiconClickedListener;
  private OnEmojiconBackspaceClickedListener onEmojiconBackspaceClickedListener;
  private OnSoftKeyboardOpenCloseListener onSoftKeyboardOpenCloseListener;

  public EmojiconsPopup(View rootView, Context context) {
    super(context);
    this.rootView = rootView;

    ArrayList<Emojicon> emojicons = new ArrayList<>();
    for (Emojicon[] group : new Emojicon[][]{People.DATA, Nature.DATA, Objects.DATA, Places.DATA, Symbols.DATA}) {
      emojicons.addAll(Arrays.asList(group));
    }

    LinearLayout view = new LinearLayout(context);
    view.setOrientation(LinearLayout.VERTICAL);
    view.setBackgroundResource(R.drawable.keyboard_background_holo);
    ImageButton backspace = new ImageButton(context);
    backspace.setImageResource(R.drawable.sym_keyboard_delete_holo_dark);
    backspace.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (onEmojiconBackspaceClickedListener != null) {
          onEmojiconBackspaceClickedListener.onEmojiconBackspaceClicked(v);
        }
      }
    });
    view.addView(backspace, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    view.addView(new EmojiconGridView(context, emojicons.toArray(new Emojicon[0]), this).rootView,
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    setContentView(view);
    setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
    setHeight((int) (250 * context.getResources().getDisplayMetrics().density));
  }

  public void setOnEmojiconClickedListener(EmojiconGridView.OnEmojiconClickedListener listener) {
    onEmojiconClickedListener = listener;
  }

  public void setOnEmojiconBackspaceClickedListener(OnEmojiconBackspaceClickedListener listener) {
    onEmojiconBackspaceClickedListener = listener;
  }

  public void setOnSoftKeyboardOpenCloseListener(OnSoftKeyboardOpenCloseListener listener) {
    onSoftKeyboardOpenCloseListener = listener;
  }

  public boolean isKeyBoardOpen() {
    return isOpened;
  }

  public void showAtBottom() {
    showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
  }

  /**
   * Shown at once over an open keyboard, otherwise as soon as the keyboard opens.
   */
  public void showAtBottomPending() {
    if (isKeyBoardOpen()) {
      showAtBottom();
    } else {
      pendingOpen = true;
    }
  }

  /**
   * The keyboard is taken as open while the visible part of the window ends more than a quarter of
   * the screen above its bottom; the popup then takes the keyboard's height.
   */
  public void setSizeForSoftKeyboard() {
    rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);
        int screenHeight = rootView.getRootView().getHeight();
        int keyBoardHeight = screenHeight - r.bottom;
        if (keyBoardHeight > screenHeight / 4) {
          setHeight(keyBoardHeight);
          if (!isOpened && onSoftKeyboardOpenCloseListener != null) {
            onSoftKeyboardOpenCloseListener.onKeyboardOpen(keyBoardHeight);
          }
          isOpened = true;
          if (pendingOpen) {
            showAtBottom();
            pendingOpen = false;
          }
        } else {
          if (isOpened && onSoftKeyboardOpenCloseListener != null) {
            onSoftKeyboardOpenCloseListener.onKeyboardClose();
          }
          isOpened = false;
        }
      }
    });
  }

  public interface OnEmojiconBackspaceClickedListener {
    void onEmojiconBackspaceClicked(View v);
  }

  public interface OnSoftKeyboardOpenCloseListener {
    void onKeyboardOpen(int keyBoardHeight);

    void onKeyboardClose();
  }
}
