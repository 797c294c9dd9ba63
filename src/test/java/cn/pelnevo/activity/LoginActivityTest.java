/*
 * Drives the login screen under Robolectric against a book service that runs as a separate
 * process, and reads that service's state files under target/bookservice-state to check what
 * reached it. Each test builds the activity, fills the two text fields and taps login, then idles
 * the main looper until one of these happens: the next screen starts, a toast or notice appears,
 * or a log line is written. The memory cache singleton carries the user id and the local shelf
 * between the helpers and the activity. Tests that need odd answers stop the service with the
 * stubs scripts, serve their own bodies over TLS on its port, and start the service again on
 * close.
 */
package cn.pelnevo.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import cn.pelnevo.domainbean_model.book.Book;
import cn.pelnevo.domainbean_model.book.BookFile;
import cn.pelnevo.domainbean_model.book.BookList;
import cn.pelnevo.domainbean_model.booklist_in_bookstores.BookInfo;
import cn.pelnevo.global_data_cache.GlobalDataCacheForMemorySingleton;
import cn.pelnevo.global_data_cache.GlobalDataCacheForNeedSaveToFileSystem;
import cn.pelnevo.toolutils.DataUtils;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Login, auto-login and the location fix, through LoginActivity, the stand-ins and the running book service. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * This is the process-wide cache singleton. The helpers set the user id and shelf on it before
     * the activity reads them, and the assertions read back what the activity stored there.
     */
    private final GlobalDataCacheForMemorySingleton cache = GlobalDataCacheForMemorySingleton.INSTANCE;

    /**
     * Runs after every test and clears the location properties, so a location set by one test does
     * not reach the next. Tests that set none expect nothing to be saved.
     */
    @After
    public void noLocation() {
        System.clearProperty("baidu.location.province");
        System.clearProperty("baidu.location.city");
    }

    /** Idles the main looper until the condition holds (10 s at most). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // The loop runs at most 200 rounds of a 50 ms sleep plus a looper idle, about 10 s. The
        // condition is checked before each round, so a condition that already holds costs no wait.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The condition is checked once more after the loop, so a condition met in the last round
        // still passes, and a timeout fails with a message instead of hanging.
        assertTrue("condition not met in time", condition.call());
    }

    /**
     * Builds a fresh, fully set-up activity, types both fields and taps login. It returns at once,
     * before any network answer, so callers wait for the outcome themselves.
     */
    private static LoginActivity login(String name, String password) {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        type(activity, R.id.loginUsernameEditText, name);
        type(activity, R.id.loginPasswordEditText, password);
        activity.findViewById(R.id.loginButton).performClick();
        return activity;
    }

    private static void type(LoginActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Polls with peek, which leaves the started intent in place, then consumes the intent with
     * getNextStartedActivity and returns its target class name.
     */
    private static String waitForNextScreen(LoginActivity activity) throws Exception {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * A state file that has not been written yet counts as no lines, so a count taken before the
     * first login is zero.
     */
    private static List<String> serviceLines(String file) throws Exception {
        File f = new File("target/bookservice-state", file);
        return f.exists() ? Files.readAllLines(f.toPath()) : new ArrayList<String>();
    }

    /** The last line of a book service state file that starts with the prefix, split. */
    private static String[] lastLine(String file, String prefix) throws Exception {
        // This default is used when no line matches. Its split has four fields with zeros in
        // fields 2 and 3, so the before-and-after sums still work on a first run.
        String found = "-\t-\t0\t0";
        for (String line : serviceLines(file)) {
            // Each match overwrites the last, so the result is the last matching line in file
            // order. An empty prefix matches every line and gives the file's last line.
            found = line.startsWith(prefix) ? line : found;
        }
        return found.split("\t");
    }

    /**
     * Appends the book to the in-memory shelf. When record fields are given, it also stores them
     * as the book's read record; the upload-filter test shows those records are kept apart per
     * cache user id. With no fields, no record is written.
     */
    private Book shelve(String contentId, String... record) {
        Book book = new Book(new BookInfo(contentId, "书" + contentId, "", "0", "books/" + contentId + ".zip"));
        cache.getLocalBookList().addBookToEnd(book);
        if (record.length > 0) {
            DataUtils.setReadRecordByUserId(contentId, record, RuntimeEnvironment.getApplication());
        }
        return book;
    }

    /** alice's shelf on disk, one book read offline. */
    private void shelveReadOffline() throws Exception {
        // Saves to disk, as user 1001, a root directory with one entry for 9001 and the book with
        // record true, 2, 30. It then empties the in-memory shelf, so a 9001 found on the shelf
        // after login must have been read back from disk.
        cache.setUserId(1001);
        BookFile root = BookFile.createDirectory();
        root.getListFiles().add(BookFile.createFileWithContentID("9001"));
        GlobalDataCacheForNeedSaveToFileSystem.saveBookFileToFileSystem(root);
        GlobalDataCacheForNeedSaveToFileSystem.saveLocalBookToFileSystem(shelve("9001", "true", "2", "30"));
        cache.setLocalBookList(new BookList());
    }

    /** Stops the book service and answers on its port instead: each path with its body, others 502; closing restarts the service. */
    static AutoCloseable answering(Map<String, String> bodies) throws Exception {
        // The real service is stopped first because this server binds the same port.
        run("stop");
        char[] password = "changeit".toCharArray();
        // Loads target/bookservice.p12. The same password opens the store and, in
        // KeyManagerFactory.init, its private keys.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/bookservice.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        // Null trust managers and a null random source take the platform defaults; only the
        // server's own key material is set.
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        // One handler serves every path. A mapped path answers 200 with its body. Any other path
        // answers 502 with an empty body, because getOrDefault gives the empty string. For
        // example, with only /user/login mapped, an upload request to
        // /user/uploadbooksreadinformation gets 502 and zero bytes.
        server.createContext("/", exchange -> {
            String body = bodies.getOrDefault(exchange.getRequestURI().getPath(), "");
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The declared length is the UTF-8 byte count, which is larger than the string length
            // for non-ASCII bodies.
            exchange.sendResponseHeaders(bodies.containsKey(exchange.getRequestURI().getPath()) ? 200 : 502, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // Closing stops the server at once and restarts the real service, so a try-with-resources
        // block leaves the port as the other tests expect.
        return () -> {
            server.stop(0);
            run("start");
        };
    }

    /**
     * True when a message under the xUtils tag equals the whole line. This shows that a body
     * arrived even when nothing on screen changed.
     */
    static boolean logged(String line) {
        return ShadowLog.getLogsForTag("xUtils").stream().anyMatch(log -> log.msg.equals(line));
    }

    @Test
    public void emptyNameOrPasswordShowsItsToast() {
        login("", "x");
        assertEquals("用户名不得为空！", ShadowToast.getTextOfLatestToast());
        // A password of one space gets the empty-password toast, so a password that is only
        // whitespace counts as empty.
        login("alice", " ");
        assertEquals("密码不得为空！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wrongPasswordOrUnknownUserShowsNoticeAndClearsPassword() throws Exception {
        // A wrong password for a known name and an unknown name must end the same way.
        for (String name : new String[] {"alice", "nobody"}) {
            LoginActivity activity = login(name, "bob456");
            View notice = activity.findViewById(R.id.loginNoticeTextView);
            waitFor(() -> notice.getVisibility() == View.VISIBLE);
            assertEquals("", ((EditText) activity.findViewById(R.id.loginPasswordEditText)).getText().toString());
            // Typing into the password field again hides the notice.
            type(activity, R.id.loginPasswordEditText, "a");
            assertEquals(View.INVISIBLE, notice.getVisibility());
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
        // no location setting: a failed fix, nothing saved
        assertEquals("", DataUtils.getProvince(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void rightLoginSavesAccountUploadsOfflineReadsAndOpensTheShelf() throws Exception {
        // Puts an offline read record on disk, then notes the service's login count and running
        // totals, so the checks measure only this test's changes.
        shelveReadOffline();
        int logins = serviceLines("logins.tsv").size();
        String[] before = lastLine("read_records.tsv", "1001\t9001\t");

        LoginActivity activity = login("alice", "alice123");
        activity.findViewById(R.id.loginButton).performClick(); // a second tap while the login runs
        assertEquals(BookShelfActivity.class.getName(), waitForNextScreen(activity));
        assertEquals(R.animator.alpha_in, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
        assertEquals("alice alice123", DataUtils.getUsername(activity) + " " + DataUtils.getPassword(activity));
        assertEquals("9001", cache.getLocalBookList().getCloneBookList().get(0).getInfo().getContent_id());
        // After the upload succeeds, the local record is reset to false, 0, 0, so the same reads
        // are not sent twice.
        assertArrayEquals(new String[] {"false", "0", "0"}, DataUtils.getReadRecordByUserId("9001", activity));
        String[] after = lastLine("read_records.tsv", "1001\t9001\t");
        assertEquals(Long.parseLong(before[2]) + 2, Long.parseLong(after[2]));
        assertEquals(Long.parseLong(before[3]) + 30, Long.parseLong(after[3]));
        assertEquals(logins + 1, serviceLines("logins.tsv").size()); // one login only
    }

    @Test
    public void onlyReadRecordsOfThreeFieldsFlaggedTrueAreUploaded() {
        // Four records are set up: book 1 is full and true, book 2 is flagged false, book 3 has no
        // record, and book 4 is true but has only two fields. Only book 1 is sent, with every
        // value as a string.
        cache.setUserId(1002);
        shelve("1", "true", "3", "47");
        shelve("2", "false", "0", "0");
        shelve("3");
        shelve("4", "true", "5");
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        assertEquals("[{\"book_id\":\"1\",\"read_count\":\"3\",\"total_time\":\"47\"}]", activity.getReadLocalBooks().toString());
        cache.setUserId(1001); // another user's records are apart
        assertEquals(0, activity.getReadLocalBooks().length());
    }

    @Test
    public void savedAccountLogsInByItself() throws Exception {
        // With a name and password already saved, creating the activity logs in without a tap, and
        // the cache then holds that account's user id, 1002.
        DataUtils.setUsername(RuntimeEnvironment.getApplication(), "bob");
        DataUtils.setPassword(RuntimeEnvironment.getApplication(), "bob456");
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        assertEquals(BookShelfActivity.class.getName(), waitForNextScreen(activity));
        assertEquals(1002, cache.getUserId());
    }

    @Test
    public void locationFixIsSavedAndSentWithTheNextLogin() throws Exception {
        // The system properties supply the location. Creating the activity stores province and
        // city, and the next login sends them. The service's last logins line holds the name in
        // field 0 and the location in fields 2 and 3.
        System.setProperty("baidu.location.province", "浙江省");
        System.setProperty("baidu.location.city", "杭州市");
        Robolectric.setupActivity(LoginActivity.class);
        assertEquals("浙江省", DataUtils.getProvince(RuntimeEnvironment.getApplication()));
        assertEquals("杭州市", DataUtils.getCity(RuntimeEnvironment.getApplication()));
        waitForNextScreen(login("bob", "bob456"));
        String[] last = lastLine("logins.tsv", "");
        assertEquals("bob 浙江省 杭州市", last[0] + " " + last[2] + " " + last[3]);
    }

    @Test
    public void forgotPasswordLinkOpensThatScreen() throws Exception {
        // Empty fields give a toast and start nothing, so the only started activity comes from the
        // link.
        LoginActivity activity = login("", "");
        activity.findViewById(R.id.loginForgotPasswordTextView).performClick();
        assertEquals(ForgotPasswordActivity.class.getName(), waitForNextScreen(activity));
    }

    @Test
    public void noServiceShowsNetworkToast() throws Exception {
        // With the service stopped the login cannot connect, so the network toast shows. The
        // finally block restarts the service even if an assertion fails.
        run("stop");
        try {
            LoginActivity activity = login("alice", "alice123");
            waitFor(() -> ShadowToast.getLatestToast() != null);
            assertEquals("当前网络异常!", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(activity).getNextStartedActivity());
        } finally {
            run("start");
        }
    }

    @Test
    public void answersThatAreNotJsonCrashNothingAndAFailedUploadStillOpensTheShelf() throws Exception {
        // First, a login answer that is not JSON is only logged, and the activity stays on the
        // login screen.
        String html = "<html>Bad Gateway</html>";
        try (AutoCloseable service = answering(Collections.singletonMap("/user/login", html))) {
            LoginActivity activity = login("alice", "alice123");
            waitFor(() -> logged(html));
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
        // Next, the login succeeds while the upload fails, first with HTML under status 200 and
        // then with a 502 from the unmapped path. Each time the shelf opens and the local record
        // keeps true, 2, 30.
        shelveReadOffline();
        for (String upload : new String[] {html, null}) { // a body that is not JSON, then a 502
            Map<String, String> bodies = new HashMap<String, String>();
            bodies.put("/user/login", "{\"flag\":\"1\",\"user_id\":1001}");
            if (upload != null) bodies.put("/user/uploadbooksreadinformation", upload);
            try (AutoCloseable service = answering(bodies)) {
                LoginActivity activity = login("alice", "alice123");
                assertEquals(BookShelfActivity.class.getName(), waitForNextScreen(activity));
                assertArrayEquals(new String[] {"true", "2", "30"}, DataUtils.getReadRecordByUserId("9001", activity));
            }
        }
        // After these failures, the network toast is the latest one shown.
        assertEquals("当前网络异常!", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Runs a script from stubs/server by absolute path, shares the test's console, and blocks
     * until the script exits; its exit code is not checked.
     */
    private static void run(String script) throws Exception {
        new ProcessBuilder(new File("stubs/server/" + script).getAbsolutePath()).inheritIO().start().waitFor();
    }
}
