/*
 * Inflates the store title bar layout into this LinearLayout and turns clicks on its back button,
 * search area and refresh button into calls on a single OnButtonClickListener. The listener field
 * is read at click time, so it can be set or replaced after construction; until one is set, every
 * click does nothing. The title text view is looked up once and kept for setTitle.
 */
package cn.pelnevo.custom_control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pelnevo.activity.R;

/**
 * 书城的标题栏: 返回按钮, 标题, 搜索入口(searchLayout), 刷新按钮.
 */
public class TitleBarForBookStore extends LinearLayout {

    public interface OnButtonClickListener {
        void OnSearchButtonClicked();

        void OnRefreshButtonClicked();

        void OnBackButtonClicked();
    }

    private final TextView titleTextView;
    private OnButtonClickListener onButtonClickListener;

    public TitleBarForBookStore(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflation has to come first, because the findViewById calls below search the views this
        // layout adds to the bar.
        View.inflate(context, R.layout.titlebar_for_book_store, this);
        titleTextView = (TextView) findViewById(R.id.titlebar_title_textView);
        findViewById(R.id.titlebar_back_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onButtonClickListener != null) {
                    onButtonClickListener.OnBackButtonClicked();
                }
            }
        });
        findViewById(R.id.searchLayout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onButtonClickListener != null) {
                    onButtonClickListener.OnSearchButtonClicked();
                }
            }
        });
        findViewById(R.id.titlebar_refresh_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onButtonClickListener != null) {
                    onButtonClickListener.OnRefreshButtonClicked();
                }
            }
        });
    }

    public void setTitle(String title) {
        titleTextView.setText(title);
    }

    /**
     * Passing null turns all three buttons back into no-ops.
     */
    public void setOnButtonClickListener(OnButtonClickListener onButtonClickListener) {
        this.onButtonClickListener = onButtonClickListener;
    }
}
