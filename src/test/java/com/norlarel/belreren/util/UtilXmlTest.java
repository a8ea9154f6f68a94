package com.norlarel.belreren.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norlarel.belreren.data.ContentType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParserException;

import java.io.StringReader;

@RunWith(RobolectricTestRunner.class)
public class UtilXmlTest {

    /** What the phone writes with TtKXmlSerializer reaches the tablet's Parser unchanged, emoji and markup included. */
    @Test
    public void smsTextSurvivesTheWire() throws Exception {
        DataStoreTest.freshStore(RuntimeEnvironment.getApplication());
        DataStoreTest.Recorder handler = new DataStoreTest.Recorder();
        String text = "Gr\u00fc\u00dfe \uD83D\uDE00 \"q\" 'a' <b>&amp;\n\tend";
        String xml = Parser.sendSms("+49 555", text, 10L, 2);
        assertTrue(xml, xml.startsWith("<sms>"));

        try {
            new Parser(handler).parse(new StringReader(xml + Parser.sendSms("5551234", "next", 11L, 2)));
        } catch (XmlPullParserException endOfStream) {
            // the link's reader stops the same way when the stream ends
        }
        assertEquals(2, handler.msgs.size());
        Parser.Message sms = (Parser.Message) handler.msgs.get(0).obj;
        assertEquals("+49 555", sms.number);
        assertEquals(text, sms.text);
        assertEquals("next", ((Parser.Message) handler.msgs.get(1).obj).text);
    }

    /** A part without a type (MmsReader passes null) is none of the kinds; types match by their prefix. */
    @Test
    public void contentTypesAreNullSafe() {
        assertFalse(ContentType.isTextType(null) || ContentType.isImageType(null)
                || ContentType.isVideoType(null) || ContentType.isAudioType(null));
        assertTrue(ContentType.isTextType("text/plain") && ContentType.isImageType("image/jpeg")
                && ContentType.isVideoType("video/3gpp") && ContentType.isAudioType("audio/amr"));
        assertFalse(ContentType.isImageType("application/smil") || ContentType.isTextType("image/text"));
    }
}
