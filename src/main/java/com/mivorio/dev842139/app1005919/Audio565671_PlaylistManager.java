/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to in-process listeners through LocalBroadcastManager. A load opens the
 * named file, rejects it as stale when it is older than the allowed age, and otherwise reads it.
 * The loaded or expanded playlist is kept in the static currentPlaylist, which later expand and
 * save requests read. Each state change goes both to the volatile status field and to a private
 * SharedPreferences file, so the static query helpers can read the latest state from any context.
 * Cancel requests skip the queue in onStartCommand and flag the active loader and expander.
 */
package com.mivorio.dev842139.app1005919;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio565671_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast action string starts with the value getPrefix returns, so
     * listeners can build the same strings from it.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev842139.app1005919.Audio565671.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev842139.app1005919.Audio565671.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev842139.app1005919.Audio565671.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev842139.app1005919.Audio565671.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.mivorio.dev842139.app1005919.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app1005919.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app1005919.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app1005919.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app1005919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app1005919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app1005919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread and read by sendError and onDestroy on the main thread, hence
     * volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so it outlives each service instance, since an IntentService stops once its queue is
     * empty; set on a successful load or expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread; nothing shown clears
     * it for the life of this instance.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by the worker for each request and read on the main thread so onStartCommand and
     * onDestroy can cancel the object currently in use.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Audio565671_PlaylistManager() {
        super("Audio565671_PlaylistManager");
    }

    /**
     * Creates an intent to load the playlist. Note that this does not do anything on its own -
     * you need to call {@link Context#startService(Intent)} to send the intent.
     *
     * @param context the context to use
     * @param playlistName the playlist file name to load
     * @return an {@link Intent} pointing at this {@link IntentService}
     */
    static Intent createLoadIntent(Context context, String playlistName) {
        // A max age of 0 turns off the staleness check in loadPlaylist, so this intent reads the
        // file however old it is; the 24-hour default applies only when the extra is absent.
        Intent intent = new Intent(Audio565671_PlaylistManager.ACTION_LOAD, null, context,
                Audio565671_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Just in case we're being stopped in the middle of loading/expanding, stop it and flag as CANCELLED
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
                playlistLoader.cancelState = Playlist.PlaylistLoader.LoaderCancelState.CANCELLED;
            }
        }

        // The expander is cancelled whatever the status is.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String playlistName = intent.getStringExtra(EXTRA_FILENAME);
                // Default when the extra is absent: 24 * 60 * 60 * 1000 = 86,400,000 ms.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);

                // A missing or empty name never reaches loadPlaylist; it is reported as
                // ERROR_LOADING with the name, if any, in the error broadcast.
                if (playlistName != null && !"".equals(playlistName)) {
                    Playlist playlist = loadPlaylist(playlistName, maxAgeMilliSecs);

                    // Checked after loading, so a cancellation overrides the status loadPlaylist
                    // set: even a playlist that was read is reported as CANCELLED_LOADING and is
                    // not stored in currentPlaylist.
                    if (cancelled
                            || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(playlistName, null);
                    } else {
                        // A null result covers STALE, NOT_FOUND and ERROR_LOADING; the not-loaded
                        // broadcast carries that status so listeners can tell them apart.
                        if (playlist != null) {
                            // The playlist was loaded

                            sendPlaylistLoaded(playlist, playlistName);
                        } else {
                            sendPlaylistNotLoaded(playlistName);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(playlistName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Copied into a local so a setCurrentPlaylist call from another thread cannot swap
                // the playlist partway through the expansion.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    Resources res = getResources();
                    // A missing extra yields ID 0, which getStringArray rejects with
                    // Resources.NotFoundException, so callers must supply all four array IDs.
                    final int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String playlistName = intent.getStringExtra(EXTRA_FILENAME);
                    // "".equals(null) is false, so a null name with the flag set still asks for a
                    // save, which savePlaylist then rejects as ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(playlistName) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this point stops the request before any
                    // resources are read.
                    if (cancelled) {
                        // Flag that we're done, by a cancellation
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlist.id);
                        return;
                    } else if (playlist != null && res != null) {
                        // Stored in the field before addTracks runs so a cancel from the main
                        // thread can reach it during the long step.
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                        if (playlistExpander != null) {
                            String[] filesArray = res.getStringArray(filesArrayResId);
                            String[] titlesArray = res.getStringArray(titlesArrayResId);
                            String[] descriptionsArray = res.getStringArray(descriptionsArrayResId);
                            String[] trackTypesArray = res.getStringArray(trackTypesArrayResId);

                            // The playlist-level defaults are copied before addTracks so they are
                            // in place when the tracks are added.
                            playlistExpander.defaultArtist = playlist.defaultArtist;
                            playlistExpander.defaultImage = playlist.defaultImage;
                            playlistExpander.defaultAlbum = playlist.defaultAlbum;
                            playlistExpander.defaultGenre = playlist.defaultGenre;

                            expandedPlaylist = playlistExpander.
                                    addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).
                                    build();
                        }
                    }

                    // A cancellation that happened during addTracks wins over any result build
                    // returned.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told before listeners get the broadcast;
                        // sendPlaylistExpanded then replaces currentPlaylist with the expanded
                        // copy.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // The playlist was expanded
                        sendPlaylistExpanded(expandedPlaylist);

                        // The save moves the status on from EXPANDED to SAVING and then SAVED or
                        // ERROR_SAVING, so a later getStatus no longer reports EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, playlistName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }
            }  else if (ACTION_SAVE.equals(action)) {
                // With no current playlist, or a null or empty name, savePlaylist ends in
                // ERROR_SAVING and an error broadcast.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = currentPlaylist;
                final String playlistName = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, playlistName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Actual handling for cancel is done in onStartCommand
            }
        }
    }

    private void sendPlaylistLoaded(Playlist playlist, String playlistName) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev842139.app1005919.Audio565671.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before the broadcast goes out, so receivers that call
            // getCurrentPlaylist see the new playlist.
            Audio565671_PlaylistManager.currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, playlistName);
            broadcastIntent.putExtra("com.mivorio.dev842139.app1005919.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void sendPlaylistNotLoaded(String playlistName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev842139.app1005919.Audio565671.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev842139.app1005919.PlaylistManager.extra.STATUS", status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, playlistName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    // Intercepts cancellation requests directly without them being queued.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Specifically handle ACTION_CANCEL as a potential force stop by flagging it as cancelled
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread at once, rather than waiting behind the request the worker
            // is handling, by flagging the loader and expander that request is using.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.cancelState = Playlist.PlaylistLoader.LoaderCancelState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Stopping the IntentService ends its worker looper, so requests still queued
                // behind the running one are not handled; the cancel intent is still passed to
                // super, and if the worker reaches it, it does nothing.
                stopSelf();
            }
        }

        // In any case, allow normal processing of the intent
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Both copies are updated together: the field feeds the broadcasts, and the stored copy feeds
     * getStatus and the is... helpers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void savePlaylist(Playlist playlist, String playlistName) {
        // A null playlist or a null or empty name skips straight to the error tail.
        if (playlist != null && playlistName != null && !"".equals(playlistName)) { // Anything to do?
            setStatus(PlaylistStatus.SAVING);

            try {
                // Stored in the field so onDestroy can see it; while the status is SAVING,
                // onDestroy does not cancel it.
                playlistLoader = new Playlist.PlaylistLoader(playlist);

                if (playlistLoader == null) {
                    return;
                }

                playlistLoader.save(this, playlistName);

                setStatus(PlaylistStatus.SAVED);

                // Notify whoever's listening that the playlist is now saved
                sendPlaylistSaved(playlistName);

                // Returning here skips the error tail below; only an IOException from save falls
                // through to it, and other exceptions propagate.
                return; // SUCCESS
            } catch (IOException e) {
                // PASS THROUGH ON PURPOSE
                e.printStackTrace();
            }
        }

        // If we get down here, we had some kind of error.
        setStatus(PlaylistStatus.ERROR_SAVING);
        // Save errors carry the file name and no playlist ID.
        sendError(playlistName, null);
        return;
    }

    private void sendPlaylistSaved(String playlistName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev842139.app1005919.Audio565671.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, playlistName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(String key, PlaylistStatus val) {
        // This file name must match the one getStatus reads, or the query helpers will always see
        // UNKNOWN.
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev842139.app1005919.Audio565671.PlaylistManager",
                Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, val.name());
                // commit writes synchronously, so a getStatus call made after setStatus returns
                // already sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Each extra is added only when non-null, so listeners can tell load and save errors, which
     * carry a file name, from expand errors, which carry a playlist ID.
     */
    private void sendError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev842139.app1005919.Audio565671.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev842139.app1005919.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.mivorio.dev842139.app1005919.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns the playlist only when the file is fresh enough and was read; otherwise it returns
     * null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String playlistName, long maxAgeMilliSecs) {
        PlaylistStatus newStatus = null;
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            // FileNotFoundException must be caught before IOException because it is a subclass;
            // the order keeps the NOT_FOUND case apart from ERROR_LOADING.
            try {
                // The time is taken before open so time spent opening the file does not add to the
                // measured age.
                long currentTime = System.currentTimeMillis();
                playlistLoader.open(this, playlistName);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    long playlistRefreshTime = currentTime - playlistLoader.savedTime;
                    // Age is now minus savedTime; with a max age of 86,400,000 and a file saved
                    // 100,000,000 ms ago the age exceeds the limit and the result is STALE; a
                    // negative age (savedTime in the future) is also stale.
                    if ((maxAgeMilliSecs > 0) && ((playlistRefreshTime < 0) || (playlistRefreshTime > maxAgeMilliSecs))) {
                        // Playlist is "too old" - signal the condition but don't actually load
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The current playlist is not yet updated here; onHandleIntent does that
                        // only if no cancellation is seen.
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

                // We succeeded or were cancelled - either way, don't mess with this state just yet
                newStatus = null;

                // The finally block still runs on this return, but newStatus is null, so the
                // status set above is kept.
                return playlist;
            } catch (FileNotFoundException e) {
                // PASS THROUGH ON PURPOSE
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                // PASS THROUGH ON PURPOSE
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            } finally {
                // Applies NOT_FOUND or ERROR_LOADING from the catch blocks only after the
                // exception has been handled.
                if (newStatus != null) {
                    setStatus(newStatus);
                }
            }
        }

        // Reached only after one of the caught exceptions.
        return null;
    }

    private void sendPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            // We're done expanding the playlist. Send a notification informing listeners.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev842139.app1005919.Audio565671.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the one it was built from, so later expand or save
            // requests work on the expanded copy.
            Audio565671_PlaylistManager.currentPlaylist = playlist;
            broadcastIntent.putExtra("com.mivorio.dev842139.app1005919.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Reads the persisted status, so it works from any context in the app even when no service
     * instance is running; a stored string that is not a PlaylistStatus name makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences("com.mivorio.dev842139.app1005919.Audio565671.PlaylistManager",
                Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains("STATUS")) {
                status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Each of these helpers makes its own SharedPreferences read, so two calls can disagree if the
     * worker changes status in between.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets callers replace the shared playlist that later expand and save requests read.
     */
    static void setCurrentPlaylist(Playlist playlist) { Audio565671_PlaylistManager.currentPlaylist = playlist; }

    /**
     * Matches the start of every action, the broadcast action strings and the preferences file
     * name followed by a dot; the extra keys use a different prefix.
     */
    public static String getPrefix() {
        return "com.mivorio.dev842139.app1005919.Audio565671.PlaylistManager.";
    }

}
