/*
 * Shows incoming messages in a dialog-style activity that can appear over the lock screen. Each
 * message arrives by intent, through onCreate or onNewIntent, and fromIntent turns it into a
 * Message that is appended to mList. setMessage picks the current entry, and displayMessage fills
 * the views from it. A reply goes to ServiceTab as a send command, then leaves the queue. exit
 * clears notifications up to the highest message id shown, empties the queue and finishes, and the
 * keyguard lock taken in onCreate is handed back on focus loss or destroy.
 */
package com.norlarel.belreren;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import com.norlarel.belreren.ui.ThemeLoader;
import com.norlarel.belreren.util.Contact;
import com.norlarel.belreren.util.DbHelper;
import com.norlarel.belreren.util.MessageUtils;
import com.norlarel.belreren.util.NotifHelper;
import com.norlarel.belreren.util.Parser;
import com.norlarel.belreren.util.Prefs;
import com.norlarel.belreren.util.SmileyParser;
import com.google.analytics.tracking.android.EasyTracker;
import com.belreren.dynavox.phone.R;

import java.util.ArrayList;

public class Popup extends Activity {
	/**
	 * updateCounter keeps the counter hidden while the reply fits in one part and has more than
	 * this many characters left.
	 */
	private static final int CHARS_REMAINING_BEFORE_COUNTER_SHOWN = 10;
    public static final String EXTRA_MSG_ID = "msgId";
    public static final String EXTRA_NUMBER = "number";
    public static final String EXTRA_PIC = "pic";
	public static final String EXTRA_TEXT = "text";
	public static final String EXTRA_THREAD_ID = "threadId";
	public static final String EXTRA_TIMESTAMP = "time";
	/**
	 * The date line shows the time only, abbreviated, with capital AM/PM and no noon or midnight
	 * words.
	 */
	private static final int formatFlags = DateUtils.FORMAT_NO_NOON_MIDNIGHT | 
											DateUtils.FORMAT_CAP_AMPM | 
											DateUtils.FORMAT_SHOW_TIME | 
											DateUtils.FORMAT_ABBREV_ALL;
	private QuickContactBadge mBadge;
	private ImageButton mBtnExit;
	private ImageButton mBtnNext;
	private ImageButton mBtnOpen;
	private ImageButton mBtnPrev;
	private ImageButton mBtnSend;
	private int mDefAvatarId;
	private EditText mEditText;
	/**
	 * Set only while disableKeyGuard has suppressed the lock screen, and null otherwise, so
	 * enableKeyGuard can run repeatedly without effect.
	 */
	private KeyguardManager.KeyguardLock mKL;
	/**
	 * Queue of messages still to act on, in arrival order. A message leaves it when answered, and
	 * exit empties it.
	 */
	private ArrayList<Message> mList;
	/**
	 * Highest message id displayed so far, which exit hands to NotifHelper. It stays 0 if every
	 * message shown lacked an id extra and so has id -1.
	 */
	private long mMaxIdViewed = 0;
	private Message mMessage;
	private ImageView mMmsPic;
	private View mScrollView;
	private TextView mTextCounter;
	private TextView mTxtDate;
	private TextView mTxtIndex;
	private TextView mTxtMessage;
	private TextView mTxtName;
	private TextView mTxtNumber;
	/**
	 * Position of mMessage in mList, or -1 when nothing is shown. checkIntent shows a new arrival
	 * at once when it finds -1.
	 */
	private int mIndex = -1;

