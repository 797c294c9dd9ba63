/*
 * Part of the book service stand-in (see BookService.java): the book store's requests, answered
 * from data/categories.tsv, data/books.tsv and the book folders under data/books/.
 * - bookstore/channel {"identifier", "page"}: a channel's categories (first page only) and its books, a page at a time;
 * - bookstore/search {"keyword"}: the books whose name holds the keyword;
 * - bookstore/cover/<id>.png: a cover (book) or thumbnail (category), drawn at request time;
 * - downloads.example/books/<content_id>.zip: the book's folder zipped at request time (always the same
 *   bytes, so "Range: bytes=N-" resumes a download), sent at a slow network's pace. A priced book is
 *   unpaid for every user (no purchase exists): its download is refused with 403.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

final class StoreApi {

    static final String API = "api.bookstore.example/";
    static final String DOWNLOADS = "downloads.example/";
    static final int PAGE_SIZE = 6;
    static final int DOWNLOAD_BYTES_PER_SECOND = 1024;

    private StoreApi() {
    }

    static void register(BookService service) {
        service.route(API + "bookstore/channel", request -> channel(service, request));
        service.route(API + "bookstore/search", request -> search(service, request));
        service.route(API + "bookstore/cover/", StoreApi::cover);
        service.route(DOWNLOADS + "books/", request -> download(service, request));
    }

    static Map<String, Object> book(Map<String, String> row) {
        Map<String, Object> book = new LinkedHashMap<>();
        book.put("content_id", row.get("content_id"));
        book.put("name", row.get("name"));
        book.put("cover", "https://" + API + "bookstore/cover/" + row.get("content_id") + ".png");
        book.put("price", row.get("price"));
        book.put("download_path", "books/" + row.get("content_id") + ".zip");
        return book;
    }

    /** {"identifier", "page" (from 1)}: "1" with categories and books, "-1" for an unknown channel, "-3" unreadable. */
    static BookService.Reply channel(BookService service, BookService.Request request) throws IOException {
        Map<String, Object> body = request.json();
        Object identifier = body == null ? null : body.get("identifier");
        Object page = body == null ? null : body.get("page");
        if (!(identifier instanceof String) || !(page instanceof Long) || (Long) page < 1) {
            return BookService.Reply.json(AccountApi.flag("-3", "请求数据格式错误。"));
        }
        List<Map<String, Object>> categories = new ArrayList<>();
        for (Map<String, String> row : service.table("categories.tsv")) {
            if (row.get("channel").equals(identifier)) {
                Map<String, Object> category = new LinkedHashMap<>();
                category.put("identifier", row.get("identifier"));
                category.put("name", row.get("name"));
                category.put("thumbnail", "https://" + API + "bookstore/cover/" + row.get("identifier") + ".png");
                categories.add(category);
            }
        }
        List<Map<String, String>> rows = service.table("books.tsv").stream()
                .filter(row -> row.get("channel").equals(identifier)).collect(Collectors.toList());
        if (rows.isEmpty() && categories.isEmpty()) {
            return BookService.Reply.json(AccountApi.flag("-1", "频道不存在。"));
        }
        int from = (int) Math.min(rows.size(), ((Long) page - 1) * PAGE_SIZE);
        Map<String, Object> answer = AccountApi.flag("1", null);
        answer.put("page", page);
        answer.put("categories", (Long) page == 1 ? categories : new ArrayList<>());
        answer.put("books", rows.subList(from, Math.min(rows.size(), from + PAGE_SIZE)).stream()
                .map(StoreApi::book).collect(Collectors.toList()));
        return BookService.Reply.json(answer);
    }

    /** {"keyword"}: "1" with the books whose name contains it (ignoring case), "-3" unreadable. */
    static BookService.Reply search(BookService service, BookService.Request request) throws IOException {
        Map<String, Object> body = request.json();
        Object keyword = body == null ? null : body.get("keyword");
        if (!(keyword instanceof String) || ((String) keyword).isBlank()) {
            return BookService.Reply.json(AccountApi.flag("-3", "请求数据格式错误。"));
        }
        String wanted = ((String) keyword).trim().toLowerCase();
        Map<String, Object> answer = AccountApi.flag("1", null);
        answer.put("books", service.table("books.tsv").stream()
                .filter(row -> row.get("name").toLowerCase().contains(wanted))
                .map(StoreApi::book).collect(Collectors.toList()));
        return BookService.Reply.json(answer);
    }

    /** A 60x80 PNG: a colour picked from the id, a darker band as the spine. */
    static BookService.Reply cover(BookService.Request request) throws IOException {
        String name = request.path.substring(request.path.lastIndexOf('/') + 1);
        if (!name.endsWith(".png")) {
            return BookService.Reply.notFound();
        }
        Color color = Color.getHSBColor((name.hashCode() & 0xff) / 256f, 0.55f, 0.85f);
        BufferedImage image = new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 60, 80);
        g.setColor(color.darker());
        g.fillRect(0, 0, 8, 80);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return new BookService.Reply(200, "image/png", png.toByteArray());
    }

    /** books/<content_id>.zip: the zipped book folder, from the "Range: bytes=N-" offset when given. */
    static BookService.Reply download(BookService service, BookService.Request request) throws IOException {
        String name = request.path.substring(request.path.lastIndexOf('/') + 1);
        Map<String, String> row = null;
        for (Map<String, String> candidate : service.table("books.tsv")) {
            if ((candidate.get("content_id") + ".zip").equals(name)) {
                row = candidate;
            }
        }
        if (row == null) {
            return BookService.Reply.notFound();
        }
        if (Double.parseDouble(row.get("price")) > 0) {
            return new BookService.Reply(403, "text/plain", "unpaid".getBytes(StandardCharsets.UTF_8));
        }
        byte[] zip = zipFolder(service.data.resolve("books").resolve(row.get("folder")));
        int from = 0;
        int status = 200;
        String range = request.headers.get("range");
        if (range != null && range.matches("bytes=\\d+-")) {
            from = Integer.parseInt(range.substring(6, range.length() - 1));
            if (from >= zip.length) {
                return new BookService.Reply(416, "text/plain", new byte[0]);
            }
            status = 206;
        }
        BookService.Reply reply = new BookService.Reply(status, "application/zip", Arrays.copyOfRange(zip, from, zip.length));
        reply.bytesPerSecond = DOWNLOAD_BYTES_PER_SECOND;
        return reply;
    }

    /** The folder's files in name order, stored as they are with the same fixed time, so the bytes never change. */
    static byte[] zipFolder(Path folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(folder)) {
            for (Path file : files.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
                byte[] content = Files.readAllBytes(file);
                CRC32 crc = new CRC32();
                crc.update(content);
                ZipEntry entry = new ZipEntry(folder.relativize(file).toString().replace('\\', '/'));
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(content.length);
                entry.setCrc(crc.getValue());
                entry.setTime(0);
                zip.putNextEntry(entry);
                zip.write(content);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
