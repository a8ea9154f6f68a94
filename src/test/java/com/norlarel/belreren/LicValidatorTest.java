package com.norlarel.belreren;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;

import com.norlarel.belreren.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;

@RunWith(RobolectricTestRunner.class)
public class LicValidatorTest {

    /** A key pair made for this test only. */
    static final KeyPair KEYS = keys();
    static final KeyPair OTHER = keys();

    static KeyPair keys() {
        try {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(1024);
            return gen.generateKeyPair();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static String sign(PrivateKey key, String data) throws Exception {
        Signature sig = Signature.getInstance("SHA1withRSA");
        sig.initSign(key);
        sig.update(data.getBytes());
        return Base64.encode(sig.sign());
    }

    /** Counts the callback's answers; the policy grants whatever reaches it. */
    static class Result implements LicenseCheckerCallback, Policy {
        int allowed, refused;

        public void allow() { allowed++; }
        public void allow(int policyReason) { allowed++; }
        public void dontAllow() { refused++; }
        public void dontAllow(int policyReason) { refused++; }
        public void processServerResponse(LicenseResponse response, ResponseData rawData) { }
        public boolean allowAccess() { return true; }
        public LicenseResponse allowRetry(LicenseResponse response) { return response; }
    }

    /** Runs one answer (nonce 5 asked, so 6 expected back) and returns {allowed, refused}. */
    static int[] check(String data, String signature) {
        Result r = new Result();
        new LicenseValidator(r, r, 5, "com.belreren.dynavox.phone", "900")
                .verify(new Handler(Looper.getMainLooper()), KEYS.getPublic(), 0, data, signature, 0);
        return new int[] { r.allowed, r.refused };
    }

    static void assertRefused(String data, String signature) {
        int[] r = check(data, signature);
        assertEquals(data, 0, r[0]);
        assertEquals(data, 1, r[1]);
    }

    @Test
    public void onlyAMatchingSignedAnswerGetsThrough() throws Exception {
        String good = "0|6|com.belreren.dynavox.phone|900|user1|1700000000000";
        int[] r = check(good, sign(KEYS.getPrivate(), good));
        assertEquals(1, r[0]);
        assertEquals(0, r[1]);

        assertRefused(good, sign(OTHER.getPrivate(), good));
        assertRefused(good, sign(KEYS.getPrivate(), good + "x"));
        assertRefused(good, "not base64 %%");
        for (String bad : new String[] {
                "0|5|com.belreren.dynavox.phone|900|user1|1700000000000",
                "0|6|com.example.other|900|user1|1700000000000",
                "0|6|com.belreren.dynavox.phone|899|user1|1700000000000",
                "0|6|com.belreren.dynavox.phone|900" }) {
            assertRefused(bad, sign(KEYS.getPrivate(), bad));
        }
    }
}
