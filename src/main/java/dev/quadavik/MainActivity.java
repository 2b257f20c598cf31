/*
 * The launcher activity and the app's host. It starts SupportLog, shows the Toolbox through
 * ToolboxActivity above itself, opens the tools, owns the app-wide operation lock and the
 * connection to the privileged service, and shows its own font screen.
 */
package dev.quadavik;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.function.Consumer;

import org.json.JSONObject;

import rikka.shizuku.Shizuku;

public final class MainActivity extends Activity {
    /**
     * The live instance, kept static so connectForSupport and other screens can reach it;
     * onDestroy clears it only if no newer instance has replaced it.
     */
    private static volatile MainActivity owner;
    /**
     * Guards operation, the app-wide flag that allows one icon or font operation at a time across
     * every screen.
     */
    private static final Object LOCK = new Object();
    private static boolean operation;
    /**
     * Volatile because the binder death callback clears it off the main thread while worker
     * threads read it; null means screens must ask to connect.
     */
    private static volatile IFontService service;
    /**
     * Request code handed to Shizuku.requestPermission; the result listener in connect does not
     * check it.
     */
    private static final int PERMISSION_REQUEST = 7;
    /** The privileged service, which Shizuku runs as a user service in a shell-UID process. */
    private static final Shizuku.UserServiceArgs SERVICE = new Shizuku.UserServiceArgs(
            new ComponentName(BuildConfig.APPLICATION_ID, FontService.class.getName()))
            .daemon(false).processNameSuffix("service").debuggable(BuildConfig.DEBUG)
            .version(BuildConfig.VERSION_CODE);

