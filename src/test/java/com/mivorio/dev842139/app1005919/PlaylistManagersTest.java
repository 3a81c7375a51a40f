/*
 * Drives the five playlist manager services through expanding, saving, loading and cancelling.
 * Each result is checked by the local broadcasts the service sends and by the playlist and status
 * it keeps. Manager ties a service class to the static setter and getter of its playlist and to
 * the reader of its stored PlaylistStatus, so one test body can loop over all five. expand and
 * load build the intents: the action names come from the class name, while the extras share the
 * PlaylistManager prefix.
 */
package com.mivorio.dev842139.app1005919;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ContextWrapper;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    private static final String EXTRA = "com.mivorio.dev842139.app1005919.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.newProcess();
    }

    /**
     * One of the five managers: its class, how its playlist is handed over and read, and its stored
     * status.
     */
    private static final class Manager {
        final Class<? extends IntentService> type;
        final Consumer<Playlist> setPlaylist;
        final Supplier<Playlist> getPlaylist;
        final Function<ContextWrapper, PlaylistStatus> status;

        Manager(Class<? extends IntentService> type, Consumer<Playlist> setPlaylist, Supplier<Playlist> getPlaylist,
                Function<ContextWrapper, PlaylistStatus> status) {
            this.type = type;
            this.setPlaylist = setPlaylist;
            this.getPlaylist = getPlaylist;
            this.status = status;
        }

        /**
         * Turns the underscores of the simple name into dots, so Audio565671_PlaylistManager gives
         * com.mivorio.dev842139.app1005919.Audio565671.PlaylistManager. as the prefix of its
         * actions and broadcasts.
         */
        String prefix() {
            return "com.mivorio.dev842139.app1005919." + type.getSimpleName().replace("_", ".") + ".";
        }
    }

    private static final Manager[] MANAGERS = {
            new Manager(Audio565661_PlaylistManager.class, Audio565661_PlaylistManager::setSharedPlaylist,
                    Audio565661_PlaylistManager::getSharedPlaylist, Audio565661_PlaylistManager::readStatus),
            new Manager(Audio565667_PlaylistManager.class, Audio565667_PlaylistManager::setLoadedPlaylist,
                    Audio565667_PlaylistManager::getLoadedPlaylist, Audio565667_PlaylistManager::getStatus),
            new Manager(Audio565671_PlaylistManager.class, Audio565671_PlaylistManager::setCurrentPlaylist,
                    Audio565671_PlaylistManager::getCurrentPlaylist, Audio565671_PlaylistManager::getStatus),
            new Manager(Audio565676_PlaylistManager.class, Audio565676_PlaylistManager::setCurrentPlaylist,
                    Audio565676_PlaylistManager::getCurrentPlaylist, Audio565676_PlaylistManager::getStatus),
            new Manager(Audio565679_PlaylistManager.class, Audio565679_PlaylistManager::setCurrentPlaylist,
                    Audio565679_PlaylistManager::getCurrentPlaylist, Audio565679_PlaylistManager::readStatus),
    };

    /**
     * Seeds the manager with a playlist built with no tracks added, then asks it to expand the
     * four Audio565671 track arrays into it; SAVE_AFTER_EXPANDING is expected to make it also
     * write the result to filename, which PLAYLIST_SAVED confirms.
     */
    private Intent expand(Manager manager, String filename) {
        manager.setPlaylist.accept(new Playlist.PlaylistExpander("com.mivorio.dev842139.app1005919.Audio565671", "Audio").build());
        return new Intent(manager.prefix() + "action.EXPAND", null, app, manager.type)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio565671_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio565671_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio565671_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio565671_track_types)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * MAX_AGE_MILLISECS bounds how old the saved file may be: the tests pass 60000 to accept a
     * file just written and 10 to reject one written 20 ms earlier.
     */
    private Intent load(Manager manager, String filename, long maxAge) {
        return new Intent(manager.prefix() + "action.LOAD", null, app, manager.type)
                .putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /**
     * A separate recorder per manager, so each one sees only the broadcasts under that manager's
     * prefix.
     */
    private TestSupport.Broadcasts broadcasts(Manager manager) {
        String prefix = manager.prefix() + "broadcast.";
        return new TestSupport.Broadcasts(prefix + "PLAYLIST_LOADED", prefix + "PLAYLIST_NOT_LOADED",
                prefix + "PLAYLIST_SAVED", prefix + "PLAYLIST_EXPANDED", prefix + "ERROR");
    }

    @Test
    public void eachManagerExpandsSavesAndLoadsItsPlaylist() {
        // Robolectric's media player reports every data source as 3000 ms long, with no
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        for (Manager manager : MANAGERS) {
            TestSupport.Broadcasts broadcasts = broadcasts(manager);
            String filename = manager.type.getSimpleName() + ".json";
            Intent expand = expand(manager, filename);
            // The audio service waits for the list to play it, and takes it as expanded.
            audio.setPlaylist(null);
            audio.onStartCommand(new Intent(audio.getPlayAction())
                    .putExtra("com.mivorio.dev842139.app1005919.extra.PLAYLIST_ID", manager.getPlaylist.get().id)
                    .putExtra("com.mivorio.dev842139.app1005919.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, expand, 0)), 0, 1);
            TestSupport.run(manager.type, expand);
            // The manager's simple name is the assertion message, so a failure names which of the
            // five broke; the expanded broadcast is expected before the saved one.
            assertEquals(manager.type.getSimpleName(), "[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts.actions().toString());
            Playlist expanded = manager.getPlaylist.get();
            assertEquals(3, expanded.size());
            assertEquals(manager.type.getSimpleName(), 3, audio.getPlaylist().size());
            assertEquals(PlaylistStatus.SAVED, manager.status.apply(app));

            // Clearing the playlist makes the load below the only way a list can come back, so
            // isEqualTo compares what was read from the file with what was saved.
            manager.setPlaylist.accept(null);
            TestSupport.run(manager.type, load(manager, filename, 60000L));
            // The index is 2 because the recorder still holds the two broadcasts from the expand
            // run.
            assertEquals(manager.type.getSimpleName(), "PLAYLIST_LOADED", broadcasts.actions().get(2));
            assertTrue(manager.getPlaylist.get().isEqualTo(expanded));
            assertEquals(PlaylistStatus.FRESH, manager.status.apply(app));
        }
    }

    @Test
    public void staleMissingMalformedAndCancelledLoadsAreNotLoaded() throws Exception {
        // MANAGERS[2] is Audio565671_PlaylistManager.
        Manager manager = MANAGERS[2];
        TestSupport.Broadcasts broadcasts = broadcasts(manager);
        // No file by that name exists, which is expected to give status NOT_FOUND.
        TestSupport.run(manager.type, load(manager, "nothing.json", 0L));
        assertEquals("NOT_FOUND", broadcasts.last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // Text that is not a saved playlist is expected to give ERROR_LOADING, both in the
        // broadcast and in the stored status.
        try (OutputStream out = app.openFileOutput("malformed.json", 0)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        TestSupport.run(manager.type, load(manager, "malformed.json", 0L));
        assertEquals("ERROR_LOADING", broadcasts.last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, manager.status.apply(app));

        // Saved, then left for 20 ms so that it is older than the 10 ms limit of the load below.
        new Playlist.PlaylistLoader(PlaylistTest.threeTracks(Playlist.RepeatMode.OFF)).save(app, "old.json");
        Thread.sleep(20);
        TestSupport.run(manager.type, load(manager, "old.json", 10L));
        assertEquals("STALE", broadcasts.last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // Driven by hand so that CANCEL reaches onStartCommand before the load intent is queued;
        // draining the looper is then expected to end that load with an ERROR broadcast of
        // CANCELLED_LOADING and no PLAYLIST_LOADED.
        ServiceController<? extends IntentService> controller = Robolectric.buildService(manager.type).create();
        controller.get().onStartCommand(new Intent(manager.prefix() + "action.CANCEL"), 0, 1);
        // Cleared after the cancel, so the checks below see only what the cancelled load sends.
        broadcasts.received.clear();
        controller.get().onStartCommand(load(manager, "old.json", 0L), 0, 2);
        TestSupport.finish(controller.get());
        assertEquals("CANCELLED_LOADING", broadcasts.last("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertNull(broadcasts.last("PLAYLIST_LOADED"));
    }

    @Test
    public void podcastFeedExpandsIntoItsEpisodesAndAnUnreachableOneAddsNothing() throws Exception {
        Manager manager = MANAGERS[2];
        // This first expansion runs with nothing listening on port 8080, so, as the test name
        // says, the unreachable feed adds nothing and the three track-array items remain.
        TestSupport.run(manager.type, expand(manager, ""));
        assertEquals(3, manager.getPlaylist.get().size());

        // Listening on 8080, where this expansion is expected to find the feed. The server's
        // /feed.xml has two items, and only Episode 1, which has an audio enclosure, is expected
        // to become a fourth track.
        HttpServer server = TestSupport.startServer(8080, new byte[10], new CountDownLatch(0));
        try {
            TestSupport.run(manager.type, expand(manager, ""));
        } finally {
            server.stop(0);
        }
        Playlist expanded = manager.getPlaylist.get();
        assertEquals(4, expanded.size());
        assertEquals("Episode 1", expanded.getItem(3).title);
        assertEquals("http://127.0.0.1:8080/song.mp3", expanded.getItem(3).url);
        assertTrue(expanded.getItem(3).isDownloadable());
    }
}
