/*
 * Runs FileDownloader against a loopback HTTP server and checks four cases through the local
 * broadcasts it sends: a normal download, a cancelled one, error reports and the no-overwrite
 * case. Each test starts with a fresh broadcast manager, a server and a recorder of the five
 * broadcast actions. The server's /song.mp3 body is 3000 bytes of 7, and /slow.mp3 stops after 10
 * bytes until the slow latch opens. request builds each start intent with the source URL, the
 * target path and an extra "tag", which the DOWNLOADED report is expected to copy back.
 */
package com.mivorio.dev842139.app1005919;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String EXTRA = "com.mivorio.dev842139.app1005919.extra.";
    private static final String BROADCAST = "com.mivorio.dev842139.app1005919.FileDownloader.broadcast.";
    private final byte[] song = new byte[3000];
    /**
     * Holds /slow.mp3 half sent; tearDown counts it down so that a failed test does not leave the
     * server thread waiting its full 10 seconds.
     */
    private final CountDownLatch slow = new CountDownLatch(1);
    private HttpServer server;
    private TestSupport.Broadcasts broadcasts;
    private File folder;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        Arrays.fill(song, (byte) 7);
        server = TestSupport.startServer(0, song, slow);
        broadcasts = new TestSupport.Broadcasts(BROADCAST + "DOWNLOADING", BROADCAST + "PROGRESS",
                BROADCAST + "DOWNLOADED", BROADCAST + "CANCELLED", BROADCAST + "ERROR");
        folder = RuntimeEnvironment.getApplication().getFilesDir();
    }

    @After
    public void tearDown() {
        slow.countDown();
        server.stop(0);
    }

    private Intent request(String path, String to) {
        return new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", TestSupport.url(server, path))
                .putExtra(EXTRA + "TO_PATH", to)
                .putExtra("tag", "mine");
    }

    @Test
    public void downloadsIntoTheFolderAndReportsWithTheRequestsExtras() throws Exception {
        // The target is a folder, so the file is expected inside it, named after the last segment
        // of the URL path, song.mp3.
        TestSupport.run(FileDownloader.class, request("/song.mp3", folder.getPath()));
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), broadcasts.actions());
        Intent done = broadcasts.last("DOWNLOADED");
        File file = new File(folder, "song.mp3");
        assertEquals(file.getAbsolutePath(), done.getStringExtra(EXTRA + "TO_PATH"));
        assertEquals("mine", done.getStringExtra("tag"));
        // TOTAL_BYTES is expected to equal the 3000-byte length that the server declares before
        // sending the body.
        assertEquals(3000L, broadcasts.last("PROGRESS").getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        assertArrayEquals(song, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void cancelStopsTheRunningDownloadButAStaleOneIsIgnored() throws Exception {
        File to = new File(folder, "slow.mp3");
        // The service is built and started by hand, not through TestSupport.run, so cancel
        // commands can reach it while the slow download is in progress; awaiting PROGRESS makes
        // sure at least the first 10 bytes have arrived.
        ServiceController<FileDownloader> controller = Robolectric.buildService(FileDownloader.class,
                request("/slow.mp3", to.getPath()).putExtra(EXTRA + "TIMESTAMP", 1000L)).create();
        controller.startCommand(0, 1);
        broadcasts.await("PROGRESS");

        Intent cancel = new Intent("com.mivorio.dev842139.app1005919.FileDownloader.action.CANCEL")
                .putExtra(EXTRA + "FROM_URI", TestSupport.url(server, "/slow.mp3"));
        // This cancel is stamped 900, older than the request's 1000, and is expected to be
        // ignored, so no CANCELLED appears.
        controller.get().onStartCommand(new Intent(cancel).putExtra(EXTRA + "TIMESTAMP", 900L), 0, 2);
        TestSupport.idleMain();
        assertFalse(broadcasts.actions().contains("CANCELLED"));

        // This cancel carries the matching stamp 1000 and is the one expected to stop the
        // download; the latch then opens so the server stops holding back the rest of the body.
        controller.get().onStartCommand(new Intent(cancel).putExtra(EXTRA + "TIMESTAMP", 1000L), 0, 3);
        slow.countDown();
        broadcasts.await("CANCELLED");
        // The file may still exist when CANCELLED arrives, so this polls up to 200 times at 10 ms,
        // about 2 seconds, before asserting that it is gone.
        for (int i = 0; i < 200 && to.exists(); i++) {
            Thread.sleep(10);
        }
        assertFalse(to.exists());
        // Draining the service's looper afterwards shows that neither DOWNLOADED nor ERROR follows
        // the cancel.
        TestSupport.finish(controller.get());
        assertFalse(broadcasts.actions().contains("DOWNLOADED"));
        assertFalse(broadcasts.actions().contains("ERROR"));
    }

    @Test
    public void missingParametersHttpErrorsAndUnacceptableTypesAreErrors() throws Exception {
        TestSupport.run(FileDownloader.class, request("/song.mp3", null));
        assertEquals("Invalid parameters", broadcasts.last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));

        // /missing.html falls into the server's 404 branch, and the error message is expected to
        // include that code.
        TestSupport.run(FileDownloader.class, request("/missing.html", new File(folder, "a").getPath()));
        assertTrue(broadcasts.last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));

        ArrayList<String> html = new ArrayList<>(Arrays.asList("text/html"));
        // /page.html answers 200 with type text/html; charset=utf-8, and listing text/html as
        // unacceptable is expected to turn that response into an error naming the type.
        TestSupport.run(FileDownloader.class, request("/page.html", new File(folder, "b").getPath())
                .putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", html));
        assertTrue(broadcasts.last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertFalse(broadcasts.actions().contains("DOWNLOADED"));
    }

    @Test
    public void withoutOverwriteAnExistingFileIsKept() throws Exception {
        File to = new File(folder, "kept.mp3");
        // With a one-byte file already at the target and OVERWRITE false, the run is expected to
        // report only DOWNLOADED, with no DOWNLOADING or PROGRESS, and to leave that byte in
        // place.
        Files.write(to.toPath(), new byte[] {1});
        TestSupport.run(FileDownloader.class, request("/song.mp3", to.getPath()).putExtra(EXTRA + "OVERWRITE", false));
        assertEquals(Arrays.asList("DOWNLOADED"), broadcasts.actions());
        assertEquals(1, to.length());
    }
}