	/**
	 * One handler serves all six buttons, told apart by view id. Prev and next only move within
	 * the list bounds, so paging never wraps around.
	 */
	final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
		public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.popup_btn_prev) {
                if (mIndex > 0) {
                    setMessage(--mIndex);
                }
            } else if (id == R.id.popup_btn_next) {
                if (mIndex < mList.size()-1) {
                    setMessage(++mIndex);
                }
            } else if (id == R.id.popup_btn_exit) {
                exit();
            } else if (id == R.id.popup_btn_open) {
                // Opens the full conversation at this message's thread and time. CLEAR_TOP reuses
                // an existing instance and NEW_TASK allows the start from this activity. The popup
                // then closes.
                Intent intent = new Intent(Popup.this, SMSActivityTab.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("com.belreren.intent.extra.THREAD", mMessage.threadId);
                intent.putExtra("com.belreren.intent.extra.TIME", mMessage.date);
                startActivity(intent);
                exit();
            } else if (id == R.id.popup_btn_send) {
                sendMessage();
            } else if (id == R.id.popup_btn_call) {
                // Opens the dialer prefilled with the sender's number as a tel: URI, then closes
                // the popup.
                Intent intent = new Intent(Popup.this,DialActivity.class);
                intent.setAction(Intent.ACTION_DIAL);
                Uri lookupUri = Uri.fromParts("tel", mMessage.number, null);
                intent.setData(lookupUri);
                startActivity(intent);
                exit();
            }
        }
    };

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The theme and window features must be set before setContentView inflates any views.
		setupTheme();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
							 WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The keyguard is actually disabled only when the unlock preference is on. Otherwise the
		// flags above just show the popup over it.
		if (prefs.getBoolean(getString(R.string.PREFS_POPUPUNLOCK), false)) {
			disableKeyGuard();
		}
		setContentView(R.layout.popup);
		setupViews();
		mList = new ArrayList<Message>(1);
		checkIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		checkIntent(intent);
	}

	/**
	 * Appends the intent's message. If it is the only entry, or mIndex is -1, it is shown at once.
	 * Otherwise the current message stays on screen and only the pager row and count change: with
	 * message 1 showing and two more queued, the count reads "1/3".
	 */
	private void checkIntent(Intent intent) {
		Message msg = fromIntent(intent);
		mList.add(msg);
		if (mList.size() == 1 || mIndex == -1) {
			mIndex = 0;
			setMessage(mIndex);
		} else {
			findViewById(R.id.popup_rl_scroll).setVisibility(View.VISIBLE);
			mTxtIndex.setText(Integer.toString(mIndex + 1) + "/" + mList.size());
		}
    }

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// When focus is lost and the store type is not KINDLE, a lock screen that still restricts
		// input is dismissed securely. The lock held by disableKeyGuard is handed back whatever
		// the result.
		if (!hasFocus && !AppStoreType.KINDLE.equals(AppStoreType.getAppStoreType())) {
			KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
			if (km.inKeyguardRestrictedInputMode()) {
				km.exitKeyguardSecurely(new KeyguardManager.OnKeyguardExitResult() {
					@Override
					public void onKeyguardExitResult(boolean success) {
						enableKeyGuard();
					}
				});
			}
		}
	}

	private void setupViews() {
		mScrollView = findViewById(R.id.popup_rl_scroll);
		mTxtIndex = (TextView) findViewById(R.id.popup_index);
		mTxtName = (TextView) findViewById(R.id.popup_name);
		mTxtNumber = (TextView) findViewById(R.id.popup_number);
		mTxtMessage = (TextView) findViewById(R.id.popup_message);
		mTxtDate = (TextView) findViewById(R.id.popup_date);
        mMmsPic = (ImageView) findViewById(R.id.image_view);
		mBtnPrev = (ImageButton) findViewById(R.id.popup_btn_prev);
		mBtnNext = (ImageButton) findViewById(R.id.popup_btn_next);
		mBtnExit = (ImageButton) findViewById(R.id.popup_btn_exit);
		mBtnOpen = (ImageButton) findViewById(R.id.popup_btn_open);
		ImageButton btnCall = (ImageButton) findViewById(R.id.popup_btn_call);
		mBtnSend = (ImageButton) findViewById(R.id.popup_btn_send);
		mBadge = (QuickContactBadge) findViewById(R.id.popup_badge);
		mEditText = (EditText) findViewById(R.id.popup_edittxt);
		
		mBtnPrev.setOnClickListener(mOnClickListener);
		mBtnNext.setOnClickListener(mOnClickListener);
		mBtnExit.setOnClickListener(mOnClickListener);
		mBtnOpen.setOnClickListener(mOnClickListener);
		mBtnSend.setOnClickListener(mOnClickListener);
		btnCall.setOnClickListener(mOnClickListener);

		mTextCounter = (TextView) findViewById(R.id.text_counter);
		if (Prefs.sEnterSend) {
			mEditText.setImeOptions(EditorInfo.IME_ACTION_SEND);
			mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean consume = false;
					// UNSPECIFIED is also accepted because a hardware Enter key reports it; of a key
					// only ACTION_DOWN sends, so one key press never sends twice. The on-screen
					// keyboard's Send action comes with no key event.
					if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
						if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
							sendMessage();
							consume = true;
						}
					}
					return consume;
				}
			});

		} else {
			// Clearing the IME options means Enter does not send.
			mEditText.setImeOptions(0);
		}
		// Only onTextChanged does work: each edit recomputes the SMS counter.
		TextWatcher textEditorWatcher = new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateCounter(s, start, before, count);
			}
		};
		mEditText.addTextChangedListener(textEditorWatcher);

		// The default avatar id comes from the third-party theme's popup attributes or from the
		// current theme's avatar attribute, with the built-in contact picture as fallback. Each
		// TypedArray is recycled once it has been read.
		if (ThemeLoader.sThirdParty) {
			TypedArray attrs = ThemeLoader.sInstance.getPopupAttr();
			mDefAvatarId = attrs.getResourceId(6, R.drawable.ic_contact_picture_holo_light);
			attrs.recycle();
		} else {
			TypedArray attrs = getTheme().obtainStyledAttributes(new int[] {R.attr.avatar});
			mDefAvatarId = attrs.getResourceId(0, R.drawable.ic_contact_picture_holo_light);
			attrs.recycle();
		}
    }

	private void setupTheme() {
		int theme;
		// A third-party theme can only choose light or dark. The stored preference can also choose
		// the default style.
		if (ThemeLoader.sThirdParty) {
            if (ThemeLoader.sInstance.mBaseTheme == ThemeLoader.THEME_LIGHT) {
				theme = ThemeLoader.THEME_LIGHT;
			} else {
				theme = ThemeLoader.THEME_DARK;
			}
		} else {
			Prefs prefs = Prefs.getPreferences(this);
			theme = prefs.getTheme();
		}

		// 0: default, 1: dark, anything else: light
		if (theme == ThemeLoader.THEME_DEFAULT) {
			setTheme(R.style.BaseDialogTheme);
			getTheme().applyStyle(R.style.Default_Popup, true);
		} else if (theme == ThemeLoader.THEME_DARK) {
			setTheme(R.style.BaseDialogThemeDark);
			getTheme().applyStyle(R.style.Dark_Popup, true);
		} else {
			setTheme(R.style.BaseDialogThemeLight);
			getTheme().applyStyle(R.style.Light_Popup, true);
		}

	}

	/**
	 * The keyguard is disabled only when it currently restricts input. The wallpaper flag shows
	 * the wallpaper behind the dialog, and mKL is kept so that enableKeyGuard can restore the
	 * lock.
	 */
	private void disableKeyGuard() {
		KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		if (km.inKeyguardRestrictedInputMode()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
			mKL = km.newKeyguardLock("TabletTalk");
			mKL.disableKeyguard();
		} else {
			mKL = null;
		}
	}

	/**
	 * Restores the keyguard at most once per lock. Nulling mKL makes the calls from both
	 * onWindowFocusChanged and onDestroy harmless.
	 */
	private void enableKeyGuard() {
		if (mKL != null) {
			mKL.reenableKeyguard();
			mKL = null;
		}
	}

	/**
	 * Empty text does nothing. Otherwise ServiceTab receives a send command with the current
	 * number, as a one-element array, along with the text and the thread.
	 */
	private void sendMessage() {
		String msg = mEditText.getText().toString();
		if (!TextUtils.isEmpty(msg)) {
			Intent intent = new Intent(this, ServiceTab.class);
			intent.putExtra("onStartCmd", BluetoothService.CMD_SEND);
			intent.putExtra("number", new String[] {mMessage.number});
			intent.putExtra("message", msg);
			intent.putExtra("threadId", mMessage.threadId);
			startService(intent);

			DbHelper dbHelper = DbHelper.getInstance();
			// A read notice goes to the sender only when markRead reports true for the thread.
			if (dbHelper.markRead(mMessage.threadId)) {
				intent = new Intent(this, ServiceTab.class);
				intent.putExtra("onStartCmd", BluetoothService.CMD_SEND_MESSAGE);
				intent.putExtra("message", Parser.sendRead(mMessage.number));
				startService(intent);
			}
            // remove matches through Message.equals, meaning by msgId, and drops the first queued
            // entry with that id.
            mList.remove(mMessage);
			mEditText.setText("");
			
			// After a reply the first remaining message is shown, not the neighbour of the one
			// answered. An empty queue closes the popup.
			if (!mList.isEmpty()) {
                setMessage();
			} else {
				exit();
			}
		}
	}

    private void setMessage() {
        setMessage(0);
    }

	private void setMessage(int index) {
		// An empty queue or an out-of-range index closes the popup instead of throwing.
		if (mList.size() == 0 || index < 0 || index >= mList.size()) {
			exit();
			return;
		}
		mMessage = mList.get(index);
		mIndex = index;
		if (mMessage.msgId > mMaxIdViewed) {
		    mMaxIdViewed = mMessage.msgId;
		}
		mTxtIndex.setText((index + 1) + "/" + mList.size());
		// The pager row is hidden for a single message. checkIntent shows it again when more
		// arrive.
		if (mList.size() == 1) {
			mScrollView.setVisibility(View.GONE);
		}
		displayMessage();
    }

	private void displayMessage() {
		Contact contact = Contact.get(mMessage.number, false);
		mTxtName.setText(contact.getName());
		mTxtNumber.setText(mMessage.number);
		mTxtDate.setText(DateUtils.formatDateTime(this, mMessage.date, formatFlags));
		
		SpannableStringBuilder msg = new SpannableStringBuilder();
        msg.append(SmileyParser.getInstance().addSmileySpans(mMessage.text));
		mTxtMessage.setText(msg);

		// Avatar order: the contact photo first, then the theme default, taken as a resource id or
		// as a third-party drawable.
		Drawable avatar = contact.getAvatar(this, null);
		if (avatar != null) {
			mBadge.setImageDrawable(avatar);
        } else if (!ThemeLoader.sThirdParty) {
			mBadge.setImageResource(mDefAvatarId);
		} else {
            Drawable drawable = ThemeLoader.sInstance.getDrawable(mDefAvatarId, R.drawable.ic_contact_picture_holo_light);
			mBadge.setImageDrawable(drawable);
		}
        // When pic is set, a thumbnail sized by mms_thumb is shown, or a missing-picture icon if
        // loading returns null. Without pic the view is cleared and hidden so that an earlier
        // image does not linger.
        if (mMessage.pic != null) {
            Bitmap map = MessageUtils.loadThumbnail(this, mMessage.pic, getResources().getDimension(R.dimen.mms_thumb));
            if (map == null) {
                mMmsPic.setImageResource(R.drawable.ic_missing_thumbnail_picture);
            } else {
                mMmsPic.setImageBitmap(map);
            }
            mMmsPic.setVisibility(View.VISIBLE);
        } else {
            mMmsPic.setImageBitmap(null);
            mMmsPic.setVisibility(View.GONE);
        }
	}

	/**
	 * calculateLength gives the part count in [0] and the characters left in [2]. For plain 7-bit
	 * text, 140 characters leave 20, so the counter is hidden, and 150 characters leave 10, so it
	 * shows "10". At 161 characters the text splits into two 153-character parts, so it shows "145
	 * / 2".
	 */
	private void updateCounter(CharSequence text, int start, int before, int count) {
		int[] params = SmsMessage.calculateLength(text, false);
		int msgCount = params[0];
		int charsRemaining = params[2];
		if (msgCount <= 1 && charsRemaining > CHARS_REMAINING_BEFORE_COUNTER_SHOWN) {
			mTextCounter.setVisibility(View.GONE);
		} else {
			String counterText;
			if (msgCount > 1) {
				counterText = new StringBuilder().append(charsRemaining).append(" / ")
						.append(msgCount).toString();
			} else {
				counterText = String.valueOf(charsRemaining);
			}
			mTextCounter.setText(counterText);
			mTextCounter.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Resets the queue state so a later intent starts fresh, then finishes.
	 */
	private void exit() {
        NotifHelper.clearMsgsFromNotif(this, mMaxIdViewed);
        mList.clear();
        mMessage = null;
        mIndex = -1;
		finish();
	}

	@Override
	public void onBackPressed() {
		exit();
	}

	/**
	 * The keyguard is restored here in case focus loss never restored it.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		enableKeyGuard();
	}

	/**
	 * Missing extras get defaults: the time becomes now, and the thread and message ids become -1.
	 * Number, text and pic may be null.
	 */
	public Message fromIntent(Intent intent) {
		String number = intent.getStringExtra(EXTRA_NUMBER);
		String message = intent.getStringExtra(EXTRA_TEXT);
		long date = intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
		long threadId = intent.getLongExtra(EXTRA_THREAD_ID, -1);
		long id = intent.getLongExtra(EXTRA_MSG_ID, -1);
        String pic = intent.getStringExtra(EXTRA_PIC);
		return new Message(number, message, date, threadId, id, pic);
	}

	private class Message {
		String number;
		String text;
		long date;
		long threadId;
        long msgId;
        String pic;

		Message(String number, String text, long date, long threadId, long msgId, String pic) {
			this.number = number;
			this.text = text;
			this.date = date;
			this.threadId = threadId;
			this.msgId = msgId;
			this.pic = pic;
		}

		// Messages are equal when they share the same message id
		@Override
		public boolean equals(Object o) {
			// An argument of another class raises ClassCastException in the cast, which is caught,
			// so equals returns false.
			boolean ret = false;
			try {
				Message msg = (Message) o;
				if (msgId == msg.msgId) {
	                ret = true;
	            }
			} catch (ClassCastException e) {
			}
            return ret;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Analytics tracking covers the span from onStart to onStop.
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
}
