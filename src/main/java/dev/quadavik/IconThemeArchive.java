package dev.quadavik;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

final class IconThemeArchive {
    private static final long MAX_FILE = 16L * 1024 * 1024;
    private static final long MAX_TOTAL = 512L * 1024 * 1024;
    private static final Pattern ORIGIN = Pattern.compile(
        "(<originostheme>\\s*)([01])(\\s*</originostheme>)");
    private static final byte[] PNG = {(byte) 0x89, 80, 78, 71, 13, 10, 26, 10};

    private static String digest(byte[] bytes) throws Exception {
        StringBuilder buffer = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes))
            buffer.append(String.format(Locale.ROOT, "%02x", value & 0xFF));
        return buffer.toString();
    }

    private static void path(String value) throws IOException {
        if (value.isEmpty() || value.startsWith("/") || value.contains("\\") ||
            value.indexOf(0) >= 0 || value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0 || value.length() > 512)
            throw new IOException("Invalid icon theme path");
        for (String part : value.split("/", -1)) if (part.isEmpty() || part.equals(".") || part.equals(".."))
            throw new IOException("Invalid icon theme path");
    }

    private static byte[] readBounded(InputStream stream, int maximum) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int total = 0; total < maximum;) {
            int read = stream.read(chunk, 0, Math.min(chunk.length, maximum - total));
            if (read == -1) break;
            if (read > 0) { output.write(chunk, 0, read); total += read; }
        }
        return output.toByteArray();
    }

    private static byte[] read(Path file, long maximum) throws IOException {
        if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS) || Files.size(file) > maximum)
            throw new IOException("Unexpected icon theme asset");
        try (InputStream input = Files.newInputStream(file)) {
            byte[] bytes = readBounded(input, (int) maximum + 1);
            if (bytes.length > maximum) throw new IOException("Icon theme asset is too large");
            return bytes;
        }
    }

    private static void collect(Path base, Path directory, Map<String, String> hashes, long[] total, int depth)
        throws Exception {
        if (depth > 20 || !Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS))
            throw new IOException("Unexpected icon theme directory");
        try (DirectoryStream<Path> children = Files.newDirectoryStream(directory)) {
            for (Path child : children) {
                if (Files.isSymbolicLink(child)) throw new IOException("Icon theme links are unsupported");
                String relative = base.relativize(child).toString().replace(File.separatorChar, '/');
                path(relative);
                if (Files.isDirectory(child, LinkOption.NOFOLLOW_LINKS)) {
                    collect(base, child, hashes, total, depth + 1); continue;
                }
                byte[] bytes = read(child, MAX_FILE);
                total[0] += bytes.length;
                if (hashes.size() >= 8_192 || total[0] > MAX_TOTAL)
                    throw new IOException("Icon theme exceeds the supported size");
                hashes.put(relative, digest(bytes));
            }
        }
    }

    private static Map<String, String> snapshot(Path base) throws Exception {
        Map<String, String> result = new TreeMap<>();
        long[] total = {0};
        collect(base, base.resolve("icons"), result, total, 0);
        collect(base, base.resolve("launcher"), result, total, 0);
        for (String file : new String[]{"description.xml", "com.bbk.launcher2"}) {
            byte[] bytes = read(base.resolve(file), MAX_FILE);
            total[0] += bytes.length;
            if (total[0] > MAX_TOTAL) throw new IOException("Icon theme exceeds the supported size");
            result.put(file, digest(bytes));
        }
        if (!result.containsKey("launcher/iconsize.xml") || !result.containsKey("launcher/icon_mask.png"))
            throw new IOException("The selected icon style has no supported launcher configuration");
        return result;
    }

    private static byte[] configuration(byte[] original) throws IOException {
        String value = new String(original, StandardCharsets.UTF_8);
        if (value.contains("<!DOCTYPE") || value.contains("<!ENTITY"))
            throw new IOException("Unsupported icon configuration");
        Matcher matcher = ORIGIN.matcher(value);
        if (!matcher.find()) throw new IOException("Unsupported icon configuration");
        if (!matcher.group(2).equals("1")) throw new IOException("The selected style does not use the native renderer");
        if (matcher.find()) throw new IOException("Ambiguous icon configuration");
        return original;
    }

    private static byte[] rendererIdentity(byte[] original) throws IOException {
        if (original.length > 64 * 1024) throw new IOException("Unsupported renderer identity");
        try {
            String value = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(original)).toString();
            if (value.indexOf('\u0000') >= 0 || value.contains("<!DOCTYPE") || value.contains("<!ENTITY"))
                throw new IOException("Unsupported renderer identity");
            if (value.startsWith("\uFEFF")) value = value.substring(1);
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setExpandEntityReferences(false);
            Element root = factory.newDocumentBuilder()
                .parse(new InputSource(new StringReader(value))).getDocumentElement();
            if (!root.getTagName().equals("theme")) throw new IOException("Invalid renderer identity");
            NodeList ids = root.getElementsByTagName("id");
            NodeList editions = root.getElementsByTagName("edition");
            NodeList types = root.getElementsByTagName("innertype");
            if (ids.getLength() != 1 || editions.getLength() > 1 || types.getLength() != 1)
                throw new IOException("Ambiguous renderer identity");
            if (ids.item(0).getParentNode() != root || types.item(0).getParentNode() != root
                || (editions.getLength() == 1 && editions.item(0).getParentNode() != root))
                throw new IOException("Invalid renderer identity fields");
            String id = ids.item(0).getTextContent().trim();
            String edition = editions.getLength() == 0 ? "1" : editions.item(0).getTextContent().trim();
            String innerType = types.item(0).getTextContent().trim();
            if (!id.matches("[1-9][0-9]?") || Integer.parseInt(id) > 50 ||
                !edition.equals("1") || !innerType.matches("[01]"))
                throw new IOException("The selected renderer identity needs review");
            return original;
        } catch (IOException exception) {
            throw exception;
        } catch (Exception exception) {
            throw new IOException("Invalid renderer identity", exception);
        }
    }

    private static void png(byte[] bytes) throws IOException {
        if (bytes.length < 33 || bytes.length > (4 << 20) || !Arrays.equals(PNG, Arrays.copyOf(bytes, 8)) ||
            bytes[12] != 'I' || bytes[13] != 'H' || bytes[14] != 'D' || bytes[15] != 'R') throw new IOException("Invalid replacement icon");
        ByteBuffer b = ByteBuffer.wrap(bytes);
        int width = b.getInt(16), height = b.getInt(20);
        if (width < 1 || height < 1 || width > 4096 || height > 4096) throw new IOException("Replacement icon dimensions are unsupported");
    }

    private static void entry(ZipOutputStream output, String name, byte[] bytes,
                              Map<String, String> hashes, long[] total) throws Exception {
        total[0] += bytes.length;
        if (hashes.size() >= 8_192 || total[0] > MAX_TOTAL)
            throw new IOException("Icon theme exceeds the supported size");
        path(name);
        if (hashes.put(name, digest(bytes)) != null) throw new IOException("Duplicate icon theme member");
        ZipEntry item = new ZipEntry(name);
        item.setTime(0);
        output.putNextEntry(item);
        output.write(bytes);
        output.closeEntry();
    }

    static void validateBase(File base) throws Exception {
        Path root = base.toPath();
        if (!base.getCanonicalFile().equals(base.getAbsoluteFile()) || Files.isSymbolicLink(root))
            throw new IOException("Unexpected icon theme base");
        configuration(read(root.resolve("launcher/iconsize.xml"), 64 * 1024));
        rendererIdentity(read(root.resolve("description.xml"), 64 * 1024));
        if (!Files.isDirectory(root.resolve("icons"), LinkOption.NOFOLLOW_LINKS))
            throw new IOException("Theme icons are unavailable");
        read(root.resolve("launcher/icon_mask.png"), MAX_FILE);
        read(root.resolve("com.bbk.launcher2"), MAX_FILE);
    }

    private record Replacement(Path file, String sha256) {
        byte[] bytes() throws Exception {
            byte[] value = read(file, 4 << 20);
            if (!sha256.equals(digest(value))) throw new IOException("The selected icon changed during composition");
            return value;
        }
    }

    static Map<String, String> write(File base, Map<String, File> replacements, String themeId, File output)
        throws Exception {
        if (!themeId.matches("[0-9]{7,10}") || replacements.size() > 500)
            throw new IllegalArgumentException("Invalid icon theme selection");
        Path root = base.toPath().toAbsolutePath().normalize();
        Path destination = output.toPath().toAbsolutePath().normalize();
        if (!root.toFile().getCanonicalFile().toPath().equals(root) || destination.startsWith(root))
            throw new IOException("Invalid icon theme snapshot");
        Map<String, String> baseHashes = snapshot(root);
        Map<String, String> outputHashes = new TreeMap<>();
        Map<String, Replacement> selected = new TreeMap<>();
        Replacement firstIcon = null;
        for (Map.Entry<String, File> entry : new TreeMap<>(replacements).entrySet()) {
            String packageName = entry.getKey();
            if (packageName.length() > 200 ||
                !packageName.matches("[A-Za-z_$][A-Za-z0-9_$]*(\\.[A-Za-z_$][A-Za-z0-9_$]*)+"))
                throw new IllegalArgumentException("Invalid icon package");
            byte[] bytes = read(entry.getValue().toPath(), 4 << 20); png(bytes);
            Replacement replacement = new Replacement(entry.getValue().toPath(), digest(bytes));
            if (firstIcon == null) firstIcon = replacement;
            for (String folder : new String[]{"icons/", "icons/dark/"})
                for (String suffix : new String[]{".png", "_1x1.png"}) selected.put(folder + packageName + suffix, replacement);
        }
        long[] total = {0};
        boolean created = false;
        try {
            OutputStream fileOutput = Files.newOutputStream(destination, StandardOpenOption.CREATE_NEW,
                StandardOpenOption.WRITE);
            created = true;
            try (ZipOutputStream archive = new ZipOutputStream(fileOutput)) {
                for (Map.Entry<String, String> entry : baseHashes.entrySet()) {
                    String relative = entry.getKey(); byte[] bytes = read(root.resolve(relative), MAX_FILE);
                    if (!entry.getValue().equals(digest(bytes))) throw new IOException("The base icon style changed during composition");
                    if (relative.startsWith("launcher/") && relative.endsWith("/iconsize.xml")) bytes = configuration(bytes);
                    if (relative.equals("description.xml")) {
                        rendererIdentity(bytes);
                        entry(archive, "theme.xml", bytes, outputHashes, total);
                    }
                    String outputName = "style/1/" + relative;
                    if (selected.containsKey(relative)) bytes = selected.remove(relative).bytes();
                    entry(archive, outputName, bytes, outputHashes, total);
                }
                for (Map.Entry<String, Replacement> pending : selected.entrySet())
                    entry(archive, "style/1/" + pending.getKey(), pending.getValue().bytes(), outputHashes, total);
                entry(archive, "description.xml", (
                    "<?xml version=\"1.0\" encoding=\"UTF-8\"?><theme><id>" + themeId + "</id><id3>" + themeId +
                    "</id3><uid>" + themeId + "</uid><version>1.0.0</version><edition>1</edition>" +
                    "<titles><title locale=\"en_US\">VFont icon choices</title><title locale=\"zh_CN\">VFont icon choices</title></titles>" +
                    "<authors><author locale=\"en_US\">VFont</author></authors>" +
                    "<descriptions><description locale=\"en_US\">Icons selected on this device.</description></descriptions>" +
                    "<innertype>0</innertype></theme>").getBytes(StandardCharsets.UTF_8), outputHashes, total);
                byte[] preview = firstIcon == null ? read(root.resolve("launcher/icon_mask.png"), MAX_FILE) : firstIcon.bytes();
                for (String previewName : new String[]{"preview/preview_icons_0.png", "preview/preview_icons_1.png",
                    "thumb/thumbnail_0.png"}) entry(archive, previewName, preview, outputHashes, total);
            }
            if (!baseHashes.equals(snapshot(root))) throw new IOException("The base icon style changed during composition");
            return outputHashes;
        } catch (Exception exception) {
            // Only remove an archive this call created; an existing file is left untouched
            if (created) Files.deleteIfExists(destination);
            throw exception;
        }
    }
}
