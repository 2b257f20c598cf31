/*
 * Opens a theme zip archive and checks every entry's name and declared size. It reads
 * description.xml for the localized title, author, version and description, and sorts files into
 * previews, component labels and static icons keyed by package name. Later reads go through read,
 * which bounds and checksums one entry; icon adds PNG header checks on top, and verifyContents
 * checks every entry in one pass. The open ZipFile is shared by all of these: the constructor
 * closes it itself if any check fails, otherwise the caller must close the archive.
 */
package dev.quadavik;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.helpers.DefaultHandler;

final class ThemeArchive implements AutoCloseable {
    /**
     * A 256 MiB limit on the archive file itself, applied before the zip is opened.
     */
    static final long MAX_ARCHIVE = 256 * 1024 * 1024;
    final ZipFile zip;
    final String title;
    final String author;
    final String version;
    final String description;
    /**
     * File entries by exact name, in archive order. Directories are not stored, and each key has
     * passed validPath and the size limits.
     */
    final Map<String, ZipEntry> members = new LinkedHashMap<>();
    /**
     * Package name to icon path, kept sorted by package name.
     */
    final Map<String, String> icons = new TreeMap<>();
    final List<String> previews = new ArrayList<>();
    final Set<String> components = new LinkedHashSet<>();

    /**
     * Rejects the archive if it has more than 20000 entries, an unsafe path, or two names equal
     * apart from case. It also rejects a file whose declared size is unknown, above 64 MiB, or
     * pushes the declared total past 1 GiB. description.xml must be present, and its root element
     * must be theme.
     */
    ThemeArchive(File source, String language) throws Exception {
        if (!source.isFile() || source.length() > MAX_ARCHIVE)
            throw new IOException("Choose a theme smaller than 256 MiB");
        zip = new ZipFile(source);
        try {
            var seen = new HashSet<String>();
            long declaredTotal = 0;
            int entries = 0;
            for (var zipEntries = zip.entries(); zipEntries.hasMoreElements(); ) {
                var entry = zipEntries.nextElement();
                var path = entry.getName();
                if (++entries > 20_000) throw new IOException("The theme has too many files");
                validPath(path, entry.isDirectory());
                // Lower-cased names are compared, so Icons/a.png and icons/a.png are refused as
                // duplicates even though the exact names differ.
                if (!seen.add(path.toLowerCase(Locale.ROOT)))
                    throw new IOException("The theme has duplicate file names");
                if (entry.isDirectory()) continue;
                // A size of -1 means the zip does not declare one, and such entries are refused.
                // The running total is only added once the per-entry checks pass.
                if (entry.getSize() < 0 || entry.getSize() > 64 * 1024 * 1024
                        || (declaredTotal += entry.getSize()) > 1024 * 1024 * 1024)
                    throw new IOException("The unpacked theme is too large");
                members.put(path, entry);
            }
            var xml = xml(read("description.xml", 64 * 1024));
            title = localized(xml, "title", language);
            author = localized(xml, "author", language);
            version = localized(xml, "version", language);
            description = localized(xml, "description", language);
            for (var path : members.keySet()) {
                var lower = path.toLowerCase(Locale.ROOT);
                if (lower.startsWith("preview/") && (lower.endsWith(".png")
                        || lower.endsWith(".jpg") || lower.endsWith(".jpeg")))
                    previews.add(path);
                // Paths under style/1/ are classified by the folder after that prefix, so both
                // style/1/fonts/a.ttf and fonts/a.ttf add Fonts.
                if (lower.startsWith("style/1/")) lower = lower.substring("style/1/".length());
                var first = lower.split("/", 2)[0];
                if (first.equals("wallpaper") || first.equals("wallpapers")) components.add("Wallpaper");
                if (first.equals("lockscreen") || first.equals("lock_screen")
                        || first.equals("com.android.keyguard")) components.add("Lock screen");
                if (first.equals("com.android.systemui")) components.add("System UI");
                if (first.equals("fonts") || first.equals("font")) components.add("Fonts");
            }
            previews.sort(String::compareTo);
            // Keeps only the first four previews in name order.
            if (previews.size() > 4) previews.subList(4, previews.size()).clear();
            // Static icons are named after their package, with an optional size suffix.
            for (var prefix : new String[]{"style/1/icons/", "icons/"})
                for (var suffix : new String[]{".png", "_single_1x1.png", "_1x1.png", "_single_2x2.png"})
                    for (var path : members.keySet())
                        if (path.startsWith(prefix) && path.endsWith(suffix)) {
                            // Prefixes and suffixes form the outer loops, so with putIfAbsent a
                            // style/1/icons/ path beats an icons/ path, and a plain .png beats the
                            // size variants. For icons/com.a.b_1x1.png, the .png pass yields
                            // com.a.b_1x1, which the size pattern skips; the _1x1.png pass then
                            // yields com.a.b.
                            var packageName = path.substring(prefix.length(), path.length() - suffix.length());
                            // Names still ending in a size, _bg or _single are other variants and
                            // are skipped. The rest must pass validPackageName, which needs at
                            // least one dot.
                            if (!packageName.matches(".*_[0-9]x[0-9]") && !packageName.endsWith("_bg")
                                    && !packageName.endsWith("_single") && validPackageName(packageName))
                                icons.putIfAbsent(packageName, path);
                        }
            if (icons.size() > 2_000) throw new IOException("The theme has too many static icons");
            if (!icons.isEmpty()) components.add("Static icons");
            if (components.isEmpty() && previews.isEmpty())
                throw new IOException("No supported theme artwork was found");
        } catch (Throwable error) {
            zip.close();
            throw error;
        }
    }

