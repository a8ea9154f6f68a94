/*
 * Runs one phone/tablet link over Bluetooth or Wifi as a sticky foreground Android service, with
 * subclasses supplying the device type, connect routines, call actions and incoming-message
 * parsing. Commands arrive as start intents keyed by EXTRA_CMD and go through processStartCommand.
 * Helper events arrive as messages on ServiceHandler, which runs on its own HandlerThread. Radio
 * on/off changes arrive as local ACTION_CON_CHANGE broadcasts. The current type mCon is re-read
 * from preferences by initConHelper, which keeps at most the matching helper alive. State then
 * flows out to a bound client Handler, the ConStatus widget state and the foreground notification.
 */
package com.norlarel.belreren;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.norlarel.belreren.util.ConStatus;
import com.norlarel.belreren.util.DbHelper;
import com.norlarel.belreren.util.GeneralUtil;
import com.norlarel.belreren.util.MmsConfig;
import com.norlarel.belreren.util.NotifHelper;
import com.norlarel.belreren.util.Parser;
import com.norlarel.belreren.util.Prefs;
import com.norlarel.belreren.util.Version;
import com.belreren.dynavox.phone.R;

import java.io.IOException;
import java.net.UnknownHostException;

public abstract class BluetoothService extends Service {
    /**
     * Values of the "change" int extra carried by ACTION_CON_CHANGE broadcasts, dispatched in
     * mConReceiver.
     */
    public static final int BT_ON = 3;
    public static final int BT_OFF = 4;
    public static final int WIFI_ON = 1;
    public static final int WIFI_OFF = 2;
    
    /**
     * Set when this service turned a radio on itself and must connect once the matching ON
     * broadcast arrives; connect(), state changes to listen/connecting/none and onDestroy clear
     * them.
     */
    public static boolean sWaitingToConnectWifi = false;
    public static boolean sWaitingToConnectBt = false;

    /**
     * Values of the EXTRA_CMD extra handled by processStartCommand; an intent without the extra
     * yields -1, which matches no case and is ignored.
     */
    public static final int CMD_CHANGE_CON = 2;
    public static final int CMD_DISCONNECT = 3;
    public static final int CMD_DISCONNECT_WIDGET = 4;
    public static final int CMD_EXIT = 5;
    public static final int CMD_TOGGLE_MUTE = 7;
    public static final int CMD_SEND = 8;
    public static final int CMD_NOTIFY_STATE = 9;
    public static final int CMD_CONNECT_WIDGET = 10;
    public static final int CMD_MUTE_CALL = 11;
    public static final int CMD_END_CALL = 12;
    public static final int CMD_ANSWER_CALL = 13;
    public static final int CMD_DIAL_CALL = 14;
    public static final int CMD_CONNECT_BOOT = 16;
    public static final int CMD_SEND_MESSAGE = 17;
    public static final int CMD_CONNECT_SHORTCUT = 18;
    public static final int CMD_SEND_MMS = 21;
    public static final int CMD_STOP_IF_DISCONNECTED = 22;

    public static final String EXTRA_CON_TYPE = "conType";
    public static final String EXTRA_NUMBER = "number";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_THREAD_ID = "threadId";
    
    public static final String EXTRA_CMD = "onStartCmd";
    public static final String ACTION_CON_CHANGE = "com.norlarel.belreren.CON_CHANGE";

    protected static final long BATTERY_UPDATE_POLL_PERIOD = 900000;

    protected static final String TAG = "TabletTalk";

    /**
     * Connection type last read from preferences (Settings.CON_BT or CON_WIFI); getState, send and
     * the connect paths all branch on it.
     */
    public int mCon;
    protected BluetoothHelper mBluetooth;
    protected WifiHelper mWifi;

    protected DbHelper mDbHelper;
    /**
     * Built when the service object is constructed, so it posts to the main thread; toasts go
     * through it because most callers run on the ServiceHandler thread.
     */
    protected Handler mUiHandler = new Handler();

    /**
     * Set by a bound activity through setActivityVisible; while true, a dropped connection keeps
     * the service alive instead of stopping it.
     */
    public boolean mActivityVisible;
    
    /**
     * -1 marks the battery status unknown; it is passed to NotifHelper when the connection
     * notification is built.
     */
    protected int mBatteryStatus = -1;
    protected int mBatteryLevel;
    
    public boolean mSyncing = false;
    /**
     * Connection state saved in the "state" preferences; it is used once, when the system restarts
     * the service with a null intent, and is then set to -1.
     */
    private int mRestartState;

    protected WifiManager.WifiLock mWifiLock = null;
    protected PowerManager.WakeLock mWakeLock = null;
    protected PowerManager.WakeLock mPartialLock = null;
    
    protected static boolean versionError = false;
    private Looper mServiceLooper;
    protected ServiceHandler mHandler;
    public abstract int getType();
    protected abstract void onConnect();
    protected abstract void connectWifi(String address);
    protected abstract void updateWifiConfig(String address);
    protected abstract void connectBt(String address);

