/*
 * Records app logs in two places. Every call reports to Firebase Crashlytics, sending the
 * throwable when one is given and the message otherwise. Once createInstance has set up a log
 * directory, each call also appends a JSON line to log.log under the app's data directory,
 * followed by the stack trace when there is one. report uploads that file with device details.
 * After any server response it clears the file, uploads the app's SQLite database with the same
 * parameters, and passes the outcome to an optional OkHttp callback.
 */
package com.dorlero.libdoyacutils;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class DorleroLogger {

    private static final String TAG = "DorleroLogger";

    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes. The size is checked only in the constructor, so the file
     * can grow past it between createInstance calls.
     */
    private static final long MAX_LOG_FILE_SIZE = 2 * 1024 * 1024; // max log.log file size = 2M

    private Context mContext;

    private File mDir;
    private File mLogFile;

    private static DorleroLogger sLogger;

    /**
     * Without createInstance, this returns a throwaway instance whose fields are null, which
     * writeLog treats as not set up.
     */
    private static DorleroLogger getInstance() {

        if (sLogger != null) {
            return sLogger;
        } else {
            return new DorleroLogger(null);
        }

    }

    public static void createInstance(Context context) {

        sLogger = new DorleroLogger(context);

    }

    private DorleroLogger(Context context) {

        if (context != null) {
            mContext = context;
            // The app's data directory (/data/data/<package> for the main user), so this gives
            // <data dir>/log. mkdir creates only the last level.
            mDir = new File(context.getApplicationInfo().dataDir, "log");

            if (!mDir.exists()) {
                mDir.mkdir();
            }

            mLogFile = new File(mDir, "log.log");

            // A file over the limit is deleted and recreated empty rather than trimmed, so every
            // earlier line is lost. A missing file is simply created.
            if(mLogFile.exists() && mLogFile.length() > MAX_LOG_FILE_SIZE) {
                mLogFile.delete();
                createLogFile();
            } else if (!mLogFile.exists()) {
                createLogFile();
            }

        }

    }

    /**
     * 로그 파일 최초 생성 시점에 사용
     */
    public void createLogFile() {

        try {
            // createNewFile does nothing when the file already exists; an IOException is sent to
            // Crashlytics rather than thrown.
            mLogFile.createNewFile();
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    public static void v(String tag, String msg) {
        v(tag, msg, null);
    }

    public static void v(String tag, String msg, Throwable tr) {
        writeLog(Log.VERBOSE, tag, msg, tr);
    }

    public static void d(String tag, String msg) {
        d(tag, msg, null);
    }

    public static void d(String tag, String msg, Throwable tr) {
        writeLog(Log.DEBUG, tag, msg, tr);
    }

    public static void i(String tag, String msg) {
        i(tag, msg, null);
    }

    public static void i(String tag, String msg, Throwable tr) {
        writeLog(Log.INFO, tag, msg, tr);
    }

    public static void w(String tag, String msg) {
        w(tag, msg, null);
    }

    public static void w(String tag, String msg, Throwable tr) {
        writeLog(Log.WARN, tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        e(tag, msg, null);
    }

    public static void e(String tag, Throwable tr) {
        e(tag, tr.getMessage(), tr);
    }

    public static void e(String tag, String msg, Throwable tr) {
        writeLog(Log.ERROR, tag, msg, tr);
    }

    private static void writeLog(String tag, String msg) {
        writeLog(Log.DEBUG, tag, msg, null);
    }

    private static void writeLog(int type, String tag, String msg, Throwable tr) {
        // Crashlytics gets either the exception or the message as a log line, not both, so a
        // message passed together with a throwable reaches Crashlytics only through the exception.
        if (tr != null) {
            FirebaseCrashlytics.getInstance().recordException(tr);
        } else {
            FirebaseCrashlytics.getInstance().log(msg);
        }

        File mDir = getInstance().mDir;
        File mLogFile = getInstance().mLogFile;

        // mDir is null only when no Context was given, so calls made before createInstance reach
        // Crashlytics, and a logcat hint, but not the file.
        if (mDir == null) {
            Log.d(TAG, "DorleroLogger 인스턴스가 정상적으로 생성되지 않았습니다. 먼저 DorleroLogger.createInstance(Context) 메서드를 호출해주세요.");
        } else {

            try {
                // Append mode keeps earlier entries; a new writer is opened and closed for each
                // entry.
                BufferedWriter writer = new BufferedWriter(
                        new FileWriter(mLogFile, true)
                );

                // Example: d("Net", "ok") writes one line that Gson serialises as a JSON object
                // with level 3 (Log.DEBUG), tag Net, the current time in milliseconds and message
                // ok.
                LoggingEntry entry = new LoggingEntry(
                        type,
                        tag,
                        msg
                );

                Gson gson = new GsonBuilder().create();
                writer.write(gson.toJson(entry) + "\n");

                writer.flush();
                writer.close();

                if (tr != null) {
                    // 기존 로그를 지우지 않도록 이어 씀
                    PrintStream printStream = new PrintStream(new FileOutputStream(mLogFile, true));
                    tr.printStackTrace(printStream);
                    printStream.close();
                    Log.e(TAG, tr.getMessage(), tr);
                }

            } catch (IOException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }

        }

    }

    public static class LoggingEntry {

        private int level;

        private String tag;

        private long time;

        private String message;

        public LoggingEntry(int level, String tag, String message) {
            this.level = level;
            this.tag = tag;
            this.message = message;
            time = System.currentTimeMillis();
        }

        public int getLevel() {
            return level;
        }

        public void setLevel(int level) {
            this.level = level;
        }

        public String getTag() {
            return tag;
        }

        public void setTag(String tag) {
            this.tag = tag;
        }

        public long getTime() {
            return time;
        }

        public void setTime(long time) {
            this.time = time;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

    }

    /**
     * 로그 파일을 서버의 로그 파일 수신 주소로 전송
     *
     * @param userId 사용자 ID
     * @param callback (nullable) 로그 파일 전송 후 callback
     */
    public static void report(final Context context, String userId, final Callback callback) {
        // createInstance runs first so that mLogFile is set even if the app never called it. It
        // also replaces the shared instance and can reset an oversized file.
        createInstance(context);

        String url = context.getString(R.string.domain) + context.getString(R.string.url__log_file_receiver);

        final File logFile = getInstance().mLogFile;

        Map<String, Object> parameters = new HashMap<>();

        parameters.put("BOARD", Build.BOARD);
        parameters.put("BRAND", Build.BRAND);
        parameters.put("CPU_ABI", Build.CPU_ABI);
        parameters.put("DEVICE", Build.DEVICE);
        parameters.put("DISPLAY", Build.DISPLAY);
        parameters.put("FINGERPRINT", Build.FINGERPRINT);
        parameters.put("HOST", Build.HOST);
        parameters.put("ID", Build.ID);
        parameters.put("MANUFACTURER", Build.MANUFACTURER);
        parameters.put("MODEL", Build.MODEL);
        parameters.put("PRODUCT", Build.PRODUCT);
        parameters.put("TAGS", Build.TAGS);
        parameters.put("TYPE", Build.TYPE);
        parameters.put("USER", Build.USER);
        parameters.put("VERSION.RELEASE", Build.VERSION.RELEASE);
        parameters.put("userId", userId);
        // sendTime uses the device's default time zone and locale.
        parameters.put("sendTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));

        PostFileUtility.getInstance().post(url, logFile, "logData", parameters, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e("DorleroLogger", e);
                if (callback != null) callback.onFailure(call, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // OkHttp calls onResponse for any HTTP status, so the log is cleared even when the
                // server answers with an error status.
                logFile.delete();
                getInstance().createLogFile();

                // 로그 파일 전송 성공 시 기존 sqlite db도 전송
                File dbDir = context.getDatabasePath("dorlero.db").getParentFile();

                File dbFile = new File(dbDir, "dorlero.db");

                // The database file is posted with field name db and the string database.log,
                // reusing the same parameter map. On success only this second upload's response
                // reaches the caller; a failure in either upload is forwarded.
                PostFileUtility.getInstance().post(url, dbFile, "db", "database.log", parameters, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        e("DorleroLogger", e);
                        if (callback != null) callback.onFailure(call, e);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (callback != null) callback.onResponse(call, response);
                    }
                });
            }
        });
    }

}
