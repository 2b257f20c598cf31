/*
 * Imports a theme archive, shows its details and previews, and applies or restores it either whole
 * or by checked components, depending on the "components_only" intent extra. Slow work runs on one
 * single-thread worker, and results return through runOnUiThread, which sets the shared fields and
 * rebuilds the screen with showTheme followed by setBusy. The busy flag gates every action, and
 * MainActivity.beginOperation/endOperation bracket each job that uses the icons service. While
 * resumed, a main-looper poll reloads the state whenever the service object changes. Configuration
 * changes recreate the activity, but a change that arrives while busy waits until the running work
 * finishes.
 */
package dev.quadavik;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ThemesActivity extends Activity {
    /**
     * Request code for the document picker, matched again in onActivityResult.
     */
    private static final int PICK = 51;

    /**
     * Palette with colors stored as long values; read them only through color().
     */
    private JSONObject colors;
    /**
     * Currently imported theme, or null when none exists, in which case the primary button opens
     * the picker instead of applying.
     */
    private JSONObject theme;
    /**
     * Result of the "check" job. It stays null until a check has run, and also when no service is
     * connected. After a check throws it becomes an empty object, so every optBoolean on it reads
     * false.
     */
    private JSONObject fullState;
    /**
     * Service object seen by the last load(), compared by identity in connectionCheck.
     */
    private IFontService observedService;
    private boolean busy;
    private boolean componentsOnly;
    /**
     * Set when a configuration change arrives while busy. The code that ends the busy state then
     * calls recreate().
     */
    private boolean themeChanged;
    private AlertDialog activeDialog;
    private LinearLayout root;
    private LinearLayout content;
    private TextView status;
    private TextView recoveryStatus;
    private Button applyButton;
    private Button restoreButton;
    private SquigglyProgress progress;
    /**
     * Part keys the imported archive can supply; filled only in components mode.
     */
    private JSONArray availableParts = new JSONArray();
    /**
     * Synchronized because the worker thread also clears and refills these sets during load and
     * import. sourceParts mirrors availableParts. selectedParts keeps the user's checks in
     * insertion order and survives recreation through the saved state.
     */
    private final java.util.Set<String> sourceParts = java.util.Collections.synchronizedSet(new java.util.LinkedHashSet<>());
    private final java.util.Set<String> selectedParts = java.util.Collections.synchronizedSet(new java.util.LinkedHashSet<>());
    /**
     * Maps a part key to its checkbox so that mutually exclusive parts can uncheck each other;
     * cleared on every rebuild.
     */
    private final java.util.Map<String, CheckBox> partChecks = new java.util.LinkedHashMap<>();
    /**
     * Views that setBusy enables and disables together. showTheme resets the list to the two
     * bottom buttons plus whatever it creates.
     */
    private final java.util.List<View> controls = new java.util.ArrayList<>();
    /**
     * A single thread, so loads, imports and jobs run one at a time in submission order. After
     * onDestroy shuts it down, submit runs the rejected fallback instead.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final android.os.Handler connectionHandler =
            new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Reposts itself every 750 ms. It reloads only when idle, when no global operation is running
     * and when the service object differs from the one load() recorded. For example, a service
     * going from null to connected triggers one load, and load then records the new object, so the
     * next tick does nothing.
     */
    private final Runnable connectionCheck = new Runnable() {
        @Override public void run() {
            if (!busy && !MainActivity.operationActive()
                    && observedService != MainActivity.iconsService())
                load();
            connectionHandler.postDelayed(this, 750);
        }
    };

    /**
     * Converts dp to pixels; for example 16 at density 2.75 gives 44.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * A missing key reads as 0, which is transparent. The int cast keeps the low 32 bits, so an
     * ARGB value stored as an unsigned long such as 0xff112233 becomes the matching negative int.
     */
    private int color(String key) {
        return (int)colors.optLong(key);
    }

    private GradientDrawable shape(String key, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color(key));
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private TextView text(String value, int size) {
        TextView textView = new TextView(this);
        textView.setText(value);
        textView.setTextSize(size);
        textView.setTextColor(color("text"));
        return textView;
    }

    /**
     * Adds the view at full width and wrap height, with the given top margin in dp.
     */
    private void add(LinearLayout parent, View view, int topDp) {
        LinearLayout.LayoutParams params =
            new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.topMargin = dp(topDp);
        parent.addView(view, params);
    }

    /**
     * Builds a styled button whose click runs action. The ripple uses the primary color with its
     * alpha forced to 0x20; for example 0xff3366cc becomes 0x203366cc. The button is registered in
     * controls so that setBusy toggles it.
     */
    private Button button(String label, boolean primary, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(15);
        button.setTypeface(null, android.graphics.Typeface.BOLD);
        button.setMinHeight(dp(52));
        button.setPadding(dp(16), dp(12), dp(16), dp(12));
        button.setStateListAnimator(null);
        button.setTextColor(color(primary ? "on_primary" : "on_secondary"));
        button.setBackground(new android.graphics.drawable.RippleDrawable(
            android.content.res.ColorStateList.valueOf(
                (color("primary") & 0x00ffffff) | 0x20000000),
            shape(primary ? "primary" : "secondary", 26), null));
        ToolUi.buttonStyle(button, colors, primary);
        button.setOnClickListener(view -> action.run());
        ToolUi.bind(button, this, componentsOnly ? "components" : "themes");
        ToolUi.press(button);
        controls.add(button);
        return button;
    }

    /**
     * Reads the mode before anything is built, because the labels, texts and binding keys of every
     * button depend on it.
     */
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        componentsOnly = getIntent().getBooleanExtra("components_only", false);
        // Restores the checked parts from a recreated instance. A missing list is treated as
        // empty.
        if (saved != null)
            selectedParts.addAll(saved.getStringArrayList("parts") == null
                    ? java.util.List.of() : saved.getStringArrayList("parts"));
        colors = MainActivity.palette(this);
        // Stores the computed background back as an unsigned long so that color("background")
        // reads it like the other entries. JSONObject.put declares a checked JSONException, which
        // is rethrown as an error.
        try { colors.put("background", ToolUi.background(colors) & 0xffffffffL); }
        catch (Exception exception) { throw new AssertionError(exception); }
        MainActivity.styleSystemBars(getWindow(), colors);
        root = column();
        root.setBackgroundColor(color("background"));
        // Adds the system bar and cutout insets to the base padding on each side. The
        // requestApplyInsets call after setContentView makes this run at least once.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            android.graphics.Insets bars = insets.getInsets(
                    android.view.WindowInsets.Type.systemBars()
                    | android.view.WindowInsets.Type.displayCutout());
            root.setPadding(dp(20) + bars.left,
                    dp(8) + bars.top,
                    dp(20) + bars.right,
                    dp(12) + bars.bottom);
            return insets;
        });

        status = text("Loading your theme…", 14);
        status.setTextColor(color("muted"));
        add(root, status, 12);
        // A polite live region, so screen readers announce each new status message.
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        progress = new SquigglyProgress(this, color("primary"));
        root.addView(progress, new LinearLayout.LayoutParams(MATCH_PARENT, dp(20)));
        progress.setVisibility(View.GONE);

        android.widget.ScrollView scroll = new android.widget.ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        content = column();
        scroll.addView(content);
        // The weight of 1 with zero height lets the scroll area take all height left between the
        // status line and the bottom rows.
        root.addView(scroll,
            new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        recoveryStatus = text("Checking recovery backup…", 13);
        recoveryStatus.setTextColor(color("muted"));
        add(root, recoveryStatus, 8);
        LinearLayout primaryRow = new LinearLayout(this);
        // The same button picks a theme when none is loaded. Otherwise it opens the component or
        // the full-theme confirmation, depending on the mode.
        applyButton = button("Choose theme", true, () -> {
            if (theme == null) pick();
            else if (componentsOnly) confirmParts();
            else confirmFull();
        });
        applyButton.setTag("theme-primary");
        restoreButton = button(componentsOnly ? "Restore selected" : "Restore",
                false, this::confirmRestore);
        restoreButton.setContentDescription(componentsOnly
                ? "Restore selected components" : "Restore previous setup");
        restoreButton.setTag("theme-restore");
        LinearLayout.LayoutParams applyParams =
                new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        applyParams.setMarginEnd(dp(8));
        primaryRow.addView(applyButton, applyParams);
        primaryRow.addView(restoreButton, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        add(root, primaryRow, 8);
        root.addView(ToolUi.navigation(this, colors,
                componentsOnly ? "Theme components" : "Full themes",
                () -> { if (!busy) finish(); },
                componentsOnly ? "components" : "themes"));
        setContentView(root);
        root.requestApplyInsets();
        // On Android 13 and later this callback blocks back navigation while busy. Older versions
        // rely on the onBackPressed override below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    () -> { if (!busy) finish(); });
        // Loads the initial state and marks the screen busy until that load finishes.
        load();
    }

    @Override public void onBackPressed() {
        if (!busy) super.onBackPressed();
    }

    /**
     * Runs task on the worker. If the worker is already shut down, rejected runs on the calling
     * thread instead, and callers use it to clear the busy state and release the operation they
     * took.
     */
    private void submit(Runnable task, Runnable rejected) {
        try { worker.execute(task); }
        catch (RejectedExecutionException ignored) { if (rejected != null) rejected.run(); }
    }

    /**
     * Recomputes the state of the two bottom buttons and the recovery text from theme, fullState
     * and the part sets. It must run after any of these change.
     */
    private void updatePrimary() {
        if (applyButton == null) return;
        boolean hasFiles = false;
        try {
            // Apply needs the archive file on disk. Any failure here, such as a missing id, simply
            // leaves hasFiles false.
            hasFiles = theme != null
                    && ThemeImports.archive(this, theme.getString("id")).isFile();
        } catch (Exception ignored) { }
        // In components mode with 3 parts checked, the label reads "Review 3 selected".
        applyButton.setText(theme == null ? "Choose theme"
                : componentsOnly ? selectedParts.isEmpty() ? "Select components"
                : "Review " + selectedParts.size() + " selected" : "Apply full theme");
        boolean connected = MainActivity.iconsService() != null
                && fullState != null && fullState.optBoolean("ok")
                && fullState.optBoolean("can_apply");
        // With a theme loaded, Apply also needs a connected service and a check result with ok and
        // can_apply. In components mode it further needs every checked part to be in the archive.
        // Parts marked Restore only can be checked, so checking home and lockpaper with an archive
        // that holds only home disables Apply but leaves Restore usable.
        applyButton.setEnabled(!busy && (theme == null || (hasFiles && connected
                    && (!componentsOnly || (!selectedParts.isEmpty()
                            && sourceParts.containsAll(selectedParts))))));
        applyButton.setAlpha(1f);
        if (restoreButton != null) {
            // Restore is possible only when the check reports an active backup. In components mode
            // at least one part must also be checked.
            boolean canRestore = fullState != null && fullState.optBoolean("active");
            restoreButton.setEnabled(!busy && MainActivity.iconsService() != null
                    && canRestore && (!componentsOnly || !selectedParts.isEmpty()));
            String wallpaperWarning = "";
            // Missing wallpaper keys default to true, so a check result without them produces no
            // warning. The full-mode warning appears only while a theme is loaded.
            if (fullState != null && fullState.optBoolean("ok") && !componentsOnly
                    && theme != null && !fullState.optBoolean("wallpaper_can_backup", true))
                wallpaperWarning = fullState.optString("wallpaper_reason", "");
            else if (fullState != null && fullState.optBoolean("ok") && componentsOnly) {
                if (selectedParts.contains("home") && !fullState.optBoolean("home_wallpaper_static", true))
                    wallpaperWarning = "Home wallpaper must be static before changing it here.";
                else if (selectedParts.contains("lockpaper")
                        && !fullState.optBoolean("lock_wallpaper_static", true))
                    wallpaperWarning = "Lock screen wallpaper must be static before changing it here.";
            }
            // The recovery text is chosen in priority order: the busy notice, then the missing
            // check, then any wallpaper warning, then the backup state.
            recoveryStatus.setText(busy ? "Keep VFont open until this operation finishes."
                    : fullState == null ? "Connect Shizuku to check the saved backup."
                    : !wallpaperWarning.isEmpty() ? wallpaperWarning
                    : canRestore ? componentsOnly
                            ? "Restore returns only the checked parts to your saved setup."
                            : "Your previous setup is backed up."
                            : "No saved setup yet. Apply creates a backup.");
        }
    }

    /**
     * An empty message hides the status line. Every registered control is toggled, then
     * updatePrimary narrows the state of the two bottom buttons, so it must come last.
     */
    private void setBusy(boolean value, String message) {
        busy = value;
        status.setText(message);
        status.setVisibility(android.text.TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
        progress.progress(-1f); progress.setVisibility(value ? View.VISIBLE : View.GONE);
        for (View control : controls) {
            control.setEnabled(!value);
            control.setAlpha(1f);
        }
        updatePrimary();
    }

    /**
     * Called from the worker. The update is posted to the UI thread and dropped once the activity
     * is destroyed or no longer busy, so a late report cannot overwrite the final message.
     */
    private void reportProgress(String message, Float ratio) {
        runOnUiThread(() -> {
            if (isDestroyed() || !busy) return;
            status.setText(message);
            status.setVisibility(View.VISIBLE);
            progress.progress(ratio);
        });
    }

    /**
     * Records the service identity first, so the poll does not start a second load. fullState is
     * cleared, so the screen shows the unconnected text until the check returns.
     */
    private void load() {
        if (isDestroyed() || worker.isShutdown()) return;
        observedService = MainActivity.iconsService();
        fullState = null;
        setBusy(true, "Loading your theme…");
        submit(() -> {
            try {
                // On the worker it first cleans up imports, then reads the current theme. The
                // archive parts are read only in components mode.
                ThemeImports.cleanup(this);
                JSONObject currentTheme = ThemeImports.current(this);
                JSONArray currentParts = componentsOnly && currentTheme != null
                        ? ThemeParts.available(ThemeImports.archive(
                                this, currentTheme.getString("id")))
                        : new JSONArray();
                String message = "";
                // The check runs only when a service exists and the global operation can be taken.
                // Otherwise fullState stays null, and the check message stays empty.
                if (MainActivity.iconsService() != null
                        && MainActivity.beginOperation()) {
                    try {
                        fullState = FullThemeJobs.run(this, "check", null);
                        if (!fullState.optBoolean("ok")) message = fullState.optString("message");
                    } catch (Exception exception) {
                        fullState = new JSONObject();
                        message = exception.getMessage();
                    } finally { MainActivity.endOperation(); }
                }
                String messageValue = message;
                // Results are applied on the UI thread in this order: parts, then content, then
                // the busy state. A configuration change that was deferred during the load then
                // recreates the activity.
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    theme = currentTheme;
                    availableParts = currentParts;
                    refreshParts();
                    showTheme();
                    setBusy(false, messageValue);
                    if (themeChanged) recreate();
                });
            } catch (Exception exception) {
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    // On failure no theme is shown, and the exception message becomes the status.
                    theme = null;
                    showTheme();
                    setBusy(false, exception.getMessage());
                    if (themeChanged) recreate();
                });
            }
        }, () -> setBusy(false, ""));
    }

    /**
     * Rebuilds the scroll content from scratch and resets controls. Callers call setBusy
     * afterwards, so the newly created controls pick up the current busy state.
     */
    private void showTheme() {
        content.removeAllViews(); controls.clear();
        controls.add(applyButton); controls.add(restoreButton);
        partChecks.clear();
        LinearLayout titleRow = new LinearLayout(this);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = text(componentsOnly ? "Theme components" : "Full themes", 26);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        titleRow.addView(title, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        ImageButton optionsButton = ToolUi.iconButton(
                this, colors, R.drawable.vf_rounded_settings_24,
                "Theme options", this::themeOptions);
        controls.add(optionsButton);
        titleRow.addView(optionsButton, new LinearLayout.LayoutParams(dp(48), dp(48)));
        add(content, titleRow, 8);
        if (theme == null) {
            add(content, text(componentsOnly
                    ? "Import a theme to apply new components. A saved setup can be restored without an import."
                    : "Import a Vivo .itz file to preview its look and apply the full theme.", 16), 24);
            if (componentsOnly) showComponents();
            updatePrimary();
            return;
        }
        try {
            // Throws when the theme has no id. The catch at the end then shows the error in the
            // status line and skips the rest.
            theme.getString("id");
            LinearLayout card = new LinearLayout(this);
            card.setGravity(Gravity.CENTER_VERTICAL);
            card.setPadding(dp(16), dp(16), dp(16), dp(16));
            card.setBackground(shape("surface", 24));
            if (theme.optInt("previews", 0) > 0) {
                ImageView preview = previewImage(0);
                preview.setContentDescription("Open theme previews");
                preview.setOnClickListener(view -> showPreviews());
                preview.setFocusable(true);
                card.addView(preview, new LinearLayout.LayoutParams(dp(72), dp(100)));
            }
            LinearLayout details = column();
            details.setPadding(dp(16), 0, 0, 0);
            TextView name = text(theme.getString("title"), 21);
            name.setTypeface(null, android.graphics.Typeface.BOLD);
            details.addView(name);
            TextView author = text(theme.optString("author"), 13);
            author.setTextColor(color("muted"));
            details.addView(author);
            Button change = button("Change theme", false, this::pick);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            params.topMargin = dp(12); details.addView(change, params);
            card.addView(details, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            add(content, card, 16);
            if (theme.optInt("previews", 0) > 0) {
                add(content, button("View " + theme.getInt("previews") + " previews",
                        false, this::showPreviews), 12);
            }
            if (componentsOnly) showComponents();
            else {
                TextView included = text("Included in this theme", 18);
                included.setTypeface(null, android.graphics.Typeface.BOLD);
                add(content, included, 24);
                JSONArray parts = theme.getJSONArray("components");
                java.util.List<String> labels = new java.util.ArrayList<>();
                for (int index = 0; index < parts.length(); index++)
                    labels.add(parts.getString(index));
                add(content, text(String.join(" / ", labels), 15), 8);
                TextView backup = text("Your current setup is saved before the first Apply. "
                        + "Use Restore previous setup to return to it.", 14);
                backup.setTextColor(color("muted"));
                add(content, backup, 18);
                // Detects a bundled font by searching the serialized component list for the quoted
                // word Fonts.
                TextView font = text(theme.getJSONArray("components").toString().contains("\"Fonts\"")
                        ? "Bundled font: requires a supported font/recovery path before Apply."
                        : "Font: not included. Your current font stays applied.", 14);
                font.setTextColor(color("muted"));
                add(content, font, 8);
            }
            if (theme.getJSONArray("icons").length() > 0) {
                // Before any check has run, the icon option is treated as supported.
                final boolean adjustable = fullState == null
                        || fullState.optBoolean("adjustable_icons_supported", true);
                CheckBox icons = new CheckBox(this);
                icons.setText("Use native icon size and shape controls");
                icons.setTextSize(16); icons.setTextColor(color("text"));
                icons.setButtonTintList(android.content.res.ColorStateList.valueOf(color("primary")));
                icons.setMinHeight(dp(56));
                // Checked by default; the choice is remembered in preferences.
                icons.setChecked(adjustable && getSharedPreferences("themes", MODE_PRIVATE)
                        .getBoolean("adjustable_icons", true));
                // An unsupported option stays disabled and is kept out of controls, so setBusy
                // cannot enable it again.
                if (adjustable) {
                    icons.setOnCheckedChangeListener((view, value) ->
                            getSharedPreferences("themes", MODE_PRIVATE).edit()
                            .putBoolean("adjustable_icons", value).apply());
                    controls.add(icons);
                } else {
                    icons.setEnabled(false);
                    icons.setAlpha(0.55f);
                }
                add(content, icons, 18);
                // The else branch reads fullState safely, because adjustable is false only when
                // fullState is non-null.
                TextView iconNote = text(adjustable
                        ? "Adapts this theme’s icons to your phone’s controls. Legacy animated icons use "
                            + "static artwork; native layered icons keep their variants. Sidebar icon size is "
                            + "controlled by the system."
                        : fullState.optString("adjustable_icons_reason",
                                "This phone does not support adjustable icon controls."), 14);
                iconNote.setTextColor(color("muted")); add(content, iconNote, 4);
            }
            // The button opens the connection tool in MainActivity when an owner exists, and this
            // screen finishes in either case.
            if (MainActivity.iconsService() == null)
                add(content, button("Connect Shizuku", false, () -> {
                    MainActivity owner = MainActivity.owner();
                    if (owner != null) owner.openTool("connection");
                    finish();
                }), 16);
            updatePrimary();
        } catch (Exception exception) { status.setText(exception.getMessage()); }
    }

    /**
     * Replaces sourceParts with the keys in availableParts.
     */
    private void refreshParts() {
        sourceParts.clear();
        for (int index = 0; index < availableParts.length(); index++)
            sourceParts.add(availableParts.optString(index));
    }

    private void showComponents() {
        TextView title = text("Select what changes", 18);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        add(content, title, 24);
        add(content, text("Apply or restore the checked parts. Unselected parts stay as they are.", 14), 6);
        // When a backup is active, every known part is listed, so parts missing from the archive
        // can still be restored. Otherwise only the archive's parts are listed.
        java.util.Set<String> displayed = new java.util.LinkedHashSet<>();
        displayed.addAll(fullState != null && fullState.optBoolean("active")
                ? ThemeParts.LABELS.keySet() : sourceParts);
        // Drops checks for parts no longer listed, for example those left over from a previously
        // imported theme.
        selectedParts.retainAll(displayed);
        for (String part : displayed) {
            CheckBox box = new CheckBox(this);
            box.setText(ThemeParts.LABELS.get(part)
                    + (sourceParts.contains(part) ? "" : " · Restore only"));
            box.setTextSize(16); box.setTextColor(color("text"));
            box.setPadding(dp(12), dp(12), dp(12), dp(12)); box.setMinHeight(dp(56));
            box.setBackground(shape("surface", 18));
            box.setButtonTintList(android.content.res.ColorStateList.valueOf(color("primary")));
            box.setChecked(selectedParts.contains(part));
            box.setTag("part:" + part);
            partChecks.put(part, box);
            controls.add(box); add(content, box, 4);
            box.setOnCheckedChangeListener((view, checked) -> {
                if (checked) {
                    selectedParts.add(part);
                    // status and system exclude each other. Checking one unchecks the other, and
                    // that checkbox's own listener removes it from selectedParts.
                    String exclusive = part.equals("status") ? "system"
                        : part.equals("system") ? "status" : "";
                    CheckBox other = partChecks.get(exclusive);
                    if (other != null) other.setChecked(false);
                } else selectedParts.remove(part);
                updatePrimary();
            });
        }
        if (displayed.isEmpty())
            add(content, text("Import a theme or apply one to create a recovery backup.", 15), 16);
    }

    /**
     * Loads preview-N.png from the theme's folder. Drawable.createFromPath returns null when the
     * file cannot be decoded, which leaves the image empty.
     */
    private ImageView previewImage(int index) throws Exception {
        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setImageDrawable(Drawable.createFromPath(new File(
                ThemeImports.folder(this, theme.getString("id")),
                "preview-" + index + ".png").getPath()));
        return image;
    }

    private void showPreviews() {
        if (busy || theme == null) return;
        try {
            HorizontalScrollView scroller = new HorizontalScrollView(this);
            scroller.setHorizontalScrollBarEnabled(false);
            LinearLayout strip = new LinearLayout(this);
            strip.setPadding(dp(12), dp(8), dp(12), dp(8));
            // The height is the smaller of 420 dp and 55% of the screen height, and each width is
            // 55% of that height. At density 3 on a 2400 px screen this gives min(1260, 1320) =
            // 1260 px high and 693 px wide.
            int height = Math.min(dp(420), Math.round(
                    getResources().getDisplayMetrics().heightPixels * .55f));
            for (int index = 0; index < theme.optInt("previews", 0); index++) {
                ImageView image = previewImage(index);
                image.setContentDescription("Theme preview " + (index + 1));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        Math.round(height * .55f), height);
                params.setMarginEnd(dp(12)); strip.addView(image, params);
            }
            scroller.addView(strip);
            activeDialog = ToolUi.dialog(this).setTitle("Theme previews - swipe across")
                    .setView(scroller).setPositiveButton("Done", null).show();
        } catch (Exception x) { status.setText("Could not open previews."); }
    }

    private void themeOptions() {
        if (busy || theme == null) return;
        activeDialog = ToolUi.dialog(this).setTitle("Theme options")
                .setItems(new String[] { "Theme details", "Remove imported theme" }, (dialog, choice) -> {
                    if (choice == 1) { confirmRemove(); return; }
                    android.widget.ScrollView scroll = new android.widget.ScrollView(this);
                    TextView detail = text(theme.optString("description",
                            "No extra details included."), 15);
                    detail.setPadding(dp(20), dp(12), dp(20), dp(20)); scroll.addView(detail);
                    activeDialog = ToolUi.dialog(this)
                            .setTitle("Theme details").setView(scroll)
                            .setPositiveButton("Done", null).show();
                }).show();
    }

    /**
     * In full mode the job gets null parts, which means restore everything. In components mode it
     * gets the checked parts as an array. The labels are shown only in components mode.
     */
    private void confirmRestore() {
        if (busy || fullState == null || !fullState.optBoolean("active")) return;
        if (componentsOnly && selectedParts.isEmpty()) return;
        final JSONArray selected = componentsOnly ? new JSONArray(selectedParts) : null;
        java.util.List<String> labels = new java.util.ArrayList<>();
        for (String part : selectedParts) labels.add(ThemeParts.LABELS.get(part));
        activeDialog = ToolUi.dialog(this)
                .setTitle(componentsOnly
                        ? "Restore selected components?" : "Restore previous setup?")
                .setMessage(componentsOnly
                        ? String.join("\n", labels)
                                + "\n\nReturn only these parts to the setup saved before your "
                                + "first Apply. Unselected parts stay applied. The remaining "
                                + "backup stays available."
                        : "Return to the theme, wallpapers and icon setup saved before your "
                                + "first Apply.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Restore", (dialog, which) -> runFull("restore", selected)).show();
    }

    /**
     * Copies the checked parts at confirmation time, so later changes to the checks do not alter
     * the job.
     */
    private void confirmParts() {
        if (busy || theme == null || selectedParts.isEmpty()) return;
        final JSONArray selected = new JSONArray();
        java.util.List<String> labels = new java.util.ArrayList<>();
        for (String part : selectedParts) { selected.put(part); labels.add(ThemeParts.LABELS.get(part)); }
        activeDialog = ToolUi.dialog(this).setTitle("Apply selected components?")
                .setMessage(String.join("\n", labels)
                        + "\n\nEverything else stays as it is. Restore selected returns only "
                        + "the checked parts to your saved setup.")
                .setNegativeButton("Keep editing", null)
                .setPositiveButton("Apply", (dialog, which) -> runFull("apply", selected)).show();
    }

    /**
     * Passing no parts applies the whole theme.
     */
    private void confirmFull() {
        if (busy || MainActivity.operationActive() || theme == null) return;
        activeDialog = ToolUi.dialog(this).setTitle("Apply full theme?")
                .setMessage("The theme can change your wallpaper, lock screen, icons and "
                        + "included system styling. VFont keeps your previous setup for "
                        + "Restore. You can customize individual icons in App icons "
                        + "afterward. Applying another full theme starts with that theme's icons.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Apply", (dialog, which) -> runFull("apply")).show();
    }

    private void runFull(String action) { runFull(action, null); }

    /**
     * Takes the global operation first and does nothing if it is refused. The theme id is read on
     * the UI thread before the job starts, and the screen is kept on until the result is shown.
     */
    private void runFull(String action, final JSONArray parts) {
        if (busy || isDestroyed() || worker.isShutdown()) return;
        if (!MainActivity.beginOperation()) return;
        final String id = theme == null ? null : theme.optString("id");
        setBusy(true, action.equals("restore")
                ? parts == null ? "Restoring your previous setup…"
                  : "Restoring selected components…"
                : "Backing up your setup and applying the theme…");
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        submit(() -> {
            final String logName = SupportLog.begin(this, "full_theme_" + action);
            final long started = android.os.SystemClock.uptimeMillis();
            boolean ok = false;
            String message;
            try {
                // Progress reports reach the status line through reportProgress while the job
                // runs.
                JSONObject result = FullThemeJobs.run(this, action, id,
                        this::reportProgress, parts);
                SupportLog.result(this, logName, result,
                        android.os.SystemClock.uptimeMillis() - started);
                ok = result.optBoolean("ok");
                message = result.optString("message", "Finished.");
                // The check is repeated after the action so Restore availability and the recovery
                // text reflect the backup that the action may have created. After a failure the
                // check is still attempted; either way its own failure is ignored.
                try { fullState = FullThemeJobs.run(this, "check", null); }
                catch (Exception ignored) { }
            } catch (Exception exception) {
                SupportLog.failure(this, logName, exception, "full-theme",
                        android.os.SystemClock.uptimeMillis() - started);
                ok = false;
                message = exception.getMessage();
                try { fullState = FullThemeJobs.run(this, "check", null); }
                catch (Exception ignored) { }
            } finally { MainActivity.endOperation(); }
            final String shown = message;
            final boolean succeeded = ok;
            // Rebuilds the screen with the refreshed fullState, then shows a dialog with the
            // result. A deferred configuration change recreates the activity only after that
            // dialog is dismissed or cancelled.
            runOnUiThread(() -> {
                if (isDestroyed()) return;
                getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                showTheme();
                setBusy(false, shown);
                activeDialog = ToolUi.dialog(this)
                        .setTitle(succeeded
                                ? action.equals("restore")
                                    ? parts == null ? "Previous setup restored"
                                      : "Selected components restored"
                                    : "Theme applied" : "Theme needs attention")
                        .setMessage(shown)
                        .setPositiveButton("Done", (dialog, which) -> {
                            if (themeChanged) { themeChanged = false; recreate(); }
                        }).setOnCancelListener(dialog -> {
                            if (themeChanged) { themeChanged = false; recreate(); }
                        }).show();
            });
        }, () -> { MainActivity.endOperation(); getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); setBusy(false, ""); });
    }

    /**
     * Opens the system picker for any file type. The choice returns through onActivityResult with
     * PICK.
     */
    private void pick() {
        if (busy || MainActivity.operationActive()) return;
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), PICK);
    }

    private void confirmRemove() {
        if (busy || MainActivity.operationActive()) return;
        activeDialog = ToolUi.dialog(this).setTitle("Remove imported theme?")
                .setMessage("The original file and applied icons stay as they are. You can "
                        + "restore original icons from App icons. Saved individual theme-icon "
                        + "choices are kept.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Remove", (dialog, which) -> {
                    // The operation is taken only after the destroyed and shutdown checks pass, so
                    // a refused request leaves nothing to release.
                    if (isDestroyed() || worker.isShutdown() || !MainActivity.beginOperation()) return;
                    setBusy(true, "Removing imported theme…");
                    submit(() -> {
                        try {
                            // Deletes the imported theme on the worker; on success the screen is
                            // rebuilt without a theme.
                            ThemeImports.clear(this);
                            runOnUiThread(() -> { if (!isDestroyed()) {
                                theme = null; showTheme();
                                setBusy(false, "");
                                if (themeChanged) recreate();
                            } });
                        } catch (Exception exception) {
                            runOnUiThread(() -> { if (!isDestroyed()) {
                                setBusy(false, exception.getMessage());
                                if (themeChanged) recreate();
                            } });
                        } finally { MainActivity.endOperation(); }
                    }, () -> { MainActivity.endOperation(); setBusy(false, ""); });
                }).show();
    }

    /**
     * Ignores other requests, cancelled picks and results without a URI.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != PICK || result != RESULT_OK || data == null || data.getData() == null) return;
        // beginOperation comes last, so short-circuiting takes the operation only when every
        // earlier check passes.
        if (busy || isDestroyed() || worker.isShutdown()
                || !MainActivity.beginOperation()) {
            status.setText("An operation is still running. Try again when it finishes.");
            return;
        }
        setBusy(true, "Reading theme and preparing previews…");
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        submit(() -> {
            String message;
            try {
                // The theme is assigned on the worker thread. If the import throws, the previous
                // theme stays in place.
                theme = ThemeImports.importTheme(this, data.getData(), this::reportProgress);
                // Old checks belong to the previous archive, so they are cleared before the new
                // part list is read.
                selectedParts.clear();
                availableParts = componentsOnly
                        ? ThemeParts.available(ThemeImports.archive(
                                this, theme.getString("id"))) : new JSONArray();
                refreshParts();
                message = "";
            } catch (Throwable exception) { message = "Theme was not imported: " + (exception.getMessage() == null ? "Unsupported or damaged file" : exception.getMessage()); }
            finally { MainActivity.endOperation(); }
            final String shown = message;
            runOnUiThread(() -> {
                if (isDestroyed()) return;
                getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                showTheme();
                setBusy(false, shown);
                if (themeChanged) recreate();
            });
        }, () -> { MainActivity.endOperation(); getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); setBusy(false, ""); });
    }

    /**
     * The poll starts immediately on resume and stops in onPause, so no service checks run while
     * the screen is hidden.
     */
    @Override protected void onResume() {
        super.onResume();
        connectionHandler.post(connectionCheck);
    }

    @Override protected void onPause() {
        connectionHandler.removeCallbacks(connectionCheck);
        super.onPause();
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        // Saves the checked parts in their current order for onCreate to restore.
        outState.putStringArrayList("parts", new ArrayList<>(selectedParts));
        super.onSaveInstanceState(outState);
    }
    /**
     * Called only for configuration changes the activity handles itself. It recreates the activity
     * so that the palette and layout are rebuilt, or marks the change for later while work is
     * running.
     */
    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (busy) { themeChanged = true; return; }
        recreate();
    }
    /**
     * shutdown lets a queued task finish, and every UI post checks isDestroyed before touching
     * views.
     */
    @Override protected void onDestroy() {
        connectionHandler.removeCallbacks(connectionCheck);
        ToolUi.closeHelp(this);
        if (activeDialog != null && activeDialog.isShowing()) activeDialog.dismiss();
        worker.shutdown();
        super.onDestroy();
    }
}
