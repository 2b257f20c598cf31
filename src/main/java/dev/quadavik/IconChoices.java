/*
 * Keeps one JSON icon choice per app component in the private "icon-choices" preferences, keyed by
 * the flattened `ComponentName`, and turns it into a `Drawable`. The sources are checked in order:
 * a saved photo, another activity's icon, a theme icon, a pack drawable, and finally the item's
 * own theme default. `importPhoto` copies a picked image, fits it into a 256×256 PNG under
 * `icon-images`, and records it through `save`. `saveAll` deletes photos that are no longer
 * referenced and runs theme cleanup only after the preferences commit succeeds.
 */
package dev.quadavik;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ImageDecoder;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

final class IconChoices {
  /**
   * A missing key reads as "{}", and unparsable JSON or any other failure also yields an empty
   * object, so callers never see an exception here.
   */
  static JSONObject get(Context context, ComponentName c) {
    try {
      return new JSONObject(context.getSharedPreferences("icon-choices", Context.MODE_PRIVATE).getString(c.flattenToString(), "{}"));
    } catch (Exception e) {
      return new JSONObject();
    }
  }

  static File photo(Context context, String name) {
    // Accepts exactly 32 lowercase hex digits plus ".png", the shape `importPhoto` produces from a
    // UUID without dashes. Names with path separators or ".." cannot leave `icon-images`.
    if (!name.matches("[a-f0-9]{32}\\.png")) {
      throw new IllegalArgumentException("Invalid saved image");
    }
    return new File(new File(context.getFilesDir(), "icon-images"), name);
  }

  static void save(Context context, ComponentName c, JSONObject value) throws Exception {
    // `Map.of` rejects a null component or value with a `NullPointerException`.
    saveAll(context, Map.of(c, value));
  }

  static void saveAll(Context context, Map<ComponentName, JSONObject> choices) {
    if (choices.isEmpty()) {
      return;
    }
    var editor = context.getSharedPreferences("icon-choices", Context.MODE_PRIVATE).edit();
    var removed = new ArrayList<File>();
    var deletingThemes = false;
    for (var entry : choices.entrySet()) {
      var stored = get(context, entry.getKey());
      var value = entry.getValue();
      var oldPhoto = stored.optString("photo");
      // A photo is dropped only if the new value names a different one; for example, a stored
      // "photo" replaced by {} compares against "" and is queued. A stored name failing the
      // `photo` check throws here, before anything is committed.
      if (!oldPhoto.isEmpty() && !oldPhoto.equals(value.optString("photo"))) {
        removed.add(photo(context, oldPhoto));
      }
      // Set if any replaced entry had a theme, even when the new value keeps the same theme.
      deletingThemes |= stored.has("theme");
      editor.putString(entry.getKey().flattenToString(), value.toString());
    }
    // Deletions wait until the commit succeeds, so a failed save never leaves a stored choice
    // pointing at a deleted file.
    if (!editor.commit()) {
      throw new IllegalStateException("Could not save icon choices");
    }
    for (var file : removed) {
      file.delete();
    }
    if (deletingThemes) {
      ThemeImports.cleanup(context);
    }
  }

  static Drawable drawable(Context context, IconPacks.Entry item, IconPacks.Pack pack) throws Exception {
    var chosen = get(context, item.component);
    var photoName = chosen.optString("photo");
    if (!photoName.isEmpty()) {
      var out = Drawable.createFromPath(photo(context, photoName).getPath());
      if (out == null) {
        throw new IllegalStateException("Choose the image again for " + item.label);
      }
      return out;
    }
    if (chosen.has("app")) {
      var source = ComponentName.unflattenFromString(chosen.getString("app"));
      if (source == null) {
        throw new IllegalStateException("Choose the source app again");
      }
      return context.getPackageManager().getActivityIcon(source);
    }
    if (chosen.has("theme")) {
      return ThemeImports.drawable(context, chosen.getString("theme"), chosen.getString("icon"));
    }
    // Used when the choice names a pack or the item has no theme. Each missing field falls back to
    // the item's pack and drawable; for example, {} on an item with an empty `themeId` uses
    // `pack.pkg` and `item.drawableName`.
    if (chosen.has("pack") || item.themeId.isEmpty()) {
      var packageName = chosen.optString("pack", pack.pkg);
      var drawableName = chosen.optString("drawable",
          item.drawableName == null ? "" : item.drawableName);
      if (packageName.isEmpty() || drawableName.isEmpty()) {
        throw new IllegalStateException("Choose an icon for " + item.label);
      }
      var resources = context.getPackageManager().getResourcesForApplication(packageName);
      var icon = resources.getIdentifier(drawableName, "drawable", packageName);
      // `getIdentifier` returns 0 when the pack has no drawable of that name.
      if (icon == 0) {
        throw new IllegalStateException("Icon unavailable. Choose another icon for " + item.label);
      }
      return resources.getDrawable(icon, null);
    }
    // An item with a theme and no explicit choice shows its own theme icon.
    return ThemeImports.drawable(context, item.themeId, item.drawableName);
  }

