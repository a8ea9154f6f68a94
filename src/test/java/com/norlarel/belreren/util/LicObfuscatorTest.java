package com.norlarel.belreren.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicObfuscatorTest {

    static final byte[] SALT = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20 };

    static void assertRefused(AESObfuscator o, String value) {
        try {
            o.unobfuscate(value);
            fail("accepted " + value);
        } catch (Exception expected) {
        }
    }

    @Test
    public void valuesComeBackAndTamperedOnesAreRefused() throws Exception {
        AESObfuscator o = new AESObfuscator(SALT, "com.belreren.dynavox.phone", "device1");
        String stored = o.obfuscate("256|1700000000000");
        assertNotEquals("256|1700000000000", stored);
        assertEquals("256|1700000000000", o.unobfuscate(stored));
        assertEquals("", o.unobfuscate(o.obfuscate("")));

        char[] c = stored.toCharArray();
        c[2] = c[2] == 'A' ? 'B' : 'A';
        assertRefused(o, new String(c));
        assertRefused(o, stored.substring(0, stored.length() - 4));
        assertRefused(o, "not base64 %%");
        assertRefused(new AESObfuscator(SALT, "com.belreren.dynavox.phone", "device2"), stored);
    }
}
