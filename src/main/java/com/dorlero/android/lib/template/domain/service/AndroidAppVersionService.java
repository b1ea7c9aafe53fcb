package com.dorlero.android.lib.template.domain.service;

import com.dorlero.android.lib.template.domain.entity.AndroidAppVersion;

import retrofit2.Call;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;

/**
 * The app's newest version as the server knows it. The base URL is R.string.domain followed by
 * R.string.url__android_rest_api_path.
 */
public class AndroidAppVersionService {

    public interface Retrofit {
        retrofit2.Retrofit.Builder builder = new retrofit2.Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create());

        @GET("getRecentVersion.php")
        Call<AndroidAppVersion> getRecentVersion();
    }
}
