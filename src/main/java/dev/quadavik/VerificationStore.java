package dev.quadavik;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

/**
 * Remembers, per folder, kind ("fast", "theme", "font") and 64-hex software profile, whether a
 * native check passed. The record lives in verification.json, written atomically.
 */
final class VerificationStore {
    private static final int MAX = 64 * 1024;

    /** The icon checks' folder, beside the system-UID icon task's own store. */
    static File icons() {
        return new File(IconCompatibility.ICONS.getParentFile(), ".vfont-verification");
    }

    private static JSONObject read(File folder) throws Exception {
        File file = new File(folder, "verification.json");
        if (!file.exists()) return new JSONObject();
        if (Files.isSymbolicLink(file.toPath()) || !file.isFile())
            throw new IllegalStateException("Unexpected verification file");
        try (FileInputStream input = new FileInputStream(file)) {
            byte[] data = FullThemeStore.readBounded(input, MAX + 1);
            if (data.length > MAX) throw new IllegalStateException("Verification record is too large");
            return new JSONObject(new String(data, StandardCharsets.UTF_8));
        }
    }

    private static String key(String kind, String profile) {
        if (!kind.matches("[a-z]+") || !IconSystemTask.token(profile, 64))
            throw new IllegalArgumentException("Invalid verification profile");
        return kind + ":" + profile;
    }

    /** True when a result, passed or failed, is stored for this kind and profile. */
    static boolean recorded(File folder, String kind, String profile) throws Exception {
        return read(folder).has(key(kind, profile));
    }

    /** True only when the stored result for this kind and profile passed. */
    static boolean has(File folder, String kind, String profile) throws Exception {
        return read(folder).optBoolean(key(kind, profile));
    }

    static void save(File folder, String kind, String profile, boolean passed) throws Exception {
        String key = key(kind, profile);
        if (!folder.isDirectory() && !folder.mkdirs())
            throw new IllegalStateException("Could not prepare the verification folder");
        JSONObject record = read(folder).put(key, passed);
        IconSystemTask.writeJson(new File(folder, "verification.json"), record);
    }
}
