package com.elmelix.hypermedia.core;

/**
 * One memo of the memo list, filled by CoreLib.getMemosListData.
 */
public class MemoListData {
  public int articleIndex;
  public int sceneIndex;
  /**
   * Zero-based: the side list shows pageIndex + 1.
   */
  public int pageIndex;
  public String selectedText = "";
  public String memo = "";
}
