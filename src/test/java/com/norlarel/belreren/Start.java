package com.norlarel.belreren;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.providers.contacts.ContactsStub;
import com.android.providers.telephony.SmsMmsProvider;
import com.belreren.dynavox.phone.R;
import com.norlarel.belreren.util.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * The host runner: starts the app in Robolectric the way a launcher does, as a phone or as a
 * tablet, and plays the host's part while it runs (starts the activities and services the app
 * asks for, hands out service binders, runs the main looper). It then prints which activity shows
 * with its visible texts and saves a screenshot.
 *
 * mvn test -Dtest=Start -Dstart.type=phone|tablet|new [-Dstart.seconds=20] [-Dstart.port=4040]
 *     [-Dstart.sms=NUMBER:TEXT]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    private final Map<Class<?>, Service> mServices = new HashMap<>();
    private Application mApp;
    private ShadowApplication mHost;
    private int mStartId;

    @Test
    public void run() throws Exception {
        String type = System.getProperty("start.type", "phone");
        long seconds = Long.parseLong(System.getProperty("start.seconds", "20"));
        if (type.equals("tablet"))
            RuntimeEnvironment.setQualifiers("large-land");
        mApp = RuntimeEnvironment.getApplication();
        mHost = shadowOf(mApp);
        setUp(type, System.getProperty("start.port", "4040"));

        Activity current = launch(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        long end = System.currentTimeMillis() + seconds * 1000;
        // -Dstart.sms=NUMBER:TEXT: an SMS arrives in the phone's store halfway through the run.
        String sms = System.getProperty("start.sms");
        while (System.currentTimeMillis() < end) {
            if (sms != null && System.currentTimeMillis() > end - seconds * 500) {
                receiveSms(sms);
                sms = null;
            }
            shadowOf(Looper.getMainLooper()).idle();
            serveServices();
            Intent intent;
            while ((intent = mHost.getNextStartedActivity()) != null) {
                Activity next = startActivity(intent);
                if (next != null)
                    current = next;
            }
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        report(current, type);
    }

    /**
     * What the device holds before the launch: the stores the app reads, WiFi on a network, and
     * the stored type (none for a first run), port and, on a tablet, the phone's address.
     */
    private void setUp(String type, String port) {
        Robolectric.setupContentProvider(ContactsStub.class, ContactsStub.AUTHORITY);
        Robolectric.setupContentProvider(SmsMmsProvider.class, SmsMmsProvider.AUTHORITY);
        mApp.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        WifiManager wifi = (WifiManager) mApp.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setNetworkId(1);
        shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf(wifi).setConnectionInfo(info);
        SharedPreferences.Editor prefs = Prefs.getSharedPreferences(mApp).edit()
                .putString(mApp.getString(R.string.PREFS_PORT), port)
                .putString(mApp.getString(R.string.PREFS_CON), "2");
        if (!type.equals("new"))
            prefs.putString(mApp.getString(R.string.PREFS_TYPE), type.equals("tablet") ? "1" : "2");
        prefs.commit();
        mApp.getSharedPreferences("wifi_config", Context.MODE_PRIVATE).edit()
                .putString("1", "127.0.0.1").commit();
    }

    /** An SMS arrives in the phone's store, as the radio would put it there. */
    private void receiveSms(String sms) {
        ContentValues values = new ContentValues();
        values.put("address", sms.substring(0, sms.indexOf(':')));
        values.put("body", sms.substring(sms.indexOf(':') + 1));
        values.put("date", System.currentTimeMillis());
        mApp.getContentResolver().insert(Uri.parse("content://sms/inbox"), values);
        System.out.println("START an SMS arrives: " + sms);
    }

    @SuppressWarnings("unchecked")
    private Activity startActivity(Intent intent) throws ClassNotFoundException {
        ComponentName cn = intent.getComponent();
        if (cn == null || !cn.getPackageName().equals(mApp.getPackageName()))
            return null;
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(cn.getClassName());
        return launch(cls, intent);
    }

    /** Creates the activity; the services it starts in onCreate exist before it binds in onStart. */
    private Activity launch(Class<? extends Activity> cls, Intent intent) throws ClassNotFoundException {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).create();
        serveServices();
        return controller.start().postCreate(null).resume().visible().get();
    }

    private void serveServices() throws ClassNotFoundException {
        Intent intent;
        while ((intent = mHost.getNextStartedService()) != null)
            startService(intent);
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) throws ClassNotFoundException {
        ComponentName cn = intent.getComponent();
        if (cn == null || !cn.getPackageName().equals(mApp.getPackageName()))
            return;
        Class<? extends Service> cls = (Class<? extends Service>) Class.forName(cn.getClassName());
        Service service = mServices.get(cls);
        if (service == null) {
            ServiceController<? extends Service> controller = Robolectric.buildService(cls, intent).create();
            service = controller.get();
            mServices.put(cls, service);
            IBinder binder = service.onBind(intent);
            mHost.setComponentNameAndServiceForBindService(cn, binder);
        }
        service.onStartCommand(intent, 0, ++mStartId);
    }

    private void report(Activity activity, String type) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("START " + type + ": showing " + activity.getClass().getName()
                + (activity.isFinishing() ? " (finishing)" : ""));
        printTexts(root);
        int w = root.getWidth() > 0 ? root.getWidth() : 480, h = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target", "start-" + type + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("START screenshot: " + out.getAbsolutePath());
    }

    private void printTexts(View view) {
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  | " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
