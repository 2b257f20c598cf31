package dev.quadavik;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Checks whether this phone supports native per-app icons and describes its software and icon
 * style with a profile hash that a trial must verify before apply is allowed.
 */
final class IconCompatibility {
    // The launcher reads custom icons for user 0 from here, named key + suffix.
    static final File ICONS = new File("/data/bbkcore/icon_custom/0");

    /**
     * Runs every check and records the name of each one that fails, so "capable" is true only
     * with an empty failures list. The profile covers the software and the icon style, not the
     * check results, so creating the icon folder during a trial does not change it.
     */
    static JSONObject inspect(Context context) throws Exception {
        JSONArray failures = new JSONArray();
        if (!"vivo".equalsIgnoreCase(Build.MANUFACTURER)) failures.put("manufacturer");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) failures.put("android_version");
        ResolveInfo home = context.getPackageManager().resolveActivity(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
                PackageManager.MATCH_DEFAULT_ONLY);
        if (home == null || home.activityInfo == null
                || !home.activityInfo.packageName.equals("com.bbk.launcher2")) {
            failures.put("default_launcher");
        }
        // ICONS may not exist yet (sharedLock creates it), but its parent must, and both must be
        // real, canonical and writable directories.
        if (!storage(ICONS.getParentFile()) || ICONS.exists() && !storage(ICONS)) {
            failures.put("icon_storage");
        }
        JSONObject style = new JSONObject();
        for (String key : new String[]{"current_desktop_type", "theme_icons_style_explore"}) {
            style.put(key, Settings.System.getInt(context.getContentResolver(), key, -1));
        }
        JSONObject probe = new JSONObject();
        boolean corners = IconRaster.nativeCornerAdjustment(context, style, probe);
        boolean backing = IconRaster.nativeTileBacking(context, style);
        // The corner probe verifies 2-pixel markers, the size registerCorners then draws.
        int marker = corners ? 2 : 0;
        String profile = IconSystemTask.hash(("fast-icons-v1\n" + Build.FINGERPRINT + "\n"
                + Build.MODEL + "\n" + Build.VERSION.SDK_INT + "\n" + style + "\n" + corners
                + "\n" + marker + "\n" + backing).getBytes(StandardCharsets.UTF_8));
        return new JSONObject().put("capable", failures.length() == 0).put("profile", profile)
                .put("model", Build.MODEL).put("build", Build.DISPLAY)
                .put("software_fingerprint", Build.FINGERPRINT).put("sdk", Build.VERSION.SDK_INT)
                .put("icon_style", style).put("corner_probe", probe)
                .put("corner_adjustment", corners).put("corner_marker_size", marker)
                .put("backing_normalization", backing).put("failures", failures);
    }

    private static boolean storage(File directory) {
        try {
            return !Files.isSymbolicLink(directory.toPath()) && directory.isDirectory()
                    && directory.getCanonicalFile().equals(directory) && directory.canWrite();
        } catch (Exception unavailable) {
            return false;
        }
    }

    /**
     * Apply is allowed only for a capable phone whose current profile is the one a trial
     * verified. An empty verified profile, meaning none, never matches.
     */
    static boolean allowed(JSONObject report, String verifiedProfile) {
        String profile = report.optString("profile");
        return report.optBoolean("capable") && !verifiedProfile.isEmpty()
                && verifiedProfile.equals(profile);
    }
}
