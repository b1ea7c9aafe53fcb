/*
 * Fluent builder that returns a new OkHttpClient.Builder. That builder adds an interceptor setting
 * a Basic Authorization header on every request, but only if both the user name and the password
 * were set before create().
 */
package com.dorlero.libdoyacutils.security;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;

/**
 * 아이디와 비밀번호가 지정되면 모든 요청에 HTTP 기본 인증 헤더를 붙이는 OkHttpClient.Builder 를 만든다.
 */
public class CredentialedClientBuilder {

    private String mUserName;
    private String mPassword;

    public CredentialedClientBuilder setUserName(String userName) {
        mUserName = userName;
        return this;
    }

    public CredentialedClientBuilder setPassword(String password) {
        mPassword = password;
        return this;
    }

    public OkHttpClient.Builder create() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // If either value is null, no interceptor is added. The credential is computed here, so
        // later setter calls don't affect builders already created. header() replaces any
        // Authorization header the request already has.
        if (mUserName != null && mPassword != null) {
            final String credential = Credentials.basic(mUserName, mPassword);
            builder.addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                    .header("Authorization", credential)
                    .build()));
        }
        return builder;
    }
}
