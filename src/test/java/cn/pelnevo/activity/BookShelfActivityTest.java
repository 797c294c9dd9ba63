/*
 * A single test walks the shelf from an empty local list. The store button must start
 * SubBookStoreActivity with identifier jingxuan. A book added and downloaded outside the activity
 * must appear after a pause and resume. The first tap must install it and the second must start
 * DBPlayerActivity with the book's folder and id.
 */
package cn.pelnevo.activity;

import static cn.pelnevo.activity.LoginActivityTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import cn.pelnevo.activity.addsub.SubBookStoreActivity;
import cn.pelnevo.custom_control.BookStoreBookCell;
import cn.pelnevo.domainbean_model.book.Book;
import cn.pelnevo.domainbean_model.book.BookList;
import cn.pelnevo.domainbean_model.booklist_in_bookstores.BookInfo;
import cn.pelnevo.global_data_cache.GlobalDataCacheForMemorySingleton;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The bookshelf: its books, the store button, a downloaded book unzipped and opened in DBPlayerActivity. */
@RunWith(RobolectricTestRunner.class)
public class BookShelfActivityTest {

    @Test
    public void shelfOpensTheStoreAndShowsUnzipsAndOpensADownloadedBook() throws Exception {
        // Starting from an empty list makes the grid count exactly one once the test's book is
        // added.
        GlobalDataCacheForMemorySingleton.INSTANCE.setLocalBookList(new BookList());
        ActivityController<BookShelfActivity> controller = Robolectric.buildActivity(BookShelfActivity.class).setup();
        BookShelfActivity activity = controller.get();
        GridView grid = (GridView) activity.findViewById(R.id.bookShelfGridView);

        activity.findViewById(R.id.bookShelfStoreButton).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(SubBookStoreActivity.class.getName(), store.getComponent().getClassName());
        assertEquals("jingxuan", store.getStringExtra("identifier"));

        // in the store: a free book is put on the shelf and downloaded (as SubBookStoreActivity does)
        Book book = new Book(new BookInfo("2003", "三字经", "", "0", "books/2003.zip"));
        new File(book.bookSaveDirPath()).mkdirs();
        GlobalDataCacheForMemorySingleton.INSTANCE.getLocalBookList().addBook(book);
        book.startDownloadBook(null, "https://downloads.example/books/2003.zip");
        // The test polls until NotInstalled, treating it as downloaded but not unpacked; the first
        // tap below must turn it into Installed.
        waitFor(() -> book.getState() == Book.BookStateEnum.kBookStateEnum_NotInstalled);

        // Pause and resume give the shelf its chance to reload the list, and idling the looper
        // runs any work that reload posted before the grid is counted.
        controller.pause().resume(); // back on the shelf
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, grid.getCount());
        BookStoreBookCell cell = (BookStoreBookCell) grid.getChildAt(0);
        assertEquals("三字经", ((TextView) cell.findViewById(R.id.book_name_textView)).getText().toString());

        // No waiting follows this tap, so installing, including unzipping document.dbx, must be
        // done by the time it returns; the second tap opens the player.
        grid.performItemClick(cell, 0, 0);
        assertEquals(Book.BookStateEnum.kBookStateEnum_Installed, book.getState());
        assertTrue(new File(book.bookSaveDirPath(), "document.dbx").exists());
        grid.performItemClick(cell, 0, 0);
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(DBPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(book.bookSaveDirPath(), player.getStringExtra("content_root_path"));
        assertEquals("2003", player.getStringExtra("content_id"));
    }
}
