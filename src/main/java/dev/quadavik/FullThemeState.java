/*
 * Snapshots, applies and restores the device's native theme state. That state is a fixed allowlist
 * of system, secure and global settings rows plus the home and lock wallpapers, reached through
 * the settings provider, which is acquired by hidden ActivityManager calls. capture builds a JSON
 * snapshot of every row, the wallpaper hashes and crops parsed from dumpsys output, optional
 * Base64 image bytes and two renderer paths. activate writes a theme record, while restore and
 * restoreSelected write a snapshot back in whole or by component, and every put is read back. Each
 * of these finishes with configuration(), which bumps the configuration generation, then
 * refresh(), which broadcasts the change, refreshes launcher icons and brings home back. The
 * verify methods compare the saved original, the applied state and the live state to decide
 * whether recovery may go ahead.
 */
package dev.quadavik;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members and keeps no in-memory state between calls; all shared state lives in
 * the device settings and wallpaper files it reads and writes, always for user 0.
 */
final class FullThemeState {
    /**
     * Allowlist that get and put enforce, keyed by the settings scope that also forms the
     * GET_/PUT_ method name and the content URI. A name repeated across scopes, such as
     * isThirdThemeIcon in system and secure, is a separate row in each. Loops over keySet visit
     * scopes in whatever order Map.of yields.
     */
    private static final Map<String, List<String>> SETTINGS = Map.of(
        "system", List.of("theme_id", "theme_style", "theme_gray_value", "lock_screen_theme_id",
            "lock_screen_theme_id_2", "lock_screen_theme_id_3", "lock_screen_theme_tradition_id",
            "lock_screen_zip_id", "launcher_widget_radius", "launcher_widget_radius_nx1",
            "desktop_wallpaper_res", "lockscreen_wallpaper_res",
            "vivo_keyguard_not_allow_shadow_colorfade", "isThirdThemeIcon",
            "explore_theme_icons_radius_style", "theme_icons_style_explore",
            "deform_icons_size_explore", "explore_launcher_icons_radius_style"),
        "secure", List.of("launcher_folder_blur_style", "cur_icon_style_res_name",
            "cur_icon_style_res_from_themes", "lock_screen_theme_id_os", "deskreport_wallpaper_data",
            "vivo_type_change_wallpaper", "second_unlock_wallpaper_type", "wallpaper_apply_info_lock",
            "unlock_wallpaper_type", "lock_report_wallpaper_data", "wallpaper_apply_info",
            "isThirdThemeIcon", "deform_icons_size"),
        "global", List.of("lock_screen_theme_resid", "explore_theme_icons_radius_style",
            "theme_icons_style_explore", "explore_launcher_icons_radius_style"));

    /**
     * Candidate theme app packages in preference order; themePackage picks the first installed one
     * and themeStoreUids collects the uids of all installed ones.
     */
    static final List<String> THEME_PACKAGES = List.of("com.bbk.theme", "com.vivo.theme",
            "com.bbk.lite.theme");

    /**
     * Receives a client that is valid only while run executes; provider closes it and releases the
     * provider reference as soon as run returns or throws.
     */
    private interface ProviderAction<T> { T run(ContentProviderClient client) throws Exception; }

    /**
     * Acquires the provider for authority as an external client of user 0 under a fresh Binder
     * token and wraps its binder in a ContentProviderClient through a non-public constructor. It
     * then runs the action and returns its result. The try-with-resources closes the client before
     * the finally block releases the reference, so a failing action still leaves nothing held.
     */
    private static <T> T provider(Context context, String authority, ProviderAction<T> action)
            throws Exception {
        Class<?> nativeManager = Class.forName("android.app.ActivityManagerNative");
        Object manager = nativeManager.getMethod("getDefault").invoke(null);
        // A new token per call, so each acquire is paired with exactly one release below.
        Binder token = new Binder();
        Object holder = manager.getClass().getMethod("getContentProviderExternal", String.class,
                int.class, IBinder.class, String.class)
                .invoke(manager, authority, 0, token, "VFontFullTheme");
        // A null holder means the authority could not be resolved; nothing was acquired, so the
        // release in the finally block is not reached.
        if (holder == null) throw new IOException("Native theme provider is unavailable");
        try {
            Class<?> iprovider = Class.forName("android.content.IContentProvider");
            // The four-argument constructor (resolver, IContentProvider, authority, stable flag)
            // is resolved by reflection; false requests an unstable reference. If the signature is
            // absent, getDeclaredConstructor throws NoSuchMethodException and the finally still
            // releases.
            Constructor<ContentProviderClient> constructor =
                ContentProviderClient.class.getDeclaredConstructor(ContentResolver.class, iprovider,
                    String.class, boolean.class);
            constructor.setAccessible(true);
            try (ContentProviderClient client = constructor.newInstance(context.getContentResolver(),
                    holder.getClass().getField("provider").get(holder), authority, false)) {
                return action.run(client);
            }
        } finally {
            // Releases with the same authority, token and user that were acquired; without this
            // the external reference would stay registered after the method returns.
            manager.getClass().getMethod("removeContentProviderExternalAsUser", String.class,
                    IBinder.class, int.class).invoke(manager, authority, token, 0);
        }
    }

    /**
     * getApplicationInfo throws for a package that is not installed, so the first candidate that
     * does not throw wins.
     */
    static String themePackage(Context context) {
        PackageManager packages = context.getPackageManager();
        for (String candidate : THEME_PACKAGES) {
            try {
                packages.getApplicationInfo(candidate, 0);
                return candidate;
            } catch (Exception ignored) {}
        }
        // Falls back to the first candidate name even when none is installed, so the broadcast in
        // refresh always carries some package.
        return "com.bbk.theme";
    }

    /**
     * LinkedHashSet keeps candidate order and collapses packages that share a uid; the set is
     * empty when no candidate is installed.
     */
    static Set<Integer> themeStoreUids(Context context) {
        PackageManager packages = context.getPackageManager();
        Set<Integer> uids = new java.util.LinkedHashSet<>();
        for (String candidate : THEME_PACKAGES) {
            try { uids.add(packages.getApplicationInfo(candidate, 0).uid); }
            catch (Exception ignored) {}
        }
        return uids;
    }

