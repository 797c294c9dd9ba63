/*
 * Drives a MediaPlayerControl from a control strip laid over the bottom of the video's region in
 * an anchor view. Nothing shows until both setAnchorView and setMediaPlayer have been called.
 * show() places and reveals the strip, restarts a progress ticker and arms a fade-out timer, and
 * each button and seek release calls show() again to keep it up. The ticker reschedules itself on
 * each whole second while the video plays, the strip shows and no drag is under way. Dragging the
 * seek bar stops both timers and seeks as the thumb moves; on release the core gets the position
 * in seconds.
 */
package com.elmelix.hypermedia.core;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * The controls under a playing video: play/pause, the played and total times around a seek bar,
 * and the full-screen button. It lies over the bottom of the video's region in the anchor view
 * (MTopLayout) and hides itself a few seconds after it was shown.
 */
public class VideoControllerView extends FrameLayout {

  public interface OnFullScreenListener {
    void onFullScreen();
  }

  /**
   * Milliseconds the strip stays up after the last show() before mFadeOut hides it.
   */
  private static final int sDefaultTimeout = 3000;

  private Activity mActivity;
  private ViewGroup mAnchor;
  private MediaController.MediaPlayerControl mPlayer;
  private OnFullScreenListener mFullScreenListener;
  private boolean mShowing = false;
  private boolean mDragging = false;

  private Button mPauseButton;
  private Button mFullScreenButton;
  private SeekBar mProgress;
  private TextView mCurrentTime;
  private TextView mEndTime;

  private Handler mHandler = new Handler();

  private Runnable mFadeOut = new Runnable() {
    @Override
    public void run() {
      hide();
    }
  };

  private Runnable mShowProgress = new Runnable() {
    @Override
    public void run() {
      int pos = setProgress();
      // The ticker stops while paused, hidden or dragging; the next show() posts it again.
      if (!mDragging && mShowing && mPlayer != null && mPlayer.isPlaying()) {
        // Waits until the next whole second of playback, e.g. pos 2350 gives 650 ms, so the time
        // label changes on second boundaries.
        mHandler.postDelayed(this, 1000 - (pos % 1000));
      }
    }
  };

