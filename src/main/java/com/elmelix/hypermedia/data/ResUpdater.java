package com.elmelix.hypermedia.data;

import android.os.DownLoad_Util;
import android.os.SuccessCallback;

import com.elmelix.hypermedia.core.CoreLib;

import java.io.File;
import java.util.ArrayDeque;

/**
 * Fetches the resources a streamed book needs from its resource url. The core names the files of
 * the current pages (it waits for them: CoreLib.setStopLoading(false) lets it go on) and of the
 * next pages (fetched afterwards, nobody waits). Only files missing from the content folder are
 * downloaded, one at a time; a pause holds the queue, destroy drops it.
 */
public class ResUpdater {
  private final String mContentDir;
  private final String mUrl;
  private boolean mIsInit = false;
  private boolean mPaused = false;
  private boolean mDestroyed = false;
  private boolean mBusy = false;

  // paths still to fetch; RELEASE_CORE marks the end of the files the core waits for
  private final ArrayDeque<Object> mQueue = new ArrayDeque<Object>();
  /**
   * A unique marker, compared by identity in next(), so no path string can ever equal it.
   */
  private static final Object RELEASE_CORE = new Object();

  public ResUpdater(String contentDir, String url) {
    mContentDir = contentDir;
    mUrl = url;
  }

  /** Makes the updater ready; without a resource url there is nothing to fetch from. */
  public void resListInit() {
    mIsInit = mUrl != null && mUrl.length() > 0;
    mDestroyed = false;
    mQueue.clear();
  }

  public boolean getIsInit() {
    return mIsInit;
  }

  /**
   * The waited-for files come first, then the marker, then the next pages. A path already queued
   * is not added again, so a file in both lists stays before the marker.
   */
  public void curResUpdate(String[] resourceList, String[] nextResourceList) {
    addMissing(resourceList);
    mQueue.add(RELEASE_CORE);
    addMissing(nextResourceList);
    next();
  }

  public void onPause() {
    mPaused = true;
  }

  public void onResume() {
    mPaused = false;
    next();
  }

  public void onDestroy() {
    mDestroyed = true;
    mIsInit = false;
    mQueue.clear();
  }

  private void addMissing(String[] list) {
    if (list == null)
      return;
    for (String path : list) {
      // Paths are relative to the content folder. Files already on disk and blank entries are
      // skipped.
      if (path != null && path.length() > 0 && !new File(mContentDir, path).exists() && !mQueue.contains(path)) {
        mQueue.add(path);
      }
    }
  }

  private void next() {
    // The loop only runs on past markers. A download sets mBusy, which ends the loop, and its
    // callback picks the queue up again. A pause or destroy leaves the rest queued.
    while (!mBusy && !mPaused && !mDestroyed && !mQueue.isEmpty()) {
      Object item = mQueue.poll();
      if (item == RELEASE_CORE) {
        // Reached only once the last waited-for download has called back, because mBusy holds the
        // loop until then.
        CoreLib.setStopLoading(false);
        continue;
      }
      String path = (String) item;
      mBusy = true;
      DownLoad_Util.download(resourceUrl(path), new File(mContentDir, path), null, new SuccessCallback<Boolean>() {
        @Override
        public void success(Boolean ok) {
          mBusy = false;
          // The next file is fetched whatever ok says.
          next();
        }
      });
    }
  }

  private String resourceUrl(String path) {
    String base = mUrl.endsWith("/") ? mUrl : mUrl + "/";
    // Only spaces are escaped: "a b.png" becomes "a%20b.png".
    return base + path.replace(" ", "%20");
  }
}
