package com.elmelix.hypermedia.core;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.os.Environment;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * The camera's live picture in the region of the page the core asked for (MTopLayout places it),
 * and the photo the core asks to take: saved as a JPEG, its path handed to the core.
 */
public class CameraPreview extends ViewGroup implements SurfaceHolder.Callback {

  private Activity mActivity;
  private MTopLayout mTopLayout;
  private int mCameraId;
  private Camera mCamera;
  private SurfaceView mSurfaceView;
  private SurfaceHolder mHolder;
  private boolean mSurfaceReady = false;
  private Camera.Size mPreviewSize;

  public CameraPreview(Context context, Activity activity, int cameraId, MTopLayout topLayout) {
    super(context);
    mActivity = activity;
    mCameraId = cameraId;
    mTopLayout = topLayout;
    mSurfaceView = new SurfaceView(context);
    addView(mSurfaceView);
    mHolder = mSurfaceView.getHolder();
    mHolder.addCallback(this);
  }

  /** Uses this camera, with the preview size closest to width x height. */
  public void setCamera(Camera camera, int width, int height) {
    mCamera = camera;
    if (mCamera != null) {
      List<Camera.Size> sizes = mCamera.getParameters().getSupportedPreviewSizes();
      mPreviewSize = getOptimalPreviewSize(sizes, width, height);
      requestLayout();
      // If the surface does not exist yet, surfaceCreated starts the preview instead.
      if (mSurfaceReady)
        startPreview();
    }
  }

  /** Lets go of the camera (the caller releases it). */
  public void setCamera(Camera camera) {
    // Stops the preview only when clearing; releasing the camera is left to the caller.
    if (mCamera != null && camera == null)
      mCamera.stopPreview();
    mCamera = camera;
  }

  /** Goes on with another camera (front/back) in the same place. */
  public void switchCamera(Camera camera, int width, int height) {
    setCamera(camera, width, height);
  }

  /** Takes a photo; the JPEG is saved and its path given to the core. */
  public void takePictureCamera(int cameraId) {
    // Stored first so the rotation below is computed for the camera just named.
    mCameraId = cameraId;
    if (mCamera == null)
      return;
    Camera.Parameters parameters = mCamera.getParameters();
    // The rotation applies to the saved JPEG; the preview's orientation is set separately in
    // startPreview.
    parameters.setRotation(getCameraRotation());
    mCamera.setParameters(parameters);
    try {
      mCamera.takePicture(null, null, new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
          // A fixed name: each photo overwrites the one before.
          File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/player4uxCameraCapture.jpg");
          try {
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(data);
            fos.close();
            Log.i("DBPlayer", "camera picture : " + file.getPath());
            // The file name is handed over before completion is signalled.
            CoreLib.photoSetFileName(file.getPath());
            CoreLib.photoSaveComplete();
          } catch (IOException e) {
            e.printStackTrace();
          }
          // the preview stops with every picture
          camera.startPreview();
        }
      });
    } catch (RuntimeException e) {
      // the camera failed: the preview goes and the core is told the camera is off
      e.printStackTrace();
      mTopLayout.disableCamera();
    }
  }

  private void startPreview() {
    try {
      // A failure here is only logged; the preview is still started.
      mCamera.setPreviewDisplay(mHolder);
    } catch (IOException e) {
      e.printStackTrace();
    }
    Camera.Parameters parameters = mCamera.getParameters();
    // With no chosen size, the camera's current preview size stays.
    if (mPreviewSize != null)
      parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
    mCamera.setParameters(parameters);
    mCamera.setDisplayOrientation(getDisplayOrientation());
    mCamera.startPreview();
  }

  private int getDisplayDegrees() {
    switch (mActivity.getWindowManager().getDefaultDisplay().getRotation()) {
      case Surface.ROTATION_90:
        return 90;
      case Surface.ROTATION_180:
        return 180;
      case Surface.ROTATION_270:
        return 270;
      default:
        return 0;
    }
  }

  /** How far the preview turns so it stands upright on the screen. */
  private int getDisplayOrientation() {
    Camera.CameraInfo info = new Camera.CameraInfo();
    Camera.getCameraInfo(mCameraId, info);
    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
      return (360 - (info.orientation + getDisplayDegrees()) % 360) % 360; // mirrored
    // Example: orientation 90, display 270 gives (90 - 270 + 360) % 360 = 180; adding 360 keeps it
    // non-negative.
    return (info.orientation - getDisplayDegrees() + 360) % 360;
  }

  /** How far the saved photo turns so it stands upright. */
  private int getCameraRotation() {
    Camera.CameraInfo info = new Camera.CameraInfo();
    Camera.getCameraInfo(mCameraId, info);
    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
      return (info.orientation + getDisplayDegrees()) % 360;
    return (info.orientation - getDisplayDegrees() + 360) % 360;
  }

  private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
    // A zero height would divide by zero below; null leaves startPreview with the camera's own
    // size.
    if (sizes == null || h == 0)
      return null;
    final double ASPECT_TOLERANCE = 0.1;
    // Example: 1280 x 720 gives 1.78, so sizes with ratios from 1.68 to 1.88 qualify.
    double targetRatio = (double) w / h;
    Camera.Size optimalSize = null;
    double minDiff = Double.MAX_VALUE;
    // the closest height among the sizes of about the region's aspect, else among all
    for (Camera.Size size : sizes) {
      double ratio = (double) size.width / size.height;
      if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
        continue;
      // Ties keep the size found first; only a strictly smaller difference replaces it.
      if (Math.abs(size.height - h) < minDiff) {
        optimalSize = size;
        minDiff = Math.abs(size.height - h);
      }
    }
    // No size near the aspect: fall back to the closest height alone.
    if (optimalSize == null) {
      minDiff = Double.MAX_VALUE;
      for (Camera.Size size : sizes) {
        if (Math.abs(size.height - h) < minDiff) {
          optimalSize = size;
          minDiff = Math.abs(size.height - h);
        }
      }
    }
    return optimalSize;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // The size comes only from the parent's measure spec; the preview size does not change it.
    int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
    int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
    setMeasuredDimension(width, height);
    // The surface always fills this view exactly, whatever the aspect of the preview size.
    mSurfaceView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    mSurfaceView.layout(0, 0, r - l, b - t);
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    mSurfaceReady = true;
    if (mCamera != null)
      startPreview();
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    // the preview size was chosen in setCamera for the region MTopLayout gives this view
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    // Cleared so setCamera waits for the next surfaceCreated before starting a preview.
    mSurfaceReady = false;
    if (mCamera != null)
      mCamera.stopPreview();
  }
}
