package com.elmelix.hypermedia.core;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Messages the core broadcasts (e.g. "__close", "__capture", "__bookmarkon"); the core adds them
 * from its own thread, MTopLayout polls them once a frame.
 */
public class BroadcastMessageQueue {
  /**
   * A concurrent queue because the core's thread adds while the UI thread polls; poll returns null
   * once the queue is empty.
   */
  private static final ConcurrentLinkedQueue<String> mMessages = new ConcurrentLinkedQueue<String>();

  public static void init() {
    mMessages.clear();
  }

  public static void add(String message) {
    mMessages.add(message);
  }

  public static int size() {
    return mMessages.size();
  }

  public static String poll() {
    return mMessages.poll();
  }
}
