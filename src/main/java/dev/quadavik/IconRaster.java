/*
 * Uses reflection to ask a system icon redraw manager, or a launcher-side renderer, whether icons
 * are clipped with a rounded mask that keeps transparent areas. It also holds the pixel checks
 * this relies on: corner marking, transparency scoring, rounded-mask detection and tile filling.
 * nativeTileBacking and nativeCornerAdjustment gate on the same two state flags and obtain the
 * manager through a context wrapper. Each then tests the first icon template's mask with
 * roundedMask. nativeCornerAdjustment also renders a hollow test tile and records diagnostics into
 * the caller's JSON object. Both catch every Exception and LinkageError and return false.
 */
package dev.quadavik;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONObject;

final class IconRaster {
    /**
     * Reads a field declared on the owner's exact runtime class, bypassing access checks; an
     * inherited field raises NoSuchFieldException, which callers turn into false.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Returns true only when both state flags equal 1, the manager reports desktop type 1, style
     * mode 1, no style theme and no open theme, and the first template's mask is rounded. optInt
     * yields 0 for a missing key, so absent flags give false.
     */
    static boolean nativeTileBacking(Context context, JSONObject state) {
        try {
            if (state.optInt("current_desktop_type") != 1
                    || state.optInt("theme_icons_style_explore") != 1) return false;
            // The wrapper returns itself as its application context, so getInstance receives this
            // wrapper rather than the real application context.
            ContextWrapper wrapper = new ContextWrapper(context) {
                public Context getApplicationContext() { return this; }
            };
            Class<?> clazz = Class.forName("com.vivo.content.IconRedrawManger");
            Object manager = clazz.getMethod("getInstance", Context.class).invoke(null, wrapper);
            // Comparing with boxed constants via equals makes a null or differently typed field
            // count as a mismatch instead of throwing.
            if (manager == null || !Integer.valueOf(1).equals(field(manager, "mDesktopType"))
                    || !Integer.valueOf(1).equals(field(manager, "mStyleMode"))
                    || !Boolean.FALSE.equals(field(manager, "mVivoStyleTheme"))) return false;
            Method open = clazz.getDeclaredMethod("isOpenTheme");
            open.setAccessible(true);
            if (!Boolean.FALSE.equals(open.invoke(manager))) return false;
            // Only the first template is checked; an empty array throws and ends in false.
            return roundedMask((Bitmap) field(((Object[]) field(manager, "mIconTemplates"))[0],
                    "mMaskBitmap"));
        } catch (Exception | LinkageError ignored) {
            return false;
        }
    }

