/*
 * Encrypts strings for a server under an RSA public key that the server supplied. toPublicKey
 * turns Base64 X.509 key bytes into a PublicKey. encrypt applies RSA with PKCS#1 v1.5 padding and
 * returns the ciphertext as single-line Base64.
 */
package com.dorlero.libdoyacutils.security;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * 서버가 준 RSA 공개키로 암호화한다 (RSA/ECB/PKCS1Padding, 결과는 Base64 문자열).
 */
public class RSACryptor {

    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    /**
     * @param base64 X.509 (SubjectPublicKeyInfo) 형식 공개키의 Base64 문자열
     */
    public static PublicKey toPublicKey(String base64) throws GeneralSecurityException {
        // Malformed Base64 throws the unchecked IllegalArgumentException. Bytes that are not a
        // valid X.509 RSA key make generatePublic throw InvalidKeySpecException.
        byte[] encoded = Base64.decode(base64, Base64.DEFAULT);
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
    }

    public String encrypt(PublicKey publicKey, String plain) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        // PKCS#1 v1.5 padding limits the input to the key size in bytes minus 11, for example 245
        // UTF-8 bytes for a 2048-bit key. Longer text makes doFinal throw.
        return Base64.encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }
}
