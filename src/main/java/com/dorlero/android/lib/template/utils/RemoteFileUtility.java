/*
 * Keeps a local copy of a server file current. syncFile asks the getInfo.php endpoint for the
 * remote file's length and modification time, compares them with the local file, and hands a
 * download to FileDownloader only when the lengths differ or the local copy is older.
 * FileInfoService does that lookup through Retrofit on the shared builder and reports back through
 * a LoadCallback. The comparison therefore always runs asynchronously inside onSuccess. When the
 * lookup fails or the copy is current, nothing is downloaded and the listener is not called.
 */
package com.dorlero.android.lib.template.utils;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.dorlero.android.lib.template.R;
import com.dorlero.android.lib.template.domain.DatabaseManager;
import com.dorlero.android.lib.template.domain.service.GenericService;
import com.dorlero.android.lib.template.downloader.FileDownloader;

import java.io.File;
import java.net.URI;

import lombok.Data;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;

public class RemoteFileUtility {

    private static final String TAG = "RemoteFileUtility";

    @Data
    public static class FileInfo {
        private long lastAccessTime;
        private long modificationTime;
        private long length;
    }

    public static class FileInfoService extends GenericService {

        public interface Retrofit {

            /**
             * A field in an interface is static and final, so every service call shares this one
             * builder. getInfo sets the base URL and client on it again right before each build.
             */
            retrofit2.Retrofit.Builder builder =
                    new retrofit2.Retrofit.Builder()
                            .addConverterFactory(GsonConverterFactory.create());

            @GET("getInfo.php")
            Call<FileInfo> getInfo(@Query("path") String path);

        }

        public FileInfoService(DatabaseManager databaseManager) {
            super(databaseManager);
        }

        /**
         * Builds a fresh Retrofit instance for each call and sends the Uri's path, not the whole
         * Uri, as the path query value under the base URL.
         */
        public void getInfo(Uri uri, LoadCallback<FileInfo> callback) {
            Retrofit.builder
                    .baseUrl(getRestApiBaseUrl(mDatabase.getContext()))
                    .client(mClient)
                    .build()
                    .create(Retrofit.class)
                    .getInfo(uri.getPath())
                    .enqueue(new Callback<FileInfo>() {
                        @Override
                        public void onResponse(Call<FileInfo> call, Response<FileInfo> response) {
                            // Retrofit leaves body null for a non-2xx status or an empty body, so
                            // both go to the failure branch instead of reaching onSuccess.
                            FileInfo fileInfo = response.body();

                            if (fileInfo == null) {
                                callback.onFailure(new IllegalStateException("파일 정보를 조회할 수 없습니다."));
                            } else {
                                callback.onSuccess(fileInfo);
                            }
                        }

                        @Override
                        public void onFailure(Call<FileInfo> call, Throwable t) {
                            // Network and conversion errors arrive here and go straight to the
                            // caller.
                            callback.onFailure(t);
                        }
                    });
        }

        /**
         * The domain string followed by "/dorlero/rest/file/"; the trailing slash is required
         * because Retrofit rejects a base URL that does not end in "/".
         */
        private String getRestApiBaseUrl(Context context) {
            return context.getString(R.string.domain) + "/dorlero/rest/file/";
        }

    }

    public RemoteFileUtility(DatabaseManager databaseManager) {
        mDatabaseManager = databaseManager;
    }

    /**
     * 로컬 파일과 서버 파일 확인 후, 로컬 파일이 없을 경우이거나 이전 버전일 경우 서버 파일을 다운로드 함.
     */
    public void syncFile(Uri localFileUri, Uri remoteFileUri, FileDownloader.OnCompletionListener onCompletionListener) {

        Log.e(TAG,"localFileUri="+localFileUri.getPath());
        Log.e(TAG,"remoteFileUri="+remoteFileUri.getPath());

        FileInfoService service = new FileInfoService(mDatabaseManager);
        service.getInfo(remoteFileUri, new GenericService.LoadCallback<FileInfo>() {
            @Override
            public void onSuccess(FileInfo remoteFile) {
                // File(URI) accepts only an absolute file: URI, so localFileUri must have that
                // form; anything else throws inside this callback.
                File localFile = new File(URI.create(localFileUri.toString()));

                Log.e(TAG,"localFile.getPath()="+localFile.getPath());
                Log.e(TAG,"localFile.length()="+localFile.length());
                Log.e(TAG,"localFile.exists()="+(localFile.exists()?"TRUE":"FALSE"));
                Log.e(TAG,"localFile="+localFile.lastModified());
                Log.e(TAG,"remoteFile="+remoteFile.getModificationTime());

                // A missing local file reports length 0 and lastModified 0, so it is fetched
                // unless the remote length is also 0. Example: a local file of 1000 bytes with
                // lastModified 5000, against a remote length of 1000 and modificationTime 6000,
                // counts as older, so it is deleted and downloaded again. Equal lengths and a
                // local time of 6000 or more skip the download.
                if (localFile.length() != remoteFile.getLength() || localFile.lastModified() < remoteFile.getModificationTime()) {
                    // 최신 버전이 아니므로 기존 파일을 삭제함
                    localFile.delete();

                    // 새로 다운로드를 받음
                    FileDownloader.with(mDatabaseManager.getContext())
                            .from(remoteFileUri.toString())
                            .to(localFile)
                            .when(onCompletionListener)
                            .start();
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // A failed lookup is only logged: no download starts and onCompletionListener is
                // not called.
                Log.e(TAG, t.getMessage(), t);
            }
        });

    }

    private DatabaseManager mDatabaseManager;

}
