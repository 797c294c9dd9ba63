package com.elmelix.hypermedia.core;

import android.media.MediaPlayer;

/**
 * A MediaPlayer that carries the id of the sound it plays, so listeners can find its entry.
 */
public class MAudioMediaPlayer extends MediaPlayer {
  /**
   * 0 until setId; listeners receive the player and read its id here.
   */
  private int mId;

  public int getId() {
    return mId;
  }

  public void setId(int id) {
    mId = id;
  }
}
