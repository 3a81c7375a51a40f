/*
 * Runs on the IntentService worker thread and handles one request at a time. It reads the track,
 * the asset folder and the ringtone type from the intent extras, and gets the audio either from
 * the app's assets or by downloading it to the cache directory. It then copies the audio into a
 * new media-store audio entry and sets that entry's URI as the system default for the type. A
 * result broadcast goes out through LocalBroadcastManager in every case, carrying all the
 * request's extras plus either URI or ERROR_MESSAGE.
 */
package com.mivorio.dev842139.app1005919;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the default ringtone, notification or alarm sound: adds its audio to the media
 * store in the public folder of that kind and sets it as the default. Broadcasts
 * RINGTONE_SET, or ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix shared by every extra key and action name that this service reads or sends.
     */
    private static final String PREFIX = "com.mivorio.dev842139.app1005919.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Any type other than alarm or notification, including this default, is treated as a
        // ringtone below.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(PREFIX + "RINGTONE_SET");
        File download = null;
        try {
            String kind = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            // Asset tracks keep the last path segment of their url as the file name, while remote
            // ones get a name guessed from the url; that name also decides the MIME type below.
            String name = item.isAssetFile() ? new File(item.url).getName() : URLUtil.guessFileName(item.url, null, null);
            InputStream in;
            if (item.isAssetFile()) {
                in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
            } else {
                // The download is saved in the cache directory under the same name and is deleted
                // in finally, whether the request succeeds or not.
                download = new File(getCacheDir(), name);
                Downloader.download(item.url, download, "audio/*", null, new Downloader.DownloadListener() {
                    @Override
                    public void setTotalBytes(long totalBytes) {
                    }

                    @Override
                    public int getBufferSize() {
                        // Asks the downloader for 64 KiB reads; the total size and progress
                        // reports are ignored.
                        return 64 * 1024;
                    }

                    @Override
                    public boolean onProgress(long progressBytes) {
                        return false;
                    }
                });
                in = new FileInputStream(download);
            }
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            // Exactly one of the three flags is true, and it matches the folder chosen above.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // From Android 10 the media store keeps the file in the folder; before, the app names it.
            if (Build.VERSION.SDK_INT >= 29) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, kind + "/");
            } else {
                File directory = Environment.getExternalStoragePublicDirectory(kind);
                // Creates the public folder so the DATA path points into an existing directory;
                // the result is not checked because the folder may already exist.
                directory.mkdirs();
                values.put(MediaStore.MediaColumns.DATA, new File(directory, name).getAbsolutePath());
            }
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // Both streams close when the copy ends or fails, and binding the source here means
            // the asset or download stream is closed too.
            try (InputStream source = in; OutputStream out = getContentResolver().openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = source.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
            // The default is set only after the whole file has been written to the new entry.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result.putExtra(PREFIX + "URI", String.valueOf(uri));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // Any failure replaces the success intent; String.valueOf turns a missing message into
            // "null" instead of failing.
            result = new Intent(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
        } finally {
            if (download != null) {
                download.delete();
            }
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies the request's extras into the result, so a receiver can tell which
        // track and type the broadcast answers.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result.putExtras(intent));
    }
}
