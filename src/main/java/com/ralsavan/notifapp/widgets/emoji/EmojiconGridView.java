/*
 * Turns an Emojicon array into a grid of emoji strings and, on a tap, passes the tapped Emojicon
 * to whatever click listener the popup holds at that moment. Grid positions match array indexes
 * because the strings are copied in array order.
 */
package com.ralsavan.notifapp.widgets.emoji;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.ralsavan.notifapp.R;
import com.rockerhieu.emojicon.emoji.Emojicon;

/**
 * A grid of emojicons; a tap hands the emojicon to the popup's OnEmojiconClickedListener.
 */
public class EmojiconGridView {
  public final View rootView;

  public EmojiconGridView(Context context, final Emojicon[] emojicons, final EmojiconsPopup popup) {
    // Inflated with no parent; whoever creates the grid adds rootView to its own layout.
    rootView = LayoutInflater.from(context).inflate(R.layout.emojicon_grid, null);
    String[] emojis = new String[emojicons.length];
    for (int i = 0; i < emojicons.length; i++) {
      emojis[i] = emojicons[i].getEmoji();
    }
    GridView gridView = (GridView) rootView.findViewById(R.id.Emoji_GridView);
    gridView.setAdapter(new ArrayAdapter<String>(context, R.layout.emojicon_item, R.id.emojicon_icon, emojis));
    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The listener is read at tap time, so one set on the popup after the grid is built still
        // receives taps.
        if (popup.onEmojiconClickedListener != null) {
          popup.onEmojiconClickedListener.onEmojiconClicked(emojicons[position]);
        }
      }
    });
  }

  public interface OnEmojiconClickedListener {
    void onEmojiconClicked(Emojicon emojicon);
  }
}
