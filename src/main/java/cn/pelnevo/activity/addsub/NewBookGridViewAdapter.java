/*
 * Adapter for a grid that mixes books and book categories in one list. For each position getView
 * checks the item's runtime type. Book items become BookStoreBookCell views, and every other item
 * is cast to BookCategory and shown in a FolderCell. Each call builds a new cell on the
 * application context and does not reuse convertView.
 */
package cn.pelnevo.activity.addsub;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.pelnevo.activity.MyApplication;
import cn.pelnevo.custom_control.BookStoreBookCell;
import cn.pelnevo.domainbean_model.book.Book;
import cn.pelnevo.domainbean_model.book_categories.BookCategory;

import java.util.ArrayList;
import java.util.List;

/**
 * 图书与分类混合列表的适配器.
 */
public class NewBookGridViewAdapter extends BaseAdapter {

    private List<Object> dataSource = new ArrayList<>();

    /**
     * Replaces the whole list with the given object, which is cast to a List whose elements must
     * be Book or BookCategory. A null argument leaves the current list as it is; the assert fires
     * only when assertions are enabled.
     */
    public void changeDataSource(Object newDataSource) {
        if(newDataSource == null) {
            assert false : "入参 newDataSource 为空. ";
        } else {
            this.dataSource = (List<Object>)newDataSource;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return dataSource.size();
    }

    @Override
    public Object getItem(int position) {
        return dataSource.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids follow list order rather than item identity.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View resultView = null;

        Object dataObject = this.getItem(position);
        if (dataObject instanceof Book) {
            Book book = (Book)dataObject;
            BookStoreBookCell cellBookStore = new BookStoreBookCell(MyApplication.getApplication(), true);
            cellBookStore.bind(book);
            resultView = cellBookStore;
        } else {
            BookCategory bookCategory = (BookCategory)dataObject;
            FolderCell cellFolder = new FolderCell(MyApplication.getApplication());
            cellFolder.bind(bookCategory);
            resultView = cellFolder;
        }

        return resultView;
    }

}
