/*
 * Loads remote images into ImageViews, keeping decoded bitmaps in a process-wide LRU cache. load
 * resolves the URL, tags the view with it and shows the placeholder. It then shows a cached bitmap
 * at once or queues a download on a three-thread pool. The worker caches the decoded bitmap and
 * posts it to the view, which shows it only if its tag still equals that URL.
 */
package com.aliyun.interaction.app.component;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import com.aliyun.aliinteraction.uikit.uibase.util.LiveImageUrlResolver;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** 列表缩略图下载缓存。 */
final class GiftImageLoader {
  /**
   * Capacity is in kilobytes: one sixteenth of the heap limit, and never below 4096. A 256 MB heap
   * gives 268435456 / 1024 / 16 = 16384 KB.
   */
  private static final int CACHE_KB = Math.max(4096, (int) (Runtime.getRuntime().maxMemory() / 1024 / 16));
  private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(CACHE_KB) {
    @Override protected int sizeOf(String key, Bitmap value) {
      // Entries are weighed in kilobytes to match CACHE_KB, so a 100x100 ARGB_8888 bitmap counts
      // as 40000 / 1024 = 39.
      return value == null ? 0 : value.getByteCount() / 1024;
    }
  };
  private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);

  private GiftImageLoader() {}

  static void load(final ImageView view, String url) { load(view, url, 0); }

  static void load(final ImageView view, String rawUrl, int placeholderRes) {
    final String url = LiveImageUrlResolver.resolve(rawUrl);
    view.setTag(url);
    if (placeholderRes == 0) view.setImageDrawable(null);
    else view.setImageResource(placeholderRes);
    // Empty or non-HTTP URLs keep the placeholder and start no download.
    if (TextUtils.isEmpty(url) || !LiveImageUrlResolver.isHttpUrl(url)) return;
    Bitmap cached = CACHE.get(url);
    if (cached != null && !cached.isRecycled()) {
      view.setImageBitmap(cached);
      return;
    }
    EXECUTOR.execute(new Runnable() {
      @Override public void run() {
        final Bitmap bitmap = download(url);
        if (bitmap == null) return;
        CACHE.put(url, bitmap);
        view.post(new Runnable() {
          @Override public void run() {
            if (url.equals(view.getTag())) view.setImageBitmap(bitmap);
          }
        });
      }
    });
  }

  private static Bitmap download(String url) {
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(url).openConnection();
      connection.setConnectTimeout(5_000);
      connection.setReadTimeout(8_000);
      connection.setUseCaches(true);
      connection.setInstanceFollowRedirects(true);
      // Any non-2xx response or any exception yields null, and the worker then caches and shows
      // nothing.
      if (connection.getResponseCode() < 200 || connection.getResponseCode() >= 300) return null;
      try (BufferedInputStream stream = new BufferedInputStream(connection.getInputStream())) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeStream(stream, null, options);
      }
    } catch (Exception ignored) {
      return null;
    } finally {
      if (connection != null) connection.disconnect();
    }
  }
}
