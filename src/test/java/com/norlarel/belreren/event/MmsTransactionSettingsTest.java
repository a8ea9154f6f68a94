package com.norlarel.belreren.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.belreren.dynavox.phone.R;
import com.norlarel.belreren.util.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Where the MMS sender's MMSC, proxy and port come from. */
@RunWith(RobolectricTestRunner.class)
public class MmsTransactionSettingsTest {

    /** The carrier table as a phone shows it: readable, or refused since Android 4.2. */
    public static class Carriers extends ContentProvider {
        static boolean sRefuse;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            if (sRefuse)
                throw new SecurityException("No permission to read APN settings");
            assertEquals("/carriers/current", uri.getPath());
            MatrixCursor c = new MatrixCursor(projection);
            if (args != null && !args[0].equals("carrier.apn"))
                return c;
            c.addRow(new Object[]{"default,supl", "http://not.mms/", "", ""});
            c.addRow(new Object[]{"default,mms", " http://mmsc.carrier/ ", "010.000.000.001", "8080"});
            return c;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(Prefs.class, "sInstance", null);
        Carriers.sRefuse = false;
        Robolectric.setupContentProvider(Carriers.class, "telephony");
    }

    @Test
    public void customSettingsWinOverTheCarrierTable() throws Exception {
        Prefs.getSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.PREFS_MMS_MANUAL), true)
                .putString(app.getString(R.string.PREFS_MMSC), "http://my.mmsc/")
                .putString(app.getString(R.string.PREFS_MMS_PROXY), "10.1.1.1")
                .putString(app.getString(R.string.PREFS_MMS_PORT), "9201").commit();
        TransactionSettings s = new TransactionSettings(app, "carrier.apn");
        assertEquals("http://my.mmsc/", s.getMmscUrl());
        assertEquals("10.1.1.1", s.getProxyAddress());
        assertEquals(9201, s.getProxyPort());
    }

    @Test
    public void carrierTableGivesTheFirstMmsApn() throws Exception {
        TransactionSettings s = new TransactionSettings(app, " carrier.apn ");
        assertEquals("http://mmsc.carrier/", s.getMmscUrl());
        assertEquals("10.0.0.1", s.getProxyAddress());
        assertEquals(8080, s.getProxyPort());
        // another APN has no row
        assertNull(new TransactionSettings(app, "other.apn").getMmscUrl());
    }

    @Test
    public void refusedCarrierTableFallsBackToCacheThenKnownApns() throws Exception {
        Carriers.sRefuse = true;
        app.getSharedPreferences("saved_apn", 0).edit()
                .putString("cached.apn", "http://cached/,1.2.3.4,81").commit();
        TransactionSettings s = new TransactionSettings(app, "cached.apn");
        assertEquals("http://cached/", s.getMmscUrl());
        assertEquals("1.2.3.4", s.getProxyAddress());
        assertEquals(81, s.getProxyPort());

        s = new TransactionSettings(app, "fast.t-mobile.com");
        assertEquals("http://mms.msg.eng.t-mobile.com/mms/wapenc", s.getMmscUrl());
        assertFalse(s.isProxySet());
        assertFalse(s.isShouldCache());

        for (String apn : new String[]{"unknown.apn", null}) {
            try {
                new TransactionSettings(app, apn);
                fail("no APN for " + apn);
            } catch (TransactionSettings.ApnReadException expected) {
            }
        }
    }
}
