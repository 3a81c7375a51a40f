/*
 * Builds the status page address from a stream url, downloads the page off the main thread, strips
 * its tags and splits the text into listener counts, bitrate and title. doInBackground stores the
 * stream url and an error code in fields that onPostExecute reads afterwards. A null result is
 * reported to the listener and is then passed, like any result, to the base class's onPostExecute.
 */
package com.mivorio.dev842139.app1005919;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page {@code 7.html} of a live stream's SHOUTcast server:
 * {@code current,status,peak,max,unique,bitrate,song title}. A page that can't be read or
 * parsed gives null, and the listener hears why: -1 for an HTTP error, -2 for a failed connection,
 * -3 for a page in another form.
 */
public class HtmlFetchTask extends TrackInfoTask<String> {
    /**
     * Hears a fetched status page.
     */
    public interface Listener {
        void onMetadataFetched(TrackMetadata metadata);

        void onError(String html, int errorCode);
    }

    private final Listener listener;
    private String url;
    private int errorCode;

    public HtmlFetchTask(TrackMetadataCallback callback, Listener listener) {
        super(callback);
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        url = urls[0];
        Uri stream = Uri.parse(urls[0]);
        String page = stream.getScheme() + "://" + stream.getHost() + (stream.getPort() != -1 ? ":" + stream.getPort() : "") + "/7.html";
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
            // The server answers its status page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = -1;
                    return null;
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        bytes.write(buffer, 0, n);
                    }
                }
                // Removing every tag leaves the page's one line of text, e.g.
                // "<body>3,1,10,100,7,128,Song</body>" becomes "3,1,10,100,7,128,Song".
                TrackMetadata metadata = parse(bytes.toString("UTF-8").replaceAll("<[^>]*>", "").trim());
                if (metadata == null) {
                    errorCode = -3;
                }
                return metadata;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Any IOException, whether from connecting or from reading the body, maps to -2.
            errorCode = -2;
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (metadata == null) {
            // The listener receives the stream url, not the status page address, together with the
            // code.
            listener.onError(url, errorCode);
        }
        super.onPostExecute(metadata);
    }

    private static TrackMetadata parse(String line) {
        // The limit of 7 keeps commas in the title: "3,1,10,100,7,128,A, B" gives "A, B" as the
        // seventh field. Fewer than seven fields means another page form.
        String[] fields = line.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            TrackMetadata metadata = new TrackMetadata(fields[6]);
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.online = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.totalListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            return metadata;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
