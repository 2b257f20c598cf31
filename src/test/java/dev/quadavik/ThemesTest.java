/*
 * Robolectric tests that drive the themes and components screens from the launch screen, with no
 * Shizuku service. Each test builds an .itz zip in the app cache, and choose answers the document
 * picker with it. The tests then check the theme card, dialogs, saved preferences and import
 * folder. The open, choose and press helpers all wait through idle, which polls until the busy
 * notice is gone, so checks run only after background work ends.
 */
package dev.quadavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Full themes and Theme components without the service, as a user runs them from the launch. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThemesTest {
    /**
     * Shown while an import or removal runs; idle treats its absence from the top window as the
     * sign that work has finished.
     */
    static final String BUSY = "Keep VFont open until this operation finishes.";
    /**
     * Theme metadata; the title and author appear on the card, and the description appears only in
     * the details dialog.
     */
    static final String XML = "<theme><title>Sea Glass</title><author>Tide Studio</author>"
            + "<version>1.0</version><description>Calm blue walls.</description></theme>";

    /**
     * Real PNG bytes need the native graphics mode set on the class; PNG is lossless, so the
     * quality argument of 100 has no effect.
     */
    static byte[] png(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366aa);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** A theme file: names and contents alternate; a null content is a small PNG. */
    static File itz(String name, Object... entries) throws Exception {
        // The file goes into the app cache dir, and FileOutputStream truncates any earlier file
        // with the same name.
        File file = new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // Entries come in name and content pairs, so i steps by two; sample passes ten values,
            // giving five zip entries, and an odd count would throw ArrayIndexOutOfBoundsException
            // at entries[i + 1].
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) entries[i]));
                Object data = entries[i + 1];
                // Null becomes a 90x160 solid PNG and a String becomes UTF-8 bytes. Anything else
                // is cast to byte[], so other types throw ClassCastException.
                zip.write(data == null ? png(90, 160) : data instanceof String text
                        ? text.getBytes(StandardCharsets.UTF_8) : (byte[]) data);
                zip.closeEntry();
            }
        }
        return file;
    }

    /** The sample theme: metadata, one preview, one app icon, a home wallpaper and System UI. */
    static File sample() throws Exception {
        // The System UI entry holds the plain text "styled". There is no font entry, so the card
        // reports the current font stays applied.
        return itz("sea-glass.itz", "description.xml", XML, "preview/preview_0.png", null,
                "icons/com.example.mail.png", null, "wallpaper/default_wallpaper.png", null,
                "com.android.systemui", "styled");
    }

    /** Opens a tool from the launch and waits for its first load. */
    static Phone open(int uid, String tool) {
        Phone phone = Phone.launch(uid);
        // Every test here passes -1 and skips this block. A non-negative uid connects first and
        // asserts the icons service exists.
        if (uid >= 0) {
            MainActivity.owner().dispatch("connect");
            phone.settle();
            assertTrue(MainActivity.iconsService() != null);
        }
        // The tool is opened only after launch and any connection, then the test waits for the
        // first load.
        MainActivity.owner().openTool(tool);
        phone.settle();
        idle(phone);
        return phone;
    }

    static void idle(Phone phone) {
        phone.until(() -> Phone.find(phone.top().getWindow().getDecorView(), BUSY) == null);
    }

    /** Choose theme: the picker is answered with the file, then the import runs. */
    static void choose(Phone phone, File file) {
        phone.tap("theme-primary");
        // The last recorded outgoing intent must be the open-document picker; answer returns the
        // file URI as its result.
        Intent picker = phone.external.get(phone.external.size() - 1);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        phone.answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle(phone);
    }

    static String text(Phone phone, String tag) {
        return ((TextView) phone.find(tag)).getText().toString();
    }

    static boolean shown(Phone phone, String text) {
        return Phone.find(phone.top().getWindow().getDecorView(), text) != null;
    }

    static View described(Phone phone, String description) {
        ArrayList<View> found = new ArrayList<>();
        phone.top().getWindow().getDecorView().findViewsWithText(found, description,
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // Throws IndexOutOfBoundsException when no view has that content description.
        return found.get(0);
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Presses a button of the newest dialog and waits for what it started. */
    static void press(Phone phone, int which) {
        // Always acts on the newest dialog, so callers must open the intended dialog first.
        dialog().getButton(which).performClick();
        phone.settle();
        idle(phone);
    }

    static String title(AlertDialog dialog) {
        return org.robolectric.Shadows.shadowOf(dialog).getTitle().toString();
    }

    @Test
    public void chooseThemeShowsItsCard() throws Exception {
        Phone phone = open(-1, "themes");
        assertEquals("Choose theme", text(phone, "theme-primary"));
        choose(phone, sample());
        assertTrue(phone.top() instanceof ThemesActivity);
        for (String shown : new String[]{"Sea Glass", "Tide Studio", "View 1 previews",
                "Included in this theme", "Wallpaper / System UI / Static icons",
                "Font: not included. Your current font stays applied.",
                "Connect Shizuku to check the saved backup."})
            assertTrue(shown, shown(phone, shown));
        Button apply = phone.find("theme-primary");
        assertEquals("Apply full theme", apply.getText().toString());
        // With no service connected, both apply and restore stay disabled, matching the card's
        // prompt to connect Shizuku.
        assertFalse(apply.isEnabled());
        assertFalse(((Button) phone.find("theme-restore")).isEnabled());
        // The import folder is keyed by the current import's id and holds the copied archive,
        // info.json, the first preview as preview-0.png and each icon under its archive path.
        File folder = ThemeImports.folder(phone.app, ThemeImports.current(phone.app).getString("id"));
        for (String name : new String[]{"theme.itz", "info.json", "preview-0.png", "icons/com.example.mail.png"})
            assertTrue(name, new File(folder, name).isFile());
    }

    @Test
    public void refusedImportIsShown() throws Exception {
        Phone phone = open(-1, "themes");
        // An archive with metadata but no artwork is refused; the button still reads Choose theme
        // and no current import is recorded.
        choose(phone, itz("plain.itz", "description.xml", "<theme><title>Empty</title></theme>"));
        assertTrue(shown(phone, "Theme was not imported: No supported theme artwork was found"));
        assertEquals("Choose theme", text(phone, "theme-primary"));
        assertNull(ThemeImports.current(phone.app));
    }

    @Test
    public void previewsOpenFromTheCard() throws Exception {
        Phone phone = open(-1, "themes");
        choose(phone, sample());
        phone.tap("View 1 previews");
        AlertDialog previews = dialog();
        assertEquals("Theme previews - swipe across", title(previews));
        assertTrue(previews.isShowing());
    }

    @Test
    public void themeOptionsShowDetails() throws Exception {
        Phone phone = open(-1, "themes");
        choose(phone, sample());
        // The options control is found by content description; its list has details at item 0 and
        // removal at item 1.
        described(phone, "Theme options").performClick();
        phone.settle();
        assertEquals("Theme options", title(dialog()));
        org.robolectric.Shadows.shadowOf(dialog()).clickOnItem(0);
        phone.settle();
        assertEquals("Theme details", title(dialog()));
        assertTrue(Phone.find(dialog().getWindow().getDecorView(), "Calm blue walls.") != null);
    }

    @Test
    public void themeOptionsRemoveTheTheme() throws Exception {
        Phone phone = open(-1, "themes");
        choose(phone, sample());
        String id = ThemeImports.current(phone.app).getString("id");
        described(phone, "Theme options").performClick();
        phone.settle();
        org.robolectric.Shadows.shadowOf(dialog()).clickOnItem(1);
        phone.settle();
        assertEquals("Remove imported theme?", title(dialog()));
        // Confirming removal clears the current import and deletes its folder, returning the card
        // to its empty prompt.
        press(phone, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Choose theme", text(phone, "theme-primary"));
        assertTrue(shown(phone, "Import a Vivo .itz file to preview its look and apply the full theme."));
        assertNull(ThemeImports.current(phone.app));
        assertFalse(ThemeImports.folder(phone.app, id).exists());
    }

    @Test
    public void adjustableIconsChoiceIsRemembered() throws Exception {
        Phone phone = open(-1, "themes");
        choose(phone, sample());
        CheckBox icons = phone.find("Use native icon size and shape controls");
        assertTrue(icons.isEnabled() && icons.isChecked());
        phone.tap("Use native icon size and shape controls");
        // Reading with a default of true means a false result proves the unchecked state was
        // actually written to the themes preferences.
        assertFalse(phone.app.getSharedPreferences("themes", 0).getBoolean("adjustable_icons", true));
        // Reopening the tool rebuilds the screen, so the unchecked box shows the choice was read
        // back from preferences.
        MainActivity.owner().openTool("themes");
        phone.settle();
        idle(phone);
        assertFalse(((CheckBox) phone.find("Use native icon size and shape controls")).isChecked());
    }

    @Test
    public void connectShizukuOpensTheConnectionPage() throws Exception {
        Phone phone = open(-1, "themes");
        choose(phone, sample());
        phone.tap("Connect Shizuku");
        assertTrue(phone.top() instanceof ToolboxActivity);
        phone.find("page:connection");
    }

    @Test
    public void componentCheckboxesFollowTheirRules() throws Exception {
        // Before any import, the components tool shows only the recovery backup hint.
        Phone phone = open(-1, "components");
        assertTrue(shown(phone, "Import a theme or apply one to create a recovery backup."));
        choose(phone, sample());
        // The sample has no lock wallpaper and offers no lock part, while status, system, home and
        // icons parts are present.
        for (String part : new String[]{"status", "system", "home", "icons"}) phone.find("part:" + part);
        assertNull(Phone.find(phone.top().getWindow().getDecorView(), "part:lock"));
        assertEquals("Select components", text(phone, "theme-primary"));
        // After these three taps, status ends unchecked while system and home are checked. That
        // gives "Review 2 selected", and the button stays disabled without a connection.
        phone.tap("part:status");
        phone.tap("part:home");
        phone.tap("part:system");
        assertFalse(((CheckBox) phone.find("part:status")).isChecked());
        assertTrue(((CheckBox) phone.find("part:system")).isChecked() && ((CheckBox) phone.find("part:home")).isChecked());
        assertEquals("Review 2 selected", text(phone, "theme-primary"));
        assertFalse(((Button) phone.find("theme-primary")).isEnabled());
    }
}
