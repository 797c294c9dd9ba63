/*
 * Exercises a book's states: the state its price gives at construction, and a download from the
 * running service that is cut off, saved, reloaded and resumed to install. It also covers a
 * download that finds no free space and one the service refuses. Downloads finish asynchronously,
 * so waitFor moves the main looper's clock while it polls. The no-space listener stores its
 * message in a field that is new per test, so a null field means the listener never ran.
 */
package cn.pelnevo.domainbean_model.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.pelnevo.domainbean_model.booklist_in_bookstores.BookInfo;
import cn.pelnevo.global_data_cache.GlobalDataCacheForMemorySingleton;
import cn.pelnevo.global_data_cache.GlobalDataCacheForNeedSaveToFileSystem;
import cn.pelnevo.global_data_cache.LocalCacheDataPathConstant;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

/** A book's states: from its price, through a download (with the running book service), pause, restart and no space. */
@RunWith(RobolectricTestRunner.class)
public class BookTest {

    private static final String DOWNLOADS = "https://downloads.example/";
    private String noSpaceMessage;

    private static Book book(String id, String price) {
        return new Book(new BookInfo(id, "书" + id, "", price, "books/" + id + ".zip"));
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue("condition not met in time", condition.call());
    }

    private Book.NoSpaceListener listener() {
        return new Book.NoSpaceListener() {
            @Override
            public void noSpace(String errMsg) {
                // A null message is stored as text, so even a call with null counts as a call.
                noSpaceMessage = errMsg == null ? "(null)" : errMsg;
            }
        };
    }

    @Test
    public void pricedBookIsUnpaidFreeBookIsFree() {
        // A price of 12.00 gives unpaid, while both 0 and 0.00 give free, so the check is not only
        // against the text 0.
        assertEquals(Book.BookStateEnum.kBookStateEnum_Unpaid, book("2004", "12.00").getState());
        assertEquals(Book.BookStateEnum.kBookStateEnum_Free, book("2001", "0").getState());
        assertEquals(Book.BookStateEnum.kBookStateEnum_Free, book("2001", "0.00").getState());
    }

    @Test
    public void downloadCutByARestartResumesFromItsBytesAndInstalls() throws Exception {
        final Book book = book("2002", "0");
        // Sets up the folder and a saved file entry for 2002, as a store tap would, before any
        // download.
        new File(book.bookSaveDirPath()).mkdir();
        BookFile root = GlobalDataCacheForMemorySingleton.INSTANCE.getRootDirectory();
        root.getListFiles().add(0, BookFile.createFileWithContentID("2002"));
        GlobalDataCacheForNeedSaveToFileSystem.saveBookFileToFileSystem(root);

        book.startDownloadBook(listener(), DOWNLOADS + "books/2002.zip");
        // Right after the call the book only waits; progress comes later.
        assertEquals(Book.BookStateEnum.kBookStateEnum_WaitForDownload, book.getState());
        waitFor(() -> book.getDownloadProgress() >= 30);
        // Once progress reaches 30 or more, the book is saved, stopped, and the partial zip's
        // length is kept.
        GlobalDataCacheForNeedSaveToFileSystem.saveLocalBookToFileSystem(book);
        book.stopDownloadBook();
        long kept = new File(book.bookSaveDirPath(), "2002.zip").length();

        // the app starts again: the saved book comes back paused with its progress
        GlobalDataCacheForNeedSaveToFileSystem.readAllCacheData();
        final Book saved = GlobalDataCacheForMemorySingleton.INSTANCE.getLocalBookList().bookByContentID("2002");
        assertNotNull(saved);
        assertEquals(Book.BookStateEnum.kBookStateEnum_Pause, saved.getState());
        assertTrue(saved.getDownloadProgress() >= 30);
        assertTrue(kept > 0);

        // Resuming reaches not-installed. Unzipping then installs the book, leaves the two content
        // files and removes the zip.
        saved.startDownloadBook(listener(), DOWNLOADS + "books/2002.zip");
        waitFor(() -> saved.getState() == Book.BookStateEnum.kBookStateEnum_NotInstalled);
        saved.unzipBook();
        assertEquals(Book.BookStateEnum.kBookStateEnum_Installed, saved.getState());
        assertTrue(new File(saved.bookSaveDirPath(), "document.dbx").length() > 0);
        assertTrue(new File(saved.bookSaveDirPath(), "other.zip").length() > 0);
        assertFalse(new File(saved.bookSaveDirPath(), "2002.zip").exists());
        assertNull(noSpaceMessage);
    }

    @Test
    public void noSpaceCallsTheListenerAndPausesWithoutWriting() throws Exception {
        final Book book = book("2001", "0");
        new File(book.bookSaveDirPath()).mkdir();
        // Registers the download folder as 1000 blocks with none free and none available, so any
        // space check sees zero.
        ShadowStatFs.registerStats(LocalCacheDataPathConstant.downloadBookSaveDir(), 1000, 0, 0);
        book.startDownloadBook(listener(), DOWNLOADS + "books/2001.zip");
        waitFor(() -> noSpaceMessage != null);
        // The message doubles as the failure text, so a wrong message shows in the report.
        assertTrue(noSpaceMessage, noSpaceMessage.startsWith("空间不足"));
        assertEquals(Book.BookStateEnum.kBookStateEnum_Pause, book.getState());
        assertFalse(new File(book.bookSaveDirPath(), "2001.zip").exists());
    }

    @Test
    public void refusedDownloadPausesWithoutNoSpace() throws Exception {
        // a priced book's file, asked for as if free: the service refuses it
        final Book book = book("2004", "0");
        new File(book.bookSaveDirPath()).mkdir();
        book.startDownloadBook(listener(), DOWNLOADS + "books/2004.zip");
        // The refused book pauses, as with no space, but the listener stays silent and no zip is
        // left behind.
        waitFor(() -> book.getState() == Book.BookStateEnum.kBookStateEnum_Pause);
        assertNull(noSpaceMessage);
        assertFalse(new File(book.bookSaveDirPath(), "2004.zip").exists());
    }
}
