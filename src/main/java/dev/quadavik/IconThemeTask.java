/*
 * Manages per-app launcher icon overrides through the device's native icon-theme store, as a
 * fallback to a faster override path. run is the entry point: it opens an IconThemeStore built
 * from the native theme root and the stock style behind the active one, takes an exclusive file
 * lock, lets the store recover, refreshes the launcher if needed, builds a compatibility report,
 * and then trials, confirms, applies or resets icon choices. refresh broadcasts a theme change to
 * the home app, refreshes the affected launcher components and puts back the folder blur setting.
 * The order recover, refresh, report matters, because each report reads the state left by the step
 * before it.
 */
package dev.quadavik;

import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless holder of static helpers; every call re-reads the theme paths and store state from the
 * system.
 */
final class IconThemeTask {
  /**
   * Reads the theme base path from a private static field by reflection. It is accepted only if it
   * is exactly the expected path and its canonical form equals it, so a symlinked base is
   * rejected.
   */
  private static File root() throws Exception {
    Field field = Class.forName("com.vivo.content.VivoTheme").getDeclaredField("themeBasePath");
    field.setAccessible(true);
    File base = new File((String) field.get(null));
    if (!base.getPath().equals("/data/bbkcore/theme") || !base.getCanonicalFile().equals(base))
      throw new IOException("Unrecognized native theme store");
    return base;
  }

  /**
   * Asks the theme icon manager for the active style path, passing two int arguments of 0.
   * Wrapping the path in File normalizes duplicate and trailing slashes, so later equals
   * comparisons with File-built paths hold.
   */
  static String active() throws Exception {
    Class<?> factory = Class.forName("vivo.app.VivoFrameworkFactory");
    Object impl = factory.getMethod("getFrameworkFactoryImpl").invoke(null);
    Object manager = impl.getClass().getMethod("getThemeIconManager").invoke(impl);
    String path = (String) manager.getClass().getMethod("getThemePath", int.class, int.class)
        .invoke(manager, 0, 0);
    if (path == null) throw new IOException("Cannot identify the active icon theme");
    return new File(path).getPath();
  }

  /**
   * Maps the active style to the read-only stock style behind it. For example
   * "/data/bbkcore/theme/style/1" becomes "/system/etc/theme/style/1". Any other style under the
   * data store is refused, and styles on system-like partitions are used in place.
   */
  private static File stock() throws Exception {
    String active = active();
    if (active.equals("/data/bbkcore/theme/style/1")) return new File("/system/etc/theme/style/1");
    if (active.startsWith("/data/bbkcore/theme"))
      throw new IOException("Restore or switch back to a stock icon style before using separate icon-theme recovery");
    if (active.startsWith("/system/") || active.startsWith("/oem/") || active.startsWith("/product/")
        || active.startsWith("/vendor/") || active.startsWith("/system_ext/")
        || active.startsWith("/my_") || active.startsWith("/cust/")) return new File(active);
    throw new IOException("The active icon style needs review (" + active + ")");
  }

  /**
   * Every call in this class passes null for failBefore.
   */
  private static IconThemeStore open(IconThemeStore.Step failBefore) throws Exception {
    return new IconThemeStore(root(), stock(), failBefore);
  }

  /**
   * Reports whether the store has a journaled operation to finish. It checks for the journal files
   * without following links and defers to the store's present() only when one exists.
   */
  static boolean pending() throws Exception {
    File journalDir = new File("/data/bbkcore/theme/1999901990");
    File state = new File(journalDir, "state.json");
    boolean journal = Files.exists(state.toPath(), LinkOption.NOFOLLOW_LINKS)
        || Files.exists(new File(journalDir, "refresh.json").toPath(), LinkOption.NOFOLLOW_LINKS);
    if (journal) return open(null).present();
    // Saved resources without any journal file mean the state cannot be rebuilt, so this case
    // fails instead of returning false.
    for (String name : new String[]{"original-style", "original-renderer", "previous-style", "previous-renderer"})
      if (Files.exists(new File(journalDir, name).toPath(), LinkOption.NOFOLLOW_LINKS))
        throw new IOException("Theme recovery journal is missing; saved resources require review");
    return false;
  }

