/*
 * A JDK HttpServer on a free local port that the tests fill with path-to-body routes, while it
 * records each requested path and the User-Agent last seen for each path. Static helpers run
 * MainService synchronously under Robolectric, collect its local broadcasts, wait on conditions
 * while idling the main looper, and read app files. The constructor resets the view model factory
 * and the database singletons, so each test's Robolectric application starts with fresh instances.
 * Tests create one server per test instance and close it in @After.
 */
package com.quateren.www.quateren;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;

import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quateren.www.quateren.model.io.models.ChannelResponse;
import com.quateren.www.quateren.model.io.models.database.AppDatabase;
import com.quateren.www.quateren.model.services.MainService;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/** A local HTTP server for the tests, with what each path answers and the agents it saw. */
public class TestServer implements AutoCloseable {

    /**
     * Playlist A holds two News channels, only the first with tvg-id and logo; playlist B holds
     * two Sports channels, only the first with tvg-id.
     */
    public static final String PLAYLIST_A = "#EXTM3U\n"
            + "#EXTINF:-1 tvg-id=\"news1\" tvg-logo=\"http://logo/news.png\" group-title=\"News\",News One\nhttp://stream/news1\n"
            + "#EXTINF:-1 group-title=\"News\",News Two\nhttp://stream/news2\n";
    public static final String PLAYLIST_B = "#EXTM3U\n"
            + "#EXTINF:-1 tvg-id=\"sport1\" group-title=\"Sports\",Sport One\nhttp://stream/sport1\n"
            + "#EXTINF:-1 group-title=\"Sports\",Sport Two\nhttp://stream/sport2\n";

    public final HttpServer server;
    /**
     * Written by the test thread and read by the server's handler threads, hence the concurrent
     * maps; paths is a plain list guarded by synchronized.
     */
    public final Map<String, String> routes = new ConcurrentHashMap<>();
    public final Map<String, String> agents = new ConcurrentHashMap<>();
    public final List<String> paths = new ArrayList<>();

    public TestServer() throws Exception {
        // the view model factory keeps the first application of the process; each test has its own
        java.lang.reflect.Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        factory.setAccessible(true);
        factory.set(null, null);
        // Closing and clearing the database singleton makes the next getInstance open a database
        // for this test's application.
        if (AppDatabase.instance != null) AppDatabase.instance.close();
        AppDatabase.instance = null;
        server = HttpServer.create(new InetSocketAddress(0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            synchronized (paths) {
                paths.add(path);
            }
            // A missing header becomes the string "null"; a later request to the same path
            // overwrites the earlier agent.
            agents.put(path, String.valueOf(exchange.getRequestHeaders().getFirst("User-Agent")));
            byte[] body = routes.getOrDefault(path, "").getBytes(StandardCharsets.UTF_8);
            // Unrouted paths get 404. A body length of -1 tells HttpServer there is no body, so a
            // route mapped to "" still answers 200 with nothing in it.
            exchange.sendResponseHeaders(routes.containsKey(path) ? 200 : 404, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public String url(String path) {
        // Uses the port actually bound, since the server asked for port 0.
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    public ChannelResponse response(boolean guide, String... paths) {
        ChannelResponse response = new ChannelResponse();
        response.status = "active";
        response.guide = guide;
        response.playlistUrls = new String[paths.length];
        for (int i = 0; i < paths.length; i++) response.playlistUrls[i] = url(paths[i]);
        return response;
    }

    /** Runs the service on the response as the app starts it, and returns its broadcasts. */
    public static List<Intent> runService(ChannelResponse response) {
        Context context = RuntimeEnvironment.getApplication();
        List<Intent> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.model.services.MainService.LoadList");
        filter.addAction("com.model.services.MainService.LoadGuide");
        filter.addAction("com.model.services.MainService.LoadGuideProgress");
        // Registered for all three MainService actions before the service starts, so no broadcast
        // is missed; it is unregistered once the run is over.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // Robolectric only records started services, so runStartedService has to run this start by
        // hand.
        MainService.start(context, response);
        runStartedService();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        return broadcasts;
    }

    /** Runs the service as the app last started it, to its end. */
    public static void runStartedService() {
        // The intent recorded by the last startService call; the service is then built with it,
        // and its work runs on the test thread.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<MainService> service = Robolectric.buildService(MainService.class, intent).create();
        // Calling onHandleIntent directly makes the whole load finish before this method returns.
        service.get().onHandleIntent(intent);
        service.destroy();
        // Delivers broadcasts and main-thread work the service posted, before the caller inspects
        // them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main thread run, and the clock the player's thread waits on, until the condition holds. */
    public static void await(BooleanSupplier condition) {
        // Ten seconds of real time before the wait fails.
        long end = System.nanoTime() + 10_000_000_000L;
        while (true) {
            // Each round moves the Robolectric clock and the main looper on by 10 ms, then checks
            // the condition.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            if (condition.getAsBoolean()) return;
            if (System.nanoTime() > end) throw new AssertionError("timed out");
            try {
                // The real sleep gives other threads, such as the server's handlers, time to
                // progress.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the screen run for this long, as a person watching it would. */
    public static void runFor(long millis) {
        // The deadline is on the Robolectric clock that await advances; runFor(100) takes about
        // ten 10 ms rounds.
        long end = SystemClock.uptimeMillis() + millis;
        await(() -> SystemClock.uptimeMillis() >= end);
    }

    public static String read(Context context, String file) throws IOException {
        // Reads a file from the app's private files directory as UTF-8.
        return new String(java.nio.file.Files.readAllBytes(context.getFileStreamPath(file).toPath()), StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        // Stops at once, without waiting for open exchanges.
        server.stop(0);
    }
}
