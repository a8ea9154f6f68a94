/*
 * Connection service of type Settings.TYPE_TAB that links to the phone over Bluetooth or Wifi and
 * exchanges Parser-built text with it. Outgoing SMS and MMS are posted to mHandler as Runnables.
 * Each one stores or reads its row through mDbHelper, then passes the built string to send with
 * the row id. Incoming messages decoded from the link arrive in readMessage, which turns them into
 * toasts, notifications, call screens and client updates. A MESSAGE_VER reply either drops the
 * link or triggers handShake. The end of a sync starts a battery poll that reschedules itself
 * while the state stays connected.
 */
package com.norlarel.belreren;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Message;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.norlarel.belreren.data.ContentType;
import com.norlarel.belreren.util.CallManager;
import com.norlarel.belreren.util.Contact;
import com.norlarel.belreren.util.Conversation;
import com.norlarel.belreren.util.DbHelper;
import com.norlarel.belreren.util.NotifHelper;
import com.norlarel.belreren.util.Parser;
import com.norlarel.belreren.util.Prefs;
import com.norlarel.belreren.util.Version;
import com.belreren.dynavox.phone.R;

import java.io.IOException;
import java.util.ArrayList;

public class ServiceTab extends BluetoothService {

	@Override
	protected void connectBt(String address) {
		mBluetooth.setAddress(address);
		mBluetooth.connect(address);
	}
	
	@Override
	protected void connectWifi(String address) {
		lockWifi(true);
		lockScreen(true);
		mWifi.setAddress(address);
		mWifi.connect(address);
	}
	
	/**
	 * Applies the address to the Wifi configuration, then drops the stored Wifi address and name
	 * and keeps the address only as the last one used. commit writes synchronously, so the change
	 * is stored when this returns.
	 */
	@Override
	protected void updateWifiConfig(String address) {
		WifiHelper.updateWifiConfigTab(this, address);
		SharedPreferences.Editor editor = Prefs.getSharedPreferences(this).edit();
		editor
			.remove(getString(R.string.PREFS_ADDRESSWIFI))
			.remove(getString(R.string.PREFS_ADDRESSNAMEWIFI))
			.putString(getString(R.string.PREFS_LASTADDRESSWIFI), address)
			.commit();
	}
	
	/**
	 * Takes a partial lock after the base reconnect, then reconnects the active transport to the
	 * address it last held. When mCon matches neither transport, or that helper is null, nothing
	 * is reconnected here.
	 */
	@Override
	protected void reconnect() {
		super.reconnect();
		lockPartial(true);
		if (mCon == Settings.CON_WIFI && mWifi != null) {
				mWifi.connect(mWifi.mAddress);
		} else if (mCon == Settings.CON_BT && mBluetooth != null) {
				mBluetooth.connect(mBluetooth.mAddress);
		}
	}
	
	@Override
	public void sendSMS(long threadId, String[] numbers, String message) {
		mHandler.post(new SmsSender(threadId, numbers, message));
	}
	
