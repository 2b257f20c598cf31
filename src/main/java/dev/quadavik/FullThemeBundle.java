/*
 * Stages a theme archive into a private folder of native theme resources, checking the archive's
 * SHA-256 both before reading it and after all staging is done. The constructor reads the numeric
 * id from description.xml. For a partial selection it first carries over launcher and wallpaper
 * parts of the current theme. It then writes each accepted archive member under staging/theme and
 * rejects any member whose root or extension it does not allow. Icon adjustments, the status-bar
 * package and a nested two-level lock-screen archive are handled after that. The results go into
 * resources, keyed by destination prefix, and into metadata.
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
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Stages a verified theme archive as native theme resources in a private folder without trusting its contents. */
final class FullThemeBundle {
    /**
     * Sorted by key. Keys are "theme/<top-level name>", "unlock/<nested zip name>" and "custom",
     * each mapped to the staged file or folder.
     */
    final Map<String, File> resources = new TreeMap<>();
    final JSONObject metadata = new JSONObject();

    /** Selected components keep the rest of each target exactly where it already is. */
    FullThemeBundle(File itz, File staging, String sha256, Set<String> components,
                    File currentTheme, boolean adjustableIcons, File stockIcons) throws Exception {
        // The format check runs before the comparison, and it also guarantees that only hex digits
        // reach the nested lock-screen file name built from sha256 further down.
        if (!sha256.matches("[a-f0-9]{64}") || !IconThemeStore.hash(itz).equals(sha256))
            throw new IOException("The selected theme changed");
        File theme = new File(staging, "theme");
        // mkdir fails if the folder already exists, so staging must not already hold a theme
        // folder.
        if (!theme.mkdir()) throw new IOException("Cannot prepare native theme resources");
        try (ThemeArchive archive = new ThemeArchive(itz, "en_US")) {
            // Icon adjustment needs all three: the caller's flag, icons selected (or a full
            // apply), and a non-empty icon set in the archive.
            boolean icons = adjustableIcons && (components == null || components.contains("icons"))
                    && !archive.icons.isEmpty();
            Element desc = ThemeArchive.xml(archive.read("description.xml", 64 * 1024));
            String id = text(desc, "id");
            if (!id.matches("[0-9]{1,30}"))
                throw new IOException("The native theme needs a numeric identity");
            // The native config id uses at most the last nine digits.
            String configId = id.length() >= 10 ? id.substring(id.length() - 9) : id;
            // Because configId has at most nine digits, Integer.parseInt below cannot overflow.
            // This check rejects an id such as "1000000000", whose last nine digits are
            // "000000000".
            if (Long.parseLong(configId) == 0)
                throw new IOException("The native theme identity is invalid");
            // A full apply refuses any archive listing a Fonts component, while a partial
            // selection skips this check.
            if (components == null && archive.components.contains("Fonts"))
                throw new IOException("This theme includes a font. Its font needs a separate verified recovery path before full Apply");
            // The selection must be a subset of the groups ThemeParts.available reports for this
            // archive, or nothing is staged.
            if (components != null) {
                Set<String> available = new HashSet<>();
                JSONArray groups = ThemeParts.available(itz);
                for (int i = 0; i < groups.length(); i++) available.add(groups.getString(i));
                if (!available.containsAll(components))
                    throw new IOException("The selected components are not included in this theme");
                if (components.contains("icons") || components.contains("launcher"))
                    ThemeParts.launcher(null, new File(currentTheme, "launcher"),
                            new File(theme, "launcher"), components);
                if (components.contains("home") || components.contains("lockpaper")) {
                    // The current wallpapers are copied first, and then the defaults of each
                    // selected part are deleted so that only the archive can supply them.
                    // Selecting just "home" removes default_wallpaper.png/.jpg and keeps
                    // default_lock_wallpaper.*.
                    copy(new File(currentTheme, "wallpaper"), new File(theme, "wallpaper"));
                    for (String part : List.of("home", "lockpaper")) {
                        if (components.contains(part)) for (String ext : List.of("png", "jpg"))
                            Files.deleteIfExists(new File(theme, "wallpaper/" + (part.equals("home")
                                    ? "default_wallpaper." : "default_lock_wallpaper.") + ext).toPath());
                    }
                }
            }
            for (String entry : archive.members.keySet()) {
                // Every member is read, including ones skipped below, so each one is held to the
                // 16 MiB read limit.
                byte[] value = archive.read(entry, 16 * 1024 * 1024);
                if (components != null && !components.contains(ThemeParts.group(entry))) continue;
                // With icon adjustment on, theme.xml and style/1 outside style/1/icons are not
                // copied here; ThemeIconControls.prepare runs with the archive afterwards.
                if (icons && (entry.equals("theme.xml") || (entry.startsWith("style/1/")
                        && !entry.startsWith("style/1/icons/")))) continue;
                // The root is the first path segment, so "wallpaper/default_wallpaper.png" gives
                // "wallpaper". A rejected root or extension aborts the whole staging rather than
                // skipping the member.
                String root = entry.split("/", 2)[0];
                if (!root.matches("[A-Za-z_][A-Za-z0-9_.-]{0,199}") || root.startsWith(".vfont-")
                        || root.equals("disassembleapply") || entry.matches("(?i).*\\.(apk|dex|so|ttf|otf)$"))
                    throw new IOException("Unsupported full-theme component: " + root);
                write(new File(theme, entry), value);
            }
            if (icons) ThemeIconControls.prepare(archive, theme, stockIcons, metadata);
            // The archive's status-bar package is written outside the theme folder as
            // status-source. It is then passed to ThemeParts.status together with the current
            // theme's copy and the staged destination.
            if (components != null && components.contains("status")) {
                File systemUI = new File(staging, "status-source");
                write(systemUI, archive.read("com.android.systemui", 16 * 1024 * 1024));
                ThemeParts.status(systemUI, new File(currentTheme, "com.android.systemui"),
                        new File(theme, "com.android.systemui"));
                Os.chmod(new File(theme, "com.android.systemui").getPath(), 0644);
            }
            // Partial selections without status, system, apps or launcher parts
            // are staged without the compatMix marker.
            boolean nativeResources = components == null || components.contains("status")
                    || components.contains("system") || components.contains("apps")
                    || components.contains("launcher");
            // An empty compatMix marker is added only when the archive did not already supply one.
            if (nativeResources && !new File(theme, "compatMix").exists())
                write(new File(theme, "compatMix"), new byte[0]);
            // write only sets file modes and createDirectories sets none, so every staged folder
            // is set to 0755 in a final pass.
            try (Stream<Path> folders = Files.walk(theme.toPath())) {
                for (Path path : folders.collect(Collectors.toList()))
                    if (Files.isDirectory(path)) Os.chmod(path.toString(), 0755);
            }
            // Only top-level entries are recorded, so a whole folder such as theme/wallpaper
            // becomes a single resource.
            for (File file : theme.listFiles()) resources.put("theme/" + file.getName(), file);
            metadata.put("sha256", sha256).put("id", id)
                    .put("config_id", Integer.parseInt(configId))
                    .put("title", archive.title);
            metadata.put("native_resources", nativeResources);
            if (components != null) metadata.put("partial", true).put("components", new JSONArray(components));
            // PNG is preferred over JPG for each target. If only the lock JPG exists and the
            // selection includes lockpaper, lock_wallpaper becomes "default_lock_wallpaper.jpg"
            // and lock_sha256 is its hash.
            for (String target : List.of("home", "lock")) {
                String base = target.equals("home") ? "wallpaper/default_wallpaper"
                        : "wallpaper/default_lock_wallpaper";
                File wallpaper = new File(theme, base + ".png");
                if (!wallpaper.isFile()) wallpaper = new File(theme, base + ".jpg");
                if (wallpaper.isFile() && (components == null || components.contains(
                        target.equals("home") ? "home" : "lockpaper")))
                    metadata.put(target + "_wallpaper", wallpaper.getName())
                            .put(target + "_sha256", IconThemeStore.hash(wallpaper));
            }
            // The archive's lockscreen member is itself a zip, and it must contain exactly one
            // .itz entry.
            File nativeLock = new File(theme, "lockscreen");
            if (nativeLock.isFile()) {
                // Each zip level passes validateZip before it is opened for extraction.
                validateZip(nativeLock);
                File carrier = new File(staging, "lockscreen.itz");
                try (ZipFile lockZip = new ZipFile(nativeLock)) {
                    ZipEntry outer = null;
                    for (Enumeration<? extends ZipEntry> entries = lockZip.entries();
                            entries.hasMoreElements(); ) {
                        ZipEntry candidate = entries.nextElement();
                        if (!candidate.getName().endsWith(".itz")) continue;
                        if (outer != null) throw new IOException("Multiple lock-screen bundles need review");
                        outer = candidate;
                    }
                    if (outer == null) throw new IOException("This lock-screen format needs review");
                    write(carrier, read(lockZip, outer, 16 * 1024 * 1024));
                }
                validateZip(carrier);
                try (ZipFile bundle = new ZipFile(carrier)) {
                    // getEntry returns null for a missing description.xml, and read rejects a null
                    // entry.
                    Element lock = ThemeArchive.xml(read(bundle, bundle.getEntry("description.xml"),
                            64 * 1024));
                    String lockId = text(lock, "id");
                    String designer = text(lock, "designer");
                    String title = lockTitle(lock, bundle);
                    if (!lockId.matches("[0-9]{1,30}")) throw new IOException("Unsupported lock-screen theme identity");
                    // Validate the engine version before extracting its nested package.
                    if (!designer.equals("-12")) throw new IOException("Unsupported lock-screen engine version ("
                            + designer + "; expected -12)");
                    // The nested package comes from lockscreen/<title>.zip, where title passed
                    // lockTitle's pattern, and it is stored under a name derived from the verified
                    // hash.
                    File nested = new File(staging, "vfont-" + sha256 + ".zip");
                    write(nested, read(bundle, bundle.getEntry("lockscreen/" + title + ".zip"),
                            16 * 1024 * 1024));
                    validateZip(nested);
                    resources.put("unlock/" + nested.getName(), nested);
                    metadata.put("lock_id", lockId).put("lock_file", nested.getName());
                }
            }
            // A full apply or an icon selection also gets an empty "custom" folder with mode 0777.
            if (components == null || components.contains("icons")) {
                File custom = new File(staging, "custom");
                if (!custom.mkdir()) throw new IOException("Cannot prepare native theme icons");
                Os.chmod(custom.getPath(), 0777);
                resources.put("custom", custom);
            }
            // A second hash check catches any change to the source archive made while staging ran.
            if (!IconThemeStore.hash(itz).equals(sha256)) throw new IOException("The theme source changed while preparing it");
        }
    }

