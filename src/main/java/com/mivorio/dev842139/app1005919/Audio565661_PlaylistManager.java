/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through LocalBroadcastManager broadcasts. Each step records a
 * PlaylistStatus in a volatile field and in private SharedPreferences, so other components can
 * poll it through readStatus and the is... helpers without binding to the service. A loaded or
 * expanded playlist is kept in a static shared field that expand and save read, so they only have
 * input after a load, an expand or setSharedPlaylist has filled it. Cancel intents act in
 * onStartCommand on the main thread, so they can flag the workers while a request is still
 * running.
 */
package com.mivorio.dev842139.app1005919;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.mivorio.dev842139.app1005919.Playlist.PlaylistExpander;
import com.mivorio.dev842139.app1005919.Playlist.PlaylistLoader;
import com.mivorio.dev842139.app1005919.Playlist.PlaylistLoader.LoaderCancelState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio565661_PlaylistManager extends IntentService {
    // Constants
    public static final String ACTION_DYNAMIC = "com.mivorio.dev842139.app1005919.Audio565661.PlaylistManager.action.";
    public static final String ACTION_LOAD = ACTION_DYNAMIC + "LOAD";
    public static final String ACTION_SAVE = ACTION_DYNAMIC + "SAVE";
    public static final String ACTION_EXPAND = ACTION_DYNAMIC + "EXPAND";
    public static final String ACTION_CANCEL = ACTION_DYNAMIC + "CANCEL";

    // Broadcasts sent from status changes
    public static final String BROADCAST_DYNAMIC = "com.mivorio.dev842139.app1005919.Audio565661.PlaylistManager.broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_DYNAMIC
            + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_DYNAMIC
            + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_DYNAMIC
            + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = BROADCAST_DYNAMIC + "ERROR";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_DYNAMIC
            + "PLAYLIST_NOT_LOADED";

    // Extra data for actions and broadcasts
    public static final String EXTRA_FILENAME = "com.mivorio.dev842139.app1005919.PlaylistManager.extra.FILENAME";
    /**
     * Zero or negative turns off the age check in loadPlaylist; when the extra is absent,
     * onHandleIntent uses one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app1005919.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app1005919.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * ACTION_EXPAND reads these string-array resource ids with a default of 0 when the extra is
     * absent.
     */
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app1005919.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app1005919.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app1005919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app1005919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Only honoured when EXTRA_FILENAME is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app1005919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Carries PlaylistStatus.name(), so receivers can turn it back with PlaylistStatus.valueOf.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev842139.app1005919.PlaylistManager.extra.STATUS";

    protected static final String KEY_STATUS = "STATUS";
    private static final String PREFS_NAME = "com.mivorio.dev842139.app1005919.Audio565661.PlaylistManager";

    // Workers for loading/saving and expanding
    private volatile PlaylistLoader playlistStore;
    /**
     * This field and playlistStore are replaced per request on the worker thread and read from the
     * main thread by onStartCommand and onDestroy, which is why both are volatile.
     */
    private volatile PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by ACTION_CANCEL and not cleared anywhere in this class, so for the rest of this
     * instance's life a load reports CANCELLED_LOADING and an expand reports CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    /**
     * Holds the last value setStatus wrote; broadcastError and the not-loaded broadcast send its
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so the playlist outlives the service instance, which IntentService stops once its
     * queue is empty.
     */
    private static Playlist sharedPlaylist;

    public Audio565661_PlaylistManager() {
        // Names the worker thread that runs onHandleIntent.
        super("Audio565661_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept a saved file of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context,
                Audio565661_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns null when the loader is cancelled or failed, the file is stale or missing, or
     * reading throws; the status left behind tells which. Example: maxAgeMillis 86400000 and a
     * file saved two hours ago gives elapsedTime 7200000, so it is read and marked FRESH; a saved
     * time later than now gives a negative age and STALE unless maxAgeMillis is 0 or less.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        playlistStore = new PlaylistLoader();
        if (playlistStore == null) {
            return result;
        }
        try {
            long startTime = System.currentTimeMillis();
            // open can leave the loader failed or cancelled instead of throwing, so both states
            // are checked before reading.
            playlistStore.open(this, filename);
            if (playlistStore.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            if (playlistStore.isCancelled() || playlistStore.isFailed()) {
                return result;
            }
            // Age of the saved data: the load start time minus the time stored in the file.
            long elapsedTime = startTime - playlistStore.savedTime;
            if (maxAgeMillis <= 0
                    || (elapsedTime >= 0 && elapsedTime <= maxAgeMillis)) {
                result = playlistStore.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService gets the playlist here, before onHandleIntent sets the shared
                // playlist and broadcasts.
                AudioService.onPlaylistLoaded(result);
            } else {
                setStatus(PlaylistStatus.STALE);
            }
        } catch (FileNotFoundException f) {
            // This catch must stay before the IOException one, because FileNotFoundException is a
            // subclass and would otherwise be reported as ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * Works from any context, not only a running service; a missing key gives UNKNOWN, and valueOf
     * throws IllegalArgumentException for a stored name matching no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(KEY_STATUS)) {
            String str = sharedPrefs.getString(KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(str);
        }
        return result;
    }

    public static String getActionPrefix() {
        String result;
        result = "com.mivorio.dev842139.app1005919.Audio565661.PlaylistManager.";

        return result;
    }

    /**
     * Expand and save requests read whatever is stored here.
     */
    static void setSharedPlaylist(Playlist playlist) {
        Audio565661_PlaylistManager.sharedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename ends with ERROR_SAVING and an error broadcast,
     * which omits the filename extra when it is null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Stored in the field so onDestroy can see the loader's saving state.
        playlistStore = new PlaylistLoader(playlist);
        if (playlistStore == null) {
            return;
        }
        try {
            // Failure shows only as IOException; there is no cancellation check on this path.
            playlistStore.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set before the preference so broadcasts built right after carry the same value
     * pollers will read.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so readStatus sees the new
                // value once setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Reads the status field, so callers set the status first; null filename or id leaves that
     * extra out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * Reads the persisted value, which outlives the process and can still show a state from an
     * earlier run that ended mid-request.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent, so every broadcast helper can rely on this
        // being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish; only loads and saves outside the SAVING status get
        // their loader flagged as cancelled.
        if (status != PlaylistStatus.SAVING)
        {
            if (playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving())) {
                playlistStore.cancelState = LoaderCancelState.CANCELLED;
            }
        }
        // A pending or running expansion is always stopped when the service is destroyed.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename check so pollers see the request even if
                // it fails at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // The cancel check comes after the load so a cancel that arrives mid-load wins
                // over a playlist that was read; the expander test can see an expander left by an
                // earlier expand request.
                if (cancelled
                        || (playlistStore != null && playlistStore.isCancelled())
                        || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null)
                {
                    if (playlist != null) {
                        Intent aIntent = new Intent();
                        aIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        aIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is set before the broadcast so receivers can fetch
                        // it with getSharedPlaylist.
                        setSharedPlaylist(playlist);
                        aIntent.putExtra(EXTRA_FILENAME, filename);
                        aIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(aIntent);
                    }
                } else {
                    // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING. It stays LOADING when the loader was cancelled.
                    Intent aIntent = new Intent();
                    aIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    aIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    aIntent.putExtra(EXTRA_STATUS, status.name());
                    aIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(aIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Works on the shared playlist; with none, the request ends in ERROR_EXPANDING
                // with no filename or id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getSharedPlaylist();
                if (playlist != null) {
                    String playlistId = playlist.id;
                    Playlist result = null;
                    // All four must name string-array resources, since getStringArray throws
                    // Resources.NotFoundException for an id that doesn't resolve, 0 included.
                    int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes this test; with the flag true, savePlaylist
                    // then rejects it and an ERROR_SAVING broadcast follows the EXPANDED one.
                    boolean saveAfterExpand = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                            false);
                    // A cancel already received skips the work entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Kept in the field so a cancel in onStartCommand can reach it while
                            // addTracks and build run.
                            expander = new PlaylistExpander(playlist.id,
                                    playlist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(fileResId);
                                String[] titles = res.getStringArray(titleResId);
                                String[] descriptions = res.getStringArray(descrResId);
                                String[] trackTypes = res.getStringArray(typeResId);
                                // The playlist's defaults are copied onto the expander before the
                                // tracks are added.
                                expander.defaultArtist = playlist.defaultArtist;
                                expander.defaultImage = playlist.defaultImage;
                                expander.defaultAlbum = playlist.defaultAlbum;
                                expander.defaultGenre = playlist.defaultGenre;
                                result = expander.addTracks(files,
                                        titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during the build wins over any result it produced.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first, then the shared playlist is replaced and
                        // announced, then the expanded result, not the original, is saved if
                        // asked.
                        AudioService.onPlaylistExpanded(result);
                        if (result != null) {
                            Intent expIntent = new Intent();
                            expIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setSharedPlaylist(result);
                            expIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcastManager.sendBroadcast(expIntent);
                        }
                        if (saveAfterExpand)
                        {
                            savePlaylist(result, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is written before validation; savePlaylist writes it again only for valid
                // input.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getSharedPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Ignored in onHandleIntent; see onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as the intent arrives, so cancellation reaches the workers at
        // once instead of waiting behind the running request. The intent is still passed to super,
        // which queues it for onHandleIntent, where it does nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.cancelState = LoaderCancelState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
