/*
 * Checks the auto-column grid on a fixed 360 by 640 dp portrait mdpi screen, where one dp is one
 * pixel, so widths work out in plain pixels. The grid and adapter are fields, so each test gets
 * new ones. Once the adapter is set, changeDataSource rebuilds the grid's children, one folder
 * cell per category and one book cell per book. The margin is the leftover width split over both
 * sides of every column, and resetMargin recomputes it after a configuration change.
 */
package cn.pelnevo.custom_control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import cn.pelnevo.activity.MyApplication;
import cn.pelnevo.activity.addsub.FolderCell;
import cn.pelnevo.activity.addsub.NewBookGridViewAdapter;
import cn.pelnevo.domainbean_model.book.Book;
import cn.pelnevo.domainbean_model.book_categories.BookCategory;
import cn.pelnevo.domainbean_model.booklist_in_bookstores.BookInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The store grid: columns and margins by orientation, and the adapter's list of categories and books. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
public class AutoColumnGridLayoutTest {

    private final AutoColumnGridLayout grid = new AutoColumnGridLayout(MyApplication.getApplication());
    private final NewBookGridViewAdapter adapter = new NewBookGridViewAdapter();

    private static Book book(String id) {
        return new Book(new BookInfo(id, "书" + id, "https://api.bookstore.example/bookstore/cover/" + id + ".png", "0", "books/" + id + ".zip"));
    }

    /**
     * Each child's left and right margins must both equal the grid's margin field.
     */
    private void assertChildMargins(int margin) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            AutoColumnGridLayout.LayoutParams params = (AutoColumnGridLayout.LayoutParams) grid.getChildAt(i).getLayoutParams();
            assertEquals(margin, params.leftMargin);
            assertEquals(margin, params.rightMargin);
        }
    }

    @Test
    public void portraitTakesColumnsFromResourcesLandscapeFiveAndMarginsFollowRotation() {
        List<Object> items = new ArrayList<Object>(Arrays.asList(book("1"), book("2"), book("3"), book("4")));
        adapter.changeDataSource(items);
        grid.setAdapter(adapter);
        // 360 px wide, 3 cells of 96 px: (360 - 288) / 6 = 12 px on each side
        assertEquals(3, grid.getColumnCount());
        assertEquals(12, grid.margin);
        assertChildMargins(12);

        // The qualifier switch turns the screen to landscape, 640 pixels wide. The grid recomputes
        // through resetMargin, and its children take the new margin.
        RuntimeEnvironment.setQualifiers("w640dp-h360dp-land-mdpi");
        grid.resetMargin();
        // 640 px wide, 5 cells: (640 - 480) / 10 = 16
        assertEquals(5, grid.getColumnCount());
        assertEquals(16, grid.margin);
        assertChildMargins(16);
    }

    @Test
    public void adapterShowsCategoriesAsFoldersAndBooksAsCellsAndIgnoresNull() {
        BookCategory category = new BookCategory("wenxue", "文学", "https://api.bookstore.example/bookstore/cover/wenxue.png");
        Book book = book("7");
        grid.setAdapter(adapter);
        adapter.changeDataSource(new ArrayList<Object>(Arrays.asList(category, book)));
        assertEquals(2, grid.getChildCount());
        assertEquals(category, ((FolderCell) grid.getChildAt(0)).getBookCategory());
        View second = grid.getChildAt(1);
        assertTrue(second instanceof BookStoreBookCell);
        assertEquals(book, ((BookStoreBookCell) second).getBook());

        // A null source is ignored: the adapter keeps its two items and the grid its two children.
        adapter.changeDataSource(null);
        assertEquals(2, adapter.getCount());
        assertEquals(2, grid.getChildCount());
    }

    @Test
    public void aReplacedAdapterNoLongerRebuildsTheGrid() {
        NewBookGridViewAdapter first = new NewBookGridViewAdapter();
        first.changeDataSource(new ArrayList<Object>(Arrays.asList(book("1"))));
        grid.setAdapter(first);
        adapter.changeDataSource(new ArrayList<Object>(Arrays.asList(book("2"))));
        grid.setAdapter(adapter);
        View shown = grid.getChildAt(0);
        // Notifying the replaced adapter leaves the very same child view in place, which shows
        // setAdapter dropped the old adapter's link to the grid.
        first.notifyDataSetChanged();
        assertSame(shown, grid.getChildAt(0));
        grid.setAdapter(first); // and the first one may come back
        assertEquals(1, grid.getChildCount());
    }
}
