package com.elmelix.hypermedia.core;

/**
 * One sound AudioManager keeps: its path, player, id, looping and the playing state saved on pause.
 */
public class AudioObject {
  public String path;
  public MAudioMediaPlayer player;
  public int id;
  public boolean repeat;
  /**
   * Only meaningful after a pause: whether the player was playing then.
   */
  public boolean isPlaying;
}
