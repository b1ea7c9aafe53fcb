/*
 * Reads and writes an encrypted JSON metadata block at the start of a video file. encrypt builds a
 * fixed 4096-byte block: a two-byte big-endian length, the AESCryptor ciphertext of the
 * Gson-serialized metadata, then zero padding. writeMetadata replaces the whole file with that
 * block, and updateMetadata overwrites only the file's first 4096 bytes. extractMetadata reads the
 * length, then that many bytes, and decrypts and parses them, so reading and writing need the same
 * key string.
 */
package com.dorlero.android.lib.doyacmediaplayer;

import android.net.Uri;

import com.dorlero.libdoyacutils.DYLegacyLog;
import com.dorlero.libdoyacutils.security.AESCryptor;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

public class VideoCrypto {
    private static final String TAG = "VideoCrypto";

    /**
     * The width of the big-endian length header at the start of the block.
     */
    private static final int CRYPTO_RANGE_SIZE = 2; // 암호문 길이를 기록하는 바이트 수
    /**
     * The header counts toward this size, so the ciphertext may take at most 4094 bytes.
     */
    private static final int MAX_METADATA_SIZE = 4096;    // 메타데이터 블록의 전체 크기.

    /**
     * 동영상 파일 앞부분에 기록된 METADATA 정보를 추출하다.
     *
     * @param uri 동영상 파일 Uri
     * @param sCryptKey 복호화 키
     * @return 추출한 메타데이터, 실패하면 null
     */
    public static DorleroVideoMetadata extractMetadata(final
        Uri uri,
        final String sCryptKey)  {

        // Only the URI's path is used, so it must name a local file.
        return extractMetadata(new File(uri.getPath()), sCryptKey);
    }

    public static DorleroVideoMetadata extractMetadata(final
        File contents,
        final String sCryptKey) {
        int cryptoLength;
        byte[] encrypted;
        String sMetadata;
        try {

            FileInputStream fin = new FileInputStream(contents);

            byte[] bytesCryptoLengthDefinition = new byte[CRYPTO_RANGE_SIZE];
            fin.read(bytesCryptoLengthDefinition);
            DYLegacyLog.e(TAG, "cryptoLengthDefinition=" + Arrays.toString(bytesCryptoLengthDefinition));

            // Each header byte is a signed Java byte, made unsigned by adding 256 when negative,
            // and the two are combined high byte first. For example, header {1, -112} gives 1 << 8
            // = 256 plus 256 - 112 = 144, a length of 400.
            cryptoLength = (bytesCryptoLengthDefinition[0] >= 0) ? bytesCryptoLengthDefinition[0] : (256 + bytesCryptoLengthDefinition[0]);
            DYLegacyLog.e(TAG, "cryptoLength <<= 8 =" + (cryptoLength << 8));
            cryptoLength <<= 8;
            cryptoLength += (bytesCryptoLengthDefinition[1] >= 0) ? bytesCryptoLengthDefinition[1] : (256 + bytesCryptoLengthDefinition[1]);
            DYLegacyLog.e(TAG, "cryptoLength=" + cryptoLength);

            // Only the ciphertext is read; the zero padding after it, up to 4096 bytes, is not
            // read.
            encrypted = new byte[cryptoLength];
            fin.read(encrypted);
            DYLegacyLog.e(TAG, "encrypted=" + Arrays.toString(encrypted));

            sMetadata = new AESCryptor().decrypt(encrypted, sCryptKey);
            DYLegacyLog.e(TAG, "decrypted=" + sMetadata);

            // A malformed JSON string makes Gson throw an unchecked exception, which the catch
            // below does not cover.
            return new Gson().fromJson(sMetadata, DorleroVideoMetadata.class);

        } catch (IOException | AESCryptor.AESCryptorException e) {
            DYLegacyLog.e(TAG, e.getMessage(), e);
        }

        // Reached after an I/O or decryption failure, so null means no usable metadata.
        return null;
    }


