/*
 * Builds a theme output that lets the phone's own icon renderer adjust icon shape, using a parsed
 * theme archive and the stock style directory. prepare first asks supportReason whether the stock
 * style qualifies and stops with its message if not. It then copies the stock launcher resources,
 * description and renderer file into style/1, optionally copies the theme's icons/ configuration
 * members, and re-encodes each chosen icon through artwork. Output files are written through write
 * and stock files are read through read, so each one gets the same link and size checks, sync and
 * permissions. The number of icons written is recorded in the caller's metadata.
 */
package dev.quadavik;

import android.graphics.ImageDecoder;
import android.system.Os;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

final class ThemeIconControls {
    /**
     * Fixed path of the system's stock icon style directory; supportReason and prepare take the
     * style directory as a parameter rather than reading this field.
     */
    static final File STOCK = new File("/system/etc/theme/style/1");

    /**
     * Creates any missing parent directories and overwrites the destination. The descriptor is
     * synced before close so the bytes reach storage, then the mode is set to 0644.
     */
    private static void write(File destination, byte[] data) throws Exception {
        Files.createDirectories(destination.getParentFile().toPath());
        try (FileOutputStream output = new FileOutputStream(destination)) {
            output.write(data);
            output.getFD().sync();
        }
        Os.chmod(destination.getPath(), 0644);
    }

    /**
     * Files that are symbolic links, are not regular files, or whose length already exceeds limit
     * are refused before being opened. The bytes actually read are checked against limit a second
     * time.
     */
    private static byte[] read(File source, int limit) throws Exception {
        if (Files.isSymbolicLink(source.toPath()) || !source.isFile()
                || source.length() > limit) {
            throw new IOException("The phone's adjustable icon style is unavailable");
        }
        try (InputStream stream = Files.newInputStream(source.toPath())) {
            byte[] data = FullThemeStore.readBounded(stream, limit + 1);
            if (data.length > limit) {
                throw new IOException("Native icon style exceeds its limit");
            }
            return data;
        }
    }

    /**
     * Returns null when the stock style is usable and otherwise a user-facing reason. Any
     * exception from validation, reading or parsing becomes the result; its message is used, or
     * the generic text when the message is null or empty.
     */
    static String supportReason(File stockStyle) {
        try {
            IconThemeArchive.validateBase(stockStyle);
            File iconTheme = new File(stockStyle, "com.bbk.launcher2");
            if (Files.isSymbolicLink(iconTheme.toPath()) || !iconTheme.isFile()) {
                return "The phone does not provide a compatible adjustable icon renderer";
            }
            File metadata = new File(stockStyle, "launcher/iconsize.xml");
            Element size = ThemeArchive.xml(
                    read(metadata, 65536), "ICONSIZE");
            // Each flag must occur exactly once with text "1" after trimming, so a duplicated tag
            // or a value such as "true" makes the style unsupported.
            for (String key : List.of("originostheme", "supporticonraduischange")) {
                NodeList nodes = size.getElementsByTagName(key);
                if (nodes.getLength() != 1 || !nodes.item(0).getTextContent()
                        .trim().equals("1")) {
                    return "The phone does not provide a compatible adjustable icon renderer";
                }
            }
            return null;
        } catch (Exception exception) {
            String message = exception.getMessage();
            return message == null || message.isEmpty()
                    ? "The phone does not provide a compatible adjustable icon renderer" : message;
        }
    }

    /**
     * Decodes and checks the PNG, shrinks it, lets IconRaster fill it when that returns a bitmap,
     * and re-encodes it as PNG. Both bitmaps are recycled in the finally block, because only the
     * encoded bytes leave this method.
     */
    private static byte[] artwork(byte[] png) throws Exception {
        android.graphics.Bitmap source = ImageDecoder.decodeBitmap(
                ImageDecoder.createSource(ByteBuffer.wrap(png)), (decoder, info, imageSource) -> {
                    int width = info.getSize().getWidth();
                    int height = info.getSize().getHeight();
                    // The checks run in the header callback, before pixel memory is allocated. A
                    // 4096x4096 image passes the side tests but fails the area test, because
                    // 16,777,216 is more than 16,000,000.
                    if (width < 1 || height < 1 || width > 4096 || height > 4096
                            || (long) width * height > 16_000_000L) {
                        throw new IllegalArgumentException("Theme icon dimensions are too large");
                    }
                    // Caps the longest side at 512 while keeping the aspect ratio: 1024x768 gives
                    // a scale of 0.5 and a 512x384 target, while 300x200 stays at scale 1.
                    float scale = Math.min(1f, 512f / Math.max(width, height));
                    decoder.setTargetSize(Math.max(1, Math.round(width * scale)),
                            Math.max(1, Math.round(height * scale)));
                    // The software allocator gives a bitmap whose pixels can be read and
                    // compressed on the CPU.
                    decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                });
        android.graphics.Bitmap fill = null;
        try {
            fill = IconRaster.filledTile(source, 0.30f);
            android.graphics.Bitmap result = fill == null ? source : fill;
            ByteArrayOutputStream encoded = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value has no effect. Encoded artwork larger than 4
            // MiB is rejected.
            if (!result.compress(android.graphics.Bitmap.CompressFormat.PNG,
                    100, encoded) || encoded.size() > 4 * 1024 * 1024) {
                throw new IOException("Cannot prepare adjustable theme artwork");
            }
            return encoded.toByteArray();
        } finally {
            if (fill != null) {
                fill.recycle();
            }
            source.recycle();
        }
    }

