// Stands in for the app's microblog search server (test-only): the t4j status search, computed from the
// statuses in stubs/server/data/weibo_statuses.json.
package com.netease.book.stub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The microblog: the statuses it holds, searched by text. */
public final class SocialRoutes {

    private SocialRoutes() {
    }

    static void register(StubServer s) {
        // GET /1/statuses/search.json?q=<text>&page=<from 1>&per_page=<n>: the page of statuses whose text holds q.
        s.route("/1/statuses/search.json", call -> {
            String raw = call.exchange().getRequestURI().getRawQuery();
            Map<String, String> query = Call.parseForm(raw == null ? "" : raw, StandardCharsets.UTF_8);
            String q = query.getOrDefault("q", "");
            int page = Math.max(1, Integer.parseInt(query.getOrDefault("page", "1")));
            int perPage = Integer.parseInt(query.getOrDefault("per_page", "20"));
            List<Object> found = new ArrayList<>();
            for (Map<String, Object> status : statuses(s)) {
                if (String.valueOf(status.get("text")).contains(q)) {
                    found.add(status);
                }
            }
            int from = Math.min(found.size(), (page - 1) * perPage);
            call.json(Collections.singletonMap("results", found.subList(from, Math.min(found.size(), from + perPage))));
        });
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> statuses(StubServer s) throws IOException {
        return (List<Map<String, Object>>) Json.parse(s.data("weibo_statuses.json"));
    }
}
