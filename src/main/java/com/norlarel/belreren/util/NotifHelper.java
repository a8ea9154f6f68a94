/*
 * Builds and posts the app's status-bar notifications: a combined notification for incoming SMS,
 * an error notice, an incoming-call alert, and a connection-status notification that is returned
 * to the caller rather than posted. Incoming SMS are queued in the shared sMessageList, with
 * sOneThread tracking whether every queued message belongs to one thread. After each change,
 * updateSmsNotif cancels and re-posts the notification from a snapshot of that list. init must run
 * before any SMS notification is built, because it registers the receiver and creates the delete
 * intent that empties the queue when the user swipes the notification away.
 */
package com.norlarel.belreren.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LevelListDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;

import com.norlarel.belreren.CallActivity;
import com.norlarel.belreren.ConHelper;
import com.norlarel.belreren.Help;
import com.norlarel.belreren.Popup;
import com.norlarel.belreren.SMSActivityTab;
import com.norlarel.belreren.Settings;
import com.belreren.dynavox.phone.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Utility class for helping notify user about incoming important events.
 * As an example, available for incoming SMS messages, error events etc.
 */
public class NotifHelper {

    /**
     * Thread id that blockingClearThreadFromNotif treats as "every thread", emptying the whole
     * queue.
     */
    public static final long THREAD_ALL = -1;

    /**
     * Notification ids: posting again with the same id replaces the earlier notification of that
     * kind, so there is at most one SMS, one error and one incoming-call notification at a time.
     */
    private static final int NOTIF_SMS = 1;

    public static final int NOTIF_CALL_INCOMING = 3;
    public static final int NOTIF_CALL_MISSED = 4;
    public static final int NOTIF_CALL_ACTIVE = 5;
    private static final int NOTIF_ERROR = 6;
    public static final int NOTIF_DC = 11;
    public static final int NOTIF_FOREGROUND = 10;

    /**
     * Private broadcast action carried by the SMS notification's delete intent and matched by the
     * filter that init registers.
     */
    private static final String NOTIFICATION_DELETED_ACTION = "com.norlarel.belreren.NOTIFICATION_DELETED_ACTION";

    /**
     * Created in init. updateSmsNotif wraps it as the delete intent, so init must have run before
     * any SMS notification is posted.
     */
    private static Intent sNotificationOnDeleteIntent;
    private static OnDeletedReceiver sNotificationDeletedReceiver;

    /**
     * The queue can hold up to MAX_MESSAGES + 1 entries, and the inbox style shows at most
     * MAX_MESSAGES lines.
     */
    private static final int MAX_MESSAGES = 8;
    /**
     * Queue of unseen incoming messages, oldest at the head and newest at the tail. Every access
     * here synchronizes on the list itself, because workers, the delete receiver and callers
     * change it from different threads.
     */
    public static LinkedList<NotifMessage> sMessageList = new LinkedList<NotifMessage>();
    /**
     * True while all queued messages share one thread id. It picks between the per-contact layout
     * and the count/inbox layout, and is guarded by the sMessageList lock.
     */
    static boolean sOneThread = true;

    /**
     * Registers the delete receiver on the given context. Pair it with release on the same
     * context, or the registration outlives its owner.
     */
    public static void init(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(NOTIFICATION_DELETED_ACTION);

        sNotificationDeletedReceiver = new OnDeletedReceiver();
        context.registerReceiver(sNotificationDeletedReceiver, filter);
        sNotificationOnDeleteIntent = new Intent(NOTIFICATION_DELETED_ACTION);
    }

    /**
     * Does nothing when no receiver is registered. An unregister failure is swallowed, and the
     * field is nulled in finally, so a second call is a no-op.
     */
    public static void release(Context context) {
        if (sNotificationDeletedReceiver != null) {
            try {
                context.unregisterReceiver(sNotificationDeletedReceiver);
            } catch (Exception e) {
                // ignore
            } finally {
                sNotificationDeletedReceiver = null;
            }
        }
    }

