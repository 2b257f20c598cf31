/*
 * Shared view-building and motion helpers for the tool screens. Colors come from a JSON palette,
 * which holds integer colors keyed by role names plus a "dark" flag, and are turned into rounded
 * drawables, ripples, styled buttons, text views and dialogs. Touch, entry and page animations use
 * the SPRING interpolator and are skipped when the system reports animators disabled. The
 * navigation bar and long-press bindings lead to explain, which builds a bottom-sheet help dialog
 * for one ToolCatalog entry. The current help dialog and the activity that opened it are kept in
 * static weak references, so explain replaces any earlier sheet and closeHelp dismisses it only
 * for its owner.
 */
package dev.quadavik;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

final class ToolUi {
    /**
     * Weak references let these static fields point at the current help dialog without keeping it
     * or its activity alive; explain replaces both together.
     */
    private static WeakReference<Dialog> help = new WeakReference<>(null);
    private static WeakReference<Activity> helpOwner = new WeakReference<>(null);
    // Damped spring (damping ratio 0.9) evaluated over a scaled time axis.
    static final Interpolator SPRING = p -> {
        // The input fraction maps to 0..0.45 time units. With angular frequency √500 ≈ 22.36, the
        // decay term e^(−0.9·22.36·t) is about e^−9 ≈ 0.0001 at the end, so the curve has nearly
        // settled by p = 1.
        double time = p * .45;
        double angular = Math.sqrt(500);
        // Damped frequency ω·√(1−ζ²) with ζ = 0.9, about 22.36 × 0.436 ≈ 9.75.
        double oscillating = Math.sqrt(1 - .9 * .9) * angular;
        double phase = oscillating * time;
        // Underdamped spring step response. It peaks about 0.15% above 1 near p ≈ 0.72. p == 1 is
        // pinned to exactly 1 so an animation ends on its target rather than on the exponential's
        // tiny remainder.
        return p == 1 ? 1 : (float) (1 - Math.exp(-.9 * angular * time) * (Math.cos(phase)
                + .9 / Math.sqrt(1 - .9 * .9) * Math.sin(phase)));
    };

    /**
     * Converts dp to whole pixels with the display density; for example, 24dp at density 2.75
     * gives 66px.
     */
    static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Colors are stored as longs so an opaque ARGB value fits as a positive JSON number, and the
     * cast keeps the low 32 bits. A missing key yields 0, which is fully transparent black.
     */
    static int color(JSONObject palette, String key) {
        return (int) palette.optLong(key);
    }

    /**
     * Linear mix per RGB channel: amount 0 gives first and 1 gives second. Alpha is dropped, so
     * the result is opaque. Example: red channels 200 and 100 at 0.25 give round(150 + 25) = 175.
     */
    static int blend(int first, int second, float amount) {
        return Color.rgb(Math.round(Color.red(first) * (1 - amount) + Color.red(second) * amount),
                Math.round(Color.green(first) * (1 - amount) + Color.green(second) * amount),
                Math.round(Color.blue(first) * (1 - amount) + Color.blue(second) * amount));
    }

    static int background(JSONObject palette) {
        return color(palette, "background");
    }

    /**
     * Low-saturation tint of the hue: value 0.29 on dark palettes and 0.97 on light ones, with
     * saturation 0.30 or 0.22.
     */
    static int pastel(JSONObject palette, int hue) {
        return Color.HSVToColor(new float[]{hue, palette.optBoolean("dark") ? .30f : .22f,
                palette.optBoolean("dark") ? .29f : .97f});
    }

    /**
     * Builds a more saturated color of the same hue and passes it, with that hue's pastel and 4.5,
     * to MainActivity.readable. In explain this color is drawn over that same pastel fill.
     */
    static int ink(JSONObject palette, int hue) {
        int vivid = Color.HSVToColor(new float[]{hue, palette.optBoolean("dark") ? .30f : .62f,
                palette.optBoolean("dark") ? .95f : .58f});
        return MainActivity.readable(vivid, pastel(palette, hue), 4.5);
    }

