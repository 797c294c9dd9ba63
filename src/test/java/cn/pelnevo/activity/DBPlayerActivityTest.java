/*
 * Drives DBPlayerActivity under Robolectric with real files in the app's files folder and in
 * external storage. Helpers build zips in memory, make book folders holding a one-line
 * document.dbx, and run the main looper in bounded steps. Every opened player carries content_id
 * 2002, so its sessions share one reading record, which readAndQuit returns after each session for
 * comparison. Core calls are checked through ShadowCoreLib's recorded list, whose last entries
 * belong to the latest steps.
 */
package cn.pelnevo.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import cn.pelnevo.toolutils.DataUtils;

import com.elmelix.hypermedia.core.MTopLayout;
import com.elmelix.hypermedia.core.ShadowCoreLib;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** DBPlayerActivity: opening a book folder or archive, quitting, the reading record, results for the core. */
@RunWith(RobolectricTestRunner.class)
public class DBPlayerActivityTest {

    /** A zip of names and contents (text or bytes), alternating. */
    private static byte[] zip(Object... namesAndContents) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream writes the zip's central directory; toByteArray before the close
        // would return an unreadable archive.
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            // Arguments must come in pairs: with an odd count, the last name's content lookup
            // throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < namesAndContents.length; i += 2) {
                // A name ending in a slash with empty content, like "img.v2/" below, makes a
                // directory entry.
                out.putNextEntry(new ZipEntry((String) namesAndContents[i]));
                Object content = namesAndContents[i + 1];
                // A byte array is written unchanged, which lets a whole zip nest inside another;
                // any other content must be a String and is encoded as UTF-8.
                out.write(content instanceof byte[] ? (byte[]) content : ((String) content).getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    private static File book(String id) throws Exception {
        // mkdirs leaves an existing folder in place, and document.dbx is overwritten each time.
        File book = new File(RuntimeEnvironment.getApplication().getFilesDir(), "books/" + id);
        book.mkdirs();
        Files.write(new File(book, "document.dbx").toPath(), "pages=1".getBytes(StandardCharsets.UTF_8));
        return book;
    }

    /** Runs what the main looper has due; bounded, as the reader's main loop posts itself every frame. */
    private static void pump() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // At most 300 tasks per call, so the helper returns even though the looper never goes idle
        // while a book is shown.
        for (int n = 0; n < 300 && !looper.isIdle(); n++) {
            looper.runOneTask();
        }
    }

