/*
 * Runs one icon transaction described by a checksummed request file in a job directory, then
 * writes the outcome to result.json in that directory. main checks the caller and the request and
 * obtains a system Context. It then passes full-theme operations to FullThemeTask and everything
 * else to runIcons, which picks read-only checks, calendar skin changes, the trial and confirm
 * handshake, per-app apply or reset, or IconThemeTask. Apply moves each existing size variant of
 * an app icon into a backup folder in the store and records original and applied SHA-256 checksums
 * in state.json before installing new PNGs. Reset checks those checksums before moving the backups
 * back. Changing operations run under an exclusive file lock and a one-time transaction marker.
 */
package dev.quadavik;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;
import android.system.Os;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class IconSystemTask {
    /**
     * Root for job directories; each job is "job-" followed by a 32-character lowercase hex
     * transaction id, as built by job().
     */
    static final String JOBS = "/storage/emulated/0/Android/data/dev.quadavik/files/icons";
    /**
     * Not final because roots() rebinds both ICONS and STORE, and STORE always stays a child of
     * ICONS.
     */
    private static File ICONS = IconCompatibility.ICONS;
    /**
     * Holds state.json, the lock file, the tx-* replay markers, verified.json and one backup
     * folder per applied app.
     */
    private static File STORE = new File(ICONS, ".vfont-v1");
    /**
     * Every variant file an icon name may have. image() accepts only these suffixes, and apply and
     * reset walk all ten of them.
     */
    private static final String[] SUFFIXES = {
            "_origin.png", "_origin.jpg",
            "_1x1_0.png", "_1x1_1.png",
            "_1x2_0.png", "_1x2_1.png",
            "_2x1_0.png", "_2x1_1.png",
            "_2x2_0.png", "_2x2_1.png"
    };
    /**
     * The five files apply writes. Position i pairs with row i of the sizes table in apply, and
     * position 1 (the 1x1_1 variant) is the only one given the corner marker and backing
     * normalization.
     */
    private static final String[] OUTPUTS = {
            "_origin.png", "_1x1_1.png", "_1x2_1.png", "_2x1_1.png", "_2x2_1.png"
    };

    /**
     * Thrown when a transaction marker already exists. main catches it and exits without writing
     * result.json, so an earlier result stays in place.
     */
    private static final class Replayed extends Exception {
    }

    /**
     * Creates ICONS and STORE when missing and rejects either one if it is not a real directory at
     * its canonical path. It then returns the lock file. The file is created with owner-only
     * permission on first use, and the call fails if a link or non-file sits at that path.
     */
    static File sharedLock() throws Exception {
        if (!ICONS.exists() && !ICONS.mkdir()) {
            throw new IOException("Could not prepare native icon storage");
        }
        directory(ICONS);
        if (!STORE.exists() && !STORE.mkdir()) {
            throw new IOException("Could not prepare icon backups");
        }
        directory(STORE);
        // Runs on every call, so a store that already existed is also narrowed to owner-only
        // access.
        Os.chmod(STORE.getPath(), 0700);
        File lock = new File(STORE, "lock");
        if (Files.isSymbolicLink(lock.toPath()) || lock.exists() && !lock.isFile()) {
            throw new IOException("Unexpected icon lock");
        }
        // createNewFile returns false when the file already exists, so permissions are set only at
        // creation.
        if (lock.createNewFile()) Os.chmod(lock.getPath(), 0600);
        return lock;
    }

    /**
     * True only for exactly length lowercase hex characters. Callers use 32 for transaction ids
     * and 64 for SHA-256 digests. Uppercase hex, such as the output of other tools, is rejected.
     */
    static boolean token(String value, int length) {
        return value != null && value.length() == length
                && value.matches("[a-f0-9]+");
    }

    /**
     * Accepts dotted identifiers with at least two segments, up to 200 characters. "dev.quadavik"
     * passes and "quadavik" does not.
     */
    static boolean name(String value) {
        return value != null && value.length() <= 200 && value.matches(
                "[A-Za-z_$][A-Za-z0-9_$]*(\\.[A-Za-z_$][A-Za-z0-9_$]*)+");
    }

    /**
     * Builds the job path but does not check that it exists; main does that with directory().
     */
    static File job(String transaction) {
        if (!token(transaction, 32)) throw new IllegalArgumentException("Invalid icon transaction");
        return new File(JOBS, "job-" + transaction);
    }

    /**
     * Returns the 64-character lowercase hex SHA-256, the same form token(value, 64) accepts, so
     * stored and requested checksums compare as plain strings.
     */
    static String hash(byte[] data) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
        StringBuilder text = new StringBuilder(64);
        // The & 0xff keeps a negative byte from being sign-extended: byte -1 formats as "ff" and
        // not as "ffffffff".
        for (byte part : digest) text.append(String.format(Locale.ROOT, "%02x", part & 0xff));
        return text.toString();
    }

    /**
     * Refuses symlinks, non-regular files and anything over 4 MiB before reading it into memory.
     */
    static String hash(File file) throws Exception {
        regular(file, 4L * 1024L * 1024L);
        return hash(Files.readAllBytes(file.toPath()));
    }

    private static void regular(File file, long limit) throws Exception {
        if (Files.isSymbolicLink(file.toPath()) || !file.isFile()
                || file.length() > limit) {
            throw new IllegalStateException("Unexpected icon file: " + file.getName());
        }
    }

    /**
     * Comparing the absolute path with the canonical path also rejects a directory reached through
     * a symlinked parent, not only a directory that is itself a link.
     */
    private static void directory(File directory) throws Exception {
        if (Files.isSymbolicLink(directory.toPath()) || !directory.isDirectory()
                || !directory.getAbsolutePath().equals(directory.getCanonicalPath())) {
            throw new IllegalStateException("Unexpected icon directory");
        }
    }

    /**
     * Writes to a sibling ".tmp" file, syncs it to disk, then atomically renames it over the
     * target, so readers see either the old content or the whole new content. A leftover .tmp from
     * a crash is overwritten.
     */
    static void writeJson(File file, JSONObject value) throws Exception {
        File tmp = new File(file.getParentFile(), file.getName() + ".tmp");
        if (Files.isSymbolicLink(tmp.toPath()) || Files.isSymbolicLink(file.toPath())) {
            throw new IllegalStateException("Unexpected transaction file");
        }
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(value.toString().getBytes(StandardCharsets.UTF_8));
            out.getFD().sync();
        }
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Loads the state map: icon name to a record holding backup, app, original, applied and, for
     * trials, trial and trial_ready. A missing store or state file gives an empty object, and no
     * directories are created here.
     */
    private static JSONObject state() throws Exception {
        if (ICONS.exists()) directory(ICONS);
        if (Files.isSymbolicLink(STORE.toPath())) {
            throw new IllegalStateException("Unexpected icon store link");
        }
        if (STORE.exists()) directory(STORE);
        File file = new File(STORE, "state.json");
        if (!file.exists()) return new JSONObject();
        regular(file, 2L * 1024L * 1024L);
        return new JSONObject(new String(Files.readAllBytes(file.toPath()),
                StandardCharsets.UTF_8));
    }

    /**
     * Copies the key names first so callers can modify the object while looping over the list.
     */
    private static List<String> keys(JSONObject object) {
        List<String> values = new ArrayList<>();
        Iterator<String> names = object.keys();
        while (names.hasNext()) values.add(names.next());
        return values;
    }

    private static void save(JSONObject value) throws Exception {
        writeJson(new File(STORE, "state.json"), value);
    }

    /**
     * The name check and the fixed suffix list keep the result a direct child of ICONS; a name
     * with slashes or ".." fails name().
     */
    private static File image(String name, String suffix) {
        if (!name(name) || !List.of(SUFFIXES).contains(suffix)) {
            throw new IllegalArgumentException("Invalid icon name");
        }
        return new File(ICONS, name + suffix);
    }

    /**
     * Returns the saved checksum, or "" when the variant had no file. Entries stored as
     * JSONObject.NULL come back from optString as the text "null", which is why that text is
     * mapped to "".
     */
    private static String optionalHash(JSONObject object, String path) {
        String value = object.optString(path, "");
        if (value.equals("null")) value = "";
        if (!value.isEmpty() && !token(value, 64)) {
            throw new IllegalArgumentException("Invalid saved icon checksum");
        }
        return value;
    }

    /**
     * An empty digest means the file must be absent, including as a dangling link. Otherwise the
     * content must hash to digest, and hash(File) also fails on links and on files over 4 MiB.
     */
    private static void verify(File file, String digest) throws Exception {
        if (digest.isEmpty()) {
            if (file.exists() || Files.isSymbolicLink(file.toPath())) {
                throw new IllegalStateException("Icon changed outside VFont");
            }
        } else if (!digest.equals(hash(file))) {
            throw new IllegalStateException("Icon changed outside VFont");
        }
    }

    /**
     * Works in two passes. The first pass checks every variant against the record without touching
     * anything, so any mismatch aborts before a single file moves. The second pass restores. Only
     * after both does it drop the record, save state and remove the backup folder.
     */
    private static void reset(JSONObject state, String name) throws Exception {
        JSONObject record = state.getJSONObject(name);
        String folder = record.getString("backup");
        // Matches the transaction-index names apply creates, such as 32 hex characters then "-7".
        // Index has at most three digits, which fits the 500-app request limit, and other store
        // paths are refused.
        if (!folder.matches("[a-f0-9]{32}-[0-9]{1,3}")) {
            throw new IllegalArgumentException("Invalid icon backup");
        }
        File backup = new File(STORE, folder);
        directory(backup);
        JSONObject original = record.getJSONObject("original");
        JSONObject applied = record.getJSONObject("applied");
        for (String suffix : SUFFIXES) {
            File old = new File(backup, name + suffix);
            File current = image(name, suffix);
            String before = optionalHash(original, suffix);
            String after = optionalHash(applied, suffix);
            // A backup copy exists only when the variant had an original, so it must have a
            // recorded checksum and match it. The live file may be an applied output or absent,
            // but never a link.
            if (old.exists()) {
                if (before.isEmpty()) throw new IllegalStateException("Unexpected backup image");
                verify(old, before);
                if (current.exists()) verify(current, after);
                else if (Files.isSymbolicLink(current.toPath())) {
                    throw new IllegalStateException("Unexpected icon link");
                }
            } else if (!before.isEmpty()) {
                verify(current, before);
            } else if (current.exists()) {
                verify(current, after);
            } else if (Files.isSymbolicLink(current.toPath())) {
                throw new IllegalStateException("Unexpected icon link");
            }
        }
        for (String suffix : SUFFIXES) {
            File old = new File(backup, name + suffix);
            File current = image(name, suffix);
            if (old.exists()) {
                // Files.move without REPLACE_EXISTING throws when the target exists, so the
                // applied file is deleted first.
                if (current.exists()) Files.delete(current.toPath());
                Files.move(old.toPath(), current.toPath(), StandardCopyOption.ATOMIC_MOVE);
            } else if (optionalHash(original, suffix).isEmpty() && current.exists()) {
                Files.delete(current.toPath());
            }
        }
        state.remove(name);
        save(state);
        // The return value is ignored, and delete succeeds only when the folder is already empty.
        backup.delete();
    }

    /**
     * Reads the "package" and "class" fields; both must pass name(), so a bare single-segment
     * class name is rejected.
     */
    private static ComponentName component(JSONObject object) throws Exception {
        String packageName = object.getString("package");
        String className = object.getString("class");
        if (!name(packageName) || !name(className)) {
            throw new IllegalArgumentException("Invalid app component");
        }
        return new ComponentName(packageName, className);
    }

    /**
     * Linear search for the record whose saved app matches target; returns its icon name or null.
     * One malformed key in state aborts the whole search.
     */
    static String savedKey(JSONObject state, ComponentName target) throws Exception {
        for (String key : keys(state)) {
            if (!name(key)) throw new IllegalStateException("Invalid saved icon key");
            if (target.equals(component(state.getJSONObject(key).getJSONObject("app")))) {
                return key;
            }
        }
        return null;
    }

    private static void checkRefresh(PackageManager packages, ComponentName component)
            throws Exception {
        IconRefresh.check(packages, component);
    }

    /**
     * Example: (2, 1, 0) gives "Restored 2 icons. Skipped 1 uninstalled app; saved originals were
     * kept." (0, 0, 1) gives "Restored 0 icons. Could not restore 1; ...". (0, 0, 0) gives "No
     * saved icons to restore.". (0, 1, 0) starts empty, so the text begins with "Skipped".
     */
    static String restoreMessage(int restored, int skipped, int failed) {
        String message = restored > 0
                ? "Restored " + restored + (restored == 1 ? " icon." : " icons.")
                : failed > 0 ? "Restored 0 icons." : skipped == 0
                ? "No saved icons to restore." : "";
        if (skipped > 0) {
            message += (message.isEmpty() ? "" : " ") + "Skipped " + skipped
                    + (skipped == 1 ? " uninstalled app" : " uninstalled apps")
                    + "; saved originals were kept.";
        }
        if (failed > 0) {
            message += " Could not restore " + failed
                    + "; saved originals were kept. Check the app's native icon editor before retrying.";
        }
        return message;
    }

    /**
     * Requires the component to be one of its package's launcher activities. The icon name is the
     * package name when that package has exactly one launcher activity, and the class name when it
     * has several, so each activity then gets its own icon files.
     */
    private static String key(PackageManager packages, ComponentName component)
            throws Exception {
        Intent probe = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(component.getPackageName());
        boolean launcher = false;
        List<ResolveInfo> matches = packages.queryIntentActivities(probe, 0);
        for (ResolveInfo info : matches) {
            if (info.activityInfo.name.equals(component.getClassName())) {
                launcher = true;
            }
        }
        if (!launcher) throw new IllegalStateException("App no longer has this launcher icon");
        if (matches.size() == 1) return component.getPackageName();
        return component.getClassName();
    }

    /**
     * Scales source to fit inside width by height, keeping its aspect ratio and centring it on a
     * transparent canvas, then returns PNG bytes. Example: 100x50 into 256x256 gives scale
     * min(2.56, 5.12) = 2.56 and a 256x128 picture from y=64 to y=192. Only bitmaps created here
     * are recycled; the caller's source is left alone.
     */
    private static byte[] png(
            Bitmap source,
            int width,
            int height,
            int corner,
            boolean backingNormalization) throws Exception {
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Bitmap normalized = backingNormalization
                ? IconRaster.filledTile(source) : null;
        // If filledTile returns null, the unmodified source is drawn.
        if (normalized != null) source = normalized;
        try {
            float scale = Math.min(width / (float) source.getWidth(),
                    height / (float) source.getHeight());
            float fittedWidth = source.getWidth() * scale;
            float fittedHeight = source.getHeight() * scale;
            new Canvas(image).drawBitmap(source, null, new RectF(
                    (width - fittedWidth) / 2f, (height - fittedHeight) / 2f,
                    (width + fittedWidth) / 2f, (height + fittedHeight) / 2f),
                    new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            // Corner marking runs after drawing, so it changes the final pixels and not the
            // source.
            if (corner > 0) IconRaster.registerCorners(image, corner);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            if (!image.compress(Bitmap.CompressFormat.PNG, 100, buffer)) {
                throw new IllegalStateException("Could not prepare icon");
            }
            return buffer.toByteArray();
        } finally {
            image.recycle();
            if (normalized != null) normalized.recycle();
        }
    }

    /**
     * Installs rendered icons for one app. Any earlier record is reset first so the backup holds
     * true originals. Outputs are rendered into the backup folder as new0..new4. The record is
     * saved before live files move, so a crash at any later point leaves a record reset can act
     * on. Any failure during the swap resets and rethrows.
     */
    private static void apply(
            JSONObject state,
            String name,
            JSONObject app,
            Bitmap source,
            String transaction,
            int index,
            int cornerMarker,
            boolean backingNormalization,
            String trial) throws Exception {
        if (state.has(name)) reset(state, name);
        String backupName = transaction + "-" + index;
        File backup = new File(STORE, backupName);
        // mkdir fails if the folder exists, so each transaction-index pair can create a backup
        // only once.
        if (!backup.mkdir()) throw new IllegalStateException("Icon backup already exists");
        Os.chmod(backup.getPath(), 0700);
        JSONObject original = new JSONObject();
        JSONObject applied = new JSONObject();
        for (String suffix : SUFFIXES) {
            File file = image(name, suffix);
            if (Files.isSymbolicLink(file.toPath())) {
                throw new IllegalStateException("Unexpected icon link");
            }
            // original records every suffix, as a checksum or NULL. applied starts as all NULL and
            // only OUTPUTS get checksums below, so variants such as _origin.jpg count as expected
            // to be absent after apply.
            original.put(suffix, file.exists() ? hash(file) : JSONObject.NULL);
            applied.put(suffix, JSONObject.NULL);
        }
        // Row i gives the size for OUTPUTS[i]; the _origin.png output keeps the source's own size.
        int[][] sizes = {{source.getWidth(), source.getHeight()}, {256, 256},
                {256, 512}, {512, 256}, {512, 512}};
        List<File> writes = new ArrayList<>();
        for (int output = 0; output < OUTPUTS.length; output += 1) {
            byte[] data = png(source, sizes[output][0], sizes[output][1],
                    output == 1 ? cornerMarker : 0,
                    output == 1 && backingNormalization);
            File write = new File(backup, "new" + output + ".png");
            try (FileOutputStream out = new FileOutputStream(write)) {
                out.write(data);
                out.getFD().sync();
            }
            Os.chmod(write.getPath(), 0666);
            applied.put(OUTPUTS[output], hash(data));
            writes.add(write);
        }
        JSONObject record = new JSONObject().put("backup", backupName)
                .put("app", app).put("original", original).put("applied", applied);
        if (trial != null) record.put("trial", trial);
        state.put(name, record);
        // Must come before any live file moves; both the catch below and any later reset rely on
        // this saved record.
        save(state);
        try {
            for (String suffix : SUFFIXES) {
                File file = image(name, suffix);
                // Confirms each live file still matches the checksum taken above before it is
                // moved into the backup.
                verify(file, optionalHash(original, suffix));
                if (file.exists()) {
                    Files.move(file.toPath(), new File(backup, name + suffix).toPath(),
                            StandardCopyOption.ATOMIC_MOVE);
                }
            }
            for (int output = 0; output < OUTPUTS.length; output += 1) {
                File target = image(name, OUTPUTS[output]);
                // Every variant was moved out by the loop above, so anything at the target now was
                // created by something else.
                if (target.exists() || Files.isSymbolicLink(target.toPath())) {
                    throw new IllegalStateException("Icon appeared during apply");
                }
                Files.move(writes.get(output).toPath(), target.toPath(),
                        StandardCopyOption.ATOMIC_MOVE);
                verify(target, applied.getString(OUTPUTS[output]));
            }
        } catch (Throwable error) {
            // reset checks what it can restore; if that check fails, its exception replaces the
            // original error.
            reset(state, name);
            throw error;
        }
    }

    /**
     * Prepares the main looper, which systemMain needs and which throws if the looper was already
     * prepared, then gets the system context by reflection. It tries to switch to a fixed
     * package's context and keeps the system context when that package is not installed.
     */
    private static Context context() throws Exception {
        Looper.prepareMainLooper();
        Class<?> type = Class.forName("android.app.ActivityThread");
        Object thread = type.getMethod("systemMain").invoke(null);
        Context context = (Context) type.getMethod("getSystemContext").invoke(thread);
        try {
            context = context.createPackageContext("com.vivo.permissionmanager", 0);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return context;
    }

    /**
     * Returns the profile from verified.json, or "" when that file is absent; the file is capped
     * at 4096 bytes.
     */
    private static String approvedProfile() throws Exception {
        File proof = new File(STORE, "verified.json");
        if (!proof.exists()) return "";
        regular(proof, 4096);
        return new JSONObject(new String(Files.readAllBytes(proof.toPath()),
                StandardCharsets.UTF_8)).optString("profile");
    }

    private static JSONObject report(Context context, JSONObject state) throws Exception {
        return withState(IconCompatibility.inspect(context), state);
    }

    /**
     * Adds state-derived fields to report in place and returns it. If the current profile matches
     * verified.json but the store has no record, success is recorded again. can_apply stays false
     * while a trial is pending, and allowed() gets the profile only when it is verified for the
     * "fast" backend.
     */
    private static JSONObject withState(JSONObject report, JSONObject state) throws Exception {
        JSONObject selfRecord = state.optJSONObject("dev.quadavik");
        boolean pending = selfRecord != null && selfRecord.has("trial");
        String profile = report.optString("profile");
        if (profile.equals(approvedProfile())
                && !VerificationStore.recorded(VerificationStore.icons(), "fast", profile)) {
            VerificationStore.save(VerificationStore.icons(), "fast", profile, true);
        }
        return report.put("pending_trial", pending).put("managed_count", state.length())
                .put("backend", "fast")
                .put("full_theme_active", FullThemeTask.pending())
                .put("can_apply", !pending && IconCompatibility.allowed(report,
                        VerificationStore.has(VerificationStore.icons(), "fast", profile)
                                ? profile : ""));
    }

    /**
     * Rebinds the icon and store roots; STORE is always rebuilt under the new ICONS.
     */
    static void roots(File icons) {
        ICONS = icons;
        STORE = new File(icons, ".vfont-v1");
    }

    /**
     * With no batch the refresh happens now; with a batch each component is queued at most once
     * for the caller to refresh later.
     */
    private static void refresh(
            PackageManager packages,
            ComponentName component,
            List<ComponentName> batch) throws Exception {
        if (batch == null) IconRefresh.refresh(packages, component);
        else if (!batch.contains(component)) batch.add(component);
    }

    /**
     * force skips the full-theme pending hand-off, the theme preference and the theme-pending
     * calendar guard. refreshBatch, when given, collects components instead of refreshing them,
     * and also suppresses the sidebar refresh.
     */
    static void runIcons(Context context, JSONObject request, File job,
            JSONObject result, boolean force, List<ComponentName> refreshBatch) throws Exception {
        PackageManager packages = context.getPackageManager();
        String operation = request.getString("operation");
        JSONArray requested = request.getJSONArray("apps");
        if (!force && FullThemeTask.pending()) {
            FullThemeTask.icons(context, request, job, result);
            return;
        }
        // Checks the operation name and the 500-app limit before any state is read.
        if (requested.length() > 500 || !List.of("check", "calendar-check",
                "calendar-apply", "calendar-reset",
                "trial", "confirm", "apply", "reset").contains(operation)) {
            throw new IllegalArgumentException("Invalid icon request");
        }
        JSONObject state = state();
        JSONObject report = report(context, state);
        boolean unifiedPending = !force && IconThemeTask.pending();
        // Takes the per-app path when forced, when the theme backend is not preferred, or for any
        // calendar operation; otherwise the else branch hands the request to IconThemeTask.
        if (force || !IconThemeTask.preferTheme(report.optBoolean("capable"),
                unifiedPending) || operation.startsWith("calendar-")) {
        if (unifiedPending && operation.startsWith("calendar-")) {
            throw new IllegalStateException("Restore your theme icon choices before using the separate Calendar tool");
        }
        // Read-only: no lock is taken and nothing is written.
        if (operation.equals("calendar-check")) {
            JSONObject calendarState = state();
            JSONObject calendarReport = report(context, calendarState);
            JSONArray managed = new JSONArray();
            for (String key : keys(calendarState)) {
                managed.put(calendarState.getJSONObject(key).getJSONObject("app"));
            }
            result.put("compatibility", calendarReport).put("managed", managed)
                    .put("ok", true).put("calendar",
                            CalendarIcons.status(context, calendarReport))
                    .put("message", "Read-only calendar check.");
            return;
        }
        // Three outcomes: checks passed, features found but a trial is still needed, or
        // unsupported.
        if (operation.equals("check")) {
            JSONObject status = report(context, state());
            result.put("compatibility", status).put("ok", true)
                    .put("message", status.optBoolean("can_apply")
                            ? "Native icon checks passed." : status.optBoolean("capable")
                            ? "Native features found. A VFont-icon trial is required."
                            : "This software needs further review.");
            return;
        }

        // tryLock returns null instead of waiting when another process holds the lock. Resources
        // close in reverse order, so the lock is released before the channel.
        try (FileChannel channel = FileChannel.open(sharedLock().toPath(),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE);
                FileLock lock = channel.tryLock()) {
            if (lock == null) throw new IllegalStateException("Another icon transaction is running");

            // Each transaction id may run only once.
            if (!new File(STORE, "tx-" + request.getString("tx")).createNewFile()) {
                throw new Replayed();
            }
            // Re-read under the lock, because the state read earlier was taken before locking.
            JSONObject currentState = state();
            report = report(context, currentState);
            result.put("compatibility", report);
            if (operation.equals("calendar-apply") || operation.equals("calendar-reset")) {
                JSONObject calendar = CalendarIcons.change(context, operation, report);
                if (refreshBatch == null) IconRefresh.refreshSidebar(context);
                result.put("ok", true).put("calendar",
                        CalendarIcons.status(context, report))
                        .put("changed", calendar.optBoolean("changed") ? 1 : 0)
                        .put("message", operation.equals("calendar-apply")
                                ? "Live Calendar skin applied. Vivo keeps the date updated."
                                : "Original Calendar skin restored.");
                return;
            }
            // can_apply comes from withState, so it needs a verified profile and no pending trial.
            if (operation.equals("apply") && !report.optBoolean("can_apply")) {
                throw new IllegalStateException(
                        "Run compatibility checks and complete the VFont-icon trial first");
            }
            // A trial needs a capable report, no existing record for this app's own icon, and a
            // request containing exactly this app's main activity.
            boolean trial = operation.equals("trial");
            if (trial && (!report.optBoolean("capable") || currentState.has("dev.quadavik")
                    || requested.length() != 1
                    || !component(requested.getJSONObject(0)).equals(
                            new ComponentName("dev.quadavik", "dev.quadavik.MainActivity")))) {
                throw new IllegalStateException("Trial requires supported features and VFont's original icon; restore its managed icon first");
            }
            // Confirm always restores this app's own icon. It records the profile as verified only
            // when all four conditions below hold, and in that case also writes verified.json.
            if (operation.equals("confirm")) {
                JSONObject self = currentState.optJSONObject("dev.quadavik");
                if (self == null || !self.has("trial")) {
                    throw new IllegalStateException("No pending icon trial");
                }
                ComponentName component = new ComponentName("dev.quadavik",
                        "dev.quadavik.MainActivity");
                checkRefresh(packages, component);
                // trial_ready is set only after the trial icon was applied and refreshed, and the
                // profile must not have changed since the trial.
                boolean verified = request.optBoolean("visible")
                        && self.optBoolean("trial_ready")
                        && report.optBoolean("capable")
                        && report.optString("profile").equals(self.optString("trial"));
                reset(currentState, "dev.quadavik");
                refresh(packages, component, refreshBatch);
                if (refreshBatch == null) IconRefresh.refreshSidebar(context);
                VerificationStore.save(VerificationStore.icons(), "fast",
                        report.getString("profile"), verified);
                if (verified) {
                    writeJson(new File(STORE, "verified.json"),
                            new JSONObject().put("profile", report.getString("profile")));
                }
                result.put("ok", true).put("changed", 1)
                        .put("compatibility", withState(report, currentState))
                        .put("message", verified
                                ? "VFont icon restored. Experimental icon support enabled for this software and style."
                                : "VFont icon restored. Experimental support remains unverified.");
                return;
            }

            // First pass over the request: every app is checked, and every image read and checked,
            // before any icon changes. images is indexed by request position. key() returns
            // non-null or throws, so for apply and trial no entry is skipped and keys position i
            // matches request position i.
            List<ComponentName> components = new ArrayList<>();
            List<String> keys = new ArrayList<>();
            byte[][] images = new byte[requested.length()][];
            for (int index = 0; index < requested.length(); index += 1) {
                ComponentName component = component(requested.getJSONObject(index));
                if (operation.equals("apply") && component.getPackageName()
                        .equals("com.bbk.calendar") && CalendarIcons.managed()) {
                    throw new IllegalStateException("Restore the live Calendar skin before applying a static Calendar icon");
                }
                String key = operation.equals("reset")
                        ? savedKey(currentState, component) : key(packages, component);
                // Only reset can get null here, for an app with no saved record, and that app is
                // dropped silently.
                if (key == null) continue;
                if (!operation.equals("reset")) checkRefresh(packages, component);
                // Two entries that resolve to the same icon name are rejected before anything
                // changes.
                if (keys.contains(key)) throw new IllegalArgumentException("Duplicate app icon");
                keys.add(key);
                components.add(component);
                if (operation.equals("apply") || operation.equals("trial")) {
                    // The prepared image is read once: these checks and the decode below see the
                    // same bytes, which must still match the checksum in the hashed request.
                    File image = new File(job, index + ".png");
                    regular(image, 4L * 1024L * 1024L);
                    images[index] = Files.readAllBytes(image.toPath());
                    if (!hash(images[index]).equals(requested.getJSONObject(index).getString("sha256"))) {
                        throw new IllegalStateException("Prepared icon changed");
                    }
                    BitmapFactory.Options info = new BitmapFactory.Options();
                    info.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(images[index], 0, images[index].length, info);
                    // A bounds-only decode reads the header without allocating pixels. Only PNGs
                    // between 1 and 1024 pixels on each side are accepted.
                    if (!"image/png".equals(info.outMimeType) || info.outWidth < 1
                            || info.outHeight < 1 || info.outWidth > 1024 || info.outHeight > 1024) {
                        throw new IllegalArgumentException("Unsupported icon image");
                    }
                }
            }
            // Restore-all replaces the requested list with every saved record; the requested
            // entries were still checked above.
            if (operation.equals("reset") && request.optBoolean("all")) {
                keys.clear();
                components.clear();
                for (String key : keys(currentState)) {
                    if (!name(key)) throw new IllegalStateException("Invalid saved icon key");
                    ComponentName component = component(currentState.getJSONObject(key)
                            .getJSONObject("app"));
                    keys.add(key);
                    components.add(component);
                }
            }

            JSONArray failed = new JSONArray();
            JSONArray skipped = new JSONArray();
            int changed = 0;
            // The live calendar skin is reset once for restore-all or when the calendar package is
            // requested. Success counts as one change, and failure is recorded instead of thrown.
            boolean calendarManaged = operation.equals("reset")
                    && (request.optBoolean("all") || containsCalendar(requested))
                    && CalendarIcons.managed();
            if (calendarManaged) {
                try {
                    CalendarIcons.change(context, "calendar-reset", report);
                    changed += 1;
                } catch (Exception error) {
                    failed.put(new JSONObject().put("package", "com.bbk.calendar")
                            .put("message", error.toString()));
                }
            }
            // For reset, each app's failure is recorded and the loop goes on. For apply and trial,
            // the first error propagates and apps already processed stay applied.
            for (int index = 0; index < keys.size(); index += 1) {
                String key = keys.get(index);
                try {
                    if (operation.equals("reset")
                            && IconRefresh.missingApp(packages, components.get(index))) {
                        skipped.put(new JSONObject()
                                .put("package", components.get(index).getPackageName())
                                .put("reason", "not_installed"));
                        continue;
                    }
                    if (operation.equals("reset")) checkRefresh(packages, components.get(index));
                    if (operation.equals("reset")) {
                        if (currentState.has(key)) {
                            reset(currentState, key);
                            changed += 1;
                        }
                    } else {
                        Bitmap source = BitmapFactory.decodeByteArray(images[index], 0, images[index].length);
                        if (source == null) throw new IllegalArgumentException("Could not decode icon");
                        try {
                            JSONObject app = requested.getJSONObject(index);
                            String transaction = request.getString("tx");
                            // When corner_adjustment is on but no size is given, the marker is 4;
                            // 0 means no marking.
                            int cornerMarker = report.optBoolean("corner_adjustment")
                                    ? report.optInt("corner_marker_size", 4) : 0;
                            apply(currentState, key, app, source, transaction, index,
                                    cornerMarker, report.optBoolean("backing_normalization"),
                                    trial ? report.getString("profile") : null);
                            changed += 1;
                        } finally {
                            source.recycle();
                        }
                    }
                    refresh(packages, components.get(index), refreshBatch);
                    // Saved separately after the apply and refresh succeed, so confirm can tell a
                    // trial icon that was really installed.
                    if (trial) {
                        currentState.getJSONObject(key).put("trial_ready", true);
                        save(currentState);
                    }
                } catch (Exception error) {
                    if (!operation.equals("reset")) throw error;
                    failed.put(new JSONObject().put("package", components.get(index).getPackageName())
                            .put("message", error.toString()));
                }
            }
            // One sidebar refresh after the whole loop, skipped when the caller is batching.
            if (refreshBatch == null) IconRefresh.refreshSidebar(context);
            JSONArray managed = new JSONArray();
            for (String key : keys(currentState)) {
                managed.put(currentState.getJSONObject(key).getJSONObject("app"));
            }
            // ok is false if any app failed; changed counts the calendar skin reset as one.
            result.put("ok", failed.length() == 0).put("changed", changed)
                    .put("managed", managed).put("failed", failed).put("skipped", skipped)
                    .put("compatibility", withState(report, currentState))
                    .put("message", trial
                            ? "Trial applied. Check VFont's blue V icon on the home screen, then return to restore it."
                            : operation.equals("apply")
                            ? "Applied " + changed + " icons."
                            : restoreMessage(changed, skipped.length(), failed.length()));
        }
        } else {
            JSONObject theme;
            try {
                // On failure, the compatibility field is set before rethrowing so main's error
                // result still carries a report.
                theme = IconThemeTask.run(context, request, job, report, state);
            } catch (Exception error) {
                result.put("compatibility", IconThemeTask.unavailable(report, error));
                throw error;
            }
            for (String key : keys(theme)) result.put(key, theme.get(key));
        }
    }

    /**
     * True when any requested entry belongs to the calendar package; a malformed entry throws
     * instead.
     */
    private static boolean containsCalendar(JSONArray requested) throws Exception {
        for (int index = 0; index < requested.length(); index += 1) {
            if (component(requested.getJSONObject(index)).getPackageName()
                    .equals("com.bbk.calendar")) return true;
        }
        return false;
    }

    /**
     * The process always exits with status 0; success or failure is reported only through
     * result.json in the job directory.
     */
    public static void main(String[] args) {
        JSONObject result = new JSONObject();
        File job = null;
        String operation = "";
        try {
            // The caller must run as the system uid and pass exactly a 32-character transaction id
            // and the 64-character checksum of request.json.
            if (android.os.Process.myUid() != android.os.Process.SYSTEM_UID || args.length != 2
                    || !token(args[0], 32) || !token(args[1], 64)) {
                throw new SecurityException("Invalid icon transaction caller");
            }
            job = job(args[0]);
            directory(job);
            result.put("tx", args[0]);
            File file = new File(job, "request.json");
            regular(file, 256 * 1024);
            byte[] encoded = Files.readAllBytes(file.toPath());
            if (!hash(encoded).equals(args[1])) {
                throw new IllegalStateException("Icon request changed");
            }
            JSONObject request = new JSONObject(new String(encoded, StandardCharsets.UTF_8));
            if (!args[0].equals(request.getString("tx"))) {
                throw new IllegalArgumentException("Transaction mismatch");
            }
            Context context = context();
            context.getPackageManager();
            operation = request.getString("operation");
            // Fails early when the request has no app list.
            request.getJSONArray("apps");
            if (operation.startsWith("full-theme-")) {
                JSONObject themeResult = FullThemeTask.run(context, request, job);
                for (String key : FullThemeStore.keys(themeResult)) result.put(key, themeResult.get(key));
            } else {
                runIcons(context, request, job, result, false, null);
            }
        } catch (Replayed replayed) {
            // A replayed transaction leaves the earlier result untouched.
            System.exit(0);
            return;
        } catch (Throwable error) {
            try {
                // withState changes the nested report in place, so this refreshes managed_count
                // and can_apply after a failure; any error here is ignored.
                if (result.has("compatibility") && !result.getJSONObject("compatibility")
                        .optString("backend").equals("theme")) {
                    withState(result.getJSONObject("compatibility"), state());
                }
            } catch (Exception ignored) {
            }
            try {
                // The error message, or the exception's full text for calendar operations or when
                // there is no message, is followed by a note chosen by operation. Example: a
                // failed apply with message "X" yields "X. Some icons may already have changed;
                // Restore can recover saved originals."
                result.put("ok", false).put("message", (operation.startsWith("calendar-")
                                || error.getMessage() == null ? error.toString()
                                : error.getMessage())
                        + (operation.startsWith("full-theme-")
                        ? ""
                        : FullThemeTask.pending() ? " Your full-theme backup was kept."
                        : operation.equals("calendar-apply") ? " No icons were changed."
                        : operation.equals("check") || operation.equals("calendar-check")
                        ? ". Check did not change active icons."
                        : ". Some icons may already have changed; Restore can recover saved originals."));
            } catch (Exception ignored) {
            }
        }
        // job stays null when validation failed before the job directory was resolved, so no
        // result file is written.
        if (job != null) {
            try {
                // Written atomically like state.json; a failure to write is ignored and leaves no
                // result.
                writeJson(new File(job, "result.json"), result);
            } catch (Exception ignored) {
            }
        }
        System.exit(0);
    }
}
