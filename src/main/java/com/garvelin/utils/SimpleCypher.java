package com.garvelin.utils;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts short strings (the stored password) under a key derived from a seed string, the
 * device's installation id in ApplicationSessionStore. AES-GCM with the SHA-256 of the seed as
 * key and a fresh random IV per call; the result is hex text of IV followed by ciphertext, so it
 * can be kept in preferences. Decrypting with another seed, or a changed text, throws.
 */
public class SimpleCypher {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final String HEX = "0123456789abcdef";

    public static String encrypt(String seed, String cleartext) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);

        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, getKey(seed), new GCMParameterSpec(TAG_BITS, iv));
        byte[] encrypted = cipher.doFinal(cleartext.getBytes("UTF-8"));

        byte[] result = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, result, 0, iv.length);
        System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
        return toHex(result);
    }

    public static String decrypt(String seed, String encrypted) throws Exception {
        byte[] data = fromHex(encrypted);

        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, getKey(seed), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
        byte[] clear = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        return new String(clear, "UTF-8");
    }

    private static SecretKeySpec getKey(String seed) throws Exception {
        byte[] key = MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8"));
        return new SecretKeySpec(key, "AES");
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
        }
        return sb.toString();
    }

    private static byte[] fromHex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
