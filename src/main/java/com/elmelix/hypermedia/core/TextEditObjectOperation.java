package com.elmelix.hypermedia.core;

/**
 * One text-edit change from the core: type 0 shows the edit object id, type 1 hides the current one.
 */
public class TextEditObjectOperation {
  public int type;
  /**
   * Read only when type is 0.
   */
  public long id;
}
