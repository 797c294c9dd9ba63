package com.elmelix.hypermedia.interfaces;

public interface OnPageChangeListener {
  /**
   * Reports the new position: the article index first, then the scene index.
   */
  void onPageChange(int currentArticle, int currentScene);
}
