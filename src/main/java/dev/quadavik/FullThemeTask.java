/*
 * Drives a privileged full-theme workflow over three fixed system directories: run dispatches
 * check, apply, restore and recovery-check operations, and icons allows single-icon edits while a
 * full theme is active. Both entry points call platform first to probe the hidden framework and
 * vendor APIs they rely on. For any change they then open the file chosen by iconLock, take a
 * non-blocking exclusive lock on it and open a FullThemeStore. The store's saved state carries a
 * phase string (staging, staging-ready, activating, active, restoring-config) that decides which
 * recovery step is legal. Progress text goes to progress.json in the caller's private work
 * directory.
 */
package dev.quadavik;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/// Application and recovery boundary for the one detected full Vivo theme path.
final class FullThemeTask {
    /**
     * Theme storage root; the store's saved state lives in a fixed numbered subdirectory under it,
     * which pending checks.
     */
    private static final File ROOT = new File("/data/bbkcore/theme");
    /**
     * Live icon directory that the icon tooling is pointed back at after every edit; platform
     * checks its parent, not this directory itself.
     */
    private static final File CUSTOM = new File("/data/bbkcore/icon_custom/0");
    /**
     * Third storage directory handed to every FullThemeStore and checked by platform with the
     * other two.
     */
    private static final File UNLOCK = new File("/data/bbkcore/unlock");

    /**
     * Each call overwrites progress.json with a single message, and every exception is swallowed,
     * so a failed progress write never interrupts the operation it reports on.
     */
    private static void progress(File privateWork, String step) {
        try {
            IconSystemTask.writeJson(new File(privateWork, "progress.json"), new JSONObject().put("message", step));
        } catch (Exception ignored) {
        }
    }

    /**
     * A symbolic link at the state path counts as present even if its target is missing, because
     * links are not followed.
     */
    static boolean pending() {
        return Files.exists(new File(ROOT, "1999901991/state.json").toPath(), LinkOption.NOFOLLOW_LINKS);
    }

    /**
     * Only probes and changes nothing: every needed hidden method is looked up, and most are never
     * invoked. A missing one throws NoSuchMethodException or a similar reflective error out of
     * this method. The checks that matter to users are rewrapped as IOException with readable
     * messages, and the foreground user id must be 0.
     */
    private static void platform(Context context) throws Exception {
        Object activityManager = Class.forName("android.app.ActivityManagerNative")
                .getMethod("getDefault").invoke(null);
        Object user = activityManager.getClass().getMethod("getCurrentUser").invoke(activityManager);
        if (user.getClass().getField("id").getInt(user) != 0)
            throw new IOException("Switch to the main Android user before changing themes");
        // getMethod without invoke only proves the method exists; this pattern repeats for
        // setThemeId, updateConfiguration and the four package-service lookups below.
        activityManager.getClass().getMethod("forceStopPackage", String.class, int.class);
        Object configuration = activityManager.getClass().getMethod("getConfiguration").invoke(activityManager);
        if (configuration.getClass().getMethod("getThemeId").getReturnType() != int.class)
            throw new IOException("Native theme resource refresh is unavailable");
        if (configuration.getClass().getField("assetsSeq").getType() != int.class)
            throw new IOException("Native drawable refresh is unavailable");
        configuration.getClass().getMethod("setThemeId", int.class);
        activityManager.getClass().getMethod("updateConfiguration", configuration.getClass());
        // Only this vendor class lookup is rewrapped into a readable IOException; reflective
        // failures from the earlier probes propagate unchanged.
        try {
            configurationApi(Class.forName("vivo.content.res.VivoGlobalThemeManager"));
        } catch (ReflectiveOperationException | LinkageError failure) {
            throw new IOException("This phone does not provide the required Vivo theme configuration API", failure);
        }
        // A directory passes only if it is a real directory, not a link, already in canonical form
        // (no link or relative segment anywhere in the path), and both readable and writable by
        // this process.
        File[] directories = {ROOT, CUSTOM.getParentFile(), UNLOCK};
        for (File directory : directories) {
            if (Files.isSymbolicLink(directory.toPath()) || !directory.isDirectory()
                    || !directory.getCanonicalFile().equals(directory) || !directory.canRead() || !directory.canWrite())
                throw new IOException("Native theme storage is unavailable: " + directory.getName());
        }
        Object packageService = Class.forName("android.app.AppGlobals").getMethod("getPackageManager").invoke(null);
        packageService.getClass().getMethod("getComponentEnabledSetting", ComponentName.class, int.class);
        packageService.getClass().getMethod("setComponentEnabledSetting", ComponentName.class, int.class, int.class, int.class, String.class);
        packageService.getClass().getMethod("getApplicationEnabledSetting", String.class, int.class);
        packageService.getClass().getMethod("setApplicationEnabledSetting", String.class, int.class, int.class, int.class, String.class);
        // Throws NameNotFoundException when the permission manager package is not installed, which
        // stops the operation before any lock is taken.
        context.getPackageManager().getPackageInfo("com.vivo.permissionmanager", 0);
    }

