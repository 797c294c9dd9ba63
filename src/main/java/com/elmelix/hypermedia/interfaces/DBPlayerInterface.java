package com.elmelix.hypermedia.interfaces;

import android.graphics.Bitmap;

/**
 * What a reader screen offers to the app that embeds it: page navigation, a screen capture and
 * the listeners for the reader's events.
 */
public interface DBPlayerInterface {
  int getTotalNumberOfPages();

  int getCurrentPageIndex();

  int getTotalNumberOfScene();

  int getCurrentSceneIndex();

  /**
   * The article index comes first, then the page index. The listeners report positions as article,
   * then scene.
   */
  void skipTo(int ArticleIndex, int pageIndex);

  boolean isLastSence();

  Bitmap getScreenCaptrue();

  void setOnErrorListener(OnErrorListener listener);

  void setOnPageChangeListener(OnPageChangeListener listener);

  void setOnBookmarkChangeListener(OnBookmarkChangeListener listener);

  void setOnShareListener(OnShareListener listener);

  void setOnQuestionJsonListener(OnQuestionJsonListener listener);

  void setOnCloseListener(OnCloseListener listener);
}
