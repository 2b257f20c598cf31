/*
 * Keeps a journaled, crash-recoverable swap of two theme resources under a root directory (a style
 * tree and a single theme file) for versions built from chosen icon images. The originals are kept
 * in a private owner-only store so they can be restored. apply() checks sizes and free space,
 * records lstat identities and SHA-256 hashes of the live resources in a JSON journal, copies the
 * chosen images by content hash, stages an archive, extracts its checked members and then hands
 * off to recover(). recover() moves the live resources into backups, moves the staged ones into
 * place and clears leftovers; restore() reverses this through the same journal. Every move or
 * delete first checks the file tree against the journal and throws on any mismatch, and each
 * durable step is reported through the optional Step callback.
 */
package dev.quadavik;

import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The store directory must exist before any journal write, because json() writes into it. lock()
 * creates it through initialize(); the constructor only checks a store that already exists.
 */
final class IconThemeStore {
  /**
   * Called with a label after each durable step, for example "journal:staging", "move:<from>:<to>"
   * or "delete:image". An exception thrown here stops the operation at that point and leaves the
   * journal for recover() to resume.
   */
  interface Step { void reached(String point) throws Exception; }

  /**
   * 16 MiB (16,777,216 bytes), the limit for each file in a snapshotted tree and for each
   * extracted archive member.
   */
  static final long MAX_FILE = 16L * 1024L * 1024L;
  /**
   * 512 MiB, the cap on the summed file bytes in one snapshot, on any hashed file and on apply's
   * staging estimate. For example, a 100 MiB base with 50 MiB of icons estimates 100 + 4×50 = 300
   * MiB, so apply needs at least 2×300 + 50 + 64 = 714 MiB of usable space.
   */
  static final long MAX_TOTAL = 512L * 1024L * 1024L;
  /**
   * The array order sets processing order: renderer (theme.xml) comes before style (style/1) in
   * verifyCurrent, apply and the installing phase. Restoring lists style first explicitly.
   */
  static final String[] SLOTS = {"renderer", "style"};

