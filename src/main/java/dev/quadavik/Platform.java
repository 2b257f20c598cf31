package dev.quadavik;

import android.content.res.Configuration;

import java.lang.reflect.Field;

/**
 * The framework's font refresh: the system configuration's typefaceChanged field, updated through
 * the activity manager, makes running apps reload the active font.
 */
final class Platform {
    /** Throws when the font refresh that applying a font needs is unavailable. */
    static void checkFontRefresh() throws Exception {
        Configuration.class.getField("typefaceChanged");
        Class<?> manager = Class.forName("android.app.IActivityManager");
        manager.getMethod("getConfiguration");
        manager.getMethod("updatePersistentConfiguration", Configuration.class);
        Class.forName("android.app.ActivityManagerNative").getMethod("getDefault");
    }

    /** Marks the system configuration's typeface as changed, so running apps reload the font. */
    static void refreshFonts() throws Exception {
        checkFontRefresh();
        Object manager = Class.forName("android.app.ActivityManagerNative").getMethod("getDefault").invoke(null);
        Class<?> type = Class.forName("android.app.IActivityManager");
        Configuration configuration = (Configuration) type.getMethod("getConfiguration").invoke(manager);
        Field changed = Configuration.class.getField("typefaceChanged");
        if (changed.getType() == boolean.class) changed.setBoolean(configuration, true);
        else changed.setInt(configuration, changed.getInt(configuration) + 1);
        type.getMethod("updatePersistentConfiguration", Configuration.class).invoke(manager, configuration);
    }
}
