package dev.quadavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.widget.TextView;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The font tool: choose, preview a face, apply, restore and remove. */
@RunWith(RobolectricTestRunner.class)
public class FontsTest {
    /** A font file's header: the sfnt or collection tag, then zeros; collections name two faces. */
    private static byte[] font(int tag) {
        return ByteBuffer.allocate(64).putInt(tag).putInt(0x00010000).putInt(2).array();
    }

    private static Phone fonts(int shizukuUid, byte[] picked) throws Exception {
        Phone phone = Phone.launch(shizukuUid);
        if (shizukuUid == 2000) MainActivity.owner().dispatch("connect");
        phone.settle();
        MainActivity.owner().openTool("fonts");
        phone.settle();
        phone.tap("Choose font");
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, phone.external.get(phone.external.size() - 1).getAction());
        File file = new File(phone.app.getCacheDir(), "picked");
        Files.write(file.toPath(), picked);
        phone.answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        return phone;
    }

    private static String status(Phone phone) {
        return ((TextView) phone.find("font-status")).getText().toString();
    }

    @Test
    public void chooseAPreviewsItAndTheFacesOfACollection() throws Exception {
        Phone phone = fonts(-1, font(0x74746366));
        assertEquals("Font ready. Check the preview, then apply it.", status(phone));
        assertNotNull(phone.find("font-preview"));
        phone.tap("face:1");
        assertTrue(((TextView) phone.find("face:1")).getCurrentTextColor()
                == ToolUi.color(MainActivity.palette(phone.app), "on_primary"));
        assertTrue(SupportLog.export(phone.app).toString().contains("font_import"));
    }

    @Test
    public void aTextFileIsRefusedAndNothingIsKept() throws Exception {
        Phone phone = fonts(-1, "just some words, not a font at all".getBytes());
        assertEquals("This file is not a font. Choose a .ttf, .otf or .ttc file.", status(phone));
        assertFalse(new File(phone.app.getFilesDir(), "font/selected").exists());
    }

    @Test
    public void applyWithoutShizukuOffersConnect() throws Exception {
        Phone phone = fonts(-1, font(0x00010000));
        phone.tap("Connect Shizuku");
        assertTrue(phone.top() instanceof ToolboxActivity);
        assertNotNull(phone.find("page:connection"));
    }

    @Test
    public void applyAndRestoreEndInTheServicesMessage() throws Exception {
        Phone phone = fonts(2000, font(0x00010000));
        phone.tap("Apply font");
        phone.until(() -> !MainActivity.operationActive());
        assertEquals("Native access is unavailable: Native access needs the Shizuku service (UID 2000) (not_shell).", status(phone));
        phone.tap("Restore system font");
        phone.until(() -> !MainActivity.operationActive());
        assertEquals("This phone's native font layout is not supported.", status(phone));
        String log = SupportLog.export(phone.app).toString();
        assertTrue(log.contains("font_apply") && log.contains("font_restore"));
    }

    @Test
    public void removeDeletesOnlyTheCopy() throws Exception {
        Phone phone = fonts(-1, font(0x4F54544F));
        phone.tap("Remove font");
        assertEquals("Removed VFont's copy of the font.", status(phone));
        assertFalse(new File(phone.app.getFilesDir(), "font/selected").exists());
        assertTrue(new File(phone.app.getCacheDir(), "picked").exists());
    }

    @Test
    public void serviceChecksTheInputAgainstThePreview() throws Exception {
        Phone phone = Phone.launch(2000);
        MainActivity.owner().dispatch("connect");
        phone.settle();
        File file = new File(phone.app.getCacheDir(), "input");
        for (byte[] data : new byte[][]{"plain text, no font".getBytes(), font(0x00010000)}) {
            Files.write(file.toPath(), data);
            try (ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)) {
                JSONObject result = new JSONObject(MainActivity.iconsService().apply(pfd,
                        new JSONObject().put("sha256", "0".repeat(64)).toString()));
                assertFalse(result.getBoolean("ok"));
                assertEquals("input", result.getString("diagnostic_stage"));
                assertEquals(data.length == 64 ? "input_changed" : "operation_failed",
                        SupportLog.code(result.getString("message")));
            }
        }
    }
}
