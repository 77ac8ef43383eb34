/*
 * Hosts the main screen, which lists captured notifications, keeps a position that separates read
 * from unread items, and offers actions on single items and on the whole list. fillList rebuilds
 * mMessagesList from the stored data file on every resume, and onNotifReceiver appends live
 * entries sent by local broadcast while the activity is in the foreground. Both paths split raw
 * "when;group;message" records and pass them through parseNotification, which shares group-colour
 * and duplicate state across calls. The read position is kept in mUnreadCount, raised while the
 * user scrolls down, and saved to preferences in onPause so the next fillList can place the unread
 * separator. onActivityResult copies the preference screen's values into static fields of
 * NotifiAppService.
 */
package com.ralsavan.notifapp;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.ClipboardManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.ralsavan.notifapp.adapters.NotifListAdapter;
import com.ralsavan.notifapp.adapters.NotifObject;
import com.ralsavan.notifapp.services.GhostModeOffService;
import com.ralsavan.notifapp.services.NotifiAppService;
import com.ralsavan.notifapp.widgets.CustomListView;
import com.ralsavan.notifapp.widgets.supertoast.SuperToast;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.listeners.ActionClickListener;

import java.util.ArrayList;

public class MainActivity extends ActionBarActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
        Toolbar.OnMenuItemClickListener {
    /**
     * Backing list of the adapter, also written by fillList, the receiver and clearList; when the
     * unread separator is shown it holds one extra entry that is not a message.
     */
    private final ArrayList<NotifObject> mMessagesList = new ArrayList<>();
    private ImageView mBtScrolltoTop, mBtScrolltoBottom;
    private ArrayAdapter mAdapter;
    private TextView mTvInfo, mTvInfoUnread;
    private RelativeLayout mLayoutInfo;
    private RelativeLayout mListViewEmpty;
    private Button mBtOpenSettings;
    private CustomListView mListView;
    private Animation mAnimationFadeIn;
    /**
     * Group of the last parsed item; parseNotification moves to the next colour only when the
     * group differs from this.
     */
    private String mGroupLast = "";
    /**
     * Index into NotifListAdapter.mGroupColors of the current colour; fillList resets it to -1 so
     * the first group gets index 0.
     */
    private int mGroupColor = 0;
    /**
     * "group;message;" key of the last parsed item, used to drop a record identical to the one
     * just before it.
     */
    private String mLastNotification = "";
    /**
     * Number of list positions counted as read, separator included when shown; the unread figure
     * shown is list size minus this value.
     */
    private int mUnreadCount = 0;
    /**
     * True when fillList inserted the separator, so counts that should only include messages
     * subtract one.
     */
    private boolean mUnreadSeparatorShowed = false;
    /**
     * Handles live records broadcast under ConstantValues.ON_NOTIF_BROADCAST; registered in
     * onResume and unregistered in onPause, so it only runs while this screen is visible.
     */
    private final BroadcastReceiver onNotifReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NotifObject no = null;

            // A missing "data" extra or a record with fewer than three ';' fields throws here,
            // which leaves no null so nothing is added.
            try {
                String[] splittedNotifi = intent.getStringExtra("data").split(";");
                no = parseNotification(splittedNotifi);
            } catch (Exception e) {

            } finally {
                // Duplicates come back as null
                if (no != null)
                    mMessagesList.add(no);
                // The adapter is refreshed even when nothing was added, since finally runs after a
                // failed or duplicate parse too.
                mAdapter.notifyDataSetChanged();

                if (mMessagesList.size() > 0) {
                    mListViewEmpty.setVisibility(View.GONE);
                    mLayoutInfo.setVisibility(View.VISIBLE);

                    // Example: 6 entries including the separator display as 5 messages.
                    mTvInfo.setText(String.format(getString(R.string.messagesCount),
                            mUnreadSeparatorShowed ? mMessagesList.size()-1 : mMessagesList.size()));
                    // New items land past mUnreadCount, so each one received raises the unread
                    // figure by one.
                    mTvInfoUnread.setText(String.format(getString(R.string.messagesUnreadCount),
                            mMessagesList.size() - mUnreadCount));

                    mAnimationFadeIn.setDuration(2000);
                    mTvInfo.startAnimation(mAnimationFadeIn);
                    mTvInfoUnread.startAnimation(mAnimationFadeIn);
                }
            }
        }
    };
    /**
     * Last scroll state reported by the list; onClick reads it to tell whether the list is
     * flinging.
     */
    private int mScrollState = 0;

    @Override
    protected void onResume() {
        super.onResume();

        // Sets the empty-list text and settings button before fillList decides whether the empty
        // layout is shown.
        isServiceRunning();

        // Reloads the whole list from the data file and resets parse state, so the receiver
        // registered next continues colours and duplicate checks from the last stored record.
        fillList();

        LocalBroadcastManager.getInstance(this).registerReceiver(onNotifReceiver,
                new IntentFilter(ConstantValues.ON_NOTIF_BROADCAST));

        // Mode 3 is the one in which onActivityResult posts an ongoing notification under the same
        // id, so only in the other modes is it cleared when the screen opens.
        if (NotifiAppService.mShowNotif != 3)
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(ConstantValues.NOTIFICATION_GENERAL_ID);

        // The check looks for a launch intent for ConstantValues.WHATSAPP_PACKAGE; without one,
        // item actions that open that app only show this toast.
        if (!isWhatsAppInstalled())
            Toast.makeText(MainActivity.this, getString(R.string.noWhatsApp), Toast.LENGTH_LONG).show();

        // The instance exists so the Snackbar action has something to call cancelAllSuperToasts
        // on.
        final SuperToast superToast = new SuperToast(this);
        // The offer to cancel queued toasts appears only when more than five are counted.
        if (SuperToast.getCountSuperToasts() > 5)
            Snackbar.with(getApplicationContext())
                    .text(String.format(getString(R.string.youHaveTooManyToasts),
                            SuperToast.getCountSuperToasts()))
                    .duration(Snackbar.SnackbarDuration.LENGTH_LONG)
                    .actionLabel(getString(R.string.actionCancel))
                    .actionColor(Color.RED)
                    .actionListener(new ActionClickListener() {
                        @Override
                        public void onActionClicked(Snackbar snackbar) {
                            superToast.cancelAllSuperToasts();
                        }
                    }).show(this);

        // Lets the user stop speech that the service is still producing when the screen opens.
        if (NotifiAppService.isTtsSpeaking())
            Snackbar.with(getApplicationContext())
                    .text(getString(R.string.ttsIsSpeaking))
                    .duration(Snackbar.SnackbarDuration.LENGTH_LONG)
                    .actionLabel(getString(R.string.actionShush))
                    .actionColor(Color.RED)
                    .actionListener(new ActionClickListener() {
                        @Override
                        public void onActionClicked(Snackbar snackbar) {
                            NotifiAppService.silenceTts();
                        }
                    }).show(this);
    }

    @SuppressLint("WrongViewCast")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.inflateMenu(R.menu.menu_main);
        toolbar.setOnMenuItemClickListener(this);

        // Add AdMob ads
        final AdView adView = (AdView) findViewById(R.id.adView);
        // Ads are requested only after ConstantValues.DAYS_DELAY_ADS days since first install, and
        // the view is made visible only once an ad has loaded.
        if (AppUtils.daysFromFirstInstall(this) > ConstantValues.DAYS_DELAY_ADS) {
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    adView.setVisibility(View.VISIBLE);
                }
            });
            adView.loadAd(new AdRequest.Builder().build());
        }

        // finalizer hides both scroll buttons; it is posted through this handler once scrolling
        // stops.
        final Handler handler = new Handler();
        final Runnable finalizer = new Runnable() {
            public void run() {
                mBtScrolltoTop.setVisibility(View.GONE);
                mBtScrolltoBottom.setVisibility(View.GONE);
            }
        };

        // Animation
        mAnimationFadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);

        // Const
        mTvInfo = (TextView) findViewById(R.id.tv_info);
        mTvInfoUnread = (TextView) findViewById(R.id.tv_info_unread);
        mLayoutInfo = (RelativeLayout) findViewById(R.id.layout_header);
        mBtScrolltoTop = (ImageView) findViewById(R.id.bt_scrollto_top);
        mBtScrolltoBottom = (ImageView) findViewById(R.id.bt_scrollto_bottom);
        mBtOpenSettings = (Button) findViewById(R.id.bt_open_settings);
        mListViewEmpty = (RelativeLayout) findViewById(R.id.layout_empty);
        mListView = (CustomListView) findViewById(R.id.lv_list);

        // ListView
        mListView.setFastScrollEnabled(true);
        mListView.setTextFilterEnabled(false);

        // Adapter
        mAdapter = new NotifListAdapter(this, mMessagesList);
        mListView.setAdapter(mAdapter);

        // ListView Listener
        mListView.setOnItemClickListener(this);
        // Tracks scroll state for the button-hiding delay and advances the read position as the
        // user scrolls down.
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Starts at -1 so the first callback, with firstVisibleItem 0, counts as a downward
            // move and marks the initially visible rows as read.
            int prevVisibleItem = -1;

            public void onScrollStateChanged(AbsListView view, int scrollState) {
                mScrollState = scrollState;

                // State 0 is idle: the buttons are hidden 1.5 s after scrolling stops, and any new
                // scroll cancels that pending hide.
                if (mScrollState == 0)
                    handler.postDelayed(finalizer, 1500);
                else
                    handler.removeCallbacks(finalizer);

            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (prevVisibleItem != firstVisibleItem) {
                    // Down
                    if (prevVisibleItem < firstVisibleItem) {
                        // Position just past the last visible row, which is how many rows have
                        // been seen from the top.
                        int currentPos = firstVisibleItem + visibleItemCount;
                        // The read position only ever grows here; scrolling back up never lowers
                        // it.
                        if (currentPos > mUnreadCount) {
                            mUnreadCount = currentPos;
                            // Example: first visible 10, 8 visible, 25 total gives mUnreadCount 18
                            // and shows 7 unread.
                            mTvInfoUnread.setText(
                                    String.format(getString(R.string.messagesUnreadCount), totalItemCount - mUnreadCount));
                        }
                    }

                    prevVisibleItem = firstVisibleItem;
                }
            }
        });
        // Shows one jump button at a time depending on scroll direction; both are hidden again by
        // finalizer.
        mListView.setOnDetectScrollListener(new CustomListView.OnDetectScrollListener() {
            @Override
            public void onUpScrolling() {
                mBtScrolltoBottom.setVisibility(View.GONE);
                // The top button appears only once the list is past its first two rows.
                if (mListView.getFirstVisiblePosition() > 1)
                    mBtScrolltoTop.setVisibility(View.VISIBLE);
                else
                    mBtScrolltoTop.setVisibility(View.GONE);
            }

            @Override
            public void onDownScrolling() {
                mBtScrolltoTop.setVisibility(View.GONE);
                // The bottom button appears only while the last entry is not yet visible.
                if (mListView.getLastVisiblePosition() < mMessagesList.size() - 1)
                    mBtScrolltoBottom.setVisibility(View.VISIBLE);
                else
                    mBtScrolltoBottom.setVisibility(View.GONE);
            }
        });

        // OnClickListener
        findViewById(R.id.layout_info).setOnClickListener(this);
        findViewById(R.id.bt_clear_list).setOnClickListener(this);
        mBtScrolltoTop.setOnClickListener(this);
        mBtScrolltoBottom.setOnClickListener(this);
        mBtOpenSettings.setOnClickListener(this);
    }

    /**
     * Despite its name this returns nothing; it only sets the empty-state text and shows the
     * settings button when NotifiAppService.mIsRunning is false.
     */
    private void isServiceRunning() {
        TextView tvEmpty = (TextView) findViewById(R.id.tv_empty);

        if (!NotifiAppService.mIsRunning) {
            tvEmpty.setText(getString(R.string.noAccessibilityEnabled));
            mBtOpenSettings.setVisibility(View.VISIBLE);
        } else {
            tvEmpty.setText(getString(R.string.noMessages));
            mBtOpenSettings.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // OPTIONS MENU
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Runs each time the menu is shown, so item visibility follows the current list, speech and
     * toast state.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        new SuperToast(this);
        MenuItem actionClearList = menu.findItem(R.id.actionClearList);
        // Clearing is offered only when the list has entries.
        actionClearList.setVisible(mMessagesList.size() > 0);
        MenuItem actionShush = menu.findItem(R.id.actionSilenceTts);
        actionShush.setVisible(NotifiAppService.isTtsSpeaking());
        MenuItem actionShutup = menu.findItem(R.id.actionCancelAllToast);
        actionShutup.setVisible(SuperToast.getCountSuperToasts() > 1);
        MenuItem actionDockMode = menu.findItem(R.id.actionDockMode);
        actionDockMode.setVisible(NotifiAppService.mIsRunning);

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only the preferences screen, started with ConstantValues.INTENT_PREFERENCES, triggers a
     * reload; other results are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // RELOAD SERVICE PARAMETERS
        if (requestCode == ConstantValues.INTENT_PREFERENCES) {
            // Each value is copied into a static field of NotifiAppService, so the running service
            // picks up changes without restarting.
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

            // On Notification
            NotifiAppService.mTextToSpeech = prefs.getBoolean("textToSpeech", false);
            // Turning speech off also stops any speech already in progress.
            if (!NotifiAppService.mTextToSpeech)
                NotifiAppService.silenceTts();

            // Read before assigning so a change of the headphone-only flag can be detected and
            // current speech stopped.
            boolean textToSpeechHeadphoneOnly = prefs.getBoolean("textToSpeechHeadphoneOnly", true);
            if (textToSpeechHeadphoneOnly != NotifiAppService.mTextToSpeechHeadphoneOnly)
                NotifiAppService.silenceTts();
            NotifiAppService.mTextToSpeechHeadphoneOnly = textToSpeechHeadphoneOnly;

            // Toast
            NotifiAppService.mShowToast = prefs.getBoolean("showToast", true);
            // These preferences are stored as strings, so a non-numeric value would make
            // Integer.parseInt throw here.
            NotifiAppService.mToastMaxLines = Integer.parseInt(prefs.getString("toastSize", "2"));
            NotifiAppService.mToastPosition = Integer.parseInt(prefs.getString("toastPosition", "1"));

            // Notification in Status Bar
            NotifiAppService.mShowNotif = Integer.parseInt(prefs.getString("showNotif", "1"));

            // Alarm
            NotifiAppService.mAlarmState = prefs.getBoolean("alarmState", false);

            // Trimmed so a trigger made only of spaces counts as empty.
            NotifiAppService.mAlarmMessageTrigger = prefs.getString("alarmMessageTrigger", "").trim();

            // With no trigger text the alarm stays off regardless of the alarmState preference.
            if (NotifiAppService.mAlarmMessageTrigger.equals(""))
                NotifiAppService.mAlarmState = false;

            // Alarm Sound
            NotifiAppService.mAlarmSound = prefs.getString("alarmSound", "");
            NotifiAppService.mAlarmEvenOnSilent = prefs.getBoolean("alarmEvenOnSilent", true);
            NotifiAppService.mAlarmVibrate = prefs.getBoolean("alarmVibrate", true);

            // Alarm time range
            NotifiAppService.mAlarmFrom = Integer.parseInt(prefs.getString("alarmFrom", "1"));
            NotifiAppService.mAlarmTo = Integer.parseInt(prefs.getString("alarmTo", "1"));

            // Refresh notif if we were showing it
            if (NotifiAppService.mShowNotif == 3) {
                // Notification bar
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // Ongoing notification whose tap reopens this activity; it uses the same id that
                // onResume cancels in the other modes.
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_launcher_notification)
                        .setContentTitle(getString(R.string.appName))
                        .setContentText(getString(R.string.touchToOpen))
                        .setOngoing(true);
                Intent notificationIntent = new Intent(this, MainActivity.class);
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
                mBuilder.setContentIntent(pendingIntent);
                notificationManager.notify(ConstantValues.NOTIFICATION_GENERAL_ID, mBuilder.build());
            } else {
                // Any other mode removes the persistent notification at once.
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notificationManager.cancel(ConstantValues.NOTIFICATION_GENERAL_ID);
            }
        }
    }

    /**
     * Turns off Wi-Fi and mobile data if they are on, records which ones were on, posts an ongoing
     * notification that starts GhostModeOffService when tapped, then opens the messaging app.
     */
    private void ghostModeOn() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor editor = prefs.edit();

        boolean isWifiOn = ConnectivityUtils.isWIFIEnabled(this);

        // The ghostModeStateWIFI flag is written only when Wi-Fi was on, before it is switched
        // off.
        if (isWifiOn) {
            // Save State
            editor.putBoolean("ghostModeStateWIFI", true).commit();

            // Disable WIFI
            ConnectivityUtils.setWIFIEnabled(this, false);
        }

        // Same pattern for mobile data, with its own flag ghostModeStateData.
        boolean isMobileDataOn = isMobileDataEnabled();

        if (isMobileDataOn) {
            // Save State
            editor.putBoolean("ghostModeStateData", true).commit();

            // Disable mobile data
            ConnectivityUtils.setMobileDataEnabled(this, false);
        }

        // NOTIFICATION BAR
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The old notification is cancelled first so the ticker text shows again when it is
        // reposted under the same id.
        notificationManager.cancel(ConstantValues.NOTIFICATION_GHOSTMODE_ID);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_ghostmode_notification)
                .setContentTitle(getString(R.string.ghostModeOn))
                .setContentText(getString(R.string.ghostModeOffInstructions))
                .setTicker(getString(R.string.ghostModeOn))
                .setOngoing(true);

        // Tapping the notification starts GhostModeOffService instead of an activity, through a
        // service PendingIntent.
        Intent notificationIntent = new Intent(this, GhostModeOffService.class);
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, notificationIntent, 0);

        mBuilder.setContentIntent(pendingIntent);
        notificationManager.notify(ConstantValues.NOTIFICATION_GHOSTMODE_ID, mBuilder.build());

        // Start WhatsApp
        Handler handler = new Handler();
        // The launch waits 1.5 s after the radios are switched off; any failure to start the app
        // is ignored.
        handler.postDelayed(new Runnable() {
            public void run() {
                try {
                    Intent intent = getPackageManager().getLaunchIntentForPackage(ConstantValues.WHATSAPP_PACKAGE);
                    startActivity(intent);
                } catch (Exception e) {

                }
            }
        }, 1500);
    }

    /**
     * Wipes the stored data file and the in-memory list, shows the empty layout and saves a read
     * position of 0.
     */
    private void clearList() {
        FileUtils.clearFile(this, ConstantValues.FILE_DATA);

        mMessagesList.clear();
        mAdapter.notifyDataSetChanged();

        mListViewEmpty.setVisibility(View.VISIBLE);
        mLayoutInfo.setVisibility(View.GONE);

        mBtScrolltoTop.setVisibility(View.GONE);
        mBtScrolltoBottom.setVisibility(View.GONE);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor editor = prefs.edit();

        // Resetting both values here keeps onPause from saving a position for a list that no
        // longer exists.
        mUnreadCount = 0;
        mUnreadSeparatorShowed = false;

        editor.putInt("listUnreadPos", mUnreadCount);
        editor.commit();
    }

    private boolean isMobileDataEnabled() {
        // When the "mobile_data" secure setting is missing the default 1 makes data count as
        // enabled.
        return Settings.Secure.getInt(this.getContentResolver(), "mobile_data", 1) == 1;
    }

    /**
     * True only when the package manager returns a launch intent for
     * ConstantValues.WHATSAPP_PACKAGE.
     */
    private boolean isWhatsAppInstalled() {
        Intent intent = getPackageManager().getLaunchIntentForPackage(ConstantValues.WHATSAPP_PACKAGE);
        return intent != null;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // After this no live records are received; the next onResume rereads the file instead.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onNotifReceiver);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor editor = prefs.edit();

        // The separator occupies a position, so one is subtracted to save a count of messages
        // only; fillList adds it back when it reinserts the separator.
        editor.putInt("listUnreadPos", mUnreadSeparatorShowed ? mUnreadCount - 1 : mUnreadCount)
                .commit();
    }

    /**
     * Rebuilds mMessagesList from the data file, inserts a separator after the saved number of
     * read messages, updates the header counts and scrolls to the first unread entry.
     */
    void fillList() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Number of messages read on the last visit, as saved by onPause or clearList.
        mUnreadCount = prefs.getInt("listUnreadPos", 0);

        if (mUnreadCount < 0)
            mUnreadCount = 0;

        // Reset each time because the separator is reinserted from scratch on every reload.
        mUnreadSeparatorShowed = false;
        int unreadSeparatorPos = 0;

        // Get data from filesaved
        String plain = FileUtils.readFile(this, ConstantValues.FILE_DATA);
        // Group color and duplicate state are reset before parsing so colors are assigned from
        // the first stored item.
        mGroupLast = "";
        mGroupColor = -1;
        mLastNotification = "";

        // If file isn't empty
        if (plain.length() > 0) {
            // Empty the list
            mMessagesList.clear();
            // Parse file
            String[] splitted = plain.split("\\|");
            // For each item in the list
            for (int i = 0; i < splitted.length; i++) {
                // Records are separated by '|' in the file and fields by ';'; a record that fails
                // to parse or repeats the previous one is skipped.
                NotifObject no = null;

                try {
                    String[] splittedNotifi = splitted[i].split(";");

                    no = parseNotification(splittedNotifi);

                } catch (Exception e) {

                } finally {
                    // The check runs before adding, so the separator lands just after the first
                    // mUnreadCount messages that were kept.
                    if (no != null) {


                        // Add separator
                        if (mMessagesList.size() == mUnreadCount && mUnreadCount != 0) {
                            // Separator entry carries only a label and the mSeparator flag;
                            // onItemClick ignores it.
                            NotifObject noSeparator = new NotifObject();
                            noSeparator.mMessage = getString(R.string.messagesUnread);
                            noSeparator.mSeparator = true;
                            mMessagesList.add(noSeparator);
                            // Example: saved position 3 and 5 messages gives m0, m1, m2,
                            // separator, m3, m4 with the separator at index 3.
                            unreadSeparatorPos = mMessagesList.size() - 1;
                            mUnreadSeparatorShowed = true;
                        }

                        // Add the item to the list
                        mMessagesList.add(no);
                    }
                }
            }
            // Refresh the list
            mAdapter.notifyDataSetChanged();
        }

        // Counts the separator as read, so in the example mUnreadCount becomes 4 and 6 - 4 = 2
        // unread show.
        if (mUnreadSeparatorShowed)
            mUnreadCount = unreadSeparatorPos + 1;

        // When the file is empty the list is not cleared above, so whatever entries are already in
        // mMessagesList stay and decide this branch.
        if (mMessagesList.size() > 0) {
            mListViewEmpty.setVisibility(View.GONE);
            mLayoutInfo.setVisibility(View.VISIBLE);

            // Subtracting one excludes the separator from the message count.
            mTvInfo.setText(String.format(getString(R.string.messagesCount),
                    mUnreadSeparatorShowed ? mMessagesList.size()-1 : mMessagesList.size()));

            // A saved position larger than the list, for example after duplicates were skipped, is
            // clamped so the unread figure never goes negative.
            if (mUnreadCount > mMessagesList.size())
                mUnreadCount = mMessagesList.size();

            mTvInfoUnread.setText(String.format(getString(R.string.messagesUnreadCount),
                    mMessagesList.size() - mUnreadCount));

            // Opens at the separator when present, otherwise at the first position after the read
            // ones.
            mListView.setSelection(mUnreadSeparatorShowed ? unreadSeparatorPos : mUnreadCount);
        } else {
            mListViewEmpty.setVisibility(View.VISIBLE);
            mLayoutInfo.setVisibility(View.GONE);
            // An empty list means nothing has been read.
            mUnreadCount = 0;
        }

    }

    /**
     * Builds an item from the fields when, group and message, rewrites group and message for the
     * messaging app's combined formats, assigns a colour index and returns null for a repeat of
     * the previous record.
     */
    private NotifObject parseNotification(String[] splittedNotifi) {
        NotifObject no = new NotifObject();

        // Fewer than three fields make these indexes throw; both callers catch that and drop the
        // record.
        no.mWhen = splittedNotifi[0];
        no.mGroup = splittedNotifi[1].trim();
        no.mMessage = getString(R.string.messageUnknown);

        // The untrimmed message is kept for colon counting and splitting below.
        String message = splittedNotifi[2];
        no.mMessage = message.trim();

        //
        // PARSE GROUP and MESSAGE
        //

        // WhatsApp
        if (no.mGroup.toLowerCase().equals(ConstantValues.WHATSAPP_NAME.toLowerCase())) {

            // With one colon the text before it becomes the group: "Bob: hi" gives group "Bob" and
            // message "hi".
            if (AppUtils.charCount(message, ":") == 1) {
                no.mGroup = message.substring(0, message.lastIndexOf(":")).trim();
                no.mMessage = message.substring(message.lastIndexOf(":") + 1, message.length()).trim();
            } else if (AppUtils.charCount(message, ":") >= 2) {
                // With two or more colons the split is at the first one, so "Bob: meet at 10:30"
                // gives group "Bob" and message "meet at 10:30".
                no.mGroup = message.substring(0, message.indexOf(":")).trim();
                no.mMessage = message.substring(message.indexOf(":") + 1, message.length()).trim();
            }
        }

        // A group of the form "name @ group" becomes group "group" and the message is prefixed,
        // for example "Ana: hi".
        if (no.mGroup.contains("@")) {
            no.mMessage = no.mGroup.substring(0, no.mGroup.indexOf("@")).trim() + ": " + no.mMessage;
            no.mGroup = no.mGroup.substring(no.mGroup.indexOf("@") + 1, no.mGroup.length()).trim();
        }

        // COLOR (must check the group)
        if (!mGroupLast.equals(no.mGroup)) {
            // Colours advance only when the group changes and wrap from the last index of
            // mGroupColors back to 0, so consecutive items of one group share a colour.
            if (mGroupColor == NotifListAdapter.mGroupColors.length - 1) {
                // Wrap around to the first color
                mGroupColor = 0;
            } else {
                // Next color for a new group
                mGroupColor += 1;
            }
            // Updated after the colour step so the next record is compared against this group.
            mGroupLast = no.mGroup;
        }

        // Save it into listview object
        no.mColor = mGroupColor;

        // Avoid duplicates
        String nonDuplicate = no.mGroup + ";" + no.mMessage + ";";
        // Only the immediately preceding record is compared; the same text received later after a
        // different record is kept.
        if (!nonDuplicate.equals(mLastNotification))
            mLastNotification = nonDuplicate;
        else
            no = null;
        return no;
    }

    /**
     * Handles the jump buttons, the header, the clear button and the empty-state settings button.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The ACTION_CANCEL event stops any touch or fling still in progress so it does not
            // carry on after the jump.
            case R.id.bt_scrollto_top:
                mBtScrolltoTop.setVisibility(View.GONE);
                mBtScrolltoBottom.setVisibility(View.GONE);

                // Clear event history
                mListView.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_CANCEL, 0, 0, 0));

                // Both buttons are hidden at once rather than waiting for the delayed finalizer.
                mListView.setSelection(0);
                break;
            case R.id.bt_scrollto_bottom:
                mBtScrolltoTop.setVisibility(View.GONE);
                mBtScrolltoBottom.setVisibility(View.GONE);

                // Clear event history
                mListView.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_CANCEL, 0, 0, 0));

                // Selecting the size, one past the last index, moves to the end of the list.
                mListView.setSelection(mMessagesList.size());
                break;
            case R.id.layout_info:
                // During a fling a smooth scroll would fight the running motion, so the fling is
                // cancelled and the list jumps; otherwise it scrolls smoothly to the end.
                if (mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    // Clear event history
                    mListView.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                            MotionEvent.ACTION_CANCEL, 0, 0, 0));
                    mListView.setSelection(mMessagesList.size());
                } else
                    mListView.smoothScrollToPosition(mMessagesList.size());
                break;
            case R.id.bt_clear_list:
                // Clearing from this button asks for confirmation, unlike the toolbar action,
                // which calls clearList directly.
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.actionClearList))
                        .setMessage(getString(R.string.areYouSure))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                clearList();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
                break;
            case R.id.bt_open_settings:
                // The empty-state button opens the system accessibility settings, shown when the
                // service is not running.
                startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                break;
        }
    }

    /**
     * Shows a popup of actions for the tapped message; position indexes mMessagesList directly.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // Separator rows open no menu.
        if (!mMessagesList.get(position).mSeparator) {
            // The listener reads position again when an action is picked, so it relies on the list
            // not changing while the popup is open.
            PopupMenu popupMenu = new PopupMenu(this, view);
            popupMenu.inflate(R.menu.menu_mainitem);
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.actionLaunchWa:
                            // Open WhatsApp Activity
                            if (isWhatsAppInstalled()) {
                                Intent intent = getPackageManager().getLaunchIntentForPackage(ConstantValues.WHATSAPP_PACKAGE);
                                startActivity(intent);
                            } else
                                Toast.makeText(MainActivity.this, getString(R.string.noWhatsApp), Toast.LENGTH_LONG).show();
                            return true;
                        case R.id.actionShare:
                            // Share
                            String text = mMessagesList.get(position).mGroup + "\n"
                                    + mMessagesList.get(position).mMessage;
                            // Shares the group and message as one plain-text block through a
                            // chooser.
                            Intent intentShare = new Intent(Intent.ACTION_SEND);
                            intentShare.setType("text/*");
                            intentShare.putExtra(Intent.EXTRA_TEXT, text);
                            startActivity(Intent.createChooser(intentShare, getString(R.string.actionShare)));
                            return true;
                        case R.id.actionCopyClipboard:
                            // Copy to clipboard
                            String text2 = mMessagesList.get(position).mGroup + "\n"
                                    + mMessagesList.get(position).mMessage;
                            // Copies the same "group newline message" text used for sharing.
                            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            clipboard.setText(text2);
                            Toast.makeText(MainActivity.this, getString(R.string.messageCopied), Toast.LENGTH_SHORT).show();
                            return true;
                        case R.id.actionFilter:
                            // Group Conversation
                            Intent intentFilter = new Intent(MainActivity.this, ConversationActivity.class);
                            // ConversationActivity gets the group name and its colour index as
                            // extras.
                            intentFilter.putExtra("contact", mMessagesList.get(position).mGroup);
                            intentFilter.putExtra("color", mMessagesList.get(position).mColor);
                            startActivity(intentFilter);
                            return true;
                        case R.id.actionStartFakeConversation:
                            // Fake conversation
                            Intent intentFake = new Intent(MainActivity.this, FakeConversationActivity.class);
                            // The selected item's group and message seed the new conversation.
                            intentFake.putExtra(ConstantValues.PARAM_USER_NAME, mMessagesList.get(position).mGroup);
                            intentFake.putExtra(ConstantValues.PARAM_FIRST_MESSAGE, mMessagesList.get(position).mMessage);
                            startActivity(intentFake);
                            return true;
                    }
                    // Unknown ids return false so the menu can handle them elsewhere.
                    return false;
                }
            });
            popupMenu.show();
        }
    }

    /**
     * Handles toolbar items; each known id is acted on and true returned.
     */
    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Ghost mode switches radios off and opens the messaging app, so it is only started when
        // that app is installed.
        if (menuItem.getItemId() == R.id.actionGhostWa) { /* Ghost Mode */
            if (isWhatsAppInstalled())
                ghostModeOn();
            else
                Toast.makeText(MainActivity.this, getString(R.string.noWhatsApp), Toast.LENGTH_LONG).show();
        } else if (menuItem.getItemId() == R.id.actionClearList) { /* Clear list */
            clearList();
        } else if (menuItem.getItemId() == R.id.actionCancelAllToast) { /* Cancel all toast */
            SuperToast superToast = new SuperToast(this);
            superToast.cancelAllSuperToasts();
        } else if (menuItem.getItemId() == R.id.actionSilenceTts) { /* Stop TTS */
            NotifiAppService.silenceTts();
        } else if (menuItem.getItemId() == R.id.actionCreateFakeConversation) { /* Fake Conversation */
            startActivity(new Intent(this, FakeConversationActivity.class));
        } else if (menuItem.getItemId() == R.id.actionDockMode) { /* Dock Mode */
            startActivity(new Intent(this, DockActivity.class));
        } else if (menuItem.getItemId() == R.id.actionPreferences) { /* Preferences */
            // Started for a result so onActivityResult reloads the service settings when the user
            // returns.
            startActivityForResult(new Intent(this, PreferencesActivity.class), ConstantValues.INTENT_PREFERENCES);
        } else
            return false;
        // Reached only by the handled ids; the final else returns false for any other item.
        return true;
    }
}
