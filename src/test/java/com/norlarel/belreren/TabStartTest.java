package com.norlarel.belreren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.belreren.dynavox.phone.R;
import com.norlarel.belreren.util.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.UUID;

/** The launcher: first-run welcome slides, then the main screen of the stored type. */
@RunWith(RobolectricTestRunner.class)
public class TabStartTest extends TabBase {

    int shareState() {
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, ShareActivity.class));
    }

    @Test
    public void firstRunWalksTheSlidesThenOpensTheStoredTypesScreen() {
        Prefs.getPreferences(app).setType(0);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView title = a.findViewById(R.id.welcome_title);
        TextView text = a.findViewById(R.id.welcome_text);
        assertEquals(app.getString(R.string.welcome_intro_title), title.getText().toString());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.welcome_prev).getVisibility());

        a.findViewById(R.id.welcome_next).performClick();
        assertEquals(app.getString(R.string.welcome_install_title), title.getText().toString());
        assertEquals(app.getString(R.string.welcome_install), text.getText().toString()); // the PLAY store's text
        assertEquals(View.VISIBLE, a.findViewById(R.id.welcome_prev).getVisibility());
        a.findViewById(R.id.welcome_prev).performClick();
        assertEquals(app.getString(R.string.welcome_intro_title), title.getText().toString());

        for (int i = 0; i < 3; i++)
            a.findViewById(R.id.welcome_next).performClick();
        assertTrue(a.isFinishing());
        // the first run stores the phone type
        assertEquals(SMSActivityPhone.class.getName(), nextActivity(a).getComponent().getClassName());
        assertEquals(2, Prefs.getPreferences(app).getType());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, shareState());
    }

    @Test
    public void storedTabletTypeOpensTheTabletScreenWithItsComponents() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = nextActivity(a);
        assertEquals(SMSActivityTab.class.getName(), next.getComponent().getClassName());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, shareState());
        assertEquals(1, Prefs.getPreferences(app).getType());
    }

    @Test
    public void mainScreenBindsTheServiceAndShowsTheLinkState() {
        ActivityController<SMSActivityTab> c = Robolectric.buildActivity(SMSActivityTab.class).setup();
        idle();
        assertTrue(service.mActivityVisible); // so new messages raise no popup
        assertTrue(nextService(BluetoothService.CMD_CONNECT_WIDGET) != null); // links at launch

        service.informClient(1, 3, 0, null);
        idle();
        assertEquals(app.getString(R.string.status_connected),
                ((TextView) c.get().findViewById(R.id.smsview_txt_status)).getText().toString());
        c.get().findViewById(R.id.smsview_btn_connect).performClick();
        assertTrue(nextService(BluetoothService.CMD_DISCONNECT) != null);

        c.pause().stop();
        assertFalse(service.mActivityVisible);
    }

    @Test
    public void bluetoothWithNoPhonePickedRunsTheSetupFromTheConnectButton() throws Exception {
        final String phone = "00:11:22:33:44:66";
        Prefs.getPreferences(app).setConType(1);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice other = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        BluetoothDevice mine = ShadowBluetoothDevice.newInstance(phone);
        shadowOf(mine).setName("My phone");
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(Arrays.asList(other, mine)));
        ShadowBluetoothDevice.reset();
        adapter.getRemoteDevice(phone).createRfcommSocketToServiceRecord(UUID.randomUUID()).close(); // dials on

        SMSActivityTab tab = Robolectric.buildActivity(SMSActivityTab.class).setup().get();
        idle();
        // the launch's connect finds no phone to link to
        service.onStartCommand(nextService(BluetoothService.CMD_CONNECT_WIDGET), 0, 1);
        assertEquals("Please open Tablet Talk to run Bluetooth setup", ShadowToast.getTextOfLatestToast());
        assertTrue(service.mBluetooth == null || service.mBluetooth.mConnectThread == null);
        Button connect = tab.findViewById(R.id.smsview_btn_connect);
        assertEquals(app.getString(R.string.menu_setup), connect.getText().toString());

        // a cancelled setup stores nothing and connects nothing
        connect.performClick();
        Intent setup = nextActivity(tab);
        assertEquals(BluetoothActivity.class.getName(), setup.getComponent().getClassName());
        shadowOf(tab).receiveResult(setup, Activity.RESULT_CANCELED, null);
        assertNull(nextService(BluetoothService.CMD_CONNECT_WIDGET));

        connect.performClick();
        setup = nextActivity(tab);
        BluetoothActivity wizard = Robolectric.buildActivity(BluetoothActivity.class, setup).setup().get();
        Button next = wizard.findViewById(R.id.button_scan);
        next.performClick();
        next.performClick();
        idle();
        ListView list = wizard.findViewById(android.R.id.list);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals("My phone\n" + phone, list.getItemAtPosition(1));
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        confirmLatestDialog();
        assertTrue(wizard.isFinishing());
        assertEquals(phone, Prefs.getPreferences(app).getAddressBt());
        assertEquals("My phone", Prefs.getSharedPreferences(app).getString(app.getString(R.string.PREFS_ADDRESSNAMEBT), null));

        // picked: the tablet dials the phone just picked
        shadowOf(tab).receiveResult(setup, shadowOf(wizard).getResultCode(), null);
        assertEquals(app.getString(R.string.menu_connect), connect.getText().toString());
        service.onStartCommand(nextService(BluetoothService.CMD_CONNECT_WIDGET), 0, 2);
        assertEquals(phone, ReflectionHelpers.getField(service.mBluetooth.mConnectThread, "mmAddress"));
        service.onDestroy();
    }
}
