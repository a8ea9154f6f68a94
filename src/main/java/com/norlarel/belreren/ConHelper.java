package com.norlarel.belreren;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public abstract class ConHelper {
	protected static final String TAG = "TabletTalk";
	protected static final boolean DEBUG = false;

 // Constants that indicate the current connection state
 public static final int STATE_NONE = 0;       // we're doing nothing
 public static final int STATE_LISTEN = 1;     // now listening for incoming connections
 public static final int STATE_CONNECTING = 2; // now initiating an outgoing connection
 public static final int STATE_CONNECTED = 3;  // now connected to a remote device
 public static final int STATE_CONNECTION_LOST = 5; // connection lost temporarily
 
 // retry connect time parameters
 public long RETRY_CONNECT_MAX = 15; // number of times to retry connect
 public static final long RETRY_CONNECT_INTERVAL = 1500; // time between retries
 public long RETRY_CONNECT_TIME = 15000; // total retry time
 
 // Message types
 public static final int MESSAGE_FAILED = 3; // message being sent failed
 public static final int MESSAGE_STATE_CONNECTED = 4;
 public static final int MESSAGE_STATE_CHANGE = 1; // connection state change
 public static final int MESSAGE_TOAST = 5;
 public static final int MESSAGE_CONNECT_FAILED = 6; // unable to connect
 public static final int MESSAGE_CONNECTION_LOST = 7; // we lost a connection
 public static final int MESSAGE_CON_CHANGE_ACTION = 39;
 
 public static final int MESSAGE_RECEIVED = 8; // message received
 public static final int MESSAGE_STATUS = 9; // message send status received
 public static final int MESSAGE_CALL_IN = 10; // phone call request received
 public static final int MESSAGE_VER = 11; // got version
 public static final int MESSAGE_DISCOVERY_FAILED = 14;
 public static final int MESSAGE_MMS_SEND = 25; // send a mms directly
 public static final int MESSAGE_CALL_MUTE = 15; // mute call
 public static final int MESSAGE_CALL_IGNORE = 16; // trigger ignore call
 public static final int MESSAGE_CALL_ANSWER = 17; // trigger answer call
 public static final int MESSAGE_CALL_END = 18; // trigger end call
 public static final int MESSAGE_CALL_STATE = 19; // request for call status
 public static final int MESSAGE_UPDATE_BATTERY = 44;
 public static final int MESSAGE_CALL_DIAL = 20; // place an outgoing call
 public static final int MESSAGE_CALL_AUDIO = 21;
 public static final int MESSAGE_SMS_SEND = 22; // send a sms directly
 public static final int MESSAGE_SMS_RECEIVE = 23; // SMS reception
 public static final int MESSAGE_SMS_RECEIVE_PHONE = 24; // phone SMS reception
 public static final int MESSAGE_SYNC_START = 30; // sending background sync
 public static final int MESSAGE_SYNC_END = 31; // background sync finished
 public static final int MESSAGE_SYNC_PROGRESS = 32; // progress of bgsync
 public static final int MESSAGE_SYNC_THREAD_START = 33;
 public static final int MESSAGE_SYNC_THREAD_END = 34;
 
 public static final int MESSAGE_MARK_READ = 40; // Mark a thread read
 public static final int MESSAGE_PLUGIN_INTENT = 41; // Pass a intent from plugin
 public static final int MESSAGE_SERVICE_CMD = 42; // Send service start cmd
 public static final int MESSAGE_MMS_APN_ERROR = 43; // MMS APN error
 
 public static final int MESSAGE_SYNC_REQUEST = 37;
 public static final int MESSAGE_EXIT = 38;
 String mAddress;
 protected int mState;

 @SuppressWarnings("unused")
 public static final byte[] VALIDITY_TIMESTAMP = new byte[] {100, 109,
		 70, 115, 97, 87, 82, 112, 100, 72, 108, 85, 97, 87, 49, 108, 99, 51, 
		 82, 104, 98, 88, 65};
 protected static String REMOTE_KEY;

 protected final Context mContext;
 protected final Handler mServiceHandler;
 protected ConnectedThread mConnectedThread;

 abstract protected class ConThread extends Thread {
	 protected boolean cancel = false;
	 protected boolean shouldLoop = true;
	 public synchronized void cancel() {
		 Log.d(TAG,"cancel called");
		 cancel = true;
		 shouldLoop = false;
		 cleanup();
	 }
	 public synchronized void cancelNotify() {
		 Log.d(TAG,"cancelNotify called");
		 cancel = false;
		 shouldLoop = false;
		 cleanup();
		}
	 public abstract void cleanup();
 }

 abstract protected class ConnectedThread extends ConThread {
	 public abstract void write(byte[] buffer, long msgid);

 }

 private class WriteThread extends Thread {
	 private final byte[] mData;
	 private final long mMsgId;

	 public WriteThread(byte[] buffer, long msgid) {
		 mData = buffer;
		 mMsgId = msgid;
		}

	 public void run() {
		 ConnectedThread t = mConnectedThread;
		 if (t != null) {
			 t.write(mData, mMsgId);
		 } else {
			 mServiceHandler.obtainMessage(MESSAGE_FAILED, (int) mMsgId, 0,
					 null).sendToTarget();
		 }
		}
	}

 abstract protected void start();

 public ConHelper(Context context, Handler handler) {
	mContext = context;
	mServiceHandler = handler;
	mState = STATE_NONE;
 }

 public static void setPassword(String pw) {
	 REMOTE_KEY = pw;
 }

 public static String generateChallenge() {
	 SecureRandom generator = new SecureRandom();
	 return Integer.toString(generator.nextInt());
 }

 public static boolean verifyPw(String challenge, String response) {
	 if (challenge == null || response == null) return false;
	 String legit_response = getSignature(challenge, REMOTE_KEY);

	 legit_response = legit_response.toLowerCase();
	 response = response.toLowerCase();

	 if (legit_response.equals(response)) {
		 return true;
	 }

	 return false;
 }

	protected static String getSignature(String challenge, String password) {
		byte[] sum = null;
		try {
			MessageDigest m = MessageDigest.getInstance("MD5");
			m.update(challenge.getBytes());
			m.update(password.getBytes());
			sum = m.digest();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		StringBuilder response = new StringBuilder();
		//convert the bytes to ASCII representation
		for (int i = 0; i < sum.length; i++) {
			String a = Integer.toHexString(0xFF & sum[i]);
			if (a.length() == 1)
				response.append('0');
			response.append(a);
		}
		return response.toString();
	}

 /**
 * Set the current remote address of the device to connect to
 * @param remote_addr
 */
 synchronized public void setAddress(String remote_addr) {
	 mAddress = remote_addr;
 }

	
 protected synchronized void setState(int state, boolean send_update) {
	 Log.d(TAG, "state change: " + mState + "->" + state);
	 mState = state;
	 
	 if (send_update) {
		 mServiceHandler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	 }
 }
	
	
 synchronized public int getState() {
	 return mState;
 }

 synchronized public void setReconnectTime(long time, boolean noSleep) {
	 // we must do retry fix for the xoom
	 if (time == -1 || noSleep) {
		 RETRY_CONNECT_MAX = 1;
	 } else {
		 RETRY_CONNECT_MAX = time / RETRY_CONNECT_INTERVAL;
	 }

	 RETRY_CONNECT_TIME = (noSleep) ? -2 : time;
 }


 synchronized public void stop() {
	 cancel();
	 setState(STATE_NONE, false);
 }
	
 synchronized public void disconnect() {
	 cancel();
	 setState(STATE_NONE, true);
 }


 protected abstract void connect(String address);

 abstract protected void cancel();

 /**
 * Write directly without depending on the write thread
 * @param out
 */
 public void writeDirectly(byte[] out) {
	 ConnectedThread r;
	 // Synchronize a copy of the ConnectedThread
	 synchronized (this) {
		 Log.d(TAG, "Send: " + out.length);
		 if (mState != STATE_CONNECTED) return;
		 r = mConnectedThread;
	 }
	 // Perform the write unsynchronized
	 if (r != null) {
		 r.write(out, -1);
	 } else {
		 mServiceHandler.obtainMessage(MESSAGE_FAILED, -1, 0, null)
				.sendToTarget();
	 }
 }

 public void write(byte[] out) {
	 write(out, -1);
 }

 public void write(byte[] out, long id) {
	 synchronized (this) {
		 if (mState != STATE_CONNECTED) return;
	 }
	 Thread t = new WriteThread(out, id);
	 t.start();
 }


 protected void connectionFailed() {
	 setState(STATE_NONE, true);
	 mServiceHandler.obtainMessage(MESSAGE_CONNECT_FAILED).sendToTarget();
	}

 protected void connectionLost() {
	 setState(STATE_NONE, false);
	 mServiceHandler.obtainMessage(MESSAGE_CONNECTION_LOST).sendToTarget();
	}

}
