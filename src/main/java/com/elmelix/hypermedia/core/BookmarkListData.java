package com.elmelix.hypermedia.core;

/**
 * One bookmarked page, filled by CoreLib.getBookmarksListData.
 */
public class BookmarkListData {
  public int articleIndex;
  public int sceneIndex;
  public int pageIndex;
  /**
   * Strings start empty, not null, until the core fills them.
   */
  public String title = "";
  public String thumbFileName = "";
}
