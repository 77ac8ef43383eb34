/*
 * Runs as an accessibility service that reacts to WhatsApp notification events and pulls group,
 * time and message text out of each notification's RemoteViews. Each result is appended as a
 * record to ConstantValues.FILE_DATA and sent as a local broadcast. The record is then reparsed by
 * parseNotification for each optional output: text-to-speech, a SuperToast, a notification-bar
 * entry, and an insistent alarm when the message contains a trigger text within set hours.
 * Settings live in public static fields loaded in onServiceConnected, while the static
 * TextToSpeech engine is created in onCreate, becomes usable from its init callback and is shut
 * down in onDestroy.
 */
package com.ralsavan.notifapp.services;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.accessibility.AccessibilityEvent;
import android.widget.RemoteViews;

import com.ralsavan.notifapp.AppUtils;
import com.ralsavan.notifapp.ConstantValues;
import com.ralsavan.notifapp.FileUtils;
import com.ralsavan.notifapp.MainActivity;
import com.ralsavan.notifapp.R;
import com.ralsavan.notifapp.adapters.NotifObject;
import com.ralsavan.notifapp.widgets.supertoast.SuperToast;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class NotifiAppService extends AccessibilityService {

	/**
	 * Nine steps of 500 ms each. As a vibrate pattern, the steps alternate wait and vibrate,
	 * starting with a wait.
	 */
	public static final long[] mVibratePattern = new long[]{500, 500, 500, 500, 500, 500, 500, 500, 500};
	public static boolean mIsRunning = false;
	public static boolean mShowToast = true;
	/**
	 * Notification-bar mode parsed from a string preference; onAccessibilityEvent posts its own
	 * bar entry only when this is 2.
	 */
	public static int mShowNotif = 1;
	public static int mToastMaxLines = 2;
	public static int mToastPosition = 1;
	public static boolean mTextToSpeech = false;
	public static boolean mTextToSpeechHeadphoneOnly = true;
	public static boolean mInDockMode = false;
	public static boolean mAlarmState = false;
	public static String mAlarmMessageTrigger = "";
	public static String mAlarmSound = "";
	public static Boolean mAlarmEvenOnSilent = true;
	public static Boolean mAlarmVibrate = true;
	/**
	 * Hour window for the alarm. See the hour check in onAccessibilityEvent for how these bounds
	 * are applied.
	 */
	public static int mAlarmFrom = 1;
	public static int mAlarmTo = 1;

	private static TextToSpeech mTts;
	public static boolean mTtsAvailable = false;
	private final AccessibilityServiceInfo mAccessibilityServiceInfo = new AccessibilityServiceInfo();
	/**
	 * Last toasted and last spoken text, used to drop an immediate repeat of the same message. An
	 * empty value is first replaced by the package name.
	 */
	private String mLastToastMessage = "", mLastTtsMessage = "";

	public static boolean isTtsSpeaking() {
		boolean isTtsSpeaking;

		try {
			// Any exception, such as mTts never having been created, is reported as not speaking.
			isTtsSpeaking = (mTtsAvailable && mTts.isSpeaking());
		} catch (Exception e) {
			isTtsSpeaking = false;
		}

		return isTtsSpeaking;
	}

	public static void silenceTts() {
		try {
			if (mTts != null) {
				mTts.stop();
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		if (event.getEventType() == AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED) {
			String packageName = (String) event.getPackageName();

			if (packageName.equals("com.ralsavan.notifapp")) {
				return;
			}

			if (ConstantValues.WHATSAPP_PACKAGE.equals(packageName)) {
				Parcelable parcelable = event.getParcelableData();
				if (parcelable instanceof Notification) {
					Notification notification = (Notification) parcelable;

					// Returns "millis time;group;message;", or an empty string when any of the
					// three parts was not found, in which case nothing below runs.
					String data = getTextFromNotification(notification);
					if (data.length() > 0) {
						// write to file
						data = data.replace("|", " ");
						data = data.replaceAll("\\r\\n|\\r|\\n", " ");
						data = data + "|";

						FileUtils.appendToFile(NotifiAppService.this, ConstantValues.FILE_DATA, data);

						// broadcast for main activity
						data = data.replace("|", "");
						// The record terminator was stripped just above for the broadcast; the
						// later replace calls find none left.
						Intent broadcastIntent = new Intent(ConstantValues.ON_NOTIF_BROADCAST);
						broadcastIntent.putExtra("data", data);
						LocalBroadcastManager.getInstance(NotifiAppService.this).sendBroadcast(broadcastIntent);

						// TextToSpeech
						if (mTtsAvailable && mTextToSpeech) {
							boolean everythingOk = true;

							// check headphone
							if (mTextToSpeechHeadphoneOnly) {
								AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
								// Only a wired headset counts. With the headphone-only setting on
								// and no wired headset plugged in, nothing is spoken.
								everythingOk = audioManager.isWiredHeadsetOn();
							}

							if (everythingOk) {
								// Exceptions from parsing or speaking are swallowed, so a bad
								// record still reaches the toast, bar and alarm steps.
								try {
									data = data.replace("|", "");
									// Because of the trailing ';', the split yields three fields.
									// For example, "T 10:30;Family;Ann: hi;" gives "T 10:30",
									// "Family" and "Ann: hi", since Java drops the trailing empty
									// string.
									String[] splittedNotifi = data.split(";");
									NotifObject no = parseNotification(splittedNotifi);
									String ttsMessage = no.mMessage;

									if (no.mGroup.length() != 0) {
										ttsMessage = no.mGroup + "\n" + ttsMessage;
									}

									// Seeding with the package name means the first message is
									// compared against it rather than against an empty string.
									// After that, only a message that differs from the last spoken
									// one is queued.
									if (mLastTtsMessage == null || mLastTtsMessage.equals("")) {
										mLastTtsMessage = packageName;
									}

									if (!ttsMessage.equals(mLastTtsMessage)) {
										mLastTtsMessage = ttsMessage;

										speakMessage(ttsMessage);
									}
								} catch (Exception e) {
								}
							}
						}

						// show toast
						if (mShowToast && !mInDockMode) {
							try {
								data = data.replace("|", "");
								String[] splittedNotifi = data.split(";");
								NotifObject no = parseNotification(splittedNotifi);
								String toastMessage = no.mMessage;

								if (no.mGroup.length() != 0) {
									toastMessage = no.mGroup + "\n" + toastMessage;
								}

								if (mLastToastMessage == null || mLastToastMessage.equals("")) {
									mLastToastMessage = packageName;
								}

								// Uses the same repeat check as speech but tracks it separately,
								// so a message can be both spoken and toasted.
								if (!toastMessage.equals(mLastToastMessage)) {
									mLastToastMessage = toastMessage;
									SuperToast superToast = new SuperToast(NotifiAppService.this);
									superToast.setText(toastMessage);
									// Messages of 75 characters or more stay for 6000 ms, shorter
									// ones for 4500 ms. Max lines is the setting times three, so
									// the default 2 allows 6 lines.
									superToast.setDuration(toastMessage.length() >= 75 ? 6000 : 4500);
									superToast.setMaxLines(mToastMaxLines * 3);
									if (mToastPosition == 1) {
										superToast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, getApplicationContext().getResources().getDimensionPixelSize(R.dimen.superToastYOffestGravityTop));
									} else {
										superToast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, getApplicationContext().getResources().getDimensionPixelSize(R.dimen.superToastYOffestGravityBottom));
									}
									superToast.show();
								}
							} catch (Exception e) {
							}
						}

						// show on notification bar
						if (mShowNotif == 2 && !mInDockMode) {
							// show a dummy notification to open MainActivity
							NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
							// The notification ID and request code are both fixed, so each new
							// message replaces the previous entry, and setOnlyAlertOnce keeps it
							// from alerting again while it is still shown.
							NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(NotifiAppService.this).
									setSmallIcon(R.drawable.ic_launcher_notification).
									setContentTitle(getString(R.string.appName)).
									setContentText(getString(R.string.youHaveReceived)).
									setOngoing(false).
									setAutoCancel(true).
									setOnlyAlertOnce(true);
							Intent notificationIntent = new Intent(NotifiAppService.this, MainActivity.class);
							PendingIntent intent = PendingIntent.getActivity(NotifiAppService.this, 0, notificationIntent, 0);
							mBuilder.setContentIntent(intent);
							mNotificationManager.notify(ConstantValues.NOTIFICATION_GENERAL_ID, mBuilder.build());
						}

						// show alarm
						if (mAlarmState && !mAlarmMessageTrigger.equals("")) {
							Calendar calendar = Calendar.getInstance();
							// From is treated as one-based and To as exclusive. With From 8 and To
							// 18, hours 7 through 17 pass; the defaults 1 and 1 allow only hour 0,
							// and From 1 with To 24 allows the whole day.
							if (calendar.get(Calendar.HOUR_OF_DAY) >= mAlarmFrom - 1 && calendar.get(Calendar.HOUR_OF_DAY) < mAlarmTo) {
								try {
									data = data.replace("|", "");
									String[] splittedNotifi = data.split(";");
									NotifObject no = parseNotification(splittedNotifi);
									// This is a plain, case-sensitive substring test on the parsed
									// message body; the trigger was trimmed when loaded.
									if (no.mMessage.contains(mAlarmMessageTrigger)) {
										// need to show an alarm if message contains the pattern
										NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
										NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(NotifiAppService.this).
												setSmallIcon(R.drawable.ic_launcher_notification).
												setContentTitle(getString(R.string.appName)).
												setContentText(getString(R.string.requestingYourAttention)).
												setOngoing(false).
												setAutoCancel(true).
												setOnlyAlertOnce(true);
										if (!mAlarmSound.equals("")) {
											// The sound plays on the alarm stream when
											// alarmEvenOnSilent is set, and otherwise on the ring
											// stream.
											mBuilder.setSound(Uri.parse(mAlarmSound), (mAlarmEvenOnSilent) ? AudioManager.STREAM_ALARM : AudioManager.STREAM_RING);
										}
										if (mAlarmVibrate) {
											mBuilder.setVibrate(mVibratePattern);
										}
										Intent notificationIntent = new Intent(NotifiAppService.this, MainActivity.class);
										PendingIntent intent = PendingIntent.getActivity(NotifiAppService.this, 0, notificationIntent, 0);
										mBuilder.setContentIntent(intent);
										Notification notificationAlarm = mBuilder.build();
										// FLAG_INSISTENT makes the sound repeat until the
										// notification is cancelled or opened, and auto-cancel
										// clears it on tap.
										notificationAlarm.flags |= Notification.FLAG_INSISTENT;
										mNotificationManager.notify(ConstantValues.NOTIFICATION_ALARM_ID, notificationAlarm);
									}
								} catch (Exception e) {
								}
							}
						}
					}
				}
			}
		}
	}

	@SuppressLint("NewApi")
	private String getTextFromNotification(Notification notification) {
		RemoteViews views = null;

		// check content view vs big content view
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			// Prefers the expanded view where the platform has one and falls back to the normal
			// view. With neither, there is nothing to read.
			views = notification.bigContentView;
		}
		if (views == null) {
			views = notification.contentView;
		}
		if (views == null) {
			return "";
		}

		// get notification from view
		String group = null;
		String time = null;
		String message = null;

		try {
			// Reads the private action list of RemoteViews by reflection. Any failure lands in the
			// catch below, which keeps whatever was found so far; an incomplete result makes the
			// method return an empty string.
			Field field = views.getClass().getDeclaredField("mActions");
			field.setAccessible(true);

			ArrayList<Parcelable> actions = (ArrayList<Parcelable>) field.get(views);

			for (Parcelable p : actions) {
				// Each action is written to a fresh Parcel and read back from position 0 to
				// recover its fields in write order. The Parcel is recycled before moving on to
				// the next action.
				Parcel parcel = Parcel.obtain();
				p.writeToParcel(parcel, 0);

				parcel.setDataPosition(0);

				int tag = parcel.readInt();
				// Only actions whose leading int is 2 are read. The next int is skipped before the
				// method name.
				if (tag != 2) {
					parcel.recycle();
					continue;
				}

				parcel.readInt();

				String methodName = parcel.readString();
				if (methodName == null) {
					parcel.recycle();
					continue;
				} else {
					// The first setText value becomes the group, and each later one replaces the
					// message. While no message is set yet, a text ending in '.' is skipped.
					// Semicolons become spaces because ';' separates the record fields.
					if (methodName.equals("setText")) {
						parcel.readInt();

						if (group == null) {
							group = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel).toString().trim();
							group = group.replace(";", " ");
						} else {
							String extracted = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel).toString().trim();
							if (extracted != null) {
								if (message != null || !extracted.endsWith(".")) {
									message = extracted;
									message = message.replace(";", " ");
								}
							}
						}
					} else if (methodName.equals("setTime")) {
						parcel.readInt();

						// The setTime long is formatted with the device's time format, which gives
						// only a time of day.
						DateFormat df = android.text.format.DateFormat.getTimeFormat(getApplicationContext());
						time = df.format(new Date(parcel.readLong()));
						time = time.replace(";", " ");
					}
					parcel.recycle();
				}
			}
		} catch (Exception e) {
		}

		if ((group != null) && (time != null) && (message != null)) {
			Calendar calendar = Calendar.getInstance();

			// The current time in milliseconds is put before the time text, and parseNotification
			// keeps this whole first field as mWhen.
			return calendar.getTimeInMillis() + " " + time + ";" + group + ";" + message + ";";
		} else {
			return "";
		}
	}

	@Override
	public void onServiceConnected() {
		// read preferences
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		mTextToSpeech = prefs.getBoolean("textToSpeech", false);
		mTextToSpeechHeadphoneOnly = prefs.getBoolean("textToSpeechHeadphoneOnly", true);
		mShowToast = prefs.getBoolean("showToast", true);
		// Numeric settings are stored as strings and parsed here; a non-numeric value throws
		// NumberFormatException.
		mToastMaxLines = Integer.parseInt(prefs.getString("toastSize", "2"));
		mToastPosition = Integer.parseInt(prefs.getString("toastPosition", "1"));
		mShowNotif = Integer.parseInt(prefs.getString("showNotif", "1"));
		mAlarmState = prefs.getBoolean("alarmState", false);
		mAlarmMessageTrigger = prefs.getString("alarmMessageTrigger", "").trim();
		mAlarmSound = prefs.getString("alarmSound", "");
		mAlarmVibrate = prefs.getBoolean("alarmVibrate", true);
		mAlarmEvenOnSilent = prefs.getBoolean("alarmEvenOnSilent", true);
		mAlarmFrom = Integer.parseInt(prefs.getString("alarmFrom", "1"));
		mAlarmTo = Integer.parseInt(prefs.getString("alarmTo", "1"));

		// set service
		mAccessibilityServiceInfo.eventTypes = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;
		mAccessibilityServiceInfo.feedbackType = AccessibilityServiceInfo.FEEDBACK_ALL_MASK;
		mAccessibilityServiceInfo.flags = AccessibilityServiceInfo.DEFAULT;
		// Only notification state changes are delivered, paced by the 100 ms notification timeout.
		mAccessibilityServiceInfo.notificationTimeout = 100;
		setServiceInfo(mAccessibilityServiceInfo);
		// mIsRunning is set only after the service info is applied; onInterrupt and onDestroy
		// clear it.
		mIsRunning = true;
	}

	/**
	 * Expects at least three fields and throws on fewer, which every caller catches. When the
	 * group equals WHATSAPP_NAME ignoring case, the sender comes from the message: one colon
	 * splits there, so "Bob: hi" gives group Bob and message hi, while two or more split at the
	 * first, so "Bob: at 10:30" gives message "at 10:30". A group containing '@' is split as well:
	 * "Ann @ Family" gives group Family and a message prefixed with "Ann: ".
	 */
	private NotifObject parseNotification(String[] splittedNotifi) {
		NotifObject no = new NotifObject();

		no.mWhen = splittedNotifi[0];
		no.mGroup = splittedNotifi[1].trim();
		no.mMessage = getString(R.string.messageUnknown);

		String message = splittedNotifi[2];
		no.mMessage = message.trim();
		if (no.mGroup.toLowerCase().equals(ConstantValues.WHATSAPP_NAME.toLowerCase())) {
			if (AppUtils.charCount(message, ":") == 1) {
				no.mGroup = message.substring(0, message.lastIndexOf(":")).trim();
				no.mMessage = message.substring(message.lastIndexOf(":") + 1, message.length()).trim();
			} else if (AppUtils.charCount(message, ":") >= 2) {
				no.mGroup = message.substring(0, message.indexOf(":")).trim();
				no.mMessage = message.substring(message.indexOf(":") + 1, message.length()).trim();
			}
		}
		if (no.mGroup.contains("@")) {
			no.mMessage = no.mGroup.substring(0, no.mGroup.indexOf("@")).trim() + ": " + no.mMessage;
			no.mGroup = no.mGroup.substring(no.mGroup.indexOf("@") + 1, no.mGroup.length()).trim();
		}

		return no;
	}

	@Override
	public void onInterrupt() {
		mIsRunning = false;
	}

	@Override
	public void onCreate() {
		// mTts is static, so a later service instance replaces it. Availability is set only from
		// the init callback, and only an engine that started is used.
		mTts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				mTtsAvailable = (status == TextToSpeech.SUCCESS);
				if (mTtsAvailable)
					mTts.stop();
			}
		});
		super.onCreate();
	}

	private void speakMessage(String message) {
		try {
			if (mTts != null) {
				// QUEUE_ADD appends, so messages that arrive while speech is playing are read in
				// turn, each followed by a TTS_DELAY_SILENCE pause. The API for the silent pause
				// differs before Lollipop.
				mTts.speak(message, TextToSpeech.QUEUE_ADD, null);
				if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
					mTts.playSilence(ConstantValues.TTS_DELAY_SILENCE, TextToSpeech.QUEUE_ADD, null);
				} else {
					mTts.playSilentUtterance(ConstantValues.TTS_DELAY_SILENCE, TextToSpeech.QUEUE_ADD, null);
				}
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onDestroy() {
		try {
			if (mTts != null) {
				// Releases the engine; mIsRunning is cleared afterwards even if shutdown throws.
				mTts.shutdown();
			}
		} catch (Exception e) {
		}

		mIsRunning = false;
		super.onDestroy();
	}

}
