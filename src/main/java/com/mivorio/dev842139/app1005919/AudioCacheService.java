/*
 * Keeps an in-memory audio cache map for the currently selected cache file and drives separate
 * worker services that load, save, download into and update cache files, passing their results on
 * to the app as local broadcasts. Public methods and onStartCommand actions start the workers with
 * explicit intents, and the nested receivers registered in onCreate turn the workers' broadcasts
 * back into state changes. savingFileName, loadingFileName and pendingLoadFileName stop duplicate
 * saver or loader starts. pendingDownloads and activeDownloads track transfers begun by download,
 * so the service leaves the foreground and saves once the count returns to zero. A static registry
 * keyed by file name lets maps be reused or merged when the selected file changes, and
 * lastChangeTime against lastSaveTime decides whether a save is due.
 */
package com.mivorio.dev842139.app1005919;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService
        extends Service
        implements CacheServiceApi {
    /**
     * Size argument given to every AudioCacheMap this class creates, in the constructor, onCreate
     * and selectCache; what the number limits is up to AudioCacheMap.
     */
    static int defaultCacheSize() {
        int result;
        result = 1024;
        return result;
    }
    /**
     * Handles the saver's SAVED, CANCELLED and ERROR broadcasts. A result counts only when its
     * file name equals savingFileName, the one save this service is waiting for, so results of
     * older saves that were superseded are ignored. Each accepted outcome clears savingFileName
     * and then starts any load recorded in pendingLoadFileName.
     */
    public class AudioCacheSaverReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            final String filename;
            final String action;
            action = intent.getAction();
            if ("com.mivorio.dev842139.app1005919.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev842139.app1005919.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFileName))) {
                    // Only a successful save advances lastSaveTime, so hasUnsavedChanges turns
                    // false until the next change. A cancelled or failed save leaves it alone, and
                    // the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    // startSaver skips a name equal to savingFileName, so clearing it is what lets
                    // the same file be saved again later.
                    savingFileName = "";
                    if ((pendingLoadFileName != null) && (pendingLoadFileName.length() > 0)) {
                        // startLoading clears pendingLoadFileName itself when it starts that file.
                        // The assignment that follows also covers the case where startLoading
                        // skips because the same file is already loading.
                        startLoading(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.mivorio.dev842139.app1005919.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev842139.app1005919.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFileName))) {
                    // No lastSaveTime update here, so the current changes still count as unsaved.
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if ((pendingLoadFileName != null) && (pendingLoadFileName.length() > 0)) {
                        startLoading(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.mivorio.dev842139.app1005919.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev842139.app1005919.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFileName))) {
                    // broadcastError sends an empty FILE extra, so listeners cannot tell from this
                    // broadcast which save failed.
                    broadcastError();
                    savingFileName = "";
                    if ((pendingLoadFileName != null) && (pendingLoadFileName.length() > 0)) {
                        startLoading(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. is_current is true when the transfer was started for the
     * file that is selected now, since download() sends currentFileName as AUDIO_CACHE_FILENAME.
     * Events for other files are still applied to the map when it contains the same URI. The
     * action tests are separate ifs, but an intent has one action, so at most one branch runs for
     * each broadcast.
     */
    public class FileDownloaderReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            final String action;
            action = intent.getAction();
            final String filename;
            final boolean is_current;
            filename = intent.getStringExtra("com.mivorio.dev842139.app1005919.extra.AUDIO_CACHE_FILENAME");
            // A missing file name yields false, so such events are applied only when the current
            // map already has the URI.
            is_current = ((filename != null) && (filename.equals(currentFileName)));
            if ("com.mivorio.dev842139.app1005919.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from;
                from = intent.getStringExtra("com.mivorio.dev842139.app1005919.extra.FROM_URI");
                if ((from != null) && (from.length() > 0)) {
                    if ((is_current) || (currentCache.contains(from))) {
                        String to;
                        to = intent.getStringExtra("com.mivorio.dev842139.app1005919.extra.TO_PATH");
                        currentCache.setStatus(from, CacheItem.CacheStatus.DOWNLOADING);
                        // pendingDownloads is a set, so a key that download() already added is not
                        // stored twice.
                        addPendingDownload(from);
                        broadcastDownloading(from, to);
                    }
                }
            }
            if ("com.mivorio.dev842139.app1005919.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from;
                from = intent.getStringExtra("com.mivorio.dev842139.app1005919.extra.FROM_URI");
                if ((from != null) && (from.length() > 0)) {
                    if ((is_current) || (currentCache.contains(from))) {
                        String to;
                        to = intent.getStringExtra("com.mivorio.dev842139.app1005919.extra.TO_PATH");
                        currentCache.setAvailable(from, true);
                        currentCache.setStatus(from, CacheItem.CacheStatus.DOWNLOADED);
                        // The autoplay PendingIntent given to download() travels inside the
                        // downloader intent and comes back here. A cancelled one is ignored so the
                        // bookkeeping below still runs.
                        if (intent.getBooleanExtra("com.mivorio.dev842139.app1005919.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent;
                            pendingIntent = intent.getParcelableExtra("com.mivorio.dev842139.app1005919.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ignore) {
                                }
                            }
                        }
                        // Must be worked out before the key is removed from pendingDownloads,
                        // because after removal isPending(from) is always false and the counter
                        // would not be decremented.
                        final boolean decrement;
                        decrement = ((is_current) || isPending(from));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            // A null set stands for "no pending downloads": isPending treats null
                            // as empty and addPendingDownload creates a new set.
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(from, to);
                        // When the last counted transfer ends, the counter is clamped at zero so
                        // extra terminal events cannot push it negative. Changes are then saved
                        // and stopForeground(true) removes the download notification. For example,
                        // with two downloads active, the first DOWNLOADED leaves 1 and the second
                        // reaches 0 and triggers the save.
                        if (decrement) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This also runs when the current map holds the same URI, because is_current
                    // depends only on the file name, so such a download updates both the current
                    // map and the file it was started for.
                    if (!is_current) {
                        String path;
                        path = intent.getStringExtra("com.mivorio.dev842139.app1005919.extra.TO_PATH");
                        // Downloads for another cache file are recorded in that file by the updater.
                        if ((filename != null) && (!filename.isEmpty()) &&
                                (from != null) && (!from.isEmpty()) &&
                                (path != null) && (!path.isEmpty())) {
                            Intent updater;
                            // All extras of the download broadcast are copied first, so AUTOPLAY
                            // and AUTOPLAY_INTENT go along with the request. The explicit puts
                            // that follow replace any same-named copies.
                            updater = new Intent("com.mivorio.dev842139.app1005919.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updater.putExtras(intent.getExtras());
                            updater.putExtra("com.mivorio.dev842139.app1005919.extra.AUDIO_CACHE_FILENAME", filename);
                            updater.putExtra("com.mivorio.dev842139.app1005919.extra.KEY", from);
                            updater.putExtra("com.mivorio.dev842139.app1005919.extra.PATH", path);
                            // On API 26 and later, a service started with startForegroundService
                            // must call startForeground soon after it starts.
                            ContextCompat.startForegroundService(AudioCacheService.this, updater);
                        }
                    }
                }
            }
            // Progress only updates the notification; the map is not changed. The shown text is
            // the last path segment of TO_PATH, split on '/' or else on '\\'. For example
            // "/x/y/song.mp3" gives "song.mp3", and "song.mp3" with no separator is used whole.
            if ("com.mivorio.dev842139.app1005919.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key;
                key = intent.getStringExtra("com.mivorio.dev842139.app1005919.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if ((is_current) || (currentCache.contains(key))) {
                        long bytes_transferred;
                        long bytes_total;
                        bytes_transferred = intent.getLongExtra("com.mivorio.dev842139.app1005919.extra.PROGRESS_BYTES", 0);
                        bytes_total = intent.getLongExtra("com.mivorio.dev842139.app1005919.extra.TOTAL_BYTES", 0);
                        String to, name;
                        to = intent.getStringExtra("com.mivorio.dev842139.app1005919.extra.TO_PATH");
                        name = "";
                        if (to != null) {
                            int offset;
                            offset = to.lastIndexOf('/');
                            if (offset < 0)
                                offset = to.lastIndexOf('\\');
                            name = (offset >= 0) ? to.substring(offset + 1) : to;
                        }
                        final Notification notification;
                        notification = getNotificationBuilder()
                                .setContentText(name)
                                .setProgress((int) bytes_total, (int) bytes_transferred, false)
                                .build();
                        // Uses the same id as startForeground, so the foreground notification is
                        // updated in place rather than a second one being added.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            // Every matching item is marked CANCELLED, but only current-file or pending transfers
            // count against activeDownloads, as in DOWNLOADED. No AudioCache broadcast is sent
            // directly from this branch.
            if ("com.mivorio.dev842139.app1005919.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from;
                from = intent.getStringExtra("com.mivorio.dev842139.app1005919.extra.FROM_URI");
                if ((from != null) && (from.length() > 0)) {
                    if ((is_current) || (currentCache.contains(from))) {
                        currentCache.setStatus(from, CacheItem.CacheStatus.CANCELLED);
                        if ((is_current) || (isPending(from))) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            // A non-empty ERROR_MESSAGE is forwarded as text, otherwise a generic error with an
            // empty FILE extra is sent. The counter handling matches CANCELLED.
            if ("com.mivorio.dev842139.app1005919.FileDownloader.broadcast.ERROR".equals(action)) {
                String from;
                from = intent.getStringExtra("com.mivorio.dev842139.app1005919.extra.FROM_URI");
                if ((from != null) && (from.length() > 0)) {
                    if ((is_current) || (currentCache.contains(from))) {
                        currentCache.setStatus(from, CacheItem.CacheStatus.ERROR);
                        String errorText;
                        errorText = intent.getStringExtra("com.mivorio.dev842139.app1005919.extra.ERROR_MESSAGE");
                        if ((errorText != null) && (errorText.length() > 0)) {
                            broadcastErrorMessage(errorText);
                        } else {
                            broadcastError();
                        }
                        if ((is_current) || (isPending(from))) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which records downloads into cache files other than
     * the current one. The URI arrives in KEY and the path in PATH. Pending bookkeeping works as
     * in FileDownloaderReceiver, but the current map is not touched.
     */
    public class AudioCacheUpdaterReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            final String action;
            action = intent.getAction();
            if ("com.mivorio.dev842139.app1005919.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String from;
                from = intent.getStringExtra("com.mivorio.dev842139.app1005919.extra.KEY");
                if ((from != null) && (from.length() > 0)) {
                    String to;
                    to = intent.getStringExtra("com.mivorio.dev842139.app1005919.extra.PATH");
                    // The autoplay extras are read back here, since the request to the updater
                    // carried all extras of the original download broadcast.
                    if (intent.getBooleanExtra("com.mivorio.dev842139.app1005919.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent;
                        pendingIntent = intent.getParcelableExtra("com.mivorio.dev842139.app1005919.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {
                            }
                        }
                    }
                    // DOWNLOADED is broadcast in both branches. Only a key still in
                    // pendingDownloads also counts down activeDownloads.
                    if (isPending(from)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(from, to);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(from, to);
                    }
                }
            } else if ("com.mivorio.dev842139.app1005919.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String from;
                from = intent.getStringExtra("com.mivorio.dev842139.app1005919.extra.KEY");
                if ((from != null) && (from.length() > 0)) {
                    // A key that is not pending has nothing left to count down, so only CANCELLED
                    // or ERROR for pending keys changes state.
                    if (isPending(from)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev842139.app1005919.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String from;
                from = intent.getStringExtra("com.mivorio.dev842139.app1005919.extra.KEY");
                if ((from != null) && (from.length() > 0)) {
                    if (isPending(from)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles loader results in two modes picked by MERGE_AND_DELETE. A normal load applies only
     * to currentFileName and makes the loaded map current. A merge, requested by mergeAndDelete,
     * folds another file's map into the current one and then deletes that file.
     */
    public class AudioCacheLoaderReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            final String action;
            action = intent.getAction();
            String filename;
            if ("com.mivorio.dev842139.app1005919.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev842139.app1005919.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    final boolean merge_and_delete;
                    merge_and_delete = intent.getBooleanExtra("com.mivorio.dev842139.app1005919.extra.MERGE_AND_DELETE", false);
                    if (merge_and_delete) {
                        boolean success;
                        success = false;
                        // A merge is never done for the current file itself; the null and empty
                        // checks repeat the outer test.
                        if ((filename != null) && (filename.length() > 0) && (!filename.equals(currentFileName))) {
                            AudioCacheMap merging_cache;
                            // The loaded map is looked up in the static registry by file name.
                            // When nothing is registered under it, nothing is merged, deleted or
                            // broadcast.
                            merging_cache = findCache(filename);
                            if (merging_cache != null) {
                                success = true;
                                if (merging_cache != null) {
                                    // The loaded map takes over this service's callbacks. merge is
                                    // called on it with the current map as argument, it becomes
                                    // currentCache, and it is registered under currentFileName, so
                                    // the current file name now points to the combined map.
                                    merging_cache.deleteCallback = deleteCallback;
                                    merging_cache.statusListener = cacheStatusCallback;
                                    if ((merging_cache != currentCache) && (currentCache != null))
                                        merging_cache.merge(currentCache);
                                    currentCache = merging_cache;
                                    registerCache(currentFileName, currentCache);
                                }
                                // The merged cache file is no longer needed.
                                File file;
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs asynchronously and its result
                                // is ignored.
                                file = getFileStreamPath(filename);
                                final String path;
                                path = file.getAbsolutePath();
                                if (file.exists()) {
                                    final FileDeleteTask deleter;
                                    deleter = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public void onResult(boolean success) {
                                        }
                                    });
                                    deleter.execute(path);
                                }
                                // Marking the name makes mergeAndDelete skip it from now on.
                                // Removing the registry entry stops findCache from returning the
                                // merged map under its old name.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename.length() > 0) {
                                    if (cacheRegistry != null)
                                        cacheRegistry.remove(filename);
                                }
                            }
                        }
                        // success is true only when a registered map was found and merged; a
                        // missing map gives no LOADED broadcast.
                        if (success) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A load finished for a file that is no longer selected is ignored.
                        // selectCache with merging looks the file up again; if the registry holds
                        // a map other than currentCache, the previous map is merged into it, and
                        // if it holds the same map, the identity check in selectCache skips the
                        // merge.
                        if (filename.equals(currentFileName)) {
                            selectCache(filename, true);
                            if (filename.equals(pendingLoadFileName))
                                pendingLoadFileName = "";
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev842139.app1005919.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev842139.app1005919.extra.FILENAME");
                // Only the load this service is waiting for counts; the name is cleared so
                // startLoading can request that file again.
                if ((filename != null) && (filename.equals(loadingFileName))) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev842139.app1005919.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev842139.app1005919.extra.FILENAME");
                boolean merge_and_delete;
                merge_and_delete = intent.getBooleanExtra("com.mivorio.dev842139.app1005919.extra.MERGE_AND_DELETE", false);
                // For a merge, a missing file is remembered so mergeAndDelete does not request it
                // again; markNotFound ignores a null or empty name.
                if (merge_and_delete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if ((filename != null) && (filename.equals(loadingFileName))) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev842139.app1005919.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev842139.app1005919.extra.FILENAME");
                boolean merge_and_delete;
                merge_and_delete = intent.getBooleanExtra("com.mivorio.dev842139.app1005919.extra.MERGE_AND_DELETE", false);
                // A failed merge is dropped without marking the file, so a later mergeAndDelete
                // may try it again.
                if (!merge_and_delete) {
                    if ((filename != null) && (filename.equals(loadingFileName))) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * The receivers are non-null between onCreate and onDestroy; the null checks in onCreate stop
     * a second registration.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Set in onCreate, and every broadcast helper uses it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Name of the save in flight, or "" when none. It is set to "" when the saver receiver is
     * registered, and before that it is null, which startSaver's equals test treats as "no save".
     */
    private String savingFileName;
    /**
     * Name of the normal load in flight, or "" when none. Merge loads from mergeAndDelete do not
     * use it.
     */
    private String loadingFileName;

    /**
     * "" means no file is selected yet, which setCurrentFile treats as the first selection.
     */
    private String currentFileName = "";
    /**
     * Millisecond times: lastChangeTime greater than lastSaveTime means unsaved changes. Both
     * start at 0, so a new service has nothing to save.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    private AudioCacheMap currentCache;
    /**
     * A load kept back until the running save ends. The saver receiver starts it, and startLoading
     * or a LOADED result clears it.
     */
    private String pendingLoadFileName = "";

    /**
     * Given to every map this service creates or adopts, and reports deletes made by the map as
     * DELETED or ERROR broadcasts.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDelete(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastFileError(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Built in the constructor and attached to the current map. Each status change marks the cache
     * dirty and is forwarded.
     */
    private CacheServiceApi.StatusListener cacheStatusCallback;
    /**
     * Receives every status change forwarded by cacheStatusCallback when it is non-null.
     */
    private CacheServiceApi.StatusListener statusListener;

    private NotificationManager notificationManager;
    /**
     * Created lazily and shared by the initial foreground notification and all progress updates.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs of transfers counted in activeDownloads that have not ended yet; null when empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Raised only in startForegroundNotification and lowered on each terminal event of a pending
     * or current-file transfer, never going below zero.
     */
    private int activeDownloads = 0;
    /**
     * Each call counts one more transfer, while startForeground reuses one id, so a single
     * notification shows however many downloads run.
     */
    private void startForegroundNotification(final Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Static, so maps outlive any service instance and a restarted service finds them again. Keys
     * are cache file names; the map is created on first registration.
     */
    private static Map<String,AudioCacheMap> cacheRegistry;

    /**
     * A null map removes the entry instead, since ConcurrentHashMap accepts no null values. A null
     * or empty key is ignored. For example, registerCache("a", null) drops whatever "a" held.
     */
    public static void registerCache(String key, AudioCacheMap map) {
        if ((key != null) && (key.length() > 0)) {
            if (cacheRegistry == null)
                cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
            if (cacheRegistry != null) {
                if (map != null)
                    cacheRegistry.put(key, map);
                else
                    cacheRegistry.remove(key);
            }
        }
    }

    /**
     * Returns null for a null or empty key, an unknown key, or when nothing has been registered
     * yet.
     */
    public static AudioCacheMap findCache(String key) {
        AudioCacheMap result;
        result = null;
        if ((key != null) && (key.length() > 0) && (cacheRegistry != null))
            result = cacheRegistry.get(key);
        return result;
    }

    // Remembers cache files that were already merged or missing, so they are not loaded for merging again.
    private static void markNotFound(final Context context, final String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs;
            // The flag is kept per file name under the "notfound_" prefix and survives restarts.
            prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor;
                editor = prefs.edit();
                if (editor != null) {
                    // For a file named "x.cache" the key becomes "notfound_x.cache".
                    editor.putBoolean("notfound_" + String.valueOf(filename), true);
                    // apply writes to disk in the background but updates the in-memory values at
                    // once, so isMarkedNotFound sees the flag right away.
                    editor.apply();
                }
            }
        }
    }

    /**
     * False for a null or empty name or a name never marked. mergeAndDelete uses it to skip files.
     */
    private static boolean isMarkedNotFound(final Context context, final String filename) {
        boolean result;
        result = false;
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs;
            prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null)
                result = prefs.getBoolean("notfound_" + String.valueOf(filename), false);
        }
        return result;
    }

    /**
     * The status callback is made here because it needs the instance. The first map gets only
     * deleteCallback here; onCreate attaches the status listener.
     */
    public AudioCacheService() {
        cacheStatusCallback = new CacheServiceApi.StatusListener() {
            @Override
            public void onStatusChanged(String key, CacheItem.CacheStatus status) {
                // Every status change stamps lastChangeTime, which is what makes saveIfChanged and
                // ONLY_IF_CHANGED saves go ahead.
                lastChangeTime = System.currentTimeMillis();
                broadcastStatusChange(key, status);
                if (statusListener != null)
                    statusListener.onStatusChanged(key, status);
            }
        };
        currentCache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
    }

    /**
     * Saves the current map under currentFileName; with no file selected, startSaver gets an empty
     * name and does nothing.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, currentCache);
        }
    }

    final void broadcastLoaded(final String filename) {
        Intent broadcast_intent;
        broadcast_intent = new Intent();
        broadcast_intent.setAction("com.mivorio.dev842139.app1005919.AudioCache.broadcast.LOADED");
        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast_intent.putExtra("com.mivorio.dev842139.app1005919.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcast_intent);
    }

    final void broadcastCancelled(final String filename) {
        Intent broadcast_intent;
        broadcast_intent = new Intent();
        broadcast_intent.setAction("com.mivorio.dev842139.app1005919.AudioCache.broadcast.CANCELLED");
        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast_intent.putExtra("com.mivorio.dev842139.app1005919.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcast_intent);
    }

    /**
     * The three ERROR helpers share one action and differ in extras. This one sends an empty FILE,
     * broadcastErrorMessage puts the message text in FILE, and broadcastFileError puts the key in
     * FILE and the text in ERROR_MESSAGE.
     */
    final void broadcastError() {
        Intent broadcast_intent;
        broadcast_intent = new Intent();
        broadcast_intent.setAction("com.mivorio.dev842139.app1005919.AudioCache.broadcast.ERROR");
        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast_intent.putExtra("com.mivorio.dev842139.app1005919.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcast_intent);
    }

    private void broadcastErrorMessage(final String message) {
        Intent broadcast_intent;
        broadcast_intent = new Intent();
        broadcast_intent.setAction("com.mivorio.dev842139.app1005919.AudioCache.broadcast.ERROR");
        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast_intent.putExtra("com.mivorio.dev842139.app1005919.extra.FILE", message);
        localBroadcastManager.sendBroadcast(broadcast_intent);
    }

    final void broadcastFileError(final String key, final String message) {
        Intent broadcast_intent;
        broadcast_intent = new Intent();
        broadcast_intent.setAction("com.mivorio.dev842139.app1005919.AudioCache.broadcast.ERROR");
        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast_intent.putExtra("com.mivorio.dev842139.app1005919.extra.ERROR_MESSAGE", message);
        broadcast_intent.putExtra("com.mivorio.dev842139.app1005919.extra.FILE", key);
        localBroadcastManager.sendBroadcast(broadcast_intent);
    }

    private void broadcastSaved(final String filename) {
        Intent broadcast_intent;
        broadcast_intent = new Intent();
        broadcast_intent.setAction("com.mivorio.dev842139.app1005919.AudioCache.broadcast.SAVED");
        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast_intent.putExtra("com.mivorio.dev842139.app1005919.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcast_intent);
    }

    /**
     * The status goes out as its enum constant name, so status must not be null.
     */
    private void broadcastStatusChange(final String key, CacheItem.CacheStatus status) {
        Intent broadcast_intent;
        broadcast_intent = new Intent();
        broadcast_intent.setAction("com.mivorio.dev842139.app1005919.AudioCache.broadcast.STATUS_CHANGE");
        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast_intent.putExtra("com.mivorio.dev842139.app1005919.extra.STATUS", status.name());
        broadcast_intent.putExtra("com.mivorio.dev842139.app1005919.extra.FILE", key);
        localBroadcastManager.sendBroadcast(broadcast_intent);
    }

    final void broadcastDeleted(final String key, final String path) {
        Intent broadcast_intent;
        broadcast_intent = new Intent();
        broadcast_intent.setAction("com.mivorio.dev842139.app1005919.AudioCache.broadcast.DELETED");
        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast_intent.putExtra("com.mivorio.dev842139.app1005919.extra.FROM_URI", key);
        broadcast_intent.putExtra("com.mivorio.dev842139.app1005919.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcast_intent);
    }

    /**
     * Sent for transfers into the current map and for those the updater recorded into other files.
     */
    final void broadcastDownloaded(final String key, final String path) {
        Intent broadcast_intent;
        broadcast_intent = new Intent();
        broadcast_intent.setAction("com.mivorio.dev842139.app1005919.AudioCache.broadcast.DOWNLOADED");
        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast_intent.putExtra("com.mivorio.dev842139.app1005919.extra.FROM_URI", key);
        broadcast_intent.putExtra("com.mivorio.dev842139.app1005919.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcast_intent);
    }

    private void broadcastDownloading(final String key, final String path) {
        Intent broadcast_intent;
        broadcast_intent = new Intent();
        broadcast_intent.setAction("com.mivorio.dev842139.app1005919.AudioCache.broadcast.DOWNLOADING");
        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast_intent.putExtra("com.mivorio.dev842139.app1005919.extra.FROM_URI", key);
        broadcast_intent.putExtra("com.mivorio.dev842139.app1005919.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcast_intent);
    }

    /**
     * Built once and then shared. The "audio_cache" channel id matches the channel onCreate
     * creates on API 26 and later. Ongoing with alert-once, so progress updates replace the
     * notification without alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns "" when there is no map, as after onDestroy.
     */
    public final String getCacheDirectory() {
        String result;
        result = "";
        if (currentCache != null)
            result = currentCache.getDirectory();
        return result;
    }

    /**
     * Expects a non-null name; an empty one or the name already current does nothing. With a file
     * already selected, the old map is saved under its own name and the new file is selected
     * without merging. When no file was selected yet, the new file's map receives the entries
     * gathered so far. After onDestroy the map is null and the file is selected without merging.
     */
    public final void setCurrentFile(final String filename) {
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFileName))
                    return;
                if ((currentFileName != null) && (currentFileName.length() > 0)) {
                    // saveCurrent also registers the old map under its name, so switching back
                    // later finds it in the registry.
                    saveCurrent();
                } else {
                    selectCache(filename, true);
                    return;
                }
            }
            selectCache(filename, false);
        }
    }

    /**
     * For example, a change at 5000 and a save at 4000 gives true; equal times give false.
     */
    private boolean hasUnsavedChanges() {
        boolean result;
        result = false;
        if (lastChangeTime > lastSaveTime)
            result = true;
        return result;
    }

    /**
     * A map found in the registry is reused, gets this service's callbacks, and absorbs the
     * previous map when asked. Otherwise a new empty map is registered and the loader is started.
     * The loaded data arrives later in the LOADED branch, which accepts it only while the name
     * equals currentFileName, set at the end here.
     */
    private void selectCache(final String filename, final boolean mergeOldCache) {
        AudioCacheMap old_cache;
        old_cache = currentCache;
        currentCache = findCache(filename);
        if (currentCache == null) {
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
            currentCache.statusListener = cacheStatusCallback;
            // Registering the empty map at once means a second selection of the same file finds it
            // and does not start another load.
            registerCache(filename, currentCache);
            startLoading(filename);
        } else {
            currentCache.deleteCallback = deleteCallback;
            currentCache.statusListener = cacheStatusCallback;
            if ((mergeOldCache) && (currentCache != null) && (old_cache != null) && (currentCache != old_cache)) {
                if (old_cache != null)
                    currentCache.merge(old_cache);
            }
        }
        currentFileName = filename;
    }

    private void saveCurrent() {
        registerCache(currentFileName, currentCache);
        saveCache(currentFileName);
    }

    /**
     * Always saves currentCache, even when a SAVE_CACHE request names a different file.
     */
    private void saveCache(final String filename) {
        startSaver(filename, currentCache);
    }

    private void addPendingDownload(final String key) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<String>();
        pendingDownloads.add(key);
    }

    /**
     * A request for the name already being saved is dropped. Another name starts a second saver
     * and takes over savingFileName, so only the latest save's result is handled by the saver
     * receiver.
     */
    private void startSaver(final String filename, final AudioCacheMap map) {
        if ((filename != null) && (filename.length() > 0) && (map != null)) {
            if (!filename.equals(savingFileName)) {
                Intent saver_intent;
                saver_intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                // The saver intent carries only the file name, so the map is put in the static
                // registry under that name before the saver starts.
                registerCache(filename, map);
                saver_intent.putExtra("com.mivorio.dev842139.app1005919.extra.FILENAME", filename);
                savingFileName = filename;
                ContextCompat.startForegroundService(this, saver_intent);
            }
        }
    }

    /**
     * Skips a name already loading. Unlike the saver, the loader is started with startService, not
     * as a foreground service.
     */
    final void startLoading(final String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            if (!filename.equals(loadingFileName)) {
                Intent loader;
                loader = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                loader.putExtra("com.mivorio.dev842139.app1005919.extra.FILENAME", filename);
                loadingFileName = filename;
                startService(loader);
                if (filename.equals(pendingLoadFileName))
                    pendingLoadFileName = "";
            }
        }
    }

    /**
     * Falls back to CacheItem.emptyItem() when there is no map.
     */
    public final CacheItem getItem(final String key) {
        CacheItem result;
        if (currentCache != null)
            result = currentCache.getItem(key);
        else
            result = CacheItem.emptyItem();
        return result;
    }

    /**
     * Each read below returns false or "" when there is no map, as after onDestroy.
     */
    public final boolean containsItem(final String key) {
        boolean result;
        result = false;
        if (currentCache != null)
            result = currentCache.contains(key);
        return result;
    }

    public final boolean isStored(final String key) {
        boolean result;
        result = false;
        if (currentCache != null)
            result = currentCache.isStored(key);
        return result;
    }

    public final String getFilePath(final String key) {
        String result;
        result = "";
        if (currentCache != null)
            result = currentCache.getFilePath(key);
        return result;
    }

    public final String getFileName(final String key) {
        String result;
        result = "";
        if (currentCache != null)
            result = currentCache.getFileName(key);
        return result;
    }

    /**
     * Skips empty names, files already marked as merged or missing, and the current file. It does
     * not touch loadingFileName, so merges and normal loads do not block each other, and the
     * result comes through the MERGE_AND_DELETE branches of the loader receiver.
     */
    public final void mergeAndDelete(final String filename) {
        if ((filename.length() > 0) && (!isMarkedNotFound(this, filename)) && (!filename.equals(currentFileName))) {
            Intent loader;
            loader = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            loader.putExtra("com.mivorio.dev842139.app1005919.extra.FILENAME", filename);
            loader.putExtra("com.mivorio.dev842139.app1005919.extra.MERGE_AND_DELETE", true);
            startService(loader);
        }
    }

    /**
     * Each setter below passes straight to the current map and does nothing when there is no map.
     */
    public final void setItemStatus(final String key, CacheItem.CacheStatus status) {
        if (currentCache != null)
            currentCache.setStatus(key, status);
    }

    public final void setItemProgressStatus(final String key, final int progress, CacheItem.CacheStatus status) {
        if (currentCache != null)
            currentCache.setProgressStatus(key, progress, status);
    }

    public final void setItemProgress(final String key, final int progress) {
        if (currentCache != null)
            currentCache.setProgress(key, progress);
    }

    public final void setItemAvailable(final String key, boolean is_available) {
        if (currentCache != null)
            currentCache.setAvailable(key, is_available);
    }

    /**
     * Plain download: no forced refetch and no autoplay.
     */
    public final boolean queueDownload(final String key) {
        boolean result;
        result = download(key, false, false, null);
        return result;
    }

    /**
     * Proceeds only for a non-empty key when NetworkUtil.isAvailable() is true. It returns true
     * when the key is stored in the current map and false otherwise. An existing file is deleted
     * asynchronously and the item reset only on success; a file already gone resets the item at
     * once; an empty path changes nothing yet still returns true.
     */
    public final boolean deleteItem(final String key) {
        boolean result;
        result = false;
        if ((currentCache != null) && (key != null) && (key.length() > 0)) {
            if (NetworkUtil.isAvailable()) {
                if (currentCache.isStored(key)) {
                    final String path;
                    path = currentCache.getFilePath(key);
                    if ((path != null) && (path.length() > 0)) {
                        File file;
                        file = new File(path);
                        if (file.exists()) {
                            final FileDeleteTask deleter;
                            deleter = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                @Override
                                public void onResult(boolean success) {
                                    if (success) {
                                        currentCache.setAvailable(key, false);
                                        currentCache.setStatus(key, CacheItem.CacheStatus.READY);
                                        broadcastDeleted(key, path);
                                    } else {
                                        broadcastFileError(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            deleter.execute(path);
                        } else {
                            currentCache.setAvailable(key, false);
                            currentCache.setStatus(key, CacheItem.CacheStatus.READY);
                        }
                    }
                    result = true;
                } else {
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * A key already pending returns true without a second transfer. A transfer starts when
     * overwrite is set, the item is not stored, or its file is gone; otherwise the item is set
     * READY and ALREADY_IN_CACHE is broadcast. For example, a stored item whose file was deleted
     * elsewhere is fetched again. Without network or with an empty key it returns false.
     */
    public final boolean download(final String key, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
        if (isPending(key))
            return true;
        if ((currentCache != null) && (key != null) && (key.length() > 0)) {
            if (overwrite || (!currentCache.isStored(key)) || (!(new File(currentCache.getFilePath(key)).exists()))) {
                if (NetworkUtil.isAvailable()) {
                    currentCache.setStatus(key, CacheItem.CacheStatus.QUEUED);
                    File folder;
                    folder = new File(currentCache.getDirectory());
                    // Makes sure the target directory exists before the downloader writes to it;
                    // mkdirs does nothing when it already exists.
                    folder.mkdirs();
                    // The name is stored on the item before getFilePath is read for TO_PATH below.
                    String filename = currentCache.createFileName(key);
                    currentCache.setFileName(key, filename);
                    Intent saver;
                    saver = new Intent(this, FileDownloader.class);
                    saver.putExtra("com.mivorio.dev842139.app1005919.extra.FROM_URI", key);
                    saver.putExtra("com.mivorio.dev842139.app1005919.extra.TO_PATH", currentCache.getFilePath(key));
                    saver.putExtra("com.mivorio.dev842139.app1005919.extra.ACCEPT_HEADER", "audio/*");
                    saver.putExtra("com.mivorio.dev842139.app1005919.extra.AUTOPLAY", autoplay);
                    // Lets the receivers tell later whether the result belongs to the file
                    // selected at that time.
                    saver.putExtra("com.mivorio.dev842139.app1005919.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    saver.putExtra("com.mivorio.dev842139.app1005919.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        saver.putExtra("com.mivorio.dev842139.app1005919.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // Always false: the overwrite parameter only decides above whether a stored
                    // item is fetched again.
                    saver.putExtra("com.mivorio.dev842139.app1005919.extra.OVERWRITE", false);
                    ArrayList<String> types;
                    types = new ArrayList<String>();
                    types.add("text/html");
                    saver.putStringArrayListExtra("com.mivorio.dev842139.app1005919.extra.UNACCEPTABLE_MIME_TYPES", types);
                    // The download is counted and the service enters the foreground only when a
                    // transfer starts. The shared builder's text is reset to empty because progress
                    // updates leave the previous file name in it.
                    startForegroundNotification(getNotificationBuilder().setContentText("").build());
                    startService(saver);
                    // Added after the service start, which is asynchronous; the DOWNLOADING
                    // broadcast adds the key again without duplicating it.
                    addPendingDownload(key);
                    return true;
                }
            } else {
                currentCache.setStatus(key, CacheItem.CacheStatus.READY);
                String path = currentCache.getFilePath(key);
                broadcastAlreadyInCache(key, path);
                return true;
            }
        }
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The counters are not touched here; the
     * downloader's CANCELLED broadcast does that in FileDownloaderReceiver.
     */
    public final void cancelDownload(final String key) {
        if ((currentCache != null) && (key != null) && (key.length() > 0)) {
            CacheItem.CacheStatus status;
            status = currentCache.getStatus(key);
            if ((status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING)) {
                Intent cancel;
                cancel = new Intent("com.mivorio.dev842139.app1005919.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                cancel.putExtra("com.mivorio.dev842139.app1005919.extra.FROM_URI", key);
                cancel.putExtra("com.mivorio.dev842139.app1005919.extra.TIMESTAMP", System.currentTimeMillis());
                cancel.putExtra("com.mivorio.dev842139.app1005919.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(cancel);
            }
        }
    }

    private void broadcastAlreadyInCache(final String key, final String path) {
        Intent broadcast_intent;
        broadcast_intent = new Intent();
        broadcast_intent.setAction("com.mivorio.dev842139.app1005919.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast_intent.putExtra("com.mivorio.dev842139.app1005919.extra.FROM_URI", key);
        broadcast_intent.putExtra("com.mivorio.dev842139.app1005919.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcast_intent);
    }

    /**
     * False for a null key or when no downloads are pending.
     */
    final boolean isPending(final String key) {
        boolean result;
        result = (pendingDownloads != null) && (key != null) && (pendingDownloads.contains(key));
        return result;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder wrapping this service.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first: the receiver registrations below and every broadcast helper use it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; the channel is created before any
        // foreground notification can use the "audio_cache" id.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel;
            channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared AudioCacheMap.EMPTY with a fresh one so the
        // accessors have a real map to use.
        if ((currentCache == null) || (currentCache == AudioCacheMap.EMPTY)) {
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
        }
        currentCache.statusListener = cacheStatusCallback;

        if (downloaderReceiver == null) {
            IntentFilter downloader_filter;
            downloader_filter = new IntentFilter("com.mivorio.dev842139.app1005919.FileDownloader.broadcast.DOWNLOADED");
            downloader_filter.addAction("com.mivorio.dev842139.app1005919.FileDownloader.broadcast.DOWNLOADING");
            downloader_filter.addAction("com.mivorio.dev842139.app1005919.FileDownloader.broadcast.PROGRESS");
            downloader_filter.addAction("com.mivorio.dev842139.app1005919.FileDownloader.broadcast.CANCELLED");
            downloader_filter.addAction("com.mivorio.dev842139.app1005919.FileDownloader.broadcast.ERROR");
            downloader_filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, downloader_filter);
        }
        if (saverReceiver == null) {
            IntentFilter saver_filter;
            saver_filter = new IntentFilter("com.mivorio.dev842139.app1005919.AudioCacheSaver.broadcast.SAVED");
            saver_filter.addAction("com.mivorio.dev842139.app1005919.AudioCacheSaver.broadcast.CANCELLED");
            saver_filter.addAction("com.mivorio.dev842139.app1005919.AudioCacheSaver.broadcast.ERROR");
            saver_filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saver_filter);
                // The in-flight names start as "" only here and in the loader branch below, after
                // their receivers are registered.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loader_filter;
            loader_filter = new IntentFilter("com.mivorio.dev842139.app1005919.AudioCacheLoader.broadcast.LOADED");
            loader_filter.addAction("com.mivorio.dev842139.app1005919.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loader_filter.addAction("com.mivorio.dev842139.app1005919.AudioCacheLoader.broadcast.CANCELLED");
            loader_filter.addAction("com.mivorio.dev842139.app1005919.AudioCacheLoader.broadcast.ERROR");
            loader_filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loader_filter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updater_filter;
            updater_filter = new IntentFilter("com.mivorio.dev842139.app1005919.AudioCacheUpdater.broadcast.SAVED");
            updater_filter.addAction("com.mivorio.dev842139.app1005919.AudioCacheUpdater.broadcast.CANCELLED");
            updater_filter.addAction("com.mivorio.dev842139.app1005919.AudioCacheUpdater.broadcast.ERROR");
            updater_filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, updater_filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers go first so no worker result changes state while the service is torn down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs before currentCache is cleared because it passes that map to startSaver.
        // savingFileName was just reset to "", so a save already running for the same name does
        // not block this one, and the map stays in the static registry for the saver.
        saveIfChanged();
        if (currentCache != null) {
            // The map lives on in the static registry, so its callbacks are cut to keep it from
            // calling into the destroyed service.
            currentCache.statusListener = null;
            currentCache.deleteCallback = null;
        }
        // From here on the accessors return their defaults and the setters do nothing.
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * START and SET_ITEM only get the service started. A service killed by the system is not
     * restarted, because of START_NOT_STICKY.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        String intent_action;
        intent_action = intent.getAction();
        if (intent_action.equals("com.mivorio.dev842139.app1005919.AudioCache.action.START")) {
        } else if (intent_action.equals("com.mivorio.dev842139.app1005919.AudioCache.action.SAVE_CACHE")) {
            String filename;
            filename = intent.getStringExtra("com.mivorio.dev842139.app1005919.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file; when both are empty,
            // saveCache gets an empty name and startSaver ignores it.
            if (((filename == null) || (filename.length() == 0)) && (currentFileName != null) && (currentFileName.length() > 0))
                filename = currentFileName;
            boolean only_if_changed;
            only_if_changed = false;
            // With ONLY_IF_CHANGED the save runs only when hasUnsavedChanges is true; otherwise it
            // always runs.
            if (intent.getBooleanExtra("com.mivorio.dev842139.app1005919.extra.ONLY_IF_CHANGED", false))
                only_if_changed = true;
            boolean can_save;
            can_save = true;
            if (only_if_changed)
                can_save = hasUnsavedChanges();
            if (can_save) {
                // Saves the current map under the requested name, which may differ from
                // currentFileName.
                saveCache(filename);
            }
        } else if (intent_action.equals("com.mivorio.dev842139.app1005919.AudioCache.action.LOAD_CACHE")) {
            String filename;
            filename = intent.getStringExtra("com.mivorio.dev842139.app1005919.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0)) && (currentFileName != null) && (currentFileName.length() > 0))
                filename = currentFileName;
            // Calls startLoading directly without selecting the file, so the LOADED branch applies
            // the result only if the name equals currentFileName.
            startLoading(filename);
        } else if (intent_action.equals("com.mivorio.dev842139.app1005919.AudioCache.action.SET_ITEM")) {
        } else if (intent_action.equals("com.mivorio.dev842139.app1005919.AudioCache.action.DOWNLOAD")) {
            String key;
            key = intent.getStringExtra("com.mivorio.dev842139.app1005919.extra.FROM_URI");
            boolean overwrite, autoplay;
            overwrite = intent.getBooleanExtra("com.mivorio.dev842139.app1005919.extra.OVERWRITE", false);
            autoplay = intent.getBooleanExtra("com.mivorio.dev842139.app1005919.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent;
            autoplayIntent = intent.getParcelableExtra("com.mivorio.dev842139.app1005919.extra.AUTOPLAY_INTENT");
            // The result is not reported to the sender; outcomes reach listeners only through the
            // broadcasts.
            download(key, overwrite, autoplay, autoplayIntent);
        } else if (intent_action.equals("com.mivorio.dev842139.app1005919.AudioCache.action.DELETE")) {
            String key;
            key = intent.getStringExtra("com.mivorio.dev842139.app1005919.extra.FROM_URI");
            deleteItem(key);
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind instead of onBind when clients bind again.
        return true;
    }
}
