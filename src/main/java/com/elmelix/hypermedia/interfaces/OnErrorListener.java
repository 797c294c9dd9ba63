package com.elmelix.hypermedia.interfaces;

public interface OnErrorListener {
  /**
   * The error arrives only as a bare int code, nothing more.
   */
  void onError(int error);
}
