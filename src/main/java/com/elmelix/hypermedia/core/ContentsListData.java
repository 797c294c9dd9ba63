package com.elmelix.hypermedia.core;

/**
 * One article of the table of contents, filled by CoreLib.getContentsListData.
 */
public class ContentsListData {
  public int articleIndex;
  public int pageIndex;
  /**
   * Strings start empty, not null, until the core fills them.
   */
  public String title = "";
  public String thumbFileName = "";
}
