/*
 * Converts between app events and short XML messages exchanged with a peer. parse walks a stream
 * of top-level elements and hands each one, by tag name, to a private reader. That reader pulls
 * attributes or child elements, stores received messages, statuses or sync batches through the
 * DbHelper singleton, and posts the result to the constructor's Handler under a ConHelper message
 * code. The static send builders go the other way, returning one element as a string, built either
 * by concatenation or with a TtKXmlSerializer. The static sVerCode is shared by both directions:
 * parsing a ver element sets it, and several builders add or drop elements by comparing against
 * it, so until a ver element arrives they use the initial 820.
 */
package com.norlarel.belreren.util;

import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.norlarel.belreren.ConHelper;
import com.norlarel.belreren.data.ContentType;
import com.norlarel.belreren.event.TransactionBundle;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.net.URISyntaxException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Instances carry only the Handler that parse and its readers post to; every builder is static and
 * needs no instance.
 */
public class Parser {
    static final String TAG_VER = "ver";
    static final String TAG_MARK_READ = "read";
    /**
     * Only sizes the first buffer of a StringWriter, which grows as needed, so a wrong value
     * changes allocation but not output.
     */
    private static final int SMS_SEND_TAGS_SIZE = 48;
    /**
     * Target of every obtainMessage in the readers; each reader posts through it, so it must be
     * set before parse is called.
     */
    Handler mHandler;

    /**
     * Static, so one value is shared by all instances and all builders; parseVer overwrites it,
     * and the builders compare it with 265, 597 and 820.
     */
    public static int sVerCode = 820;

    public Parser(Handler handler) {
        mHandler = handler;
    }

    private static XmlPullParser createParser() throws XmlPullParserException {
        XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
        return parserFactory.newPullParser();
    }

    /**
     * Each reader leaves the parser on its own element's end tag, so the next nextTag lands on the
     * following top-level element. The loop stops at the first end tag it meets. Input that ends
     * without one makes nextTag throw XmlPullParserException, and a tag with no matching branch is
     * not consumed, so the next call reads into its children or its own end tag.
     */
    public void parse(Reader reader) throws XmlPullParserException, IOException {
        XmlPullParser parser = createParser();
        parser.setInput(reader);

        while (parser.nextTag() == XmlPullParser.START_TAG) {
            String tagName = parser.getName();
            if (tagName.equals(Sms.TAG)) {
                parseSmsMms(parser);
            } else if (tagName.equals(Mms.TAG)) {
                parseMms(parser);
            } else if (tagName.equals(Status.TAG)) {
                parseStatus(parser);
            } else if (tagName.equals(Sync.TAG)) {
                parseSync(parser);
            } else if (tagName.equals(Call_Cmd.TAG)) {
                parseCallCmd(parser);
            } else if (tagName.equals(Call_State.TAG)) {
                parseCallState(parser);
            } else if (tagName.equals(SmsSend.TAG)) {
                parseSmsToSend(parser);
            } else if (tagName.equals(Plugin.TAG)) {
                parsePluginIntent(parser);
            } else if (tagName.equals(Sync.TAG_REQUEST)) {
                // Attributes are read by position, not name: index 0 is all and index 1 is range,
                // the order sendSyncRequest writes. For example, <reqSync all="1" range="30" />
                // posts MESSAGE_SYNC_REQUEST with arg1 1 and arg2 30.
                int all = Integer.parseInt(parser.getAttributeValue(0));
                int range_days = Integer.parseInt(parser.getAttributeValue(1));
                // The element must be empty; if nextTag meets a child start tag instead, require
                // throws and parsing stops.
                parser.nextTag();
                parser.require(XmlPullParser.END_TAG, null, Sync.TAG_REQUEST);
                mHandler.obtainMessage(ConHelper.MESSAGE_SYNC_REQUEST, all, range_days).sendToTarget();
            } else if (tagName.equals(TAG_VER)) {
                parseVer(parser);
            } else if (tagName.equals(TAG_MARK_READ)) {
                parseRead(parser);
            } else if (tagName.equals(ServiceCmd.TAG)) {
                // Index 0 is the command and the optional index 1 becomes obj; this matches
                // sendServiceCmd, which writes c first and adds arg only for a non-null extra.
                int cmd = Integer.parseInt(parser.getAttributeValue(0));
                String arg = null;
                if (parser.getAttributeCount() > 1)
                    arg = parser.getAttributeValue(1);
                parser.nextTag();
                parser.require(XmlPullParser.END_TAG, null, tagName);
                mHandler.obtainMessage(ConHelper.MESSAGE_SERVICE_CMD, cmd, 0, arg).sendToTarget();
            }
        }

    }

    /**
     * Positions 0, 1 and 2 are id_t, stat and d, the order sendStatus writes them in; a
     * non-numeric value throws NumberFormatException before anything is stored.
     */
    private void parseStatus(XmlPullParser parser) throws XmlPullParserException, IOException {
        long id_tab = Long.parseLong(parser.getAttributeValue(0));
        int status = Integer.parseInt(parser.getAttributeValue(1));
        long date = Long.parseLong(parser.getAttributeValue(2));

        parser.nextTag();
        parser.require(XmlPullParser.END_TAG, null, Status.TAG);

        // The database is updated for every status value, but only 0, 64 and 3 are also posted to
        // the Handler.
        DbHelper dbHelper = DbHelper.getInstance();
        dbHelper.updateStatus(id_tab, status, date);

        if (status == 0 || status == 64 || status == 3) {
            // The cast keeps only the low 32 bits of id_tab, so an id reaches arg2 unchanged only
            // up to Integer.MAX_VALUE.
            mHandler.obtainMessage(ConHelper.MESSAGE_STATUS, status, (int) id_tab).sendToTarget();
        }
    }

    /**
     * The message is posted before the end tag is checked, so it still goes out if require then
     * throws.
     */
    private void parseRead(XmlPullParser parser) throws XmlPullParserException, IOException {
        String number = parser.getAttributeValue(0);
        mHandler.obtainMessage(ConHelper.MESSAGE_MARK_READ, number).sendToTarget();

        parser.nextTag();
        parser.require(XmlPullParser.END_TAG, null, TAG_MARK_READ);
    }

