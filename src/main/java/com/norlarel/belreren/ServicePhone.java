/*
 * Runs on the phone side of a link to a tablet. It relays call state, incoming and sent SMS and
 * MMS, battery level and message history over the connection inherited from BluetoothService, and
 * carries out call, audio and messaging commands received from the tablet. Commands and system
 * events arrive as handler Messages and are dispatched in readMessage. Live data is built as XML
 * by Parser and sent only while the state is STATE_CONNECTED and no sync is running. History sync
 * runs on a worker thread, sets mSyncing while it runs and records the highest synced SMS id in
 * preferences so the next incremental sync resumes after it.
 */
package com.norlarel.belreren;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.os.BatteryManager;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import com.android.internal.telephony.ITelephony;
import com.norlarel.belreren.data.Telephony;
import com.norlarel.belreren.event.SmsMmsProcessor;
import com.norlarel.belreren.event.TransactionBundle;
import com.norlarel.belreren.util.DbHelper;
import com.norlarel.belreren.util.MmsMessageSender;
import com.norlarel.belreren.util.Parser;
import com.norlarel.belreren.util.Prefs;
import com.norlarel.belreren.util.SmsSingleRecipientSender;
import com.norlarel.belreren.util.Version;
import com.belreren.dynavox.phone.R;

import java.lang.reflect.Method;

public class ServicePhone extends BluetoothService implements SmsMmsProcessor.SmsMmsService {

	private AudioManager mAudioManager;
	/**
	 * Set when the fallback in muteCall muted the ring stream, so the listener unmutes it once
	 * ringing ends.
	 */
	private boolean mMuteRinger = false;
	/**
	 * Set while toggleMute has the notification stream muted, so the next call restores it.
	 */
	private boolean mMuteNotif = false;
	/**
	 * True after a sync finished or was skipped; getLastSyncedSmsId then stores an SMS id at
	 * disconnect and clears it.
	 */
	private boolean mDoneSync = false;
	private SmsMmsProcessor mSmsProcessor;
    /**
     * Also holds mCallState, the last state reported to the tablet, which onConnect resends.
     */
    private MyPhoneStateListener mPhoneStateListener;
    
	/**
	 * Estimated XML characters per message; it sizes sync buffers and is the headroom left before
	 * a buffer is flushed.
	 */
	private static final int XML_SMS_SIZE = 200;
	/**
	 * Below this many messages the sync buffer is the count times XML_SMS_SIZE; from this count on
	 * a fixed 80000 is used.
	 */
	private static final int MAX_SYNC_NUM = 40;
	/**
	 * Selects provider rows of type 1 or 2 with an id above the one appended by callers,
	 * optionally followed by a date bound, so it must stay the start of a valid clause.
	 */
	private static final String SYNC_WHERE = "(type = 1 OR type = 2) AND _id > ";
    private static final String[] SMS_SYNC_PROJECTION_BY_THREAD = { "_id", "address",
        "body", "date", "type", "thread_id" };
	/**
	 * PHONE_NUMBERS_EQUAL matches the stored address even when its format differs from the number
	 * the tablet sent.
	 */
	private static final String MARK_READ_SELECTION = "read = 0 AND PHONE_NUMBERS_EQUAL(address,?)";

	@Override
	public void onCreate() {
		super.onCreate();
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The processor reports sent and received messages back through the SmsMmsService
        // callbacks implemented below.
        mSmsProcessor = new SmsMmsProcessor(this, mHandler, this);
        mSmsProcessor.register();
        initReceivers();
    }

	private void initReceivers() {

		IntentFilter filter = new IntentFilter(Intent.ACTION_NEW_OUTGOING_CALL);
		filter.setPriority(0);
		registerReceiver(mReceiverOutgoingCall, filter);
		
		TelephonyManager tmgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// Seeded with the current call state so the first transition is judged against the real
		// state, e.g. hanging up a call already off-hook yields callState(4).
		mPhoneStateListener = new MyPhoneStateListener(tmgr.getCallState());
		tmgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		
		filter = new IntentFilter(Intent.ACTION_BATTERY_LOW);
		filter.addAction(Intent.ACTION_BATTERY_OKAY);
		filter.addAction(Intent.ACTION_POWER_CONNECTED);
		filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
		registerReceiver(mReceiverBattery, filter);
	}

    @Override
	protected void updateWifiConfig(String address) {
		// Remembers the phone's IP for the current Wi-Fi network under its network id, e.g.
		// network 3 is stored under key "3"; an id of -1 means not associated, so nothing is
		// stored.
		WifiInfo info = WifiHelper.getWifiInfo(this);
		
		if( info != null ) {
			int netId = info.getNetworkId();
			if( netId != -1 ) {
				int ip = info.getIpAddress();
				
				SharedPreferences savedIpPrefs = getSharedPreferences("wifi_config", 0);
				SharedPreferences.Editor editor = savedIpPrefs.edit();
				editor.putString(Integer.toString(netId), Integer.toString(ip));
				editor.commit();
			}
		}
		// Clears the saved wifi address and name, and records the address passed in as the last
		// one used.
		SharedPreferences.Editor editor = Prefs.getSharedPreferences(this).edit();
		editor.remove(getString(R.string.PREFS_ADDRESSWIFI))
				.remove(getString(R.string.PREFS_ADDRESSNAMEWIFI))
				.putString(getString(R.string.PREFS_LASTADDRESSWIFI), address).commit();
	}
    