	/**
	 * Runs on mHandler's thread. For each recipient it stores the text in the thread through
	 * mDbHelper, then sends Parser output tagged with the new row id. When not connected it shows
	 * a toast and stores different type and status values, but it still builds and sends each
	 * message.
	 */
	public class SmsSender implements Runnable {
		long mThreadId;
		String[] mNumbers;
		String mMessage;
		SmsSender(long threadId, String[] numbers, String message) {
			mThreadId = threadId;
			mNumbers = numbers;
			mMessage = message;
		}
		public void run() {
			int status, type;
			if (getState() == ConHelper.STATE_CONNECTED) {
				status = 1;
				type = 6;
			} else {
				Toast.makeText(ServiceTab.this, "Error: not linked with phone", Toast.LENGTH_SHORT).show();
				status = 3;
				type = 4;
			}			
			// Both settings default to false, so by default the whole text goes out as a single
			// part.
			boolean deliveryReport = Prefs.getSharedPreferences(ServiceTab.this).getBoolean(getString(R.string.PREFS_SMS_DELIVERY), false);
			boolean ifSplit = Prefs.getSharedPreferences(ServiceTab.this).getBoolean(getString(R.string.PREFS_SMS_SPLIT), false);
			
			ArrayList<String> splitMessages;
			// SmsManager.divideMessage cuts the text into parts that each fit one SMS; each part
			// is stored below as its own row.
			if (ifSplit) {
				SmsManager smsManager = SmsManager.getDefault();
				splitMessages = smsManager.divideMessage(mMessage);
			} else {
				splitMessages = new ArrayList<String>(1);
				splitMessages.add(mMessage);
			}
			for (String number : mNumbers) {
				// Split path: every part gets its own row and id, and the parts' Parser strings
				// are joined into one buffer. The buffer goes out in a single send call tagged
				// with the last part's id. A part whose build throws is reported failed by its own
				// id and left out of the buffer. If every part fails, or there are no parts,
				// nothing is sent.
				if (ifSplit) {
					long msg_id = -1;
					StringBuilder sb = new StringBuilder();
					for (String message : splitMessages) {
						msg_id = mDbHelper.addToThread(mThreadId, number, message, System.currentTimeMillis(), type, status, false);
						// Build the outgoing message
						try {
							String msg = Parser.sendSmsToSend(number, message, msg_id, deliveryReport, null, null);
							sb.append(msg);
						} catch (Exception e) {
							e.printStackTrace();
							mHandler.obtainMessage(ConHelper.MESSAGE_FAILED, (int) msg_id, 0, null).sendToTarget();
						}
					}
					if (sb.length() > 0) {
						send(sb.toString(), msg_id);
					}
				} else {
					// Unsplit path: one row and one send per number. A failed build marks that row
					// failed through MESSAGE_FAILED, with the id in arg1.
					long msg_id = mDbHelper.addToThread(mThreadId, number, mMessage, System.currentTimeMillis(), type, status, false);
					// Build the outgoing message
					try {
						String msg = Parser.sendSmsToSend(number, mMessage, msg_id, deliveryReport, null, null);
						send(msg, msg_id);
					} catch (Exception e) {
						e.printStackTrace();
						mHandler.obtainMessage(ConHelper.MESSAGE_FAILED, (int) msg_id, 0, null).sendToTarget();
					}
				}
			}
		}
	}
	
	@Override
	public void sendMms(long msgId) {
		mHandler.post(new MmsSender(msgId));
	}
	
	/**
	 * Sends an already-stored message by id. It reads the number, text and content type ("ct")
	 * from the row, and for non-text types attaches the stored data Base64-encoded. The cursor is
	 * closed in finally after the send or failure. When not connected, the row is marked failed in
	 * the database instead of through a MESSAGE_FAILED message.
	 */
	public class MmsSender implements Runnable {
		long mMsgId;
		
		MmsSender(long msgId) {
			mMsgId = msgId;
		}
		
		public void run() {
			if (getState() == ConHelper.STATE_CONNECTED) {
				Cursor c = mDbHelper.getMsg(mMsgId);
				String contentType = c.getString(c.getColumnIndex("ct"));
				try {
					String base64data = null;
					if (!ContentType.isTextType(contentType)) {
						byte[] data = mDbHelper.getAttachmentData(mMsgId);
						base64data = Base64.encodeToString(data, Base64.DEFAULT);
					}
					String msg = Parser.sendSmsToSend(c.getString(c.getColumnIndex("number")),
							c.getString(c.getColumnIndex("text")), mMsgId, false, base64data, contentType);
					send(msg, mMsgId);
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.obtainMessage(ConHelper.MESSAGE_FAILED, (int) mMsgId, 0, null).sendToTarget();
				} finally {
					c.close();
				}
			} else {
				Toast.makeText(ServiceTab.this, "Error: not linked with phone", Toast.LENGTH_SHORT).show();
				mDbHelper.setFailed(mMsgId);
			}
		}
	}

