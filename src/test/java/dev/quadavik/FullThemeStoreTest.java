package dev.quadavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The full-theme journal on a temporary theme root, icon folder and unlock folder. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneFilesShadow.class)
public class FullThemeStoreTest {
    final File top;
    final File root, custom, unlock;

    public FullThemeStoreTest() throws Exception {
        top = Files.createTempDirectory("full-theme").toFile().getCanonicalFile();
        root = new File(top, "theme");
        custom = new File(top, "icon_custom/0");
        unlock = new File(top, "unlock");
        for (File folder : new File[]{root, custom.getParentFile(), unlock}) assertTrue(folder.mkdirs());
    }

    static File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    static void refused(String message, org.junit.function.ThrowingRunnable step) {
        assertEquals(message, assertThrows(java.io.IOException.class, step).getMessage());
    }

    FullThemeStore store(IconThemeStore.Step step) throws Exception {
        return new FullThemeStore(root, custom, unlock, step);
    }

    @Test
    public void installIsResumedThenActivatedAndRestored() throws Exception {
        write(new File(root, "launcher/bg.png"), "stock");
        Map<String, File> resources = new HashMap<>();
        try (FullThemeStore store = store(point -> {
            // The phone stops just after the stock launcher was set aside.
            if (point.equals("move:launcher:launcher")) throw new IllegalStateException("power lost");
        })) {
            File work = store.begin(new JSONObject().put("setup", "before"));
            resources.put("theme/launcher", write(new File(work, "launcher/bg.png"), "sea").getParentFile());
            resources.put("custom", write(new File(work, "custom/com.example.mail.png"), "icon").getParentFile());
            resources.put("unlock/style", null);
            assertThrows(IllegalStateException.class,
                    () -> store.install(resources, new JSONObject().put("title", "Sea Glass")));
            assertEquals("installing", store.state().getString("phase"));
            assertFalse(new File(root, "launcher").exists());
        }
        try (FullThemeStore store = store(null)) {
            store.recoverFiles();
            JSONObject state = store.state();
            assertEquals("activating", state.getString("phase"));
            assertTrue(state.getBoolean("theme_icons"));
            assertEquals("Sea Glass", state.getJSONObject("metadata").getString("title"));
            assertEquals("sea", read(new File(root, "launcher/bg.png")));
            assertEquals("icon", read(new File(custom, "com.example.mail.png")));
            assertEquals("stock", read(new File(root, "1999901991/base/theme/launcher/bg.png")));
            store.activated(new JSONObject().put("setup", "themed"));
            assertEquals("active", store.state().getString("phase"));
            store.verifyActive();
            // A file the app did not put there is refused, and the originals stay saved.
            File stray = write(new File(root, "launcher/stray.png"), "other");
            refused("Theme files changed outside VFont; originals were kept", store::verifyActive);
            refused("Theme files changed outside VFont; saved originals were kept", store::restoreFiles);
            assertTrue(stray.delete());
            store.restoreFiles();
            assertEquals("restoring-config", store.state().getString("phase"));
            assertEquals("before", store.state().getJSONObject("config").getString("setup"));
            assertEquals("stock", read(new File(root, "launcher/bg.png")));
            assertFalse(custom.exists());
            store.restored();
            assertNull(store.state());
            assertFalse(new File(root, "1999901991/base").exists());
        }
    }

    @Test
    public void journalRefusesStepsOutOfOrder() throws Exception {
        write(new File(unlock, "style/lock.xml"), "stock");
        try (FullThemeStore store = store(null)) {
            refused("Theme staging was not prepared", () -> store.install(Map.of(), new JSONObject()));
            refused("No full theme is waiting for activation", () -> store.activated(new JSONObject()));
            File work = store.begin(new JSONObject());
            File outside = write(new File(top, "loose/lock.xml"), "loose").getParentFile();
            refused("Theme resources must be staged before installing",
                    () -> store.install(Map.of("unlock/style", outside), new JSONObject()));
            refused("Invalid theme resource", () -> store.install(Map.of("theme/../unlock", work), new JSONObject()));
            // The first Apply that stops while staging leaves no journal and nothing changed.
            assertTrue(store.cancelPreparation());
            assertNull(store.state());
            assertFalse(work.exists());
            assertEquals("stock", read(new File(unlock, "style/lock.xml")));
        }
        // A store that other apps could have written to is refused, and its files are kept; the
        // icon-theme store beside it keeps the same rule.
        new IconThemeStore(root, custom, null).initialize();
        for (String store : new String[]{"1999901991", "1999901990"}) android.system.Os.chmod(new File(root, store).getPath(), 0777);
        refused("Unknown full-theme recovery directory permissions; existing files were kept", () -> store(null));
        refused("Unknown theme recovery directory permissions; existing files were kept", () -> new IconThemeStore(root, custom, null));
        assertTrue(new File(root, "1999901991/owner").isFile());
    }
}