  // Reads the launcher folder blur setting of user 0, optionally writing or deleting it first.
  private static String folderBlur(Context context, boolean set, String newValue) throws Exception {
    Object activityManager = Class.forName("android.app.ActivityManagerNative")
        .getMethod("getDefault").invoke(null);
    // A fresh Binder acts as the reference token for the external provider, and the same token
    // must be passed to the removal call in the finally block.
    Binder token = new Binder();
    Object external = activityManager.getClass()
        .getMethod("getContentProviderExternal", String.class, int.class, IBinder.class, String.class)
        .invoke(activityManager, "settings", 0, token, "VFontThemeFolderBlur");
    if (external == null) throw new IOException("Settings provider is unavailable");
    ContentProviderClient client = null;
    try {
      // Builds a ContentProviderClient around the raw provider by reflection, passing false for
      // the stable flag.
      Constructor<ContentProviderClient> constructor =
          ContentProviderClient.class.getDeclaredConstructor(ContentResolver.class,
              Class.forName("android.content.IContentProvider"), String.class, boolean.class);
      constructor.setAccessible(true);
      Object provider = external.getClass().getField("provider").get(external);
      client = constructor.newInstance(context.getContentResolver(), provider, "settings", false);
      Bundle arguments = new Bundle();
      // "_user" set to 0 makes the settings calls act on the main user.
      arguments.putInt("_user", 0);
      if (set) {
        // A null value means the row is deleted rather than written.
        if (newValue == null) {
          client.delete(Uri.parse("content://settings/secure"),
              "name=?", new String[]{"launcher_folder_blur_style"});
        } else {
          Bundle call = new Bundle(arguments);
          call.putString("value", newValue);
          client.call("PUT_secure", "launcher_folder_blur_style", call);
        }
      }
      // The value is always read back after any write, so callers can compare what is actually
      // stored with what they asked for.
      return client.call("GET_secure", "launcher_folder_blur_style", arguments)
          .getString("value");
    } finally {
      // The nested finally releases the provider reference even if close throws.
      try {
        if (client != null) client.close();
      } finally {
        activityManager.getClass().getMethod("removeContentProviderExternalAsUser",
            String.class, IBinder.class, int.class).invoke(activityManager, "settings", token, 0);
      }
    }
  }

