/*
 * Maps each remote WebM gift-effect URL to a file in the app cache directory, named by the URL's
 * SHA-256 hex, and keeps that directory under 512 MiB by evicting the oldest files first. resolve
 * never downloads: it posts to the main thread either a file URI for a cached copy or the remote
 * URL itself. prefetch downloads on one background thread into a ".part" file and renames it into
 * place on success. beginPlayback raises a shared volatile flag that makes in-progress or queued
 * downloads abort at their checkpoints, and endPlayback clears it and prefetches again. release
 * stops the executor and suppresses any pending callbacks.
 */
package com.aliyun.interaction.app.component;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Single-thread filesystem cache for WebM gift effects. */
final class GiftEffectCache {

    /**
     * onReady receives either a file URI string or the original remote URL; both calls run on the
     * main thread and are skipped once released.
     */
    interface Callback {
        void onReady(String source);
        void onError();
    }

    /**
     * The cap counts only ".webm" files, so ".part" downloads do not count toward it.
     */
    private static final long MAX_CACHE_BYTES = 512L * 1024L * 1024L;
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;
    private static final int BUFFER_SIZE = 65536;

    private final File cacheDirectory;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds URLs that are queued or downloading; add returning false is what drops duplicate
     * prefetches, and the task's finally removes the entry.
     */
    private final Set<String> inFlight = Collections.synchronizedSet(new HashSet<String>());
    private volatile boolean released;
    /**
     * Volatile because the executor thread reads it between chunks while the main thread sets it.
     */
    private volatile boolean playbackActive;

    GiftEffectCache(Context context) {
        cacheDirectory = new File(context.getCacheDir(), "qmag_gift_effects");
    }

    /**
     * Only checks the disk; a null callback makes postError return without posting anything, and a
     * hashing failure is reported as an error.
     */
    void resolve(final String remoteUrl, final Callback callback) {
        if (TextUtils.isEmpty(remoteUrl) || callback == null || released) {
            postError(callback);
            return;
        }

        try {
            final File cached = cacheFile(remoteUrl);
            if (cached.isFile() && cached.length() > 0) {
                // Touching the modification time makes trimCache treat this file as recently used,
                // giving least-recently-used eviction.
                cached.setLastModified(System.currentTimeMillis());
                postReady(callback, Uri.fromFile(cached).toString());
                return;
            }
        } catch (Throwable ignored) {
            postError(callback);
            return;
        }

        // A cache miss falls back to streaming the remote URL; caching it takes a separate
        // prefetch call.
        postReady(callback, remoteUrl);
    }

    void beginPlayback() {
        playbackActive = true;
    }

    void endPlayback(String remoteUrl) {
        // The flag is cleared first because prefetch returns early while playbackActive is true.
        playbackActive = false;
        prefetch(remoteUrl);
    }

