/*
 * Lets the user build a mock chat: a message list, an editable contact name and profile picture,
 * and an emoji popup that stands in for the keyboard. Messages live in mFakeMessagesList, and the
 * list adapter is built on that same list object, so every edit changes the list and then calls
 * notifyDataSetChanged. Changes to the list's size call supportInvalidateOptionsMenu so that
 * onCreateOptionsMenu can show or hide save and share. Save and share run SavePictureAsync, which
 * shows some views that only appear in the picture, captures the layout to a PNG and then restores
 * those views. The messages and the name are kept across recreation through the instance-state
 * bundle.
 */
package com.ralsavan.notifapp;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.ralsavan.notifapp.adapters.FakeConversationListAdapter;
import com.ralsavan.notifapp.adapters.FakeConversationObject;
import com.ralsavan.notifapp.widgets.ListViewScrollDisabled;
import com.ralsavan.notifapp.widgets.emoji.EmojiconGridView;
import com.ralsavan.notifapp.widgets.emoji.EmojiconsPopup;
import com.rockerhieu.emojicon.EmojiconEditText;
import com.rockerhieu.emojicon.emoji.Emojicon;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class FakeConversationActivity extends ActionBarActivity implements
		Toolbar.OnMenuItemClickListener, View.OnClickListener,
		AdapterView.OnItemClickListener, TextView.OnEditorActionListener {

	ListViewScrollDisabled mListView;
	ImageButton mBtKeyboard;
	ImageButton mBtSend;
	EmojiconEditText mEditMessage;
	EmojiconEditText mEditUser;
	EmojiconsPopup mEmojiconsKeyboardPopup;

	ImageView mIvProfile;

	String mUserName = "";
	String mFirstMessage = "";
	ArrayList<FakeConversationObject> mFakeMessagesList = new ArrayList<FakeConversationObject>();
	ProgressDialog mProgressDialog;
	/**
	 * Set just before a SavePictureAsync starts and read in its onPostExecute: true opens a share
	 * chooser, false only shows a toast. It is reset to false once each save ends.
	 */
	boolean mSaveToShare;

	/**
	 * Raw type holding the FakeConversationListAdapter, which is built on mFakeMessagesList.
	 */
	private ArrayAdapter mAdapter;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Any exception here is swallowed so that super.onSaveInstanceState is still reached.
		try {
			if (mFakeMessagesList != null)
				outState.putSerializable(ConstantValues.PARAM_MESSAGES, mFakeMessagesList);

			// The name is stored only when it is not blank after trimming, but it is stored
			// untrimmed. A blank name leaves the key absent, so after recreation mUserName keeps
			// its empty default.
			if (!mEditUser.getText().toString().trim().isEmpty())
				outState.putString(ConstantValues.PARAM_USER_NAME, mEditUser.getText()
						.toString());

		} catch (Exception e) {
		}

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fake);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.inflateMenu(R.menu.menu_fake);
		toolbar.setOnMenuItemClickListener(this);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// On recreation the saved list replaces the empty one before the adapter is built further
		// down. mFirstMessage stays empty, so the first message from the intent is not added a
		// second time.
		if (savedInstanceState != null) {
			if (savedInstanceState.getSerializable(ConstantValues.PARAM_USER_NAME) != null)
				mUserName = savedInstanceState.getString(ConstantValues.PARAM_USER_NAME);

			if (savedInstanceState.getSerializable(ConstantValues.PARAM_MESSAGES) != null)
				mFakeMessagesList = (ArrayList<FakeConversationObject>) savedInstanceState
						.getSerializable(ConstantValues.PARAM_MESSAGES);
		} else {

			// With no extras, getExtras returns null and the exception is swallowed, so both
			// fields keep their empty defaults. A missing key can set them to null, which the
			// checks further down allow for.
			try {
				Bundle extras = getIntent().getExtras();
				mUserName = extras.getString(ConstantValues.PARAM_USER_NAME);

				mFirstMessage = extras.getString(ConstantValues.PARAM_FIRST_MESSAGE);
			} catch (Exception e) {
			}
		}

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		final AdView adView = (AdView) findViewById(R.id.adView);
		// Ads are requested only once the install is older than DAYS_DELAY_ADS days. The ad view
		// becomes visible only after an ad has loaded.
		if (AppUtils.daysFromFirstInstall(this) > ConstantValues.DAYS_DELAY_ADS) {
			adView.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					adView.setVisibility(View.VISIBLE);
				}
			});
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		}

		mListView = (ListViewScrollDisabled) findViewById(R.id.lv_list);
		mEditMessage = (EmojiconEditText) findViewById(R.id.edit_message);
		mEditUser = (EmojiconEditText) findViewById(R.id.fake_actionbar_edittext_user);
		mBtKeyboard = (ImageButton) findViewById(R.id.bt_emojikeyboard);
		mBtSend = (ImageButton) findViewById(R.id.bt_send);

		mIvProfile = (ImageView) findViewById(R.id.fake_actionbar_profile_image);

		// Keeps the send button enabled only while the message has some text other than
		// whitespace. The button starts disabled further down.
		mEditMessage.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				mBtSend.setEnabled(!mEditMessage.getText().toString().trim()
						.isEmpty());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// The popup is created further down, but this listener only fires later, once it exists.
		// Losing focus closes the emoji popup.
		mEditMessage.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					if (mEmojiconsKeyboardPopup.isShowing())
						mEmojiconsKeyboardPopup.dismiss();
				}
			}
		});
		mEditMessage.setOnClickListener(this);

		mEmojiconsKeyboardPopup = new EmojiconsPopup(
				findViewById(R.id.root_view), this);
		mEmojiconsKeyboardPopup.setSizeForSoftKeyboard();
		mEmojiconsKeyboardPopup
				.setOnEmojiconClickedListener(new EmojiconGridView.OnEmojiconClickedListener() {
					@Override
					public void onEmojiconClicked(Emojicon emojicon) {
						// The emoji is inserted at the cursor (selection start) rather than
						// appended at the end.
						mEditMessage.getText().insert(
								mEditMessage.getSelectionStart(),
								emojicon.getEmoji());
					}
				});
		mEmojiconsKeyboardPopup
				.setOnEmojiconBackspaceClickedListener(new EmojiconsPopup.OnEmojiconBackspaceClickedListener() {
					@Override
					public void onEmojiconBackspaceClicked(View v) {
						// Simulate a soft keyboard delete key press
						KeyEvent event = new KeyEvent(0, 0, 0,
								KeyEvent.KEYCODE_DEL, 0, 0, 0, 0,
								KeyEvent.KEYCODE_ENDCALL);
						mEditMessage.dispatchKeyEvent(event);

					}
				});
		mEmojiconsKeyboardPopup
				.setOnSoftKeyboardOpenCloseListener(new EmojiconsPopup.OnSoftKeyboardOpenCloseListener() {
					@Override
					public void onKeyboardOpen(int keyBoardHeight) {
					}

					// When the soft keyboard closes, any open emoji popup is closed with it.
					@Override
					public void onKeyboardClose() {
						if (mEmojiconsKeyboardPopup.isShowing())
							mEmojiconsKeyboardPopup.dismiss();
					}
				});

		mBtKeyboard.setOnClickListener(this);
		mBtSend.setOnClickListener(this);
		mBtSend.setEnabled(false);

		mListView.setFastScrollEnabled(false);
		mListView.setTextFilterEnabled(false);

		mAdapter = new FakeConversationListAdapter(this, mFakeMessagesList);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);

		mEditMessage.setOnEditorActionListener(this);
		mEditUser.setOnEditorActionListener(this);

		initStatusBarClock();

		// If a name is already known, focus goes to the message field, otherwise to the name
		// field.
		if (mUserName != null && mUserName.length() > 0) {
			mEditUser.setText(mUserName);
			mEditMessage.requestFocus();
		} else {
			mEditUser.requestFocus();
		}

		// A first message passed in the intent is added as a received message (left-aligned),
		// stamped with the current time.
		if (mFirstMessage != null && mFirstMessage.length() > 0) {
			Calendar calendar = Calendar.getInstance();

			final FakeConversationObject fa = new FakeConversationObject();
			fa.mMessage = mFirstMessage;
			fa.mDate = calendar.getTimeInMillis();
			fa.mAlignLeft = true;

			mFakeMessagesList.add(fa);
			mAdapter.notifyDataSetChanged();
		}

		mIvProfile.setOnClickListener(this);
	}

	/**
	 * Writes the current time as HH:mm (for example 14:05) into the mock status bar. It is set
	 * only here, at creation and when a new conversation starts, so it does not tick.
	 */
	private void initStatusBarClock() {
		Calendar calendar = Calendar.getInstance();
		Date date = new Date(calendar.getTimeInMillis());
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
		TextView tv = (TextView) findViewById(R.id.fake_statusbar_time);
		tv.setText(simpleDateFormat.format(date));
	}

	@Override
	public boolean onMenuItemClick(MenuItem menuItem) {
		boolean result = false;

		switch (menuItem.getItemId()) {
		case R.id.actionShareFake:
			// An AsyncTask can run only once, so each save builds a new instance. A save that is
			// already running blocks a second one.
			if (mSavePictureAsyncTask.getStatus() != AsyncTask.Status.RUNNING) {
				mSaveToShare = true;
				mSavePictureAsyncTask = new SavePictureAsync();
				mSavePictureAsyncTask.execute();
			}
			break;
		case R.id.actionSaveFake:
			if (mSavePictureAsyncTask.getStatus() != AsyncTask.Status.RUNNING) {
				mSaveToShare = false;
				mSavePictureAsyncTask = new SavePictureAsync();
				mSavePictureAsyncTask.execute();
			}
			break;
		case R.id.actionNewFake:
			// Asks for confirmation only when there is something to lose: at least one message or
			// a name that is not blank.
			if (mFakeMessagesList.size() > 0
					|| mEditUser.getText().toString().trim().length() > 0) {
				new AlertDialog.Builder(this)
						.setTitle(getString(R.string.actionNewFake))
						.setMessage(getString(R.string.areYouSure))
						.setPositiveButton(android.R.string.yes,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										newFakeConversation();
									}
								})
						.setNegativeButton(android.R.string.cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								}).show();
			} else
				newFakeConversation();
			break;
		}

		return result;
	}

	/**
	 * Clears the messages and the name and resets the clock. The profile image is left as is.
	 * Invalidating the menu hides save and share again, because the list is now empty.
	 */
	private void newFakeConversation() {
		mFakeMessagesList.clear();
		mAdapter.notifyDataSetChanged();

		mEditUser.setText("");
		initStatusBarClock();

		supportInvalidateOptionsMenu();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_fake, menu);

		// Save and share are shown only while the list has items.
		menu.findItem(R.id.actionShareFake).setVisible(
				mListView.getCount() != 0);
		menu.findItem(R.id.actionSaveFake).setVisible(mListView.getCount() != 0);

		return true;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.fake_actionbar_profile_image:
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(
					Intent.createChooser(intent,
							getString(R.string.selectProfileImage)), ConstantValues.INTENT_GET_IMAGE);
			break;
		case R.id.bt_emojikeyboard:
			// With the soft keyboard closed, the popup is queued with showAtBottomPending and the
			// keyboard is forced open. With the keyboard open, the button toggles the popup.
			if (!mEmojiconsKeyboardPopup.isKeyBoardOpen()) {
				mEmojiconsKeyboardPopup.showAtBottomPending();
				mEditMessage.requestFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(mEditMessage, InputMethodManager.SHOW_IMPLICIT
						| InputMethodManager.SHOW_FORCED);
			} else {
				if (!mEmojiconsKeyboardPopup.isShowing()) {
					mEmojiconsKeyboardPopup.showAtBottom();
					mEditMessage.requestFocus();
				} else
					mEmojiconsKeyboardPopup.dismiss();
			}
			break;
		case R.id.bt_send:
			manageEditText(view);
			break;
		// Tapping the text field while the popup covers the open keyboard closes the popup, so
		// typing goes back to the keyboard.
		case R.id.edit_message:
			if (mEmojiconsKeyboardPopup.isKeyBoardOpen()
					&& mEmojiconsKeyboardPopup.isShowing())
				mEmojiconsKeyboardPopup.dismiss();
			break;
		}
	}

	/**
	 * Shows a popup anchored to the send button that asks whether the text was received or sent.
	 * The message object is built from the current text and time before any choice is made, but it
	 * is added only for one of the two items. Dismissing the popup adds nothing and keeps the
	 * text.
	 */
	private void manageEditText(View view) {
		PopupMenu popupMenu = new PopupMenu(this, view);
		popupMenu.inflate(R.menu.menu_fakesenditem);
		popupMenu
				.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						boolean result = false;

						Calendar calendar = Calendar.getInstance();

						final FakeConversationObject fa = new FakeConversationObject();
						fa.mMessage = mEditMessage.getText().toString();
						fa.mDate = calendar.getTimeInMillis();

						switch (item.getItemId()) {
						case R.id.actionReceived:
							result = true;
							fa.mAlignLeft = true;
							mFakeMessagesList.add(fa);
							mAdapter.notifyDataSetChanged();
							mEditMessage.setText("");

							supportInvalidateOptionsMenu();
							break;
						case R.id.actionSent:
							result = true;
							fa.mAlignLeft = false;
							mFakeMessagesList.add(fa);
							mAdapter.notifyDataSetChanged();
							mEditMessage.setText("");

							supportInvalidateOptionsMenu();
							break;
						}

						return result;
					}
				});
		popupMenu.show();
	}

	/**
	 * Item menu for a tapped message. The gravity constructor exists only from KitKat, so sent
	 * messages get a right-aligned popup only on API 19 and up.
	 */
	@TargetApi(19)
	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position,
			long id) {
		PopupMenu popupMenu;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
				&& !mFakeMessagesList.get(position).mAlignLeft)
			popupMenu = new PopupMenu(this, view, Gravity.RIGHT);
		else
			popupMenu = new PopupMenu(this, view);
		popupMenu.inflate(R.menu.menu_fakeitem);
		// Read receipts apply only to sent (right-aligned) messages.
		popupMenu.getMenu().findItem(R.id.actionReadReceipt)
				.setVisible(!mFakeMessagesList.get(position).mAlignLeft);
		popupMenu
				.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						boolean result = false;

						switch (item.getItemId()) {
						case R.id.actionSentReceived:
							result = true;
							// The captured position indexes the list when the item is chosen. Both
							// toggles flip the stored flag, so choosing an item twice restores the
							// earlier state.
							mFakeMessagesList.get(position).mAlignLeft = !mFakeMessagesList
									.get(position).mAlignLeft;
							mAdapter.notifyDataSetChanged();
							break;
						case R.id.actionReadReceipt:
							result = true;
							mFakeMessagesList.get(position).mRead = !mFakeMessagesList
									.get(position).mRead;
							mAdapter.notifyDataSetChanged();
							break;
						case R.id.actionDelete:
							result = true;
							mFakeMessagesList.remove(position);
							mAdapter.notifyDataSetChanged();

							supportInvalidateOptionsMenu();
							break;
						}

						return result;
					}
				});
		popupMenu.show();
	}

	/**
	 * Renders the layout_fake drawing cache to a PNG in the public Pictures directory, named
	 * FAKE_FILE_PREFIX plus the current millis. It must run on the UI thread because it reads view
	 * drawing, which is why SavePictureAsync posts it there. It returns the absolute path, or null
	 * on any exception.
	 */
	private String savePicture() {

		RelativeLayout rl = (RelativeLayout) findViewById(R.id.layout_fake);
		rl.buildDrawingCache();

		Bitmap bitmap = rl.getDrawingCache();

		Calendar calendar = Calendar.getInstance();
		String filename = ConstantValues.FAKE_FILE_PREFIX
				+ String.valueOf(calendar.getTimeInMillis());

		File file = new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES).getPath()
				+ "/" + filename + ".PNG");

		try {
			file.createNewFile();
			FileOutputStream fos = new FileOutputStream(file);
			try {
				// PNG is lossless, so the quality value of 100 has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			} finally {
				fos.close();
			}

			// The media-scan broadcast lets gallery apps see the new file.
			Intent mediaScanIntent = new Intent(
					Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			sendBroadcast(mediaScanIntent.setData(Uri.fromFile(file)));

		} catch (Exception e) {
			// A null file marks the failure, so the method returns null.
			file = null;
		}

		// Dropping the cache makes the next capture rebuild it from the current view state rather
		// than reuse an old image.
		rl.destroyDrawingCache();

		String result = null;
		if (file != null)
			result = file.getAbsolutePath();

		return result;
	}

	/**
	 * This first instance is never executed, so its status is PENDING and the first RUNNING check
	 * in onMenuItemClick passes.
	 */
	SavePictureAsync mSavePictureAsyncTask = new SavePictureAsync();

	/**
	 * The three steps run in order. onPreExecute hides the keyboard, shows the views that appear
	 * only in the picture, puts a static name label in place of the name field and shows a spinner
	 * that can't be cancelled. doInBackground waits and then captures on the UI thread.
	 * onPostExecute undoes the view changes and then shares or reports the result.
	 */
	private class SavePictureAsync extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mEditUser.getWindowToken(), 0);

			findViewById(R.id.fake_statusbar_autopromo).setVisibility(
					View.VISIBLE);
			findViewById(R.id.layout_fake_keyboard)
					.setVisibility(View.VISIBLE);

			TextView tv_fake_user = (TextView) findViewById(R.id.fake_actionbar_textview_user);
			tv_fake_user.setVisibility(View.VISIBLE);

			String user = mEditUser.getText().toString().trim();
			// A blank name is shown in the picture as the noUserDefined text.
			if (user.isEmpty())
				user = getString(R.string.noUserDefined);
			tv_fake_user.setText(user);

			mEditUser.setVisibility(View.GONE);

			mProgressDialog = new ProgressDialog(FakeConversationActivity.this);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setMessage(getString(R.string.saving));
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
		}

		@Override
		protected String doInBackground(Void... params) {
			try {
				// The pause leaves time for the visibility changes made in onPreExecute to be laid
				// out and drawn before the capture.
				Thread.sleep(1500);
			} catch (InterruptedException e) {
			}

			// The capture draws the views, so it runs on the UI thread while this worker waits.
			FutureTask<String> capture = new FutureTask<>(new Callable<String>() {
				@Override
				public String call() {
					return savePicture();
				}
			});
			// get blocks this worker thread until savePicture has finished on the UI thread. Any
			// exception from it counts as a failed save (null).
			runOnUiThread(capture);
			try {
				return capture.get();
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(String path) {

			// The views are restored whether the save worked or not, so the screen returns to
			// editing mode either way.
			mProgressDialog.cancel();

			findViewById(R.id.fake_statusbar_autopromo).setVisibility(
					View.GONE);
			findViewById(R.id.layout_fake_keyboard).setVisibility(View.GONE);
			findViewById(R.id.fake_actionbar_textview_user).setVisibility(
					View.GONE);

			mEditUser.setVisibility(View.VISIBLE);

			if (path == null) {
				Toast.makeText(FakeConversationActivity.this,
						getString(R.string.errorSavingPicture),
						Toast.LENGTH_LONG).show();
			} else {
				if (mSaveToShare) {
					Intent share_intent = new Intent(Intent.ACTION_SEND);
					share_intent.setType("image/png");
					// The shared stream is a file URI for the path that savePicture returned.
					share_intent.putExtra(Intent.EXTRA_STREAM,
							Uri.fromFile(new File(path)));
					startActivity(Intent.createChooser(share_intent,
							getString(R.string.actionShare)));
				} else
					Toast.makeText(FakeConversationActivity.this,
							getString(R.string.pictureSaved),
							Toast.LENGTH_LONG).show();
			}

			// Resetting here means the next save shares only if the share action sets the flag
			// again.
			mSaveToShare = false;
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
		// Only Done on the name field is handled: it hides the keyboard. Every other action
		// returns false, so the default handling applies.
		if ((actionId == EditorInfo.IME_ACTION_DONE)
				&& (v.getId() == R.id.fake_actionbar_edittext_user)) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mEditUser.getWindowToken(), 0);
			handled = true;
		}

		return handled;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ConstantValues.INTENT_GET_IMAGE && resultCode == Activity.RESULT_OK
				&& data != null) {
			Uri selectedImageUri = data.getData();

			// Below API 19 the image is found through its MediaStore file path, decoded at a
			// reduced size and rotated to match its EXIF data. A null result from that clears the
			// image. From API 19 on, the image is decoded at full size from a file descriptor with
			// no rotation, and any failure leaves the current image unchanged.
			if (Build.VERSION.SDK_INT < 19) {
				String selectedImagePath = getPathFromUri(selectedImageUri);
				mIvProfile.setImageBitmap(fixPictureOrientation(selectedImagePath));
			} else {
				ParcelFileDescriptor parcelFileDescriptor;
				try {
					parcelFileDescriptor = getContentResolver()
							.openFileDescriptor(selectedImageUri, "r");
					FileDescriptor fileDescriptor = parcelFileDescriptor
							.getFileDescriptor();
					Bitmap image = BitmapFactory
							.decodeFileDescriptor(fileDescriptor);
					parcelFileDescriptor.close();
					mIvProfile.setImageBitmap(image);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Reads the MediaStore DATA column for the URI. If the query returns no cursor, it falls back
	 * to the URI's own path. A null URI gives null.
	 */
	public String getPathFromUri(Uri uri) {
		String path = null;

		if (uri != null) {
			String[] projection = { MediaStore.Images.Media.DATA };
			Cursor cursor = getContentResolver().query(uri, projection, null,
					null, null);

			if (cursor != null) {
				try {
					int column_index = cursor
							.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					cursor.moveToFirst();
					path = cursor.getString(column_index);
				} finally {
					cursor.close();
				}
			} else
				path = uri.getPath();
		}
		return path;
	}

	/**
	 * Maps the EXIF orientation to 0, 90, 180 or 270 degrees. Any other value, including mirrored
	 * ones or an unreadable EXIF, means no rotation. The reduced-size bitmap is then rotated, and
	 * an exception or OutOfMemoryError returns null.
	 */
	private Bitmap fixPictureOrientation(String path) {

		File file = new File(path);

		int rotate = 0;
		ExifInterface ei = null;
		try {
			ei = new ExifInterface(file.getAbsolutePath());
		} catch (Exception e) {
		}

		int orientation = 0;
		if (ei != null)
			orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);

		switch (orientation) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			rotate = 90;
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			rotate = 180;
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			rotate = 270;
			break;
		}

		Bitmap rotatedBitmap = null;
		try {
			Bitmap bitmap = loadBitmap(file.getAbsolutePath());
			Matrix matrix = new Matrix();
			matrix.postRotate(rotate);
			rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0,
					bitmap.getWidth(), bitmap.getHeight(), matrix, false);
		} catch (OutOfMemoryError e) {
		} catch (Exception e) {
		}

		return rotatedBitmap;
	}

	/**
	 * Decodes in two passes: the first reads only the dimensions into options, which set the
	 * sample size for roughly 200x200; the second decodes the pixels.
	 */
	private Bitmap loadBitmap(String filename) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filename, options);
		options.inSampleSize = calculateInSampleSize(options, 200, 200);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filename, options);
	}

	/**
	 * Starts from the smaller of the rounded height and width ratios. Example: a 4000x3000 image
	 * with a 200x200 target gives ratios 15 and 20, so 15. Its 12,000,000 pixels divided by 225
	 * gives 53,333, which is under the cap of 80,000, so the result is 15.
	 */
	private int calculateInSampleSize(BitmapFactory.Options options,
			int req_width, int req_height) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		final int INTERNAL_BUFFER = 2;
		int inSampleSize = 1;

		if (height > req_height || width > req_width) {
			final int heightRatio = Math.round((float) height / req_height);
			final int widthRatio = Math.round((float) width / req_width);

			inSampleSize = (heightRatio < widthRatio) ? heightRatio : widthRatio;

			final float totalPixels = width * height;
			final float totalReqPixelsCap = req_width * req_height
					* INTERNAL_BUFFER;

			// Raises the sample size until the decoded pixel count is at most twice the requested
			// area. Example: a 2000x200 image starts at 1 because its height ratio is 1. It then
			// gives 400,000 pixels, then 100,000 at 2 and 44,444 at 3, so the result is 3.
			while ((totalPixels / (inSampleSize * inSampleSize)) > totalReqPixelsCap) {
				inSampleSize++;
			}
		}
		return inSampleSize;
	}
}
