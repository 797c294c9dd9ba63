/*
 * Robolectric tests for PullToRefreshLayout inflated from a real layout at mdpi, where one dp is
 * one px. Each test drags the layout with synthetic touches, lays it out again at a fixed 320 by
 * 480, and checks three things: the listener counters, the content view's top and the state texts.
 * They then finish the refresh or load, idle the main looper for a second so the delayed
 * spring-back runs, and check that the content is back at top 0.
 */
package cn.pelnevo.pullableView;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import cn.pelnevo.activity.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Pull down past the head's height refreshes, pull up past the foot's height loads more; less springs back. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mdpi")
public class PullToRefreshLayoutTest {

    /**
     * Inflated with no parent and only then set as content, so its own root attributes decide its
     * size in relayout.
     */
    private PullToRefreshLayout layout;
    private View content;
    /**
     * Counted by the listener below; each test also checks that the opposite counter stays at 0.
     */
    private int refreshes;
    private int loads;

    @Before
    public void setUp() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        layout = (PullToRefreshLayout) LayoutInflater.from(activity).inflate(R.layout.book_store_channel_fragment, null);
        activity.setContentView(layout);
        content = layout.findViewById(R.id.content_view);
        // Only the calls are counted, so the assertions show exactly how many times each callback
        // fired.
        layout.setOnRefreshListener(new MyListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                refreshes++;
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                loads++;
            }
        });
        // Without a first measure and layout, content.getTop() and the head and foot heights would
        // all still be 0.
        relayout();
    }

    private void relayout() {
        // EXACTLY specs force the size, whatever the layout's own parameters ask for.
        layout.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 320, 480);
    }

    /** Drags the finger by dy px (the layout moves by half of it) and lifts it. */
    private void drag(float dy) {
        // Down, move and up all share one timestamp, so no velocity or time threshold can change
        // the outcome, only distance.
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 200, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, 200 + dy, 0));
        // The move changes the pull offset; laying out before the up lets the layout place its
        // children at the dragged position first.
        relayout();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 200 + dy, 0));
        relayout();
    }

    private String text(int id) {
        return ((TextView) layout.findViewById(id)).getText().toString();
    }

    @Test
    public void pullDownRefreshesOnlyPastTheHeadsHeight() {
        // the head is 48 px high: a 90 px drag moves the content 45 px
        drag(90);
        // 45 px is short of the 48 px head, so no refresh fires and the content springs straight
        // back to 0.
        assertEquals(0, refreshes);
        assertEquals(0, content.getTop());

        // 100 px of finger moves the content 50 px, past 48: one refresh, and the content is held
        // at exactly the head's height.
        drag(100);
        assertEquals(1, refreshes);
        assertEquals(48, content.getTop());
        assertEquals("正在刷新...", text(R.id.refresh_state_textView));

        // Finishing swaps the state text at once, while the return to 0 is delayed.
        layout.refreshFinish(PullToRefreshLayout.SUCCEED);
        assertEquals("刷新成功", text(R.id.refresh_state_textView));
        // Robolectric's main looper is paused, so the delayed hide only runs when its time is
        // idled past.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        relayout();
        assertEquals(0, content.getTop());
        assertEquals("下拉刷新", text(R.id.refresh_state_textView));
        assertEquals(0, loads);
    }

    @Test
    public void pullUpLoadsMoreOnlyPastTheFootsHeightAndReportsNoMore() {
        // The same rules mirrored upward: -45 px stays short of the foot, -50 px passes it and
        // holds the content at -48.
        drag(-90);
        assertEquals(0, loads);
        assertEquals(0, content.getTop());

        drag(-100);
        assertEquals(1, loads);
        assertEquals(-48, content.getTop());
        assertEquals("正在加载...", text(R.id.loadstate_textView));

        // NO_MORE gives its own text, different from the refresh's success text.
        layout.loadmoreFinish(PullToRefreshLayout.NO_MORE);
        assertEquals("没有更多了", text(R.id.loadstate_textView));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        relayout();
        assertEquals(0, content.getTop());
        assertEquals(0, refreshes);
    }
}
