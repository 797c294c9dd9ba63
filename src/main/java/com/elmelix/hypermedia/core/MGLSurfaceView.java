package com.elmelix.hypermedia.core;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Environment;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The surface the core draws the book on. MTopLayout runs the frames from its main loop on the UI
 * thread (update, then draw when the core reports a change, then swapBuffers), so this view keeps
 * its own EGL context current on that thread instead of a GLSurfaceView render thread. The context
 * exists from startContent on (the core builds its textures while loading) and draws into a small
 * offscreen surface until the window's surface is there.
 */
public class MGLSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

  /** The drawing size in pixels, as handed to the core. */
  public int mWidth = 0;
  public int mHeight = 0;

  private MTopLayout mTopLayout;
  private float mDpi;
  private boolean mAntialiasing = false;
  private String mDocPath = null;

  private EGLDisplay mEglDisplay = EGL14.EGL_NO_DISPLAY;
  private EGLConfig mEglConfig = null;
  private EGLContext mEglContext = EGL14.EGL_NO_CONTEXT;
  private EGLSurface mOffscreenSurface = EGL14.EGL_NO_SURFACE;
  private EGLSurface mWindowSurface = EGL14.EGL_NO_SURFACE;

  public MGLSurfaceView(Activity activity, MTopLayout topLayout, float dpi) {
    super(activity);
    mTopLayout = topLayout;
    mDpi = dpi;
    getHolder().addCallback(this);
  }

  /** Prepares drawing for the document MTopLayout is about to load. */
  public void startContent(String docPath) {
    mDocPath = docPath;
    if (mEglContext == EGL14.EGL_NO_CONTEXT)
      initEgl();
    makeCurrent();
  }

  /** True once the document was started here and the core has loaded it. */
  public boolean isContentLoaded() {
    return mDocPath != null && mTopLayout.getContentInfo() != null;
  }

  /** Lets the core run one frame; true when it changed something to draw. */
  public boolean update() {
    makeCurrent();
    return CoreLib.update();
  }

  public void draw() {
    makeCurrent();
    GLES20.glViewport(0, 0, mWidth, mHeight);
    CoreLib.draw();
  }

  public void swapBuffers() {
    if (mWindowSurface != EGL14.EGL_NO_SURFACE)
      EGL14.eglSwapBuffers(mEglDisplay, mWindowSurface);
  }

  /** Multisampling; it is part of the EGL configuration chosen when the content starts. */
  public void setAntialiasing(boolean enable) {
    mAntialiasing = enable;
  }

  public boolean isAntialiasing() {
    return mAntialiasing;
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    mWidth = w;
    mHeight = h;
    if (isContentLoaded()) {
      makeCurrent();
      CoreLib.refreshContent(w, h, mDpi);
    }
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    if (mEglContext == EGL14.EGL_NO_CONTEXT)
      initEgl();
    mWindowSurface = EGL14.eglCreateWindowSurface(mEglDisplay, mEglConfig, holder, new int[] {EGL14.EGL_NONE}, 0);
    makeCurrent();
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    if (mWindowSurface != EGL14.EGL_NO_SURFACE) {
      EGL14.eglDestroySurface(mEglDisplay, mWindowSurface);
      mWindowSurface = EGL14.EGL_NO_SURFACE;
    }
    makeCurrent();
  }

  private void initEgl() {
    mEglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
    int[] version = new int[2];
    EGL14.eglInitialize(mEglDisplay, version, 0, version, 1);
    int[] attributes = {
        EGL14.EGL_RED_SIZE, 8,
        EGL14.EGL_GREEN_SIZE, 8,
        EGL14.EGL_BLUE_SIZE, 8,
        EGL14.EGL_ALPHA_SIZE, 8,
        EGL14.EGL_DEPTH_SIZE, 16,
        EGL14.EGL_STENCIL_SIZE, 8,
        EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
        EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT | EGL14.EGL_PBUFFER_BIT,
        EGL14.EGL_SAMPLE_BUFFERS, mAntialiasing ? 1 : 0,
        EGL14.EGL_SAMPLES, mAntialiasing ? 4 : 0,
        EGL14.EGL_NONE};
    EGLConfig[] configs = new EGLConfig[1];
    int[] count = new int[1];
    EGL14.eglChooseConfig(mEglDisplay, attributes, 0, configs, 0, 1, count, 0);
    mEglConfig = configs[0];
    mEglContext = EGL14.eglCreateContext(mEglDisplay, mEglConfig, EGL14.EGL_NO_CONTEXT,
        new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
    mOffscreenSurface = EGL14.eglCreatePbufferSurface(mEglDisplay, mEglConfig,
        new int[] {EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
    Log.i("DBPlayer", "EGL " + version[0] + "." + version[1] + " antialiasing " + mAntialiasing);
  }

  private void makeCurrent() {
    EGLSurface surface = mWindowSurface != EGL14.EGL_NO_SURFACE ? mWindowSurface : mOffscreenSurface;
    EGL14.eglMakeCurrent(mEglDisplay, surface, surface, mEglContext);
  }

  /** The whole drawing as a bitmap. */
  public Bitmap screenCaptureBitmap() throws IOException {
    return screenCaptureBitmap(0, 0, mWidth, mHeight);
  }

  /** A region of the drawing; x and y count from the bottom left, as in GL. */
  public Bitmap screenCaptureBitmap(int x, int y, int width, int height) throws IOException {
    if (width <= 0 || height <= 0)
      throw new IOException("Nothing to capture: " + width + " x " + height);
    makeCurrent();
    ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.LITTLE_ENDIAN);
    GLES20.glReadPixels(x, y, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
    pixels.rewind();
    Bitmap bottomUp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    bottomUp.copyPixelsFromBuffer(pixels);
    // GL rows run from the bottom up
    Matrix flip = new Matrix();
    flip.preScale(1, -1);
    return Bitmap.createBitmap(bottomUp, 0, 0, width, height, flip, false);
  }

  /** Saves the whole drawing as a PNG in the pictures folder; returns its path. */
  public String screenCapture() throws IOException {
    return save(screenCaptureBitmap());
  }

  /** Saves a region of the drawing (GL coordinates) as a PNG; returns its path. */
  public String screenCapture(int x, int y, int width, int height) throws IOException {
    return save(screenCaptureBitmap(x, y, width, height));
  }

  private String save(Bitmap bitmap) throws IOException {
    File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "DBPlayer");
    dir.mkdirs();
    File file = new File(dir, "capture_" + System.currentTimeMillis() + ".png");
    FileOutputStream out = new FileOutputStream(file);
    try {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    } finally {
      out.close();
    }
    return file.getPath();
  }

  public void onDestroy() {
    getHolder().removeCallback(this);
    if (mEglDisplay != EGL14.EGL_NO_DISPLAY) {
      EGL14.eglMakeCurrent(mEglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
      if (mWindowSurface != EGL14.EGL_NO_SURFACE)
        EGL14.eglDestroySurface(mEglDisplay, mWindowSurface);
      EGL14.eglDestroySurface(mEglDisplay, mOffscreenSurface);
      EGL14.eglDestroyContext(mEglDisplay, mEglContext);
      EGL14.eglTerminate(mEglDisplay);
    }
    mEglDisplay = EGL14.EGL_NO_DISPLAY;
    mEglContext = EGL14.EGL_NO_CONTEXT;
    mOffscreenSurface = EGL14.EGL_NO_SURFACE;
    mWindowSurface = EGL14.EGL_NO_SURFACE;
    mDocPath = null;
  }
}
