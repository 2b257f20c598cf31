/*
 * Robolectric tests of the Device support screen, driven through Phone. support() launches the app
 * and can connect the service through dispatch("connect"). It can also seed a cached report file
 * before it opens the "support" tool. It then waits until MainActivity.operationActive() is false,
 * so the check that runs on open has finished and written its report. The tests read that report
 * file and check the review and privacy dialogs. They answer save and export pickers with
 * phone.answer, and exercise SupportLog's history and SupportDiagnostics's size limit directly.
 */
package dev.quadavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Device support: check, review, save, export, history, and connecting from this screen. */
@RunWith(RobolectricTestRunner.class)
public class SupportTest {
    /** Opens Device support from the launch and waits for the check that runs on open, if any. */
    private static Phone support(int shizukuUid, boolean connect) throws Exception {
        // With null no cache file is written, so the report comes only from the screen's own
        // check.
        return support(shizukuUid, connect, null);
    }

    /** The same, with a cached report already in app storage. */
    private static Phone support(int shizukuUid, boolean connect, JSONObject cached) throws Exception {
        // The tests pass -1 when no service is used and 2000 when a connection is made or offered.
        Phone phone = Phone.launch(shizukuUid);
        if (connect) {
            MainActivity.owner().dispatch("connect");
            phone.settle();
            // Failing here, right after connecting, keeps later checks of service fields from
            // running against an unbound service.
            assertNotNull(MainActivity.iconsService());
        }
        // The cache must exist before the tool opens, because the check that runs on open is what
        // decides to reuse it.
        if (cached != null) Files.write(cache(phone).toPath(), cached.toString().getBytes(StandardCharsets.UTF_8));
        MainActivity.owner().openTool("support");
        phone.settle();
        assertTrue(phone.top() instanceof SupportActivity);
        // The operation lock is held while the check runs, so once it is released the report file
        // can be read straight away.
        phone.until(() -> !MainActivity.operationActive());
        return phone;
    }