    /**
     * Does the same gating as nativeTileBacking, then writes the manager's fields, the open-theme
     * result, any fallback renderer, the mask check and pixel counts into out. It returns whether
     * a rendered test tile keeps its transparent hole.
     */
    static boolean nativeCornerAdjustment(Context context, JSONObject state, JSONObject out) {
        try {
            if (state.optInt("current_desktop_type") != 1
                    || state.optInt("theme_icons_style_explore") != 1) return false;
            ContextWrapper wrapper = new ContextWrapper(context) {
                public Context getApplicationContext() { return this; }
            };
            Class<?> clazz = Class.forName("com.vivo.content.IconRedrawManger");
            Object manager = clazz.getMethod("getInstance", Context.class).invoke(null, wrapper);
            Method open = clazz.getDeclaredMethod("isOpenTheme");
            open.setAccessible(true);
            // String.valueOf records a null field as "null", so the key is still written.
            for (String key : new String[]{"mDesktopType", "mStyleMode", "mVivoStyleTheme", "mStandardShape"}) {
                out.put(key, String.valueOf(field(manager, key)));
            }
            out.put("open_theme", open.invoke(manager));
            // Unlike nativeTileBacking, mVivoStyleTheme need not be false here; it only selects
            // the rendering call below.
            if (!Integer.valueOf(1).equals(field(manager, "mDesktopType"))
                    || !Integer.valueOf(1).equals(field(manager, "mStyleMode"))
                    || !Boolean.FALSE.equals(open.invoke(manager))) return false;
            Bitmap mask = (Bitmap) field(((Object[]) field(manager, "mIconTemplates"))[0], "mMaskBitmap");
            boolean nativeMask = roundedMask(mask);
            boolean fallback = false;
            if (!nativeMask) {
                // Fall back to the launcher's own icon renderer.
                fallback = true;
                // Loads the launcher package's code so its renderer class can be built with the
                // active theme path plus a slash, the system manager's radius, and the fixed
                // arguments 1 and false.
                Context launcher = wrapper.createPackageContext("com.bbk.launcher2",
                        Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
                int radius = (Integer) field(manager, "mVariableIconRadius");
                Class<?> managerClazz = Class.forName("com.example.iconredrawmanager.IconRedrawManager", true,
                        launcher.getClassLoader());
                manager = managerClazz.getConstructor(Context.class, String.class, int.class, int.class,
                        boolean.class).newInstance(launcher, IconThemeTask.active() + "/", radius, 1, false);
                out.put("renderer", "launcher").put("mVivoStyleTheme", String.valueOf(field(manager, "mVivoStyleTheme")))
                        .put("mStandardShape", String.valueOf(field(manager, "mStandardShape")));
                // From here clazz and manager refer to the launcher renderer, so every later
                // reflective lookup targets it.
                clazz = managerClazz;
                open = clazz.getDeclaredMethod("isOpenTheme");
                open.setAccessible(true);
                if (!Boolean.FALSE.equals(open.invoke(manager))) return false;
                mask = null;
                // Each Bitmap field of the first template is tried in declaration order; the first
                // that passes roundedMask becomes the mask, and mask stays null if none does.
                for (Field nativeField : ((Object[]) field(manager, "mIconTemplates"))[0].getClass()
                        .getDeclaredFields()) {
                    if (nativeField.getType() != Bitmap.class) continue;
                    nativeField.setAccessible(true);
                    Bitmap value = (Bitmap) nativeField.get(((Object[]) field(manager, "mIconTemplates"))[0]);
                    if (roundedMask(value)) { mask = value; break; }
                }
            }
            out.put("rounded_mask", roundedMask(mask));
            // A null mask fails here too, so nothing is rendered without a rounded mask.
            if (!roundedMask(mask)) return false;
            // The 256x256 test icon is an opaque square from 48 to 208 with a cleared 64x64 hole
            // from 96 to 160, plus 2x2 black marks in each corner. The hole covers the centre
            // pixel, which preservesTransparency requires to stay clear.
            Bitmap source = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
            Bitmap result = null;
            boolean transparent = false;
            try {
                Canvas canvas = new Canvas(source);
                Paint paint = new Paint();
                paint.setColor(0xFF00C8C8);
                canvas.drawRect(48, 48, 208, 208, paint);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                canvas.drawRect(96, 96, 160, 160, paint);
                registerCorners(source, 2);
                Drawable icon = new BitmapDrawable(wrapper.getResources(), source);
                // The style-theme creator takes different parameter types in the launcher renderer
                // and the system manager, so each has its own signature; without a style theme
                // createThirdThemeIcon is used.
                if (Boolean.TRUE.equals(field(manager, "mVivoStyleTheme"))) {
                    if (fallback) {
                        Method create = clazz.getDeclaredMethod("createVivoStyleThemeIcon", Drawable.class,
                                String.class, String.class, boolean.class, boolean.class, boolean.class);
                        create.setAccessible(true);
                        result = (Bitmap) create.invoke(manager, icon, "dev.quadavik.rastercheck", "",
                                true, false, true);
                    } else {
                        Method create = clazz.getDeclaredMethod("createVivoStyleThemeIcon", Drawable.class,
                                String.class, String.class, boolean.class, int.class, boolean.class);
                        create.setAccessible(true);
                        result = (Bitmap) create.invoke(manager, icon, "dev.quadavik.rastercheck", "",
                                true, 0x11, true);
                    }
                } else {
                    Method create = clazz.getDeclaredMethod("createThirdThemeIcon",
                            Drawable.class, boolean.class);
                    create.setAccessible(true);
                    result = (Bitmap) create.invoke(manager, icon, true);
                }
                // A null result gives false here, so a renderer returning null reports no
                // transparency.
                transparent = preservesTransparency(result);
                out.put("transparent_output", transparent);
                if (result != null) {
                    // Counts fully clear pixels, pure-black pixels of any alpha and the strongest
                    // black alpha, recorded with the total pixel count and the centre colour in
                    // hex.
                    int clear = 0, black = 0, blackAlpha = 0;
                    for (int y = 0; y < result.getHeight(); y++) {
                        for (int x = 0; x < result.getWidth(); x++) {
                            int color = result.getPixel(x, y);
                            int alpha = color >>> 24;
                            if (alpha == 0) clear++;
                            else if ((color & 0x00FFFFFF) == 0) {
                                black++;
                                blackAlpha = Math.max(blackAlpha, alpha);
                            }
                        }
                    }
                    out.put("clear", clear).put("black", black).put("black_max_alpha", blackAlpha)
                            .put("pixels", result.getWidth() * result.getHeight())
                            .put("center", Integer.toHexString(result.getPixel(
                                    result.getWidth() / 2, result.getHeight() / 2)));
                }
            } finally {
                // The result is recycled only when it is a separate bitmap, so a renderer
                // returning the source itself is not recycled twice.
                if (result != null && result != source) result.recycle();
                source.recycle();
            }
            return transparent;
        } catch (Exception | LinkageError exception) {
            // Unwraps nested reflective wrappers so the recorded error names the underlying
            // exception.
            Throwable cause = exception;
            while (cause instanceof InvocationTargetException
                    && cause.getCause() != null) cause = cause.getCause();
            // Failures while writing diagnostics are ignored so the method still returns false.
            try {
                out.put("error", cause.getClass().getSimpleName()).put("reason", String.valueOf(cause.getMessage()))
                        .put("theme_path", IconThemeTask.active());
            } catch (Exception ignored) {
            }
            return false;
        }
    }

    // Marks each corner with an opaque black square.
    static void registerCorners(Bitmap bitmap) {
        registerCorners(bitmap, 4);
    }

    /**
     * Only sizes 2 and 4 are accepted. For a 256-wide bitmap and size 2, marks start at x 0 and
     * 254 and cover columns 0–1 and 254–255. The bitmap must be mutable and at least size pixels
     * per side, or setPixel throws.
     */
    static void registerCorners(Bitmap bitmap, int size) {
        if (size != 2 && size != 4) {
            throw new IllegalArgumentException("Invalid calibrated corner size");
        }
        for (int x : new int[]{0, bitmap.getWidth() - size}) {
            for (int y : new int[]{0, bitmap.getHeight() - size}) {
                for (int dx = 0; dx < size; dx++) {
                    for (int dy = 0; dy < size; dy++) {
                        bitmap.setPixel(x + dx, y + dy, Color.BLACK);
                    }
                }
            }
        }
    }

    /**
     * Accepts bitmaps 32 to 1024 pixels per side whose centre is fully clear and that hold no
     * black pixel above alpha 8. Over 40% of pixels must be clear, and over 5% must be visible and
     * not pure white. For the 256x256 test tile that means more than 26214 clear and more than
     * 3276 coloured pixels.
     */
    static boolean preservesTransparency(Bitmap bitmap) {
        if (bitmap == null || bitmap.getWidth() < 32 || bitmap.getHeight() < 32
                || bitmap.getWidth() > 1024 || bitmap.getHeight() > 1024) {
            return false;
        }
        if ((bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) >>> 24) != 0) {
            return false;
        }
        int clear = 0, coloured = 0;
        int pixels = bitmap.getWidth() * bitmap.getHeight();
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int color = bitmap.getPixel(x, y);
                int alpha = color >>> 24;
                if (alpha == 0) {
                    clear++;
                } else {
                    int color24 = color & 0x00FFFFFF;
                    // A visible black pixel, such as a surviving corner mark, fails the check at
                    // once.
                    if (color24 == 0 && alpha > 8) return false;
                    if (color24 != 0x00FFFFFF) coloured++;
                }
            }
        }
        return clear > pixels * 0.40 && coloured > pixels * 0.05;
    }

    /**
     * Finds the bounding box of pixels with alpha of at least 248 and requires it to span at least
     * 32 pixels each way. The pixel one step diagonally inside each box corner must then be fully
     * clear, which a square mask would fill. Masks over 1024 per side are rejected.
     */
    static boolean roundedMask(Bitmap mask) {
        if (mask == null || mask.getWidth() > 1024 || mask.getHeight() > 1024) return false;
        // With left and top starting past the edge and right and bottom at -1, a mask with no
        // opaque pixel gives a negative span and fails the size check.
        int left = mask.getWidth(), right = -1, top = mask.getHeight(), bottom = -1;
        for (int y = 0; y < mask.getHeight(); y++) {
            for (int x = 0; x < mask.getWidth(); x++) {
                if ((mask.getPixel(x, y) >>> 24) >= 248) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        if (right - left < 32 || bottom - top < 32) return false;
        // For a box from 10 to 200 on both axes, the probed points are (11,11), (11,199), (199,11)
        // and (199,199).
        for (int x : new int[]{left + 1, right - 1}) {
            for (int y : new int[]{top + 1, bottom - 1}) {
                if ((mask.getPixel(x, y) >>> 24) != 0) return false;
            }
        }
        return true;
    }

    static Bitmap filledTile(Bitmap source) {
        return filledTile(source, 0.55f);
    }

    /**
     * Crops source to the box of pixels with alpha of at least 248 and fills each row's margins
     * with that row's outermost opaque pixels, giving a fully opaque tile. Returns null for
     * sources outside 16–512 per side or for a box under half the source or over a tenth out of
     * square. Also returns null when a row's opaque run is narrower than minimumWidth of the box
     * or has a gap, or when nothing would change.
     */
    static Bitmap filledTile(Bitmap source, float minimumWidth) {
        int width = source.getWidth(), height = source.getHeight();
        if (width > 512 || height > 512 || width < 16 || height < 16) return null;
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        int left = width, right = -1, top = height, bottom = -1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if ((pixels[y * width + x] >>> 24) >= 248) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        int w = right - left + 1;
        int h = bottom - top + 1;
        // For a 192x192 source with a 180x170 box: both sides reach 96, and |180−170| = 10 is
        // within 180/10 = 18, so it passes. With no opaque pixel, w is negative and fails.
        if (w < width / 2 || h < height / 2 || Math.abs(w - h) > Math.max(w, h) / 10) return null;
        int[] filled = new int[w * h];
        // Cropping alone already counts as a change.
        boolean changed = left != 0 || top != 0 || w != width || h != height;
        for (int y = 0; y < h; y++) {
            int row = (top + y) * width;
            // Scans inwards from both box edges for this row's first and last opaque pixels; an
            // empty row ends with a zero-length run that fails the width check.
            int rowLeft = left;
            while (rowLeft <= right && (pixels[row + rowLeft] >>> 24) < 248) rowLeft++;
            int rowRight = right;
            while (rowRight >= rowLeft && (pixels[row + rowRight] >>> 24) < 248) rowRight--;
            // Rows are filled horizontally; require a wide, solid opaque run.
            if (rowRight - rowLeft + 1 < w * minimumWidth) return null;
            for (int x = rowLeft; x <= rowRight; x++) {
                if ((pixels[row + x] >>> 24) < 248) return null;
            }
            // Columns outside the run clamp to its nearest end, so with a run of 5 to 50 and left
            // 0, column 2 copies pixel 5. Alpha is forced to 0xFF, and changed is set if a pixel
            // came from elsewhere or was not already fully opaque.
            for (int x = 0; x < w; x++) {
                int sourceX = left + x;
                int fillX = Math.max(rowLeft, Math.min(rowRight, sourceX));
                changed |= fillX != sourceX || (pixels[row + fillX] >>> 24) != 0xFF;
                filled[y * w + x] = 0xFF000000 | pixels[row + fillX];
            }
        }
        // An already opaque, full-size tile yields no replacement.
        return changed ? Bitmap.createBitmap(filled, w, h, Bitmap.Config.ARGB_8888) : null;
    }
}
