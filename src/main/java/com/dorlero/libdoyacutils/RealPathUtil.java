/*
 * Resolves a Uri to a filesystem path. A file Uri gives its own path, and any other Uri is queried
 * through the ContentResolver for the media DATA column of its first row.
 */
package com.dorlero.libdoyacutils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class RealPathUtil {

    /**
     * content:// 또는 file:// Uri 가 가리키는 파일의 경로. 찾지 못하면 null.
     */
    public static String getRealPath(Context context, Uri uri) {
        // The scheme check ignores case. A null scheme is not an error here; it goes on to the
        // query.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }

        String[] projection = {MediaStore.MediaColumns.DATA};
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor == null) {
            return null;
        }
        // The finally block closes the cursor on every return path, including when
        // getColumnIndexOrThrow throws because the provider has no DATA column.
        try {
            if (cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
            return null;
        } finally {
            cursor.close();
        }
    }
}
