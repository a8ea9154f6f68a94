package com.norlarel.belreren.event;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.norlarel.belreren.ConHelper;
import com.norlarel.belreren.data.Telephony;
import com.norlarel.belreren.util.GeneralUtil;
import com.norlarel.belreren.util.MmsReader;
import com.norlarel.belreren.util.Prefs;

public class SmsMmsProcessor {
    public interface SmsMmsService {
        void syncReceivedSms(String from, String txt, long date);

        void syncSentSms(String to, String txt, long date);

        void syncReceivedMms(String from, String to, String txt, long date, String attachment,
                             String attachmentType);

        boolean isReady();
    }

    private static final String TAG = "TabletTalk";
    private static final boolean DEBUG = false;

    private static final String[] SMS_PROJECTION = new String[]{
            "_id",
            "address",
            "body",
            "date",
            "protocol",
            "type"
    };

    // type 2 = sent, type 1 = inbox
    private static final String SMS_WHERE_RECEIVED_SENT = "_id > ? AND (type = 2 OR type = 1)";

    private static final String SMS_WHERE_SENT = "_id > ? AND type = 2";

    private static final String[] THIRD_PARTY_PKG_INCOMPAT = {};


    long[] mSyncedSmsIds = new long[5];
    boolean mUseReceiver;
    boolean mCheckSent = true;

    SmsReceiver mSmsReceiver = new SmsReceiver();

    Handler mHandler;
    Context mContext;
    SmsMmsService mService;
    long mLastSmsId;
    long mLastMmsId;

