package com.norlarel.belreren;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norlarel.belreren.util.ConStatus;
import com.belreren.dynavox.phone.R;

/**
 * The base of the two main screens, SMSActivityTab and SMSActivityPhone. While started it binds
 * the screen's service (ServiceTab or ServicePhone) as its client, shows the link state with a
 * connect/disconnect button and hands the service's messages to handleServiceMessage. Its helpers
 * start an activity and return false instead of throwing when nothing handles the intent.
 */
public abstract class SMSActivity extends FragmentActivity {

    private final Class<? extends BluetoothService> mServiceClass;
    protected BluetoothService mService;
    private TextView mTxtStatus;
    protected Button mBtnConnect;
    protected int mState = ConStatus.STATE_NONE;

    protected SMSActivity(Class<? extends BluetoothService> serviceClass) {
        mServiceClass = serviceClass;
    }

    /** Finds the status text and the connect button, which toggles the link. */
    protected void setupStatusViews(int txtStatusId, int btnConnectId) {
        mTxtStatus = (TextView) findViewById(txtStatusId);
        mBtnConnect = (Button) findViewById(btnConnectId);
        mBtnConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleConnection();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        bindService(new Intent(this, mServiceClass), mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mService != null) {
            mService.setActivityVisible(false);
            mService.removeClient();
            mService = null;
        }
        unbindService(mConnection);
    }

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mService = ((BluetoothService.BinderLocal) binder).getService();
            mService.setClient(mClientHandler);
            mService.setActivityVisible(true);
            updateStatus(mService.getState());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    private final Handler mClientHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            handleServiceMessage(msg);
        }
    };

    /** A message from the bound service (ConHelper.MESSAGE_*). */
    protected abstract void handleServiceMessage(Message msg);

    /** The status text the screen shows for a link state. */
    protected abstract int getStatusText(int state);

    protected void updateStatus(int state) {
        mState = state;
        if (mTxtStatus == null)
            return;
        mTxtStatus.setText(getStatusText(state));
        mBtnConnect.setText(isDisconnected() ? R.string.menu_connect : R.string.menu_disconnect);
    }

    protected boolean isDisconnected() {
        return mState == ConStatus.STATE_NONE || mState == ConStatus.STATE_CONNECTION_LOST;
    }

    protected void toggleConnection() {
        Intent intent = new Intent(this, mServiceClass);
        intent.putExtra("onStartCmd", isDisconnected()
                ? BluetoothService.CMD_CONNECT_WIDGET : BluetoothService.CMD_DISCONNECT);
        startService(intent);
    }

    protected void exit() {
        stopService(new Intent(this, mServiceClass));
        finish();
    }

    public static boolean startActivitySafe(Context context, Intent intent) {
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    public static boolean startActivityForResultSafe(Activity activity, Intent intent, int requestCode) {
        try {
            activity.startActivityForResult(intent, requestCode);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    public static boolean startActivityForResultSafe(Fragment fragment, Intent intent, int requestCode) {
        try {
            fragment.startActivityForResult(intent, requestCode);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
