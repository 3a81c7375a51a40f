/*
 * Tests AudioCacheService and AudioCacheMap against a local HTTP server from TestSupport that
 * serves 2000 bytes and holds some requests on a latch. Commands go straight to onStartCommand
 * with an action and a FROM_URI key; the service starts FileDownloader services, which the test
 * runs through runStartedServices or builds by hand, and reports progress in broadcasts that
 * TestSupport.Broadcasts collects. The tests follow a download through its statuses, storage,
 * autoplay, the already-cached and delete paths, duplicate queueing and cancelling, saving,
 * loading and merging of cache files, recording into a cache file that is no longer current, and
 * least-recently-used eviction.
 */
package com.mivorio.dev842139.app1005919;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String EXTRA = "com.mivorio.dev842139.app1005919.extra.";
    private static final String ACTION = "com.mivorio.dev842139.app1005919.AudioCache.action.";
    private static final String BROADCAST = "com.mivorio.dev842139.app1005919.AudioCache.broadcast.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counted down in tearDown so a request held on it cannot keep a server thread waiting after
     * the test.
     */
    private final CountDownLatch slow = new CountDownLatch(1);
    private HttpServer server;
    private TestSupport.Broadcasts broadcasts;
    private AudioCacheService service;
    private String song;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        // Port 0 lets the system pick a free port; TestSupport.url builds addresses on it.
        server = TestSupport.startServer(0, new byte[2000], slow);
        song = TestSupport.url(server, "/song.mp3");
        broadcasts = new TestSupport.Broadcasts(BROADCAST + "STATUS_CHANGE", BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED",
                BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "DELETED", BROADCAST + "SAVED", BROADCAST + "LOADED");
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        slow.countDown();
        server.stop(0);
    }

    private void command(String action, String key) {
        service.onStartCommand(new Intent(ACTION + action).putExtra(EXTRA + "FROM_URI", key), 0, 1);
    }

    /**
     * Collects the STATUS extra of each STATUS_CHANGE broadcast, in the order received.
     */
    private List<String> statuses() {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : broadcasts.received) {
            if (intent.getAction().endsWith("STATUS_CHANGE")) {
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return statuses;
    }

    @Test
    public void downloadIsQueuedStoredAnnouncedAndAutoplayed() throws Exception {
        // The cache file named here is the one the later SAVED broadcast reports.
        service.setCurrentFile("downloads.cache");
        Intent play = new Intent("play-when-done");
        service.onStartCommand(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", song)
                .putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getBroadcast(app, 0, play, 0)), 0, 1);
        // A foreground notification is shown while the download is pending and stopped once it is
        // done.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        TestSupport.runStartedServices();

        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
        assertEquals(song, broadcasts.await("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        File file = new File(service.getFilePath(song));
        assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
        assertTrue(file.getName().endsWith(".mp3"));
        assertEquals(2000, file.length());
        assertTrue(service.isStored(song));
        assertTrue(shadowOf(service).isForegroundStopped());
        // The autoplay PendingIntent is sent as a broadcast once the download finishes.
        assertEquals("play-when-done", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals("downloads.cache", broadcasts.await("SAVED").getStringExtra(EXTRA + "FILENAME"));

        // A key already stored is answered with ALREADY_IN_CACHE and its path, and no downloader
        // is started.
        command("DOWNLOAD", song);
        assertEquals(file.getPath(), broadcasts.await("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());

        command("DELETE", song);
        assertEquals(file.getPath(), broadcasts.await("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isStored(song));
    }

    @Test
    public void aPendingKeyIsQueuedOnceAndCanBeCancelled() throws Exception {
        String slowSong = TestSupport.url(server, "/slow.mp3");
        command("DOWNLOAD", slowSong);
        // A second command for a pending key is ignored, so only one downloader intent is
        // recorded.
        command("DOWNLOAD", slowSong);
        Intent download = shadowOf(app).getNextStartedService();
        assertNull(shadowOf(app).getNextStartedService());

        // The downloader is built by hand from the recorded intent; the cancel arrives as a second
        // intent with start id 2 while the slow request is still held, and the latch is released
        // only afterwards.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, download).create().startCommand(0, 1);
        broadcasts.await("DOWNLOADING");
        service.cancelDownload(slowSong);
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        slow.countDown();
        for (int i = 0; i < 300 && service.getItem(slowSong).status != CacheItem.CacheStatus.CANCELLED; i++) {
            TestSupport.idleMain();
            Thread.sleep(10);
        }
        assertEquals(CacheItem.CacheStatus.CANCELLED, service.getItem(slowSong).status);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void savedCacheLoadsBackAndMergesIntoAnotherBeforeItsFileIsDeleted() throws Exception {
        service.setCurrentFile("a.cache");
        TestSupport.runStartedServices();
        // The item is marked available and downloaded before SAVE_CACHE, so the saved file holds
        // it.
        service.setItemAvailable("http://x/a.mp3", true);
        service.setItemStatus("http://x/a.mp3", CacheItem.CacheStatus.DOWNLOADED);
        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE"), 0, 1);
        TestSupport.runStartedServices();
        assertEquals("a.cache", broadcasts.await("SAVED").getStringExtra(EXTRA + "FILENAME"));

        AudioCacheService.registerCache("a.cache", null);
        // A second service opening a.cache reads the saved item back with its status.
        AudioCacheService other = Robolectric.buildService(AudioCacheService.class).create().get();
        other.setCurrentFile("a.cache");
        TestSupport.runStartedServices();
        assertTrue(other.isStored("http://x/a.mp3"));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, other.getItem("http://x/a.mp3").status);

        AudioCacheService third = Robolectric.buildService(AudioCacheService.class).create().get();
        third.setCurrentFile("b.cache");
        TestSupport.runStartedServices();
        third.setItemStatus("http://x/b.mp3", CacheItem.CacheStatus.READY);
        // Merging pulls a.cache's items into b.cache's map alongside its own, then deletes the
        // a.cache file.
        third.mergeAndDelete("a.cache");
        TestSupport.runStartedServices();
        assertTrue(third.containsItem("http://x/a.mp3"));
        assertTrue(third.containsItem("http://x/b.mp3"));
        assertFalse(app.getFileStreamPath("a.cache").exists());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThereByTheUpdater() throws Exception {
        service.setCurrentFile("one.cache");
        TestSupport.runStartedServices();
        // The download is queued while one.cache is current; switching to two.cache before it runs
        // means the result is written into one.cache, read back with AudioCacheLoader, and not
        // into the current map.
        command("DOWNLOAD", song);
        service.setCurrentFile("two.cache");
        TestSupport.runStartedServices();

        assertEquals(song, broadcasts.await("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(service.containsItem(song));
        AudioCacheMap one = AudioCacheLoader.read(app, "one.cache");
        assertTrue(one.isStored(song));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, one.getStatus(song));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void fullMapDropsTheLeastRecentlyUsedItemAndDeletesItsFile() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // Capacity 2; the listener records each removed key with its success flag.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
        new File(map.getDirectory()).mkdirs();
        for (String key : new String[] {"http://x/a.mp3", "http://x/b.mp3"}) {
            map.setFileName(key, map.createFileName(key));
            // One-byte files are written so the deletion can be checked on disk.
            Files.write(new File(map.getFilePath(key)).toPath(), new byte[] {1});
        }
        String oldest = map.getFilePath("http://x/a.mp3");
        // Touching b leaves a as the least recently used, and adding c exceeds the capacity of 2,
        // so a is evicted and its file deleted with success true.
        map.setStatus("http://x/b.mp3", CacheItem.CacheStatus.READY);
        map.setStatus("http://x/c.mp3", CacheItem.CacheStatus.QUEUED);
        assertEquals(Arrays.asList("http://x/a.mp3 true"), deleted);
        assertFalse(map.contains("http://x/a.mp3"));
        assertFalse(new File(oldest).exists());
        assertTrue(map.contains("http://x/b.mp3"));
    }
}
