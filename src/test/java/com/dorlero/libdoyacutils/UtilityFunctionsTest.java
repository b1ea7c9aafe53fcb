/*
 * Robolectric tests of UtilityFunctions: expiry with an optional end-day grace, file sizes in
 * 1024-based units with one decimal, and an MD5 taken from a byte offset onward that gives null
 * for a missing file.
 */
package com.dorlero.libdoyacutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.format.DateUtils;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules the payment, download and quality-dialog code rests on. */
@RunWith(RobolectricTestRunner.class)
public class UtilityFunctionsTest {
    @Test
    public void isExpiredCountsTheEndDayWhenAsked() {
        Date justNow = new Date(System.currentTimeMillis() - 1000);
        assertTrue(UtilityFunctions.isExpired(justNow, false));
        // Counting the end day keeps a date one second past alive, yet a date a full day past is
        // expired, so the grace is under one day.
        assertFalse(UtilityFunctions.isExpired(justNow, true));
        assertTrue(UtilityFunctions.isExpired(new Date(System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS), true));
        assertFalse(UtilityFunctions.isExpired(new Date(System.currentTimeMillis() + 60_000), false));
        // A null end date counts as expired.
        assertTrue(UtilityFunctions.isExpired(null, true));
    }

    @Test
    public void stringifyFileSize() {
        // Traced: 1023 stays in bytes; 1024 is 1.0 KB; 3 × 512 × 1024 = 1,572,864 B = 1.5 MB;
        // 4,509,715,661 / 1024³ ≈ 4.2 GB.
        assertEquals("1023 B", UtilityFunctions.stringifyFileSize(1023));
        assertEquals("1.0 KB", UtilityFunctions.stringifyFileSize(1024));
        assertEquals("1.5 MB", UtilityFunctions.stringifyFileSize(3L * 512 * 1024));
        assertEquals("4.2 GB", UtilityFunctions.stringifyFileSize(4_509_715_661L));
    }

    /** A downloaded .dv file: a 4096-byte metadata block, then the video the server's MD5 is taken over. */
    @Test
    public void md5SkipsTheMetadataBlock() throws Exception {
        byte[] video = "video bytes as the server stores them".getBytes(StandardCharsets.UTF_8);
        byte[] file = Arrays.copyOf(new byte[4096], 4096 + video.length);
        file[0] = 7;
        System.arraycopy(video, 0, file, 4096, video.length);
        File dv = new File(RuntimeEnvironment.getApplication().getFilesDir(), "1002.dv");
        Files.write(dv.toPath(), file);

        // %032x zero-pads the unsigned digest to 32 lowercase hex digits, so a digest with leading
        // zero bytes still matches calculateMD5's string.
        String expected = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(video)));
        assertEquals(expected, UtilityFunctions.MD5.calculateMD5(dv, 4096L));
        assertNull(UtilityFunctions.MD5.calculateMD5(new File(dv.getParentFile(), "missing.dv"), 4096L));
    }
}
