// Stands in for the app's book servers (test-only): catalogue, details, downloads, comments, login,
// cloud sync, push, update notice and feedback cannot be reached, so this small server answers their
// paths on 127.0.0.1:80 (stubs/hosts maps the app's host names here) from the data set in stubs/server/data,
// and the same paths over HTTPS on 127.0.0.1:443 with the self-signed test certificate in stubs/server
// (stub-keystore.p12; surefire makes the JVM trust stub-truststore.p12).
package com.netease.book.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The server. Requests are routed by path only (several hosts serve the same paths): the longest
 * registered prefix wins. Add an endpoint with {@link #route(String, Handler)} in the constructor.
 */
public final class StubServer implements Closeable {

    /** The data set, relative to the project's root (the working directory of tests and the start). */
    public static final Path DATA = Paths.get("stubs/server/data");

    /** The test-only certificate and key of the stub hosts, and its password. */
    static final Path KEYSTORE = Paths.get("stubs/server/stub-keystore.p12");
    static final char[] KEYSTORE_PASSWORD = "stubserver".toCharArray();

    /** Answers one request; {@link Call#rest()} is the path after the route's prefix. */
    public interface Handler {
        void handle(Call call) throws IOException;
    }

    private final HttpServer http;
    private final HttpsServer https;
    private final ExecutorService pool;
    private final Map<String, Handler> routes = new ConcurrentHashMap<>();
    private final Map<String, List<Map<String, String>>> posted = new ConcurrentHashMap<>();
    private final Map<String, String> overrides = new ConcurrentHashMap<>();
    private final Map<String, Long> delays = new ConcurrentHashMap<>();
    /** The comments posted to each book's thread ("board/threadid"), kept by CommentRoutes. */
    final Map<String, List<Map<String, Object>>> comments = new ConcurrentHashMap<>();

    public static StubServer start() throws IOException {
        StubServer server = new StubServer();
        server.http.start();
        server.https.start();
        return server;
    }

    private StubServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), 80), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::dispatch);
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls()));
        https.setExecutor(pool);
        https.createContext("/", this::dispatch);

        route("/special/book/notice_android.html", this::notice);
        route("/3g/client/", files(""));
        route("/push/reader/lastid=", this::push);
        BookRoutes.register(this);
        UpdateRoutes.register(this);
        CommentRoutes.register(this);
        FeedbackRoutes.register(this);
        SocialRoutes.register(this);
        StoreRoutes.register(this);
        CloudRoutes.register(this);
    }

    /** Answers the requests whose path starts with {@code prefix} only after {@code millis}, as a slow network would. */
    public void delay(String prefix, long millis) {
        delays.put(prefix, millis);
    }

    public void route(String prefix, Handler handler) {
        routes.put(prefix, handler);
    }

    @Override
    public void close() {
        http.stop(0);
        https.stop(0);
        pool.shutdownNow();
    }

    private static SSLContext tls() throws IOException {
        try (InputStream in = Files.newInputStream(KEYSTORE)) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, KEYSTORE_PASSWORD);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(keys, KEYSTORE_PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** The forms posted to this path, oldest first. */
    public List<Map<String, String>> posted(String path) {
        return new ArrayList<>(posted.getOrDefault(path, Collections.emptyList()));
    }

    /** Serves {@code text} instead of the data file {@code name} (e.g. "notice.json") until the server closes; null restores the file. */
    public void setData(String name, String text) {
        if (text == null) {
            overrides.remove(name);
        } else {
            overrides.put(name, text);
        }
    }

    /** A text data file (UTF-8), or what {@link #setData} put in its place. */
    public String data(String name) throws IOException {
        String text = overrides.get(name);
        return text != null ? text : new String(Files.readAllBytes(DATA.resolve(name)), StandardCharsets.UTF_8);
    }

    /** Serves the files under data/{@code dir}, named by the rest of the path, with Range support. */
    public static Handler files(String dir) {
        return call -> call.sendFile(DATA.resolve(dir).resolve(call.rest()));
    }

    private void dispatch(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            String prefix = null;
            for (String p : routes.keySet()) {
                if (path.startsWith(p) && (prefix == null || p.length() > prefix.length())) {
                    prefix = p;
                }
            }
            Call call = new Call(exchange, prefix == null ? path : path.substring(prefix.length()));
            if ("POST".equals(call.method())) {
                posted.computeIfAbsent(path, k -> new CopyOnWriteArrayList<>()).add(call.form());
            }
            for (Map.Entry<String, Long> delay : delays.entrySet()) {
                if (path.startsWith(delay.getKey())) {
                    Thread.sleep(delay.getValue());
                }
            }
            if (prefix == null) {
                call.send(404, null, new byte[0]);
            } else {
                routes.get(prefix).handle(call);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                exchange.sendResponseHeaders(500, -1);
            } catch (IOException | RuntimeException ignored) {
                // headers already sent
            }
        } finally {
            exchange.close();
        }
    }

    // GET /special/book/notice_android.html: the update notice, served GBK (CheckSoftWareUpdateTask decodes GBK).
    private void notice(Call call) throws IOException {
        call.send(200, "text/html; charset=GBK", data("notice.json").getBytes("GBK"));
    }

    // GET /push/reader/lastid=<lastid>: the pushes after lastid, all of them when lastid is empty or unknown.
    @SuppressWarnings("unchecked")
    private void push(Call call) throws IOException {
        List<Object> items = (List<Object>) Json.parse(data("push.json"));
        int from = 0;
        for (int i = 0; i < items.size(); i++) {
            if (call.rest().equals(((Map<String, Object>) items.get(i)).get("id"))) {
                from = i + 1;
            }
        }
        call.json(Collections.singletonMap("pushresult", items.subList(from, items.size())));
    }
}