	@Override
	protected void connectBt(String address) {
		mBluetooth.start();
	}

    @Override
	protected void connectWifi(String address) {
        lockWifi(true);
        lockScreen(true);
		mWifi.start();
	}

    /**
     * Restarts the connection that was last in use:
     * wifi if the connection type is wifi, otherwise bluetooth.
     */
    @Override
	protected void reconnect() {
    	super.reconnect();
    	
        // A partial lock is taken before restarting; if the transport for the current type is
        // null, nothing is restarted.
        lockPartial(true);
		if (mCon == Settings.CON_WIFI && mWifi != null) {
			mWifi.start();
		} else if (mCon == Settings.CON_BT && mBluetooth != null) {
			mBluetooth.start();
		}
	}

    /**
     * Sends the current call state, battery status and version to the tablet
     */
    @Override
    protected void onConnect() {
        // updateBatteryStatus sends nothing unless isReady holds.
        callState(mPhoneStateListener.mCallState);
        updateBatteryStatus();
        sendVersion();
    }
    
    /**
     * Stores the last synced sms id during a disconnect
     */
    @Override
	protected void onConnectionLost() {
    	// Saves the sync position before the superclass handles the loss.
    	getLastSyncedSmsId();
    	super.onConnectionLost();
	}
    
	private void getLastSyncedSmsId() {
		// save the last id synced if previously synced
		if (mDoneSync) {
			// The id comes from SmsMmsProcessor.getLastSmsId, not from the sync loop; clearing
			// mDoneSync stops later disconnect paths from storing it again until another sync
			// completes.
			long lastId = SmsMmsProcessor.getLastSmsId(this);
			
			Prefs.getPreferences(this).setLastSync(lastId);
			
			mDoneSync = false;
		}
	}

	private void forwardReceivedSms(final Intent intent) {
		// Multipart messages arrive as several PDUs; the sender comes from the first, which must
		// be non-null, and the bodies of all non-null parts are joined in order.
		SmsMessage[] msgs = Telephony.Sms.Intents.getMessagesFromIntent(intent);
		
		SmsMessage sms = msgs[0];
		String numberSrc = sms.getOriginatingAddress();
		// The timestamp is the time of forwarding, not one read from the PDU.
		long date = System.currentTimeMillis();
		String body;
		int pduCount = msgs.length;
		if( pduCount != 1 ) {
		    final StringBuilder b = new StringBuilder();

		    for (int i = 0; i < pduCount; i++) {
		        sms = msgs[i];
		        if (sms != null) {
		            b.append(sms.getMessageBody());
		        }
		    }
		    body = b.toString();
		} else {
		    body = sms.getMessageBody();
		}
		
		// Uses the same type 2 and status 0 as syncReceivedSms, so received messages from either
		// path look alike to the tablet.
		syncSms(numberSrc, body, date, 2, 0);
	}

	@Override
	public void syncReceivedSms(String number, String body, long date) {
		syncSms(number, body, date, 2, 0);
	}

	@Override
	public void syncSentSms(String number, String body, long date) {
		// Sent messages use type 1 with status 2.
		syncSms(number, body, date, 1, 2);
	}

