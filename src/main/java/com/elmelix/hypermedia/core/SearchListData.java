package com.elmelix.hypermedia.core;

/**
 * One search hit, filled by CoreLib.getSearchsListData; pageNum and index go to CoreLib.gotoSearch.
 */
public class SearchListData {
  /**
   * Zero-based like MemoListData.pageIndex: the side list shows pageNum + 1.
   */
  public int pageNum;
  public int index;
  public String text = "";
}
