/*
 * A grid cell view that shows one book category as a thumbnail image and its name. The constructor
 * inflates the cell layout into the view itself and keeps the two child views. bind then fills
 * them from a category and keeps that category so getBookCategory can return it later.
 */
package cn.pelnevo.activity.addsub;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pelnevo.activity.R;
import cn.pelnevo.domainbean_model.book_categories.BookCategory;
import cn.pelnevo.toolutils.ImageLoaderUtil;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * 图书分类(文件夹)cell.
 */
public class FolderCell extends LinearLayout {
    private TextView categorynameTextView;
    private ImageView categorynameImageView;
    /**
     * Set only by bind; it stays null until bind is first called, so getBookCategory returns null
     * before then.
     */
    private BookCategory bookCategory;

    public BookCategory getBookCategory() {
        return bookCategory;
    }

    private Context mContext;
    /**imageloader*/
    DisplayImageOptions optionsOfDisplayImageOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .showImageOnFail(R.drawable.bg_folder_subcata)
            .build();


    public FolderCell(Context context) {
        super(context);
        mContext = context;
        // With this as the root, the layout's children are attached to this LinearLayout and the
        // cell itself is returned, so the two lookups below search the newly added children.
        View rootView = View.inflate(context, R.layout.cell_of_folder_gridview_layout, this);
        categorynameTextView = (TextView) rootView.findViewById(R.id.categoryname_textView);
        categorynameImageView = (ImageView) rootView.findViewById(R.id.catagoryname_imageview);
    }

    public void bind(BookCategory bookCategory) {
        this.bookCategory = bookCategory;
        // The category's thumbnail URL, a fallback drawable and the target image view are all
        // handed to ImageLoaderUtil; the name text is set separately below.
        ImageLoaderUtil.load(mContext,this.bookCategory.getThumbnailUrl(),R.drawable.book_bg,categorynameImageView);

        categorynameTextView.setText(bookCategory.getName());
    }



}
