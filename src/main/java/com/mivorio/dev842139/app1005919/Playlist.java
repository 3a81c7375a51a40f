/*
 * Holds an ordered list of tracks and the index of the current one, with repeat and shuffle modes
 * that steer advance and playPrevious. PlaylistExpander fills a new playlist from parallel string
 * arrays, fetching RSS feeds for podcast entries. PlaylistLoader writes a playlist with its save
 * time to a private JSON file and rebuilds one from it. Tracks are compared with
 * AudioItem.areSame, so lookups and order checks follow that method. setCurrentIndex accepts any
 * int, so reads of the current track go through getItem, which turns an index out of range into
 * null.
 */
package com.mivorio.dev842139.app1005919;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of a screen, the current one among them and how playback moves through them.
 */
public class Playlist {
    /**
     * advance applies these modes: OFF ends after the last completed track, ONE_TRACK repeats a
     * completed track and ALL_TRACKS wraps to the first.
     */
    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum ExpandMode {
        AUTOMATIC
    }

    /**
     * MANUAL moves on even past the last track; COMPLETED follows the repeat mode.
     */
    public enum AdvanceReason {
        MANUAL, COMPLETED
    }

    /**
     * isSameAs compares id alone, and two playlists with null ids never count as the same.
     */
    public String id, name;
    /**
     * The folder under the app's assets that holds the playlist's own audio files.
     */
    public String audioFolder;
    public String defaultArtist, defaultImage, defaultAlbum, defaultGenre;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * Starts at 0, which getItem treats as no track while the list is empty.
     */
    private int currentIndex;

    /**
     * Playlists share no state, so there is nothing to check across them.
     */
    public static void validate() {
    }

    /**
     * @return whether any track is a podcast feed, which needs expanding
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesResId);
        String[] files = res.getStringArray(filesResId);
        // Only indexes present in both arrays are checked, and a podcast entry with an empty file
        // does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if ("podcast".equals(types[i]) && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public boolean isSameAs(Playlist other) {
        // Tracks and their order are ignored here, and a null id on this side always gives false.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isEqualTo(Object other) {
        // Equal playlists need both the same id and the same tracks in the same order.
        return other instanceof Playlist && isSameAs((Playlist) other) && hasSameOrder((Playlist) other);
    }

    /**
     * @return whether both lists hold the same tracks in the same order
     */
    public boolean hasSameOrder(Playlist other) {
        // Sizes are compared first so the loop can index both lists safely.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Puts the tracks in random order; the current track stays current.
     */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        // current is the very object that was in the list, so indexOf finds its new position; with
        // no current track the index is left as it was.
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
    }

