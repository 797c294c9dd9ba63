package com.elmelix.hypermedia.interfaces;

public interface OnShareListener {
  /**
   * Signals a share request; nothing is passed along with it.
   */
  void onShare();
}
