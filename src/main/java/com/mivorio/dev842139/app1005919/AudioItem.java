/*
 * A Parcelable track record whose url decides how the track is played and offered. A url without a
 * scheme means an asset file. An http or https url is a web url, which can be downloaded when the
 * stream type isn't live. Items are compared by url alone.
 */
package com.mivorio.dev842139.app1005919;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. A url without a scheme names a file under the playlist's asset folder.
 */
public class AudioItem implements Parcelable {
    public String title, artist, album, year, url, description;
    /**
     * STREAM unless the constructor or the parcel sets another type.
     */
    public StreamType streamType = StreamType.STREAM;

    public AudioItem() {
    }

    public AudioItem(String url, String title, String description, StreamType streamType) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.streamType = streamType;
    }

    private boolean isWebUrl() {
        // The scheme match ignores case, so HTTP counts too; a url with another scheme, such as
        // file, is neither a web url nor an asset.
        String scheme = url == null ? null : Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    public boolean isAssetFile() {
        // Example: intro.mp3 has no scheme and counts as an asset, while an https url does not.
        return url != null && Uri.parse(url).getScheme() == null;
    }

    public boolean isDownloadable() {
        return isWebUrl() && !streamType.isLive();
    }

    public boolean shouldShowUrl() {
        return isWebUrl();
    }

    public boolean matchesItem(AudioItem other) {
        return areSame(this, other);
    }

    /**
     * @return whether both items are there and play the same url
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two items that both have a null url don't match, and a null item matches nothing.
        return a != null && b != null && a.url != null && a.url.equals(b.url);
    }

    /**
     * @return a placeholder that matches no item
     */
    public static AudioItem none() {
        // Its url is null, so areSame returns false for it against any item.
        return new AudioItem();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order written here must match the indexes that createFromParcel reads.
        out.writeStringArray(new String[] {title, artist, album, year, url, description, streamType.name()});
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String[] fields = in.createStringArray();
            // Index 4 is the url, 0 the title, 5 the description and 6 the stream type's enum
            // name, in the order written above.
            AudioItem item = new AudioItem(fields[4], fields[0], fields[5], StreamType.valueOf(fields[6]));
            item.artist = fields[1];
            item.album = fields[2];
            item.year = fields[3];
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
