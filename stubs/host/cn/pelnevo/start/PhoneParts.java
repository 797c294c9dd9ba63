/*
 * Stand-ins for the phone's device parts the app uses (Robolectric shadows, registered on Launcher):
 * the camera, the audio recorder, the video view and the wallpaper.
 */
package cn.pelnevo.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.graphics.*;
import android.hardware.Camera;
import android.media.*;
import android.os.*;
import android.widget.VideoView;
import java.io.*;
import java.nio.file.Files;
import java.util.Arrays;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

public class PhoneParts {
  static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }

  /** The camera: focus succeeds; a picture is a JPEG of the preview size. Answers on the main thread, not once released. */
  @Implements(Camera.class)
  public static class PhoneCamera extends ShadowCamera {
    @RealObject Camera real;

    @Implementation protected void autoFocus(Camera.AutoFocusCallback cb) {
      super.autoFocus(cb);
      post(() -> { if (hasRequestedAutoFocus() && !isReleased()) invokeAutoFocusCallback(true, real); });
    }

    /**
     * This stub never calls the raw callback and never checks that a preview is running; the
     * platform Camera passes raw data (possibly null) and needs startPreview first. The JPEG is a
     * blank bitmap the size of the preview.
     */
    @Implementation protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
      Camera.Size z = getParameters().getPreviewSize();
      ByteArrayOutputStream o = new ByteArrayOutputStream();
      Bitmap.createBitmap(z.width, z.height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
      post(() -> {
        if (isReleased()) return;
        if (s != null) s.onShutter();
        if (jpeg != null) jpeg.onPictureTaken(o.toByteArray(), real);
      });
    }
  }

  /** The audio recorder: on stop its output file gets an AMR-NB stream of silent frames, one per 20 ms recorded. */
  @Implements(MediaRecorder.class)
  public static class PhoneRecorder extends ShadowMediaRecorder {
    long from;

    @Implementation protected void start() { super.start(); from = SystemClock.uptimeMillis(); }

    @Implementation protected void stop() {
      super.stop();
      byte[] b = new byte[6 + (int) (SystemClock.uptimeMillis() - from) / 20];
      Arrays.fill(b, (byte) 0x7C); // a NO_DATA frame
      System.arraycopy("#!AMR\n".getBytes(), 0, b, 0, 6);
      try { Files.write(new File(getOutputPath()).toPath(), b); } catch (IOException e) { throw new RuntimeException(e); }
    }
  }

  /**
   * The video view: plays through a MediaPlayer (every file a 10 s clip, Launcher.phone), whose
   * events go to the view's listeners; a file that does not exist fails (MEDIA_ERROR_UNKNOWN).
   */
  @Implements(VideoView.class)
  public static class PhoneVideoView extends ShadowVideoView {
    MediaPlayer mp;
    boolean ready, play;
    int seek;

    @Implementation protected void setVideoPath(String path) {
      super.setVideoPath(path);
      release();
      MediaPlayer m = mp = new MediaPlayer();
      m.setOnPreparedListener(x -> {
        ready = true;
        if (getOnPreparedListener() != null) getOnPreparedListener().onPrepared(x);
        if (seek > 0) x.seekTo(seek);
        if (play) x.start();
      });
      m.setOnCompletionListener(x -> { if (getOnCompletionListener() != null) getOnCompletionListener().onCompletion(x); });
      m.setOnErrorListener((x, w, e) -> { // as VideoView: handled, no completion after it
        ready = false;
        if (getOnErrorListener() != null) getOnErrorListener().onError(x, w, e);
        return true;
      });
      try {
        if (!path.contains("://") && !new File(path).exists()) throw new FileNotFoundException(path);
        m.setDataSource(path);
        m.prepareAsync();
      } catch (IOException e) {
        post(() -> { if (mp == m) shadowOf(m).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0); });
      }
    }

    void release() {
      if (mp != null) mp.release();
      mp = null;
      ready = play = false;
      seek = 0;
    }

    @Implementation protected void start() { super.start(); play = true; if (ready) mp.start(); }
    @Implementation protected void pause() { super.pause(); play = false; if (ready) mp.pause(); }
    @Implementation protected void stopPlayback() { super.stopPlayback(); release(); }
    @Implementation protected void seekTo(int ms) { super.seekTo(ms); if (ready) mp.seekTo(ms); else seek = ms; }
    @Implementation protected boolean isPlaying() { return ready && mp.isPlaying(); }
    @Implementation protected int getCurrentPosition() { return ready ? mp.getCurrentPosition() : 0; }
    @Implementation protected int getDuration() { return ready ? mp.getDuration() : -1; }
  }

  /** The wallpaper: the phone takes the picture and keeps it (Robolectric's own shadow needs an SDK 36 class). */
  @Implements(WallpaperManager.class)
  public static class PhoneWallpaper {
    static Bitmap kept;

    /**
     * crop, backup and which are ignored, and 1 is always returned; the platform WallpaperManager
     * applies the crop and returns the new wallpaper's id, or 0 on failure.
     */
    @Implementation protected int setStream(InputStream in, Rect crop, boolean backup, int which) {
      kept = BitmapFactory.decodeStream(in);
      return 1;
    }
  }
}
