/*
 * Measures and empties the app's internal and external cache directories, walking each
 * recursively. It formats byte counts into a short B, KB, MB or GB string.
 */
package net.ixdenor.guankaoguanxue.util;

import android.content.Context;

import java.io.File;
import java.util.Locale;

public class CacheManager {
  private static final String[] UNITS = {"B", "KB", "MB", "GB"};

  public static String getFormatSize(long size) {
    double value = size;
    int unit = 0;
    // Divides by 1024 until below 1024 or at GB. For example, 1536 gives "1.50KB" and 500 stays
    // "500B". Because GB is the cap, 2 TiB reads "2048.00GB".
    while (value >= 1024 && unit < UNITS.length - 1) {
      value /= 1024;
      unit++;
    }
    return unit == 0 ? size + UNITS[0] : String.format(Locale.US, "%.2f%s", value, UNITS[unit]);
  }

  public static String getTotalCacheSize(Context context) {
    return getFormatSize(getFolderSize(context.getCacheDir()) + getFolderSize(context.getExternalCacheDir()));
  }

  public static void clearAllCache(Context context) {
    deleteContents(context.getCacheDir());
    deleteContents(context.getExternalCacheDir());
  }

  private static long getFolderSize(File file) {
    // A missing directory counts as 0, so a device without external cache still gets a total.
    if (file == null || !file.exists()) {
      return 0;
    }
    if (file.isFile()) {
      return file.length();
    }
    long size = 0;
    for (File child : file.listFiles()) {
      size += getFolderSize(child);
    }
    return size;
  }

  private static void deleteContents(File folder) {
    if (folder != null && folder.isDirectory()) {
      for (File child : folder.listFiles()) {
        // A child is emptied before it is deleted because File.delete fails on a non-empty
        // directory. The top folder itself is kept.
        deleteContents(child);
        child.delete();
      }
    }
  }
}
