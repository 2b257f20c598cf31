/*
 * Discovers installed icon packs, reads their appfilter mappings from component names to drawable
 * names, and pairs each launcher activity on the device with the drawable a chosen pack offers for
 * it. installed lists candidate packs; entries loads a pack's mappings through mappings and parse,
 * derives activity-level and package-level fallback maps from them, and resolves each launcher
 * activity with match. catalog lists the drawables a pack both declares and actually ships, and
 * bitmap renders any drawable into a fixed square image. Packs that ThemeImports.themePack
 * recognises skip resource lookup and are answered by ThemeImports instead.
 */
package dev.quadavik;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

final class IconPacks {
    /**
     * Intent matching home-screen entry points; it supplies both pack candidates and the
     * activities that need icons.
     */
    static Intent launcher() { return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER); }

    static List<Pack> installed(Context c) {
        PackageManager pm = c.getPackageManager();
        var out = new LinkedHashMap<String, Pack>();
        var candidates = new ArrayList<>(pm.queryIntentActivities(launcher(), 0));
        // Packages exposing these extra theme actions become candidates even if they have no
        // launcher activity.
        for (String action : new String[]{"org.adw.launcher.THEMES", "com.gau.go.launcherex.theme", "com.novalauncher.THEME"}) candidates.addAll(pm.queryIntentActivities(new Intent(action), 0));
        for (ResolveInfo info : candidates) {
            String pkg = info.activityInfo.packageName;
            // A package found through several intents is inspected once, and its first position is
            // kept.
            if (out.containsKey(pkg)) continue;
            try {
                Resources res = pm.getResourcesForApplication(pkg);
                boolean has = res.getIdentifier("appfilter", "xml", pkg) != 0;
                // With no res/xml/appfilter, an appfilter.xml asset is required: a missing asset
                // makes open throw, the catch below swallows it, and the package is not listed.
                if (!has) {
                    InputStream in = res.getAssets().open("appfilter.xml");
                    if (in != null) {
                        in.close();
                    }
                    has = true;
                }
                if (has) out.put(pkg, new Pack(info.activityInfo.applicationInfo.loadLabel(pm).toString(), pkg));
            } catch (Exception ignored) {}
        }
        var packs = new ArrayList<>(out.values());
        // Packs are ordered by label ignoring case, before the selected theme pack is put in
        // front.
        packs.sort(Comparator.comparing(pack -> pack.name, String.CASE_INSENSITIVE_ORDER));
        try {
            var selected = ThemeImports.selectedPack(c);
            // The pack ThemeImports reports as selected always goes first, ahead of the sorted
            // list; any failure there leaves the list unchanged.
            if (selected != null) packs.add(0, selected);
        } catch (Exception ignored) {}
        return packs;
    }

    /**
     * Builds a map from flattened component name to drawable name from the pack's item tags,
     * reading the parser until END_DOCUMENT.
     */
    static Map<String, String> parse(XmlPullParser p) throws Exception {
        var result = new HashMap<String, String>();
        int e = p.getEventType(), steps = 0;
        while (e != XmlPullParser.END_DOCUMENT) {
            // Documents with a DOCTYPE or more than a million tokens are rejected outright rather
            // than read further.
            if (++steps > 1_000_000 || e == XmlPullParser.DOCDECL) throw new IllegalArgumentException("Unsupported icon pack XML");
            if (e == XmlPullParser.START_TAG && "item".equals(p.getName())) {
                String component = p.getAttributeValue(null, "component"), drawable = p.getAttributeValue(null, "drawable");
                // Drawable names must be lowercase letters, digits or underscores, so any stored
                // value is non-empty.
                if (component != null && drawable != null && drawable.matches("[a-z0-9_]+")) {
                    // Strips the 14-character ComponentInfo{ prefix and the closing brace, e.g.
                    // ComponentInfo{com.a/com.a.Main} becomes com.a/com.a.Main.
                    if (component.startsWith("ComponentInfo{") && component.endsWith("}")) component = component.substring(14, component.length() - 1);
                    var cn = ComponentName.unflattenFromString(component);
                    // Both names must pass IconSystemTask.name; on duplicate components the first
                    // item wins.
                    if (cn != null && IconSystemTask.name(cn.getPackageName()) && IconSystemTask.name(cn.getClassName())) result.putIfAbsent(cn.flattenToString(), drawable);
                }
            }
            e = p.nextToken();
        }
        return result;
    }

    /**
     * Prefers assets/appfilter.xml and falls back to the compiled res/xml/appfilter; a pack with
     * neither fails with IllegalArgumentException.
     */
    private static Map<String, String> mappings(Resources res, String pkg) throws Exception {
        try (InputStream in = res.getAssets().open("appfilter.xml")) {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(in, "UTF-8");
            return parse(parser);
        } catch (FileNotFoundException ignored) {
            int id = res.getIdentifier("appfilter", "xml", pkg);
            if (id == 0) throw new IllegalArgumentException("This pack has no appfilter");
            try (XmlResourceParser parser = res.getXml(id)) { return parse(parser); }
        }
    }

    static Map<String, String> activityMappings(Map<String, String> appfilter) { return fallbackMappings(appfilter, false); }
    static Map<String, String> packageMappings(Map<String, String> appfilter) { return fallbackMappings(appfilter, true); }

    /**
     * Re-keys the appfilter by class name or by package name. When two entries collide with
     * different drawables, the value becomes an empty string, e.g. com.a/org.lib.Main to x and
     * com.b/org.lib.Main to y leave org.lib.Main mapped to "", which match treats as no mapping.
     */
    private static Map<String, String> fallbackMappings(Map<String, String> appfilter, boolean byPackage) {
        var result = new HashMap<String, String>();
        for (var entry : appfilter.entrySet()) {
            var component = ComponentName.unflattenFromString(entry.getKey());
            if (component != null) result.merge(byPackage ? component.getPackageName() : component.getClassName(), entry.getValue(), (existing, added) -> existing.equals(added) ? existing : "");
        }
        return result;
    }

    static String match(Map<String, String> appfilter, Map<String, String> activityFallback, ComponentName component) {
        return match(appfilter, activityFallback, Map.of(), component);
    }

    /**
     * Tries the exact component first, then the activity class alone, then the package alone;
     * empty fallback values count as ambiguous and yield null.
     */
    static String match(Map<String, String> appfilter, Map<String, String> activityFallback, Map<String, String> packageFallback, ComponentName component) {
        String exact = appfilter.get(component.flattenToString());
        if (exact != null) return exact;
        String activity = activityFallback.get(component.getClassName());
        if (activity != null && !activity.isEmpty()) return activity;
        String pkg = packageFallback.get(component.getPackageName());
        return pkg == null || pkg.isEmpty() ? null : pkg;
    }

    /** Lists drawables that are declared AND packaged, read from assets/drawable.xml
     * or, if that is missing, from res/xml/drawable. */
    static List<String> catalog(Context c, Pack pack) throws Exception {
        // Theme packs are listed by ThemeImports using the pack id minus its first six characters.
        if (ThemeImports.themePack(pack.pkg)) return ThemeImports.catalog(c, pack.pkg.substring(6));
        Resources res = c.getPackageManager().getResourcesForApplication(pack.pkg);
        // The TreeSet starts with every drawable the appfilter refers to, so the result is sorted
        // and free of duplicates.
        var names = new TreeSet<>(mappings(res, pack.pkg).values());
        try (InputStream in = res.getAssets().open("drawable.xml")) {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(in, "UTF-8");
            catalogNames(parser, names);
        } catch (FileNotFoundException ignored) {
            int id = res.getIdentifier("drawable", "xml", pack.pkg);
            // A pack with neither drawable.xml source still yields its appfilter drawables.
            if (id != 0) { try (XmlResourceParser parser = res.getXml(id)) { catalogNames(parser, names); } }
        }
        // Drops names the pack does not actually package as drawables; the interrupt check lets a
        // cancelled worker stop this potentially long loop.
        for (var iterator = names.iterator(); iterator.hasNext();) {
            if (Thread.currentThread().isInterrupted()) throw new java.io.InterruptedIOException("Cancelled");
            if (res.getIdentifier(iterator.next(), "drawable", pack.pkg) == 0) iterator.remove();
        }
        return new ArrayList<>(names);
    }

    /**
     * Adds each valid drawable attribute of item tags to names, under the same DOCTYPE and token
     * limits as parse.
     */
    private static void catalogNames(XmlPullParser p, java.util.Set<String> names) throws Exception {
        int e = p.getEventType(), steps = 0;
        while (e != XmlPullParser.END_DOCUMENT) {
            if (++steps > 1_000_000 || e == XmlPullParser.DOCDECL) throw new IllegalArgumentException("Unsupported icon catalog XML");
            if (e == XmlPullParser.START_TAG && "item".equals(p.getName())) {
                String drawable = p.getAttributeValue(null, "drawable");
                if (drawable != null && drawable.matches("[a-z0-9_]+")) names.add(drawable);
            }
            e = p.nextToken();
        }
    }

    static List<Entry> entries(Context c, Pack pack) throws Exception {
        boolean theme = ThemeImports.themePack(pack.pkg);
        String themeId = theme ? pack.pkg.substring(6) : "";
        var themeDrawables = theme ? new java.util.HashSet<>(ThemeImports.catalog(c, themeId)) : java.util.Set.<String>of();
        PackageManager pm = c.getPackageManager();
        // An empty package name or a theme pack means no pack resources, so the filter is empty
        // and drawable ids stay 0.
        Resources res = pack.pkg.isEmpty() || theme ? null : pm.getResourcesForApplication(pack.pkg);
        Map<String, String> filter = res == null ? Map.of() : mappings(res, pack.pkg);
        Map<String, String> activities = activityMappings(filter);
        Map<String, String> packages = packageMappings(filter);
        List<ResolveInfo> launcherActivities = pm.queryIntentActivities(launcher(), 0);
        var activityCounts = new HashMap<String, Integer>();
        // Counts launcher activities per package, so the package-level fallback is offered only to
        // packages with exactly one, keeping one drawable from landing on several activities of an
        // app.
        for (ResolveInfo info : launcherActivities) activityCounts.merge(info.activityInfo.packageName, 1, Integer::sum);
        var out = new LinkedHashMap<String, Entry>();
        for (ResolveInfo info : launcherActivities) {
            var component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            // For theme packs the drawable name is the package name itself, used only when the
            // theme's catalog contains it.
            String drawableName = theme ? (themeDrawables.contains(component.getPackageName()) ? component.getPackageName() : null) : match(filter, activities, activityCounts.getOrDefault(component.getPackageName(), 0) == 1 ? packages : Map.of(), component);
            int drawable = drawableName == null || res == null ? 0 : res.getIdentifier(drawableName, "drawable", pack.pkg);
            boolean supported = IconRefresh.supported(pm, component);
            // Keyed by flattened component, so a repeated activity keeps its first position but
            // takes the later entry.
            out.put(component.flattenToString(), new Entry(info.loadLabel(pm).toString(), component, drawable, drawableName, supported, theme && drawableName != null ? themeId : ""));
        }
        var entries = new ArrayList<>(out.values());
        entries.sort(Comparator.comparing(entry -> entry.label, String.CASE_INSENSITIVE_ORDER));
        return entries;
    }

    static Bitmap bitmap(Resources r, int id) { return bitmap(r.getDrawable(id, null)); }
    static Bitmap bitmap(Drawable d) {
        // Fits the drawable inside a 256 by 256 canvas keeping its aspect ratio and centring it;
        // e.g. 48 by 96 scales by 2.667 to 128 by 256 with bounds 64,0,192,256.
        int size = 256; Bitmap image = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        // Drawables without intrinsic size report a non-positive value, which becomes 1 and is
        // scaled up to fill the square.
        int w = Math.max(1, d.getIntrinsicWidth()), h = Math.max(1, d.getIntrinsicHeight());
        float scale = Math.min((float) size / w, (float) size / h);
        int scaledW = Math.round(w * scale), scaledH = Math.round(h * scale);
        d.setBounds((size - scaledW) / 2, (size - scaledH) / 2, (size + scaledW) / 2, (size + scaledH) / 2);
        d.draw(new Canvas(image));
        return image;
    }

    static final class Pack { final String name, pkg; Pack(String n, String p){name=n;pkg=p;} @Override public String toString(){return name;} }
    /**
     * selected is the only mutable field; hasArtwork is true for a resolved pack drawable or for
     * any theme match, since theme entries keep drawable at 0.
     */
    static final class Entry { final String label, drawableName, themeId; final ComponentName component; final int drawable; final boolean supported; boolean selected;
        Entry(String label, ComponentName component, int drawable, String drawableName, boolean supported) { this(label, component, drawable, drawableName, supported, ""); }
        Entry(String label, ComponentName component, int drawable, String drawableName, boolean supported, String themeId) { this.label=label; this.component=component; this.drawable=drawable; this.drawableName=drawableName; this.supported=supported; this.themeId=themeId; }
        boolean hasArtwork(){return drawable != 0 || !themeId.isEmpty();}
    }
}