	@Override
	public void syncReceivedMms(String from, String to, String text, long date, String base64data,
			String contentType) {
		// MMS is not logged; it is forwarded only when connected, not syncing and with a known
		// sender, and a Parser failure is printed and dropped.
		if ( getState() == ConHelper.STATE_CONNECTED && !isSyncing() && from != null ) {
			try {
				if( !isSyncing() ) {
					String xml = Parser.sendMms(from, to, text, date, 5, base64data, contentType);
					send(xml);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Every SMS is logged and sent only when connected and not syncing. The client is informed in
	 * every case.
	 */
	private void syncSms(String number, String body, long date, int type, int status) {
		// If connected, then send the message
		if (getState() == ConHelper.STATE_CONNECTED && !isSyncing()) {
			
			// The log row and the send both happen only in this branch, so messages arriving while
			// disconnected or syncing are neither logged nor sent here.
			mDbHelper.insertSyncLog(number, body, date, type, status);

			try {
				String xml = Parser.sendSms(number, body, date, type);
				send(xml);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Runs in every case, even when nothing was sent.
		informClient(ConHelper.MESSAGE_RECEIVED);
	}

	@Override
	public synchronized boolean isReady() {
		// Synchronized so the check reads mSyncing under the same lock the sync thread uses to
		// change it.
		return getState() == ConHelper.STATE_CONNECTED && !isSyncing();
	}

	/**
	 * Handles the Intent that started this service.
	 */
	@Override
	protected void processStartCommand(int connectionCmd, Intent intent) {
		final String action = intent.getAction();

		// Incoming SMS intents are posted to the handler so they are parsed in readMessage on the
		// handler's thread, in order with other commands.
		if ("android.provider.Telephony.SMS_RECEIVED".equals(action)) {
	    	mHandler.obtainMessage(ConHelper.MESSAGE_SMS_RECEIVE_PHONE, intent).sendToTarget();
			
		} else {
			super.processStartCommand(connectionCmd, intent);
		}
	}

	@Override
	protected void readMessage(Message msg) {
		switch (msg.what) {
		case ConHelper.MESSAGE_STATE_CHANGE:
			switch (msg.arg1) {
			case ConHelper.STATE_NONE:
				// A drop to STATE_NONE saves the sync position like the other disconnect paths.
				getLastSyncedSmsId();
				break;
			}
			break;
		case ConHelper.MESSAGE_STATUS:
			Intent intent = ((Intent) msg.obj);
			int status;
			// Delivery reports take their status from the PDU; completed MMS transactions map arg1
			// 1 to 2 and other values to 3; any other action maps arg1 -1 to 2 and anything else
			// to 3.
			if( intent.getAction().equals("com.norlarel.belreren.event.MESSAGE_DELIVERED") )
				status = readDeliveryIntent(intent);
			else if( intent.getAction().equals("com.norlarel.belreren.intent.action.TRANSACTION_COMPLETED_ACTION") ) {
				// arg1 3 outside a sync reports an APN error to the tablet, and the break leaves
				// the switch, so no status is stored or sent.
				if( msg.arg1 == 3 && !isSyncing() ) {
					sendServiceCmd(ConHelper.MESSAGE_MMS_APN_ERROR, null);
      				break;
				} else if( msg.arg1 == 1 ) {
					status = 2;
				} else
					status = 3;
			} else if (msg.arg1 != -1)
				status = 3;
			else
				status = 2;
			// Both ids default to -1 when the intent lacks them.
			long idPhone = intent.getLongExtra("idPhone", -1);
			long idTab = intent.getLongExtra("idTab", -1);
			updateStatus(idPhone, idTab, status, System.currentTimeMillis());
			break;
		case ConHelper.MESSAGE_SYNC_REQUEST:
			// arg1 1 asks for a sync from scratch and arg2 gives the day range; the sync runs on
			// its own thread because it queries the provider and sends many blocks.
			boolean syncall = msg.arg1 == 1;
			final long range = msg.arg2;
			new Thread() {
				public void run() {
					doSyncByThread(syncall, range);
				}
			}.start();
			break;
		case ConHelper.MESSAGE_MARK_READ:
			final String number = (String) msg.obj;
			new Thread() {
				public void run() {
					// Marks every unread inbox message from that number as read, off the handler
					// thread.
					ContentResolver cr = getContentResolver();
					Uri uri = Telephony.Sms.Inbox.CONTENT_URI;
					ContentValues cv = new ContentValues();
					cv.put("read", "1");
					cr.update(uri, cv, MARK_READ_SELECTION, new String[] { number });
				}
			}.start();
			break;
		case ConHelper.MESSAGE_VER:
			// A mismatch only warns; the connection stays up.
			if (!Version.isCompatible(msg.arg1)) {
				showToast("Warning: different versions of Tablet Talk detected.");
			}
			break;
		case ConHelper.MESSAGE_CALL_DIAL:
			dialCall((String) msg.obj);
			break;
		case ConHelper.MESSAGE_CALL_ANSWER:
			answerCall();
			break;
		case ConHelper.MESSAGE_CALL_MUTE:
			muteCall();
			break;
		case ConHelper.MESSAGE_CALL_END:
			endCall();
			break;
		case ConHelper.MESSAGE_CALL_AUDIO:
			setAudio(msg.arg1);
			break;
		case ConHelper.MESSAGE_SMS_SEND:
			final Parser.Sms_Send sendsms = (Parser.Sms_Send) msg.obj;
			sendSMSFromTab(sendsms.id_tab, sendsms.number, sendsms.text,
					sendsms.requestDeliveryReport);
			break;
		case ConHelper.MESSAGE_SMS_RECEIVE_PHONE:
			Intent smsintent = (Intent) msg.obj;
			forwardReceivedSms(smsintent);
			break;
		case ConHelper.MESSAGE_MMS_SEND:
			sendMmsFromTab((TransactionBundle) msg.obj);
			break;
		case ConHelper.MESSAGE_SERVICE_CMD:
			if (msg.arg1 == ConHelper.MESSAGE_UPDATE_BATTERY) {
				updateBatteryStatus();
			}
			break;
		}
	}
	
	private void updateBatteryStatus() {
		if( isReady() ) {
			IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			// Passing a null receiver returns the sticky ACTION_BATTERY_CHANGED intent without
			// registering anything.
			Intent batteryStatus = registerReceiver(null, ifilter);
			
			int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
			int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			
			// Status goes above the low 8 bits and the percentage into them, e.g. level 45 of
			// scale 100 with status 2 gives (2 << 8) | 45 = 557.
			int batteryPct= (level * 100) / scale;
			sendServiceCmd(ConHelper.MESSAGE_UPDATE_BATTERY, Integer.toString((status << 8) | batteryPct));
		}
	}

	@Override
	public synchronized void disconnectQuietly() {
		super.disconnectQuietly();
		// The sync position is saved after the superclass disconnects.
		getLastSyncedSmsId();
	}
	
	@Override
	protected void dialCall(String number) {
		String uriString = "tel:" + number;
		Intent i = new Intent(Intent.ACTION_CALL,
				Uri.parse(uriString));
		// NEW_TASK is needed because the activity is started from a service context.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}

	@Override
	protected void answerCall() {
		try {
			// Uses the internal ITelephony interface through reflection; any failure, including a
			// missing method, falls back to answerCallAlt.
			ITelephony telephonyService = getTelephonyService();
			telephonyService.answerRingingCall();
			Log.d("TabletTalk", "answer 1 success");
		} catch (Throwable e) {
			Log.d("TabletTalk", "answer 1 failed", e);
			answerCallAlt();
		}
	}

	private void answerCallAlt() {
		// Simulates a headset button press, a key down then a key up, each as an ordered broadcast
		// limited to receivers holding CALL_PRIVILEGED.
		Intent answer = new Intent(Intent.ACTION_MEDIA_BUTTON);
		answer.putExtra(Intent.EXTRA_KEY_EVENT,
				new KeyEvent(KeyEvent.ACTION_DOWN,
						KeyEvent.KEYCODE_HEADSETHOOK));
		sendOrderedBroadcast(answer, "android.permission.CALL_PRIVILEGED");
		Intent answer2 = new Intent(Intent.ACTION_MEDIA_BUTTON);
		answer2.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP,
				KeyEvent.KEYCODE_HEADSETHOOK));
		sendOrderedBroadcast(answer2, "android.permission.CALL_PRIVILEGED");
	}

	@Override
	protected void endCall() {
		Log.d("TabletTalk", "end call");
		try {
			ITelephony telephonyService = getTelephonyService();
			// There is no fallback; a failure is only logged.
			telephonyService.endCall();
			Log.d("TabletTalk", "end 1 success");
		} catch (Throwable e) {
			Log.d("TabletTalk", "end 1 failed", e);
		}
	}

	@Override
	protected void muteCall() {
		Log.d("TabletTalk", "mute call");
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// Acts only while ringing; at any other time the request is ignored.
		if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_RINGING) {
			try {
				ITelephony telephonyService = getTelephonyService();
				telephonyService.silenceRinger();
				Log.d("TabletTalk", "mute 1 success");
			} catch (Throwable e) {
				Log.d("TabletTalk", "Mute 1 failed", e);
				// Falls back to muting the ring stream, which the listener undoes when ringing
				// stops.
				muteCall(true);
			}
		}
	}

	// Mutes or unmutes the ring stream, used when silenceRinger is not available
	private void muteCall(boolean ifMute) {
		Log.d("TabletTalk", "ifMute=" + ifMute + ", muted=" + mMuteRinger);
		// Mutes only when asked and not already muted; every other case unmutes, so a second
		// muteCall(true) while muted unmutes the stream.
		if (ifMute && !mMuteRinger) {
			mAudioManager.setStreamMute(AudioManager.STREAM_RING, true);
			mMuteRinger = true;
		} else {
			mAudioManager.setStreamMute(AudioManager.STREAM_RING, false);
			mMuteRinger = false;
		}
	}

	private void setAudio(final int i) {
		// Bit 0 carries on or off, and the first route bit found, checked as 2, 4, 8, then 0x10,
		// picks the action; e.g. 5 turns the speaker on, while 6 turns Bluetooth SCO off because
		// bit 2 is checked before bit 4.
		boolean audio_on = (i & 1) == 1;
		Log.d("TabletTalk", "Set audio: " + (i & ~1) + ", " + audio_on);
		
		if( (i & 2) == 2 ) {
			toggleBtHeadset(audio_on);
		} else if( (i & 4) == 4 ) {
			toggleSpeaker(audio_on);
		} else if( (i & 8) == 8 ) {
			toggleHandset(audio_on);
		} else if( (i & 0x10) == 0x10 ) {
			toggleMicMute(audio_on);
		} else {
			Log.d("TabletTalk", "(Phone) Error: unknown audio route flag received from tablet: " + i);
		}
	}

	private void toggleMicMute(boolean on) {
		mAudioManager.setMicrophoneMute(on);
		// If the mute state did not take effect, a headset key-up is broadcast instead.
		if( mAudioManager.isMicrophoneMute() != on ) {
			Intent answer2 = new Intent(Intent.ACTION_MEDIA_BUTTON);
			answer2.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP,
					KeyEvent.KEYCODE_HEADSETHOOK));
			sendOrderedBroadcast(answer2, "android.permission.CALL_PRIVILEGED");
		}
	}

	private void toggleBtHeadset(final boolean isBt) {
		// Speakerphone is turned off first so only one route is active.
		mAudioManager.setSpeakerphoneOn(false);
		mAudioManager.setBluetoothScoOn(isBt);
	}

	private void toggleSpeaker(final boolean isOn) {
		// SCO is turned off before the speakerphone is set, so both are never requested together.
		mAudioManager.setBluetoothScoOn(false);
        mAudioManager.setSpeakerphoneOn(isOn);
	}

	@Override
	public void toggleMute() {
		// Notifications are muted only while connected; otherwise the call restores them.
		toggleMute(getState() == ConHelper.STATE_CONNECTED);
	}
	
	@Override
	protected void toggleMute(boolean isEnabled) {
		SharedPreferences prefs = Prefs.getSharedPreferences(this);
		boolean mutepref = prefs.getBoolean(getString(R.string.PREFS_MUTE), false);
		// mMuteNotif is required to remember if muted if showing popup toast on tablet
		if (isEnabled && mutepref && !mMuteNotif) {
			mAudioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, true);
			mMuteNotif = true;
		} else {
			mAudioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
			mMuteNotif = false;
		}
	}


	private void toggleHandset(final boolean userWantHandset) {
		// The handset route means both speakerphone and SCO are off.
		mAudioManager.setSpeakerphoneOn(false);
		mAudioManager.setBluetoothScoOn(false);
	}

    private void sendSMSFromTab(long idTab, String uri, String body, boolean requestDeliveryReport) {
    	// The log row is written first so its id goes to the sender together with the tablet's id.
    	long idPhone = mDbHelper.insertSyncLog(uri, body, System.currentTimeMillis(), 6, 1);
        SmsSingleRecipientSender sender = new SmsSingleRecipientSender(this, uri, body,
        																requestDeliveryReport, idPhone, idTab);

        boolean success = sender.sendMessage();
        // On failure the row gets status 3 and the tablet is told at once; on success the message
        // is also written to the system SMS store.
        if (!success) {
        	updateStatus(idPhone, idTab, 3, System.currentTimeMillis());
        } else {
			// Write into the SMS database
			mSmsProcessor.saveSentSmsToCp(uri, body);
		}
        informClient(ConHelper.MESSAGE_RECEIVED);
    }

    private void sendMmsFromTab(TransactionBundle args) {
        MmsMessageSender sender = new MmsMessageSender(this,
                args);
        sender.sendMessage();
    }

    private int readDeliveryIntent(Intent intent) {		
		byte[] pdu = intent.getByteArrayExtra("pdu");
		// Returns 2 when the PDU cannot be parsed; otherwise the status comes from the report.
		int statusCode = 2;

        SmsMessage message = SmsMessage.createFromPdu(pdu);
		if (message == null) {
		    return statusCode;
		}

		message.isStatusReportMessage();
        statusCode = message.getStatus();
		
		return statusCode;
    }    
    
	private void updateStatus(long idPhone, long idTab, int status, long millis) {
		// The local log is updated even when the tablet cannot be told.
		mDbHelper.updateStatus(idPhone, status, millis);
		// If not connected then do nothing
		if (getState() == ConHelper.STATE_CONNECTED && !isSyncing()) {
			try {
				String xml = Parser.sendStatus(idTab, status, millis);
				send(xml);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private final BroadcastReceiver mReceiverOutgoingCall = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();

			if (action.equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
				// Result data is read first because an earlier receiver of the ordered broadcast
				// may have rewritten the number; the extra is the fallback, and an empty number is
				// not reported.
				String number = getResultData();
				if (TextUtils.isEmpty(number)) {
					number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
				}
				if (!TextUtils.isEmpty(number))
					outgoingCall(number);

			}
		}
	};
	
	private final BroadcastReceiver mReceiverBattery = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			// Only these four actions trigger an update, and updateBatteryStatus still sends
			// nothing unless ready.
			if( Intent.ACTION_POWER_CONNECTED.equals(action) || 
				Intent.ACTION_POWER_DISCONNECTED.equals(action) || 
				Intent.ACTION_BATTERY_LOW.equals(action) || 
				Intent.ACTION_BATTERY_OKAY.equals(action) ) {
				updateBatteryStatus();
			}
		}
	};
	
