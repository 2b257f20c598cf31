/*
 * Imports a theme archive from a Uri into app-private storage under a folder named by a random
 * 32-hex id, re-encoding its icons and previews as PNG files and writing an info.json record.
 * importTheme streams the source into a cache file while hashing it, reuses the selected theme
 * when the same archive arrives again, otherwise extracts through ThemeArchive, then moves the
 * archive in, writes info and saves the selection last. The readers (info, archive, catalog,
 * drawable) re-check the stored files against the limits and hashes recorded at import.
 * importTheme, clear and cleanup share the class lock, and cleanup deletes folders that no
 * preference still references.
 */
package dev.quadavik;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ImageDecoder;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class ThemeImports {
    static boolean validId(String value) { return value != null && value.matches("[a-f0-9]{32}"); }

    /**
     * The prefix is six characters, so substring(6) is the id; for example "theme:" plus 32 hex
     * characters passes.
     */
    static boolean themePack(String value) { return value != null && value.startsWith("theme:") && validId(value.substring(6)); }

    private static File root(Context context) { return new File(context.getFilesDir(), "theme-imports"); }

    /**
     * Every path into stored theme data goes through this check, so an invalid id throws before
     * any File is built.
     */
    static File folder(Context context, String id) {
        if (!validId(id)) throw new IllegalArgumentException("Invalid imported theme");
        return new File(root(context), id);
    }

    /**
     * The size cap is checked before reading, so an oversized info.json is never loaded into
     * memory, and the saved id must match the folder it was read from.
     */
    static JSONObject info(Context context, String id) throws Exception {
        File file = new File(folder(context, id), "info.json");
        if (!file.isFile() || file.length() > 256L * 1024) throw new IllegalStateException("Import this theme again");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        if (!id.equals(json.getString("id")) || json.getJSONArray("icons").length() > 2000)
            throw new IllegalStateException("Invalid saved theme");
        return json;
    }

    /**
     * Returns null only when nothing is selected; a selected id whose info.json is missing or
     * invalid throws from info instead.
     */
    static JSONObject current(Context context) throws Exception {
        SharedPreferences preferences = context.getSharedPreferences("themes", Context.MODE_PRIVATE);
        String id = preferences.getString("selected", "");
        return id.isEmpty() ? null : info(context, id);
    }

    static File archive(Context context, String id) throws Exception {
        JSONObject info = info(context, id);
        File file = new File(folder(context, id), "theme.itz");
        // The stored archive must match the length and SHA-256 recorded at import; the -1 default
        // for a missing length can never equal a real file length.
        if (Files.isSymbolicLink(file.toPath()) || !file.isFile() || file.length() > ThemeArchive.MAX_ARCHIVE
                || file.length() != info.optLong("archive_bytes", -1L)
                || !info.getString("archive_sha256").equals(IconThemeStore.hash(file)))
            throw new IllegalStateException("Import this theme again to apply all its components");
        return file;
    }

    static IconPacks.Pack selectedPack(Context context) throws Exception {
        JSONObject info = current(context);
        // The key uses the same "theme:" form that themePack recognises.
        return info == null ? null : new IconPacks.Pack("Theme: " + info.getString("title"), "theme:" + info.getString("id"));
    }

    static List<String> catalog(Context context, String id) throws Exception {
        JSONArray icons = info(context, id).getJSONArray("icons");
        List<String> packages = new ArrayList<>();
        for (int index = 0; index < icons.length(); index++) {
            String packageName = icons.getString(index);
            // Names come from info.json on disk, so each is re-validated, and one bad entry fails
            // the whole catalog.
            if (!ThemeArchive.validPackageName(packageName)) throw new IllegalStateException("Invalid saved theme icon");
            packages.add(packageName);
        }
        return packages;
    }

    static Drawable drawable(Context context, String id, String packageName) throws Exception {
        if (!ThemeArchive.validPackageName(packageName)) throw new IllegalArgumentException("Invalid theme icon");
        // The package name is validated before it becomes part of a file name inside the icons
        // folder.
        File file = new File(new File(folder(context, id), "icons"), packageName + ".png");
        if (!file.isFile() || file.length() > 4L * 1024 * 1024)
            throw new IllegalStateException("Import this theme again");
        Drawable drawable = Drawable.createFromPath(file.getPath());
        if (drawable == null) throw new IllegalStateException("Theme icon is unavailable");
        return drawable;
    }

    private static String artworkHash(Context context, JSONObject info) throws Exception {
        // The canonical path must equal root/id, so a folder reached through a link or a renamed
        // parent is rejected.
        File folder = folder(context, info.getString("id"));
        if (Files.isSymbolicLink(folder.toPath())
                || !folder.getCanonicalFile().equals(new File(root(context).getCanonicalFile(), info.getString("id"))))
            throw new IllegalStateException("Theme artwork storage changed");
        List<String> names = new ArrayList<>();
        JSONArray icons = info.getJSONArray("icons");
        // At most four previews, matching the preview-0 to preview-3 names that removeOwned
        // accepts.
        if (icons.length() > 2000 || info.getInt("previews") < 0 || info.getInt("previews") > 4)
            throw new IllegalStateException("Invalid saved theme artwork");
        for (int index = 0; index < icons.length(); index++) {
            String packageName = icons.getString(index);
            if (!ThemeArchive.validPackageName(packageName)) throw new IllegalStateException("Invalid saved icon");
            names.add("icons/" + packageName + ".png");
        }
        // Previews are named preview-0.png up to preview-(n-1).png, in the order they were
        // written.
        for (int index = 0; index < info.getInt("previews"); index++) names.add("preview-" + index + ".png");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long total = 0;
        for (String name : names) {
            File file = new File(folder, name);
            if (Files.isSymbolicLink(file.toPath())
                    || !file.getCanonicalFile().equals(new File(folder.getCanonicalFile(), name))
                    || !file.isFile() || file.length() > 4L * 1024 * 1024)
                throw new IllegalStateException("Saved theme artwork is missing");
            byte[] bytes;
            try (java.io.InputStream input = Files.newInputStream(file.toPath())) {
                // The bound is one byte over 4 MiB, so a file that grew after the length check
                // shows up as too long on the next line.
                bytes = FullThemeStore.readBounded(input, 4 * 1024 * 1024 + 1);
            }
            // The running total across all icons and previews is capped at 80 MiB.
            if (bytes.length > 4 * 1024 * 1024 || (total += bytes.length) > 80L * 1024 * 1024)
                throw new IllegalStateException("Saved theme artwork exceeds its limit");
            // Each file enters the digest as name, a zero byte, a 4-byte big-endian length and its
            // bytes, so moving bytes between files or renaming one changes the hash.
            digest.update(name.getBytes(StandardCharsets.UTF_8));
            digest.update((byte) 0);
            digest.update(ByteBuffer.allocate(4).putInt(bytes.length).array());
            digest.update(bytes);
        }
        StringBuilder output = new StringBuilder(64);
        // Masking with 255 gives 0 to 255, so each byte becomes exactly two lowercase hex digits
        // and the result has 64 characters.
        for (byte value : digest.digest()) output.append(String.format(Locale.ROOT, "%02x", value & 255));
        return output.toString();
    }

    private static void image(Context context, byte[] bytes, File output, boolean icon) throws Exception {
        // The header listener rejects bad dimensions before pixels are decoded, and shrinks the
        // longest side to 256 for icons or 720 for previews without ever enlarging; a 1024x512
        // icon gets scale 0.25 and decodes at 256x128.
        Bitmap source = ImageDecoder.decodeBitmap(ImageDecoder.createSource(ByteBuffer.wrap(bytes)), (decoder, info, imageSource) -> {
            int width = info.getSize().getWidth(), height = info.getSize().getHeight();
            int target = icon ? 256 : 720;
            if (width < 1 || height < 1 || width > 8192 || height > 8192 || (long) width * height > 32_000_000)
                throw new IllegalArgumentException("Theme artwork dimensions are too large");
            float scale = Math.min(1F, (float) target / Math.max(width, height));
            decoder.setTargetSize(Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)));
            // A software bitmap is needed because icons are drawn onto a Canvas and both kinds are
            // compressed from their pixels.
            decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
        });
        Bitmap result = source;
        try {
            if (icon) {
                result = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
                // The decoded image is fitted and centred on a square 256 canvas; the 256x128
                // example is drawn from y 64 to 192, leaving transparent bands.
                float scale = Math.min(256F / source.getWidth(), 256F / source.getHeight());
                float width = source.getWidth() * scale, height = source.getHeight() * scale;
                new Canvas(result).drawBitmap(source, null, new RectF((256 - width) / 2, (256 - height) / 2,
                        (256 + width) / 2, (256 + height) / 2), new Paint(Paint.FILTER_BITMAP_FLAG));
            }
            try (FileOutputStream stream = new FileOutputStream(output)) {
                if (!result.compress(Bitmap.CompressFormat.PNG, 100, stream))
                    throw new IllegalStateException("Could not save theme artwork");
                // Syncing makes sure the PNG is on disk before its hash is taken and the import is
                // committed.
                stream.getFD().sync();
            }
        } finally {
            // For previews result is the same bitmap as source, so this check keeps it from being
            // recycled twice.
            if (result != source) result.recycle();
            source.recycle();
        }
    }

    static JSONObject importTheme(Context context, Uri uri) throws Exception { return importTheme(context, uri, null); }

    synchronized static JSONObject importTheme(Context context, Uri uri, BiConsumer<String, Float> progress)
            throws Exception {
        // Each import gets a fresh folder id, so a failed import never touches an existing theme.
        String id = UUID.randomUUID().toString().replace("-", "");
        File cached = new File(context.getCacheDir(), "theme-import-" + id + ".tmp");
        File folder = folder(context, id);
        // Until this is set, the finally block deletes the new folder.
        boolean committed = false;
        try {
            String name = "Selected theme";
            // For file Uris the name comes from the path; for others it comes from the
            // DISPLAY_NAME query, falling back to the default when none is given.
            if ("file".equals(uri.getScheme())) {
                name = new File(uri.getPath()).getName();
            } else try (Cursor cursor = context.getContentResolver()
                    .query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
            }
            if (name == null) name = "Selected theme";
            if (name.length() > 256) name = name.substring(0, 256);
            // A fraction of -1 is passed for steps whose progress is unknown.
            if (progress != null) progress.accept("Reading theme file…", -1f);
            long started = SystemClock.uptimeMillis();
            MessageDigest archiveDigest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = context.getContentResolver().openInputStream(uri);
                    FileOutputStream output = new FileOutputStream(cached)) {
                if (input == null) throw new IllegalArgumentException("Could not open this theme");
                byte[] buffer = new byte[32 * 1024]; long copied = 0;
                // The same bytes go to the digest and to the cache file, and the copy stops as
                // soon as the running count passes MAX_ARCHIVE.
                for (int read; (read = input.read(buffer)) != -1; ) {
                    if ((copied += read) > ThemeArchive.MAX_ARCHIVE)
                        throw new IllegalArgumentException("Choose a theme smaller than 256 MiB");
                    archiveDigest.update(buffer, 0, read);
                    output.write(buffer, 0, read);
                }
                output.getFD().sync();
            }
            StringBuilder archiveHash = new StringBuilder(64);
            for (byte value : archiveDigest.digest())
                archiveHash.append(String.format(Locale.ROOT, "%02x", value & 255));
            // Reuse the selected theme's saved artwork when the same archive is imported again.
            try {
                JSONObject current = current(context);
                // Reuse requires the same length and archive hash, a well-formed artwork hash, and
                // artwork on disk that still matches it; any mismatch or exception falls through
                // to a full import.
                if (current != null && current.optLong("archive_bytes") == cached.length()
                        && archiveHash.toString().equals(current.optString("archive_sha256"))
                        && current.optString("artwork_sha256").matches("[a-f0-9]{64}")
                        && current.getString("artwork_sha256").equals(artworkHash(context, current))) {
                    // Re-checks the stored archive; a throw here lands in the catch below and a
                    // full import follows.
                    archive(context, current.getString("id"));
                    if (progress != null) progress.accept("Reusing verified theme previews…", 1f);
                    // Returns a copy of the selected theme's info; the new folder was never
                    // created, so the finally block only deletes the cache file.
                    return new JSONObject(current.toString()).put("reused", true)
                            .put("import_ms", SystemClock.uptimeMillis() - started);
                }
            } catch (Exception ignored) { }
            JSONObject info;
            try (ThemeArchive archive = new ThemeArchive(cached, Locale.getDefault().toString())) {
                if (progress != null) progress.accept("Checking theme contents…", -1f);
                archive.verifyContents();
                File icons = new File(folder, "icons");
                // mkdirs also creates the id folder, and it fails if that folder already exists.
                if (!icons.mkdirs()) throw new IllegalStateException("Could not prepare theme storage");
                JSONArray iconNames = new JSONArray(); long total = 0;
                for (String packageName : archive.icons.keySet()) {
                    File output = new File(icons, packageName + ".png");
                    image(context, archive.icon(packageName), output, true);
                    // The total counts the re-encoded PNG sizes, capped at 64 MiB.
                    if ((total += output.length()) > 64L * 1024 * 1024)
                        throw new IllegalArgumentException("The imported icons need too much storage");
                    iconNames.put(packageName);
                    // Progress is reported every eight icons and at the last one; with 20 icons it
                    // fires at 8, 16 and 20.
                    if (progress != null && (iconNames.length() % 8 == 0 || iconNames.length() == archive.icons.size()))
                        progress.accept("Preparing icons · " + iconNames.length() + " / " + archive.icons.size(),
                                (float) iconNames.length() / archive.icons.size());
                }
                int previews = 0;
                for (String preview : archive.previews) {
                    if (progress != null) progress.accept("Preparing previews…", -1f);
                    image(context, archive.read(preview, 16 * 1024 * 1024), new File(folder, "preview-" + previews + ".png"), false);
                    previews++;
                }
                // An empty archive title falls back to the file name.
                info = new JSONObject().put("id", id).put("title", archive.title.isEmpty() ? name : archive.title)
                        .put("author", archive.author).put("version", archive.version)
                        .put("description", archive.description).put("filename", name).put("icons", iconNames)
                        .put("previews", previews).put("components", new JSONArray(archive.components))
                        .put("archive_sha256", archiveHash.toString()).put("archive_bytes", cached.length())
                        .put("import_ms", SystemClock.uptimeMillis() - started);
                // The artwork hash is taken over the files just written; import_ms is then set
                // again so it includes hashing time.
                info.put("artwork_sha256", artworkHash(context, info));
                info.put("import_ms", SystemClock.uptimeMillis() - started);
            }
            // The archive is moved in before info.json is written and the selection is saved last,
            // so a selected id always has both files.
            Files.move(cached.toPath(), new File(folder, "theme.itz").toPath(), StandardCopyOption.ATOMIC_MOVE);
            IconSystemTask.writeJson(new File(folder, "info.json"), info);
            if (!context.getSharedPreferences("themes", Context.MODE_PRIVATE).edit()
                    .putString("selected", id).commit()) throw new IllegalStateException("Could not save the theme selection");
            committed = true;
            // Runs only after the new selection is committed, so the previously selected folder is
            // removed unless something still references it.
            cleanup(context);
            return info;
        } finally {
            // After a successful move the cache file no longer exists, so this only removes a
            // leftover from a failed import.
            cached.delete();
            if (!committed) removeOwned(folder);
        }
    }

    synchronized static void clear(Context context) throws Exception {
        // The selection is removed before cleanup, so the folder that was selected becomes
        // eligible for deletion.
        if (!context.getSharedPreferences("themes", Context.MODE_PRIVATE).edit().remove("selected").commit())
            throw new IllegalStateException("Could not remove the theme selection");
        cleanup(context);
    }

    synchronized static void cleanup(Context context) {
        // Ids stay kept when named by the selected or active entry, or by the "theme" field of any
        // icon-choices value; values that are not JSON are skipped.
        Set<String> referenced = new HashSet<>();
        referenced.add(context.getSharedPreferences("themes", Context.MODE_PRIVATE).getString("selected", ""));
        referenced.add(context.getSharedPreferences("themes", Context.MODE_PRIVATE).getString("active", ""));
        for (Object value : context.getSharedPreferences("icon-choices", Context.MODE_PRIVATE).getAll().values()) {
            try { referenced.add(new JSONObject(String.valueOf(value)).optString("theme")); }
            catch (Exception ignored) { }
        }
        File[] children = root(context).listFiles();
        if (children != null) for (File child : children)
            if (validId(child.getName()) && !referenced.contains(child.getName())) removeOwned(child);
        File[] temps = context.getCacheDir().listFiles();
        // Cache files left by interrupted imports are deleted; because this shares the class lock
        // with importTheme, it cannot run while an import is still copying.
        if (temps != null) for (File temp : temps)
            if (temp.getName().matches("theme-import-[a-f0-9]{32}\\.tmp") && temp.isFile()
                    && !Files.isSymbolicLink(temp.toPath())) temp.delete();
    }

    // Deletes the folder only when it holds nothing but the files an import writes.
    private static void removeOwned(File folder) {
        try {
            // The first pass inspects every entry and returns without deleting anything if it
            // finds a link, an unknown name or an icon not named after a valid package.
            if (Files.isSymbolicLink(folder.toPath()) || !folder.isDirectory()) return;
            File[] entries = folder.listFiles();
            if (entries == null) return;
            for (File entry : entries) {
                if (Files.isSymbolicLink(entry.toPath())) return;
                if (entry.getName().equals("icons") && entry.isDirectory()) {
                    File[] icons = entry.listFiles();
                    if (icons == null) return;
                    for (File icon : icons) if (!icon.isFile() || Files.isSymbolicLink(icon.toPath())
                            || !icon.getName().endsWith(".png")
                            || !ThemeArchive.validPackageName(icon.getName().substring(0, icon.getName().length() - 4))) return;
                } else if (!(entry.isFile() && (entry.getName().equals("info.json")
                        || entry.getName().equals("theme.itz") || entry.getName().matches("preview-[0-3]\\.png")))) return;
            }
            // The second pass empties the icons folder before deleting it and stops at the first
            // failed delete, leaving the rest in place.
            for (File entry : entries) {
                if (entry.isDirectory()) for (File icon : entry.listFiles()) if (!icon.delete()) return;
                if (!entry.delete()) return;
            }
            folder.delete();
        } catch (Exception ignored) { }
    }
}