  static Bitmap bitmap(Context context, IconPacks.Entry item, IconPacks.Pack pack) throws Exception {
    return IconPacks.bitmap(drawable(context, item, pack));
  }

  static boolean ready(Context context, IconPacks.Entry item) {
    // `length()` counts stored keys, so any saved choice makes a supported item ready even without
    // its own artwork.
    return item.supported && (item.hasArtwork() || get(context, item.component).length() != 0);
  }

  static void importPhoto(Context context, ComponentName component, Uri uri) throws Exception {
    var temp = File.createTempFile("icon-import-", ".image", context.getCacheDir());
    File output = null;
    try {
      try (var input = context.getContentResolver().openInputStream(uri);
          var stream = new FileOutputStream(temp)) {
        if (input == null) {
          throw new IllegalArgumentException("Image unavailable");
        }
        var buffer = new byte[16 * 1024];
        var total = 0;
        for (int read; (read = input.read(buffer)) != -1; ) {
          total += read;
          // The 32 MB cap is checked on the running total, so an oversized stream stops mid-copy
          // instead of filling the cache.
          if (total > 32 * 1024 * 1024) {
            throw new IllegalArgumentException("Choose an image smaller than 32 MB");
          }
          stream.write(buffer, 0, read);
        }
      }
      var source = ImageDecoder.createSource(temp);
      var bitmap = ImageDecoder.decodeBitmap(source, (decoder, info, decodeSource) -> {
        var width = info.getSize().getWidth();
        var height = info.getSize().getHeight();
        if (width < 1 || height < 1 || width > 100_000 || height > 100_000) {
          throw new IllegalArgumentException("Unsupported image dimensions");
        }
        // The longer side is capped at 256 and smaller images are not enlarged here; for example,
        // 1024×512 gives scale 0.25 and decodes at 256×128.
        var scale = Math.min(1f, 256f / Math.max(width, height));
        decoder.setTargetSize(Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)));
        // A software bitmap is needed because it is drawn onto a software `Canvas` below.
        decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
      });
      var square = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
      try {
        // Fit the decoded image centred inside the square canvas.
        var scale = Math.min(square.getWidth() / (float) bitmap.getWidth(),
            square.getHeight() / (float) bitmap.getHeight());
        var width = bitmap.getWidth() * scale;
        var height = bitmap.getHeight() * scale;
        new Canvas(square).drawBitmap(bitmap, null, new RectF(
            (square.getWidth() - width) / 2f, (square.getHeight() - height) / 2f,
            (square.getWidth() + width) / 2f, (square.getHeight() + height) / 2f), new Paint(Paint.FILTER_BITMAP_FLAG));
        var name = UUID.randomUUID().toString().replace("-", "") + ".png";
        output = photo(context, name);
        if (!output.getParentFile().isDirectory() && !output.getParentFile().mkdirs()) {
          throw new IllegalStateException("Could not save image");
        }
        try (var stream = new FileOutputStream(output)) {
          if (!square.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
            throw new IllegalStateException("Could not save image");
          }
          // The file is synced before its name is stored, so a saved choice does not point at
          // unflushed data.
          stream.getFD().sync();
        }
        // Replaces the whole choice with only the photo, so `saveAll` deletes any earlier photo
        // and earlier source fields are gone.
        save(context, component, new JSONObject().put("photo", name));
      } finally {
        bitmap.recycle();
        square.recycle();
      }
      temp.delete();
    } catch (Throwable failure) {
      temp.delete();
      if (output != null) {
        output.delete();
      }
      throw failure;
    }
  }
}