    /**
     * Moves to the track that plays next. A finished track is played again under ONE_TRACK; past
     * the last track playback wraps to the first under ALL_TRACKS or when asked for by hand, and
     * ends otherwise.
     *
     * @return whether there is a track to play
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // A finished track under ONE_TRACK repeats: the index is left alone and true is returned,
        // while a manual skip still moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        int next = currentIndex + 1;
        if (next >= items.size()) {
            // With 3 tracks at index 2, a COMPLETED advance under OFF returns false and keeps
            // index 2. Under ALL_TRACKS, or with MANUAL, it wraps to 0.
            if (repeatMode != RepeatMode.ALL_TRACKS && reason == AdvanceReason.COMPLETED) {
                return false;
            }
            next = 0;
        }
        currentIndex = next;
        return true;
    }

    /**
     * Moves to the track before the current one, from the first to the last.
     */
    public void playPrevious() {
        if (!items.isEmpty()) {
            // An index of 0 or less goes to size - 1: with 4 tracks, 0 becomes 3 and 2 becomes 1.
            currentIndex = (currentIndex > 0 ? currentIndex : items.size()) - 1;
        }
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first match wins, so duplicates give the earlier index; -1 when none match.
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        // The probe carries only the url, so the match depends on how areSame treats an item whose
        // other fields are unset.
        AudioItem item = new AudioItem();
        item.url = url;
        return indexOf(item);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isActiveIndex(int index) {
        // True only for the current index, and only while it lies inside the list.
        return index == currentIndex && isValidIndex(index);
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // No bounds check: any int is stored, and getCurrentItem then returns null for one outside
        // the list.
        currentIndex = index;
    }

    public int size() {
        return items.size();
    }

    /**
     * Builds a playlist from four parallel track arrays: files, titles, descriptions and types.
     * A type {@code audio} is a file (an asset path or an http url), {@code stream} a live stream
     * and {@code podcast} an RSS feed whose episodes become the tracks.
     */
    public static class PlaylistExpander {
        public String defaultArtist, defaultImage, defaultAlbum, defaultGenre;
        public String storageKey;
        public ExpandMode expandMode;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        /**
         * When set, playlistId replaces the constructor's id in the built playlist.
         */
        public String playlistId;
        private final String id, name;
        /**
         * Empty by default, so build yields an empty playlist until tracks are added.
         */
        private String[] files = {}, titles = {}, descriptions = {}, types = {};
        /**
         * volatile so another thread sees build's progress and a cancel request while build runs.
         */
        private volatile boolean running, done, cancelled;

        public PlaylistExpander(Context context) {
            // This constructor sets no id, so the playlist gets none unless playlistId is set, and
            // its name is the context's simple class name.
            this(null, context.getClass().getSimpleName());
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander withTrackResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
        }

        /**
         * The arrays are kept by reference and read at the same index. files sets the track count,
         * so titles, descriptions and types must be at least as long.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        public Playlist build() {
            running = true;
            Playlist playlist = new Playlist();
            playlist.id = playlistId != null ? playlistId : id;
            playlist.name = name;
            // audioFolder is the id's text after its last dot, so "com.example.Jazz" gives "Jazz";
            // an id without a dot is used whole.
            playlist.audioFolder = playlist.id == null ? null : playlist.id.substring(playlist.id.lastIndexOf('.') + 1);
            playlist.defaultArtist = defaultArtist;
            playlist.defaultImage = defaultImage;
            playlist.defaultAlbum = defaultAlbum;
            playlist.defaultGenre = defaultGenre;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            // A cancel stops the loop before the next entry; tracks already added stay, and the
            // partial playlist is still returned.
            for (int i = 0; i < files.length && !cancelled; i++) {
                // A podcast entry inserts all of its feed's episodes at that position, possibly
                // none, and the entry's own title and description are not used.
                if ("podcast".equals(types[i])) {
                    playlist.items.addAll(readFeed(files[i]));
                } else {
                    playlist.items.add(track(files[i], titles[i], descriptions[i],
                            "stream".equals(types[i]) ? StreamType.LIVE : StreamType.STREAM));
                }
            }
            // Shuffling comes after every entry, feed episodes included, is in the list.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            running = false;
            // done is set even after a cancel, so isPending stays false from here on.
            done = true;
            return playlist;
        }

        /**
         * Tracks get the default artist and album; defaultImage and defaultGenre stay on the
         * playlist only.
         */
        private AudioItem track(String url, String title, String description, StreamType streamType) {
            AudioItem item = new AudioItem(url, title, description, streamType);
            item.artist = defaultArtist;
            item.album = defaultAlbum;
            return item;
        }

        /**
         * @return one track for each item of the feed with an enclosure; none when the feed can't
         * be read
         */
        private List<AudioItem> readFeed(String feedUrl) {
            List<AudioItem> episodes = new ArrayList<AudioItem>();
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
                try (InputStream in = connection.getInputStream()) {
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setInput(in, null);
                    AudioItem episode = null;
                    String text = "";
                    // Cancel is checked at every parser event, so a cancel during a long feed
                    // stops reading and keeps the episodes already complete.
                    for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                        String tag = parser.getName();
                        if (event == XmlPullParser.START_TAG) {
                            // Text is reset at each start tag, so a title's value is the last text
                            // seen before its end tag.
                            text = "";
                            if ("item".equals(tag)) {
                                // An episode starts with no url, title or description but carries
                                // the default artist and album.
                                episode = track(null, null, null, StreamType.STREAM);
                            } else if ("enclosure".equals(tag) && episode != null) {
                                // Only an enclosure inside an item counts, and a later enclosure
                                // in the same item replaces the url.
                                episode.url = parser.getAttributeValue(null, "url");
                            }
                        } else if (event == XmlPullParser.TEXT) {
                            text = parser.getText().trim();
                        } else if (event == XmlPullParser.END_TAG && episode != null) {
                            if ("title".equals(tag)) {
                                episode.title = text;
                            } else if ("description".equals(tag)) {
                                episode.description = text;
                            } else if ("item".equals(tag)) {
                                // Items without an enclosure url are dropped.
                                if (episode.url != null) {
                                    episodes.add(episode);
                                }
                                episode = null;
                            }
                        }
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (IOException | XmlPullParserException e) {
                // A read or parse error ends this feed only: the episodes collected so far are
                // returned and build goes on with the next entry.
                e.printStackTrace();
            }
            return episodes;
        }

        public boolean isPending() {
            // Pending means build has neither started nor finished; the flags never reset, so an
            // expander reports as built once build returns.
            return !running && !done;
        }

        public boolean isRunning() {
            return running;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files under a name, with the time it was saved, and
     * reads it back.
     */
    public static class PlaylistLoader {
        public enum LoaderCancelState {
            NONE, CANCELLED
        }

        public volatile LoaderCancelState cancelState = LoaderCancelState.NONE;
        /**
         * When the opened playlist was saved, in milliseconds since the epoch.
         */
        public long savedTime;
        /**
         * Null with the no-argument constructor, which then serves open and readPlaylist only.
         */
        private final Playlist playlist;
        private JSONObject saved;
        /**
         * volatile so other threads can poll; loading and saving are true only while their call
         * runs.
         */
        private volatile boolean loading, saving, failed;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the saved file and its save time; a file that is not a saved playlist fails.
         */
        public void open(Context context, String name) throws IOException {
            loading = true;
            // openFileInput reads from the app's private files; a missing file throws
            // FileNotFoundException, an IOException, to the caller.
            try (InputStream in = context.openFileInput(name)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                saved = new JSONObject(bytes.toString("UTF-8"));
                // A file that is not JSON, or lacks a numeric savedTime, sets failed instead of
                // throwing; I/O errors still propagate.
                savedTime = saved.getLong("savedTime");
            } catch (JSONException e) {
                failed = true;
            } finally {
                loading = false;
            }
        }

        /**
         * Needs a successful open first, since it reads the JSON that open kept; any missing or
         * malformed field is rethrown as IOException.
         */
        public Playlist readPlaylist(Context context) throws IOException {
            try {
                JSONObject json = saved.getJSONObject("playlist");
                Playlist playlist = new Playlist();
                playlist.id = string(json, "id");
                playlist.name = string(json, "name");
                playlist.audioFolder = string(json, "audioFolder");
                playlist.defaultArtist = string(json, "defaultArtist");
                playlist.defaultImage = string(json, "defaultImage");
                playlist.defaultAlbum = string(json, "defaultAlbum");
                playlist.defaultGenre = string(json, "defaultGenre");
                // Modes and stream types are stored by enum name. A name that is not a constant
                // makes valueOf throw IllegalArgumentException, which passes through uncaught.
                playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                // The stored index is restored as it is, without a bounds check.
                playlist.currentIndex = json.getInt("currentIndex");
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject object = items.getJSONObject(i);
                    AudioItem item = new AudioItem(string(object, "url"), string(object, "title"),
                            string(object, "description"), StreamType.valueOf(object.getString("streamType")));
                    item.artist = string(object, "artist");
                    item.album = string(object, "album");
                    item.year = string(object, "year");
                    playlist.items.add(item);
                }
                return playlist;
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        private static String string(JSONObject json, String key) {
            // A key that is absent or holds JSON null reads as null, so null fields stay null
            // across a save and load; other values come back as strings.
            return json.isNull(key) ? null : json.optString(key);
        }

        public void save(Context context, String name) throws IOException {
            saving = true;
            // MODE_PRIVATE replaces any earlier file of the same name.
            try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // JSONObject.put with a null value leaves the key out, which string() reads
                    // back as null.
                    items.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("streamType", item.streamType.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                JSONObject json = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("audioFolder", playlist.audioFolder).put("defaultArtist", playlist.defaultArtist)
                        .put("defaultImage", playlist.defaultImage).put("defaultAlbum", playlist.defaultAlbum)
                        .put("defaultGenre", playlist.defaultGenre).put("repeatMode", playlist.repeatMode.name())
                        .put("shuffleMode", playlist.shuffleMode.name()).put("currentIndex", playlist.currentIndex)
                        .put("items", items);
                // The playlist is wrapped with the current time in milliseconds, which open reads
                // back as savedTime.
                out.write(new JSONObject().put("savedTime", System.currentTimeMillis()).put("playlist", json)
                        .toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                saving = false;
            }
        }

        public boolean isFailed() {
            return failed;
        }

        public boolean isCancelled() {
            return cancelState == LoaderCancelState.CANCELLED;
        }

        public boolean isLoading() {
            return loading;
        }

        public boolean isSaving() {
            return saving;
        }
    }
}
