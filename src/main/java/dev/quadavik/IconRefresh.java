/*
 * Checks whether a launcher activity and its package are enabled by every available source. It
 * refreshes the launcher entry by flipping an enabled setting through the hidden system package
 * manager and then restoring it. refresh runs check, which relies on supported, before changing
 * anything. Afterwards refresh confirms that both the flipped setting and the component setting
 * are back at their starting values.
 */
package dev.quadavik;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.lang.reflect.Method;

final class IconRefresh {
    /**
     * Only NameNotFoundException counts as missing; other exceptions propagate.
     */
    static boolean missingApp(PackageManager pm, ComponentName target) {
        try {
            pm.getApplicationInfo(target.getPackageName(), 0);
            return false;
        } catch (PackageManager.NameNotFoundException missing) {
            return true;
        }
    }

    static void refreshSidebar(Context context) {
        // The broadcast goes only to the sidebar package and, through
        // FLAG_RECEIVER_REGISTERED_ONLY, only to receivers registered at runtime.
        context.sendBroadcast(new Intent("intent.action.theme.changed").setPackage("com.vivo.upslide")
                .addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY));
    }

    /**
     * True only when the application is enabled and one of three cases holds: the component is at
     * default with its manifest flag enabled; or it is explicitly enabled and the package setting
     * is default; or both are explicitly enabled and the APK's own flag is enabled. Any lookup
     * failure gives false.
     */
    static boolean supported(PackageManager pm, ComponentName target) {
        try {
            ActivityInfo activity = pm.getActivityInfo(target, PackageManager.MATCH_DISABLED_COMPONENTS);
            int componentSetting = pm.getComponentEnabledSetting(target);
            if (!activity.applicationInfo.enabled) return false;
            if (componentSetting == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) return activity.enabled;
            if (componentSetting != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) return false;
            int applicationSetting = pm.getApplicationEnabledSetting(target.getPackageName());
            if (applicationSetting == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) return true;
            if (applicationSetting != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) return false;
            // Check the enabled flag parsed from the installed APK.
            PackageInfo disk = pm.getPackageArchiveInfo(activity.applicationInfo.sourceDir, 0);
            // A null result, for instance from an unreadable archive path, counts as unsupported.
            return disk != null && disk.applicationInfo != null && disk.applicationInfo.enabled;
        } catch (Exception unavailable) {
            return false;
        }
    }

    static void check(PackageManager pm, ComponentName target) {
        if (!supported(pm, target)) {
            throw new IllegalStateException("Cannot safely refresh this app's launcher entry: "
                    + target.getPackageName());
        }
    }

    // Toggles the enabled setting through the system package manager and then
    // restores it, so the launcher reloads the entry.
    static void refresh(PackageManager pm, ComponentName target) throws Exception {
        check(pm, target);
        Class<?> appGlobals = Class.forName("android.app.AppGlobals");
        Object manager = appGlobals.getMethod("getPackageManager").invoke(null);
        int originalComponent = pm.getComponentEnabledSetting(target);
        // An explicitly enabled component is refreshed through its package setting.
        boolean componentEnabled = originalComponent
                == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        // This picks setApplicationEnabledSetting with a String key or setComponentEnabledSetting
        // with a ComponentName key. The arguments after the new state are DONT_KILL_APP, user 0
        // and a calling package name.
        String state = componentEnabled ? "Application" : "Component";
        Class<?> keyType = componentEnabled ? String.class : ComponentName.class;
        Object key = componentEnabled ? target.getPackageName() : target;
        Method getter = manager.getClass().getMethod("get" + state + "EnabledSetting",
                keyType, int.class);
        Method setter = manager.getClass().getMethod("set" + state + "EnabledSetting",
                keyType, int.class, int.class, int.class, String.class);
        int originalSetting = (Integer) getter.invoke(manager, key, 0);
        // Only default and enabled are expected, so any other value aborts before anything
        // changes.
        if (originalSetting != PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                && originalSetting != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
            throw new IllegalStateException("App setting changed during icon apply");
        }
        try {
            // Default flips to enabled and enabled flips to default; supported has already shown
            // both mean enabled here, so the effective state stays enabled.
            setter.invoke(manager, key, originalSetting == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                            ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                            : PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                    PackageManager.DONT_KILL_APP, 0, "com.vivo.permissionmanager");
        } finally {
            // Always restore the original setting.
            setter.invoke(manager, key, originalSetting,
                    PackageManager.DONT_KILL_APP, 0, "com.vivo.permissionmanager");
        }
        // Rereads both settings so a restore that did not take effect raises an error.
        if ((Integer) getter.invoke(manager, key, 0) != originalSetting
                || pm.getComponentEnabledSetting(target) != originalComponent) {
            throw new IllegalStateException("Could not preserve app launcher settings");
        }
    }
}
