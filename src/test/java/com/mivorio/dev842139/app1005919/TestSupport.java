/*
 * Helpers shared by the service tests under Robolectric. startServer serves fixed responses on
 * loopback, and Broadcasts registers with the process's LocalBroadcastManager to record what
 * services send. run, finish, bindable and runStartedServices start, bind and drain services in
 * the way the system would. Each test calls newProcess first, before creating any Broadcasts, so
 * the recorder registers with a fresh manager and the map of bound services starts empty. run and
 * finish idle the loopers, so broadcasts posted to the main thread are in received before the
 * caller checks them.
 */
package com.mivorio.dev842139.app1005919;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * What the tests of services share: a web server on loopback, the local broadcasts they send,
 * and running the services they start as Android would.
 */
final class TestSupport {
    /**
     * The bound services, which receive the commands started for their class.
     */
    private static final Map<Class<? extends Service>, Service> running = new HashMap<>();

    private TestSupport() {
    }

    /**
     * Serves /song.mp3 (audio), /page.html (HTML), /feed.xml (a podcast feed of one episode with
     * audio and one without), /slow.mp3 (audio, sent after {@code slow} opens) and 404 for
     * anything else, on 127.0.0.1 at the port (0 for any).
     */
    static HttpServer startServer(int port, final byte[] song, final CountDownLatch slow) throws IOException {
        // A backlog of 0 makes the JDK use its default, and binding to the loopback address keeps
        // the server off other interfaces.
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean audio = path.endsWith(".mp3");
            // Rebuilt on each request so that its enclosure URL carries the port actually bound,
            // even when the server was started on port 0.
            String feed = "<rss><channel><title>Feed</title>"
                    + "<item><title>Episode 1</title><description>First</description>"
                    + "<enclosure url=\"" + url(server, "/song.mp3") + "\" type=\"audio/mpeg\"/></item>"
                    + "<item><title>Notes</title><description>No audio</description></item></channel></rss>";
            byte[] body = (audio ? song : (path.equals("/feed.xml") ? feed : "<html></html>").getBytes("UTF-8"));
            // Any path other than the page, the feed or an .mp3 gets a 404 with length -1, meaning
            // no body.
            if (!audio && !path.equals("/page.html") && !path.equals("/feed.xml")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // Every .mp3 path, not only /song.mp3 and /slow.mp3, is served as audio/mpeg with the
            // song bytes.
            exchange.getResponseHeaders().set("Content-Type", audio ? "audio/mpeg" : "text/html; charset=utf-8");
            // The full length is declared up front, so a client knows the total size even while
            // /slow.mp3 is held back.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Sends the first 10 bytes and flushes them so the client can see progress, then
                // waits up to 10 seconds for the latch before sending the rest; song must be
                // longer than 10 bytes for these writes.
                if (path.equals("/slow.mp3")) {
                    out.write(body, 0, 10);
                    out.flush();
                    slow.await(10, TimeUnit.SECONDS);
                    out.write(body, 10, body.length - 10);
                } else {
                    out.write(body);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the rest of the body is then not sent.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Records the local broadcasts of the given actions.
     */
    static final class Broadcasts extends BroadcastReceiver {
        final List<Intent> received = new ArrayList<>();

        Broadcasts(String... actions) {
            IntentFilter filter = new IntentFilter();
            for (String action : actions) {
                filter.addAction(action);
            }
            // An intent only matches if the filter has every category it carries, so adding
            // CATEGORY_DEFAULT lets broadcasts sent with that category still be recorded.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }

        /**
         * @return the suffixes of the actions received so far, in order
         */
        List<String> actions() {
            List<String> actions = new ArrayList<>();
            for (Intent intent : received) {
                // Keeps the text after the last dot, so an action ending in
                // .broadcast.PLAYLIST_LOADED gives PLAYLIST_LOADED.
                actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
            return actions;
        }

        Intent last(String suffix) {
            // Searches from the newest so that a repeated action yields its latest intent; the dot
            // before the suffix keeps ERROR from matching an action ending in, for example,
            // _ERROR.
            for (int i = received.size() - 1; i >= 0; i--) {
                if (received.get(i).getAction().endsWith("." + suffix)) {
                    return received.get(i);
                }
            }
            return null;
        }

        /**
         * Waits for a broadcast whose action ends with the suffix, idling the main thread.
         */
        Intent await(String suffix) throws InterruptedException {
            // Up to 500 rounds of idling the main looper and sleeping 10 ms, about 5 seconds,
            // since the broadcast may be posted from another thread at any time.
            for (int i = 0; i < 500 && last(suffix) == null; i++) {
                idleMain();
                Thread.sleep(10);
            }
            Intent intent = last(suffix);
            assertTrue("no " + suffix + " in " + actions(), intent != null);
            return intent;
        }
    }

    /**
     * The local broadcast manager is one per process: a new test's application gets its own,
     * without the receivers of earlier tests.
     */
    static void newProcess() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Services bound by an earlier test are forgotten as well.
        running.clear();
    }

    static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts a service with the intent as Android does and lets it handle the intent.
     */
    static <T extends Service> T run(Class<T> serviceClass, Intent intent) {
        // The intent goes to buildService and is passed by startCommand to onStartCommand with
        // flags 0 and start id 1.
        T service = Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1).get();
        // An IntentService only queues the intent in onStartCommand; finish is what has it
        // handled.
        if (service instanceof IntentService) {
            finish((IntentService) service);
        }
        idleMain();
        return service;
    }

    /**
     * Lets the intent service handle the intents it was given.
     */
    static void finish(IntentService service) {
        // IntentService keeps its worker looper in the private field mServiceLooper; idling that
        // looper handles every queued intent in order.
        Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
        shadowOf(looper).idle();
        // The main looper is idled afterwards because handling the intents can post broadcasts to
        // it.
        idleMain();
    }

    /**
     * Creates the service and hands its binder to whoever binds it, as Android does.
     */
    static <T extends Service> T bindable(Class<T> serviceClass) {
        // onBind(null) is called once here, and that binder is what Robolectric returns to every
        // later bindService for this class.
        T service = Robolectric.buildService(serviceClass).create().get();
        running.put(serviceClass, service);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), serviceClass), service.onBind(null));
        return service;
    }

    /**
     * Runs every service that has been started and those they start in turn.
     */
    static void runStartedServices() throws ClassNotFoundException {
        Intent intent;
        // Robolectric records each startService call; this takes them off one at a time until none
        // remain, so services started while the loop runs are handled too.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // A bound service keeps its one instance and gets the command directly with start id
            // 1, while any other class gets a new instance through run.
            if (running.containsKey(serviceClass)) {
                running.get(serviceClass).onStartCommand(intent, 0, 1);
                idleMain();
            } else {
                run(serviceClass, intent);
            }
        }
    }
}