    /**
     * Accepts only a public static updateThemeConfiguration(int) returning boolean, because
     * getMethod sees public methods only. Any other signature fails with NoSuchMethodException,
     * which platform turns into its unsupported-phone message.
     */
    static void configurationApi(Class<?> type) throws Exception {
        Method method = type.getMethod("updateThemeConfiguration", int.class);
        if (method.getReturnType() != boolean.class
                || !(Modifier.isStatic(method.getModifiers())))
            throw new NoSuchMethodException("Native theme configuration API is incompatible");
    }

    /**
     * Full rollback. Returns null when nothing is saved, or when the saved state disappears once
     * files are rolled back. Otherwise it returns the message from FullThemeState.restore. The
     * config restore runs only after the phase has reached restoring-config, and store.restored is
     * the last step.
     */
    private static String restore(Context context, FullThemeStore store) throws Exception {
        store.recoverIconEdit();
        JSONObject root = store.state();
        if (root == null) return null;
        if (root.getString("phase").equals("active")) {
            // With the theme still applied, the managed config is checked and native metadata
            // refreshed before files are touched.
            FullThemeState.verifyManaged(context, root.getJSONObject("config"), root.getJSONObject("managed_config"));
            store.nativeMetadata(FullThemeState.themeStoreUids(context));
            root = store.state();
            // restore_config is computed and saved while the theme is still live. A run that
            // resumes after an interruption at a later phase still finds it, through the has check
            // below.
            root.put("restore_config", FullThemeState.recoveryConfig(
                    context, root.getJSONObject("config"), root.getJSONObject("managed_config")));
            store.save(root);
        } else if (root.getString("phase").equals("activating")) {
            // An apply that stopped mid-activation is checked against its saved config and
            // metadata instead of the managed config.
            FullThemeState.verifyInterrupted(context, root.getJSONObject("config"), root.getJSONObject("metadata"));
        }
        store.restoreFiles();
        root = store.state();
        // If one restoreFiles pass leaves the phase at active, a second pass runs before the phase
        // is judged.
        if (root != null && root.getString("phase").equals("active")) {
            store.restoreFiles();
            root = store.state();
        }
        if (root == null) return null;
        // Any phase other than restoring-config here stops recovery with the backup left in place
        // rather than guessing at a config restore.
        if (!root.getString("phase").equals("restoring-config"))
            throw new IOException("Theme recovery needs review; saved originals were kept");
        String message = FullThemeState.restore(context,
                root.has("restore_config") ? root.getJSONObject("restore_config") : root.getJSONObject("config"));
        store.restored();
        return message;
    }

