/*
 * Checks the track-metadata lookups under Robolectric. HtmlFetchTask runs against a loopback
 * HttpServer that is rebuilt for each test, and its /7.html reply is whatever the status and page
 * fields hold at that moment. The two tag lookups run against values registered with the shadowed
 * MediaMetadataRetriever. Each lookup goes through run(), with one Results object acting as both
 * callback and listener.
 */
package com.mivorio.dev842139.app1005919;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Bound to port 0 on the loopback address, so the system picks a free port, which stream()
     * reads back.
     */
    private HttpServer server;
    /**
     * Read on the server's thread, hence volatile; each test gets a new instance, so every test
     * starts at 200 again.
     */
    private volatile int status = 200;
    private volatile String page;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Only /7.html is answered, though stream() names /;, so a lookup succeeds only if the
        // task asks for the status page.
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Records what a lookup reported.
     */
    private static final class Results implements TrackMetadataCallback, HtmlFetchTask.Listener {
        final List<TrackMetadata> completed = new ArrayList<>();
        /**
         * Each entry is "code html"; in these tests the second part is the stream URL.
         */
        final List<String> errors = new ArrayList<>();
        boolean cancelled;

        /**
         * Ignored: results are read from onComplete and onError only.
         */
        @Override
        public void onMetadataFetched(TrackMetadata metadata) {
        }

        @Override
        public void onError(String html, int errorCode) {
            errors.add(errorCode + " " + html);
        }

        @Override
        public void onComplete(TrackMetadata metadata) {
            completed.add(metadata);
        }

        @Override
        public void onCancelled() {
            cancelled = true;
        }
    }

    @SafeVarargs
    private static <P> Results run(TrackInfoTask<P> task, Results results, P... what) throws Exception {
        task.execute(what);
        try {
            // Waits for the background work to end; a task cancelled before it ran throws
            // CancellationException here.
            task.get();
        } catch (java.util.concurrent.CancellationException e) {
            // Reported through onCancelled.
        }
        TestSupport.idleMain();
        return results;
    }

    private String stream() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;";
    }

    /**
     * Exactly one onComplete is expected, whether the lookup succeeds or fails.
     */
    private Results status(String body) throws Exception {
        page = body;
        Results results = new Results();
        run(new HtmlFetchTask(results, results), results, stream());
        assertEquals(1, results.completed.size());
        return results;
    }

    @Test
    public void liveStreamStatusPageGivesEachField() throws Exception {
        // Fields run current, online, peak, max, total, bitrate; everything after the sixth comma
        // is the description, with its own comma kept.
        Results results = status("<html><body>12,1,40,100,33,128,Artist - Song, live</body></html>");
        assertTrue(results.errors.isEmpty());
        TrackMetadata metadata = results.completed.get(0);
        assertEquals(12, metadata.currentListeners);
        assertEquals(1, metadata.online);
        assertEquals(40, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(33, metadata.totalListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Artist - Song, live", metadata.getDescription());
    }

    @Test
    public void statusPageThatFailsOrIsMalformedGivesNullAndTellsTheListenerWhy() throws Exception {
        // A body with only three fields and one with non-numeric fields both give a null result
        // and code -3.
        for (String malformed : new String[] {"<html><body>12,1,40</body></html>", "<html><body>a,b,c,d,e,f,Song</body></html>"}) {
            Results results = status(malformed);
            assertNull(results.completed.get(0));
            assertEquals("[-3 " + stream() + "]", results.errors.toString());
        }
        // A well-formed body sent with a 404 status gives -1, so the status is judged before the
        // body.
        status = 404;
        Results missing = status("<html><body>12,1,40,100,33,128,Song</body></html>");
        assertNull(missing.completed.get(0));
        assertEquals("[-1 " + stream() + "]", missing.errors.toString());
        // Captured before the server stops; with nothing listening, the connection fails and gives
        // code -2.
        String down = stream();
        server.stop(0);
        Results results = new Results();
        run(new HtmlFetchTask(results, results), results, down);
        assertNull(results.completed.get(0));
        assertEquals("[-2 " + down + "]", results.errors.toString());
    }

    @Test
    public void cancelledLookupReportsOnlyTheCancel() throws Exception {
        page = "1,1,1,1,1,1,Song";
        Results results = new Results();
        HtmlFetchTask task = new HtmlFetchTask(results, results);
        // Cancelled before execute, so AsyncTask calls onCancelled instead of onPostExecute;
        // neither a result nor an error may follow.
        task.cancel(true);
        run(task, results, stream());
        assertTrue(results.cancelled);
        assertTrue(results.completed.isEmpty() && results.errors.isEmpty());
    }

    @Test
    public void fileTagsBecomeMetadataAndNoTagsGiveEmpty() throws Exception {
        String url = "http://127.0.0.1/song.mp3";
        // The shadow finds tags by data source, so the URL and the empty header map must match
        // what UrlMetadataTask sets.
        DataSource source = DataSource.toDataSource(url, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // Given in bit/s: 192000 is expected back as 192 kbit/s.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, "192000");
        Results results = new Results();
        run(new UrlMetadataTask(results), results, url);
        TrackMetadata metadata = results.completed.get(0);
        assertEquals("Band, 1999", metadata.getDescription());
        assertEquals(192, metadata.bitrate);

        // Nothing is registered for this asset, so the shared TrackMetadata.empty() instance is
        // expected, checked by identity.
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio565671/tone_a.wav");
        Results asset = new Results();
        run(new AssetMetadataTask(asset), asset, afd);
        assertSame(TrackMetadata.empty(), asset.completed.get(0));
        assertFalse(asset.cancelled);
    }
}
