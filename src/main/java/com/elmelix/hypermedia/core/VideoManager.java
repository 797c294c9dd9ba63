/*
 * Drives one shared video player through static state. init builds the video view, a loading cover
 * with a spinner, a black overlay with an image, an aspect bar and a controller, and adds them to
 * the parent layout. activate and activateRegion start playback fullscreen or inside a
 * caller-given rectangle; both go through activateVideoPlayer and positionVideoPlayer, then store
 * the request in mVideoObject so resume can replay it. setRegion is fed new rectangles to
 * reposition, hide or pause the video, and deactivate stops playback and sends the stop
 * notifications. init must run first, because the other playback methods dereference the views it
 * creates.
 */
package com.elmelix.hypermedia.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.elmelix.hypermedia.core.VideoControllerView.OnFullScreenListener;

public class VideoManager {
	/**
	 * Region plays inside a caller-given rectangle, Fullscreen plays over the content area, and
	 * NotPlaying is set by deactivate and before any activation.
	 */
	enum VideoState { Region, Fullscreen, NotPlaying }

	/**
	 * The single player reused by every activation; null until init runs.
	 */
	private static MVideoView videoView = null;

    public static VideoControllerView mControllerView = null;
    
	private static ViewGroup mParent = null;
	private static Activity mActivity = null;
	
	/**
	 * These four hold the last rectangle computed by positionVideoPlayer, already shifted by the
	 * display offset and fitted to the video's aspect ratio.
	 */
	private static int mVideoHeight = 0;
	private static int mVideoWidth = 0;
	private static int mVideoX = 0;
	private static int mVideoY = 0;

	public static int mVideoId = 0;
	private static String mFileName;
	private static boolean mIsUrl;
	private static float mStartTime = 0;
	public static boolean mShowControls;

	/**
	 * Transparent frame with a centered spinner laid over the video while it loads; it is detached
	 * from the parent once playback has advanced or the video is hidden.
	 */
	private static FrameLayout mVideoCoverFrame;
	private static ProgressBar mVideoCoverProgress;
	
	/**
	 * Black frame with an image, placed over a video lying outside the content area, and only on
	 * one device model (see setRegion).
	 */
	private static FrameLayout mLayoutOverFrame;
	private static ImageView mLayoutOverIV;
	
	private static int mRegionWidth;
	private static int mRegionHeight;
	
	/**
	 * Only activate sets Fullscreen here, while mIsFullScreen also flips with the controller's
	 * fullscreen button, so the two can differ.
	 */
	private static VideoState mVideoState = VideoState.NotPlaying;
	private static boolean mVideoHidden  = true;
	/**
	 * Arguments of the last activation, replayed by resume.
	 */
	private static VideoObject mVideoObject = new VideoObject();

	/**
	 * Lets deactivate send the stop notifications once per activation, since it runs both on
	 * playback completion and on direct calls.
	 */
	private static boolean mNotifyVideoStopped = false;
	
	//Top layer aspect bar
	private static MImageView mAspectBar;
	private static boolean mIsFullScreen;

	
	public static void init(Activity activity, ViewGroup parent) {
		mActivity = activity;
		mParent = parent;

		// Create a new VideoView
		videoView = new MVideoView(mActivity, (MTopLayout)mParent);

		videoView.setZOrderMediaOverlay(true);

		// Children are added in drawing order: the video first, then the cover, the overlay and
		// the aspect bar above it.
		mParent.addView(videoView);
		
		// Default cover
		mVideoCoverFrame = new FrameLayout(mActivity);
		mVideoCoverFrame.setVisibility(View.INVISIBLE);
		mVideoCoverFrame.setBackgroundColor(Color.TRANSPARENT);
		mVideoCoverProgress = new ProgressBar(mActivity);
		FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        mVideoCoverProgress.setLayoutParams(params);
		mVideoCoverFrame.addView(mVideoCoverProgress);
		mParent.addView(mVideoCoverFrame);
		
		//Layout over video
		mLayoutOverFrame=new FrameLayout(mActivity);
		mLayoutOverFrame.setVisibility(View.INVISIBLE);
		mLayoutOverFrame.setBackgroundColor(Color.BLACK);
		mLayoutOverIV = new ImageView(mActivity);
		mLayoutOverIV.setImageResource(mActivity.getResources().getIdentifier("ntv_layoutover", "drawable", mActivity.getPackageName()));
		FrameLayout.LayoutParams layoutoverparams=new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        layoutoverparams.gravity = Gravity.CENTER;
        mLayoutOverIV.setLayoutParams(layoutoverparams);
		mLayoutOverFrame.addView(mLayoutOverIV);
		mParent.addView(mLayoutOverFrame);

		mIsFullScreen = false;
		mAspectBar = new MImageView(mActivity);
		mParent.addView(mAspectBar);
		mAspectBar.setVisibility(View.GONE);
		
		//VideoController
		mControllerView = new VideoControllerView(mActivity);
		// The button only flips mIsFullScreen and the orientation; mVideoState is left alone, so
		// positionVideoPlayer checks both flags.
		mControllerView.setOnFullScreenListener(new OnFullScreenListener() {
			public void onFullScreen() {
				if (mIsFullScreen) {
					mIsFullScreen = false;
					MTopLayout.setOrientationForVideo(false);
				}
				else {
					mIsFullScreen = true;
					MTopLayout.setOrientationForVideo(true);
				}
			}
		});
		
		// Starts mVideoObject in the NotPlaying state with empty values.
		videoObjectinit(VideoState.NotPlaying, 0, "", 0, 0, 0, 0, false, false, 0f);
	}
	
