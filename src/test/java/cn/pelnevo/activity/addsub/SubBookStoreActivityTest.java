/*
 * Drives the book store channel screen under Robolectric against the running book service. It
 * covers the folder and book grid, pull-to-refresh paging, the search panel, and how a book cell's
 * tap moves through payment, download, pause, install, open and damaged files. The activity is
 * built in a field initializer, so each test's fresh instance gets its own screen on one fixed
 * channel. Helpers find grids by view id and cells by content id. waitFor moves the main looper's
 * clock along with real time, so timed animations and network callbacks both run. The memory cache
 * singleton and the cache directories show what a tap saved.
 */
package cn.pelnevo.activity.addsub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pelnevo.activity.R;
import cn.pelnevo.custom_control.BookStoreBookCell;
import cn.pelnevo.domainbean_model.book.Book;
import cn.pelnevo.domainbean_model.book.BookList;
import cn.pelnevo.global_data_cache.GlobalDataCacheForMemorySingleton;
import cn.pelnevo.global_data_cache.GlobalDataCacheForNeedSaveToFileSystem;
import cn.pelnevo.global_data_cache.LocalCacheDataPathConstant;

import com.elmelix.hypermedia.dreambookplayer.DBPlayerTest;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The book store, through SubBookStoreActivity and the running book service. */
@RunWith(RobolectricTestRunner.class)
public class SubBookStoreActivityTest {

    /**
     * Built anew for each test instance; the restart test replaces it after finishing the first
     * screen.
     */
    private SubBookStoreActivity activity = open();

    private static SubBookStoreActivity open() {
        // The categoryname extra becomes the title bar text, which the first assertion checks.
        Intent intent = new Intent().putExtra("categoryname", "精选").putExtra("identifier", "jingxuan");
        return Robolectric.buildActivity(SubBookStoreActivity.class, intent).setup().get();
    }

    /** Runs the main looper, its clock keeping pace, until the condition holds (at most 10 s). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            // Unlike a plain idle, idleFor moves the looper clock forward 50 ms per round, so
            // delayed posts and animations fire as they would in real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue("condition not met in time", condition.call());
    }

    private ViewGroup grid(int id) {
        return (ViewGroup) activity.findViewById(id);
    }

    private void waitForCells(final int id, final int count) throws Exception {
        // The null check covers a grid that is not yet inflated. The count must match exactly, so
        // the wait also catches a list that shrank after a reload.
        waitFor(() -> grid(id) != null && grid(id).getChildCount() == count);
    }

    /**
     * Scans the children and skips folder cells through the instanceof check. Returns null when no
     * book cell has that content id.
     */
    private BookStoreBookCell cell(int id, String contentId) {
        for (int i = 0; i < grid(id).getChildCount(); i++) {
            View child = grid(id).getChildAt(i);
            if (child instanceof BookStoreBookCell && ((BookStoreBookCell) child).getBook().getInfo().getContent_id().equals(contentId)) {
                return (BookStoreBookCell) child;
            }
        }
        return null;
    }

