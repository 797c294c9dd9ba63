/*
 * Rebuilds a grid of child views from a BaseAdapter whenever that adapter reports a change,
 * choosing the column count from screen orientation and spreading the leftover screen width as
 * equal side margins. The observer built in init is attached by setAdapter, and it calls
 * updateData. updateData clears the children and runs calculateParameters before adding each item
 * view, because the addView override reads the margin that calculateParameters sets. onLayout can
 * then stretch the grid to a full screen height when there are more items than one page holds.
 */
package cn.pelnevo.custom_control;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.pelnevo.activity.R;
import cn.pelnevo.toolutils.DeviceInfoUtils;
import cn.pelnevo.toolutils.ToolsFunctionForThisProgect;

/**
 * 自动算每一行数量，并进行自动填充的grid layout，使用时，调用{@link #setAdapter(android.widget.BaseAdapter)}方法传入adapter，数据变化时，
 * adapter 通知数据变化后会自动进行更新。
 * 子view之间的间隔是自动计算的
 *
 */
public class AutoColumnGridLayout extends MyGridLayout {
    protected BaseAdapter adapter;
    /**
     * Horizontal gap for each side of every child, so two neighbours are 2 * margin apart; for
     * example, a 1080 px screen with 3 cells of 300 px gives (1080 - 900) / 6 = 30.
     */
    protected int margin;
    private DataSetObserver dataSetObserver;
    protected View.OnClickListener onItemClickListener;

    /**
     * 代表每一行放多少个view
     */
    private int getMaxRowCellNumber() {
        // Landscape always uses 5 columns; otherwise the count is parsed from a string resource,
        // which throws NumberFormatException if the text is not an integer.
        return ToolsFunctionForThisProgect.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 5 :
                Integer.parseInt(getResources().getString(R.string.eachColumnBookNumber));
    }

    private android.content.Context ctx;//上下文对象
    public AutoColumnGridLayout(Context context) {
        super(context);
        init();
        // ctx is set after init, which does not read it; onLayout needs it for the phone check.
        this.ctx = context;
    }

    public AutoColumnGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        this.ctx = context;
    }

    public AutoColumnGridLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
        this.ctx = context;
    }


    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        // The params are read back from the child rather than from the argument, because
        // super.addView may swap in converted params for this layout.
        LayoutParams layoutParams = ((LayoutParams) child.getLayoutParams());
        layoutParams.width = LayoutParams.WRAP_CONTENT;
        layoutParams.height = LayoutParams.WRAP_CONTENT;
        layoutParams.leftMargin = margin;
        layoutParams.rightMargin = margin;
    }

    /**
     * Recomputes the margin and applies it to existing children without rebuilding them, for
     * example after the width or orientation changes; it does not request a layout itself.
     */
    public void resetMargin(){
        calculateParameters();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            final LayoutParams layoutParams = ((LayoutParams) child.getLayoutParams());
            layoutParams.width = LayoutParams.WRAP_CONTENT;
            layoutParams.height = LayoutParams.WRAP_CONTENT;
            layoutParams.leftMargin = margin;
            layoutParams.rightMargin = margin;
        }
    }

    /**
     * adapter must not be null, because registering the observer on it would throw.
     */
    public void setAdapter(final BaseAdapter adapter) {
        // The observer leaves a replaced adapter, so only the current one triggers updateData.
        if (this.adapter != null) this.adapter.unregisterDataSetObserver(dataSetObserver);
        this.adapter = adapter;
        this.adapter.registerDataSetObserver(dataSetObserver);
        updateData();

    }

    public void setOnItemClickListener(final View.OnClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }



    public void calculateParameters() {
        final int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int bookCellWidth = (int) getResources().getDimension(R.dimen.book_folder_width);
        Integer.parseInt(getResources().getString(R.string.eachColumnBookNumber));
        // Leftover width is split into two gaps per column; the cell width comes from a dimension
        // resource.
        margin = (screenWidth - getMaxRowCellNumber() * bookCellWidth) / (getMaxRowCellNumber() * 2);
        setColumnCount(getMaxRowCellNumber());

    }

    /**
     * 数据发生变化时，会自动调用此方法进行页面的更新
     */
    public void updateData() {
        if (adapter != null) {
            removeAllViews();
            calculateParameters();
            // A null convertView means every item gets a freshly created view on each rebuild.
            for (int i = 0; i < adapter.getCount(); i++) {
                View view = adapter.getView(i, null, this);
                if (onItemClickListener != null) {
                    view.setOnClickListener(onItemClickListener);
                }
                addView(view);
            }
        }
    }

    private void init() {
        // Animates the children that are removed and added during each rebuild.
        setLayoutTransition(new LayoutTransition());
        dataSetObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                // Both a data change and an invalidation cause a full rebuild.
                AutoColumnGridLayout.this.updateData();
            }

            @Override
            public void onInvalidated() {
                AutoColumnGridLayout.this.updateData();
            }
        };
    }
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // The page size depends on the device type and, on tablets, on orientation.
        int booksPerPage = 0;
        if (DeviceInfoUtils.isPhone(ctx)) {
            booksPerPage = 9;//手机每页显示的图书数量
        } else {
            if (ToolsFunctionForThisProgect.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                booksPerPage = 15;//平板每页横屏显示的图书数量
            } else {
                booksPerPage = 12;//平板每页竖屏显示的图书数量
            }
        }

        {
            final int screenHeight = getResources().getDisplayMetrics().heightPixels;
            // The height is only raised to a full screen when more books exist than fit on one
            // page, and the parent is only asked for a new layout then.
            if (this.getHeight() < screenHeight) {
                //图书超过一页时，高度至少撑满一屏
                if (adapter != null && adapter.getCount() > booksPerPage) {
                          // Once the height equals the screen height, the outer check fails on
                          // later layouts, so the parent is not asked to relayout again.
                          getLayoutParams().height = screenHeight;
                    ((ViewGroup) this.getParent()).updateViewLayout(this, getLayoutParams());
                }
            }
        }
    }
}
