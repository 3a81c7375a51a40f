/*
 * An IntentService that, on its worker thread, loads a JSON cache map from the app's private
 * storage, registers it with AudioCacheService and reports the outcome by local broadcast.
 * AudioCacheUpdater also calls read directly when no map is registered for a file.
 */
package com.mivorio.dev842139.app1005919;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's audio cache file FILENAME, registers the map under that name and broadcasts
 * LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE echoed.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Reads the whole file into memory in 8 KB chunks, so try-with-resources has closed the stream
     * before the UTF-8 decode and JSON parse begin.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
        }
        return AudioCacheMap.fromJson(new JSONObject(bytes.toString("UTF-8")));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev842139.app1005919.extra.FILENAME");
        String result;
        try {
            // registerCache is reached only after the file was read and parsed completely.
            AudioCacheService.registerCache(filename, read(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The outcome becomes the action suffix, for example the AudioCacheLoader broadcast prefix
        // followed by LOADED.
        Intent broadcast = new Intent("com.mivorio.dev842139.app1005919.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev842139.app1005919.extra.FILENAME", filename);
        // MERGE_AND_DELETE plays no part in loading; it is echoed back for the receiver and is
        // false when absent.
        broadcast.putExtra("com.mivorio.dev842139.app1005919.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.mivorio.dev842139.app1005919.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
