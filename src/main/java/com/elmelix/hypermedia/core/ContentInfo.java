package com.elmelix.hypermedia.core;

/**
 * Size and orientation of the loaded document, filled by CoreLib.getContentInfo.
 * Orientation: 0 landscape, 1 portrait, 2 follows the content's width and height.
 */
public class ContentInfo {
  /**
   * No setters; CoreLib.getContentInfo fills these fields.
   */
  private int width;
  private int height;
  private int orientation;

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  public int getOrientation() {
    return orientation;
  }
}
