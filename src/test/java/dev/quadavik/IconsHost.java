/*
 * Stages a fake phone for the icon screen tests and reads back what those screens show. install
 * and app register activities in Robolectric's package manager. pack adds one that answers the
 * theme action and binds a PackResources serving the pack's XML and drawables, while theme and
 * checked write files the app reads when it starts. open launches the app through Phone and waits
 * for its app list. find, screen, shows and the dialog helpers then walk the laid-out window or
 * the latest dialog depth-first to check text and tap views.
 */
package dev.quadavik;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The phone's side of the icon screens: launcher apps, an installed icon pack (its res/xml
 * appfilter and drawable list and its drawables), an imported theme, and finding views in the
 * screen and its dialogs.
 */
final class IconsHost {
    /**
     * PACK is the package the pack is installed under; THEME is the imported theme's id in
     * info.json, the folder key passed to ThemeImports.folder, and the value stored as the
     * selected theme.
     */
    static final String PACK = "com.example.squareicons", THEME = "0123456789abcdef0123456789abcdef";

    /** Installs an app whose one activity answers the action (and category, when given). */
    static void install(String pkg, String label, String action, String category) {
        // Package, application and activity info share one ApplicationInfo, and the activity is
        // always named pkg + ".Main", e.g. com.example.camera.Main, the component the appfilter
        // XML names.
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = pkg;
        app.nonLocalizedLabel = label;
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = app;
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = pkg;
        activity.name = pkg + ".Main";
        activity.nonLocalizedLabel = label;
        activity.applicationInfo = app;
        // The package and its activity are registered before the filter is attached to that
        // component; the filter is what lets an intent query for the action and category find the
        // activity.
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(info);
        pm.addOrUpdateActivity(activity);
        IntentFilter filter = new IntentFilter(action);
        // A null category leaves a filter on the action alone, so the pack's activity does not
        // carry the launcher category.
        if (category != null) filter.addCategory(category);
        pm.addIntentFilterForActivity(new ComponentName(pkg, activity.name), filter);
    }

    static void app(String pkg, String label) {
        install(pkg, label, "android.intent.action.MAIN", "android.intent.category.LAUNCHER");
    }

    /** Camera, Notes and Weather, and the pack: Camera in its appfilter, notes only drawn. */
    static void phoneWithPack() {
        app("com.example.camera", "Camera");
        app("com.example.notes", "Notes");
        app("com.example.weather", "Weather");
        // The appfilter maps only Camera's component to the drawable camera; the drawable list
        // names notes and missing, and since only camera and notes exist as drawables, missing
        // resolves to id 0 and Weather gets no pack art.
        pack(PACK, "<resources><item component=\"ComponentInfo{com.example.camera/com.example.camera.Main}\""
                + " drawable=\"camera\"/></resources>",
                "<resources><item drawable=\"notes\"/><item drawable=\"missing\"/></resources>", "camera", "notes");
    }

    /** An installed pack, found as launchers find packs; null XML means the pack lacks that file. */
    static void pack(String pkg, String appfilter, String drawables, String... names) {
        install(pkg, "Square Icons", "org.adw.launcher.THEMES", null);
        // Robolectric's package manager keeps a static resources map keyed by package, so this
        // PackResources is what the app gets when it asks for the pack's resources.
        ShadowPackageManager.resources.put(pkg, new PackResources(pkg, appfilter, drawables, List.of(names)));
    }

    /** A pack's resources: ids 1 and 2 are its XML files, 100 + n its n-th drawable. */
    static final class PackResources extends Resources {
        /**
         * Either XML string may be null, meaning the pack lacks that file; names is the drawable
         * list in id order.
         */
        final String pkg, appfilter, drawables;
        final List<String> names;

        PackResources(String pkg, String appfilter, String drawables, List<String> names) {
            // getIdentifier, getXml and getDrawable below answer from the fields rather than from
            // this empty AssetManager.
            super(new AssetManager(), null, null);
            this.pkg = pkg;
            this.appfilter = appfilter;
            this.drawables = drawables;
            this.names = names;
        }

        @Override
        public int getIdentifier(String name, String type, String from) {
            // Lookups for any other package get 0, the not-found id.
            if (!pkg.equals(from)) return 0;
            // appfilter gives 1 and drawable gives 2, but either gives 0 when its string is null,
            // as for a pack without that file.
            if (type.equals("xml")) return name.equals("appfilter") && appfilter != null ? 1
                    : name.equals("drawable") && drawables != null ? 2 : 0;
            // Drawable ids are 100 plus the name's list position: with names camera and notes,
            // camera gives 100, notes 101, and missing 0.
            return type.equals("drawable") && names.contains(name) ? 100 + names.indexOf(name) : 0;
        }

