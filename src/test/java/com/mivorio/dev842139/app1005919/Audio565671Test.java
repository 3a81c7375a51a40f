/*
 * Drives the Audio565671 activity end to end under Robolectric, with AudioService registered as
 * bindable in the same process. start() builds the activity and then runs the services it started,
 * so the playlist is already expanded and saved when a test begins. The UI helpers (row, click,
 * choose, contextMenu) act on list rows, buttons, the options menu and context menus, then run any
 * queued started services so the next assertion sees the result. The tests cover loading, saving
 * and refreshing the playlist, playback controls, shuffle and repeat preferences, track-info
 * dialogs (one fed by a local HTTP server on port 8080), ringtone permissions and sharing.
 */
package com.mivorio.dev842139.app1005919;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class Audio565671Test {
    /**
     * Prefix of the SharedPreferences file names; prefs() and the track-info test append the
     * activity or playlist-manager name to it.
     */
    private static final String PREFIX = "com.mivorio.dev842139.app1005919.";
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Audio565671> controller;
    private Audio565671 activity;
    private AudioService service;

    @Before
    public void setUp() {
        TestSupport.newProcess();
        // The device's part: every track plays for three seconds.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // External storage starts out mounted; the ringtone-refusal test switches it to removed to
        // reach the no-storage toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * The order matters: the service must be bindable before the activity binds during setup(),
     * and the started services run last, which is what leaves three rows and a SAVED status right
     * after start().
     */
    private void start() throws Exception {
        service = TestSupport.bindable(AudioService.class);
        controller = Robolectric.buildActivity(Audio565671.class).setup();
        activity = controller.get();
        TestSupport.runStartedServices();
    }

    /**
     * RecyclerView creates view holders only after measure and layout, so the list is laid out at
     * a fixed 480x800 first; a position that is not laid out gets a null holder, and reading
     * itemView then throws.
     */
    private View row(int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * The activity forwards controls by starting services, which Robolectric only records, so they
     * are run straight after the click.
     */
    private void click(View view) throws Exception {
        view.performClick();
        TestSupport.runStartedServices();
    }

    private void click(int id) throws Exception {
        click(activity.findViewById(id));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Reads the options menu Robolectric captured when the activity created it; an unknown id
     * gives null.
     */
    private MenuItem option(int id) {
        return shadowOf(activity).getOptionsMenu().findItem(id);
    }

    /**
     * Calls the activity's handler directly rather than going through the menu, then runs the
     * services the handler started.
     */
    private void choose(int id) throws Exception {
        activity.onOptionsItemSelected(option(id));
        TestSupport.runStartedServices();
    }

    /**
     * Fills a fresh ContextMenuBuilder through the row's own context-menu creation, as a long
     * press would.
     */
    private ContextMenu contextMenu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        return menu;
    }

    /**
     * Context items are told apart by group id here: the first item in the group is selected and
     * the handler's result is returned, and false means no item has that group (the ringtone test
     * relies on this to see a missing item).
     */
    private boolean choose(ContextMenu menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return activity.onContextItemSelected(menu.getItem(i));
            }
        }
        return false;
    }

    private PlaylistAdapter adapter() {
        return (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
    }

    private int rows() {
        return adapter().getItemCount();
    }

    /**
     * Takes five strings per track: title, album, artist, year, url. Integer division drops an
     * incomplete trailing group, so 10 strings give two tracks, the second with its title at f[5]
     * and url at f[9]. Album, artist and year are set on the built items afterwards, since
     * addTracks takes only urls, titles, the blank third array and types.
     */
    private Playlist saved(String... titleAlbumArtistYearUrl) {
        String[] f = titleAlbumArtistYearUrl;
        String[] urls = new String[f.length / 5], titles = new String[f.length / 5], empty = new String[f.length / 5], types = new String[f.length / 5];
        for (int i = 0; i < urls.length; i++) {
            titles[i] = f[5 * i];
            urls[i] = f[5 * i + 4];
            empty[i] = "";
            types[i] = "audio";
        }
        Playlist playlist = new Playlist.PlaylistExpander(Audio565671.class.getName(), "Saved").addTracks(urls, titles, empty, types).build();
        for (int i = 0; i < urls.length; i++) {
            playlist.getItem(i).album = f[5 * i + 1];
            playlist.getItem(i).artist = f[5 * i + 2];
            playlist.getItem(i).year = f[5 * i + 3];
        }
        return playlist;
    }

    @Test
    public void expandsSavesLoadsAndRefreshesThePlaylist() throws Exception {
        // The first start expands the default list: three rows, status SAVED and the JSON file
        // written.
        start();
        assertEquals(3, rows());
        assertEquals(PlaylistStatus.SAVED, Audio565671_PlaylistManager.getStatus(activity));
        assertTrue(app.getFileStreamPath("Audio565671_playlist.json").exists());
        assertEquals("Tone A", ((TextView) row(0).findViewById(R.id.title)).getText().toString());

        // The refresh action view stays expanded while the refresh is pending and collapses only
        // after the started services have run.
        activity.onOptionsItemSelected(option(R.id.refresh));
        assertTrue(option(R.id.refresh).isActionViewExpanded());
        TestSupport.runStartedServices();
        assertFalse(option(R.id.refresh).isActionViewExpanded());
        assertEquals(3, rows());

        // Services started during teardown are run before the saved file is overwritten with a
        // single-track list; the next start loads that file, giving one row.
        controller.pause().stop().destroy();
        TestSupport.runStartedServices();
        new Playlist.PlaylistLoader(saved("Saved song", "", "", "", "tone_b.wav")).save(app, "Audio565671_playlist.json");
        start();
        assertEquals(1, rows());
        assertEquals(PlaylistStatus.SAVED, Audio565671_PlaylistManager.getStatus(activity));
    }

    @Test
    public void playsPausesSeeksMovesAndStopsThroughTheService() throws Exception {
        start();
        // The total time 0:03 comes from the 3000 ms media info set in setUp; the play button is
        // hidden while a track plays.
        click(row(0));
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals("Tone A", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Simulates a user drag to 2000 ms (fromUser true); idling the main looper lets the seek
        // reach the service, and the current time then shows 0:02.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        TestSupport.idleMain();
        assertEquals(2000, service.getPosition());
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(service.isPaused());
        View time = activity.findViewById(R.id.time_current);
        // While paused, the current-time view blinks, so after 500 ms of main-looper time its
        // visibility has changed.
        int before = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(before != time.getVisibility());

        click(R.id.next);
        assertEquals("Tone B", service.getTitle());
        click(R.id.prev);
        assertEquals("Tone A", service.getTitle());
        // Stop goes through the options menu and clears the shown title.
        choose(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertEquals("", text(R.id.track_title));

        // While the service plays another list, previous moves only the list's current track.
        Playlist other = PlaylistTest.threeTracks(Playlist.RepeatMode.OFF);
        other.id = "another list";
        service.setPlaylist(other);
        click(R.id.prev);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(shadowOf(app).getNextStartedService() == null);
        assertEquals(2, Audio565671_PlaylistManager.getCurrentPlaylist().getCurrentIndex());
    }

    @Test
    public void indicatorsAndSubmenusSetAndKeepShuffleAndRepeat() throws Exception {
        start();
        // Each repeat press steps through ONE_TRACK, ALL_TRACKS and OFF, and the toast, stored
        // preference and icon are checked at each step; OFF reuses the ALL_TRACKS icon.
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], prefs().getString("REPEAT_MODE", null));
            assertEquals(icons[i], shadowOf(((ImageButton) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        }
        // Lays the list out so its rows exist before shuffling.
        row(0);
        click(R.id.indicator_shuffle);
        // A shuffle that keeps the first two tracks in place proves nothing: shuffle again.
        while (((AudioItem) adapter().getItem(0)).title.equals("Tone A") && ((AudioItem) adapter().getItem(1)).title.equals("Tone B")) {
            // Two presses turn shuffle off and back on, which draws a new order; the loop ends
            // once the first two titles are no longer A then B.
            click(R.id.indicator_shuffle);
            click(R.id.indicator_shuffle);
        }
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        String[] shown = new String[rows()];
        for (int i = 0; i < shown.length; i++) {
            shown[i] = ((TextView) row(i).findViewById(R.id.title)).getText().toString();
        }
        // Clicking each shown row must play that same title, so row positions follow the shuffled
        // order.
        for (int i = 0; i < shown.length; i++) {
            click(row(i));
            assertEquals(shown[i], service.getTitle());
        }
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());

        // The submenus write the same preferences; onPrepareOptionsMenu is called by hand so the
        // checked state is read back from them.
        choose(R.id.repeat_mode_all);
        choose(R.id.shuffle_mode_on);
        assertEquals("ALL_TRACKS", prefs().getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        activity.onPrepareOptionsMenu(shadowOf(activity).getOptionsMenu());
        assertTrue(option(R.id.repeat_mode_all).isChecked());
        assertTrue(option(R.id.shuffle_mode_on).isChecked());
    }

    private android.content.SharedPreferences prefs() {
        return app.getSharedPreferences(PREFIX + "AudioActivity", 0);
    }

    /**
     * The track info is fetched away from the main thread, so this polls until an AlertDialog is
     * showing.
     */
    private AlertDialog awaitTrackInfo() throws Exception {
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * A row without a value is hidden, and null reports that it is not shown.
     */
    private String info(AlertDialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /**
     * Polls up to 300 rounds of main-looper idling plus a 10 ms sleep, about three seconds, then
     * asserts so that a timeout fails the test.
     */
    private void await(java.util.function.BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            TestSupport.idleMain();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void trackInfoShowsTheRowsThatHaveValuesAndSurvivesRecreation() throws Exception {
        start();
        // Group 6 is the track-info item; row 0 has a description but no artist, so the artist row
        // is hidden.
        assertTrue(choose(contextMenu(0), 6));
        AlertDialog dialog = awaitTrackInfo();
        assertEquals("Tone A", info(dialog, R.id.title_text));
        assertNull(info(dialog, R.id.artist_text));
        assertEquals("A one-second tone at 440 Hz", info(dialog, R.id.description_text));

        // The new activity keeps the dialog's fields across recreation, and the player bar shows
        // "No track" because nothing is playing.
        controller.recreate();
        activity = controller.get();
        assertTrue(activity.showingTrackInfo);
        assertEquals("Tone A", activity.trackInfoTitle);
        assertEquals("A one-second tone at 440 Hz", activity.trackInfoDescription);
        assertEquals("No track", text(R.id.track_title));

        // Turned while the info is fetched and the playlist is being expanded again: the fetch
        // restarts without a playlist and shows the track.
        ShadowDialog.getLatestDialog().dismiss();
        TestSupport.runStartedServices();
        assertTrue(choose(contextMenu(1), 6));
        // Writes EXPANDING into the playlist manager's preferences so the recreated activity finds
        // an expansion in progress.
        app.getSharedPreferences(PREFIX + "Audio565671.PlaylistManager", 0).edit().putString("STATUS", "EXPANDING").commit();
        controller.recreate();
        activity = controller.get();
        // Android shows the saved progress dialog again; Robolectric leaves that to the test.
        activity.showDialog(3);
        await(() -> "Tone B".equals(activity.trackInfoTitle));
    }

    @Test
    public void liveStreamInfoShowsItsStatusPageOrTheTitleAloneAndCanBeCancelled() throws Exception {
        start();
        // Row 2 is the live stream; no server is listening yet, so only the title is shown and the
        // status row is hidden.
        assertTrue(choose(contextMenu(2), 6));
        AlertDialog dialog = awaitTrackInfo();
        assertEquals("Live radio", info(dialog, R.id.title_text));
        assertNull(info(dialog, R.id.shoutcast_text));
        dialog.dismiss();

        final CountDownLatch release = new CountDownLatch(1);
        final AtomicInteger requests = new AtomicInteger();
        // A one-element array, so the handler lambda reads the code the test changes later; with
        // 200 the handler waits on release before it answers.
        final int[] answer = {200};
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8080), 0);
        server.createContext("/7.html", exchange -> {
            requests.incrementAndGet();
            if (answer[0] != 200) {
                exchange.sendResponseHeaders(answer[0], -1);
                exchange.close();
                return;
            }
            try {
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // The asserts below read this body: the first field becomes the listener count, the
            // fifth its maximum, the third the peak, and the last is appended to the title.
            byte[] body = "<html><body>3,1,9,50,7,128,Evening show</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            assertTrue(choose(contextMenu(2), 6));
            // Cancelling the progress dialog clears pendingTrackItem while the request is still
            // blocked; once it is released, the title stays plain, so the answer to the cancelled
            // fetch is not shown.
            ShadowDialog.getLatestDialog().cancel();
            TestSupport.idleMain();
            assertNull(activity.pendingTrackItem);
            release.countDown();
            Thread.sleep(200);
            TestSupport.idleMain();
            assertEquals("Live radio", activity.trackInfoTitle);
            // The server that was down at first is asked now.
            assertEquals(1, requests.get());

            // An uncancelled fetch shows the song from the status page under the title.
            assertTrue(choose(contextMenu(2), 6));
            await(() -> activity.trackInfoTitle.equals("Live radio\n\nEvening show"));
            assertTrue(activity.trackInfoShoutcast.startsWith("Server online\nListeners: 3 of 7\nPeak listeners: 9"));

            // A missing status page shows the title alone, and is not asked for again.
            answer[0] = 404;
            assertTrue(choose(contextMenu(2), 6));
            await(() -> activity.trackInfoTitle.equals("Live radio"));
            assertEquals("", activity.trackInfoShoutcast);
            // Three requests: the cancelled one, the shown one and the 404.
            assertEquals(3, requests.get());
            // The title is cleared so the await can pass only once the new fetch sets it; the
            // request count stays at three.
            activity.trackInfoTitle = null;
            assertTrue(choose(contextMenu(2), 6));
            await(() -> "Live radio".equals(activity.trackInfoTitle));
            assertEquals(3, requests.get());
        } finally {
            server.stop(0);
        }
    }

    /**
     * Sets the WRITE_SETTINGS app-op for this app's uid and package; the errored mode makes the
     * check report no access.
     */
    private void canWriteSettings(boolean allowed) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void ringtoneNeedsWriteSettingsAndStorageThenSetsTheSound() throws Exception {
        start();
        canWriteSettings(false);
        // Group 1 without write-settings access shows a dialog whose positive button opens the
        // system screen for that access.
        assertTrue(choose(contextMenu(0), 1));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idleMain();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());

        canWriteSettings(true);
        // Group 2 with write-settings access but no storage permission asks for it; a denial
        // starts no service and resets pendingItemIndex to -1.
        assertTrue(choose(contextMenu(0), 2));
        activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(-1, (int) org.robolectric.util.ReflectionHelpers.getField(activity, "pendingItemIndex"));

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With both granted, group 3 runs a service that sets the default alarm sound.
        assertTrue(choose(contextMenu(0), 3));
        TestSupport.runStartedServices();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void ringtoneIsRefusedForALiveStreamWithoutAPhoneOrWithoutStorage() throws Exception {
        start();
        canWriteSettings(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(contextMenu(2), 1);
        assertEquals("A live stream can't be set as ringtone", ShadowToast.getTextOfLatestToast());

        // The menu is built before the phone type becomes NONE, so item group 1 is still present;
        // a menu built afterwards lacks it, and choose returns false.
        ContextMenu menu = contextMenu(0);
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        choose(menu, 1);
        assertEquals("This device has no phone to set a ringtone for", ShadowToast.getTextOfLatestToast());
        assertFalse(choose(contextMenu(0), 1));

        // With storage removed, group 3 is refused with a toast and no service is started.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(contextMenu(0), 3);
        assertEquals("No storage to set the alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    /**
     * The share text comes from the latest activity the share item started.
     */
    private String shared() {
        return shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareDescribesTheTrackAndGoToCurrentTrackToasts() throws Exception {
        // Each track lacks one more field: the parentheses list only the album, artist and year
        // that are present, with none the url follows the title, and with no title only the url is
        // shared.
        new Playlist.PlaylistLoader(saved(
                "Song", "LP", "Band", "1999", "a.wav",
                "Song", "", "Band", "1999", "b.wav",
                "Song", "", "", "1999", "c.wav",
                "Song", "", "", "", "http://localhost/d.mp3",
                "", "", "", "", "http://localhost/e.mp3")).save(app, "Audio565671_playlist.json");
        start();
        String[] expected = {"Listening to Song (LP, Band, 1999)", "Listening to Song (Band, 1999)", "Listening to Song (1999)",
                "Listening to Song http://localhost/d.mp3", "Listening to http://localhost/e.mp3"};
        for (int i = 0; i < expected.length; i++) {
            assertTrue(choose(contextMenu(i), 4));
            assertEquals(expected[i], shared());
        }
        // The share option describes the first track; go-to-current only toasts, because nothing
        // is playing.
        choose(R.id.share);
        assertEquals("Listening to Song (LP, Band, 1999)", shared());
        choose(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }
}
