/*
 * Builds the tool-launcher screen inside an Activity and swaps its pages. A root FrameLayout is
 * padded for system bars, cutouts and the keyboard, and it holds a page host; each navigate() call
 * builds a fresh layer for the new page and drops the old one. Every page is a scrolling column
 * filled by its own builder, with a bottom bar floating over it. Connection status lives in fields
 * that notice() updates and refreshStatus() draws. Each user action first passes blocked(), so
 * nothing starts while MainActivity reports busy work. back() unwinds help, the keyboard, search
 * and sub-pages before it returns false to the caller.
 */
package dev.quadavik;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;

/**
 * Holds all navigation state for one Activity, and reads MainActivity for connection state, busy
 * state and opening tools.
 */
final class Toolbox {
    final FrameLayout view;
    final FrameLayout pageHost;
    final Activity owner;
    final MainActivity main;
    private final JSONObject palette;
    /**
     * These flags are fed only through notice(); verified stays as last reported by a JSON
     * "command_verified" key, and lastError decides whether accessStatus shows the stored message
     * in the error colour.
     */
    private boolean busy, ready, verified, lastError;
    /**
     * page is the current page key, and returnPage is where back() goes when leaving search. query
     * survives page rebuilds and is exposed through query(), so a caller can rebuild the toolbox
     * on the same search.
     */
    private String page = "home", returnPage = "home", query = "";
    private String message = "Connect Shizuku to check native access.";
    /**
     * These views exist only while the connection page is built; navigate() nulls them first, so
     * refreshStatus() changes nothing on other pages.
     */
    private TextView connectionStatus, accessStatus, connectAction, openShizukuAction;
    private EditText search;
    private LinearLayout results;
    /**
     * A null query becomes empty and an unknown or null start page falls back to home; the first
     * navigate() is not animated because there is no earlier layer to animate from.
     */
    Toolbox(Activity owner, MainActivity main, String initialPage, String initialQuery) {
        this.owner = owner; this.main = main; palette = MainActivity.palette(owner);
        view = new FrameLayout(owner); view.setBackgroundColor(ToolUi.background(palette));
        view.setTag("toolbox");
        pageHost = new FrameLayout(owner); view.addView(pageHost, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // The listener returns the insets untouched, so children still receive them. Including the
        // ime type makes the bottom padding grow while the keyboard is open, which lifts the
        // floating bottom bar above it.
        view.setOnApplyWindowInsetsListener((v,i)->{
            Insets bars = i.getInsets(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return i;
        });
        query = initialQuery == null ? "" : initialQuery;
        // Validating here keeps navigate() from throwing on a stale or foreign page key passed in
        // from outside.
        String target = initialPage == null || !validPage(initialPage) ? "home" : initialPage;
        // requestApplyInsets makes the listener run once, so the first padding is set without
        // waiting for a layout change.
        navigate(target, false); view.requestApplyInsets();
    }
    /**
     * A page is valid if it is one of the fixed keys, or "category:" followed by the id of a known
     * catalog category; for example "category:fonts" passes only if CATEGORIES has an entry with
     * id "fonts". null is always rejected.
     */
    private static boolean validPage(String candidate) {
        return candidate != null && (List.of("home", "appearance", "settings",
                        "connection", "recovery", "about", "search").contains(candidate)
                || ToolCatalog.CATEGORIES.stream().anyMatch(category -> candidate.equals("category:" + category.id())));
    }
    String page() { return page; }
    String query() { return query; }
    private int dp(float value) { return ToolUi.dp(owner, value); }
    private TextView text(String value, int sp) { return ToolUi.text(owner, palette, value, sp); }
    private LinearLayout column() { return ToolUi.column(owner); }

    /**
     * A null ready keeps the previous value, and verified changes only when the JSON carries
     * "command_verified", so partial updates do not wipe earlier state.
     */
    void notice(String value, boolean error, Boolean ready, boolean busy, JSONObject json) {
        message = value; lastError = error; this.busy = busy;
        if (ready != null) this.ready = ready;
        if (json != null && json.has("command_verified")) verified = json.optBoolean("command_verified");
        refreshStatus();
    }

    /**
     * Connected means MainActivity.iconsService() is non-null. The connect button shows only while
     * disconnected, and the open-app button shows only while disconnected and the app is
     * installed.
     */
    void refreshStatus() {
        boolean connected = MainActivity.iconsService() != null;
        boolean installed = main.isShizukuInstalled();
        if (connectionStatus != null)
            connectionStatus.setText(connected ? "Shizuku is connected" : main.shizukuSummary());
        if (connectAction != null) connectAction.setVisibility(connected ? View.GONE : View.VISIBLE);
        if (openShizukuAction != null)
            openShizukuAction.setVisibility(connected || !installed ? View.GONE : View.VISIBLE);
        if (accessStatus != null) {
            // An error message with text wins first, then a remembered verification, then the
            // state-specific text. When connected, an empty message becomes the check prompt. When
            // disconnected, an empty message or the initial constructor text becomes the
            // import-still-works hint. For example, disconnected with the initial message and no
            // error shows "Connect to check native access. Importing and previews still work."
            String status = lastError && message != null && !message.isBlank() ? message
                    : verified ? "Your successful native-access check is remembered for this software."
                    : connected ? (message == null || message.isBlank()
                            ? "A native-access check is available for this software." : message)
                    : (message == null || message.isBlank()
                            || "Connect Shizuku to check native access.".equals(message)) ? "Connect to check native access. Importing and previews still work." : message;
            accessStatus.setText(status);
            // Colour follows lastError even when the verified text is shown.
            accessStatus.setTextColor(ToolUi.color(palette, lastError ? "error" : "text"));
        }
    }
    /**
     * Every click handler calls this first; when MainActivity is busy it shows a toast and returns
     * true, so the click is swallowed.
     */
    private boolean blocked() {
        if (main.uiBusy()) {
            Toast.makeText(owner, "Wait for the current operation to finish.", Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }
    /**
     * Steps run in order: an open help panel closes first, a busy state eats the press, search
     * hides a visible keyboard before it leaves, and any non-home page goes to home. Only home
     * with nothing open returns false.
     */
    boolean back() {
        if (ToolUi.closeHelp(owner)) return true;
        if (blocked()) return true;
        if (page.equals("search")) {
            // search can be null if the search page has not built its field, so the keyboard check
            // is skipped and back() leaves the page.
            WindowInsets insets = search == null ? null : search.getRootWindowInsets();
            if (insets != null && insets.isVisible(WindowInsets.Type.ime())) {
                hideKeyboard(); search.clearFocus(); return true;
            }
            // Leaving search returns to the page that opened it and is not animated.
            navigate(returnPage, false); return true;
        }
        if (!page.equals("home")) { navigate("home", true); return true; }
        return false;
    }
    void navigate(String next, boolean animated) {
        // This throws for unknown keys, unlike the constructor, which falls back to home.
        if (!validPage(next)) throw new IllegalArgumentException("Unknown toolbox page");
        // returnPage is recorded only when entering search from another page, so rebuilding search
        // while already on it keeps the original return target.
        if (next.equals("search") && !page.equals("search")) returnPage = page;
        // The old page's status views and search field are cleared before building, so
        // refreshStatus() and back() never touch views from a discarded layer.
        hideKeyboard(); page = next; connectionStatus = null; accessStatus = null;
        connectAction = null; openShizukuAction = null; search = null;
        LinearLayout content = column();
        // The 110dp bottom padding keeps the last rows scrollable above the floating bar; home
        // gets no top padding because its brand text has its own 120dp height.
        content.setPadding(dp(16), dp(page.equals("home") ? 0 : 20), dp(16), dp(110));
        ScrollView scroll = new ScrollView(owner); scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false); scroll.setClipToPadding(false);
        scroll.addView(content); scroll.setTag("page:" + page);
        FrameLayout layer = new FrameLayout(owner); layer.addView(scroll, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        if (page.equals("home")) home(content);
        else if (page.equals("appearance"))
            tools(content, ToolCatalog.TOOLS.stream()
                    .filter(tool -> List.of("fonts", "themes", "icons").contains(tool.category()))
                    .collect(Collectors.toList()));
        else if (page.startsWith("category:")) {
            // substring(9) strips the nine-character "category:" prefix to get the category id.
            String id = page.substring(9); var category = ToolCatalog.category(id);
            TextView heading = text(category.title(), 25); heading.setTypeface(null, Typeface.BOLD);
            heading.setPadding(dp(4), dp(4), dp(4), dp(24)); content.addView(heading);
            tools(content, ToolCatalog.TOOLS.stream().filter(tool -> tool.category().equals(id))
                    .collect(Collectors.toList()));
        }
        else if (page.equals("search")) search(content);
        else if (page.equals("connection")) connection(content);
        else if (page.equals("recovery")) recovery(content);
        else if (page.equals("settings")) settings(content);
        else if (page.equals("about")) about(content);
        if (page.equals("home")) layer.addView(homeBar(), bottomParams());
        else {
            // For category pages the bar's help key is the id of the first tool in that category;
            // orElseThrow throws if the category has no tools. The other pages use fixed keys,
            // with "about" as the default.
            String barTitle = title(), helpTool = "about";
            if (page.equals("connection")) helpTool = "connection";
            else if (page.equals("recovery")) helpTool = "recovery";
            else if (page.startsWith("category:")) {
                String id = page.substring(9);
                helpTool = ToolCatalog.TOOLS.stream().filter(tool -> tool.category().equals(id))
                        .findFirst().orElseThrow().id();
            }
            layer.addView(ToolUi.navigation(owner, palette, barTitle, this::back, helpTool),
                    bottomParams());
        }
        // The topmost existing child is the layer being replaced. During an animation an older
        // layer can still be fading, so the host may briefly hold more than one layer.
        View previous = pageHost.getChildCount() == 0 ? null
                : pageHost.getChildAt(pageHost.getChildCount() - 1);
        pageHost.addView(layer, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // This animates only when the palette's "motion" flag is on. The old layer is hidden from
        // accessibility while it shrinks and fades over 200ms, and it is removed only when the
        // fade ends. Without motion it is removed at once.
        if (animated && palette.optBoolean("motion") && previous != null) {
            previous.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            previous.animate().scaleX(.92f).scaleY(.92f).alpha(0).setDuration(200)
                    .withEndAction(() -> pageHost.removeView(previous)).start();
            // The second argument is true for every destination except home.
            ToolUi.enter(layer, !next.equals("home"));
        } else if (previous != null) pageHost.removeView(previous);
        // The pane title lets accessibility services announce the page change.
        layer.setAccessibilityPaneTitle(page.equals("home") ? "VFont" : title());
        // This fills the status views the connection builder just created, which start empty.
        refreshStatus();
    }

    private FrameLayout.LayoutParams bottomParams() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM);
        params.bottomMargin = dp(8); return params;
    }
    private String title() {
        // Category pages take the catalog title; the switch default also covers the about page.
        if (page.startsWith("category:")) return ToolCatalog.category(page.substring(9)).title();
        return switch (page) {
            case "appearance" -> "Appearance"; case "recovery" -> "Restore your look";
            case "connection" -> "Connection and checks"; case "settings" -> "Settings";
            case "search" -> "Search tools"; default -> "About VFont";
        };
    }
    private void home(LinearLayout content) {
        TextView brand = text("VFont", 34); brand.setGravity(Gravity.CENTER);
        brand.setTextColor(ToolUi.color(palette, "primary")); brand.setTypeface(null, Typeface.BOLD);
        content.addView(brand, new LinearLayout.LayoutParams(MATCH_PARENT, dp(120)));
        // first is true at indices 0 and 3 and last is true at index 2 and the final index. With
        // five categories, rows 0–2 form one rounded group and rows 3–4 another, and the start of
        // the second group gets a 12dp gap instead of 2dp.
        for (int i = 0; i < ToolCatalog.CATEGORIES.size(); i++) {
            var category = ToolCatalog.CATEGORIES.get(i);
            boolean first = i == 0 || i == 3, last = i == 2 || i == ToolCatalog.CATEGORIES.size() - 1;
            LinearLayout row = entry(category.title(), category.summary(), category.icon(), category.hue(), first, last);
            row.setTag("category:" + category.id()); row.setOnClickListener(v -> {
                if (!blocked()) navigate("category:" + category.id(), true); });
            // A long press explains the category's first tool; like the bottom bar, it throws if
            // the category has no tools.
            row.setOnLongClickListener(v -> {
                String firstToolId = ToolCatalog.TOOLS.stream()
                        .filter(tool -> tool.category().equals(category.id())).findFirst()
                        .orElseThrow().id();
                ToolUi.explain(owner, firstToolId);
                return true;
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            params.topMargin = dp(first && i > 0 ? 12 : 2); content.addView(row, params);
        }
        TextView hint = text("Long-press a tool to find out what it does.", 13);
        hint.setTextColor(ToolUi.color(palette, "muted"));
        hint.setPadding(dp(16), dp(20), dp(16), dp(12)); content.addView(hint);
    }
    /**
     * top and bottom tell ToolUi.grouped which ends of a group this row is, so only group edges
     * get rounded corners. The text column takes weight 1, so anything appended later, such as a
     * help button, sits at the row's end.
     */
    private LinearLayout entry(String title, String body, int icon, int hue, boolean top, boolean bottom) {
        LinearLayout row = new LinearLayout(owner); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(16), dp(16), dp(12), dp(16)); row.setMinimumHeight(dp(72)); row.setFocusable(true);
        ToolUi.ripple(row, ToolUi.grouped(owner, ToolUi.color(palette, "surface"), top, bottom), palette);
        ToolUi.press(row);
        // The icon and its 40dp rounded well are both tinted from the entry's hue.
        ImageView image = ToolUi.glyph(owner, icon, ToolUi.ink(palette, hue));
        image.setPadding(dp(10), dp(10), dp(10), dp(10));
        image.setBackground(ToolUi.shape(owner, ToolUi.pastel(palette, hue), 40));
        row.addView(image, new LinearLayout.LayoutParams(dp(40), dp(40)));
        LinearLayout copy = column(); copy.setPadding(dp(14), 0, dp(8), 0);
        copy.addView(text(title, 16)); TextView caption = text(body, 14);
        caption.setTextColor(ToolUi.color(palette, "muted"));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.topMargin = dp(4); copy.addView(caption, params);
        row.addView(copy, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        return row;
    }
    /**
     * The first and last tools in the given list mark the group edges. A tap opens the tool
     * through MainActivity unless busy, and the help button explains it without any busy check.
     */
    private void tools(LinearLayout content, List<ToolCatalog.Tool> tools) {
        for (int i = 0; i < tools.size(); i++) {
            var tool = tools.get(i);
            LinearLayout row = entry(tool.title(), tool.summary(), tool.icon(), tool.hue(),
                    i == 0, i == tools.size() - 1);
            row.setTag("tool:" + tool.id()); row.setOnClickListener(v -> {
                if (!blocked()) main.openTool(tool.id()); });
            // ToolUi.bind is given the tool id in addition to the click handler set above.
            ToolUi.bind(row, owner, tool.id());
            ImageButton help = ToolUi.iconButton(owner, palette, R.drawable.vf_rounded_info_24,
                    "About " + tool.title(), () -> ToolUi.explain(owner, tool.id()));
            help.setTag("help:" + tool.id()); row.addView(help, new LinearLayout.LayoutParams(dp(48), dp(48)));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            params.topMargin = dp(2); content.addView(row, params);
        }
    }
    private LinearLayout homeBar() {
        LinearLayout bar = new LinearLayout(owner); bar.setGravity(Gravity.CENTER);
        bar.setPadding(dp(24), dp(12), dp(24), dp(4));
        TextView searchButton = text("Search tools", 17); searchButton.setGravity(Gravity.CENTER);
        searchButton.setMinHeight(dp(60)); searchButton.setPadding(dp(20), dp(14), dp(20), dp(14));
        searchButton.setTypeface(null, Typeface.BOLD);
        searchButton.setTextColor(ToolUi.color(palette, "on_primary"));
        ToolUi.ripple(searchButton, ToolUi.shape(owner, ToolUi.color(palette, "primary"), 40), palette);
        searchButton.setContentDescription("Search tools"); searchButton.setTag("nav:search");
        // The search button goes through blocked(), but the help button beside it opens about
        // directly.
        searchButton.setOnClickListener(v -> { if (!blocked()) navigate("search", true); });
        ToolUi.press(searchButton);
        bar.addView(searchButton, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        ImageButton help = ToolUi.iconButton(owner, palette, R.drawable.vf_rounded_help_24,
                "About VFont", () -> navigate("about", true));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(56), dp(56));
        params.setMarginStart(dp(8)); bar.addView(help, params); return bar;
    }
    private void search(LinearLayout content) {
        // The field is stored in the search field so back() can check its keyboard and clear its
        // focus.
        search = new EditText(owner); search.setSingleLine(true); search.setMinHeight(dp(56));
        search.setHint("Search tools"); search.setTextSize(17);
        search.setTextColor(ToolUi.color(palette, "text"));
        search.setHintTextColor(ToolUi.color(palette, "muted"));
        search.setPadding(dp(20), dp(12), dp(20), dp(12));
        search.setBackground(ToolUi.shape(owner, ToolUi.color(palette, "surface"), 30));
        // The saved query is restored before the watcher is attached, so filling the field does
        // not fire onTextChanged; showResults() is called explicitly instead.
        search.setTag("search-tools"); search.setText(query);
        content.addView(search, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        results = column(); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.topMargin = dp(20); content.addView(results, params); showResults();
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) {
                // Every keystroke stores the query and rebuilds the whole result list from
                // ToolCatalog.search.
                query = text.toString(); showResults(); }
            @Override public void afterTextChanged(Editable text) {}
        });
    }
    /**
     * An empty match list shows one hint row instead of an empty column. Otherwise the matches are
     * drawn with tools(), so the first and last matches form the rounded group.
     */
    private void showResults() {
        if (results == null) return; results.removeAllViews();
        List<ToolCatalog.Tool> matches = ToolCatalog.search(query);
        if (matches.isEmpty()) {
            TextView empty = text("No tools found. Try font, theme, icons or Restore.", 16);
            empty.setPadding(dp(16), dp(20), dp(16), dp(20)); results.addView(empty); return;
        }
        tools(results, matches);
    }
    /**
     * card() adds a rounded surface with a bold heading and muted body, followed by a 12dp gap
     * before the next block.
     */
    private void card(LinearLayout content, String title, String body) {
        LinearLayout card = column(); card.setPadding(dp(20), dp(20), dp(20), dp(20));
        card.setBackground(ToolUi.shape(owner, ToolUi.color(palette, "surface"), 24));
        TextView heading = text(title, 18); heading.setTypeface(null, Typeface.BOLD);
        card.addView(heading); TextView paragraph = text(body, 15);
        paragraph.setTextColor(ToolUi.color(palette, "muted"));
        paragraph.setLineSpacing(dp(3), 1); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.topMargin = dp(10); card.addView(paragraph, params);
        LinearLayout.LayoutParams outer = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        outer.bottomMargin = dp(12); content.addView(card, outer);
    }
    /**
     * A tap runs the operation unless busy, and a long press shows the description in a dialog.
     * The button is returned so callers can keep references such as connectAction.
     */
    private TextView action(LinearLayout content, String label, String description, Runnable operation) {
        TextView button = text(label, 16); button.setGravity(Gravity.CENTER);
        button.setPadding(dp(16), dp(14), dp(16), dp(14)); button.setMinHeight(dp(52));
        button.setTextColor(ToolUi.color(palette, "on_secondary"));
        ToolUi.ripple(button, ToolUi.shape(owner, ToolUi.color(palette, "secondary"), 28), palette);
        ToolUi.buttonStyle(button, palette, false);
        button.setOnClickListener(v -> { if (!blocked()) operation.run(); });
        button.setOnLongClickListener(v -> { ToolUi.dialog(owner)
                .setTitle(label).setMessage(description)
                .setPositiveButton("Done", null)
                .show(); return true; });
        ToolUi.press(button);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.bottomMargin = dp(12); content.addView(button, params); return button;
    }
    /**
     * The status views start empty and are filled by the refreshStatus() call at the end of
     * navigate().
     */
    private void connection(LinearLayout content) {
        TextView heading = text("Connection", 26); heading.setTypeface(null, Typeface.BOLD);
        content.addView(heading);
        connectionStatus = text("", 18);
        connectionStatus.setPadding(dp(4), dp(20), dp(4), dp(12)); content.addView(connectionStatus);
        // The Connect and Open buttons are stored so refreshStatus() can hide them as the
        // connection and install state change.
        connectAction = action(content, "Connect Shizuku",
                "Connects the authorized Shizuku service.", () -> main.dispatch("connect"));
        openShizukuAction = action(content, "Open Shizuku",
                "Opens the Shizuku app so you can start or authorize it.",
                main::openShizukuApp);
        accessStatus = text("", 14);
        accessStatus.setPadding(dp(4), dp(8), dp(4), dp(20)); content.addView(accessStatus);
        action(content, "Refresh connection", "Reads the current native service and font.", () -> main.dispatch("status"));
        card(content, "Vivo & iQOO setup tips",
                "OriginOS: Settings -> System management / About phone -> Version info -> tap Software version 7 times.\n"
                + "Funtouch OS (Global): Settings -> About phone -> Software information -> tap Build number 7 times.\n\n"
                + "In Developer options, turn on Wireless debugging (and USB debugging (Security settings) / Disable permission monitoring if shown), then start Shizuku via Wireless debugging. Root-mode Shizuku (UID 0) is not supported.\n\n"
                + "Allow unrestricted / high background power usage for both Shizuku and VFont so Vivo does not stop Shizuku mid-apply.");
        // The troubleshooting column starts hidden and is added after its toggle button, so it
        // expands just below it. Each press of the toggle flips its visibility.
        LinearLayout troubleshooting = column();
        troubleshooting.setVisibility(View.GONE);
        action(content, "Troubleshooting",
                "Shows manual checks, developer settings and support without repeating a trial.",
                () -> troubleshooting.setVisibility(troubleshooting.getVisibility() == View.VISIBLE
                        ? View.GONE : View.VISIBLE));
        content.addView(troubleshooting);
        action(troubleshooting, "Test native access", "Read-only access test. Successful checks are remembered for this software.", () -> main.dispatch("probe"));
        action(troubleshooting, "Developer options", "Opens Developer options so you can check Wireless debugging.", main::openDeveloperSettings);
        action(troubleshooting, "Device support", "Opens read-only device checks and manual report export.", () -> main.openTool("support"));
    }
    /**
     * Each action only opens the matching tool page, where the actual restore happens; the final
     * card lists manual steps for when that is not possible.
     */
    private void recovery(LinearLayout content) {
        card(content, "Choose the Restore that matches your change",
                "A full-theme Restore returns the setup saved before its first Apply. Font Restore returns the system default font. Individual icon Restore returns saved originals, or removes a theme override.");
        action(content, "Font · restore system default font",
                "Opens the font page; use Restore there to return to the system default font.",
                () -> main.openTool("fonts"));
        action(content, "Theme · restore previous setup",
                "Opens Themes; Restore previous setup returns the saved theme and appearance.",
                () -> main.openTool("themes"));
        action(content, "Icons · restore selected apps",
                "Opens App icons. Use the app's Restore action or Icon options.",
                () -> main.openTool("icons"));
        card(content, "If VFont cannot restore",
                "If Shizuku is unavailable or Restore fails on your ROM, revert manually:\n"
                + "• Font: Vivo Settings -> Display & brightness -> Font style (or i Theme -> Local -> Fonts)\n"
                + "• Theme / Icons: i Theme -> Me -> Local -> Themes / Icons");
    }
    private void settings(LinearLayout content) {
        card(content, "Follow your phone",
                "VFont uses your phone's light or dark appearance, wallpaper colours, text size and reduced-motion preference. The app does not change those system preferences.");
        // Settings lists tools chosen by tool id, not by category.
        tools(content, ToolCatalog.TOOLS.stream()
                .filter(tool -> List.of("connection", "support", "about").contains(tool.id()))
                .collect(Collectors.toList()));
    }
    private void about(LinearLayout content) {
        TextView brand = text("VFont", 34); brand.setTextColor(ToolUi.color(palette, "primary"));
        brand.setGravity(Gravity.CENTER); brand.setTypeface(null, Typeface.BOLD);
        content.addView(brand, new LinearLayout.LayoutParams(MATCH_PARENT, dp(120)));
        card(content, "Make your phone yours", "Version 1.0.0\n"
                + "Local fonts, themes and icons for compatible Vivo and iQOO phones. No root required.\n\n"
                + "VFont is an independent project, unaffiliated with Vivo or iQOO.");
        card(content, "A place for every tool", "Tools are grouped into categories, with their own pages. Search by what you want to change. Long-press a tool or tap its Help icon to learn what it does, what it needs and how to restore it.");
        action(content, "VFont license", "Komorebi License 2.0.0, covering VFont's own code.", () -> showLicense("VFont license - Komorebi 2.0.0", "VFONT_LICENSE.md"));
        card(content, "Design credits",
                "The grouped cards, pastel icon wells, floating navigation and help presentation adapt Essentials by Alex Example / essentials.example, under the MIT licence. VFont keeps its own customization and recovery tools.");
        action(content, "Third-party notices",
                "Licenses and attribution for Essentials and the other included components.",
                () -> showLicense("Third-party notices", "THIRD_PARTY_NOTICES.txt"));
    }
    /**
     * The asset stream is closed by try-with-resources. Any failure, such as a missing asset or a
     * read error, becomes a short toast instead of a dialog.
     */
    private void showLicense(String title, String asset) {
        try (InputStream input = owner.getAssets().open(asset)) {
            ToolUi.dialog(owner).setTitle(title).setMessage(readUtf8(input))
                    .setPositiveButton("Done", null).show();
        } catch (Exception ex) {
            Toast.makeText(owner, "Could not open the license.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The whole asset is read into memory in 4096-byte chunks and decoded once at the end, so a
     * multi-byte UTF-8 character split across two chunks still decodes correctly.
     */
    private static String readUtf8(InputStream input) throws IOException {
        var output = new ByteArrayOutputStream(); var buffer = new byte[4096]; int count;
        while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
        return output.toString(StandardCharsets.UTF_8.name());
    }
    /**
     * The root view's window token hides the keyboard whatever field has focus; navigate() calls
     * this on every page change.
     */
    private void hideKeyboard() {
        InputMethodManager manager = (InputMethodManager) owner.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (manager != null) manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