    /**
     * Restores only the selected components by installing a new staged theme built from the
     * backup. The theme stays active, and the rest of the backup is kept for a later full restore.
     * A selection that differs from an interrupted partial restore is refused.
     */
    private static JSONObject restoreParts(
            Context context, FullThemeStore store, Set<String> selected) throws Exception {
        store.recoverIconEdit();
        JSONObject root = store.state();
        if (root == null) throw new IOException("There is no saved setup to restore");
        // A theme that never got past staging is rolled back entirely before the file recovery
        // pass.
        if (List.of("staging", "staging-ready").contains(root.getString("phase")))
            store.restoreFiles();
        store.recoverFiles();
        root = store.state();
        if (root == null) throw new IOException("There is no saved setup to restore");
        Set<Integer> owners = FullThemeState.themeStoreUids(context);
        if (root.getString("phase").equals("active")) {
            FullThemeState.verifyManaged(context, root.getJSONObject("config"), root.getJSONObject("managed_config"));
            store.nativeMetadata(owners);
            String limitation = FullThemeState.staticWallpaperError(root.getJSONObject("config"), selected);
            if (limitation != null) throw new IOException(limitation);
            JSONObject current = FullThemeState.capture(context, false);
            // A fresh staging area is begun from the current live setup, so the later activated
            // call records that setup as the baseline.
            File staging = store.begin(current);
            ThemeRestore selection = new ThemeRestore(store, staging, ROOT, selected);
            selection.metadata.put("restore_before", current);
            // The recorded hash for each slot comes from the saved config when that slot is
            // selected, otherwise from the live setup. For example, selecting only "home" takes
            // home from the backup and lock from current. A wallpaper missing the static flag
            // counts as static, and one without sha256 records nothing.
            for (String slot : List.of("home", "lock")) {
                JSONObject restoreWallpaper = ((slot.equals("home") ? selected.contains("home") : selected.contains("lockpaper"))
                        ? root.getJSONObject("config") : current).getJSONObject("papers").getJSONObject(slot);
                if (restoreWallpaper.optBoolean("static", true) && restoreWallpaper.has("sha256"))
                    selection.metadata.put(slot + "_sha256", restoreWallpaper.getString("sha256"));
            }
            store.install(selection.resources, selection.metadata);
            root = store.state();
        }
        // If the phase was already activating on entry, the install branch was skipped, so this
        // check also catches an interrupted partial restore whose restore_components differ from
        // the requested set.
        JSONObject pending = root.getJSONObject("metadata");
        if (!root.getString("phase").equals("activating")
                || !selected.equals(ThemeParts.selection(pending.optJSONArray("restore_components"))))
            throw new IOException("Finish the pending theme recovery before restoring a different selection");
        String message = FullThemeState.restoreSelected(
                context, root.getJSONObject("config"), pending.getJSONObject("restore_before"), selected);
        // Metadata is refreshed and the new live state captured, which returns the phase to active
        // with the remaining backup still stored.
        store.nativeMetadata(owners);
        store.activated(FullThemeState.capture(context, false));
        return new JSONObject().put("ok", true).put("active", true).put("theme", pending)
                .put("message", "Selected components were restored. Unselected parts and the remaining backup were kept."
                        + (message != null ? " " + message : ""));
    }

    /**
     * Without a pending full theme the shared icon lock is used. With one, the lock inside the
     * saved base copy is preferred when it is a file, otherwise the live icon lock, and the chosen
     * file must be a regular file and not a link. pending is read twice, so the state can change
     * between the two calls.
     */
    private static File iconLock() throws Exception {
        File pendingLock = new File(ROOT, "1999901991"
                + "/base/custom/.vfont-v1/lock");
        File activeLock = new File(CUSTOM, ".vfont-v1/lock");
        File lock = pending() && pendingLock.isFile() ? pendingLock : activeLock;
        if (!pending()) return IconSystemTask.sharedLock();
        if (Files.isSymbolicLink(lock.toPath()) || !lock.isFile()) throw new IOException(
                "The saved native operation lock is unavailable; recovery data was kept");
        return lock;
    }