	private void incomingCall(String phoneNumber) {
		// The state is stored before the readiness check so onConnect can resend it later.
		mPhoneStateListener.mCallState = 1;
		if (getState() == ConHelper.STATE_CONNECTED && !isSyncing()) {
			try {
				String xml = Parser.sendCallInDialing(
						TelephonyManager.CALL_STATE_RINGING, phoneNumber);
				send(xml);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void outgoingCall(String phoneNumber) {
		mPhoneStateListener.mCallState = 5;
		if (getState() == ConHelper.STATE_CONNECTED && !isSyncing()) {
			try {
				String xml = Parser.sendCallInDialing(5,
						phoneNumber);
				send(xml);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void callState(int state) {
		mPhoneStateListener.mCallState = state;
		if (getState() == ConHelper.STATE_CONNECTED && !isSyncing()) {
			int flags = 0;
			// Route flags are gathered only for states 2 and 5: 0x1 for Bluetooth SCO and 0x2 for
			// speakerphone, so both on gives 3.
			if( state == 2 || state == 5 ) {
				if (mAudioManager.isBluetoothScoOn() )
					flags |= 0x1;
				if( mAudioManager.isSpeakerphoneOn() )
					flags |= 0x2;
				Log.d("TabletTalk", "(Phone) headset/speaker flags: " + flags);
			}
			try {
				String xml = Parser.sendCallState(state, flags);
				send(xml);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

    private ITelephony getTelephonyService() throws Exception {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Looks up getITelephony on the manager's runtime class; exceptions propagate to callers,
        // which catch Throwable.
        Class c = Class.forName(telephonyManager.getClass().getName());
        Method m = c.getDeclaredMethod("getITelephony");
        m.setAccessible(true);
        return (ITelephony) m.invoke(telephonyManager);
    }

	/**
	 * Turns platform call-state transitions into the values sent by callState, using mLastState to
	 * tell ringing-then-idle apart from off-hook-then-idle.
	 */
	private final class MyPhoneStateListener extends PhoneStateListener {
		private int mLastState = TelephonyManager.CALL_STATE_IDLE;
		/**
		 * Written by this listener and by incomingCall, outgoingCall and callState.
		 */
		protected int mCallState = TelephonyManager.CALL_STATE_IDLE;

		MyPhoneStateListener(int callState) {
			mLastState = callState;
			if (mLastState == TelephonyManager.CALL_STATE_OFFHOOK)
				mCallState = TelephonyManager.CALL_STATE_OFFHOOK;
			else if (mLastState == TelephonyManager.CALL_STATE_RINGING)
				mCallState = TelephonyManager.CALL_STATE_RINGING;
			else
				mCallState = TelephonyManager.CALL_STATE_IDLE;
		}

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			String in = null;
			// Logs only the last four digits, e.g. 0123456789 becomes *6789; four digits or fewer
			// log as *.
			if( !TextUtils.isEmpty(incomingNumber) )
				in = incomingNumber.length()>4?"*" +
					incomingNumber.substring(incomingNumber.length() - 4): "*";

			Log.d("TabletTalk", "onCallStateChanged: state=" + state
					+ ", incomingNumber=" + in + ", laststate="
					+ mLastState);

			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				// Ringing then idle sends 3 and off-hook then idle sends 4; a ring-stream mute is
				// undone first.
				if (mLastState == TelephonyManager.CALL_STATE_RINGING) {
					if( mMuteRinger )
						muteCall(false);
					callState(3);
				} else if (mLastState == TelephonyManager.CALL_STATE_OFFHOOK) {
					callState(4);
				}
				mLastState = state;

				break;
			case TelephonyManager.CALL_STATE_RINGING:
				// Incoming call
				if (mLastState == TelephonyManager.CALL_STATE_IDLE) {
					mLastState = state;
					// "-2" stands for a private number and "-3" for a payphone
					if( incomingNumber == null || incomingNumber.length() == 0 || incomingNumber.equals("-1")) {
						incomingCall("Unknown");
					} else if( incomingNumber.equals("-2") ) {
						incomingCall("Private");
					} else if( incomingNumber.equals("-3") ) {
						incomingCall("Payphone");
					} else {
						incomingCall(incomingNumber);
					}
				}
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				// Ringing then off-hook is an answered incoming call and reports 2; idle then
				// off-hook is an outgoing call and reports 5.
				if (mLastState == TelephonyManager.CALL_STATE_RINGING) {
					mLastState = state;
					if( mMuteRinger )
						muteCall(false);
					callState(2);
				} else if (mLastState == TelephonyManager.CALL_STATE_IDLE) {
					mLastState = state;
					callState(5);
				}
				break;
			}
		}
	}
	
	// Syncs the SMS messages to the tablet, grouped by thread
	protected void doSyncByThread(boolean syncall, long range_days) {
		Log.d("TabletTalk", "sync1");
		lockPartial(0L);
		long lastId = 0;
		// Without syncall, the sync continues after the id saved by earlier syncs or disconnects.
		if (!syncall) {
			lastId = Prefs.getPreferences(this).getLastSync();
		}
		// nothing to sync if syncing is disabled, or if there is no
		// previously synced id and not syncing everything
		if (range_days == -100
				|| (lastId == 0 && !syncall)) {
			// Even a skipped sync sets mDoneSync, so the next disconnect stores an id.
			mDoneSync = true;
			return;
		}
		String where;
		// E.g. range_days 7 bounds date to now minus 604800000 ms; 0 applies no date bound.
		if (range_days != 0) {
			long min_datel = System.currentTimeMillis()
					- ((long) 86400000 * range_days);
			where = SYNC_WHERE
					+ lastId + " AND date"
					+ " > " + min_datel;
		} else { // full sync
			where = SYNC_WHERE + lastId;
		}
		Cursor c;
		int thread_num = 0;
		int sms_num = 0;

		Uri uri = Telephony.Sms.CONTENT_URI;
		synchronized (this) {
			// Set before the query so isReady is false and live messages are not interleaved with
			// sync blocks.
			mSyncing = true;
		}
		// get cursor for each message

		c = getContentResolver().query(uri, SMS_SYNC_PROJECTION_BY_THREAD, where, null,
				"thread_id ASC, _id ASC");
		if( c != null ) {
			int length = c.getCount();
			if( length > 0 ) {
				StringBuilder xmlbuilder;
				// E.g. 10 messages give 2000 characters, and 40 or more give 80000.
				xmlbuilder = new StringBuilder(length < MAX_SYNC_NUM ? length * XML_SMS_SIZE
						: 20000 * 4);
				// send out number of messages to be synced
				sendDirectly(Parser.sendSyncStart(length,0));
				
				long lastThreadId = -1;
				String addresses = null;
				// Stops early if the link leaves STATE_CONNECTED; the id saved at the last flush
				// stays as the resume point.
				while (c.moveToNext() && getState() == ConHelper.STATE_CONNECTED) {
					long id = c.getLong(0);
					if (id > lastId) {
						lastId = id;
					}
					long threadId = c.getLong(5);
					String phonenumber = c.getString(1);
					
					String messageBody = c.getString(2);
					Long timeMs = c.getLong(3);
					int type = c.getInt(4);
					// Provider type 1 is sent as 2 and type 2 as 1.
					if (type == 1) {
						type = 2;
					} else {
						type = 1;
					}

					String xml;
					// On a thread change, the previous thread is closed (except before the first)
					// and the thread's recipients are looked up; if none are found the message's
					// own address is used, and "Unknown" if that is null too.
					if (lastThreadId != threadId) {
	                    if (lastThreadId != threadId) {
	                        lastThreadId = threadId;
	                        if (thread_num > 0) {
	                            xmlbuilder.append(Parser.sendSyncThreadEnd());
	                        }
	                        addresses = DbHelper.getSemicolSepNumbersForThreadAndroid(this, threadId);
	                    }
	                    if( addresses == null ) {
                            addresses = phonenumber;
                        } 

						thread_num++; // increment # of threads synced
						xml = Parser.sendSyncThreadStart(thread_num, sms_num, addresses);
						if( xml == null || addresses == null ) xml = Parser.sendSyncThreadStart(thread_num, sms_num, "Unknown");
						// ask the tablet to start a thread
						xmlbuilder.append(xml);
					}
					
					try {
						xml = Parser.sendSmsSync(phonenumber, messageBody, timeMs, type);
						if( xml != null ) {
							xmlbuilder.append(xml);// ask the tablet to insert an sms
							sms_num++; // increase number of sms synced
						}
					} catch (Exception e1) {
						e1.printStackTrace();
					}

					// A block is flushed when fewer than XML_SMS_SIZE characters of capacity
					// remain, or at the last row, which also closes the final thread.
					if (xmlbuilder.length() >= xmlbuilder.capacity() - XML_SMS_SIZE || c.isLast()) {
						if( c.isLast() ) {
							xmlbuilder.append(Parser.sendSyncThreadEnd());
						}
						sendDirectly(xmlbuilder.toString());
						xmlbuilder.setLength(0);
						Prefs.getPreferences(this).setLastSync(lastId); // set the last sync
														// id, so we can
														// continue if we get
														// interrupted
					}
				}
				// The end marker is sent even when the loop stopped because the link dropped.
				sendDirectly(Parser.sendSyncEnd());
			}
		}
		if (c != null)
			c.close();
		synchronized (this) {
			// Cleared under the lock that isReady uses.
			mSyncing = false;
			mDoneSync = true;
		}
		lockPartial(false);
	}

	
	/**
	 * Synchronize past sms/mms messages for the range specified.
	 * 
	 * @param syncall true if starting sync from scratch
	 * @param range_days number of days to sync for (0 = everything)
	 */
	void doSync(boolean syncall, long range_days) {
		synchronized (this) {
			// Set at the start, and each early return below clears it again.
			mSyncing = true;
		}
		long lastId = 0;
		// unless syncing everything, continue from the previously synced id
		if (!syncall) {
			lastId = Prefs.getPreferences(this).getLastSync();
		}
		// nothing to sync if syncing is disabled, or if there is no
		// previously synced id and not syncing everything
		if (range_days == -100
				|| (lastId == 0 && !syncall)) {
			mDoneSync = true;
			mSyncing = false;
			return;
		}
		String min_date = null;
		String where;
		if (range_days == 0) { // full sync
			where = SYNC_WHERE
					+ lastId;
		} else {
			long min_datel = System.currentTimeMillis()
					- ((long) 86400000 * range_days);
			min_date = String.valueOf(min_datel);
			where = SYNC_WHERE
					+ lastId + " AND date"
					+ " > " + min_datel;
		}
		
		String projection[] = { "_id" };

		// Counts the matching messages for the start marker; descending order puts the highest id
		// in the first row, which becomes the saved position.
		Cursor c_all = getContentResolver().query(Telephony.Sms.CONTENT_URI, projection, where,
				null, "_id DESC");
		int total = 0;
		if( c_all != null ) {
			try {
				total = c_all.getCount();
				// The first row's _id, the highest, becomes lastId.
				if( c_all.moveToFirst() )
					lastId = c_all.getLong(0);
			} catch(Exception e) {
				c_all.close();
				// If counting fails, an estimate of 5000 lets the sync go on.
				total = 5000;
			} finally{
				c_all.close();
			}
		}
		// Nothing matched, so no start marker is sent.
		if( total == 0 ) {
			mDoneSync = true;
			mSyncing = false;
			return;
		}

		// Threads come from the helper filtered by min_date, which is null for a full sync.
		Cursor c = mDbHelper.getCpThreads(min_date);
				
		if( c == null ) {
			mDoneSync = true;
			mSyncing = false;
			return;
		}
		
		// send out number of messages to be synced
		sendDirectly(Parser.sendSyncStart(total, c.getCount()));
		StringBuilder xb;
		// Same sizing rule as doSyncByThread.
		int estimatedXmlSize = total < MAX_SYNC_NUM ? total*XML_SMS_SIZE : 80000;
		xb = new StringBuilder(estimatedXmlSize);
		// get cursor for each thread
		while( c.moveToNext() && getState() == ConHelper.STATE_CONNECTED ) {
			long t_id = c.getLong(0);
			String addresses = mDbHelper.getSemicolSepNumbersForRecipientIds(c.getString(1));
			String xml;
			if( addresses != null ) {
				// Each thread's messages use the same clause as the count, so threads with no
				// match are skipped without a start marker.
				Cursor c_sms = mDbHelper.getCpThreadSms(t_id, "thread_id=" + t_id
						+ " AND " + where);
				if( c_sms != null && c_sms.getCount() != 0 ) {
					xml = Parser.sendSyncThreadStart(0,0,addresses);
					xb.append(xml);
				} else {
					if( c_sms != null )
						c_sms.close();
					continue;
				}
				
				while( c_sms.moveToNext() ) {
					String phonenumber = c_sms.getString(0);
					String messageBody = c_sms.getString(1);
					Long timeMs = c_sms.getLong(2);
					int type = c_sms.getInt(3);
					if (type == 1) {
						type = 2;
					} else {
						type = 1;
					}

					try {
						xml = Parser.sendSmsSync(phonenumber, messageBody, timeMs, type);
						xb.append(xml);// ask the tablet to insert an sms
					} catch (Exception e1) {
						// skip messages that cannot be serialized
					}

					// Flushes when fewer than XML_SMS_SIZE characters of capacity remain, so a
					// thread may span several blocks.
					if( xb.length() >= xb.capacity() - XML_SMS_SIZE ) {
						sendDirectly(xb.toString());
						xb.setLength(0);
					}
				}
				c_sms.close();
                xb.append(Parser.sendSyncThreadEnd());
			}
		}
		c.close();
		// The final block carries the remaining messages and the end marker.
		xb.append(Parser.sendSyncEnd());
		String xml = xb.toString();
		sendDirectly(xml);
		Prefs.getPreferences(this).setLastSync(lastId); // set the last sync
														// id, so we can
														// continue if we get
														// interrupted
		synchronized (this) {
			mSyncing = false;
			mDoneSync = true;
		}
	}
	
	@Override
	public int getType() {
		return Settings.TYPE_PHONE;
	}

    @Override
	protected void unregister() {
    	super.unregister();
    	// Undoes the registrations made in onCreate and initReceivers; LISTEN_NONE stops
    	// call-state callbacks.
    	mSmsProcessor.unregister();
    	unregisterReceiver(mReceiverOutgoingCall);
    	TelephonyManager tmgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		tmgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		unregisterReceiver(mReceiverBattery);
	}
    
}
