/*
 * Drives the app icons and icon packs screens end to end under Robolectric, each test starting
 * from the apps and pack that phoneWithPack installs. A test first seeds state (a stored pack, an
 * imported theme, a cached icon check), then opens a tool with no server (-1) or a connected uid
 * 2000 server. It taps rows, dialog buttons and tagged views and asserts on the shown text. Work
 * that reaches the service is checked by ran, which waits for the operation to end and reads the
 * job folder named by the tx in last-icons.json. Native graphics mode lets PNGs be really encoded
 * and decoded.
 */
package dev.quadavik;

import static dev.quadavik.IconsHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The App icons and Icon packs screens, run from the launch as a user runs them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IconsTest {
    @Before
    public void phone() {
        // Runs before every test, so all tests see Camera, Notes, Weather and the Square Icons
        // pack.
        phoneWithPack();
    }

    private static void pick(Phone phone, String value) {
        // Takes the first GridView in the open dialog; its adapter is set later, so the wait comes
        // before the loop.
        GridView grid = (GridView) find(dialog(), view -> view instanceof GridView);
        phone.until(() -> grid.getAdapter() != null);
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if (grid.getAdapter().getItem(i).equals(value)) grid.performItemClick(null, i, i);
        phone.settle();
    }

    @Test
    public void appIconsFindPreviewArtworkAndApplyWithoutService() throws Exception {
        // The Demo theme holds art only for Notes, and the stored pack makes Square Icons the
        // screen's pack.
        theme(RuntimeEnvironment.getApplication(), "Demo", "com.example.notes");
        RuntimeEnvironment.getApplication().getSharedPreferences("IconsActivity", 0).edit()
                .putString("pack", PACK).commit();
        // Opened without a server, so applying at the end must stop at the connect prompt.
        Phone phone = open("icons", -1);
        EditText search = (EditText) find(screen(phone), view -> view instanceof EditText);
        // WEA finds Weather alone, so the search ignores case.
        search.setText("WEA");
        assertTrue(shows(phone, "1 app found") && shows(phone, "Weather") && !shows(phone, "Camera"));
        search.setText("zzz");
        // With no match the empty-state text is visible rather than removed.
        assertEquals(View.VISIBLE, phone.find("No matching apps").getVisibility());
        search.setText("");

        tapRow(phone, "Camera");
        assertTrue(inDialog("App original") && inDialog("New icon") && inDialog("Square Icons"));
        ImageView preview = (ImageView) find(dialog(),
                view -> "New icon preview".equals(view.getContentDescription()));
        // The preview is drawable id 100, camera, which the appfilter gives Camera's component, so
        // its colour is rgb(200, 100, 40).
        assertEquals(Color.rgb(200, 100, 40), ((ColorDrawable) preview.getDrawable()).getColor());
        tapInDialog(phone, "Change artwork");
        tapInDialog(phone, "Another app's icon");
        pick(phone, "com.example.weather/com.example.weather.Main");
        assertTrue(inDialog("Another app's icon"));
        // After another app's icon is picked, the pack match button brings back the pack art and
        // then hides itself.
        tapInDialog(phone, "Use Square Icons match");
        assertTrue(inDialog("Square Icons") && !inDialog("Use Square Icons match"));

        tapInDialog(phone, "Back");
        tapRow(phone, "Notes");
        // Notes has no appfilter entry, so its dialog asks for artwork instead of showing a pack
        // match.
        assertTrue(inDialog("Choose artwork for this app."));
        tapInDialog(phone, "Choose artwork");
        tapInDialog(phone, "Icon pack or theme");
        tapInDialog(phone, "Theme: Demo");
        // Picks com.example.notes, the one icon the Demo theme holds.
        pick(phone, "com.example.notes");
        assertTrue(inDialog("Theme: Demo"));
        tapInDialog(phone, "Change artwork");
        tapInDialog(phone, "Icon pack or theme");
        tapInDialog(phone, "Square Icons");
        // notes is in the pack's drawable list, so it can be picked without an appfilter entry.
        pick(phone, "notes");
        assertTrue(inDialog("Square Icons"));

        tapInDialog(phone, "Apply icon");
        assertTrue(inDialog("Connect VFont first"));
        // No icons folder in external files means no job was written.
        assertFalse(new File(phone.app.getExternalFilesDir(null), "icons").exists());
    }

    @Test
    public void imageFromFilesIsImportedAndANonImageRefused() throws Exception {
        Phone phone = open("icons", -1);
        Uri photo = Uri.parse("content://com.example.documents/document/1");
        Uri text = Uri.parse("content://com.example.documents/document/2");
        // Both URIs are served from registered streams: a 512-pixel red PNG, then plain text
        // bytes.
        shadowOf(phone.app.getContentResolver()).registerInputStream(photo,
                new ByteArrayInputStream(png(512, Color.RED)));
        shadowOf(phone.app.getContentResolver()).registerInputStream(text,
                new ByteArrayInputStream("not an image".getBytes()));
        tapRow(phone, "Notes");
        tapInDialog(phone, "Choose artwork");
        tapInDialog(phone, "Image from your files");
        // The picker is for another app, so Phone keeps it in external instead of starting it;
        // answer feeds the result to the top activity.
        Intent picker = phone.external.get(phone.external.size() - 1);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        phone.answer(Activity.RESULT_OK, new Intent().setData(photo));
        phone.until(() -> inDialog("Your photo"));
        assertTrue(shows(phone, "Your icon choice is saved. Apply it from the preview."));

        tapInDialog(phone, "Change artwork");
        tapInDialog(phone, "Image from your files");
        phone.answer(Activity.RESULT_OK, new Intent().setData(text));
        // The text document fails to decode; the wait ends once the importing text is gone and the
        // dialog is back.
        phone.until(() -> !shows(phone, "Importing image…") && inDialog("Notes"));
        // The decoder's error text is shown as the failure, while the earlier photo stays the
        // choice.
        assertTrue(shows(phone, "Failed to create image decoder with message 'unimplemented'Input contained an error."));
        assertTrue(inDialog("Your photo"));
        // Only the successful import left a file in icon-images.
        assertEquals(1, new File(phone.app.getFilesDir(), "icon-images").list().length);
    }

    @Test
    public void iconPacksFilterSelectSuggestReviewAndApply() throws Exception {
        // A cached check saying the phone can apply, written before launch.
        checked(RuntimeEnvironment.getApplication(), new JSONObject().put("capable", true).put("can_apply", true));
        Phone phone = open("icon_packs", 2000);
        // The not-shell text shows even with a uid 2000 server; ran expects it in later dialogs
        // too.
        assertTrue(shows(phone, NOT_SHELL));
        phone.tap("choose-icon-source");
        // With no pack stored, the source dialog opens with no automatic pack chosen.
        assertTrue(inDialog("No automatic pack"));
        tapInDialog(phone, "Square Icons");
        phone.until(() -> shows(phone, "Matching (1)"));
        // Square Icons matches only Camera through its appfilter; the other three apps count under
        // No match.
        assertTrue(shows(phone, "0 selected · 1 app shown") && shows(phone, "Camera") && shows(phone, "No match (3)"));
        phone.tap("filter:no-match");
        assertTrue(shows(phone, "0 selected · 3 apps shown") && !shows(phone, "Camera"));
        phone.tap("filter:all");
        phone.tap("select-shown");
        // Selecting all shown picks only Camera, the one matched app, though four are shown.
        assertTrue(shows(phone, "1 selected · 4 apps shown") && shows(phone, "Review 1 app"));
        phone.tap("clear-shown");
        assertTrue(shows(phone, "0 selected · 4 apps shown"));

        phone.tap("selection-options");
        // Suggesting pack icons for shown apps counts Camera as a match and offers notes, from the
        // drawable list, among the three to review.
        tapInDialog(phone, "Use Square Icons icons for shown");
        phone.until(() -> inDialog("Review suggested icons"));
        assertTrue(inDialog("1 matches · 3 apps to review\nTap an app to choose a different icon.") && inDialog("notes"));
        // Accepting uses two pack icons, Camera's match and notes, leaving the other two shown
        // apps unselected.
        tapInDialog(phone, "Use 2 pack icons");
        phone.until(() -> shows(phone, "Chosen 2 Square Icons icons. 2 shown apps left unselected. Review before applying."));
        assertTrue(shows(phone, "2 selected · 4 apps shown"));

        phone.tap("Review 2 apps");
        assertTrue(inDialog("Review your icons") && inDialog("2 apps selected · Original → New"));
        tapInDialog(phone, "Apply 2 icons");
        JSONObject request = ran(phone, "apply");
        // The apply request lists apps with Camera first and Notes second.
        assertEquals("com.example.camera", request.getJSONArray("apps").getJSONObject(0).getString("package"));
        assertEquals("com.example.notes.Main", request.getJSONArray("apps").getJSONObject(1).getString("class"));
    }

    private static Phone openWithPack(int uid, JSONObject compatibility) throws Exception {
        // Adds a manufacturer failure to the cached check, which the device support dialog later
        // names.
        checked(RuntimeEnvironment.getApplication(), compatibility.put("failures", new JSONArray().put("manufacturer")));
        RuntimeEnvironment.getApplication().getSharedPreferences("IconsActivity", 0).edit()
                .putString("pack", PACK).commit();
        return open("icons", uid);
    }

    private static void options(Phone phone, String choice) {
        // The options button is found by its content description; the choice is then tapped in the
        // dialog it opens.
        find(screen(phone), view -> "Icon options and help".equals(view.getContentDescription())).performClick();
        phone.settle();
        tapInDialog(phone, choice);
    }

    @Test
    public void restoreCalendarAndCheckPhoneGoThroughTheService() throws Exception {
        // Cached as unable to apply but connected, so restore and check still go to the service.
        Phone phone = openWithPack(2000, new JSONObject().put("capable", false));
        options(phone, "Restore original icons");
        tapInDialog(phone, "All icons changed with VFont");
        assertTrue(inDialog("Restore all original icons?"));
        tapInDialog(phone, "Restore originals");
        JSONObject request = ran(phone, "reset");
        // Restoring everything sends all as true with an empty app list instead of listing each
        // app.
        assertTrue(request.getBoolean("all") && request.getJSONArray("apps").length() == 0);

        tapRow(phone, "Camera");
        tapInDialog(phone, "Restore");
        tapInDialog(phone, "Restore originals");
        // Restoring one row sends just that app's component.
        assertEquals("com.example.camera.Main", ran(phone, "reset").getJSONArray("apps").getJSONObject(0).getString("class"));

        options(phone, "Live Calendar (unavailable)");
        // The unavailable calendar entry still runs a calendar-check job.
        ran(phone, "calendar-check");

        tapRow(phone, "Camera");
        tapInDialog(phone, "Apply icon");
        // Applying on a phone cached as incapable shows device support, naming the failure,
        // instead of running.
        assertTrue(inDialog("Device support") && mentions("VFont cannot apply icons on this phone yet.") && mentions("manufacturer"));
        tapInDialog(phone, "Check phone");
        // A check job shows no attention dialog, which is why ran skips its dialog checks for
        // check.
        ran(phone, "check");
        assertTrue(shows(phone, NOT_SHELL) && !inDialog("Some icons need attention"));
        // Counts every entry the runs above left in the shared icons folder.
        assertEquals(5, new File(phone.app.getExternalFilesDir(null), "icons").list().length);
    }

    @Test
    public void iconTrialStagesTheTrialIcon() throws Exception {
        Phone phone = openWithPack(2000, new JSONObject().put("capable", true));
        tapRow(phone, "Camera");
        tapInDialog(phone, "Apply icon");
        tapInDialog(phone, "Test VFont's icon");
        JSONObject trial = ran(phone, "trial").getJSONArray("apps").getJSONObject(0);
        // The trial stages the app's own MainActivity icon, not the tapped Camera.
        assertEquals("dev.quadavik/dev.quadavik.MainActivity", trial.getString("package") + "/" + trial.getString("class"));
    }

    @Test
    public void trialResultConfirmsThroughTheService() throws Exception {
        // A pending trial in the cached check puts the finish prompt on screen.
        Phone phone = openWithPack(2000, new JSONObject().put("capable", true).put("pending_trial", true));
        phone.tap("Finish your icon test");
        tapInDialog(phone, "Looks right — restore");
        // Confirming the trial icon looked right sends visible as true.
        assertTrue(ran(phone, "confirm").getBoolean("visible"));
    }

    @Test
    public void iconOptionsHelpAndSupport() throws Exception {
        Phone phone = open("icons", -1);
        // help:icons is a view tag; its dialog repeats the tool catalog's description of icons.
        phone.tap("help:icons");
        assertTrue(inDialog("App icons") && inDialog(ToolCatalog.tool("icons").what()));
        tapInDialog(phone, "Done");
        options(phone, "How to change icons");
        assertTrue(inDialog("Make it yours"));
        tapInDialog(phone, "Got it");
        options(phone, "Device support & report");
        // The support entry starts SupportActivity, which Phone puts on top of its stack.
        assertTrue(phone.top() instanceof SupportActivity);
    }

    /**
     * The whole text the screen and dialogs show when native access is reported as not running as
     * shell.
     */
    static final String NOT_SHELL = "Native access is unavailable: Native access needs the Shizuku service (UID 2000) (not_shell).";

    /**
     * Waits for the service's answer and checks what the screen shows, then returns the request of
     * the job it answered, checked as IconSystemTask.main checks a job folder.
     */
    private static JSONObject ran(Phone phone, String operation) throws Exception {
        // Waits for the background operation to end before reading its files.
        phone.until(() -> !MainActivity.operationActive());
        if (!operation.equals("check")) {
            // Every operation but check ends in the attention dialog with the not-shell text, and
            // the last started activity is ApplyActivity with the operation as its extra.
            assertTrue(inDialog("Some icons need attention") && inDialog(NOT_SHELL));
            Intent shown = phone.started.get(phone.started.size() - 1);
            assertEquals(ApplyActivity.class.getName(), shown.getComponent().getClassName());
            assertEquals(operation, shown.getStringExtra("operation"));
        }
        // The app records the job's tx in last-icons.json, the file checked seeds, and the job
        // folder is named job- plus that tx.
        String tx = new JSONObject(Files.readString(new File(phone.app.getFilesDir(), "last-icons.json").toPath()))
                .getString("tx");
        File job = new File(new File(phone.app.getExternalFilesDir(null), "icons"), "job-" + tx);
        JSONObject request = new JSONObject(Files.readString(new File(job, "request.json").toPath()));
        assertEquals(tx, request.getString("tx"));
        assertEquals(operation, request.getString("operation"));
        JSONArray apps = request.getJSONArray("apps");
        int pngs = 0;
        for (int i = 0; i < apps.length(); i++)
            if (apps.getJSONObject(i).has("sha256")) {
                assertEquals(apps.getJSONObject(i).getString("sha256"), IconSystemTask.hash(new File(job, i + ".png")));
                pngs++;
            }
        // The folder holds only request.json and the icons: two hashed apps make three entries.
        assertEquals(pngs + 1, job.list().length);
        for (int i = 0; i < pngs; i++) {
            BitmapFactory.Options png = new BitmapFactory.Options();
            // Bounds-only decoding reads type and size from the header without decoding pixels;
            // each icon must be a 256 by 256 PNG whatever its source size.
            png.inJustDecodeBounds = true;
            byte[] bytes = Files.readAllBytes(new File(job, i + ".png").toPath());
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, png);
            assertEquals("image/png 256x256", png.outMimeType + " " + png.outWidth + "x" + png.outHeight);
        }
        return request;
    }
}
