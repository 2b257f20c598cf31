package dev.quadavik;

import static org.junit.Assert.assertArrayEquals;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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

    /**
     * A collection of two faces with two tables each: face N's 5-byte table at 108 + 8N and its
     * 3-byte table at 124 + 4N, every data byte its own position.
     */
    private static byte[] collection() {
        ByteBuffer file = ByteBuffer.allocate(132).putInt(0x74746366).putInt(0x00010000).putInt(2)
                .putInt(20).putInt(64);
        for (int face = 0; face < 2; face++)
            file.putInt(0x00010000).putShort((short) 2).putShort((short) 32).putShort((short) 1).putShort((short) 0)
                    .putInt(0x63767420).putInt(0).putInt(108 + 8 * face).putInt(5)
                    .putInt(0x676C7966).putInt(0).putInt(124 + 4 * face).putInt(3);
        while (file.hasRemaining()) file.put((byte) file.position());
        return file.array();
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
    public void recoveryOpensFontsWhereConnectLeadsToRestore() throws Exception {
        Phone phone = Phone.launch(2000);
        MainActivity.owner().openTool("recovery");
        phone.settle();
        phone.tap("Font · restore system default font");
        assertNotNull(phone.find("Choose font"));
        phone.tap("Connect Shizuku");
        assertTrue(phone.top() instanceof ToolboxActivity);
        assertNotNull(phone.find("page:connection"));
        phone.tap("Connect Shizuku");
        MainActivity.owner().openTool("fonts");
        phone.settle();
        assertNotNull(phone.find("Restore system font"));
    }

    @Test
    public void applySendsTheChosenFaceWhichIsStagedAlone() throws Exception {
        byte[] collection = collection();
        Phone phone = fonts(2000, collection);
        phone.tap("face:1");
        List<String> sent = new ArrayList<>();
        Phone.intercept((method, args) -> {
            if (method.equals("apply")) sent.add((String) args[1]);
        });
        phone.tap("Apply font");
        phone.until(() -> !MainActivity.operationActive());
        assertEquals(1, new JSONObject(sent.get(0)).getInt("face"));
        assertEquals("Native access is unavailable: Native access needs the Shizuku service (UID 2000) (not_shell).", status(phone));
        // Face 2 alone: its offset table, then its tables at the rewritten, 4-byte aligned offsets.
        byte[] staged = FontService.face(collection, 1);
        ByteBuffer font = ByteBuffer.wrap(staged);
        assertEquals(56, staged.length);
        assertArrayEquals(Arrays.copyOfRange(collection, 64, 76), Arrays.copyOf(staged, 12));
        int[][] tables = {{44, 116, 5}, {52, 128, 3}};
        for (int table = 0; table < 2; table++) {
            assertEquals(tables[table][0], font.getInt(20 + 16 * table));
            assertArrayEquals(Arrays.copyOfRange(collection, tables[table][1], tables[table][1] + tables[table][2]),
                    Arrays.copyOfRange(staged, tables[table][0], tables[table][0] + tables[table][2]));
        }
        byte[] single = font(0x00010000);
        assertTrue(FontService.face(single, 0) == single);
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
        Files.write(file.toPath(), collection());
        try (ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)) {
            JSONObject result = new JSONObject(MainActivity.iconsService().apply(pfd, new JSONObject()
                    .put("sha256", IconSystemTask.hash(collection())).put("face", 2).toString()));
            assertEquals("This collection has no face 3.", result.getString("message"));
            assertEquals("input", result.getString("diagnostic_stage"));
        }
    }
}
