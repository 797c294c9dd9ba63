/*
 * Tells from the scroll offset whether pulling is allowed: down only at the top, up at the bottom.
 */
package cn.pelnevo.pullableView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * 可以下拉和上拉的ScrollView: 滚动到顶部时可以下拉, 滚动到底部时可以上拉.
 */
public class PullableScrollView extends ScrollView implements Pullable {

    public PullableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean canPullDown() {
        return getScrollY() == 0;
    }

    @Override
    public boolean canPullUp() {
        // Bottom means scrollY is at least the child's height minus the view's height, e.g. 1500 -
        // 800 = 700.
        return getChildCount() == 0 || getScrollY() >= getChildAt(0).getHeight() - getMeasuredHeight();
    }
}