    /**
     * Reacts to radio state broadcasts: an ON either completes a connect this service was waiting
     * for or just tells the client, and an OFF of the radio in use leads to checkAutoExit.
     */
    private final BroadcastReceiver mConReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (ACTION_CON_CHANGE.equals(action)) {
                int change = intent.getIntExtra("change", 0);

                switch (change) {
                    case WIFI_ON:
                        if (sWaitingToConnectWifi) {
                            connect();
                        } else {

                            // With the auto-switch preference on and a Wifi setup already saved, a
                            // Wifi network coming up moves the link to Wifi even while Bluetooth
                            // is in use.
                            SharedPreferences shared = Prefs
                                    .getSharedPreferences(context);
                            boolean autoSwitch = shared.getBoolean(
                                    context.getString(R.string.PREFS_AUTO_SWITCH_WIFI), false);

                            if (autoSwitch
                                    && WifiHelper.ifConfigured(context)) {
                                connectShortcut(Settings.CON_WIFI);
                            } else {
                                informClient(ConHelper.MESSAGE_CON_CHANGE_ACTION);
                            }
                        }
                        break;
                    case WIFI_OFF:
                        if (mWifi != null || mCon == Settings.CON_WIFI) {
                            checkAutoExit();
                        }
                        break;
                    case BT_ON:
                        if (sWaitingToConnectBt) {
                            connect();
                        } else {
                            informClient(ConHelper.MESSAGE_CON_CHANGE_ACTION);
                        }
                        break;
                    case BT_OFF:
                        // BluetoothHelper asked for the adapter to be cycled; turning it back on
                        // and storing whether enable() was accepted makes the next BT_ON broadcast
                        // call connect().
                        if (BluetoothHelper.sWaitingToEnableBt) {
                            BluetoothHelper.sWaitingToEnableBt = false;
                            BluetoothAdapter adapter = BluetoothAdapter
                                    .getDefaultAdapter();
                            sWaitingToConnectBt = adapter.enable();
                        } else if (mBluetooth != null || mCon == Settings.CON_BT) {
                            checkAutoExit();
                        }
                        break;
                }
            }
        }
    };
    
    @Override
    public void onCreate() {
    	ConStatus.setServiceRunning(true);
    	
        mDbHelper = DbHelper.getInstance();
        
        // Connection callbacks are handled on this separate looper, so helper events never wait on
        // the main thread; onDestroy quits it.
        HandlerThread thread = new HandlerThread("TabletTalk Connection",
                Process.THREAD_PRIORITY_DEFAULT);
        thread.start();
        mServiceLooper = thread.getLooper();
        mHandler = new ServiceHandler(mServiceLooper);
        
        // The restart state is read before anything else can overwrite it, so that onStartCommand
        // can decide whether a system restart should reconnect.
        mCon = Prefs.getPreferences(this).getConType();
        SharedPreferences state = getSharedPreferences("state", Context.MODE_PRIVATE);
        mRestartState = state.getInt("state", 0);
        
        initForeground();
    	
    	LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
    	// listen for connection state changes
        IntentFilter filter = new IntentFilter(ACTION_CON_CHANGE);
        // Registered with the local broadcast manager, so only broadcasts sent inside this app
        // reach mConReceiver; unregister() undoes it in onDestroy.
        lbm.registerReceiver(mConReceiver, filter);
    }

	/**
	 * Enters foreground at once with a "disconnected" notification whose icon follows mCon, clears
	 * any leftover disconnected notice, and resets the widget state to none. It uses the old
	 * Notification constructor and setLatestEventInfo, which only older Android API levels
	 * provide.
	 */
	protected void initForeground() {
		NotificationManager nm = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
		nm.cancel(NotifHelper.NOTIF_DC);
        
        int iconRes = (mCon == Settings.CON_BT) ? R.drawable.stat_bt_dc : R.drawable.stat_wifi_dc;
        Notification notification = new Notification(iconRes, "Tablet Talk Started",
                System.currentTimeMillis());

        Intent notificationIntent = GeneralUtil.createActivityIntent(this,
                getType());
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, -1,
        		notificationIntent, 0);

        notification.setLatestEventInfo(this, "Tablet Talk",
                getString(R.string.stat_disconnected), contentIntent);
        
        startForeground(NotifHelper.NOTIF_FOREGROUND, notification);

        updateWidgetState(ConHelper.STATE_NONE);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		 // When this Settings flag is set, no command is processed: message -1500 is queued after
		 // 500 ms, ServiceHandler answers it with stopSelf, and START_NOT_STICKY keeps the system
		 // from restarting the service.
		 if (Settings.fuckscriptkiddies) {
	            mHandler.postDelayed(new Runnable() {
	                @Override
					public void run() {
	                    mHandler.obtainMessage(-1500, 19,
	                            -8).sendToTarget();
	                }
	            }, 500);
	            return START_NOT_STICKY;
	        }
		 
		// A null intent means the system restarted the sticky service after killing it; in that
		// case it reconnects only if the saved state says the link was connected.
		if (intent != null) {
       		 int cmd = intent.getIntExtra(EXTRA_CMD, -1);
            processStartCommand(cmd, intent);
       	} else if (mRestartState == ConStatus.STATE_CONNECTED) {
       		connect();
       	}
		// Cleared after the first start so that later null-intent restarts don't reconnect on
		// stale saved state.
		mRestartState = -1;
        return START_STICKY;
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		// When the user removes the task while a link is active or being set up, and the task's
		// root activity name starts with the SMSActivity prefix, ShortcutActivity is launched in a
		// new task.
		int state = getState();
		
		if ((state == ConHelper.STATE_CONNECTED ||
			 state == ConHelper.STATE_CONNECTING ||
			 state == ConHelper.STATE_LISTEN) && 
			rootIntent.getComponent().getClassName().startsWith("com.norlarel.belreren.SMSActivity")) {
			startActivity(new Intent(this, ShortcutActivity.class)
					.setAction("com.belreren.intent.action.SHORTCUT")
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				);
		}
	}

	/**
	 * Maps each CMD_ value to its action; extras are read only by the commands that need them, and
	 * unknown values do nothing.
	 */
	protected void processStartCommand(int connectionCmd, Intent intent) {
		switch (connectionCmd) {
		
	    case CMD_CHANGE_CON:
	        initConHelper();
	        break;
	    case CMD_DISCONNECT:
	        disconnect();
	        break;
	    case CMD_DISCONNECT_WIDGET:
	    	disconnectWidget();
	        break;
	    case CMD_TOGGLE_MUTE:
	        toggleMute();
	        break;
	    case CMD_EXIT:
	        autoExit();
	        break;
	    case CMD_SEND:
	        String[] numbers = intent.getStringArrayExtra(EXTRA_NUMBER);
	        String message = intent.getStringExtra(EXTRA_MESSAGE);
	        // The thread id defaults to -1, so an intent missing any of numbers, message or thread
	        // id sends nothing.
	        long threadId = intent.getLongExtra(EXTRA_THREAD_ID, -1);
	        if (numbers != null && message != null &&
	                threadId != -1) {
	            sendSMS(threadId, numbers, message);
	        }
	        break;
	    case CMD_NOTIFY_STATE:
	    	showNotification(getState());
	    	break;
	    case CMD_CONNECT_WIDGET:
	        // The type is switched only when idle, or when the request is for Wifi and auto-switch
	        // is on. For example, with mCon=BT, connected, auto-switch on and a Wifi request, the
	        // preference becomes Wifi and connect() drops Bluetooth. A different type requested
	        // while busy without auto-switch is ignored.
	        int conType = intent.getIntExtra(EXTRA_CON_TYPE, mCon);

	        if (conType != mCon && (getState() == ConHelper.STATE_NONE ||
	              conType == Settings.CON_WIFI && Prefs.getSharedPreferences(this).getBoolean(getString(R.string.PREFS_AUTO_SWITCH_WIFI), false))) {

	            Prefs.getPreferences(this).setConType(conType);
	            connectWidget();
	        } else if (conType == mCon) {
	        	connectWidget();
	        }
	        break;
	    case CMD_MUTE_CALL:
	        muteCall();
	        break;
	    case CMD_END_CALL:
	        endCall();
	        break;
	    case CMD_ANSWER_CALL:
	        answerCall();
	        break;
	    case CMD_DIAL_CALL:
	        String number = intent.getStringExtra(EXTRA_NUMBER);
	        dialCall(number);
	        break;
	    case CMD_CONNECT_BOOT:
	    	connectBoot();
	    	break;  
	    case CMD_SEND_MESSAGE:
	    	String msg = intent.getStringExtra(EXTRA_MESSAGE);
	    	send(msg);
	    	break;
	    case CMD_CONNECT_SHORTCUT:
	    	// Without the extra the type passed on is -1.
	    	connectShortcut(intent.getIntExtra(EXTRA_CON_TYPE, -1));
	    	break;
	    case CMD_SEND_MMS:
	    	// The MMS temp id travels as a long under the EXTRA_MESSAGE key; -1 means it is absent
	    	// and nothing is sent.
	    	long tempId = intent.getLongExtra(EXTRA_MESSAGE, -1);
	    	if (tempId != -1) {
	    		sendMms(tempId);
	    	}
	    	break;
	    case CMD_STOP_IF_DISCONNECTED:
	    	int state = getState();
	    	
	    	// Stops only when the link is down and no activity is showing, so a visible UI keeps
	    	// the service alive.
	    	if ((state == ConHelper.STATE_NONE || state == ConHelper.STATE_CONNECTION_LOST) && !mActivityVisible) {
	    		disconnectQuietly();
	    		stopForeground(true);
	    		stopSelf();
	    	}
	    	break;
		}			            
	}

    /**
     * Does nothing in this class.
     */
    public void sendSMS(long threadId, String[] numbers, String message) {
    	
	}
    
    public void sendMms(long tempId) {
    	
	}

	/**
	 * Sends only while connected; any exception from building or sending the command is printed
	 * and the command is dropped.
	 */
	protected void sendServiceCmd(int index, String arg) {
        if (getState() == ConHelper.STATE_CONNECTED) {
            try {
                String message = Parser.sendServiceCmd(index,
                        arg);
                send(message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
	
	/**
	 * Clears the battery state first. When the reconnect preference is on (default true),
	 * Bluetooth retries only if its adapter is still on. Wifi retries when Wifi is on and joined
	 * to a network, or on the phone with hotspot mode. Otherwise Wifi may switch to Bluetooth.
	 * Every other case ends in CONNECTION_LOST, which stops the service unless an activity is
	 * visible.
	 */
	protected void onConnectionLost() {
    	resetBatteryStatus();
    	
    	if (Prefs.getSharedPreferences(this).getBoolean(
        		getString(R.string.PREFS_RECONNECT), true)){
	    	if (mCon == Settings.CON_BT && mBluetooth != null) {
	    	BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
	    	if (btAdapter != null && btAdapter.isEnabled()) {
	    		reconnect();
	    		return;
	    	}
	    	
	    } else if (mCon == Settings.CON_WIFI && mWifi != null) {
	    	WifiManager wfMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		    
		     // && binds tighter than ||, so this reads (Wifi on and joined) or (phone type and
		     // hotspot preference).
		     if (wfMgr.isWifiEnabled() && 
		         wfMgr.getConnectionInfo().getNetworkId() != -1 || 
		         getType() == Settings.TYPE_PHONE && 
		         Prefs.getSharedPreferences(this).getBoolean(getString(R.string.PREFS_HOTSPOT), false)) {
		           reconnect();
		           return;
		     } else if (Prefs.getSharedPreferences(this).getBoolean("autoSwitchBt", false)) {
		    	    // State is reset to 0 before switching, so connectShortcut sees a state other
		    	    // than 3 and starts connect(); the service is not stopped, as that connect
		    	    // runs in it.
		    	    updateStateQuickWorkAround(ConHelper.STATE_NONE); 
		    	    
		    	    String toast = "Wifi network connection lost. Switching to BT";
		            showToast(toast);
		            
		            connectShortcut(Settings.CON_BT);
		            return;
		     }
	     }
    	}
    	
		showToast("Tablet Talk connection lost.");
		updateState(ConHelper.STATE_CONNECTION_LOST);
	}
	
	/**
	 * Timeouts release the Wifi, screen and partial locks taken for the attempt; the connection
	 * state is left to the helper.
	 */
	protected void onConnectionFailed() {
		showToast("Tablet Talk connection timed out (Code 1)");
		
		lockWifi(false);
		lockScreen(false);
		lockPartial(false);
	}
	
	protected void onDiscoveryFailed() {
		showToast("Tablet Talk discovery timed out (Code 2)");

		lockWifi(false);
		lockScreen(false);
		lockPartial(false);
	}
	
	/**
	 * Drops any queued battery update and marks the status unknown (-1), so the notification stops
	 * showing stale battery data.
	 */
	protected void resetBatteryStatus() {
    	mHandler.removeMessages(ConHelper.MESSAGE_UPDATE_BATTERY);
		mBatteryStatus = -1;
    }
        
    /**
     * Publishes the state through ConStatus only; the bound client is told separately through
     * informClient.
     */
    private void updateWidgetState(int state) {
        ConStatus.setState(state);
	}
    
    /**
     * The lock is created once and is not reference counted, so one release frees it however many
     * times it was acquired. WIFI_MODE_FULL_HIGH_PERF only exists from API 12, which is why older
     * SDKs get WIFI_MODE_FULL.
     */
    public void lockWifi(boolean lock) {
        if (lock) {
            if (mWifiLock == null) {
                WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                if (wifiManager != null) {
                    mWifiLock = wifiManager.createWifiLock(
                            (Build.VERSION.SDK_INT < 12) ? WifiManager.WIFI_MODE_FULL : WifiManager.WIFI_MODE_FULL_HIGH_PERF, 
                                    "Wifi connectivity");
                    mWifiLock.setReferenceCounted(false);
                }
            }
            mWifiLock.acquire();
        } else {
            if (mWifiLock != null && mWifiLock.isHeld()) {
                mWifiLock.release();
            }
        }
    }

    /**
     * Both wait flags are cleared first, so a later radio ON broadcast won't start a second
     * connect. initConHelper then swaps in the helper for the saved type before the type-specific
     * checks run.
     */
    protected void connect() {
        sWaitingToConnectBt = false;
        sWaitingToConnectWifi = false;
        initConHelper();

        if (mCon == Settings.CON_BT) {
            preConnectBt();
        } else if (mCon == Settings.CON_WIFI) {
            preConnectWifi();
        }
    }
    
    /**
     * Saves the requested type, then connects unless the link is already up on that same type.
     */
    protected void connectShortcut(int conType) {
    	Prefs.getPreferences(this).setConType(conType);
    	
    	if (conType != mCon || 
    		getState() != ConHelper.STATE_CONNECTED) {
        	connect();
        }
    }
    
    /**
     * Turns Bluetooth on when auto-enable is set and marks the wait, so the BT_ON broadcast calls
     * connect(). The phone connects with a null address. Other types need a saved address that
     * passes checkBluetoothAddress, or the user is told to run setup.
     */
    private void preConnectBt() {
    	BluetoothAdapter btAdapter = BluetoothAdapter
                .getDefaultAdapter();

        if (btAdapter == null) {
            sWaitingToConnectBt = false;
            Toast.makeText(this, "Bluetooth is not supported on this device",
                    Toast.LENGTH_SHORT).show();
        } else if (!btAdapter.isEnabled()) {
            if (Prefs.getSharedPreferences(this).getBoolean(
                    getString(R.string.PREFS_AUTO_ENABLE_BT), false)) {
                sWaitingToConnectBt = true;
                Toast.makeText(
                        this,
                        "Enabling Bluetooth and waiting for it to turn on, please wait...",
                        Toast.LENGTH_SHORT).show();
                btAdapter.enable();
            } else {
                Toast.makeText(
                        this,
                        "Please enable Bluetooth before connecting. Note: turn on "
                        + "\"Auto-enable\" in settings for Tablet Talk to automatically enable it in the future.",
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            if (getType() == Settings.TYPE_PHONE) {
                connectBt(null);
            } else {
                String lastAddress = Prefs.getPreferences(this)
                        .getAddressBt();

                if (!BluetoothAdapter.checkBluetoothAddress(lastAddress)) {
                    Toast.makeText(this,
                            "Please open Tablet Talk to run Bluetooth setup",
                            Toast.LENGTH_SHORT).show();
                } else {
                    connectBt(lastAddress);
                }
            }
        }
    }
    
    private void preConnectWifi() {
    	// On the phone with hotspot mode, the Wifi checks below are skipped and connectWifi gets a
    	// null address.
    	if (getType() == Settings.TYPE_PHONE) {
            boolean hotspot = Prefs.getSharedPreferences(this).getBoolean(
                    getString(R.string.PREFS_HOTSPOT), false);

            if (hotspot) {
                connectWifi(null);
                return;
            }
        }

        WifiManager wfMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);

        if (!wfMgr.isWifiEnabled()) {
            if (Prefs.getSharedPreferences(this)
                    .getBoolean(getString(R.string.PREFS_AUTO_ENABLE_WIFI), false)) {
                // The wait flag is set only if setWifiEnabled accepted the request; the WIFI_ON
                // broadcast then calls connect().
                boolean success = wfMgr.setWifiEnabled(true);

                if (success) {
                    Toast.makeText(
                            this,
                            "Enabling Wifi and waiting for device to connect to a saved network...",
                            Toast.LENGTH_SHORT).show();
                    sWaitingToConnectWifi = true;
                }
            } else {
                Toast.makeText(this,
                        "Please enable Wifi and connect to a network",
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            WifiInfo info = wfMgr.getConnectionInfo();
            int networkId = info.getNetworkId();

            // A network id of -1 means Wifi is on but not joined to any network.
            if (networkId == -1) {
                Toast.makeText(this,
                        "Please connect to a Wifi network",
                        Toast.LENGTH_SHORT).show();
            } else {
                // mWifi is non-null here because connect() ran initConHelper with mCon set to
                // Wifi. A broadcast address that can't be resolved is stored as null rather than
                // aborting the connect.
                String lastAddress = WifiHelper.getSavedAddress(this,
                        networkId);

                try {
                    mWifi.setBroadcastAddress(WifiHelper
                            .getBroadcastAddress(this));
                } catch (UnknownHostException e) {
                    Log.d(TAG, "e", e);
                    mWifi.setBroadcastAddress(null);
                }
                connectWifi(lastAddress);
            }
        }
    }
    
    /**
     * Creates the partial wake lock lazily and without reference counting. A positive timeout lets
     * the system release it after that many milliseconds; zero or less holds it until
     * lockPartial(false).
     */
    protected void lockPartial(long timeout) {
    	if (mPartialLock == null) {
    		mPartialLock = ((PowerManager) getSystemService(
                    Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TabletTalk");
    		mPartialLock.setReferenceCounted(false);
    	}

        if (timeout > 0) {
        	mPartialLock.acquire(timeout);
        } else {
        	mPartialLock.acquire();
        }
    }

    /**
     * The reconnect time is clamped into 1..30000 ms: 0 or 45000 become 30000, while 10000 stays
     * 10000.
     */
    public void lockPartial(boolean lock) {
        if (lock) {
            long lockLength = Prefs.getPreferences(this)
                    .getReconnectTime();

            if (lockLength <= 0 || lockLength > 30000L) {
                lockLength = 30000L;
            }

            lockPartial(lockLength);
        } else {
            if (mPartialLock != null) {
            	mPartialLock.release();
            }
        }
    }

    /**
     * The dim-screen lock with ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired. It is held
     * for the same clamped reconnect time as the partial lock, and releasing it also drops the
     * object, so the next lock builds a new one.
     */
    public void lockScreen(boolean lock) {
        if (lock) {
        	// must keep screen on
        	if (mWakeLock == null) {
        		mWakeLock = ((PowerManager) getSystemService(
                        Context.POWER_SERVICE)).newWakeLock(
                                PowerManager.SCREEN_DIM_WAKE_LOCK |
                                PowerManager.ACQUIRE_CAUSES_WAKEUP, "TabletTalk");
        		mWakeLock.setReferenceCounted(false);
        	}

            long lockLength = Prefs.getPreferences(this).getReconnectTime();

            if (lockLength <= 0 || lockLength > 30000L) {
                lockLength = 30000L;
            }

            mWakeLock.setReferenceCounted(false);
            mWakeLock.acquire(lockLength);
        } else {
            if (mWakeLock != null) {
            	mWakeLock.release();
            	mWakeLock = null;
            }
        }
    }
    
    protected void connectWidget() {
        connect();
    }
    
    /**
     * At boot a radio that is off is turned on and the connect waits for its ON broadcast.
     * Otherwise it connects only when the state is still none, so a link that is already up or
     * forming is left alone.
     */
    protected void connectBoot() {
    	if (mCon == Settings.CON_BT) {
    		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
    		
    		// getDefaultAdapter can return null on devices without Bluetooth; connect() then
    		// tells the user.
    		if (btAdapter != null && !btAdapter.isEnabled()) {
    			sWaitingToConnectBt = true;
    			btAdapter.enable();
    			return; // connect() now would clear the wait flag
    		} else if (getState() != ConHelper.STATE_NONE) { 
    			return;
    		}
    	} else if (mCon == Settings.CON_WIFI) {
    		WifiManager wm = (WifiManager) this
                    .getSystemService(Context.WIFI_SERVICE);
            
    		if (!wm.isWifiEnabled()) {
    			sWaitingToConnectWifi = true;
    			wm.setWifiEnabled(true);
    			return;
    		} else if (getState() != ConHelper.STATE_NONE) {
    			return;
    		}
    	}
    	
    	connect();
    }
    
    protected void reconnect() {
    	mUiHandler
        .post(new ShowToast(
        "Tablet Talk connection lost. Attempting to reconnect..."));
    }
    
    protected void showToast(String toast) {
    	mUiHandler.post(new ShowToast(toast));
	}
    
    /**
     * Carries a toast text from a background thread to mUiHandler, so that Toast is created on the
     * main thread.
     */
    protected class ShowToast implements Runnable {
        private final String mText;

        public ShowToast(String text) {
            mText = text;
        }

        @Override
        public void run() {
            Toast.makeText(BluetoothService.this, mText, Toast.LENGTH_SHORT)
                    .show();
        }
    }
	
	/**
	 * The saved type decides the helper. Moving away from Wifi stops it and releases the locks,
	 * while moving away from Bluetooth only stops it. The new helper is created lazily with
	 * mHandler, so its events reach ServiceHandler. On a type change, its state is published
	 * without stopping the service. The reconnect time and link password are refreshed on every
	 * call.
	 */
	public void initConHelper() {
        int oldType = mCon;
        mCon = Prefs.getPreferences(this).getConType();

        if (mCon == Settings.CON_BT) {
        	if (mWifi != null) {
                mWifi.stop();
                mWifi = null;
                // release only here,
                // returning to same mode won't release here
                lockWifi(false);
                lockScreen(false);
                lockPartial(false);
            }

            if (mBluetooth == null) {
                mBluetooth = new BluetoothHelper(this, mHandler);
            }
            if (oldType != mCon) {
       			updateStateQuickWorkAround(mBluetooth.getState());
       		}
        } else if (mCon == Settings.CON_WIFI) {
        	if (mBluetooth != null) {
                mBluetooth.stop();
                mBluetooth = null;
            }
            if (mWifi == null) {
                mWifi = new WifiHelper(this, mHandler);
            }
            if (oldType != mCon) {
       			updateStateQuickWorkAround(mWifi.getState());
            }
            
            int port = Prefs.getPreferences(this).getPort();
            mWifi.setPort(port);
        }

        setReconnectTime();
        
        String password = Prefs.getSharedPreferences(this).getString(
        		getString(R.string.PREFS_CON_PW),
        		getString(R.string.def_pw)
        );
        ConHelper.setPassword(password);
    }

    /**
     * Reports the state of the helper that matches mCon, and STATE_NONE when that helper doesn't
     * exist yet.
     */
    public int getState() {
        return (mCon == Settings.CON_BT) && mBluetooth != null ? mBluetooth
                .getState()
                : (mCon == Settings.CON_WIFI) && mWifi != null ? mWifi.getState()
                        : ConHelper.STATE_NONE;
    }

    public boolean isSyncing() {
        return mSyncing;
    }

    protected void send(String message) {
        send(message, -1);
    }

    /**
     * A msgId of -1 is what the one-argument overload passes. The text is encoded with the
     * platform default charset, and the message is dropped when no helper matches mCon.
     */
    protected void send(String message, long msgId) {
        if (mCon == Settings.CON_BT && mBluetooth != null) {
            mBluetooth.write(message.getBytes(), msgId);
        } else if (mCon == Settings.CON_WIFI && mWifi != null) {
            mWifi.write(message.getBytes(), msgId);
        }
    }
    
    protected void sendDirectly(String message) {
        if (mCon == Settings.CON_BT) {
            mBluetooth.writeDirectly(message.getBytes());
        } else {
            mWifi.writeDirectly(message.getBytes());
        }
    }
    
    /**
     * Local binder: a client in the same process calls getService and then setClient to receive
     * state messages.
     */
    public class BinderLocal extends Binder {
        BluetoothService getService() {
            return BluetoothService.this;
        }
    }
    
    protected final IBinder mBinder = new BinderLocal();
    protected Handler mClientHandler;
    
    public void setClient(Handler client) {
        this.mClientHandler = client;
    }
    
    /**
     * The Bluetooth workaround flag is passed only on the tablet type with its preference on; Wifi
     * always gets false.
     */
    public void setReconnectTime() {
        long time = Prefs.getPreferences(this).getReconnectTime();
        boolean brokenBt = Prefs.getSharedPreferences(this).getBoolean(
                getString(R.string.PREFS_BT_FIX_XOOM), false) && 
                getType() == Settings.TYPE_TAB;
        
        if (mCon == Settings.CON_BT && mBluetooth != null) {
            mBluetooth.setReconnectTime(time, brokenBt);
        } else if (mWifi != null) {
            mWifi.setReconnectTime(time, false);
        }
    }
    
    public void setActivityVisible(boolean visible) {
    	mActivityVisible = visible;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning false means the system won't call onRebind when clients bind again; clients
        // detach themselves with removeClient.
        return false;
    }
    
    public void removeClient() {
        mClientHandler = null;
    }
    
    @Override
    public void onRebind(Intent intent) {
    }
    
    /**
     * Each overload silently drops the message when no client Handler is set.
     */
    void informClient(int what) {
    	if (mClientHandler != null) {
    		mClientHandler.obtainMessage(what).sendToTarget();
    	}
    }
    
    /**
     * The true/false result lets the caller fall back to another path when no client is listening,
     * as the version check in ServiceHandler does.
     */
    boolean informClient(int what, int arg1, int arg2, Object obj) {
    	if (mClientHandler != null) {
    		mClientHandler.obtainMessage(what, arg1, arg2, obj).sendToTarget();
    		return true;
    	}
    	
    	return false;
    }
    
    void informClient(int what, Bundle b) {
    	if (mClientHandler != null) {
        	Message msg = mClientHandler.obtainMessage(what);
            msg.setData(b);
            msg.sendToTarget();
        }
    }
    
    protected abstract void readMessage(Message msg);

    /**
     * Disconnects whichever helpers exist and releases every lock; the service keeps running and
     * the helpers stay in place for a later connect.
     */
    public synchronized void disconnect() {
        if (mBluetooth != null) {
            mBluetooth.disconnect();
        }
        
        if (mWifi != null) {
            mWifi.disconnect();
        }
        
        lockWifi(false);
        lockScreen(false);
        lockPartial(false);
    }
    
    /**
     * Stops the helpers and marks the widget state none, but sends no state message to the client.
     */
    public synchronized void disconnectQuietly() {
    	// don't disconnect
        if (mBluetooth != null) {
            mBluetooth.stop();
        }
        
        if (mWifi != null) {
            mWifi.stop();
        }

        updateWidgetState(ConHelper.STATE_NONE);

        lockWifi(false);
        lockScreen(false);
        lockPartial(false);
    }
    
    /**
     * Used from the widget: after the quiet teardown it forgets the client, optionally turns off
     * Bluetooth and Wifi per preferences, and stops the service.
     */
    public synchronized void disconnectWidget() {
    	disconnectQuietly();
		removeClient();

		if (Prefs.getSharedPreferences(this).getBoolean(
				getString(R.string.PREFS_AUTO_DISABLE_BT), false)) {
			BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

			if (btAdapter != null) {
				btAdapter.disable();
			}
		}

		if (Prefs.getSharedPreferences(this).getBoolean(
				getString(R.string.PREFS_AUTO_DISABLE_WIFI), false)) {
			WifiManager wifiManager = (WifiManager) this
					.getSystemService(Context.WIFI_SERVICE);
			wifiManager.setWifiEnabled(false);
		}

		stopSelf();
    }
    
    /**
     * Called when the radio in use goes off. With auto-exit on, the app exits. Otherwise the
     * client is told to refresh if the link is already idle, and the link is torn down.
     */
    protected void checkAutoExit() {
    	boolean autoExit = Prefs.getSharedPreferences(this).getBoolean(
                getString(R.string.PREFS_AUTO_EXIT), false);

    	if (autoExit) {
    		autoExit();
    	} else {
    		if (getState() == ConHelper.STATE_NONE) {
                informClient(ConHelper.MESSAGE_CON_CHANGE_ACTION);
            }

            disconnect();
    	}
	}
    
    /**
     * A visible activity is asked to exit through MESSAGE_EXIT and the service stays. Otherwise
     * the activity is launched with the autoExit extra, and the service tears the link down and
     * stops.
     */
    private void autoExit() {
    	if (mActivityVisible) {
    		informClient(ConHelper.MESSAGE_EXIT);
    	} else {
    		Intent intent = GeneralUtil.createActivityIntent(BluetoothService.this, getType());
    		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    			  .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		intent.putExtra("autoExit", true);
    		
            startActivity(intent);
            disconnectQuietly();
            stopSelf();
    	}
    }
    
    public void toggleMute() {
    }
    
    protected abstract void dialCall(String number);

    protected abstract void answerCall();
    
    protected abstract void endCall();
    
    protected abstract void muteCall();
    
    protected void toggleMute(boolean mute) {
	}

	/**
	 * Clears the wait flags so a later radio broadcast can't trigger a connect, then stops the
	 * helpers and releases the locks. The looper is quit last; Looper.quit discards any messages
	 * still queued on it.
	 */
	@Override
    public void onDestroy() {
        sWaitingToConnectBt = false;
        sWaitingToConnectWifi = false;
        
        if (mBluetooth != null) {
            mBluetooth.stop();
        }
        if (mWifi != null) {
            mWifi.stop();
        }
        
        mWifi = null;
        mBluetooth = null;
        updateWidgetState(ConHelper.STATE_NONE);
        // release here once for all
        lockWifi(false);
        lockScreen(false);
        lockPartial(false);
        toggleMute(false);
        unregister();
        stopForeground(true);
        ConStatus.setServiceRunning(false);
        mServiceLooper.quit();
    }

	protected void unregister() {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        lbm.unregisterReceiver(mConReceiver);
    }
	
	/** SERVICE HANDLER */
    protected final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }
        
        @Override
        public void handleMessage(Message msg) {
        	// Messages with what 42 and arg1 11 are handled here on new threads and never reach
        	// readMessage. If arg2 is below Parser.sVerCode, a message with arg2 = sVerCode +
        	// MmsConfig.getMaxMessageSize(true) is queued back. If it is equal, versionError is
        	// set and the disconnect runs on this handler. Larger values do nothing.
        	if (msg.what == 42 && 
        			msg.arg1 == 11) {
        		final int arg2 = msg.arg2;
        		final int verCode = Parser.sVerCode;
        		final int newArg2 = verCode + MmsConfig.getMaxMessageSize(true);
        		final int what = msg.what;
        		
        		new Thread() {
        			@Override
        			public void run() {
        		if (arg2 < verCode) {
        			new Thread() {
                        @Override
                        public void run() {
                            mHandler.obtainMessage(
                                    what,
                                    11, newArg2).sendToTarget();
                        }
                    }.start();
        		} else if (arg2 == Parser.sVerCode) {
        			versionError = true;
        			
        			new Thread() {
            			@Override
            			public void run() {
            				mHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    disconnect();

									// If no client receives the message, the activity is started
									// in a fresh task instead.
									if (!informClient(what,
											11, arg2, null)) {
										Intent resultIntent = GeneralUtil
												.createActivityIntent(
														BluetoothService.this, getType())
												.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
														| Intent.FLAG_ACTIVITY_NEW_TASK
														| Intent.FLAG_ACTIVITY_CLEAR_TASK);
										startActivity(resultIntent);
									}
                                }
                            });
                        }
                    }.start();
        		}
        			}
                }.start();
        	} else {
        	
            // Every other message goes to the subclass's readMessage before the shared handling
            // below, including -1500.
            readMessage(msg);
            
            switch (msg.what) {
            case -1500:
            	stopSelf();
            	break;
            case ConHelper.MESSAGE_STATE_CHANGE:
            	updateState(msg.arg1);
                break;
            case ConHelper.MESSAGE_FAILED:
                // Only arg2 == 0 with a real row id in arg1 marks that database row as failed and
                // notifies the client.
                if (msg.arg2 == 0 && msg.arg1 != -1) {
                	Toast.makeText(BluetoothService.this, "Error: not linked with phone",
                			Toast.LENGTH_SHORT).show();
                	mDbHelper
                            .setFailed(msg.arg1);
                	
                    informClient(msg.what);
                } break;
            case ConHelper.MESSAGE_TOAST:
            	mUiHandler.post(new ShowToast(
                        (String) msg.obj));
                break;
            case ConHelper.MESSAGE_STATE_CONNECTED:
            	sWaitingToConnectBt = false;
            	sWaitingToConnectWifi = false;
                lockScreen(false);
            	lockPartial(false);
            	toggleMute(true);

                // The helper puts the peer's name and address in a Bundle, missing or placeholder
                // values get display defaults, and Bluetooth saves them as the address used by
                // preConnectBt next time.
                Bundle b1 = (Bundle) msg.obj;
                String name = b1.getString("name");
                String address = b1.getString("address");

                if (name == null) {
                    name = "Device name";
                }

                if (address == null || address.equals("Address")) {
                    address = "Not yet configured";
                }
                
                if (mCon == Settings.CON_BT) {                    
                    SharedPreferences.Editor editor = Prefs
                            .getSharedPreferences(BluetoothService.this)
                            .edit();
                    editor.putString(
                            getString(R.string.PREFS_ADDRESSNAMEBT),
                            name);
                    editor.putString(
                            getString(R.string.PREFS_ADDRESSBT),
                            address);
                    editor.commit();
                } else {
                	updateWifiConfig(address);
                }

                showNotification(getState());
                informClient(
                        ConHelper.MESSAGE_STATE_CHANGE,
                        ConHelper.STATE_CONNECTED, 0, null);
                updateWidgetState(ConHelper.STATE_CONNECTED);
                onConnect();
                break;
            case ConHelper.MESSAGE_CONNECTION_LOST:
            	onConnectionLost();
                break;
            case ConHelper.MESSAGE_CONNECT_FAILED:
                onConnectionFailed();
                break;
            case ConHelper.MESSAGE_DISCOVERY_FAILED:
                onDiscoveryFailed();
                break;
            case ConHelper.MESSAGE_PLUGIN_INTENT:
            	Intent sendIntent = (Intent) msg.obj;
            	// The intent is broadcast with a receiver permission, so only apps holding that
            	// permission receive it.
            	sendBroadcast(sendIntent, 
            			"com.belreren.plugin.permission.BETA");
            	break;
            	}
        	}
        }
    }
    
    /**
     * Active states, or a visible activity, keep the foreground notification and clear the
     * disconnected one. For example, STATE_CONNECTION_LOST with no activity showing leaves the
     * foreground, posts the disconnected notice and stops the service.
     */
    void showNotification(int state) {
        Notification notif = NotifHelper.buildConNotif(
        		this, state, mCon, getType(), mBatteryStatus, mBatteryLevel);

        if ((state != ConHelper.STATE_NONE &&
        	state != ConHelper.STATE_CONNECTION_LOST) ||
        	mActivityVisible) { 
        	NotificationManager nm = (NotificationManager) getSystemService(
                    Context.NOTIFICATION_SERVICE);
        	nm.cancel(NotifHelper.NOTIF_DC);
        	
            startForeground(NotifHelper.NOTIF_FOREGROUND, notif);
        } else {
        	// close service
        	stopForeground(true);
        	
        	NotificationManager nm = (NotificationManager) getSystemService(
                    Context.NOTIFICATION_SERVICE);
        	nm.notify(NotifHelper.NOTIF_DC, notif);
        	stopSelf();
        }
    }
    
    /**
     * Same notification logic as showNotification but never calls stopSelf, for callers that are
     * about to connect again.
     */
    void showNotificationQuickWorkAround(int state) {
        Notification notif = NotifHelper.buildConNotif(
        		this, state, mCon, getType(), mBatteryStatus, mBatteryLevel);

        if ((state != ConHelper.STATE_NONE &&
        	state != ConHelper.STATE_CONNECTION_LOST) ||
        	mActivityVisible) { 
        	NotificationManager nm = (NotificationManager) getSystemService(
                    Context.NOTIFICATION_SERVICE);
        	nm.cancel(NotifHelper.NOTIF_DC);
        	
            startForeground(NotifHelper.NOTIF_FOREGROUND, notif);
        } else {
        	stopForeground(true);
        	
        	NotificationManager nm = (NotificationManager) getSystemService(
                    Context.NOTIFICATION_SERVICE);
        	nm.notify(NotifHelper.NOTIF_DC, notif);
        }
    }
    
    /**
     * The notification follows getState(), the live helper state, rather than the state value
     * passed in.
     */
    private void updateState(int state) {
    	updateStateHelper(state);
        showNotification(getState());
    }
    
    /**
	 * Same as updateState, but does not stop the service when disconnected.
	 * @param state
	 */
    private void updateStateQuickWorkAround(int state) {
    	updateStateHelper(state);
        showNotificationQuickWorkAround(getState());
    }
    
    private void updateStateHelper(int state) {
    	// CONNECTION_LOST is reported as NONE, so the client and widget only ever see none for a
    	// dropped link.
    	int fixedState = (state == ConHelper.STATE_CONNECTION_LOST) ? 
                ConHelper.STATE_NONE : state;
       
        informClient(ConHelper.MESSAGE_STATE_CHANGE, fixedState, 0,
                null);
        
        updateWidgetState(fixedState);
        
        // reset booleans
		switch (fixedState) {
		
		case ConHelper.STATE_CONNECTED:
			lockScreen(false);
			lockPartial(false);
			toggleMute(true);
			break;
		case ConHelper.STATE_LISTEN:
		case ConHelper.STATE_CONNECTING:
			sWaitingToConnectBt = false;
			sWaitingToConnectWifi = false;
			break;
		case ConHelper.STATE_NONE:
		case ConHelper.STATE_CONNECTION_LOST:
			sWaitingToConnectBt = false;
			sWaitingToConnectWifi = false;
			lockScreen(false);
			lockPartial(false);
			toggleMute(false);
			break;
		}
    }
    
    /**
     * Signs a fresh challenge with the stored password (or the default one) and sends it with this
     * build's version code; if building the message throws, the error is printed and nothing is
     * sent.
     */
    protected void sendVersion() {
		try {
			int ver = Version.getVersionCode(this);
			String password = Prefs.getSharedPreferences(this).getString(
            		getString(R.string.PREFS_CON_PW),
            		getString(R.string.def_pw)
		    );
			String challenge = ConHelper.generateChallenge();
			String signature = ConHelper.getSignature(challenge, password);
			String msg = Parser.sendVersion(ver, challenge, signature, false);
			send(msg);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
    
    /**
     * Applies only in Wifi mode; it relies on mWifi having been created by initConHelper.
     */
    public void setPort(int port) {
    	if (mCon == Settings.CON_WIFI) {
    		mWifi.setPort(port);
    	}
    }
}
