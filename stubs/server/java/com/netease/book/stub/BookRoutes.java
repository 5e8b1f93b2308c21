// Stands in for the app's book servers (test-only): book details, covers and book downloads, computed
// from the catalogue in stubs/server/data/books.json and the texts under stubs/server/data/books/.
package com.netease.book.stub;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * The catalogue: {@link #books(StubServer)} reads books.json; each book is a text book (formattype 0,
 * its text in data/books/&lt;id&gt;.txt) or a comic (formattype 3, one generated page image per section).
 */
public final class BookRoutes {

    /** Where the zips built from the data set are kept, so downloads can be served with Range. */
    static final Path ZIPS = Paths.get("target/stub-zips");

    private BookRoutes() {
    }

    static void register(StubServer s) {
        // GET /book/detail/<id>.html (catalog.example and books.example): the book's details.
        s.route("/book/detail/", call -> {
            Map<String, Object> book = book(s, call.rest().replace(".html", ""));
            if (book == null) {
                call.send(404, null, new byte[0]);
            } else {
                call.json(details(s, book));
            }
        });
        // GET /book/free/<id>.zip: the book's zip (txt: <id>.txt; comic: the page images).
        s.route("/book/free/", call -> {
            Map<String, Object> book = book(s, call.rest().replace(".zip", ""));
            call.sendFile(book == null ? ZIPS.resolve("none") : zip(book));
        });
        // GET /book/cover/<id>.png: the cover, one colour per book.
        s.route("/book/cover/", call -> call.send(200, "image/png",
                png(Math.abs(call.rest().hashCode()) % 360, 90, 120)));
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> books(StubServer s) throws IOException {
        return (List<Map<String, Object>>) Json.parse(s.data("books.json"));
    }

    static Map<String, Object> book(StubServer s, String id) throws IOException {
        for (Map<String, Object> book : books(s)) {
            if (book.get("productid").equals(id)) {
                return book;
            }
        }
        return null;
    }

    static String cover(String id) {
        return "http://books.example/book/cover/" + id + ".png";
    }

    /** The details reply: the catalogue entry with its URLs, size, comment count and related books filled in. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> details(StubServer s, Map<String, Object> book) throws IOException {
        String id = (String) book.get("productid");
        Map<String, Object> out = new LinkedHashMap<>(book);
        out.put("image", cover(id));
        out.put("downloadurl", "http://files.static.example/book/free/" + id + ".zip");
        out.put("weburl", "http://data.book.portal.example/book/home/" + id + "/1.html");
        out.put("downloadsize", String.valueOf(Files.size(zip(book))));
        out.put("commentscount", CommentRoutes.posts(s, book.get("boardid") + "/" + book.get("commentsid")).size());
        List<Object> relative = new ArrayList<>();
        for (Object rid : (List<Object>) book.get("relative")) {
            Map<String, Object> r = book(s, (String) rid);
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("productid", rid);
            item.put("shortname", r.get("shortname"));
            item.put("author", r.get("author"));
            item.put("keyname", r.get("keyname"));
            item.put("sphoto", cover((String) rid));
            relative.add(item);
        }
        out.put("relative", relative);
        return out;
    }

    @SuppressWarnings("unchecked")
    static synchronized Path zip(Map<String, Object> book) throws IOException {
        String id = (String) book.get("productid");
        Path zip = ZIPS.resolve(id + ".zip");
        if (Files.exists(zip)) {
            return zip;
        }
        Files.createDirectories(ZIPS);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            if (((Number) book.get("formattype")).intValue() == 3) {
                List<Object> sections = (List<Object>) book.get("section");
                for (int i = 0; i < sections.size(); i++) {
                    out.putNextEntry(new ZipEntry((String) ((Map<String, Object>) sections.get(i)).get("sectionid")));
                    out.write(png(i * 360 / sections.size(), 300, 400));
                }
            } else {
                out.putNextEntry(new ZipEntry(id + ".txt"));
                out.write(new String(Files.readAllBytes(StubServer.DATA.resolve("books/" + id + ".txt")),
                        StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8));
            }
        }
        Files.write(zip, bytes.toByteArray());
        return zip;
    }

    /** A solid-colour PNG of the given hue. */
    static byte[] png(int hue, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB(hue / 360f, 0.5f, 0.85f);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
