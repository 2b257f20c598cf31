/*
 * Undoes a calendar icon skin placed as style directory "1" under the theme data directory, using
 * a JSON journal that lists every path with a SHA-256 digest. Applying is always refused with
 * APPLY_BLOCKED. A "calendar-reset" takes an exclusive file lock, checks the active style against
 * the journal, and atomically moves it into a staging directory. It then deletes children before
 * parents, refreshes the calendar icon and force-stops the launcher. The journal is deleted last,
 * so a failed reset can be retried. Every path is checked for symbolic links, and each rename or
 * delete is followed by an fsync of the parent directory.
 */
package dev.quadavik;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.system.Os;
import android.system.OsConstants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class CalendarIcons {
    static final String CALENDAR = "icons/dynamic_icon/com.bbk.calendar";
    static final String APPLY_BLOCKED = "Live Calendar is temporarily unavailable because this method breaks launcher folders and icon shapes. Restore the original Calendar skin if one is applied.";
    static final File SOURCE = new File("/system/etc/theme/style/1");
    private static final File STYLE = new File("/data/bbkcore/theme/style");
    private static final File ACTIVE = new File(STYLE, "1");
    private static final File STORE = new File("/data/bbkcore/theme/.vfont-calendar-v1");
    private static final File STAGE = new File(STORE, "assets");
    private static final File STATE = new File(STORE, "state.json");
    private static final ComponentName APP = new ComponentName("com.bbk.calendar",
            "com.bbk.calendar.MainActivity");

    /**
     * Looks up the theme icon manager by reflection in two steps; a missing class or method
     * throws, which status swallows.
     */
    private static Object manager() throws Exception {
        Object impl = Class.forName("vivo.app.VivoFrameworkFactory")
                .getMethod("getFrameworkFactoryImpl").invoke(null);
        return impl.getClass().getMethod("getThemeIconManager").invoke(impl);
    }

    /**
     * Asks the manager for the theme path with arguments (0, 0); a null answer is an error rather
     * than an empty path.
     */
    private static String activePath() throws Exception {
        Object manager = manager();
        String path = (String) manager.getClass().getMethod("getThemePath", int.class, int.class)
                .invoke(manager, 0, 0);
        if (path == null) throw new IllegalStateException("Cannot identify the active icon style");
        return new File(path).getAbsolutePath();
    }

    /**
     * Force-stopping the launcher package for user 0 makes it start again and reload its icons.
     */
    private static void reloadLauncher(boolean force) throws Exception {
        Object am = Class.forName("android.app.ActivityManagerNative")
                .getMethod("getDefault").invoke(null);
        Method forceStop = am.getClass().getMethod("forceStopPackage", String.class, int.class);
        if (force) forceStop.invoke(am, "com.bbk.launcher2", 0);
    }

    /**
     * Requires a real directory whose absolute path equals its canonical path, so a link in any
     * parent or a "." or ".." segment fails.
     */
    private static void directory(File file) throws Exception {
        if (Files.isSymbolicLink(file.toPath()) || !file.isDirectory()
                || !file.getAbsolutePath().equals(file.getCanonicalPath())) {
            throw new IllegalStateException("Unexpected calendar directory");
        }
    }

    /**
     * Files over 32 MiB (32L << 20 = 33,554,432 bytes) are rejected before hashing. The result is
     * 64 lowercase hex characters, the form verify requires for journal digests.
     */
    private static String digest(File file) throws Exception {
        if (Files.isSymbolicLink(file.toPath()) || !file.isFile()
                || file.length() > 32L << 20) {
            throw new IllegalStateException("Unexpected calendar asset");
        }
        MessageDigest d = MessageDigest.getInstance("SHA-256");
        try (InputStream in = Files.newInputStream(file.toPath())) {
            byte[] b = new byte[65536];
            for (int n; (n = in.read(b)) != -1; ) d.update(b, 0, n);
        }
        StringBuilder out = new StringBuilder();
        for (byte value : d.digest()) out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return out.toString();
    }

    /**
     * Syncs the directory itself so earlier renames and deletes inside it are on storage; the
     * descriptor is closed even when fsync fails.
     */
    private static void sync(File directory) throws Exception {
        directory(directory);
        FileDescriptor descriptor = Os.open(directory.getPath(), OsConstants.O_RDONLY, 0);
        try { Os.fsync(descriptor); } finally { Os.close(descriptor); }
    }

    /**
     * Matches, for example, ".../com.bbk.calendar/calendar_bg_1x1_0.png" and
     * ".../dark/calendar_bg_1x1_1.png".
     */
    private static boolean background(String path) {
        return path.matches("icons/dynamic_icon/com\\.bbk\\.calendar/"
                + "(dark/)?calendar_bg_1x1_[01]\\.png");
    }

    /** Renders the calendar skin as a PNG the size of the given background image. */
    static byte[] artwork(File source, boolean dark) throws Exception {
        Bitmap image = BitmapFactory.decodeFile(source.getPath());
        if (image == null) throw new IllegalStateException("Native calendar background is unavailable");
        Bitmap bitmap = image.copy(Bitmap.Config.ARGB_8888, true);
        image.recycle();
        try {
            Canvas canvas = new Canvas(bitmap);
            // The decoded image only sets the size; its pixels are cleared so just the drawn
            // shapes remain.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.parseColor(dark ? "#25415F" : "#D5E9FF"));
            // Corner radii are 20% of each side, so a 200×200 image gets 40px corners; the bar
            // below spans 30–70% of the width at 83–86% of the height.
            canvas.drawRoundRect(0f, 0f, bitmap.getWidth(), bitmap.getHeight(),
                    bitmap.getWidth() * .20f, bitmap.getHeight() * .20f, paint);
            paint.setColor(Color.parseColor(dark ? "#80B9FF" : "#71A7E8"));
            canvas.drawRoundRect(bitmap.getWidth() * .30f, bitmap.getHeight() * .83f,
                    bitmap.getWidth() * .70f, bitmap.getHeight() * .86f,
                    bitmap.getHeight() * .015f, bitmap.getHeight() * .015f, paint);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                throw new IllegalStateException("Could not prepare calendar artwork");
            }
            return out.toByteArray();
        } finally {
            bitmap.recycle();
        }
    }

    private static File child(File root, String relative) {
        // split with limit -1 keeps trailing empty segments, so "a/" is rejected as well as "a//b"
        // and "a/../b"; an empty path means the root itself.
        if (relative.startsWith("/") || relative.contains("\\") || !relative.isEmpty()
                && Arrays.stream(relative.split("/", -1)).anyMatch(
                p -> p.isEmpty() || p.equals(".") || p.equals(".."))) {
            throw new IllegalArgumentException("Invalid calendar asset path");
        }
        return relative.isEmpty() ? root : new File(root, relative);
    }

    /**
     * Walks depth-first and adds each file before its children, so parents always precede children
     * in output. Every path must be in the journal; the root's relative path is "", which is why
     * verify requires a "" directory entry.
     */
    private static void walk(File root, File file, Map<String, JSONObject> policy,
                             List<File> output, int depth, boolean requireFiles)
            throws Exception {
        if (depth > 10 || output.size() > 4096 || Files.isSymbolicLink(file.toPath())) {
            throw new IllegalStateException("Calendar assets changed outside VFont");
        }
        String relative = root.toPath().relativize(file.toPath()).toString();
        JSONObject rule = policy.get(relative);
        // Only when staging is checked (requireFiles false), a leftover whose name is a journaled
        // file path plus the 14-character suffix is accepted unhashed. It must be a regular file
        // of at most 32 MiB.
        if (rule == null && !requireFiles && relative.endsWith(".vfont-partial")) {
            JSONObject cover = policy.get(relative.substring(0, relative.length() - 14));
            if (cover != null && !cover.optBoolean("directory")
                    && file.isFile() && file.length() <= 32L << 20) {
                output.add(file);
                return;
            }
        }
        if (rule == null) throw new IllegalStateException("Calendar assets changed outside VFont");
        output.add(file);
        if (rule.optBoolean("directory")) {
            directory(file);
            File[] children = file.listFiles();
            if (children == null) throw new IllegalStateException("Cannot verify calendar assets");
            for (File child : children) walk(root, child, policy, output, depth + 1, requireFiles);
        } else if (!rule.getString("sha256").equals(digest(file))) {
            throw new IllegalStateException("Calendar assets changed outside VFont; the changed files were kept");
        }
    }

    private static List<File> verify(File root, JSONArray entries, boolean requireFiles)
            throws Exception {
        // Rejects an empty or oversized journal, duplicate paths, malformed paths, and file
        // entries whose sha256 IconSystemTask.token does not accept at length 64.
        if (entries.length() == 0 || entries.length() > 4096) {
            throw new IllegalStateException("Invalid calendar journal");
        }
        Map<String, JSONObject> policy = new HashMap<>();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            String path = entry.getString("path");
            child(root, path);
            if (policy.put(path, entry) != null || !entry.optBoolean("directory")
                    && !IconSystemTask.token(entry.optString("sha256"), 64)) {
                throw new IllegalStateException("Invalid calendar journal");
            }
        }
        if (!policy.getOrDefault("", new JSONObject()).optBoolean("directory")) {
            throw new IllegalStateException("Invalid calendar root");
        }
        List<File> files = new ArrayList<>();
        if (Files.isSymbolicLink(root.toPath())) {
            throw new IllegalStateException("Unexpected calendar root link");
        }
        // A missing root yields an empty list. With requireFiles, the count must match the journal
        // exactly; unknown extras already throw inside walk.
        if (root.exists()) walk(root, root, policy, files, 0, requireFiles);
        if (requireFiles && files.size() != entries.length()) {
            throw new IllegalStateException("Calendar assets are missing");
        }
        return files;
    }

    private static JSONObject state() throws Exception {
        // File.exists follows links, so a dangling link reaches the link check and fails instead
        // of reading as "no journal".
        if (!STATE.exists()) {
            if (Files.isSymbolicLink(STATE.toPath())) {
                throw new IllegalStateException("Unexpected calendar journal link");
            }
            return null;
        }
        directory(STORE);
        if (Files.isSymbolicLink(STATE.toPath()) || !STATE.isFile() || STATE.length() > 2L << 20) {
            throw new IllegalStateException("Invalid calendar journal");
        }
        JSONObject value = new JSONObject(new String(Files.readAllBytes(STATE.toPath()),
                StandardCharsets.UTF_8));
        // Only schemas 1 and 2 are accepted, and only when the journal's source path equals
        // SOURCE.
        if ((value.optInt("schema") != 1 && value.optInt("schema") != 2)
                || !SOURCE.getPath().equals(value.optString("source"))) {
            throw new IllegalStateException("Invalid calendar journal");
        }
        return value;
    }

    static boolean managed() throws Exception { return state() != null; }

    static JSONObject status(Context ignored, JSONObject ignoredSelection) throws Exception {
        JSONObject value = state();
        String active = "";
        try { active = activePath(); } catch (Exception ignoredManagerFailure) {}
        // Missing bytes default to 180 MiB. The division rounds up to whole MiB: 1 byte gives 1,
        // and 1,048,577 bytes give 2.
        long bytes = value == null ? 0 : value.optLong("bytes", 180L << 20);
        return new JSONObject().put("available", false).put("managed", value != null)
                .put("active", value != null && ACTIVE.isDirectory())
                .put("theme_path", active).put("reason", APPLY_BLOCKED)
                .put("storage_mb", (bytes + (1L << 20) - 1) / (1L << 20));
    }

    static JSONObject change(Context context, String operation, JSONObject ignoredSelection)
            throws Exception {
        if (operation.equals("calendar-apply")) {
            throw new IllegalStateException(APPLY_BLOCKED);
        }
        if (!operation.equals("calendar-reset")) throw new IllegalArgumentException("Invalid Calendar operation");
        directory(STYLE.getParentFile());
        if (Files.isSymbolicLink(STORE.toPath())) {
            throw new IllegalStateException("Unexpected calendar store link");
        }
        if (!STORE.exists() && !STORE.mkdir()) {
            throw new IllegalStateException("Cannot create calendar recovery store");
        }
        directory(STORE);
        // Restricts the store to its owner before the lock and journal are used.
        Os.chmod(STORE.getPath(), 0700);
        File lock = new File(STORE, "lock");
        if (Files.isSymbolicLink(lock.toPath())) throw new IllegalStateException("Unexpected calendar lock");
        // tryLock does not wait; a null lock means another holder is active, and the operation
        // fails instead of blocking.
        try (FileChannel channel = FileChannel.open(lock.toPath(), StandardOpenOption.CREATE,
                StandardOpenOption.WRITE); FileLock held = channel.tryLock()) {
            if (held == null) throw new IllegalStateException("Another calendar operation is still running");
            JSONObject value = state();
            if (value == null) {
                return new JSONObject().put("changed", false).put("managed", false).put("active", false);
            }
            JSONArray entries = value.getJSONArray("entries");
            if (ACTIVE.exists() || Files.isSymbolicLink(ACTIVE.toPath())) {
                directory(STYLE);
                // A leftover staging directory would mix with the new move, so reset stops rather
                // than merge them.
                if (STAGE.exists() || Files.isSymbolicLink(STAGE.toPath())) {
                    throw new IllegalStateException("Calendar recovery needs review");
                }
                verify(ACTIVE, entries, true);
                // The active style must fully match the journal before the atomic move. Both
                // parents are then synced so the rename survives a crash.
                Files.move(ACTIVE.toPath(), STAGE.toPath(), StandardCopyOption.ATOMIC_MOVE);
                sync(STYLE);
                sync(STORE);
            }
            // Staging is checked leniently. This lets a reset interrupted after the move resume
            // with files already deleted or partial copies present.
            List<File> files = verify(STAGE, entries, false);
            // Children come after their parents in the walk, so delete in reverse.
            for (int i = files.size() - 1; i >= 0; --i) Files.delete(files.get(i).toPath());
            sync(STORE);
            // The style directory is removed only if the journal says it was created; delete
            // succeeds only when it is empty.
            if (value.optBoolean("parent_created") && STYLE.exists()) {
                directory(STYLE); STYLE.delete();
            }
            IconRefresh.refresh(context.getPackageManager(), APP);
            reloadLauncher(true);
            // The journal goes last, so any earlier failure leaves it for a retry.
            Files.delete(STATE.toPath());
            sync(STORE);
            return new JSONObject().put("changed", true).put("managed", false).put("active", false);
        }
    }
}