    /**
     * Attributes are read by position in the order sendVersion writes them: code, c, s, then
     * optionally mmsSize, mmsHeight, mmsWidth and size.
     */
    private void parseVer(XmlPullParser parser) throws XmlPullParserException, IOException {
        int verCode = Integer.parseInt(parser.getAttributeValue(0));
        // The peer's code is stored as soon as it is read, so the size check below and every later
        // builder already compare against it.
        sVerCode = verCode;
        String challenge = parser.getAttributeValue(1);
        String sign = parser.getAttributeValue(2);

        // result is 1 when ConHelper.verifyPw accepts the challenge and signature, and -1
        // otherwise; it travels as arg2 of MESSAGE_VER.
        int result = 1;
        if (!ConHelper.verifyPw(challenge, sign)) {
            result = -1;
        }

        // The guard only requires a fourth attribute, so a tag with four or five attributes throws
        // IndexOutOfBoundsException when index 4 or 5 is read.
        if (sVerCode >= 651 && parser.getAttributeCount() > 3) {
            MmsConfig.setMaxMessageSize(Integer.parseInt(parser.getAttributeValue(3)));
            MmsConfig.setMaxImageHeight(Integer.parseInt(parser.getAttributeValue(4)));
            MmsConfig.setMaxImageWidth(Integer.parseInt(parser.getAttributeValue(5)));
        }
        // Index 6 is the size attribute that sendVersion writes only for isSms. When it is present
        // it replaces the size just set from index 3; when it is absent, getAttributeValue throws
        // IndexOutOfBoundsException, which is ignored.
        try {
            MmsConfig.setMaxMessageSize(Integer.parseInt(parser.getAttributeValue(6)));
        } catch (IndexOutOfBoundsException e) {
            // do nothing
        }
        
        parser.nextTag();
        parser.require(XmlPullParser.END_TAG, null, TAG_VER);

        mHandler.obtainMessage(ConHelper.MESSAGE_VER, verCode, result).sendToTarget();
        // arg2 is result minus the stored code; for example, a passing check from a peer at 820
        // gives 1 − 820 = −819.
        mHandler.obtainMessage(42, 11, (result - sVerCode))
                .sendToTarget();
    }

    /**
     * Stores one syncThread element's sms children in the thread for its n attribute (index 2, as
     * sendSyncThreadStart writes it). It returns how many were stored, which parseSync adds to its
     * running total. It opens no transaction of its own, so its inserts fall inside parseSync's
     * transaction.
     */
    private int parseSyncThread(XmlPullParser parser, int sms_count_total, int count_total,
            int count) throws XmlPullParserException, IOException {
        int startCount = sms_count_total;
        // endCount is the next total at which progress is posted. For example, entering with a
        // total of 10 and count 4 posts at 14, 18 and so on.
        int endCount = sms_count_total + count;
        Message sms = null;
        DbHelper dbHelper = DbHelper.getInstance();
        String number = parser.getAttributeValue(2);

        long threadId = dbHelper.getThreadId(number, false);

        while (parser.nextTag() == XmlPullParser.START_TAG) {
            parser.require(XmlPullParser.START_TAG, null, Sms.TAG);
            sms = Parser.parseSms(parser);
            // Every synced message gets status 2, whatever the input says.
            sms.status = 2;
            dbHelper.insertSyncedMsgToThread(threadId, sms);
            ++sms_count_total;
            if (sms_count_total == endCount) {
                // Advancing endCount on every hit keeps it above sms_count_total, so the closing
                // check below finds them unequal whenever count is at least 1.
                endCount += count;
                mHandler.obtainMessage(ConHelper.MESSAGE_SYNC_PROGRESS, sms_count_total, count_total).sendToTarget();
            }
        }

        parser.require(XmlPullParser.END_TAG, null, Sync.SyncThread.TAG);
        
        // With no sms children, sms stays null and the thread's last-message data is left as it
        // was.
        if (sms != null) {
            dbHelper.updateThreadLastMsg(threadId, sms.text, sms.date, sms_count_total - startCount);
        }
        if (sms_count_total != endCount) {
            mHandler.obtainMessage(ConHelper.MESSAGE_SYNC_PROGRESS, sms_count_total, count_total).sendToTarget();
        }
        return sms_count_total - startCount;
    }

    /**
     * Runs its own transaction inside the one parseSync holds. The finally ends it even on
     * failure, and setTransactionSuccessful is reached only after the closing syncPart tag is
     * verified.
     */
    private int parseSyncPart(XmlPullParser parser, int sms_count_total, int count_total, int count)
            throws XmlPullParserException, IOException {
        DbHelper dbHelper = DbHelper.getInstance();

        dbHelper.beginTransaction();
        try {
            int part_number = Integer.parseInt(parser.getAttributeValue(0));
            // The c attribute, not the number of children read, is what gets returned and added to
            // the caller's total, so it should match the sms children that follow.
            int sms_count = Integer.parseInt(parser.getAttributeValue(1));

            while (parser.nextTag() == XmlPullParser.START_TAG) {
                parser.require(XmlPullParser.START_TAG, null, Sms.TAG);
                Message sms = Parser.parseSms(parser);
                sms.status = 2;
                dbHelper.insert(sms, false);
                sms_count_total++; 
                // Posts when the running total is a multiple of count; with count 20, that is at
                // 20, 40, 60 and so on.
                if (sms_count_total % count == 0) {
                    mHandler.obtainMessage(ConHelper.MESSAGE_SYNC_PROGRESS, sms_count_total, count_total)
                            .sendToTarget();
                }
            }

            parser.require(XmlPullParser.END_TAG, null, Sync.SyncPart.TAG);
            dbHelper.setTransactionSuccessful();
            return sms_count;

        } catch (XmlPullParserException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        } finally {
            dbHelper.endTransaction();
        }
    }

