package com.norlarel.belreren.util;

import android.content.Context;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * MMS limits of this device. The phone keeps its own; the tablet takes the phone's from the
 * version exchange (Parser.parseVer). getMaxMessageSize(true) is the size limit of a text
 * message; the tablet sends it negated as "size" and setMaxMessageSize keeps such a negative
 * value apart from the MMS size.
 */
public class MmsConfig {
    private static final int DEFAULT_MAX_MESSAGE_SIZE = 300 * 1024;
    private static final int DEFAULT_MAX_IMAGE_HEIGHT = 480;
    private static final int DEFAULT_MAX_IMAGE_WIDTH = 640;
    // ten concatenated segments of 153 characters
    private static final int DEFAULT_MAX_SMS_SIZE = 1530;

    private static int sMaxMessageSize = DEFAULT_MAX_MESSAGE_SIZE;
    private static int sMaxSmsSize = DEFAULT_MAX_SMS_SIZE;
    private static int sMaxImageHeight = DEFAULT_MAX_IMAGE_HEIGHT;
    private static int sMaxImageWidth = DEFAULT_MAX_IMAGE_WIDTH;

    public static void init(Context context, int type) {
        sMaxMessageSize = DEFAULT_MAX_MESSAGE_SIZE;
        sMaxSmsSize = DEFAULT_MAX_SMS_SIZE;
        sMaxImageHeight = DEFAULT_MAX_IMAGE_HEIGHT;
        sMaxImageWidth = DEFAULT_MAX_IMAGE_WIDTH;
    }

    public static int getMaxMessageSize(boolean isSms) {
        return isSms ? sMaxSmsSize : sMaxMessageSize;
    }

    public static void setMaxMessageSize(int size) {
        if (size < 0)
            sMaxSmsSize = -size;
        else
            sMaxMessageSize = size;
    }

    public static int getMaxImageHeight() {
        return sMaxImageHeight;
    }

    public static void setMaxImageHeight(int height) {
        sMaxImageHeight = height;
    }

    public static int getMaxImageWidth() {
        return sMaxImageWidth;
    }

    public static void setMaxImageWidth(int width) {
        sMaxImageWidth = width;
    }

    /** Moves to the first element and checks its name. */
    public static void beginDocument(XmlPullParser parser, String firstElementName)
            throws XmlPullParserException, IOException {
        int type;
        while ((type = parser.next()) != XmlPullParser.START_TAG
                && type != XmlPullParser.END_DOCUMENT) {
        }

        if (type != XmlPullParser.START_TAG)
            throw new XmlPullParserException("No start tag found");

        if (!parser.getName().equals(firstElementName))
            throw new XmlPullParserException("Unexpected start tag: found " + parser.getName()
                    + ", expected " + firstElementName);
    }

    /** Moves to the next start tag or the end of the document. */
    public static void nextElement(XmlPullParser parser)
            throws XmlPullParserException, IOException {
        int type;
        while ((type = parser.next()) != XmlPullParser.START_TAG
                && type != XmlPullParser.END_DOCUMENT) {
        }
    }
}
