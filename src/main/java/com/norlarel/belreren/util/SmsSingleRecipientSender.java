package com.norlarel.belreren.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;

import java.util.ArrayList;

/**
 * Sends one SMS to one number through the platform, in several parts when long. Each part reports
 * "com.norlarel.belreren.event.MESSAGE_SENT" and, when asked for, the last part reports
 * "...MESSAGE_DELIVERED"; both carry idPhone and idTab for ServicePhone.
 */
public class SmsSingleRecipientSender {
    public static final String ACTION_SENT = "com.norlarel.belreren.event.MESSAGE_SENT";
    public static final String ACTION_DELIVERED = "com.norlarel.belreren.event.MESSAGE_DELIVERED";

    private final Context mContext;
    private final String mDest;
    private final String mMessageText;
    private final boolean mRequestDeliveryReport;
    private final long mIdPhone;
    private final long mIdTab;

    public SmsSingleRecipientSender(Context context, String dest, String msgText,
                                    boolean requestDeliveryReport, long idPhone, long idTab) {
        mContext = context;
        mDest = dest;
        mMessageText = msgText;
        mRequestDeliveryReport = requestDeliveryReport;
        mIdPhone = idPhone;
        mIdTab = idTab;
    }

    public boolean sendMessage() {
        try {
            SmsManager smsManager = SmsManager.getDefault();
            // split for the default SMS subscription; getDefault() would ask the SMS service for it
            ArrayList<String> messages = SmsManager.getSmsManagerForSubscriptionId(
                    SmsManager.getDefaultSmsSubscriptionId()).divideMessage(mMessageText);
            int count = messages.size();

            ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>(count);
            ArrayList<PendingIntent> deliveryIntents = new ArrayList<PendingIntent>(count);
            PendingIntent sent = getIntent(ACTION_SENT);
            for (int i = 0; i < count; i++) {
                sentIntents.add(sent);
                // only the last part asks for the delivery report
                deliveryIntents.add(mRequestDeliveryReport && i == count - 1
                        ? getIntent(ACTION_DELIVERED) : null);
            }

            if (count == 1)
                smsManager.sendTextMessage(mDest, null, messages.get(0), sentIntents.get(0),
                        deliveryIntents.get(0));
            else
                smsManager.sendMultipartTextMessage(mDest, null, messages, sentIntents,
                        deliveryIntents);
            return true;
        } catch (Exception e) {
            // no number, no text or no radio
            e.printStackTrace();
            return false;
        }
    }

    private PendingIntent getIntent(String action) {
        Intent intent = new Intent(action);
        intent.putExtra("idPhone", mIdPhone);
        intent.putExtra("idTab", mIdTab);
        // one request code per message keeps the extras of concurrent sends apart
        return PendingIntent.getBroadcast(mContext, (int) mIdPhone, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
