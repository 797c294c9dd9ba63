package com.elmelix.hypermedia.core;

/**
 * Snapshot of the last activated video, replayed by VideoManager.resume.
 */
public class VideoObject {
  /**
   * Plain public fields with no checks; resume replays whatever values were last stored.
   */
  public VideoManager.VideoState status;
  public int id;
  public String fileName;
  public int x;
  public int y;
  public int width;
  public int height;
  public boolean isUrl;
  public boolean showControls;
  public float startTime;
  public boolean isPlaying;
}
