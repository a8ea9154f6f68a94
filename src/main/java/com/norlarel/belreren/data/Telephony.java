package com.norlarel.belreren.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.util.Patterns;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The phone's SMS/MMS provider URIs and helpers the app uses. Members the SDK's
 * android.provider.Telephony has are taken from it; the rest are written here.
 */
public final class Telephony {

    private Telephony() {
    }

    public static final class Sms {
        public static final Uri CONTENT_URI = android.provider.Telephony.Sms.CONTENT_URI;

        public static final class Inbox {
            public static final Uri CONTENT_URI = android.provider.Telephony.Sms.Inbox.CONTENT_URI;
        }

        public static final class Sent {
            public static final Uri CONTENT_URI = android.provider.Telephony.Sms.Sent.CONTENT_URI;

            /**
             * Stores a sent message (read) in the provider's sent box and returns its uri, or
             * null if the provider refused it.
             */
            public static Uri addMessage(ContentResolver resolver, String address, String body,
                    String subject, Long date) {
                ContentValues values = new ContentValues(7);
                values.put(android.provider.Telephony.Sms.ADDRESS, address);
                if (date != null) {
                    values.put(android.provider.Telephony.Sms.DATE, date);
                }
                values.put(android.provider.Telephony.Sms.READ, 1);
                values.put(android.provider.Telephony.Sms.SUBJECT, subject);
                values.put(android.provider.Telephony.Sms.BODY, body);
                values.put(android.provider.Telephony.Sms.TYPE,
                        android.provider.Telephony.Sms.MESSAGE_TYPE_SENT);
                return resolver.insert(CONTENT_URI, values);
            }
        }

        public static final class Intents {
            public static SmsMessage[] getMessagesFromIntent(Intent intent) {
                return android.provider.Telephony.Sms.Intents.getMessagesFromIntent(intent);
            }
        }
    }

    public static final class Mms {
        public static final Uri CONTENT_URI = android.provider.Telephony.Mms.CONTENT_URI;

        /** "Name <addr>" gives addr. */
        private static final Pattern NAME_ADDR_EMAIL_PATTERN =
                Pattern.compile("\\s*(\"[^\"]*\"|[^<>\"]+)\\s*<([^<>]+)>\\s*");

        public static final class Draft {
            public static final Uri CONTENT_URI = android.provider.Telephony.Mms.Draft.CONTENT_URI;
        }

        /** Whether the address (bare, or "Name <addr>") is an e-mail address; null gives false. */
        public static boolean isEmailAddress(String address) {
            if (TextUtils.isEmpty(address)) {
                return false;
            }
            Matcher match = NAME_ADDR_EMAIL_PATTERN.matcher(address);
            String s = match.matches() ? match.group(2) : address;
            return Patterns.EMAIL_ADDRESS.matcher(s).matches();
        }
    }

    public static final class MmsSms {
        public static final Uri CONTENT_URI = android.provider.Telephony.MmsSms.CONTENT_URI;
    }

    public static final class Carriers {
        public static final Uri CONTENT_URI = android.provider.Telephony.Carriers.CONTENT_URI;
    }
}
