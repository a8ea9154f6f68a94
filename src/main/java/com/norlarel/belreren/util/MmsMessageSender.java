package com.norlarel.belreren.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.SmsManager;

import com.norlarel.belreren.data.MmsPduProvider;
import com.norlarel.belreren.data.pdu.EncodedStringValue;
import com.norlarel.belreren.data.pdu.PduComposer;
import com.norlarel.belreren.data.pdu.PduPersister;
import com.norlarel.belreren.data.pdu.SendReq;
import com.norlarel.belreren.event.TransactionBundle;
import com.norlarel.belreren.event.TransactionSettings;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Sends a stored MMS: loads it from the phone's MMS store, encodes it and hands it to
 * SmsManager.sendMultimediaMessage with the MMSC of TransactionSettings. The platform's result
 * is broadcast as TRANSACTION_COMPLETED_ACTION with "state" (1 sent, 3 APN error, 2 failed) and
 * the "idPhone"/"idTab" of the bundle.
 */
public class MmsMessageSender {
    public static final String TRANSACTION_COMPLETED_ACTION =
            "com.norlarel.belreren.intent.action.TRANSACTION_COMPLETED_ACTION";
    private static final String ACTION_MMS_SENT = "com.norlarel.belreren.util.MMS_SENT";
    private static final Uri SENT_URI = Uri.parse("content://mms/sent");

    private final Context mContext;
    private final TransactionBundle mBundle;

    public MmsMessageSender(Context context, TransactionBundle bundle) {
        mContext = context.getApplicationContext();
        mBundle = bundle;
    }

    /** To the ';'-separated numbers, dated now. */
    public static SendReq makeSendReq(String semiSepNumbers, CharSequence subject) {
        SendReq req = new SendReq();
        EncodedStringValue[] to = EncodedStringValue.extract(semiSepNumbers);
        if (to != null)
            req.setTo(to);
        if (subject != null && subject.length() > 0)
            req.setSubject(new EncodedStringValue(subject.toString()));
        req.setDate(System.currentTimeMillis() / 1000L);
        return req;
    }

    public boolean sendMessage() {
        final Uri msgUri = Uri.parse(mBundle.getUri());
        final String pduName = "send_" + mBundle.getIdPhone() + ".pdu";
        final File pduFile = MmsPduProvider.getFile(mContext, pduName);
        try {
            SendReq req = PduPersister.getPduPersister(mContext).load(msgUri);
            byte[] pdu = new PduComposer(req, "T" + Long.toHexString(System.currentTimeMillis()))
                    .make();

            String mmsc = null;
            try {
                TransactionSettings settings = new TransactionSettings(mContext, getApn());
                settings.cacheApn(mContext);
                mmsc = settings.getMmscUrl();
            } catch (TransactionSettings.ApnReadException e) {
                // the platform then uses its own APN
            }

            FileOutputStream os = new FileOutputStream(pduFile);
            try {
                os.write(pdu);
            } finally {
                os.close();
            }
            Uri contentUri = MmsPduProvider.getUri(mContext, pduName);

            String action = ACTION_MMS_SENT + "." + mBundle.getIdPhone();
            mContext.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    context.unregisterReceiver(this);
                    pduFile.delete();
                    int result = getResultCode();
                    int state = 2;
                    if (result == Activity.RESULT_OK) {
                        state = 1;
                        PduPersister.getPduPersister(context).move(msgUri, SENT_URI);
                    } else if (result == SmsManager.MMS_ERROR_INVALID_APN
                            || result == SmsManager.MMS_ERROR_CONFIGURATION_ERROR) {
                        state = 3;
                    }
                    broadcastResult(state);
                }
            }, new IntentFilter(action));
            PendingIntent sentIntent = PendingIntent.getBroadcast(mContext, 0,
                    new Intent(action), PendingIntent.FLAG_UPDATE_CURRENT);

            SmsManager.getDefault().sendMultimediaMessage(mContext, contentUri, mmsc, null,
                    sentIntent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            pduFile.delete();
            broadcastResult(2);
            return false;
        }
    }

    private void broadcastResult(int state) {
        Intent intent = new Intent(TRANSACTION_COMPLETED_ACTION);
        intent.putExtra("state", state);
        intent.putExtra("idPhone", mBundle.getIdPhone());
        intent.putExtra("idTab", mBundle.getIdTab());
        mContext.sendBroadcast(intent);
    }

    private String getApn() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm == null ? null : cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_MMS);
        return ni == null ? null : ni.getExtraInfo();
    }
}
