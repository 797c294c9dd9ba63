/*
 * Part of the book service stand-in (see BookService.java): the account requests, answered from
 * data/users.tsv: the forgotten password, the login (each login is recorded in logins.tsv of the state
 * folder with the device and the place it names) and the upload of offline reading records (added up
 * per user and book in read_records.tsv of the state folder).
 */
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class AccountApi {

    static final String API = "api.bookstore.example/";

    private AccountApi() {
    }

    static void register(BookService service) {
        service.route(API + "user/retrievepassword", request -> retrievePassword(service, request));
        service.route(API + "user/login", request -> login(service, request));
        service.route(API + "user/uploadbooksreadinformation", request -> uploadReadInformation(service, request));
    }

    /** The user with this name or e-mail address, or null. */
    static Map<String, String> findUser(BookService service, String nameOrEmail) throws IOException {
        for (Map<String, String> user : service.table("users.tsv")) {
            if (user.get("name").equals(nameOrEmail) || user.get("email").equalsIgnoreCase(nameOrEmail)) {
                return user;
            }
        }
        return null;
    }

    static Map<String, Object> flag(String flag, String msg) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("flag", flag);
        if (msg != null) {
            answer.put("msg", msg);
        }
        return answer;
    }

    /** {"usernameOrEmail": ...}: "1" for a known user (the reset request is recorded), "-4" unknown, "-3" unreadable. */
    static BookService.Reply retrievePassword(BookService service, BookService.Request request) throws IOException {
        Map<String, Object> body = request.json();
        Object who = body == null ? null : body.get("usernameOrEmail");
        if (!(who instanceof String) || ((String) who).isEmpty()) {
            return BookService.Reply.json(flag("-3", "请求数据格式错误。"));
        }
        Map<String, String> user = findUser(service, (String) who);
        if (user == null) {
            return BookService.Reply.json(flag("-4", "用户名或邮箱不存在。"));
        }
        service.record("password_resets.tsv", user.get("name") + "\t" + user.get("email") + "\t" + System.currentTimeMillis());
        return BookService.Reply.json(flag("1", null));
    }

    /**
     * {"user_name", "user_password", "imei", "province", "city"}: "1" with the user's id, role and company
     * when the password is the user's (the login is recorded), "-1" for a wrong password or an unknown user,
     * "-3" when the body cannot be read.
     */
    static BookService.Reply login(BookService service, BookService.Request request) throws IOException {
        Map<String, Object> body = request.json();
        Object name = body == null ? null : body.get("user_name");
        Object password = body == null ? null : body.get("user_password");
        if (!(name instanceof String) || !(password instanceof String)) {
            return BookService.Reply.json(flag("-3", "请求数据格式错误。"));
        }
        Map<String, String> user = null;
        for (Map<String, String> row : service.table("users.tsv")) {
            if (row.get("name").equals(name)) {
                user = row;
            }
        }
        if (user == null || !user.get("password").equals(password)) {
            return BookService.Reply.json(flag("-1", "用户名或密码错误。"));
        }
        service.record("logins.tsv", user.get("name") + "\t" + body.get("imei") + "\t" + body.get("province")
                + "\t" + body.get("city") + "\t" + System.currentTimeMillis());
        Map<String, Object> answer = flag("1", null);
        answer.put("user_id", Long.valueOf(user.get("user_id")));
        answer.put("role_type", Long.valueOf(user.get("role_type")));
        answer.put("company_name", user.get("company_name"));
        answer.put("company_id", Long.valueOf(user.get("company_id")));
        return BookService.Reply.json(answer);
    }

    /**
     * {"user_id", "read_list": [{"book_id", "read_count", "total_time"}]} (counts as numbers or numeric
     * strings): each book's reads and seconds are added to that user's totals, "1"; "-1" for an unknown
     * user; "-3" when the body cannot be read (then nothing is stored).
     */
    static synchronized BookService.Reply uploadReadInformation(BookService service, BookService.Request request) throws IOException {
        Map<String, Object> body = request.json();
        Object userId = body == null ? null : body.get("user_id");
        Object readList = body == null ? null : body.get("read_list");
        if (!(userId instanceof Long) || !(readList instanceof List)) {
            return BookService.Reply.json(flag("-3", "请求数据格式错误。"));
        }
        List<String[]> reads = new ArrayList<>();
        for (Object item : (List<?>) readList) {
            Object bookId = item instanceof Map ? ((Map<?, ?>) item).get("book_id") : null;
            Long count = item instanceof Map ? count(((Map<?, ?>) item).get("read_count")) : null;
            Long seconds = item instanceof Map ? count(((Map<?, ?>) item).get("total_time")) : null;
            if (!(bookId instanceof String) || ((String) bookId).isEmpty() || count == null || seconds == null) {
                return BookService.Reply.json(flag("-3", "请求数据格式错误。"));
            }
            reads.add(new String[] {(String) bookId, count.toString(), seconds.toString()});
        }
        boolean known = false;
        for (Map<String, String> user : service.table("users.tsv")) {
            known |= user.get("user_id").equals(userId.toString());
        }
        if (!known) {
            return BookService.Reply.json(flag("-1", "用户不存在。"));
        }
        // totals: user_id, book_id, read_count, total_time
        Path file = service.state.resolve("read_records.tsv");
        Map<String, long[]> totals = new LinkedHashMap<>();
        if (Files.exists(file)) {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                String[] cells = line.split("\t");
                if (cells.length == 4) {
                    totals.put(cells[0] + "\t" + cells[1], new long[] {Long.parseLong(cells[2]), Long.parseLong(cells[3])});
                }
            }
        }
        for (String[] read : reads) {
            long[] total = totals.computeIfAbsent(userId + "\t" + read[0], key -> new long[2]);
            total[0] += Long.parseLong(read[1]);
            total[1] += Long.parseLong(read[2]);
        }
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, long[]> total : totals.entrySet()) {
            out.append(total.getKey()).append('\t').append(total.getValue()[0]).append('\t').append(total.getValue()[1]).append('\n');
        }
        Files.write(file, out.toString().getBytes(StandardCharsets.UTF_8));
        return BookService.Reply.json(flag("1", null));
    }

    /** A non-negative whole number given as a number or as its text, or null. */
    private static Long count(Object value) {
        String text = value instanceof Long || value instanceof String ? value.toString() : "";
        return text.matches("\\d{1,9}") ? Long.valueOf(text) : null;
    }
}
