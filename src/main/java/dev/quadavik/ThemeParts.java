/*
 * Sorts theme archive paths into the user-selectable components keyed in LABELS and builds merged
 * launcher and System UI resources. In these, the selected components come from the original
 * install and the rest come from the theme. selection checks a user's choice, available reports
 * which components an archive contains, and group maps a member path to its component key.
 * launcher and status both rely on group or the status name tests to decide which files are
 * swapped back. launcher works on directories on disk, while status rebuilds a whole zip in
 * memory.
 */
package dev.quadavik;

import android.system.Os;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class ThemeParts {
    /**
     * Insertion-ordered map. Its keys are the only values selection accepts, and their order sets
     * the order of available's result.
     */
    static final Map<String, String> LABELS = new LinkedHashMap<>();

    static {
        LABELS.put("status", "Status bar: battery & network icons");
        LABELS.put("system", "System UI, including Quick Settings");
        LABELS.put("home", "Home wallpaper");
        LABELS.put("lockpaper", "Lock wallpaper");
        LABELS.put("lock", "Lock screen");
        LABELS.put("icons", "App icons");
        LABELS.put("launcher", "Home screen style");
        LABELS.put("apps", "App & shared styling");
    }

    /**
     * A null array means no selection and is returned as null. Unknown or repeated keys, an empty
     * list, or "status" together with "system" all throw; the given order is kept.
     */
    static Set<String> selection(JSONArray array) throws Exception {
        if (array == null) return null;
        Set<String> selected = new LinkedHashSet<>();
        for (int i = 0; i < array.length(); i++) {
            if (!LABELS.containsKey(array.getString(i)) || !selected.add(array.getString(i))) {
                throw new IOException("Invalid theme component selection");
            }
        }
        if (selected.isEmpty() || selected.contains("status") && selected.contains("system")) {
            throw new IOException("Choose components, using either status icons or the complete System UI");
        }
        return selected;
    }

    /**
     * The first path segment decides the group. Inside launcher/ and wallpaper/ the file name
     * splits it further; "" means the path belongs to no selectable component.
     */
    static String group(String path) {
        String root = path.split("/", 2)[0];
        if (root.equals("style") || root.equals("theme.xml")) return "icons";
        if (root.equals("icons")) return "icons";
        if (root.equals("launcher")) {
            String name = new File(path).getName();
            // For example, "launcher/icon_mask.png" and "launcher/iconsize.xml" count as icons,
            // while "launcher/workspace.xml" counts as launcher.
            return name.startsWith("icon_") || name.equals("iconsize.xml")
                    || name.startsWith("clone_flag_") ? "icons" : "launcher";
        }
        if (root.equals("com.bbk.launcher2")) return "launcher";
        if (root.equals("lockscreen")) return "lock";
        if (root.equals("wallpaper")) {
            String name = new File(path).getName();
            if (name.startsWith("default_lock_wallpaper.")) return "lockpaper";
            if (name.startsWith("default_wallpaper.")) return "home";
            // Other wallpaper files, such as previews, belong to no component.
            return "";
        }
        if (root.equals("com.android.systemui") || root.equals("com.vivo.systemuiplugin")) return "system";
        // && binds tighter than ||, so any dotted root that does not end in .xml counts as apps,
        // and so do the two named roots. "com.example.app/res" is apps; "description.xml" falls
        // through to "".
        if (root.contains(".") && !root.endsWith(".xml") || root.equals("vivo") || root.equals("dialer_contacts")) return "apps";
        return "";
    }

    /**
     * Opens the archive, collects the groups of every member path, and returns the LABELS keys
     * that are present, in LABELS order.
     */
    static JSONArray available(File file) throws Exception {
        Set<String> groups = new HashSet<>();
        try (ThemeArchive archive = new ThemeArchive(file, "en_US")) {
            for (String path : archive.members.keySet()) {
                String group = group(path);
                if (!group.isEmpty()) groups.add(group);
                // status is offered only when a member path is exactly "com.android.systemui",
                // which group also reports as system.
                if (path.equals("com.android.systemui")) groups.add("status");
            }
        }
        JSONArray result = new JSONArray();
        for (String component : LABELS.keySet()) {
            if (groups.contains(component)) result.put(component);
        }
        return result;
    }

    /**
     * Builds output from the theme's launcher directory (target). It then deletes every file whose
     * group is in restore and copies the original files of those groups back in. The same group
     * test, with "launcher/" prefixed, is used in both passes so that they match. When original is
     * null or missing, the restored groups are only removed.
     */
    static void launcher(File original, File target, File output, Set<String> restore) throws Exception {
        FullThemeBundle.copy(target, output);
        // Makes sure output exists even when copying target produced nothing.
        if (!output.exists() && !output.mkdir()) throw new IOException("Cannot prepare launcher resources");
        // Drop the theme's files for the restored groups, then bring back the originals.
        try (Stream<Path> stream = Files.walk(output.toPath())) {
            for (Path path : stream.filter(Files::isRegularFile).collect(Collectors.toList())) {
                String relative = "launcher/" + output.toPath().relativize(path)
                        .toString().replace(File.separatorChar, '/');
                if (restore.contains(group(relative))) Files.delete(path);
            }
        }
        if (original != null && original.exists()) {
            if (Files.isSymbolicLink(original.toPath()) || !original.isDirectory()) {
                throw new IOException("Unsupported original launcher resources");
            }
            try (Stream<Path> stream = Files.walk(original.toPath())) {
                List<Path> paths = stream.collect(Collectors.toList());
                // The 20,000 cap counts every walked path, including directories and files of
                // groups that are not restored.
                if (paths.size() > 20_000) throw new IOException("Too many launcher resources");
                long bytes = 0;
                for (Path path : paths) {
                    // Reads as: a symbolic link, or anything that is neither a directory nor a
                    // regular file.
                    if (Files.isSymbolicLink(path) || !Files.isDirectory(path)
                            && !Files.isRegularFile(path)) {
                        throw new IOException("Unsupported launcher resource");
                    }
                    String relative = original.toPath().relativize(path)
                            .toString().replace(File.separatorChar, '/');
                    if (!Files.isRegularFile(path) || !restore.contains(group("launcher/" + relative))) {
                        continue;
                    }
                    // Each file may be at most 64 MiB. Short-circuiting means the 256 MiB running
                    // total is added to only for files that pass the first test, and it counts
                    // only the files copied.
                    if (Files.size(path) > 64 * 1024 * 1024L
                            || (bytes += Files.size(path)) > 256 * 1024 * 1024L) {
                        throw new IOException("Launcher resources exceed the supported size");
                    }
                    File destination = new File(output, relative);
                    Files.createDirectories(destination.getParentFile().toPath());
                    // No replace option is passed; the deletion pass has already cleared the paths
                    // of restored groups.
                    Files.copy(path, destination.toPath());
                    Os.chmod(destination.getPath(), 0644);
                    // Opening in append mode writes nothing; it only provides a descriptor to
                    // sync.
                    try (FileOutputStream sync = new FileOutputStream(destination, true)) {
                        sync.getFD().sync();
                    }
                }
            }
        }
        // Directories are set to 0755 after all copies, including directories created by
        // createDirectories above.
        try (Stream<Path> stream = Files.walk(output.toPath())) {
            for (Path path : stream.filter(Files::isDirectory).collect(Collectors.toList())) {
                Os.chmod(path.toString(), 0755);
            }
        }
    }

    /**
     * Matches status bar battery, Wi-Fi, signal and mobile data images by base name.
     * "res/drawable/stat_sys_wifi.png" and "ic_mobiledata_off.png" match; "ic_launcher.png" does
     * not.
     */
    static boolean statusImage(String name) {
        name = new File(name).getName();
        return name.endsWith(".png") && (name.startsWith("vivo_battery_")
                || name.startsWith("vivo_save_mode_battery_")
                || name.startsWith("vivo_superx_battery_")
                || name.startsWith("vivo_wifi_")
                || name.startsWith("vivo_double_wifi_")
                || name.startsWith("vivo_deputy_wifi_")
                || name.startsWith("vivo_deputy_merge_wifi_")
                || name.startsWith("vivo_signal_")
                || name.startsWith("stat_sys_")
                || name.startsWith("vivo_stat_sys_")
                || name.startsWith("ic_") && name.contains("mobiledata"));
    }

    /**
     * Tests the name attribute of an element in theme_values.xml, for battery and icon-size
     * values.
     */
    private static boolean statusValue(String name) {
        return name.startsWith("vivo_battery_")
                || name.startsWith("vivo_statusbar_battery_")
                || name.startsWith("vivo_status_bar_icon_size");
    }

    /**
     * Loads a whole zip into memory as a map from entry name to bytes, sorted by name. A null or
     * missing file gives an empty map, so status can run without an original. Directories are
     * checked but left out of the result.
     */
    private static Map<String, byte[]> zip(File file) throws Exception {
        Map<String, byte[]> result = new TreeMap<>();
        if (file == null || !file.exists()) return result;
        if (Files.isSymbolicLink(file.toPath()) || !file.isFile()
                || file.length() > 64 * 1024 * 1024L) {
            throw new IOException("Unsupported System UI archive");
        }
        Set<String> names = new HashSet<>();
        long expanded = 0;
        try (ZipFile zip = new ZipFile(file)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                ThemeArchive.validPath(entry.getName(), entry.isDirectory());
                // Names must be unique ignoring case, and the 20,001st entry fails. A size of -1
                // means the size is unknown and is rejected. The 128 MiB running total of declared
                // sizes is added to only after the earlier tests pass.
                if (!names.add(entry.getName().toLowerCase(Locale.ROOT))
                        || names.size() > 20_000 || entry.getSize() < 0
                        || entry.getSize() > 64 * 1024 * 1024L
                        || (expanded += entry.getSize()) > 128 * 1024 * 1024L) {
                    throw new IOException("Unsupported System UI member");
                }
                if (entry.isDirectory()) continue;
                try (InputStream stream = zip.getInputStream(entry)) {
                    // The cast cannot overflow, because sizes above 64 MiB were rejected above.
                    byte[] data = FullThemeStore.readBounded(stream, (int) entry.getSize() + 1);
                    java.util.zip.CRC32 checksum = new java.util.zip.CRC32();
                    checksum.update(data);
                    // The data must match both the declared size and the stored CRC-32.
                    if (data.length != entry.getSize() || checksum.getValue() != entry.getCrc()) {
                        throw new IOException("Damaged System UI member");
                    }
                    result.put(entry.getName(), data);
                }
            }
        }
        return result;
    }

    /**
     * This form requires at least one status image from the original.
     */
    static void status(File original, File source, File output) throws Exception {
        status(original, source, output, true);
    }

    /**
     * Starts from the theme's System UI entries and replaces their status images and status values
     * in theme_values.xml with the original's. The result is written as a new zip at output. When
     * required is false, an original with no status images is accepted, and the theme's images are
     * simply dropped.
     */
    static void status(File original, File source, File output, boolean required)
            throws Exception {
        Map<String, byte[]> originalEntries = zip(original);
        Map<String, byte[]> entries = zip(source);
        entries.keySet().removeIf(ThemeParts::statusImage);
        int images = 0;
        for (Map.Entry<String, byte[]> entry : originalEntries.entrySet()) {
            if (statusImage(entry.getKey())) {
                entries.put(entry.getKey(), entry.getValue());
                images++;
            }
        }
        if (images == 0 && required) {
            throw new IOException("This theme has no recognized battery/network artwork to separate");
        }
        // A new document has no root element, so one is added below. A parsed theme_values.xml is
        // expected to have vivo_theme_values as its root.
        Document document = entries.containsKey("theme_values.xml")
                ? ThemeArchive.xml(entries.get("theme_values.xml"),
                "vivo_theme_values").getOwnerDocument()
                : javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        if (document.getDocumentElement() == null) {
            document.appendChild(document.createElement("vivo_theme_values"));
        }
        Element root = document.getDocumentElement();
        // next is read before removal, because a removed node loses its sibling links.
        for (Node child = root.getFirstChild(); child != null;) {
            Node next = child.getNextSibling();
            if (child instanceof Element
                    && statusValue(((Element) child).getAttribute("name"))) {
                root.removeChild(child);
            }
            child = next;
        }
        if (originalEntries.containsKey("theme_values.xml")) {
            Element originalRoot = ThemeArchive.xml(
                    originalEntries.get("theme_values.xml"), "vivo_theme_values");
            for (Node child = originalRoot.getFirstChild(); child != null;
                 child = child.getNextSibling()) {
                if (child instanceof Element
                        && statusValue(((Element) child).getAttribute("name"))) {
                    // importNode copies the element into this document, so the original tree and
                    // its iteration are left unchanged.
                    root.appendChild(document.importNode(child, true));
                }
            }
        }
        javax.xml.transform.TransformerFactory factory =
                javax.xml.transform.TransformerFactory.newInstance();
        // Secure processing applies the factory's limits to the serialization.
        factory.setFeature(javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING, true);
        java.io.ByteArrayOutputStream stream = new java.io.ByteArrayOutputStream();
        factory.newTransformer().transform(new javax.xml.transform.dom.DOMSource(document),
                new javax.xml.transform.stream.StreamResult(stream));
        entries.put("theme_values.xml", stream.toByteArray());
        Files.createDirectories(output.getParentFile().toPath());
        // Entries come from a TreeMap, so they are written in name order. theme_values.xml is
        // always among them.
        try (FileOutputStream file = new FileOutputStream(output);
             java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(file)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new java.util.zip.ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
                zip.closeEntry();
            }
            // finish writes the central directory to the unbuffered file stream, so the sync that
            // follows covers the complete archive.
            zip.finish();
            file.getFD().sync();
        }
    }
}
