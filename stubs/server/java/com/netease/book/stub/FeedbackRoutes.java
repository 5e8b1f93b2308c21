// Stands in for the app's feedback server (test-only): takes the feedback form for the boards listed in
// stubs/server/data/feedback.json and keeps what is posted.
package com.netease.book.stub;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * POST /bbs/bbs_news/3g/feedback.do (boardid, title, comment, [email]): 200 "ok" when the board takes
 * feedback and title and comment are given, else 403 / 400. The posted forms are kept by the server
 * ({@link StubServer#posted(String)}).
 */
public final class FeedbackRoutes {

    static final String PATH = "/bbs/bbs_news/3g/feedback.do";

    private FeedbackRoutes() {
    }

    @SuppressWarnings("unchecked")
    static void register(StubServer s) {
        s.route(PATH, call -> {
            Map<String, String> form = call.form();
            List<Object> boards = (List<Object>) ((Map<String, Object>) Json.parse(s.data("feedback.json"))).get("boards");
            if (!boards.contains(form.get("boardid"))) {
                call.send(403, "text/plain; charset=UTF-8", "board closed".getBytes(StandardCharsets.UTF_8));
            } else if (isEmpty(form.get("title")) || isEmpty(form.get("comment"))) {
                call.send(400, "text/plain; charset=UTF-8", "title and comment required".getBytes(StandardCharsets.UTF_8));
            } else {
                call.send(200, "text/plain; charset=UTF-8", "ok".getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