    void prefetch(final String remoteUrl) {
        // inFlight.add is tested last, so a URL is recorded only when a task will really be
        // submitted.
        if (TextUtils.isEmpty(remoteUrl) || released || playbackActive || !inFlight.add(remoteUrl)) {
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                File temporary = null;
                try {
                    // A task queued before beginPlayback gives up here before touching the
                    // network.
                    ensurePlaybackIdle();
                    ensureCacheDirectory();

                    File cached = cacheFile(remoteUrl);
                    if (cached.isFile() && cached.length() > 0) {
                        cached.setLastModified(System.currentTimeMillis());
                        return;
                    }

                    // Writing to a ".part" name keeps a partial file from matching cacheFile, so
                    // resolve never serves it.
                    temporary = new File(cacheDirectory, cached.getName() + ".part");
                    if (temporary.exists() && !temporary.delete()) {
                        throw new IOException("Unable to clear partial gift effect");
                    }
                    download(remoteUrl, temporary);
                    // Playback may have started after the last chunk was read; the download is
                    // discarded rather than committed.
                    ensurePlaybackIdle();

                    // Any existing target is removed first, so renameTo does not have to replace a
                    // file.
                    if (cached.exists() && !cached.delete()) {
                        throw new IOException("Unable to replace cached gift effect");
                    }
                    if (!temporary.renameTo(cached)) {
                        throw new IOException("Unable to commit cached gift effect");
                    }
                    cached.setLastModified(System.currentTimeMillis());
                    // The new file is passed as the one to keep, so it survives trimming even when
                    // it alone exceeds the cap.
                    trimCache(cached);
                } catch (Throwable ignored) {
                    try {
                        if (temporary != null && temporary.exists()) temporary.delete();
                    } catch (Throwable ignoredTemporary) {}
                } finally {
                    // Clearing the entry lets a later prefetch of the same URL retry.
                    inFlight.remove(remoteUrl);
                }
            }
        });
    }

    void release() {
        released = true;
        playbackActive = false;
        // shutdownNow interrupts a running download, which the per-chunk isInterrupted check turns
        // into an abort.
        executor.shutdownNow();
        inFlight.clear();
        mainHandler.removeCallbacksAndMessages(null);
    }

    private void ensureCacheDirectory() throws IOException {
        if (cacheDirectory.isDirectory()) return;
        // mkdirs can return false when the directory already appeared, so isDirectory is checked
        // again before failing.
        if (!cacheDirectory.mkdirs() && !cacheDirectory.isDirectory()) {
            throw new IOException("Unable to create gift effect cache");
        }
    }

    private File cacheFile(String remoteUrl) throws Exception {
        // SHA-256 gives 32 bytes, so every name is 64 hex characters plus ".webm".
        return new File(cacheDirectory, sha256(remoteUrl) + ".webm");
    }

    private void download(String remoteUrl, File targetFile) throws IOException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(remoteUrl).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setInstanceFollowRedirects(true);
            // Identity encoding keeps the response body byte-for-byte the file that is stored.
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("User-Agent", "QmagLiveGift/1.0");

            int status = connection.getResponseCode();
            // Only 200 is accepted; a 206 partial or a 304 response is treated as a failure.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("Gift effect HTTP " + status);
            }

            byte[] buffer = new byte[BUFFER_SIZE];
            long written = 0;
            try (BufferedInputStream input = new BufferedInputStream(connection.getInputStream(), BUFFER_SIZE);
                 BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(targetFile), BUFFER_SIZE)) {
                int count;
                while ((count = input.read(buffer)) != -1) {
                    if (Thread.currentThread().isInterrupted()) {
                        throw new IOException("Gift effect download interrupted");
                    }
                    // Checked on every 64 KiB chunk, so playback can stop a download in the
                    // middle.
                    ensurePlaybackIdle();
                    output.write(buffer, 0, count);
                    written += count;
                }
                output.flush();
            }
            // An empty body is rejected, matching the length > 0 rule that resolve uses for a
            // cache hit.
            if (written <= 0) throw new IOException("Empty gift effect");
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void ensurePlaybackIdle() throws IOException {
        if (playbackActive) throw new IOException("Gift effect playback has priority");
    }

    /**
     * Sorts oldest first and deletes ".webm" files until the total is within the cap. Example:
     * 300, 200 and 100 MiB (the kept file is newest) total 600; deleting the 300 MiB file leaves
     * 300 ≤ 512, so the loop stops.
     */
    private synchronized void trimCache(File keep) {
        File[] files = cacheDirectory.listFiles();
        if (files == null || files.length == 0) return;

        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File left, File right) {
                return Long.compare(left.lastModified(), right.lastModified());
            }
        });
        long total = 0;
        for (File file : files) {
            if (file.isFile() && file.getName().endsWith(".webm")) total += file.length();
        }
        for (File file : files) {
            if (total <= MAX_CACHE_BYTES) break;
            if (file.equals(keep) || !file.isFile() || !file.getName().endsWith(".webm")) continue;
            long length = file.length();
            if (file.delete()) total -= length;
        }
    }

    private void postReady(final Callback callback, final String source) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!released) callback.onReady(source);
            }
        });
    }

    private void postError(final Callback callback) {
        if (callback == null) return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!released) callback.onError();
            }
        });
    }

    private String sha256(String value) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes("UTF-8"));
        StringBuilder builder = new StringBuilder(digest.length * 2);
        // Masking turns the byte into 0..255, so each byte always yields two hex digits, for
        // example -1 becomes "ff".
        for (byte item : digest) builder.append(String.format("%02x", item & 0xff));
        return builder.toString();
    }
}
