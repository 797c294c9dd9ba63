package com.elmelix.hypermedia.core;

import android.app.Activity;
import android.media.MediaPlayer;
import android.util.Log;

/**
 * The one video view VideoManager plays in. It keeps whether it was paused, so a video that
 * becomes ready while paused does not show its controller, and reports a video that cannot be
 * played to the core through MTopLayout.
 */
public class MVideoView extends CVideoView {

  private MTopLayout mTopLayout;
  private boolean mIsPaused = false;

  public MVideoView(Activity activity, MTopLayout topLayout) {
    super(activity);
    mTopLayout = topLayout;
    setOnErrorListener(new MediaPlayer.OnErrorListener() {
      @Override
      public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.i("DBPlayer", "video error : " + what + " / " + extra);
        mTopLayout.notifyVideoError();
        // handled here: no "can't play this video" dialog
        return true;
      }
    });
  }

  @Override
  public void start() {
    super.start();
    // Cleared after super.start(), so the flag is left unchanged if start throws.
    mIsPaused = false;
  }

  @Override
  public void pause() {
    super.pause();
    mIsPaused = true;
  }

  @Override
  public void stopPlayback() {
    super.stopPlayback();
    // A stopped video counts as not paused.
    mIsPaused = false;
  }

  public boolean isPaused() {
    return mIsPaused;
  }

  public void onDestroy() {
    // Stops playback first, then drops every listener so none fires on this view after teardown.
    stopPlayback();
    // Passing null still goes through CVideoView's wrapper, which keeps recording the video size
    // but calls nothing else.
    setOnPreparedListener(null);
    setOnCompletionListener(null);
    setOnErrorListener(null);
    setOnTouchListener(null);
    setOnSizeChangedListener(null);
  }
}
