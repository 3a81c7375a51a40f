/*
 * Checks Playlist on its own: building it from the Audio565671 track arrays, how advance picks the
 * next index under each repeat mode and advance reason, shuffling, and saving and reading back
 * through PlaylistLoader. threeTracks builds the fixture that PlaylistManagersTest also uses:
 * three audio-typed tracks, A, B and C, in the Audio565671 folder. advances records the current
 * index after each of three advance calls, or -1 for a call that returned false.
 */
package com.mivorio.dev842139.app1005919;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    static Playlist threeTracks(Playlist.RepeatMode mode) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("com.mivorio.dev842139.app1005919.Audio565671", "Test");
        expander.repeatMode = mode;
        return expander.addTracks(new String[] {"tone_a.wav", "tone_b.wav", "http://localhost/c.mp3"},
                new String[] {"A", "B", "C"}, new String[] {"", "", ""}, new String[] {"audio", "audio", "audio"}).build();
    }

    private static List<Integer> advances(Playlist playlist, Playlist.AdvanceReason reason) {
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // A false return means nothing follows; -1 records that without reading the unchanged
            // index.
            indexes.add(playlist.advance(reason) ? playlist.getCurrentIndex() : -1);
        }
        return indexes;
    }

    @Test
    public void trackArraysBuildTheScreensPlaylist() {
        assertTrue(Playlist.isExpandable(app, R.array.Audio565671_track_types, R.array.Audio565671_track_files));
        Playlist playlist = new Playlist.PlaylistExpander(app).withTrackResources(app, R.array.Audio565671_track_files,
                R.array.Audio565671_track_titles, R.array.Audio565671_track_descriptions, R.array.Audio565671_track_types).build();
        assertEquals(3, playlist.size());
        assertEquals("Tone A", playlist.getItem(0).title);
        assertTrue(playlist.getItem(0).isAssetFile());
        assertTrue(playlist.getItem(2).streamType.isLive());
        assertFalse(playlist.getItem(2).isDownloadable());
    }

    @Test
    public void repeatModesDecideWhatFollowsAFinishedTrack() {
        // With repeat OFF, the track at index 2 has no successor once completed: the third call
        // returns false and the index stays at 2.
        Playlist off = threeTracks(Playlist.RepeatMode.OFF);
        assertEquals("[1, 2, -1]", advances(off, Playlist.AdvanceReason.COMPLETED).toString());
        assertEquals(2, off.getCurrentIndex());
        // ALL_TRACKS wraps from 2 back to 0, while ONE_TRACK keeps returning to index 0.
        assertEquals("[1, 2, 0]", advances(threeTracks(Playlist.RepeatMode.ALL_TRACKS), Playlist.AdvanceReason.COMPLETED).toString());
        assertEquals("[0, 0, 0]", advances(threeTracks(Playlist.RepeatMode.ONE_TRACK), Playlist.AdvanceReason.COMPLETED).toString());
    }

    @Test
    public void manualMovesGoOnPastTheEndsWhateverTheRepeatMode() {
        Playlist playlist = threeTracks(Playlist.RepeatMode.OFF);
        // A manual advance wraps past the end even with repeat OFF, ending at 0, and playPrevious
        // from 0 wraps back to 2.
        assertEquals("[1, 2, 0]", advances(playlist, Playlist.AdvanceReason.MANUAL).toString());
        playlist.playPrevious();
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals("[1, 2, 0]", advances(threeTracks(Playlist.RepeatMode.ONE_TRACK), Playlist.AdvanceReason.MANUAL).toString());
    }

    @Test
    public void shuffleKeepsTheSameItemsAndTheCurrentTrack() {
        Playlist playlist = threeTracks(Playlist.RepeatMode.OFF);
        Playlist original = threeTracks(Playlist.RepeatMode.OFF);
        playlist.setCurrentIndex(1);
        boolean reordered = false;
        // Twenty rounds give shuffle many chances to change the order; every round must keep B as
        // the current track and every original item present.
        for (int i = 0; i < 20; i++) {
            playlist.shuffle();
            reordered |= !playlist.hasSameOrder(original);
            assertEquals("B", playlist.getCurrentItem().title);
            for (int j = 0; j < original.size(); j++) {
                assertTrue(playlist.indexOf(original.getItem(j)) >= 0);
            }
        }
        assertTrue(reordered);
        assertTrue(playlist.isSameAs(original));
    }

    @Test
    public void savedPlaylistReadsBackWithItsSaveTime() throws Exception {
        Playlist playlist = threeTracks(Playlist.RepeatMode.ALL_TRACKS);
        playlist.setCurrentIndex(2);
        // Taken before saving so that savedTime can be checked to be no earlier than the save.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(playlist).save(app, "saved.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(app, "saved.json");
        assertTrue(loader.savedTime >= before);
        // The read playlist is expected to keep its repeat mode, current index 2 and an audio
        // folder equal to the last segment of the name given to the expander.
        Playlist read = loader.readPlaylist(app);
        assertTrue(read.isEqualTo(playlist));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals(2, read.getCurrentIndex());
        assertEquals("Audio565671", read.audioFolder);
    }
}
