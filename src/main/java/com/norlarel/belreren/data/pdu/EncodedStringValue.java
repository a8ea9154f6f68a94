package com.norlarel.belreren.data.pdu;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/** A header text of an MMS (subject, address) with its character set, stored as UTF-8. */
public class EncodedStringValue {
    /** The MIBenum of UTF-8. */
    public static final int UTF_8 = 106;

    private final byte[] mData;

    public EncodedStringValue(String value) {
        mData = getBytes(value);
    }

    public int getCharacterSet() {
        return UTF_8;
    }

    public byte[] getTextString() {
        return mData;
    }

    public String getString() {
        try {
            return new String(mData, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(mData);
        }
    }

    /** Splits a ';'-separated list into one value per non-empty, trimmed item, or null. */
    public static EncodedStringValue[] extract(String src) {
        if (src == null)
            return null;
        ArrayList<EncodedStringValue> list = new ArrayList<EncodedStringValue>();
        for (String s : src.split(";")) {
            if (s.trim().length() > 0)
                list.add(new EncodedStringValue(s.trim()));
        }
        return list.isEmpty() ? null : list.toArray(new EncodedStringValue[list.size()]);
    }

    private static byte[] getBytes(String value) {
        try {
            return value.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value.getBytes();
        }
    }
}