  /**
   * store sits directly under root. images holds content-addressed PNG copies, work is the staging
   * area, and stateFile is the transaction journal. step may be null.
   */
  private final File root, stock; private final File store, images, work, stateFile; private final Step step;
  /**
   * Throws unless root is a real directory reached without symlinks. The store is only validated
   * here, not created, so this constructor can be used before initialize().
   */
  IconThemeStore(File root, File stock, Step step) throws Exception { this.root = root; this.stock = stock; this.step = step; directory(root); store = new File(root, "1999901990"); images = new File(store, "images"); work = new File(store, "work"); stateFile = new File(store, "state.json"); if (exists(store)) checkStore(); }
  /**
   * NOFOLLOW_LINKS makes a dangling symlink count as existing, so later checks reject it instead
   * of treating the path as free.
   */
  static boolean exists(File f) { return Files.exists(f.toPath(), LinkOption.NOFOLLOW_LINKS); }
  /**
   * Comparing the canonical path with the absolute path rejects any path that has a symlinked
   * component or a "." or ".." segment, not only a final symlink.
   */
  static void directory(File f) throws Exception { if (Files.isSymbolicLink(f.toPath()) || !f.isDirectory() || !f.getCanonicalFile().equals(f.getAbsoluteFile())) throw new IOException("Unexpected theme directory"); }
  /**
   * The symlink check comes first because isFile() follows links and would accept a link to a
   * regular file.
   */
  static void regular(File f, long max) throws Exception { if (Files.isSymbolicLink(f.toPath()) || !f.isFile() || f.length() > max) throw new IOException("Unexpected theme file"); }
  // The store must be owned by this app, carry the owner marker and be owner-only; any other store is refused.
  private void checkStore() throws Exception { directory(store); StructStat st = Os.lstat(store.getPath()); File owner = new File(store, "owner"); regular(owner, 64); if (st.st_uid != Os.getuid() || !new String(Files.readAllBytes(owner.toPath()), StandardCharsets.US_ASCII).equals("VFONT_ICON_STORE_1\n")) throw new IOException("Unknown theme recovery directory; existing files were kept"); int mode = st.st_mode & 0777; if (mode != 0700) throw new IOException("Unknown theme recovery directory permissions; existing files were kept"); }
  /**
   * Reads in 64 KiB chunks and returns 64 lowercase hex characters. Masking with 255 keeps a
   * negative byte such as -1 printing as "ff" instead of a sign-extended value.
   */
  static String hash(File f) throws Exception { regular(f, MAX_TOTAL); MessageDigest d = MessageDigest.getInstance("SHA-256"); try (InputStream in = Files.newInputStream(f.toPath())) { byte[] b = new byte[65536]; int n; while ((n = in.read(b)) != -1) d.update(b, 0, n); } StringBuilder out = new StringBuilder(); for (byte x : d.digest()) out.append(String.format(Locale.ROOT, "%02x", x & 255)); return out.toString(); }
  /**
   * fsyncs the directory's descriptor so that renames, creations and deletions in it are durable.
   * The descriptor is closed in finally even if fsync throws.
   */
  static void sync(File dir) throws Exception { directory(dir); FileDescriptor fd = Os.open(dir.getPath(), OsConstants.O_RDONLY, 0); try { Os.fsync(fd); } finally { Os.close(fd); } }
  private void point(String p) throws Exception { if (step != null) step.reached(p); }
  /**
   * Validates a slash-separated relative member path: at most 512 characters, not absolute, and
   * free of backslash, NUL, CR and LF. Splitting with -1 keeps trailing empty parts, so "a/" and
   * "a//b" fail along with "." and "..", while "style/1/x.png" passes. The empty string maps to
   * the folder itself, which is the root key in snapshots.
   */
  private static File child(File folder, String relative) throws Exception { if (relative.length() > 512 || relative.startsWith("/") || relative.contains("\\") || relative.indexOf('\0') >= 0 || relative.contains("\n") || relative.contains("\r")) throw new IOException("Invalid theme member"); if (!relative.isEmpty()) for (String part : relative.split("/", -1)) if (part.isEmpty() || part.equals(".") || part.equals("..")) throw new IOException("Invalid theme member"); return relative.isEmpty() ? folder : new File(folder, relative); }
  /**
   * Uses lstat so a symlink is never followed, and accepts only directories and regular files.
   * Records inode, mode, owner, group, size, modification time as "sec:nsec" and the SELinux label
   * as Base64; verify compares these fields.
   */
  private static JSONObject identity(File f) throws Exception { StructStat st = Os.lstat(f.getPath()); boolean dir = OsConstants.S_ISDIR(st.st_mode); if (!dir && !OsConstants.S_ISREG(st.st_mode)) throw new IOException("Theme links and special files are unsupported"); return new JSONObject().put("d", dir).put("ino", st.st_ino).put("mode", st.st_mode).put("uid", st.st_uid).put("gid", st.st_gid).put("size", st.st_size).put("time", st.st_mtim.tv_sec + ":" + st.st_mtim.tv_nsec).put("context", Base64.getEncoder().encodeToString(Os.getxattr(f.getPath(), "security.selinux"))); }
  /**
   * Depth-first recursion keyed by '/'-separated relative path, with "" for the tree root.
   * Children are visited in name order. A tree deeper than 20 levels or larger than 8192 entries
   * throws. total is a one-element array so every recursion level adds to the same byte counter.
   * Only regular files get a "sha" field.
   */
  private static void walk(File root, File f, JSONObject out, long[] total, int depth) throws Exception { if (depth > 20 || out.length() >= 8192) throw new IOException("Theme tree exceeds the supported size"); String rel = root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/'); child(root, rel); JSONObject id = identity(f); out.put(rel, id); if (id.getBoolean("d")) { directory(f); File[] list = f.listFiles(); if (list == null) throw new IOException("Cannot read theme directory"); Arrays.sort(list, Comparator.comparing(File::getName)); for (File c : list) walk(root, c, out, total, depth + 1); return; } regular(f, MAX_FILE); if ((total[0] += f.length()) > MAX_TOTAL) throw new IOException("Theme tree is too large"); id.put("sha", hash(f)); }
  /**
   * Returns null when the path is absent. A single file yields a map whose only key is "".
   */
  static JSONObject snapshot(File root) throws Exception { if (!exists(root)) return null; JSONObject out = new JSONObject(); walk(root, root, out, new long[]{0}, 0); return out; }
  /**
   * Copies the keys into a mutable list so callers can sort it or change the object while
   * iterating.
   */
  private static List<String> keys(JSONObject o) { List<String> keys = new ArrayList<>(); Iterator<String> it = o.keys(); while (it.hasNext()) keys.add(it.next()); return keys; }
  /**
   * Compares string forms so that a value stored as a long and read back from the journal as an
   * int, such as inode 123, still compares equal.
   */
  private static boolean same(JSONObject a, JSONObject b, String key) throws Exception { return a.get(key).toString().equals(b.get(key).toString()); }
  /**
   * A null expected means the path must be absent. In strict mode the live tree must have exactly
   * the expected entries, with matching identity fields, and every file must also match in size,
   * timestamp and hash. In lenient mode the path may be gone, entries may be missing and directory
   * sizes are ignored, but every remaining entry must still match. remove() relies on this for
   * partly deleted backups. The expected map must contain the "" root key.
   */
  static void verify(File root, JSONObject expected, boolean lenientContainer) throws Exception { JSONObject now = snapshot(root); if (expected == null) { if (now != null) throw new IOException("Theme files appeared outside VFont"); return; } if (now == null) { if (lenientContainer) return; throw new IOException("A saved theme resource is missing"); } if (expected.length() > 8192 || !expected.has("")) throw new IOException("Invalid theme recovery manifest"); if (!lenientContainer && now.length() != expected.length()) throw new IOException("Theme files changed outside VFont; originals were kept"); for (String key : keys(now)) { child(root, key); JSONObject old = expected.optJSONObject(key), cur = now.getJSONObject(key); if (old == null) throw new IOException("Unexpected theme member; originals were kept"); for (String k : new String[]{"d", "ino", "mode", "uid", "gid", "context"}) if (!same(old, cur, k)) throw new IOException("Theme identity changed outside VFont; originals were kept"); if ((!lenientContainer || !cur.getBoolean("d")) && !same(old, cur, "size")) throw new IOException("Theme size changed outside VFont; originals were kept"); if (!cur.getBoolean("d") && !same(old, cur, "time")) throw new IOException("Theme timestamp changed outside VFont; originals were kept"); if (!cur.getBoolean("d") && !same(old, cur, "sha")) throw new IOException("Theme artwork changed outside VFont; originals were kept"); } }
  // Deletes deepest members first so directories are empty when they are removed.
  private void remove(File root, JSONObject expected) throws Exception { verify(root, expected, true); if (!exists(root)) return; List<String> keys = keys(expected); keys.sort(Comparator.<String>comparingInt(String::length).reversed()); for (String key : keys) { File target = child(root, key); if (exists(target)) { Files.delete(target.toPath()); point("delete:" + root.getName() + ":" + key); } } sync(root.getParentFile()); }
  // Writes through a temporary file and an atomic rename so the journal is never half-written.
  private void json(File target, JSONObject value) throws Exception { File tmp = new File(target.getParentFile(), target.getName() + ".tmp"); for (File stale : new File[]{target, tmp}) if (exists(stale)) { regular(stale, 32L * 1024L * 1024L); if (Os.lstat(stale.getPath()).st_uid != Os.getuid()) throw new IOException("Unexpected theme journal owner"); } try (FileOutputStream out = new FileOutputStream(tmp)) { out.write(value.toString().getBytes(StandardCharsets.UTF_8)); out.getFD().sync(); } Os.chmod(tmp.getPath(), 0600); Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING); sync(store); }
  /**
   * The journal is on disk before the "journal:<phase>" point fires. value must carry a phase
   * string.
   */
  private void save(JSONObject value) throws Exception { json(stateFile, value); point("journal:" + value.getString("phase")); }
  /**
   * Returns null when no journal exists. The journal is refused if its schema is not 1, if it
   * names another root, or if the root's inode, mode, owner, group or SELinux label changed. Size
   * and time are left out because they change as the root's contents change.
   */
  JSONObject state() throws Exception { if (!exists(stateFile)) return null; regular(stateFile, 32L * 1024L * 1024L); JSONObject v = new JSONObject(new String(Files.readAllBytes(stateFile.toPath()), StandardCharsets.UTF_8)); if (v.optInt("schema") != 1 || !v.optString("root").equals(root.getPath())) throw new IOException("Invalid theme recovery journal"); JSONObject identity = v.getJSONObject("root_identity"), live = identity(root); for (String k : new String[]{"ino", "mode", "uid", "gid", "context"}) if (!same(identity, live, k)) throw new IOException("Theme root changed; recovery originals were kept"); return v; }
  // Leftover init directories from an interrupted run are cleared before the store is created by an atomic rename.
  void initialize() throws Exception { if (exists(store)) { checkStore(); return; } File[] list = root.listFiles(); if (list == null) throw new IOException("Cannot inspect theme recovery initialization"); for (File f : list) { if (f.getName().matches("\\.vfont-icons-init-[a-f0-9]{32}")) { directory(f); if (Os.lstat(f.getPath()).st_uid != Os.getuid()) throw new IOException("Unknown theme initialization owner"); String[] names = f.list(); if (names == null || names.length > 1 || (names.length == 1 && !names[0].equals("owner"))) throw new IOException("Unknown theme initialization files were kept"); if (names.length == 1) { File owner = new File(f, "owner"); regular(owner, 19); if (!"VFONT_ICON_STORE_1\n".startsWith(new String(Files.readAllBytes(owner.toPath()), StandardCharsets.US_ASCII))) throw new IOException("Unknown theme initialization contents"); Files.delete(owner.toPath()); } Files.delete(f.toPath()); sync(root); } } File tmp = new File(root, ".vfont-icons-init-" + UUID.randomUUID().toString().replace("-", "")); if (!tmp.mkdir()) throw new IOException("Cannot prepare theme recovery store"); Os.chmod(tmp.getPath(), 0700); File owner = new File(tmp, "owner"); try (FileOutputStream out = new FileOutputStream(owner)) { out.write("VFONT_ICON_STORE_1\n".getBytes(StandardCharsets.US_ASCII)); out.getFD().sync(); } Os.chmod(owner.getPath(), 0600); sync(tmp); Files.move(tmp.toPath(), store.toPath(), StandardCopyOption.ATOMIC_MOVE); sync(root); }
  /**
   * Only returns the lock file's path inside the store. The file itself is not created here.
   */
  File lock() throws Exception { initialize(); return new File(store, "lock"); }
  /**
   * True while a transaction journal or a pending refresh journal exists.
   */
  boolean present() throws Exception { return exists(stateFile) || refreshNeeded(); }
  /**
   * An existing refresh journal that is too large, malformed, of another schema or not pending
   * throws instead of returning false.
   */
  boolean refreshNeeded() throws Exception { File f = new File(store, "refresh.json"); if (!exists(f)) return false; regular(f, 256L * 1024L); JSONObject v = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)); if (v.optInt("schema") != 1 || !v.optBoolean("pending")) throw new IOException("Invalid theme refresh journal"); return true; }
  /**
   * Does nothing if a refresh is already pending, so the first key set is kept. Otherwise it saves
   * the sorted union of slot keys from "choices" and "next_choices". It is called before any move
   * in the installing and restoring phases, so the refresh request survives an interruption.
   */
  private void requestRefresh() throws Exception { if (refreshNeeded()) return; TreeSet<String> keys = new TreeSet<>(); JSONObject value = state(); if (value != null) for (String section : new String[]{"choices", "next_choices"}) { JSONObject choices = value.optJSONObject(section); if (choices != null) keys.addAll(keys(choices)); } json(new File(store, "refresh.json"), new JSONObject().put("schema", 1).put("pending", true).put("keys", new JSONArray(keys))); point("refresh:pending"); }
  /**
   * Accepts at most 1000 keys, each of which must be a dotted identifier with at least two parts.
   * For example "a.b_c" passes and "icon" throws. The keys that requestRefresh saves from choice
   * slots must therefore have this form.
   */
  Set<String> refreshKeys() throws Exception { TreeSet<String> out = new TreeSet<>(); if (refreshNeeded()) { JSONArray a = new JSONObject(new String(Files.readAllBytes(new File(store, "refresh.json").toPath()), StandardCharsets.UTF_8)).optJSONArray("keys"); if (a == null || a.length() > 1000) throw new IOException("Invalid theme refresh targets"); for (int i = 0; i < a.length(); i++) { String key = a.getString(i); if (!key.matches("[A-Za-z_$][A-Za-z0-9_$]*(\\.[A-Za-z_$][A-Za-z0-9_$]*)+")) throw new IOException("Invalid theme refresh target"); out.add(key); } } return out; }
  // The first observed folder blur value is kept in the refresh journal and returned on later calls.
  String preserveFolderBlur(String observed) throws Exception { if (!refreshNeeded()) throw new IOException("Missing theme refresh journal"); if (observed != null && !observed.matches("[0-9]{1,3}")) throw new IOException("Unrecognized folder blur setting"); File journal = new File(store, "refresh.json"); JSONObject value = new JSONObject(new String(Files.readAllBytes(journal.toPath()), StandardCharsets.UTF_8)); if (!value.has("folder_blur")) { value.put("folder_blur", observed == null ? JSONObject.NULL : observed); json(journal, value); } String saved = value.isNull("folder_blur") ? null : value.getString("folder_blur"); if (saved != null && !saved.matches("[0-9]{1,3}")) throw new IOException("Invalid saved folder blur setting"); return saved; }
  /**
   * refreshNeeded() runs first, so a malformed refresh journal throws instead of being deleted.
   */
  void refreshed() throws Exception { if (refreshNeeded()) { Files.delete(new File(store, "refresh.json").toPath()); sync(store); } }
  /**
   * When VerificationStore.recorded reports an entry, its has answer decides the result. Otherwise
   * a verified.json of at most 4096 bytes holding the same profile counts as approval and is
   * recorded in VerificationStore, so later calls take the first path.
   */
  boolean approved(String profile) throws Exception { if (VerificationStore.recorded(VerificationStore.icons(), "theme", profile)) return VerificationStore.has(VerificationStore.icons(), "theme", profile); File f = new File(store, "verified.json"); if (!exists(f)) return false; regular(f, 4096); boolean ok = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).optString("profile").equals(profile); if (ok) VerificationStore.save(VerificationStore.icons(), "theme", profile, true); return ok; }
  /**
   * The profile must be 64 lowercase hex characters. verified.json is written atomically before
   * the VerificationStore entry is saved.
   */
  void approve(String profile) throws Exception { if (!profile.matches("[a-f0-9]{64}")) throw new IOException("Invalid theme verification profile"); json(new File(store, "verified.json"), new JSONObject().put("profile", profile)); VerificationStore.save(VerificationStore.icons(), "theme", profile, true); }

  /**
   * With a journal, each live target must strictly match the "current" snapshot and each original-
   * backup must match the "original" snapshot. A null snapshot requires the path to be absent.
   * Without a journal nothing is checked.
   */
  void verifyCurrent() throws Exception { JSONObject v = state(); if (v == null) return; for (String slot : SLOTS) { verify(target(slot), v.getJSONObject("current").optJSONObject(slot), false); verify(backup(slot, true), v.getJSONObject("original").optJSONObject(slot), false); } }
  /**
   * Any slot name other than "style" maps to theme.xml.
   */
  private File target(String slot) { return slot.equals("style") ? new File(root, "style/1") : new File(root, "theme.xml"); }
  /**
   * The original- backup receives what was live before the first apply of a journal and is what
   * restore puts back. The previous- backup receives what a later apply or a restore displaced,
   * and the committed and restored phases delete it.
   */
  private File backup(String slot, boolean original) { return new File(store, (original ? "original-" : "previous-") + slot); }
  /**
   * Mirrors target() inside work, so the archive members "style/1/..." and "theme.xml" extract
   * straight to these paths.
   */
  private File staged(String slot) { return slot.equals("style") ? new File(work, "style/1") : new File(work, "theme.xml"); }
  /**
   * Missing targets are stored as null, which verify later treats as "must be absent".
   */
  private JSONObject resources() throws Exception { JSONObject out = new JSONObject(); for (String slot : SLOTS) out.put(slot, snapshot(target(slot))); return out; }
  /**
   * A quick test by root inode alone, used by recover to tell whether a slot's move already
   * happened before an interruption. A null expected means the path must be absent. Full verify
   * calls follow.
   */
  private boolean matches(File f, JSONObject expected) throws Exception { if (expected == null) return !exists(f); return exists(f) && Os.lstat(f.getPath()).st_ino == expected.getJSONObject("").getLong("ino"); }
  /**
   * Never overwrites the destination. Both the source and destination directories are synced so
   * both directory entries are durable before the point is reported. ATOMIC_MOVE fails across
   * filesystems instead of copying.
   */
  private void move(File from, File to) throws Exception { if (exists(to)) throw new IOException("Theme destination already exists; originals were kept"); Files.move(from.toPath(), to.toPath(), StandardCopyOption.ATOMIC_MOVE); sync(from.getParentFile()); if (!from.getParentFile().equals(to.getParentFile())) sync(to.getParentFile()); point("move:" + from.getName() + ":" + to.getName()); }
  /**
   * parent_created is journaled before mkdir, so a restore removes the directory even after an
   * interruption right after it was made. The flag is only set once.
   */
  private void parent(JSONObject value) throws Exception { File folder = target("style").getParentFile(); if (!exists(folder)) { if (!value.optBoolean("parent_created")) { value.put("parent_created", true); save(value); } if (!folder.mkdir()) throw new IOException("Cannot prepare icon-style directory"); Os.chmod(folder.getPath(), 0755); sync(root); point("mkdir:style-parent"); } directory(folder); }
  /**
   * Chooses the style tree the archive is built from. With no journal it is the live style/1 if
   * present, else stock. If base_data is false it is the stock path saved in the journal.
   * Otherwise it is the original-style backup, falling back to live style/1 before the first
   * install has moved it there.
   */
  File base() throws Exception { JSONObject value = state(); if (value == null) return exists(target("style")) ? target("style") : stock; if (!value.optBoolean("base_data")) return new File(value.optString("stock", stock.getPath())); File first = backup("style", true); return exists(first) ? first : target("style"); }
  // Only files recorded as archive members (or the candidate archive) may be left in staging before it is wiped.
  private void cleanWork(JSONObject value) throws Exception { if (!exists(work)) return; directory(work); JSONObject allowed = value.optJSONObject("archive_members"); List<File> files = new ArrayList<>(); try (Stream<Path> walk = Files.walk(work.toPath())) { walk.forEach(p -> files.add(p.toFile())); } if (files.size() > 16500) throw new IOException("Unexpected theme staging size"); for (File f : files) { if (Files.isSymbolicLink(f.toPath()) || Os.lstat(f.getPath()).st_uid != Os.getuid()) throw new IOException("Theme staging changed outside VFont"); String rel = work.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/'); if (f.isDirectory()) { boolean ok = rel.isEmpty(); if (allowed != null) for (String key : keys(allowed)) if (key.startsWith(rel + "/")) { ok = true; break; } if (!ok) throw new IOException("Unexpected theme staging directory"); continue; } regular(f, MAX_TOTAL); if (rel.equals("candidate.itz")) continue; boolean partial = rel.endsWith(".vfont-partial"); if (partial) rel = rel.substring(0, rel.length() - ".vfont-partial".length()); if (allowed == null || !allowed.has(rel) || f.length() > MAX_FILE || (!partial && !hash(f).equals(allowed.getString(rel)))) throw new IOException("Unexpected staged theme file; originals were kept"); } files.sort(Comparator.<File>comparingInt(x -> x.getPath().length()).reversed()); for (File f : files) { Files.delete(f.toPath()); point("delete:work:" + f.getName()); } sync(store); }
  /**
   * Every entry is checked before anything is deleted: at most 1500 entries, each a regular file
   * of at most 4 MiB owned by this app and named "<sha>.png", optionally with ".vfont-partial".
   * Complete files must hash to their name. Files not referenced by choices are then deleted,
   * partial files included, so empty choices clear the directory.
   */
  private void cleanImages(JSONObject choices) throws Exception { if (!exists(images)) return; directory(images); Set<String> allowed = new HashSet<>(); for (String slot : keys(choices)) allowed.add(choices.getJSONObject(slot).getString("sha") + ".png"); File[] list = images.listFiles(); if (list == null || list.length > 1500) throw new IOException("Unexpected saved-icon storage"); for (File f : list) { String name = f.getName(); regular(f, 4L * 1024L * 1024L); if (Os.lstat(f.getPath()).st_uid != Os.getuid() || !name.matches("[a-f0-9]{64}\\.png(\\.vfont-partial)?") || (!name.endsWith(".vfont-partial") && !hash(f).equals(name.substring(0, 64)))) throw new IOException("Saved theme icon changed outside VFont"); } for (File f : list) if (!allowed.contains(f.getName())) { Files.delete(f.toPath()); point("delete:image"); } sync(images); }

  /**
   * Extracts only expected members under style/1/ or named theme.xml. Each is written to a
   * CREATE_NEW ".vfont-partial" file, so a leftover partial aborts. The copy is capped at MAX_FILE
   * because the declared entry size may be wrong. Each member must hash to its journaled value, is
   * fsynced, set to mode 0644 and renamed into place. Directories made by createDirectories are
   * then set to 0755 and synced. The final walk expects the staged style directory to exist.
   */
  private void extract(File archive, JSONObject expected) throws Exception { try (ZipFile zip = new ZipFile(archive)) { for (String name : keys(expected)) { if (!name.startsWith("style/1/") && !name.equals("theme.xml")) continue; ZipEntry entry = zip.getEntry(name); if (entry == null || entry.isDirectory() || entry.getSize() < 0 || entry.getSize() > MAX_FILE) throw new IOException("Invalid theme staging archive"); File target = child(work, name), parent = target.getParentFile(); Files.createDirectories(parent.toPath()); File part = new File(parent, target.getName() + ".vfont-partial"); try (InputStream in = zip.getInputStream(entry); OutputStream out = Files.newOutputStream(part.toPath(), StandardOpenOption.CREATE_NEW)) { byte[] b = new byte[65536]; int n; long total = 0; while ((n = in.read(b)) != -1) { total += n; if (total > MAX_FILE) throw new IOException("Theme asset exceeds its limit"); out.write(b, 0, n); } } if (!hash(part).equals(expected.getString(name))) throw new IOException("Theme staging checksum mismatch"); try (FileOutputStream out = new FileOutputStream(part, true)) { out.getFD().sync(); } Os.chmod(part.getPath(), 0644); move(part, target); } } try (Stream<Path> w = Files.walk(staged("style").toPath())) { for (Path p : w.collect(Collectors.toList())) if (Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)) { Os.chmod(p.toString(), 0755); sync(p.toFile()); } } }
  /**
   * Slots are processed in sorted order. Each image of at most 4 MiB is copied once to
   * "<sha>.png", so two slots with identical images share one file. The copy is re-hashed to catch
   * a source that changed during copying, and the target is re-hashed even when it already
   * existed. Returns a map from slot to {"sha"}.
   */
  private JSONObject storeChoices(Map<String, File> choices) throws Exception { if (!exists(images)) { if (!images.mkdir()) throw new IOException("Cannot save theme icon choices"); Os.chmod(images.getPath(), 0700); sync(store); } JSONObject choicesSha = new JSONObject(); for (Map.Entry<String, File> entry : new TreeMap<>(choices).entrySet()) { regular(entry.getValue(), 4L * 1024L * 1024L); String sha = hash(entry.getValue()); File target = new File(images, sha + ".png"); if (!exists(target)) { File part = new File(images, target.getName() + ".vfont-partial"); try (InputStream in = Files.newInputStream(entry.getValue().toPath()); OutputStream out = Files.newOutputStream(part.toPath(), StandardOpenOption.CREATE_NEW)) { FullThemeStore.copyStream(in, out); } if (!hash(part).equals(sha)) throw new IOException("The selected icon changed while it was copied"); try (FileOutputStream out = new FileOutputStream(part, true)) { out.getFD().sync(); } Os.chmod(part.getPath(), 0600); move(part, target); } if (!hash(target).equals(sha)) throw new IOException("The selected icon changed while it was saved"); choicesSha.put(entry.getKey(), new JSONObject().put("sha", sha)); } return choicesSha; }
  /**
   * Returns an empty map when there is no journal. Otherwise each saved choice needs a 64-hex name
   * and a file whose content still hashes to it; hash() throws if the file is missing.
   */
  Map<String, File> choices() throws Exception { JSONObject value = state(); Map<String, File> out = new TreeMap<>(); if (value != null) for (String slot : keys(value.getJSONObject("choices"))) { String sha = value.getJSONObject("choices").getJSONObject(slot).getString("sha"); if (!sha.matches("[a-f0-9]{64}")) throw new IOException("Invalid saved theme icon"); File f = new File(images, sha + ".png"); if (!hash(f).equals(sha)) throw new IOException("Saved theme icon changed"); out.put(slot, f); } return out; }
  // Journals each step (staging, then installing) so recover() can finish or roll back after an interruption.
  void apply(Map<String, File> choices, String installedProfile, boolean trial, boolean originalResourcesExist, String transactionId) throws Exception { if (choices.isEmpty() || choices.size() > 500) throw new IOException("Select between one and 500 theme icons"); recover(); JSONObject value = state(); long added = 0, originalBytes = 0; for (File f : choices.values()) { regular(f, 4L * 1024L * 1024L); added += f.length(); } JSONObject baseTree = snapshot(base()); if (baseTree == null) throw new IOException("The original icon style is missing"); for (String key : keys(baseTree)) { JSONObject v = baseTree.getJSONObject(key); if (!v.getBoolean("d")) originalBytes += v.getLong("size"); } if (added > MAX_TOTAL || originalBytes + added * 4L > MAX_TOTAL) throw new IOException("Selected theme icons exceed the supported size"); long staging = originalBytes + added * 4L; if (root.getUsableSpace() < staging * 2L + added + 64L * 1024L * 1024L) throw new IOException("Not enough free storage to retain and stage the theme safely"); if (value == null) value = new JSONObject().put("schema", 1).put("root", root.getPath()).put("root_identity", identity(root)).put("original", resources()).put("current", resources()).put("choices", new JSONObject()).put("base_data", originalResourcesExist).put("stock", stock.getPath()).put("profile", installedProfile).put("parent_created", false); else if (!value.getString("profile").equals(installedProfile)) throw new IOException("Theme software changed; restore the saved original first"); for (String slot : SLOTS) verify(target(slot), value.getJSONObject("current").optJSONObject(slot), false); value.put("phase", "staging").put("first", value.getJSONObject("choices").length() == 0).put("old", value.getJSONObject("current")); save(value); if (!work.mkdir()) throw new IOException("Theme staging directory already exists"); Os.chmod(work.getPath(), 0700); sync(store); point("mkdir:work"); JSONObject storedChoices = storeChoices(choices); Map<String, File> stored = new TreeMap<>(); for (String slot : keys(storedChoices)) stored.put(slot, new File(images, storedChoices.getJSONObject(slot).getString("sha") + ".png")); File archive = new File(work, "candidate.itz"); Map<String, String> archiveShas = IconThemeArchive.write(base(), stored, "9900990", archive); value.put("archive_members", new JSONObject(archiveShas)); save(value); extract(archive, value.getJSONObject("archive_members")); JSONObject nextState = new JSONObject(); for (String slot : SLOTS) nextState.put(slot, snapshot(staged(slot))); value.put("next", nextState).put("next_choices", storedChoices).put("next_trial", trial).put("phase", "installing").put("tx", transactionId); save(value); recover(); }
  // Resumes an unfinished transaction from its journaled phase; returns false when nothing was pending.
  boolean recover() throws Exception { JSONObject value = state(); if (value == null || value.getString("phase").equals("active")) return false; String phase = value.getString("phase"); if (phase.equals("staging")) { cleanWork(value); cleanImages(value.getJSONObject("choices")); if (value.getJSONObject("choices").length() == 0) { Files.delete(stateFile.toPath()); sync(store); } else { value.put("phase", "active"); save(value); } return true; } if (phase.equals("installing")) { requestRefresh(); JSONObject next = value.getJSONObject("next"), previous = value.getJSONObject("old"); boolean first = value.getBoolean("first"); for (String slot : SLOTS) { if (slot.equals("style")) parent(value); File live = target(slot), backup = backup(slot, first); JSONObject after = next.optJSONObject(slot), before = previous.optJSONObject(slot); if (matches(live, after)) { verify(live, after, false); verify(backup, before, false); } else { if (exists(live)) { verify(live, before, false); verify(backup, null, false); move(live, backup); } verify(backup, before, false); verify(live, null, false); verify(staged(slot), after, false); move(staged(slot), live); } } value.put("current", next).put("choices", value.getJSONObject("next_choices")).put("trial", value.getBoolean("next_trial")).put("phase", "committed"); save(value); phase = "committed"; } if (phase.equals("committed")) { for (String slot : SLOTS) verify(target(slot), value.getJSONObject("current").optJSONObject(slot), false); if (!value.getBoolean("first")) for (String slot : SLOTS) remove(backup(slot, false), value.getJSONObject("old").optJSONObject(slot)); cleanWork(value); cleanImages(value.getJSONObject("choices")); for (String key : new String[]{"next", "next_choices", "next_trial", "old", "archive_members"}) value.remove(key); value.put("phase", "active"); save(value); return true; } if (phase.equals("restoring")) { requestRefresh(); for (String slot : new String[]{"style", "renderer"}) { File live = target(slot), original = backup(slot, true), previous = backup(slot, false); JSONObject first = value.getJSONObject("original").optJSONObject(slot), trial = value.getJSONObject("current").optJSONObject(slot); if (matches(live, first)) { verify(live, first, false); verify(original, null, false); continue; } if (exists(live)) { verify(live, trial, false); verify(previous, null, false); move(live, previous); } verify(live, null, false); verify(original, first, false); if (first != null) move(original, live); } value.put("phase", "restored"); save(value); phase = "restored"; } if (phase.equals("restored")) { for (String slot : SLOTS) { verify(target(slot), value.getJSONObject("original").optJSONObject(slot), false); remove(backup(slot, false), value.getJSONObject("current").optJSONObject(slot)); } cleanImages(new JSONObject()); cleanWork(value); File styleParent = target("style").getParentFile(); if (value.optBoolean("parent_created") && exists(styleParent)) { directory(styleParent); String[] names = styleParent.list(); if (names != null && names.length == 0) { Files.delete(styleParent.toPath()); sync(root); point("delete:style-parent"); } } Files.delete(stateFile.toPath()); sync(store); point("journal:removed"); return true; } throw new IOException("Unknown theme transaction phase; originals were kept"); }
  /**
   * Finishes any pending transaction first. Then the live targets must match "current" before the
   * phase is journaled as "restoring", so an interruption resumes the restore. recover() then
   * moves the live resources to previous- and original- back into place, and finally deletes the
   * backups, images, staging, an empty style parent it created and the journal. Without a journal
   * it does nothing.
   */
  void restore() throws Exception { recover(); JSONObject value = state(); if (value == null) return; for (String slot : SLOTS) verify(target(slot), value.getJSONObject("current").optJSONObject(slot), false); value.put("phase", "restoring"); save(value); recover(); }
}
