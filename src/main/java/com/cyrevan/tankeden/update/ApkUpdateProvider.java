/*
 * Serves APK files read-only to other apps, such as the installer launched by
 * ApkInstaller.installApk. It maps a two-segment path of root key and file name back to a file in
 * the matching update directory. resolve repeats the installer's checks: the name must pass
 * isSafeApkName and the root must be a key that updateDir knows, so each URI names a file directly
 * inside one update directory. Every write operation throws.
 */
package com.cyrevan.tankeden.update;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * ContentProvider chỉ đọc, phục vụ file APK trong các thư mục update qua
 * URI dạng content://&lt;package&gt;.apkupdate/&lt;gốc&gt;/&lt;tên file&gt;.
 */
public final class ApkUpdateProvider extends ContentProvider {

    /**
     * No setup is needed, because every request reads what it needs from the context.
     */
    @Override public boolean onCreate() { return true; }

    @Override
    public String getType(Uri uri) {
        // Every URI reports the APK MIME type, including ones that resolve to no file.
        return ApkInstaller.APK_MIME;
    }

    /**
     * File APK ứng với URI, hoặc null nếu URI không hợp lệ hay file không tồn tại.
     */
    private File resolve(Uri uri) {
        // getContext returns null before the provider is attached, so requests at that point find
        // nothing.
        if (getContext() == null || uri == null) return null;
        List<String> segments = uri.getPathSegments();
        // Only root key then file name are accepted: /int/game.apk gives [int, game.apk], while
        // /int/sub/game.apk has three segments and is rejected.
        if (segments == null || segments.size() != 2) return null;

        String fileName = segments.get(1);
        if (!ApkInstaller.isSafeApkName(fileName)) return null;

        File updateDir = ApkInstaller.updateDir(getContext(), segments.get(0));
        if (updateDir == null) return null;

        File file = new File(updateDir, fileName);
        // A missing file or a directory yields null, which openFile turns into
        // FileNotFoundException and query into a null cursor.
        return file.isFile() ? file : null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        // Chỉ cho phép đọc.
        if (mode != null && !"r".equals(mode)) {
            throw new FileNotFoundException("read-only");
        }
        File file = resolve(uri);
        if (file == null) throw new FileNotFoundException("not found");
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        File file = resolve(uri);
        if (file == null) return null;

        // Without a projection the two openable columns are returned. Requested columns other than
        // display name and size get null, so the single row always matches the column list.
        String[] cols = (projection != null && projection.length > 0)
                ? projection
                : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        Object[] row = new Object[cols.length];
        for (int i = 0; i < cols.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(cols[i])) {
                row[i] = file.getName();
            } else if (OpenableColumns.SIZE.equals(cols[i])) {
                row[i] = file.length();
            } else {
                row[i] = null;
            }
        }
        MatrixCursor cursor = new MatrixCursor(cols, 1);
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only openFile and query serve data; insert, delete and update all refuse.
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }
}
