/*
 * Shows the full-screen call screen and relays the user's call actions to the call service, over
 * the lock screen if needed. Each time an intent arrives, initLayout reads the state held by the
 * CallManager singleton, switches the views to match, and refreshes the contact details and photo.
 * Button taps go to the bound ServiceTab when it is connected, or start the service with a command
 * extra otherwise. Lifecycle callbacks start and stop the elapsed-time ticker, switch the call
 * notification on and off, and undo any keyguard change.
 */
package com.norlarel.belreren;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norlarel.belreren.ui.ThemeLoader;
import com.norlarel.belreren.util.CallManager;
import com.norlarel.belreren.util.CallTime;
import com.norlarel.belreren.util.CallTime.OnTickListener;
import com.norlarel.belreren.util.ConStatus;
import com.norlarel.belreren.util.Contact;
import com.norlarel.belreren.util.NotifHelper;
import com.norlarel.belreren.util.Parser;
import com.norlarel.belreren.util.Prefs;
import com.google.analytics.tracking.android.EasyTracker;
import com.belreren.dynavox.phone.R;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class CallActivity extends Activity implements
			OnClickListener, OnTickListener {
	
	/**
	 * Milliseconds between showing "Call ended" or "Missed call" and finishing the activity.
	 */
	private static final long CLOSE_DELAY = 1000L;
	
	private Handler mHandler = new Handler();
	/**
	 * Stays null until onServiceConnected runs, so each action checks mBound and mService before
	 * calling into it.
	 */
	private ServiceTab mService;
	private boolean mBound = false;
	/**
	 * The CallManager state from the last initLayout; setPhoto reads it to skip contact details
	 * while a call is pending.
	 */
	private int mState = 0;
	
	/**
	 * Non-null only while this activity has turned the keyguard off, so enableKeyGuard turns it
	 * back on at most once.
	 */
	private KeyguardManager.KeyguardLock mKL;
	
	
	private ImageView mPhoto;
	private TextView mCallStateLabel;
	private TextView mElapsedTime;
	
    private ImageButton mAnswerButton;
    private ImageButton mEndButton;
    private ImageButton mSilenceButton;
    private ViewGroup mInCallButtons;
    private Drawable mInCallButtonsBg;
    private CompoundButton mMuteButton;
    private CompoundButton mBtButton;
    private CompoundButton mHandsetButton;
    private CompoundButton mSpeakerButton;
    
    
    private TextView mName;
    private TextView mPhoneNumber;
    private TextView mLabel;
    /**
     * The number now on screen; setPhoto reloads the name, label and photo only when the call's
     * number differs from it.
     */
    private String mNumber;
	
	/**
	 * Calls back into onTickForCallTimeElapsed on each tick while onResume has it running.
	 */
	private CallTime mTimer = new CallTime(this);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Binding is asynchronous, so the first taps may come before mService is set; the action
		// methods then start the service with a command instead.
		bindService(new Intent(this, ServiceTab.class), mConnection, Context.BIND_AUTO_CREATE);
        // Window features must be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		
		// Lifting the keyguard is opt-in; without the preference the flags above only show the
		// activity on top of the lock screen.
		SharedPreferences prefs = Prefs.getSharedPreferences(this);
		if(prefs.getBoolean(this.getString(R.string.PREFS_POPUPUNLOCK), false)) {
			disableKeyGuard();
		}
		
        
        setContentView(R.layout.call);
        
        mPhoto = (ImageView) findViewById(R.id.photo);
        mCallStateLabel = (TextView) findViewById(R.id.callStateLabel);
        mElapsedTime = (TextView) findViewById(R.id.elapsedTime);
        
        
		
        mAnswerButton = (ImageButton) findViewById(R.id.answerButton);
        mAnswerButton.setOnClickListener(this);

		mEndButton = (ImageButton) findViewById(R.id.endButton);
        mEndButton.setOnClickListener(this);

		mSilenceButton = (ImageButton) findViewById(R.id.silenceButton);
        mSilenceButton.setOnClickListener(this);
        

        mInCallButtons = (ViewGroup) findViewById(R.id.inCallButtons);
        
        mMuteButton = (CompoundButton) findViewById(R.id.muteButton);
        mMuteButton.setOnClickListener(this);
        
        mBtButton = (CompoundButton) findViewById(R.id.btButton);
        mBtButton.setOnClickListener(this);
        
        mHandsetButton = (CompoundButton) findViewById(R.id.handsetButton);
        mHandsetButton.setOnClickListener(this);
        
        mSpeakerButton = (CompoundButton) findViewById(R.id.speakerButton);
        mSpeakerButton.setOnClickListener(this);
        
        
        mName = (TextView) findViewById(R.id.name);
        mPhoneNumber = (TextView) findViewById(R.id.phoneNumber);
        mLabel = (TextView) findViewById(R.id.label);
        
        // Needs mInCallButtons, so it runs after the views are looked up.
        loadTheme();
        
		// Runs last, once every view field is set, because the layout methods use all of them.
		processIntent(getIntent());
	}
	
	/**
	 * Applies third-party theme backgrounds, keeping the bottom-bar drawable so initActiveCall can
	 * apply it again later.
	 */
	private void loadTheme() {
		
		if(ThemeLoader.sThirdParty) {
			mInCallButtonsBg = ThemeLoader.sInstance
					.getCachedIdDrawableForAttr("callBottomBg", 0);
			if(mInCallButtonsBg != null) {
				mInCallButtons.setBackgroundDrawable(mInCallButtonsBg);
			}
			
			View titleView = findViewById(R.id.call_banner);
			ThemeLoader.sInstance.setViewBackground(titleView,
					"callTitleBg", true);
		}
	}
	
	private void initActiveCall() {
		mElapsedTime.setVisibility(View.VISIBLE);
		
		mInCallButtons.setVisibility(View.VISIBLE);
		// Applies the background cached by loadTheme again each time the in-call bar is shown.
		mInCallButtons.setBackgroundDrawable(mInCallButtonsBg);
		
		mCallStateLabel.setText("");
		mCallStateLabel.setVisibility(View.GONE);
		
		mAnswerButton.setVisibility(View.GONE);
		mSilenceButton.setVisibility(View.GONE);
	}
	
	private void initPendingCall() {
		mElapsedTime.setVisibility(View.GONE);
		
		mInCallButtons.setVisibility(View.GONE);
		
		mCallStateLabel.setVisibility(View.VISIBLE);
		mCallStateLabel.setText("Waiting for response from phone...");
		
		mAnswerButton.setVisibility(View.GONE);
		mSilenceButton.setVisibility(View.GONE);
	}
	
	private void initIncomingCall() {
		mElapsedTime.setVisibility(View.GONE);
		
		mInCallButtons.setVisibility(View.GONE);
		
		mCallStateLabel.setVisibility(View.VISIBLE);
		
		mSilenceButton.setVisibility(View.VISIBLE);
		
		// The answer button only appears with the beta call preference on; without it an incoming
		// call offers only silence and end.
		SharedPreferences prefs = Prefs.getSharedPreferences(this);
		if(prefs.getBoolean(this.getString(R.string.PREFS_CALL_BETA), false)) {
			mAnswerButton.setVisibility(View.VISIBLE);
		} else {
			mAnswerButton.setVisibility(View.GONE);
		}
		
		mCallStateLabel.setText("Incoming call");
	}

	/**
	 * The in-call buttons keep whatever visibility the previous state left them with.
	 */
	private void initEndedCall() {
		mElapsedTime.setVisibility(View.VISIBLE);
		
		mCallStateLabel.setVisibility(View.VISIBLE);
		
		mAnswerButton.setVisibility(View.GONE);
		mSilenceButton.setVisibility(View.GONE);
		
		mCallStateLabel.setText("Call ended");
		
		delayedClose();
	}

	private void initMissedCall() {
		mElapsedTime.setVisibility(View.VISIBLE);
		
		mCallStateLabel.setVisibility(View.VISIBLE);
		
		mAnswerButton.setVisibility(View.GONE);
		mSilenceButton.setVisibility(View.GONE);
		
		mCallStateLabel.setText("Missed call");
		
		delayedClose();
	}
	
	/**
	 * Resets the shared call state right away, but finishes the activity only after CLOSE_DELAY,
	 * so the final label stays readable for a moment.
	 */
	private void delayedClose() {
		CallManager cm = CallManager.getInstance(this);
		cm.reset();
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() { finish(); }
		}, CLOSE_DELAY);
	}
	
	private void setPhoto() {
		
		
		CallManager cm = CallManager.getInstance(this);
		// The state check comes first, so a pending call never reads cm.mCall.
		if(mState == CallManager.STATE_PENDING_DIALING) {
			// Pending call: show no contact details yet
			resetPhoto();
			mName.setText("");
			mLabel.setText("");
			mPhoneNumber.setText("");
		} else if(cm.mCall == null) {
			Log.d("TabletTalk",
					"(Tablet)CallActivity trying to initialize with null call!");
		} else {
			Contact contact = cm.mCall.mContact;
			if(contact == null) {
				// Case 1: contact was null
				Log.d("TabletTalk",
						"(Tablet)CallActivity trying to initialize with null contact!");
				mName.setText("Error: invalid contact");
				mLabel.setText("");
				mPhoneNumber.setText("");
			} else if(!contact.getNumber().equals(mNumber)) {
				mNumber = contact.getNumber();
				mName.setText(contact.getName());
				mPhoneNumber.setText(Contact.formatNumber(contact.getNumber()));
				mLabel.setText(contact.getLabel());
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					// The placeholder shows until the new contact's photo, if any, has loaded.
					resetPhoto();
					BitmapWorkerTask task = new BitmapWorkerTask(mPhoto);
					task.execute(contact.getContactId());
				} else {
					Drawable d = contact.getAvatar(this, null);
					if(d == null) {
						resetPhoto();
					} else {
						mPhoto.setImageDrawable(d);
					}
				}
			}
		}
	}
	
	/**
	 * Loads the contact photo off the UI thread and puts it on the given view once decoded.
	 */
	@TargetApi(14)
	class BitmapWorkerTask extends AsyncTask<Long, Void, Drawable> {
		/**
		 * A weak reference, so a slow load does not keep the view alive after the activity has
		 * gone; onPostExecute then does nothing.
		 */
		private final WeakReference<ImageView> imageViewReference;

		public BitmapWorkerTask(ImageView imageView) {
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected Drawable doInBackground(Long... params) {
			Uri contactUri = ContentUris.withAppendedId(
					ContactsContract.Contacts.CONTENT_URI, params[0]);

			// The true argument asks the contacts provider for the high-resolution photo when
			// there is one.
			InputStream avatarDataStream = ContactsContract.Contacts
					.openContactPhotoInputStream(getContentResolver(),
							contactUri, true);
			BitmapDrawable avatar = null;
			if (avatarDataStream != null) {
				Bitmap b = BitmapFactory.decodeStream(avatarDataStream);
				// A stream that fails to decode gives no drawable, so the placeholder stays.
				avatar = b == null ? null : new BitmapDrawable(getResources(), b);
				try {
					avatarDataStream.close();
				} catch (IOException e) {
				}
			}
			return avatar;
		}

		@Override
		protected void onPostExecute(Drawable drawable) {
			// A null result leaves the placeholder that resetPhoto has already set.
			if (imageViewReference != null && drawable != null) {
				ImageView imageView = imageViewReference.get();
				if (imageView != null) {
					imageView.setImageDrawable(drawable);
				}
			}
		}
	}
	
	/**
	 * Uses the theme's large avatar if the third-party theme has one, otherwise the built-in
	 * contact picture.
	 */
	private void resetPhoto() {
		if(ThemeLoader.sThirdParty) {
			Drawable d= ThemeLoader.sInstance
					.getCachedIdDrawableForAttr("avatarLarge", 0);
			if(d != null) {
				mPhoto.setImageDrawable(d);
				return;
			}
		}
			
		mPhoto.setImageResource(R.drawable.ic_contact_picture_large_holo_dark);
	}
	
	/**
	 * Reads the current state from CallManager and shows the matching layout, then the contact
	 * details and a disconnection warning.
	 */
	private void initLayout() {
		
		CallManager cm = CallManager.getInstance(this);
		
		int state = cm.state;
		// With no call in progress the screen has nothing to show and closes itself.
		if(state == CallManager.STATE_NONE)
			finish();
		else {
			
			// Stored before setPhoto runs, since setPhoto branches on it.
			mState = state;
			switch(state) {
			case CallManager.STATE_RINGING:
				initIncomingCall();
				break;
			case CallManager.STATE_ACTIVE:
			// An outgoing call being dialed uses the same layout as a connected one.
			case CallManager.STATE_DIALING:
				initActiveCall();
				break;
			case CallManager.STATE_MISSED:
				initMissedCall();
				break;
			case CallManager.STATE_ENDED:
				initEndedCall();
				break;
			case CallManager.STATE_PENDING_DIALING:
				initPendingCall();
				break;
			}
			
			setPhoto();
			
			// The warning is added after the state text; for an active call it brings back the
			// label that initActiveCall hid, showing only this line.
			if(ConStatus.getState() != ConStatus.STATE_CONNECTED) {
				mCallStateLabel.setVisibility(View.VISIBLE);
				mCallStateLabel.append("\nWarning: disconnected.");
			}
		}
	}
	
	/**
	 * The button's checked state has already flipped by the time its click listener runs, so
	 * checked is the state the user asked for.
	 */
	private void toggleBt() {
		boolean checked = mBtButton.isChecked();
		// The odd value goes out when the button is now checked and the even one when unchecked;
		// the same pattern holds for each audio toggle below.
		int flags = checked ? 3 : 2;
		if(sendAudioChange(flags))
			// BT follows its button; the handset takes over
			// when BT is turned off
			setAudioButtons(checked, false, !checked);
		else
			// Call change went wrong, so revert to whether button was previously checked
			mBtButton.setChecked(!checked);
	}
	
	private void toggleSpeaker() {
		boolean checked = mSpeakerButton.isChecked();
		int flags = checked ? 5 : 4;
		// On success the speaker follows its button, BT goes off, and the handset takes over when
		// the speaker is turned off.
		if(sendAudioChange(flags))
			setAudioButtons(false, checked, !checked);
		else
			mSpeakerButton.setChecked(!checked);
	}
	
	private void toggleHandset() {
		boolean checked = mHandsetButton.isChecked();
		int flags = checked ? 9 : 8;
		// Turning the handset on clears BT and speaker; turning it off leaves all three unchecked.
		if(sendAudioChange(flags))
			setAudioButtons(false, false, checked);
		else
			mHandsetButton.setChecked(!checked);
	}
	
	/**
	 * On success the button keeps its new state; on failure it is set back to the old one.
	 */
	private void toggleMute() {
		boolean checked = mMuteButton.isChecked();
		int flags = checked ? 17 : 16;
		if(sendAudioChange(flags))
			mMuteButton.setChecked(checked);
		else
			mMuteButton.setChecked(!checked);
	}
	
	private void setAudioButtons(boolean bt, boolean speaker, boolean handset) {
		
		mBtButton.setChecked(bt);
		mSpeakerButton.setChecked(speaker);
		mHandsetButton.setChecked(handset);
	}
	
	/**
	 * Returns true only when the service is bound, reports a connected state, and the send did not
	 * throw; callers use false to undo the button change.
	 */
	private boolean sendAudioChange(int flags) {
		boolean success = false;
		if(mBound && mService != null &&
				mService.getState() == ConStatus.STATE_CONNECTED) {
			try {
				String command = Parser.sendCallAudio(flags);
				mService.send(command);
				success = true;
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		return success;
	}
	
	/**
	 * Sends each tap to its action by view id; ids with no match are ignored.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.answerButton)
			answer();
		else if(id == R.id.endButton)
			endPressed();
		else if(id == R.id.silenceButton)
			silence();
		else if(id == R.id.btButton)
			toggleBt();
		else if(id == R.id.speakerButton)
			toggleSpeaker();
		else if(id == R.id.handsetButton)
			toggleHandset();
		else if(id == R.id.muteButton)
			toggleMute();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		processIntent(intent);
	}
	
	private void processIntent(Intent intent) {
		// The layout is rebuilt before the audio buttons are set, so the flags from the intent are
		// what stay on screen.
		initLayout();
		int audioFlags = intent.getIntExtra("audioFlags", 0x00);
		// Bit 1 is tested first, so audioFlags 3 selects BT and not the speaker; 0 or other bits
		// leave the buttons as they were.
		if((audioFlags & 1) == 1) {
			mBtButton.setChecked(true);
			mSpeakerButton.setChecked(false);
		} else if((audioFlags & 2) == 2) {
			mBtButton.setChecked(false);
			mSpeakerButton.setChecked(true);
		}
	}
	
	/**
	 * Each of answer, endPressed and silence clears the incoming-call notification once the
	 * command has gone to the service.
	 */
	private void answer() {
		if(mBound && mService != null) {
			mService.answerCall();
		} else {
			Intent intent = new Intent(this, ServiceTab.class);
			intent.putExtra("onStartCmd", BluetoothService.CMD_ANSWER_CALL);
			startService(intent);
		}
		
		clearNotif();
	}
	

	
	/**
	 * When disconnected, back does not just leave: it tears down the call state locally, as
	 * endPressed does, before closing.
	 */
	@Override
	public void onBackPressed() {
		if(ConStatus.getState() != ConStatus.STATE_CONNECTED) {
			Toast.makeText(
					this, "(!) Warning: disconnected.", Toast.LENGTH_SHORT).show();
			CallManager cm = CallManager.getInstance(this);
			clearNotif();
			cm.toggleMute(false);
			delayedClose();
		} else
			super.onBackPressed();
	}
	
	
	
	private void endPressed() {
		// No command can reach the phone while disconnected, so the call is unmuted and closed on
		// this side only.
		if(ConStatus.getState() != ConStatus.STATE_CONNECTED) {
			Toast.makeText(this, "(!) Warning: disconnected. Cannot end call.", Toast.LENGTH_SHORT).show();
			CallManager cm = CallManager.getInstance(this);
			clearNotif();
			cm.toggleMute(false);
			delayedClose();
		} else {
			if(mBound && mService != null) {
				mService.endCall();
			} else {
				Intent intent = new Intent(this, ServiceTab.class);
				intent.putExtra("onStartCmd", BluetoothService.CMD_END_CALL);
				startService(intent);
			}
			clearNotif();
		}
	}
	
	private void silence() {
		if(mBound && mService != null) {
			mService.muteCall();
		} else {
			Intent intent = new Intent(this, ServiceTab.class);
			intent.putExtra("onStartCmd", BluetoothService.CMD_MUTE_CALL);
			startService(intent);
		}
		
		clearNotif();
	}
	
	/**
	 * Keeps mService and mBound in step with the binding made in onCreate.
	 */
	protected ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			BluetoothService.BinderLocal binder = (BluetoothService.BinderLocal) service;
			mService = (ServiceTab) binder.getService();
			mBound = true;
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mBound = false;
			mService = null;
		}
	};
	
	/**
	 * On losing focus, except in the Kindle build, asks for the keyguard to be dismissed securely
	 * and then turns back on any lock that disableKeyGuard turned off.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus)  {
		if(!hasFocus && 
				!AppStoreType.KINDLE.equals(AppStoreType.getAppStoreType())) {
			KeyguardManager km = (KeyguardManager)
					getSystemService(Context.KEYGUARD_SERVICE);
			if(km.inKeyguardRestrictedInputMode())
				km.exitKeyguardSecurely(
						new KeyguardManager.OnKeyguardExitResult() {

					@Override
					public void onKeyguardExitResult(boolean success) {
						enableKeyGuard();
					}
					
				});
		}
	}
	
	private void disableKeyGuard() {
		KeyguardManager km = (KeyguardManager)
				getSystemService(Context.KEYGUARD_SERVICE);
		
		// Only acts while the keyguard is actually up; otherwise mKL is cleared, so enableKeyGuard
		// does nothing.
		if(km.inKeyguardRestrictedInputMode()) {
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
			mKL = km.newKeyguardLock("TabletTalk");
			mKL.disableKeyguard();
		} else
			mKL = null;
	}
	
	private void enableKeyGuard() {
		if(mKL != null) {
    		mKL.reenableKeyguard();
    		mKL = null;
    	}
	}
	
	/**
	 * Cancels only the incoming-call notification, by its id from NotifHelper.
	 */
	private void clearNotif() {
		NotificationManager nm = (NotificationManager)
				getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(NotifHelper.NOTIF_CALL_INCOMING);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		CallManager cm = CallManager.getInstance(this);
		// Do not show notification while activity is open
		cm.showNotif(false);
		
		// The ticker starts only when there is a call; it starts from a reset count and is stopped
		// again in onPause, onStop and onDestroy.
		if(cm.mCall != null) {
			mTimer.setActiveCallMode(cm.mCall);
			mTimer.reset();
			mTimer.periodicUpdateTimer();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mTimer.cancelTimer();
		
		CallManager cm = CallManager.getInstance(this);
		// Show notification when activity not open
		cm.showNotif(true);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		mTimer.cancelTimer();
		
		CallManager cm = CallManager.getInstance(this);
		// Show notification when activity not open
		cm.showNotif(true);
		
		EasyTracker.getInstance().activityStop(this);
	}
	
	/**
	 * Unbinds the connection made in onCreate and turns the keyguard back on if this activity
	 * turned it off.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindService(mConnection);
		mTimer.cancelTimer();
		
		CallManager cm = CallManager.getInstance(this);
		// Show notification when activity not open
		cm.showNotif(true);
		enableKeyGuard();
	}

	/**
	 * DateUtils.formatElapsedTime reads its argument as seconds, so 125 shows as "02:05".
	 */
	@Override
	public void onTickForCallTimeElapsed(long timeElapsed) {
		mElapsedTime.setText(DateUtils.formatElapsedTime(timeElapsed));
	}
	
	/**
     * Start the Easy tracker after the activity becomes visible
     */
    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
    }
}
