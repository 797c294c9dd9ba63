/*
 * Shows one book's cover, name and state line, and keeps the state line and progress bar current
 * by listening to the book's state changes. The cell listens only while it is attached to a
 * window. bind, onAttachedToWindow and onDetachedFromWindow add and remove it, so a recycled or
 * removed cell stops receiving updates from books it no longer shows.
 */
package cn.pelnevo.custom_control;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.pelnevo.activity.R;
import cn.pelnevo.domainbean_model.book.Book;
import cn.pelnevo.toolutils.ImageLoaderUtil;

/**
 * 一本书的cell: 封面, 书名, 状态(价格/免费/下载进度/已下载).
 * 显示期间跟随图书的状态和下载进度.
 */
public class BookStoreBookCell extends LinearLayout implements Book.OnStateChangeListener {
    private final boolean isBookStore;
    private final ImageView coverImageView;
    private final TextView nameTextView;
    private final TextView stateTextView;
    private final ProgressBar progressBar;
    /**
     * Null until the first bind; the lifecycle callbacks check for that.
     */
    private Book book;

    /**
     * @param isBookStore true 书城中(显示价格和所有状态), false 书架上(已安装的书不显示状态)
     */
    public BookStoreBookCell(Context context, boolean isBookStore) {
        super(context);
        this.isBookStore = isBookStore;
        View rootView = View.inflate(context, R.layout.cell_of_book_store_layout, this);
        coverImageView = (ImageView) rootView.findViewById(R.id.book_cover_imageView);
        nameTextView = (TextView) rootView.findViewById(R.id.book_name_textView);
        stateTextView = (TextView) rootView.findViewById(R.id.book_state_textView);
        progressBar = (ProgressBar) rootView.findViewById(R.id.book_download_progressBar);
    }

    public Book getBook() {
        return book;
    }

    public void bind(Book book) {
        // The old book holds this cell as a listener only while the cell is attached, so removal
        // is needed only then.
        if (this.book != null && isAttachedToWindow()) {
            this.book.removeOnStateChangeListener(this);
        }
        this.book = book;
        // While detached, registration waits for onAttachedToWindow.
        if (isAttachedToWindow()) {
            book.addOnStateChangeListener(this);
        }
        ImageLoaderUtil.load(getContext(), book.getInfo().getCover(), R.drawable.book_bg, coverImageView);
        nameTextView.setText(book.getInfo().getName());
        showState();
    }

    @Override
    public void onStateChanged(Book book) {
        showState();
    }

    private void showState() {
        // Read before the switch and applied to the bar in every state, even when the bar is
        // hidden.
        int progress = book.getDownloadProgress();
        String text;
        boolean showProgress = false;
        switch (book.getState()) {
            case kBookStateEnum_Unpaid:
                text = getResources().getString(R.string.book_state_unpaid, book.getInfo().getPrice());
                break;
            case kBookStateEnum_Free:
                text = getResources().getString(R.string.book_state_free);
                break;
            case kBookStateEnum_WaitForDownload:
                text = getResources().getString(R.string.book_state_wait);
                showProgress = true;
                break;
            case kBookStateEnum_Downloading:
                // The downloading and pause texts take the current percent as a format argument,
                // and the unpaid text takes the price.
                text = getResources().getString(R.string.book_state_downloading, progress);
                showProgress = true;
                break;
            case kBookStateEnum_Pause:
                text = getResources().getString(R.string.book_state_pause, progress);
                showProgress = true;
                break;
            case kBookStateEnum_NotInstalled:
                text = getResources().getString(R.string.book_state_not_installed);
                break;
            default:
                // Installed books, and any state not listed above, land here: the store shows the
                // installed text and the shelf shows nothing.
                text = isBookStore ? getResources().getString(R.string.book_state_installed) : "";
                break;
        }
        stateTextView.setText(text);
        progressBar.setVisibility(showProgress ? View.VISIBLE : View.GONE);
        progressBar.setProgress(progress);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (book != null) {
            book.addOnStateChangeListener(this);
            // The state is redrawn on attach because changes made while detached were not
            // delivered.
            showState();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removed on detach so the book stops reporting to a cell that is off screen.
        if (book != null) {
            book.removeOnStateChangeListener(this);
        }
        super.onDetachedFromWindow();
    }
}
