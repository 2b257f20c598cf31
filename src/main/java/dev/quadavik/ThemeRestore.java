/*
 * Prepares the resources needed to restore selected components to their originals while the rest
 * of the theme stays in place. The stored metadata is copied, fields that no longer apply are
 * removed, and it is marked as partial with the chosen components. Each original or current
 * resource name is checked against the selection. Launcher, System UI and wallpaper are merged
 * into files written under directory, and other selected names map directly to the stored
 * originals. Names whose original is already active are skipped.
 */
package dev.quadavik;

import android.system.Os;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

final class ThemeRestore {
    /**
     * Maps resource names, in sorted order, to either a stored original or a merged file created
     * under directory.
     */
    final Map<String, File> resources = new TreeMap<>();
    final JSONObject metadata;

    ThemeRestore(FullThemeStore store, File directory, File source, Set<String> components)
            throws Exception {
        JSONObject state = store.state();
        // Converting to a string and parsing it back gives an independent copy, so the removals
        // below leave the store's state unchanged.
        metadata = new JSONObject(state.getJSONObject("metadata").toString());
        for (String key : List.of(
                "home_wallpaper", "home_sha256", "lock_wallpaper", "lock_sha256",
                "lock_file", "lock_id", "native_resources")) metadata.remove(key);
        if (components.contains("icons")) {
            metadata.remove("adjustable_icons");
            metadata.remove("normalized_icons");
        }
        metadata.put("partial", true).put("components", new JSONArray(components))
                .put("restore_components", new JSONArray(components));

        Set<String> names = new TreeSet<>(FullThemeStore.keys(state.getJSONObject("original")));
        names.addAll(FullThemeStore.keys(state.getJSONObject("current")));
        for (String name : names) {
            // "custom" follows icons, "unlock/..." follows lock, and "theme/<path>" follows
            // group(path); for example, "theme/lockscreen" maps to lock. Any other name is never
            // selected.
            boolean selected = name.equals("custom") ? components.contains("icons")
                    : name.startsWith("unlock/") ? components.contains("lock")
                    : name.startsWith("theme/") && components.contains(
                            ThemeParts.group(name.substring(6)));
            // Wallpaper and launcher are merged separately below.
            if (selected && !name.equals("theme/wallpaper")
                    && !name.equals("theme/launcher")
                    && !store.originalActive(name)) resources.put(name, store.original(name));
        }
        if ((components.contains("icons") || components.contains("launcher"))
                && !store.originalActive("theme/launcher")) {
            // With both icons and launcher chosen, the whole original launcher is used. With only
            // one of them, ThemeParts.launcher merges it, using components as the set of groups to
            // restore.
            if (components.contains("icons") && components.contains("launcher")) {
                resources.put("theme/launcher", store.original("theme/launcher"));
            } else {
                File launcher = new File(directory, "restored-launcher");
                ThemeParts.launcher(store.original("theme/launcher"),
                        new File(source, "launcher"), launcher, components);
                resources.put("theme/launcher", launcher);
            }
        }
        if (components.contains("status")
                && !store.originalActive("theme/com.android.systemui")) {
            File systemUi = new File(directory, "restored-systemui");
            // required is false, so a theme without recognized status artwork still restores.
            ThemeParts.status(store.original("theme/com.android.systemui"),
                    new File(source, "com.android.systemui"), systemUi, false);
            Os.chmod(systemUi.getPath(), 0644);
            resources.put("theme/com.android.systemui", systemUi);
        }

        // The wallpaper merge happens only when home or lockpaper is chosen.
        if (!components.contains("home") && !components.contains("lockpaper")) return;
        File themeWallpaper = new File(source, "wallpaper");
        File originalWallpaper = store.original("theme/wallpaper");
        File merged = new File(directory, "restored-wallpaper");
        FullThemeBundle.copy(themeWallpaper, merged);
        if (!merged.exists() && !merged.mkdir()) throw new IOException("Cannot prepare wallpaper recovery");
        for (String component : List.of("home", "lockpaper")) {
            if (!components.contains(component)) continue;
            String prefix = component.equals("home")
                    ? "default_wallpaper." : "default_lock_wallpaper.";
            // requireNonNull throws when the directory cannot be listed. Files with the
            // component's prefix are removed before the original ones are copied in.
            for (File file : Objects.requireNonNull(merged.listFiles())) {
                if (file.getName().startsWith(prefix)) Files.delete(file.toPath());
            }
            // With no original wallpaper, the chosen wallpaper files are only removed.
            if (originalWallpaper != null) {
                for (File file : Objects.requireNonNull(originalWallpaper.listFiles())) {
                    if (file.getName().startsWith(prefix)) {
                        if (Files.isSymbolicLink(file.toPath()) || !file.isFile()
                                || file.length() > 64 * 1024 * 1024L) {
                            throw new IOException("Unsupported original wallpaper resource");
                        }
                        File target = new File(merged, file.getName());
                        // No replace option is needed, because files with this prefix were deleted
                        // just above.
                        Files.copy(file.toPath(), target.toPath());
                        Os.chmod(target.getPath(), 0644);
                        try (FileOutputStream output = new FileOutputStream(target, true)) {
                            output.getFD().sync();
                        }
                    }
                }
            }
        }
        Os.chmod(merged.getPath(), 0755);
        resources.put("theme/wallpaper", merged);
    }
}
