package dev.quadavik;

import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.system.Os;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONObject;

/**
 * The privileged service. Shizuku creates it in a shell-UID (2000) process with the app's own
 * classes; each call answers JSON with ok and message, and diagnostic_stage where a font job
 * stops. Its static main is the font job that NativeTransport runs as the system UID.
 */
public final class FontService extends IFontService.Stub {
    static final String SYSTEM_LINK = "/system/fonts/VivoFont.ttf";
    static final String ACTIVE = "/data/vfonts/VivoFont.ttf";
    private static final File ORIGINAL = new File("/data/vfonts/.vfont-original");
    static final int MAX_FONT = 64 * 1024 * 1024;
    private final Context context;

    public FontService(Context context) {
        this.context = context;
    }

    private static JSONObject answer(boolean ok, String message, String stage) {
        try {
            JSONObject json = new JSONObject().put("ok", ok).put("message", message);
            return stage == null ? json : json.put("diagnostic_stage", stage);
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /** The link's target, or an empty name when it cannot be read. */
    private static String link(String path) {
        try {
            return Os.readlink(path);
        } catch (Exception failure) {
            return "";
        }
    }

    /** The link's target as the support report shows it, or why it cannot be read. */
    private static String shown(String path) {
        try {
            return SupportDiagnostics.linkTarget(Os.readlink(path));
        } catch (Exception failure) {
            return SupportDiagnostics.error(failure);
        }
    }

    /** Where probe results for fonts are kept, per app UID, as SupportDiagnostics reads them. */
    private File verification() {
        return new File("/data/local/tmp/vfont-verification-" + context.getApplicationInfo().uid);
    }

    @Override
    public String status() {
        try {
            String active = shown(ACTIVE);
            return answer(true, "The VFont service is running as UID " + android.os.Process.myUid()
                    + ". Active font: " + active + ".", null)
                    .put("uid", android.os.Process.myUid())
                    .put("vivo_font_link", shown(SYSTEM_LINK))
                    .put("active_font_target", active).toString();
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    @Override
    public String probe() {
        try {
            JSONObject check = IconJobs.check(context);
            boolean passed = check.optBoolean("tested");
            VerificationStore.save(verification(), "font", check.getString("transport_profile"), passed);
            return answer(passed, passed ? "Native access works on this software."
                    : "The native access test did not pass on this software.", "verify")
                    .put("command_verified", passed).toString();
        } catch (NativeTransport.Unavailable unavailable) {
            return failure(unavailable, "verify").toString();
        } catch (Exception failure) {
            return answer(false, "The native access test failed: " + failure.getClass().getSimpleName(), "verify").toString();
        }
    }

    private static JSONObject failure(NativeTransport.Unavailable unavailable, String stage) {
        try {
            return answer(false, "Native access is unavailable: " + unavailable.getMessage()
                    + " (" + unavailable.code + ").", stage).put("code", unavailable.code)
                    .put("command_verified", false);
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    @Override
    public String diagnostics() {
        try {
            return SupportDiagnostics.collect(context).toString();
        } catch (Exception failure) {
            return answer(false, "Diagnostics failed: " + failure.getClass().getSimpleName(), null).toString();
        }
    }

    @Override
    public String exportSystemComponents(ParcelFileDescriptor pfd) {
        try (FileOutputStream output = new ParcelFileDescriptor.AutoCloseOutputStream(pfd)) {
            return SupportDiagnostics.bundle(context, output).toString();
        } catch (Exception failure) {
            return answer(false, "The system files could not be exported: " + failure.getClass().getSimpleName(), null).toString();
        }
    }

    @Override
    public String icons(String transaction, String sha256) {
        // The same tokens that IconSystemTask.main checks before it reads the job.
        if (!IconSystemTask.token(transaction, 32) || !IconSystemTask.token(sha256, 64))
            return answer(false, "Invalid icon transaction", "input").toString();
        try {
            NativeTransport.run(IconSystemTask.class, transaction, sha256);
            File result = new File(IconSystemTask.job(transaction), "result.json");
            try (FileInputStream input = new FileInputStream(result)) {
                return new String(FullThemeStore.readBounded(input, 1024 * 1024), StandardCharsets.UTF_8);
            }
        } catch (NativeTransport.Unavailable unavailable) {
            try {
                return failure(unavailable, "dispatch").put("tx", transaction).toString();
            } catch (Exception impossible) {
                throw new IllegalStateException(impossible);
            }
        } catch (Exception failure) {
            return answer(false, "The icon job did not finish: " + failure.getClass().getSimpleName(), "dispatch").toString();
        }
    }

    /**
     * options carries the SHA-256 of the font that was previewed and the face the preview shows.
     * The font is checked against it, a collection is cut down to that face, the probe must be
     * recorded for this software, the layout must be the native one, and the system job then
     * points the active font at the staged copy before the font refresh.
     */
    @Override
    public String apply(ParcelFileDescriptor pfd, String options) {
        String stage = "input";
        try (FileInputStream input = new ParcelFileDescriptor.AutoCloseInputStream(pfd)) {
            byte[] font = FullThemeStore.readBounded(input, MAX_FONT + 1);
            String sha = IconSystemTask.hash(font);
            if (font.length > MAX_FONT || !MainActivity.isFont(font))
                return answer(false, "This file is not a supported font.", stage).toString();
            JSONObject request = new JSONObject(options);
            if (!sha.equals(request.optString("sha256")))
                return answer(false, "The font changed after preview. Preview it again.", stage).toString();
            int chosen = request.optInt("face");
            font = face(font, chosen);
            if (font == null)
                return answer(false, "This collection has no face " + (chosen + 1) + ".", stage).toString();
            sha = IconSystemTask.hash(font);
            stage = "dispatch";
            String profile = IconJobs.check(context).getString("transport_profile");
            if (!VerificationStore.has(verification(), "font", profile))
                return answer(false, "Run Test native access on this software before applying a font.", stage).toString();
            stage = "layout";
            String layout = layout();
            if (layout != null) return answer(false, layout, stage).toString();
            stage = "staging";
            File staged = new File(verification(), "staged.ttf");
            Files.write(staged.toPath(), font);
            staged.setReadable(true, false);
            stage = "dispatch";
            return job("apply", staged.getPath(), sha);
        } catch (NativeTransport.Unavailable unavailable) {
            return failure(unavailable, stage).toString();
        } catch (Exception failure) {
            return answer(false, "The font could not be applied: " + failure.getClass().getSimpleName(), stage).toString();
        }
    }

    /**
     * A collection's (ttcf) face as a standalone font: its offset table and its tables, with the
     * table offsets rewritten for the new file; other fonts as they are. Null when the collection
     * has no such face.
     */
    static byte[] face(byte[] font, int index) {
        ByteBuffer file = ByteBuffer.wrap(font);
        if (file.getInt(0) != 0x74746366) return font;
        if (index < 0 || index >= file.getInt(8)) return null;
        int start = file.getInt(12 + 4 * index), tables = file.getShort(start + 4) & 0xFFFF;
        int size = 12 + 16 * tables;
        for (int table = 0; table < tables; table++) size += file.getInt(start + 24 + 16 * table) + 3 & ~3;
        ByteBuffer face = ByteBuffer.allocate(size).put(font, start, 12 + 16 * tables);
        int offset = 12 + 16 * tables;
        for (int table = 0; table < tables; table++) {
            int record = start + 12 + 16 * table, length = file.getInt(record + 12);
            face.putInt(20 + 16 * table, offset);
            System.arraycopy(font, file.getInt(record + 8), face.array(), offset, length);
            offset += length + 3 & ~3;
        }
        return face.array();
    }

    /** Returns the phone to the font that was active before the first Apply. */
    @Override
    public String restore() {
        String stage = "layout";
        try {
            String layout = layout();
            if (layout != null) return answer(false, layout, stage).toString();
            stage = "dispatch";
            return job("restore");
        } catch (NativeTransport.Unavailable unavailable) {
            return failure(unavailable, stage).toString();
        } catch (Exception failure) {
            return answer(false, "The system font could not be restored: " + failure.getClass().getSimpleName(), stage).toString();
        }
    }

    /** A message when the font files are not the native layout, else null. */
    private static String layout() {
        if (!ACTIVE.equals(link(SYSTEM_LINK)))
            return "This phone's native font layout is not supported.";
        String target = String.valueOf(link(ACTIVE));
        if (!target.startsWith("/system/fonts/") && !target.startsWith("/data/vfonts/"))
            return "The active font is outside the supported system files.";
        return null;
    }

    private static String job(String... args) throws Exception {
        int exit = NativeTransport.run(FontService.class, args);
        if (exit != 0) return answer(false, "The system font job failed with code " + exit + ".", "verify").toString();
        try {
            Platform.refreshFonts();
        } catch (Exception failure) {
            return answer(false, "The font is in place, but the font refresh failed. Restart the phone to see it.", "refresh").toString();
        }
        return answer(true, args[0].equals("apply") ? "Font applied." : "System default font restored.", "complete").toString();
    }

    /** Ends this process, as Shizuku's user-service destroy transaction asks. */
    @Override
    public void destroy() {
        System.exit(0);
    }

    /**
     * The font job, run as the system UID: "apply STAGED SHA" copies the checked font into
     * /data/vfonts and points the active link at it, saving the first target; "restore" points
     * it back at the saved target.
     */
    public static void main(String[] args) {
        try {
            if (android.os.Process.myUid() != android.os.Process.SYSTEM_UID) System.exit(2);
            File folder = new File(ACTIVE).getParentFile();
            String target;
            if (args.length == 3 && args[0].equals("apply")) {
                byte[] font = Files.readAllBytes(new File(args[1]).toPath());
                if (font.length > MAX_FONT || !IconSystemTask.token(args[2], 64)
                        || !IconSystemTask.hash(font).equals(args[2])) System.exit(3);
                File copy = new File(folder, "vfont-" + args[2].substring(0, 16) + ".ttf");
                Files.write(copy.toPath(), font);
                copy.setReadable(true, false);
                if (!ORIGINAL.exists()) Files.write(ORIGINAL.toPath(), Os.readlink(ACTIVE).getBytes(StandardCharsets.UTF_8));
                target = copy.getPath();
            } else if (args.length == 1 && args[0].equals("restore") && ORIGINAL.isFile()) {
                target = new String(Files.readAllBytes(ORIGINAL.toPath()), StandardCharsets.UTF_8);
            } else {
                System.exit(4);
                return;
            }
            File next = new File(folder, ".vfont-link");
            next.delete();
            Os.symlink(target, next.getPath());
            Files.move(next.toPath(), new File(ACTIVE).toPath(), StandardCopyOption.ATOMIC_MOVE);
            File[] copies = folder.listFiles((dir, name) -> name.startsWith("vfont-") && !new File(dir, name).getPath().equals(target));
            if (copies != null) for (File old : copies) old.delete();
            if (args[0].equals("restore")) ORIGINAL.delete();
            System.exit(0);
        } catch (Exception failure) {
            System.exit(1);
        }
    }
}