    /**
     * Corner radius is given in dp and converted here.
     */
    static GradientDrawable shape(Context context, int fill, float radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(context, radiusDp));
        return drawable;
    }

    /**
     * Radii run top-left, top-right, bottom-right, bottom-left as x/y pairs, so the first four
     * entries are the top corners and the last four the bottom. An unrounded edge still keeps a
     * 3dp corner.
     */
    static GradientDrawable grouped(Context context, int fill, boolean topRound, boolean bottomRound) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        float top = dp(context, topRound ? 24 : 3);
        float bottom = dp(context, bottomRound ? 24 : 3);
        drawable.setCornerRadii(new float[]{top, top, top, top, bottom, bottom, bottom, bottom});
        return drawable;
    }

    /**
     * The ripple color is primary with its alpha replaced by 0x24 (36 of 255, about 14%). With no
     * mask layer, the ripple is clipped to the content drawable's shape.
     */
    static void ripple(View view, GradientDrawable content, JSONObject palette) {
        view.setBackground(new RippleDrawable(ColorStateList.valueOf(
                (color(palette, "primary") & 0xffffff) | 0x24000000), content, null));
    }

    static void buttonStyle(TextView button, JSONObject palette, boolean filled) {
        // Clears the theme's press elevation animation, shadow and background tint so only the
        // drawable set below shows.
        button.setStateListAnimator(null);
        button.setElevation(0);
        button.setTranslationZ(0);
        button.setBackgroundTintList(null);
        button.setAlpha(1);
        GradientDrawable face = shape(button.getContext(),
                color(palette, filled ? "primary" : "surface"), 26);
        // Outlined buttons get a 1dp outline stroke; filled ones rely on the primary fill alone.
        if (!filled)
            face.setStroke(dp(button.getContext(), 1), color(palette, "outline"));
        GradientDrawable disabled = shape(button.getContext(), color(palette, "elevated"), 26);
        disabled.setStroke(dp(button.getContext(), 1), color(palette, "outline"));
        StateListDrawable states = new StateListDrawable();
        // A StateListDrawable uses the first entry that matches. The disabled face must therefore
        // come before the empty state set, which matches every state.
        states.addState(new int[]{-android.R.attr.state_enabled}, disabled);
        states.addState(new int[0], new RippleDrawable(ColorStateList.valueOf(
                (color(palette, "primary") & 0xffffff) | 0x24000000), face, null));
        button.setBackground(states);
        // Applies the current drawable state at once, so a button that is already disabled shows
        // the disabled face before its next state change.
        states.setState(button.getDrawableState());
        // Same first-match rule for text: muted when disabled, otherwise on_primary for filled
        // buttons and text for outlined ones.
        button.setTextColor(new ColorStateList(new int[][]{
                        {-android.R.attr.state_enabled},
                        new int[0]},
                new int[]{color(palette, "muted"),
                        color(palette, filled ? "on_primary" : "text")}));
    }

    /**
     * Font padding is off, so the view's height follows the line metrics with no extra space above
     * and below.
     */
    static TextView text(Context context, JSONObject palette, String value, int sp) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color(palette, "text"));
        view.setIncludeFontPadding(false);
        return view;
    }

    static LinearLayout column(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * Picks the platform Material alert theme that matches the palette's dark flag. The dialog
     * this builder creates is styled further when it is shown.
     */
    static AlertDialog.Builder dialog(Activity activity) {
        JSONObject palette = MainActivity.palette(activity);
        return new AlertDialog.Builder(activity, palette.optBoolean("dark")
                ? android.R.style.Theme_Material_Dialog_Alert
                : android.R.style.Theme_Material_Light_Dialog_Alert) {
            @Override
            public AlertDialog create() {
                AlertDialog dialog = super.create();
                // Styling runs in the show listener, once the window and buttons exist. The window
                // gets the elevated color with 28dp corners.
                dialog.setOnShowListener(shown -> {
                    dialog.getWindow().setBackgroundDrawable(
                            shape(activity, color(palette, "elevated"), 28));
                    for (int which : new int[]{
                            AlertDialog.BUTTON_POSITIVE,
                            AlertDialog.BUTTON_NEGATIVE,
                            AlertDialog.BUTTON_NEUTRAL}) {
                        Button button = dialog.getButton(which);
                        // Any of the three button slots that getButton returns as null is skipped.
                        // The positive button is filled, the others are outlined, and each is at
                        // least 48dp tall.
                        if (button != null) {
                            buttonStyle(button, palette,
                                    which == AlertDialog.BUTTON_POSITIVE);
                            button.setAllCaps(false);
                            button.setMinHeight(dp(activity, 48));
                            button.setPadding(dp(activity, 12), dp(activity, 8),
                                    dp(activity, 12), dp(activity, 8));
                        }
                    }
                });
                return dialog;
            }
        };
    }

    /**
     * Tinted with one color and hidden from accessibility services.
     */
    static ImageView glyph(Context context, int resource, int color) {
        ImageView icon = new ImageView(context);
        icon.setImageResource(resource);
        icon.setImageTintList(ColorStateList.valueOf(color));
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        return icon;
    }

    /**
     * Outlined icon button with 24dp corners, tinted primary, with press-scale feedback from
     * press. The description is its accessibility label.
     */
    static ImageButton iconButton(Activity activity, JSONObject palette, int icon, String description,
                                  Runnable action) {
        ImageButton button = new ImageButton(activity);
        button.setImageResource(icon);
        button.setImageTintList(ColorStateList.valueOf(color(palette, "primary")));
        button.setContentDescription(description);
        button.setPadding(dp(activity, 12), dp(activity, 12), dp(activity, 12), dp(activity, 12));
        GradientDrawable shape = shape(activity, color(palette, "surface"), 24);
        shape.setStroke(dp(activity, 1), color(palette, "outline"));
        ripple(button, shape, palette);
        button.setStateListAnimator(null);
        button.setElevation(0);
        button.setOnClickListener(view -> action.run());
        press(button);
        return button;
    }

    /**
     * Adds scale feedback without consuming touches: the listener always returns false, so the
     * view's own click, long-click and ripple handling still run.
     */
    static void press(View view) {
        view.setOnTouchListener((target, event) -> {
            // Nothing animates when the system reports animators disabled.
            if (!ValueAnimator.areAnimatorsEnabled())
                return false;
            // Down shrinks the view to 98.5% over 90ms. Up or cancel springs it back to full size
            // over 240ms, so a cancelled gesture does not leave it shrunk.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
                target.animate().scaleX(.985f).scaleY(.985f).setDuration(90).start();
            else if (event.getActionMasked() == MotionEvent.ACTION_UP
                    || event.getActionMasked() == MotionEvent.ACTION_CANCEL)
                target.animate().scaleX(1).scaleY(1).setInterpolator(SPRING)
                        .setDuration(240).start();
            return false;
        });
    }

    /**
     * A long press gives haptic feedback and opens the help sheet for tool. Returning true
     * consumes the long press, so no click follows.
     */
    static void bind(View view, Activity activity, String tool) {
        view.setOnLongClickListener(target -> {
            target.performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
            explain(activity, tool);
            return true;
        });
    }

    /**
     * Fades the view in while it slides into place. When animators are disabled the view is left
     * as it is, fully visible.
     */
    static void enter(View view, boolean fromTrailing) {
        if (!ValueAnimator.areAnimatorsEnabled())
            return;
        view.setAlpha(0);
        // Posted so the offset uses the width after layout. From the trailing side the start
        // offset is a third of the width (a 300px view starts 100px right). Otherwise it is
        // −0.12/3 = −4% of the width (−12px).
        view.post(() -> {
            view.setTranslationX(view.getWidth() * (fromTrailing ? 1 : -.12f) / 3f);
            view.animate().translationX(0).alpha(1).setDuration(400)
                    .setInterpolator(SPRING).start();
        });
    }

    /**
     * The custom page animations apply only when animators are enabled; otherwise the default
     * transition stays.
     */
    static void open(Activity activity, Intent intent) {
        activity.startActivity(intent);
        if (ValueAnimator.areAnimatorsEnabled())
            activity.overridePendingTransition(R.anim.vf_page_enter, R.anim.vf_page_exit);
    }

    /**
     * Builds the top bar. A primary-colored pill holding the back button and the title takes the
     * free width, followed by a 56dp help button. Both the help button and a long press on the
     * pill open explain for tool.
     */
    static LinearLayout navigation(Activity activity, JSONObject palette, String title,
                                   Runnable back, String tool) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
        row.setPadding(dp(activity, 20), dp(activity, 12), dp(activity, 20), dp(activity, 4));
        LinearLayout pill = new LinearLayout(activity);
        pill.setGravity(Gravity.CENTER_VERTICAL);
        pill.setPadding(dp(activity, 8), dp(activity, 8), dp(activity, 18), dp(activity, 8));
        pill.setBackground(shape(activity, color(palette, "primary"), 40));
        pill.setElevation(0);
        pill.addView(iconButton(activity, palette, R.drawable.vf_rounded_arrow_back_24,
                        "Back", back),
                new LinearLayout.LayoutParams(dp(activity, 48), dp(activity, 48)));
        TextView heading = text(activity, palette, title, 15);
        heading.setTextColor(color(palette, "on_primary"));
        heading.setGravity(Gravity.CENTER);
        heading.setSingleLine(true);
        heading.setEllipsize(TextUtils.TruncateAt.END);
        heading.setTypeface(null, Typeface.BOLD);
        // Zero width with weight 1 lets the title take whatever the back button leaves.
        // Single-line ellipsis keeps a long title from widening the pill.
        pill.addView(heading, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(pill, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ImageButton info = iconButton(activity, palette, R.drawable.vf_rounded_help_24,
                "About " + title, () -> explain(activity, tool));
        // Tagged with the tool id, so the button can be found by tag in the view tree.
        info.setTag("help:" + tool);
        bind(pill, activity, tool);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                dp(activity, 56), dp(activity, 56));
        params.setMarginStart(dp(activity, 8));
        row.addView(info, params);
        return row;
    }

    /**
     * Dismisses the help sheet only if it is showing and was opened by this same activity, so one
     * activity cannot close another's sheet. Returns whether it dismissed anything.
     */
    static boolean closeHelp(Activity activity) {
        Dialog dialog = help.get();
        if (dialog != null && dialog.isShowing() && helpOwner.get() == activity) {
            dialog.dismiss();
            return true;
        }
        return false;
    }

    /**
     * Builds and shows a bottom sheet describing one ToolCatalog tool. Any previous help dialog is
     * dismissed first. The static references point at the new dialog and activity before it is
     * shown.
     */
    static void explain(Activity activity, String id) {
        ToolCatalog.Tool tool = ToolCatalog.tool(id);
        Dialog old = help.get();
        if (old != null)
            old.dismiss();
        JSONObject palette = MainActivity.palette(activity);
        Dialog dialog = new Dialog(activity);
        help = new WeakReference<>(dialog);
        helpOwner = new WeakReference<>(activity);
        int pad = dp(activity, 16);
        int bottomPad = dp(activity, 24);

        // Custom measuring keeps the sheet inside the visible window: fixed rows get their natural
        // height, and only the scroll area tagged "help-scroll" shrinks to fit what is left.
        LinearLayout content = new LinearLayout(activity) {
            private final Rect visibleFrame = new Rect();

            @Override
            protected void onMeasure(int widthSpec, int heightSpec) {
                // The visible display frame excludes areas such as the soft keyboard. If it
                // reports zero height, the full display height is used instead.
                activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
                int maxWidth = dp(activity, 520);
                // Caps the width at 520dp while keeping the parent's measure mode; an UNSPECIFIED
                // width passes through unchanged.
                int widthAtMost = MeasureSpec.getMode(widthSpec) != MeasureSpec.UNSPECIFIED
                        && MeasureSpec.getSize(widthSpec) > maxWidth
                        ? MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.getMode(widthSpec))
                        : widthSpec;
                int visible = visibleFrame.height() > 0
                        ? visibleFrame.height() : activity.getResources().getDisplayMetrics().heightPixels;
                int safeMaxHeight;
                // A zero height size gives no bound, so only the visible-height limit applies, and
                // the sheet's limit never drops below 180dp. Example at density 2 with 1600px
                // visible: max(360, 1600 − 32) = 1568px.
                if (MeasureSpec.getSize(heightSpec) > 0)
                    safeMaxHeight = Math.min(MeasureSpec.getSize(heightSpec),
                            Math.max(dp(activity, 180), visible - dp(activity, 16)));
                else
                    safeMaxHeight = Math.max(dp(activity, 180), visible - dp(activity, 16));
                int fixedHeight = getPaddingTop() + getPaddingBottom();
                View scroll = null;
                // First pass: measures every child except the scroll area with unbounded height,
                // and sums their heights, margins and this view's vertical padding.
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if ("help-scroll".equals(child.getTag())) {
                        scroll = child;
                    } else {
                        measureChildWithMargins(child, widthAtMost, 0,
                                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0);
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)
                                child.getLayoutParams();
                        fixedHeight += child.getMeasuredHeight() + params.topMargin + params.bottomMargin;
                    }
                }
                if (scroll != null) {
                    // The scroll area gets the remaining height, capped at 62% of the visible
                    // height. Continuing the example with 600px of fixed rows: min(992, 1568 −
                    // 600) = 968px.
                    int scrollHeight = Math.min(Math.round(visible * .62f),
                            Math.max(0, safeMaxHeight - fixedHeight));
                    // Reset to wrap content so a fixed height from an earlier pass does not limit
                    // this measurement. The result is then stored as a fixed height, so the
                    // LinearLayout pass below keeps it.
                    scroll.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    measureChildWithMargins(scroll, widthAtMost, 0,
                            MeasureSpec.makeMeasureSpec(scrollHeight, MeasureSpec.AT_MOST), 0);
                    scroll.getLayoutParams().height = Math.min(scroll.getMeasuredHeight(),
                            scrollHeight);
                }
                // Final LinearLayout pass, bounded by the safe maximum height.
                super.onMeasure(widthAtMost,
                        MeasureSpec.makeMeasureSpec(safeMaxHeight, MeasureSpec.AT_MOST));
            }
        };
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(pad, pad, pad, bottomPad);
        content.setBackground(shape(activity, background(palette), 28));
        // Side padding grows by the system bars and cutouts. Bottom padding is the larger of 24dp
        // and the bottom inset plus 16dp. Insets are returned unconsumed.
        content.setOnApplyWindowInsetsListener((view, insets) -> {
            Insets sys = insets.getInsets(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout());
            view.setPadding(sys.left + pad, pad, sys.right + pad,
                    Math.max(bottomPad, sys.bottom + dp(activity, 16)));
            return insets;
        });

        // Small rounded handle centered above the header.
        View grabber = new View(activity);
        grabber.setBackground(shape(activity, color(palette, "muted"), 4));
        LinearLayout.LayoutParams grabberParams = new LinearLayout.LayoutParams(
                dp(activity, 32), dp(activity, 4));
        grabberParams.gravity = Gravity.CENTER;
        grabberParams.bottomMargin = dp(activity, 22);
        content.addView(grabber, grabberParams);

        LinearLayout head = new LinearLayout(activity);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(dp(activity, 8), 0, dp(activity, 8), dp(activity, 20));
        ImageView glyph = glyph(activity, tool.icon(), ink(palette, tool.hue()));
        glyph.setPadding(dp(activity, 10), dp(activity, 10), dp(activity, 10), dp(activity, 10));
        glyph.setBackground(shape(activity, pastel(palette, tool.hue()), 30));
        head.addView(glyph, new LinearLayout.LayoutParams(dp(activity, 40), dp(activity, 40)));
        TextView name = text(activity, palette, tool.title(), 20);
        name.setTypeface(null, Typeface.BOLD);
        name.setPadding(dp(activity, 14), 0, 0, 0);
        head.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        content.addView(head);

        ScrollView scroll = new ScrollView(activity);
        scroll.setTag("help-scroll");
        scroll.setFillViewport(false);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout details = column(activity);
        details.setPadding(dp(activity, 16), dp(activity, 18), dp(activity, 16), dp(activity, 18));
        details.setBackground(shape(activity, color(palette, "surface"), 24));
        // Four label-and-text pairs, in this fixed order, fill the scrollable card.
        for (String[] line : new String[][]{{"What it does", tool.what()}, {"How to use it", tool.how()},
                {"What it needs", tool.needs()}, {"Restore", tool.restore()}}) {
            TextView label = text(activity, palette, line[0], 14);
            label.setTextColor(color(palette, "primary"));
            label.setTypeface(null, Typeface.BOLD);
            details.addView(label);
            TextView value = text(activity, palette, line[1], 16);
            value.setLineSpacing(dp(activity, 3), 1);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = dp(activity, 8);
            params.bottomMargin = dp(activity, 20);
            details.addView(value, params);
        }
        scroll.addView(details);
        // Wrap content is only the starting height; onMeasure above replaces it with the fitted
        // height.
        content.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView done = text(activity, palette, "Done", 16);
        done.setGravity(Gravity.CENTER);
        done.setMinHeight(dp(activity, 48));
        done.setTypeface(null, Typeface.BOLD);
        done.setTextColor(color(palette, "on_primary"));
        ripple(done, shape(activity, color(palette, "primary"), 26), palette);
        done.setOnClickListener(view -> dialog.dismiss());
        LinearLayout.LayoutParams doneParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        doneParams.topMargin = dp(activity, 16);
        content.addView(done, doneParams);

        dialog.setContentView(content);
        Window window = dialog.getWindow();
        if (window == null)
            return;
        // A transparent window background lets the rounded content shape show. The window dims
        // what is behind it by 40% and sits at the bottom of the screen.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // The window is 520dp wide when the screen is wider than that, matching onMeasure's width
        // cap, and full width otherwise.
        int width = activity.getResources().getDisplayMetrics().widthPixels > dp(activity, 520)
                ? dp(activity, 520) : ViewGroup.LayoutParams.MATCH_PARENT;
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = width;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.BOTTOM;
        params.dimAmount = .4f;
        window.setAttributes(params);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        // The size is set again once the dialog is showing, and insets are requested again so the
        // listener pads the content for the shown window.
        window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        content.requestApplyInsets();
        // Slides up 100dp and fades in over 400ms on the spring, only when animators are enabled.
        if (ValueAnimator.areAnimatorsEnabled()) {
            content.setTranslationY(dp(activity, 100));
            content.setAlpha(0);
            content.animate().translationY(0).alpha(1)
                    .setDuration(400).setInterpolator(SPRING).start();
        }
    }
}
