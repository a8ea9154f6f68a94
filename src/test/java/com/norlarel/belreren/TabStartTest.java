package com.norlarel.belreren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.belreren.dynavox.phone.R;
import com.norlarel.belreren.util.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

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
}
