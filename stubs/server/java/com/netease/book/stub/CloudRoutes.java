// Stands in for the app's account and cloud-sync servers (test-only): the login (over HTTPS) against the
// accounts in stubs/server/data/accounts.json, and each user's cloud shelf, reading progress and bookmarks,
// kept from what the app posts (starting from the account's "shelf" in the data) and answered from that.
package com.netease.book.stub;

import com.sun.net.httpserver.Headers;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Users are named in the cloud addresses and forms by their userid: URL-safe Base64 of the UTF-8 user
 * name, without padding (the app's BookStringUtils.encode). A cloud shelf entry is
 * {bookid, progress, progressStr, updatetime, createtime, downloadsize, userid, img, name}; a bookmark is
 * {bookid, progress, mark, createtime, id}.
 */
public final class CloudRoutes {

    /** Per userid: the cloud shelf by book id, and the bookmarks by book id, then by mark id. */
    private final Map<String, Map<String, Map<String, Object>>> shelves = new LinkedHashMap<>();
    private final Map<String, Map<String, Map<String, Map<String, Object>>>> marks = new LinkedHashMap<>();
    private final Map<String, Integer> downloads = new LinkedHashMap<>();
    private final StubServer s;

    private CloudRoutes(StubServer s) {
        this.s = s;
    }

    static void register(StubServer s) {
        CloudRoutes c = new CloudRoutes(s);
        // POST https://reg.bookapp.example/logins.jsp (username, password, product, type): one
        // Set-Cookie NTES_SESS=... for an account of the data, none otherwise. The body is not read.
        s.route("/logins.jsp", c::login);
        // GET /book/user/books/<userid>/<start>-<count>.html; POST add/ del/ (userid, bookids "a|b"),
        // update/ (userid, bookid, progress, progressStr), batchupdate/ (userid, jsondata).
        s.route("/book/user/books/", c::books);
        // GET /book/user/marks/<bookid>/<userid>.html; POST add/ (userid, bookid, progress, mark, markid),
        // del/ (userid, bookid, markids "a|b").
        s.route("/book/user/marks/", c::marks);
        // POST /book/stat/download/ (bookid): counts the downloads of each book.
        s.route("/book/stat/download/", c::stat);
    }

    static String userid(String username) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(username.getBytes(StandardCharsets.UTF_8));
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> accounts() throws IOException {
        return (List<Map<String, Object>>) Json.parse(s.data("accounts.json"));
    }

    /** A name without "@" is the portal's own mail name: "reader" signs in as "reader@163.com". */
    private Map<String, Object> account(String username, String password) throws IOException {
        if (username == null || password == null) {
            return null;
        }
        String full = username.contains("@") ? username : username + "@163.com";
        for (Map<String, Object> account : accounts()) {
            if (full.equals(account.get("username")) && password.equals(account.get("password"))) {
                return account;
            }
        }
        return null;
    }

    private void login(Call call) throws IOException {
        Map<String, String> form = call.form();
        if ("POST".equals(call.method()) && account(form.get("username"), form.get("password")) != null) {
            header(call, "Set-Cookie", "NTES_SESS=" + UUID.randomUUID().toString().replace("-", "") + "; Path=/; HttpOnly");
            call.send(200, "text/html; charset=UTF-8", "<html><body>ok</body></html>".getBytes(StandardCharsets.UTF_8));
        } else {
            call.send(200, "text/html; charset=UTF-8",
                    "<html><body>用户名或密码错误</body></html>".getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Adds a response header under exactly this name: the JDK server would send "Set-cookie", and the app
     * looks for "Set-Cookie" as servers write it (surefire opens com.sun.net.httpserver for this).
     */
    @SuppressWarnings("unchecked")
    private static void header(Call call, String name, String value) throws IOException {
        try {
            Field map = Headers.class.getDeclaredField("map");
            map.setAccessible(true);
            ((Map<String, List<String>>) map.get(call.exchange().getResponseHeaders()))
                    .put(name, new ArrayList<>(Collections.singletonList(value)));
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }

    /** The user's cloud shelf, first filled with the "shelf" of the account in the data. */
    @SuppressWarnings("unchecked")
    private synchronized Map<String, Map<String, Object>> shelf(String userid) throws IOException {
        Map<String, Map<String, Object>> shelf = shelves.get(userid);
        if (shelf == null) {
            shelf = new LinkedHashMap<>();
            shelves.put(userid, shelf);
            for (Map<String, Object> account : accounts()) {
                if (userid.equals(userid((String) account.get("username"))) && account.get("shelf") != null) {
                    for (Object id : (List<Object>) account.get("shelf")) {
                        add(userid, shelf, (String) id);
                    }
                }
            }
        }
        return shelf;
    }

    private void add(String userid, Map<String, Map<String, Object>> shelf, String id) throws IOException {
        Map<String, Object> book = BookRoutes.book(s, id);
        if (book == null || shelf.containsKey(id)) {
            return;
        }
        long now = System.currentTimeMillis();
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("bookid", id);
        entry.put("progress", "0");
        entry.put("progressStr", "");
        entry.put("updatetime", now);
        entry.put("createtime", now);
        entry.put("downloadsize", Files.size(BookRoutes.zip(book)));
        entry.put("userid", userid);
        entry.put("img", BookRoutes.cover(id));
        entry.put("name", book.get("name"));
        shelf.put(id, entry);
    }

    private static boolean progress(Map<String, Object> entry, String progress, String progressStr) {
        if (entry == null || progress == null || !progress.matches("\\d+")) {
            return false;
        }
        entry.put("progress", progress);
        entry.put("progressStr", progressStr == null ? "" : progressStr);
        entry.put("updatetime", System.currentTimeMillis());
        return true;
    }

    @SuppressWarnings("unchecked")
    private void books(Call call) throws IOException {
        Map<String, String> form = call.form();
        String rest = call.rest();
        if ("GET".equals(call.method())) {
            // <userid>/<start>-<count>.html
            String[] parts = rest.replace(".html", "").split("/");
            if (parts.length != 2 || !parts[1].matches("\\d+-\\d+")) {
                call.send(404, null, new byte[0]);
                return;
            }
            String[] range = parts[1].split("-");
            List<Object> out = new ArrayList<>();
            synchronized (this) {
                List<Map<String, Object>> all = new ArrayList<>(shelf(parts[0]).values());
                int from = Math.min(all.size(), Integer.parseInt(range[0]));
                int to = Math.min(all.size(), from + Integer.parseInt(range[1]));
                out.addAll(all.subList(from, to));
            }
            call.json(out);
            return;
        }
        String userid = form.get("userid");
        if (userid == null || userid.isEmpty()) {
            call.json(Collections.singletonMap("result", false));
            return;
        }
        boolean result = false;
        synchronized (this) {
            Map<String, Map<String, Object>> shelf = shelf(userid);
            switch (rest) {
                case "add/":
                    for (String id : split(form.get("bookids"))) {
                        add(userid, shelf, id);
                        result |= shelf.containsKey(id);
                    }
                    break;
                case "del/":
                    for (String id : split(form.get("bookids"))) {
                        result |= shelf.remove(id) != null;
                    }
                    break;
                case "update/":
                    result = progress(shelf.get(form.get("bookid")), form.get("progress"), form.get("progressStr"));
                    break;
                case "batchupdate/":
                    String data = form.get("jsondata");
                    for (Object o : data == null ? Collections.emptyList() : (List<Object>) Json.parse(data)) {
                        Map<String, Object> item = (Map<String, Object>) o;
                        result |= progress(shelf.get(String.valueOf(item.get("bookid"))),
                                String.valueOf(item.get("progress")), (String) item.get("progressStr"));
                    }
                    break;
                default:
                    call.send(404, null, new byte[0]);
                    return;
            }
        }
        call.json(Collections.singletonMap("result", result));
    }

    private void marks(Call call) throws IOException {
        Map<String, String> form = call.form();
        String rest = call.rest();
        if ("GET".equals(call.method())) {
            // <bookid>/<userid>.html: newest first
            String[] parts = rest.replace(".html", "").split("/");
            if (parts.length != 2) {
                call.send(404, null, new byte[0]);
                return;
            }
            List<Object> out = new ArrayList<>();
            synchronized (this) {
                out.addAll(bookMarks(parts[1], parts[0]).values());
            }
            Collections.reverse(out);
            call.json(out);
            return;
        }
        String userid = form.get("userid");
        String bookid = form.get("bookid");
        boolean result = false;
        if (userid != null && !userid.isEmpty() && bookid != null) {
            synchronized (this) {
                Map<String, Map<String, Object>> book = bookMarks(userid, bookid);
                switch (rest) {
                    case "add/":
                        String id = form.get("markid");
                        String progress = form.get("progress");
                        if (id != null && !id.isEmpty() && progress != null && progress.matches("\\d+")) {
                            Map<String, Object> mark = new LinkedHashMap<>();
                            mark.put("bookid", bookid);
                            mark.put("progress", Long.valueOf(progress));
                            mark.put("mark", form.get("mark") == null ? "" : form.get("mark"));
                            mark.put("createtime", System.currentTimeMillis());
                            mark.put("id", id);
                            book.remove(id);
                            book.put(id, mark);
                            result = true;
                        }
                        break;
                    case "del/":
                        for (String markid : split(form.get("markids"))) {
                            result |= book.remove(markid) != null;
                        }
                        break;
                    default:
                        call.send(404, null, new byte[0]);
                        return;
                }
            }
        }
        call.json(Collections.singletonMap("result", result));
    }

    private Map<String, Map<String, Object>> bookMarks(String userid, String bookid) {
        return marks.computeIfAbsent(userid, k -> new LinkedHashMap<>()).computeIfAbsent(bookid, k -> new LinkedHashMap<>());
    }

    private void stat(Call call) throws IOException {
        String bookid = call.form().get("bookid");
        int count;
        synchronized (this) {
            count = downloads.merge(bookid == null ? "" : bookid, 1, Integer::sum);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("result", bookid != null && BookRoutes.book(s, bookid) != null);
        out.put("count", count);
        call.json(out);
    }

    private static List<String> split(String ids) {
        List<String> out = new ArrayList<>();
        if (ids != null) {
            for (String id : ids.split("\\|")) {
                if (!id.isEmpty()) {
                    out.add(id);
                }
            }
        }
        return out;
    }
}
