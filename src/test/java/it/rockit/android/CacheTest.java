/*
 * Tests the two caches. Images fetched by rockitService land in both levels of DiskLruImageCache,
 * memory and disk. The disk cache keeps working after a clear and fails quietly when its folder
 * can't be made. dowloader saves a track once into cacheFile and reuses it.
 */
package it.rockit.android;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import host.Host;
import it.rockit.android.diskcache.DiskLruImageCache;
import it.rockit.android.helper.cacheFile;
import it.rockit.android.helper.dowloader;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 28 and 29: the image cache and the track download cache. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    @Before
    public void setUp() throws Exception {
        App.start();
    }

    @Test
    public void imagesComeThroughTheDiskAndMemoryCache() throws Exception {
        String url = App.backend.base() + "web/img/cover/1.png";
        ImageView cover = new ImageView(RuntimeEnvironment.getApplication());
        Host.rockitService.getimage(url, cover, new Handler(Looper.getMainLooper()));
        Host.until(() -> cover.getDrawable() != null && ((BitmapDrawable) cover.getDrawable()).getBitmap() != null);
        DiskLruImageCache cache = Host.rockitService.imagecache;
        // hasKey checks the memory level and containsKey the disk, as clearMem shows by dropping
        // only the first.
        assertTrue(cache.hasKey(url));
        cache.clearMem();
        assertFalse(cache.hasKey(url));
        assertTrue(cache.containsKey(url));
        Bitmap fromDisk = cache.getBitmap(url);
        // Reading from disk decodes the cover again, 48 pixels wide, and puts it back in memory.
        assertEquals(48, fromDisk.getWidth());
        assertTrue(cache.hasKey(url));
    }

    @Test
    public void diskCacheWorksAfterAClearAndWithoutItsFolder() throws Exception {
        DiskLruImageCache cache = new DiskLruImageCache(RuntimeEnvironment.getApplication(), "prova", 1024 * 1024, Bitmap.CompressFormat.JPEG, 70, false);
        cache.put("a", new byte[]{1, 2, 3});
        cache.clearCache();
        assertFalse(cache.containsKey("a"));
        cache.put("a", new byte[]{1, 2, 3});
        assertTrue(cache.containsKey("a"));

        // A plain file with the folder's name keeps the cache from creating its directory.
        assertTrue(new File(cache.getCacheFolder().getParentFile(), "occupata").createNewFile());
        DiskLruImageCache broken = new DiskLruImageCache(RuntimeEnvironment.getApplication(), "occupata", 1024 * 1024, Bitmap.CompressFormat.JPEG, 70, false);
        broken.put("a", new byte[]{1, 2, 3});
        // put must not throw when the folder is missing; the entry is simply not kept.
        assertFalse(broken.containsKey("a"));
        broken.clearCache();
    }

    @Test
    public void trackIsDownloadedOnceAndReused() throws Exception {
        cacheFile cache = new cacheFile(RuntimeEnvironment.getApplication());
        String url = App.backend.base() + "audio/101.wav";
        dowloader first = new dowloader(url, cache);
        first.download();
        File file = new File(first.file);
        // A WAV header alone is 44 bytes, so a larger file holds audio data.
        assertTrue(file.length() > 44);
        // Overwriting the file shows whether a second download fetches it again.
        try (FileWriter w = new FileWriter(file)) {
            w.write("kept");
        }
        dowloader again = new dowloader(url, cache);
        again.download();
        assertEquals(first.file, again.file);
        // The same path with unchanged content shows the cached file was reused.
        assertEquals("kept", new String(Files.readAllBytes(file.toPath()), "UTF-8"));

        dowloader stopped = new dowloader(App.backend.base() + "audio/102.wav", cache);
        // Stopping before download leaves file null and makes no download.
        stopped.stop();
        stopped.download();
        assertNull(stopped.file);
        assertTrue(stopped.isStop());
    }
}