    FullThemeBundle(File itz, File staging, String sha256) throws Exception {
        // A full apply uses the fixed current-theme path.
        this(itz, staging, sha256, null, new File("/data/bbkcore/theme"));
    }

    FullThemeBundle(File itz, File staging, String sha256, Set<String> components,
                    File currentTheme) throws Exception {
        // Icon adjustment is off by default and falls back to the stock icon location.
        this(itz, staging, sha256, components, currentTheme, false, ThemeIconControls.STOCK);
    }

    /**
     * Searches the whole tree for the tag, and exactly one match must exist; the trimmed text is
     * limited to 256 characters.
     */
    private static String text(Element root, String name) throws IOException {
        NodeList nodes = root.getElementsByTagName(name);
        if (nodes.getLength() != 1) throw new IOException("Missing or ambiguous theme " + name);
        String value = nodes.item(0).getTextContent().trim();
        if (value.length() > 256) throw new IOException("Theme metadata is too long");
        return value;
    }

    /**
     * Creates missing parent folders, overwrites any existing file, syncs to disk and only then
     * sets mode 0644.
     */
    private static void write(File file, byte[] value) throws Exception {
        Files.createDirectories(file.getParentFile().toPath());
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(value); output.getFD().sync();
        }
        Os.chmod(file.getPath(), 0644);
    }

    /**
     * The declared size must be known and within the limit. Reading up to limit + 1 bytes exposes
     * a stream longer than allowed, and the bytes must match both the declared size and the CRC32.
     */
    private static byte[] read(ZipFile zip, ZipEntry entry, int limit) throws Exception {
        if (entry == null || entry.isDirectory() || entry.getSize() < 0 || entry.getSize() > limit)
            throw new IOException("Unsupported lock-screen archive");
        try (InputStream input = zip.getInputStream(entry)) {
            byte[] data = FullThemeStore.readBounded(input, limit + 1);
            CRC32 crc = new CRC32(); crc.update(data);
            if (data.length > limit || data.length != entry.getSize()
                    || crc.getValue() != entry.getCrc())
                throw new IOException("Damaged lock-screen archive");
            return data;
        }
    }

    /**
     * Judged from the entry headers alone: each name must pass ThemeArchive.validPath, with at
     * most 20,000 entries, each at most 64 MiB, totalling at most 512 MiB. Names must be unique
     * ignoring case, so "A.png" beside "a.png" is rejected.
     */
    private static void validateZip(File file) throws Exception {
        try (ZipFile zip = new ZipFile(file)) {
            Set<String> names = new HashSet<>(); long total = 0; int count = 0;
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement(); ThemeArchive.validPath(entry.getName(), entry.isDirectory());
                if (++count > 20_000 || !names.add(entry.getName().toLowerCase(Locale.ROOT))
                        || entry.getSize() < 0 || entry.getSize() > 64L * 1024 * 1024
                        || (total += entry.getSize()) > 512L * 1024 * 1024)
                    throw new IOException("Unsupported nested theme archive");
            }
        }
    }

    /**
     * Keeps the distinct titles that match the pattern and have a matching lockscreen/<title>.zip.
     * Repeated identical titles count once, and exactly one must remain.
     */
    private static String lockTitle(Element lock, ZipFile bundle) throws IOException {
        NodeList titles = lock.getElementsByTagName("title");
        if (titles.getLength() == 0) throw new IOException("Missing lock-screen title");
        Set<String> valid = new LinkedHashSet<>();
        for (int i = 0; i < titles.getLength(); i++) {
            String value = titles.item(i).getTextContent().trim();
            if (value.length() <= 256 && value.matches("[A-Za-z0-9_-]{1,120}")
                    && bundle.getEntry("lockscreen/" + value + ".zip") != null) valid.add(value);
        }
        if (valid.size() == 1) return valid.iterator().next();
        if (valid.size() > 1) throw new IOException("Multiple lock-screen packages in theme metadata");
        throw new IOException("Unsupported lock-screen archive");
    }

    /**
     * A missing source is a no-op. The walk includes the source itself, whose empty relative path
     * maps to the destination folder.
     */
    static void copy(File source, File destination) throws Exception {
        if (!source.exists()) return;
        if (Files.isSymbolicLink(source.toPath()) || !source.isDirectory())
            throw new IOException("Unsupported current wallpaper resources");
        try (Stream<Path> folders = Files.walk(source.toPath())) {
            List<Path> paths = folders.collect(Collectors.toList());
            // The cap is applied to the walked list, so the count includes folders as well as
            // files.
            if (paths.size() > 20_000) throw new IOException("Too many current wallpaper resources");
            long total = 0;
            for (Path path : paths) {
                if (Files.isSymbolicLink(path))
                    throw new IOException("Linked current wallpaper resource");
                File target = new File(destination, source.toPath().relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target.toPath());
                    Os.chmod(target.getPath(), 0755);
                } else if (Files.isRegularFile(path) && (total += Files.size(path)) <= 256L * 1024 * 1024) {
                    write(target, Files.readAllBytes(path));
                } else throw new IOException("Unsupported current wallpaper resources");
            }
        }
    }
}
