/*
 * Lists the books on the local shelf in a grid, reloaded from the global book cache on every
 * resume. A tap acts on the book's state: a downloaded but not installed book is unzipped, and an
 * installed one opens in DBPlayerActivity with its save directory and content id. The store button
 * opens SubBookStoreActivity on the top channel.
 */
package cn.pelnevo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import cn.pelnevo.activity.addsub.SubBookStoreActivity;
import cn.pelnevo.custom_control.BookStoreBookCell;
import cn.pelnevo.domainbean_model.book.Book;
import cn.pelnevo.global_data_cache.GlobalDataCacheForMemorySingleton;

import java.util.ArrayList;
import java.util.List;

/**
 * 书架界面: 本地书架上的书籍, 点击已安装的书籍打开阅读, 点击已下载的书籍解压; 书城按钮打开书城.
 */
public class BookShelfActivity extends Activity {

    /**
     * 书城的顶层频道.
     */
    private static final String TOP_CHANNEL_IDENTIFIER = "jingxuan";

    /**
     * This field is replaced, not filled, on each resume; the adapter reads it on every call, so
     * it always sees the current list.
     */
    private List<Book> books = new ArrayList<Book>();
    private BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.book_shelf_activity);

        findViewById(R.id.bookShelfStoreButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BookShelfActivity.this, SubBookStoreActivity.class);
                intent.putExtra("categoryname", getString(R.string.book_shelf_store));
                intent.putExtra("identifier", TOP_CHANNEL_IDENTIFIER);
                startActivity(intent);
            }
        });

        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return books.size();
            }

            @Override
            public Object getItem(int position) {
                return books.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled views are reused when they are book cells; new cells are built in shelf
                // mode, which hides the state of installed books.
                BookStoreBookCell cell = convertView instanceof BookStoreBookCell
                        ? (BookStoreBookCell) convertView : new BookStoreBookCell(BookShelfActivity.this, false);
                cell.bind(books.get(position));
                return cell;
            }
        };
        GridView gridView = (GridView) findViewById(R.id.bookShelfGridView);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the same list the adapter showed, since both read this
                // field.
                bookClicked(books.get(position));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 书城里新下载的书籍回到书架时显示出来
        books = GlobalDataCacheForMemorySingleton.INSTANCE.getLocalBookList().getCloneBookList();
        adapter.notifyDataSetChanged();
    }

    private void bookClicked(Book book) {
        switch (book.getState()) {
            case kBookStateEnum_NotInstalled: // 已下载, 点击解压
                book.unzipBook();
                break;
            case kBookStateEnum_Installed: { // 已安装, 打开阅读
                // The reader gets the book's save directory under CONTENT_ROOT_PATH, plus its
                // content id.
                Intent intent = new Intent(this, DBPlayerActivity.class);
                intent.putExtra(DBPlayerActivity.CONTENT_ROOT_PATH, book.bookSaveDirPath());
                intent.putExtra("content_id", book.getInfo().getContent_id());
                startActivity(intent);
            }
            break;
            // A tap on a book in any other state, such as one still downloading, does nothing.
            default:
                break;
        }
    }
}
