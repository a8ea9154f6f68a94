package com.norlarel.belreren.event;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Xml;

import com.norlarel.belreren.data.Telephony;
import com.norlarel.belreren.util.MmsConfig;
import com.norlarel.belreren.util.NetworkUtils;
import com.norlarel.belreren.util.Prefs;
import com.norlarel.belreren.util.SqliteWrapper;
import com.belreren.dynavox.phone.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TransactionSettings {
    private static final String TAG = "TabletTalk";
    private static final String[] APN_PROJECTION = {
            "type",
            "mmsc",
            "mmsproxy",
            "mmsport"
    };
    private static final int COLUMN_TYPE = 0;
    private static final int COLUMN_MMSC = 1;
    private static final int COLUMN_MMSPROXY = 2;
    private static final int COLUMN_MMSPORT = 3;

    private static final String PARTNER_APNS_PATH = "etc/apns-conf.xml";

    private static final Map<String, String> APN_MAP = createApnMap();

    private String mServiceCenter;
    private String mProxyAddress;
    private int mProxyPort = -1;
    private boolean mShouldCache = false;
    private String mApn;

    public static class ApnReadException extends Exception {
        private static final long serialVersionUID = 5920402839007597888L;
    }

    public TransactionSettings(Context context, String apn) throws ApnReadException {
        mApn = apn;
        Prefs prefs = Prefs.getPreferences(context);

        if (prefs.getMmsApnCustom()) {
            loadManualSettings(context);
        } else {
            Cursor cursor = null;
            boolean securityException = false;

            try {
                String where = null;
                String[] whereArgs = null;

                if (TextUtils.isEmpty(apn))
                    where = null;
                else {
                    where = "apn=?";
                    whereArgs = new String[]{apn.trim()};
                }

                cursor = SqliteWrapper.query(context, context.getContentResolver(),
                        Uri.withAppendedPath(Telephony.Carriers.CONTENT_URI, "current"),
                        APN_PROJECTION, where, whereArgs, null);
            } catch (SecurityException e) {
                securityException = true;
            }

            if (securityException && !TextUtils.isEmpty(apn)) {
                SharedPreferences preferences = context.getSharedPreferences("saved_apn", 0);
                String cached = preferences.getString(apn, null);

                if (cached != null) {
                    String[] values = cached.split(",");
                    mServiceCenter = values[0];

                    if (values.length > 1) {
                        mProxyAddress = values[1];
                        mProxyPort = Integer.parseInt(values[2]);
                    }
                } else {
                    if (!loadFromKnownApns(apn))
                        loadFromConfApns(context, apn);
                }
            } else {
                if (securityException)
                    throw new ApnReadException();

                if (cursor != null) {
                    try {
                        // Iterate through the list and look for an mms-capable APN.
                        while (cursor.moveToNext() && TextUtils.isEmpty(mServiceCenter)) {
                            if (isValidApnType(cursor.getString(COLUMN_TYPE),
                                    "mms")) {
                                mServiceCenter = NetworkUtils.trimV4AddrZeros(
                                        cursor.getString(COLUMN_MMSC).trim());
                                mProxyAddress = NetworkUtils.trimV4AddrZeros(
                                        cursor.getString(COLUMN_MMSPROXY));
                                if (isProxySet()) {
                                    String portString = cursor.getString(COLUMN_MMSPORT);
                                    try {
                                        mProxyPort = Integer.parseInt(portString);
                                    } catch (NumberFormatException e) {
                                    }
                                }
                            }
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }
        }
    }

    public TransactionSettings(String mmsc, String proxyAddress, int proxyPort) {
        mServiceCenter = mmsc != null ? mmsc.trim() : null;
        mProxyAddress = proxyAddress;
        mProxyPort = proxyPort;
    }

    private static Map<String, String> createApnMap() {
        Map<String, String> result = new HashMap<String, String>();
        result.put("fast.t-mobile.com", "http://mms.msg.eng.t-mobile.com/mms/wapenc");
        result.put("epc.tmobile.com", "http://mms.msg.eng.t-mobile.com/mms/wapenc");
        return Collections.unmodifiableMap(result);
    }

    private boolean loadFromKnownApns(String apn) {

        boolean found = true;
        String apnSettings = APN_MAP.get(apn);

        if (!TextUtils.isEmpty(apnSettings)) {
            String[] values = apnSettings.split(",");
            mServiceCenter = values[0];

            if (values.length > 1) {
                mProxyAddress = values[1];
                mProxyPort = Integer.parseInt(values[2]);
            }
        } else {
            found = false;
        }

        return found;
    }

    private void loadFromConfApns(Context context, String apn) throws ApnReadException {
        File confFile = new File(Environment.getRootDirectory(), PARTNER_APNS_PATH);
        FileReader confreader = null;

        try {
            confreader = new FileReader(confFile);
            XmlPullParser confparser = Xml.newPullParser();
            confparser.setInput(confreader);
            MmsConfig.beginDocument(confparser, "apns");
            loadApns(context, confparser, apn);
        } catch (FileNotFoundException e) {

        } catch (Exception e) {

        } finally {
            try {
                if (confreader != null)
                    confreader.close();
            } catch (IOException e) {
            }
        }

        if (mServiceCenter == null)
            throw new ApnReadException();
        else
            mShouldCache = true;
    }

    private void loadApns(Context context, XmlPullParser parser, String apn) {
        try {
            if (parser != null) {
                while (true) {
                    MmsConfig.nextElement(parser);

                    if ("apn".equals(parser.getName())) {
                        String xmlApn = parser.getAttributeValue(null, "apn");

                        if (apn.equals(xmlApn) && isValidApnType(
                                parser.getAttributeValue(null, "type"), "mms")) {
                            mServiceCenter = parser.getAttributeValue(null, "mmsc");

                            if (mServiceCenter != null) {
                                mServiceCenter = NetworkUtils.trimV4AddrZeros(
                                        mServiceCenter.trim());
                            }

                            if (!TextUtils.isEmpty(mServiceCenter)) {
                                mProxyAddress = NetworkUtils.trimV4AddrZeros(
                                        parser.getAttributeValue(null, "mmsproxy"));

                                if (isProxySet()) {
                                    String portString = parser.getAttributeValue(null, "mmsport");

                                    try {
                                        mProxyPort = Integer.parseInt(portString);
                                    } catch (NumberFormatException e) {
                                    }
                                }

                                return;
                            }
                        }
                    } else
                        break;
                }
            }
        } catch (XmlPullParserException e) {

        } catch (IOException e) {

        }
    }

    private void loadManualSettings(Context context) {
        SharedPreferences preferences = Prefs.getSharedPreferences(context);
        mServiceCenter = preferences.getString(context.getString(R.string.PREFS_MMSC), null);
        mProxyAddress = preferences.getString(context.getString(R.string.PREFS_MMS_PROXY), null);

        if (isProxySet()) {
            String portString = preferences.getString(context.getString(R.string.PREFS_MMS_PORT),
                    null);

            try {
                mProxyPort = Integer.parseInt(portString);
            } catch (NumberFormatException e) {
            }
        }
    }

    public void cacheApn(Context context) {
        if (mShouldCache) {
            SharedPreferences preferences = context.getSharedPreferences("saved_apn", 0);
            StringBuilder value = new StringBuilder(mServiceCenter);

            if (isProxySet())
                value.append(',').append(mProxyAddress).append(',').append(mProxyPort);

            preferences.edit().putString(mApn, value.toString()).commit();
        }
    }

    public String getMmscUrl() {
        return mServiceCenter;
    }

    public String getProxyAddress() {
        return mProxyAddress;
    }

    public int getProxyPort() {
        return mProxyPort;
    }

    public boolean isShouldCache() {
        return mShouldCache;
    }

    public boolean isProxySet() {
        return (mProxyAddress != null && mProxyAddress.trim().length() != 0);
    }

    private static boolean isValidApnType(String types, String requestType) {
        if (!TextUtils.isEmpty(types)) {
            for (String t : types.split(",")) {
                if (t.equals(requestType) || t.equals("*"))
                    return true;
            }

            return false;
        } else
            return true;
    }
}