	/**
	 * Starts fullscreen playback, forcing the video orientation before the player is set up.
	 */
	public static void activate(int id, String fileName, boolean isUrl, boolean showControls, float startTime) {
		MTopLayout.setOrientationForVideo(true);
		mVideoState = VideoState.Fullscreen;
		mIsFullScreen = true;
		
		activateVideoPlayer(id, fileName, isUrl, showControls, startTime);

		// Use the full screen when playing fullscreen video
		positionVideoPlayer(0, 0, (int) MTopLayout.getContentWidth(), (int) MTopLayout.getContentHeight());
		
		// When the view's size changes, for example after the orientation switch, the video is
		// re-fitted to the content area and the loading cover is removed.
		videoView.setOnSizeChangedListener(new CVideoView.OnSizeChangedListener() {
			public void onSizeChanged() {
				positionVideoPlayer(0, 0, (int) MTopLayout.getContentWidth(), (int) MTopLayout.getContentHeight());
				mVideoCoverFrame.setVisibility(View.INVISIBLE);
				mParent.removeView(mVideoCoverFrame);
				videoView.setBackgroundColor(Color.TRANSPARENT);
			}
		});
		// Stored with origin 0,0 and the content size, so resume replays the same fullscreen
		// request.
		videoObjectinit(VideoState.Fullscreen, id, fileName, 0, 0, (int) MTopLayout.getContentWidth(), (int) MTopLayout.getContentHeight(), isUrl, showControls, startTime);
		mVideoObject.isPlaying = true;
	}

	/**
	 * Starts playback inside the given rectangle, in content coordinates; positionVideoPlayer adds
	 * the display offset.
	 */
	public static void activateRegion(int id, String fileName, int x, int y, int width, int height, boolean isUrl, boolean showControls, float startTime) {
		mVideoState = VideoState.Region;
		mIsFullScreen = false;
		
		mRegionWidth = width;
		mRegionHeight = height;
		
		Log.i("DBPlayer","=====width: " + width +"  height: " + height);

		activateVideoPlayer(id, fileName, isUrl, showControls, startTime);

		// Put the video in it's defined position
		positionVideoPlayer(x, y, width, height);
		
		videoObjectinit(VideoState.Region, id, fileName, x, y, width, height, isUrl, showControls, startTime);
		mVideoObject.isPlaying = true;
	}

