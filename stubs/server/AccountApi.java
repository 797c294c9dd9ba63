/*
 * Part of the book service stand-in (see BookService.java): the account requests, answered from
 * data/users.tsv.
 */
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

final class AccountApi {

    static final String API = "api.bookstore.example/";

    private AccountApi() {
    }

    static void register(BookService service) {
        service.route(API + "user/retrievepassword", request -> retrievePassword(service, request));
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
}
