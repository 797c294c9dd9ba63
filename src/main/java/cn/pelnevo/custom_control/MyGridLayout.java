/*
 * A GridLayout subclass that adds no behavior: each of its three constructors passes its arguments
 * straight to the matching GridLayout constructor, so it can be built in code or inflated from XML
 * with or without a default style.
 */
package cn.pelnevo.custom_control;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridLayout;

/**
 * 网格布局: 子view按列数自动换行排列(列数由 setColumnCount 设置, 子view的 LayoutParams 带外边距).
 */
public class MyGridLayout extends GridLayout {

    public MyGridLayout(Context context) {
        super(context);
    }

    public MyGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyGridLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
