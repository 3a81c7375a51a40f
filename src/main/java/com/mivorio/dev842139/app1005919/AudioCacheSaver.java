/*
 * Persists a registered AudioCacheMap to private storage on an IntentService worker thread and
 * reports SAVED or ERROR by local broadcast. startForeground and write are shared:
 * AudioCacheUpdater posts the same notification and writes through write.
 */
package com.mivorio.dev842139.app1005919;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the audio cache map registered under FILENAME as JSON into the app's file of that name,
 * and broadcasts SAVED or ERROR with that name.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, the cache file services show that they are working.
     */
    static void startForeground(Service service) {
        // Posts a notification on the audio_cache channel with the download-done icon; both cache
        // file services use this same notification id.
        service.startForeground(R.id.audio_cache_file_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .build());
    }

    static void write(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        // MODE_PRIVATE truncates the file first, so a shorter map leaves no old bytes behind.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(map.toJson().toString().getBytes("UTF-8"));
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Done in onCreate, before any intent is handled, because a service started with
        // startForegroundService must call startForeground promptly.
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev842139.app1005919.extra.FILENAME");
        // Starts as ERROR, so both a missing registration and a failed write report ERROR.
        String result = "ERROR";
        // Only a map registered in AudioCacheService is saved; nothing is read from disk here.
        AudioCacheMap map = AudioCacheService.findCache(filename);
        if (map != null) {
            try {
                write(this, filename, map);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.mivorio.dev842139.app1005919.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev842139.app1005919.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
