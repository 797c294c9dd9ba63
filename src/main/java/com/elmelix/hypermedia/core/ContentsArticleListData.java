package com.elmelix.hypermedia.core;

/**
 * One scene of the current article, filled by CoreLib.getContentsArticleListData.
 */
public class ContentsArticleListData {
  public int articleIndex;
  public int sceneIndex;
  public int pageIndex;
  /**
   * Strings start empty, not null, until the core fills them.
   */
  public String title = "";
  public String thumbFileName = "";
}