    /**
     * Reads one sync element of syncThread and syncPart children inside a single transaction.
     * MESSAGE_SYNC_END is posted only on the normal path, because any parse exception propagates
     * after endTransaction runs.
     */
    private void parseSync(XmlPullParser parser) throws XmlPullParserException, IOException {
        DbHelper dbHelper = DbHelper.getInstance();

        dbHelper.beginTransaction();
        int total_count = Integer.parseInt(parser.getAttributeValue(0));
        int part_count = Integer.parseInt(parser.getAttributeValue(1));
        // Attribute 0 (c) is read as the total message count and attribute 1 (tc) as the part
        // count; the message swaps them into arg1 part_count and arg2 total_count.
        mHandler.obtainMessage(ConHelper.MESSAGE_SYNC_START, part_count, total_count).sendToTarget();

        try {
            // Progress steps are about 2% of the total. A total of 30 gives 1 (every message), 50
            // gives 2, and 1000 gives 20; any total under 50, including zero or a negative one,
            // gives 1, so the modulo and endCount steps never divide by or add zero.
            int count = (total_count < 50 ? 1 : (total_count * 2) / 100);

            int sms_count_total = 0;
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                String tagName = parser.getName();
                if (tagName.equals(Sync.SyncThread.TAG)) {
                    sms_count_total += parseSyncThread(parser, sms_count_total, total_count, count);
                } else if (tagName.equals(Sync.SyncPart.TAG)) {
                    sms_count_total += parseSyncPart(parser, sms_count_total, total_count, count);
                }
            }

            // The transaction is marked successful only after the closing sync tag is confirmed,
            // so a truncated stream leaves it unmarked when it ends.
            parser.require(XmlPullParser.END_TAG, null, Sync.TAG);

            dbHelper.setTransactionSuccessful();
        } catch (XmlPullParserException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        } finally {
            dbHelper.endTransaction();
        }

