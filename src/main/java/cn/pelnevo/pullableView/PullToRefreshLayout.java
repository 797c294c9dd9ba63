/*
 * Turns vertical drags into two offsets and lays the three children out shifted by them.
 * dispatchTouchEvent consumes moves that pull: pullDownY grows from 0 when the content can pull
 * down, pullUpY falls below 0 when it can pull up, each at half the finger distance, and
 * changeState updates the state and hint texts as the header or footer height is crossed. On
 * release an armed state becomes REFRESHING or LOADING and calls the listener; refreshFinish or
 * loadmoreFinish later sets DONE and, 500 ms after that, resets both offsets to 0.
 */
package cn.pelnevo.pullableView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.pelnevo.activity.R;

/**
 * 下拉刷新, 上拉加载的布局. 三个子view依次为: 头部(下拉时显示), 内容(实现 {@link Pullable}),
 * 尾部(上拉时显示). 下拉超过头部高度后松开调用 onRefresh, 上拉超过尾部高度后松开调用
 * onLoadMore; 之后布局停在刷新/加载位置, 直到 refreshFinish / loadmoreFinish.
 */
public class PullToRefreshLayout extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh(PullToRefreshLayout pullToRefreshLayout);

        void onLoadMore(PullToRefreshLayout pullToRefreshLayout);
    }

    /** refreshFinish / loadmoreFinish 的结果 */
    public static final int SUCCEED = 0;
    public static final int FAIL = 1;
    /** 没有更多数据(仅 loadmoreFinish) */
    public static final int NO_MORE = 2;

    private static final int INIT = 0;
    private static final int RELEASE_TO_REFRESH = 1;
    private static final int REFRESHING = 2;
    private static final int RELEASE_TO_LOAD = 3;
    private static final int LOADING = 4;
    /**
     * DONE is set by finish while the result text shows; a drag during that delay replaces it
     * through changeState.
     */
    private static final int DONE = 5;

    /** 手指移动距离与布局移动距离之比 */
    private static final float PULL_RATIO = 2f;
    /** 显示结果后收起的延时 */
    private static final long HIDE_DELAY_MILLIS = 500;

    private int state = INIT;
    private OnRefreshListener onRefreshListener;
    /**
     * Y of the previous event, so each move adds only its own delta.
     */
    private float lastY;
    /**
     * pullDownY is never negative and pullUpY never positive; onLayout shifts all three children
     * by their sum.
     */
    private float pullDownY;
    private float pullUpY;
    /**
     * Set by the first move that pulls, so the matching release reaches the content as a cancel.
     */
    private boolean pulled;

    private View headView;
    private View pullableView;
    private View loadmoreView;
    private TextView refreshStateTextView;
    private TextView loadStateTextView;

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        onRefreshListener = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The layout needs these three children in this order: header, content implementing
        // Pullable, footer.
        headView = getChildAt(0);
        pullableView = getChildAt(1);
        loadmoreView = getChildAt(2);
        refreshStateTextView = (TextView) headView.findViewById(R.id.refresh_state_textView);
        loadStateTextView = (TextView) loadmoreView.findViewById(R.id.loadstate_textView);
    }

    private float refreshDist() {
        // Thresholds are the measured header and footer heights, so pulling exactly one header
        // height arms refresh.
        return headView.getMeasuredHeight();
    }

    private float loadmoreDist() {
        return loadmoreView.getMeasuredHeight();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getY();
                pulled = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Example: a finger moving 60 px down gives dy = 30, so the content moves half as
                // far as the finger.
                float dy = (ev.getY() - lastY) / PULL_RATIO;
                lastY = ev.getY();
                Pullable pullable = (Pullable) pullableView;
                // A pull down starts only on a downward move when not pulled up, not loading and
                // canPullDown returns true; once pullDownY is positive, every move, up or down,
                // adjusts it.
                if (pullDownY > 0 || (dy > 0 && pullUpY == 0 && state != LOADING && pullable.canPullDown())) {
                    // Clamped at 0, so an upward move ends the pull instead of turning into a pull
                    // up.
                    pullDownY = Math.max(0, pullDownY + dy);
                    if (state != REFRESHING) {
                        // Example: with a 120 px header, pullDownY 130 arms release-to-refresh and
                        // 110 goes back to INIT; while refreshing, the header moves but the state
                        // stays.
                        changeState(pullDownY >= refreshDist() ? RELEASE_TO_REFRESH : INIT);
                    }
                } else if (pullUpY < 0 || (dy < 0 && state != REFRESHING && pullable.canPullUp())) {
                    pullUpY = Math.min(0, pullUpY + dy);
                    if (state != LOADING) {
                        changeState(-pullUpY >= loadmoreDist() ? RELEASE_TO_LOAD : INIT);
                    }
                } else {
                    // Neither pull applies, so the move reaches the content unchanged.
                    break;
                }
                // A consumed move never reaches the content, so it does not scroll while the
                // layout is pulled.
                pulled = true;
                requestLayout();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Releasing an armed state starts its action and parks the offset at the header or
                // footer height; releasing during an action snaps back to that height; any other
                // state springs both offsets to 0.
                if (state == RELEASE_TO_REFRESH) {
                    changeState(REFRESHING);
                    pullDownY = refreshDist();
                    if (onRefreshListener != null) {
                        // Called synchronously on the UI thread; the header stays out until
                        // refreshFinish.
                        onRefreshListener.onRefresh(this);
                    }
                } else if (state == RELEASE_TO_LOAD) {
                    changeState(LOADING);
                    pullUpY = -loadmoreDist();
                    if (onRefreshListener != null) {
                        onRefreshListener.onLoadMore(this);
                    }
                } else if (state == REFRESHING) {
                    pullDownY = refreshDist();
                } else if (state == LOADING) {
                    pullUpY = -loadmoreDist();
                } else {
                    pullDownY = 0;
                    pullUpY = 0;
                }
                requestLayout();
                if (pulled) {
                    // 拉动过: 内容不再收到这次点击
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                    return true;
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /** 刷新结束(SUCCEED 或 FAIL): 显示结果, 稍后收起头部. */
    public void refreshFinish(int refreshResult) {
        // Any value other than SUCCEED shows the failure text.
        refreshStateTextView.setText(refreshResult == SUCCEED ? R.string.refresh_succeed : R.string.refresh_fail);
        finish();
    }

    /** 加载结束(SUCCEED, FAIL 或 NO_MORE): 显示结果, 稍后收起尾部. */
    public void loadmoreFinish(int loadResult) {
        // Values other than SUCCEED and NO_MORE show the failure text.
        loadStateTextView.setText(loadResult == SUCCEED ? R.string.load_succeed
                : loadResult == NO_MORE ? R.string.load_no_more : R.string.load_fail);
        finish();
    }

    private void finish() {
        // Set directly instead of through changeState, so the result text stays visible during the
        // delay.
        state = DONE;
        // Runs even if a new pull began within the delay, snapping both offsets to 0 and the state
        // to INIT.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                pullDownY = 0;
                pullUpY = 0;
                changeState(INIT);
                requestLayout();
            }
        }, HIDE_DELAY_MILLIS);
    }

    private void changeState(int newState) {
        state = newState;
        // Each case changes only its own side's text; INIT resets both.
        switch (state) {
            case INIT:
                refreshStateTextView.setText(R.string.pull_to_refresh);
                loadStateTextView.setText(R.string.pullup_to_load);
                break;
            case RELEASE_TO_REFRESH:
                refreshStateTextView.setText(R.string.release_to_refresh);
                break;
            case REFRESHING:
                refreshStateTextView.setText(R.string.refreshing);
                break;
            case RELEASE_TO_LOAD:
                loadStateTextView.setText(R.string.release_to_load);
                break;
            case LOADING:
                loadStateTextView.setText(R.string.loading);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Example: pullDownY 80 puts the content top at 80 and, with a 120 px header, the header
        // from -40 to 80; positions ignore this layout's padding and the children's margins.
        int offset = (int) (pullDownY + pullUpY);
        int width = r - l;
        int contentHeight = pullableView.getMeasuredHeight();
        headView.layout(0, offset - headView.getMeasuredHeight(), width, offset);
        pullableView.layout(0, offset, width, offset + contentHeight);
        loadmoreView.layout(0, offset + contentHeight, width, offset + contentHeight + loadmoreView.getMeasuredHeight());
    }
}
