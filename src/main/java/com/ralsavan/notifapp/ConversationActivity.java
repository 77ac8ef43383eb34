/*
 * Shows the stored notifications for one contact, passed in the "contact" extra, in a list with
 * scroll-to-top and scroll-to-bottom buttons, a message count bar and a popup menu for each item.
 * Each onStart rebuilds the list from the data file through fillList, and a local broadcast
 * receiver registered in onCreate appends new entries as they arrive. Both paths send
 * semicolon-separated records through parseNotification, which splits WhatsApp "sender: text"
 * bodies and "sender@group" names and drops an entry equal to the one before it. mColor must be
 * read from the intent before any parsing, because every parsed item takes that color.
 */
package com.ralsavan.notifapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.ClipboardManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.ralsavan.notifapp.adapters.NotifListAdapter;
import com.ralsavan.notifapp.adapters.NotifObject;
import com.ralsavan.notifapp.widgets.CustomListView;

import java.util.ArrayList;

public class ConversationActivity extends ActionBarActivity implements View.OnClickListener,
    AdapterView.OnItemClickListener {
  private static final String TAG = "ConversationActivity";

  /**
   * Messages for this contact in arrival order; the adapter, the scroll callbacks and the popup
   * actions all index into it by position.
   */
  private final ArrayList<NotifObject> mMessagesList = new ArrayList<NotifObject>();

  private CustomListView mListView;
  private ArrayAdapter mAdapter;
  private TextView mTvInfo;
  private ImageView mBtScrolltoTop;
  private ImageView mBtScrolltoBottom;
  private Animation mAnimationFadeIn;
  /**
   * Key "group;message;" of the last accepted notification, which parseNotification compares to
   * drop an immediate repeat; fillList resets it on each full reload.
   */
  private String mLastNotification = "";
  /**
   * Latest AbsListView scroll state; onClick reads it to tell a fling apart from a list at rest.
   */
  private int mScrollState = 0;

  /**
   * Only entries whose parsed group equals this string exactly are listed.
   */
  private String mContact = "";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_conversation);

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    toolbar.inflateMenu(R.menu.menu_main);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });

    // A missing extras bundle makes getExtras return null, and the exception path shows an error
    // toast and finishes the activity.
    try {
      Bundle extras = getIntent().getExtras();
      mContact = extras.getString("contact");
      mColor = extras.getInt("color");
    } catch (Exception e) {
      Toast.makeText(this, getString(R.string.unknownError), Toast.LENGTH_LONG).show();
      finish();
    }

    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayShowTitleEnabled(true);
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setHomeButtonEnabled(true);
    actionBar.setTitle(mContact);

    final AdView adView = (AdView) findViewById(R.id.adView);
    // The ad view becomes visible only after an ad has actually loaded.
    if (AppUtils.daysFromFirstInstall(this) > ConstantValues.DAYS_DELAY_ADS) {
      adView.setAdListener(new AdListener() {
        @Override public void onAdLoaded() {
          adView.setVisibility(View.VISIBLE);
        }
      });
      adView.loadAd(new AdRequest.Builder().build());
    }

    // Hides the scroll buttons once scrolling has stopped
    final Handler handler = new Handler();
    final Runnable finalizer = new Runnable() {
      @Override public void run() {
        mBtScrolltoTop.setVisibility(View.GONE);
        mBtScrolltoBottom.setVisibility(View.GONE);
      }
    };

    mAnimationFadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
    mTvInfo = (TextView) findViewById(R.id.tv_info);

    mBtScrolltoTop = (ImageView) findViewById(R.id.bt_scrollto_top);
    mBtScrolltoBottom = (ImageView) findViewById(R.id.bt_scrollto_bottom);

    mListView = (CustomListView) findViewById(R.id.lv_list);
    mListView.setFastScrollEnabled(true);
    mListView.setTextFilterEnabled(false);

    mAdapter = new NotifListAdapter(this, mMessagesList);
    mListView.setAdapter(mAdapter);
    mListView.setOnItemClickListener(this);
    mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
      @Override public void onScrollStateChanged(AbsListView view, int scrollState) {
        mScrollState = scrollState;
        if (mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
          // Each idle state schedules the hide 1.5 s later, and any new scrolling cancels it, so
          // the buttons stay up while the user keeps scrolling.
          handler.postDelayed(finalizer, 1500);
        } else {
          handler.removeCallbacks(finalizer);
        }
      }

      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                           int totalItemCount) {

      }
    });

    mListView.setOnDetectScrollListener(new CustomListView.OnDetectScrollListener() {
      @Override public void onUpScrolling() {
        mBtScrolltoBottom.setVisibility(View.GONE);
        // The top button is offered only when the first visible row is at index 2 or later.
        if (mListView.getFirstVisiblePosition() > 1) {
          mBtScrolltoTop.setVisibility(View.VISIBLE);
        } else {
          mBtScrolltoTop.setVisibility(View.GONE);
        }
      }

      @Override public void onDownScrolling() {
        mBtScrolltoTop.setVisibility(View.GONE);
        // With 10 messages, a last visible index of 8 shows the bottom button and an index of 9
        // hides it.
        if (mListView.getLastVisiblePosition() < mMessagesList.size() - 1) {
          mBtScrolltoBottom.setVisibility(View.VISIBLE);
        } else {
          mBtScrolltoBottom.setVisibility(View.GONE);
        }
      }
    });

    mTvInfo.setOnClickListener(this);
    mBtScrolltoTop.setOnClickListener(this);
    mBtScrolltoBottom.setOnClickListener(this);

    // The receiver stays registered until onDestroy, so broadcasts that arrive while the activity
    // is stopped still add rows; the next onStart replaces them with the file contents.
    LocalBroadcastManager.getInstance(this).registerReceiver(onNotifReceiver,
        new IntentFilter(ConstantValues.ON_NOTIF_BROADCAST)
    );
  }

  @Override
  public void onStart() {
    super.onStart();
    // Reloads on every start, so returning to this screen rebuilds the list from the file.
    fillList();
  }

  /**
   * File records are separated by "|" and their fields by ";". Each record is parsed and kept only
   * when its group matches the contact. An empty file leaves the list untouched, and an empty
   * result shows an error and closes the activity.
   */
  void fillList() {
    String plain = FileUtils.readFile(this, ConstantValues.FILE_DATA);
    if (plain.length() > 0) {
      mMessagesList.clear();
      mLastNotification = "";
      String[] splitted = plain.split("\\|");

      for (int i = 0; i < splitted.length; i++) {
        NotifObject no = new NotifObject();
        // If parsing throws, no keeps the fresh object made above, and the finally block still
        // tests it against the contact.
        try {
          String[] splittedNotifi = splitted[i].split(";");
          no = parseNotification(splittedNotifi);
        } catch (Exception e) {
        } finally {
          // A null here means parseNotification dropped the record as a repeat.
          if (no != null && no.mGroup.equals(mContact)) {
            mMessagesList.add(no);
          }
        }
      }
      mAdapter.notifyDataSetChanged();
    }

    if (mMessagesList.size() > 0) {
      mTvInfo.setVisibility(View.VISIBLE);
      mTvInfo.setText(
          String.format(getString(R.string.messagesCount), mMessagesList.size())
      );
    } else {
      Toast.makeText(this, getString(R.string.unknownError), Toast.LENGTH_LONG).show();
      finish();
    }
  }

  private int mColor = 0;
  /**
   * Needs at least three fields (when, group, message); a shorter record throws
   * ArrayIndexOutOfBoundsException, which both callers catch. The order of steps matters: the
   * WhatsApp split runs before the "@" split, and the repeat check runs after both, on the final
   * group and message.
   */
  private NotifObject parseNotification(String[] splittedNotifi) {
    NotifObject no = new NotifObject();

    no.mWhen = splittedNotifi[0];
    no.mGroup = splittedNotifi[1].trim();
    no.mMessage = getString(R.string.messageUnknown);

    String message = splittedNotifi[2];
    no.mMessage = message.trim();
    no.mColor = mColor;

    // Case-insensitive match against "whatsapp"; messages from other apps keep field 1 as their
    // group.
    if (no.mGroup.toLowerCase().equals(ConstantValues.WHATSAPP_NAME.toLowerCase())) {
      // "Ann: hi" has one colon and gives group "Ann", message "hi". "Ann: see 10:30" has two and
      // gives "Ann" and "see 10:30". "Ann:" counts 0 because the trailing colon is dropped, so it
      // stays unsplit.
      if (AppUtils.charCount(message, ":") == 1) {
        // One colon: sender before the last colon, text after it
        no.mGroup = message.substring(0, message.lastIndexOf(":")).trim();
        no.mMessage = message.substring(message.lastIndexOf(":") + 1, message.length()).trim();
      } else if (AppUtils.charCount(message, ":") >= 2) {
        // Several colons: sender before the first colon, the rest is the text
        no.mGroup = message.substring(0, message.indexOf(":")).trim();
        no.mMessage = message.substring(message.indexOf(":") + 1, message.length()).trim();
      }
    }

    //Group handler: if group is "Announce@Group_names"
    if (no.mGroup.contains("@")) {
      // Group "Ann@Team" with message "hi" becomes group "Team" and message "Ann: hi".
      no.mMessage = no.mGroup.substring(0, no.mGroup.indexOf("@")).trim() + ": " + no.mMessage;
      no.mGroup = no.mGroup.substring(no.mGroup.indexOf("@") + 1, no.mGroup.length()).trim();
    }

    //Check for spam duplicates
    String nonDuplicate = no.mGroup + ";" + no.mMessage + ";";
    // Only back-to-back identical pairs are dropped; the timestamp is not part of the key, and the
    // same text after a different message is kept.
    if (!nonDuplicate.equals(mLastNotification)) {
      mLastNotification = nonDuplicate;
    } else {
      no = null;
    }

    return no;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Pairs with the registration in onCreate.
    LocalBroadcastManager.getInstance(this).unregisterReceiver(onNotifReceiver);
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.tv_info:
        // During a fling, a synthetic ACTION_CANCEL stops the motion before the instant jump;
        // otherwise the list animates to the end.
        if(mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
          //cancel scroll
          mListView.dispatchTouchEvent(
              MotionEvent.obtain(
                  SystemClock.uptimeMillis(),
                  SystemClock.uptimeMillis(),
                  MotionEvent.ACTION_CANCEL,
                  0, 0, 0
              )
          );
          mListView.setSelection(mMessagesList.size());
        } else {
          mListView.smoothScrollToPosition(mMessagesList.size());
        }
        break;

      case R.id.bt_scrollto_top:
        // Both buttons hide at once on a tap, without waiting for the idle timer.
        mBtScrolltoTop.setVisibility(View.GONE);
        mBtScrolltoBottom.setVisibility(View.GONE);

        //cancel scroll
        mListView.dispatchTouchEvent(
            MotionEvent.obtain(
                SystemClock.uptimeMillis(),
                SystemClock.uptimeMillis(),
                MotionEvent.ACTION_CANCEL,
                0,
                0,
                0
            )
        );
        mListView.setSelection(0);
        break;

      case R.id.bt_scrollto_bottom:
        mBtScrolltoTop.setVisibility(View.GONE);
        mBtScrolltoBottom.setVisibility(View.GONE);

        //cancel scroll
        mListView.dispatchTouchEvent(
            MotionEvent.obtain(
                SystemClock.uptimeMillis(),
                SystemClock.uptimeMillis(),
                MotionEvent.ACTION_CANCEL,
                0, 0, 0
            )
        );
        mListView.setSelection(mMessagesList.size());
        break;
    }
  }

  /**
   * The clicked position indexes mMessagesList directly, which relies on the adapter showing rows
   * in that list's order.
   */
  @Override
  public void onItemClick(final AdapterView<?> parent, View view, final int position, long id) {
    PopupMenu popupMenu = new PopupMenu(this, view);
    popupMenu.inflate(R.menu.menu_mainitem);
    //In this activity I don't want filter button available
    popupMenu.getMenu().findItem(R.id.actionFilter).setVisible(false);
    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        boolean response = false;
        String text;
        switch (item.getItemId()) {
          case R.id.actionLaunchWa:
            // The launch intent is requested again on the next line; isWhatsAppInstalled has
            // already shown it is not null.
            if (isWhatsAppInstalled()) {
              Intent intent =
                  getPackageManager().getLaunchIntentForPackage(ConstantValues.WHATSAPP_PACKAGE);
              startActivity(intent);
            } else {
              Toast.makeText(ConversationActivity.this, getString(R.string.noWhatsApp),
                  Toast.LENGTH_LONG
              ).show();
            }
            response = true;
            break;

          case R.id.actionShare:
            // Share and copy both use the text "group\nmessage".
            text = mMessagesList.get(position).mGroup + "\n" +
                mMessagesList.get(position).mMessage;
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/*");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(
                Intent.createChooser(intent, getString(R.string.actionShare))
            );
            response = true;
            break;

          case R.id.actionCopyClipboard:
            text = mMessagesList.get(position).mGroup + "\n" +
                mMessagesList.get(position).mMessage;
            ClipboardManager clipboard =
                (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // Uses the android.text ClipboardManager, whose setText takes plain text.
            clipboard.setText(text);
            Toast.makeText(ConversationActivity.this, getString(R.string.messageCopied),
                Toast.LENGTH_SHORT
            ).show();
            response = true;
            break;

          case R.id.actionStartFakeConversation:
            // Passes the contact name and that message to FakeConversationActivity under the
            // PARAM_ keys.
            Intent intentFake = new Intent(ConversationActivity.this, FakeConversationActivity.class);
            intentFake.putExtra(ConstantValues.PARAM_USER_NAME, mMessagesList.get(position).mGroup);
            intentFake.putExtra(ConstantValues.PARAM_FIRST_MESSAGE,
                    mMessagesList.get(position).mMessage);
            startActivity(intentFake);
            response = true;
            break;

          default:
            response = false;
            break;
        }
        // Returns true only for the four handled items.
        return response;
      }
    });
    popupMenu.show();
  }

  /**
   * Each broadcast carries one record in the "data" extra, in the same ";" format as a file
   * record. A missing extra or a short record throws; the return in catch still runs finally,
   * which tests the blank object.
   */
  private final BroadcastReceiver onNotifReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      NotifObject no = new NotifObject();
      try {
        String[] splittedNotifi = intent.getStringExtra("data").split(";");
        no = parseNotification(splittedNotifi);
      } catch (Exception e) {
        return;
      } finally {
        if(no != null && no.mGroup.equals(mContact)) {
          mMessagesList.add(no);
          mAdapter.notifyDataSetChanged();
          mTvInfo.setText(
              String.format(getString(R.string.messagesCount), mMessagesList.size())
          );
          // A 2 s fade-in on the count bar marks the newly added message.
          mAnimationFadeIn.setDuration(2000);
          mTvInfo.startAnimation(mAnimationFadeIn);
        }
      }
    }
  };

  private boolean isWhatsAppInstalled() {
    // The package counts as installed when it has a launch intent.
    Intent intent = getPackageManager().getLaunchIntentForPackage(ConstantValues.WHATSAPP_PACKAGE);
    return intent != null;
  }
}
