/*
 * The README's example: plays the game's part under Robolectric, which stands in for the device,
 * its installer and settings screens. Run it with
 * mvn -B -q test -Dtest=UpdateExample -Dapk=<path of an .apk file> [-Dinstaller=<package>].
 * The name matches none of surefire's default includes, so the plain test command skips it.
 */
package com.cyrevan.tankeden.update;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateExample {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Without -Dinstaller the app reads as sideloaded: no install source is known.
        String installer = System.getProperty("installer");
        shadowOf(activity.getPackageManager())
                .setInstallSourceInfo(activity.getPackageName(), installer, installer);
        // Lay the given file where a finished download would lie.
        File given = new File(System.getProperty("apk", "game.apk"));
        File apk = new File(new File(activity.getFilesDir(), ApkInstaller.UPDATE_DIR), given.getName());
        if (given.isFile()) {
            apk.getParentFile().mkdirs();
            Files.copy(given.toPath(), apk.toPath());
        }

        System.out.println("getInstallerPackage: \"" + ApkInstaller.getInstallerPackage(activity) + "\"");
        System.out.println("canRequestPackageInstalls: " + ApkInstaller.canRequestPackageInstalls(activity));
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        System.out.println("canRequestPackageInstalls, once granted: "
                + ApkInstaller.canRequestPackageInstalls(activity));

        boolean opened = ApkInstaller.openUnknownSourcesSettings(activity);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        System.out.println("openUnknownSourcesSettings: " + opened
                + (settings == null ? "" : " " + settings.getAction() + " " + settings.getData()));

        String result = ApkInstaller.installApk(activity, apk.getPath());
        Intent install = shadowOf(activity).getNextStartedActivity();
        System.out.println("installApk: \"" + result + "\"" + (install == null ? ""
                : " " + install.getData() + " " + install.getType()
                        + " flags=0x" + Integer.toHexString(install.getFlags())));
        if (!result.isEmpty()) return;

        // The installer's side: read the APK back through the provider.
        Uri uri = install.getData();
        ContentResolver resolver = activity.getContentResolver();
        byte[] read;
        try (InputStream in = resolver.openInputStream(uri)) {
            read = in.readAllBytes();
        }
        System.out.println("read " + read.length + " bytes, same as the file: "
                + Arrays.equals(read, Files.readAllBytes(apk.toPath())));
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            cursor.moveToFirst();
            System.out.println("query: " + cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                    + ", " + cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)) + " bytes");
        }
        System.out.println("getType: " + resolver.getType(uri));
        try {
            resolver.openOutputStream(uri).close();
            System.out.println("open for writing: allowed");
        } catch (Exception e) {
            System.out.println("open for writing: " + e);
        }
    }
}