	/**
	 * Each call-control method sends a single Parser command. A build failure is only printed, and
	 * no failure message reaches the client.
	 */
	@Override
	protected void answerCall() {
		try {
			String msg = Parser.sendAnswerCall();
	    	send(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void endCall() {
		try {
			String msg = Parser.sendEndCall();
	    	send(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void muteCall() {
		try {
			String msg = Parser.sendMuteCall();
	    	send(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void dialCall(String number) {
		try {
			String msg = Parser.sendDialCall(number);
	    	send(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Dispatches messages decoded from the link: what selects the case, and arg1, arg2 and obj
	 * carry case-specific values. Any what not listed here is ignored.
	 */
	@Override
	protected void readMessage(Message msg) {
		StringBuilder sb;
		switch (msg.what) {
		// arg2 is the message row id used to look up the recipient, and arg1 picks the text: 0
		// received, 3 not sent, 64 delivery failed. Any other arg1 adds no prefix, so the toast
		// shows only the contact.
		case ConHelper.MESSAGE_STATUS:
			sb = new StringBuilder();
			Contact c = Contact.get(mDbHelper.getMsgNumber(msg.arg2), false);
			switch (msg.arg1) {
			case 0:
				sb.append("Message received by ");
				break;
			case 3:
				sb.append("Error: message not sent to ");
				break;
			case 64:
				sb.append("Message delivery failed to ");
				break;
			}
			sb.append(c.getNameAndNumber());
			showToast(sb.toString());
			break;
		case ConHelper.MESSAGE_VER:
	    	int ver = msg.arg1;
	    	// An arg2 of -1 marks a rejected password, and the link is dropped without a
	    	// handshake. Otherwise an incompatible version only warns and the handshake goes on.
	    	// In both cases a visible activity receives the raw version message.
	    	if (msg.arg2 == -1) {
	    		// disconnect and don't inform activity, unless it's visible in which case we inform it to show a dialog
	    		if (!mActivityVisible) {
	    			mUiHandler.post(new ShowToast("Error: tried to connect with incorrect password. "
	    					+ "Please make sure both devices have the same password. "
	    					+ "You can view or edit the password in Wifi Settings."));
	    		}
	    		disconnect();
	    	} else {
	    		if (!Version.isCompatible(ver)) {
	    			showToast("Warning: different versions of Tablet Talk detected.");
	    		}
	    		// Valid password, so continue handshake
	    		handShake();
	    	}
	    	if (mActivityVisible)
	    		informClient(ConHelper.MESSAGE_VER, msg.arg1, msg.arg2, null);
			break;
		// Ending a sync refreshes DbHelper observers and starts the battery poll if still
		// connected. It then falls through, so the client gets the sync-end message just as it
		// gets sync-start.
		case ConHelper.MESSAGE_SYNC_END:
			DbHelper.notify(this);
			if (getState() == ConHelper.STATE_CONNECTED)
				// Start the periodic battery status checks
				mHandler.obtainMessage(ConHelper.MESSAGE_UPDATE_BATTERY).sendToTarget();
			// fall through
		case ConHelper.MESSAGE_SYNC_START:
			informClient(msg.what, msg.arg1, msg.arg2, msg.obj);
			break;
		case ConHelper.MESSAGE_SMS_RECEIVE:
			Parser.Message sms = (Parser.Message) msg.obj;
			// Only received SMS and MMS raise a notification, but every type, sent ones included,
			// refreshes the thread's observers.
			if (sms.type == DbHelper.TYPE_RECEIVED || sms.type == DbHelper.TYPE_MMS_RECEIVED)
				notifyNewSms(sms.number, sms.text, sms.date, sms.thread_id, sms.msg_id, sms.ImgFilename);
			DbHelper.notify(this, sms.thread_id);
			break;
		case ConHelper.MESSAGE_CALL_STATE:
			// Only handle incoming calls if enabled in settings
			if (Prefs.getSharedPreferences(this).getBoolean(getString(R.string.PREFS_CALL_IN), true)) {
				// State 5 goes to the dialing handler with the number in obj, and ringing raises
				// the incoming-call notification. Any other state goes to onCallStateChange with
				// arg2 as audio flags.
				int state = msg.arg1;
				if (state == 5)
					onDialingCall((String) msg.obj);
				else if (state == TelephonyManager.CALL_STATE_RINGING)
					NotifHelper.incomingCall(this, (String) msg.obj);
				else
					onCallStateChange(state, msg.arg2);
			}
			break;
		case ConHelper.MESSAGE_SYNC_PROGRESS:
			informClient(msg.what, msg.arg1, msg.arg2, msg.obj);
			break;
		case ConHelper.MESSAGE_SERVICE_CMD:
			if (msg.arg1 == ConHelper.MESSAGE_MMS_APN_ERROR) {
				NotifHelper.showApnError(this);
			} else if (msg.arg1 == ConHelper.MESSAGE_UPDATE_BATTERY) {
				// obj is a decimal string packing the status above the low byte and the level in
				// the low byte. For example, "592" is 0x250, giving status 2 and level 80. The
				// notification is refreshed only while connected.
				int data = Integer.parseInt((String)msg.obj);
				mBatteryStatus = data>>8;
				mBatteryLevel = data&0xff;
				Log.d("TabletTalk", "status: " + mBatteryStatus + ", level: " + mBatteryLevel);
				if (getState() == ConHelper.STATE_CONNECTED)
					showNotification(getState());
			}
			break;
		// Asks the phone for battery data and reschedules itself. If the state is not connected
		// when it fires, the chain stops until a later sync end posts it again.
		case ConHelper.MESSAGE_UPDATE_BATTERY:
			if (getState() == ConHelper.STATE_CONNECTED) {
				sendServiceCmd(ConHelper.MESSAGE_UPDATE_BATTERY, null);
				// Check every 15 minutes
				Message m = mHandler.obtainMessage(ConHelper.MESSAGE_UPDATE_BATTERY);
				mHandler.sendMessageDelayed(m, BATTERY_UPDATE_POLL_PERIOD);
			}
			break;
		}
	}
	
	/**
	 * Opens the call screen only when CallManager accepts the outgoing number. The screen starts
	 * in a new task and clears activities above an existing instance.
	 */
	private void onDialingCall(String number) {
		CallManager cm = CallManager.getInstance(this);
		if (cm.outgoingCall(number)) {
			Intent intent = new Intent(this, CallActivity.class);
			intent
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}
	
	/**
	 * Opens the call screen only when CallManager.stateChange returns true. audioFlags are added
	 * only for off-hook or state 5.
	 */
	private void onCallStateChange(int state, int audioFlags) {
		CallManager cm = CallManager.getInstance(this);
		if (cm.stateChange(this, state, null)) {
			Intent intent = new Intent(this, CallActivity.class);
			intent
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			if (state == TelephonyManager.CALL_STATE_OFFHOOK  || state == 5)
				intent.putExtra("audioFlags", audioFlags);
			startActivity(intent);
		}
	}

	private void notifyNewSms(String number, String text, long date, long threadId, long msgId,
			String picFilename) {
		// The final flag is true only when neither this service's activity nor the conversation
		// screen is visible.
		NotifHelper.newMessage(this, number, text, date, threadId, msgId, picFilename, !mActivityVisible && !ConvoActivity.sVisible);
	}

	@Override
	public int getType() {
		return Settings.TYPE_TAB;
	}

	@Override
	protected void onConnect() {}
	
	// Perform handshake to determine compatibility
	void handShake() {
		// don't start a handshake until we've loaded the threads
		if (!Conversation.loadingThreads()) {
			// Version, challenge and signature come first and the sync request follows, all joined
			// into one send. The signature is computed from the challenge and the connection
			// password, which falls back to def_pw when none is stored. With auto sync off, the
			// request carries -100 in place of the sync range.
			StringBuilder sb = new StringBuilder();
			try {
				int ver = Version.getVersionCode(this);
				String password = Prefs.getSharedPreferences(this).getString(getString(R.string.PREFS_CON_PW), getString(R.string.def_pw));
				String challenge = ConHelper.generateChallenge();
				String signature = ConHelper.getSignature(challenge, password);
				String version = Parser.sendVersion(ver, challenge, signature, true);
				sb.append(version);
				// Generate SyncRequest
				// Use the sync range only if auto sync is enabled
				int range_days;
				if (!Prefs.getSharedPreferences(this).getBoolean(getString(R.string.PREFS_SYNC_AUTO), true))
					range_days = -100;
				else
					range_days = Prefs.getPreferences(this).getSyncRange();
				String reqSync = Parser.sendSyncRequest(false, range_days);
				sb.append(reqSync);
				send(sb.toString());
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			// try again in a quarter of a second
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Retries every 250 ms, with no limit, until the threads finish loading; each
					// retry re-reads the settings.
					handShake();
				}}, 250);
		}
	}
	
	/**
	 * Unlike handShake, a full request (all true) always uses the configured range, and only a
	 * partial request with auto sync off sends -100. While threads are loading it retries every
	 * 250 ms.
	 */
	protected void requestSync(final boolean all) {
		// don't handle the request until we've loaded the threads
		if (!Conversation.loadingThreads()) {
			int range_days;
			// use the sync range if the request is full or auto sync is enabled
			if (all || ((Prefs.getSharedPreferences(this).getBoolean(getString(R.string.PREFS_SYNC_AUTO), true))))
				range_days = Prefs.getPreferences(this).getSyncRange();
			else
				range_days = -100;
			String reqSync = Parser.sendSyncRequest(all, range_days);
			send(reqSync);
		} else {
			// try again in a quarter of a second
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					requestSync(all);
				}}, 250);
		}
	}
}