  /**
   * Does nothing unless the store marks a refresh as needed. Because store.refreshed() runs only
   * at the very end, a failure at any step leaves the refresh pending for the next run.
   */
  private static void refresh(Context context, IconThemeStore store) throws Exception {
    if (!store.refreshNeeded()) return;
    // The current blur value goes through the store before the broadcast, and the returned value
    // is the one restored afterwards.
    String previousBlur = store.preserveFolderBlur(folderBlur(context, false, null));
    ResolveInfo home = context.getPackageManager().resolveActivity(
        new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
        PackageManager.MATCH_DEFAULT_ONLY);
    // Falls back to the stock home package when no default home activity resolves.
    String launcher = home != null && home.activityInfo != null
        ? home.activityInfo.packageName : "com.bbk.launcher2";
    String pkg = FullThemeState.themePackage(context);
    Process broadcast = new ProcessBuilder("/system/bin/am", "broadcast", "--user", "0",
        "-a", "intent.action.theme.changed", "-p", launcher,
        "--es", "pkg", pkg, "--es", "reason", "icons")
        .redirectErrorStream(true).start();
    try {
      // Waits at most 15 seconds for the broadcast to finish.
      if (!broadcast.waitFor(15, TimeUnit.SECONDS))
        throw new IOException("Theme refresh is incomplete; reopen the icon manager to recover");
      // Asks readBounded for one byte past the 4096 limit, so output longer than 4096 characters
      // counts as a rejection, as does a nonzero exit or a missing completion line.
      String result = new String(FullThemeStore.readBounded(broadcast.getInputStream(), 4097),
          StandardCharsets.UTF_8);
      if (broadcast.exitValue() != 0 || result.length() > 4096
          || !result.contains("Broadcast completed: result="))
        throw new IOException("Native theme refresh was rejected; saved originals were kept");
    } finally {
      // A process still running, for example after the timeout, is killed so it does not outlive
      // the call.
      if (broadcast.isAlive()) broadcast.destroyForcibly();
    }
    PackageManager packageManager = context.getPackageManager();
    Set<String> refresh = store.refreshKeys();
    for (ResolveInfo info : packageManager.queryIntentActivities(
        new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)) {
      ComponentName component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
      // Refresh keys are package names or class names, matching key(). A component is refreshed
      // when either name matches and IconRefresh supports it.
      if ((refresh.contains(component.getPackageName()) || refresh.contains(component.getClassName()))
          && IconRefresh.supported(packageManager, component))
        IconRefresh.refresh(packageManager, component);
    }
    // Writes only when the setting drifted. The write call returns the read-back value, which must
    // equal the saved one.
    if (!Objects.equals(folderBlur(context, false, null), previousBlur))
      if (!Objects.equals(previousBlur, folderBlur(context, true, previousBlur)))
        throw new IOException("Folder blur could not be restored; reopen the icon manager");
    IconRefresh.refreshSidebar(context);
    store.refreshed();
  }

