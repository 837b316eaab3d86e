/*
 * Opens the system package installer for a downloaded APK, and checks or requests this app's
 * permission to install from unknown sources. installApk canonicalizes the path and accepts the
 * file only if it sits directly in one of the two update directories and its name passes
 * isSafeApkName. It then builds a content URI made of the root key and the file name, which
 * ApkUpdateProvider maps back to the same file through updateDir and isSafeApkName. Every public
 * method catches Throwable and reports failure through its return value instead of throwing.
 */
package com.cyrevan.tankeden.update;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.util.regex.Pattern;

/**
 * Helper cho việc tự cập nhật APK. Hai việc:
 *
 * 1) {@link #installApk}: mở trình cài đặt hệ thống cho một file APK đã tải
 *    về, qua một content:// URI do {@link ApkUpdateProvider} phục vụ.
 *
 * 2) {@link #canRequestPackageInstalls} + {@link #openUnknownSourcesSettings}:
 *    kiểm tra và mở màn hình cấp quyền cài APK từ nguồn không xác định.
 */
public final class ApkInstaller {

    /** Các gốc đã được duyệt mà ApkUpdateProvider được phép phục vụ. */
    public static final String ROOT_EXTERNAL = "ext";
    /**
     * These keys become the first path segment of the content URI, so updateDir must map exactly
     * these strings for the provider to find the file again.
     */
    public static final String ROOT_INTERNAL = "int";
    /** Hậu tố authority của ApkUpdateProvider (sau tên package). */
    public static final String AUTHORITY_SUFFIX = ".apkupdate";
    /**
     * Subdirectory name under either files directory; APKs must sit directly in it, because
     * rootKeyOf compares the file's parent and so rejects anything in a subfolder.
     */
    public static final String UPDATE_DIR = "update";
    /** MIME của APK. */
    public static final String APK_MIME = "application/vnd.android.package-archive";

    /** Mẫu tên file APK hợp lệ. */
    private static final Pattern SAFE_APK_NAME =
            Pattern.compile("[A-Za-z0-9._-]{1,96}\\.apk");

    private ApkInstaller() {}

    /**
     * Package đã cài app này, "" nếu không xác định được, hoặc
     * "error:<tên lớp lỗi>" nếu truy vấn thất bại.
     */
    @SuppressWarnings("deprecation")
    public static String getInstallerPackage(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            String own = context.getPackageName();
            String source;
            // API 30 and above read the installer from getInstallSourceInfo; older versions use
            // the deprecated getInstallerPackageName, hence the suppression annotation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                source = pm.getInstallSourceInfo(own).getInstallingPackageName();
            } else {
                source = pm.getInstallerPackageName(own);
            }
            return source != null ? source : "";
        } catch (Throwable e) {
            // Failures come back as text, so callers must check for the "error:" prefix rather
            // than expect an exception.
            return "error:" + e.getClass().getSimpleName();
        }
    }

    /**
     * App có được phép yêu cầu cài APK hay không; false nếu truy vấn lỗi.
     */
    public static boolean canRequestPackageInstalls(Context context) {
        try {
            // This PackageManager method exists only from API 26, so on older versions the
            // resulting error is caught like any other and the result is false.
            return context.getPackageManager().canRequestPackageInstalls();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Mở màn hình cấp quyền cài ứng dụng không rõ nguồn cho app này.
     * Trả về false nếu không mở được.
     */
    public static boolean openUnknownSourcesSettings(Activity activity) {
        try {
            // The package: data URI opens the settings entry for this app itself.
            Intent intent = new Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + activity.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Mở trình cài đặt hệ thống cho một file APK đã tải về.
     *
     * Mã trả về:
     *   - ""                  : đã mở trình cài APK.
     *   - "NOT_FOUND"         : file không tồn tại.
     *   - "BAD_LOCATION"      : file không nằm trực tiếp trong một thư mục
     *                           update đã duyệt, hoặc tên file không hợp lệ.
     *   - "NO_INSTALLER"      : không có activity nào xử lý việc cài APK.
     *   - "ERROR:<tên lớp>"   : lỗi khác.
     */
    public static String installApk(Activity activity, String absolutePath) {
        try {
            // Canonicalizing resolves "..", for example files/update/../x.apk becomes files/x.apk,
            // whose parent is not an update directory, so it is rejected below.
            File apk = new File(absolutePath).getCanonicalFile();
            // A directory or a missing path returns NOT_FOUND before any location check.
            if (!apk.isFile()) return "NOT_FOUND";

            String root = rootKeyOf(activity, apk);
            if (root == null || !isSafeApkName(apk.getName())) return "BAD_LOCATION";

            Uri uri = new Uri.Builder()
                    .scheme(ContentResolver.SCHEME_CONTENT)
                    .authority(activity.getPackageName() + AUTHORITY_SUFFIX)
                    .appendPath(root)
                    .appendPath(apk.getName())
                    .build();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, APK_MIME);
            // The read grant gives the installer access to this provider URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            return "";
        } catch (ActivityNotFoundException e) {
            return "NO_INSTALLER";
        } catch (Throwable e) {
            return "ERROR:" + e.getClass().getSimpleName();
        }
    }

    /** Tên file APK an toàn: khác null, không chứa "..", khớp SAFE_APK_NAME. */
    static boolean isSafeApkName(String name) {
        // The length limit covers only the part before ".apk" (1 to 96 characters, so a full name
        // has at most 100). The ".." check rejects names such as "a..apk", which the pattern alone
        // would accept.
        return name != null
                && !name.contains("..")
                && SAFE_APK_NAME.matcher(name).matches();
    }

    /**
     * Thư mục update ứng với gốc đã cho; null nếu gốc không biết hoặc
     * không có bộ nhớ ngoài.
     */
    static File updateDir(Context context, String rootKey) {
        if (ROOT_EXTERNAL.equals(rootKey)) {
            File externalDir = context.getExternalFilesDir(null);
            return externalDir == null ? null : new File(externalDir, UPDATE_DIR);
        }
        if (ROOT_INTERNAL.equals(rootKey)) {
            return new File(context.getFilesDir(), UPDATE_DIR);
        }
        return null;
    }

    /**
     * Khóa gốc có thư mục update chứa trực tiếp file, hoặc null nếu không có.
     */
    private static String rootKeyOf(Context context, File file) {
        File parent = file.getParentFile();
        if (parent == null) return null;
        // External is tried before internal, and the first update directory whose canonical form
        // equals the file's parent wins.
        String[] roots = {ROOT_EXTERNAL, ROOT_INTERNAL};
        for (String key : roots) {
            File dir = updateDir(context, key);
            if (dir == null) continue;
            try {
                // The parent comes from an already canonical file, so both sides are compared in
                // canonical form; if canonicalizing one root fails, the loop moves on to the next.
                if (dir.getCanonicalFile().equals(parent)) return key;
            } catch (Throwable ignored) {
                // Bỏ qua, thử gốc kế tiếp.
            }
        }
        return null;
    }
}