    /**
     * Rejects any scope/name pair outside SETTINGS before touching the provider, then calls
     * GET_<scope> for user 0 and returns the Bundle's value string. Bundle.getString yields null
     * when no value entry is present.
     */
    static String get(Context context, String scope, String name) throws Exception {
        if (!SETTINGS.getOrDefault(scope, List.of()).contains(name))
            throw new IllegalArgumentException("Unknown theme setting");
        return provider(context, "settings", client -> {
            Bundle arguments = new Bundle();
            arguments.putInt("_user", 0);
            return client.call("GET_" + scope, name, arguments).getString("value");
        });
    }

    private static void put(Context context, String scope, String name, String value)
            throws Exception {
        if (!SETTINGS.getOrDefault(scope, List.of()).contains(name))
            throw new IllegalArgumentException("Unknown theme setting");
        provider(context, "settings", client -> {
            if (value == null) {
                client.delete(Uri.parse("content://settings/" + scope), "name=?", new String[]{name});
            } else {
                Bundle arguments = new Bundle();
                arguments.putInt("_user", 0);
                arguments.putString("value", value);
                client.call("PUT_" + scope, name, arguments);
            }
            return null;
        });
        // The readback is a second, separate provider acquisition; a null value passes only when
        // the row no longer exists.
        if (!Objects.equals(value, get(context, scope, name)))
            throw new IOException("Native theme setting was not saved: " + name);
    }

    // Failed writes are recorded by name in the optional list instead of being thrown.
    private static void tryPut(Context context, String scope, String name, String value,
                               List<String> failures) {
        // Catches every exception from put, including the allowlist check, so callers can keep
        // writing the remaining rows; failures may be null when the caller does not collect them.
        try { put(context, scope, name, value); } catch (Exception ignored) {
            // Failures are recorded by bare name, so a name that fails in both system and secure
            // appears once.
            if (failures != null && !failures.contains(name)) failures.add(name);
        }
    }

    /**
     * Produces {scope: {name: value}} for every allowlisted row, one provider round trip per row.
     * Absent rows are stored as JSON null rather than omitted, so later has(key) checks are true
     * and optional maps them back to null, which makes restore delete them.
     */
    private static JSONObject settings(Context context) throws Exception {
        JSONObject root = new JSONObject();
        for (Map.Entry<String, List<String>> group : SETTINGS.entrySet()) {
            JSONObject object = new JSONObject();
            for (String key : group.getValue()) {
                object.put(key, Objects.requireNonNullElse(get(context, group.getKey(), key),
                        JSONObject.NULL));
            }
            root.put(group.getKey(), object);
        }
        return root;
    }

    /**
     * Two passes over the rows listed in current. The first only checks that each live value still
     * equals the one in original, treating a key missing from original as null, and throws before
     * any write if one has moved. The second writes current's values with put, so any row that
     * fails to save stops the remaining writes. original must have an object for every scope in
     * current, or getJSONObject throws.
     */
    static void repairMetadata(Context context, JSONObject current, JSONObject original)
            throws Exception {
        for (String scope : FullThemeStore.keys(current)) {
            for (String key : FullThemeStore.keys(current.getJSONObject(scope))) {
                // Example: original has theme_style "whole" and the device now reports "general",
                // so this throws and nothing is written.
                if (!Objects.equals(optional(original.getJSONObject(scope), key),
                        get(context, scope, key)))
                    throw new IOException("Wallpaper metadata changed since the recovery check; original values were kept");
            }
        }
        for (String scope : FullThemeStore.keys(current)) {
            for (String key : FullThemeStore.keys(current.getJSONObject(scope))) {
                put(context, scope, key, optional(current.getJSONObject(scope), key));
            }
        }
    }

    /**
     * Refuses a symbolic link, anything that is not a regular file, and files over 8388608 bytes
     * (8 MiB) before reading. The length is checked again after reading because the file can grow
     * between the two steps.
     */
    private static byte[] bytes(File file) throws Exception {
        if (Files.isSymbolicLink(file.toPath()) || !file.isFile()
                || file.length() > 8388608L)
            throw new IOException("The current wallpaper cannot be backed up within the supported limit");
        byte[] result = Files.readAllBytes(file.toPath());
        if (result.length > 8388608)
            throw new IOException("Wallpaper backup size changed");
        return result;
    }

    /**
     * Output is read with a limit one byte above the accepted 524288 bytes, so longer output shows
     * up as a length over it and is rejected. A non-zero exit, or a run still going 10 seconds after
     * its output ended, also fails.
     */
    private static String dump() throws Exception {
        // Standard error is merged into standard output so both count toward the same size limit
        // and cannot block on an unread pipe.
        Process process = new ProcessBuilder("/system/bin/dumpsys",
                "wallpaper").redirectErrorStream(true).start();
        try {
            byte[] bytes = FullThemeStore.readBounded(process.getInputStream(),
                524289);
            // waitFor runs only after readBounded returns, so the 10 seconds start once reading
            // has stopped at the limit or end of stream.
            if (!process.waitFor(10, TimeUnit.SECONDS)) throw new IOException("Cannot inspect current wallpapers");
            if (process.exitValue() != 0 || bytes.length > 524288)
                throw new IOException("Unsupported wallpaper state");
            return new String(bytes, StandardCharsets.UTF_8);
        } finally {
            // Runs on every exit path, including a timeout or an oversized result, so no dumpsys
            // process outlives the call.
            if (process.isAlive()) process.destroyForcibly();
        }
    }