  /**
   * Derives a profile id by hashing a versioned text: the tag, the target's profile, and the
   * hashes of description.xml and launcher/iconsize.xml in the base. Changing the software profile
   * or either file yields a different id, which voids earlier approval.
   */
  private static String profile(JSONObject target, File base) throws Exception {
    return IconSystemTask.hash(("theme-icons-v2\n" + target.optString("profile") + "\n"
        + IconThemeStore.hash(new File(base, "description.xml")) + "\n"
        + IconThemeStore.hash(new File(base, "launcher/iconsize.xml"))).getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Each check throws on its first failure and the catch records that one message, so failures
   * holds at most one entry. capable is true only with no failure. can_apply also needs store
   * approval of the profile and no pending trial.
   */
  private static JSONObject report(Context context, JSONObject target, IconThemeStore store) throws Exception {
    JSONArray failures = new JSONArray();
    String profile = "";
    String style = "";
    boolean capable = false;
    JSONObject state = store.state();
    try {
      if (!Arrays.asList(Build.SUPPORTED_ABIS).contains("arm64-v8a"))
        throw new IOException("Android 12+ on arm64 is required");
      Object manager = Class.forName("android.app.ActivityManagerNative")
          .getMethod("getDefault").invoke(null);
      Object user = manager.getClass().getMethod("getCurrentUser").invoke(manager);
      if (user.getClass().getField("id").getInt(user) != 0)
        throw new IOException("Switch to the main Android user");
      ResolveInfo home = context.getPackageManager().resolveActivity(
          new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
          PackageManager.MATCH_DEFAULT_ONLY);
      if (home == null || home.activityInfo == null
          || !home.activityInfo.packageName.equals("com.bbk.launcher2"))
        throw new IOException("Vivo's stock Home app must be the default launcher");
      if (!root().canWrite()) throw new IOException("Native theme directory is not writable");
      // Called only to prove the settings provider is reachable. The value is discarded.
      folderBlur(context, false, null);
      style = active();
      File base = store.base();
      IconThemeArchive.validateBase(base);
      // With no saved state, the active style must be the store's stock base or the data style/1.
      if (state == null && !style.equals(base.getPath())
          && !style.equals(new File(root(), "style/1").getPath()))
        throw new IOException("The selected icon style changed");
      // With saved state, the store must verify, and the active style must still be the data
      // style/1 that the fallback writes.
      if (state != null) {
        store.verifyCurrent();
        if (!style.equals(new File(root(), "style/1").getPath()))
          throw new IOException("Icon style changed outside VFont; restore requires review");
      }
      profile = profile(target, base);
      capable = store.approved(profile);
      // The profile recorded at apply time must equal the current one. Otherwise restore comes
      // first.
      if (state != null && !profile.equals(state.optString("profile")))
        throw new IOException("Theme software or style changed; restore the original before applying again");
    } catch (Exception exception) {
      failures.put(exception.getMessage() == null ? exception.toString() : exception.getMessage());
    }
    return new JSONObject(target.toString()).put("backend", "theme")
        .put("corner_adjustment", false).put("profile", profile)
        .put("capable", failures.length() == 0)
        .put("can_apply", failures.length() == 0 && capable
            && (state == null || !state.optBoolean("trial")))
        .put("pending_trial", state != null && state.optBoolean("trial"))
        .put("managed_count", state == null ? 0 : state.getJSONObject("choices").length())
        .put("tested_profile", false).put("theme_path", style).put("failures", failures)
        .put("scope", "Experimental native icon-theme fallback. Original resources are retained until Restore.");
  }

  /**
   * Builds a failed report for callers that could not run the full checks. It then adds
   * managed_count, pending_trial and profile from store state where possible, and ignores errors
   * there so the original failure stays the reported one. Unlike report, pending_trial also counts
   * next_trial.
   */
  static JSONObject unavailable(JSONObject target, Exception exception) throws Exception {
    JSONObject report = new JSONObject(target.toString())
        .put("backend", "theme")
        .put("corner_adjustment", false)
        .put("capable", false)
        .put("can_apply", false)
        .put("tested_profile", false)
        .put("managed_count", 0)
        .put("pending_trial", false)
        .put("failures", new JSONArray().put(exception.getMessage() == null
            ? exception.toString() : exception.getMessage()));
    try {
      JSONObject state = open(null).state();
      if (state != null) report.put("managed_count", state.getJSONObject("choices").length())
          .put("pending_trial", state.optBoolean("trial") || state.optBoolean("next_trial"))
          .put("profile", state.optString("profile"));
    } catch (Exception ignored) {
    }
    return report;
  }

  private static ComponentName component(JSONObject request) throws Exception {
    String packageName = request.getString("package");
    String className = request.getString("class");
    if (!IconSystemTask.name(packageName) || !IconSystemTask.name(className))
      throw new IOException("Invalid app component");
    return new ComponentName(packageName, className);
  }

  /**
   * Confirms the component is still a launcher activity of its package. The key is the package
   * name when the package has exactly one launcher activity, and the class name otherwise. For
   * example, an app with two launcher activities gets class-name keys.
   */
  private static String key(PackageManager manager, ComponentName component) throws Exception {
    boolean selected = false;
    List<ResolveInfo> activities = manager.queryIntentActivities(
        new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(component.getPackageName()), 0);
    for (ResolveInfo activity : activities)
      if (activity.activityInfo.name.equals(component.getClassName())) selected = true;
    if (!selected) throw new IOException("App no longer has this launcher icon");
    return activities.size() == 1 ? component.getPackageName() : component.getClassName();
  }

  static JSONObject run(Context context, JSONObject request, File work, JSONObject target,
                        JSONObject systemChoices) throws Exception {
    // The store is opened before the lock, so store-level errors surface even for a check.
    IconThemeStore store = open(null);
    String operation = request.getString("operation");
    if (operation.startsWith("theme-")) throw new IOException("Verification request unavailable");
    if (operation.startsWith("calendar-"))
      throw new IOException("Restore the theme icon choices before using the separate Calendar tool");
    if (!List.of("check", "trial", "confirm", "apply", "reset").contains(operation))
      throw new IOException("Invalid theme icon request");
    // A check with no store data returns the report without taking the lock.
    if (operation.equals("check") && !store.present())
      return new JSONObject().put("ok", true).put("compatibility", report(context, target, store))
          .put("message", "Theme icon checks complete. A VFont-icon trial and restore are required.");
    // A symlinked lock file is refused. tryLock does not wait, and the try-with-resources releases
    // the lock and channel on every exit.
    File lockFile = store.lock();
    if (Files.isSymbolicLink(lockFile.toPath()))
      throw new IOException("Unexpected theme transaction lock");
    try (FileChannel channel = FileChannel.open(lockFile.toPath(), StandardOpenOption.CREATE,
        StandardOpenOption.WRITE); FileLock held = channel.tryLock()) {
      if (held == null) throw new IOException("Another theme icon transaction is still running");
      // Recovery must run before refresh and report, so both see a settled state.
      boolean recovered = store.recover();
      refresh(context, store);
      JSONObject state = store.state();
      JSONObject compatibility = report(context, target, store);
      JSONArray selected = request.getJSONArray("apps");
      if (operation.equals("check"))
        return new JSONObject().put("ok", true).put("compatibility", compatibility)
            .put("message", recovered ? "Interrupted theme operation recovered. Saved originals are available."
                : "Theme icon checks complete.");
      // createNewFile is atomic, so a repeated tx id is rejected. The marker is created before
      // later validation, so a request that fails afterwards still uses up its id.
      File handled = new File(lockFile.getParentFile(), "tx-" + request.getString("tx"));
      if (!handled.createNewFile())
        throw new IOException("Theme transaction already handled; check its recovery state");
      // Confirm always restores the originals. It approves the profile only if the caller reported
      // the icon visible and the report is still capable with the same profile.
      if (operation.equals("confirm")) {
        if (state == null || !state.optBoolean("trial"))
          throw new IOException("No pending theme icon trial");
        String profile = state.getString("profile");
        boolean visible = request.optBoolean("visible") && compatibility.optBoolean("capable")
            && profile.equals(compatibility.optString("profile"));
        store.restore();
        refresh(context, store);
        if (visible) store.approve(profile);
        return new JSONObject().put("ok", true).put("changed", 1)
            .put("compatibility", report(context, target, store))
            .put("message", visible ? "VFont icon restored. Experimental theme icons enabled for this software and style."
                : "Original theme restored. Theme icons remain unverified.");
      }
      if (operation.equals("apply") && !compatibility.optBoolean("can_apply"))
        throw new IOException("Complete the VFont theme-icon trial and restore first");
      // A trial needs a capable report, no saved state and exactly one app, which must be this
      // app's main activity.
      if (operation.equals("trial")) {
        if (!compatibility.optBoolean("capable") || state != null
            || selected.length() != 1 || !component(selected.getJSONObject(0))
            .equals(new ComponentName("dev.quadavik", "dev.quadavik.MainActivity")))
          throw new IOException("Theme trial requires supported features and VFont's original icon");
      }
      // The map is edited in place and then handed to apply as the full desired set.
      Map<String, File> choices = store.choices();
      Set<String> seen = new HashSet<>();
      int changed = 0;
      for (int index = 0; index < selected.length(); index++) {
        JSONObject item = selected.getJSONObject(index);
        ComponentName component = component(item);
        String appKey;
        // Reset prefers the class-name key when one is stored and otherwise uses the package name,
        // mirroring both shapes key() produces.
        if (operation.equals("reset")) {
          appKey = component.getPackageName();
          if (choices.containsKey(component.getClassName())) appKey = component.getClassName();
        } else {
          appKey = key(context.getPackageManager(), component);
          // Refuses apps that already have a fast override, native custom icon files with any
          // listed suffix, or a dynamic icon folder in the base.
          if (IconSystemTask.savedKey(systemChoices, component) != null)
            throw new IOException("Restore this app's fast icon override before using theme icons");
          for (String suffix : new String[]{"_origin.png", "_origin.jpg", "_1x1_0.png",
              "_1x1_1.png", "_1x2_0.png", "_1x2_1.png", "_2x1_0.png", "_2x1_1.png",
              "_2x2_0.png", "_2x2_1.png"})
            if (Files.exists(new File(IconCompatibility.ICONS, appKey + suffix).toPath(),
                LinkOption.NOFOLLOW_LINKS))
              throw new IOException("Restore this app's existing native custom icon before using theme icons");
          if (new File(store.base(), "icons/dynamic_icon/" + component.getPackageName()).exists())
            throw new IOException("Live icons are preserved by the theme fallback; choose a different app");
        }
        // Two entries that resolve to the same key, such as two activities of a single-activity
        // package, are rejected.
        if (!seen.add(appKey)) throw new IOException("Duplicate app icon");
        if (operation.equals("reset")) {
          if (choices.remove(appKey) != null) changed++;
        } else {
          // The prepared file is found by its position in the request, and its hash must equal the
          // request's sha256.
          File source = new File(work, index + ".png");
          if (!IconSystemTask.hash(source).equals(item.getString("sha256")))
            throw new IOException("Prepared icon changed");
          // Decodes only the header to check the type and size. A 1024x1024 PNG passes, while 1025
          // in either dimension or a JPEG fails.
          BitmapFactory.Options options = new BitmapFactory.Options();
          options.inJustDecodeBounds = true;
          BitmapFactory.decodeFile(source.getPath(), options);
          if (!"image/png".equals(options.outMimeType) || options.outWidth < 1
              || options.outWidth > 1024 || options.outHeight < 1 || options.outHeight > 1024)
            throw new IOException("Unsupported icon image");
          choices.put(appKey, source);
          changed++;
        }
      }
      // Reset with all counts and drops every remaining choice after the per-item removals.
      if (operation.equals("reset") && request.optBoolean("all")) {
        changed += choices.size();
        choices.clear();
      }
      // An empty set restores the originals outright. Otherwise apply runs only if something
      // changed.
      if (choices.isEmpty()) store.restore();
      else if (changed > 0) {
        if (!compatibility.optBoolean("capable"))
          throw new IOException("Theme changed outside VFont; keep the saved originals and request review");
        // 1258291200 bytes is 1200 MiB.
        if (root().getUsableSpace() < 1258291200L)
          throw new IOException("Free at least 1.2 GB before applying theme icons");
        // base_data comes from saved state when present, or else from whether the data style/1 is
        // active.
        store.apply(choices, compatibility.getString("profile"), operation.equals("trial"),
            state != null ? state.getBoolean("base_data")
                : active().equals(new File(root(), "style/1").getPath()),
            request.getString("tx"));
      }
      // Refreshes once more so the launcher shows the result before the final report is built.
      refresh(context, store);
      JSONObject response = new JSONObject().put("ok", true).put("changed", changed)
          .put("compatibility", report(context, target, store));
      String message = operation.equals("trial")
          ? "Theme trial applied. Check VFont's blue V and an existing folder, then return to restore it."
          : operation.equals("reset") ? "Restored " + changed + (changed == 1 ? " theme icon." : " theme icons.")
          : "Applied " + changed + (changed == 1 ? " theme icon." : " theme icons.") + " Previous choices were kept.";
      return response.put("message", message);
    }
  }

  /**
   * Increments the counter on each call and throws when its value before the increment equals
   * target. With target 2, the third call throws.
   */
  private static void interruptAt(int[] counter, int target, String name) throws Exception {
    if (counter[0]++ == target) throw new IOException("Verification interruption: " + name);
  }

  /**
   * Throws only when the named point is the selected one.
   */
  private static void interruptIf(String active, String name) throws Exception {
    if (name.equals(active)) throw new IOException("Verification interruption: " + name);
  }

  /**
   * Uses the theme backend when it is requested or when the fast path is unsupported: (true,
   * false) gives false, and (false, false) gives true.
   */
  static boolean preferTheme(boolean fastSupported, boolean themeRequested) {
    return themeRequested || !fastSupported;
  }

}
