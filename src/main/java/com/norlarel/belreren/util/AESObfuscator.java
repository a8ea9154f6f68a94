package com.norlarel.belreren.util;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * An Obfuscator that uses AES to encrypt data.
 */
public class AESObfuscator {
    private static final String UTF8 = "UTF-8";
    private static final String KEYGEN_ALGORITHM = "PBEWITHSHAAND256BITAES-CBC-BC";
    private static final String CIPHER_ALGORITHM = "AES/CBC/PKCS5Padding";
    private static final byte[] IV = new byte[]{16, 74, 71, -80, 32, 101, -47, 72, 117, -14, 0, -29, 70, 65, -12, 74};
    private Cipher mEncryptor;
    private Cipher mDecryptor;

    private final String mLvlPackage;
    private final String header;

    /**
     * @param salt          salt used in generating the key
     * @param applicationId package name of your app
     * @param deviceId the device id to be used in generating a device-unique key
     * @throws RuntimeException if the algorithms required are not available in the device
     */
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance(KEYGEN_ALGORITHM);
            // The key comes from applicationId followed by deviceId, so the same salt with a
            // different app or device gives a different key. PBE runs 1024 iterations and yields
            // 256 bits.
            KeySpec keySpec = new PBEKeySpec((applicationId + deviceId).toCharArray(), salt, 1024, 256);

            SecretKey tmp = factory.generateSecret(keySpec);
            SecretKey secret = new SecretKeySpec(tmp.getEncoded(), "AES");

            mEncryptor = Cipher.getInstance(CIPHER_ALGORITHM);
            // mLvlPackage is read before the header is built because it forms the header's leading
            // part.
            mLvlPackage = Base64.getLvlPackage();
            // Both ciphers reuse the same static IV, so equal plaintexts always give equal
            // ciphertexts.
            mEncryptor.init(Cipher.ENCRYPT_MODE, secret, new IvParameterSpec(IV));

            mDecryptor = Cipher.getInstance(CIPHER_ALGORITHM);
            mDecryptor.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec(IV));

            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(mLvlPackage);
            stringBuilder.append(new String(new byte[]{65, 69, 83, 79, 98, 102, 117, 115, 99, 97, 116, 111, 114, 45, 49, 124}));
            header = stringBuilder.toString();

        } catch (GeneralSecurityException e) {
            throw new RuntimeException("Invalid environment", e);
        }
    }

    public String getLvlPackage() {
        return mLvlPackage;
    }

    /**
     * A null input returns null; anything else comes out as Base64 of the encrypted header plus
     * text.
     */
    public String obfuscate(String original) {
        if (original == null) {
            return null;
        }
        try {
            // Header is prepended as an integrity check
            return Base64.encode(mEncryptor.doFinal((header + original).getBytes(UTF8)));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Invalid environment", e);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("Invalid environment", e);
        }
    }

    public String unobfuscate(String obfuscated) throws Exception {
        if (obfuscated == null) {
            return null;
        }
        try {
            String result = new String(mDecryptor.doFinal(Base64.decode(obfuscated)), UTF8);
            // Check for presence of header. This serves as a final integrity check, for cases
            // where the block size is correct during decryption.
            int headerIndex = result.indexOf(header);
            // The header must sit exactly at index 0. A missing header (-1) or a later match is
            // rejected.
            if (headerIndex != 0) {
                throw new Exception();
            }
            return result.substring(header.length(), result.length());

        } catch (Exception e) {
            // Every failure, including bad Base64, bad padding and a missing header, becomes a
            // bare Exception with no cause or message.
            throw new Exception();
        }
    }
}
