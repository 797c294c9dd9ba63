package com.elmelix.hypermedia.interfaces;

public interface OnMessageListener {
  /**
   * Receives one message from the reader as a plain string.
   */
  void onMessage(String message);
}