    /**
     * Parses theme metadata whose root element must be theme.
     */
    static Element xml(byte[] data) throws Exception {
        return xml(data, "theme");
    }

    /**
     * Decodes strictly as UTF-8, so malformed bytes throw. Text containing NUL, a DOCTYPE or an
     * ENTITY declaration is refused before parsing, and a leading byte order mark is stripped. The
     * resolver and error handler make any external reference or parse error, not only fatal ones,
     * fail. SAX failures come out as IOException, and the root tag must equal expectedRoot
     * exactly.
     */
    static Element xml(byte[] data, String expectedRoot) throws Exception {
        if (data.length > 64 * 1024) throw new IOException("Theme metadata is too large");
        var text = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                .decode(java.nio.ByteBuffer.wrap(data)).toString();
        if (text.indexOf('\0') >= 0 || text.contains("<!DOCTYPE") || text.contains("<!ENTITY"))
            throw new IOException("Unsupported theme metadata");
        if (text.startsWith("\uFEFF")) text = text.substring(1);
        var factory = DocumentBuilderFactory.newInstance();
        factory.setExpandEntityReferences(false);
        var builder = factory.newDocumentBuilder();
        builder.setEntityResolver((id, system) -> {
            throw new org.xml.sax.SAXException("External theme metadata is unsupported");
        });
        builder.setErrorHandler(new DefaultHandler() {
            @Override
            public void error(org.xml.sax.SAXParseException error) throws org.xml.sax.SAXException {
                throw error;
            }

            @Override
            public void fatalError(org.xml.sax.SAXParseException error) throws org.xml.sax.SAXException {
                throw error;
            }
        });
        Element root;
        try {
            root = builder
                    .parse(new org.xml.sax.InputSource(new StringReader(text)))
                    .getDocumentElement();
        } catch (org.xml.sax.SAXException error) {
            throw new IOException("Invalid theme metadata", error);
        }
        if (!root.getTagName().equals(expectedRoot)) throw new IOException("This is not a supported Vivo theme");
        return root;
    }

    /**
     * Needs at least two dot-separated segments, each starting with a letter or underscore, and at
     * most 220 characters. So com.example.app passes, while launcher and 1app.x fail.
     */
    static boolean validPackageName(String value) {
        return value.length() <= 220
                && value.matches("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)+");
    }

    /**
     * Refuses empty or over-512-character names, leading slashes, backslashes, colons and control
     * characters. A directory name loses its final slash before splitting, and split with -1 keeps
     * empty segments. As a result a//b, a file name ending in a slash, and any . or .. segment are
     * all refused.
     */
    static void validPath(String path, boolean directory) throws IOException {
        if (path.isEmpty() || path.length() > 512 || path.startsWith("/")
                || path.contains("\\") || path.contains(":"))
            throw new IOException("Unsafe theme file path");
        for (int index = 0; index < path.length(); index += 1)
            if (Character.isISOControl(path.charAt(index)))
                throw new IOException("Unsafe theme file path");
        var parts = (directory ? path.substring(0, path.length() - 1) : path).split("/", -1);
        for (var part : parts)
            if (part.isEmpty() || part.equals(".") || part.equals(".."))
                throw new IOException("Unsafe theme file path");
    }

