/*
 * Runs SetRingtoneService for one track at a time and reads the outcome from its RINGTONE_SET or
 * ERROR broadcast. It checks that the track is stored through the content resolver in the standard
 * folder for its ringtone type and made that type's default. set wraps the URL in an AudioItem for
 * the Audio565671 folder and returns the newest broadcast. assertStored then reads the
 * RELATIVE_PATH column and the whole content behind the reported URI.
 */
package com.mivorio.dev842139.app1005919;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String PREFIX = "com.mivorio.dev842139.app1005919.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    private TestSupport.Broadcasts broadcasts;

    @Before
    public void setUp() {
        TestSupport.newProcess();
        broadcasts = new TestSupport.Broadcasts(PREFIX + "RINGTONE_SET", PREFIX + "ERROR");
    }

    private Intent set(String url, int type) {
        AudioItem item = new AudioItem(url, "Tone", "", StreamType.STREAM);
        TestSupport.run(SetRingtoneService.class, new Intent(app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", "Audio565671")
                .putExtra(PREFIX + "RINGTONE_TYPE", type));
        // The newest broadcast belongs to this run, since the recorder also keeps those from
        // earlier calls in the same test.
        return broadcasts.received.get(broadcasts.received.size() - 1);
    }

    private void assertStored(Intent done, String folder, int size) throws Exception {
        Uri uri = Uri.parse(done.getStringExtra(PREFIX + "URI"));
        try (Cursor cursor = app.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // The stored relative path is expected to be the folder name followed by a slash.
            assertEquals(folder + "/", cursor.getString(0));
        }
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            int total = 0;
            // Reads 1000 bytes at a time until read returns -1, so size is compared with the whole
            // stored content.
            for (int n; (n = in.read(new byte[1000])) != -1; ) {
                total += n;
            }
            assertEquals(size, total);
        }
    }

    @Test
    public void assetTrackBecomesTheDefaultOfEachType() throws Exception {
        // Types and folders are paired by index, for example TYPE_NOTIFICATION with
        // DIRECTORY_NOTIFICATIONS.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        for (int i = 0; i < types.length; i++) {
            Intent done = set("tone_a.wav", types[i]);
            assertEquals(PREFIX + "RINGTONE_SET", done.getAction());
            assertEquals(Uri.parse(done.getStringExtra(PREFIX + "URI")), RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
            assertStored(done, folders[i], 8044);
        }
    }

    @Test
    public void httpTrackIsDownloadedAndAMissingAssetIsAnError() throws Exception {
        // A 500-byte body served as /song.mp3; the stored copy is expected to hold all 500 bytes.
        HttpServer server = TestSupport.startServer(0, new byte[500], new CountDownLatch(0));
        try {
            Intent done = set(TestSupport.url(server, "/song.mp3"), RingtoneManager.TYPE_NOTIFICATION);
            assertEquals(PREFIX + "RINGTONE_SET", done.getAction());
            assertStored(done, Environment.DIRECTORY_NOTIFICATIONS, 500);
        } finally {
            server.stop(0);
        }
        // An asset name that is absent is expected to give an ERROR broadcast with a non-empty
        // message.
        Intent error = set("missing.wav", RingtoneManager.TYPE_ALARM);
        assertEquals(PREFIX + "ERROR", error.getAction());
        assertTrue(error.getStringExtra(PREFIX + "ERROR_MESSAGE").length() > 0);
    }
}
