/*
 * Builds a read-only diagnostic report as JSON and can also stream a ZIP of allowlisted system
 * code files. collect gathers build identifiers, selected system properties, path metadata,
 * details of the listed packages, hashes of fixed system files, reflective probes of framework
 * classes and SELinux state; when it runs as uid 2000 it also reads settings values and runs
 * transport and font checks. report wraps an app result, an optional shell result and a third
 * result together with exported log events, and drops events until the JSON fits MAX_REPORT.
 * bundle copies the stock files and the APKs of listed system packages into a ZIP, then adds a
 * manifest that records the status of every entry. Most probes turn their failures into short
 * status words through error, so one failing check leaves the others running.
 */
package dev.quadavik;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class SupportDiagnostics {
    /**
     * Per-file cap of 128 MiB. artifact and sha use it to stop hashing, and bundle uses it to skip
     * copying any larger file.
     */
    static final long MAX_FILE = 128L * 1024 * 1024;
    /**
     * Cap of 512 MiB on the total uncompressed bytes that bundle copies. A file that would push
     * the total past the cap is skipped whole, not truncated.
     */
    static final long MAX_BUNDLE = 512L * 1024 * 1024;
    /**
     * Cap of 384 KiB on the report's pretty-printed UTF-8 bytes. encode enforces it, and report
     * trims events to stay under it.
     */
    static final int MAX_REPORT = 384 * 1024;
    /**
     * collect inspects each of these packages through component. bundle copies their APKs only
     * when the package carries a system flag.
     */
    static final String[] PACKAGES = {
        "com.vivo.upslide",
        "com.bbk.launcher2",
        "com.bbk.theme",
        "com.vivo.theme",
        "com.bbk.lite.theme",
        "com.vivo.permissionmanager",
        "com.android.systemui",
        "com.vivo.aod",
        "com.vivo.livewallpaper.box"
    };
    /**
     * collect hashes each of these files as a stock artifact. bundle copies them under the same
     * path with the leading slash removed.
     */
    private static final String[] STOCK = {
        "/system/framework/framework.jar",
        "/system/framework/vivo-framework.jar",
        "/system/framework/services.jar",
        "/system/framework/vivo-services.jar",
        "/system/framework/framework-res.apk",
        "/system/framework/vivo-res.apk",
        "/system/lib64/libthemeicon_vivolog.so",
        "/system/etc/fonts.xml",
        "/system/etc/fonts_default.xml",
        "/system/etc/fonts_online.xml",
        "/system/etc/theme/style/1/launcher/iconsize.xml"
    };
    /**
     * collect probes each of these with lstat. linkTarget also uses the list as an allowlist of
     * link targets that it reports verbatim.
     */
    private static final String[] PATHS = {
        "/system/fonts/VivoFont.ttf",
        "/data/vfonts",
        "/data/vfonts/VivoFont.ttf",
        "/system/etc/fonts.xml",
        "/data/vfonts/fonts.xml",
        "/system/etc/fonts_default.xml",
        "/system/etc/fonts_online.xml",
        "/data/bbkcore/icon_custom/0",
        "/data/bbkcore/theme",
        "/data/bbkcore/unlock",
        "/data/bbkcore/font",
        "/system/etc/theme",
        "/system/etc/theme/style/1",
        "/system/etc/theme/style/1/launcher/iconsize.xml",
        "/storage/emulated/0/Download",
        "/sys/fs/selinux/enforce"
    };
    /**
     * Each class is probed by api. Configuration is checked for two fields, the two activity
     * manager classes are filtered to a few method names, and the rest list declared methods.
     */
    private static final String[] CLASSES = {
        "vivo.app.backup.IVivoBackupManager",
        "com.vivo.content.IconRedrawManger",
        "android.app.ActivityManagerNative",
        "android.app.IActivityManager",
        "android.content.res.Configuration"
    };

    /**
     * Reads until end of stream or until maximum bytes, whichever comes first. Each read asks for
     * at most the remaining budget, so nothing past the limit is consumed. Example: maximum 256
     * allows at most 256 bytes in one read of up to 256. A maximum of 0 returns an empty array
     * without reading.
     */
    static byte[] readBounded(java.io.InputStream input, int maximum) throws java.io.IOException {
        java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream(Math.min(maximum, 8192));
        byte[] buffer = new byte[4096];
        int total = 0;
        while (total < maximum) {
            int length = input.read(buffer, 0, Math.min(buffer.length, maximum - total));
            if (length == -1) {
                break;
            }
            output.write(buffer, 0, length);
            total += length;
        }
        return output.toByteArray();
    }

    /**
     * Turns a failure into a status word. It first unwraps InvocationTargetException so that a
     * reflective call reports its real cause. An errno other than the four listed falls through to
     * the later checks and normally ends as "error".
     */
    static String error(Throwable failure) {
        Throwable cause = failure;
        while (cause instanceof java.lang.reflect.InvocationTargetException
            && cause.getCause() != null) {
            cause = cause.getCause();
        }
        if (cause instanceof android.system.ErrnoException) {
            int error = ((android.system.ErrnoException) cause).errno;
            if (error == android.system.OsConstants.ENOENT
                || error == android.system.OsConstants.ENOTDIR) {
                return "missing";
            }
            if (error == android.system.OsConstants.EACCES
                || error == android.system.OsConstants.EPERM) {
                return "inaccessible";
            }
        }
        if (cause instanceof SecurityException
            || cause instanceof IllegalAccessException) {
            return "inaccessible";
        }
        // sha throws this when the size cap or the deadline is reached, so a check that was cut
        // short reads as not_tested, not as a failure.
        if (cause instanceof java.util.concurrent.TimeoutException) {
            return "not_tested";
        }
        if (cause instanceof ClassNotFoundException
            || cause instanceof NoSuchMethodException
            || cause instanceof NoSuchFieldException
            || cause instanceof PackageManager.NameNotFoundException) {
            return "missing";
        }
        return "error";
    }

    /**
     * Keeps a target if it is in PATHS, is the one Roboto path, or sits under a system partition
     * without "..". Because && binds tighter than ||, the ".." test applies only to the prefix
     * branch. Examples: "/system/fonts/X.ttf" is kept; "/system/../x" becomes "<target redacted>";
     * "/data/vfonts/a.ttf" is not in PATHS, so it gets the custom-font placeholder.
     */
    static String linkTarget(String target) {
        if (List.of(PATHS).contains(target)
            || target.equals("/system/fonts/Roboto-Regular.ttf")
            || !target.contains("..") && (target.startsWith("/system/")
            || target.startsWith("/system_ext/")
            || target.startsWith("/product/")
            || target.startsWith("/vendor/")
            || target.startsWith("/apex/"))) {
            return target;
        }
        return target.startsWith("/data/vfonts/")
            ? "<custom-font target redacted>"
            : "<target redacted>";
    }

    /**
     * Describes one path. On failure the object still carries the path, with a status from error.
     */
    static JSONObject path(String target) throws Exception {
        JSONObject object = new JSONObject().put("path", target);
        try {
            // lstat describes a symlink itself, not the file it points to, so links can be
            // reported as links.
            android.system.StructStat status = android.system.Os.lstat(target);
            // Masking with 07777 keeps the permission bits plus the setuid, setgid and sticky bits
            // and drops the file-type bits. Example: a regular file with mode 0100644 is written
            // as "644". readable and writable come from File checks made as the running process.
            object.put("status", "present")
                .put("mode", Integer.toOctalString(status.st_mode & 07777))
                .put("owner_uid", status.st_uid)
                .put("owner_gid", status.st_gid)
                .put("readable", new File(target).canRead())
                .put("writable", new File(target).canWrite());
            if (android.system.OsConstants.S_ISLNK(status.st_mode)) {
                object.put("kind", "symlink")
                    .put("target", linkTarget(android.system.Os.readlink(target)));
            } else {
                object.put("kind", android.system.OsConstants.S_ISDIR(status.st_mode)
                    ? "directory" : "file");
            }
        } catch (Exception failure) {
            object.put("status", error(failure));
        }
        return object;
    }

    /**
     * Collects build identifiers only. Both collect and the bundle manifest reuse this object.
     */
    private static JSONObject software() throws Exception {
        return new JSONObject()
            .put("manufacturer", Build.MANUFACTURER)
            .put("brand", Build.BRAND)
            .put("model", Build.MODEL)
            .put("product", Build.PRODUCT)
            .put("device", Build.DEVICE)
            .put("build", Build.DISPLAY)
            .put("fingerprint", Build.FINGERPRINT)
            .put("build_type", Build.TYPE)
            .put("android", Build.VERSION.RELEASE)
            .put("sdk", Build.VERSION.SDK_INT)
            .put("security_patch", Build.VERSION.SECURITY_PATCH)
            .put("abis", new JSONArray(java.util.List.of(Build.SUPPORTED_ABIS)));
    }

    /**
     * Streams the file in 64 KiB chunks. After each read, before updating the digest, it throws
     * TimeoutException once the byte count exceeds MAX_FILE or the deadline has passed. The result
     * is 64 lowercase hex characters.
     */
    private static String sha(File file, long deadline) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long total = 0;
        try (FileInputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            int length;
            while ((length = input.read(buffer)) != -1) {
                total += length;
                if (total > MAX_FILE
                    || SystemClock.uptimeMillis() > deadline) {
                    throw new java.util.concurrent.TimeoutException();
                }
                digest.update(buffer, 0, length);
            }
        }
        StringBuilder output = new StringBuilder();
        for (byte item : digest.digest()) {
            output.append(String.format(Locale.ROOT, "%02x", item & 255));
        }
        return output.toString();
    }

    /**
     * Uses stat, which follows symlinks, so a link to a regular file is hashed. Directories and
     * other non-regular files are reported as unavailable.
     */
    private static JSONObject artifact(File file, String name, long deadline) throws Exception {
        JSONObject object = new JSONObject().put("artifact", name);
        try {
            android.system.StructStat status = android.system.Os.stat(file.getPath());
            if (!android.system.OsConstants.S_ISREG(status.st_mode)) {
                return object.put("status", "unavailable");
            }
            object.put("bytes", status.st_size);
            // This check of the stat size avoids starting a read that is bound to fail. sha checks
            // the limits again while reading, in case the file grows.
            if (status.st_size > MAX_FILE
                || SystemClock.uptimeMillis() > deadline) {
                return object.put("status", "not_tested")
                    .put("reason", "scan_limit");
            }
            return object.put("sha256", sha(file, deadline))
                .put("status", "readable");
        } catch (Exception failure) {
            return object.put("status", error(failure));
        }
    }

    /**
     * Describes one installed package. A missing package raises NameNotFoundException, which error
     * maps to "missing".
     */
    private static JSONObject component(Context context, String packageName, long deadline)
        throws Exception {
        JSONObject object = new JSONObject().put("package", packageName);
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                packageName,
                PackageManager.GET_PERMISSIONS
                    | PackageManager.GET_SIGNING_CERTIFICATES
            );
            ApplicationInfo application = info.applicationInfo;
            // Updated system apps count as system too.
            boolean system = (application.flags
                & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
            object.put("status", "present")
                .put("version", info.versionName)
                .put("version_code", info.getLongVersionCode())
                .put("uid", application.uid)
                .put("system", system)
                .put("persistent", (application.flags & ApplicationInfo.FLAG_PERSISTENT) != 0)
                .put("enabled", application.enabled)
                .put("target_sdk", application.targetSdkVersion)
                .put("min_sdk", application.minSdkVersion)
                .put("backup_agent", application.backupAgentName == null
                    ? JSONObject.NULL : application.backupAgentName)
                .put("allow_backup", (application.flags
                    & ApplicationInfo.FLAG_ALLOW_BACKUP) != 0);
            // A non-system package keeps its basic fields, but its status is overwritten and the
            // permissions, certificates and artifacts are not collected.
            if (!system) {
                return object.put("status", "not_stock");
            }
            JSONArray permissions = new JSONArray();
            if (info.requestedPermissions != null) {
                for (String permission : info.requestedPermissions) {
                    // Keeps at most 128 permissions. Once the cap is reached, the rest are
                    // skipped.
                    if (permissions.length() < 128) {
                        permissions.put(permission);
                    }
                }
            }
            object.put("requested_permissions", permissions);
            JSONArray certificates = new JSONArray();
            if (info.signingInfo != null) {
                Signature[] signatures = info.signingInfo.getApkContentsSigners();
                for (Signature signature : signatures) {
                    // Keeps at most 8 signer entries, each passed through IconSystemTask.hash.
                    if (certificates.length() < 8) {
                        certificates.put(IconSystemTask.hash(signature.toByteArray()));
                    }
                }
            }
            object.put("signing_certificates_sha256", certificates);
            JSONArray artifacts = new JSONArray();
            if (system) {
                for (File file : packageFiles(application)) {
                    artifacts.put(artifact(file, file.getName(), deadline));
                }
            }
            object.put("artifacts", artifacts);
        } catch (Exception failure) {
            object.put("status", error(failure));
        }
        return object;
    }

    /**
     * Lists the base APK first and then split APKs. The cap of 32 counts the base, so a package
     * with 40 splits yields the base plus 31 splits.
     */
    private static java.util.List<File> packageFiles(ApplicationInfo application) {
        java.util.List<File> files = new java.util.ArrayList<>();
        files.add(new File(application.sourceDir));
        if (application.splitSourceDirs != null) {
            for (String path : application.splitSourceDirs) {
                if (files.size() < 32) {
                    files.add(new File(path));
                }
            }
        }
        return files;
    }

    /**
     * Loads the class with initialize set to false, so its static initializers do not run.
     * Failures, including LinkageError, become the class's status through error.
     */
    private static JSONObject api(String className) throws Exception {
        JSONObject object = new JSONObject().put("class", className);
        try {
            Class<?> type = Class.forName(
                className,
                false,
                SupportDiagnostics.class.getClassLoader()
            );
            JSONArray signatures = new JSONArray();
            // Reports the field's type and name for two public fields. If either field is missing,
            // NoSuchFieldException marks the whole class as missing.
            if (className.equals("android.content.res.Configuration")) {
                for (String name : java.util.List.of("typefaceChanged", "fontScale")) {
                    java.lang.reflect.Field field = type.getField(name);
                    signatures.put(field.getType().getName() + " " + name);
                }
            } else {
                // Collects at most 96 signatures in the form "name(type,type,)->return", each
                // parameter followed by a comma. The order follows getDeclaredMethods.
                for (Method method : type.getDeclaredMethods()) {
                    if (signatures.length() >= 96) {
                        break;
                    }
                    if (className.equals("android.app.ActivityManagerNative")
                        && !method.getName().equals("getDefault")) {
                        continue;
                    }
                    if (className.equals("android.app.IActivityManager")
                        && !method.getName().equals("getConfiguration")
                        && !method.getName().equals("updatePersistentConfiguration")) {
                        continue;
                    }
                    StringBuilder output = new StringBuilder(method.getName()).append('(');
                    for (Class<?> parameter : method.getParameterTypes()) {
                        output.append(parameter.getName()).append(',');
                    }
                    signatures.put(output.append(")->")
                        .append(method.getReturnType().getName()).toString());
                }
            }
            object.put("status", "present").put("signatures", signatures);
        } catch (Exception | LinkageError failure) {
            object.put("status", error(failure));
        }
        return object;
    }

    /**
     * Looks up the service by name through the hidden ServiceManager, called reflectively. A null
     * binder means no service is registered under that name.
     */
    private static JSONObject service() throws Exception {
        JSONObject object = new JSONObject().put("service", "vivo_backup_service");
        try {
            Object binder = Class.forName("android.os.ServiceManager")
                .getMethod("checkService", String.class)
                .invoke(null, "vivo_backup_service");
            object.put("status", binder == null ? "missing" : "present");
            if (binder != null) {
                // The interface descriptor names the binder's interface without making any call on
                // it.
                object.put("interface", ((IBinder) binder).getInterfaceDescriptor());
            }
        } catch (Exception failure) {
            object.put("status", error(failure));
        }
        return object;
    }

    /**
     * The checks run in order of precedence. Example: tested=true, complete=true, ready=false
     * gives "experimental". When tested is false, the other two flags are ignored.
     */
    static String reviewStatus(boolean tested, boolean complete, boolean ready) {
        if (!tested) return "not_tested";
        if (!complete) return "unavailable";
        return ready ? "reviewed" : "experimental";
    }

    static JSONObject collect(Context context) throws Exception {
        long started = SystemClock.uptimeMillis();
        // One 20-second budget is shared by every package artifact and stock hash below. Path and
        // API probes do not check it.
        long deadline = started + 20_000;
        // uid 2000 is the adb shell user
        JSONObject result = new JSONObject()
            .put("scope", android.os.Process.myUid() == 2000 ? "shell" : "app")
            .put("execution_uid", android.os.Process.myUid())
            .put("software", software());
        JSONObject properties = new JSONObject();
        for (String name : java.util.List.of(
            "ro.vivo.os.name", "ro.vivo.os.version", "ro.vivo.os.build.display.id",
            "ro.vivo.rom.style", "ro.vivo.product.overseas", "ro.product.country.region",
            "ro.vivo.product.version", "ro.vendor.build.security_patch"
        )) {
            // Reads each property through the hidden SystemProperties.get. An empty value is
            // reported as "missing", and a value over 160 characters as "unexpected_value".
            try {
                Object value = Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class).invoke(null, name);
                String text = String.valueOf(value);
                properties.put(name, text.isEmpty() ? "missing"
                    : text.length() <= 160 ? text : "unexpected_value");
            } catch (Exception failure) {
                properties.put(name, error(failure));
            }
        }
        // uid / 100000 is the Android user id
        result.put("rom_properties", properties)
            .put("app_main_user", context.getApplicationInfo().uid / 100_000 == 0);
        // If the page size cannot be read, the key is left out of the result.
        try {
            result.put("memory_page_bytes", android.system.Os.sysconf(
                android.system.OsConstants._SC_PAGESIZE));
        } catch (Exception ignored) {
        }
        // Stays false when the reflective lookup fails, and fontChecks receives that value.
        boolean mainUser = false;
        try {
            Object activityManager = Class.forName("android.app.ActivityManagerNative")
                .getMethod("getDefault").invoke(null);
            Object user = activityManager.getClass().getMethod("getCurrentUser")
                .invoke(activityManager);
            // Reads the public id field of the current user object. Only user 0 counts as main.
            mainUser = user.getClass().getField("id").getInt(user) == 0;
            result.put("foreground_user", mainUser ? "main" : "secondary");
        } catch (Exception failure) {
            result.put("foreground_user", error(failure));
        }
        JSONArray paths = new JSONArray();
        JSONArray components = new JSONArray();
        JSONArray artifacts = new JSONArray();
        JSONArray apis = new JSONArray();
        for (String path : PATHS) {
            paths.put(path(path));
        }
        for (String packageName : PACKAGES) {
            components.put(component(context, packageName, deadline));
        }
        for (String name : STOCK) {
            artifacts.put(artifact(new File(name), name, deadline));
        }
        for (String api : CLASSES) {
            apis.put(api(api));
        }
        result.put("paths", paths)
            .put("components", components)
            .put("stock_artifacts", artifacts)
            .put("apis", apis)
            .put("backup_service", service());
        // Reads at most 256 bytes of this process's SELinux context and keeps the type from a
        // u:r:<type>:s0 label. Any other format is reported as not_tested.
        try (FileInputStream input = new FileInputStream("/proc/self/attr/current")) {
            String attribute = new String(readBounded(input, 256),
                StandardCharsets.US_ASCII);
            java.util.regex.Matcher matcher = java.util.regex.Pattern
                .compile("u:r:([a-zA-Z0-9_]+):s0")
                .matcher(attribute);
            result.put("selinux_domain",
                matcher.find() ? matcher.group(1) : "not_tested");
        } catch (Exception failure) {
            result.put("selinux_domain", error(failure));
        }
        try (FileInputStream input = new FileInputStream("/sys/fs/selinux/enforce")) {
            // Only the first byte is read. '1' means enforcing and '0' permissive; anything else,
            // or end of file (-1), gives not_tested.
            int mode = input.read();
            result.put("selinux_enforcing", mode == '1'
                ? "yes" : mode == '0' ? "no" : "not_tested");
        } catch (Exception failure) {
            result.put("selinux_enforcing", error(failure));
        }
        // Only in app scope are these values read from the app's own resource configuration. If
        // anything fails, the keys are left out.
        if (android.os.Process.myUid() != 2000) {
            try {
                Configuration configuration = context.getResources().getConfiguration();
                result.put("app_configuration_font_scale", configuration.fontScale);
                result.put("app_configuration_typeface_changed",
                    Configuration.class.getField("typefaceChanged").getFloat(configuration));
            } catch (Exception ignored) {
            }
        }
        // In shell scope, each key is read by running the settings command for user 0, with stderr
        // merged into stdout.
        if (android.os.Process.myUid() == 2000) {
            JSONObject iconStyle = new JSONObject();
            for (String key : java.util.List.of(
                "current_desktop_type", "theme_icons_style_explore",
                "explore_theme_icons_radius_style", "theme_icons_radius_explore",
                "variable_icons_radius_explore", "variable_icons_raduis",
                "theme_id", "lock_screen_theme_id",
                "launcher_folder_blur_style", "deform_icons_size_explore"
            )) {
                Process process = null;
                try {
                    process = new ProcessBuilder(
                        "/system/bin/settings", "--user", "0", "get", "system", key
                    ).redirectErrorStream(true).start();
                    // If the command does not finish within 2 seconds, the key becomes not_tested.
                    // The finally block still destroys the process.
                    if (!process.waitFor(2, java.util.concurrent.TimeUnit.SECONDS)) {
                        iconStyle.put(key, "not_tested");
                        continue;
                    }
                    try (java.io.InputStream input = process.getInputStream()) {
                        String value = new String(readBounded(input, 128),
                            StandardCharsets.US_ASCII).trim();
                        // exitValue is read only after waitFor has returned true, so the process
                        // has already ended. settings prints "null" for an unset key.
                        if (process.exitValue() != 0) {
                            iconStyle.put(key, "inaccessible");
                        } else if (value.equals("null")) {
                            iconStyle.put(key, "missing");
                        } else if (value.matches("-?[0-9]{1,18}")) {
                            iconStyle.put(key, Long.parseLong(value));
                        } else if (value.length() <= 64
                            && value.matches("[A-Za-z0-9_.:/-]+")) {
                            iconStyle.put(key, value);
                        } else {
                            iconStyle.put(key, "unexpected_value");
                        }
                    }
                } catch (Exception failure) {
                    iconStyle.put(key, "unexpected_value");
                } finally {
                    if (process != null) {
                        process.destroy();
                    }
                }
            }
            result.put("icon_style", iconStyle);
        }
        try {
            // Resolves the default activity for the home intent and reports whether its package
            // matches the one listed launcher. If there is no resolution, the package is reported
            // as "unavailable".
            Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
            ResolveInfo resolved = context.getPackageManager().resolveActivity(
                home, PackageManager.MATCH_DEFAULT_ONLY);
            String defaultHome = resolved != null && resolved.activityInfo != null
                ? resolved.activityInfo.packageName : null;
            result.put("default_home", "com.bbk.launcher2".equals(defaultHome)
                ? "originos_launcher" : "other_or_unavailable")
                .put("default_home_package", defaultHome == null
                    ? "unavailable" : defaultHome);
            // The system flag is added only when application info is available. Otherwise the
            // default_home_system key is absent.
            if (resolved != null && resolved.activityInfo != null
                && resolved.activityInfo.applicationInfo != null) {
                result.put("default_home_system", (resolved.activityInfo.applicationInfo.flags
                    & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0);
            }
        } catch (Exception ignored) {
            result.put("default_home", "not_tested")
                .put("default_home_package", "not_tested");
        }
        boolean transportChecked = false;
        boolean nativeTransport = false;
        String fontProfile = "";
        // Only in shell scope does this step run the permission check, the transport check and the
        // font checks.
        if (android.os.Process.myUid() == 2000) {
            result.put("change_configuration_granted", context.checkPermission(
                "android.permission.CHANGE_CONFIGURATION",
                android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED);
            try {
                JSONObject transport = IconJobs.check(context);
                result.put("transport_checks", transport);
                transportChecked = true;
                // A "tested" flag that is absent reads as false, and a "transport_profile" that is
                // absent reads as an empty string. fontChecks then skips its profile check, since
                // an empty string does not match 64 hex characters.
                nativeTransport = transport.optBoolean("tested");
                fontProfile = transport.optString("transport_profile");
            } catch (Exception failure) {
                // A NativeTransport.Unavailable failure reports its own code. Any other exception
                // reports only its simple class name.
                result.put("native_transport_reason", failure instanceof NativeTransport.Unavailable
                    ? ((NativeTransport.Unavailable) failure).code
                    : failure.getClass().getSimpleName());
            }
            result.put("font_checks", fontChecks(context, fontProfile, mainUser));
        }
        // In app scope this always gives not_tested. In shell scope, a transport check that threw
        // gives unavailable.
        result.put("native_transport", reviewStatus(
            android.os.Process.myUid() == 2000, transportChecked, nativeTransport
        )).put("native_execution", "not_tested")
            .put("themes", "not_implemented");
        result.put("collection_ms", SystemClock.uptimeMillis() - started);
        return result;
    }

    /**
     * Collects font-related checks. The profile argument decides whether the verification lookup
     * runs at all.
     */
    private static JSONObject fontChecks(Context context, String profile, boolean mainUser)
        throws Exception {
        JSONObject result = new JSONObject();
        // The maker is lowercased with Locale.ROOT, so the comparison does not depend on the
        // device locale. A null manufacturer becomes an empty string and fails the check.
        String maker = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.ROOT);
        result.put("maker_ok", maker.equals("vivo") || maker.equals("iqoo"));
        // Requires SDK 34 or later.
        result.put("sdk_ok", Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE);
        result.put("foreground_user_ok", mainUser);
        for (String[] item : new String[][]{
            {"vivo_font_link", "/system/fonts/VivoFont.ttf"},
            {"fonts_xml_link", "/system/etc/fonts.xml"},
            {"data_fonts_xml_link", "/data/vfonts/fonts.xml"},
            {"active_font_target", "/data/vfonts/VivoFont.ttf"}
        }) {
            try {
                // Calling readlink on a path that is not a symlink fails with EINVAL. error does
                // not map that errno, so the result is "error"; a missing path gives "missing".
                result.put(item[0], linkTarget(android.system.Os.readlink(item[1])));
            } catch (Exception failure) {
                result.put(item[0], error(failure));
            }
        }
        try {
            Platform.checkFontRefresh();
            result.put("refresh_api_status", "ok");
        } catch (Exception failure) {
            result.put("refresh_api_status", error(failure));
        }
        // The verification store is consulted only for a profile of exactly 64 lowercase hex
        // characters. The store file's name includes the app's uid.
        if (profile != null && profile.matches("[a-f0-9]{64}")) {
            try {
                result.put("font_verification_recorded", VerificationStore.has(
                    new File("/data/local/tmp/vfont-verification-"
                        + context.getApplicationInfo().uid), "font", profile));
            } catch (Exception failure) {
                result.put("font_verification_recorded", error(failure));
            }
        }
        return result;
    }

    /**
     * Serializes with an indent of 2 and measures UTF-8 bytes, the same measure report uses when
     * trimming. If the result is over MAX_REPORT, it throws instead of truncating.
     */
    static byte[] encode(JSONObject report) throws Exception {
        byte[] value = report.toString(2).getBytes(StandardCharsets.UTF_8);
        if (value.length > MAX_REPORT) {
            throw new IllegalStateException("Support report exceeded its size limit");
        }
        return value;
    }

    static JSONObject report(
        Context context,
        JSONObject app,
        JSONObject shell,
        JSONObject shizuku
    ) throws Exception {
        // The events array is put into the report by reference, so removing entries from events
        // below also shrinks the report.
        JSONArray events = SupportLog.export(context);
        JSONObject report = new JSONObject()
            .put("schema", 1)
            .put("app_version", BuildConfig.VERSION_NAME)
            .put("debug_build", BuildConfig.DEBUG)
            .put("app_apk", artifact(
                new File(context.getApplicationInfo().sourceDir), "VFont.apk",
                SystemClock.uptimeMillis() + 3_000
            ))
            .put("created_utc", Instant.now().toString())
            .put("app_version_code", BuildConfig.VERSION_CODE)
            .put("app", app)
            .put("shizuku", shizuku)
            .put("shell", shell == null ? new JSONObject().put("status", "not_tested") : shell)
            .put("recent_events", events)
            .put("privacy", "Manual export only. Fixed system components, software checks and sanitized VFont events. No serial, IMEI, accounts, app list, input names or contents.")
            .put("limitations", "Read-only evidence does not establish native execution or recovery safety. No backup restore or undocumented transaction is invoked.");
        // Drop the oldest events until the report fits
        while (report.toString(2).getBytes(StandardCharsets.UTF_8).length > MAX_REPORT
            && events.length() > 0) {
            events.remove(0);
        }
        // If the report is still too large after every event has been removed, encode throws and
        // no report is returned.
        encode(report);
        return report;
    }

    /**
     * Accepts only files that are not themselves symlinks and whose canonical path is on a system
     * partition or under /data/app/. Because of operator precedence, the name pattern applies only
     * to /data/app/. Example: "/data/app/x/base.apk" passes, "/data/app/x/lib.so" does not, and
     * any file name under /system/ passes.
     */
    private static boolean codeFile(File file) throws Exception {
        String path = file.getCanonicalPath();
        return !java.nio.file.Files.isSymbolicLink(file.toPath())
            && (path.startsWith("/system/")
            || path.startsWith("/system_ext/")
            || path.startsWith("/vendor/")
            || path.startsWith("/product/")
            || path.startsWith("/odm/")
            || path.startsWith("/apex/")
            || path.startsWith("/data/app/")
            && file.getName().matches("(base|split_[A-Za-z0-9_.-]+)\\.apk"));
    }

    /**
     * Writes the ZIP to output and returns a summary. The output stream is closed when the ZIP
     * stream closes, including when an exception is thrown partway through.
     */
    static JSONObject bundle(Context context, OutputStream output) throws Exception {
        // The whole copy shares a 180-second budget. Files reached after it runs out are listed as
        // skipped_timeout.
        long deadline = SystemClock.uptimeMillis() + 180_000;
        JSONArray inventory = new JSONArray();
        java.util.List<File> files = new java.util.ArrayList<>();
        // names runs parallel to files by index and gives each file's ZIP entry name. Example:
        // "/system/etc/fonts.xml" becomes "system/etc/fonts.xml".
        java.util.List<String> names = new java.util.ArrayList<>();
        for (String path : STOCK) {
            files.add(new File(path));
            names.add(path.substring(1));
        }
        for (String packageName : PACKAGES) {
            try {
                ApplicationInfo application = context.getPackageManager()
                    .getApplicationInfo(packageName, 0);
                if ((application.flags
                    & (ApplicationInfo.FLAG_SYSTEM
                    | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0) {
                    for (File file : packageFiles(application)) {
                        files.add(file);
                        names.add("packages/" + packageName + "/" + file.getName());
                    }
                }
            } catch (Exception failure) {
                // A package that cannot be looked up is recorded in the inventory before any file
                // entries.
                inventory.put(new JSONObject().put("entry", "packages/" + packageName)
                    .put("status", error(failure)));
            }
        }
        int copied = 0;
        long copiedBytes = 0;
        try (ZipOutputStream zip = new ZipOutputStream(output)) {
            byte[] buffer = new byte[65536];
            for (int index = 0; index < files.size(); index++) {
                File file = files.get(index);
                JSONObject entry = new JSONObject().put("entry", names.get(index));
                inventory.put(entry);
                // A file that is not a readable regular file is stat'ed to tell the cases apart:
                // it exists but cannot be read ("inaccessible"), or the error from stat is mapped
                // through error.
                if (!file.isFile() || !file.canRead()) {
                    try {
                        android.system.Os.stat(file.getPath());
                        entry.put("status", "inaccessible");
                    } catch (Exception failure) {
                        entry.put("status", error(failure));
                    }
                    continue;
                }
                if (!codeFile(file)) {
                    entry.put("status", "rejected");
                    continue;
                }
                // The length is taken before copying. The copy must match it exactly, or the whole
                // bundle is aborted.
                long length = file.length();
                if (SystemClock.uptimeMillis() > deadline) {
                    entry.put("status", "skipped_timeout");
                    continue;
                }
                // Example: if 500 MiB is already copied, a 20 MiB file is skipped, because 520 MiB
                // would exceed MAX_BUNDLE. A smaller file later in the list can still be copied.
                if (length > MAX_FILE || copiedBytes + length > MAX_BUNDLE) {
                    entry.put("status", "skipped_limit");
                    continue;
                }
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                long entryBytes = 0;
                try (FileInputStream input = new FileInputStream(file)) {
                    zip.putNextEntry(new ZipEntry(names.get(index)));
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        entryBytes += read;
                        // Reading more bytes than the recorded length means the file grew during
                        // the copy. The method throws mid-entry, leaving a partial ZIP.
                        if (entryBytes > length) {
                            throw new IllegalStateException(
                                "System bundle interrupted; discard the incomplete ZIP"
                            );
                        }
                        zip.write(buffer, 0, read);
                        digest.update(buffer, 0, read);
                    }
                    zip.closeEntry();
                }
                // Reading fewer bytes than the recorded length means the file shrank. This is
                // detected only after the entry has been closed.
                if (entryBytes != length) {
                    throw new IllegalStateException(
                        "System component changed; discard the incomplete ZIP"
                    );
                }
                StringBuilder hash = new StringBuilder();
                for (byte value : digest.digest()) {
                    hash.append(String.format(Locale.ROOT, "%02x", value & 255));
                }
                entry.put("status", "copied")
                    .put("bytes", entryBytes)
                    .put("sha256", hash.toString());
                copied += 1;
                copiedBytes += entryBytes;
            }
            // The manifest is written last, after every file entry, and uses encode, so a manifest
            // over MAX_REPORT aborts the bundle.
            JSONObject manifest = new JSONObject()
                .put("schema", 1)
                .put("software", software())
                .put("files", inventory)
                .put("scope", "Allowlisted stock code only. No app data, custom fonts, icons, settings databases or personal files.");
            zip.putNextEntry(new ZipEntry("manifest.json"));
            zip.write(encode(manifest));
            zip.closeEntry();
        }
        // uncompressed_bytes counts only copied entries, not the manifest.
        return new JSONObject()
            .put("ok", true)
            .put("files", copied)
            .put("uncompressed_bytes", copiedBytes)
            .put("inventory", inventory);
    }
}
