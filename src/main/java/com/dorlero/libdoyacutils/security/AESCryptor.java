/*
 * Encrypts and decrypts with AES-CBC along two paths that share one cipher routine. Strings
 * exchanged with a server use a built-in key and travel as Base64. Byte data uses a key made by
 * hashing a caller's string with SHA-256. Every path goes through doFinal, which builds a new
 * Cipher with the class's IV on each call. Checked crypto errors, and Base64 errors on decrypt,
 * are wrapped in AESCryptorException.
 */
package com.dorlero.libdoyacutils.security;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding.
 * <p>
 * encrypt(String)/decrypt(String): 서버와 공유하는 키로 암복호화하고, 암호문은 Base64 문자열로 주고받는다.
 * encryptAsBytes/decrypt(byte[], key): 주어진 키 문자열의 SHA-256 을 AES 키로 쓴다 (기기별 키).
 */
public class AESCryptor {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    /** 서버와 공유하는 키 (32 bytes, AES-256) */
    private static final byte[] SHARED_KEY = "dorlero-app-server-shared-aeskey".getBytes(StandardCharsets.UTF_8);
    /**
     * CBC needs an IV of exactly the 16-byte block size. This ASCII literal is 16 bytes long, and
     * it is used for every call in both modes.
     */
    private static final byte[] IV = "dorlero-aes-iv16".getBytes(StandardCharsets.UTF_8);

    /**
     * A single checked type, so callers handle key, padding and Base64 failures the same way.
     */
    public static class AESCryptorException extends Exception {
        public AESCryptorException(Throwable cause) {
            super(cause);
        }
    }

    public String encrypt(String plain) throws AESCryptorException {
        // NO_WRAP keeps the Base64 on one line, with no trailing newline.
        byte[] encrypted = doFinal(Cipher.ENCRYPT_MODE, SHARED_KEY, plain.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    public String decrypt(String encrypted) throws AESCryptorException {
        byte[] bytes;
        try {
            // trim drops surrounding whitespace such as a trailing newline in a response body.
            // Malformed Base64 throws the unchecked IllegalArgumentException, which is caught and
            // wrapped like the cipher errors.
            bytes = Base64.decode(encrypted.trim(), Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new AESCryptorException(e);
        }
        return new String(doFinal(Cipher.DECRYPT_MODE, SHARED_KEY, bytes), StandardCharsets.UTF_8);
    }

    public byte[] encryptAsBytes(String plain, String key) throws AESCryptorException {
        return doFinal(Cipher.ENCRYPT_MODE, deriveKey(key), plain.getBytes(StandardCharsets.UTF_8));
    }

    public String decrypt(byte[] encrypted, String key) throws AESCryptorException {
        return new String(doFinal(Cipher.DECRYPT_MODE, deriveKey(key), encrypted), StandardCharsets.UTF_8);
    }

    private static byte[] deriveKey(String key) throws AESCryptorException {
        try {
            // SHA-256 always yields 32 bytes, so key strings of any length map to an AES-256 key.
            return MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new AESCryptorException(e);
        }
    }

    private static byte[] doFinal(int mode, byte[] key, byte[] input) throws AESCryptorException {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // A new Cipher per call means no cipher state is shared between calls or threads.
            // Decrypting with the wrong key or a damaged input usually fails in doFinal with a
            // padding error, which is wrapped.
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(IV));
            return cipher.doFinal(input);
        } catch (GeneralSecurityException e) {
            throw new AESCryptorException(e);
        }
    }
}