    /**
     * 기존 컨텐츠의 데이터 중 METADATA 를 변경하다.
     *
     * @param uri 동영상 파일 Uri
     * @param metadata 새로 기록할 메타데이터
     * @param sCryptKey 암호화 키
     */
    public static void updateMetadata(final
        Uri uri,
        final DorleroVideoMetadata metadata,
        final String sCryptKey) {

        updateMetadata(new File(uri.getPath()), metadata, sCryptKey);
    }

    /**
     * Writes from offset 0 of the existing file, replacing only its first 4096 bytes and keeping
     * the video data after them.
     */
    public static void updateMetadata(final
        File file,
        final DorleroVideoMetadata metadata,
        final String sCryptKey) {

        try {
            DYLegacyLog.e(TAG, "metadata.expiry 새롭게 갱신: " + metadata.getExpiry());
            byte[] encrypted = encrypt(metadata, sCryptKey);

            // encrypt returns null when encryption fails or the block would be too large, and in
            // that case the file is left untouched.
            if (encrypted == null) return; // 기록 거부

            // 파일 앞부분의 메타데이터 블록을 덮어쓴다.
            RandomAccessFile 읽기용출력객체 = new RandomAccessFile(file, "rw");
            읽기용출력객체.write(encrypted);

        } catch (IOException e) {
            DYLegacyLog.e(TAG, e.getMessage(), e);
        }
    }


    /**
     * Serializes the metadata to JSON, encrypts it, and lays the result into a new 4096-byte
     * block. Bytes 0 and 1 hold the ciphertext length high byte first, the ciphertext starts at
     * byte 2, and the remaining bytes are zero.
     */
    private static byte[] encrypt(final DorleroVideoMetadata metadata, final String sCryptKey) {
        byte[] encrypted;
        String sMetadata = new Gson().toJson(metadata);
        try {
            encrypted = new AESCryptor().encryptAsBytes(sMetadata, sCryptKey);
            DYLegacyLog.e("sMetadata=", sMetadata);
            DYLegacyLog.e("sMetadata=", "길이=" + sMetadata.length());
            DYLegacyLog.e("encrypted=", Arrays.toString(encrypted));
            DYLegacyLog.e("encrypted=", "길이=" + encrypted.length);

        } catch (AESCryptor.AESCryptorException e) {
            DYLegacyLog.e(TAG, e.getMessage(), e);
            return null;
        }

        // 4094 is the room left after the header, and a longer ciphertext is rejected rather than
        // truncated.
        if (encrypted.length > (MAX_METADATA_SIZE - 2)) {
            DYLegacyLog.e(TAG, "기록할 메타데이터가 너무 깁니다.");
            return null;
        }

        // 0으로 초기화된 메타데이터 블록. 앞 2바이트에 암호문 길이를 기록한다.
        byte[] bytes = new byte[MAX_METADATA_SIZE];

        // For example, a 400-byte ciphertext stores 400 >> 8 = 1 in bytes[0] and (byte) 400 = -112
        // in bytes[1], which extractMetadata reads back as 400.
        bytes[1] = (byte) encrypted.length;
        bytes[0] = (byte) (encrypted.length >> 8);

        // Copies the ciphertext after the header; the else branch writes zeros that the new array
        // already holds.
        for (int i = 0; i < (MAX_METADATA_SIZE - 2); i++) {
            if (i < encrypted.length) {
                bytes[i + 2] = encrypted[i];
            } else {
                bytes[i + 2] = (byte)0;
            }
        }

        DYLegacyLog.e("bytes=", Arrays.toString(bytes));
        return bytes;
    }

    /**
     * Opening a FileOutputStream truncates the file, so afterwards it holds only the 4096-byte
     * metadata block.
     */
    public static void writeMetadata(final
        File file,
        final DorleroVideoMetadata metadata,
        final String sCryptKey) {

        DYLegacyLog.e("writeMetadata=", "writeMetadata() called!");

        byte[] bytes = encrypt(metadata, sCryptKey);

        if (bytes == null) return; // 기록 거부

        /*
         * 파일 내용을 메타데이터 블록으로 새로 쓴다.
         */
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(file);

            fileOutputStream.write(bytes);
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (IOException e) {
            DYLegacyLog.e(TAG, e.getMessage(), e);
        }
    }

}
