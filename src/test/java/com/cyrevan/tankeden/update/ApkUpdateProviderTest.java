/*
 * These tests reach ApkUpdateProvider only through the activity's ContentResolver, using URIs
 * under BASE. setUp writes game.apk into the internal update folder with the shared helper. The
 * tests then read it back, query its name and size, and check its MIME type. They also confirm
 * that writes are refused and that paths outside the direct contents of an update folder resolve
 * to nothing.
 */
package com.cyrevan.tankeden.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApkUpdateProviderTest {

    /**
     * After this authority, the first path segment chooses the update folder and the second names
     * the file.
     */
    private static final String BASE = "content://com.cyrevan.tankeden.apkupdate/";

    private Activity activity;
    private ContentResolver resolver;
    private File apk;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        resolver = activity.getContentResolver();
        apk = new File(ApkInstallerTest.apkIn(new File(activity.getFilesDir(), "update"), "game.apk"));
    }

    @Test
    public void servesApkReadOnly() throws Exception {
        Uri uri = Uri.parse(BASE + "int/game.apk");
        try (InputStream in = resolver.openInputStream(uri)) {
            assertArrayEquals(Files.readAllBytes(apk.toPath()), in.readAllBytes());
        }
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            // The query yields a row whose OpenableColumns match the file's name and byte length.
            assertTrue(cursor.moveToFirst());
            assertEquals("game.apk", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(apk.length(), cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertEquals(ApkInstaller.APK_MIME, resolver.getType(uri));
    }

    @Test
    public void refusesWrites() {
        Uri uri = Uri.parse(BASE + "int/game.apk");
        // Opening for writing fails like a missing file, while the other mutating calls throw
        // UnsupportedOperationException.
        assertThrows(FileNotFoundException.class, () -> resolver.openOutputStream(uri));
        assertThrows(UnsupportedOperationException.class, () -> resolver.insert(uri, new ContentValues()));
        assertThrows(UnsupportedOperationException.class, () -> resolver.update(uri, new ContentValues(), null, null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.delete(uri, null, null));
    }

    @Test
    public void findsNothingOutsideUpdateDirs() throws Exception {
        // The nested file exists on disk, but int/sub/game.apk must still not resolve, so only
        // direct children of the folder are served.
        ApkInstallerTest.apkIn(new File(activity.getFilesDir(), "update/sub"), "game.apk");
        // A name with two dots in a row is refused even though the file is present.
        ApkInstallerTest.apkIn(new File(activity.getFilesDir(), "update"), "a..apk");
        for (String path : new String[] {"other/game.apk", "int/sub/game.apk", "int/a..apk", "int/none.apk"}) {
            // Unknown segments, nested paths, refused names and missing files all make query
            // return null rather than throw.
            assertNull(path, resolver.query(Uri.parse(BASE + path), null, null, null, null));
        }
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(Uri.parse(BASE + "int/none.apk")));
    }
}
