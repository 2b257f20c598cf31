/*
 * Shows a full-screen progress screen while a font or icon operation runs, and closes it once
 * MainActivity.operationActive() turns false or finishOperation is called. The static current
 * field lets finishOperation finish the live instance from outside. The closing flag also covers a
 * finish request that arrives before the screen exists. clearPendingClose must run before the next
 * launch, or onCreate finishes at once. Back navigation is ignored while an operation is active.
 */
package dev.quadavik;

import android.app.Activity;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowInsets;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import org.json.JSONObject;

public final class ApplyActivity extends Activity {
    /**
     * Set in onCreate and cleared in onDestroy only by the same instance, so a closing older
     * instance cannot erase a newer one's reference.
     */
    private static volatile ApplyActivity current;
    /**
     * Stays true from finishOperation until clearPendingClose; onCreate and onResume check it, so
     * a screen created or resumed after the operation ended closes immediately.
     */
    private static volatile boolean closing;

    static void clearPendingClose() {
        closing = false;
    }

    static void finishOperation() {
        // Set before reading current, so if no instance exists yet, its later onCreate still sees
        // the request and finishes.
        closing = true;
        ApplyActivity screen = current;
        if (screen != null) screen.finish();
    }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        if (closing || !MainActivity.operationActive()) { finish(); return; }
        current = this;
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // On API 33 and above this callback receives back presses instead of onBackPressed; it
        // swallows them while an operation is active.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, () -> {
                        if (!MainActivity.operationActive()) finish();
                    });
        JSONObject p = MainActivity.palette(this);
        MainActivity.styleSystemBars(getWindow(), p);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        int pad = ToolUi.dp(this, 24);
        root.setPadding(pad, pad, pad, pad);
        // Colors are read as long and cast to int, which keeps the ARGB bits, so 4278190080
        // becomes 0xFF000000 (opaque black); a missing key gives 0, transparent.
        root.setBackgroundColor((int) p.optLong("background"));
        // Replaces the fixed padding with system bar and cutout insets plus 24dp per side; the
        // requestApplyInsets at the end triggers the first pass.
        root.setOnApplyWindowInsetsListener((v, windowInsets) -> {
            Insets safe = windowInsets.getInsets(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout());
            v.setPadding(safe.left + pad, safe.top + pad, safe.right + pad, safe.bottom + pad);
            return windowInsets;
        });
        TextView mark = new TextView(this);
        boolean icons = getIntent().getBooleanExtra("icons", false);
        mark.setText(icons ? "▦" : "Aa");
        mark.setTextColor((int) p.optLong("primary"));
        mark.setTextSize(40);
        mark.setGravity(Gravity.CENTER);
        // 48dp in pixels; at density 2.0 this is 96, giving a 192×192 mark and 48px above the
        // message.
        int size = (int) (48 * getResources().getDisplayMetrics().density);
        root.addView(mark, new LinearLayout.LayoutParams(size * 2, size * 2));
        TextView text = new TextView(this);
        String operation = getIntent().getStringExtra("operation");
        // Comparisons start from the literal, so a null operation falls through to the default
        // "Applying" text without throwing.
        String work = "check".equals(operation) || "calendar-check".equals(operation)
                ? "Checking compatibility…" : "reset".equals(operation)
                || "confirm".equals(operation) || "calendar-reset".equals(operation)
                ? "Restoring icons…" : "Applying icons…";
        String caution = "\n\nKeep VFont open until this finishes.";
        text.setText(icons ? work + caution : ("probe".equals(operation) ? "Checking native access..."
                : "restore".equals(operation) ? "Restoring system default font..." : "Applying font...") + caution);
        text.setTextColor((int) p.optLong("text"));
        text.setTextSize(18);
        text.setGravity(Gravity.CENTER);
        text.setPadding(0, size / 2, 0, 0);
        root.addView(text);
        setContentView(root);
        root.requestApplyInsets();
    }

    @Override protected void onResume() {
        super.onResume();
        // Checks again because the operation may have ended while this screen was not in the
        // foreground.
        if (closing || !MainActivity.operationActive()) finish();
    }

    @Override public void onBackPressed() {
        if (!MainActivity.operationActive()) super.onBackPressed();
    }

    @Override protected void onDestroy() {
        // Only the instance that current points to clears it.
        if (current == this) current = null;
        super.onDestroy();
    }
}
