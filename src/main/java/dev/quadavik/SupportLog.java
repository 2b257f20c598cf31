/*
 * Keeps a small JSON history of support operations in the app's files directory so their outcomes
 * can be exported for diagnostics. Callers open an operation with begin, which records a start
 * event and a pending entry under a random id. They close it with finish, result or failure, which
 * turn that pending entry into an ok or failed event. initialize runs once per process: it turns
 * pending entries left by an earlier process into interrupted events and installs a crash handler
 * that records uncaught errors as an app operation. The methods that change or read the file are
 * synchronized on the class and reread it each time, so the file is the shared state.
 */
package dev.quadavik;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class SupportLog {
    /**
     * Number of events kept; both events and save keep only the newest 200, so older ones drop off
     * the front.
     */
    static final int LIMIT = 200;
    /**
     * Upper bound on the stored file, 128 KiB or 131072 bytes; read treats a larger file as absent
     * and save refuses to write one.
     */
    static final int MAX_BYTES = 128 * 1024;
    /**
     * Seven days in milliseconds (604,800,000); older events are dropped whenever the history is
     * reread.
     */
    private static final long RETENTION = 7L * 24 * 60 * 60 * 1000;
    /**
     * Guards initialize so its replay and handler installation happen only on the first call in a
     * process.
     */
    private static boolean initialized;
    /**
     * Allowed operation names; begin rejects others, and initialize and export skip entries whose
     * operation is not listed.
     */
    private static final List<String> OPERATIONS = List.of(
            "connection", "font_import", "font_apply", "font_restore", "font_probe",
            "icons_check", "icons_apply", "icons_reset", "icons_trial", "icons_confirm",
            "calendar_check", "calendar_apply", "calendar_reset", "full_theme_apply",
            "full_theme_restore", "diagnostics", "system_bundle", "app");
    /**
     * Allowed stage labels; a stage outside this list is dropped rather than stored or exported.
     */
    private static final List<String> STAGES = List.of(
            "layout", "input", "staging", "dispatch", "verify", "refresh", "complete");

    private static File file(Context context) {
        return new File(context.getFilesDir(), "support-history.json");
    }

    /**
     * Reads one byte past the limit so an oversized file can be told apart from one of exactly
     * MAX_BYTES. Any failure, whether a missing file, unreadable JSON or an oversized file, yields
     * an empty object, so the next save starts the history over.
     */
    private static JSONObject read(Context context) {
        try (FileInputStream input = new FileInputStream(file(context))) {
            byte[] data = SupportDiagnostics.readBounded(input, MAX_BYTES + 1);
            if (data.length > MAX_BYTES) throw new IllegalStateException();
            return new JSONObject(new String(data, StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    /**
     * Builds a fresh array from the newest LIMIT stored events, keeping only objects whose time_ms
     * lies within RETENTION of now. An event without time_ms reads as 0 and is therefore dropped
     * as too old; a missing events array yields an empty one.
     */
    private static JSONArray events(JSONObject history) {
        var source = history.optJSONArray("events");
        var events = new JSONArray();
        if (source == null) return events;
        for (int index = Math.max(0, source.length() - LIMIT); index < source.length(); index += 1) {
            var event = source.optJSONObject(index);
            if (event != null && System.currentTimeMillis() - event.optLong("time_ms") < RETENTION)
                events.put(event);
        }
        return events;
    }

    /**
     * Trims to the newest LIMIT events, then measures the whole serialized history, pending
     * entries included. If it exceeds MAX_BYTES it throws before writing, so the callers, which
     * swallow the exception, lose the change and the earlier file stays as it was.
     */
    private static void save(Context context, JSONObject history, JSONArray events) throws Exception {
        var bounded = new JSONArray();
        for (int index = Math.max(0, events.length() - LIMIT); index < events.length(); index += 1)
            bounded.put(events.get(index));
        history.put("events", bounded);
        if (history.toString().getBytes(StandardCharsets.UTF_8).length > MAX_BYTES)
            throw new IllegalStateException("History bound");
        IconSystemTask.writeJson(file(context), history);
    }

    static synchronized void initialize(Context context) {
        if (initialized) return;
        initialized = true;
        var app = context.getApplicationContext();
        try {
            var history = read(app);
            var pending = history.optJSONObject("pending");
            var events = events(history);
            // Operations still pending from an earlier process never finished.
            if (pending != null) {
                for (Iterator<String> keys = pending.keys(); keys.hasNext(); ) {
                    var key = keys.next();
                    var operation = pending.getJSONObject(key).optString("operation");
                    // Keys must have the id form made by begin, 32 lowercase hex characters, and
                    // operations must be known; other entries are dropped without an event.
                    if (!OPERATIONS.contains(operation) || !key.matches("[a-f0-9]{32}")) continue;
                    events.put(new JSONObject().put("time_ms", System.currentTimeMillis())
                            .put("id", key).put("operation", operation).put("event", "interrupted")
                            .put("code", "process_ended").put("app_version_code",
                                    pending.getJSONObject(key).optInt("app_version_code"))
                            .put("software_profile", pending.getJSONObject(key).optString("software_profile")));
                }
            }
            // Pending is cleared once the save below succeeds, so each leftover entry is reported
            // only once, including the skipped ones.
            history.remove("pending");
            save(app, history, events);
        } catch (Exception ignored) {
        }
        // Record uncaught crashes, then hand them to the previous handler.
        var previous = Thread.getDefaultUncaughtExceptionHandler();
        // The handler begins and immediately fails a new app operation for the crash. The finally
        // block passes the error on to the earlier handler even if recording throws.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            try {
                failure(app, begin(app, "app"), error, "", 0);
            } finally {
                if (previous != null) previous.uncaughtException(thread, error);
            }
        });
    }

    /**
     * The id is a random UUID with its dashes removed, giving the 32 lowercase hex characters that
     * initialize and export check for. It is returned even when writing the start event fails;
     * finish then finds no pending entry for it and records nothing.
     */
    static synchronized String begin(Context context, String operation) {
        if (!OPERATIONS.contains(operation)) throw new IllegalArgumentException("Unknown support operation");
        var id = UUID.randomUUID().toString().replace("-", "");
        try {
            var history = read(context);
            // software_profile holds the value IconSystemTask.hash derives from the build
            // fingerprint, not the fingerprint itself; export passes it on only if it is 64
            // lowercase hex characters.
            var start = new JSONObject().put("time_ms", System.currentTimeMillis())
                    .put("id", id).put("operation", operation).put("event", "start")
                    .put("app_version_code", BuildConfig.VERSION_CODE)
                    .put("software_profile", IconSystemTask.hash(Build.FINGERPRINT.getBytes(StandardCharsets.UTF_8)));
            var events = events(history);
            events.put(start);
            var pending = history.optJSONObject("pending");
            if (pending == null) pending = new JSONObject();
            // At most 8 operations are tracked as pending. A ninth concurrent begin still logs its
            // start event, but its later finish finds no entry and writes nothing.
            if (pending.length() < 8) pending.put(id, start);
            history.put("pending", pending);
            save(context, history, events);
        } catch (Exception ignored) {
        }
        return id;
    }

    /**
     * Looks up the start entry saved by begin and writes one closing event that copies its
     * operation, version and profile. If the id has no pending entry, because it was never stored,
     * was already finished or was cleared at startup, nothing is written, so each id is closed at
     * most once.
     */
    static synchronized void finish(Context context, String id, boolean ok,
                                    String message, String stage, long elapsedMillis) {
        try {
            var history = read(context);
            var pending = history.optJSONObject("pending");
            var start = pending == null ? null : pending.optJSONObject(id);
            if (start == null) return;
            // A failed event stores only the category from code(message), never the message
            // itself. Elapsed time is clamped to 0..600000 ms, so -5 becomes 0 and 900000 becomes
            // 600000.
            var event = new JSONObject().put("time_ms", System.currentTimeMillis())
                    .put("id", id).put("operation", start.getString("operation"))
                    .put("event", ok ? "ok" : "failed")
                    .put("app_version_code", start.optInt("app_version_code"))
                    .put("software_profile", start.optString("software_profile"))
                    .put("code", ok ? "ok" : code(message))
                    .put("elapsed_ms", Math.max(0, Math.min(elapsedMillis, 10L * 60 * 1000)));
            if (STAGES.contains(stage)) event.put("stage", stage);
            var events = events(history);
            events.put(event);
            pending.remove(id);
            save(context, history, events);
        } catch (Exception ignored) {
        }
    }

    /**
     * Adapts an operation's JSON reply by mapping its ok, message and diagnostic_stage fields onto
     * finish; a missing ok counts as a failure.
     */
    static void result(Context context, String id, JSONObject response, long elapsedMillis) {
        finish(context, id, response.optBoolean("ok"), response.optString("message"),
                response.optString("diagnostic_stage"), elapsedMillis);
    }

    /**
     * Closes the operation through finish, using the exception's simple class name as the message.
     * That name is then mapped by code, so SecurityException gives permission_denied and
     * TimeoutException gives timeout. Afterwards it adds detail to the event just written, which
     * must be the last one stored.
     */
    static synchronized void failure(Context context, String id, Throwable error,
                                     String stage, long elapsedMillis) {
        finish(context, id, false, error.getClass().getSimpleName(), stage, elapsedMillis);
        try {
            var history = read(context);
            var events = events(history);
            if (events.length() == 0) return;
            var event = events.getJSONObject(events.length() - 1);
            // If the last event has a different id, because finish wrote nothing or its save
            // failed, the extra detail is skipped.
            if (!id.equals(event.optString("id"))) return;
            // For the crash handler's app operation, the code derived from the class name is
            // replaced by app_crash.
            if (event.optString("operation").equals("app")) event.put("code", "app_crash");
            event.put("failure_type", error.getClass().getSimpleName());
            var appFrames = new JSONArray();
            // Keeps up to six frames from classes in the app's own package, in stack order, as
            // Class#method:line. Negative line numbers are written as 0.
            for (var frame : error.getStackTrace()) {
                if (appFrames.length() >= 6
                        || !frame.getClassName().startsWith("dev.quadavik.")) continue;
                appFrames.put(frame.getClassName() + "#"
                        + frame.getMethodName() + ":" + Math.max(0, frame.getLineNumber()));
            }
            event.put("app_frames", appFrames);
            save(context, history, events);
        } catch (Exception ignored) {
        }
    }

    // Maps a failure message to a coarse, privacy-safe category.
    static String code(String message) {
        // Checks run in order and the first match wins. So "Refresh timed out" gives
        // refresh_failed rather than timeout, and "Permission missing" gives permission_denied
        // rather than unavailable. A null or unmatched message gives operation_failed.
        var text = message == null ? "" : message.toLowerCase(Locale.ROOT);
        // "crash" must be the whole message; any longer text containing it falls through to the
        // later checks.
        if (text.equals("crash")) return "app_crash";
        if (text.contains("cancel")) return "cancelled";
        if (text.contains("firmware") || text.contains("service has changed"))
            return "transport_review_required";
        if (text.contains("native font layout")
                || text.contains("outside the supported system files"))
            return "unsupported_layout";
        if (text.contains("test native access") || text.contains("before applying"))
            return "probe_required";
        if (text.contains("refresh")) return "refresh_failed";
        if (text.contains("shizuku") || text.contains("deadobject") || text.contains("binder"))
            return "connection";
        if (text.contains("not authorized") || text.contains("permission")
                || text.contains("securityexception") || text.contains("eacces"))
            return "permission_denied";
        if (text.contains("timed out") || text.contains("timeout")) return "timeout";
        if (text.contains("changed after preview")) return "input_changed";
        if (text.contains("checksum") || text.contains("mismatch") || text.contains("receipt")
                || text.contains("did not match")) return "verification";
        if (text.contains("not supported") || text.contains("unsupported")
                || text.contains("missing")) return "unavailable";
        return "operation_failed";
    }

    /**
     * Rebuilds each stored event field by field. Only known operations, event names and codes are
     * copied, along with values that match strict patterns; other stored fields are not copied.
     * Time is exported as age in whole seconds, and an event without time_ms counts as age 0.
     */
    static synchronized JSONArray export(Context context) throws Exception {
        var rows = new JSONArray();
        var events = events(read(context));
        var now = System.currentTimeMillis();
        for (int index = 0; index < events.length(); index += 1) {
            var event = events.getJSONObject(index);
            var operation = event.optString("operation");
            var eventName = event.optString("event");
            if (!OPERATIONS.contains(operation)
                    || !List.of("start", "ok", "failed", "interrupted").contains(eventName)) continue;
            var row = new JSONObject().put("operation", operation).put("event", eventName)
                    .put("age_seconds",
                            Math.max(0, (now - event.optLong("time_ms", now)) / 1000));
            var id = event.optString("id");
            if (id.matches("[a-f0-9]{32}")) row.put("id", id);
            var version = event.optInt("app_version_code");
            if (version > 0) row.put("app_version_code", version);
            var profile = event.optString("software_profile");
            if (profile.matches("[a-f0-9]{64}")) row.put("software_profile", profile);
            var stage = event.optString("stage");
            if (STAGES.contains(stage)) row.put("stage", stage);
            var code = event.optString("code");
            if (List.of("ok", "app_crash", "transport_review_required", "unsupported_layout",
                    "probe_required", "refresh_failed", "connection", "permission_denied",
                    "timeout", "input_changed", "verification", "unavailable",
                    "operation_failed", "process_ended", "cancelled").contains(code))
                row.put("code", code);
            var failureType = event.optString("failure_type");
            if (failureType.matches("[A-Za-z_$][A-Za-z0-9_$]{0,79}"))
                row.put("failure_type", failureType);
            var frames = event.optJSONArray("app_frames");
            var safeFrames = new JSONArray();
            if (frames != null) {
                // Only the first six stored frames are examined, and each must be under 200
                // characters and in the Class#method:line form that failure writes.
                for (int frame = 0; frame < Math.min(6, frames.length()); frame += 1) {
                    var value = frames.optString(frame);
                    if (value.length() < 200 && value.matches(
                            "dev\\.quadavik\\.[A-Za-z0-9_.$]+#[A-Za-z0-9_$<>]+:[0-9]+"))
                        safeFrames.put(value);
                }
            }
            if (safeFrames.length() > 0) row.put("app_frames", safeFrames);
            // Elapsed time is clamped to 0..600000 ms again, as finish does, because the stored
            // value is read back from the file.
            if (event.has("elapsed_ms"))
                row.put("elapsed_ms", Math.max(0, Math.min(event.optLong("elapsed_ms"), 10L * 60 * 1000)));
            rows.put(row);
        }
        return rows;
    }

    /**
     * Deletes the whole history, pending entries included. The initialized flag stays set, so the
     * installed crash handler keeps recording into a new file.
     */
    static synchronized void clear(Context context) throws Exception {
        Files.deleteIfExists(file(context).toPath());
    }
}
