/*
 * Lists the device's launcher apps and lets the user give one app new artwork or, in batch mode
 * (the "batch" intent extra), select many apps and apply icon pack choices to them together. A
 * single-thread executor loads packs and entries, renders icons and calls the icon service.
 * Results return through runOnUiThread and are dropped when the activity is destroyed or when
 * loadGeneration or suggestionGeneration has moved on. The busy, loading and importing flags gate
 * nearly every user action, and updateControls re-derives enabled states from them. Applying needs
 * a compatibility result that allows it; otherwise the requested apps are kept as pending, a check
 * or a trial icon test runs first, and the pending list is applied after a successful check or a
 * confirmed trial.
 */
package dev.quadavik;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.IntConsumer;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

// Guides a single app icon change or applies icon packs to many apps.
public final class IconsActivity extends Activity {
    /**
     * Each index matches one FILTER_* constant below. The array length also sizes filterButtons
     * and the per-filter totals in updateCount. A new name needs its own constant and a branch in
     * matchesFilter, because that method's last return treats any other value as No match.
     */
    private static final String[] FILTER_NAMES =
            {"Matching", "Pack", "Selected", "No match", "All"};
    private static final int FILTER_MATCHING = 0;
    private static final int FILTER_PACK = 1;
    private static final int FILTER_SELECTED = 2;
    private static final int FILTER_UNMATCHED = 3;
    private static final int FILTER_ALL = 4;
    /**
     * Request code for the image document picker started in chooseArtwork; onActivityResult only
     * acts on results carrying this code.
     */
    private static final int IMPORT_IMAGE = 42;

    // Runs loading, icon rendering and service calls off the UI thread.
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Holds every view made by button(), plus the help button and the search field, so that
     * updateControls can enable or disable them together. dialogButton takes its buttons back out
     * of this list, so views in dismissed dialogs are not kept here.
     */
    private final List<View> controls = new ArrayList<>();
    /**
     * Palette loaded in onCreate. Colors are stored as longs and color() narrows them to ARGB
     * ints.
     */
    private JSONObject colors;
    /**
     * Latest compatibility object from the service, or the cached one read from last-icons.json at
     * startup; null means no check result is known. run, updateControls and the trial dialogs
     * branch on its pending_trial, can_apply and capable flags.
     */
    private JSONObject compatibility;
    /**
     * At most one dialog is tracked here; dialog() dismisses the previous one before building the
     * next.
     */
    private AlertDialog activeDialog;
    /**
     * Installed packs followed by one "No automatic pack" entry with an empty package, which
     * showPacks always appends last. refreshPacksIfChanged skips that last element when it
     * compares lists.
     */
    private List<IconPacks.Pack> packs = new ArrayList<>();
    /**
     * Every app entry loaded for the current pack. load replaces the list instead of clearing it,
     * so a worker still holding the old list does not see it change.
     */
    private List<IconPacks.Entry> entries = new ArrayList<>();
    /**
     * Subset of entries that passes the current filter chip and search query. filter rebuilds it,
     * and the main adapter reads it directly.
     */
    private List<IconPacks.Entry> visible = new ArrayList<>();
    /**
     * Currently loaded pack; an empty pkg means no automatic pack, and several methods check for
     * that before offering pack-only actions.
     */
    private IconPacks.Pack pack;
    private BaseAdapter adapter;
    private LinearLayout packCard, selection, actions;
    private View trialNotice, bottomNavigation;
    private Button sourceButton, selectShownButton, clearShownButton, selectionOptionsButton,
            applyButton;
    private final Button[] filterButtons = new Button[FILTER_NAMES.length];
    private int filterMode = FILTER_MATCHING;
    private TextView intro;
    private TextView packHint, status, count, note;
    private EditText search;
    private ListView list;
    /**
     * busy covers a service operation started by run, loading covers a pack load, a suggestion
     * search or a save of pack choices, and importing covers an image import. Most handlers return
     * early while any of them is set.
     */
    private boolean busy, loading = true, importing, batchMode;
    /**
     * initialCheckPending lets checkOnOpen start the automatic phone check only once per activity
     * instance. themeChanged records a configuration change that arrived during work, so the
     * activity is recreated later. keyboardVisible tracks the IME inset for updateMode.
     */
    private boolean initialCheckPending = true, themeChanged, keyboardVisible;
    /**
     * Each load() increments loadGeneration, and each suggestion search or cancel increments
     * suggestionGeneration. Worker results carry the value they started with and are ignored if it
     * no longer matches.
     */
    private int loadGeneration, suggestionGeneration;
    /**
     * Future of the running suggestion search, kept so that cancelSuggestions and onDestroy can
     * interrupt it.
     */
    private java.util.concurrent.Future<?> suggestionTask;
    /**
     * pendingImage is the flattened component waiting for a document picker result. resumeEditor
     * is the component whose editor should reopen once a pack load or image import finishes.
     */
    private String query = "", pendingImage, resumeEditor;
    /**
     * Flattened components of a pending apply, restored from saved state or preferences. The first
     * load that follows turns them into pendingApply entries if pendingPack matches.
     */
    private ArrayList<String> pendingComponents;
    private String pendingPack;
    /**
     * Entries to apply once a check or trial allows applying. Saved state and preferences keep
     * their components so that the list survives recreation.
     */
    private List<IconPacks.Entry> pendingApply;

    private void setStatus(CharSequence message) {
        // An empty message also hides the status view so it takes no space.
        status.setText(message);
        status.setVisibility(message.length() == 0 ? View.GONE : View.VISIBLE);
    }

    private int dp(int value) {
        // Scales by screen density and rounds. At density 2.75, dp(16) is 44 pixels.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private int color(String key) {
        // A missing key gives 0, which is fully transparent. The cast keeps the low 32 bits, so a
        // stored 0xffRRGGBB long becomes the negative int that Android uses for an opaque color.
        return (int) colors.optLong(key);
    }

