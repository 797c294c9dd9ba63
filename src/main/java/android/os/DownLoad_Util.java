/*
 * Runs each download on its own thread. The thread streams the body into a .tmp file beside the
 * target, renames it into place on success, then posts the boolean outcome to the main looper.
 * Workers share the sRunning list and the sStopped flag with stopDownload, which sets the flag and
 * interrupts every listed thread. fetch checks both after each read and returns false, so the
 * callback still fires for a stopped download.
 */
package android.os;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads files on worker threads; progress and the outcome arrive on the main thread.
 * stopDownload cancels every download still running (each then reports failure).
 */
public class DownLoad_Util {
  /**
   * Threads started by download and not yet finished; every access locks on the list itself.
   */
  private static final List<Thread> sRunning = new ArrayList<Thread>();
  private static volatile boolean sStopped = false;
  private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

  /**
   * Saves url into saveFile (written to saveFile.tmp first, renamed when complete). progress may
   * be null.
   */
  public static void download(final String url, final File saveFile, final ProgressCallback progress,
      final SuccessCallback<Boolean> callback) {
    // Clearing the flag here lets new downloads run after a stopDownload.
    sStopped = false;
    Thread worker = new Thread() {
      @Override
      public void run() {
        final boolean ok = fetch(url, saveFile, progress);
        synchronized (sRunning) {
          sRunning.remove(this);
        }
        sMainHandler.post(new Runnable() {
          @Override
          public void run() {
            if (callback != null) {
              callback.success(ok);
            }
          }
        });
      }
    };
    synchronized (sRunning) {
      sRunning.add(worker);
    }
    worker.start();
  }

  public static void stopDownload() {
    sStopped = true;
    synchronized (sRunning) {
      for (Thread t : sRunning) {
        t.interrupt();
      }
      sRunning.clear();
    }
  }

  private static boolean fetch(String url, File saveFile, final ProgressCallback progress) {
    File tmp = new File(saveFile.getPath() + ".tmp");
    HttpURLConnection conn = null;
    try {
      conn = (HttpURLConnection) new URL(url).openConnection();
      conn.setConnectTimeout(10000);
      conn.setReadTimeout(30000);
      int status = conn.getResponseCode();
      if (status < 200 || status >= 300) {
        return false;
      }
      long total = conn.getContentLengthLong();
      File parent = saveFile.getParentFile();
      if (parent != null && !parent.exists()) {
        parent.mkdirs();
      }
      InputStream in = conn.getInputStream();
      OutputStream out = new FileOutputStream(tmp);
      byte[] buffer = new byte[8192];
      long done = 0;
      int lastPercent = -1;
      int n;
      try {
        while ((n = in.read(buffer)) != -1) {
          if (sStopped || Thread.currentThread().isInterrupted()) {
            return false;
          }
          out.write(buffer, 0, n);
          done += n;
          // A server that sends no length gives a total of -1, so no progress is reported.
          if (progress != null && total > 0) {
            // Whole percent of bytes written: 4096 of 8192 bytes gives 50, and the check below
            // posts each value only once.
            final int percent = (int) (done * 100 / total);
            if (percent != lastPercent) {
              lastPercent = percent;
              sMainHandler.post(new Runnable() {
                @Override
                public void run() {
                  progress.progress(percent);
                }
              });
            }
          }
        }
      } finally {
        out.close();
        in.close();
      }
      // The old target is deleted first so the rename can put the new file in its place.
      if (saveFile.exists()) {
        saveFile.delete();
      }
      return tmp.renameTo(saveFile);
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    } finally {
      if (conn != null) {
        conn.disconnect();
      }
      // Removes a partial file after a failure; after a successful rename nothing is left at that
      // path.
      tmp.delete();
    }
  }
}