    private static void pumpUntil(Callable<Boolean> condition) throws Exception {
        // At most 200 rounds of 50 ms, about 10 seconds, before the final assert fails with its
        // message.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            pump();
        }
        assertTrue("condition not met in time", condition.call());
    }

    private static MTopLayout layout(Activity activity) {
        View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Returns null until the player has put its MTopLayout in place.
        return content instanceof MTopLayout ? (MTopLayout) content : null;
    }

    /** Starts the player (content_id 2002) and waits until it shows the book. */
    private static ActivityController<DBPlayerActivity> open(Intent intent) throws Exception {
        final ActivityController<DBPlayerActivity> controller = Robolectric.buildActivity(DBPlayerActivity.class,
                intent.putExtra("content_id", "2002")).create().start().postCreate(null).resume();
        pumpUntil(() -> layout(controller.get()) != null);
        return controller;
    }

    /** Reads for the given seconds (the player measures real time), then Back and "yes"; the record after. */
    private static int[] readAndQuit(File book, int seconds) throws Exception {
        ActivityController<DBPlayerActivity> controller = open(new Intent().putExtra("content_root_path", book.getPath()));
        // A real sleep, because the player measures wall-clock time; looper time alone would not
        // count.
        Thread.sleep(seconds * 1000L);
        pump();
        controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(controller.get().getString(R.string.really_quit), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        pump();
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        // As this test reads the record, [0] must be "true", [1] counts reads and [2] adds up
        // seconds.
        String[] record = DataUtils.getReadRecordByUserId("2002", RuntimeEnvironment.getApplication());
        assertEquals("true", record[0]);
        return new int[] {Integer.parseInt(record[1]), Integer.parseInt(record[2])};
    }

    @Test
    public void bookFolderOpensAfterItsOtherZipAndLongSessionsCountAsReads() throws Exception {
        File book = book("2002");
        // On opening, the player must unpack this other.zip into the book folder and delete it, as
        // the asserts after the first session check.
        Files.write(new File(book, "other.zip").toPath(), zip("images/cover.txt", "cover"));

        int[] first = readAndQuit(book, 6);
        assertTrue(new File(book, "images/cover.txt").exists());
        assertFalse(new File(book, "other.zip").exists());
        assertEquals(1, first[0]);
        // The range allows for the time spent opening and running the looper beyond the 6-second
        // sleep.
        assertTrue(first[1] >= 6 && first[1] < 12);
        int[] second = readAndQuit(book, 6);
        assertEquals(2, second[0]);
        assertTrue(second[1] - first[1] >= 6 && second[1] - first[1] < 12);
        // Both fields must stay unchanged: e.g. a record of 2 reads and 13 seconds is still 2 and
        // 13 after a session of zero seconds.
        assertArrayEquals(second, readAndQuit(book, 0)); // 5 seconds or less: not a read
    }

    @Test
    public void archiveNamedBySelectContentsIsExtractedUnderTheDefaultFolderAndReaderCloseAsksToQuit() throws Exception {
        // select_contents gives only a file name, and the test expects it to be resolved in this
        // folder under external storage.
        File folder = new File(Environment.getExternalStorageDirectory(), "update_test_local");
        folder.mkdirs();
        // The archive mixes a plain file, a directory entry, a folder with a dot in its name and a
        // nested other.zip. The asserts below check each one extracted and the .dbz removed.
        Files.write(new File(folder, "tale.dbz").toPath(), zip("document.dbx", "pages=1", "README", "r", "img.v2/", "",
                "img.v2/p.txt", "p", "other.zip", zip("images/cover.txt", "cover")));
        ActivityController<DBPlayerActivity> controller = open(new Intent().putExtra("select_contents", "tale.dbz"));
        assertTrue(new File(folder, "tale/document.dbx").exists());
        assertTrue(new File(folder, "tale/README").isFile() && new File(folder, "tale/img.v2/p.txt").isFile());
        assertTrue(new File(folder, "tale/images/cover.txt").exists());
        assertFalse(new File(folder, "tale.dbz").exists());

        // Feeds the player a close message as if it came from the core.
        ShadowCoreLib.core("message:__close");
        // ProgressDialog extends AlertDialog, so a progress dialog that is still the latest one
        // must be excluded or it would match.
        pumpUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(controller.get().getString(R.string.really_quit), shadowOf(dialog).getMessage().toString());
        // Declining must leave the player open and reading.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        pump();
        assertFalse(dialog.isShowing() || controller.get().isFinishing());
    }

    @Test
    public void albumPhotoAndQuestionPhotoReachTheCore() throws Exception {
        File book = book("2003");
        DBPlayerActivity activity = open(new Intent().putExtra("content_root_path", book.getPath())).get();

        File photo = new File(book, "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Code 111 with a picture uri: the picture must be saved as player4uxCameraCapture.jpg in
        // external storage and that path passed to photoSetFileName.
        activity.onActivityResult(111, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        String saved = new File(Environment.getExternalStorageDirectory(), "player4uxCameraCapture.jpg").getPath();
        assertTrue(ShadowCoreLib.calls().contains("photoSetFileName:" + saved) && new File(saved).length() > 0);
        activity.onActivityResult(111, Activity.RESULT_OK, new Intent()); // no uri: nothing picked
        // Of the two cases, only the missing file needs to end in the load-failure toast, since
        // only the latest toast is checked.
        activity.onActivityResult(111, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(book, "gone.png")))); // removed meanwhile
        assertEquals("图片加载失败", ShadowToast.getTextOfLatestToast());

        MTopLayout layout = layout(activity);
        layout.setQuestionCameraPath(photo.getPath());
        // The path is taken from the layout, not from the intent, which is null here.
        activity.onActivityResult(MTopLayout.QUESTION_CAMERA, Activity.RESULT_OK, null);
        layout.setQuestionCameraPath(new File(book, "none.jpg").getPath());
        activity.onActivityResult(MTopLayout.QUESTION_CAMERA, Activity.RESULT_OK, null);
        // The last two recorded calls are checked: the existing photo passes its path, and a
        // missing file passes an empty path.
        int n = ShadowCoreLib.calls().size();
        assertEquals("setQuestionPhotoPath:" + photo.getPath(), ShadowCoreLib.calls().get(n - 2));
        assertEquals("setQuestionPhotoPath:", ShadowCoreLib.calls().get(n - 1));
    }

    @Test
    public void archiveUnderDataWithASubfolderIsExtractedIntoItsFolder() throws Exception {
        File data = new File("/data"); // where a device keeps the app's files
        // made records whether the test created /data, so the finally block removes only what the
        // test made.
        boolean made = data.mkdir();
        TemporaryFolder tmp = new TemporaryFolder(data);
        tmp.create();
        try {
            Files.write(new File(tmp.getRoot(), "lake.dbz").toPath(), zip("document.dbx", "pages=1", "media/a.txt", "a"));
            // The path names the archive itself; extraction must go into a sibling folder named
            // without the extension.
            open(new Intent().putExtra("content_root_path", tmp.getRoot() + "/lake.dbz"));
            assertTrue(new File(tmp.getRoot(), "lake/media/a.txt").exists());
        } finally {
            tmp.delete();
            if (made) data.delete();
        }
    }

    @Test
    public void destroyedWhileExtractingDoesNotCrash() throws Exception {
        File book = book("2004");
        Files.write(new File(book, "other.zip").toPath(), zip("images/cover.txt", "cover"));
        // The player is taken through its whole lifecycle at once, so it is destroyed before
        // unpacking its other.zip can finish.
        Robolectric.buildActivity(DBPlayerActivity.class, new Intent().putExtra("content_id", "2004")
                .putExtra("content_root_path", book.getPath())).create().start().resume().pause().stop().destroy();
        CountDownLatch extracted = new CountDownLatch(1); // runs after the extraction, which posts its end
        // Queued on the same serial executor, the countdown runs only after earlier tasks there
        // end; pump then runs what they posted, and the test passes if nothing throws.
        AsyncTask.SERIAL_EXECUTOR.execute(extracted::countDown);
        assertTrue(extracted.await(10, TimeUnit.SECONDS));
        pump();
    }
}
