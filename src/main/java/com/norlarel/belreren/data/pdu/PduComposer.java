package com.norlarel.belreren.data.pdu;

import java.io.ByteArrayOutputStream;

/**
 * Encodes a SendReq as the binary m-send-req of the MMS encapsulation (OMA-MMS-ENC, WSP header
 * encoding), the form SmsManager.sendMultimediaMessage takes.
 */
public class PduComposer {
    private static final int MESSAGE_TYPE = 0x8C;
    private static final int TRANSACTION_ID = 0x98;
    private static final int MMS_VERSION = 0x8D;
    private static final int DATE = 0x85;
    private static final int FROM = 0x89;
    private static final int TO = 0x97;
    private static final int SUBJECT = 0x96;
    private static final int CONTENT_TYPE = 0x84;
    private static final int MMS_VERSION_1_2 = 0x92;
    private static final int INSERT_ADDRESS_TOKEN = 0x81;
    private static final int MULTIPART_MIXED = 0xA3;
    private static final int CHARSET_UTF8 = 0x80 | EncodedStringValue.UTF_8;
    private static final int PARAM_CHARSET = 0x81;
    private static final int PARAM_NAME = 0x85;
    private static final int CONTENT_LOCATION = 0x8E;

    private final SendReq mPdu;
    private final String mTransactionId;

    public PduComposer(SendReq pdu, String transactionId) {
        mPdu = pdu;
        mTransactionId = transactionId;
    }

    public byte[] make() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(MESSAGE_TYPE);
        out.write(PduPersister.MESSAGE_TYPE_SEND_REQ);
        out.write(TRANSACTION_ID);
        appendText(out, mTransactionId.getBytes());
        out.write(MMS_VERSION);
        out.write(MMS_VERSION_1_2);
        out.write(DATE);
        appendLongInteger(out, mPdu.getDate());
        out.write(FROM);
        out.write(1);
        out.write(INSERT_ADDRESS_TOKEN);
        if (mPdu.getTo() != null) {
            for (EncodedStringValue to : mPdu.getTo()) {
                String address = to.getString();
                if (address.indexOf('@') < 0)
                    address = address.replaceAll("[^+0-9*#]", "") + "/TYPE=PLMN";
                out.write(TO);
                appendEncodedString(out, address.getBytes());
            }
        }
        if (mPdu.getSubject() != null) {
            out.write(SUBJECT);
            appendEncodedString(out, mPdu.getSubject().getTextString());
        }
        out.write(CONTENT_TYPE);
        out.write(MULTIPART_MIXED);

        PduBody body = mPdu.getBody();
        int count = body == null ? 0 : body.getPartsNum();
        appendUintvar(out, count);
        for (int i = 0; i < count; i++) {
            PduPart part = body.getPart(i);
            byte[] data = part.getData() != null ? part.getData() : new byte[0];

            ByteArrayOutputStream type = new ByteArrayOutputStream();
            byte[] ct = part.getContentType() != null ? part.getContentType()
                    : "application/octet-stream".getBytes();
            appendText(type, ct);
            if ("text/plain".equals(new String(ct))) {
                type.write(PARAM_CHARSET);
                type.write(CHARSET_UTF8);
            }
            if (part.getName() != null) {
                type.write(PARAM_NAME);
                appendText(type, part.getName());
            }
            ByteArrayOutputStream headers = new ByteArrayOutputStream();
            appendValueLength(headers, type.size());
            headers.write(type.toByteArray(), 0, type.size());
            if (part.getName() != null) {
                headers.write(CONTENT_LOCATION);
                appendText(headers, part.getName());
            }

            appendUintvar(out, headers.size());
            appendUintvar(out, data.length);
            out.write(headers.toByteArray(), 0, headers.size());
            out.write(data, 0, data.length);
        }
        return out.toByteArray();
    }

    /** Text-string: quoted when it starts with a byte above 127, then NUL-terminated. */
    private static void appendText(ByteArrayOutputStream out, byte[] text) {
        if (text.length > 0 && (text[0] & 0xFF) > 127)
            out.write(0x7F);
        out.write(text, 0, text.length);
        out.write(0);
    }

    /** Encoded-string-value with the UTF-8 charset. */
    private static void appendEncodedString(ByteArrayOutputStream out, byte[] text) {
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        value.write(CHARSET_UTF8);
        appendText(value, text);
        appendValueLength(out, value.size());
        out.write(value.toByteArray(), 0, value.size());
    }

    private static void appendLongInteger(ByteArrayOutputStream out, long value) {
        int size = 0;
        for (long v = value; v != 0 && size < 8; v >>>= 8)
            size++;
        if (size == 0)
            size = 1;
        out.write(size);
        for (int i = size - 1; i >= 0; i--)
            out.write((int) (value >>> (8 * i)) & 0xFF);
    }

    private static void appendValueLength(ByteArrayOutputStream out, int length) {
        if (length < 31) {
            out.write(length);
        } else {
            out.write(31);
            appendUintvar(out, length);
        }
    }

    private static void appendUintvar(ByteArrayOutputStream out, long value) {
        int shift = 0;
        while ((value >>> (shift + 7)) != 0)
            shift += 7;
        for (; shift > 0; shift -= 7)
            out.write((int) ((value >>> shift) & 0x7F) | 0x80);
        out.write((int) (value & 0x7F));
    }
}
