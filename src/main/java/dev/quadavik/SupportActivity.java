/*
 * Shows a device-support screen that collects a diagnostic JSON report, caches it in app storage,
 * and lets the user review it, save it through the system document picker, or export a ZIP of
 * system components. On creation it builds the view tree in code and reloads a cached report when
 * it matches this app version and build fingerprint. It then either shows that report's summary or
 * starts a fresh scan. Scans and saves run on one background thread, guarded by the busy flag and
 * by MainActivity's shared operation lock. Results return to the UI thread, which checks that the
 * activity still exists before touching views.
 */
package dev.quadavik;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import rikka.shizuku.Shizuku;

public final class SupportActivity extends Activity {
    /**
     * Request code for the JSON report picker; onActivityResult uses it, together with
     * SAVE_SYSTEM, to choose which file to write and to ignore unrelated results.
     */
    private static final int SAVE_REPORT = 51;

    private static final int SAVE_SYSTEM = 52;

    /**
     * A single thread, so a scan and a save in this activity never run at once; shutdown in
     * onDestroy still lets an already queued task finish.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * Holds every button made by button(), so state() can enable or disable them all together.
     */
    private final List<Button> controls = new ArrayList<>();

    /**
     * Palette loaded in onCreate; colors are stored as longs and read back through color().
     */
    private JSONObject colors;

    /**
     * Latest report, from the cache or a finished scan; null until one exists or after history is
     * cleared, and save and review stay disabled while it is null.
     */
    private JSONObject report;

    /**
     * True while a scan or save runs; back navigation, closing and several actions check it, so
     * the activity stays open until the worker's result returns.
     */
    private boolean busy;

    private TextView summary;

    private TextView notice;

    private Button save;

    private Button review;

