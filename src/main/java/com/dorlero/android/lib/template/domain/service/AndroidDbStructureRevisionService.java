package com.dorlero.android.lib.template.domain.service;

import com.dorlero.android.lib.template.domain.entity.AndroidDbStructureRevision;

import retrofit2.Call;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The database structure revisions after the last executed one, up to toRevision. The base URL is
 * R.string.domain followed by R.string.url__android_rest_api_path.
 */
public class AndroidDbStructureRevisionService {

    public interface Retrofit {
        retrofit2.Retrofit.Builder builder = new retrofit2.Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create());

        @GET("getDbStructureRevisions.php")
        Call<AndroidDbStructureRevision[]> list(
                @Query("lastExecutedRevision") int lastExecutedRevision,
                @Query("toRevision") int toRevision,
                @Query("packageName") String packageName);
    }
}