    /** A finger drag over the pull-to-refresh layout, from the content's bottom (up) or top (down). */
    private void pull(float fromY, float toY) {
        View layout = activity.findViewById(R.id.refresh_view);
        // Scrolls the content to its end for an upward drag and to its top for a downward one, so
        // the drag starts from the edge it pulls from. 100000 is simply past any real height.
        activity.findViewById(R.id.content_view).scrollTo(0, toY < fromY ? 100000 : 0);
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        // Ten even moves share one event time. From 400 to 100 they go 370, 340, and so on down to
        // 100, and the up event lands there too.
        for (int step = 1; step <= 10; step++) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * step / 10, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, toY, 0));
    }

    @Test
    public void channelShowsCategoriesAndBooksPagesAndReloads() throws Exception {
        assertEquals("精选", ((TextView) activity.findViewById(R.id.titlebar_title_textView)).getText().toString());
        // Two category folders come first, then six books.
        waitForCells(R.id.book_grid_layout, 2 + 6);
        assertTrue(grid(R.id.book_grid_layout).getChildAt(0) instanceof FolderCell);
        assertEquals("文学", ((FolderCell) grid(R.id.book_grid_layout).getChildAt(0)).getBookCategory().getName());
        assertNotNull(cell(R.id.book_grid_layout, "2006"));
        // the covers come from the service (60 x 80), in place of the placeholder
        final ImageView cover = (ImageView) cell(R.id.book_grid_layout, "2006").findViewById(R.id.book_cover_imageView);
        waitFor(() -> cover.getDrawable() != null && cover.getDrawable().getIntrinsicWidth() == 60);
        final ImageView thumbnail = (ImageView) grid(R.id.book_grid_layout).getChildAt(0).findViewById(R.id.catagoryname_imageview);
        waitFor(() -> thumbnail.getDrawable() != null && thumbnail.getDrawable().getIntrinsicWidth() == 60);

        // An upward drag loads the next page, for 11 books in all. A downward drag reloads the
        // first 6, and the refresh button does the same.
        pull(400, 100);
        waitForCells(R.id.book_grid_layout, 2 + 11);
        pull(100, 400);
        waitForCells(R.id.book_grid_layout, 2 + 6);
        pull(400, 100);
        waitForCells(R.id.book_grid_layout, 2 + 11);
        activity.findViewById(R.id.titlebar_refresh_button).performClick();
        waitForCells(R.id.book_grid_layout, 2 + 6);

        activity.findViewById(R.id.titlebar_back_button).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void searchOpensSlidesAndCloses() throws Exception {
        View content = activity.findViewById(R.id.content_parent_store_layout);
        activity.findViewById(R.id.searchLayout).performClick();
        // Idling one second of looper time lets the slide finish. The content then sits up by the
        // title bar height plus 3 pixels, and the search bar is disabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(-(activity.findViewById(R.id.titlebar).getHeight() + 3), content.getTranslationY(), 0.1);
        assertFalse(activity.findViewById(R.id.searchLayout).isClickable());

        ((EditText) activity.findViewById(R.id.search_editText)).setText("话");
        activity.findViewById(R.id.search_button).performClick();
        waitForCells(R.id.search_result_grid, 2);
        assertNotNull(cell(R.id.search_result_grid, "2201"));

        // Back while searching closes the panel instead of finishing the screen. The edit text
        // leaves the view tree, the slide returns to 0, and the search bar is clickable again.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(activity.isFinishing());
        assertNull(activity.findViewById(R.id.search_editText));
        assertEquals(0, content.getTranslationY(), 0.1);
        assertTrue(activity.findViewById(R.id.searchLayout).isClickable());

        // The panel is opened again and closed with its own button, which also removes the edit
        // text.
        activity.findViewById(R.id.searchLayout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.search_close_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(activity.findViewById(R.id.search_editText));
    }

    @Test
    public void bookTapFollowsItsState() throws Exception {
        waitForCells(R.id.book_grid_layout, 2 + 6);
        // A priced book shows a dialog and starts no download.
        cell(R.id.book_grid_layout, "2006").performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("暂不支持付费功能，请下载免费书籍", shadowOf(dialog).getMessage().toString());

        final Book book = cell(R.id.book_grid_layout, "2002").getBook();
        // Before the click returns, the first tap on a free book does these things: makes its
        // folder, puts its entry first in the root directory, writes the cache files, and puts the
        // book at the head of the shelf.
        cell(R.id.book_grid_layout, "2002").performClick();
        assertTrue(new File(book.bookSaveDirPath()).isDirectory());
        assertEquals("2002", GlobalDataCacheForMemorySingleton.INSTANCE.getRootDirectory().getListFiles().get(0).getContentID());
        assertTrue(new File(LocalCacheDataPathConstant.localBookCacheDir(), "2002").exists());
        assertTrue(LocalCacheDataPathConstant.bookFileCachePath().exists());
        assertEquals(book, GlobalDataCacheForMemorySingleton.INSTANCE.getLocalBookList().getCloneBookList().get(0));

        waitFor(() -> book.getState() == Book.BookStateEnum.kBookStateEnum_Downloading && book.getDownloadProgress() > 0);
        waitFor(() -> ((TextView) cell(R.id.book_grid_layout, "2002").findViewById(R.id.book_state_textView)).getText().toString().startsWith("下载中"));
        // During a download a tap pauses it. The next tap resumes it, and the download runs to 100
        // and the not-installed state.
        cell(R.id.book_grid_layout, "2002").performClick();
        assertEquals(Book.BookStateEnum.kBookStateEnum_Pause, book.getState());
        cell(R.id.book_grid_layout, "2002").performClick();
        waitFor(() -> book.getState() == Book.BookStateEnum.kBookStateEnum_NotInstalled);
        assertEquals(100, book.getDownloadProgress());

        // A downloaded book installs on tap before the click returns, unpacking both content
        // files.
        cell(R.id.book_grid_layout, "2002").performClick();
        assertEquals(Book.BookStateEnum.kBookStateEnum_Installed, book.getState());
        assertTrue(new File(book.bookSaveDirPath(), "document.dbx").exists());
        assertTrue(new File(book.bookSaveDirPath(), "other.zip").exists());

        // An installed book opens the player activity and passes its folder path as
        // content_root_path.
        cell(R.id.book_grid_layout, "2002").performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DBPlayerTest.class.getName(), started.getComponent().getClassName());
        assertEquals(book.bookSaveDirPath(), started.getStringExtra("content_root_path"));

        // With the folder and its files deleted, the next tap shows the damaged-files toast
        // instead of opening the player.
        for (File file : new File(book.bookSaveDirPath()).listFiles()) {
            file.delete();
        }
        new File(book.bookSaveDirPath()).delete();
        cell(R.id.book_grid_layout, "2002").performClick();
        assertEquals("书籍资源文件已损坏, 请删除书籍文件后重新下载.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shelfAndFileListSurviveRestart() throws Exception {
        // Downloads book 2001 fully, then finishes the screen. It empties the in-memory shelf and
        // reads all cache data from disk, as a fresh start would.
        waitForCells(R.id.book_grid_layout, 2 + 6);
        final Book book = cell(R.id.book_grid_layout, "2001").getBook();
        cell(R.id.book_grid_layout, "2001").performClick();
        waitFor(() -> book.getState() == Book.BookStateEnum.kBookStateEnum_NotInstalled);
        activity.finish();

        GlobalDataCacheForMemorySingleton.INSTANCE.setLocalBookList(new BookList());
        GlobalDataCacheForNeedSaveToFileSystem.readAllCacheData();
        Book saved = GlobalDataCacheForMemorySingleton.INSTANCE.getLocalBookList().bookByContentID("2001");
        assertEquals(Book.BookStateEnum.kBookStateEnum_NotInstalled, saved.getState());
        assertEquals("2001", GlobalDataCacheForMemorySingleton.INSTANCE.getRootDirectory().getListFiles().get(0).getContentID());

        activity = open();
        waitForCells(R.id.book_grid_layout, 2 + 6);
        // The new screen's cell holds a book equal to the one read back from disk, and its label
        // follows the saved not-installed state.
        assertEquals(saved, cell(R.id.book_grid_layout, "2001").getBook());
        assertEquals("点击安装", ((TextView) cell(R.id.book_grid_layout, "2001").findViewById(R.id.book_state_textView)).getText().toString());
    }
}
