package com.elmelix.hypermedia.core;

/**
 * Look and text of a text-edit object, filled by CoreLib.checkTextEditObjectInfo.
 */
public class TextEditObjectInfo {
  public float pointSize;
  public boolean bold;
  public boolean italic;
  /**
   * Starts as "", so it is never null before the core fills it.
   */
  public String textEditString = "";
}