    /**
     * Never throws. On success it returns {static: true, id, sha256, crop, data?}; otherwise it
     * returns {static: false, id, reason}, where reason is a fixed message or the text of the
     * exception that stopped the capture. id is -1 when getWallpaperId fails.
     */
    private static JSONObject capturePaper(String paper, String state, WallpaperManager manager,
                                           boolean embedData) {
        String label = paper.equals("home") ? "home" : "lock screen";
        // FLAG_SYSTEM selects the home wallpaper and FLAG_LOCK the lock one; any paper name other
        // than "home" is treated as lock.
        int target = paper.equals("home") ? WallpaperManager.FLAG_SYSTEM
            : WallpaperManager.FLAG_LOCK;
        int id = -1;
        try { id = manager.getWallpaperId(target); } catch (Exception ignored) {}
        JSONObject result = new JSONObject();
        try {
            result.put("static", false).put("id", id);
            // The dump contains one block per wallpaper, each introduced by its own marker line.
            String marker = paper.equals("home") ? "System wallpaper state:" : "Lock wallpaper state:";
            int start = state.indexOf(marker);
            if (start < 0) {
                result.put("reason", "The current " + label + " wallpaper cannot be backed up "
                    + "individually; set a static " + label
                    + " wallpaper first if changing wallpapers.");
                return result;
            }
            // The section runs from just after the marker to the next "wallpaper state:" text. For
            // the home block, "Lock wallpaper state:" contains that text, so parsing stops there
            // and the lock block's crop is never read.
            String section = state.substring(start + marker.length());
            int next = section.indexOf("wallpaper state:");
            if (next >= 0) section = section.substring(0, next);
            // Either the fully qualified or the package-relative ComponentInfo form of the image
            // wallpaper service counts as a static image; any other component, such as a live
            // wallpaper, does not.
            boolean image = section.contains("ComponentInfo{com.android.systemui/com.android.systemui"
                + ".wallpapers.ImageWallpaper}")
                || section.contains("ComponentInfo{com.android.systemui/.wallpapers.ImageWallpaper}");
            if (!image) {
                result.put("reason", "Full-theme wallpaper changes require a static " + label
                    + " wallpaper so the original can be restored.");
                return result;
            }
            // Takes the first crop hint in the section. Example: "mCropHint=Rect(0, 0 - 1080,
            // 2400)" gives crop [0, 0, 1080, 2400] as left, top, right, bottom; negative values
            // are accepted.
            Matcher matcher = Pattern.compile("mCropHint=Rect\\((-?[0-9]+), (-?[0-9]+) - "
                + "(-?[0-9]+), (-?[0-9]+)\\)").matcher(section);
            if (!matcher.find()) {
                result.put("reason", "Cannot retain the current " + label + " wallpaper crop.");
                return result;
            }
            JSONArray crop = new JSONArray();
            for (int group = 1; group <= 4; group++) crop.put(Integer.parseInt(matcher.group(group)));
            // Reads the stored original image of user 0, not a rendered copy, so the hash covers
            // the bytes that setPaper later writes back and reads again.
            File source = new File("/data/system/users/0/"
                    + (paper.equals("home") ? "wallpaper_orig" : "wallpaper_lock_orig"));
            byte[] bytes = bytes(source);
            String sha256 = IconSystemTask.hash(bytes);
            result.put("static", true).put("sha256", sha256).put("crop", crop).put("id", id);
            // Base64 data is embedded only on request; restore and restoreSelected need it and
            // throw on getString("data") when a snapshot was captured without it.
            if (embedData) result.put("data", Base64.getEncoder().encodeToString(bytes));
        } catch (Exception error) {
            // An exception without a message falls back to a generic reason; a JSONException while
            // writing the reason is dropped, leaving whatever was already put.
            try { result.put("reason", error.getMessage() != null ? error.getMessage()
                : "Unsupported " + label + " wallpaper"); } catch (JSONException ignored) {}
        }
        return result;
    }

    // Only the wallpapers in the selection (all of them when no selection is given) must be static.
    static String staticWallpaperError(JSONObject current, Set<String> selected) {
        // A snapshot without a papers object counts as uninspectable rather than as a pass.
        JSONObject papers = current == null ? null : current.optJSONObject("papers");
        if (papers == null) return "Cannot inspect current wallpapers.";
        for (String paper : List.of("home", "lock")) {
            // Selection names differ from paper names: the home paper is "home" and the lock paper
            // is "lockpaper", while "lock" refers to the lock-screen theme rows in
            // selectedSetting.
            if (selected != null && !selected.contains(paper.equals("home") ? "home" : "lockpaper"))
                continue;
            JSONObject state = papers.optJSONObject(paper);
            // Home is checked before lock and the first non-static one decides the message,
            // preferring the reason recorded by capturePaper over the generic text.
            if (state == null || !state.optBoolean("static", false))
                return state != null && state.has("reason") ? state.optString("reason")
                    : "Full-theme Apply currently requires static home and lock wallpapers so both "
                        + "can be restored exactly.";
        }
        return null;
    }

    /**
     * Reads every settings row first, then takes a single dumpsys output for both wallpapers, so
     * the two wallpaper entries come from the same dump. The icon manager is reached through the
     * ROM framework factory by reflection; where that class does not exist, Class.forName throws
     * and the whole capture fails.
     */
    static JSONObject capture(Context context, boolean embedData) throws Exception {
        JSONObject root = new JSONObject().put("settings", settings(context));
        JSONObject papers = new JSONObject();
        String state = dump();
        WallpaperManager manager = WallpaperManager.getInstance(context);
        for (String paper : List.of("home", "lock")) {
            papers.put(paper, capturePaper(paper, state, manager, embedData));
        }
        Class<?> factory = Class.forName("vivo.app.VivoFrameworkFactory");
        Object impl = factory.getMethod("getFrameworkFactoryImpl").invoke(null);
        Object iconManager = impl.getClass().getMethod("getThemeIconManager").invoke(impl);
        // getThemePath(0, 0) is stored as icon_path and getThemePath(1, 0) as resource_path;
        // activate and restoreSelected compare these against expected paths.
        root.put("icon_path", iconManager.getClass().getMethod("getThemePath", int.class, int.class)
            .invoke(iconManager, 0, 0));
        root.put("resource_path", iconManager.getClass().getMethod("getThemePath", int.class, int.class)
            .invoke(iconManager, 1, 0));
        root.put("papers", papers);
        return root;
    }

    /**
     * Returns null for an absent key or JSON null; other values come back in string form, so a
     * stored number 5 is returned as "5".
     */
    private static String optional(JSONObject object, String key) {
        return object.isNull(key) ? null : object.optString(key, null);
    }

