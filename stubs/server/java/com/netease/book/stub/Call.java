// Stands in for the app's book servers (test-only): one request to the stub server and the helpers
// its handlers answer with (forms, JSON, files with Range).
package com.netease.book.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Call {

    private static final Pattern CHARSET = Pattern.compile("charset=\"?([^;\"\\s]+)", Pattern.CASE_INSENSITIVE);

    private final HttpExchange exchange;
    private final String rest;
    private final Map<String, String> form;

    Call(HttpExchange exchange, String rest) throws IOException {
        this.exchange = exchange;
        this.rest = rest;
        String type = header("Content-Type");
        if (type != null && type.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
            Matcher m = CHARSET.matcher(type);
            Charset charset = m.find() ? Charset.forName(m.group(1)) : StandardCharsets.UTF_8;
            form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1), charset);
        } else {
            form = Collections.emptyMap();
        }
    }

    /** Decodes an application/x-www-form-urlencoded body; a repeated name keeps its last value. */
    public static Map<String, String> parseForm(String body, Charset charset) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                fields.put(URLDecoder.decode(name, charset), URLDecoder.decode(value, charset));
            }
        }
        return Collections.unmodifiableMap(fields);
    }

    public HttpExchange exchange() {
        return exchange;
    }

    public String method() {
        return exchange.getRequestMethod();
    }

    /** The decoded request path. */
    public String path() {
        return exchange.getRequestURI().getPath();
    }

    /** The decoded path after the matched route's prefix. */
    public String rest() {
        return rest;
    }

    public String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    /** The posted form fields (empty unless the body is a form). */
    public Map<String, String> form() {
        return form;
    }

    /** Answers with {@code body}; a HEAD request gets the headers only. {@code type} may be null. */
    public void send(int code, String type, byte[] body) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        if ("HEAD".equals(method())) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Answers 200 with {@code value} (maps, lists, strings, numbers, booleans) as UTF-8 JSON. */
    public void json(Object value) throws IOException {
        send(200, "application/json; charset=UTF-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    /** Answers with a file: 206 with Content-Range for {@code Range: bytes=a-b} (or a-, -n), else 200; 404 if absent. */
    public void sendFile(Path file) throws IOException {
        if (!Files.isRegularFile(file)) {
            send(404, null, new byte[0]);
            return;
        }
        byte[] all = Files.readAllBytes(file);
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = header("Range");
        if (range == null || !range.startsWith("bytes=")) {
            send(200, "application/octet-stream", all);
            return;
        }
        String[] ab = range.substring("bytes=".length()).trim().split("-", 2);
        int from;
        int to = all.length - 1;
        if (ab[0].isEmpty()) {
            from = Math.max(0, all.length - Integer.parseInt(ab[1]));
        } else {
            from = Integer.parseInt(ab[0]);
            if (!ab[1].isEmpty()) {
                to = Math.min(to, Integer.parseInt(ab[1]));
            }
        }
        if (from > to) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + all.length);
            send(416, null, new byte[0]);
            return;
        }
        exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + all.length);
        send(206, "application/octet-stream", Arrays.copyOfRange(all, from, to + 1));
    }
}