    /**
     * Replays a saved list of flattened component names. One malformed entry fails the whole call
     * before the list is removed, so it is retried on the next run. Components IconRefresh does
     * not support are skipped. The key is removed and saved only after the sidebar refresh
     * succeeds.
     */
    private static void finishIconRefresh(
            Context context, FullThemeStore store) throws Exception {
        JSONObject root = store.state();
        JSONArray paths = root.optJSONArray("icon_refresh");
        if (paths == null) return;
        PackageManager packageManager = context.getPackageManager();
        for (int index = 0; index < paths.length(); ++index) {
            ComponentName component = ComponentName.unflattenFromString(paths.getString(index));
            if (component == null || !IconSystemTask.name(component.getPackageName())
                    || !IconSystemTask.name(component.getClassName()))
                throw new IOException("Invalid saved icon refresh");
            if (!IconRefresh.supported(packageManager, component)) continue;
            IconRefresh.refresh(packageManager, component);
        }
        IconRefresh.refreshSidebar(context);
        root.remove("icon_refresh");
        store.save(root);
    }

    /**
     * Per-icon edits under an active full theme. Only the five listed actions are allowed. check
     * runs the icon tooling without claiming a transaction. The other actions stage the edit in a
     * copy from beginIconEdit and commit it together with a refresh list.
     */
    static void icons(Context context, JSONObject params, File privateWork, JSONObject result) throws Exception {
        platform(context);
        String action = params.getString("operation");
        // Every other operation gets a message telling the user to restore the full theme before
        // using the separate tools.
        if (!List.of("check", "apply", "reset", "trial", "confirm").contains(action))
            throw new IOException("Restore the full theme before using the separate Calendar or icon-theme tool");
        try (FileChannel channel = FileChannel.open(iconLock().toPath(), StandardOpenOption.WRITE);
             FileLock held = channel.tryLock();
             FullThemeStore store = new FullThemeStore(ROOT, CUSTOM, UNLOCK, null)) {
            // tryLock returns null when another process holds the lock; the call fails at once
            // instead of waiting.
            if (held == null) throw new IOException("An appearance operation is running; wait for it to finish");
            store.recoverIconEdit();
            JSONObject root = store.state();
            if (root == null || !root.getString("phase").equals("active"))
                throw new IOException("Finish restoring the interrupted full theme before editing individual icons");
            FullThemeState.verifyManaged(context, root.getJSONObject("config"),
                    root.getJSONObject("managed_config"));
            store.nativeMetadata(FullThemeState.themeStoreUids(context));
            store.verifyActive();
            // A refresh list left by an earlier interrupted commit is replayed before any new edit
            // starts.
            finishIconRefresh(context, store);
            if (action.equals("check")) {
                IconSystemTask.runIcons(context, params, privateWork, result, true, null);
                result.getJSONObject("compatibility").put("full_theme_icons",
                        root.optBoolean("theme_icons", true));
                return;
            }
            // The transaction id is claimed only for actions that write, after the check path has
            // already returned.
            store.claim(params.getString("tx"));
            List<ComponentName> changed = new ArrayList<>();
            try {
                IconSystemTask.roots(store.beginIconEdit());
                try {
                    IconSystemTask.runIcons(context, params, privateWork, result, true, changed);
                } finally {
                    // Always point the icon tooling back at the live icon directory.
                    IconSystemTask.roots(CUSTOM);
                }
                // The managed config is checked again after the tooling has run, so a change that
                // happened during the edit aborts it before commit.
                FullThemeState.verifyManaged(context, root.getJSONObject("config"),
                        root.getJSONObject("managed_config"));
                JSONArray refresh = new JSONArray();
                for (ComponentName component : changed) refresh.put(component.flattenToString());
                store.commitIconEdit(refresh);
                finishIconRefresh(context, store);
                result.getJSONObject("compatibility").put("full_theme_icons", root.optBoolean("theme_icons", true));
                // Example: a reset with changed 1 gives "Restored 1 app icon to the current
                // theme."; changed 0 gives the no-overrides message.
                if (root.optBoolean("theme_icons", true) && action.equals("reset") && result.optBoolean("ok"))
                    result.put("message", result.optInt("changed") == 0
                            ? "No icon overrides to restore for this theme."
                            : "Restored " + result.getInt("changed") + (result.getInt("changed") == 1
                            ? " app icon" : " app icons") + " to the current theme.");
            } catch (Exception failure) {
                // Resets the roots even when beginIconEdit itself threw before the inner finally
                // was reached. An abort failure is attached as suppressed so the original cause is
                // the one thrown.
                IconSystemTask.roots(CUSTOM);
                try {
                    store.abortIconEdit();
                } catch (Exception second) {
                    failure.addSuppressed(second);
                }
                throw failure;
            }
        }
    }