    /**
     * Tapping the error opens the "mms" help page. The same string serves as both ticker and
     * title.
     */
    public static void showApnError(Context context) {
        Intent intent = Help.buildHelpIntent(context, "mms");

        int errorType = R.string.unable_to_send_mms;

        showError(context, intent, R.drawable.stat_notify_sms_failed,
                errorType, errorType,
                R.string.android_4_2_problem_1);
    }

    /**
     * Shows one error notification under NOTIF_ERROR, replacing any earlier one. The ticker, title
     * and text arguments are string resource ids, not literal text.
     */
    public static void showError(Context context, Intent intent, int icon,
                                 int ticker, int title, int text) {
        // FLAG_ONE_SHOT lets the tap intent fire only once, and auto-cancel removes the
        // notification when it is tapped.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_ONE_SHOT);

        String tickerText = context.getString(ticker);
        String contentTitle = context.getString(title);
        String contentText = context.getString(text);

        NotificationCompat.Builder n = new NotificationCompat.Builder(context);
        n.setWhen(System.currentTimeMillis());
        n.setContentIntent(pendingIntent);
        n.setSmallIcon(icon);
        n.setAutoCancel(true);

        n.setTicker(tickerText);
        n.setContentTitle(contentTitle);
        n.setContentText(contentText);

        int defaults = 0;

        SharedPreferences sp = Prefs.getSharedPreferences(context);
        // Vibration follows the call vibrate preference, not the SMS one. The default "2" means
        // vibrate only in vibrate ringer mode (see shouldVibrate).
        String vib = sp.getString(context.getString(R.string.PREFS_CALL_VIBRATE),
                "2");

        if (shouldVibrate(context, vib)) {
            defaults |= Notification.DEFAULT_VIBRATE;
        }

        defaults |= Notification.DEFAULT_LIGHTS;

        n.setDefaults(defaults);

        String tone = sp.getString(context.getString(R.string.PREFS_TONE),
                null);

        // A missing or empty tone preference means no sound. Any other value is parsed as a sound
        // URI.
        n.setSound(TextUtils.isEmpty(tone) ? null : Uri.parse(tone));

        Notification notif = n.build();

        NotificationManager nmgr = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        nmgr.notify(NOTIF_ERROR, notif);
    }

    /**
     * Removes the SMS notification and empties the queue together, so the next message starts a
     * fresh single-thread notification.
     */
    public static void cancelSmsNotif(Context context) {
        NotificationManager nmgr = (NotificationManager) context.
                getSystemService(Context.NOTIFICATION_SERVICE);

        nmgr.cancel(NOTIF_SMS);
        synchronized (sMessageList) {
            sMessageList.clear();
            sOneThread = true;
        }
    }

