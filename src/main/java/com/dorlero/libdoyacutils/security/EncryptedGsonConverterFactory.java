/*
 * Retrofit converter factory for response bodies that are Base64 AES ciphertext. Each body is read
 * as a string, decrypted through AESCryptor's server-key path, and parsed by the Gson adapter for
 * the declared response type. Request bodies are not handled here, so Retrofit looks for them in
 * other factories.
 */
package com.dorlero.libdoyacutils.security;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * 응답 본문을 AESCryptor 로 복호화한 뒤 Gson 으로 읽는다.
 */
public class EncryptedGsonConverterFactory extends Converter.Factory {

    private final Gson gson;

    public static EncryptedGsonConverterFactory create() {
        return new EncryptedGsonConverterFactory(new Gson());
    }

    private EncryptedGsonConverterFactory(Gson gson) {
        this.gson = gson;
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        // The adapter is looked up once per response type, when Retrofit builds the converter, not
        // once per response.
        final TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
        return value -> {
            try {
                // Converter.convert may only throw IOException, so decryption failures are wrapped
                // in one and Retrofit reports a failed call. The body is closed in finally whether
                // or not it parses.
                String json = new AESCryptor().decrypt(value.string());
                return adapter.fromJson(json);
            } catch (AESCryptor.AESCryptorException e) {
                throw new IOException(e);
            } finally {
                value.close();
            }
        };
    }
}
