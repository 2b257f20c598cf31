package dev.quadavik;

import android.system.Os;
import android.system.StructStat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Journal and saved originals of the full theme. Resource names are "custom" (the icon folder),
 * "theme/<x>" (ROOT/x) and "unlock/<x>" (UNLOCK/x). original and current map each managed name
 * to an IconThemeStore manifest, or null when the resource is absent. Phases: staging,
 * staging-ready, installing, activating, active, restoring, restoring-config.
 */
final class FullThemeStore implements AutoCloseable {
  private static final String MARKER = "VFONT_FULL_THEME_STORE_1\n";
  private final File root, custom, unlock, store, base, trash, work, edit, stateFile; private final IconThemeStore.Step step; private final FileChannel channel;
  // The store lock is held until close(), so only one store is open at a time.
  FullThemeStore(File root, File custom, File unlock, IconThemeStore.Step step) throws Exception { this.root = root; this.custom = custom; this.unlock = unlock; this.step = step; IconThemeStore.directory(root); IconThemeStore.directory(unlock); IconThemeStore.directory(custom.getParentFile()); store = new File(root, "1999901991"); base = new File(store, "base"); trash = new File(store, "previous"); work = new File(store, "work"); edit = new File(store, "icons"); stateFile = new File(store, "state.json"); initialize(); File lock = new File(store, "lock"); if (IconThemeStore.exists(lock)) IconThemeStore.regular(lock, 0); channel = FileChannel.open(lock.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE); Os.chmod(lock.getPath(), 0600); FileLock held; try { held = channel.tryLock(); } catch (Exception e) { channel.close(); throw e; } if (held == null) { channel.close(); throw new IOException("A full-theme operation is running; wait for it to finish"); } }
  @Override public void close() throws IOException { channel.close(); }