    /*
     * Clear messages with id's LE than the messageId
     */
    public static void clearMsgsFromNotif(final Context context,
                                          final long messageId) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The context and id are captured as finals by the runnable.
                blockingClearMsgsFromNotif(context, messageId);
            }
        }).start();
    }

    /*
     * Clear messages with id's LE than the messageId
     */
    public static void blockingClearMsgsFromNotif(Context context,
                                                  long messageId) {

        synchronized (sMessageList) {
            long aThreadId = 0;
            // Iterates over an array copy because removing from the LinkedList while iterating it
            // directly would throw ConcurrentModificationException.
            NotifMessage[] messages = sMessageList.toArray(new NotifMessage[sMessageList.size()]);

            for (NotifMessage msg : messages) {
                if (msg.mId <= messageId) {
                    // remove uses NotifMessage.equals, which matches by id only, so it drops the
                    // first entry with that id.
                    sMessageList.remove(msg);
                } else if (msg.mThreadId != aThreadId) {
                    // Recomputes sOneThread over the survivors: the first thread seen sets it
                    // true, and any later change of thread sets it false. Survivors in threads 7,
                    // 7, 9 end false; 7, 7 end true. If nothing survives, the flag is left
                    // unchanged.
                    sOneThread = aThreadId == 0;
                    aThreadId = msg.mThreadId;
                }
            }
        }

        // Runs outside the lock; updateSmsNotif takes its own snapshot. With an empty queue it
        // only cancels.
        updateSmsNotif(context, false);
    }

    /*
     * Clears a given threadId from notification bar
     */
    public static void clearThreadFromNotif(final Context context,
                                            final long threadId) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                blockingClearThreadFromNotif(context, threadId);
            }
        }).start();
    }

    /*
     * Clears a given threadId from notification bar
     */
    public static void blockingClearThreadFromNotif(Context context,
                                                    long threadId) {

        synchronized (sMessageList) {
            if (threadId == THREAD_ALL) {
                // sOneThread is not touched here. newMessage sets it true again when the queue
                // next holds a single message.
                sMessageList.clear();
            } else {
                long aThreadId = 0;
                // Iterates over an array copy so that removing from the live list is allowed.
                NotifMessage[] messages = sMessageList.toArray(new NotifMessage[sMessageList.size()]);

                for (NotifMessage msg : messages) {
                    if (msg.mThreadId == threadId) {
                        sMessageList.remove(msg);
                    } else if (msg.mThreadId != aThreadId) {
                        sOneThread = aThreadId == 0;
                        aThreadId = msg.mThreadId;
                    }
                }
            }
        }

        // cancels the current notification and re-posts the remaining messages
        updateSmsNotif(context, false);
    }

    // blocking / synchronous version - run from non-gui thread
    public static void newMessage(Context context, String address, String body, long time,
                                  long threadId, long messageId, String picUri,
                                  boolean showPopup) {
        SharedPreferences sp = Prefs.getSharedPreferences(context);
        boolean enabled = sp.getBoolean(context.getString(R.string.PREFS_SMS_NOTIF),
                true);

        if (!enabled) {
            return;
        }

        wakeScreen(context);

        NotifMessage message = new NotifMessage(messageId, threadId, address, body, time);

        synchronized (sMessageList) {
            // Caps the queue at MAX_MESSAGES + 1 entries. At 8 entries a new message is appended
            // (9); at 9 it overwrites the last slot, so the newest message is always at the tail.
            if (sMessageList.size() == MAX_MESSAGES + 1) {
                sMessageList.set(MAX_MESSAGES, message);
            } else {
                sMessageList.add(message);
            }

            // A lone message is a single thread by definition. Otherwise the newest thread is
            // compared with the head's thread, and any difference clears the flag for good until
            // the queue is emptied.
            if (sMessageList.size() == 1) {
                sOneThread = true;
            } else if (message.mThreadId != sMessageList.peek().mThreadId) {
                sOneThread = false;
            }
        }

        // Alerting mode sets the ticker, vibration and sound, which a plain refresh leaves out.
        updateSmsNotif(context, true);

        if (showPopup) {
            // FLAG_ACTIVITY_NEW_TASK is needed because the context here need not be an Activity.
            sp = Prefs.getSharedPreferences(context);

            if (sp.getBoolean(context.getString(R.string.PREFS_POPUP), true)) {
                Intent intent = new Intent(context, Popup.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_NEW_TASK);

                intent.putExtra(Popup.EXTRA_NUMBER, address);
                intent.putExtra(Popup.EXTRA_TEXT, body);
                intent.putExtra(Popup.EXTRA_THREAD_ID, threadId);
                intent.putExtra(Popup.EXTRA_MSG_ID, messageId);
                intent.putExtra(Popup.EXTRA_TIMESTAMP, time);
                intent.putExtra(Popup.EXTRA_PIC, picUri);

                context.startActivity(intent);
            }
        }
    }

    // updates the SMS notification on a new worker thread
    public static void nonBlockingUpdateSmsNotif(final Context context, final boolean ifNew) {
        new Thread(new Runnable() {
            public void run() {
                updateSmsNotif(context, ifNew);
            }
        }).start();
    }

    // blocking / synchronous version - run from non-gui thread
    private static void updateSmsNotif(Context context, boolean alert) {

        Resources res = context.getResources();
        Intent intent;
        CharSequence tickerMessage = null;
        String title;

        NotificationManager notificationMgr = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Cancelling first means that, once the queue empties, no stale notification is left after
        // the early return.
        notificationMgr.cancel(NOTIF_SMS);

        // Dismissals and clears change the list on other threads, so it is read from a copy taken
        // under its lock.
        LinkedList<NotifMessage> messageList;
        boolean oneThread;
        synchronized (sMessageList) {
            messageList = new LinkedList<NotifMessage>(sMessageList);
            oneThread = sOneThread;
        }
        int totalMessages = messageList.size();

        if (totalMessages == 0) {
            return;
        }

        String pref = Prefs.getSharedPreferences(context).getString(context.getString(R.string.PREFS_NOTIF_PRIV), null);

        // "2" hides the senders as well, "1" hides only the message texts
        boolean needSenders = pref == null || !"2".equals(pref);
        // Mapping: null or unknown gives senders shown, texts shown; "1" gives senders shown,
        // texts hidden; "2" gives both hidden (needSenders false, privacy true).
        boolean privacy = "1".equals(pref) || !needSenders;

        // The tail is the newest message; its time stamps the notification and drives the ticker
        // and the single-message text.
        NotifMessage mostRecentNotification = messageList.getLast();

        NotificationCompat.Builder notification = new NotificationCompat.Builder(context)
                .setWhen(mostRecentNotification.mTimeMillis);

        if (alert) {
            if (privacy) {
                // Under privacy the ticker never shows sender or body.
                tickerMessage = "New message";
            } else {
                tickerMessage = buildTickerMessage(context, mostRecentNotification.mAddress,
                        mostRecentNotification.mBody);
            }
        }

        if (alert) {
            notification.setTicker(tickerMessage);
        }

        Bitmap avatar = null;

        // One tap intent for every layout. The thread extra is added only in the single-thread
        // case.
        intent = new Intent(context, SMSActivityTab.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK);

        // Puts the current time into each tap intent as an extra.
        intent.putExtra("com.belreren.intent.extra.TIME", System.currentTimeMillis());

        // The contact's name becomes the title only when every message is from one thread and
        // senders may be shown. Otherwise the title is the message count.
        if (oneThread && needSenders) {
            Contact contact =
                    Contact.get(mostRecentNotification.mAddress, false);

            title = contact.getName();

            // The avatar large icon is only set on API level 11 and higher.
            if (Build.VERSION.SDK_INT >= 11) {
                BitmapDrawable bd = (BitmapDrawable) contact.getAvatar(context, null);

                if (bd != null) {
                    avatar = bd.getBitmap();

                    if (avatar != null) {
                        int idealIconHeight =
                                res.getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
                        int idealIconWidth =
                                res.getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
                        // Only smaller avatars are rescaled, to the platform's large-icon size.
                        // Taller ones are passed through unchanged.
                        if (avatar.getHeight() < idealIconHeight) {
                            // Scale up to the ideal large icon size.
                            avatar = Bitmap.createScaledBitmap(
                                    avatar, idealIconWidth, idealIconHeight, true);
                        }

                        if (avatar != null) {
                            notification.setLargeIcon(avatar);
                        }
                    }
                }
            }

            intent.putExtra("com.belreren.intent.extra.THREAD", mostRecentNotification.mThreadId);
        } else {
            title = res.getString(R.string.message_count_notification,
                    Integer.valueOf(totalMessages));
        }

        // Request code 0 with FLAG_UPDATE_CURRENT makes later posts replace the earlier intent's
        // extras, so the thread extra never goes stale.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        notification.setSmallIcon(R.drawable.stat_notify_sms);
        notification.setContentTitle(title)
                .setContentIntent(pendingIntent)
                .setPriority(Notification.PRIORITY_DEFAULT);

        int defaults = 0;

        // Vibration and sound are set only when alerting. A silent refresh keeps only the lights
        // default.
        if (alert) {
            SharedPreferences sharedPrefs = Prefs.getSharedPreferences(context);

            String vib = sharedPrefs.getString(context.getString(R.string.PREFS_SMS_VIBRATE),
                    "2");

            if (shouldVibrate(context, vib)) {
                defaults |= Notification.DEFAULT_VIBRATE;
            }

            String tone = sharedPrefs.getString(context.getString(R.string.PREFS_TONE),
                    null);

            notification.setSound(TextUtils.isEmpty(tone) ? null : Uri.parse(tone));
        }

        defaults |= Notification.DEFAULT_LIGHTS;

        notification.setDefaults(defaults);

        // set up delete intent
        notification.setDeleteIntent(PendingIntent.getBroadcast(context, 0,
                sNotificationOnDeleteIntent, 0));

        Notification noti = null;

        // Several messages with senders visible and either texts shown or multiple threads.
        // Example: 3 messages, 2 threads, pref "1" gives the inbox of names. 3 messages in 1
        // thread with pref "1" falls to the else branch and shows only the count.
        if (totalMessages != 1 && (!privacy || !oneThread) && needSenders) {
            if (oneThread) {
                SpannableStringBuilder buf = new SpannableStringBuilder();

                NotifMessage[] messages =
                        messageList.toArray(new NotifMessage[messageList.size()]);

                int length = messages.length;

                // Walks from the tail, so the expanded text lists messages newest first, one per
                // line.
                for (int i = (length - 1); i >= 0; i--) {
                    NotifMessage msg = messages[i];
                    buf.append(msg.formatBigMessage(context));

                    if (i != 0) {
                        buf.append('\n');
                    }
                }

                String header = res.getString(R.string.message_count_notification,
                        Integer.valueOf(totalMessages));

                notification.setContentText(header);
                noti = new NotificationCompat.BigTextStyle(notification).bigText(buf)
                        .setSummaryText(avatar == null ? null : " ").build();
            } else {
                // Iterating from the head keeps the first, and therefore oldest, queued message of
                // each thread as that thread's line.
                HashSet<Long> uniqueThreads = new HashSet<Long>(messageList.size());

                ArrayList<NotifMessage> senders =
                        new ArrayList<NotifMessage>();

                Iterator<NotifMessage> iter = messageList.iterator();

                while (iter.hasNext()) {
                    NotifMessage info = iter.next();
                    if (!uniqueThreads.contains(info.mThreadId)) {
                        uniqueThreads.add(info.mThreadId);
                        senders.add(info);
                    }
                }

                CharSequence header = formatSenders(context, senders);
                notification.setContentText(header);

                NotificationCompat.InboxStyle inbox = new NotificationCompat.InboxStyle(notification);
                inbox.setSummaryText(" ");
                int uniqueThreadMessageCount = senders.size();

                for (int i = 0; i < Math.min(MAX_MESSAGES, uniqueThreadMessageCount); i++) {
                    NotifMessage info = senders.get(i);
                    // Under privacy each inbox line is only the sender's name; otherwise it is
                    // name, separator and body.
                    if (privacy) {
                        inbox.addLine(info.getName());
                    } else {
                        inbox.addLine(info.formatInboxMessage(context));
                    }
                }

                noti = inbox.build();
            }
        } else {
            CharSequence bigText;

            // Single message, or privacy within one thread: shows the newest body, or only the
            // count when texts are hidden.
            if (!privacy) {
                bigText = mostRecentNotification.formatBigMessage(context);
                notification.setContentText(bigText);
            } else {
                bigText = res.getString(R.string.message_count_notification,
                        Integer.valueOf(totalMessages));
                notification.setContentText(bigText);
            }

            noti = new NotificationCompat.BigTextStyle(notification).bigText(bigText).build();
        }

        notificationMgr.notify(NOTIF_SMS, noti);
    }

    /**
     * format "Alice, Bob, Carol"
     */
    private static CharSequence formatSenders(Context context, ArrayList<NotifMessage> senders) {
        String separator = context.getString(R.string.enumeration_comma);
        SpannableStringBuilder nameBuilder = new SpannableStringBuilder();
        int len = senders.size();

        for (int i = 0; i < len; ++i) {
            final NotifMessage info = senders.get(i);

            if (i > 0) {
                nameBuilder.append(separator);
            }
            nameBuilder.append(info.getName());
        }

        return nameBuilder;
    }

    /**
     * format "Alice: Hey what's up?"
     */
    private static CharSequence buildTickerMessage(Context context, String address, String body) {
        Contact contact = Contact.get(address, false);
        String displayName = contact.getName();

        StringBuilder buf = new StringBuilder(
                displayName == null ? "" : displayName.replace('\n', ' ').replace('\r', ' '));

        buf.append(':').append(' ');

        // The bold span covers the name plus ": ". For the name "Ann", offset is 5, so "Ann: " is
        // bold and the body is plain.
        int offset = buf.length();

        if (!TextUtils.isEmpty(body)) {
            buf.append(body.replace('\n', ' ').replace('\r', ' '));
        }

        SpannableString spanText = new SpannableString(buf.toString());
        spanText.setSpan(new StyleSpan(Typeface.BOLD), 0, offset,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spanText;
    }

    /**
     * Skips everything if incoming-call detection is off or CallManager rejects the call.
     * Otherwise it wakes the screen, posts the ringing notification and also starts CallActivity
     * directly.
     */
    public static void incomingCall(Context context, String number) {
        SharedPreferences sp = Prefs.getSharedPreferences(context);

        // no in call detection?
        if (!sp.getBoolean(context.getString(R.string.PREFS_CALL_IN), true)) {
            return;
        }

        CallManager callmgr = CallManager.getInstance(context);

        if (!callmgr.incomingCall(context, number)) {
            return;
        }

        wakeScreen(context);

        String tickerText =
                callmgr.mCall.mContact.getNameAndNumber();

        Intent intent = new Intent(context, CallActivity.class).
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_ONE_SHOT limits the tap intent to one use.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder n = new NotificationCompat.Builder(context);
        n.setWhen(System.currentTimeMillis());
        n.setContentIntent(pendingIntent);
        n.setSmallIcon(R.drawable.stat_sys_phone_call_ringing);
        n.setAutoCancel(true);

        n.setTicker(tickerText);
        n.setContentTitle("Incoming call");
        n.setContentText(tickerText);

        String vib = sp.getString(context.getString(R.string.PREFS_CALL_VIBRATE),
                "2");

        if (shouldVibrate(context, vib)) {
            // Only vibration is set as a default here; lights are not requested.
            n.setDefaults(Notification.DEFAULT_VIBRATE);
        }

        String tone = sp.getString(context.getString(R.string.PREFS_CALL_IN_TONE),
                null);

        // The ringtone plays on the ring stream, so it follows the ringer volume rather than the
        // notification volume.
        n.setSound(TextUtils.isEmpty(tone) ? null : Uri.parse(tone),
                AudioManager.STREAM_RING);

        Notification notif = n.getNotification();

        NotificationManager nmgr = (NotificationManager) context.
                getSystemService(Context.NOTIFICATION_SERVICE);

        nmgr.notify(NOTIF_CALL_INCOMING, notif);

        context.startActivity(intent);
    }

    /**
     * Builds the connection notification for a tablet device type, so the battery large icon can
     * appear when connected.
     */
    public static Notification updateBatteryStatus(Context context, int con_state,
                                                   int con_type, int status, int level) {

        return buildConNotif(context, con_state, con_type, Settings.TYPE_TAB,
                status, level);
    }

    /**
     * Returns a built notification without posting it; the caller picks the id. con_state picks
     * the status text and icon, and con_type picks the Bluetooth or Wi-Fi icon set.
     */
    public static Notification buildConNotif(Context context, int con_state,
                                             int con_type, int device_type, int status, int level) {

        boolean hideNotif =
                Prefs.getSharedPreferences(context)
                        .getBoolean(context.getString(R.string.PREFS_HIDEICON), false);

        int icon, status_id;

        NotificationCompat.Builder n = new NotificationCompat.Builder(context);

        // con_type 1 is bluetooth, otherwise wifi
        switch (con_state) {
            case ConHelper.STATE_NONE: // disconnected
            case ConHelper.STATE_CONNECTION_LOST: // connection lost
                n.setOngoing(false);
                // Only these disconnected states make the notification dismissible
                // (setOngoing(false)).
                status_id = con_state == ConHelper.STATE_NONE ?
                        R.string.stat_disconnected : R.string.stat_connection_lost;
                icon = con_type == Settings.CON_BT ?
                        R.drawable.stat_bt_dc : R.drawable.stat_wifi_dc;
                break;
            case ConHelper.STATE_LISTEN:
            case ConHelper.STATE_CONNECTING:
                // A phone reports listening, any other device type reports connecting.
                // setOnlyAlertOnce keeps repeated updates quiet.
                status_id = device_type == Settings.TYPE_PHONE ?
                        R.string.stat_listening :
                        R.string.stat_connecting;

                icon = con_type == Settings.CON_BT ?
                        R.drawable.stat_bt_dc : R.drawable.stat_wifi_dc;

                n.setOnlyAlertOnce(true);
                break;
            case ConHelper.STATE_CONNECTED: // connected
                status_id = R.string.stat_connected;

                icon = con_type == Settings.CON_BT ?
                        R.drawable.stat_bt_connected : R.drawable.stat_wifi_connected;

                if (Build.VERSION.SDK_INT < 16 && hideNotif) {
                    // below 4.1 a hidden notification gets a neutral icon
                    icon = R.drawable.btn_exit;
                }

                // The battery icon needs a tablet, a known status (not -1) and the battery
                // preference on.
                if (device_type == Settings.TYPE_TAB
                        && status != -1) {

                    boolean showBattery =
                            Prefs.getSharedPreferences(context)
                                    .getBoolean(context.getString(R.string.PREFS_BATTERY), true);

                    if (showBattery) {

                        int drawable = (status == BatteryManager.BATTERY_STATUS_CHARGING ||
                                status == BatteryManager.BATTERY_STATUS_FULL) ?
                                R.drawable.stat_sys_battery_charge :
                                R.drawable.stat_sys_battery;

                        // setLevel picks the level-list entry for the level range that contains
                        // it, and that bitmap is used as the large icon. Charging and full both
                        // use the charging set.
                        LevelListDrawable batteryLevel = (LevelListDrawable)
                                context.getResources().getDrawable(drawable);

                        batteryLevel.setLevel(level);

                        Bitmap batteryIcon = ((BitmapDrawable) batteryLevel.getCurrent()).getBitmap();

                        n.setLargeIcon(batteryIcon);
                    }
                }
                break;
            default:
                status_id = R.string.stat_unknown;
                icon = con_type == Settings.CON_BT ?
                        R.drawable.stat_bt_dc : R.drawable.stat_wifi_dc;
                break;
        }

        // The hide-icon preference lowers the priority to minimum in every state.
        if (hideNotif) {
            n.setPriority(Notification.PRIORITY_MIN);
        }

        n.setSmallIcon(icon);

        String statusText = context.getString(status_id);

        n.setTicker(statusText);
        n.setContentText(statusText);
        n.setContentTitle("Tablet Talk");
        n.setWhen(System.currentTimeMillis());

        Intent intent = GeneralUtil.createActivityIntent(context, device_type);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request code -1, no flags: an existing matching PendingIntent is reused as is.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, -1, intent, 0);

        n.setContentIntent(pendingIntent);

        return n.build();
    }

    /**
     * "1" vibrates always, "2" only when the ringer is in vibrate mode, and any other value never.
     * Example: "2" in normal ringer mode gives false.
     */
    private static boolean shouldVibrate(Context context, String prefValue) {
        boolean vibrate = false;

        AudioManager audioManager =
                (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        boolean silent =
                audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE;

        boolean vibrateAlways = prefValue.equals("1");
        boolean vibrateSilent = prefValue.equals("2");

        if (vibrateAlways || (vibrateSilent && silent)) {
            vibrate = true;
        }

        return vibrate;
    }

    /**
     * The screen-dim preference is a millisecond count for a timed full wake lock. Null or "0"
     * skips it, and Long.parseLong throws on any non-numeric value.
     */
    private static void wakeScreen(Context context) {
        SharedPreferences sp = Prefs.getSharedPreferences(context);

        String awakeTime = sp.getString(context.getString(R.string.PREFS_NOTIF_SCREEN_DIM),
                null);

        if (!"0".equals(awakeTime) && awakeTime != null) {
            long time = Long.parseLong(awakeTime);

            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

            // ACQUIRE_CAUSES_WAKEUP turns the screen on, and ON_AFTER_RELEASE keeps it lit a
            // little longer after the timeout releases the lock.
            PowerManager.WakeLock lock = pm.newWakeLock(
                    PowerManager.ACQUIRE_CAUSES_WAKEUP |
                            PowerManager.ON_AFTER_RELEASE |
                            PowerManager.FULL_WAKE_LOCK,
                    "Tablet Talk Notification");

            lock.acquire(time);
        }
    }

    // this class is the data structure for the incoming messages to
    // display in pull down message list
    public static final class NotifMessage {
        public final long mId;
        public final long mThreadId;
        public final String mAddress;
        public final String mBody;
        public final long mTimeMillis;

        /**
         * Lazily filled cache of the contact's display name; null until getName first finds one.
         */
        public String mName;

        public NotifMessage(long id, long threadId, String address, String body,
                            long timeMillis) {
            mId = id;
            mThreadId = threadId;
            mAddress = address;
            mName = null;
            mBody = body;
            mTimeMillis = timeMillis;
        }

        /**
         * Looks the contact up on the first call and caches the name. If the lookup returns null,
         * each later call looks it up again.
         */
        public String getName() {
            if (mName == null) {
                Contact contact = Contact.get(mAddress, false);
                mName = contact.getName();
            }
            return mName;
        }

        /**
         * format the message body
         */
        public CharSequence formatBigMessage(Context context) {
            // Returns the body alone, or empty text when the body is null.
            SpannableStringBuilder msgBuf = new SpannableStringBuilder();

            if (mBody != null) {
                if (msgBuf.length() > 0) {
                    msgBuf.append('\n');
                }
                msgBuf.append(mBody);
            }

            return msgBuf;
        }

        public CharSequence formatInboxMessage(Context context) {
            // Collapses a newline followed by whitespace into one newline, so "a\n  \nb" becomes
            // "a\nb". A null or empty body becomes "".
            String body = TextUtils.isEmpty(mBody) ? "" : mBody.replaceAll("\\n\\s+", "\n");
            SpannableStringBuilder msgBuf = new SpannableStringBuilder();
            String name = getName();

            if (!TextUtils.isEmpty(name)) {
                msgBuf.append(name);
            }

            String separator = context.getString(R.string.notification_separator);

            if (body.length() > 0) {
                // The separator goes in only when both a name and a body are present. Otherwise
                // just the non-empty part is returned.
                if (msgBuf.length() > 0) {
                    msgBuf.append(separator);
                }
                msgBuf.append(body);
            }

            return msgBuf;
        }

        @Override
        public synchronized boolean equals(Object object) {
            try {
                NotifMessage other = (NotifMessage) object;
                if (mId == other.mId) {
                    return true;
                }
            } catch (ClassCastException ignore) {
            }
            return false;
        }
    }

    /**
     * Registered by init for the delete action. Clears the queue on a new thread so onReceive
     * returns quickly, and resets sOneThread like cancelSmsNotif, but leaves any posted
     * notification alone.
     */
    public static class OnDeletedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (sMessageList) {
                        sMessageList.clear();
                        sOneThread = true;
                    }
                }
            }).start();
        }
    }
}
