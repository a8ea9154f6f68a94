package com.norlarel.belreren;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ImageView;

import com.norlarel.belreren.util.ConStatus;
import com.norlarel.belreren.util.Parser;
import com.norlarel.belreren.util.Prefs;
import com.belreren.dynavox.phone.R;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Shared set-up for the link tests: one side runs in the app, the other is a Peer in the test. */
public abstract class LinkBase {
    protected Application app;
    protected final List<ServiceController<?>> services = new ArrayList<>();
    protected final List<Peer> peers = new ArrayList<>();
    protected int widgetId;

    @Before
    public void setUpLink() {
        app = RuntimeEnvironment.getApplication();
        // One JVM runs many tests: these singletons must see this test's application.
        ReflectionHelpers.setStaticField(Prefs.class, "sInstance", null);
        ReflectionHelpers.setStaticField(ConStatus.class, "sInstance", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ConStatus.init(app);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, 2).putExtra(BatteryManager.EXTRA_LEVEL, 45)
                .putExtra(BatteryManager.EXTRA_SCALE, 50));
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setNetworkId(3);
        shadowOf(wm).setConnectionInfo(info);
        widgetId = shadowOf(AppWidgetManager.getInstance(app))
                .createWidget(WidgetConnect.class, R.layout.widget_connect);
    }

    @After
    public void tearDownLink() {
        for (Peer p : peers)
            p.close();
        for (ServiceController<?> c : services)
            c.destroy();
    }

    /** type 1 tablet / 2 phone, con 1 Bluetooth / 2 WiFi. */
    protected void setPrefs(int type, int con, int port) {
        Prefs.getSharedPreferences(app).edit()
                .putString(app.getString(R.string.PREFS_TYPE), "" + type)
                .putString(app.getString(R.string.PREFS_CON), "" + con)
                .putString(app.getString(R.string.PREFS_PORT), "" + port).commit();
    }

    protected static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    protected <T extends BluetoothService> T startService(Class<T> cls, Intent intent) {
        ServiceController<T> c = Robolectric.buildService(cls, intent).create();
        services.add(c);
        c.startCommand(0, services.size());
        return c.get();
    }

    protected <T extends BluetoothService> T startService(Class<T> cls, int cmd) {
        return startService(cls, new Intent(app, cls).putExtra(BluetoothService.EXTRA_CMD, cmd));
    }

    /** Runs the main looper until cond holds (10 s at most). */
    protected void waitFor(Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!cond.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String version(String password, boolean tablet) throws Exception {
        String c = ConHelper.generateChallenge();
        return Parser.sendVersion(1, c, ConHelper.getSignature(c, password), tablet);
    }

    protected String defPw() {
        return app.getString(R.string.def_pw);
    }

    protected int widgetImage() {
        ImageView v = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId)
                .findViewById(R.id.widget_connect_btn);
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    protected static int notifIcon(BluetoothService s) {
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertNotNull(n);
        return n.icon;
    }

    /** The other side of the link, read through the app's own Parser. */
    protected class Peer {
        final LinkedBlockingQueue<Message> received = new LinkedBlockingQueue<>();
        final OutputStream out;
        final HandlerThread thread = new HandlerThread("peer");
        volatile boolean ended;
        final AutoCloseable closer;

        Peer(InputStream in, OutputStream out, AutoCloseable closer) {
            this.out = out;
            this.closer = closer;
            thread.start();
            final Handler h = new Handler(thread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    received.add(Message.obtain(msg));
                }
            };
            final InputStreamReader reader = new InputStreamReader(in);
            new Thread() {
                public void run() {
                    try {
                        new Parser(h).parse(reader);
                    } catch (Exception e) {
                    }
                    ended = true;
                }
            }.start();
            peers.add(this);
        }

        Message await(int what) throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            Message m;
            while ((m = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
                if (m.what == what)
                    return m;
            }
            throw new AssertionError("no message " + what);
        }

        void send(String xml) throws Exception {
            out.write(xml.getBytes());
            out.flush();
        }

        void close() {
            try {
                closer.close();
            } catch (Exception e) {
            }
            thread.quit();
        }
    }
}
