package com.norlarel.belreren.data.pdu;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Stores an outgoing MMS in the phone's MMS store (content://mms: the message row, its
 * addresses and its parts) and loads it back.
 */
public class PduPersister {
    private static final Uri MMS_URI = Uri.parse("content://mms");
    private static final Uri THREAD_ID_URI = Uri.parse("content://mms-sms/threadID");

    public static final int MESSAGE_TYPE_SEND_REQ = 0x80;
    public static final int ADDRESS_TO = 0x97;
    public static final int MSG_BOX_SENT = 2;
    public static final int MSG_BOX_DRAFTS = 3;
    public static final int MSG_BOX_OUTBOX = 4;
    public static final String MULTIPART_RELATED = "application/vnd.wap.multipart.related";

    private static final String[] ADDR_PROJECTION = {"address", "type"};
    private static final String[] PART_PROJECTION = {"_id", "ct", "name", "text"};

    private final ContentResolver mResolver;

    private PduPersister(Context context) {
        mResolver = context.getContentResolver();
    }

    public static PduPersister getPduPersister(Context context) {
        return new PduPersister(context);
    }

    /**
     * Writes the message into the box the uri names (content://mms/drafts, /outbox, /sent) and
     * returns the uri of the new message.
     */
    public Uri persist(SendReq pdu, Uri uri, boolean createThreadId) throws MmsException {
        ContentValues values = new ContentValues();
        values.put("msg_box", getMessageBox(uri));
        values.put("m_type", MESSAGE_TYPE_SEND_REQ);
        values.put("ct_t", MULTIPART_RELATED);
        values.put("date", pdu.getDate());
        values.put("read", 1);
        values.put("seen", 1);
        if (pdu.getSubject() != null) {
            values.put("sub", pdu.getSubject().getString());
            values.put("sub_cs", pdu.getSubject().getCharacterSet());
        }
        if (createThreadId && pdu.getTo() != null)
            values.put("thread_id", getOrCreateThreadId(pdu.getTo()));

        Uri res = mResolver.insert(uri, values);
        if (res == null)
            throw new MmsException("persist() failed: return null.");
        long msgId = ContentUris.parseId(res);

        if (pdu.getTo() != null) {
            Uri addrUri = Uri.parse(MMS_URI + "/" + msgId + "/addr");
            for (EncodedStringValue to : pdu.getTo()) {
                ContentValues cv = new ContentValues(3);
                cv.put("address", to.getString());
                cv.put("type", ADDRESS_TO);
                cv.put("charset", to.getCharacterSet());
                mResolver.insert(addrUri, cv);
            }
        }

        PduBody body = pdu.getBody();
        if (body != null) {
            Uri partsUri = Uri.parse(MMS_URI + "/" + msgId + "/part");
            for (int i = 0; i < body.getPartsNum(); i++)
                persistPart(body.getPart(i), partsUri);
        }
        return res;
    }

    private void persistPart(PduPart part, Uri partsUri) throws MmsException {
        String ct = part.getContentType() != null ? new String(part.getContentType()) : null;
        String name = part.getName() != null ? new String(part.getName()) : null;
        ContentValues cv = new ContentValues(5);
        cv.put("ct", ct);
        cv.put("name", name);
        cv.put("cl", name);
        boolean isText = "text/plain".equals(ct);
        if (isText && part.getData() != null) {
            cv.put("text", new String(part.getData()));
            cv.put("chset", EncodedStringValue.UTF_8);
        }
        Uri partUri = mResolver.insert(partsUri, cv);
        if (partUri == null)
            throw new MmsException("Failed to persist part, return null.");
        if (!isText && part.getData() != null) {
            OutputStream os = null;
            try {
                os = mResolver.openOutputStream(partUri);
                os.write(part.getData());
            } catch (IOException e) {
                throw new MmsException(e);
            } finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    /** Reads a stored message back with its recipients and parts. */
    public SendReq load(Uri uri) throws MmsException {
        long msgId = ContentUris.parseId(uri);
        SendReq req = new SendReq();
        Cursor c = mResolver.query(uri, new String[]{"sub", "date"}, null, null, null);
        if (c == null)
            throw new MmsException("Bad uri: " + uri);
        try {
            if (!c.moveToFirst())
                throw new MmsException("Bad uri: " + uri);
            if (c.getString(0) != null)
                req.setSubject(new EncodedStringValue(c.getString(0)));
            req.setDate(c.getLong(1));
        } finally {
            c.close();
        }

        ArrayList<EncodedStringValue> to = new ArrayList<EncodedStringValue>();
        c = mResolver.query(Uri.parse(MMS_URI + "/" + msgId + "/addr"), ADDR_PROJECTION,
                null, null, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    if (c.getInt(1) == ADDRESS_TO)
                        to.add(new EncodedStringValue(c.getString(0)));
                }
            } finally {
                c.close();
            }
        }
        req.setTo(to.toArray(new EncodedStringValue[to.size()]));

        PduBody body = new PduBody();
        c = mResolver.query(Uri.parse(MMS_URI + "/" + msgId + "/part"), PART_PROJECTION,
                null, null, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    PduPart part = new PduPart();
                    String ct = c.getString(1);
                    if (ct != null)
                        part.setContentType(ct.getBytes());
                    if (c.getString(2) != null)
                        part.setName(c.getString(2).getBytes());
                    if (c.getString(3) != null)
                        part.setData(c.getString(3).getBytes());
                    else
                        part.setData(readPartData(c.getLong(0)));
                    body.addPart(part);
                }
            } finally {
                c.close();
            }
        }
        req.setBody(body);
        return req;
    }

    /** Moves a stored message into the box the uri names, e.g. content://mms/sent. */
    public Uri move(Uri from, Uri to) {
        ContentValues cv = new ContentValues(1);
        cv.put("msg_box", getMessageBox(to));
        mResolver.update(from, cv, null, null);
        return ContentUris.withAppendedId(to, ContentUris.parseId(from));
    }

    private byte[] readPartData(long partId) throws MmsException {
        InputStream is = null;
        try {
            is = mResolver.openInputStream(Uri.parse(MMS_URI + "/part/" + partId));
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = is.read(buffer)) >= 0)
                bos.write(buffer, 0, len);
            return bos.toByteArray();
        } catch (IOException e) {
            throw new MmsException(e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private long getOrCreateThreadId(EncodedStringValue[] recipients) throws MmsException {
        Uri.Builder builder = THREAD_ID_URI.buildUpon();
        for (EncodedStringValue r : recipients)
            builder.appendQueryParameter("recipient", r.getString());
        Cursor c = mResolver.query(builder.build(), new String[]{"_id"}, null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst())
                    return c.getLong(0);
            } finally {
                c.close();
            }
        }
        throw new MmsException("Unable to find or allocate a thread ID.");
    }

    private static int getMessageBox(Uri uri) {
        String box = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
        if ("sent".equals(box))
            return MSG_BOX_SENT;
        if ("outbox".equals(box))
            return MSG_BOX_OUTBOX;
        if ("inbox".equals(box))
            return 1;
        return MSG_BOX_DRAFTS;
    }
}
