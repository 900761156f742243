/*
 * Runs an HTTP server on a free loopback port and records each request URI, query included, in
 * arrival order. Paths in the files map get their stored body; every other path gets the status
 * code. The constructor points the base and spare URL system properties here, so code under test
 * downloads from this server, with the spare host under /spare/. An optional semaphore holds each
 * handler after the request is recorded, so tests can see a request while deciding when it
 * completes.
 */
package io.dcloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import io.dcloud.common.constant.StringConst;

/** A local HTTP server that records each request and serves files; the base URL setting points at it. */
public class TestServer {
    public final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    /** Bodies by path; other paths answer with status. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    public volatile int status = 404;
    /** When set, each request waits for a permit after it is recorded. */
    public volatile Semaphore gate;
    private final HttpServer server;

    public TestServer() throws IOException {
        // Port 0 lets the system pick a free port; url reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        System.setProperty(StringConst.BASE_URL_SETTING, url("/"));
        System.setProperty(StringConst.SPARE_URL_SETTING, url("/spare/"));
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void handle(HttpExchange exchange) throws IOException {
        // The request is recorded before the gate, so take sees a request that is still blocked.
        requests.add(exchange.getRequestURI().toString());
        // The volatile field is read once so the null check and the acquire use the same
        // semaphore.
        Semaphore held = gate;
        if (held != null) {
            held.acquireUninterruptibly();
        }
        // The lookup uses the path alone, so a query string never changes the body served.
        byte[] body = files.get(exchange.getRequestURI().getPath());
        // A length of -1 tells the server there is no body.
        exchange.sendResponseHeaders(body == null ? status : 200, body == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) {
                out.write(body);
            }
        }
    }

    /** Serves the app's appstream.json (when not null) and the named files, each holding its name. */
    public void serveApp(String appid, String json, String... names) {
        if (json != null) {
            files.put("/apps/" + appid + "/appstream.json", json.getBytes());
        }
        for (String name : names) {
            files.put("/apps/" + appid + "/" + name, name.getBytes());
        }
    }

    /** The next request, or null when none comes within five seconds. */
    public String take() throws InterruptedException {
        return requests.poll(5, TimeUnit.SECONDS);
    }

    public void stop() {
        if (gate != null) {
            // Frees handlers still waiting on the gate before the server shuts down.
            gate.release(1000);
        }
        server.stop(0);
    }

    /** Waits up to five seconds for the condition. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        // Checks every 10 ms, 500 times, and returns the result of one final check.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        return condition.getAsBoolean();
    }
}