    /**
     * Equal strings, including two nulls, match at once. Otherwise both are parsed as JSON objects
     * and their serialized forms are compared, so '{"a": 1}' and '{"a":1}' match. A null on one
     * side or any text that is not a JSON object makes parsing throw, which reads as a difference.
     */
    private static boolean same(String left, String right) {
        if (Objects.equals(left, right)) return true;
        try {
            return new JSONObject(left).toString().equals(new JSONObject(right).toString());
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Settings treated as appearance preferences rather than strict theme state.
     */
    static boolean appearancePreference(String scope, String key) {
        // Scope matters: deform_icons_size counts only in secure and deform_icons_size_explore
        // only in system, while isThirdThemeIcon counts in both system and secure.
        return (scope.equals("secure") && List.of("launcher_folder_blur_style", "isThirdThemeIcon",
            "deform_icons_size").contains(key))
            || (scope.equals("system") && List.of("launcher_widget_radius",
            "launcher_widget_radius_nx1", "isThirdThemeIcon", "explore_theme_icons_radius_style",
            "theme_icons_style_explore", "deform_icons_size_explore",
            "explore_launcher_icons_radius_style").contains(key))
            || (scope.equals("global") && List.of("explore_theme_icons_radius_style",
            "theme_icons_style_explore", "explore_launcher_icons_radius_style").contains(key));
    }

    /**
     * Reads every live row with settings and checks it through verifyManagedSettings.
     */
    static void verifyManaged(Context context, JSONObject original, JSONObject state)
            throws Exception {
        verifyManagedSettings(original, state, settings(context));
    }

    // Fails when a strict setting changed by Apply no longer holds the applied value; appearance
    // preferences and wallpaper metadata are ignored.
    static void verifyManagedSettings(JSONObject original, JSONObject state, JSONObject actual)
            throws Exception {
        // original and state must each hold a settings object with every scope, and actual must
        // hold every scope, or getJSONObject throws.
        for (String scope : SETTINGS.keySet()) {
            for (String key : SETTINGS.get(scope)) {
                String before = optional(original.getJSONObject("settings").getJSONObject(scope), key);
                String desired = optional(state.getJSONObject("settings").getJSONObject(scope), key);
                String current = optional(actual.getJSONObject(scope), key);
                // Wallpaper metadata rows are excluded by asking selectedSetting with both
                // wallpaper selections. Example: theme_id went from "5" to "9" on Apply; a live
                // "9" passes, while a live "5" throws.
                if (!appearancePreference(scope, key)
                        && !selectedSetting(key,
                            java.util.Set.of("home", "lockpaper"))
                        && !same(before, desired) && !same(desired, current))
                    throw new IOException("Theme settings changed after Apply (" + key
                        + "); the saved original was kept");
            }
        }
    }

    // Settings missing from the original, or left unchanged by Apply and not appearance
    // preferences, take their current value; the rest keep the original value.
    static JSONObject recoveryConfig(Context context, JSONObject original, JSONObject state)
            throws Exception {
        // Deep copy through a serialize-and-parse round trip, so the caller's original object is
        // never modified.
        JSONObject merged = new JSONObject(original.toString());
        for (String scope : SETTINGS.keySet()) {
            for (String key : SETTINGS.get(scope)) {
                String before = optional(original.getJSONObject("settings").getJSONObject(scope), key);
                String desired = optional(state.getJSONObject("settings").getJSONObject(scope), key);
                // Each row is read live even when it is not used below, one provider round trip
                // per row.
                String current = get(context, scope, key);
                // Example: theme_style was "whole" in both original and applied state, so the live
                // value replaces it. launcher_widget_radius with equal values keeps the original
                // because it is an appearance preference. A row missing from original is added
                // with its live value, or JSON null if absent.
                if (!original.getJSONObject("settings").getJSONObject(scope).has(key)
                        || (same(before, desired) && !appearancePreference(scope, key)))
                    merged.getJSONObject("settings").getJSONObject(scope)
                        .put(key, Objects.requireNonNullElse(current, JSONObject.NULL));
            }
        }
        return merged;
    }

    static void verifyInterrupted(Context context, JSONObject original, JSONObject apply)
            throws Exception {
        // Captured without image data, since only hashes and ids are compared.
        JSONObject current = capture(context, false);
        for (String paper : List.of("home", "lock")) {
            JSONObject now = current.getJSONObject("papers").getJSONObject(paper);
            JSONObject before = original.getJSONObject("papers").getJSONObject(paper);
            // A missing static flag in the original counts as static. A non-static original with
            // no applied hash must still be non-static under the same wallpaper id; a non-static
            // original that did get an applied hash falls through to the hash check below.
            if (!before.optBoolean("static", true) && !apply.has(paper + "_sha256")) {
                if (now.optBoolean("static", false)
                        || now.optInt("id", -1) != before.optInt("id", -1))
                    throw new IOException("Wallpaper changed during the interrupted Apply; saved originals were kept");
                continue;
            }
            // A non-static current paper has no sha256, so it compares as the empty string.
            String value = now.optString("sha256", "");
            // Example: original hash A and applied hash B; a current A or B passes, anything else
            // throws. When the apply record has no hash for this paper, optString returns null and
            // only A passes.
            if (!value.equals(before.optString("sha256", "")) && !value.equals(apply.optString(paper + "_sha256", null)))
                throw new IOException("Wallpaper changed during the interrupted Apply; saved originals were kept");
        }
    }

    /**
     * Sends an update with empty ContentValues to the keyguard style provider; the entry to change
     * travels in the extras Bundle, with "type" naming the key. The update result is not checked
     * here; activateLock verifies acceptance through a settings row afterwards.
     */
    private static void keyguard(Context context, String key, String value) throws Exception {
        provider(context, "com.vivo.keyguard.keyguardstyle", client -> {
            Bundle arguments = new Bundle();
            arguments.putString("type", key);
            arguments.putString(key, value);
            client.update(Uri.parse("content://com.vivo.keyguard.keyguardstyle"),
                new ContentValues(), arguments);
            return null;
        });
    }

    /**
     * Reads the current configuration through the hidden ActivityManager, advances its theme id
     * and assets sequence with nextGeneration, and pushes a fresh Configuration carrying only
     * those two changes. Other fields are left at the constructor defaults. The configuration is
     * then read back, and the call fails unless both new values took effect.
     */
    private static void configuration() throws Exception {
        Class<?> nativeManager = Class.forName("android.app.ActivityManagerNative");
        Object manager = nativeManager.getMethod("getDefault").invoke(null);
        Object current = manager.getClass().getMethod("getConfiguration").invoke(manager);
        // Example: theme id 41 becomes 42; an assets sequence of Integer.MAX_VALUE becomes 1
        // instead of overflowing.
        int nextId = nextGeneration((Integer) current.getClass().getMethod("getThemeId").invoke(current));
        Field assetsField = current.getClass().getField("assetsSeq");
        int nextSequence = nextGeneration(assetsField.getInt(current));
        // A new instance rather than a copy of current, so only the two generation values are set
        // on what is sent.
        Object replacement = current.getClass().getConstructor().newInstance();
        replacement.getClass().getMethod("setThemeId", int.class).invoke(replacement, nextId);
        assetsField.setInt(replacement, nextSequence);
        manager.getClass().getMethod("updateConfiguration", current.getClass())
            .invoke(manager, replacement);
        Object applied = manager.getClass().getMethod("getConfiguration").invoke(manager);
        if ((Integer) applied.getClass().getMethod("getThemeId").invoke(applied) != nextId
                || assetsField.getInt(applied) != nextSequence)
            throw new IOException("Vivo did not invalidate theme resources; saved originals were kept");
    }

    /**
     * Writes the image for one paper, then rereads the stored original file and compares hashes,
     * so a write the service altered or ignored is caught. A null saved array, as passed by
     * activate, writes without a crop.
     */
    private static void setPaper(Context context, String paper, byte[] bytes, JSONArray saved)
            throws Exception {
        // The saved array is read as left, top, right, bottom, matching the order capturePaper
        // stored.
        Rect crop = saved == null ? null : new Rect(saved.getInt(0), saved.getInt(1),
            saved.getInt(2), saved.getInt(3));
        // An empty rectangle, such as [0, 0, 0, 0], becomes null so the whole image is used
        // instead of a zero-size crop.
        if (crop != null && crop.isEmpty()) crop = null;
        int flag = paper.equals("home") ? WallpaperManager.FLAG_SYSTEM : WallpaperManager.FLAG_LOCK;
        try (InputStream stream = new java.io.ByteArrayInputStream(bytes)) {
            // The third argument asks for the image to be included in backups; FLAG_SYSTEM or
            // FLAG_LOCK limits the write to the one wallpaper.
            WallpaperManager.getInstance(context).setStream(stream, crop, true, flag);
        }
        File file = new File("/data/system/users/0/"
            + (paper.equals("home") ? "wallpaper_orig" : "wallpaper_lock_orig"));
        if (!IconSystemTask.hash(bytes).equals(IconSystemTask.hash(bytes(file))))
            throw new IOException("Wallpaper readback did not match; the saved original was kept");
    }

    /**
     * Null, empty and the text "null" all map to "-1". Anything else must be an optional minus
     * sign and 1 to 20 digits: "12345" passes, while "abc" or a 21-digit value throws with role in
     * the message.
     */
    private static String themeIdOrDefault(String value, String role) throws IOException {
        if (value == null || value.isEmpty() || "null".equals(value)) return "-1";
        if (!value.matches("-?[0-9]{1,20}"))
            throw new IOException("The " + role + " native theme identity needs review (" + value + ")");
        return value;
    }

    /**
     * Applies a theme record in one of two modes. A partial record keeps the current theme id and
     * style and only changes the lock theme and wallpapers it names. A full record sets the theme
     * id and style, the lock theme and both named wallpapers. Both modes end with configuration()
     * and refresh() and check the renderer paths afterwards; the full mode also checks icon_path.
     */
    static void activate(Context context, JSONObject record) throws Exception {
        // Stays null unless adjustable_icons is set; only the full path below rewrites rows from
        // it.
        JSONObject iconBaseline = null;
        if (record.optBoolean("adjustable_icons")) {
            // Switch to the explore icon style before taking the appearance baseline.
            for (String scope : List.of("system", "secure"))
                tryPut(context, scope, "isThirdThemeIcon", "0", null);
            for (String scope : List.of("system", "global"))
                tryPut(context, scope, "theme_icons_style_explore", "1", null);
            iconBaseline = settings(context);
        }
        // Partial mode returns early, so the theme id, style and gray value rows are left as they
        // are.
        if (record.optBoolean("partial")) {
            // Read before any write so refresh can broadcast the theme already in force; a missing
            // id becomes "-1".
            String currentId = themeIdOrDefault(get(context, "system", "theme_id"), "current");
            String currentStyle = get(context, "system", "theme_style");
            if (record.has("lock_file")) activateLock(context, record);
            for (String paper : List.of("home", "lock")) {
                if (record.has(paper + "_wallpaper"))
                    setPaper(context, paper, bytes(new File("/data/bbkcore/theme/wallpaper",
                        record.getString(paper + "_wallpaper"))), null);
            }
            Set<String> components = ThemeParts.selection(record.getJSONArray("components"));
            // Snapshot taken after the wallpaper writes and before refresh; appearance rows are
            // reset to it at the end of this branch.
            JSONObject afterWallpapers = settings(context);
            configuration();
            // The home app is force-stopped only when icons or launcher components were selected.
            refresh(context, currentId, currentStyle,
                components.contains("icons") || components.contains("launcher"));
            // The resource path is checked only for records that request native resources.
            if (record.optBoolean("native_resources")
                    && !capture(context, false).getString("resource_path").equals("/data/bbkcore/theme/"))
                throw new IOException("The native renderer did not select the imported shared resources; saved originals were kept");
            // Writes each appearance row back to its post-wallpaper value, so rows changed during
            // refresh return to that value. Failures are ignored.
            for (String scope : SETTINGS.keySet()) {
                for (String key : SETTINGS.get(scope)) {
                    if (appearancePreference(scope, key))
                        tryPut(context, scope, key, optional(afterWallpapers.getJSONObject(scope), key),
                            null);
                }
            }
            return;
        }
        // put is strict here: a theme id that does not read back aborts the whole activation
        // before anything else is written.
        put(context, "system", "theme_id", String.valueOf(record.getInt("config_id")));
        // The style is "whole" when the marker file checked here is a regular file and "general"
        // otherwise; the same value goes to the setting and the broadcast.
        String style = new File("/data/bbkcore/theme/vivo").isFile() ? "whole" : "general";
        put(context, "system", "theme_style", style);
        // Best effort; a gray value that does not save is ignored.
        tryPut(context, "system", "theme_gray_value", "-1", null);
        activateLock(context, record);
        for (String paper : List.of("home", "lock")) {
            if (record.has(paper + "_wallpaper"))
                setPaper(context, paper, bytes(new File("/data/bbkcore/theme/wallpaper",
                    record.getString(paper + "_wallpaper"))), null);
        }
        configuration();
        refresh(context, String.valueOf(record.getInt("config_id")), style, true);
        // Returns appearance rows to the values read after the explore icon style was selected,
        // undoing any change made by refresh.
        if (iconBaseline != null) {
            for (String scope : SETTINGS.keySet()) {
                for (String key : SETTINGS.get(scope)) {
                    if (appearancePreference(scope, key))
                        tryPut(context, scope, key, optional(iconBaseline.getJSONObject(scope), key), null);
                }
            }
        }
        // Verifies through a fresh capture that the renderer now reads icons from one of two
        // accepted theme directories and resources from the shared one.
        JSONObject current = capture(context, false);
        String iconPath = current.getString("icon_path");
        if (!iconPath.equals("/data/bbkcore/theme/") && !iconPath.equals("/data/bbkcore/theme/style/1/"))
            throw new IOException("The native renderer did not select this theme");
        if (!current.getString("resource_path").equals("/data/bbkcore/theme/"))
            throw new IOException("The native renderer did not select the imported shared resources; saved originals were kept");
    }

    /**
     * Does nothing without lock_file; otherwise the record must also carry lock_id and id, or
     * getString throws. The four rows use strict put, so the first row that does not save stops
     * the rest.
     */
    private static void activateLock(Context context, JSONObject record) throws Exception {
        if (!record.has("lock_file")) return;
        String path = "/data/bbkcore/unlock/" + record.getString("lock_file");
        put(context, "system", "lock_screen_theme_id", "-12");
        put(context, "system", "lock_screen_theme_id_2", path);
        put(context, "system", "lock_screen_theme_id_3", record.getString("lock_id"));
        put(context, "global", "lock_screen_theme_resid", record.getString("id"));
        // The keyguard provider receives the same path that was stored in lock_screen_theme_id_2.
        keyguard(context, "keyguard_online_path", path);
        // Acceptance is judged by whether the secure lock_screen_theme_id_os row now contains the
        // lock path; a null row or one without the path throws.
        String os = get(context, "secure", "lock_screen_theme_id_os");
        if (os == null || !os.contains(path))
            throw new IOException("The lock-screen engine did not accept this theme");
    }

    /**
     * Returns null on an exact restore and a note listing any rows that differ or could not be
     * written, the keyguard style included. A wallpaper that does not match its saved hash throws
     * instead. Only rows present in the snapshot are written, and a JSON null deletes the row.
     */
    static String restore(Context context, JSONObject original) throws Exception {
        // Every scope object must exist in the snapshot or getJSONObject throws; capture always
        // writes all three.
        JSONObject settings = original.getJSONObject("settings");
        List<String> failures = new java.util.ArrayList<>();
        String keyguardStyle = optional(settings.getJSONObject("secure"), "lock_screen_theme_id_os");
        if (keyguardStyle != null && !keyguardStyle.isEmpty()) {
            // The saved keyguard style is applied before the settings rows. A failure is recorded
            // and named in the note.
            try { keyguard(context, "keyguard_style", keyguardStyle); }
            catch (Exception ignored) { failures.add("lock_screen_theme_id_os"); }
        }
        // First pass over the snapshot rows; rows stored as JSON null are deleted.
        for (String scope : SETTINGS.keySet()) {
            for (String key : SETTINGS.get(scope)) {
                if (settings.getJSONObject(scope).has(key))
                    tryPut(context, scope, key, optional(settings.getJSONObject(scope), key), failures);
            }
        }
        // A missing static flag counts as static, which then requires data, sha256 and crop in the
        // entry. Non-static papers are skipped and left as they are.
        for (String paper : List.of("home", "lock")) {
            JSONObject saved = original.getJSONObject("papers").getJSONObject(paper);
            if (!saved.optBoolean("static", true)) continue;
            // The checksum is verified before setPaper, so a corrupt backup never reaches the
            // wallpaper service.
            byte[] bytes = Base64.getDecoder().decode(saved.getString("data"));
            if (!saved.getString("sha256").equals(IconSystemTask.hash(bytes)))
                throw new IOException("Wallpaper recovery checksum mismatch");
            setPaper(context, paper, bytes, saved.getJSONArray("crop"));
        }
        // A missing or null original theme id becomes "-1"; an unparseable one throws here, after
        // settings and wallpapers were already written.
        String id = themeIdOrDefault(optional(settings.getJSONObject("system"), "theme_id"), "original");
        configuration();
        refresh(context, id, optional(settings.getJSONObject("system"), "theme_style"), true);
        // Fixed pause after refresh before the second pass, which reasserts rows that the
        // wallpaper writes, configuration or refresh may have changed.
        Thread.sleep(1200);
        for (String scope : SETTINGS.keySet()) {
            for (String key : SETTINGS.get(scope)) {
                if (settings.getJSONObject(scope).has(key))
                    tryPut(context, scope, key, optional(settings.getJSONObject(scope), key), failures);
            }
        }
        // A further pause, then two rows are written a third time.
        Thread.sleep(500);
        tryPut(context, "secure", "vivo_type_change_wallpaper",
            optional(settings.getJSONObject("secure"), "vivo_type_change_wallpaper"), failures);
        tryPut(context, "secure", "launcher_folder_blur_style",
            optional(settings.getJSONObject("secure"), "launcher_folder_blur_style"), failures);

        // Captured without image data; only the hashes are needed for the final wallpaper check.
        JSONObject current = capture(context, false);
        // Rows that failed to write are reported even when their live value happens to match.
        List<String> differences = new java.util.ArrayList<>(failures);
        for (String scope : SETTINGS.keySet()) {
            for (String key : SETTINGS.get(scope)) {
                // Only rows present in the snapshot are compared, and same() lets differently
                // spaced JSON values match.
                if (settings.getJSONObject(scope).has(key) && !differences.contains(key) && !same(optional(settings.getJSONObject(scope), key),
                        optional(current.getJSONObject("settings").getJSONObject(scope), key)))
                    differences.add(key);
            }
        }
        // A static paper whose live hash differs from the saved one throws rather than being
        // listed as a difference.
        for (String paper : List.of("home", "lock")) {
            JSONObject saved = original.getJSONObject("papers").getJSONObject(paper);
            if (saved.optBoolean("static", true) && !saved.getString("sha256")
                    .equals(current.getJSONObject("papers").getJSONObject(paper).optString("sha256", "")))
                throw new IOException("Wallpaper recovery is incomplete");
        }
        // Example: if deform_icons_size differs, the result is "Note: minor ROM settings differed
        // after restore (deform_icons_size)."
        return differences.isEmpty() ? null : "Note: minor ROM settings differed after restore (" +
            String.join(", ", differences) + ").";
    }

    /**
     * Maps component names to the rows they own, by name regardless of scope.
     * vivo_type_change_wallpaper belongs to both home and lockpaper. "lock" matches every name
     * starting with lock_screen_, so lock_screen_theme_resid in global and lock_screen_theme_id_os
     * in secure are included. An empty selection matches nothing.
     */
    static boolean selectedSetting(String key, Set<String> selected) {
        return (selected.contains("home") && List.of("desktop_wallpaper_res", "deskreport_wallpaper_data",
                "wallpaper_apply_info", "vivo_type_change_wallpaper").contains(key))
            || (selected.contains("lockpaper") && List.of("lockscreen_wallpaper_res",
                "second_unlock_wallpaper_type", "unlock_wallpaper_type", "lock_report_wallpaper_data",
                "wallpaper_apply_info_lock", "vivo_type_change_wallpaper").contains(key))
            || (selected.contains("lock") && (key.startsWith("lock_screen_")
                || key.equals("vivo_keyguard_not_allow_shadow_colorfade")))
            || (selected.contains("icons") && List.of("isThirdThemeIcon", "explore_theme_icons_radius_style",
                "cur_icon_style_res_name", "cur_icon_style_res_from_themes",
                "theme_icons_style_explore", "deform_icons_size_explore", "deform_icons_size",
                "explore_launcher_icons_radius_style").contains(key))
            || (selected.contains("launcher") && (key.equals("launcher_folder_blur_style")
                || key.startsWith("launcher_widget_radius")));
    }

    static String restoreSelected(Context context, JSONObject snapshot, JSONObject current,
                                  Set<String> selected) throws Exception {
        // Starts from the current settings and overlays the snapshot's value for each selected
        // row, JSON null included, so a selected row that was absent originally is deleted.
        // current must hold every scope, or the overlay below throws.
        JSONObject target = new JSONObject(current.getJSONObject("settings").toString());
        JSONObject original = snapshot.getJSONObject("settings");
        for (String scope : SETTINGS.keySet()) {
            for (String key : SETTINGS.get(scope)) {
                // A selected row the snapshot does not mention keeps its current value.
                if (!selectedSetting(key, selected) || !original.getJSONObject(scope).has(key))
                    continue;
                target.getJSONObject(scope).put(key, original.getJSONObject(scope).get(key));
            }
        }
        List<String> failures = new java.util.ArrayList<>();
        // The keyguard style is pushed only when the lock-screen theme is selected; a failure is
        // recorded and the restore continues.
        if (selected.contains("lock")) {
            String keyguardStyle = optional(original.getJSONObject("secure"), "lock_screen_theme_id_os");
            if (keyguardStyle != null && !keyguardStyle.isEmpty()) {
                try { keyguard(context, "keyguard_style", keyguardStyle); }
                catch (Exception ignored) { failures.add("lock_screen_theme_id_os"); }
            }
        }
        // Wallpapers are written only for home and lockpaper selections, and each selected one
        // must have been captured as a static image with embedded data.
        for (String paper : List.of("home", "lock")) {
            boolean touched = selected.contains(paper.equals("home") ? "home" : "lockpaper");
            if (!touched) continue;
            JSONObject saved = snapshot.getJSONObject("papers").getJSONObject(paper);
            if (!saved.optBoolean("static", true))
                throw new IOException(saved.optString("reason", "The original " + paper
                    + " wallpaper was not a static image."));
            byte[] bytes = Base64.getDecoder().decode(saved.getString("data"));
            if (!saved.getString("sha256").equals(IconSystemTask.hash(bytes)))
                throw new IOException("Wallpaper recovery checksum mismatch");
            setPaper(context, paper, bytes, saved.getJSONArray("crop"));
        }
        // Writes every allowlisted row, not only the selected ones, so unselected rows are set
        // back to the values in current.
        for (String scope : SETTINGS.keySet()) {
            for (String key : SETTINGS.get(scope)) {
                tryPut(context, scope, key, optional(target.getJSONObject(scope), key), failures);
            }
        }
        // The theme id comes from target, which is the current value unless a selected row
        // supplied the snapshot's.
        String id = themeIdOrDefault(optional(target.getJSONObject("system"), "theme_id"), "current");
        configuration();
        refresh(context, id, optional(target.getJSONObject("system"), "theme_style"),
            selected.contains("icons") || selected.contains("launcher"));
        // Same pause and second write pass as restore, after configuration and refresh.
        Thread.sleep(1200);
        for (String scope : SETTINGS.keySet()) {
            for (String key : SETTINGS.get(scope)) tryPut(context, scope, key,
                optional(target.getJSONObject(scope), key), failures);
        }
        JSONObject now = capture(context, false);
        // The icon path is compared only when icons were selected; the snapshot must carry
        // icon_path, as capture writes it.
        if (selected.contains("icons") && !snapshot.getString("icon_path").equals(now.getString("icon_path")))
            throw new IOException("Original icon rendering path was not restored; the backup was kept");
        List<String> differences = new java.util.ArrayList<>();
        for (String scope : SETTINGS.keySet()) {
            for (String key : SETTINGS.get(scope)) if (!same(optional(target.getJSONObject(scope), key),
                    optional(now.getJSONObject("settings").getJSONObject(scope), key)))
                differences.add(key);
        }
        for (String paper : List.of("home", "lock")) {
            boolean touched = selected.contains(paper.equals("home") ? "home" : "lockpaper");
            // A rewritten paper is checked against the snapshot; an untouched one against current,
            // the state captured before this restore.
            JSONObject want = (touched ? snapshot : current).getJSONObject("papers").getJSONObject(paper);
            JSONObject got = now.getJSONObject("papers").getJSONObject(paper);
            // A non-static expected paper must still be non-static with the same id, since there
            // are no bytes to compare.
            if (!want.optBoolean("static", true)) {
                if (got.optBoolean("static", false) || got.optInt("id", -1) != want.optInt("id", -1))
                    throw new IOException("Selected wallpaper recovery is incomplete; the backup was kept");
                continue;
            }
            // For a static expected paper, the live one must be static with an equal hash and an
            // equal crop array.
            if (!got.optBoolean("static", true) || !want.getString("sha256").equals(got.optString("sha256", ""))
                    || !want.getJSONArray("crop").toString().equals(got.getJSONArray("crop").toString())
                    // The wallpaper ID must match only for wallpapers that were not rewritten.
                    || (!touched && want.getInt("id") != got.getInt("id")))
                throw new IOException("Selected wallpaper recovery is incomplete; the backup was kept");
        }
        return differences.isEmpty() ? null : "Note: minor ROM settings differed after restore (" +
            String.join(", ", differences) + ").";
    }

    /**
     * Broadcasts the theme change for user 0 with the theme package, id and style, with a null
     * style sent as "general". Then every launcher activity whose icon IconRefresh reports as
     * supported is refreshed, followed by the sidebar and settleLauncher. launcher decides whether
     * the home app is force-stopped.
     */
    private static void refresh(Context context, String id, String style, boolean launcher)
            throws Exception {
        Process process = new ProcessBuilder("/system/bin/am",
                "broadcast", "--user", "0", "-a", "intent.action.theme.changed",
                "--es", "pkg", themePackage(context), "--es", "themeId", id,
                "--es", "style", style == null ? "general" : style)
                .redirectErrorStream(true).start();
        try {
            // Waits up to 20 seconds for am to exit before reading any output.
            if (!process.waitFor(20, TimeUnit.SECONDS))
                throw new IOException("Native theme refresh is incomplete");
            // Reads at most 4097 bytes; only the presence of the completion text matters, not the
            // full output.
            String output = new String(FullThemeStore.readBounded(process.getInputStream(), 4097),
                    StandardCharsets.UTF_8);
            // The broadcast counts as delivered only with exit code 0 and the completion text in
            // the output.
            if (process.exitValue() != 0 || !output.contains("Broadcast completed: result="))
                throw new IOException("Native theme refresh was rejected");
        } finally { if (process.isAlive()) process.destroyForcibly(); }
        PackageManager packages = context.getPackageManager();
        // Queries every activity of every app in the launcher category, so each app visible in the
        // app list gets a chance at an icon refresh.
        for (ResolveInfo info : packages.queryIntentActivities(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER), 0)) {
            ComponentName component = new ComponentName(info.activityInfo.packageName,
                info.activityInfo.name);
            if (IconRefresh.supported(packages, component)) IconRefresh.refresh(packages, component);
        }
        IconRefresh.refreshSidebar(context);
        // Runs after the icon refreshes, so the home app is restarted or brought forward last.
        settleLauncher(context, launcher);
    }

    private static ComponentName focusedActivity() throws Exception {
        // Uses the hidden ActivityTaskManager service; the focused root task's topActivity field
        // gives the component shown on top.
        Class<?> atm = Class.forName("android.app.ActivityTaskManager");
        Object manager = atm.getMethod("getService").invoke(null);
        Object stack = manager.getClass().getMethod("getFocusedRootTaskInfo").invoke(manager);
        // No focused root task yields null, which settleLauncher treats as nothing in front.
        if (stack == null) return null;
        return (ComponentName) stack.getClass().getField("topActivity").get(stack);
    }

    /**
     * Prefixes "am start --user 0" to the given arguments. The call fails if am takes more than 15
     * seconds or exits non-zero; its output is never read.
     */
    private static void activity(String... arguments) throws Exception {
        List<String> command = new java.util.ArrayList<>(List.of("/system/bin/am", "start", "--user", "0"));
        command.addAll(List.of(arguments));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        try {
            // waitFor is checked first, so exitValue is only read once the process has ended.
            if (!process.waitFor(15, TimeUnit.SECONDS) || process.exitValue() != 0)
                throw new IOException("The home screen did not finish refreshing");
        } finally { if (process.isAlive()) process.destroyForcibly(); }
    }

    // Optionally force-stops the default home app, starts home and waits for it to take focus, then
    // brings a QuadaVik screen that was in front back to the front, also when this fails.
    private static void settleLauncher(Context context, boolean forceStop) throws Exception {
        // Recorded before the force-stop so the finally block can bring back whichever screen was
        // in front.
        ComponentName foreground = focusedActivity();
        // MATCH_DEFAULT_ONLY resolves the current default home activity; with no default, the
        // method throws before stopping anything.
        ResolveInfo home = context.getPackageManager().resolveActivity(new Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_HOME), PackageManager.MATCH_DEFAULT_ONLY);
        if (home == null || home.activityInfo == null)
            throw new IOException("The default home app is unavailable");
        String packageName = home.activityInfo.packageName;
        try {
            // Force-stops the home package for user 0 through the hidden ActivityManager so it
            // reloads on the next start.
            if (forceStop) {
                Class<?> nativeManager = Class.forName("android.app.ActivityManagerNative");
                Object manager = nativeManager.getMethod("getDefault").invoke(null);
                manager.getClass().getMethod("forceStopPackage", String.class, int.class)
                    .invoke(manager, packageName, 0);
            }
            activity("-a", Intent.ACTION_MAIN, "-c", Intent.CATEGORY_HOME);
            // Polls every 100 ms on the uptime clock for up to 10 seconds. Because the sleep comes
            // before the deadline test, a home app that never takes focus fails after roughly 100
            // polls.
            long deadline = SystemClock.uptimeMillis() + 10_000;
            while (true) {
                ComponentName focused = focusedActivity();
                if (focused != null && focused.getPackageName().equals(packageName)) break;
                Thread.sleep(100);
                if (SystemClock.uptimeMillis() >= deadline)
                    throw new IOException("Open the home screen to finish native theme recovery");
            }
            // Fixed pause after home takes focus, before returning to the earlier screen.
            Thread.sleep(2000);
        } finally {
            // Only the three listed activities of this app are reordered to the front; any other
            // foreground app is left behind home.
            if (foreground != null && foreground.getPackageName().equals("dev.quadavik")
                    && List.of("dev.quadavik.MainActivity", "dev.quadavik.ThemesActivity",
                    "dev.quadavik.IconsActivity").contains(foreground.getClassName()))
                activity("--activity-reorder-to-front", "--activity-single-top",
                    "-n", foreground.flattenToString());
        }
    }

    /**
     * Example: 7 becomes 8 and 0 becomes 1. Integer.MAX_VALUE restarts at 1 instead of
     * overflowing, and -1 also restarts at 1.
     */
    static int nextGeneration(int current) { return current == Integer.MAX_VALUE || current == -1 ? 1 : current + 1; }
}
