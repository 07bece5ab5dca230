/*
 * Holds one stateless static helper that turns an image URI into a File.
 */
package com.dortaro.tritech.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

public class FileUtils {

    /**
     * The file behind a picked image: a file: URI's path, or a content URI's data column; null
     * when neither is known.
     */
    public static File getFile(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        // Asks only for the DATA column, so index 0 below is that column.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            // An empty cursor or a null path gives null instead of a File.
            return cursor.moveToFirst() && cursor.getString(0) != null ? new File(cursor.getString(0)) : null;
        } finally {
            // Closed in finally so the cursor is released even when reading throws.
            cursor.close();
        }
    }
}
