// Stands in for the app's book servers (test-only): the online store's catalogue (recommendations,
// ranks, categories, category lists and search), computed from stubs/server/data/books.json.
package com.netease.book.stub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Each book of books.json carries its store fields: tid ("publish" or "original") and cid (its
 * category, named by the book's "category"), weekviews and monthviews, posttime, and the
 * recommendation tabs it is listed under ("recommend"). Lists are ordered by their measure; pages
 * are cut from the ordered list by the offsets and page tokens the app sends.
 */
public final class StoreRoutes {

    /** The page size of the recommendations and of the search. */
    static final int PAGE = 20;

    private StoreRoutes() {
    }

    static void register(StubServer s) {
        // GET /special/sp/bookapp_tab_<type><page>.html, page "" (the first) or "_0<n>": 20 items and a
        // trailing element the app drops (RecommendTask keeps all but the last); [] past the end.
        s.route("/special/sp/bookapp_tab_", call -> {
            String rest = call.rest().replace(".html", "");
            int cut = rest.indexOf('_');
            String type = cut < 0 ? rest : rest.substring(0, cut);
            int page = cut < 0 ? 1 : Integer.parseInt(rest.substring(cut + 1));
            List<Map<String, Object>> books = new ArrayList<>();
            for (Map<String, Object> book : BookRoutes.books(s)) {
                if (((List<?>) book.get("recommend")).contains(type)) {
                    books.add(book);
                }
            }
            books.sort(by("weekviews"));
            List<Object> items = items(slice(books, (page - 1) * PAGE, PAGE));
            if (!items.isEmpty()) {
                items.add(new LinkedHashMap<>());
            }
            call.json(items);
        });
        // GET /book/rank/<type>/<start>-<len>.html: [{"<type>": "<the items as JSON text>"}]; week and
        // month by their views, new by posttime, original (the books of tid original) by month views.
        s.route("/book/rank/", call -> {
            String[] parts = call.rest().replace(".html", "").split("/");
            String type = parts[0];
            String[] range = parts[1].split("-");
            List<Map<String, Object>> books = new ArrayList<>();
            for (Map<String, Object> book : BookRoutes.books(s)) {
                if (!"original".equals(type) || "original".equals(book.get("tid"))) {
                    books.add(book);
                }
            }
            books.sort(by("week".equals(type) ? "weekviews" : "new".equals(type) ? "posttime" : "monthviews"));
            List<Object> items = items(slice(books, Integer.parseInt(range[0]), Integer.parseInt(range[1])));
            call.json(Collections.singletonList(Collections.singletonMap(type, Json.write(items))));
        });
        // GET /book/category/<tid>/cover.html: the categories of tid with the top three titles of each
        // (by month views); the category's image is its top book's cover.
        s.route("/book/category/", call -> {
            String tid = call.rest().replace("/cover.html", "");
            Map<String, List<Map<String, Object>>> categories = new LinkedHashMap<>();
            for (Map<String, Object> book : BookRoutes.books(s)) {
                if (tid.equals(book.get("tid"))) {
                    categories.computeIfAbsent((String) book.get("cid"), k -> new ArrayList<>()).add(book);
                }
            }
            List<Object> out = new ArrayList<>();
            for (Map.Entry<String, List<Map<String, Object>>> e : categories.entrySet()) {
                List<Map<String, Object>> books = e.getValue();
                books.sort(by("monthviews"));
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("cid", e.getKey());
                item.put("name", books.get(0).get("category"));
                item.put("img", BookRoutes.cover((String) books.get(0).get("productid")));
                for (int i = 0; i < 3 && i < books.size(); i++) {
                    item.put("rank" + (i + 1), books.get(i).get("shortname"));
                }
                out.add(item);
            }
            call.json(out);
        });
        // GET /book/category/list/<cid>/<start>-<len>.html: the books of the category by month views.
        s.route("/book/category/list/", call -> {
            String[] parts = call.rest().replace(".html", "").split("/");
            String[] range = parts[1].split("-");
            List<Map<String, Object>> books = new ArrayList<>();
            for (Map<String, Object> book : BookRoutes.books(s)) {
                if (parts[0].equals(book.get("cid"))) {
                    books.add(book);
                }
            }
            books.sort(by("monthviews"));
            call.json(items(slice(books, Integer.parseInt(range[0]), Integer.parseInt(range[1]))));
        });
        // GET /book/search/<keyword>/<page>.html (keyword percent-encoded; pages from 0): the books whose
        // name or author holds the keyword, by month views, 20 a page, with their total and pages.
        s.route("/book/search/", call -> {
            String rest = call.rest().replace(".html", "");
            int cut = rest.lastIndexOf('/');
            String keyword = rest.substring(0, cut).toLowerCase();
            int page = Integer.parseInt(rest.substring(cut + 1));
            List<Map<String, Object>> books = new ArrayList<>();
            for (Map<String, Object> book : BookRoutes.books(s)) {
                if (((String) book.get("name")).toLowerCase().contains(keyword)
                        || ((String) book.get("author")).toLowerCase().contains(keyword)) {
                    books.add(book);
                }
            }
            books.sort(by("monthviews"));
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> book : slice(books, page * PAGE, PAGE)) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("productid", book.get("productid"));
                item.put("name", book.get("name"));
                item.put("shortname", book.get("shortname"));
                item.put("author", book.get("author"));
                item.put("keyname", book.get("keyname"));
                item.put("sphoto", BookRoutes.cover((String) book.get("productid")));
                item.put("posttime", book.get("posttime"));
                item.put("pageview", String.valueOf(book.get("monthviews")));
                list.add(item);
            }
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("total", String.valueOf(books.size()));
            out.put("pages", String.valueOf((books.size() + PAGE - 1) / PAGE));
            out.put("list", list);
            call.json(out);
        });
    }

    /** Highest first. */
    @SuppressWarnings("unchecked")
    private static Comparator<Map<String, Object>> by(String measure) {
        return (a, b) -> ((Comparable<Object>) b.get(measure)).compareTo(a.get(measure));
    }

    private static List<Map<String, Object>> slice(List<Map<String, Object>> books, int start, int length) {
        return books.subList(Math.min(start, books.size()), Math.min(start + length, books.size()));
    }

    /** The list items the recommend, rank and category list parsers read. */
    private static List<Object> items(List<Map<String, Object>> books) {
        List<Object> items = new ArrayList<>();
        for (Map<String, Object> book : books) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("bid", book.get("productid"));
            item.put("pid", book.get("productid"));
            item.put("name", book.get("name"));
            item.put("author", book.get("author"));
            item.put("tag", book.get("tag"));
            item.put("img", BookRoutes.cover((String) book.get("productid")));
            items.add(item);
        }
        return items;
    }
}