    static void prepare(ThemeArchive archive, File output, File stockStyle,
                        JSONObject metadata) throws Exception {
        // Rejects an archive with no icons before anything is written to output.
        if (archive.icons.isEmpty()) {
            throw new IOException("This theme has no supported static icons for adjustment");
        }
        String unsupported = supportReason(stockStyle);
        if (unsupported != null) {
            throw new IOException(unsupported);
        }
        File source = new File(stockStyle, "launcher");
        File activeStyle = new File(output, "style/1");
        FullThemeBundle.copy(source, new File(activeStyle, "launcher"));
        // The same description bytes are written twice: as theme.xml at the output root and as
        // description.xml inside style/1.
        byte[] description = read(new File(stockStyle, "description.xml"), 65536);
        write(new File(output, "theme.xml"), description);
        write(new File(activeStyle, "description.xml"), description);
        write(new File(activeStyle, "com.bbk.launcher2"),
                read(new File(stockStyle, "com.bbk.launcher2"), 16 * 1024 * 1024));

        // When the theme ships icons/icons_color.json, each of its icons/ members is copied into
        // style/1, except those that the archive already provides under style/1/.
        boolean themeShippedIconConfigs =
                archive.members.containsKey("icons/icons_color.json");
        if (themeShippedIconConfigs) {
            for (String member : archive.members.keySet()) {
                if (!member.startsWith("icons/")
                        || archive.members.containsKey("style/1/" + member)) {
                    continue;
                }
                write(new File(activeStyle, member),
                        archive.read(member, 16 * 1024 * 1024));
            }
        }
        long total = 0;
        int count = 0;
        for (Map.Entry<String, String> entry : archive.icons.entrySet()) {
            String rawSource = entry.getKey();
            String rawRoute = entry.getValue();
            // Under style/1/ routes, or when configs are shipped, an icon is kept only if its
            // route ends in "/<source>.png". Source "a.b" with route "style/1/icons/a.b.png" is
            // kept, and route "style/1/icons/c.png" is skipped.
            if (rawRoute.startsWith("style/1/") || themeShippedIconConfigs) {
                if (!rawRoute.endsWith("/" + rawSource + ".png")) {
                    continue;
                }
            }
            byte[] regular = artwork(archive.icon(rawSource));
            // Builds the dark variant path. "icons/foo.png" gives the directory "icons/" and
            // "icons/dark/foo.png"; a route with no slash gives "dark/foo.png".
            String directory = rawRoute.substring(0, rawRoute.lastIndexOf('/') + 1);
            String darkRoute = directory + "dark/"
                    + rawRoute.substring(directory.length());
            // When the theme has no dark member, the regular bytes are reused, and they are then
            // counted twice in total.
            byte[] dark = archive.members.containsKey(darkRoute)
                    ? artwork(archive.read(darkRoute, 4 * 1024 * 1024)) : regular;
            total += regular.length + dark.length;
            // The 128 MiB budget covers all encoded regular and dark artwork. It is checked before
            // the current icon's files are written.
            if (total > 128L * 1024L * 1024L) {
                throw new IOException("Adjustable theme artwork exceeds its storage limit");
            }
            // Each icon becomes four files: <source>.png and <source>_1x1.png, in both icons/ and
            // icons/dark/.
            for (String suffix : List.of(".png", "_1x1.png")) {
                write(new File(activeStyle, "icons/" + rawSource + suffix), regular);
                write(new File(activeStyle, "icons/dark/" + rawSource + suffix), dark);
            }
            count++;
        }
        metadata.put("adjustable_icons", true).put("normalized_icons", count);
    }
}
