package dev.quadavik;

import static dev.quadavik.IconsHost.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/** The rules the icon screens rest on: choices, suggestions, pack parsing and photo imports. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IconRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Main");

    @Test
    public void choicesResolveInOrderAndDropReplacedPhotos() throws Exception {
        phoneWithPack();
        IconPacks.Pack pack = new IconPacks.Pack("Square Icons", PACK);
        IconPacks.Entry plain = new IconPacks.Entry("Camera", camera, 0, null, true);
        app.getSharedPreferences("icon-choices", 0).edit().putString(camera.flattenToString(), "{broken").commit();
        assertEquals(0, IconChoices.get(app, camera).length());
        assertFalse(IconChoices.ready(app, plain));
        assertEquals("Choose an icon for Camera", assertThrows(IllegalStateException.class,
                () -> IconChoices.drawable(app, plain, pack)).getMessage());
        assertThrows(IllegalArgumentException.class, () -> IconChoices.photo(app, "../../shared_prefs/x.png"));

        IconChoices.save(app, camera, new JSONObject().put("pack", PACK).put("drawable", "gone"));
        assertTrue(IconChoices.ready(app, plain));
        assertFalse(IconChoices.ready(app, new IconPacks.Entry("Camera", camera, 100, "camera", false)));
        assertEquals("Icon unavailable. Choose another icon for Camera", assertThrows(IllegalStateException.class,
                () -> IconChoices.drawable(app, plain, pack)).getMessage());
        IconChoices.save(app, camera, new JSONObject().put("pack", PACK).put("drawable", "notes"));
        assertEquals(Color.rgb(200, 101, 40), ((ColorDrawable) IconChoices.drawable(app, plain, pack)).getColor());

        String name = "0123456789abcdef0123456789abcdef.png";
        File photo = IconChoices.photo(app, name);
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), png(4, Color.RED));
        IconChoices.save(app, camera, new JSONObject().put("photo", name));
        assertEquals(4, IconChoices.drawable(app, plain, pack).getIntrinsicWidth());
        IconChoices.save(app, camera, new JSONObject().put("app", "com.example.notes/com.example.notes.Main"));
        assertFalse(photo.exists());
        IconChoices.drawable(app, plain, pack);
    }

    @Test
    public void suggestionsPreferLabelThenPackageThenSubstring() {
        List<String> icons = List.of("google_maps", "maps", "camera", "weather_app", "notes", "go");
        assertEquals("google_maps", IconSuggestions.suggest("Google Maps", "com.example.nav", icons));
        assertEquals("maps", IconSuggestions.suggest("Maps Go", "com.example.nav", icons));
        assertEquals("weather_app", IconSuggestions.suggest("My Weather", "com.example.forecast", icons));
        assertEquals("camera", IconSuggestions.suggest("Snap", "com.example.camera", icons));
        assertEquals("notes", IconSuggestions.suggest("Jot", "com.example.mynotesx", icons));
        assertEquals("camera", IconSuggestions.suggest("Snap", "com.example.mycamerax", icons));
        assertNull(IconSuggestions.suggest("Snap", "com.example.supercameraultrahd", icons));
        assertNull(IconSuggestions.suggest("Free App", "com.example.free", icons));
        assertNull(IconSuggestions.suggest("Go", "com.example.x", icons));
    }

    private static XmlPullParser xml(String text) throws Exception {
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(new StringReader(text));
        return parser;
    }

    private static String item(String component, String drawable) {
        return "<item component=\"" + component + "\" drawable=\"" + drawable + "\"/>";
    }

    @Test
    public void appfilterKeepsValidItemsAndFallsBackOnlyWhenUnambiguous() throws Exception {
        Map<String, String> filter = IconPacks.parse(xml("<resources>"
                + item("ComponentInfo{com.a.b/com.a.b.Main}", "first") + item("com.a.b/com.a.b.Main", "second")
                + item("com.c.d/.Main", "Bad-Name") + item("nodots/x.Main", "refused")
                + item("com.e.f/com.e.f.Main", "shared") + item("com.e.f/com.e.f.Other", "other")
                + "<item drawable=\"alone\"/></resources>"));
        assertEquals(Map.of("com.a.b/com.a.b.Main", "first", "com.e.f/com.e.f.Main", "shared",
                "com.e.f/com.e.f.Other", "other"), filter);
        Map<String, String> activities = IconPacks.activityMappings(filter), packages = IconPacks.packageMappings(filter);
        assertEquals("first", IconPacks.match(filter, activities, new ComponentName("com.z.z", "com.a.b.Main")));
        assertEquals("first", IconPacks.match(filter, activities, packages, new ComponentName("com.a.b", "com.a.b.Settings")));
        assertNull(IconPacks.match(filter, activities, packages, new ComponentName("com.e.f", "com.e.f.New")));
        assertNull(IconPacks.match(filter, activities, new ComponentName("com.a.b", "com.a.b.Settings")));
        assertEquals("Unsupported icon pack XML", assertThrows(IllegalArgumentException.class,
                () -> IconPacks.parse(xml("<!DOCTYPE r [<!ENTITY x \"y\">]><resources/>"))).getMessage());
    }

    @Test
    public void packsNeedAnAppfilterAndListOnlyPackagedDrawables() throws Exception {
        phoneWithPack();
        pack("com.example.nofilter", null, null, "camera");
        assertEquals(List.of(PACK), IconPacks.installed(app).stream().map(pack -> pack.pkg).toList());
        assertEquals("This pack has no appfilter", assertThrows(IllegalArgumentException.class,
                () -> IconPacks.entries(app, new IconPacks.Pack("Other", "com.example.nofilter"))).getMessage());
        IconPacks.Pack pack = new IconPacks.Pack("Square Icons", PACK);
        assertEquals(List.of("camera", "notes"), IconPacks.catalog(app, pack));
        IconPacks.Entry first = IconPacks.entries(app, pack).get(0);
        assertEquals("Camera 100 camera", first.label + " " + first.drawable + " " + first.drawableName);
    }

    @Test
    public void compatibilityNamesEachFailedCheckAndAllowsOnlyTheVerifiedProfile() throws Exception {
        JSONObject report = IconCompatibility.inspect(app);
        assertEquals("[\"manufacturer\",\"default_launcher\",\"icon_storage\"]", report.getJSONArray("failures").toString());
        assertFalse(report.getBoolean("capable") || IconCompatibility.allowed(report, report.getString("profile")));
        assertTrue(IconSystemTask.token(report.getString("profile"), 64));
        report.put("capable", true);
        assertTrue(IconCompatibility.allowed(report, report.getString("profile")));
        assertFalse(IconCompatibility.allowed(report.put("profile", ""), ""));
    }

    private static void chunk(ByteBuffer png, String type, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes());
        crc.update(data);
        png.putInt(data.length).put(type.getBytes()).put(data).putInt((int) crc.getValue());
    }

    /** A PNG that declares the given size, with one byte of pixel data. */
    private static byte[] header(int width, int height) {
        ByteBuffer png = ByteBuffer.allocate(58).put(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put(new byte[]{8, 6, 0, 0, 0}).array());
        chunk(png, "IDAT", new byte[1]);
        chunk(png, "IEND", new byte[0]);
        return png.array();
    }

    @Test
    public void photoImportRefusesHugeImagesAndStreamsAndLeavesNothingBehind() throws Exception {
        Uri wide = Uri.parse("content://com.example.documents/wide"), endless = Uri.parse("content://com.example.documents/endless");
        Shadows.shadowOf(app.getContentResolver()).registerInputStream(wide, new ByteArrayInputStream(header(100_001, 1)));
        Shadows.shadowOf(app.getContentResolver()).registerInputStream(endless, new InputStream() {
            @Override public int read() { return 0; }
            @Override public int read(byte[] buffer, int offset, int length) { return length; }
        });
        assertEquals("Unsupported image dimensions", assertThrows(IllegalArgumentException.class,
                () -> IconChoices.importPhoto(app, camera, wide)).getMessage());
        assertEquals("Choose an image smaller than 32 MB", assertThrows(IllegalArgumentException.class,
                () -> IconChoices.importPhoto(app, camera, endless)).getMessage());
        assertArrayEquals(new String[0], app.getCacheDir().list());
        assertEquals(0, IconChoices.get(app, camera).length());
    }
}
