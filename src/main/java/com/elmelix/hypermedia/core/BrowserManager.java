package com.elmelix.hypermedia.core;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

/**
 * Holds the screen and layout the reader's web views live in; onDestroy tears down the web views
 * still in the layout and lets both go.
 */
public class BrowserManager {
  private static Activity mActivity;
  private static MTopLayout mLayout;

  public static void init(Activity activity, MTopLayout layout) {
    mActivity = activity;
    mLayout = layout;
  }

  public static void onDestroy() {
    if (mLayout != null) {
      // Walks backwards so removing a child does not shift the children still to visit.
      for (int i = mLayout.getChildCount() - 1; i >= 0; i--) {
        View child = mLayout.getChildAt(i);
        if (child instanceof WebView) {
          // Removed from the layout before destroy, so no destroyed web view stays attached.
          mLayout.removeView(child);
          ((WebView) child).destroy();
        }
      }
    }
    mLayout = null;
    mActivity = null;
  }
}
