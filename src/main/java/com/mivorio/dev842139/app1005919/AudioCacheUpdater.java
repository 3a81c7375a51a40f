/*
 * Handles SET_DOWNLOADED requests on an IntentService worker thread: it finds the cache map for
 * the given file, either registered or on disk, or starts an empty one, marks the key as
 * downloaded and writes the map back through AudioCacheSaver.write. The outcome is broadcast with
 * all of the request's extras.
 */
package com.mivorio.dev842139.app1005919;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as downloaded at PATH in the audio cache file AUDIO_CACHE_FILENAME,
 * and broadcasts SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The same foreground notification as AudioCacheSaver, shown before any intent is handled.
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.mivorio.dev842139.app1005919.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            // Other actions are dropped without any broadcast.
            return;
        }
        String filename = intent.getStringExtra("com.mivorio.dev842139.app1005919.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev842139.app1005919.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev842139.app1005919.extra.PATH");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.findCache(filename);
            if (map == null) {
                try {
                    // A map read from disk here is not registered, so the update reaches only the
                    // file.
                    map = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file starts a new map at the default size; other read errors lead
                    // to ERROR.
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // Only the last path segment is stored, because pathOf joins it to getDirectory; a
            // PATH ending in audio_cache/x.mp3, for example, stores x.mp3.
            map.setFileName(key, new File(path).getName());
            map.setAvailable(key, true);
            // The status is set last, so a registered map's statusListener sees the file name and
            // the stored flag already set.
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);
            result = "SAVED";
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent("com.mivorio.dev842139.app1005919.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras, KEY and PATH included, are copied so receivers can match the reply
        // to the request.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
