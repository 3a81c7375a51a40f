/*
 * Stand-in for the radio and podcast server that the audio screen's sample playlist names
 * (src/main/res/values/arrays.xml): a SHOUTcast-style live stream at /; with its status page
 * /7.html, and an RSS podcast feed at /feed.xml with its episodes under /episodes/. It serves the
 * audio files of one folder on the loopback address. Runs without a build:
 *
 *     java stubs/server/RadioServer.java [port] [folder]
 *
 * with the defaults 8080 and src/main/assets/Audio565671.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class RadioServer {
    /** The most listeners the live stream takes at once; one more is refused. */
    static final int MAX_LISTENERS = 32;

    /** The stream is sent in slices of this many milliseconds of audio. */
    static final int SLICE_MS = 100;

    private final File folder;
    private final List<BlockingQueue<byte[]>> listeners = new CopyOnWriteArrayList<>();
    private final Set<InetAddress> uniqueAddresses = new HashSet<>();
    private int peak;
    private volatile File playing;
    private volatile int playingBitrate;
    private volatile byte[] playingHeader = new byte[0];

    RadioServer(File folder) {
        this.folder = folder;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File folder = new File(args.length > 1 ? args[1] : "src/main/assets/Audio565671");
        RadioServer radio = new RadioServer(folder);
        if (radio.audioFiles().isEmpty()) {
            throw new IllegalArgumentException("No audio files in " + folder);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", radio::handle);
        Thread broadcast = new Thread(radio::broadcast, "broadcast");
        broadcast.setDaemon(true);
        broadcast.start();
        server.start();
        System.out.println("RadioServer: " + folder + " on http://localhost:" + port + "/ (/;, /7.html, /feed.xml)");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File episode = new File(folder, path.replaceFirst("^/episodes/", ""));
        try {
            if (path.equals("/;")) {
                listen(exchange);
            } else if (path.equals("/7.html")) {
                send(exchange, 200, "text/html", statusPage().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/feed.xml")) {
                String host = exchange.getRequestHeaders().getFirst("Host");
                String base = "http://" + (host != null ? host : "localhost:" + exchange.getLocalAddress().getPort());
                send(exchange, 200, "application/rss+xml; charset=utf-8", feed(base).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/episodes/") && audioFiles().contains(episode)) {
                send(exchange, 200, type(episode), Files.readAllBytes(episode.toPath()));
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * The audio files of the folder, by name.
     */
    List<File> audioFiles() {
        File[] files = folder.listFiles();
        List<File> audio = new ArrayList<>();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (file.isFile() && type(file).startsWith("audio/")) {
                    audio.add(file);
                }
            }
        }
        return audio;
    }

    static String type(File file) {
        String type = URLConnection.guessContentTypeFromName(file.getName());
        return type != null ? type : "application/octet-stream";
    }

    /**
     * An RSS 2.0 channel with an item for each audio file, its enclosure under /episodes/.
     */
    String feed(String base) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>")
                .append("<title>").append(escape(folder.getName())).append("</title><link>").append(base).append("/</link>")
                .append("<description>The audio files of ").append(escape(folder.getName())).append("</description>\n");
        for (File file : audioFiles()) {
            xml.append("<item><title>").append(escape(title(file))).append("</title><description>")
                    .append(escape(file.getName())).append("</description><enclosure url=\"").append(base).append("/episodes/")
                    .append(escape(file.getName())).append("\" length=\"").append(file.length()).append("\" type=\"")
                    .append(type(file)).append("\"/></item>\n");
        }
        return xml.append("</channel></rss>\n").toString();
    }

    /**
     * The file's name without its ending, words apart, the first letter in capitals: tone_a.wav
     * gives "Tone a".
     */
    static String title(File file) {
        String name = file.getName().replaceFirst("\\.[^.]*$", "").replaceAll("[_-]+", " ").trim();
        return name.isEmpty() ? file.getName() : Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * current,status,peak,max,unique,bitrate,title of the live stream, as SHOUTcast's 7.html;
     * unique counts the distinct addresses that have listened.
     */
    synchronized String statusPage() {
        File file = playing;
        // The second field is always 1 here, even before broadcast has picked the first file;
        // SHOUTcast's 7.html gives 0 there while no source is connected.
        return "<html><body>" + listeners.size() + ",1," + peak + "," + MAX_LISTENERS + "," + uniqueAddresses.size() + ","
                + playingBitrate + "," + (file != null ? file.getName() : "") + "</body></html>";
    }

    /**
     * Sends the live stream to a listener until it goes: the header of the file now playing,
     * then what the broadcast plays from then on.
     */
    private void listen(HttpExchange exchange) throws IOException {
        BlockingQueue<byte[]> queue = new ArrayBlockingQueue<>(50);
        synchronized (this) {
            if (listeners.size() >= MAX_LISTENERS) {
                send(exchange, 503, "text/plain", "Server full".getBytes(StandardCharsets.UTF_8));
                return;
            }
            queue.add(playingHeader);
            listeners.add(queue);
            peak = Math.max(peak, listeners.size());
            uniqueAddresses.add(exchange.getRemoteAddress().getAddress());
        }
        try {
            File file = playing;
            exchange.getResponseHeaders().set("Content-Type", file != null ? type(file) : "audio/mpeg");
            exchange.getResponseHeaders().set("icy-name", folder.getName());
            // The reply starts with an HTTP/1.1 status line and never carries stream titles, even
            // when the client sends Icy-MetaData: 1. A SHOUTcast v1 server answers ICY 200 OK and,
            // on that header, sends icy-metaint and puts a title block into the audio every that
            // many bytes.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            while (true) {
                out.write(queue.take());
                out.flush();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            // The listener went away.
        } finally {
            listeners.remove(queue);
        }
    }

    /**
     * Plays the folder's files one after another, in a loop, at their own rate, to every listener.
     */
    private void broadcast() {
        while (true) {
            List<File> files = audioFiles();
            if (files.isEmpty()) {
                sleep(1000);
            }
            for (File file : files) {
                byte[] bytes;
                try {
                    bytes = Files.readAllBytes(file.toPath());
                } catch (IOException e) {
                    continue;
                }
                int start = audioStart(bytes);
                int bitrate = bitrate(bytes);
                synchronized (this) {
                    playing = file;
                    playingBitrate = bitrate;
                    playingHeader = Arrays.copyOf(bytes, start);
                }
                // A file whose rate is not known goes at 128 kbit/s.
                int slice = Math.max(1, (bitrate > 0 ? bitrate : 128) * 1000 / 8 * SLICE_MS / 1000);
                for (int offset = 0; offset < bytes.length; offset += slice) {
                    byte[] chunk = Arrays.copyOfRange(bytes, offset, Math.min(bytes.length, offset + slice));
                    for (BlockingQueue<byte[]> queue : listeners) {
                        // A listener that falls too far behind misses audio rather than holding up the others.
                        queue.offer(chunk);
                    }
                    sleep(SLICE_MS);
                }
            }
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static boolean isWave(byte[] bytes) {
        return bytes.length >= 44 && new String(bytes, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")
                && new String(bytes, 8, 4, StandardCharsets.US_ASCII).equals("WAVE");
    }

    private static int littleEndian(byte[] bytes, int at) {
        return (bytes[at] & 0xff) | (bytes[at + 1] & 0xff) << 8 | (bytes[at + 2] & 0xff) << 16 | (bytes[at + 3] & 0xff) << 24;
    }

    /**
     * Where a WAVE file's samples start, after its data chunk's header; 0 for other files.
     */
    static int audioStart(byte[] bytes) {
        if (isWave(bytes)) {
            for (int at = 12; at + 8 <= bytes.length; at += 8 + littleEndian(bytes, at + 4) + (littleEndian(bytes, at + 4) & 1)) {
                if (new String(bytes, at, 4, StandardCharsets.US_ASCII).equals("data")) {
                    return at + 8;
                }
            }
        }
        return 0;
    }

    // kbit/s by bitrate index: MPEG-1 layers I, II, III, then MPEG-2 and 2.5 layer I, layers II and III.
    private static final int[][] MPEG_BITRATES = {
            {0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},
            {0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},
            {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
            {0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},
            {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}};

    /**
     * The bitrate in kbit/s from the file's header: a WAVE file's byte rate, or the first MPEG
     * audio frame's bitrate after any ID3v2 tag; 0 when neither is found.
     */
    static int bitrate(byte[] bytes) {
        if (isWave(bytes)) {
            return (int) ((littleEndian(bytes, 28) & 0xffffffffL) * 8 / 1000);
        }
        int at = 0;
        if (bytes.length >= 10 && new String(bytes, 0, 3, StandardCharsets.US_ASCII).equals("ID3")) {
            at = 10 + ((bytes[6] & 0x7f) << 21 | (bytes[7] & 0x7f) << 14 | (bytes[8] & 0x7f) << 7 | (bytes[9] & 0x7f));
        }
        for (; at + 3 < bytes.length; at++) {
            if ((bytes[at] & 0xff) == 0xff && (bytes[at + 1] & 0xe0) == 0xe0) {
                int version = (bytes[at + 1] >> 3) & 3;
                int layer = (bytes[at + 1] >> 1) & 3;
                int index = (bytes[at + 2] >> 4) & 0xf;
                if (version != 1 && layer != 0 && index != 0 && index != 15) {
                    int table = version == 3 ? 3 - layer : (layer == 3 ? 3 : 4);
                    return MPEG_BITRATES[table][index];
                }
            }
        }
        return 0;
    }
}
