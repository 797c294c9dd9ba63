/*
 * Each test gets a fresh ForgotPasswordActivity, fills the field, clicks submit and polls until a
 * toast or dialog appears. The outcome is checked against the local book service: a known user
 * gets a dialog, an unknown one the server's message, and a stopped server the network toast. The
 * tests rely on the service being up, on the stubs/server scripts to stop and restart it, and on
 * LoginActivityTest helpers to override an answer and watch the log.
 */
package cn.pelnevo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;

import java.io.File;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The forgotten password, through the activity, the xUtils stand-in and the running book service. */
@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordActivityTest {

    /**
     * JUnit builds a new test instance for each test, so each test gets its own activity.
     */
    private final ForgotPasswordActivity activity = Robolectric.setupActivity(ForgotPasswordActivity.class);

    private void submit(String text) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.forgotUserInformationEditText)).setText(text);
        activity.findViewById(R.id.forgotButton).performClick();
        waitForAnswer();
    }

    /** Idles the main looper until the request's callback has run (a toast or a dialog shows). */
    private static void waitForAnswer() throws InterruptedException {
        // Up to 200 rounds of 50 ms, about 10 seconds. On timeout it returns without failing, and
        // the assertions that follow report the problem.
        for (int i = 0; i < 200 && ShadowToast.getLatestToast() == null && ShadowDialog.getLatestDialog() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void emptyFieldAsksForNameOrEmail() throws Exception {
        // Two spaces must get the same prompt as an empty field.
        submit("  ");
        assertEquals("请输入用户名或邮箱。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void knownUserGetsSuccessDialogWhoseButtonClosesTheScreen() throws Exception {
        submit("alice@example.com");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        // The dialog's positive button must finish the activity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unknownUserShowsServersMessage() throws Exception {
        submit("nobody");
        assertEquals("用户名或邮箱不存在。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noServerShowsNetworkToast() throws Exception {
        // The finally block restarts the service, so later tests still find it even when this one
        // fails.
        run("stop");
        try {
            submit("alice");
            assertEquals("当前网络异常!", ShadowToast.getTextOfLatestToast());
        } finally {
            run("start");
        }
    }

    @Test
    public void answerThatIsNotJsonLeavesTheScreenAsItWas() throws Exception {
        String html = "<html>Bad Gateway</html>";
        // Only this path answers with HTML, and only until the try block closes the override.
        try (AutoCloseable service = LoginActivityTest.answering(Collections.singletonMap("/user/retrievepassword", html))) {
            ((EditText) activity.findViewById(R.id.forgotUserInformationEditText)).setText("alice");
            activity.findViewById(R.id.forgotButton).performClick();
            // No toast or dialog is expected, so the test waits for the HTML to show up in the log
            // and then checks that nothing changed.
            LoginActivityTest.waitFor(() -> LoginActivityTest.logged(html));
            assertNull(ShadowDialog.getLatestDialog());
            assertFalse(activity.isFinishing());
        }
    }

    @Test
    public void cancelAndBackCloseTheScreen() {
        activity.findViewById(R.id.forgotCancelButton).performClick();
        assertTrue(activity.isFinishing());
        // A second activity is needed because the first is already finishing after the cancel
        // click.
        ForgotPasswordActivity other = Robolectric.setupActivity(ForgotPasswordActivity.class);
        other.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(other.isFinishing());
    }

    private static void run(String script) throws Exception {
        // The script path is relative to the working directory; waitFor blocks until the script
        // exits, and inheritIO shows its output.
        new ProcessBuilder(new File("stubs/server/" + script).getAbsolutePath()).inheritIO().start().waitFor();
    }
}