	@SuppressLint("ClickableViewAccessibility")
	private static void activateVideoPlayer(int id, String fileName, boolean isUrl, final boolean showControls, float startTime) {
		mNotifyVideoStopped = false;
		
		mVideoId = id;
		mFileName = fileName;
		mIsUrl = isUrl;
		mShowControls = showControls;
		mStartTime = startTime;
		
		try {
			// The cover is detached whenever the video is hidden or playback advances, and
			// reattached here unless it is still attached (a video resumed or played again before
			// that).
			if (mVideoCoverFrame.getParent() == null)
				mParent.addView(mVideoCoverFrame);
			mVideoCoverFrame.setVisibility(View.VISIBLE);

			enableVideoPlayer();
			mControllerView.setAnchorView(mParent);
			mControllerView.setMediaPlayer(videoView);
			mControllerView.initPauseBtn(); //pause icon must be shown when the video starts automatically.
		} catch (IllegalStateException e) {
			if (MTopLayout.mOnErrorListener != null)
				MTopLayout.mOnErrorListener.onError(2203);
			
			e.printStackTrace();
		}
		
		// Set up the controller
		if (showControls) {
			videoView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (mControllerView.isShowing()) {
						mControllerView.hide();
					} else {
						mControllerView.show();
					}
					// Returning false leaves the touch unconsumed, so it still reaches other
					// handlers.
					return false;
				}
			});
		}

		// Initialize and start the MediaPlayer
		videoView.setVideoPath(getFullPath(MTopLayout.getContentDir()));
		
		videoView.setOnPreparedListener(new OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {				
				// Reads mVideoId when the callback fires, which is the id of the latest
				// activation.
				CoreLib.notifyVideoPlayed(mVideoId);
				
				if (showControls && !videoView.isPaused()) {
					mControllerView.show();
				}
			}
		});

		videoView.setOnCompletionListener(new OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				deactivate();
			}
		});

		videoView.setVisibility(View.VISIBLE);		
		videoView.start();
		// A start time of 2.5 seconds seeks to 2500 ms; zero skips the seek.
		if (mStartTime != 0) { 
			// Start time is given in seconds
			videoView.seekTo((int)(mStartTime * 1000));
		}

		mVideoHidden = false;
	}
	
	/**
	 * Stops playback, restores the orientation, notifies CoreLib once, then hides the player,
	 * cover and controller.
	 */
	public static void deactivate() {
		MTopLayout.setOrientationForVideo(false);
		mIsFullScreen = false;
		
		// Kill the videoView
		mVideoState = VideoState.NotPlaying;

		videoView.stopPlayback();
		videoView.setBackgroundColor(Color.BLACK);

		mAspectBar.setVisibility(View.GONE);

		if (! mNotifyVideoStopped) {
			mNotifyVideoStopped = true;
			
			CoreLib.notifyVideoStopped();
			CoreLib.notifyVideoStoppedById(mVideoId);
		}
		
		disableVideoPlayer();
		hideVideoPlayer();
		mControllerView.hide();

		mVideoObject.isPlaying = false;
	}

	/**
	 * Called with the video's current rectangle in content coordinates, to place, hide or pause
	 * the player.
	 */
	public static void setRegion(int x, int y, int width, int height) {
		// Do nothing while the thumbnail view is visible
		if (MTopLayout.getThumbnailModeView()!=null) 
		if (MTopLayout.getThumbnailModeView().getThumbnailView()!=null) 
		if (MTopLayout.getThumbnailModeView().getThumbnailView().getVisibility()==View.VISIBLE) return;
		
		boolean isContentItem;
		
		// Allows 5 pixels of slack on each side: with content width 1024, x = -3 and width 1030
		// give -3 > -5 and 1027 < 1029, so the rectangle still counts as content.
		if (x > -5 && (x + width) < MTopLayout.getContentWidth() + 5 && y > -5 && (y + height) < MTopLayout.getContentHeight() + 5) {
			isContentItem = true;
		}
		else {
			isContentItem = false;
		}
		
		// Cover a video outside the content area on devices that need it
		if (mVideoState != VideoState.NotPlaying){
			if (isContentItem)
				mLayoutOverFrame.setVisibility(View.INVISIBLE);
			else if (Build.MODEL.contentEquals("SHW-M500W")) {
				// The content area is centered in the display, so with display width 1280 and
				// content width 1024 the overlay is shifted by 128.
				int contentItem_x = (int)((MTopLayout.getDisplayWidth() - MTopLayout.getContentWidth() ) / 2);
				int contentItem_y = (int)((MTopLayout.getDisplayHeight() - MTopLayout.getContentHeight() ) / 2);
				MTopLayout.positionView(mLayoutOverFrame, x + contentItem_x, y + contentItem_y, width, height);
				mLayoutOverFrame.setVisibility(View.VISIBLE);
			} 
			else {
				// On other models a rectangle outside the content area is still treated as
				// content, so the video keeps being placed there.
				isContentItem = true; 
			}
		}
		
		// If the video is playing, position the playing video
		if (mVideoState != VideoState.NotPlaying && isContentItem) {			
			// Once playback has progressed, remove the cover
			if (videoView.getCurrentPosition() > 0) {
				mVideoCoverFrame.setVisibility(View.INVISIBLE);
				mParent.removeView(mVideoCoverFrame);
				
				videoView.setBackgroundColor(Color.TRANSPARENT);
			}
			else {
				mVideoCoverFrame.setVisibility(View.VISIBLE);
			}
			
			if (MTopLayout.getShowAppLayer()) {
				// Playing fullscreen video
				if(mIsFullScreen) {
					positionVideoPlayer(0, 0, (int) MTopLayout.getDisplayWidth(), (int) MTopLayout.getDisplayHeight());
					mAspectBar.setVisibility(View.VISIBLE);
				}
				else {
					positionVideoPlayer(x, y, width, height);
					mAspectBar.setVisibility(View.GONE);
				}
				
				// mVideoHidden is true only after hideVideoPlayer, so the controller reappears
				// once per hide-and-show cycle.
				if(mVideoHidden) //When the video is showing again, the controller is shown again
					mControllerView.show();

				mVideoHidden = false;
			} else {
				hideVideoPlayer();
			}
		}		
		// Hide controller and pause video during transitions
		else if (! mVideoHidden){
			videoView.pause();
			hideVideoPlayer();
		}		
	}
	
	/**
	 * Position in milliseconds while playing; a paused video reports 0.
	 */
	public static int currentTime(){
		return ((videoView != null && videoView.isPlaying()) ? videoView.getCurrentPosition() : 0);
	}
	
	/**
	 * Re-runs the stored activation, so playback restarts from the stored start time, not from the
	 * position where it was paused.
	 */
	public static void resume(){
		if (MTopLayout.getThumbnailModeView().getThumbnailView().getVisibility() == View.VISIBLE) return;
		
		CoreLib.notifyVideoResume(mVideoId);
		
    	if (mVideoObject.isPlaying) {    		
    		if (mVideoObject.status == VideoState.Fullscreen) {    			
    			activate(mVideoObject.id, mVideoObject.fileName, mVideoObject.isUrl, mVideoObject.showControls, mVideoObject.startTime);
    		}
    		else if (mVideoObject.status == VideoState.Region) {
				activateRegion(mVideoObject.id, mVideoObject.fileName, mVideoObject.x, mVideoObject.y, mVideoObject.width, mVideoObject.height, mVideoObject.isUrl, mVideoObject.showControls, mVideoObject.startTime);
			}
    	}
    	
    	videoView.resume();
	}
	
	public static void pause(){
		if (isPlaying()) {
			CoreLib.notifyVideoPause(mVideoId);
			// Read before videoView.pause below, so the flag stays true and resume replays the
			// video; if nothing was playing the flag is left unchanged.
			mVideoObject.isPlaying = isPlaying();
		}
		
		videoView.pause();
		
		if (mIsFullScreen) {
			mIsFullScreen = false;
		}
	}
	
	/**
	 * Removes the player and resets mVideoObject, so a later resume finds no request to replay.
	 */
	public static void onDestroy() {
		videoView.onDestroy();
		mParent.removeView(videoView);
		
		videoObjectinit(VideoState.NotPlaying, 0, "", 0, 0, 0, 0, false, false, 0f);	
	}

	public static boolean isPlaying() {
		return (videoView != null)? videoView.isPlaying() : false;
	}

	public static boolean isTouchingInVideoRegion(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		
		// Check if the point is inside the video player region
		final MTopLayout.LayoutParams lp = (MTopLayout.LayoutParams) videoView.getLayoutParams();
		
		// Strict comparisons leave points exactly on the rectangle's edge outside the region.
		return (x > lp.x && x < lp.x + lp.width && y > lp.y && y < lp.y + lp.height);
	}

	/**
	 * Example: display 1280x800, content 1024x768 give dx 128 and dy 16. In fullscreen a 1920x1080
	 * video (aspect about 1.78) beats the region's 1.6, so aw 1280, ah 720, ax 0, ay 400 - 360 =
	 * 40.
	 */
	public static void positionVideoPlayer(int video_x, int video_y, int video_width, int video_height) {
		// Corrects any offset for when the device display is not full screen
		// and adjusts for playback canvas offset
		int dx = (int) ((MTopLayout.getDisplayWidth() - MTopLayout.getContentWidth()) / 2);
		int dy = (int) ((MTopLayout.getDisplayHeight() - MTopLayout.getContentHeight()) / 2);
		int cx = video_x + dx;
		int cy = video_y + dy;
		int cw = video_width;
		int ch = video_height;
		
		// If video is playing fullscreen, set coordinates and dimensions to full screen
		if (isPlayingFullscreenVideo() || mIsFullScreen) {
			cx = 0;
			cy = 0;
			cw = (int)MTopLayout.getDisplayWidth();
			ch = (int)MTopLayout.getDisplayHeight();
		}
		
		int ax = cx;
		int ay = cy;
		int aw = cw;
		int ah = ch;
		
		// To preserve aspect ratio...
		if (isPlayingFullscreenVideo() || mIsFullScreen) {
			int width = videoView.getVideoWidth();
			int height = videoView.getVideoHeight();
			
			// Confirm that the video has loaded
			if(width > 0) {
				// Define the available region for placing
				float aspect = (float)width / (float)height;
				float regionAspect = (float)cw / (float)ch;
				
				// Preserve the aspect ratio
				if (aspect > regionAspect) {
					aw = cw;
					ah = (int)(cw / aspect);
				}
				else {
					aw = (int)(ch * aspect);
					ah = ch;
				}
				
				// Align the image to the center of the defined region
				ax = cw / 2 + cx - aw / 2;
				ay = ch / 2 + cy - ah / 2;
			}
		}
				
		setVideoHeight(ah);
		setVideoWidth(aw);
		setVideoX(ax);
		setVideoY(ay);
		Log.i("DBPlayer","&&&&&&&&&&  x:" + ax +"y:" + ay + "width: " + aw +"  height: " + ah);
		MTopLayout.positionView(videoView, ax, ay, aw, ah);
		// The cover follows the video's rectangle so the spinner sits centered over it.
		MTopLayout.positionView(mVideoCoverFrame, ax, ay, aw, ah);
	}
	
	public static boolean isPlayingFullscreenVideo() {
		return (mVideoState == VideoState.Fullscreen);
	}
	
	/**
	 * A URL is returned as is; otherwise "clip.mp4" in directory "/data" becomes "/data/clip.mp4".
	 */
	public static String getFullPath(String contentDir) {
		// Append the path to the video
		return mIsUrl ? mFileName : contentDir + "/" + mFileName;
	}

	private static void enableVideoPlayer() {
		videoView.setVisibility(View.VISIBLE);
	}

	private static void disableVideoPlayer() {
		videoView.setVisibility(View.INVISIBLE);
	}

	/**
	 * Detaching the cover here is why activateVideoPlayer reattaches it when it has no parent.
	 */
	public static void hideVideoPlayer() {
		mVideoHidden = true;
		
		mControllerView.hide();
		mVideoCoverFrame.setVisibility(View.INVISIBLE);
		mParent.removeView(mVideoCoverFrame);
	}

	public static int getVideoWidth() {
		return mVideoWidth;
	}

	public static void setVideoWidth(int videoWidth) {
		mVideoWidth = videoWidth;
	}

	public static int getVideoHeight() {
		return mVideoHeight;
	}

	public static void setVideoHeight(int videoHeight) {
		mVideoHeight = videoHeight;
	}

	public static int getVideoX() {
		return mVideoX;
	}

	public static void setVideoX(int videoX) {
		mVideoX = videoX;
	}

	public static int getVideoY() {
		return mVideoY;
	}

	public static void setVideoY(int videoY) {
		mVideoY = videoY;
	}

	public static boolean isFullScreen() {
		return mIsFullScreen;
	}
	
	public static void bringControllerToFront() {
		mControllerView.bringToFront();
	}

	public static void bringVideoCoverToFront() {
		mVideoCoverFrame.bringToFront();
	}

	public static void stopVideo() {
		((MTopLayout)mParent).stopVideo();
	}

	/**
	 * Overwrites every stored field except isPlaying, which the callers set separately.
	 */
	private static void videoObjectinit(VideoState status, int id, String fileName, int x, int y, int width, int height, Boolean isUrl, Boolean showControls, float startTime) {
		mVideoObject.status = status;
		mVideoObject.id = id;
		mVideoObject.fileName = fileName;
		mVideoObject.x = x;
		mVideoObject.y = y;
		mVideoObject.width = width;
		mVideoObject.height = height;
		mVideoObject.isUrl = isUrl;
		mVideoObject.showControls = showControls;
		mVideoObject.startTime = startTime;
	}
}