    /**
     * Converts density-independent pixels to pixels, rounded to the nearest pixel; at density
     * 2.75, dp(12) is 33 and dp(52) is 143.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private int color(String key) {
        // The cast keeps the low 32 bits, turning a stored non-negative ARGB long back into the
        // int Android expects; a missing key gives 0, which is fully transparent.
        return (int) colors.optLong(key);
    }

    private TextView text(String value, int size) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color("text"));
        return view;
    }

    /**
     * Adds the view at full width with a 12 dp gap above it, so every row gets the same spacing.
     */
    private void add(LinearLayout root, View view) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.topMargin = dp(12);
        root.addView(view, params);
    }

    /**
     * Builds a styled button, registers it in controls so state() can toggle it, and appends it to
     * root; the click runs the action directly, and actions do their own busy checks where needed.
     */
    private Button button(LinearLayout root, String title, Runnable action) {
        Button button = new Button(this);
        button.setText(title);
        button.setAllCaps(false);
        button.setTextSize(16);
        button.setMinHeight(dp(52));
        button.setPadding(dp(16), dp(12), dp(16), dp(12));
        button.setTextColor(color("on_secondary"));
        android.graphics.drawable.GradientDrawable skin =
                new android.graphics.drawable.GradientDrawable();
        skin.setColor(color("secondary"));
        skin.setCornerRadius(dp(26));
        button.setBackground(skin);
        ToolUi.buttonStyle(button, colors, false);
        button.setOnClickListener(view -> action.run());
        ToolUi.bind(button, this, "support");
        ToolUi.press(button);
        controls.add(button);
        add(root, button);
        return button;
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Logging is initialized before any step that may record events.
        SupportLog.initialize(this);
        colors = MainActivity.palette(this);
        try {
            // Masking with 0xffffffffL stores the ARGB value as a non-negative long; an opaque
            // color such as 0xFF121212 is negative as an int but is kept here as 4279374354, and
            // color() casts it back to the same bits.
            colors.put("background", ToolUi.background(colors) & 0xffffffffL);
        } catch (Exception failure) {
            throw new AssertionError(failure);
        }
        MainActivity.styleSystemBars(getWindow(), colors);
        ScrollView scrollView = new ScrollView(this);
        scrollView.setFillViewport(true);
        scrollView.setBackgroundColor(color("background"));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(root);
        // Temporary inset padding for root; it is replaced further down once root sits inside
        // rail.
        root.setOnApplyWindowInsetsListener((view, applied) -> {
            Insets bars = applied.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            root.setPadding(dp(24) + bars.left, dp(12) + bars.top, dp(24) + bars.right, dp(24) + bars.bottom);
            return applied;
        });

        TextView title = text("Device support", 28);
        title.setTypeface(null, Typeface.BOLD);
        add(root, title);
        add(root, text("Check your phone and save a report for help.", 15));
        summary = text("Basic checks work without Shizuku. Connect it for deeper read-only checks.", 16);
        add(root, summary);
        button(root, "Check device", this::scan);
        // Shown only when no service is connected; it hands connecting over to MainActivity and
        // closes this screen, unless work is running.
        if (MainActivity.iconsService() == null) {
            button(root, "Connect Shizuku", () -> {
                if (!busy) {
                    MainActivity.connectForSupport();
                    finish();
                }
            });
        }
        // review and save are kept in fields because state() enables them only when a report
        // exists.
        review = button(root, "Review report", this::review);
        save = button(root, "Save support report", () -> choose(SAVE_REPORT));
        // Restyles save as the primary action after button() gave it the normal style.
        ToolUi.buttonStyle(save, colors, true);
        // Advanced options start hidden; the toggle button below flips them between GONE and
        // VISIBLE.
        LinearLayout advanced = new LinearLayout(this);
        advanced.setOrientation(LinearLayout.VERTICAL);
        advanced.setVisibility(android.view.View.GONE);
        button(root, "Report details and advanced options", () -> advanced.setVisibility(
                advanced.getVisibility() == android.view.View.VISIBLE ? android.view.View.GONE : android.view.View.VISIBLE
        ));
        button(advanced, "What's in the report?", () -> ToolUi.dialog(this).setTitle("Report privacy")
                .setMessage(
                        "Software/build information, fixed component versions and hashes, check results and up to 200 " +
                                "sanitized VFont events. No serial, IMEI, accounts, app list, filenames or input contents. " +
                                "Nothing is uploaded automatically."
                ).setPositiveButton("Done", null).show());
        // Export asks for confirmation first, then opens the ZIP picker with SAVE_SYSTEM.
        button(advanced, "Export system files (optional)", () -> {
            if (!busy) {
                ToolUi.dialog(this).setTitle("Export stock system files?")
                        .setMessage(
                                "This separate ZIP contains only fixed Android/Vivo code components and an inventory. " +
                                        "It can contain up to 512 MiB before compression. Unreadable or oversized files are " +
                                        "listed as skipped.\n\nNo app data, custom fonts, custom icons or personal files are " +
                                        "included. Uses Shizuku when connected.\n\nThe archive can contain proprietary " +
                                        "vendor code. Keep it local and do not post it on GitHub. Exporting a copy does " +
                                        "not grant redistribution rights."
                        ).setPositiveButton("Choose ZIP location", (dialog, which) -> choose(SAVE_SYSTEM))
                        .setNegativeButton("Cancel", null).show();
            }
        });
        button(advanced, "Clear recent history", () -> {
            // Clearing is refused while this screen or any other MainActivity operation is
            // working, so the log and cache are not deleted under a running task.
            if (!busy && !MainActivity.operationActive()) {
                ToolUi.dialog(this).setTitle("Clear VFont history?")
                        .setMessage(
                                "Removes VFont's local diagnostic events and cached report. Your selections and " +
                                        "appearance stay as they are."
                        ).setPositiveButton("Clear", (dialog, which) -> {
                            try {
                                SupportLog.clear(this);
                                // The cached report is deleted as well, so the next launch scans
                                // again instead of reloading it.
                                Files.deleteIfExists(cache().toPath());
                                report = null;
                                // With report null, state(false) disables review and save again.
                                state(false);
                                summary.setText("History cleared. Check device to create a new report.");
                                notice.setText("");
                            } catch (Exception ignored) {
                                notice.setText("Could not clear history.");
                            }
                        }).setNegativeButton("Cancel", null).show();
            }
        });
        add(root, advanced);
        notice = text("", 14);
        notice.setTextColor(color("muted"));
        add(root, notice);
        // rail stacks the scrolling content above the navigation bar; the scroll view gets height
        // 0 with weight 1, so it fills whatever height the navigation leaves.
        LinearLayout rail = new LinearLayout(this);
        rail.setOrientation(LinearLayout.VERTICAL);
        rail.setBackgroundColor(color("background"));
        rail.addView(scrollView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1
        ));
        rail.addView(ToolUi.navigation(this, colors, "Device support", () -> {
            if (!busy) {
                finish();
            }
        }, "support"));
        // rail pads itself by the system-bar and cutout insets, keeping both the content and the
        // navigation clear of them.
        rail.setOnApplyWindowInsetsListener((view, applied) -> {
            Insets bars = applied.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            rail.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return applied;
        });
        // root's inset listener is dropped because rail now applies the insets; root keeps only
        // fixed padding, so the insets are not added twice.
        root.setOnApplyWindowInsetsListener(null);
        root.setPadding(dp(20), dp(16), dp(20), dp(12));
        setContentView(rail);
        // On Android 13 and later, back also goes through the dispatcher, and like onBackPressed
        // it is ignored while busy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    () -> {
                        if (!busy) {
                            finish();
                        }
                    }
            );
        }
        // load() runs before state(false) so save and review start enabled when a valid cached
        // report exists.
        load();
        state(false);
        // A cached report is rescanned only when a connected service can fill in untested shell checks.
        boolean reusable = report != null && (MainActivity.iconsService() == null ||
                !"not_tested".equals(
                        (report.optJSONObject("shell") == null ? "not_tested" :
                                report.optJSONObject("shell").optString("status"))
                ));
        // For example, a cached report whose shell status is not_tested, or which has no shell
        // object, is reused while no service is connected but rescanned once one is; with any
        // other status it is reused either way.
        if (report == null || !reusable) {
            scan();
        } else {
            showSummary();
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while a scan or save runs, keeping the activity alive until the worker
        // finishes.
        if (!busy) {
            super.onBackPressed();
        }
    }

    /**
     * The single cache location in app-private storage; scan() writes it and clearing history
     * deletes it.
     */
    private File cache() {
        return new File(getFilesDir(), "support-report.json");
    }

    private void load() {
        try (java.io.FileInputStream input = new java.io.FileInputStream(cache())) {
            // Reads at most one byte past the 393216-byte limit, so a longer file shows up as
            // 393217 bytes and is skipped without parsing.
            byte[] bytes =
                    SupportDiagnostics.readBounded(input, SupportDiagnostics.MAX_REPORT + 1);
            if (bytes.length <= SupportDiagnostics.MAX_REPORT) {
                JSONObject parsed = new JSONObject(new String(
                        bytes,
                        java.nio.charset.StandardCharsets.UTF_8
                ));
                // getJSONObject throws when app or software is missing, so such a cache is dropped
                // by the catch below.
                JSONObject parsedApp = parsed.getJSONObject("app");
                JSONObject parsedSoftware = parsedApp.getJSONObject("software");
                // The cache is reused only when written by this app version and version code on
                // the same build fingerprint; after an app upgrade or firmware change it is
                // ignored and a new scan runs.
                if (BuildConfig.VERSION_NAME.equals(parsed.optString("app_version")) &&
                        BuildConfig.VERSION_CODE == parsed.optInt("app_version_code") &&
                        Build.FINGERPRINT.equals(parsedSoftware.optString("fingerprint"))) {
                    report = parsed;
                }
            }
        } catch (Exception ignored) {
            // Ignore missing, corrupt or oversized diagnostic caches.
        }
    }

    /**
     * The one place that switches between idle and running; save and review also need a report to
     * be enabled.
     */
    private void state(boolean running) {
        busy = running;
        for (Button button : controls) {
            button.setEnabled(!running);
        }
        // Must follow the loop, which has just enabled save and review without regard to the
        // report.
        save.setEnabled(!running && report != null);
        review.setEnabled(!running && report != null);
    }

    /**
     * Describes Shizuku's state as JSON for the report; it never throws, and values that cannot be
     * read are left out.
     */
    static JSONObject connection() {
        JSONObject value = new JSONObject();
        try {
            boolean running = Shizuku.pingBinder();
            value.put("running", running).put("service_connected", MainActivity.iconsService() != null);
            if (running) {
                try {
                    int uid = Shizuku.getUid();
                    // uid_supported is true only for UID 2000; any other UID, such as 0, is
                    // recorded as unsupported, and showSummary then asks for a restart.
                    value.put("uid", uid)
                            .put("uid_supported", uid == 2000)
                            .put("version", Shizuku.getVersion());
                } catch (Exception ignored) {
                    // UID and version are left out when they cannot be read.
                }
            }
            // authorized is false whenever the binder is not running, without asking for the
            // permission.
            value.put("authorized", running && Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED);
        } catch (Exception ignored) {
            // status is added only when an earlier call threw; keys already written stay in the
            // object.
            try {
                value.put("status", "inaccessible");
            } catch (Exception ignoredJson) {
                // The status is simply left out.
            }
        }
        return value;
    }

    /**
     * Starts a background scan; beginOperation must succeed first, and the finally block always
     * calls endOperation afterwards.
     */
    private void scan() {
        if (busy || !MainActivity.beginOperation()) {
            return;
        }
        state(true);
        notice.setText(
                "Checking device. System files are read for identification; no native apply or backup restore is run."
        );
        worker.execute(() -> {
            // A log session wraps the collection so its duration and outcome are recorded.
            String session = SupportLog.begin(this, "diagnostics");
            long started = SystemClock.uptimeMillis();
            try {
                JSONObject app = SupportDiagnostics.collect(this);
                IFontService icons = MainActivity.iconsService();
                JSONObject shell = null;
                if (icons != null) {
                    try {
                        // Shell checks run only through a connected service; a SecurityException
                        // becomes status unauthorized, any other failure becomes
                        // connection_failed, and the scan still completes. With no service, shell
                        // stays null.
                        shell = new JSONObject(icons.diagnostics());
                    } catch (SecurityException ignored) {
                        shell = new JSONObject().put("status", "unauthorized");
                    } catch (Exception ignored) {
                        shell = new JSONObject().put("status", "connection_failed");
                    }
                }
                // The session is closed as successful before the report is assembled and cached.
                SupportLog.finish(this, session, true, "", "complete", SystemClock.uptimeMillis() - started);
                JSONObject finished = SupportDiagnostics.report(this, app, shell, connection());
                // The cache is written before the UI sees the result, so a failure here reaches
                // the catch and the earlier report stays shown.
                IconSystemTask.writeJson(cache(), finished);
                runOnUiThread(() -> {
                    // The activity may have been destroyed while the worker ran, so views are
                    // touched only if it still exists.
                    if (!isDestroyed()) {
                        report = finished;
                        showSummary();
                        notice.setText("Report ready. Review it before saving. Check again after a firmware update.");
                    }
                });
            } catch (Exception failure) {
                // Only the exception's class name is logged, not its message.
                SupportLog.finish(this, session, false, failure.getClass().getSimpleName(), "",
                        SystemClock.uptimeMillis() - started);
                runOnUiThread(() -> {
                    if (!isDestroyed()) {
                        notice.setText("Could not complete the scan. The previous report is kept.");
                    }
                });
            } finally {
                // Runs after success or failure; endOperation is called even if the activity is
                // gone, so the shared operation lock is always released.
                runOnUiThread(() -> {
                    MainActivity.endOperation();
                    if (!isDestroyed()) {
                        state(false);
                    }
                });
            }
        });
    }

    /**
     * Builds the summary from model, build and one status line; a missing app, software or shell
     * object makes getJSONObject throw, and the generic message is shown instead.
     */
    private void showSummary() {
        try {
            JSONObject software = report.getJSONObject("app").getJSONObject("software");
            JSONObject shell = report.getJSONObject("shell");
            JSONObject shizuku = report.optJSONObject("shizuku");
            // The shell's native_transport wins; without it the app's value is used, and without
            // either the value is not_tested, which falls to the last branch.
            String transport = shell.optString("native_transport",
                    report.getJSONObject("app").optString("native_transport", "not_tested"));
            String state;
            // The root-UID message takes priority over transport; uid_supported defaults to true,
            // so it appears only when the flag is present and false, for example running true, uid
            // 0, uid_supported false.
            if (shizuku != null && shizuku.optBoolean("running") && shizuku.has("uid") &&
                    !shizuku.optBoolean("uid_supported", true)) {
                state = "Shizuku is running as UID " + shizuku.optInt("uid") +
                        " (root). Restart Shizuku with ADB or Wireless Debugging (UID 2000) to run shell checks.";
            } else if (transport.equals("reviewed")) {
                state = "The tested native transport profile was found. Normal font/icon checks still apply.";
            } else if (transport.equals("experimental")) {
                state = "Native customization is available for testing on this software. " +
                        "Your tools show any check that is still needed.";
            } else if (transport.equals("unavailable")) {
                state = "A required native transport feature is unavailable. Save this report to help investigate support.";
            } else {
                state = "Basic report available. Connect Shizuku and check again for deeper evidence.";
            }
            summary.setText(software.optString("model") + "\n" + software.optString("build") + "\n\n" + state);
        } catch (Exception ignored) {
            summary.setText("Report collected. Review the check results for details.");
        }
    }

    /**
     * Shows the encoded report as selectable monospace text, the same bytes that a report save
     * writes.
     */
    private void review() {
        if (report == null || busy) {
            return;
        }
        try {
            // Encoding may throw; the catch turns that into a notice instead of a crash.
            TextView view = text(new String(
                    SupportDiagnostics.encode(report),
                    java.nio.charset.StandardCharsets.UTF_8
            ), 12);
            view.setTypeface(Typeface.MONOSPACE);
            view.setTextIsSelectable(true);
            view.setPadding(dp(16), dp(16), dp(16), dp(16));
            ScrollView scroll = new ScrollView(this);
            scroll.addView(view);
            ToolUi.dialog(this).setTitle("Report contents")
                    .setView(scroll).setPositiveButton("Close", null).show();
        } catch (Exception ignored) {
            notice.setText("Could not display this report.");
        }
    }

    /**
     * Opens the system save dialog for the given request code; the chosen location arrives in
     * onActivityResult.
     */
    private void choose(int code) {
        // && binds tighter than ||, so the missing-report check applies only to SAVE_REPORT; a
        // system export needs no report.
        if (busy || MainActivity.operationActive() || code == SAVE_REPORT && report == null) {
            return;
        }
        try {
            // ACTION_CREATE_DOCUMENT lets the user pick the file; the MIME type and suggested name
            // depend on the request code.
            startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType(code == SAVE_REPORT ? "application/json" : "application/zip")
                    .putExtra(Intent.EXTRA_TITLE, code == SAVE_REPORT ?
                            "VFont-support.json" : "VFont-system-components.zip"), code);
        } catch (ActivityNotFoundException ignored) {
            notice.setText("No file manager is available to choose a save location.");
        }
    }

    @Override
    protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // Cancelled pickers, missing URIs, foreign request codes and overlapping work all return
        // before any state changes; beginOperation is checked last, so the lock is taken only when
        // the save will run.
        if (result != Activity.RESULT_OK || data == null || data.getData() == null ||
                (code != SAVE_REPORT && code != SAVE_SYSTEM) ||
                busy || !MainActivity.beginOperation()) {
            return;
        }
        state(true);
        notice.setText(code == SAVE_REPORT ? "Saving report..." :
                "Exporting readable stock components. Keep VFont open...");
        worker.execute(() -> {
            // Only system exports open a log session; report saves leave session null, which the
            // catch checks.
            String session = code == SAVE_SYSTEM ? SupportLog.begin(this, "system_bundle") : null;
            long started = SystemClock.uptimeMillis();
            try {
                String message;
                if (code == SAVE_REPORT) {
                    // Encoded on the worker from the report field, which choose() required to be
                    // non-null before opening the picker.
                    byte[] bytes = SupportDiagnostics.encode(report);
                    // Mode "wt" truncates an existing document so a shorter file keeps no old
                    // trailing bytes; a null stream is treated as a failure.
                    try (OutputStream output = getContentResolver().openOutputStream(data.getData(), "wt")) {
                        if (output == null) {
                            throw new IOException();
                        }
                        output.write(bytes);
                    }
                    message = "Support report saved. Nothing was uploaded.";
                } else {
                    IFontService icons = MainActivity.iconsService();
                    JSONObject exported = null;
                    // With a connected service, the file descriptor is handed over and the service
                    // writes the ZIP; otherwise the bundle is built in this process through a
                    // stream.
                    if (icons != null) {
                        try (ParcelFileDescriptor output = getContentResolver().openFileDescriptor(data.getData(), "wt")) {
                            if (output == null) {
                                throw new IOException();
                            }
                            exported = new JSONObject(icons.exportSystemComponents(output));
                        }
                    } else {
                        try (OutputStream output = getContentResolver().openOutputStream(data.getData(), "wt")) {
                            if (output == null) {
                                throw new IOException();
                            }
                            exported = SupportDiagnostics.bundle(this, output);
                        }
                    }
                    // The export counts as failed unless its result has ok true; the IOException
                    // leads to the failure notice.
                    if (!exported.optBoolean("ok")) {
                        throw new IOException();
                    }
                    message = "System bundle saved: " + exported.optInt("files") +
                            " files. Its manifest lists included and skipped components. Nothing was uploaded.";
                    // Successful exports log the whole result object; failures are logged by the
                    // catch below.
                    SupportLog.result(this, session, exported, SystemClock.uptimeMillis() - started);
                }
                // Copied into a final variable for the UI lambda.
                String completed = message;
                runOnUiThread(() -> {
                    if (!isDestroyed()) {
                        notice.setText(completed);
                    }
                });
            } catch (Exception failure) {
                if (session != null) {
                    SupportLog.finish(this, session, false, failure.getClass().getSimpleName(), "",
                            SystemClock.uptimeMillis() - started);
                }
                runOnUiThread(() -> {
                    if (!isDestroyed()) {
                        // The export failure message asks to discard the ZIP, since the chosen
                        // document may already hold partial output.
                        notice.setText(code == SAVE_SYSTEM ?
                                "System bundle failed. Discard the incomplete ZIP and try another destination." :
                                "Could not save the report. Try another destination.");
                    }
                });
            } finally {
                // As in scan, the lock is released even if the activity was destroyed in the
                // meantime.
                runOnUiThread(() -> {
                    MainActivity.endOperation();
                    if (!isDestroyed()) {
                        state(false);
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        // shutdown does not cancel a running scan or save; that task's UI callbacks check
        // isDestroyed and still release the operation.
        ToolUi.closeHelp(this);
        worker.shutdown();
        super.onDestroy();
    }
}
