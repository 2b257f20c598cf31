/*
 * Tests the checks behind the theme jobs. One part covers which files ThemeArchive refuses, and
 * with which exact message. The other covers how ThemeParts reads a part selection, groups archive
 * paths and lists the parts it offers. Archives are built with ThemesTest.itz, and ThemesTest.XML
 * serves as a valid description. Every archive is opened with the locale "en_US".
 */
package dev.quadavik;

import static dev.quadavik.ThemesTest.XML;
import static dev.quadavik.ThemesTest.itz;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipException;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the theme jobs rest on: which files are themes, and which parts can be chosen. */
@RunWith(RobolectricTestRunner.class)
public class ThemeRulesTest {
    static void refused(String message, File file) {
        // The message must match exactly, so a different IOException fails even though it has the
        // right type.
        assertEquals(message, assertThrows(IOException.class, () -> new ThemeArchive(file, "en_US")).getMessage());
    }

    @Test
    public void archiveRefusals() throws Exception {
        File text = itz("notes.itz");
        java.nio.file.Files.write(text.toPath(), "just text".getBytes());
        // Plain text fails as a ZIP before any theme rule is checked.
        assertThrows(ZipException.class, () -> new ThemeArchive(text, "en_US"));
        refused("Missing theme file: description.xml", itz("a.itz", "icons/com.example.mail.png", "x"));
        // description.xml is present but its content is not a theme.
        refused("This is not a supported Vivo theme",
                itz("b.itz", "description.xml", "<resources/>", "icons/com.example.mail.png", "x"));
        // The description is valid, but no entry counts as theme artwork.
        refused("No supported theme artwork was found", itz("c.itz", "description.xml", XML, "readme.txt", "x"));
        // An entry that climbs out of the archive with ".." is refused.
        refused("Unsafe theme file path", itz("d.itz", "description.xml", XML, "../icons/com.example.mail.png", "x"));
        // A DOCTYPE that declares an external entity is refused as metadata.
        refused("Unsupported theme metadata", itz("e.itz", "description.xml",
                "<!DOCTYPE theme [<!ENTITY x SYSTEM \"file:///etc/passwd\">]><theme>&x;</theme>", "icons/a.b.png", "x"));
        File large = itz("large.itz");
        // setLength makes a zero-filled file one byte over MAX_ARCHIVE. Since the size message
        // comes back rather than a ZIP error, size is checked before the file is read as a ZIP.
        try (RandomAccessFile file = new RandomAccessFile(large, "rw")) { file.setLength(ThemeArchive.MAX_ARCHIVE + 1); }
        refused("Choose a theme smaller than 256 MiB", large);
        large.delete();
    }

    @Test
    public void partSelectionRules() throws Exception {
        assertNull(ThemeParts.selection(null));
        // A valid selection keeps the given order.
        assertEquals(List.of("lock", "icons"), new ArrayList<>(ThemeParts.selection(new JSONArray("[\"lock\",\"icons\"]"))));
        // Refused selections are an empty list, an unknown part, a duplicate, and status together
        // with system.
        for (String bad : new String[]{"[]", "[\"fonts\"]", "[\"home\",\"home\"]", "[\"status\",\"system\"]"})
            assertThrows(bad, IOException.class, () -> ThemeParts.selection(new JSONArray(bad)));
        String[][] groups = {{"launcher/icon_mask.png", "icons"}, {"launcher/bg.png", "launcher"},
                {"wallpaper/default_lock_wallpaper.jpg", "lockpaper"}, {"wallpaper/other.jpg", ""},
                {"com.example.app/theme.xml", "apps"}, {"theme_values.xml", ""}};
        // Each path maps to its group; "" means the path belongs to no choosable part.
        for (String[] group : groups) assertEquals(group[0], group[1], ThemeParts.group(group[0]));
        // Status icons are offered only when System UI is one file, which they can be cut from.
        assertEquals("[\"system\",\"lock\",\"icons\"]", ThemeParts.available(itz("f.itz", "description.xml", XML,
                "com.android.systemui/battery.png", "x", "lockscreen/clock.xml", "x", "icons/com.example.mail.png", "x")).toString());
    }
}
