/*
 * Keeps per-url cache records (file name, stored flag, status, progress) in an access-ordered
 * LinkedHashMap capped at size, evicting the least recently used record and deleting its file.
 * Setters create a record on first use through put and add, and add performs the eviction. Reads
 * and writes synchronize on the map, while status changes reach statusListener outside the lock.
 * toJson and fromJson let AudioCacheSaver and AudioCacheLoader persist the whole map in order.
 */
package com.mivorio.dev842139.app1005919;

import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cached audio files by url, at most {@code size} of them: the least recently used item is
 * dropped and its file deleted when a new one needs room. The files live in the app's external
 * files folder {@code audio_cache}.
 */
public final class AudioCacheMap {
    /**
     * Told about each file that eviction deletes, with the key, the path and whether File.delete
     * succeeded.
     */
    public interface DeleteCallback {
        void onDelete(String key, String path, boolean success);
    }

    /**
     * Capacity 0: anything added to it would leave only the newest record after the eviction loop.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public DeleteCallback deleteCallback;
    public CacheServiceApi.StatusListener statusListener;
    private final int size;
    /**
     * In access order: the first item is the least recently used.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    public AudioCacheMap(int size, DeleteCallback deleteCallback) {
        this.size = size;
        this.deleteCallback = deleteCallback;
    }

    public String getDirectory() {
        return new File(MivorioApplication.getContext().getExternalFilesDir(null), "audio_cache").getPath();
    }

    /**
     * @return a file name that no other url gives, with the url's extension
     */
    public String createFileName(String key) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        // nameUUIDFromBytes is deterministic, so the same url always maps to the same name, with
        // the url's extension such as .mp3 appended.
        String name = UUID.nameUUIDFromBytes(key.getBytes(Charset.forName("UTF-8"))).toString();
        // getFileExtensionFromUrl may give an empty string when the url has no extension; then the
        // bare UUID is used.
        return extension == null || extension.isEmpty() ? name : name + "." + extension;
    }

    public synchronized boolean contains(String key) {
        // containsKey is not an access in access order, so a check doesn't change which record is
        // evicted next.
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        // get counts as an access and moves a found record to the most recently used end.
        CacheItem item = items.get(key);
        // Unknown keys give CacheItem.emptyItem() instead of null, and nothing is added to the
        // map.
        return item != null ? item : CacheItem.emptyItem();
    }

    public CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    public boolean isStored(String key) {
        return getItem(key).stored;
    }

    public String getFileName(String key) {
        return getItem(key).fileName;
    }

    /**
     * @return the path of the item's file, or "" while it has none
     */
    public String getFilePath(String key) {
        return pathOf(getItem(key));
    }

    private String pathOf(CacheItem item) {
        // An empty file name means no file yet, so the result is "" rather than the bare
        // directory.
        return item.fileName.isEmpty() ? "" : new File(getDirectory(), item.fileName).getPath();
    }

    public synchronized void setFileName(String key, String fileName) {
        // put creates the record if absent, which may evict the oldest one.
        put(key).fileName = fileName;
    }

    public synchronized void setAvailable(String key, boolean available) {
        put(key).stored = available;
    }

    public synchronized void setProgress(String key, int progress) {
        put(key).progress = progress;
    }

    public void setProgressStatus(String key, int progress, CacheItem.CacheStatus status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    public void setStatus(String key, CacheItem.CacheStatus status) {
        // Only the write holds the lock; the listener is called after it is released.
        synchronized (this) {
            put(key).status = status;
        }
        // Copied to a local so the null check and the call see the same listener even if the field
        // changes in between.
        CacheServiceApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * Adds the other map's items that this one lacks.
     */
    public void merge(AudioCacheMap other) {
        // other's lock is held only while its snapshot is copied, and this map's lock is taken per
        // entry afterwards, so the two locks are never held together.
        for (Map.Entry<String, CacheItem> entry : other.snapshot().entrySet()) {
            synchronized (this) {
                // Existing records win: a key already present keeps its own state.
                if (!items.containsKey(entry.getKey())) {
                    // The CacheItem objects from other are put in as they are, so both maps then
                    // refer to the same records.
                    add(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    private synchronized LinkedHashMap<String, CacheItem> snapshot() {
        return new LinkedHashMap<String, CacheItem>(items);
    }

    /**
     * Callers hold the lock; the record returned is the one in the map, so field writes through it
     * change the map.
     */
    private CacheItem put(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : add(key, new CacheItem());
    }

    private CacheItem add(String key, CacheItem item) {
        // Putting first makes the new record the most recently used, so the iterator starts at the
        // oldest record.
        items.put(key, item);
        Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
        // Example: size 2 holding a and b; adding c makes three records, so a is removed and its
        // file deleted, leaving b and c.
        while (items.size() > size && eldest.hasNext()) {
            Map.Entry<String, CacheItem> dropped = eldest.next();
            // The new record is skipped, so even a capacity of 0 keeps it.
            if (dropped.getValue() == item) {
                continue;
            }
            // The path is taken before removal; a record without a file name gives an empty path
            // and deletes nothing.
            String path = pathOf(dropped.getValue());
            eldest.remove();
            File file = new File(path);
            if (!path.isEmpty() && file.exists()) {
                boolean deleted = file.delete();
                // The callback fires only when a file existed, with false if the delete failed.
                if (deleteCallback != null) {
                    deleteCallback.onDelete(dropped.getKey(), path, deleted);
                }
            }
        }
        return item;
    }

    JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        // The snapshot runs from least to most recently used, the order fromJson replays to
        // rebuild the same access order.
        for (Map.Entry<String, CacheItem> entry : snapshot().entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject().put("key", entry.getKey()).put("fileName", item.fileName)
                    .put("stored", item.stored).put("status", item.status.name()).put("progress", item.progress));
        }
        return new JSONObject().put("size", size).put("items", array);
    }

    static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        // deleteCallback is null here, so files dropped while the map is rebuilt are deleted
        // without notice.
        AudioCacheMap map = new AudioCacheMap(json.getInt("size"), null);
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.fileName = object.getString("fileName");
            item.stored = object.getBoolean("stored");
            // status holds an enum constant's name, as toJson writes it with name().
            item.status = CacheItem.CacheStatus.valueOf(object.getString("status"));
            item.progress = object.getInt("progress");
            // Going through add trims a stored list longer than the saved size, dropping the
            // oldest records first.
            map.add(object.getString("key"), item);
        }
        return map;
    }
}
