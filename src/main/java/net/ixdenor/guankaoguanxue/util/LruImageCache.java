/*
 * Volley ImageLoader's memory cache: bitmaps are keyed by URL and the least recently used are
 * evicted once their byte total passes an eighth of the app's memory class.
 */
package net.ixdenor.guankaoguanxue.util;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

public class LruImageCache implements ImageLoader.ImageCache {
  private final LruCache<String, Bitmap> cache;

  public LruImageCache(Context context) {
    int memoryClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
    // an eighth of the app's memory, in bytes
    cache = new LruCache<String, Bitmap>(memoryClass * 1024 * 1024 / 8) {
      @Override
      protected int sizeOf(String key, Bitmap bitmap) {
        // Sizes are measured in bytes to match the budget's unit.
        return bitmap.getByteCount();
      }
    };
  }

  @Override
  public Bitmap getBitmap(String url) {
    return cache.get(url);
  }

  @Override
  public void putBitmap(String url, Bitmap bitmap) {
    cache.put(url, bitmap);
  }
}