    /**
     * Reads the whole file as UTF-8; a missing file throws, so a test fails when no report was
     * written.
     */
    private static String text(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * The report cache in app files that the screen writes and the tests delete, seed or check for
     * absence.
     */
    private static File cache(Phone phone) {
        return new File(phone.app.getFilesDir(), "support-report.json");
    }

    /**
     * Uses the latest alert dialog, asserts that it shows the given text, and returns it so the
     * caller can press a button or dismiss it.
     */
    private static AlertDialog dialog(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(Phone.find(dialog.getWindow().getDecorView(), text));
        return dialog;
    }

    @Test
    public void checkDeviceRunsOnOpenAndFromTheButton() throws Exception {
        Phone phone = support(-1, false);
        assertNotNull(phone.find("Report ready. Review it before saving. Check again after a firmware update."));
        // The summary is the model, the display build, a blank line, then the basic-report line
        // shown without a service.
        assertNotNull(phone.find(Build.MODEL + "\n" + Build.DISPLAY + "\n\nBasic report available. Connect Shizuku and check again for deeper evidence."));
        JSONObject report = new JSONObject(text(cache(phone)));
        assertEquals("app", report.getJSONObject("app").getString("scope"));
        assertEquals("not_tested", report.getJSONObject("shell").getString("status"));
        assertFalse(report.getJSONObject("shizuku").getBoolean("running"));
        // recent_events already holds the "diagnostics" event of this very check.
        assertTrue(report.getJSONArray("recent_events").toString().contains("\"diagnostics\""));
        // Deleting the report first proves that the button writes a new one, rather than the test
        // seeing the one from opening.
        assertTrue(cache(phone).delete());
        phone.tap("Check device");
        phone.until(() -> !MainActivity.operationActive());
        assertTrue(cache(phone).isFile());
    }

    @Test
    public void checkDeviceAddsTheServiceDiagnosticsWhenConnected() throws Exception {
        Phone phone = support(2000, true);
        JSONObject report = new JSONObject(text(cache(phone)));
        // The shell part is the service's diagnostics() answer, not the not_tested stand-in.
        assertEquals(android.os.Process.myUid(), report.getJSONObject("shell").getInt("execution_uid"));
        JSONObject shizuku = report.getJSONObject("shizuku");
        assertTrue(shizuku.getBoolean("service_connected") && shizuku.getBoolean("uid_supported"));
        assertNotNull(phone.find("Report ready. Review it before saving. Check again after a firmware update."));
    }

    @Test
    public void reviewShowsTheReportJson() throws Exception {
        Phone phone = support(-1, false);
        phone.tap("Review report");
        // The dialog must show exactly the cached report as SupportDiagnostics.encode formats it.
        String shown = new String(SupportDiagnostics.encode(new JSONObject(text(cache(phone)))), StandardCharsets.UTF_8);
        dialog("Report contents");
        dialog(shown);
    }

    @Test
    public void saveWritesTheReportToTheChosenDocument() throws Exception {
        Phone phone = support(-1, false);
        phone.tap("Save support report");
        // The picker request is the newest intent that the screen sent outside the app.
        Intent request = phone.external.get(phone.external.size() - 1);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.getAction());
        assertEquals("application/json", request.getType());
        assertEquals("VFont-support.json", request.getStringExtra(Intent.EXTRA_TITLE));
        File chosen = new File(phone.app.getCacheDir(), "chosen.json");
        // A file: URI in the cache directory stands as the document the picker returned.
        phone.answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        phone.until(() -> !MainActivity.operationActive());
        assertNotNull(phone.find("Support report saved. Nothing was uploaded."));
        // The saved bytes must equal the encoded cached report exactly.
        assertEquals(new String(SupportDiagnostics.encode(new JSONObject(text(cache(phone)))), StandardCharsets.UTF_8),
                text(chosen));

        phone.tap("Save support report");
        // The parent folder "gone" does not exist, so the write fails and the screen must show its
        // error instead.
        phone.answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(phone.app.getCacheDir(), "gone/report.json"))));
        phone.until(() -> !MainActivity.operationActive());
        assertNotNull(phone.find("Could not save the report. Try another destination."));
    }

    /** Confirms the export dialog and answers the ZIP picker with a file; returns the ZIP's entries. */
    private static ZipFile export(Phone phone) throws Exception {
        // Export is reached through the details section, a confirming dialog and then the ZIP
        // picker.
        phone.tap("Report details and advanced options");
        phone.tap("Export system files (optional)");
        dialog("Choose ZIP location").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        phone.settle();
        Intent request = phone.external.get(phone.external.size() - 1);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.getAction());
        assertEquals("application/zip", request.getType());
        File chosen = new File(phone.app.getCacheDir(), "chosen.zip");
        phone.answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        phone.until(() -> !MainActivity.operationActive());
        assertNotNull(phone.find("System bundle saved: 0 files. Its manifest lists included and skipped components. Nothing was uploaded."));
        ZipFile zip = new ZipFile(chosen);
        // getEntry returns null when manifest.json is absent, so a ZIP without it fails here.
        JSONObject manifest = new JSONObject(new String(zip.getInputStream(zip.getEntry("manifest.json")).readAllBytes(), StandardCharsets.UTF_8));
        // A matching fingerprint shows that the manifest describes this build.
        assertEquals(Build.FINGERPRINT, manifest.getJSONObject("software").getString("fingerprint"));
        return zip;
    }

    @Test
    public void exportWritesAReadableZipInTheAppAndThroughTheService() throws Exception {
        // The first export runs in the app without a service and the second through the connected
        // service. Each ZipFile is closed by the caller.
        export(support(-1, false)).close();
        Phone phone = support(2000, true);
        export(phone).close();
        // History must record a "system_bundle" event for the export.
        assertTrue(SupportLog.export(phone.app).toString().contains("\"system_bundle\""));
    }

    @Test
    public void privacyDialogAndClearHistory() throws Exception {
        Phone phone = support(-1, false);
        phone.tap("Report details and advanced options");
        phone.tap("What's in the report?");
        dialog("Report privacy").dismiss();

        // Refused while another operation holds the lock: no dialog opens.
        assertTrue(MainActivity.beginOperation());
        phone.tap("Clear recent history");
        // The latest dialog is still the dismissed privacy dialog, so isShowing being false shows
        // that no new dialog opened.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        MainActivity.endOperation();

        phone.tap("Clear recent history");
        dialog("Clear VFont history?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        phone.settle();
        assertNotNull(phone.find("History cleared. Check device to create a new report."));
        // Clearing removes both the report cache and the history file, and with no report left
        // Save and Review are disabled.
        assertFalse(cache(phone).exists());
        assertFalse(new File(phone.app.getFilesDir(), "support-history.json").exists());
        assertFalse(phone.find("Save support report").isEnabled());
        assertFalse(phone.find("Review report").isEnabled());
    }

    @Test
    public void connectShizukuClosesSupportAndShowsTheConnection() throws Exception {
        // Uid 2000 without connecting leaves Connect Shizuku on the screen.
        Phone phone = support(2000, false);
        phone.tap("Connect Shizuku");
        assertTrue(phone.top() instanceof ToolboxActivity);
        assertNotNull(MainActivity.iconsService());
        assertNotNull(phone.find("Shizuku is connected"));
    }

    /** True when the screen shows the cached report (model "Cached") rather than a new scan's. */
    private static boolean reused(JSONObject cached, int shizukuUid, boolean connect) throws Exception {
        // The seeded cache carries model "Cached", so a reused report shows that word instead of
        // Build.MODEL.
        Phone phone = support(shizukuUid, connect, cached);
        String summary = "\n" + Build.DISPLAY + "\n\nBasic report available. Connect Shizuku and check again for deeper evidence.";
        boolean reused = Phone.find(phone.top().getWindow().getDecorView(), "Cached" + summary) != null;
        // A screen showing neither summary fails here, rather than counting as not reused.
        assertTrue(reused || Phone.find(phone.top().getWindow().getDecorView(), Build.MODEL + summary) != null);
        return reused;
    }

    @Test
    public void cachedReportIsReusedOnlyForThisVersionBuildAndShellState() throws Exception {
        // A real report from the screen is the base for every variant below, so only the changed
        // field decides reuse.
        Phone phone = support(-1, false);
        JSONObject cached = new JSONObject(text(cache(phone)));
        cached.getJSONObject("app").getJSONObject("software").put("model", "Cached");
        assertTrue(reused(cached, -1, false));
        // A different app_version_code alone stops reuse.
        assertFalse(reused(new JSONObject(cached.toString()).put("app_version_code", 100), -1, false));
        JSONObject otherBuild = new JSONObject(cached.toString());
        // A different build fingerprint stops reuse.
        otherBuild.getJSONObject("app").getJSONObject("software").put("fingerprint", "other/build");
        assertFalse(reused(otherBuild, -1, false));
        JSONObject noSoftware = new JSONObject(cached.toString());
        // A report with no software block is not reused.
        noSoftware.getJSONObject("app").remove("software");
        assertFalse(reused(noSoftware, -1, false));
        // A file one byte over the 393216-byte limit is skipped unparsed.
        JSONObject big = new JSONObject(cached.toString()).put("pad", "");
        // With an empty pad the report is L bytes, so adding 393217 - L one-byte x characters
        // makes it exactly 393217 bytes.
        big.put("pad", "x".repeat(393217 - big.toString().getBytes(StandardCharsets.UTF_8).length));
        assertFalse(reused(big, -1, false));
        // With a service connected, only a report whose shell checks ran is kept.
        assertFalse(reused(cached, 2000, true));
        // Once connected, a cache whose shell status is "ok" is reused, while the plain cached
        // report above is not.
        assertTrue(reused(new JSONObject(cached.toString()).put("shell", new JSONObject().put("status", "ok")), 2000, true));
    }

    @Test
    public void codeMapsMessagesToCategoriesInOrder() {
        assertEquals("app_crash", SupportLog.code("Crash"));
        // Rules are tried in order, so "Refresh cancelled" gives cancelled, while "refresh timed
        // out" gives refresh_failed rather than timeout.
        assertEquals("cancelled", SupportLog.code("Refresh cancelled"));
        assertEquals("transport_review_required", SupportLog.code("The system service has changed"));
        assertEquals("unsupported_layout", SupportLog.code("Unknown native font layout"));
        assertEquals("probe_required", SupportLog.code("Test native access before applying"));
        assertEquals("refresh_failed", SupportLog.code("refresh timed out"));
        assertEquals("connection", SupportLog.code("DeadObjectException"));
        assertEquals("permission_denied", SupportLog.code("SecurityException"));
        assertEquals("timeout", SupportLog.code("TimeoutException"));
        assertEquals("input_changed", SupportLog.code("File changed after preview"));
        assertEquals("verification", SupportLog.code("Checksum did not match"));
        assertEquals("unavailable", SupportLog.code("Feature not supported"));
        // A null message falls through every rule to the fallback.
        assertEquals("operation_failed", SupportLog.code(null));
    }

    @Test
    public void historyKeepsRecentEventsAndExportsOnlySanitizedFields() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        // The first three events are eight days old, of an unknown operation, and carrying unsafe
        // code, failure_type and stage values.
        JSONArray events = new JSONArray()
                .put(new JSONObject().put("time_ms", now - 8L * 24 * 60 * 60 * 1000).put("operation", "app").put("event", "ok"))
                .put(new JSONObject().put("time_ms", now).put("operation", "unknown").put("event", "ok"))
                .put(new JSONObject().put("time_ms", now).put("operation", "font_apply").put("event", "failed")
                        .put("code", "/sdcard/private.ttf").put("failure_type", "Bad name!").put("stage", "elsewhere"));
        // 205 more make 208 events, so reading the newest 200 drops the oldest eight, the first
        // three among them.
        for (int i = 0; i < 205; i++)
            events.put(new JSONObject().put("time_ms", now).put("operation", "icons_apply").put("event", "start"));
        // The history file is written directly, bypassing SupportLog, so its reading rules are
        // what is tested.
        IconSystemTask.writeJson(new File(context.getFilesDir(), "support-history.json"), new JSONObject().put("events", events));
        // Only the newest 200 are read, so the old, unknown and unsafe events above are gone.
        assertEquals(200, SupportLog.export(context).length());
        // Empties history so the next case starts from the three events alone.
        SupportLog.clear(context);

        IconSystemTask.writeJson(new File(context.getFilesDir(), "support-history.json"),
                new JSONObject().put("events", new JSONArray().put(events.get(0)).put(events.get(1)).put(events.get(2))));
        JSONArray rows = SupportLog.export(context);
        assertEquals(1, rows.length());
        // The old and unknown events are dropped, and the unsafe fields are removed. age_seconds
        // is 0 because time_ms was set to now moments earlier.
        assertEquals("{\"operation\":\"font_apply\",\"event\":\"failed\",\"age_seconds\":0}", rows.getJSONObject(0).toString());

        // begin adds a row at index 1 and returns its id; failure adds the row at index 2.
        String crash = SupportLog.begin(context, "app");
        SupportLog.failure(context, crash, new IllegalStateException("secret text"), "verify", 5);
        JSONObject row = SupportLog.export(context).getJSONObject(2);
        assertEquals("app_crash", row.getString("code"));
        assertEquals("IllegalStateException", row.getString("failure_type"));
        assertEquals("verify", row.getString("stage"));
        // app_frames lists stack frames as class#method, starting with this test method.
        assertTrue(row.getJSONArray("app_frames").getString(0).startsWith("dev.quadavik.SupportTest#historyKeeps"));
        // The exception's message never reaches the exported row; only its type name does.
        assertFalse(row.toString().contains("secret"));
        // A finished id is no longer pending, so finishing it again records nothing.
        SupportLog.finish(context, crash, true, "", "complete", 1);
        // Still three rows, so the second finish added nothing.
        assertEquals(3, SupportLog.export(context).length());
    }

    @Test
    public void reportStaysWithinItsSizeLimit() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JSONObject exact = new JSONObject().put("a", "");
        // With an empty value encode gives L bytes, so padding by MAX_REPORT - L characters makes
        // exactly MAX_REPORT, and one more character throws.
        exact.put("a", "x".repeat(SupportDiagnostics.MAX_REPORT - SupportDiagnostics.encode(exact).length));
        assertEquals(SupportDiagnostics.MAX_REPORT, SupportDiagnostics.encode(exact).length);
        exact.put("a", exact.getString("a") + "x");
        assertThrows(IllegalStateException.class, () -> SupportDiagnostics.encode(exact));

        // The oldest events are dropped until the report fits; a report too large without them fails.
        SupportLog.clear(context);
        String newest = null;
        // Twenty events are written; newest keeps the id of the last one.
        for (int i = 0; i < 20; i++) newest = SupportLog.begin(context, "diagnostics");
        JSONObject app = new JSONObject().put("pad", "");
        int full = SupportDiagnostics.encode(SupportDiagnostics.report(context, app, null, new JSONObject())).length;
        // The padding puts the report 100 bytes over the limit with all events, so some events
        // must be dropped.
        app.put("pad", "x".repeat(SupportDiagnostics.MAX_REPORT - full + 100));
        JSONObject trimmed = SupportDiagnostics.report(context, app, null, new JSONObject());
        JSONArray kept = trimmed.getJSONArray("recent_events");
        assertTrue(kept.length() > 0 && kept.length() < 20);
        // The last kept event is the newest, so events are dropped from the oldest end.
        assertEquals(newest, kept.getJSONObject(kept.length() - 1).getString("id"));
        // The padding alone exceeds the limit, so dropping every event still cannot fit and report
        // throws.
        app.put("pad", "x".repeat(SupportDiagnostics.MAX_REPORT));
        assertThrows(IllegalStateException.class, () -> SupportDiagnostics.report(context, app, null, new JSONObject()));
    }
}