    /**
     * The Toolbox ToolboxActivity hosts, set through attachToolbox and cleared by detachToolbox;
     * null while that activity is absent.
     */
    private Toolbox toolbox;
    /**
     * toolboxLaunching stops a second ToolboxActivity from starting before the first attaches;
     * busy covers a connection in progress.
     */
    private boolean wantToolbox, toolboxLaunching, busy;
    /**
     * The page and query to return to, so back from the font screen reopens the Toolbox where it
     * was.
     */
    private String toolboxPage = "home", toolboxQuery = "";
    /**
     * Rebuilt on every configuration change so a switch to or from night mode recolours the
     * screens.
     */
    private JSONObject palette;
    /**
     * Request code that marks the document picker's result in onActivityResult.
     */
    private static final int PICK_FONT = 41;
    /** The font screen shows; its chosen face, the SHA-256 of the previewed copy, and its status. */
    private boolean fonts;
    private int face;
    private String previewed, fontMessage = "";

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Set before anything else so static callers such as connectForSupport see this instance
        // at once.
        owner = this;
        SupportLog.initialize(getApplicationContext());
        palette = palette(this);
        styleSystemBars(getWindow(), palette);
        Intent intent = getIntent();
        // Extras may name a starting page and search; missing ones default to the home page and an
        // empty query.
        String page = intent.getStringExtra("toolbox_page");
        String query = intent.getStringExtra("toolbox_query");
        // From API 33 the dispatcher delivers back; onBackPressed covers older releases, and both
        // end in handleBack.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::handleBack);
        showToolbox(page == null ? "home" : page, query == null ? "" : query);
    }

    @Override
    protected void onDestroy() {
        // Compared first because a newer instance may already have set owner, and clearing it
        // would orphan that instance.
        if (owner == this) owner = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    private void handleBack() {
        // Back is ignored while connecting or while an operation holds the lock, so the screen
        // stays put until it ends.
        if (!uiBusy()) showToolbox(toolboxPage, toolboxQuery);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        palette = palette(this);
        styleSystemBars(getWindow(), palette);
        // The font screen is rebuilt so its views pick up the new palette; the Toolbox handles
        // itself.
        if (fonts) drawFonts();
    }

    static MainActivity owner() {
        return owner;
    }

    /** Opens the Toolbox above this activity on the given page. */
    private void showToolbox(String page, String query) {
        toolboxPage = page; toolboxQuery = query; fonts = false;
        wantToolbox = true;
        // An attached Toolbox is moved to the page in place rather than started again.
        if (toolbox != null) { toolbox.navigate(page, true); return; }
        // A launch is already pending; the page and query saved above are read through toolboxPage
        // and toolboxQuery once it attaches.
        if (toolboxLaunching) return;
        toolboxLaunching = true;
        startActivity(new Intent(this, ToolboxActivity.class));
    }

    /**
     * Clearing toolboxLaunching here lets a later showToolbox start the activity again if this one
     * goes away.
     */
    void attachToolbox(Toolbox value) { toolbox = value; toolboxLaunching = false; }
    void detachToolbox(Toolbox value) { if (toolbox == value) toolbox = null; }
    boolean wantsToolbox() { return wantToolbox; }
    void cancelToolboxLaunch() { toolboxLaunching = false; }
    String toolboxPage() { return toolboxPage; }
    String toolboxQuery() { return toolboxQuery; }
    /**
     * True while either this screen is connecting or any screen holds the operation lock.
     */
    boolean uiBusy() { return busy || operationActive(); }

    void refreshToolboxConnection() {
        IFontService connected = service;
        // A service whose binder no longer answers is dropped so the status shown asks to connect
        // again.
        if (connected != null && !connected.asBinder().pingBinder()) service = null;
        if (toolbox != null) toolbox.refreshStatus();
    }

    boolean isShizukuInstalled() {
        try {
            getPackageManager().getPackageInfo("moe.shizuku.privileged.api", 0);
            return true;
        } catch (Exception missing) {
            return false;
        }
    }

    String shizukuSummary() {
        // A live binder is checked first; only then does it matter whether the package is
        // installed.
        if (Shizuku.pingBinder()) return "Shizuku is running. Connect to use it.";
        return isShizukuInstalled() ? "Shizuku is installed but not running."
                : "Shizuku is not installed.";
    }

    void openShizukuApp() {
        Intent launch = getPackageManager().getLaunchIntentForPackage("moe.shizuku.privileged.api");
        if (launch != null) startActivity(launch);
    }

    void openDeveloperSettings() {
        startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
    }

    void openTool(String id) {
        // Tools start from the Toolbox activity when it is showing, so they stack above it rather
        // than above this one.
        Activity from = toolbox != null ? toolbox.owner : this;
        switch (id) {
            case "themes" -> ToolUi.open(from, new Intent(this, ThemesActivity.class));
            case "components" -> ToolUi.open(from, new Intent(this, ThemesActivity.class)
                    .putExtra("components_only", true));
            case "icons" -> ToolUi.open(from, new Intent(this, IconsActivity.class));
            case "icon_packs" -> ToolUi.open(from, new Intent(this, IconsActivity.class)
                    .putExtra("batch", true));
            case "support" -> ToolUi.open(from, new Intent(this, SupportActivity.class));
            // These ids are Toolbox pages, not activities, so they navigate with an empty query.
            case "connection", "recovery", "about" -> showToolbox(id, "");
            case "fonts" -> showFonts();
            // Any other id is a programming error and fails loudly.
            default -> throw new IllegalArgumentException("Unknown tool " + id);
        }
    }

    /** Leaves the Toolbox and shows this activity's own font screen. */
    private void showFonts() {
        // Cleared so the Toolbox knows this activity no longer wants it shown after it is finished
        // below.
        wantToolbox = false;
        if (toolbox != null) {
            // The page and query are saved before finishing so handleBack can return to the same
            // place.
            toolboxPage = toolbox.page(); toolboxQuery = toolbox.query();
            toolbox.owner.finish();
        }
        fonts = true;
        drawFonts();
    }

    /** VFont's own copy of the chosen font; removing it leaves the phone's fonts alone. */
    private File fontCopy() {
        return new File(getFilesDir(), "font/selected");
    }

    /**
     * Adds a full-width button whose action is skipped while uiBusy is true, so no second job can
     * start mid-operation.
     */
    private Button fontButton(LinearLayout content, String label, boolean filled, Runnable action) {
        Button button = new Button(this);
        button.setText(label); button.setAllCaps(false);
        ToolUi.buttonStyle(button, palette, filled);
        button.setOnClickListener(v -> { if (!uiBusy()) action.run(); });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.topMargin = ToolUi.dp(this, 10);
        content.addView(button, params);
        return button;
    }

    /** Builds the font screen: the preview of the chosen face, its faces, and the actions. */
    private void drawFonts() {
        // The whole screen is rebuilt on each call; every change of face, font or message redraws
        // it this way.
        LinearLayout content = ToolUi.column(this);
        int pad = ToolUi.dp(this, 16);
        content.setPadding(pad, 0, pad, pad);
        content.addView(ToolUi.navigation(this, palette, "Fonts", this::handleBack, "fonts"));
        File copy = fontCopy();
        byte[] font = null;
        try {
            // A missing copy leaves font null, which shows the prompt to choose a font instead of
            // the preview.
            if (copy.isFile()) font = Files.readAllBytes(copy.toPath());
        } catch (Exception unreadable) {
            fontMessage = "Could not read the chosen font. Choose it again.";
        }
        TextView preview = ToolUi.text(this, palette, "The quick brown fox jumps over the lazy dog\n0123456789", 24);
        preview.setTag("font-preview");
        preview.setPadding(0, pad, 0, pad);
        if (font != null) {
            try {
                // Hashed before the typeface is built, so previewed matches the bytes read here
                // even if building the face fails.
                previewed = IconSystemTask.hash(font);
                preview.setTypeface(new Typeface.Builder(copy).setTtcIndex(face)
                        .setFallback("sans-serif").build());
            } catch (Exception unreadable) {
                preview.setTypeface(Typeface.DEFAULT);
            }
            // A collection (ttc) names its face count after the tag and version.
            int faces = font[0] == 't' && font[1] == 't' && font[2] == 'c' && font[3] == 'f'
                    ? ByteBuffer.wrap(font, 8, 4).getInt() : 1;
            // A row of face buttons; each gets weight 1 and width 0, so for example three faces
            // share the width in thirds.
            LinearLayout choices = new LinearLayout(this);
            // Buttons appear only for a collection with more than one face, at most 16; a count of
            // 1 or less adds none.
            for (int index = 0; faces > 1 && index < Math.min(faces, 16); index++) {
                int chosen = index;
                Button choice = fontButton(choices, "Face " + (index + 1), index == face,
                        () -> { face = chosen; drawFonts(); });
                choice.setTag("face:" + index);
                choice.setLayoutParams(new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            }
            content.addView(preview);
            content.addView(choices);
        } else {
            previewed = null;
            content.addView(ToolUi.text(this, palette, "Choose a .ttf, .otf or .ttc font to preview it.", 16));
        }
        TextView status = ToolUi.text(this, palette, fontMessage, 15);
        status.setTag("font-status");
        status.setPadding(0, pad, 0, 0);
        content.addView(status);
        // The choose button is filled only when no font is ready, making it the main action then.
        fontButton(content, "Choose font", font == null, this::chooseFont);
        // Without a service the only way forward is the connection page; apply shows only when
        // both a service and a font exist.
        if (service == null) fontButton(content, "Connect Shizuku", true, () -> openTool("connection"));
        else if (font != null) fontButton(content, "Apply font", true, () -> fontJob("apply"));
        if (font != null) {
            fontButton(content, "Remove font", false, () -> {
                // A failed delete leaves the message empty; face goes back to 0 because the next
                // font starts at its first face.
                fontMessage = copy.delete() ? "Removed VFont's copy of the font." : "";
                face = 0;
                drawFonts();
            });
        }
        if (service != null) fontButton(content, "Restore system font", false, () -> fontJob("restore"));
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(ToolUi.background(palette));
        scroll.addView(content);
        // The window draws edge to edge, so the scroll view pads itself by the system bars and
        // cutout to keep content clear of them.
        scroll.setOnApplyWindowInsetsListener((v, insets) -> {
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
        setContentView(scroll);
    }

    private void chooseFont() {
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*").putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"font/ttf", "font/otf",
                        "font/collection", "font/sfnt", "application/x-font-ttf", "application/octet-stream"}),
                PICK_FONT);
    }

    /** Keeps a copy of the picked file when it is a font, and previews its first face. */
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Only a successful pick from chooseFont with a document URI is handled; cancels and other
        // results leave the screen as it is.
        if (request != PICK_FONT || result != RESULT_OK || data == null || data.getData() == null) return;
        String log = SupportLog.begin(this, "font_import");
        long started = SystemClock.uptimeMillis();
        try (InputStream input = getContentResolver().openInputStream(data.getData())) {
            // The limit is one byte above MAX_FONT, and any read longer than MAX_FONT is rejected
            // below along with files that fail isFont.
            byte[] font = FullThemeStore.readBounded(input, FontService.MAX_FONT + 1);
            if (font.length > FontService.MAX_FONT || !isFont(font)) {
                fontMessage = "This file is not a font. Choose a .ttf, .otf or .ttc file.";
                SupportLog.finish(this, log, false, "unsupported font", "input", SystemClock.uptimeMillis() - started);
            } else {
                File copy = fontCopy();
                // The folder may not exist on first import; the previous copy is overwritten.
                copy.getParentFile().mkdirs();
                Files.write(copy.toPath(), font);
                // A new font always starts on its first face, whatever was chosen for the previous
                // one.
                face = 0;
                fontMessage = "Font ready. Check the preview, then apply it.";
                SupportLog.finish(this, log, true, "", "complete", SystemClock.uptimeMillis() - started);
            }
        } catch (Exception failure) {
            fontMessage = "Could not read that file. Choose it again.";
            SupportLog.failure(this, log, failure, "input", SystemClock.uptimeMillis() - started);
        }
        // The message is kept either way; the screen is redrawn only if the font screen is still
        // showing.
        if (fonts) drawFonts();
    }

    /** Apply font and Restore system font: one service call behind the operation lock. */
    private void fontJob(String operation) {
        // The copy, hash and face are read on the main thread before the worker runs, so the
        // request names exactly what was previewed.
        File copy = fontCopy();
        String checked = previewed;
        int chosen = face;
        operate(operation, connected -> {
            // Any operation other than apply is treated as a restore.
            if (!operation.equals("apply")) return new JSONObject(connected.restore());
            // The descriptor is read-only and try-with-resources closes it once the service call
            // returns.
            try (ParcelFileDescriptor font = ParcelFileDescriptor.open(copy, ParcelFileDescriptor.MODE_READ_ONLY)) {
                return new JSONObject(connected.apply(font, new JSONObject().put("sha256", checked).put("face", chosen).toString()));
            }
        }, result -> { fontMessage = result.optString("message"); if (fonts) drawFonts(); });
    }

    /** The connection page's commands: connect, status (Refresh connection) and probe. */
    void dispatch(String command) {
        // status goes through call, without the lock or ApplyActivity; probe goes through operate
        // and holds the lock.
        switch (command) {
            case "connect" -> connect();
            case "status" -> call(service -> new JSONObject(service.status()), this::showOnPage);
            case "probe" -> operate("probe", service -> new JSONObject(service.probe()), this::showOnPage);
            default -> throw new IllegalArgumentException("Unknown command " + command);
        }
    }

    /** Connects from the support screen, which closes itself; the connection page shows the result. */
    static void connectForSupport() {
        // Does nothing when no instance is alive to host the connection page.
        MainActivity main = owner;
        if (main == null) return;
        main.showToolbox("connection", "");
        main.connect();
    }

    private void notice(String message, boolean error, Boolean ready, JSONObject json) {
        // Dropped when no Toolbox is attached; the current busy flag travels with each notice.
        if (toolbox != null) toolbox.notice(message, error, ready, busy, json);
    }

    private void connect() {
        // A connection already in progress is not started twice.
        if (busy) return;
        String log = SupportLog.begin(this, "connection");
        long started = SystemClock.uptimeMillis();
        // Checks run in order: a running binder, then version 13 or newer, then UID 2000, the
        // shell user; the first failure becomes the message.
        String refusal = !Shizuku.pingBinder() ? "Shizuku is not running. Start it, then connect."
                : Shizuku.getVersion() < 13 ? "Update Shizuku to version 13 or newer."
                : Shizuku.getUid() != 2000 ? "Shizuku runs as root, which VFont does not support. Restart Shizuku through Wireless debugging or ADB."
                : null;
        if (refusal != null) {
            SupportLog.finish(this, log, false, refusal, "", SystemClock.uptimeMillis() - started);
            notice(refusal, true, false, null);
            return;
        }
        // busy stays set until bind finishes, permission is refused, or the service disconnects.
        busy = true;
        notice("Connecting…", false, null, null);
        if (Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED) {
            bind(log, started);
            return;
        }
        Shizuku.addRequestPermissionResultListener(new Shizuku.OnRequestPermissionResultListener() {
            @Override public void onRequestPermissionResult(int code, int result) {
                // The listener removes itself first so a later permission request does not call it
                // again.
                Shizuku.removeRequestPermissionResultListener(this);
                if (result == PackageManager.PERMISSION_GRANTED) { bind(log, started); return; }
                busy = false;
                String denied = "Shizuku permission was denied.";
                SupportLog.finish(MainActivity.this, log, false, denied, "", SystemClock.uptimeMillis() - started);
                notice(denied, true, false, null);
            }
            // On the main thread, after the library has finished walking its listeners.
        }, new Handler(Looper.getMainLooper()));
        // The result arrives through the listener above, on the main looper.
        Shizuku.requestPermission(PERMISSION_REQUEST);
    }

    private void bind(String log, long started) {
        Shizuku.bindUserService(SERVICE, new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName name, IBinder binder) {
                IFontService connected = IFontService.Stub.asInterface(binder);
                try {
                    // A dead binder forgets the service, so the screens ask to connect again.
                    binder.linkToDeath(() -> { service = null; runOnUiThread(MainActivity.this::refreshToolboxConnection); }, 0);
                } catch (Exception dead) {
                    // The binder died before it could be linked, so the same cleanup as a
                    // disconnect runs and service is never set.
                    onServiceDisconnected(name);
                    return;
                }
                // Set only after linkToDeath succeeds, so every stored service has a death
                // callback.
                service = connected;
                busy = false;
                SupportLog.finish(MainActivity.this, log, true, "", "complete", SystemClock.uptimeMillis() - started);
                notice("", false, true, null);
            }

            @Override public void onServiceDisconnected(ComponentName name) {
                service = null;
                busy = false;
                refreshToolboxConnection();
            }
        });
    }

    private interface Call { JSONObject run(IFontService service) throws Exception; }

    /** Runs one service call off the main thread and hands its JSON to done on the main thread. */
    private void call(Call call, Consumer<JSONObject> done) {
        IFontService connected = service;
        // The service is copied once so a death that clears the field mid-call cannot change which
        // binder this call uses.
        if (connected == null) { notice("Connect Shizuku first.", true, false, null); return; }
        new Thread(() -> {
            JSONObject result;
            try {
                result = call.run(connected);
            } catch (Exception failure) {
                result = new JSONObject();
                // Any failure, including a dead binder, becomes an ok false result naming the
                // exception class, so done always receives JSON.
                try { result.put("ok", false).put("message", "The Shizuku service stopped: " + failure.getClass().getSimpleName()); }
                catch (Exception impossible) { throw new IllegalStateException(impossible); }
            }
            JSONObject shown = result;
            runOnUiThread(() -> done.accept(shown));
        }).start();
    }

    /** Shows a service call's JSON on the connection page. */
    private void showOnPage(JSONObject result) {
        // A missing ok reads as false and so shows as an error; ready is passed as null.
        notice(result.optString("message"), !result.optBoolean("ok"), null, result);
    }

    /**
     * A font operation (probe, apply, restore): the service call runs behind the operation lock
     * while ApplyActivity shows, and is logged as font_<operation>.
     */
    private void operate(String operation, Call call, Consumer<JSONObject> done) {
        // Checked before the lock is taken, so a missing service shows a notice and takes no lock.
        if (service == null) { notice("Connect Shizuku first.", true, false, null); return; }
        // Another operation holds the lock; this one is dropped without any message.
        if (!beginOperation()) return;
        // The progress screen opens before the call starts and is told to close in the finally
        // below.
        startActivity(new Intent(this, ApplyActivity.class).putExtra("icons", false).putExtra("operation", operation));
        String log = SupportLog.begin(this, "font_" + operation);
        long started = SystemClock.uptimeMillis();
        call(connected -> {
            try {
                JSONObject result = call.run(connected);
                SupportLog.result(this, log, result, SystemClock.uptimeMillis() - started);
                return result;
            } catch (Exception failure) {
                SupportLog.failure(this, log, failure, "dispatch", SystemClock.uptimeMillis() - started);
                throw failure;
            } finally {
                // Runs on the worker thread whether the call succeeds or throws, and before done
                // runs on the main thread, so the lock is free by then.
                ApplyActivity.finishOperation();
                endOperation();
            }
        }, done);
    }

    /** TrueType, OpenType (CFF) and collection files start with one of these tags. */
    static boolean isFont(byte[] data) {
        // Fewer than 12 bytes cannot hold the header; 12 also covers the face count the font
        // screen reads at offset 8.
        if (data.length < 12) return false;
        // The first four bytes read big-endian as one int, masked with 255 so negative bytes do
        // not sign-extend.
        int tag = (data[0] & 255) << 24 | (data[1] & 255) << 16 | (data[2] & 255) << 8 | data[3] & 255;
        return tag == 0x00010000 || tag == 0x4F54544F || tag == 0x74727565 || tag == 0x74746366;
    }

    static IFontService iconsService() {
        return service;
    }

    /** Takes the app-wide operation lock; false when another operation holds it. */
    static boolean beginOperation() {
        // The check and the set happen under one lock so two screens cannot both take it.
        synchronized (LOCK) {
            if (operation) return false;
            operation = true;
        }
        // Called outside the lock, only after this caller has won it.
        ApplyActivity.clearPendingClose();
        return true;
    }

    static void endOperation() {
        synchronized (LOCK) { operation = false; }
    }

    static boolean operationActive() {
        synchronized (LOCK) { return operation; }
    }

    /** The screens' colours as ARGB numbers, with the dark and motion flags. */
    static JSONObject palette(Context context) {
        // Dark follows the system night mode bit, not an app setting.
        boolean dark = (context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        // Held as longs so each ARGB value goes into the JSON as a positive number; each array's
        // order matches names entry for entry.
        long[] colours = dark
                ? new long[]{0xFF121316L, 0xFF1E2024L, 0xFF2A2D33L, 0xFF8E9099L, 0xFFAFC6FFL,
                        0xFF0E2F66L, 0xFFBFC6DCL, 0xFF293041L, 0xFFE3E2E6L, 0xFFC4C6D0L, 0xFFFFB4ABL}
                : new long[]{0xFFF8F9FFL, 0xFFFFFFFFL, 0xFFEEF0F8L, 0xFF74777FL, 0xFF2F5CA8L,
                        0xFFFFFFFFL, 0xFFDCE2F9L, 0xFF141B2CL, 0xFF1A1B20L, 0xFF44474EL, 0xFFBA1A1AL};
        String[] names = {"background", "surface", "elevated", "outline", "primary", "on_primary",
                "secondary", "on_secondary", "text", "muted", "error"};
        JSONObject palette = new JSONObject();
        try {
            for (int i = 0; i < names.length; i++) palette.put(names[i], colours[i]);
            // motion is false when the system has animations turned off, so screens can skip their
            // animations.
            palette.put("dark", dark).put("motion", ValueAnimator.areAnimatorsEnabled());
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
        return palette;
    }

    /** Moves fg towards black or white until it has the given contrast ratio against bg. */
    static int readable(int fg, int bg, double ratio) {
        // The target is black on a background whose luminance is above .18 and white otherwise.
        int target = luminance(bg) > .18 ? Color.BLACK : Color.WHITE;
        int result = fg;
        // Blends in steps of 1/20 from fg towards the target and stops at the first step that
        // meets ratio; fg that already meets it is returned unchanged, and if none does the result
        // is the pure target at step 20.
        for (int step = 1; step <= 20 && contrast(result, bg) < ratio; step++)
            result = ToolUi.blend(fg, target, step / 20f);
        return result;
    }

    private static double contrast(int a, int b) {
        // The sRGB contrast ratio (lighter + .05) / (darker + .05); for example white on black
        // gives 1.05 / .05 = 21.
        double first = luminance(a) + .05, second = luminance(b) + .05;
        return Math.max(first, second) / Math.min(first, second);
    }

    private static double luminance(int colour) {
        double[] c = {Color.red(colour) / 255.0, Color.green(colour) / 255.0, Color.blue(colour) / 255.0};
        for (int i = 0; i < 3; i++)
            c[i] = c[i] <= .03928 ? c[i] / 12.92 : Math.pow((c[i] + .055) / 1.055, 2.4);
        // The weights are those of sRGB relative luminance, so white gives 1 and black gives 0.
        return .2126 * c[0] + .7152 * c[1] + .0722 * c[2];
    }

    /** Draws edge to edge under transparent bars, with dark bar icons on a light palette. */
    static void styleSystemBars(Window window, JSONObject palette) {
        // Content is laid out under the bars, which is why each screen pads itself by the system
        // bar insets.
        window.setDecorFitsSystemWindows(false);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        int light = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
        // The decor view is made first, as the screens style their bars before their content.
        WindowInsetsController controller = window.getDecorView().getWindowInsetsController();
        // The controller can be null when the decor view is not ready; then the bar icons keep
        // their current look.
        if (controller != null)
            controller.setSystemBarsAppearance(palette.optBoolean("dark") ? 0 : light, light);
    }
}
