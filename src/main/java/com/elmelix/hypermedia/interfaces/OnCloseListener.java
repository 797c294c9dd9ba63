package com.elmelix.hypermedia.interfaces;

public interface OnCloseListener {
  /**
   * Called when the reader asks to be closed; no data comes with it.
   */
  void onClose();
}
