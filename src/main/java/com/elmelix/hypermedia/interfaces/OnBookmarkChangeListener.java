package com.elmelix.hypermedia.interfaces;

public interface OnBookmarkChangeListener {
  /**
   * Reports article, then scene, with whether that position has a bookmark.
   */
  void onBookmarkChange(int currentArticle, int currentScene, boolean hasBookmark);
}