        mHandler.obtainMessage(ConHelper.MESSAGE_SYNC_END).sendToTarget();
    }

    /**
     * The command number becomes the posted message's what code, so wire command values and
     * ConHelper codes must agree. The payload follows the command, not which attribute is present:
     * dial takes attribute 1 as a number string in obj, audio parses it as int flags in arg1, and
     * any other command ignores it.
     */
    private void parseCallCmd(XmlPullParser parser) throws XmlPullParserException, IOException {
        int cmd = Integer.parseInt(parser.getAttributeValue(0));
        if (cmd == ConHelper.MESSAGE_CALL_DIAL) {
            String number = parser.getAttributeValue(1);
            mHandler.obtainMessage(cmd, number).sendToTarget();
        } else if (cmd == ConHelper.MESSAGE_CALL_AUDIO) {
            int flags = Integer.parseInt(parser.getAttributeValue(1));
            mHandler.obtainMessage(cmd, flags, 0).sendToTarget();
        } else {
            mHandler.obtainMessage(cmd).sendToTarget();
        }

        parser.nextTag();
        parser.require(XmlPullParser.END_TAG, null, Call_Cmd.TAG);
    }

    /**
     * States 5 and 1 carry attribute 1 as a number string in obj. Every other state parses it as
     * int flags, so a non-numeric value there throws NumberFormatException.
     */
    private void parseCallState(XmlPullParser parser) throws XmlPullParserException, IOException {
        int state = Integer.parseInt(parser.getAttributeValue(0));
        if (state == 5 || state == 1) {
            String number = parser.getAttributeValue(1);
            mHandler.obtainMessage(ConHelper.MESSAGE_CALL_STATE, state, 0, number).sendToTarget();
        } else {
            int flags = Integer.parseInt(parser.getAttributeValue(1));
            mHandler.obtainMessage(ConHelper.MESSAGE_CALL_STATE, state, flags).sendToTarget();
        }

        parser.nextTag();
        parser.require(XmlPullParser.END_TAG, null, Call_State.TAG);
    }

    /**
     * Reads one received sms element by child name, stores it, attaches any base64 payload, and
     * posts MESSAGE_SMS_RECEIVE. The else branch does not advance the parser, so require below
     * throws for any child tag not handled above.
     */
    private void parseSmsMms(XmlPullParser parser) throws XmlPullParserException, IOException {
        Message sms = new Message();
        
        String base64Data = null;
        String contentType = null;
        
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            String tagName = parser.getName();

            if (tagName.equals(Msg.NUMBER)) {
                sms.number = parser.nextText();
            } else if (tagName.equals(Msg.DATE)) {
                sms.date = Long.parseLong(parser.nextText());
            } else if (tagName.equals(Msg.BODY)) {
                sms.text = parser.nextText();
            } else if (tagName.equals(Msg.TYPE)) {
                sms.type = Integer.parseInt(parser.nextText());
            } else if (tagName.equals(Mms.IMAGE)) {
                // An img child is always treated as JPEG data; this is the form sendMmsImage
                // writes.
                base64Data = parser.nextText();
                contentType = "image/jpeg";
            } else if (tagName.equals(Mms.Data.TAG)) {
                // The content type attribute must be read before nextText, which moves the parser
                // to the end tag, where attributes are no longer available.
                contentType = parser.getAttributeValue(0);
                base64Data = parser.nextText();
            } else {
                // parse nothing
            }

            parser.require(XmlPullParser.END_TAG, null, tagName);
        }
        parser.require(XmlPullParser.END_TAG, null, Sms.TAG);

        sms.status = 2;

        DbHelper dbHelper = DbHelper.getInstance();
        // ids[0] is stored as the message id and ids[1] as the thread id; the second argument is
        // false only for type 1.
        long[] ids = dbHelper.insert(sms, sms.type != 1);
        sms.thread_id = ids[1];
        sms.msg_id = ids[0];
        // An attachment is stored only for type 5, which sendMms and its compat form write, and
        // only when an img or dat child was present.
        if (sms.type == 5 && base64Data != null) {
            String filename = dbHelper.insertMmsAttachment(sms.msg_id, base64Data, contentType);

            if (ContentType.isImageType(contentType)) {
                sms.ImgFilename = filename;
            }
        }
        mHandler.obtainMessage(ConHelper.MESSAGE_SMS_RECEIVE, sms).sendToTarget();
    }

    /**
     * Reads one mms element, finds or creates the thread for its sender and recipients, stores the
     * message and any attachment, and posts MESSAGE_SMS_RECEIVE. Unknown children are skipped with
     * nextText, which accepts text-only content and throws if the child has elements.
     */
    private void parseMms(XmlPullParser parser) throws XmlPullParserException, IOException {
        Message sms = new Message();
        
        //Mms stuff
        String base64Data = null;
        String contentType = null;
        String recipients = null;
        
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            String tagName = parser.getName();

            if (tagName.equals(Mms.FROM)) {
                sms.number = parser.nextText();
            } else if (tagName.equals(Msg.DATE)) {
                sms.date = Long.parseLong(parser.nextText());
            } else if (tagName.equals(Msg.BODY)) {
                sms.text = parser.nextText();
            } else if (tagName.equals(Msg.TYPE)) {
                sms.type = Integer.parseInt(parser.nextText());
            } else if (tagName.equals(Mms.Data.TAG)) {
                contentType = parser.getAttributeValue(0);
                base64Data = parser.nextText();
            } else if (Mms.TO.equals(tagName)) {
                recipients = parser.nextText();
            } else {
                parser.nextText();
                // parse nothing
            }

            parser.require(XmlPullParser.END_TAG, null, tagName);
        }
        parser.require(XmlPullParser.END_TAG, null, Mms.TAG);

        sms.status = 2;
        
        // A missing or empty ct attribute falls back to text/plain before the attachment is
        // stored.
        if (TextUtils.isEmpty(contentType)) {
            // plain text if not explicitly set
            contentType = "text/plain";
        }

        // Requires a to child; without one recipients stays null and split throws
        // NullPointerException. The first entry is replaced by the sender, so to "A; B; C" from X
        // looks up the thread for X, B and C, while the unchanged string is stored.
        String[] recipientList = recipients.split("; ");
        recipientList[0] = sms.number;
        
        DbHelper dbHelper = DbHelper.getInstance();
        sms.thread_id = dbHelper.getThreadId(recipientList, false);
        sms.msg_id = dbHelper.addMmsToThread(sms.thread_id, sms.number, recipients, sms.text,
                sms.date, sms.type, sms.status, sms.type != 1, contentType);
        
        // Both null and empty data skip the attachment, and an image filename is recorded only for
        // image content types.
        if (!TextUtils.isEmpty(base64Data)) {
            String filename = dbHelper.insertMmsAttachment(sms.msg_id, base64Data, contentType);

            if (ContentType.isImageType(contentType)) {
                sms.ImgFilename = filename;
            }
        }
        
        mHandler.obtainMessage(ConHelper.MESSAGE_SMS_RECEIVE, sms).sendToTarget();
    }

    /**
     * Shared by both sync readers. Fields with no matching child keep Java defaults (0 or null).
     * Any other child tag leaves the parser on its start tag, so require throws.
     */
    static Message parseSms(XmlPullParser parser) throws XmlPullParserException, IOException {
        Message sms = new Message();

        while (parser.nextTag() == XmlPullParser.START_TAG) {
            String tagName = parser.getName();

            if (tagName.equals(Msg.NUMBER)) {
                sms.number = parser.nextText();
            } else if (tagName.equals(Msg.DATE)) {
                sms.date = Long.parseLong(parser.nextText());
            } else if (tagName.equals(Msg.BODY)) {
                sms.text = parser.nextText();
            } else if (tagName.equals(Msg.TYPE)) {
                sms.type = Integer.parseInt(parser.nextText());
            }

            parser.require(XmlPullParser.END_TAG, null, tagName);
        }
        parser.require(XmlPullParser.END_TAG, null, Sms.TAG);

        return sms;
    }

    /**
     * Reads an outgoing send request. A dat child with a non-empty ct routes it to the MMS path;
     * otherwise it is posted as a plain SMS.
     */
    private void parseSmsToSend(XmlPullParser parser) throws XmlPullParserException, IOException {
        Sms_Send sms = new Sms_Send();
        String contentType = null;
        String data = null;
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            String tagName = parser.getName();

            if (tagName.equals(SmsSend.NUMBER)) {
                sms.number = parser.nextText();
            } else if (tagName.equals(SmsSend.BODY)) {
                sms.text = parser.nextText();
            } else if (tagName.equals(SmsSend.TYPE)) {
                // nothing for now
            } else if (tagName.equals(SmsSend.ID_TAB)) {
                sms.id_tab = Long.parseLong(parser.nextText());
            } else if (tagName.equals(SmsSend.REQUEST_DELIVERY_REPORT)) {
                // Boolean.parseBoolean gives true only for "true" in any letter case; anything
                // else, including "1", gives false.
                sms.requestDeliveryReport = Boolean.parseBoolean(parser.nextText());
            } else if (tagName.equals(SmsSend.Data.TAG)) {
                contentType = parser.getAttributeValue(0);
                data = parser.nextText();
            }

            parser.require(XmlPullParser.END_TAG, null, tagName);
        }
        parser.require(XmlPullParser.END_TAG, null, SmsSend.TAG);
        
        if (!TextUtils.isEmpty(contentType)) {
            DbHelper dbHelper = DbHelper.getInstance();
            // When createTransactionBundle returns null, nothing is posted and the request is
            // dropped.
            TransactionBundle txnBundle = dbHelper.createTransactionBundle(sms.number, sms.text, data, contentType, sms.id_tab);
            if (txnBundle != null)
                mHandler.obtainMessage(ConHelper.MESSAGE_MMS_SEND, txnBundle).sendToTarget();
        } else {
            mHandler.obtainMessage(ConHelper.MESSAGE_SMS_SEND, sms).sendToTarget();
        }
    }

    /**
     * Builds the read element by concatenation, and htmlEncode escapes the number for use inside
     * the quotes; for example, 555 gives <read n="555" />.
     */
    public static String sendRead(String number) {
        return '<' + TAG_MARK_READ + ' ' + 'n' + "=\""
                + (number != null ? TextUtils.htmlEncode(number) : null) + '"' + " />";
    }

    /**
     * Attribute order matters because parseVer reads them by index. When isSms is set, size is
     * written as the negative of getMaxMessageSize(true), and the receiver then stores that
     * negative value through setMaxMessageSize.
     */
    public static String sendVersion(int verCode, String challenge, String sign, boolean isSms)
            throws IllegalArgumentException, IllegalStateException, IOException {
        XmlSerializer serializer = new TtKXmlSerializer();
        StringWriter writer = new StringWriter();
        serializer.setOutput(writer);

        serializer.startTag("", TAG_VER);
        serializer.attribute("", "code", Integer.toString(verCode));
        serializer.attribute("", "c", challenge);
        serializer.attribute("", "s", sign);
        serializer.attribute("", "mmsSize",
                Integer.toString(MmsConfig.getMaxMessageSize(false)));
        serializer.attribute("", "mmsHeight",
                Integer.toString(MmsConfig.getMaxImageHeight()));
        serializer.attribute("", "mmsWidth", 
                Integer.toString(MmsConfig.getMaxImageWidth()));
        if (isSms) {
            serializer.attribute("", "size", Integer.toString(-MmsConfig.getMaxMessageSize(isSms)));
        }
        serializer.endTag("", TAG_VER);

        serializer.flush();
        return writer.toString();
    }

    /**
     * Writes all as 1 or 0 before range, the order parse reads them in; for example, true and 7
     * give <reqSync all="1" range="7" />.
     */
    public static String sendSyncRequest(boolean all, int range_days) {
        return '<' + Sync.TAG_REQUEST + ' ' + "all" + "=\"" + (all ? 1 : 0) + '"' + ' ' + "range"
                + "=\"" + range_days + '"' + " />";
    }

    /**
     * Returns only an opening tag. The caller must follow it with syncPart or syncThread elements
     * and then sendSyncEnd, and the receiver reads the first value as the message total and the
     * second as the part count.
     */
    public static String sendSyncStart(int count, int count_total) {
        return '<' + Sync.TAG + ' ' + Sync.COUNT + "=\"" + count + '"' + ' ' + Sync.PART_COUNT
                + "=\"" + count_total + '"' + '>';
    }

    public static String sendSyncEnd() {
        return "</" + Sync.TAG + '>';
    }

    /**
     * Opens a syncPart. Its c value is added to the receiver's running total as given, so it
     * should equal the number of sms elements written before sendSyncPartEnd.
     */
    public static String sendSyncPartStart(int part_number, int count) {
        return '<' + Sync.SyncPart.TAG + ' ' + Sync.SyncPart.PART_NUMBER + "=\"" + part_number
                + '"' + ' ' + Sync.SyncPart.COUNT + "=\"" + count + '"' + '>';

    }

    public static String sendSyncPartEnd() {
        return "</" + Sync.SyncPart.TAG + '>';
    }

    /**
     * Writes part, c and n in that order, because parseSyncThread takes the number from index 2.
     * It returns null when the serializer throws, so callers must handle a null result.
     */
    public static String sendSyncThreadStart(int part_number, int count, String number) {
        String result = null;
        XmlSerializer serializer = new TtKXmlSerializer();
        StringWriter writer = new StringWriter();
        try {

            serializer.setOutput(writer);
            serializer.startTag("", Sync.SyncThread.TAG);
            serializer.attribute("", Sync.SyncThread.PART_NUMBER, Integer.toString(part_number));
            serializer.attribute("", Sync.SyncThread.COUNT, Integer.toString(count));
            serializer.attribute("", Sync.SyncThread.NUMBER, number);
            serializer.flush();

            result = writer.toString();

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    public static String sendSyncThreadEnd() {
        return "</" + Sync.SyncThread.TAG + '>';
    }

    public static String sendSmsSync(String number, String message, long date, int type)
            throws Exception {
        return sendSms(number, message, date, type);
    }

    /**
     * number and message must be non-null, because their lengths are read to size the buffer
     * before anything is written. The receiving readers match children by name, so the n, d, b, t
     * order is not required by them.
     */
    public static String sendSms(String number, String message, long date, int type)
            throws Exception {
        XmlSerializer serializer = new TtKXmlSerializer();
        StringWriter writer = new StringWriter(number.length() + 39 + message.length() + 11 + 1);
        serializer.setOutput(writer);

        serializer.startTag("", Sms.TAG);
        serializer.startTag("", Msg.NUMBER);
        serializer.text(number);
        serializer.endTag("", Msg.NUMBER);
        serializer.startTag("", Msg.DATE);
        serializer.text(Long.toString(date));
        serializer.endTag("", Msg.DATE);
        serializer.startTag("", Msg.BODY);
        serializer.text(message);
        serializer.endTag("", Msg.BODY);
        serializer.startTag("", Msg.TYPE);
        serializer.text(Integer.toString(type));
        serializer.endTag("", Msg.TYPE);
        serializer.endTag("", Sms.TAG);

        serializer.flush();
        return writer.toString();
    }

    /**
     * Peers below 597 get the compat sms form, which has no recipient list. The t child is fixed
     * at 5, the value parseSmsMms checks before storing an attachment.
     */
    public static String sendMms(String number, String semiColSepRecipients, String message, long date, int type,
            String base64data, String contentType) 
            throws Exception {
        if (sVerCode < 597) {
            return sendMmsCompat_165(number, message, date, type, base64data, contentType);
        }
        
        XmlSerializer serializer = new TtKXmlSerializer();
        
        StringWriter writer = new StringWriter(number.length() + 39 + message.length() + 11 + 1);
        serializer.setOutput(writer);

        serializer.startTag("", Mms.TAG);
        
        serializer.startTag("", Mms.FROM);
        serializer.text(number);
        serializer.endTag("", Mms.FROM);
        
        if (sVerCode >= 597) {
            serializer.startTag("", Mms.TO);
            serializer.text(semiColSepRecipients);
            serializer.endTag("", Mms.TO);
        }
        
        serializer.startTag("", Mms.DATE);
        serializer.text(Long.toString(date));
        serializer.endTag("", Mms.DATE);
        
        serializer.startTag("", Mms.BODY);
        serializer.text(message);
        serializer.endTag("", Mms.BODY);
        
        serializer.startTag("", Mms.TYPE);
        serializer.text(Integer.toString(5));
        serializer.endTag("", Mms.TYPE);
        
        // The dat child is written only when both data and content type are present; a receiver
        // reading it through parseMms then defaults to text/plain otherwise.
        if (base64data != null && contentType != null) {
            serializer.startTag("", Mms.Data.TAG);
            serializer.attribute("", Mms.Data.ATTR_CONTENT_TYPE, contentType);
            serializer.text(base64data);
            serializer.endTag("", Mms.Data.TAG);    
        }
        serializer.endTag("", Mms.TAG);

        serializer.flush();
        return writer.getBuffer().toString();    
    }
    
    /**
     * Wraps the message in an sms element with type 5, so a receiver using parseSmsMms stores the
     * dat payload as an attachment.
     */
    public static String sendMmsCompat_165(String number, String message, long date, int type, 
            String base64data, String contentType) 
            throws Exception {
        XmlSerializer serializer = new TtKXmlSerializer();
        StringWriter writer = new StringWriter(number.length() + 39 + message.length() + 11 + 1);
        serializer.setOutput(writer);

        serializer.startTag("", Sms.TAG);
        serializer.startTag("", Msg.NUMBER);
        serializer.text(number);
        serializer.endTag("", Msg.NUMBER);
        serializer.startTag("", Msg.DATE);
        serializer.text(Long.toString(date));
        serializer.endTag("", Msg.DATE);
        serializer.startTag("", Msg.BODY);
        serializer.text(message);
        serializer.endTag("", Msg.BODY);
        serializer.startTag("", Msg.TYPE);
        serializer.text(Integer.toString(5));
        serializer.endTag("", Msg.TYPE);
        
        if (base64data != null && contentType != null) {
            serializer.startTag("", Mms.Data.TAG);
            serializer.attribute("", Mms.Data.ATTR_CONTENT_TYPE, contentType);
            serializer.text(base64data);
            serializer.endTag("", Mms.Data.TAG);    
        }
        serializer.endTag("", Sms.TAG);

        serializer.flush();
        return writer.toString();
    }

    /**
     * The img child is read by parseSmsMms as image/jpeg, so this form suits only JPEG data.
     */
    public static String sendMmsImage(String number, String message, long date, int type,
            String imageData) throws Exception {

        XmlSerializer serializer = new TtKXmlSerializer();
        StringWriter writer = new StringWriter(number.length() + 39 + message.length() + 11 + 1);
        serializer.setOutput(writer);

        serializer.startTag("", Sms.TAG);
        serializer.startTag("", Msg.NUMBER);
        serializer.text(number);
        serializer.endTag("", Msg.NUMBER);
        serializer.startTag("", Msg.DATE);
        serializer.text(Long.toString(date));
        serializer.endTag("", Msg.DATE);
        serializer.startTag("", Msg.BODY);
        serializer.text(message);
        serializer.endTag("", Msg.BODY);
        serializer.startTag("", Msg.TYPE);
        serializer.text(Integer.toString(5));
        serializer.endTag("", Msg.TYPE);
        if (imageData != null) {
            serializer.startTag("", Mms.IMAGE);
            serializer.text(imageData);
            serializer.endTag("", Mms.IMAGE);
        }
        serializer.endTag("", Sms.TAG);

        serializer.flush();
        return writer.toString();
    }

    /**
     * The req child is written only for peers at 265 or above. Without a dat child, the receiver's
     * parseSmsToSend takes the plain SMS path.
     */
    public static String send_sendSms(String number, String text, long id_tab,
            boolean requestDeliveryReport) throws IllegalArgumentException, IllegalStateException,
            IOException {
        XmlSerializer serializer = new TtKXmlSerializer();
        StringWriter writer = new StringWriter(number.length() + (text != null ? text.length() : 0)
                + 5 + SMS_SEND_TAGS_SIZE);
        serializer.setOutput(writer);

        serializer.startTag("", SmsSend.TAG);
        serializer.startTag("", SmsSend.NUMBER);
        serializer.text(number);
        serializer.endTag("", SmsSend.NUMBER);
        if (text != null) {
            serializer.startTag("", SmsSend.BODY);
            serializer.text(text);
            serializer.endTag("", SmsSend.BODY);
        }
        serializer.startTag("", SmsSend.ID_TAB);
        serializer.text(Long.toString(id_tab));
        serializer.endTag("", SmsSend.ID_TAB);

        if (sVerCode >= 265) {
            serializer.startTag("", SmsSend.REQUEST_DELIVERY_REPORT);
            serializer.text(Boolean.toString(requestDeliveryReport));
            serializer.endTag("", SmsSend.REQUEST_DELIVERY_REPORT);
        }
        serializer.endTag("", SmsSend.TAG);

        serializer.flush();
        return writer.toString();
    }

    /**
     * The dat child needs both data and content type and a peer at 820 or above. Below that, for
     * example at 700, the receiver sees no content type and treats the request as a plain SMS.
     */
    public static String send_sendMms(String semiColSepRecipients, String text, long id_tab,
            boolean requestDeliveryReport, String data, String contentType) throws IllegalArgumentException, IllegalStateException,
            IOException {
        XmlSerializer serializer = new TtKXmlSerializer();
        StringWriter writer = new StringWriter(semiColSepRecipients.length() + (text != null ? text.length() : 0)
                + (data != null ? data.length() : 0) + (contentType != null ? contentType.length() : 0)
                + 5 + SMS_SEND_TAGS_SIZE);
        serializer.setOutput(writer);

        serializer.startTag("", SmsSend.TAG);
        serializer.startTag("", SmsSend.NUMBER);
        serializer.text(semiColSepRecipients);
        serializer.endTag("", SmsSend.NUMBER);
        if (text != null) {
            serializer.startTag("", SmsSend.BODY);
            serializer.text(text);
            serializer.endTag("", SmsSend.BODY);
        }
        serializer.startTag("", SmsSend.ID_TAB);
        serializer.text(Long.toString(id_tab));
        serializer.endTag("", SmsSend.ID_TAB);

        if (sVerCode >= 265) {
            serializer.startTag("", SmsSend.REQUEST_DELIVERY_REPORT);
            serializer.text(Boolean.toString(requestDeliveryReport));
            serializer.endTag("", SmsSend.REQUEST_DELIVERY_REPORT);
        }
        
        if (data != null && contentType != null && sVerCode >= 820) {
            serializer.startTag("", Mms.Data.TAG);
            serializer.attribute(null, Mms.Data.ATTR_CONTENT_TYPE, contentType);
            serializer.text(data);
            serializer.endTag("", Mms.Data.TAG);
        }
        serializer.endTag("", SmsSend.TAG);

        serializer.flush();
        return writer.toString();
    }
    
    /**
     * Unlike send_sendMms, dat is written whenever a content type is given (from 820 on), even
     * with null data. The receiver then gets empty data but still takes the MMS path, and the
     * buffer size ignores data.
     */
    public static String sendSmsToSend(String to, String text, long id_tab,
            boolean requestDeliveryReport, String data, String contentType) throws IllegalArgumentException, IllegalStateException,
            IOException {
        XmlSerializer serializer = new TtKXmlSerializer();
        StringWriter writer = new StringWriter(to.length() + (text != null ? text.length() : 0)
                + 5 + SMS_SEND_TAGS_SIZE);
        serializer.setOutput(writer);

        serializer.startTag("", SmsSend.TAG);
        serializer.startTag("", SmsSend.NUMBER);
        serializer.text(to);
        serializer.endTag("", SmsSend.NUMBER);
        if (text != null) {
            serializer.startTag("", SmsSend.BODY);
            serializer.text(text);
            serializer.endTag("", SmsSend.BODY);
        }
        serializer.startTag("", SmsSend.ID_TAB);
        serializer.text(Long.toString(id_tab));
        serializer.endTag("", SmsSend.ID_TAB);

        if (sVerCode >= 265) {
            serializer.startTag("", SmsSend.REQUEST_DELIVERY_REPORT);
            serializer.text(Boolean.toString(requestDeliveryReport));
            serializer.endTag("", SmsSend.REQUEST_DELIVERY_REPORT);
        }
        
        if (contentType != null && sVerCode >= 820) {
            serializer.startTag("", Mms.Data.TAG);
            serializer.attribute(null, Mms.Data.ATTR_CONTENT_TYPE, contentType);
            if (data != null) {
                serializer.text(data);    
            }
            serializer.endTag("", Mms.Data.TAG);
        }
        serializer.endTag("", SmsSend.TAG);

        serializer.flush();
        return writer.toString();
    }
    
    /**
     * Attribute order id_t, stat, d matches the indexes parseStatus reads.
     */
    public static String sendStatus(long id_tab, int status, long date)
            throws Exception {
        XmlSerializer serializer = new TtKXmlSerializer();
        StringWriter writer = new StringWriter();
        serializer.setOutput(writer);

        serializer.startTag("", Status.TAG);
        serializer.attribute("", Status.ID_TAB, Long.toString(id_tab));
        serializer.attribute("", Status.STATUS, Integer.toString(status));
        serializer.attribute("", Status.DATE, Long.toString(date)); // date
        serializer.endTag("", Status.TAG);

        serializer.flush();
        return writer.toString();
    }
    
    /**
     * Writes n when a number is given and af otherwise. The receiver chooses by command, so dial
     * must get a number and audio must get null; other commands write af 0, which is ignored.
     */
    public static String sendCallCmd(int cmd, String number, int audio_flags)
            throws IllegalArgumentException, IllegalStateException, IOException {
        XmlSerializer serializer = new TtKXmlSerializer();
        StringWriter writer = new StringWriter();
        serializer.setOutput(writer);

        serializer.startTag("", Call_Cmd.TAG);
        serializer.attribute("", Call_Cmd.CMD, Integer.toString(cmd));
        if (number != null) {
            serializer.attribute("", Call_Cmd.NUMBER, number);
        } else {
            serializer.attribute("", Call.AUDIO_FLAGS, Integer.toString(audio_flags));
        }
        serializer.endTag("", Call_Cmd.TAG);

        serializer.flush();
        return writer.toString();
    }

    public static String sendEndCall() throws IllegalArgumentException, IllegalStateException,
            IOException {
        return sendCallCmd(ConHelper.MESSAGE_CALL_END, null, 0);
    }

    public static String sendAnswerCall() throws IllegalArgumentException, IllegalStateException,
            IOException {
        return sendCallCmd(ConHelper.MESSAGE_CALL_ANSWER, null, 0);
    }

    public static String sendMuteCall() throws IllegalArgumentException, IllegalStateException,
            IOException {
        return sendCallCmd(ConHelper.MESSAGE_CALL_MUTE, null, 0);
    }

    public static String sendDialCall(String number) throws IllegalArgumentException,
            IllegalStateException, IOException {
        return sendCallCmd(ConHelper.MESSAGE_CALL_DIAL, number, 0);
    }

    public static String sendCallAudio(int audio_flags) throws IllegalArgumentException,
            IllegalStateException, IOException {
        return sendCallCmd(ConHelper.MESSAGE_CALL_AUDIO, null, audio_flags);
    }

    /**
     * parseCallState expects a number for states 5 and 1 and an integer flags value for every
     * other state, so callers should pick the overload to match.
     */
    public static String sendCallState(int state, String number, int audio_flags)
            throws IllegalArgumentException, IllegalStateException, IOException {
        XmlSerializer serializer = new TtKXmlSerializer();
        StringWriter writer = new StringWriter();
        serializer.setOutput(writer);

        serializer.startTag("", Call_State.TAG);
        serializer.attribute("", Call_State.STATE, Integer.toString(state));
        if (number != null) {
            serializer.attribute("", Call_State.NUMBER, number);
        } else {
            serializer.attribute("", Call_State.AUDIO_FLAGS, Integer.toString(audio_flags));
        }
        serializer.endTag("", Call_State.TAG);

        serializer.flush();
        return writer.toString();
    }

    public static String sendCallState(int state, int audio_flags) throws IllegalArgumentException,
            IllegalStateException, IOException {
        return sendCallState(state, null, audio_flags);
    }

    public static String sendCallInDialing(int state, String number)
            throws IllegalArgumentException, IllegalStateException, IOException {
        return sendCallState(state, number, 0);
    }

    /**
     * The intent goes out as its toUri(0) string, which parsePluginIntent turns back into an
     * Intent with Intent.parseUri(uri, 0).
     */
    private static String sendPluginIntent(Intent intent) throws IllegalArgumentException,
            IllegalStateException, IOException {
        XmlSerializer serializer = new TtKXmlSerializer();
        StringWriter writer = new StringWriter();
        serializer.setOutput(writer);

        serializer.startTag("", Plugin.TAG);
        String uri = intent.toUri(0);
        serializer.attribute("", Plugin.ATTR_URI_STRING, uri);
        serializer.endTag("", Plugin.TAG);

        serializer.flush();
        return writer.toString();
    }

    /**
     * The literal "cmd" equals ServiceCmd.TAG; cmd 3 with extra "x" gives <cmd c="3" arg="x" />,
     * and with no extra it gives <cmd c="3" />.
     */
    public static String sendServiceCmd(int cmd, String extra) {
        // With no extra the attribute is left out, so the other side reads none.
        return '<' + "cmd" + ' ' + ServiceCmd.ATTR_CMD + "=\"" + cmd + '"' + ' '
                + (extra != null ? ServiceCmd.ATTR_EXTRA + "=\"" + TextUtils.htmlEncode(extra) + '"' + ' ' : "")
                + "/>";
    }

    /**
     * A URI that fails to parse is logged and no message is posted. The end tag is still consumed,
     * so parse goes on with the next element.
     */
    private void parsePluginIntent(XmlPullParser parser) throws XmlPullParserException, IOException {
        String uri = parser.getAttributeValue(0);
        try {
            Intent intent = Intent.parseUri(uri, 0);
            mHandler.obtainMessage(ConHelper.MESSAGE_PLUGIN_INTENT, intent).sendToTarget();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        parser.nextTag();
        parser.require(XmlPullParser.END_TAG, null, Plugin.TAG);

    }

    /**
     * parse reads each known child's text and keeps none of it. Any other child leaves the parser
     * on its start tag, so require throws.
     */
    private static final class Contact {
        static final String TAG = "contact";
        static final String NUMBER = "num";
        static final String NAME = "name";
        static final String LABEL = "label";
        static final String AVATAR = "pic";

        // <contact><num>5555</num><name>John
        // Doe</name><label>Mobile</label><pic>123434234</pic></contact>
        protected static void parse(XmlPullParser parser, Handler handler)
                throws XmlPullParserException, IOException {
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                String tagName = parser.getName();

                if (Contact.NUMBER.equals(tagName)) {
                    parser.nextText();
                } else if (Contact.NAME.equals(tagName)) {
                    parser.nextText();
                } else if (Contact.LABEL.equals(tagName)) {
                    parser.nextText();
                } else if (Contact.AVATAR.equals(tagName)) {
                    parser.nextText();
                }
                parser.require(XmlPullParser.END_TAG, null, tagName);
            }
            parser.require(XmlPullParser.END_TAG, null, Contact.TAG);
        }
    }

    private static final class ServiceCmd {
        static final String TAG = "cmd";
        static final String ATTR_CMD = "c";
        static final String ATTR_EXTRA = "arg";
    }

    private static final class Plugin {
        static final String TAG = "Plugin";
        static final String ATTR_URI_STRING = "uri";
    }

    interface Status {
        String TAG = "status";
        String ID_TAB = "id_t";
        String STATUS = "stat";
        String DATE = "d";
    }

    /**
     * Shared attribute names for Call_State and Call_Cmd: n for a number and af for audio flags.
     */
    interface Call {
        String NUMBER = "n";
        String AUDIO_FLAGS = "af";
    }

    private final class Call_State implements Call {
        static final String TAG = "c_state";
        static final String STATE = "state";
    }

    private final class Call_Cmd implements Call {
        static final String TAG = "c_cmd";
        static final String CMD = "cmd";
    }

    /**
     * Child names shared by sms and mms elements through the classes that implement this
     * interface.
     */
    private interface Msg {
        String ID_TAB = "id_t";
        String ID_PHONE = "id_p";
        String NUMBER = "n";
        String DATE = "d";
        String BODY = "b";
        String TYPE = "t";
    }

    /**
     * Mms.Data names the dat child that carries an attachment, with its content type in ct, in
     * mms, sms and sms_send elements alike.
     */
    private static class Mms implements Msg {
        static final String TAG = "mms";
        static final String FROM = "from"; // aka n(umber)
        static final String TO = "to";
        static final String IMAGE = "img";
        
        protected final class Data {
            static final String TAG = "dat";
            static final String ATTR_CONTENT_TYPE = "ct";
        }
    }
    
    private final static class MmsSend extends Mms {
        static final String TAG = "sendMms";
        static final String REQUEST_DELIVERY_REPORT = "req";
    }

    private static final class Sms implements Msg {
        static final String TAG = "sms";

    }

    /**
     * Because it extends Mms, SmsSend.NUMBER, BODY, ID_TAB and Data resolve to n, b, id_t and dat
     * from Msg and Mms.
     */
    private final static class SmsSend extends Mms {
        static final String TAG = "sms_send";
        static final String REQUEST_DELIVERY_REPORT = "req";
    }

    private static final class Sync {
        static final String TAG = "sync";
        static final String COUNT = "c";
        static final String PART_COUNT = "tc";
        static final String TAG_REQUEST = "reqSync";
        static final String TAG_REQUEST_NEW = "reqSyncNew";

        private static final class SyncThread {
            static final String TAG = "syncThread";
            static final String PART_NUMBER = "part";
            static final String COUNT = "c";
            static final String NUMBER = "n";
        }

        private static final class SyncPart {
            static final String TAG = "syncPart";
            static final String PART_NUMBER = "part";
            static final String COUNT = "c";
        }
    }

    /**
     * Filled by parseSmsToSend and posted as the obj of MESSAGE_SMS_SEND; fields with no matching
     * child keep Java defaults.
     */
    public static final class Sms_Send {
        public String number;
        public String text;
        public long id_tab;
        public boolean requestDeliveryReport;
    }

    /**
     * Every parsed message gets status 2. msg_id and thread_id are set from database results on
     * the receive paths, but stay 0 for synced messages.
     */
    public static final class Message {
        public long msg_id;
        public long thread_id;
        public String number;
        public String text;
        public long date;
        public int status;
        public int type;
        public String ImgFilename;
    }

    /**
     * The body is empty, so calls have no effect.
     */
    static void log_tag(int pos, String tag) {
    }

    static void log_text(String text) {
    }
}