  public VideoControllerView(Activity activity) {
    super(activity);
    mActivity = activity;
    LayoutInflater.from(activity).inflate(id("dbp_video_controller", "layout"), this, true);

    mPauseButton = (Button) findViewById(id("dbp_video_pause", "id"));
    mPauseButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        doPauseResume();
        // Re-arms the fade-out timer so the strip stays up after a tap.
        show();
      }
    });

    mFullScreenButton = (Button) findViewById(id("dbp_video_fullscreen", "id"));
    mFullScreenButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (mFullScreenListener != null)
          mFullScreenListener.onFullScreen();
        updateFullScreen();
        show();
      }
    });

    mCurrentTime = (TextView) findViewById(id("dbp_video_time_current", "id"));
    mEndTime = (TextView) findViewById(id("dbp_video_time_end", "id"));
    mProgress = (SeekBar) findViewById(id("dbp_video_progress", "id"));
    // The seek bar counts in thousandths of the duration, not in milliseconds.
    mProgress.setMax(1000);
    mProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onStartTrackingTouch(SeekBar bar) {
        mDragging = true;
        // stays up while the thumb is dragged
        mHandler.removeCallbacks(mFadeOut);
        // Stops the ticker so it does not move the thumb while the user holds it.
        mHandler.removeCallbacks(mShowProgress);
      }

      @Override
      public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        // Calls from setProgress() are not from the user and must not seek, or every tick would
        // seek the player.
        if (!fromUser || mPlayer == null)
          return;
        // The long product keeps duration times 1000 from overflowing an int past about 35.8
        // minutes; e.g. duration 60000 and progress 250 give 15000 ms.
        int newPosition = (int) ((long) mPlayer.getDuration() * progress / 1000L);
        mPlayer.seekTo(newPosition);
        mCurrentTime.setText(stringForTime(newPosition));
      }

      @Override
      public void onStopTrackingTouch(SeekBar bar) {
        mDragging = false;
        if (mPlayer != null)
          CoreLib.videoSeekedEvent(VideoManager.mVideoId, mPlayer.getCurrentPosition() / 1000f);
        // Restarts the ticker and fade-out timer that onStartTrackingTouch removed.
        show();
      }
    });

    setVisibility(View.GONE);
  }

  private int id(String name, String type) {
    return getResources().getIdentifier(name, type, mActivity.getPackageName());
  }

  public void setOnFullScreenListener(OnFullScreenListener listener) {
    mFullScreenListener = listener;
  }

  /** The view the controller lies in; it is added there once. */
  public void setAnchorView(ViewGroup view) {
    mAnchor = view;
    // A view that already has a parent cannot be added again, so repeated calls only change
    // mAnchor.
    if (getParent() == null)
      mAnchor.addView(this);
  }

  public void setMediaPlayer(MediaController.MediaPlayerControl player) {
    mPlayer = player;
    updatePausePlay();
    updateFullScreen();
  }

  /** A video that starts by itself shows the pause button from the start. */
  public void initPauseBtn() {
    mPauseButton.setText(id("dbp_video_pause", "string"));
  }

  /** Lays the controller over the bottom of the video's region. */
  public void positionController() {
    int height = getResources().getDimensionPixelSize(id("dbp_video_controller_height", "dimen"));
    MTopLayout.positionView(this, VideoManager.getVideoX(),
        VideoManager.getVideoY() + VideoManager.getVideoHeight() - height,
        VideoManager.getVideoWidth(), height);
  }

  public void show() {
    if (mAnchor == null || mPlayer == null)
      return;
    // Placement happens only when the strip turns visible, so a moved video region shows up after
    // the next hide and show.
    if (!mShowing) {
      positionController();
      setVisibility(View.VISIBLE);
      bringToFront();
      mShowing = true;
    }
    updatePausePlay();
    updateFullScreen();
    // Each timer is removed before it is posted, so at most one of each is pending.
    mHandler.removeCallbacks(mShowProgress);
    mHandler.post(mShowProgress);
    mHandler.removeCallbacks(mFadeOut);
    mHandler.postDelayed(mFadeOut, sDefaultTimeout);
  }

  public void hide() {
    mHandler.removeCallbacks(mShowProgress);
    mHandler.removeCallbacks(mFadeOut);
    setVisibility(View.GONE);
    mShowing = false;
  }

  public boolean isShowing() {
    return mShowing;
  }

  private void doPauseResume() {
    if (mPlayer == null)
      return;
    if (mPlayer.isPlaying()) {
      mPlayer.pause();
      // The core is told of each pause and resume for the video in VideoManager.mVideoId.
      CoreLib.notifyVideoPause(VideoManager.mVideoId);
    } else {
      mPlayer.start();
      CoreLib.notifyVideoResume(VideoManager.mVideoId);
    }
    updatePausePlay();
  }

  private void updatePausePlay() {
    if (mPlayer == null)
      return;
    mPauseButton.setText(id(mPlayer.isPlaying() ? "dbp_video_pause" : "dbp_video_play", "string"));
  }

  private void updateFullScreen() {
    mFullScreenButton.setText(id(VideoManager.isFullScreen() ? "dbp_video_exit_fullscreen" : "dbp_video_fullscreen", "string"));
  }

  /** Shows the played and total times and the seek bar; returns the played position (ms). */
  private int setProgress() {
    // Returns 0 without touching the views; while dragging, onProgressChanged keeps the time
    // label.
    if (mPlayer == null || mDragging)
      return 0;
    int position = mPlayer.getCurrentPosition();
    int duration = mPlayer.getDuration();
    // A duration of 0 or less leaves the thumb where it was instead of dividing by zero.
    if (duration > 0)
      mProgress.setProgress((int) (1000L * position / duration));
    // Buffer percentage 0 to 100 is scaled to the bar's 0 to 1000 range.
    mProgress.setSecondaryProgress(mPlayer.getBufferPercentage() * 10);
    mCurrentTime.setText(stringForTime(position));
    mEndTime.setText(stringForTime(duration));
    return position;
  }

  private String stringForTime(int timeMs) {
    int totalSeconds = timeMs / 1000;
    int seconds = totalSeconds % 60;
    int minutes = (totalSeconds / 60) % 60;
    int hours = totalSeconds / 3600;
    // Hours appear only when non-zero: 3725000 ms gives 1:02:05, 65000 ms gives 01:05.
    if (hours > 0)
      return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
    return String.format(Locale.US, "%02d:%02d", minutes, seconds);
  }
}