  private void point(String p) throws Exception { if (step != null) step.reached(p); }
  static List<String> keys(JSONObject o) { List<String> keys = new ArrayList<>(); Iterator<String> it = o.keys(); while (it.hasNext()) keys.add(it.next()); return keys; }
  /**
   * Stops after limit bytes, so a caller passing its maximum plus one sees an overlong stream as a
   * longer result.
   */
  static byte[] readBounded(InputStream in, int limit) throws IOException { ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] b = new byte[65536]; int n; while (out.size() < limit && (n = in.read(b, 0, Math.min(b.length, limit - out.size()))) != -1) out.write(b, 0, n); return out.toByteArray(); }
  static void copyStream(InputStream in, OutputStream out) throws IOException { byte[] b = new byte[65536]; int n; while ((n = in.read(b)) != -1) out.write(b, 0, n); }

  // Like the icon-theme store: created under a temporary name with its owner marker, then renamed into place.
  private void initialize() throws Exception { if (IconThemeStore.exists(store)) { checkStore(); return; } File tmp = new File(root, ".vfont-full-init-" + UUID.randomUUID().toString().replace("-", "")); if (!tmp.mkdir()) throw new IOException("Cannot prepare full-theme recovery store"); Os.chmod(tmp.getPath(), 0700); File owner = new File(tmp, "owner"); try (FileOutputStream out = new FileOutputStream(owner)) { out.write(MARKER.getBytes(StandardCharsets.US_ASCII)); out.getFD().sync(); } Os.chmod(owner.getPath(), 0600); IconThemeStore.sync(tmp); Files.move(tmp.toPath(), store.toPath(), StandardCopyOption.ATOMIC_MOVE); IconThemeStore.sync(root); }
  private void checkStore() throws Exception { IconThemeStore.directory(store); StructStat st = Os.lstat(store.getPath()); File owner = new File(store, "owner"); IconThemeStore.regular(owner, 64); if (st.st_uid != Os.getuid() || !new String(Files.readAllBytes(owner.toPath()), StandardCharsets.US_ASCII).equals(MARKER)) throw new IOException("Unknown full-theme recovery directory; existing files were kept"); int mode = st.st_mode & 0777; if (mode != 0700) throw new IOException("Unknown full-theme recovery directory permissions; existing files were kept"); }

  private void json(File target, JSONObject value) throws Exception { File tmp = new File(target.getParentFile(), target.getName() + ".tmp"); for (File stale : new File[]{target, tmp}) if (IconThemeStore.exists(stale)) IconThemeStore.regular(stale, 64L * 1024L * 1024L); try (FileOutputStream out = new FileOutputStream(tmp)) { out.write(value.toString().getBytes(StandardCharsets.UTF_8)); out.getFD().sync(); } Os.chmod(tmp.getPath(), 0600); Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING); IconThemeStore.sync(store); }
  void save(JSONObject value) throws Exception { json(stateFile, value); point("journal:" + value.getString("phase")); }
  JSONObject state() throws Exception { if (!IconThemeStore.exists(stateFile)) return null; IconThemeStore.regular(stateFile, 64L * 1024L * 1024L); JSONObject v = new JSONObject(new String(Files.readAllBytes(stateFile.toPath()), StandardCharsets.UTF_8)); if (v.optInt("schema") != 1 || !v.optString("root").equals(root.getPath()) || !v.has("phase")) throw new IOException("Invalid full-theme recovery journal"); return v; }
  private void remove() throws Exception { Files.delete(stateFile.toPath()); IconThemeStore.sync(store); point("journal:removed"); }
  // Each transaction id is accepted once; the marker is kept after the journal is removed.
  void claim(String tx) throws Exception { if (!IconSystemTask.token(tx, 32)) throw new IOException("Invalid theme transaction"); if (!new File(store, "tx-" + tx).createNewFile()) throw new IOException("Theme transaction already handled; check its recovery state"); IconThemeStore.sync(store); }

  /**
   * Only "custom", "theme/<name>" and "unlock/<name>" are accepted; names start with a letter or
   * "_", so the numbered recovery stores in ROOT can never be targets.
   */
  private File target(String name) throws Exception { if (name.equals("custom")) return custom; if (!name.matches("(theme|unlock)/[A-Za-z_][A-Za-z0-9_.-]{0,199}") || name.startsWith("theme/.vfont-")) throw new IOException("Invalid theme resource"); return new File(name.startsWith("theme/") ? root : unlock, name.substring(name.indexOf('/') + 1)); }
  private File saved(String name) throws Exception { target(name); return new File(base, name); }
  // Staged resources live in the staging folder; a saved original may only be put back under its own name.
  private File source(String name, File f) throws Exception { Path p = f.getAbsoluteFile().toPath().normalize(), w = work.getAbsoluteFile().toPath(); if (f.equals(saved(name)) || (p.startsWith(w) && !p.equals(w))) return f; throw new IOException("Theme resources must be staged before installing"); }
  private static boolean same(File f, JSONObject expected) throws Exception { try { IconThemeStore.verify(f, expected, false); return true; } catch (IOException e) { return false; } }
  private static Object nullable(JSONObject m) { return m == null ? JSONObject.NULL : m; }
  private static boolean originalActive(JSONObject value, String name) throws Exception { JSONObject original = value.getJSONObject("original"); return !original.has(name) || String.valueOf(original.get(name)).equals(String.valueOf(value.getJSONObject("current").opt(name))); }
  /**
   * Never overwrites the destination. Missing folders inside the store are created first.
   */
  private void move(File from, File to) throws Exception { if (IconThemeStore.exists(to)) throw new IOException("Theme destination already exists; originals were kept"); if (!IconThemeStore.exists(to.getParentFile())) Files.createDirectories(to.getParentFile().toPath()); Files.move(from.toPath(), to.toPath(), StandardCopyOption.ATOMIC_MOVE); IconThemeStore.sync(from.getParentFile()); if (!from.getParentFile().equals(to.getParentFile())) IconThemeStore.sync(to.getParentFile()); point("move:" + from.getName() + ":" + to.getName()); }
  private void delete(File f) throws Exception { if (!IconThemeStore.exists(f)) return; try (Stream<Path> walk = Files.walk(f.toPath())) { for (Path p : walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p); } IconThemeStore.sync(f.getParentFile()); point("delete:" + f.getName()); }
  private void record(JSONObject value, String name) throws Exception { JSONObject original = value.getJSONObject("original"); if (original.has(name)) return; original.put(name, nullable(IconThemeStore.snapshot(target(name)))); value.getJSONObject("current").put(name, original.get(name)); }

  /**
   * Moves the live resource aside (into base when it is still the original, otherwise into the
   * discarded previous folder) and the source into place. Repeating it after an interruption
   * resumes where it stopped.
   */
  private void replace(JSONObject value, String name, JSONObject want, File source) throws Exception { File live = target(name); if (same(live, want)) return; JSONObject was = value.getJSONObject("current").optJSONObject(name); File aside = originalActive(value, name) && was != null ? saved(name) : new File(trash, name); if (IconThemeStore.exists(live)) { IconThemeStore.verify(live, was, false); move(live, aside); } else IconThemeStore.verify(aside, was, false); if (want != null) { IconThemeStore.verify(source, want, false); move(source, live); } }
  private void verifyFiles(JSONObject value) throws Exception { JSONObject original = value.getJSONObject("original"), current = value.getJSONObject("current"); for (String name : keys(current)) { IconThemeStore.verify(target(name), current.optJSONObject(name), false); IconThemeStore.verify(saved(name), originalActive(value, name) ? null : original.optJSONObject(name), false); } }

  /**
   * The first call saves the given setup as config; a later one over an active theme keeps the
   * first config. Returns an empty private staging folder.
   */
  File begin(JSONObject current) throws Exception { JSONObject value = state(); boolean first = value == null; if (first) value = new JSONObject().put("schema", 1).put("root", root.getPath()).put("config", current).put("original", new JSONObject()).put("current", new JSONObject()); else if (!value.getString("phase").equals("active") || value.has("icon_edit")) throw new IOException("Restore the interrupted full theme before applying another"); delete(work); delete(trash); value.put("phase", "staging").put("first", first); save(value); if (!work.mkdir()) throw new IOException("Cannot prepare full-theme staging"); Os.chmod(work.getPath(), 0700); IconThemeStore.sync(store); point("mkdir:work"); return work; }
  /**
   * A null file means the resource must be absent afterwards. Untouched live resources are
   * recorded as originals before anything moves.
   */
  void install(Map<String, File> resources, JSONObject metadata) throws Exception { JSONObject value = state(); if (value == null || !value.getString("phase").equals("staging")) throw new IOException("Theme staging was not prepared"); JSONObject next = new JSONObject(), sources = new JSONObject(); for (Map.Entry<String, File> e : new TreeMap<>(resources).entrySet()) { String name = e.getKey(); record(value, name); if (e.getValue() == null) { next.put(name, JSONObject.NULL); continue; } File f = source(name, e.getValue()); JSONObject m = IconThemeStore.snapshot(f); if (m == null) throw new IOException("A staged theme resource is missing"); next.put(name, m); sources.put(name, f.getPath()); } value.put("next", next).put("sources", sources).put("next_metadata", metadata).put("phase", "staging-ready"); save(value); value.put("metadata", value.getJSONObject("next_metadata")).put("phase", "installing"); value.remove("next_metadata"); save(value); recoverFiles(); }
  private void finishInstall(JSONObject value) throws Exception { JSONObject next = value.getJSONObject("next"), sources = value.getJSONObject("sources"); for (String name : keys(next)) replace(value, name, next.optJSONObject(name), sources.has(name) ? source(name, new File(sources.getString(name))) : null); for (String name : keys(next)) value.getJSONObject("current").put(name, next.get(name)); value.put("theme_icons", !originalActive(value, "custom")).put("phase", "activating"); value.remove("next"); value.remove("sources"); save(value); delete(trash); delete(work); }
  void activated(JSONObject config) throws Exception { JSONObject value = state(); if (value == null || !value.getString("phase").equals("activating")) throw new IOException("No full theme is waiting for activation"); verifyFiles(value); value.put("managed_config", config).put("phase", "active"); value.remove("first"); save(value); }
  void verifyActive() throws Exception { JSONObject value = state(); if (value == null || !value.getString("phase").equals("active")) throw new IOException("The full theme is not active"); verifyFiles(value); }
  // Staging changed nothing live: the first apply drops the journal, a later one returns to active.
  private void rollback(JSONObject value) throws Exception { delete(work); if (value.optBoolean("first")) { remove(); return; } for (String key : new String[]{"next", "sources", "next_metadata"}) value.remove(key); value.put("phase", "active"); save(value); }
  boolean cancelPreparation() throws Exception { JSONObject value = state(); if (value == null) return true; if (!List.of("staging", "staging-ready").contains(value.getString("phase"))) return false; rollback(value); return true; }
  // Rolls staging back, finishes an interrupted install (to activating) or restore (to restoring-config).
  void recoverFiles() throws Exception { recoverIconEdit(); JSONObject value = state(); if (value == null) return; String phase = value.getString("phase"); if (List.of("staging", "staging-ready").contains(phase)) rollback(value); else if (phase.equals("installing")) finishInstall(value); else if (phase.equals("restoring")) restoreFiles(); }
  /**
   * Staging is rolled back (which can leave an earlier theme active). Otherwise every managed
   * resource must match the installed or, mid-install, the incoming manifest before the saved
   * original replaces it; the phase then becomes restoring-config.
   */
  void restoreFiles() throws Exception { recoverIconEdit(); JSONObject value = state(); if (value == null) return; String phase = value.getString("phase"); if (List.of("staging", "staging-ready").contains(phase)) { rollback(value); return; } if (phase.equals("restoring-config")) return; if (!List.of("installing", "activating", "active", "restoring").contains(phase)) throw new IOException("Unknown full-theme phase; originals were kept"); if (!phase.equals("restoring")) { value.put("phase", "restoring"); save(value); } delete(trash); JSONObject original = value.getJSONObject("original"), current = value.getJSONObject("current"), next = value.optJSONObject("next"); for (String name : keys(original)) { File live = target(name); JSONObject want = original.optJSONObject(name); if (same(live, want)) continue; if (IconThemeStore.exists(live)) { if (!same(live, current.optJSONObject(name)) && (next == null || !next.has(name) || !same(live, next.optJSONObject(name)))) throw new IOException("Theme files changed outside VFont; saved originals were kept"); move(live, new File(trash, name)); } if (want != null) { IconThemeStore.verify(saved(name), want, false); move(saved(name), live); } } value.put("current", new JSONObject(original.toString())).put("phase", "restoring-config"); for (String key : new String[]{"next", "sources", "next_metadata"}) value.remove(key); save(value); delete(trash); delete(work); }
  // Ends recovery once the config is back; base must then hold folders only.
  void restored() throws Exception { JSONObject value = state(); if (value == null) return; if (!value.getString("phase").equals("restoring-config")) throw new IOException("Theme recovery needs review; saved originals were kept"); delete(trash); delete(work); delete(edit); if (IconThemeStore.exists(base)) { try (Stream<Path> walk = Files.walk(base.toPath())) { if (walk.anyMatch(p -> !Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS))) throw new IOException("Saved theme originals remain; they were kept"); } delete(base); } remove(); }

  /**
   * Adopts changes that the theme store packages (owners) made inside managed resources: every
   * added, changed or removed member must belong to one of them. Directory size and time are
   * ignored. A changed resource that was still its original stays the original.
   */
  void nativeMetadata(Set<Integer> owners) throws Exception { JSONObject value = state(); if (value == null || !List.of("active", "activating").contains(value.getString("phase"))) return; JSONObject current = value.getJSONObject("current"); boolean changed = false; for (String name : keys(current)) { File live = target(name); JSONObject was = current.optJSONObject(name); if (same(live, was)) continue; JSONObject now = IconThemeStore.snapshot(live); Set<String> members = new TreeSet<>(); if (was != null) members.addAll(keys(was)); if (now != null) members.addAll(keys(now)); for (String key : members) { JSONObject a = was == null ? null : was.optJSONObject(key), b = now == null ? null : now.optJSONObject(key); if (comparable(a).equals(comparable(b))) continue; for (JSONObject id : new JSONObject[]{a, b}) if (id != null && !owners.contains(id.getInt("uid"))) throw new IOException("Theme files changed outside VFont; saved originals were kept"); } if (originalActive(value, name)) value.getJSONObject("original").put(name, nullable(now)); current.put(name, nullable(now)); changed = true; } if (changed) save(value); }
  private static String comparable(JSONObject id) throws Exception { if (id == null) return "null"; JSONObject c = new JSONObject(id.toString()); if (c.getBoolean("d")) { c.remove("size"); c.remove("time"); } return c.toString(); }
  boolean originalActive(String name) throws Exception { JSONObject value = state(); target(name); return value == null || originalActive(value, name); }
  /**
   * Returns null when the original was absent. An original that is live again (or never
   * replaced) is read from its live place.
   */
  File original(String name) throws Exception { JSONObject value = state(); File live = target(name); if (value == null || !value.getJSONObject("original").has(name)) return IconThemeStore.exists(live) ? live : null; if (value.getJSONObject("original").isNull(name)) return null; return originalActive(value, name) ? live : saved(name); }

  /**
   * Copies the live icon folder into the store for editing; the live folder is untouched until
   * commitIconEdit.
   */
  File beginIconEdit() throws Exception { JSONObject value = state(); if (value == null || !value.getString("phase").equals("active") || value.has("icon_edit")) throw new IOException("Finish the pending full-theme operation before editing icons"); value.put("icon_edit", "editing"); save(value); delete(edit); JSONObject tree = IconThemeStore.snapshot(custom); if (tree == null) { if (!edit.mkdir()) throw new IOException("Cannot prepare icon editing"); Os.chmod(edit.getPath(), 0777); } else for (String key : keys(tree)) { File from = key.isEmpty() ? custom : new File(custom, key), to = key.isEmpty() ? edit : new File(edit, key); if (tree.getJSONObject(key).getBoolean("d")) { if (!to.mkdir()) throw new IOException("Cannot prepare icon editing"); } else try (InputStream in = Files.newInputStream(from.toPath()); FileOutputStream out = new FileOutputStream(to)) { copyStream(in, out); out.getFD().sync(); } Os.chmod(to.getPath(), tree.getJSONObject(key).getInt("mode") & 07777); } IconThemeStore.sync(store); return edit; }
  // The refresh list is journaled with the commit and stays until the caller removes icon_refresh.
  void commitIconEdit(JSONArray refresh) throws Exception { JSONObject value = state(); if (value == null || !value.optString("icon_edit").equals("editing")) throw new IOException("No icon edit is in progress"); JSONObject next = IconThemeStore.snapshot(edit); if (next == null) throw new IOException("The edited icons are missing"); delete(trash); record(value, "custom"); value.put("icon_edit", "committing").put("icon_next", next).put("icon_refresh", refresh); save(value); recoverIconEdit(); }
  // An uncommitted edit is discarded; a journaled commit is finished.
  void recoverIconEdit() throws Exception { JSONObject value = state(); if (value == null || !value.has("icon_edit")) return; if (value.getString("icon_edit").equals("committing")) { replace(value, "custom", value.getJSONObject("icon_next"), edit); value.getJSONObject("current").put("custom", value.get("icon_next")); } value.remove("icon_edit"); value.remove("icon_next"); save(value); delete(edit); delete(trash); }
  // A commit whose swap has not started yet is discarded too.
  void abortIconEdit() throws Exception { JSONObject value = state(); if (value != null && value.optString("icon_edit").equals("committing") && same(custom, value.getJSONObject("current").optJSONObject("custom"))) value.put("icon_edit", "editing"); else { recoverIconEdit(); return; } save(value); recoverIconEdit(); }
}
