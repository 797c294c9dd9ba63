package android.os;

/**
 * Receives the outcome of a background job on the main thread.
 */
public interface SuccessCallback<T> {
  /**
   * DownLoad_Util passes true only when the file was saved completely.
   */
  void success(T result);
}
