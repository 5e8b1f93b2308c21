// Stands in for the app's comment server (test-only): comment counts, the hot and the latest threads of a
// book's comment thread, and posting, computed from stubs/server/data/comments.json and what was posted.
package com.netease.book.stub;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A book's comment thread is "&lt;boardid&gt;/&lt;commentsid&gt;" of books.json. Each post is answered as a
 * thread: the posts it quotes, floor 1 first, ending with the post itself. The latest list is every
 * post, newest first; the hot list puts the threads with the most floors first. A reply (form field
 * "quote" = the post id it answers) carries the quoted thread as its floors.
 */
public final class CommentRoutes {

    static final int MAX_BODY = 1000;

    private CommentRoutes() {
    }

    static void register(StubServer s) {
        // GET /api/json/thread/total/<board>/<threadid>: {"replyCount": number of posts}.
        s.route("/api/json/thread/total/", call -> {
            List<Map<String, Object>> posts = posts(s, call.rest());
            if (posts == null) {
                call.send(404, null, new byte[0]);
            } else {
                call.json(Collections.singletonMap("replyCount", posts.size()));
            }
        });
        // GET /api/json/post/list/hot|normal/<board>/<threadid>/<start>/<count>: {"hotPosts"|"newPosts": [thread...]}.
        s.route("/api/json/post/list/", call -> {
            String[] parts = call.rest().split("/");
            List<Map<String, Object>> posts = parts.length == 5 ? posts(s, parts[1] + "/" + parts[2]) : null;
            if (posts == null) {
                call.send(404, null, new byte[0]);
                return;
            }
            List<Map<String, Object>> order = new ArrayList<>(posts);
            Collections.reverse(order);
            order.sort(Comparator.comparing((Map<String, Object> p) -> (String) p.get("t")).reversed());
            boolean hot = "hot".equals(parts[0]);
            if (hot) {
                order.sort(Comparator.comparingInt((Map<String, Object> p) -> thread(posts, p).size()).reversed());
            }
            int start = Math.min(Integer.parseInt(parts[3]), order.size());
            int end = Math.min(start + Integer.parseInt(parts[4]), order.size());
            List<Object> threads = new ArrayList<>();
            for (Map<String, Object> post : order.subList(start, end)) {
                threads.add(thread(posts, post));
            }
            call.json(Collections.singletonMap(hot ? "hotPosts" : "newPosts", threads));
        });
        // POST /api/jsonp/post/insert (board, threadid, [quote], body, nickname, ...): {"code":"1"} or an errMsg.
        s.route("/api/jsonp/post/insert", call -> {
            Map<String, String> form = call.form();
            String key = form.get("board") + "/" + form.get("threadid");
            List<Map<String, Object>> posts = posts(s, key);
            String body = form.get("body") == null ? "" : form.get("body").trim();
            String quote = form.get("quote");
            String error = null;
            if (posts == null) {
                error = "跟贴所在的帖子不存在";
            } else if (body.isEmpty()) {
                error = "跟贴内容不能为空";
            } else if (body.length() > MAX_BODY) {
                error = "跟贴内容不能超过" + MAX_BODY + "字";
            } else if (quote != null && find(posts, quote) == null) {
                error = "回复的跟贴不存在";
            }
            Map<String, Object> answer = new LinkedHashMap<>();
            if (error != null) {
                answer.put("code", "0");
                answer.put("errMsg", error);
            } else {
                Map<String, Object> post = new LinkedHashMap<>();
                post.put("p", "n" + (posts.size() + 1));
                post.put("f", form.get("nickname"));
                post.put("t", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
                post.put("b", body);
                if (quote != null) {
                    post.put("quote", quote);
                }
                s.comments.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(post);
                answer.put("code", "1");
            }
            call.json(answer);
        });
    }

    /** The posts of a book's thread, data first, then what was posted; null when no book has that thread. */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> posts(StubServer s, String key) throws IOException {
        boolean known = false;
        for (Map<String, Object> book : BookRoutes.books(s)) {
            known |= key.equals(book.get("boardid") + "/" + book.get("commentsid"));
        }
        if (!known) {
            return null;
        }
        List<Map<String, Object>> posts = new ArrayList<>();
        Object data = ((Map<String, Object>) Json.parse(s.data("comments.json"))).get(key);
        if (data != null) {
            posts.addAll((List<Map<String, Object>>) data);
        }
        posts.addAll(s.comments.getOrDefault(key, Collections.emptyList()));
        return posts;
    }

    static Map<String, Object> find(List<Map<String, Object>> posts, String id) {
        for (Map<String, Object> post : posts) {
            if (id.equals(post.get("p"))) {
                return post;
            }
        }
        return null;
    }

    /** The floors of a post's thread, floor 1 first: the chain of quoted posts, then the post. */
    static List<Object> thread(List<Map<String, Object>> posts, Map<String, Object> post) {
        List<Object> floors = new ArrayList<>();
        for (Map<String, Object> p = post; p != null; p = p.get("quote") == null ? null : find(posts, (String) p.get("quote"))) {
            Map<String, Object> floor = new LinkedHashMap<>();
            for (String k : new String[] {"p", "f", "t", "b"}) {
                floor.put(k, p.get(k));
            }
            floors.add(0, floor);
        }
        return floors;
    }
}
