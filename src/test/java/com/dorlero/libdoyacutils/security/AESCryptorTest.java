/*
 * Round-trip tests of AESCryptor's two modes: string encryption without a key argument, which
 * rejects text that is not ciphertext, and byte encryption under a caller-given key string, which
 * fails to decrypt under a different one.
 */
package com.dorlero.libdoyacutils.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The server's encrypted answers (shared key) and the video metadata block (a device's key). */
@RunWith(RobolectricTestRunner.class)
public class AESCryptorTest {
    @Test
    public void roundTripsAndRefusesAWrongKey() throws Exception {
        AESCryptor cryptor = new AESCryptor();
        String json = "{\"userId\":\"student1\",\"name\":\"김학생\"}";
        String sent = cryptor.encrypt(json);
        assertNotEquals(json, sent);
        assertEquals(json, cryptor.decrypt(sent));
        // Malformed input surfaces as AESCryptorException.
        assertThrows(AESCryptor.AESCryptorException.class, () -> cryptor.decrypt("not an encrypted answer"));

        byte[] block = cryptor.encryptAsBytes(json, "device-uuid-1");
        assertEquals(json, cryptor.decrypt(block, "device-uuid-1"));
        assertThrows(AESCryptor.AESCryptorException.class, () -> cryptor.decrypt(block, "device-uuid-2"));
    }
}
