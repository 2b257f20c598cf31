/*
 * Runs a check, apply or restore through the privileged service, using a fresh job folder under
 * external storage for each call. Apply copies the imported archive into that folder and confirms
 * its hash against the import record. The request is written as request.json, and the service is
 * called with the transaction id and the request's hash. While it runs, progress.json can be
 * polled every 200 ms. A successful apply or restore is saved to last-full-theme.json and updates
 * the "active" preference.
 */
package dev.quadavik;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** Runs full-theme operations through the privileged icon service, one job folder per call. */
final class FullThemeJobs {
    static JSONObject run(Context context, String operation, String id) throws Exception {
        // No progress callback and no component selection.
        return run(context, operation, id, null);
    }

    static JSONObject run(Context context, String operation, String id,
                          BiConsumer<String, Float> progress) throws Exception {
        // No component selection.
        return run(context, operation, id, progress, null);
    }

    static JSONObject run(Context context, String operation, String id,
                          BiConsumer<String, Float> progress,
                          JSONArray parts) throws Exception {
        // The operation is sent to the service as "full-theme-" plus its name, for example
        // "full-theme-apply".
        if (!operation.matches("check|apply|restore"))
            throw new IllegalArgumentException("Unknown theme operation");
        IFontService service = MainActivity.iconsService();
        if (service == null)
            throw new IllegalStateException("Connect Shizuku from VFont's main screen first");
        // A random UUID with its dashes removed gives 32 hex characters, which also name the
        // job-<transaction> folder.
        String transaction = UUID.randomUUID().toString().replace("-", "");
        File directory = new File(new File(context.getExternalFilesDir(null), "icons"), "job-" + transaction);
        // mkdirs returns false if the folder already exists, so every job starts in a new folder.
        if (!directory.mkdirs()) throw new IOException("Could not prepare the theme operation");
        boolean claimed = false; JSONObject result = null;
        ScheduledExecutorService status = null;
        try {
            JSONObject request = new JSONObject().put("tx", transaction)
                    .put("operation", "full-theme-" + operation).put("apps", new JSONArray());
            if (operation.equals("apply")) {
                // -1f marks progress as indeterminate.
                if (progress != null) progress.accept("Preparing selected theme…", -1f);
                File archive = ThemeImports.archive(context, id);
                File theme = new File(directory, "theme.itz");
                try (InputStream input = Files.newInputStream(archive.toPath());
                     FileOutputStream output = new FileOutputStream(theme)) {
                    FullThemeStore.copyStream(input, output); output.getFD().sync();
                }
                // The copied archive must match the hash stored for the import, otherwise the
                // request is never written.
                String sha256 = ThemeImports.info(context, id).getString("archive_sha256");
                if (!IconThemeStore.hash(theme).equals(sha256))
                    throw new IOException("The selected theme changed while preparing it");
                // The adjustable_icons preference defaults to true when it was never set.
                request.put("import_id", id).put("archive_sha256", sha256)
                        .put("adjustable_icons", context
                                .getSharedPreferences("themes", Context.MODE_PRIVATE)
                                .getBoolean("adjustable_icons", true));
            }
            if (parts != null) {
                // A component selection is only accepted for apply or restore, and
                // ThemeParts.selection is called on it before it is added to the request.
                if (operation.equals("check"))
                    throw new IllegalArgumentException("Check has no component selection");
                ThemeParts.selection(parts); request.put("components", parts);
            }
            File requestFile = new File(directory, "request.json");
            // From this point the job counts as claimed, and its folder is kept unless the helper
            // writes result.json.
            IconSystemTask.writeJson(requestFile, request); claimed = true;
            // Start polling only after the job request exists. The poll refuses
            // non-regular progress paths and never touches helper files.
            if (progress != null) {
                status = Executors.newSingleThreadScheduledExecutor();
                // A single-element array holds the last message so the lambda can update it; a
                // repeated message such as "Copying…" is reported only once.
                final String[] lastMessage = new String[] {""};
                status.scheduleWithFixedDelay(() -> {
                    try {
                        File progressFile = new File(directory, "progress.json");
                        // Returns silently while the file is absent, is a link, is not a regular
                        // file or exceeds 2,048 bytes; parse errors are swallowed the same way.
                        if (Files.isSymbolicLink(progressFile.toPath()) || !progressFile.isFile()
                                || progressFile.length() > 2_048) return;
                        String message = new JSONObject(new String(Files.readAllBytes(
                                progressFile.toPath()), StandardCharsets.UTF_8)).getString("message");
                        // Unknown determinate progress is intentionally not invented.
                        if (!message.equals(lastMessage[0])) {
                            lastMessage[0] = message;
                            progress.accept(message, -1f);
                        }
                    } catch (Exception ignored) {}
                }, 0, 200, TimeUnit.MILLISECONDS);
            }
            // Blocks until the service returns its JSON result as a string.
            result = new JSONObject(service.icons(transaction, IconSystemTask.hash(requestFile)));
            // Check results are returned but never stored.
            if (!operation.equals("check"))
                IconSystemTask.writeJson(new File(context.getFilesDir(), "last-full-theme.json"), result);
            if (result.optBoolean("ok")) {
                // Commit synchronously so the active setting is saved before returning.
                SharedPreferences.Editor editor =
                        context.getSharedPreferences("themes", Context.MODE_PRIVATE).edit();
                // An active result with a valid import_id stores that id. An inactive result
                // removes the key. An active result without a valid id leaves the previous value
                // unchanged.
                if (result.optBoolean("active")) {
                    JSONObject active = result.optJSONObject("theme");
                    if (active != null && ThemeImports.validId(active.optString("import_id")))
                        editor.putString("active", active.getString("import_id"));
                } else editor.remove("active");
                // If the commit fails, the result file above has already been written when this
                // throws.
                if (!editor.commit()) throw new IOException("Theme result is saved; reopen Themes to refresh its status");
            }
            return result;
        } finally {
            // Polling is stopped before cleanup so the poller cannot read files while they are
            // deleted.
            if (status != null) status.shutdownNow();
            // Once the request is written, keep the job files unless the helper left a result.
            boolean unresolved = claimed && !new File(directory, "result.json").isFile();
            if (!unresolved) for (String name : List.of("theme.itz", "request.json",
                    "result.json", "progress.json")) {
                File file = new File(directory, name);
                // Throwing here, inside finally, replaces any earlier exception or return value.
                if (Files.isSymbolicLink(file.toPath()))
                    throw new IOException("Unexpected theme job link");
                if (file.isFile()) file.delete();
            }
            // delete succeeds only on an empty folder, so any file other than the four listed
            // keeps the job folder in place.
            if (!unresolved) directory.delete();
        }
    }
}
