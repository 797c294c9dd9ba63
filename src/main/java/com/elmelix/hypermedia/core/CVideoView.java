package com.elmelix.hypermedia.core;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.VideoView;

/**
 * A VideoView that tells the size of the video it plays, and reports every change of its own
 * size: VideoView sizes itself to the video's aspect once the video is known, so that is when
 * VideoManager places the player again.
 */
public class CVideoView extends VideoView {

  public interface OnSizeChangedListener {
    void onSizeChanged();
  }

  private OnSizeChangedListener mOnSizeChangedListener;
  private int mVideoWidth = 0;
  private int mVideoHeight = 0;

  public CVideoView(Context context) {
    super(context);
  }

  public void setOnSizeChangedListener(OnSizeChangedListener listener) {
    mOnSizeChangedListener = listener;
  }

  @Override
  public void setVideoPath(String path) {
    // a new video: its size is known again once it is prepared
    mVideoWidth = 0;
    mVideoHeight = 0;
    super.setVideoPath(path);
  }

  @Override
  public void setOnPreparedListener(final MediaPlayer.OnPreparedListener listener) {
    // Wraps the caller's listener so the video size is recorded before it runs; a null listener
    // still gets the size recorded.
    super.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
      @Override
      public void onPrepared(MediaPlayer mp) {
        mVideoWidth = mp.getVideoWidth();
        mVideoHeight = mp.getVideoHeight();
        if (listener != null)
          listener.onPrepared(mp);
      }
    });
  }

  // told after the parent's layout pass that changed the size: the listener may change the parent
  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // Posted rather than called here, because onSizeChanged runs inside the layout pass.
    post(new Runnable() {
      @Override
      public void run() {
        // Read when the post runs, so a listener cleared in the meantime is not called.
        if (mOnSizeChangedListener != null)
          mOnSizeChangedListener.onSizeChanged();
      }
    });
  }

  /**
   * 0 until the current video is prepared.
   */
  public int getVideoWidth() {
    return mVideoWidth;
  }

  public int getVideoHeight() {
    return mVideoHeight;
  }
}
