package android.os;

/**
 * Reports the progress of a download, 0 to 100.
 */
public interface ProgressCallback {
  /**
   * DownLoad_Util calls it on the main thread, only when the percent changes.
   */
  void progress(int val);
}