    /**
     * Entry point for the four full-theme operations. check reads status without taking the lock.
     * The other three run under the lock with a claimed transaction.
     */
    static JSONObject run(Context context, JSONObject params, File privateWork) throws Exception {
        platform(context);
        String action = params.getString("operation");
        // Only check, apply, restore and recovery-check pass this pattern.
        if (!action.matches("full-theme-(check|apply|restore|recovery-check)"))
            throw new IllegalArgumentException("Unknown full-theme operation");
        if (action.equals("full-theme-check")) {
            String iconSupport = ThemeIconControls.supportReason(ThemeIconControls.STOCK);
            // can_apply starts true and is narrowed to "phase is active" only when saved state
            // exists.
            JSONObject check = new JSONObject().put("ok", true).put("active", pending())
                    .put("can_apply", true).put("adjustable_icons_supported", iconSupport == null)
                    .put("message", "Full-theme recovery is available.");
            if (iconSupport != null) check.put("adjustable_icons_reason", iconSupport);
            JSONObject currentSetup = null;
            if (pending()) {
                try (FullThemeStore store = new FullThemeStore(ROOT, CUSTOM, UNLOCK, null)) {
                    store.recoverIconEdit();
                    JSONObject root = store.state();
                    check.put("phase", root.getString("phase"))
                            .put("can_apply", root.getString("phase").equals("active"))
                            .put("theme", root.optJSONObject("metadata"));
                    JSONObject partialTheme = root.optJSONObject("metadata");
                    // pending_restore is reported only for an interrupted partial restore, meaning
                    // metadata that lists restore_components while the phase is not active.
                    if (partialTheme != null && partialTheme.has("restore_components")
                            && !root.getString("phase").equals("active"))
                        check.put("pending_restore", partialTheme.getJSONArray("restore_components"));
                    try {
                        currentSetup = FullThemeState.capture(context, false);
                    } catch (Exception failure) {
                        // Only the exception's simple class name is reported; check still succeeds
                        // without wallpaper details.
                        check.put("observation_error", failure.getClass().getSimpleName());
                    }
                }
            } else {
                try {
                    currentSetup = FullThemeState.capture(context, false);
                } catch (Exception failure) {
                    check.put("observation_error", failure.getClass().getSimpleName());
                }
            }
            if (currentSetup != null) {
                String wallpaperSupport = FullThemeState.staticWallpaperError(currentSetup, null);
                check.put("wallpaper_can_backup", wallpaperSupport == null);
                if (wallpaperSupport != null) check.put("wallpaper_reason", wallpaperSupport);
                JSONObject papers = currentSetup.optJSONObject("papers");
                if (papers != null) {
                    // A missing static flag reads as false here, whereas the apply and restore
                    // paths default it to true.
                    check.put("home_wallpaper_static", papers.optJSONObject("home") != null
                            && papers.getJSONObject("home").optBoolean("static", false));
                    check.put("lock_wallpaper_static", papers.optJSONObject("lock") != null
                            && papers.getJSONObject("lock").optBoolean("static", false));
                }
            }
            return check;
        }
        try (FileChannel channel = FileChannel.open(iconLock().toPath(), StandardOpenOption.WRITE);
             FileLock held = channel.tryLock();
             FullThemeStore store = new FullThemeStore(ROOT, CUSTOM, UNLOCK, null)) {
            if (held == null) throw new IOException("An icon operation is running; wait for it to finish");
            store.claim(params.getString("tx"));
            if (action.equals("full-theme-restore")) {
                progress(privateWork, "Restoring your saved theme and appearance…");
                Set<String> selected = ThemeParts.selection(params.optJSONArray("components"));
                // A components array selects a partial restore; without one, the full rollback
                // runs and reports its duration.
                if (selected != null) return restoreParts(context, store, selected);
                long started = SystemClock.uptimeMillis();
                String limitation = restore(context, store);
                return new JSONObject().put("ok", true).put("active", false)
                        .put("duration_ms", SystemClock.uptimeMillis() - started)
                        .put("message", "Your previous theme, wallpapers, lock screen and app icons were restored."
                                + (limitation != null ? " " + limitation : ""));
            }
            if (action.equals("full-theme-recovery-check")) {
                // Refused while any saved state exists, so it never overwrites a real backup.
                if (store.state() != null)
                    throw new IOException("Restore the pending full theme before its recovery check");
                // Backs up the current setup, forces the phase straight to restoring-config and
                // runs only the config restore. This exercises the rollback of wallpapers and
                // settings without applying any theme.
                store.begin(FullThemeState.capture(context, true));
                JSONObject root = store.state();
                root.put("phase", "restoring-config");
                store.save(root);
                FullThemeState.restore(context, root.getJSONObject("config"));
                store.restored();
                return new JSONObject().put("ok", true).put("active", false)
                        .put("message", "PASS: original wallpaper bytes, crop, lock-screen layout and theme settings survived native recovery");
            }
            // Appearance ownership is mutually exclusive; this does not restore a saved theme.
            if (IconThemeTask.pending() || CalendarIcons.managed())
                throw new IOException("Restore the separate native icon or Calendar skin before applying a full theme");
            // An interrupted icon edit is recovered before the existing state is read.
            store.recoverIconEdit();
            JSONObject existing = store.state();
            Set<Integer> owners = FullThemeState.themeStoreUids(context);
            if (owners.isEmpty()) throw new IOException("No compatible Vivo Theme Store package was found on this phone");
            // Another theme may be applied only over an active one, whose managed config must
            // still match.
            if (existing != null) {
                if (!existing.getString("phase").equals("active"))
                    throw new IOException("Restore the interrupted full theme before applying another");
                FullThemeState.verifyManaged(context, existing.getJSONObject("config"),
                        existing.getJSONObject("managed_config"));
                store.nativeMetadata(owners);
            }
            if (!ThemeImports.validId(params.optString("import_id")))
                throw new IOException("Invalid selected theme identity");
            File itz = new File(privateWork, "theme.itz");
            String archiveSha = params.getString("archive_sha256");
            // The prepared archive must not be a link, must be at most 268435456 bytes and must
            // hash to the archive_sha256 given by the caller.
            if (Files.isSymbolicLink(itz.toPath())
                    || itz.length() > 268435456L || !archiveSha.equals(IconThemeStore.hash(itz)))
                throw new IOException("The prepared theme changed");
            if (ROOT.getUsableSpace() < 2147483648L)
                throw new IOException("Full-theme recovery needs 2 GiB of free storage");
            Set<String> selectedParts = ThemeParts.selection(params.optJSONArray("components"));
            // Adjustable icons are used only when requested and when the stock controls report no
            // support problem.
            boolean adjustableIcons = params.optBoolean("adjustable_icons", false)
                    && ThemeIconControls.supportReason(ThemeIconControls.STOCK) == null;
            long started = SystemClock.uptimeMillis();
            progress(privateWork, "Saving your current setup…");
            // The capture flag is true only when no theme is active yet, the same value
            // recovery-check passes.
            JSONObject current = FullThemeState.capture(context, existing == null);
            String wallpaperError = FullThemeState.staticWallpaperError(current, selectedParts);
            if (wallpaperError != null) throw new IOException(wallpaperError);
            // store.begin returns the backup directory that the bundle builds into.
            File backup = store.begin(current);
            long backupReady = SystemClock.uptimeMillis();
            try {
                progress(privateWork, "Checking and preparing theme components…");
                FullThemeBundle bundle = new FullThemeBundle(itz, backup, archiveSha,
                        selectedParts, ROOT, adjustableIcons, ThemeIconControls.STOCK);
                bundle.metadata.put("import_id", params.getString("import_id"));
                // In a partial apply, each slot the bundle leaves unset records the live static
                // wallpaper's hash, so both slots end up with a recorded hash when possible.
                if (bundle.metadata.optBoolean("partial")) {
                    JSONObject wallpapers = FullThemeState.capture(context, false).getJSONObject("papers");
                    for (String slot : List.of("home", "lock"))
                        if (!bundle.metadata.has(slot + "_sha256")
                                && wallpapers.getJSONObject(slot).optBoolean("static", true)
                                && wallpapers.getJSONObject(slot).has("sha256"))
                            bundle.metadata.put(slot + "_sha256", wallpapers.getJSONObject(slot).getString("sha256"));
                }
                // In a partial apply, the existing disassembleapply directory is copied into the
                // backup and reinstalled as a theme resource, so it is carried over rather than
                // lost.
                if (bundle.metadata.optBoolean("partial")) {
                    File nativeHistory = new File(ROOT, "disassembleapply");
                    if (nativeHistory.isDirectory()) {
                        File saved = new File(backup, "native-history");
                        FullThemeBundle.copy(nativeHistory, saved);
                        bundle.resources.put("theme/disassembleapply", saved);
                    }
                }
                long prepared = SystemClock.uptimeMillis();
                progress(privateWork, "Installing theme resources…");
                // The order install, activate, refresh metadata, then activated matters: the phase
                // becomes active only after the theme is live and recorded.
                store.install(bundle.resources, bundle.metadata);
                long installed = SystemClock.uptimeMillis();
                progress(privateWork, "Refreshing your home screen and system styling…");
                FullThemeState.activate(context, bundle.metadata);
                long activated = SystemClock.uptimeMillis();
                progress(privateWork, "Verifying the theme and recovery backup…");
                store.nativeMetadata(owners);
                store.activated(FullThemeState.capture(context, false));
                // Each timing is the gap between two uptime marks. For example, started 1000 and
                // backupReady 1400 give a backup time of 400 ms.
                JSONObject timings = new JSONObject()
                        .put("backup", backupReady - started)
                        .put("prepare", prepared - backupReady)
                        .put("install", installed - prepared)
                        .put("activate", activated - installed)
                        .put("verify", SystemClock.uptimeMillis() - activated);
                return new JSONObject().put("ok", true).put("active", true)
                        .put("theme", bundle.metadata).put("timings_ms", timings)
                        .put("message", bundle.metadata.optBoolean("partial")
                                ? "Selected components applied. Everything else was kept. Restore will bring back your previous setup."
                                : "Full theme applied. Restore will bring back your previous setup.");
            } catch (Exception failure) {
                // When cancelPreparation returns true, nothing was applied and only the backup is
                // kept. Otherwise a full restore is attempted. If that also fails, both messages
                // are combined and the original failure stays the cause.
                if (store.cancelPreparation())
                    throw new IOException("The theme was not applied. Your active setup and recovery backup were kept. "
                            + failure.getMessage(), failure);
                try {
                    restore(context, store);
                } catch (Exception recovery) {
                    throw new IOException("Full-theme Apply stopped. Saved originals were kept; "
                            + "use Restore to finish recovery. " + failure.getMessage()
                            + "; recovery: " + recovery.getMessage(), failure);
                }
                throw new IOException("Full-theme Apply stopped and your previous setup was restored: "
                        + failure.getMessage(), failure);
            }
        }
    }
}
