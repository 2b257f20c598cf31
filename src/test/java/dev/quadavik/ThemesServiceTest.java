package dev.quadavik;

import static dev.quadavik.ThemesTest.choose;
import static dev.quadavik.ThemesTest.dialog;
import static dev.quadavik.ThemesTest.open;
import static dev.quadavik.ThemesTest.press;
import static dev.quadavik.ThemesTest.sample;
import static dev.quadavik.ThemesTest.shown;
import static dev.quadavik.ThemesTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Button;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The jobs that go through FullThemeJobs.run to the connected service. NativeTransport is
 * unavailable here, so each ends in the failure the service returns, and the job folder is kept
 * with the request that IconSystemTask.main and FullThemeTask.run would read.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThemesServiceTest {
    static final String FAILURE = "Native access is unavailable: Native access needs the Shizuku "
            + "service (UID 2000) (not_shell).";

    /** The kept job of a transaction, checked as IconSystemTask.main and FullThemeTask.run do. */
    static JSONObject request(Context context, String tx, String operation) throws Exception {
        File job = new File(context.getExternalFilesDir(null), "icons/job-" + tx);
        assertEquals(IconSystemTask.job(tx).getName(), job.getName());
        File file = new File(job, "request.json");
        assertTrue(file.isFile() && file.length() <= 256 * 1024);
        JSONObject request = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        assertEquals(tx, request.getString("tx"));
        assertEquals("full-theme-" + operation, request.getString("operation"));
        assertEquals(0, request.getJSONArray("apps").length());
        ThemeParts.selection(request.optJSONArray("components"));
        if (operation.equals("apply")) {
            assertTrue(ThemeImports.validId(request.getString("import_id")));
            assertEquals(request.getString("archive_sha256"), IconThemeStore.hash(new File(job, "theme.itz")));
        } else assertFalse(new File(job, "theme.itz").exists());
        return request;
    }

    /** The transaction of the newest apply or restore, from the result the app saved. */
    static String last(Context context) throws Exception {
        JSONObject result = new JSONObject(new String(Files.readAllBytes(
                new File(context.getFilesDir(), "last-full-theme.json").toPath()), "UTF-8"));
        assertEquals(FAILURE, result.getString("message"));
        return result.getString("tx");
    }

    @Test
    public void applyFullThemeShowsTheServiceFailure() throws Exception {
        Phone phone = open(2000, "themes");
        // The check ran on opening and came back with the failure; Apply stays disabled.
        assertTrue(shown(phone, FAILURE));
        String[] jobs = new File(phone.app.getExternalFilesDir(null), "icons").list();
        assertEquals(1, jobs.length);
        request(phone.app, jobs[0].substring(4), "check");
        choose(phone, sample());
        Button apply = phone.find("theme-primary");
        assertFalse(apply.isEnabled());
        // Run the button's own action, as it would be where the check passes.
        apply.performClick();
        phone.settle();
        assertEquals("Apply full theme?", title(dialog()));
        press(phone, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Theme needs attention", title(dialog()));
        assertTrue(Phone.find(dialog().getWindow().getDecorView(), FAILURE) != null);
        JSONObject request = request(phone.app, last(phone.app), "apply");
        assertEquals(ThemeImports.current(phone.app).getString("id"), request.getString("import_id"));
        assertTrue(request.getBoolean("adjustable_icons"));
        assertFalse(request.has("components"));
        assertFalse(MainActivity.operationActive());
    }

    @Test
    public void applySelectedComponentsShowsTheServiceFailure() throws Exception {
        Phone phone = open(2000, "components");
        choose(phone, sample());
        phone.tap("part:home");
        phone.tap("part:icons");
        Button review = phone.find("theme-primary");
        assertEquals("Review 2 selected", review.getText().toString());
        assertFalse(review.isEnabled());
        review.performClick();
        phone.settle();
        assertEquals("Apply selected components?", title(dialog()));
        press(phone, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Theme needs attention", title(dialog()));
        JSONObject request = request(phone.app, last(phone.app), "apply");
        assertEquals(new JSONArray("[\"home\",\"icons\"]").toString(), request.getJSONArray("components").toString());
    }

    @Test
    public void restoreJobsSendTheirRequests() throws Exception {
        Phone phone = open(2000, "components");
        // The failed check reports no backup, so Restore stays disabled; its jobs are run as its
        // dialog runs them.
        assertFalse(((Button) phone.find("theme-restore")).isEnabled());
        Context context = phone.top();
        JSONObject full = FullThemeJobs.run(context, "restore", null, null, null);
        assertEquals(FAILURE, full.getString("message"));
        assertFalse(request(context, full.getString("tx"), "restore").has("components"));
        JSONObject parts = FullThemeJobs.run(context, "restore", null, null, new JSONArray("[\"lock\"]"));
        assertEquals("[\"lock\"]", request(context, parts.getString("tx"), "restore")
                .getJSONArray("components").toString());
        // A refused selection writes no request and leaves no job behind.
        File jobs = new File(context.getExternalFilesDir(null), "icons");
        int kept = jobs.list().length;
        assertThrows(java.io.IOException.class, () -> FullThemeJobs.run(
                context, "restore", null, null, new JSONArray("[\"status\",\"system\"]")));
        assertThrows(IllegalArgumentException.class, () -> FullThemeJobs.run(
                context, "check", null, null, new JSONArray("[\"lock\"]")));
        assertEquals(kept, jobs.list().length);
    }

    @Test
    public void aServiceThatStopsWithNoMessageLeavesThemesOpen() throws Exception {
        Phone phone = Phone.launch(2000);
        MainActivity.owner().dispatch("connect");
        phone.settle();
        // The service's process ends: each call fails with an exception that has no message.
        Phone.intercept((method, args) -> {
            if (method.equals("icons")) throw new android.os.DeadObjectException();
        });
        MainActivity.owner().openTool("themes");
        phone.settle();
        ThemesTest.idle(phone);
        choose(phone, sample());
        phone.find("theme-primary").performClick();
        phone.settle();
        press(phone, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Theme needs attention", title(dialog()));
        assertTrue(phone.top() instanceof ThemesActivity);
        assertFalse(MainActivity.operationActive());
    }
}
