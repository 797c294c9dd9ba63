package android.os;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

public class PermissionUtils {
  /**
   * Request code passed back to the activity's onRequestPermissionsResult for this request.
   */
  public static final int REQUEST_CAMERA = 1;

  /** Asks the user for the camera permission unless it is already granted. */
  public static void requestCameraPermission(Activity activity) {
    if (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
      activity.requestPermissions(new String[] {Manifest.permission.CAMERA}, REQUEST_CAMERA);
    }
  }
}