    public static long getLastSmsId(Context ctx) {
        long lastId = 0;
        Cursor c = ctx.getContentResolver().query(
                Telephony.Sms.CONTENT_URI,
                new String[]{"_id"},
                null,
                null,
                "_id DESC LIMIT 1");

        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    lastId = c.getLong(0);
                }
            } finally {
                c.close();
            }
        }

        return lastId;
    }

    public SmsMmsProcessor(SmsMmsService service, Handler handler, Context ctx) {
        mHandler = handler;
        mService = service;
        mContext = ctx;
    }

    public void register() {
        mUseReceiver = shouldUseSmsReceiver();

        IntentFilter filter = new IntentFilter();
        filter.addAction("android.provider.Telephony.SMS_RECEIVED");
        filter.addAction("com.norlarel.belreren.event.MESSAGE_SENT");
        filter.addAction("com.norlarel.belreren.event.MESSAGE_DELIVERED");
        filter.addAction("com.norlarel.belreren.intent.action.TRANSACTION_COMPLETED_ACTION");
        filter.setPriority(500);
        mContext.registerReceiver(mSmsReceiver, filter);

        getLastIds();

        mContext.getContentResolver().
                registerContentObserver(Telephony.Sms.CONTENT_URI, true, mSmsObserver);
        mContext.getContentResolver().
                registerContentObserver(Telephony.MmsSms.CONTENT_URI, true, mMmsObserver);

    }

    public void unregister() {
        mContext.unregisterReceiver(mSmsReceiver);
        mContext.getContentResolver().unregisterContentObserver(mSmsObserver);
        mContext.getContentResolver().unregisterContentObserver(mMmsObserver);
    }

    ContentObserver mSmsObserver = new ContentObserver(mHandler) {
        @Override
        public void onChange(boolean selfChange) {
            if (mService.isReady()) {
                processSms();
            }
        }
    };

    ContentObserver mMmsObserver = new ContentObserver(mHandler) {
        @Override
        public void onChange(boolean selfChange) {
            if (mService.isReady()) {
                MmsReader mms = MmsReader.read(mContext, mLastMmsId);
                if (mms != null) {
                    mLastMmsId = mms.mId;
                    mService.syncReceivedMms(mms.mFrom, mms.mTo, mms.mText, mms.mDate,
                            mms.mData64, mms.mContentType);
                }
            }
        }
    };

    public void saveSentSmsToCp(String number, String message) {
        long id;

        synchronized (mSyncedSmsIds) {
            //prevents receiver from firing event on already synced sms
            mCheckSent = false;

            Uri uri = Telephony.Sms.Sent.addMessage(mContext.getContentResolver(),
                    number, message, null, null);

            try {
                id = ContentUris.parseId(uri);
                shouldSyncSms(id);
            } catch (Exception e) {
                e.printStackTrace();
            }

            mCheckSent = true;
        }
    }

    private boolean shouldUseSmsReceiver() {
        for (String pkg : THIRD_PARTY_PKG_INCOMPAT) {
            if (GeneralUtil.checkInstalled(mContext, pkg))
                return false;
        }

        return true;
    }

    private void getLastIds() {
        Cursor c = mContext.getContentResolver().query(
                Telephony.Mms.CONTENT_URI,
                new String[]{"_id"},
                null,
                null,
                "_id DESC LIMIT 1"
        );

        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    mLastMmsId = c.getLong(0);
                }
            } finally {
                c.close();
            }
        }

        mLastSmsId = getLastSmsId(mContext);
        mSyncedSmsIds[0] = mLastSmsId;
    }

    private void processSms() {
        Cursor c;
        boolean useReceiver = mUseReceiver && Prefs.sUseSmsReceiver;

        synchronized (mSyncedSmsIds) {
            if (useReceiver && !mCheckSent)
                return;

            c = mContext.getContentResolver().query(
                    Telephony.Sms.CONTENT_URI,
                    SMS_PROJECTION,
                    useReceiver ? SMS_WHERE_SENT : SMS_WHERE_RECEIVED_SENT,
                    new String[]{Long.toString(mLastSmsId)},
                    null
            );

            if (c != null) {
                try {
                    if (c.moveToNext()) {
                        String protocol = c.getString(4);
                        long id = c.getLong(0);

                        if (protocol == null || "0".equals(protocol)) {
                            if (shouldSyncSms(id)) {
                                String number = c.getString(1);
                                long date = c.getLong(3);
                                String message = c.getString(2);
                                int type = c.getInt(5);

                                if (TextUtils.isEmpty(number))
                                    number = "Unknown";

                                if (type == android.provider.Telephony.Sms.MESSAGE_TYPE_INBOX)
                                    mService.syncReceivedSms(number, message, date);

                                else if (type == android.provider.Telephony.Sms.MESSAGE_TYPE_SENT && mCheckSent)
                                    mService.syncSentSms(number, message, date);
                            }
                        }
                    }

                } finally {
                    c.close();
                }
            }
        }

    }

    private class SmsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("android.provider.Telephony.SMS_RECEIVED".equals(action) && mUseReceiver &&
                    Prefs.sUseSmsReceiver) {
                mHandler.obtainMessage(ConHelper.MESSAGE_SMS_RECEIVE_PHONE, intent).sendToTarget();
            } else if ("com.norlarel.belreren.intent.action.TRANSACTION_COMPLETED_ACTION".equals(action)) {
                int status = intent.getIntExtra("state", 2);
                mHandler.obtainMessage(ConHelper.MESSAGE_STATUS, status, 0, intent).sendToTarget();
            } else {
                mHandler.obtainMessage(ConHelper.MESSAGE_STATUS, getResultCode(), 0, intent)
                        .sendToTarget();
            }
        }
    }


    private boolean shouldSyncSms(long id) {
        synchronized (mSyncedSmsIds) {
            int minId = 0;

            for (int i = 0; i < mSyncedSmsIds.length; i++) {
                if (id == mSyncedSmsIds[i])
                    return false;
                else {
                    if (mSyncedSmsIds[i] < mSyncedSmsIds[minId])
                        minId = i;
                }
            }

            mLastSmsId = mSyncedSmsIds[minId];
            mSyncedSmsIds[minId] = id;
            return true;
        }
    }
}
