package com.elmelix.hypermedia.core;

/**
 * One app-object change from the core. type 1 creates the object, any other type removes it;
 * appObjectType 0 is an image (stringData: path inside the content folder), otherwise a web view
 * (mode 0: stringData is a url, otherwise html).
 */
public class AppObjectOperation {
  public int type;
  public long id;
  public int appObjectType;
  public int mode;
  /**
   * Empty by default, so it is never null unless explicitly set to null.
   */
  public String stringData = "";
  public int x;
  public int y;
  public int width;
  public int height;
}