        @Override
        public XmlResourceParser getXml(int id) {
            try {
                XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                // Id 1 reads the appfilter; any other id reads the drawable list.
                parser.setInput(new StringReader(id == 1 ? appfilter : drawables));
                // XmlResourceParser is an interface, so a proxy stands in: calls declared by
                // XmlPullParser go to the string parser, and the handler returns null for every
                // other method.
                return (XmlResourceParser) Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class<?>[]{XmlResourceParser.class}, (proxy, method, args) ->
                                method.getDeclaringClass() == XmlPullParser.class ? method.invoke(parser, args) : null);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Drawable getDrawable(int id, Theme theme) {
            // Only ids getIdentifier hands out are valid, 100 and 101 for two names; anything else
            // throws NotFoundException as a missing resource would.
            if (id < 100 || id >= 100 + names.size()) throw new NotFoundException("#" + id);
            // The green channel carries the id, so each drawable has its own colour: camera at id
            // 100 is rgb(200, 100, 40).
            return new ColorDrawable(Color.rgb(200, id, 40));
        }
    }

    /** Saves an imported theme as ThemeImports keeps it, one icon per package, and selects it. */
    static void theme(Context context, String title, String... packages) throws Exception {
        File icons = new File(ThemeImports.folder(context, THEME), "icons");
        // Files.write creates no parent folders, so the icons folder inside the theme folder is
        // made first.
        icons.mkdirs();
        // Each package gets an 8-by-8 solid blue PNG named after it, e.g. com.example.notes.png.
        for (String pkg : packages) Files.write(new File(icons, pkg + ".png").toPath(), png(8, Color.BLUE));
        Files.writeString(new File(icons.getParentFile(), "info.json").toPath(), new JSONObject()
                .put("id", THEME).put("title", title).put("icons", new JSONArray(packages)).toString());
        // commit writes synchronously, so the selection is stored before the app launches.
        context.getSharedPreferences("themes", 0).edit().putString("selected", THEME).commit();
    }

    static byte[] png(int size, int color) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** The last icon check the app cached, as if an earlier check had answered it. */
    static void checked(Context context, JSONObject compatibility) throws Exception {
        // put changes the caller's compatibility object too, adding the current build fingerprint
        // before nesting it in last-icons.json.
        Files.writeString(new File(context.getFilesDir(), "last-icons.json").toPath(), new JSONObject()
                .put("compatibility", compatibility.put("software_fingerprint", android.os.Build.FINGERPRINT)).toString());
    }

    /** Opens the tool from the launch as a user does, connected when uid is 2000, once its apps load. */
    static Phone open(String tool, int uid) {
        // Uid 2000 starts a Shizuku server with that uid and then connects; -1, as the tests pass,
        // launches with no server.
        Phone phone = Phone.launch(uid);
        if (uid == 2000) MainActivity.owner().dispatch("connect");
        phone.settle();
        MainActivity.owner().openTool(tool);
        phone.settle();
        // The tool's app list loads off the main thread, so this polls until the All (4) filter
        // label shows and no operation is running.
        phone.until(() -> shows(phone, "All (4)") && !MainActivity.operationActive());
        return phone;
    }

    /**
     * Depth-first, parent before children; returns the first view the test accepts, or null when
     * none does.
     */
    static View find(View root, Predicate<View> test) {
        if (test.test(root)) return root;
        if (root instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), test);
                if (found != null) return found;
            }
        return null;
    }

    /** The screen, laid out as the phone draws it, so list rows exist. */
    static View screen(Phone phone) {
        // A fixed 1080 by 2340 measure and layout makes the list create its row views.
        View root = phone.top().getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2340, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 2340);
        return root;
    }

    static boolean shows(Phone phone, String text) {
        // Matches a whole text or a view tag, not part of a text.
        return Phone.find(screen(phone), text) != null;
    }

    /** Taps an app's row in the list. */
    static void tapRow(Phone phone, String label) {
        ((View) Phone.find(screen(phone), label).getParent().getParent()).performClick();
        // The click went to the view two levels above the label, taken as its row; settling runs
        // whatever the tap opens.
        phone.settle();
    }

    static View dialog() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails the test when the latest dialog is missing or dismissed, so later searches never
        // walk a closed window.
        if (dialog == null || !dialog.isShowing()) throw new AssertionError("No dialog showing");
        return dialog.getWindow().getDecorView();
    }

    static boolean inDialog(String text) {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // Unlike dialog, this answers false instead of failing when no dialog is showing.
        return dialog != null && dialog.isShowing() && Phone.find(dialog.getWindow().getDecorView(), text) != null;
    }

    static boolean mentions(String part) {
        // Matches any text view whose text contains part, where Phone.find needs the whole text.
        return find(dialog(), view -> view instanceof android.widget.TextView
                && ((android.widget.TextView) view).getText().toString().contains(part)) != null;
    }

    static void tapInDialog(Phone phone, String key) {
        View found = Phone.find(dialog(), key);
        if (found == null) throw new AssertionError("No " + key + " in the dialog");
        found.performClick();
        phone.settle();
    }
}
