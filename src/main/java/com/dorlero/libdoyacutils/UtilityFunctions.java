/*
 * Independent static helpers for toasts, activity checks, WebView cookies, storage size,
 * resources, dimensions, margins, expiry dates and file hashing. They share no state. The ones
 * that can fail log through DYLegacyLog and return -1 or null instead of throwing.
 */
package com.dorlero.libdoyacutils;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class UtilityFunctions {

    private static final String TAG = "UtilityFunctions";

    /**
     * 어느 스레드에서 불러도 메인 스레드에서 토스트를 띄운다.
     */
    public static void showToast(final Context context, final String message, final int duration) {
        // Posting to a Handler on the main Looper makes the toast appear later even when called on
        // the main thread, and keeps the Context referenced until the Runnable runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, duration).show();
            }
        });
    }

    public static boolean isActivityAvailable(Activity activity) {
        // A finishing activity is not yet destroyed, so both flags are checked to reject one that
        // is on its way out or already gone.
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * 쿠키 저장소에서 url 에 저장된 쿠키 중 name 의 값을 URL 디코딩해서 돌려준다. 없으면 null.
     */
    public static String getCookie(String url, String name) {
        String cookies = CookieManager.getInstance().getCookie(url);
        if (cookies == null) {
            return null;
        }

        // Each piece is split only on its first '=', so a value containing '=' stays whole: for
        // "a=1; b=x=y", name "b" gives "x=y". A cookie with no '=' gives an empty string rather
        // than null, and the first match wins when a name repeats.
        for (String cookie : cookies.split(";")) {
            String[] pair = cookie.trim().split("=", 2);
            if (pair[0].equals(name)) {
                return pair.length > 1 ? Uri.decode(pair[1]) : "";
            }
        }
        return null;
    }

    /**
     * 다운로드 파일이 저장되는 데이터 영역의 여유 공간 (bytes)
     */
    public static long computeFreeSpace() {
        return Environment.getDataDirectory().getUsableSpace();
    }

    /**
     * Below 1024, including negative sizes, the exact byte count is returned. Otherwise unit
     * starts at -1 and the value is divided by 1024 until it is under 1024 or TB is reached, so
     * unit ends at 0 or more. For example, 1536 gives 1.5 at unit 0, "1.5 KB", and 5·1024^5 stops
     * at TB as "5120.0 TB".
     */
    public static String stringifyFileSize(long size) {
        if (size < 1024) {
            return size + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = size;
        int unit = -1;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        // Locale.US keeps '.' as the decimal separator whatever the device locale is.
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }

    /**
     * R 클래스에서 이름으로 리소스 ID를 찾는다. 없으면 -1.
     */
    public static int getResId(String resName, Class<?> c) {
        // Reads a static int field by name, such as one of a generated R inner class. Any
        // reflection failure, including a missing, non-static or non-int field, is logged and
        // yields -1.
        try {
            return c.getDeclaredField(resName).getInt(null);
        } catch (Exception e) {
            DYLegacyLog.e(TAG, e.getMessage(), e);
            return -1;
        }
    }

    public static int toPixel(Context context, int unit, float value) {
        // applyDimension returns a float that the cast truncates toward zero: 1.5 dp at density
        // 1.5 is 2.25, which becomes 2 pixels.
        return (int) TypedValue.applyDimension(unit, value, context.getResources().getDisplayMetrics());
    }

    public static void setMargins(View view, int left, int top, int right, int bottom) {
        // Views whose layout params carry no margins are left unchanged, with no error.
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            params.setMargins(left, top, right, bottom);
            view.requestLayout();
        }
    }

    /**
     * @param date 만료일 (null 이면 만료로 본다)
     * @param untilEndOfDay true 이면 만료일 당일이 끝날 때까지 유효
     */
    public static boolean isExpired(Date date, boolean untilEndOfDay) {
        if (date == null) {
            return true;
        }

        // The deadline keeps the date's own time unless untilEndOfDay moves it to 23:59:59.999 of
        // that day in the default time zone. The date counts as expired only once now is strictly
        // after that moment, so a 10:00 date checked at 15:00 the same day is still valid with
        // untilEndOfDay set.
        Calendar end = Calendar.getInstance();
        end.setTime(date);
        if (untilEndOfDay) {
            end.set(Calendar.HOUR_OF_DAY, 23);
            end.set(Calendar.MINUTE, 59);
            end.set(Calendar.SECOND, 59);
            end.set(Calendar.MILLISECOND, 999);
        }
        return new Date().after(end.getTime());
    }

    public static class MD5 {
        /**
         * 파일 앞의 offset 바이트를 건너뛴 나머지의 MD5 (소문자 16진수). 읽지 못하면 null.
         */
        public static String calculateMD5(File file, long offset) {
            try (InputStream is = new FileInputStream(file)) {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                long skipped = 0;
                // skip may move fewer bytes than asked, so it is repeated until the offset is
                // reached. The loop stops if skip makes no progress. An offset at or past the end
                // leaves nothing to read, and the result is the digest of empty input.
                while (skipped < offset) {
                    long n = is.skip(offset - skipped);
                    if (n <= 0) break;
                    skipped += n;
                }

                byte[] buffer = new byte[8192];
                int read;
                while ((read = is.read(buffer)) > 0) {
                    digest.update(buffer, 0, read);
                }

                StringBuilder sb = new StringBuilder();
                for (byte b : digest.digest()) {
                    // b & 0xff widens each byte to an int in 0..255, so every byte prints as
                    // exactly two lowercase hex digits (-1 gives "ff"). The result is always 32
                    // characters.
                    sb.append(String.format("%02x", b & 0xff));
                }
                return sb.toString();
            } catch (IOException | NoSuchAlgorithmException e) {
                DYLegacyLog.e(TAG, e.getMessage(), e);
                return null;
            }
        }
    }
}
