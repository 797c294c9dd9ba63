package com.elmelix.hypermedia.core;

/**
 * Where the core currently places an app object (content coordinates) and whether it shows it.
 */
public class AppObjectInfo implements Cloneable {
  public int x;
  public int y;
  public int width;
  public int height;
  public boolean visible;

  /**
   * Compares every field; neither argument may be null.
   */
  public static boolean equals(AppObjectInfo a, AppObjectInfo b) {
    return a.x == b.x && a.y == b.y && a.width == b.width && a.height == b.height
        && a.visible == b.visible;
  }

  @Override
  public AppObjectInfo clone() {
    try {
      // A shallow copy is a full copy: every field is a primitive.
      return (AppObjectInfo) super.clone();
    } catch (CloneNotSupportedException e) {
      // Cannot happen, since the class implements Cloneable.
      throw new AssertionError(e);
    }
  }
}
