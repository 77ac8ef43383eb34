/*
 * Shows incoming notification texts one at a time, in large type, on a screen kept awake as a
 * dock. Messages come from two sources: toasts still waiting when the screen opens, which are
 * cancelled and taken over, and local broadcasts received while the screen is in front, which are
 * parsed into a group and a message. Both go into one list with a read position. A self-reposting
 * runnable advances the position in auto style, a tap on the text advances it in manual style, and
 * the info line shows how many are left. onResume and onPause pair up the receiver, the timer, the
 * keep-screen-on flag and the service's dock flag, and pausing turns any unshown messages back
 * into toasts.
 */
package com.ralsavan.notifapp;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.ralsavan.notifapp.adapters.NotifObject;
import com.ralsavan.notifapp.services.NotifiAppService;
import com.ralsavan.notifapp.widgets.AutoScaleEmojiTextView;
import com.ralsavan.notifapp.widgets.supertoast.SuperToast;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.listeners.ActionClickListener;

import java.util.ArrayList;

/**
 * Implements both listener interfaces itself: onClick serves the clear button and the message
 * text, and onMenuItemClick serves the toolbar's dock-style item.
 */
public class DockActivity extends ActionBarActivity
        implements View.OnClickListener, Toolbar.OnMenuItemClickListener {
    private AutoScaleEmojiTextView mTvMessage;
    private TextView mTvInfo;
    private ImageButton mBtClearPending;
    private Animation mAnimationFadeIn;
    /**
     * Created on the main thread, so the posted runnable runs on the UI thread and may touch views
     * directly.
     */
    private final Handler mMessagesHandler = new Handler();
    /**
     * Key of the last accepted notification, in the form group;message; and used by
     * parseNotification to drop an immediate repeat.
     */
    private String mLastNotification = "";
    /**
     * Queue of ready-to-show strings; the receiver appends to it, and only clearPending empties
     * it.
     */
    private ArrayList<String> mMessagesList = new ArrayList<>();
    /**
     * Index of the next message to show; every entry before it has been shown. The pending count
     * is always size minus this, so both must change together.
     */
    private int mMessagesListPosition = 0;
    /**
     * Either the auto or the manual style constant; it is read in onCreate and flipped by the menu
     * item.
     */
    private String mDockStyle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dock);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.inflateMenu(R.menu.menu_main);
        toolbar.setOnMenuItemClickListener(this);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        final AdView adView = (AdView) findViewById(R.id.adView);
        // Ads are requested only once the install is older than the delay. The view becomes
        // visible only after an ad has loaded, so a failed load leaves it as the layout set it.
        if (AppUtils.daysFromFirstInstall(this) > ConstantValues.DAYS_DELAY_ADS) {
            adView.setAdListener(new AdListener() {
                public void onAdLoaded() {
                    adView.setVisibility(View.VISIBLE);
                }
            });
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            adView.loadAd(adRequest);
        }
        mAnimationFadeIn = AnimationUtils.loadAnimation(DockActivity.this, android.R.anim.fade_in);
        mTvMessage = (AutoScaleEmojiTextView) findViewById(R.id.tv_message);
        mTvMessage.setOnClickListener(this);
        mTvInfo = (TextView) findViewById(R.id.tv_info);
        mBtClearPending = (ImageButton) findViewById(R.id.bt_clear_pending);
        mBtClearPending.setOnClickListener(this);
        SuperToast superToast = new SuperToast(this);
        // Toasts still waiting are cancelled and shown here instead. The position is still 0, so
        // the pending count equals the list size.
        if (superToast.getCountSuperToasts() > 0) {
            mMessagesList = superToast.getPendingToastsArrayAndCancelAll();
            mTvInfo.setText(String.format(getString(R.string.dockMessagesPending),
                    mMessagesList.size() - mMessagesListPosition));
            mBtClearPending.setVisibility(View.VISIBLE);
            // With more than five waiting, a snackbar offers to drop them all through
            // clearPending.
            if (mMessagesList.size() > 5) {
                Snackbar.with(getApplicationContext())
                        .text(String.format(getString(R.string.youHaveTooManyToasts), mMessagesList.size()))
                        .duration(Snackbar.SnackbarDuration.LENGTH_LONG)
                        .actionLabel(getString(R.string.actionCancel))
                        .actionColor(Color.RED)
                        .actionListener(new ActionClickListener() {
                            @Override
                            public void onActionClicked(Snackbar snackbar) {
                                clearPending();
                            }
                        })
                        .show(this);
            }

        } else {
            mTvInfo.setText(String.format(getString(R.string.dockMessagesPending), 0));
        }
        // Defaults to auto. It must be set before onResume runs the timer, which reads it.
        mDockStyle =
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                        .getString(ConstantValues.PREFS_DOCK_STYLE,
                                ConstantValues.PREFS_DOCK_STYLE_AUTO);
    }

    /**
     * Resets the list and the position together, so the pending count falls to 0. Emptying the
     * text also lets the next broadcast show at once, because the receiver checks for an empty
     * text.
     */
    private void clearPending() {
        mMessagesList.clear();
        mMessagesListPosition = 0;
        mTvMessage.setText("");
        mBtClearPending.setVisibility(View.INVISIBLE);
        mTvInfo.setText(String.format(getString(R.string.dockMessagesPending), 0));
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(onNotifReceiver, new IntentFilter(ConstantValues.ON_NOTIF_BROADCAST));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // A direct call shows the next message at once and starts the cycle, since run() reposts
        // itself; onPause removes it.
        mMessagesRunnable.run();
        // Static flag on the service, true only between onResume and onPause of this screen.
        NotifiAppService.mInDockMode = true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_dock, menu);
        // The title reflects the current style; onMenuItemClick invalidates the menu so this runs
        // again after a toggle.
        if (mDockStyle.equals(ConstantValues.PREFS_DOCK_STYLE_AUTO)) {
            menu.findItem(R.id.actionDockStyle).setTitle(getString(R.string.actionDockStyleAuto));
        } else {
            menu.findItem(R.id.actionDockStyle).setTitle(getString(R.string.actionDockStyleManual));
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onNotifReceiver);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The timer is stopped before re-toasting, so the position cannot move during the loop
        // below.
        mMessagesHandler.removeCallbacks(mMessagesRunnable);
        NotifiAppService.mInDockMode = false;
        // Only messages from the position onward become toasts. The list and the position are left
        // unchanged, so those messages stay queued if the screen resumes.
        if (NotifiAppService.mShowToast &&
                mMessagesListPosition < mMessagesList.size()) {
            for (int i = mMessagesListPosition; i < mMessagesList.size(); i++) {
                // Each message has its own try block, so a failure on one is ignored and the loop
                // carries on.
                try {
                    String toastMessage = mMessagesList.get(i);
                    SuperToast superToast = new SuperToast(this);
                    superToast.setText(toastMessage);
                    // Uses the same 75-character threshold as the timer: longer texts stay up for
                    // 6000 ms, others for 4500 ms.
                    superToast.setDuration(toastMessage.length() >= 75 ? 6000 : 4500);
                    superToast.setMaxLines(NotifiAppService.mToastMaxLines * 3);
                    // A position setting of 1 puts the toast at the top; any other value puts it
                    // at the bottom, each with its own pixel offset.
                    if (NotifiAppService.mToastPosition == 1) {
                        superToast.setGravity(
                                Gravity.CENTER_HORIZONTAL | Gravity.TOP,
                                0,
                                getApplicationContext().getResources()
                                        .getDimensionPixelSize(R.dimen.superToastYOffestGravityTop));
                    } else {
                        superToast.setGravity(
                                Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM,
                                0,
                                getApplicationContext().getResources()
                                        .getDimensionPixelSize(
                                                R.dimen.superToastYOffestGravityBottom));
                    }
                    superToast.show();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Expects at least three ';'-separated fields: when, group and message. Fewer fields throw,
     * and the receiver handles that. Returns null when group and message match the previous
     * accepted notification; the time field is not part of the key, so a repeat with a new time is
     * still dropped.
     */
    private NotifObject parseNotification(String[] splittedNotifi) {
        NotifObject no = new NotifObject();
        no.mWhen = splittedNotifi[0];
        no.mGroup = splittedNotifi[1].trim();
        no.mMessage = getString(R.string.messageUnknown);
        final String message = splittedNotifi[2];
        no.mMessage = message.trim();
        // For the WhatsApp name, matched without case, the sender sits inside the message text.
        // With exactly one colon, "Sender @ Team: hi" gives the group "Sender @ Team" and the
        // message "hi". With two or more, it splits at the first colon, so "Sender: at 10:30"
        // gives the group "Sender" and the message "at 10:30".
        if (no.mGroup.toLowerCase().equals(ConstantValues.WHATSAPP_NAME.toLowerCase())) {
            if (AppUtils.charCount(message, ":") == 1) {
                no.mGroup = message
                        .substring(0, message.lastIndexOf(":"))
                        .trim();
                no.mMessage = message
                        .substring(message.lastIndexOf(":") + 1,
                                message.length()).trim();
            } else if (AppUtils.charCount(message, ":") >= 2) {
                no.mGroup = message
                        .substring(0, message.indexOf(":"))
                        .trim();
                no.mMessage = message
                        .substring(message.indexOf(":") + 1,
                                message.length()).trim();
            }
        }
        // A group in the name@group form is split at its first '@'. The name is prefixed to the
        // message and the rest becomes the group, so the example above ends as the group "Team"
        // and the message "Sender: hi".
        if (no.mGroup.contains("@")) {
            no.mMessage =
                    no.mGroup.substring(0, no.mGroup.indexOf("@")).trim() +
                            ": " + no.mMessage;
            no.mGroup = no.mGroup.substring(no.mGroup.indexOf("@") + 1,
                    no.mGroup.length()).trim();
        }
        final String nonDuplicate = no.mGroup + ";" + no.mMessage +
                ";";
        if (!nonDuplicate.equals(mLastNotification)) {
            mLastNotification = nonDuplicate;
        } else {
            no = null;
        }
        return no;
    }

    /**
     * Registered only while the screen is resumed, so broadcasts that arrive while it is paused
     * never reach the list.
     */
    private final BroadcastReceiver onNotifReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NotifObject no = new NotifObject();
            String data = "";
            // If splitting or parsing throws, for example when there are fewer than three fields,
            // the catch uses the raw data as both the message and the group.
            try {
                data = intent.getStringExtra("data");
                String[] splittedNotifi = data.split(";");
                no = parseNotification(splittedNotifi);
            } catch (Exception e) {
                no = new NotifObject();
                no.mMessage = data;
                no.mGroup = data;
            } finally {
                // A null from the duplicate check or an empty message queues nothing.
                if (no != null && !no.mMessage.isEmpty()) {
                    String message = no.mMessage;
                    // A non-empty group is placed on its own line above the message.
                    if (no.mGroup.length() != 0) {
                        message = no.mGroup + "\n" + message;
                    }
                    mMessagesList.add(message);
                    // If nothing is on screen yet, the oldest unshown message (this one when
                    // none was queued) is shown at once and counted as consumed. Otherwise it
                    // waits for the timer or a tap.
                    if (mTvMessage.getText().toString().isEmpty()) {
                        mTvMessage.setText(mMessagesList.get(mMessagesListPosition));
                        mTvMessage.setFitTextToBox();
                        mTvMessage.startAnimation(mAnimationFadeIn);
                        mMessagesListPosition++;
                    }
                    // The count is taken after this message may have been consumed. With 3 queued
                    // and one on screen (position 1), a new arrival leaves the text unchanged:
                    // size 4 minus 1 gives 3.
                    mTvInfo.setText(String.format(getString(R.string.dockMessagesPending),
                            mMessagesList.size() - mMessagesListPosition));
                    mTvInfo.startAnimation(mAnimationFadeIn);
                    mBtClearPending.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_clear_pending:
                // Asks for confirmation only when there is something to lose; otherwise it clears
                // straight away to reset the labels.
                if (mMessagesList != null && mMessagesList.size() > 0) {
                    new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.actionClearPending))
                            .setMessage(getString(R.string.areYouSure))
                            .setPositiveButton(android.R.string.yes,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            clearPending();
                                        }
                                    }
                            )
                            .setNegativeButton(android.R.string.cancel,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }
                            )
                            .show();
                } else {
                    clearPending();
                }
                break;
            case R.id.tv_message:
                // Taps advance only in manual style and only while unshown messages remain; in
                // auto style the timer alone advances.
                if (mDockStyle.equals(ConstantValues.PREFS_DOCK_STYLE_MANUAL) &&
                        mMessagesListPosition < mMessagesList.size()) {
                    mTvMessage.setText(mMessagesList.get(mMessagesListPosition));
                    mTvMessage.setFitTextToBox();
                    // This changes the shared animation, so every later fade-in, including the
                    // info line's and the receiver's, also lasts 2000 ms.
                    mAnimationFadeIn.setDuration(2000);
                    mTvMessage.startAnimation(mAnimationFadeIn);
                    mMessagesListPosition++;
                    mTvInfo.setText(String.format(getString(R.string.dockMessagesPending),
                            mMessagesList.size() - mMessagesListPosition));
                    mTvInfo.startAnimation(mAnimationFadeIn);
                }
                break;
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        boolean returnValue = false;
        if (menuItem.getItemId() == R.id.actionDockStyle) {
            if (mDockStyle.equals(ConstantValues.PREFS_DOCK_STYLE_AUTO)) {
                mDockStyle = ConstantValues.PREFS_DOCK_STYLE_MANUAL;
            } else {
                mDockStyle = ConstantValues.PREFS_DOCK_STYLE_AUTO;
            }
            SharedPreferences.Editor prefsEditor =
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
            // commit() writes synchronously, so the chosen style is what the next onCreate reads.
            prefsEditor.putString(ConstantValues.PREFS_DOCK_STYLE, mDockStyle).commit();
            // Rebuilds the options menu so onCreateOptionsMenu picks the title for the new style.
            supportInvalidateOptionsMenu();
            returnValue = true;
        }
        return returnValue;
    }

    //set delay for new message
    private Runnable mMessagesRunnable = new Runnable() {
        @Override
        public void run() {
            // In auto style, each tick shows the next unshown message and counts it as consumed.
            // In manual style, a tick only reposts.
            if (mDockStyle.equals(ConstantValues.PREFS_DOCK_STYLE_AUTO)) {
                if (mMessagesListPosition < mMessagesList.size()) {
                    mTvMessage.setText(mMessagesList.get(mMessagesListPosition));
                    mTvMessage.setFitTextToBox();
                    mAnimationFadeIn.setDuration(2000);
                    mTvMessage.startAnimation(mAnimationFadeIn);
                    mMessagesListPosition++;
                    mTvInfo.setText(String.format(getString(R.string.dockMessagesPending),
                            mMessagesList.size() - mMessagesListPosition));
                    mTvInfo.startAnimation(mAnimationFadeIn);
                }
            }
            // The delay depends on the text now on screen: 6000 ms at 75 characters or more, 4500
            // ms otherwise. A tick that shows nothing keeps the old text's delay. The repost is
            // unconditional, so the loop runs until onPause removes it.
            mMessagesHandler.postDelayed(this,
                    (mTvMessage.getText().length() >= 75 ? 6000 : 4500));
        }
    };
}
