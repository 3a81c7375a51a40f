/*
 * Copies an HTTP response into a file in one static call. Once the status and content type pass,
 * the body is read in chunks sized by the listener. The listener hears the total length and the
 * running byte count, and may end the copy after any chunk. The connection is disconnected in
 * every case, even when an exception escapes.
 */
package com.mivorio.dev842139.app1005919;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a url into a file over HTTP.
 */
final class Downloader {
    interface DownloadListener {
        void setTotalBytes(long totalBytes);

        int getBufferSize();

        /**
         * @return true to stop the download
         */
        boolean onProgress(long progressBytes);
    }

    private Downloader() {
    }

    /**
     * An HTTP error or a content type listed in unacceptableMimeTypes is an IOException. A
     * download that the listener stops leaves no file behind.
     */
    static void download(String from, File to, String accept, Collection<String> unacceptableMimeTypes,
                         DownloadListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
        try {
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Reading the status sends the request; codes from 400 up abort before any file is
            // opened.
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            // Only the media type before any parameters is compared, trimmed and lower-cased, so
            // "Text/HTML; charset=UTF-8" is checked as "text/html"; the listed types must be lower
            // case to match.
            if (type != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + type);
            }
            listener.setTotalBytes(connection.getContentLength());
            byte[] buffer = new byte[listener.getBufferSize()];
            long bytes = 0;
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to)) {
                for (int n; !stopped && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    stopped = listener.onProgress(bytes);
                }
            }
            // Deletion runs after the streams are closed; a download that reaches the end of the
            // stream keeps its file.
            if (stopped) {
                to.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
