/*
 * These Robolectric tests drive ApkInstaller's static methods from a freshly built Activity. The
 * shadow package manager sets the install source and the install permission, and the shadow
 * activity records each Intent these calls start. Each test calls a method, then takes the next
 * started Intent and checks its action, data URI, MIME type and flags. installApk returns an empty
 * string on success and a code such as NOT_FOUND, BAD_LOCATION or NO_INSTALLER otherwise.
 */
package com.cyrevan.tankeden.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApkInstallerTest {

    private Activity activity;

    @Before
    public void setUp() {
        // A new resumed Activity for each test keeps the started-intent queue empty, so
        // getNextStartedActivity sees only what the test itself caused.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Writes a small file at dir/name and returns its path. */
    static String apkIn(File dir, String name) throws Exception {
        dir.mkdirs();
        File apk = new File(dir, name);
        Files.write(apk.toPath(), new byte[] {'P', 'K', 3, 4});
        return apk.getPath();
    }

    @Test
    public void reportsInstaller() {
        // The shadow's arguments are the package, the initiating package and the installing
        // package; only the installing one is expected back.
        shadowOf(activity.getPackageManager())
                .setInstallSourceInfo("com.cyrevan.tankeden", "com.android.vending", "com.android.vending");
        assertEquals("com.android.vending", ApkInstaller.getInstallerPackage(activity));
    }

    @Test
    public void reportsUnknownInstallerAndLookUpFailure() {
        // A null installer must come back as an empty string, not as null.
        shadowOf(activity.getPackageManager()).setInstallSourceInfo("com.cyrevan.tankeden", null, null);
        assertEquals("", ApkInstaller.getInstallerPackage(activity));
        // Overriding the package name makes the package lookup fail, and the expected result is
        // "error:" followed by the exception's simple class name.
        ContextWrapper unknown = new ContextWrapper(activity) {
            @Override public String getPackageName() { return "no.such.app"; }
        };
        assertEquals("error:NameNotFoundException", ApkInstaller.getInstallerPackage(unknown));
    }

    @Test
    public void checksInstallPermission() throws Exception {
        // On a device the answer stays false unless the manifest requests this permission.
        assertTrue(Arrays.asList(activity.getPackageManager().getPackageInfo("com.cyrevan.tankeden",
                PackageManager.GET_PERMISSIONS).requestedPermissions)
                .contains(Manifest.permission.REQUEST_INSTALL_PACKAGES));
        // Robolectric reports false until the shadow is told otherwise.
        assertFalse(ApkInstaller.canRequestPackageInstalls(activity));
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertTrue(ApkInstaller.canRequestPackageInstalls(activity));
    }

    @Test
    public void opensUnknownSourcesSettings() {
        assertTrue(ApkInstaller.openUnknownSourcesSettings(activity));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.getAction());
        // The data is a package: URI naming this app's own package.
        assertEquals("package:com.cyrevan.tankeden", started.getDataString());
    }

    @Test
    public void installsApkFromInternalUpdateDir() throws Exception {
        String path = apkIn(new File(activity.getFilesDir(), "update"), "game.apk");
        assertEquals("", ApkInstaller.installApk(activity, path));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // The first path segment "int" stands for the update folder under getFilesDir(), followed
        // by the file name.
        assertEquals("content://com.cyrevan.tankeden.apkupdate/int/game.apk", started.getDataString());
        assertEquals(ApkInstaller.APK_MIME, started.getType());
        // The read grant lets the installer open the content URI through the provider.
        assertTrue((started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void installApkBranches() throws Exception {
        File internal = new File(activity.getFilesDir(), "update");
        assertEquals("NOT_FOUND", ApkInstaller.installApk(activity, new File(internal, "none.apk").getPath()));
        internal.mkdirs();
        // A directory at the path also counts as NOT_FOUND, so only a regular file passes the
        // existence check.
        assertEquals("NOT_FOUND", ApkInstaller.installApk(activity, internal.getPath()));
        // The file exists, but it sits directly in getFilesDir() rather than in its update folder.
        assertEquals("BAD_LOCATION",
                ApkInstaller.installApk(activity, apkIn(activity.getFilesDir(), "game.apk")));
        // A name containing a space is refused even inside the right folder.
        assertEquals("BAD_LOCATION", ApkInstaller.installApk(activity, apkIn(internal, "bad name.apk")));

        File external = new File(activity.getExternalFilesDir(null), "update");
        assertEquals("", ApkInstaller.installApk(activity, apkIn(external, "game.apk")));
        // Files under the external files dir's update folder get the "ext" segment instead of
        // "int".
        assertEquals("content://com.cyrevan.tankeden.apkupdate/ext/game.apk",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // With activity checking on, Robolectric throws ActivityNotFoundException when nothing
        // resolves the install intent. installApk reports that as NO_INSTALLER.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertEquals("NO_INSTALLER", ApkInstaller.installApk(activity, apkIn(internal, "game.apk")));
    }
}
