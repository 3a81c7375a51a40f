/*
 * Drives AudioService directly through onStartCommand, with intents built from the service's own
 * action getters and an optional TRACK_INDEX extra, idling the main looper after each so the state
 * broadcasts arrive. ShadowMediaPlayer reports 3000 ms per track, so idleFor can carry a track to
 * its end. The tests cover the controls and their broadcasts, what happens at the end of a track
 * under each repeat mode, and playing a list that has not been loaded, which the playlist manager
 * loads through a PendingIntent.
 */
package com.mivorio.dev842139.app1005919;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String EXTRA = "com.mivorio.dev842139.app1005919.extra.";
    private static final String BROADCAST = "com.mivorio.dev842139.app1005919.broadcast.";
    private final Application app = RuntimeEnvironment.getApplication();
    private TestSupport.Broadcasts broadcasts;
    private AudioService service;

    @Before
    public void setUp() {
        TestSupport.newProcess();
        // The device's part: every track plays for three seconds.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        broadcasts = new TestSupport.Broadcasts(BROADCAST + "STATE_CHANGED", BROADCAST + "NOW_PLAYING_TEXT_CHANGED",
                BROADCAST + "POSITION_CHANGED", BROADCAST + "TRACK_CHANGED", BROADCAST + "ERROR");
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    /**
     * A negative index leaves the TRACK_INDEX extra out.
     */
    private void command(String action, int index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (index >= 0) {
            intent.putExtra(EXTRA + "TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, 1);
        TestSupport.idleMain();
    }

    /**
     * Collects the STATE extra of each STATE_CHANGED broadcast, in order.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts.received) {
            if (intent.getAction().endsWith("STATE_CHANGED")) {
                states.add(intent.getStringExtra(EXTRA + "STATE"));
            }
        }
        return states;
    }

    @Test
    public void playsPausesSeeksMovesAndStops() {
        service.setPlaylist(PlaylistTest.threeTracks(Playlist.RepeatMode.OFF));
        command(service.getPlayAction(), 0);
        // A play command goes through Preparing to Playing; the duration comes from the media
        // info.
        assertEquals("[Preparing, Playing]", states().toString());
        assertEquals("A", broadcasts.last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
        assertEquals(3000, service.getDuration());

        command(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        command(service.getPlayAction(), 0);
        assertEquals("[Preparing, Playing, Paused, Playing]", states().toString());

        service.seekTo(1000);
        TestSupport.idleMain();
        assertEquals(1000, broadcasts.last("POSITION_CHANGED").getIntExtra(EXTRA + "SEEK_POSITION", 0));
        assertEquals(1000, service.getPosition());

        // Next goes from A to B; previous twice goes to A and then to C, so previous wraps to the
        // last track even with repeat OFF.
        command(service.getNextAction(), -1);
        assertEquals("B", service.getTitle());
        command(service.getPreviousAction(), -1);
        command(service.getPreviousAction(), -1);
        assertEquals("C", service.getTitle());
        assertTrue(service.isPlaying() && service.isStreaming());

        command(service.getStopAction(), -1);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        // After stop the position reads -1.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void finishedTrackMovesOnUnderTheRepeatMode() {
        Playlist playlist = PlaylistTest.threeTracks(Playlist.RepeatMode.ALL_TRACKS);
        service.setPlaylist(playlist);
        // Index 2 is the last track; 3100 ms passes its 3000 ms end, so ALL_TRACKS wraps to index
        // 0 and keeps playing, while OFF stops.
        command(service.getPlayAction(), 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        command(service.getPlayAction(), 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
    }

    @Test
    public void playOfAnotherListLoadsItAndPlaysOnceItArrives() throws Exception {
        // A two-track list under another activity's name, saved to other.json for the manager to
        // load.
        Playlist other = new Playlist.PlaylistExpander("com.mivorio.dev842139.app1005919.Audio565679", "Other")
                .addTracks(new String[] {"http://localhost/x.mp3", "http://localhost/y.mp3"}, new String[] {"X", "Y"},
                        new String[] {"", ""}, new String[] {"audio", "audio"}).build();
        new Playlist.PlaylistLoader(other).save(app, "other.json");
        service.setPlaylist(PlaylistTest.threeTracks(Playlist.RepeatMode.OFF));

        Intent load = Audio565671_PlaylistManager.createLoadIntent(app, "other.json");
        // The PLAYLIST_ID does not match the current list, so the service stays stopped and sends
        // the load PendingIntent, which starts the playlist manager.
        service.onStartCommand(new Intent(service.getPlayAction())
                .putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYLIST_ID", other.id)
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0)), 0, 1);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        // The manager as Android runs it: destroyed, its worker thread ended, once it has loaded;
        // the track takes a moment to prepare.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3000, 100));
        ServiceController<Audio565671_PlaylistManager> manager = Robolectric.buildService(
                Audio565671_PlaylistManager.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        TestSupport.finish(manager.get());
        manager.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        // Once the list arrives, the service switches to it and plays TRACK_INDEX 1, which is Y.
        assertTrue(service.getPlaylist().isSameAs(other));
        assertEquals("Y", service.getTitle());
        assertEquals(AudioService.PlayerState.Playing, service.getState());
    }
}