    private GradientDrawable shape(String color, int radius) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(color(color));
        background.setCornerRadius(dp(radius));
        return background;
    }

    private void surface(View view, String color, int radius) {
        // The ripple uses the primary color with its alpha replaced by 0x20, roughly 12% opacity.
        // For example, 0xff3366cc becomes 0x203366cc. The content and the mask get separate shape
        // instances of the same color and radius.
        view.setBackground(new RippleDrawable(
                ColorStateList.valueOf(color("primary") & 0x00ffffff | 0x20000000),
                shape(color, radius), shape(color, radius)));
    }

    private TextView text(String value, int size) {
        TextView label = new TextView(this);
        label.setText(value);
        label.setTextSize(size);
        label.setTextColor(color("text"));
        return label;
    }

    private LinearLayout column() {
        LinearLayout group = new LinearLayout(this);
        group.setOrientation(LinearLayout.VERTICAL);
        return group;
    }

    private LinearLayout row() {
        LinearLayout group = new LinearLayout(this);
        group.setGravity(Gravity.CENTER_VERTICAL);
        return group;
    }

    /**
     * Builds the standard pill button, styles it through ToolUi and registers it in controls. The
     * ToolUi.bind tag depends on batchMode at creation time, which is why onCreate settles
     * batchMode before it builds any view.
     */
    private Button button(String label, boolean primary, Runnable action) {
        Button control = new Button(this);
        control.setText(label);
        control.setTextSize(14);
        control.setAllCaps(false);
        control.setTypeface(null, Typeface.BOLD);
        control.setTextColor(color(primary ? "on_primary" : "on_secondary"));
        control.setPadding(dp(16), dp(10), dp(16), dp(10));
        control.setMinHeight(dp(48));
        control.setStateListAnimator(null);
        control.setElevation(0f);
        control.setMinimumWidth(0);
        control.setMinWidth(0);
        // surface sets the ripple background first, and ToolUi.buttonStyle then runs on top of it.
        surface(control, primary ? "primary" : "secondary", 24);
        ToolUi.buttonStyle(control, colors, primary);
        control.setOnClickListener(view -> action.run());
        ToolUi.bind(control, this, batchMode ? "icon_packs" : "icons");
        ToolUi.press(control);
        controls.add(control);
        return control;
    }

    /**
     * Compact single-line variant used for filter and selection chips; long labels are cut with an
     * ellipsis.
     */
    private Button chip(String label, Runnable action) {
        Button control = button(label, false, action);
        control.setTextSize(13);
        control.setMinHeight(dp(40));
        control.setPadding(dp(12), dp(6), dp(12), dp(6));
        control.setSingleLine(true);
        control.setEllipsize(TextUtils.TruncateAt.END);
        return control;
    }

    private Button dialogButton(String label, boolean primary, Runnable action) {
        // Removed from controls so that updateControls does not toggle buttons that live inside
        // dialogs.
        Button control = button(label, primary, action);
        controls.remove(control);
        return control;
    }

    /**
     * Rounded search input using the palette colors. Clearing the background tint keeps the
     * platform tint from recoloring the custom shape.
     */
    private EditText searchField(String hint) {
        EditText field = new EditText(this);
        field.setSingleLine(true);
        field.setHint(hint);
        field.setTextColor(color("text"));
        field.setHintTextColor(color("muted"));
        field.setTextSize(16);
        field.setPadding(dp(20), dp(12), dp(20), dp(12));
        field.setMinHeight(dp(52));
        field.setBackground(shape("surface", 26));
        field.setBackgroundTintList(null);
        return field;
    }

    private void pair(LinearLayout group, View left, View right) {
        // Gives both views half of the row's width each, with a 12dp gap after the left view.
        LinearLayout.LayoutParams first = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        first.setMarginEnd(dp(12));
        group.addView(left, first);
        group.addView(right, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    }

    private void add(LinearLayout group, View view, int height, int topMargin) {
        // Buttons count as TextViews here. For TextViews and LinearLayouts a positive height
        // becomes a minimum height with wrap_content, so larger text can still grow the view.
        // Other views, such as lists and the picker panel, get that exact height in dp. For
        // example, add(group, list, 360, 12) fixes the list at dp(360).
        if (height > 0 && (view instanceof TextView || view instanceof LinearLayout)) {
            view.setMinimumHeight(dp(height));
            height = LinearLayout.LayoutParams.WRAP_CONTENT;
        }
        // Negative heights (MATCH_PARENT, WRAP_CONTENT) pass through unchanged; any non-negative
        // height is converted from dp.
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                height >= 0 ? dp(height) : height);
        parameters.topMargin = dp(topMargin);
        group.addView(view, parameters);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // The palette is loaded first because every view builder below reads colors through
        // color().
        colors = MainActivity.palette(this);
        try {
            // Stores the background as an unsigned long, the same form as the other palette
            // entries. The checked exception is turned into an AssertionError.
            colors.put("background", ToolUi.background(colors) & 0xffffffffL);
        } catch (Exception exception) {
            throw new AssertionError(exception);
        }
        MainActivity.styleSystemBars(getWindow(), colors);
        // The intent decides the mode first. Saved state then overrides it, and a persisted
        // pending trial can override it again below.
        batchMode = getIntent().getBooleanExtra("batch", false);
        if (state != null) {
            // Without filter_mode in the saved state, the boolean matches_only picks the chip:
            // true or absent gives Matching, false gives All.
            filterMode = state.getInt("filter_mode", state.getBoolean("matches_only", true)
                    ? FILTER_MATCHING : FILTER_ALL);
            query = state.getString("query", "");
            pendingImage = state.getString("image_app");
            batchMode = state.getBoolean("batch");
            resumeEditor = state.getString("editor");
            pendingComponents = state.getStringArrayList("pending_apply");
            pendingPack = state.getString("pending_pack");
        }
        // With no pending list in the saved state, preferences written by rememberPending restore
        // the pending apps, the pack and the mode. getPreferences uses a file named after the
        // activity's local class name, the same file hasPendingTrial reads.
        if (pendingComponents == null && hasPendingTrial(this)) {
            pendingComponents = new ArrayList<>(getPreferences(MODE_PRIVATE)
                    .getStringSet("pending_apply", Set.of()));
            pendingPack = getPreferences(MODE_PRIVATE).getString("pending_pack", "");
            batchMode = getPreferences(MODE_PRIVATE).getBoolean("pending_batch", false);
        }
        LinearLayout root = column();
        root.setBackgroundColor(color("background"));
        LinearLayout content = column();
        // Caps the header scroll area at half of the available height with an AT_MOST spec, so the
        // pack card and the status text can never push the app list off screen. With 1600px
        // available it may use at most 800px. An unknown size of 0 keeps the original spec.
        ScrollView scroll = new ScrollView(this) {
            @Override
            protected void onMeasure(int width, int height) {
                int available = MeasureSpec.getSize(height);
                super.onMeasure(width, available > 0 ? MeasureSpec.makeMeasureSpec(
                        available / 2, MeasureSpec.AT_MOST) : height);
            }
        };
        scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(content);
        root.addView(scroll, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        // Keep the main controls usable beside keyboards and cutouts.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            Insets safeInsets = insets.getInsets(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
            // Padding is the fixed dp margin plus the system bar, cutout and keyboard insets, so
            // the search field and list end above the keyboard.
            root.setPadding(dp(20) + safeInsets.left, dp(8) + safeInsets.top,
                    dp(20) + safeInsets.right, dp(12) + safeInsets.bottom);
            boolean nextKeyboard = insets.isVisible(WindowInsets.Type.ime());
            // updateMode runs only when keyboard visibility flips, not on every inset pass.
            if (keyboardVisible != nextKeyboard) {
                keyboardVisible = nextKeyboard;
                updateMode();
            }
            // The insets are returned rather than consumed, so child views still receive them.
            return insets;
        });

        LinearLayout top = row();
        TextView title = text(batchMode ? "Icon packs" : "App icons", 26);
        title.setTypeface(null, Typeface.BOLD);
        top.addView(title, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        android.widget.ImageButton help = ToolUi.iconButton(
                this, colors, R.drawable.vf_rounded_settings_24,
                "Icon options and help", this::showTools);
        controls.add(help);
        top.addView(help, new LinearLayout.LayoutParams(dp(48), dp(48)));
        add(content, top, LinearLayout.LayoutParams.WRAP_CONTENT, 0);
        intro = text("", 14);
        intro.setVisibility(View.GONE);

        // Shown by updateControls only while the compatibility result has pending_trial set.
        trialNotice = button("Finish your icon test", false,
                this::showTrialResult);
        add(content, trialNotice, 48, 8);
        packCard = column();
        // Its label changes to the loaded pack's name after each load.
        sourceButton = button("Choose icon pack", false, this::chooseSource);
        sourceButton.setTag("choose-icon-source");
        add(packCard, sourceButton, 52, 0);
        add(content, packCard, LinearLayout.LayoutParams.WRAP_CONTENT, 8);
        packHint = text("", 12);
        add(packCard, packHint, LinearLayout.LayoutParams.WRAP_CONTENT, 6);
        // The first text the user sees until load() finishes; setStatus hides the view whenever
        // the message is empty.
        status = text("Loading your apps…", 13);
        status.setTextColor(color("muted"));
        status.setPadding(dp(4), 0, dp(4), 0);
        add(content, status, LinearLayout.LayoutParams.WRAP_CONTENT, 8);

        search = searchField("Find an app");
        // The restored query is set before the watcher is attached, so it does not trigger filter
        // here; the later load applies it.
        search.setText(query);
        controls.add(search);
        add(root, search, 52, 14);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence value, int start, int before, int count) {
                // The query is lowercased with Locale.ROOT to match the lowercase comparisons in
                // filter.
                query = value.toString().toLowerCase(Locale.ROOT);
                filter();
            }

            @Override
            public void afterTextChanged(Editable value) {}
        });

        count = text("Choose an app below", 13);
        count.setTypeface(null, Typeface.BOLD);
        add(root, count, LinearLayout.LayoutParams.WRAP_CONTENT, 12);
        selection = column();
        HorizontalScrollView filters = new HorizontalScrollView(this);
        filters.setHorizontalScrollBarEnabled(false);
        LinearLayout filterRow = row();
        // One chip per filter name. The index is copied into filter for the lambda, and the tag is
        // the lowercase name with spaces as dashes, such as filter:no-match.
        for (int i = 0; i < FILTER_NAMES.length; i++) {
            int filter = i;
            Button control = chip(FILTER_NAMES[i], () -> setFilter(filter));
            control.setTag("filter:" + FILTER_NAMES[i].toLowerCase(Locale.ROOT)
                    .replace(' ', '-'));
            LinearLayout.LayoutParams chipLayout = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            if (i > 0) chipLayout.setMarginStart(dp(6));
            filterRow.addView(control, chipLayout);
            filterButtons[i] = control;
        }
        filters.addView(filterRow, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        selection.addView(filters, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // With fillViewport, the three equal-weight chips stretch across the full width when they
        // fit and scroll sideways when they do not.
        HorizontalScrollView selectionActions = new HorizontalScrollView(this);
        selectionActions.setHorizontalScrollBarEnabled(false);
        selectionActions.setFillViewport(true);
        LinearLayout selectionRow = row();
        selectShownButton = chip("Select shown", () -> select(true));
        selectShownButton.setTag("select-shown");
        clearShownButton = chip("Clear shown", () -> select(false));
        clearShownButton.setTag("clear-shown");
        selectionOptionsButton = chip("Select options", this::showSelectionOptions);
        selectionOptionsButton.setTag("selection-options");
        Button[] selectionButtons = {
                selectShownButton, clearShownButton, selectionOptionsButton
        };
        for (int i = 0; i < selectionButtons.length; i++) {
            LinearLayout.LayoutParams selectionLayout = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            if (i > 0) selectionLayout.setMarginStart(dp(8));
            selectionRow.addView(selectionButtons[i], selectionLayout);
        }
        selectionActions.addView(selectionRow, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams selectionLayout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        selectionLayout.topMargin = dp(8);
        selection.addView(selectionActions, selectionLayout);
        add(root, selection, LinearLayout.LayoutParams.WRAP_CONTENT, 8);

        // Transparent dividers with a height give an 8dp gap between the rounded rows.
        list = new ListView(this);
        list.setDivider(new ColorDrawable(Color.TRANSPARENT));
        list.setDividerHeight(dp(8));
        list.setVerticalScrollBarEnabled(false);
        list.setSelector(android.R.color.transparent);
        TextView empty = text("No matching apps", 15);
        empty.setGravity(Gravity.CENTER);
        empty.setTextColor(color("muted"));
        // The empty label sits over the list in a FrameLayout; setEmptyView makes the ListView
        // show it only while the adapter has no rows.
        FrameLayout listHolder = new FrameLayout(this);
        listHolder.addView(list, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        listHolder.addView(empty, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        list.setEmptyView(empty);
        // Reads the visible field on each call, so filter only needs to swap the list and notify.
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return visible.size();
            }

            @Override
            public Object getItem(int position) {
                return visible.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View reuse, ViewGroup parent) {
                LinearLayout item;
                android.widget.ImageView icon;
                TextView title;
                TextView backend;
                CheckBox checked;
                android.widget.ImageButton design;
                // New rows cache their child views in a tag array in the fixed order icon, title,
                // backend, checked, design. The reuse branch casts them back in the same order, so
                // both branches must change together.
                if (reuse == null) {
                    item = row();
                    item.setPadding(dp(12), dp(8), dp(12), dp(8));
                    item.setMinimumHeight(dp(64));
                    icon = new android.widget.ImageView(IconsActivity.this);
                    item.addView(icon, new LinearLayout.LayoutParams(dp(48), dp(48)));
                    LinearLayout labels = column();
                    labels.setPadding(dp(14), 0, dp(8), 0);
                    title = text("", 16);
                    title.setMaxLines(2);
                    backend = text("", 12);
                    backend.setTextColor(color("muted"));
                    backend.setMaxLines(2);
                    labels.addView(title);
                    labels.addView(backend);
                    item.addView(labels, new LinearLayout.LayoutParams(
                            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                    checked = new CheckBox(IconsActivity.this);
                    checked.setMinimumWidth(dp(48));
                    checked.setMinimumHeight(dp(48));
                    checked.setButtonTintList(new ColorStateList(
                            new int[][]{
                                    new int[]{android.R.attr.state_checked},
                                    new int[0]},
                            new int[]{color("primary"), color("muted")}));
                    item.addView(checked);
                    design = ToolUi.iconButton(IconsActivity.this, colors,
                            R.drawable.vf_rounded_brush_24, "Customize icon", () -> {});
                    item.addView(design, new LinearLayout.LayoutParams(
                            dp(48), dp(48)));
                    item.setTag(new Object[]{icon, title, backend, checked, design});
                } else {
                    item = (LinearLayout) reuse;
                    Object[] parts = (Object[]) item.getTag();
                    icon = (android.widget.ImageView) parts[0];
                    title = (TextView) parts[1];
                    backend = (TextView) parts[2];
                    checked = (CheckBox) parts[3];
                    design = (android.widget.ImageButton) parts[4];
                }
                IconPacks.Entry entry = visible.get(position);
                title.setText(entry.label);
                checked.setChecked(entry.selected);
                // The checkbox and the edit button only appear in batch mode; in single mode
                // tapping the row opens the editor.
                checked.setVisibility(batchMode ? View.VISIBLE : View.GONE);
                design.setVisibility(batchMode ? View.VISIBLE : View.GONE);
                design.setContentDescription("Edit icon for " + entry.label);
                design.setOnClickListener(view -> showAppEditor(entry));
                // The background is rebuilt on every bind because selection state changes the
                // color.
                surface(item, batchMode && entry.selected ? "secondary" : "surface", 20);
                item.setContentDescription((batchMode ? "Select " : "Customize ")
                        + entry.label);
                checked.setContentDescription("Select " + entry.label);
                // Checkboxes are disabled during work; the click handlers below check the same
                // flags again, because a tap can arrive before the next refresh.
                checked.setEnabled(!busy && !loading && !importing);
                backend.setText(!entry.supported
                        ? "This app can't be changed yet"
                        : batchMode ? sourceLabel(entry)
                        : "Tap to choose a new icon");
                // In batch mode the preview comes from IconChoices for the current pack. If that
                // throws and the entry still counts as ready, the subtitle asks for the icon to be
                // chosen again. The system activity icon is the fallback, and no image is shown if
                // that also fails.
                try {
                    icon.setImageDrawable(batchMode
                            ? IconChoices.drawable(IconsActivity.this, entry, pack)
                            : getPackageManager().getActivityIcon(entry.component));
                } catch (Exception exception) {
                    if (batchMode && IconChoices.ready(IconsActivity.this, entry))
                        backend.setText("Choose this icon again");
                    try {
                        icon.setImageDrawable(getPackageManager()
                                .getActivityIcon(entry.component));
                    } catch (Exception missing) {
                        icon.setImageDrawable(null);
                    }
                }
                checked.setOnClickListener(view -> {
                    if (busy || loading || importing) return;
                    // Checking an entry that has no ready choice is undone, and the editor opens
                    // instead. A manual check therefore selects only entries that already have
                    // usable artwork.
                    if (checked.isChecked() && !IconChoices.ready(
                            IconsActivity.this, entry)) {
                        checked.setChecked(false);
                        showAppEditor(entry);
                        return;
                    }
                    // Every change is written to preferences and followed by filter, so the
                    // Selected chip count and the row background update immediately.
                    entry.selected = checked.isChecked();
                    rememberSelection();
                    filter();
                });
                item.setOnClickListener(view -> {
                    if (busy || loading || importing) return;
                    if (!batchMode) {
                        showAppEditor(entry);
                        return;
                    }
                    // Rows without a ready choice open the editor rather than toggling selection,
                    // the same rule the checkbox follows.
                    if (!IconChoices.ready(IconsActivity.this, entry)) {
                        showAppEditor(entry);
                        return;
                    }
                    entry.selected = !entry.selected;
                    rememberSelection();
                    filter();
                });
                return item;
            }
        };
        list.setAdapter(adapter);
        LinearLayout.LayoutParams listLayout = new LinearLayout.LayoutParams(
                MATCH_PARENT, 0, 1);
        listLayout.topMargin = dp(12);
        listLayout.bottomMargin = dp(4);
        root.addView(listHolder, listLayout);

        actions = column();
        // Reviews every selected entry, including ones hidden by the current filter or search.
        applyButton = button("Review selected apps", true, () -> showReview(selectedEntries()));
        add(actions, applyButton, 52, 0);
        add(root, actions, WRAP_CONTENT, 10);
        note = text("", 12);
        note.setVisibility(View.GONE);
        // The navigation's back action is ignored while a service operation is running.
        bottomNavigation = ToolUi.navigation(this, colors,
                batchMode ? "Icon packs" : "App icons",
                () -> { if (!busy) finish(); },
                batchMode ? "icon_packs" : "icons");
        root.addView(bottomNavigation);
        setContentView(root);
        root.requestApplyInsets();
        updateMode();
        updateControls();
        // On Android 13 and later back presses go through this callback; older versions use the
        // onBackPressed override below. Both refuse to finish while busy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, () -> { if (!busy) finish(); });
        }

        // Initial load on the worker: read the cached service response, list the installed packs,
        // then continue on the UI thread. If the worker refuses the task, the rejected callback
        // clears loading so the screen does not stay locked.
        submitTask(() -> {
            try {
                JSONObject cached = null;
                File cache = new File(getFilesDir(), "last-icons.json");
                // Files of 256 KiB or more are skipped, and any parse error just leaves the cache
                // unused.
                if (cache.isFile() && cache.length() < 256 * 1024) {
                    try {
                        JSONObject value = new JSONObject(new String(
                                Files.readAllBytes(cache.toPath()), StandardCharsets.UTF_8));
                        cached = value.optJSONObject("compatibility");
                        // Ignore a cached check from other system software unless a trial is pending.
                        if (cached != null && !cached.optBoolean("pending_trial")
                                && !Build.FINGERPRINT.equals(
                                        cached.optString("software_fingerprint")))
                            cached = null;
                    } catch (Exception ignored) {}
                }
                List<IconPacks.Pack> installed = IconPacks.installed(this);
                // Copied into an effectively final local so the UI lambda can capture it.
                JSONObject previous = cached;
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    // The cached compatibility is set before showPacks starts the pack load, so
                    // checkOnOpen and resumeTrial at the end of that load see it.
                    compatibility = previous;
                    showPacks(installed);
                    updateControls();
                });
            } catch (Exception exception) {
                runOnUiThread(() -> {
                    if (!isDestroyed()) {
                        loading = false;
                        showError(exception);
                        updateControls();
                    }
                });
            }
        }, () -> {
            loading = false;
            updateControls();
        });
    }

    @Override
    public void onBackPressed() {
        if (!busy) super.onBackPressed();
    }

    /**
     * Called on the UI thread. It returns false and runs rejected (which may be null) when the
     * activity is destroyed, the executor is shut down, or execute throws
     * RejectedExecutionException.
     */
    private boolean submitTask(Runnable task, Runnable rejected) {
        if (isDestroyed() || worker.isShutdown()) {
            if (rejected != null) rejected.run();
            return false;
        }
        try {
            worker.execute(task);
            return true;
        } catch (RejectedExecutionException ignored) {
            if (rejected != null) rejected.run();
            return false;
        }
    }

    /**
     * Appends the no-pack entry, then picks the pack to load. A theme extra from the intent wins
     * as "theme:<name>" and is removed so that later calls fall back to the saved preference. The
     * last matching index wins, and 0 is the default. With no packs installed, packs holds only
     * the no-pack entry and that entry loads.
     */
    private void showPacks(List<IconPacks.Pack> installed) {
        if (isDestroyed()) return;
        packs = new ArrayList<>(installed);
        packs.add(new IconPacks.Pack("No automatic pack", ""));
        String theme = getIntent().getStringExtra("theme");
        String savedPackage = theme == null
                ? getPreferences(MODE_PRIVATE).getString("pack", "")
                : "theme:" + theme;
        getIntent().removeExtra("theme");
        int selected = 0;
        for (int i = 0; i < packs.size(); i++)
            if (packs.get(i).pkg.equals(savedPackage)) selected = i;
        load(packs.get(selected));
    }

    private void load(IconPacks.Pack item) {
        // A pack cannot be switched while a service operation is running.
        if (busy) return;
        // Pending apps belong to one pack, so switching to a different package drops them.
        if (pack != null && !pack.pkg.equals(item.pkg)) clearPending();
        pack = item;
        loading = true;
        setStatus("Loading your apps…");
        // The entries are emptied and filtered right away, so the old pack's rows vanish while the
        // new ones load.
        entries = new ArrayList<>();
        filter();
        updateControls();
        // Capturing the incremented generation lets a later load() make this result stale; the UI
        // callback checks it before touching state.
        int currentLoad = ++loadGeneration;
        submitTask(() -> {
            try {
                List<IconPacks.Entry> loaded = IconPacks.entries(this, item);
                // Selections are kept per pack under selected:<pkg> as flattened component names.
                Set<String> saved = getPreferences(MODE_PRIVATE)
                        .getStringSet("selected:" + item.pkg, new HashSet<>());
                for (IconPacks.Entry entry : loaded)
                    entry.selected = saved.contains(entry.component.flattenToString());
                // Counts entries with pack artwork for the hint shown under the pack button.
                int matchingCount = 0;
                for (IconPacks.Entry entry : loaded)
                    if (entry.hasArtwork()) matchingCount++;
                int matches = matchingCount;
                runOnUiThread(() -> {
                    if (isDestroyed() || currentLoad != loadGeneration) return;
                    entries = loaded;
                    loading = false;
                    // Pending apps resolve only once. If this pack is the pending pack,
                    // pendingApply is rebuilt from the entries still present and cleared when none
                    // remain; any other pack clears it. pendingComponents is then dropped.
                    if (pendingComponents != null) {
                        if (item.pkg.equals(pendingPack)) {
                            pendingApply = new ArrayList<>();
                            for (IconPacks.Entry entry : loaded)
                                if (pendingComponents.contains(
                                        entry.component.flattenToString()))
                                    pendingApply.add(entry);
                            if (pendingApply.isEmpty()) clearPending();
                        } else clearPending();
                        pendingComponents = null;
                    }
                    // The loaded pack is remembered so the next start reopens it.
                    getPreferences(MODE_PRIVATE).edit().putString(
                            "pack", item.pkg).apply();
                    setStatus("");
      sourceButton.setText(item.pkg.isEmpty()
              ? "Choose icon pack" : item.name);
packHint.setText(item.pkg.isEmpty()
 ? "Choose artwork from an app preview."
 : matches + " matching icons. Custom choices are kept.");
                    filter();
                    updateControls();
                    // A deferred configuration change wins and recreates the activity. Otherwise
                    // an editor waiting from an image import reopens. Only when neither applies
                    // does the automatic check run and a pending trial prompt appear.
                    if (themeChanged && !importing) {
                        recreate();
                    } else if (resumeEditor != null && !importing) {
                        IconPacks.Entry pending = findEntry(resumeEditor);
                        resumeEditor = null;
                        if (pending != null) showAppEditor(pending);
                    } else {
                        checkOnOpen();
                        resumeTrial();
                    }
                });
            } catch (Exception exception) {
                runOnUiThread(() -> {
                    if (!isDestroyed() && currentLoad == loadGeneration) {
                        loading = false;
                        setStatus("Could not read this pack: "
                                + exception.getMessage());
                        updateControls();
                        // A failed load still performs a configuration change that was deferred
                        // during loading.
                        if (themeChanged && !importing) recreate();
                    }
                });
            }
        }, () -> {
            loading = false;
            updateControls();
        });
    }

    // Whether the entry's icon comes from the current pack.
    private boolean usesPack(IconPacks.Entry entry) {
        // Photo and other-app choices never count as pack icons. A theme choice counts only when
        // the loaded pack is that same theme, an explicit pack choice compares package names, and
        // without a choice the entry's own artwork decides. For example, loaded pack "theme:ocean"
        // with choice {"theme":"ocean"} gives true.
        if (pack == null || pack.pkg.isEmpty()) return false;
        JSONObject choice = IconChoices.get(this, entry.component);
        if (choice.has("photo") || choice.has("app")) return false;
        if (choice.has("theme"))
            return pack.pkg.equals("theme:" + choice.optString("theme"));
        return choice.has("pack") ? pack.pkg.equals(choice.optString("pack"))
                : entry.hasArtwork();
    }

    private boolean matchesFilter(IconPacks.Entry entry, int filter) {
        // In single-app mode every filter passes, so only the search query narrows the list.
        if (!batchMode || filter == FILTER_ALL) return true;
        if (filter == FILTER_MATCHING) return IconChoices.ready(this, entry);
        if (filter == FILTER_PACK) return entry.supported && usesPack(entry);
        if (filter == FILTER_SELECTED) return entry.selected;
        // The final case is No match: supported apps that have no ready icon choice.
        return entry.supported && !IconChoices.ready(this, entry);
    }

    private void setFilter(int filter) {
        if (busy || loading || importing) return;
        filterMode = filter;
        filter();
    }

    private void filter() {
        // visible is replaced, not cleared, so the adapter never sees a half-built list. An entry
        // shows if it passes the filter and the query is empty or found in its lowercase label or
        // package name.
        visible = new ArrayList<>();
        for (IconPacks.Entry entry : entries) {
            if (matchesFilter(entry, filterMode) && (query.isEmpty()
                    || entry.label.toLowerCase(Locale.ROOT).contains(query)
                    || entry.component.getPackageName().toLowerCase(Locale.ROOT)
                    .contains(query))) visible.add(entry);
        }
        // The null check covers calls made before the adapter exists; updateCount runs either way.
        if (adapter != null) adapter.notifyDataSetChanged();
        updateCount();
    }

    private List<IconPacks.Entry> selectedEntries() {
        // Collects from all entries, not just visible ones, so actions include selections hidden
        // by filters.
        List<IconPacks.Entry> selected = new ArrayList<>();
        for (IconPacks.Entry entry : entries)
            if (entry.selected) selected.add(entry);
        return selected;
    }

    private IconPacks.Entry findEntry(String component) {
        for (IconPacks.Entry entry : entries)
            if (entry.component.flattenToString().equals(component)) return entry;
        return null;
    }

    private String sourceLabel(IconPacks.Entry entry) {
        // Checks choices in priority order: photo, other app, theme, then pack. The theme branch
        // also covers entries with no pack choice but a themeId, looking up "theme:<id>" among the
        // loaded packs. For example, themeId "ocean" with no choice shows the installed theme's
        // name, or "Saved theme icon" if it is not listed.
        JSONObject choice = IconChoices.get(this, entry.component);
        if (choice.has("photo")) return "Your photo";
        if (choice.has("app")) return "Another app's icon";
        if (choice.has("theme") || !choice.has("pack") && !entry.themeId.isEmpty()) {
            String themeKey = "theme:" + choice.optString("theme", entry.themeId);
            for (IconPacks.Pack installed : packs)
                if (installed.pkg.equals(themeKey)) return installed.name;
            return "Saved theme icon";
        }
        // Without an explicit pack choice, the current pack is named, unless the entry has no
        // drawable, in which case the no-match prompt is shown instead.
        String packageName = choice.optString("pack",
                pack == null ? "" : pack.pkg);
        if (!choice.has("pack") && entry.drawable == 0)
            return "No matching icon · Tap to choose";
        for (IconPacks.Pack installed : packs)
            if (installed.pkg.equals(packageName)) return installed.name;
        return "Saved pack icon";
    }

    private void chooseSource() {
        // Nothing happens during work or before the pack list has loaded.
        if (busy || loading || importing || packs.isEmpty()) return;
        AlertDialog dialog = dialog("Choose icon source", "");
        LinearLayout group = dialogContent();
        for (int index = 0; index < packs.size(); index++) {
            IconPacks.Pack installed = packs.get(index);
            // The current pack's button uses the primary style. Comparison is by object identity,
            // so only a different list item triggers a reload.
            Button item = dialogButton(installed.name, installed == pack, () -> {
                dialog.dismiss();
                if (pack != installed) load(installed);
            });
            add(group, item, 52, index == 0 ? 4 : 10);
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(group);
        dialog.setView(scroll);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
                (opened, which) -> {});
        dialog.show();
    }

    private void updateMode() {
        // The pack card and the selection chips hide while the keyboard is open, leaving room for
        // the list under the search field. The apply button stays visible in batch mode.
        packCard.setVisibility(batchMode && !keyboardVisible
                ? View.VISIBLE : View.GONE);
        selection.setVisibility(batchMode && !keyboardVisible ? View.VISIBLE : View.GONE);
        actions.setVisibility(batchMode ? View.VISIBLE : View.GONE);
        if (bottomNavigation != null)
            bottomNavigation.setVisibility(
                    keyboardVisible ? View.GONE : View.VISIBLE);
    }

    private void updateCount() {
        // updateCount also runs from filter, which can come before all views exist, so each view
        // is null-checked.
        if (count == null) return;
        int[] totals = new int[FILTER_NAMES.length];
        // Every entry is counted against every filter, so one entry can raise several chip totals.
        // In single mode matchesFilter passes everything, so each total equals the entry count,
        // and the count line shows only the number shown.
        for (IconPacks.Entry entry : entries)
            for (int filter = 0; filter < FILTER_NAMES.length; filter++)
                if (matchesFilter(entry, filter)) totals[filter]++;
        for (int filter = 0; filter < FILTER_NAMES.length; filter++) {
            if (filterButtons[filter] == null) continue;
            filterButtons[filter].setText(
                    FILTER_NAMES[filter] + " (" + totals[filter] + ")");
            ToolUi.buttonStyle(filterButtons[filter], colors,
                    filterMode == filter);
        }
        int selected = totals[FILTER_SELECTED];
        String text = visible.size() + (visible.size() == 1 ? " app" : " apps");
        count.setText(batchMode ? selected + " selected · " + text + " shown"
                : query.isEmpty() ? text : text + " found");
        // Select shown needs at least one shown entry with a ready choice, and Clear shown needs
        // at least one shown entry that is selected.
        boolean anyReady = false, anySelected = false;
        for (IconPacks.Entry entry : visible) {
            anyReady |= IconChoices.ready(this, entry);
            anySelected |= entry.selected;
        }
        boolean idle = !busy && !loading && !importing;
        if (selectShownButton != null)
            selectShownButton.setEnabled(idle && anyReady);
        if (clearShownButton != null)
            clearShownButton.setEnabled(idle && anySelected);
        if (applyButton != null) {
            // With 1 selected the label reads "Review 1 app"; with 0 the button is disabled and
            // asks for a selection.
            applyButton.setText(selected == 0 ? "Choose apps to continue"
                    : "Review " + selected + (selected == 1 ? " app" : " apps"));
            applyButton.setEnabled(idle && selected > 0);
        }
    }

    private void rememberSelection() {
        // Skipped while loading, because load empties entries during that time and saving then
        // would overwrite the stored set with nothing.
        if (pack == null || loading) return;
        Set<String> selected = new HashSet<>();
        for (IconPacks.Entry entry : entries)
            if (entry.selected) selected.add(entry.component.flattenToString());
        getPreferences(MODE_PRIVATE).edit().putStringSet(
                "selected:" + pack.pkg, selected).apply();
    }

    private void applySelection(Predicate<IconPacks.Entry> predicate) {
        if (busy || loading || importing) return;
        for (IconPacks.Entry entry : entries)
            entry.selected = predicate.test(entry) && IconChoices.ready(this, entry);
        rememberSelection();
        filter();
        setStatus("");
    }

    private void select(boolean enabled) {
        // The shown set is copied when the chip is tapped; hidden entries keep their current
        // state.
        final Set<IconPacks.Entry> shown = new HashSet<>(visible);
        applySelection(entry -> shown.contains(entry) ? enabled : entry.selected);
    }

    // Suggests pack icons for the shown apps before saving any choice.
    private void usePackForShown() {
        // Works only in batch state with a real pack loaded. The shown list and the pack are
        // copied so later filter or pack changes do not affect the search.
        if (busy || loading || importing || pack == null || pack.pkg.isEmpty()) return;
        if (visible.isEmpty()) {
            setStatus("No apps are shown. Choose another filter first.");
            return;
        }
        IconPacks.Pack source = pack;
        final List<IconPacks.Entry> shown = new ArrayList<>(visible);
        // Setting loading blocks other actions while suggestions are built. Both generation tokens
        // are captured so a reload or a cancel makes the result stale.
        loading = true;
        updateControls();
        int loadToken = loadGeneration;
        int suggestionToken = ++suggestionGeneration;
        AlertDialog progress = dialog("Finding pack icons",
                "Preparing suggestions from " + source.name + ".");
        progress.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
                (dialog, which) -> cancelSuggestions(suggestionToken));
        progress.setOnCancelListener(dialog -> cancelSuggestions(suggestionToken));
        progress.show();
        // If the worker cannot accept the task, the progress dialog that was just shown is
        // dismissed and the screen unlocks.
        if (isDestroyed() || worker.isShutdown()) {
            progress.dismiss();
            loading = false;
            updateControls();
            return;
        }
        try {
            // submit instead of execute gives a Future that cancelSuggestions can interrupt.
            suggestionTask = worker.submit(() -> {
            try {
                final Map<IconPacks.Entry, JSONObject> choices = new LinkedHashMap<>();
                final List<IconPacks.Entry> unmatched = new ArrayList<>();
                for (IconPacks.Entry entry : shown) {
                    // Unsupported apps are skipped. Apps with pack artwork get the pack's own
                    // drawable, and the rest are matched through IconSuggestions against the
                    // pack's catalog by label and package name.
                    if (!entry.supported) continue;
                    if (entry.hasArtwork()) {
                        choices.put(entry, packChoice(source, entry.drawableName));
                    } else {
                        unmatched.add(entry);
                    }
                }
                if (!unmatched.isEmpty()) {
                    IconSuggestions suggestions = new IconSuggestions(
                            IconPacks.catalog(this, source));
                    for (IconPacks.Entry entry : unmatched) {
                        String icon = suggestions.suggest(entry.label,
                                entry.component.getPackageName());
                        // Apps without a suggestion stay out of choices; the review dialog shows
                        // them with a "Choose an icon" prompt.
                        if (icon != null) choices.put(entry, packChoice(source, icon));
                    }
                }
                runOnUiThread(() -> {
                    // Stale if a new pack load started or the suggestion was cancelled or
                    // superseded.
                    if (isDestroyed() || loadToken != loadGeneration
                            || suggestionToken != suggestionGeneration) return;
                    suggestionTask = null;
                    progress.dismiss();
                    loading = false;
                    updateControls();
                    setStatus("");
                    // Any unmatched app opens the review dialog with all found choices
                    // pre-accepted. If every supported app matched directly, the choices are saved
                    // at once.
                    if (!unmatched.isEmpty()) {
                        showPackSuggestions(source, shown, unmatched, choices,
                                new HashSet<>(choices.keySet()));
                    } else if (!choices.isEmpty()) {
                        savePackChoices(source, shown, choices);
                    } else {
                        setStatus("No supported apps are shown.");
                    }
                });
            } catch (Exception exception) {
                runOnUiThread(() -> {
                    if (!isDestroyed() && suggestionToken == suggestionGeneration) {
                        suggestionTask = null;
                        progress.dismiss();
                        loading = false;
                        showError(exception);
                        updateControls();
                    }
                });
            }
        });
        } catch (RejectedExecutionException exception) {
            progress.dismiss();
            loading = false;
            updateControls();
        }
    }

    // Invalidating the token makes a late worker result harmless.
    private void cancelSuggestions(int token) {
        // Only the current search can be cancelled. Incrementing the generation makes a callback
        // already queued from the worker return without dismissing or changing anything.
        if (token != suggestionGeneration) return;
        suggestionGeneration++;
        java.util.concurrent.Future<?> task = suggestionTask;
        if (task != null) {
            task.cancel(true);
            suggestionTask = null;
        }
        loading = false;
        setStatus("");
        updateControls();
    }

    private JSONObject packChoice(IconPacks.Pack target, String name)
            throws Exception {
        return ThemeImports.themePack(target.pkg)
                ? new JSONObject().put("theme", target.pkg.substring(6))
                        .put("icon", name)
                : new JSONObject().put("pack", target.pkg).put("drawable", name);
    }

    // Lets the user review suggested matches before saving pack choices.
    private void showPackSuggestions(IconPacks.Pack source,
            List<IconPacks.Entry> shown, List<IconPacks.Entry> unmatched,
            Map<IconPacks.Entry, JSONObject> choices,
            Set<IconPacks.Entry> accepted) {
        // The same map and accepted set are passed back in each time this dialog reopens, so
        // choices made in the icon picker survive the round trip.
        AlertDialog dialog = dialog("Review suggested icons", "");
        LinearLayout group = dialogContent();
        // The summary counts shown apps that matched the pack directly; only the unmatched apps
        // are listed below.
        TextView summary = text(shown.stream()
                .filter(entry -> entry.supported && entry.hasArtwork()).count()
                + " matches · "
                + unmatched.size() + " apps to review\n"
                + "Tap an app to choose a different icon.", 14);
        summary.setTextColor(color("muted"));
        add(group, summary, WRAP_CONTENT, 0);
        ListView suggestionList = new ListView(this);
        suggestionList.setDivider(new ColorDrawable(Color.TRANSPARENT));
        suggestionList.setDividerHeight(dp(8));
        suggestionList.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return unmatched.size();
            }

            @Override
            public Object getItem(int position) {
                return unmatched.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View reuse, ViewGroup parent) {
                LinearLayout item;
                android.widget.ImageView original;
                TextView name;
                TextView suggestion;
                android.widget.ImageView preview;
                CheckBox apply;
                if (reuse == null) {
                    item = row();
                    item.setLayoutParams(new AbsListView.LayoutParams(
                            AbsListView.LayoutParams.MATCH_PARENT,
                            AbsListView.LayoutParams.WRAP_CONTENT));
                    item.setPadding(dp(12), dp(12), dp(8), dp(12));
                    surface(item, "surface", 16);

                    original = new android.widget.ImageView(IconsActivity.this);
                    item.addView(original, new LinearLayout.LayoutParams(
                            dp(40), dp(40)));
                    LinearLayout text = column();
                    text.setPadding(dp(12), 0, dp(8), 0);
                    name = text("", 15);
                    name.setMaxLines(2);
                    name.setEllipsize(TextUtils.TruncateAt.END);
                    text.addView(name);
                    suggestion = text("", 12);
                    suggestion.setMaxLines(2);
                    suggestion.setEllipsize(TextUtils.TruncateAt.END);
                    suggestion.setTextColor(color("muted"));
                    text.addView(suggestion);
                    item.addView(text, new LinearLayout.LayoutParams(
                            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                    preview = new android.widget.ImageView(IconsActivity.this);
                    item.addView(preview, new LinearLayout.LayoutParams(
                            dp(40), dp(40)));
                    apply = new CheckBox(IconsActivity.this);
                    apply.setButtonTintList(new ColorStateList(
                            new int[][]{
                                    new int[]{android.R.attr.state_checked},
                                    new int[0]},
                            new int[]{color("primary"), color("muted")}));
                    item.addView(apply, new LinearLayout.LayoutParams(
                            dp(48), dp(48)));
                    // The view cache is tagged on the text column (child 1), not on the row,
                    // because the row's tag is overwritten below with a suggestion:<component>
                    // string. The reuse branch reads it back from getChildAt(1).
                    text.setTag(new Object[]{
                            original, name, suggestion, preview, apply});
                } else {
                    item = (LinearLayout) reuse;
                    Object[] parts = (Object[]) item.getChildAt(1).getTag();
                    original = (android.widget.ImageView) parts[0];
                    name = (TextView) parts[1];
                    suggestion = (TextView) parts[2];
                    preview = (android.widget.ImageView) parts[3];
                    apply = (CheckBox) parts[4];
                }
                IconPacks.Entry entry = unmatched.get(position);
                JSONObject choice = choices.get(entry);
                item.setTag("suggestion:"
                        + entry.component.flattenToString());
                original.setContentDescription(
                        entry.label + " previous choice");
                try {
                    // The left image shows the app's current choice rendered against the source
                    // pack, falling back to the system icon.
                    original.setImageDrawable(IconChoices.drawable(
                            IconsActivity.this, entry, source));
                } catch (Exception exception) {
                    try {
                        original.setImageDrawable(getPackageManager()
                                .getActivityIcon(entry.component));
                    } catch (Exception missing) {
                        original.setImageDrawable(null);
                    }
                }
                name.setText(entry.label);
                // Shows the suggested name with underscores as spaces; for example, ic_camera
                // becomes "ic camera".
                suggestion.setText(choice == null ? "Choose an icon"
                        : choice.optString("drawable",
                                choice.optString("icon"))
                                .replace('_', ' '));
                preview.setContentDescription(
                        entry.label + " suggested icon");
                if (choice != null) {
                    try {
                        Drawable icon;
                        // Theme packs render through ThemeImports; ordinary packs are resolved by
                        // drawable name in the pack's resources. A missing name gives id 0,
                        // getDrawable then throws, and the help icon is shown.
                        if (ThemeImports.themePack(source.pkg)) {
                            icon = ThemeImports.drawable(
                                    IconsActivity.this,
                                    source.pkg.substring(6), choice.getString(
                                            "icon"));
                        } else {
                            Resources resources = getPackageManager()
                                    .getResourcesForApplication(source.pkg);
                            int id = resources.getIdentifier(choice.getString(
                                    "drawable"), "drawable", source.pkg);
                            icon = resources.getDrawable(id, null);
                        }
                        preview.setImageDrawable(icon);
                    } catch (Exception exception) {
                        preview.setImageResource(
                                android.R.drawable.ic_menu_help);
                    }
                } else {
                    preview.setImageDrawable(null);
                }
                apply.setContentDescription(
                        "Use suggested icon for " + entry.label);
                apply.setChecked(accepted.contains(entry));
                // Apps without a suggestion cannot be accepted until one is picked by tapping the
                // row.
                apply.setEnabled(choice != null);
                apply.setOnClickListener(view -> {
                    // Updates the shared accepted set and relabels the positive button. At zero
                    // accepted the button is disabled.
                    if (apply.isChecked()) accepted.add(entry);
                    else accepted.remove(entry);
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                            .setText("Use " + accepted.size() + " pack icons");
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                            .setEnabled(!accepted.isEmpty());
                });
                // The picker replaces this dialog. Picking stores the choice and accepts it;
                // either picking or going back rebuilds this dialog from the shared state.
                item.setOnClickListener(view -> {
                    dialog.dismiss();
                    showIconPicker(entry, source, selected -> {
                        choices.put(entry, selected);
                        accepted.add(entry);
                        showPackSuggestions(source, shown, unmatched,
                                choices, accepted);
                    }, () -> showPackSuggestions(source, shown, unmatched,
                            choices, accepted));
                });
                return item;
            }
        });
        // The list is 84dp per row, kept between 112dp and 360dp: 1 row gives 112, 3 give 252, and
        // 10 give 360. fitListDialog may shrink it further.
        add(group, suggestionList, Math.min(360, Math.max(112,
                unmatched.size() * 84)), 12);
        dialog.setView(group);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                "Use " + accepted.size() + " pack icons",
                (ignored, which) -> {
                    // Only accepted apps are saved, in the iteration order of the accepted set.
                    Map<IconPacks.Entry, JSONObject> selected =
                            new LinkedHashMap<>();
                    for (IconPacks.Entry entry : accepted)
                        selected.put(entry, choices.get(entry));
                    savePackChoices(source, shown, selected);
                });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
                (ignored, which) -> {});
        dialog.show();
        // Dialog buttons exist only after show(), so the initial enabled state is set here.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setEnabled(!accepted.isEmpty());
        fitListDialog(dialog, group, suggestionList);
    }

    private void savePackChoices(IconPacks.Pack source,
            List<IconPacks.Entry> shown,
            Map<IconPacks.Entry, JSONObject> choices) {
        // Locks the screen while IconChoices.saveAll runs on the worker. The load generation is
        // captured so a pack switch during the save makes the UI update stale.
        loading = true;
        setStatus("Saving " + source.name + " choices…");
        updateControls();
        int token = loadGeneration;
        submitTask(() -> {
            try {
                Map<android.content.ComponentName, JSONObject> target =
                        new LinkedHashMap<>();
                for (Map.Entry<IconPacks.Entry, JSONObject> choice
                        : choices.entrySet())
                    target.put(choice.getKey().component, choice.getValue());
                IconChoices.saveAll(this, target);
                runOnUiThread(() -> {
                    if (isDestroyed() || token != loadGeneration) return;
                    // loading is cleared before applySelection, because applySelection returns
                    // early while loading is set.
                    loading = false;
                    Set<IconPacks.Entry> visibleEntries = new HashSet<>(shown);
                    // Shown apps become selected only if they received a choice; hidden apps keep
                    // their state.
                    applySelection(entry -> visibleEntries.contains(entry)
                            ? choices.containsKey(entry) : entry.selected);
                    updateControls();
                    // The unchosen count includes every shown app, supported or not. For example,
                    // 10 shown and 7 chosen reports 3 left unselected.
                    int unassigned = shown.size() - choices.size();
                    setStatus("Chosen " + choices.size() + " "
                            + source.name + " icons."
                            + (unassigned > 0 ? " " + unassigned
                            + " shown apps left unselected." : "")
                            + " Review before applying.");
                });
            } catch (Exception exception) {
                runOnUiThread(() -> {
                    if (!isDestroyed()) {
                        loading = false;
                        showError(exception);
                        updateControls();
                    }
                });
            }
        }, () -> {
            loading = false;
            updateControls();
        });
    }

    private void showSelectionOptions() {
        if (busy || loading || importing || entries.isEmpty()) return;
        // The shown set is copied when the menu opens. names and actions are parallel lists, so
        // each option is added to both in the same order.
        final Set<IconPacks.Entry> shown = new HashSet<>(visible);
        List<String> names = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        if (pack != null && !pack.pkg.isEmpty()) {
            names.add("Use " + pack.name + " icons for shown");
            // The pack-specific options appear only when a real pack is loaded.
            actions.add(this::usePackForShown);
        }
        names.add("Select all matching");
        actions.add(() -> applySelection(entry -> true));
        if (pack != null && !pack.pkg.isEmpty()) {
            names.add("Select " + pack.name + " matches only");
            actions.add(() -> applySelection(this::usesPack));
        }
        names.add("Select custom overrides");
        actions.add(() -> applySelection(entry ->
                IconChoices.get(this, entry.component).length() != 0));
        names.add("Invert shown apps");
        // Inverts only shown apps; applySelection still leaves unready apps unselected.
        actions.add(() -> applySelection(entry -> shown.contains(entry)
                ? !entry.selected : entry.selected));
        names.add("Clear hidden selections");
        // Keeps only the selections that are currently shown and drops the hidden ones.
        actions.add(() -> applySelection(entry ->
                shown.contains(entry) && entry.selected));
        names.add("Clear all selections");
        actions.add(() -> applySelection(entry -> false));
        options("Selection options", names, which -> actions.get(which).run());
    }

    // Enables only actions that can work in the current app state.
    private void updateControls() {
        // The broad pass enables everything unless busy or importing. The stricter rules that
        // follow, and those in updateCount, run afterwards and override it.
        for (View control : controls)
            control.setEnabled(!busy && !importing);
        boolean interactive = !busy && !loading && !importing;
        sourceButton.setEnabled(interactive && !packs.isEmpty());
        search.setEnabled(interactive);
        for (Button item : filterButtons)
            if (item != null) item.setEnabled(interactive);
        if (selectionOptionsButton != null)
            selectionOptionsButton.setEnabled(
                    interactive && !entries.isEmpty());
        updateCount();
        status.setVisibility(status.getText().length() == 0
                ? View.GONE : View.VISIBLE);
        // The trial notice appears only while the compatibility result has a trial awaiting
        // confirmation.
        trialNotice.setVisibility(compatibility != null
                && compatibility.optBoolean("pending_trial") ? View.VISIBLE : View.GONE);
        for (View control : controls)
            control.setAlpha(1f);
        // Refreshing the list updates each row's checkbox enabled state.
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    private AlertDialog dialog(String heading, String message) {
        // Only one dialog is kept on screen; opening any dialog closes the last one.
        if (activeDialog != null) activeDialog.dismiss();
        TextView titleView = text(heading, 20);
        titleView.setTypeface(null, Typeface.BOLD);
        titleView.setPadding(dp(20), dp(20), dp(20), dp(12));
        TextView messageView = text(message, 14);
        messageView.setPadding(dp(20), 0, dp(20), dp(16));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(messageView);
        AlertDialog dialog = ToolUi.dialog(this)
                .setCustomTitle(titleView).setView(scroll).create();
        activeDialog = dialog;
        dialog.setOnDismissListener(opened -> {
            // The dismiss listener can run after a newer dialog has been stored, so it only clears
            // activeDialog if it still points to this dialog.
            if (activeDialog == dialog) activeDialog = null;
        });
        dialog.setOnShowListener(opened -> {
            dialog.getWindow().setBackgroundDrawable(shape("elevated", 28));
            // Width is 560dp or the screen width minus 32dp, whichever is smaller.
            dialog.getWindow().setLayout(Math.min(dp(560),
                    getResources().getDisplayMetrics().widthPixels - dp(32)),
                    WRAP_CONTENT);
            // Stack the visible platform buttons vertically, positive first.
            List<Button> buttons = new ArrayList<>();
            int[] ids = {DialogInterface.BUTTON_POSITIVE,
                    DialogInterface.BUTTON_NEUTRAL,
                    DialogInterface.BUTTON_NEGATIVE};
            for (int id : ids) {
                Button item = dialog.getButton(id);
                if (item != null && item.getVisibility() == View.VISIBLE)
                    buttons.add(item);
            }
            // Stops when no platform button is visible or the button bar is not a ViewGroup,
            // leaving the default layout.
            if (buttons.isEmpty()) return;
            ViewParent buttonParent = buttons.get(0).getParent();
            if (!(buttonParent instanceof ViewGroup)) return;
            ViewGroup buttonGroup = (ViewGroup) buttonParent;
            // Empties the platform button bar, spacers included, before the buttons are re-added
            // in one full-width column.
            buttonGroup.removeAllViews();
            LinearLayout customButtons = column();
            customButtons.setBaselineAligned(false);
            customButtons.setGravity(Gravity.FILL_HORIZONTAL);
            customButtons.setMinimumHeight(0);
            customButtons.setPadding(dp(20), dp(12), dp(20), dp(16));
            customButtons.setTag("icon-dialog-actions");
            for (int index = 0; index < buttons.size(); index++) {
                Button current = buttons.get(index);
                // Only the positive button gets the primary style.
                ToolUi.buttonStyle(current, colors,
                        current == dialog.getButton(
                                DialogInterface.BUTTON_POSITIVE));
                current.setAllCaps(false);
                current.setTextSize(14);
                current.setMinimumWidth(0);
                current.setMinWidth(0);
                current.setMinHeight(dp(48));
                current.setPadding(dp(16), dp(10), dp(16), dp(10));
                LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                        MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                if (index > 0) layout.topMargin = dp(8);
                customButtons.addView(current, layout);
            }
            // Put the stacked column where the platform button bar was.
            ViewParent grandParent = buttonGroup.getParent();
            // The column goes into the bar's parent at the bar's old index, with that parent's
            // padding removed. Without a ViewGroup parent it goes back into the emptied bar.
            if (grandParent instanceof ViewGroup) {
                ViewGroup parentGroup = (ViewGroup) grandParent;
                parentGroup.setPadding(0, 0, 0, 0);
                parentGroup.setMinimumHeight(0);
                if (parentGroup instanceof ScrollView)
                    ((ScrollView) parentGroup).setFillViewport(true);
                int index = parentGroup.indexOfChild(buttonGroup);
                parentGroup.removeView(buttonGroup);
                parentGroup.addView(customButtons, index,
                        new ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            } else {
                buttonGroup.setPadding(0, 0, 0, 0);
                buttonGroup.setMinimumHeight(0);
                buttonGroup.addView(customButtons,
                        new ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            }
        });
        return dialog;
    }

    private void showTools() {
        // The handler below uses the position of each label, so the two must change together.
        options("Icon options", List.of("How to change icons",
                "Selection options",
                "Restore original icons",
                "Device support & report",
                "Live Calendar (unavailable)"),
                which -> {
            if (which == 0) {
                AlertDialog info = dialog("Make it yours",
                    "One app\nChoose an app, pick an icon from a pack, "
                            + "a photo, or another app. Check the preview, "
                            + "then tap Apply.\n\n"
                            + "Icon pack\nChoose a pack, use the filter chips "
                            + "(Matching, Pack, Selected, No match, All) "
                            + "and Select shown / Clear shown / Select options, "
                            + "then Review before applying.\n\n"
                            + "You can restore your original icons at any time "
                            + "from an app's preview or Icon options.");
                info.setButton(DialogInterface.BUTTON_POSITIVE, "Got it",
                        (dialog, button) -> {});
                info.show();
            } else if (which == 1) {
                showSelectionOptions();
            } else if (which == 2) {
                showRestore();
            } else if (which == 3) {
                startActivity(new Intent(this, SupportActivity.class));
            } else {
                // The last option runs a service check with no app targets; the dialog appears
                // only if the response is ok.
                run("calendar-check", false, false, List.of());
            }
        });
    }

    private void showCalendar(JSONObject calendar) {
        // The restore button is offered only when the response reports that a skin is applied, and
        // the storage note is added only in that case.
        boolean applied = calendar.optBoolean("managed");
        String message = calendar.optString("reason",
                "Live Calendar is temporarily unavailable because this method"
                        + " breaks launcher folders and icon shapes. Restore"
                        + " the original Calendar skin if one is applied.");
        if (applied) message += "\n\nThe saved skin uses about "
                + calendar.optLong("storage_mb")
                + " MB of phone storage. Restore removes the copy and reloads"
                + " your home screen to recover the original icon style.";
        AlertDialog dialog = dialog("Live Vivo Calendar", message);
        if (applied) dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                "Restore Calendar",
                (ignored, which) -> run("calendar-reset", false, false, List.of()));
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Close",
                (ignored, which) -> {});
        dialog.show();
    }

    // Shows the app's original icon beside the chosen one.
    private View preview(IconPacks.Entry entry) {
        // Builds the original icon, an arrow, then the new icon, each column sharing the width
        // equally. A new icon that cannot be rendered shows the help glyph.
        LinearLayout row = row();
        row.setGravity(Gravity.CENTER);
        row.setPadding(0, dp(8), 0, dp(12));
        for (boolean original : new boolean[]{true, false}) {
            LinearLayout column = column();
            column.setGravity(Gravity.CENTER);
            android.widget.ImageView icon = new android.widget.ImageView(this);
            icon.setContentDescription(
                    original ? "App original icon" : "New icon preview");
            try {
                icon.setImageDrawable(original
                        ? getPackageManager().getActivityIcon(entry.component)
                        : IconChoices.drawable(this, entry, pack));
            } catch (Exception exception) {
                icon.setImageResource(android.R.drawable.ic_menu_help);
            }
            column.addView(icon, new LinearLayout.LayoutParams(dp(76), dp(76)));
            TextView label = text(original ? "App original" : "New icon", 12);
            label.setGravity(Gravity.CENTER);
            label.setTextColor(color("muted"));
            label.setPadding(0, dp(8), 0, 0);
            column.addView(label);
            row.addView(column, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            if (original) {
                TextView arrow = text("→", 24);
                arrow.setTextColor(color("muted"));
                row.addView(arrow);
            }
        }
        return row;
    }

    private LinearLayout dialogContent() {
        // Shared dialog body with 20dp side padding and no vertical padding.
        LinearLayout group = column();
        group.setPadding(dp(20), 0, dp(20), 0);
        return group;
    }

    private boolean usingFullTheme() {
        // Reads full_theme_icons, falling back to full_theme_active when that key is absent; false
        // without a compatibility result.
        return compatibility != null && compatibility.optBoolean(
                "full_theme_icons", compatibility.optBoolean("full_theme_active"));
    }

    private void showAppEditor(IconPacks.Entry entry) {
        // The editor opens only when the activity is alive and idle.
        if (isDestroyed() || isFinishing() || busy || loading || importing)
            return;
        WindowInsetsController controller = getWindow().getDecorView()
                .getWindowInsetsController();
        // Hides the keyboard and clears search focus so the dialog is not squeezed.
        if (controller != null) controller.hide(WindowInsets.Type.ime());
        search.clearFocus();
        // A choice counts only if it is ready and also renders; a throwing render falls back to
        // the prompt to choose artwork.
        boolean hasChoice = IconChoices.ready(this, entry);
        if (hasChoice) {
            try { IconChoices.drawable(this, entry, pack); }
            catch (Exception ignored) { hasChoice = false; }
        }
        AlertDialog dialog = dialog(entry.label, "");
        LinearLayout group = dialogContent();
        group.addView(preview(entry));
        TextView status = text(hasChoice ? sourceLabel(entry)
                : entry.supported ? "Choose artwork for this app."
                : "This app does not support native icon refresh.", 14);
        status.setTextColor(color("muted"));
        add(group, status, WRAP_CONTENT, 0);
        // Change artwork appears only with a working choice. The pack-match button that follows it
        // saves an empty choice object, which has none of the keys that usesPack and sourceLabel
        // test, so the entry's own pack artwork decides again.
        if (hasChoice) add(group, dialogButton("Change artwork", false, () -> {
            dialog.dismiss();
            chooseArtwork(entry);
        }), 48, 12);
        // Offer the pack's own match when a custom choice overrides it.
        if (IconChoices.get(this, entry.component).length() != 0
                && entry.hasArtwork())
            add(group, dialogButton("Use " + pack.name + " match", false,
                    () -> saveChoice(entry, new JSONObject())), 48, 8);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(group);
        dialog.setView(scroll);
        // Copied so the lambda captures a final value.
        boolean canApply = hasChoice;
        dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                hasChoice ? "Apply icon" : "Choose artwork",
                (openedDialog, which) -> {
                    // Applies just this app through the normal run checks; without a choice the
                    // same button opens the artwork menu.
                    if (canApply) run("apply", false, false, List.of(entry));
                    else chooseArtwork(entry);
                });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Back",
                (openedDialog, which) -> {});
        // With a full theme active, the neutral button removes this app's override instead of
        // restoring an original icon.
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL,
                usingFullTheme() ? "Use theme icon" : "Restore",
                (openedDialog, which) -> confirmRestore(List.of(entry), false));
        dialog.show();
        // Set after show so the button exists; unsupported apps cannot apply.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setEnabled(entry.supported);
    }

    private void chooseArtwork(IconPacks.Entry entry) {
        AlertDialog dialog = dialog("Artwork for " + entry.label, "");
        LinearLayout group = dialogContent();
        // Labels and choiceActions are parallel arrays and must stay in the same order.
        String[] choices = {"Icon pack or theme", "Image from your files",
                "Another app's icon"};
        // Actions in the same order as the labels above.
        Runnable[] choiceActions = {
                () -> pickPack(entry),
                () -> {
                    // pendingImage is stored before the picker starts, so onActivityResult knows
                    // which app the image is for. If no picker can start, it is cleared and the
                    // error is shown.
                    pendingImage = entry.component.flattenToString();
                    try {
                        startActivityForResult(
                                new Intent(Intent.ACTION_OPEN_DOCUMENT)
                                        .addCategory(
                                                Intent.CATEGORY_OPENABLE)
                                        .setType("image/*"),
                                IMPORT_IMAGE);
                    } catch (Exception exception) {
                        pendingImage = null;
                        showError(exception);
                    }
                },
                () -> showIconPicker(entry, null)};
        for (int index = 0; index < choices.length; index++) {
            int choice = index;
            add(group, dialogButton(choices[index], false, () -> {
                dialog.dismiss();
                choiceActions[choice].run();
            }), 52, index == 0 ? 4 : 10);
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(group);
        dialog.setView(scroll);
        // Both Back and cancelling return to the app editor.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Back",
                (opened, which) -> showAppEditor(entry));
        dialog.setOnCancelListener(opened -> showAppEditor(entry));
        dialog.show();
    }

    private void pickPack(IconPacks.Entry entry) {
        // Skips the no-pack entry, whose package is empty.
        List<IconPacks.Pack> available = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (IconPacks.Pack candidate : packs) {
            if (!candidate.pkg.isEmpty()) {
                available.add(candidate);
                names.add(candidate.name);
            }
        }
        if (available.isEmpty()) {
            AlertDialog info = dialog("Add an icon pack",
                    "Install an Android icon pack, then reopen App icons. "
                            + "You can also use a photo or another app's icon right now.");
            info.setButton(DialogInterface.BUTTON_POSITIVE, "Back to "
                    + entry.label, (dialog, button) -> showAppEditor(entry));
            info.show();
            return;
        }
        // With exactly one real pack, its icons open directly.
        if (available.size() == 1) {
            // One installed pack needs no second menu.
            showIconPicker(entry, available.get(0));
        } else options("Choose an icon pack", names, pick ->
                showIconPicker(entry, available.get(pick)));
    }

    private void showReview(List<IconPacks.Entry> targets) {
        if (busy || loading || importing || targets.isEmpty()) return;
        // A copy is taken so that selection changes while the dialog is open do not alter what
        // gets applied.
        List<IconPacks.Entry> snapshot = new ArrayList<>(targets);
        AlertDialog dialog = dialog("Review your icons", "");
        LinearLayout group = dialogContent();
        TextView summary = text(snapshot.size()
                + (snapshot.size() == 1 ? " app selected" : " apps selected")
                + " · Original → New", 14);
        summary.setTextColor(color("muted"));
        add(group, summary, WRAP_CONTENT, 0);
        ListView reviewList = new ListView(this);
        reviewList.setDivider(new ColorDrawable(Color.TRANSPARENT));
        reviewList.setDividerHeight(dp(8));
        reviewList.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() { return snapshot.size(); }
            @Override
            public Object getItem(int position) { return snapshot.get(position); }
            @Override
            public long getItemId(int position) { return position; }
            @Override
            public View getView(int position, View reuse, ViewGroup parent) {
                LinearLayout row;
                android.widget.ImageView original;
                TextView label;
                android.widget.ImageView preview;
                if (reuse == null) {
                    row = row();
                    row.setLayoutParams(new AbsListView.LayoutParams(
                            AbsListView.LayoutParams.MATCH_PARENT,
                            AbsListView.LayoutParams.WRAP_CONTENT));
                    row.setPadding(dp(12), dp(12), dp(12), dp(12));
                    row.setMinimumHeight(dp(72));
                    surface(row, "surface", 16);
                    original = new android.widget.ImageView(IconsActivity.this);
                    row.addView(original, new LinearLayout.LayoutParams(
                            dp(40), dp(40)));
                    label = text("", 15);
                    label.setMaxLines(2);
                    label.setEllipsize(TextUtils.TruncateAt.END);
                    label.setPadding(dp(12), 0, dp(8), 0);
                    row.addView(label, new LinearLayout.LayoutParams(
                            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                    TextView arrow = text("→", 16);
                    arrow.setTextColor(color("muted"));
                    arrow.setGravity(Gravity.CENTER);
                    row.addView(arrow, new LinearLayout.LayoutParams(
                            dp(24), LinearLayout.LayoutParams.WRAP_CONTENT));
                    preview = new android.widget.ImageView(IconsActivity.this);
                    row.addView(preview, new LinearLayout.LayoutParams(
                            dp(40), dp(40)));
                    row.setTag(new Object[]{original, label, preview});
                } else {
                    row = (LinearLayout) reuse;
                    Object[] parts = (Object[]) row.getTag();
                    original = (android.widget.ImageView) parts[0];
                    label = (TextView) parts[1];
                    preview = (android.widget.ImageView) parts[2];
                }
                IconPacks.Entry entry = snapshot.get(position);
                label.setText(entry.label);
                original.setContentDescription(entry.label + " original icon");
                preview.setContentDescription(entry.label + " new icon");
                try {
                    original.setImageDrawable(
                            getPackageManager().getActivityIcon(entry.component));
                } catch (Exception exception) {
                    original.setImageDrawable(null);
                }
                try {
                    // If an app's new icon cannot be rendered, the help glyph is shown and its
                    // label asks for an icon first; the apply button is still offered.
                    preview.setImageDrawable(
                            IconChoices.drawable(IconsActivity.this, entry, pack));
                } catch (Exception exception) {
                    preview.setImageResource(android.R.drawable.ic_menu_help);
                    label.setText(entry.label + " · Choose an icon first");
                }
                return row;
            }
        });
        // Same sizing as the suggestion list: 84dp per row, kept between 112dp and 360dp.
        add(group, reviewList, Math.min(360, Math.max(112,
                snapshot.size() * 84)), 12);
        dialog.setView(group);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                "Apply " + snapshot.size()
                        + (snapshot.size() == 1 ? " icon" : " icons"),
                (opened, which) -> run("apply", false, false, snapshot));
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Keep editing",
                (opened, which) -> {});
        dialog.show();
        fitListDialog(dialog, group, reviewList);
    }

    private void options(String heading, List<String> labels, IntConsumer action) {
        // Generic menu: one button per label. The button dismisses the dialog and passes its index
        // to action.
        AlertDialog dialog = dialog(heading, "");
        LinearLayout group = dialogContent();
        for (int index = 0; index < labels.size(); index++) {
            int choice = index;
            Button item = dialogButton(labels.get(index), false, () -> {
                dialog.dismiss();
                action.accept(choice);
            });
            add(group, item, 52, index == 0 ? 4 : 10);
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(group);
        dialog.setView(scroll);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
                (opened, which) -> {});
        dialog.show();
    }

    private void choiceChanged(android.content.ComponentName component) {
        // Saving a choice selects the app if the choice is now ready, so a newly edited app joins
        // the next batch review.
        for (IconPacks.Entry entry : entries)
            if (entry.component.equals(component))
                entry.selected = IconChoices.ready(this, entry);
        rememberSelection();
        filter();
        setStatus("Your icon choice is saved. Apply it from the preview.");
        updateControls();
    }

    private void saveChoice(IconPacks.Entry entry, JSONObject choice) {
        try {
            // Saves on the UI thread, refreshes the selection, then reopens the editor to show the
            // new preview.
            IconChoices.save(this, entry.component, choice);
            choiceChanged(entry.component);
            showAppEditor(entry);
        } catch (Exception exception) {
            showError(exception);
        }
    }

    // Keeps the action buttons visible on short or split-screen displays.
    private void fitListDialog(AlertDialog dialog, View contentView,
            View listView) {
        // Resize mode lets the window shrink for the keyboard; the listener below then fits the
        // list into what remains.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams
                .SOFT_INPUT_ADJUST_RESIZE);
        View decorView = dialog.getWindow().getDecorView();
        // The target height is read once from the layout params that add() set, so the list can
        // grow back up to it but never beyond.
        int desiredHeight = listView.getLayoutParams().height;
        ViewTreeObserver.OnGlobalLayoutListener resize = () -> {
            if (decorView.getHeight() <= 0 || listView.getHeight() <= 0) return;
            Rect frame = new Rect();
            decorView.getWindowVisibleDisplayFrame(frame);
            if (frame.height() <= 0) return;
            // Everything that is not the list counts as chrome. Fitted height is the desired
            // height capped by the visible frame minus chrome minus 24dp, but never under 96dp.
            // Example at density 1: desired 360, frame 500, decor 600 with list 360 gives
            // 500−240−24=236.
            int chrome = decorView.getHeight() - listView.getHeight();
            int fitted = Math.min(desiredHeight,
                    Math.max(dp(96), frame.height() - chrome - dp(24)));
            // Layout is requested only when the height changes, so this global-layout listener
            // does not trigger itself endlessly.
            if (listView.getLayoutParams().height != fitted) {
                listView.getLayoutParams().height = fitted;
                listView.requestLayout();
            }
        };
        // The listener is removed when the content detaches, so a closed dialog leaves nothing on
        // the tree observer.
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(resize);
        contentView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {}

            @Override
            public void onViewDetachedFromWindow(View view) {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(resize);
            }
        });
    }

    private void showIconPicker(IconPacks.Entry entry, IconPacks.Pack pack) {
        // Single-app use: a pick saves the choice, and Back reopens the app's editor.
        showIconPicker(entry, pack, selected -> saveChoice(entry, selected),
                () -> showAppEditor(entry));
    }

    // The same chooser serves single app edits and pack suggestion reviews.
    private void showIconPicker(IconPacks.Entry entry, IconPacks.Pack pack,
            java.util.function.Consumer<JSONObject> onPick, Runnable onBack) {
        // With pack null it lists installed apps to copy an icon from; otherwise it lists the
        // pack's catalog. onPick receives the built choice, and onBack runs on Back or cancel.
        AlertDialog dialog = dialog("Choose an icon for " + entry.label, "");
        LinearLayout group = column();
        group.setPadding(dp(20), 0, dp(20), 0);
        TextView status = text(pack == null
                ? "Copy an icon from an installed app." : pack.name, 13);
        status.setTextColor(color("muted"));
        add(group, status, WRAP_CONTENT, 0);
        EditText filter = searchField(pack == null ? "Search apps" : "Search icons");
        add(group, filter, 52, 12);
        FrameLayout panel = new FrameLayout(this);
        GridView grid = new GridView(this);
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setColumnWidth(dp(96));
        grid.setHorizontalSpacing(dp(12));
        grid.setVerticalSpacing(dp(12));
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setSelector(android.R.color.transparent);
        TextView empty = text("Loading icons…", 14);
        empty.setGravity(Gravity.CENTER);
        panel.addView(grid, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        panel.addView(empty, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        grid.setEmptyView(empty);
        // The panel is a FrameLayout, so add() gives it a fixed 360dp height that fitListDialog
        // can reduce.
        add(group, panel, 360, 12);
        dialog.setView(group);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Back",
                (opened, which) -> onBack.run());
        dialog.setOnCancelListener(opened -> onBack.run());
        dialog.show();
        fitListDialog(dialog, group, panel);
        submitTask(() -> {
            try {
                List<String> values = new ArrayList<>();
                Map<String, String> labels = new HashMap<>();
                // Theme packs draw through ThemeImports, so resources are loaded only for ordinary
                // packs; packResources is read only in that branch of getView.
                boolean managedTheme = pack != null && ThemeImports.themePack(pack.pkg);
                Resources packResources = pack == null || managedTheme
                        ? null : getPackageManager().getResourcesForApplication(pack.pkg);
                if (pack == null) {
                    // Loading entries with an empty pack gives one entry per app; each is keyed by
                    // its flattened component so getView can unflatten it back.
                    for (IconPacks.Entry installed : IconPacks.entries(
                            this, new IconPacks.Pack("", ""))) {
                        String componentName = installed.component.flattenToString();
                        values.add(componentName);
                        labels.put(componentName, installed.label);
                    }
                } else {
                    for (String iconName : IconPacks.catalog(this, pack)) {
                        values.add(iconName);
                        // Catalog names are shown with underscores as spaces but stay searchable
                        // by their raw name too.
                        labels.put(iconName, iconName.replace('_', ' '));
                    }
                }
                runOnUiThread(() -> {
                    // Results for a dialog that has already closed are dropped.
                    if (isDestroyed() || !dialog.isShowing()) return;
                    // applyFilter mutates this list in place, and the adapter reads it, so the
                    // same list object must stay in use.
                    List<String> filtered = new ArrayList<>(values);
                    BaseAdapter iconAdapter = new BaseAdapter() {
                        @Override
                        public int getCount() { return filtered.size(); }
                        @Override
                        public Object getItem(int position) { return filtered.get(position); }
                        @Override
                        public long getItemId(int position) { return position; }
                        @Override
                        public View getView(int position, View reuse, ViewGroup container) {
                            LinearLayout item;
                            android.widget.ImageView image;
                            TextView text;
                            if (reuse == null) {
                                item = column();
                                item.setGravity(Gravity.CENTER);
                                item.setPadding(dp(8), dp(16), dp(8), dp(12));
                                image = new android.widget.ImageView(IconsActivity.this);
                                item.addView(image, new LinearLayout.LayoutParams(
                                        dp(56), dp(56)));
                                text = text("", 12);
                                text.setPadding(0, dp(8), 0, 0);
                                text.setGravity(Gravity.CENTER);
                                text.setLines(2);
                                text.setEllipsize(TextUtils.TruncateAt.END);
                                item.addView(text,
                                        new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
                                surface(item, "surface", 20);
                                item.setTag(new Object[]{image, text});
                            } else {
                                item = (LinearLayout) reuse;
                                Object[] parts = (Object[]) item.getTag();
                                image = (android.widget.ImageView) parts[0];
                                text = (TextView) parts[1];
                            }
                            String component = filtered.get(position);
                            text.setText(labels.get(component));
                            item.setContentDescription(labels.get(component));
                            try {
                                Drawable icon;
                                if (pack == null) {
                                    icon = getPackageManager().getActivityIcon(
                                            android.content.ComponentName.unflattenFromString(
                                                    component));
                                } else if (managedTheme) {
                                    icon = ThemeImports.drawable(
                                            IconsActivity.this, pack.pkg.substring(6), component);
                                } else {
                                    icon = packResources.getDrawable(packResources.getIdentifier(
                                            component, "drawable", pack.pkg), null);
                                }
                                image.setImageDrawable(icon);
                            } catch (Exception exception) {
                                image.setImageDrawable(null);
                            }
                            return item;
                        }
                    };
                    Runnable applyFilter = () -> {
                        String text = filter.getText().toString()
                                .toLowerCase(Locale.ROOT);
                        filtered.clear();
                        for (String component : values)
                            if (labels.get(component).toLowerCase(Locale.ROOT)
                                    .contains(text) || component.toLowerCase(Locale.ROOT)
                                    .contains(text)) filtered.add(component);
                        // Once the first filter runs, the empty label switches from loading to no
                        // results.
                        empty.setText("No icons found");
                        iconAdapter.notifyDataSetChanged();
                    };
                    filter.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence value, int start,
                                int count, int after) {}

                        @Override
                        public void onTextChanged(CharSequence value, int start,
                                int before, int count) { applyFilter.run(); }

                        @Override
                        public void afterTextChanged(Editable value) {}
                    });
                    grid.setAdapter(iconAdapter);
                    // Run once right away so the grid fills before any text is typed.
                    applyFilter.run();
                    grid.setOnItemClickListener((parent, view, index, id) -> {
                        try {
                            String selected = filtered.get(index);
                            // The choice shape follows the source: an app choice holds the
                            // component, a theme choice holds the theme name and icon, and a pack
                            // choice holds the package and drawable.
                            JSONObject choice = pack == null
                                    ? new JSONObject().put("app", selected)
                                    : managedTheme
                                    ? new JSONObject().put(
                                            "theme", pack.pkg.substring(6))
                                            .put("icon", selected)
                                    : new JSONObject().put("pack", pack.pkg)
                                    .put("drawable", selected);
                            dialog.dismiss();
                            onPick.accept(choice);
                        } catch (Exception exception) { showError(exception); }
                    });
                });
            } catch (Exception exception) {
                runOnUiThread(() -> {
                    if (isDestroyed() || !dialog.isShowing()) return;
                    empty.setText("Could not load icons: "
                            + exception.getMessage());
                });
            }
        }, () -> {
            // If the worker refuses the task, the open picker says so instead of loading forever.
            if (!isDestroyed() && dialog.isShowing())
                empty.setText("Icon picker is unavailable.");
        });
    }

    private void showRestore() {
        if (busy) return;
        // With a selection there are two options, index 0 for selected and index 1 for all.
        // Without one, only the all option exists at index 0, and isEmpty makes it restore all.
        List<IconPacks.Entry> selected = selectedEntries();
        List<String> choices = new ArrayList<>();
        if (!selected.isEmpty()) choices.add(
                "Selected apps (" + selected.size() + ")");
        choices.add("All icons changed with VFont");
        // Under a full theme the all option is relabelled as removing this theme's overrides.
        if (usingFullTheme()) choices.set(
                choices.size() - 1, "All icon overrides for this theme");
        options(usingFullTheme() ? "Use theme icons" : "Restore original icons",
                choices, which -> {
                    boolean allChanged = selected.isEmpty() || which == 1;
                    confirmRestore(selected, allChanged);
                });
    }

    private void confirmRestore(List<IconPacks.Entry> selected, boolean all) {
        String heading = usingFullTheme() ? "Use the current theme's icons?"
                : all ? "Restore all original icons?"
                : selected.size() == 1 ? "Restore " + selected.get(0).label + "?"
                : "Restore " + selected.size() + " apps?";
        AlertDialog confirmation = dialog(heading, usingFullTheme()
                ? "This removes the chosen individual icon overrides. Your full theme stays applied."
                : all ? "This restores the saved originals for every icon changed "
                + "with VFont." : "This restores the original icons saved by VFont "
                + "for these apps. Your other apps stay as they are.");
        confirmation.setButton(DialogInterface.BUTTON_POSITIVE,
                usingFullTheme() ? "Use theme icons" : "Restore originals",
                (dialog, which) -> run("reset", all, false, selected));
        confirmation.setButton(DialogInterface.BUTTON_NEGATIVE, "Keep current icons",
                (dialog, which) -> {});
        confirmation.show();
    }

    private void showCompatibility() {
        StringBuilder failures = new StringBuilder();
        JSONArray values = compatibility == null
                ? null : compatibility.optJSONArray("failures");
        // Failure lines are joined with newlines; with none, the text says whether a check has
        // run.
        if (values == null || values.length() == 0)
            failures.append(compatibility == null
                    ? "Phone check has not run yet." : "Device checks passed.");
        else for (int index = 0; index < values.length(); index++) {
            if (index > 0) failures.append('\n');
            failures.append(values.optString(index));
        }
        if (busy) return;
        AlertDialog dialog = dialog("Device support",
                compatibility == null ? "VFont checks your phone before applying "
                        + "icons. A check can also finish an interrupted icon "
                        + "operation."
                        : (compatibility.optBoolean("can_apply")
                        ? "Your phone can apply and restore icons."
                        : compatibility.optBoolean("capable")
                        ? "Your phone needs a quick VFont icon test before "
                        + "applying other icons."
                        : "VFont cannot apply icons on this phone yet.")
                + "\n\nTechnical details\nModel: " + compatibility.optString("model")
                + "\nBuild: " + compatibility.optString("build")
                + "\nMethod: " + (compatibility.optString("backend").equals("theme")
                ? "Icon theme" : "Fast native icons")
                + "\nBorder adjustment: "
                + (compatibility.optBoolean("corner_adjustment")
                ? "verified mask only" : "off") + "\n" + failures
                + "\n\nSave a report to share manually. It contains software "
                + "versions, checks and hashes. No serial number, account, "
                + "app list or font contents.");
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Check phone",
                (opened, which) -> run("check", false, false));
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Support report",
                (opened, which) -> startActivity(
                        new Intent(this, SupportActivity.class)));
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Close",
                (opened, which) -> {});
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The pending component is consumed at once, so a repeated result cannot reuse it.
        if (requestCode == IMPORT_IMAGE) {
            String component = pendingImage;
            pendingImage = null;
            if (component != null) {
                // Set so that a pack load finishing during the import reopens this editor.
                resumeEditor = component;
                if (resultCode != RESULT_OK || data == null
                        || data.getData() == null) {
                    // On cancel the editor reopens now, unless a load is running; that load
                    // reopens it through resumeEditor.
                    if (!loading) {
                        IconPacks.Entry pending = findEntry(component);
                        resumeEditor = null;
                        if (pending != null) showAppEditor(pending);
                    }
                    return;
                }
                android.content.ComponentName target =
                        android.content.ComponentName.unflattenFromString(component);
                if (target != null) {
                    // importing locks the screen while the photo is copied on the worker.
                    importing = true;
                    setStatus("Importing image…");
                    updateControls();
                    submitTask(() -> {
                        try {
                            IconChoices.importPhoto(
                                    this, target, data.getData());
                            // Posted before the finally block's post, so the selection update runs
                            // before the editor reopens.
                            runOnUiThread(() -> {
                                if (!isDestroyed()) choiceChanged(target);
                            });
                        } catch (Exception exception) {
                            showError(exception);
                        } finally {
                            // Always clears importing, then recreates for a deferred configuration
                            // change or reopens the editor, unless a load is still running.
                            runOnUiThread(() -> {
                                if (isDestroyed()) return;
                                importing = false;
                                updateControls();
                                if (themeChanged && !loading) {
                                    recreate();
                                } else if (!loading) {
                                    IconPacks.Entry entry =
                                            findEntry(component);
                                    resumeEditor = null;
                                    if (entry != null) showAppEditor(entry);
                                }
                            });
                        }
                    }, () -> {
                        importing = false;
                        updateControls();
                    });
                }
            }
        }
    }

    static boolean hasPendingTrial(Context context) {
        // Static so another context can check for a pending trial; it reads the same file as this
        // activity's getPreferences.
        return context.getSharedPreferences("IconsActivity", MODE_PRIVATE)
                .contains("pending_apply");
    }

    private void clearPending() {
        pendingApply = null;
        pendingComponents = null;
        pendingPack = null;
        // commit writes synchronously, so the removal is on disk before any check that follows.
        getPreferences(MODE_PRIVATE).edit().remove("pending_apply")
                .remove("pending_pack").remove("pending_batch").commit();
    }

    private void rememberPending(List<IconPacks.Entry> targets) {
        // Stores the targets in memory and on disk with the pack and mode. If the synchronous
        // commit fails, the memory copy is dropped and an exception stops the apply.
        pendingApply = new ArrayList<>(targets);
        Set<String> ids = new HashSet<>();
        for (IconPacks.Entry entry : targets)
            ids.add(entry.component.flattenToString());
        if (!getPreferences(MODE_PRIVATE).edit().putStringSet(
                "pending_apply", ids).putString("pending_pack", pack.pkg)
                .putBoolean("pending_batch", batchMode).commit()) {
            pendingApply = null;
            throw new IllegalStateException(
                    "Could not retain the requested icon change");
        }
    }

    private void startTrial() {
        // The trial recolors this app's own icon so the result can be checked on the home screen
        // before other apps change.
        AlertDialog introduction = dialog("One quick test first",
                "Before changing your apps, VFont needs to check how icons "
                        + "look on this phone. It will give its own icon a "
                        + "blue background and a white V. Check that it appears, "
                        + "your other icons look right and an existing folder still "
                        + "opens. Then return here to restore it.");
        introduction.setButton(DialogInterface.BUTTON_POSITIVE, "Test VFont's icon",
                (dialog, which) -> run("trial", false, false));
        // Declining or cancelling the test drops the pending apps.
        introduction.setButton(DialogInterface.BUTTON_NEGATIVE, "Not now",
                (dialog, which) -> clearPending());
        introduction.setOnCancelListener(dialog -> clearPending());
        introduction.show();
    }

    private void showTrialResult() {
        if (isDestroyed()) return;
        AlertDialog result = dialog("Restore the trial icon",
                "Did the blue V appear correctly, with other icons and folders "
                        + "unchanged? Both options restore the original. Confirming "
                        + "the result enables experimental support for this "
                        + "software and icon style.");
        result.setButton(DialogInterface.BUTTON_POSITIVE,
                pendingApply == null ? "Looks right — restore"
                        : "Looks right — apply my icons",
                (dialog, which) -> run("confirm", false, true));
        result.setButton(DialogInterface.BUTTON_NEUTRAL, "Restore only",
                (dialog, which) -> {
                    clearPending();
                    run("confirm", false, false);
                });
        result.setButton(DialogInterface.BUTTON_NEGATIVE, "Check home screen",
                (dialog, which) -> startActivity(new Intent(Intent.ACTION_MAIN)
                        .addCategory(Intent.CATEGORY_HOME)));
        result.show();
    }

    private void resumeTrial() {
        // Shown only when idle with a trial pending and no other dialog on screen.
        if (!busy && !loading && !importing && compatibility != null
                && compatibility.optBoolean("pending_trial")
                && (activeDialog == null || !activeDialog.isShowing()))
            showTrialResult();
    }

    private void showError(Throwable throwable) {
        // Posts to the UI thread so worker code can call it directly. The exception text is used,
        // or its toString when there is no message.
        runOnUiThread(() -> {
            if (!isDestroyed()) setStatus(throwable.getMessage() == null
                    ? throwable.toString() : throwable.getMessage());
        });
    }

    private Bitmap trialBitmap() {
        // 256x256 blue square with a centered white V. The baseline at y=190 with 170px text keeps
        // the letter roughly vertically centered.
        Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(25, 105, 210));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        paint.setTextSize(170);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText("V", 128, 190, paint);
        return bitmap;
    }

    private void run(String operation, boolean all, boolean visibleOnly) {
        // Uses all selected entries as the targets.
        run(operation, all, visibleOnly, selectedEntries());
    }

    private void run(String operation, boolean all, boolean visibleOnly,
            List<IconPacks.Entry> requested) {
        // Checks run in order: local flags, the shared operation lock, then the service
        // connection.
        if (busy || loading || importing) return;
        IFontService service = MainActivity.iconsService();
        if (MainActivity.operationActive()) {
            setStatus("An operation is still running. Wait for it to finish.");
            return;
        }
        if (service == null) {
            AlertDialog dialog = dialog("Connect VFont first",
                    "Open Connection and recovery > Connection and checks to "
                            + "connect Shizuku. Your icon choices are saved.");
            dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                    "Back to tools", (opened, which) -> finish());
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    "Stay here", (opened, which) -> {});
            dialog.show();
            return;
        }
        // Apply without can_apply keeps the targets as pending. It then checks the phone if no
        // result exists, shows a waiting trial, starts a trial if the phone is capable, or
        // explains why applying is impossible.
        if (operation.equals("apply") && (compatibility == null
                || !compatibility.optBoolean("can_apply"))) {
            // Keep the requested apps so they can be applied after the check or trial.
            rememberPending(requested);
            if (compatibility == null) {
                run("check", false, false);
            } else if (compatibility.optBoolean("pending_trial")) {
                showTrialResult();
            } else if (compatibility.optBoolean("capable")) {
                startTrial();
            } else {
                clearPending();
                showCompatibility();
            }
            return;
        }
        // With applying allowed, any stored pending list is cleared, because these targets are
        // being applied now.
        if (operation.equals("apply")) clearPending();
        List<IconPacks.Entry> targets = new ArrayList<>(requested);
        // Apply and reset need at least one target unless all is set.
        if (!all && (operation.equals("apply") || operation.equals("reset"))
                && targets.isEmpty()) {
            setStatus("Select at least one app.");
            return;
        }
        if (operation.equals("apply")) {
            // Stops at the first unsupported app or the first app without a ready choice, naming
            // it in the status.
            for (IconPacks.Entry entry : targets) {
                if (!entry.supported) {
                    setStatus("VFont can't safely reload " + entry.label
                            + "'s icon yet. Clear its checkbox to continue.");
                    return;
                }
                if (!IconChoices.ready(this, entry)) {
                    setStatus("Choose an icon for " + entry.label + " first.");
                    return;
                }
            }
        }
        // If the shared lock is taken, this returns silently.
        if (!MainActivity.beginOperation()) return;
        rememberSelection();
        busy = true;
        setStatus(operation.endsWith("check")
                ? "Checking your phone. This only needs a moment…"
                : operation.equals("calendar-apply")
                ? "Preparing the live Calendar skin…"
                : operation.equals("reset") && usingFullTheme()
                ? "Restoring theme icons…"
                : operation.equals("reset") || operation.equals("calendar-reset")
                ? "Restoring original icons…"
                : "Applying your icons…");
        updateControls();
        // The screen stays on until the completion code clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        try {
            worker.execute(() -> {
            // The support log key is the operation with dashes as underscores for calendar
            // operations and icons_<operation> for the rest.
            String supportReport = SupportLog.begin(this, operation.startsWith("calendar-")
                    ? operation.replace('-', '_') : "icons_" + operation);
            long supportStarted = SystemClock.uptimeMillis();
            File job = null;
            int prepared = 0;
            boolean staged = false, recheck = false;
            Throwable failure = null;
            JSONObject response = null;
            try {
                // Each job gets a 32-character hex id and its own folder, which the service
                // receives by id.
                String transaction = UUID.randomUUID().toString().replace("-", "");
                job = new File(new File(getExternalFilesDir(null), "icons"),
                        "job-" + transaction);
                if (!job.mkdirs()) throw new IllegalStateException("Could not prepare icon job");
                JSONArray jsonTargets = new JSONArray();
                // The trial sends one target, for this app. Operations other than apply and reset,
                // and any run with all set, send none. Otherwise one entry is sent per target.
                int total = operation.equals("trial") ? 1
                        : all || !(operation.equals("apply") || operation.equals("reset"))
                        ? 0 : targets.size();
                for (int index = 0; index < total; index++) {
                    IconPacks.Entry entry = operation.equals("trial") ? null : targets.get(index);
                    boolean trial = operation.equals("trial");
                    JSONObject value = new JSONObject()
                            .put("package",
                                    trial ? "dev.quadavik" : entry.component.getPackageName())
                            .put("class", trial ? "dev.quadavik.MainActivity"
                                    : entry.component.getClassName());
                    // Apply and trial targets get a PNG named by index, synced to disk and hashed.
                    // The bitmap is recycled even if compression fails.
                    if (operation.equals("apply") || trial) {
                        Bitmap bitmap = trial ? trialBitmap()
                                : IconChoices.bitmap(this, entry, pack);
                        File png = new File(job, index + ".png");
                        prepared++;
                        try (java.io.FileOutputStream stream = new java.io.FileOutputStream(png)) {
                            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream))
                                throw new IllegalStateException("Could not prepare icon");
                            stream.getFD().sync();
                        } finally { bitmap.recycle(); }
                        value.put("sha256", IconSystemTask.hash(png));
                    }
                    jsonTargets.put(value);
                }
                JSONObject request = new JSONObject()
                        .put("tx", transaction).put("operation", operation)
                        .put("all", all).put("visible", visibleOnly)
                        .put("apps", jsonTargets);
                // The request file is hashed after it is written, and the service gets the
                // transaction id and that digest.
                IconSystemTask.writeJson(new File(job, "request.json"), request);
                String requestDigest = IconSystemTask.hash(new File(job, "request.json"));
                // Every operation except the check opens the progress screen while the service
                // works.
                if (!operation.equals("check"))
                    runOnUiThread(() -> {
                        if (!isDestroyed())
                            startActivity(new Intent(this, ApplyActivity.class)
                                    .putExtra("icons", true)
                                    .putExtra("operation", operation));
                    });
                // From here the service may have the job; the failure log records dispatch instead
                // of staging.
                staged = true;
                String responseText = service.icons(transaction, requestDigest);
                response = new JSONObject(responseText);
                SupportLog.result(this, supportReport, response,
                        SystemClock.uptimeMillis() - supportStarted);
                // Saved where onCreate looks for the cached compatibility on the next start.
                IconSystemTask.writeJson(new File(getFilesDir(), "last-icons.json"), response);
                // This local shadows the field; inside the following lambda, compatibility means
                // this response's object.
                JSONObject compatibility = response.optJSONObject("compatibility");
                if (operation.equals("check") && response.optBoolean("ok")) recheck = true;
                JSONObject finalResponse = response;
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    // The field is replaced only when the response carries a compatibility object.
                    if (compatibility != null) this.compatibility = compatibility;
                    setStatus(operation.equals("check") && finalResponse.optBoolean("ok")
                            ? "" : finalResponse.optString("message", "Finished."));
                    updateControls();
                    if (operation.equals("calendar-check") && finalResponse.optBoolean("ok")) {
                        showCalendar(finalResponse.optJSONObject("calendar"));
                        return;
                    }
                    // No result dialog for a check, an ok trial (the trial dialog follows), or an
                    // ok confirm that will chain into applying the pending apps.
                    if (operation.equals("check") || (finalResponse.optBoolean("ok")
                            && (operation.equals("trial") || operation.equals("confirm")
                            && visibleOnly && pendingApply != null && compatibility != null
                            && compatibility.optBoolean("can_apply")))) return;
                    // Title depends on success and the operation; a reset that changed nothing
                    // reports only that the restore is complete.
                    AlertDialog done = dialog(finalResponse.optBoolean("ok")
                                ? operation.equals("reset") && finalResponse.optInt("changed") == 0
                                ? "Restore complete"
                                : operation.equals("calendar-apply")
                                ? "Live Calendar applied"
                                : (operation.equals("reset") || operation.equals("confirm"))
                                && usingFullTheme() ? "Theme icons restored"
                                : operation.equals("reset") || operation.equals("confirm")
                                || operation.equals("calendar-reset") ? "Original icons restored"
                                : "Your icons are applied"
                            : "Some icons need attention", finalResponse.optString("message", "Finished."));
                    // A configuration change deferred during the run recreates the activity when
                    // this dialog closes.
                    done.setButton(DialogInterface.BUTTON_POSITIVE, "Done",
                            (dialog, which) -> {
                                if (themeChanged && !busy) {
                                    themeChanged = false;
                                    recreate();
                                }
                            });
                    done.setOnCancelListener(dialog -> {
                        if (themeChanged && !busy) {
                            themeChanged = false;
                            recreate();
                        }
                    });
                    done.show();
                });
                // PNGs are removed once the service has written result.json.
                if (new File(job, "result.json").isFile()) {
                    // Delete the staged icons once the service has written its result.
                    for (int index = 0; index < prepared; index++)
                        new File(job, index + ".png").delete();
                }
            } catch (Throwable exception) { failure = exception; }
            finally {
                // Final copies for the UI lambda below.
                JSONObject completedResponse = response;
                boolean completedRecheck = recheck;
                try {
                    if (failure != null) {
                        SupportLog.failure(this, supportReport, failure,
                                staged ? "dispatch" : "staging",
                                SystemClock.uptimeMillis() - supportStarted);
                        showError(failure);
                    }
                } finally {
                    // Without staging the service never received the files, so they are removed.
                    // After staging they are removed only if result.json exists.
                    if (job != null && (!staged || new File(job, "result.json").isFile()))
                        for (int index = 0; index < prepared; index++)
                            new File(job, index + ".png").delete();
                    runOnUiThread(() -> {
                        // The operation lock and busy are released before the destroyed check, so
                        // they are freed even after the activity is gone.
                        ApplyActivity.finishOperation();
                        busy = false;
                        MainActivity.endOperation();
                        if (isDestroyed()) return;
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        updateControls();
                        // After a check with pending apps, the apply is retried if the check was
                        // ok. The response runnable was posted first, so compatibility already
                        // holds the new result. Otherwise the pending apps are dropped.
                        if ((operation.equals("check") && pendingApply != null)) {
                            if (completedRecheck) run("apply", false, false, pendingApply);
                            else clearPending();
                        } else if (completedResponse != null && completedResponse.optBoolean("ok")
                                && operation.equals("trial")) {
                            showTrialResult();
                        } else if (operation.equals("confirm")) {
                            // The pending list is taken and cleared, then applied only for the
                            // apply-after choice when the confirm was ok and applying is now
                            // allowed.
                            List<IconPacks.Entry> exact = pendingApply;
                            clearPending();
                            if (visibleOnly && exact != null && completedResponse != null
                                    && completedResponse.optBoolean("ok") && compatibility != null
                                    && compatibility.optBoolean("can_apply"))
                                run("apply", false, false, exact);
                        } else if (operation.equals("check") && completedRecheck) {
                            resumeTrial();
                        }
                        // Any failed or missing response drops the pending apps.
                        if (completedResponse == null || !completedResponse.optBoolean("ok"))
                            clearPending();
                        // A deferred recreate waits while a dialog is showing; the done dialog
                        // handles it when it closes.
                        if (themeChanged && !busy
                                && (activeDialog == null || !activeDialog.isShowing())) {
                            themeChanged = false;
                            recreate();
                        }
                    });
                }
            }
        });
        } catch (RuntimeException exception) {
            // execute refused the job, so the lock, the screen flag and busy are undone here.
            busy = false;
            MainActivity.endOperation();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            updateControls();
            showError(exception);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The activity is recreated immediately when idle; during work the change is recorded and
        // applied when the work ends.
        if (busy || loading || importing) themeChanged = true;
        else recreate();
    }

    private void checkOnOpen() {
        // The automatic check runs at most once per activity, only when idle, nothing else is
        // running, and a service is connected.
        if (initialCheckPending && !loading && !busy && !importing && !MainActivity.operationActive() && MainActivity.iconsService() != null) {
            initialCheckPending = false;
            run("check", false, false);
        }
    }

    private void refreshPacksIfChanged() {
        if (busy || loading || importing || packs.isEmpty()) return;
        // Lists installed packs again and compares package names in order, leaving out the
        // trailing no-pack entry. Any difference reloads through showPacks, which keeps the saved
        // pack when it is still installed. Errors are ignored, and there is no rejected callback.
        submitTask(() -> {
            try {
                List<IconPacks.Pack> installed = IconPacks.installed(this);
                runOnUiThread(() -> {
                    if (isDestroyed() || busy || loading || importing || packs.isEmpty()) return;
                    List<String> current = new ArrayList<>();
                    for (int index = 0; index < packs.size() - 1; index++)
                        current.add(packs.get(index).pkg);
                    List<String> next = new ArrayList<>();
                    for (IconPacks.Pack item : installed) next.add(item.pkg);
                    if (!current.equals(next)) showPacks(installed);
                });
            } catch (Exception ignored) {}
        }, null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adapter != null) {
            // Refreshes rows for choices changed elsewhere, picks up installed or removed packs,
            // and may start the automatic check.
            adapter.notifyDataSetChanged();
            refreshPacksIfChanged();
            checkOnOpen();
            // Show a pending trial result once the window is ready.
            getWindow().getDecorView().post(this::resumeTrial);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        // Pending apps are saved as flattened components with the pack package, matching what
        // onCreate reads back.
        state.putInt("filter_mode", filterMode);
        state.putString("query", query);
        state.putString("image_app", pendingImage);
        state.putBoolean("batch", batchMode);
        state.putString("editor", resumeEditor);
        if (pendingApply != null) {
            ArrayList<String> ids = new ArrayList<>();
            for (IconPacks.Entry entry : pendingApply)
                ids.add(entry.component.flattenToString());
            state.putStringArrayList("pending_apply", ids);
            state.putString("pending_pack", pack.pkg);
        }
        super.onSaveInstanceState(state);
    }

    @Override
    protected void onDestroy() {
        // Incrementing the generation makes queued suggestion callbacks return early. The task is
        // then interrupted, and the tracked dialog is closed.
        suggestionGeneration++;
        java.util.concurrent.Future<?> task = suggestionTask;
        if (task != null) task.cancel(true);
        ToolUi.closeHelp(this);
        if (activeDialog != null && activeDialog.isShowing()) activeDialog.dismiss();
        // Already queued tasks still run after shutdown; their UI callbacks check isDestroyed, and
        // later submitTask calls take the rejected path.
        worker.shutdown();
        super.onDestroy();
    }
}