    /**
     * Returns the first value whose locale attribute matches language, ignoring case and treating
     * - and _ alike, so zh-CN matches zh_CN. Otherwise it returns the last en_US or en value if
     * that is not empty, then the first non-empty value, then an empty string. A value over 2048
     * characters throws even if a later element would have matched.
     */
    private static String localized(Element root, String tag, String language) throws IOException {
        var nodes = root.getElementsByTagName(tag);
        String fallback = "";
        String first = "";
        for (int index = 0; index < nodes.getLength(); index += 1) {
            var node = (Element) nodes.item(index);
            var value = node.getTextContent().trim();
            if (value.length() > 2048) throw new IOException("Theme metadata is too long");
            if (first.isEmpty()) first = value;
            var locale = node.getAttribute("locale").replace('-', '_');
            if (locale.equalsIgnoreCase(language.replace('-', '_'))) return value;
            if (locale.equalsIgnoreCase("en_US") || locale.equalsIgnoreCase("en")) fallback = value;
        }
        return fallback.isEmpty() ? first : fallback;
    }

    /**
     * Reads until end of stream or limit bytes, whichever comes first; a read of zero bytes simply
     * loops again.
     */
    private static byte[] readBounded(InputStream input, int limit) throws IOException {
        var output = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int total = 0; total < limit; ) {
            int count = input.read(buffer, 0, Math.min(buffer.length, limit - total));
            if (count == -1) break;
            if (count > 0) {
                output.write(buffer, 0, count);
                total += count;
            }
        }
        return output.toByteArray();
    }

    /**
     * Asking for maximum + 1 bytes catches an entry that is longer than declared. The bytes must
     * match both the declared size and the declared CRC-32, and an unknown path throws the
     * missing-file error.
     */
    byte[] read(String path, int maximum) throws IOException {
        var entry = members.get(path);
        if (entry == null) throw new IOException("Missing theme file: " + path);
        if (entry.getSize() > maximum) throw new IOException("Theme artwork is too large: " + path);
        try (var input = zip.getInputStream(entry)) {
            var bytes = readBounded(input, maximum + 1);
            var checksum = new java.util.zip.CRC32();
            checksum.update(bytes);
            if (bytes.length > maximum || bytes.length != entry.getSize()
                    || checksum.getValue() != entry.getCrc())
                throw new IOException("Damaged or oversized theme file: " + path);
            return bytes;
        }
    }

    /**
     * A package with no icon reaches read with a null path and fails as a missing file. Icons are
     * capped at 4 MiB and must start with the PNG signature followed by an IHDR chunk. The 33-byte
     * minimum is that signature plus one full IHDR chunk: 8 + 4 + 4 + 13 + 4.
     */
    byte[] icon(String packageName) throws IOException {
        var data = read(icons.get(packageName), 4 * 1024 * 1024);
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};
        if (data.length < 33 || !java.util.Arrays.equals(png, java.util.Arrays.copyOf(data, 8))
                || java.nio.ByteBuffer.wrap(data).getInt(12) != 0x49484452)
            throw new IOException("Unsupported static icon: " + packageName);
        // Width and height are the big-endian IHDR fields. Each must be 1..4096 and their product
        // at most 16,000,000, so 4000 x 4000 passes but 4096 x 4000 (16,384,000) fails.
        int width = java.nio.ByteBuffer.wrap(data).getInt(16);
        int height = java.nio.ByteBuffer.wrap(data).getInt(20);
        if (width < 1 || height < 1 || width > 4096 || height > 4096
                || (long) width * height > 16_000_000)
            throw new IOException("Theme icon dimensions are too large");
        return data;
    }

    /**
     * Streams every file entry in full, stopping as soon as more bytes arrive than declared, then
     * requires the exact declared size and CRC-32. Unlike read, it holds only one 64 KiB buffer,
     * so large artwork is checked without loading it whole.
     */
    void verifyContents() throws IOException {
        byte[] buffer = new byte[64 * 1024];
        for (var entry : members.values()) {
            try (var input = zip.getInputStream(entry)) {
                var checksum = new java.util.zip.CRC32();
                long size = 0;
                for (int count; (count = input.read(buffer)) != -1; ) {
                    size += count;
                    if (size > entry.getSize())
                        throw new IOException("Oversized theme file: " + entry.getName());
                    checksum.update(buffer, 0, count);
                }
                if (size != entry.getSize() || checksum.getValue() != entry.getCrc())
                    throw new IOException("Damaged theme file: " + entry.getName());
            }
        }
    }

    @Override
    public void close() throws IOException {
        zip.close();
    }
}
