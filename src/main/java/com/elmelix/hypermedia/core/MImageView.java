package com.elmelix.hypermedia.core;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.widget.ImageView;

/**
 * An image view MTopLayout places itself: the aspect bars beside the content and the image app
 * objects of a page.
 */
public class MImageView extends ImageView {

  public MImageView(Activity activity) {
    super(activity);
  }

  /**
   * Shows an app-object image at the object's size (width x height). An object that starts left
   * of or above the screen sits at a negative position, so only the image's part from
   * shiftX/shiftY on is on the screen: just that part is kept, drawn where it falls in the view.
   */
  public void setImageBitmap(Bitmap bitmap, int shiftX, int shiftY, int width, int height) {
    // Example: width 200 with shiftX 50 keeps the right 150 pixels; shiftX 200 or more leaves
    // nothing.
    if (bitmap == null || width - shiftX <= 0 || height - shiftY <= 0) {
      // nothing of it is on the screen
      setImageBitmap(null);
      return;
    }
    // Scaled to the object's full size first, so the shifts count in object pixels.
    Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
    Bitmap onScreen = Bitmap.createBitmap(scaled, shiftX, shiftY, width - shiftX, height - shiftY);
    Matrix matrix = new Matrix();
    // Moves the kept part right and down by the cut-off amount.
    matrix.setTranslate(shiftX, shiftY);
    setScaleType(ScaleType.MATRIX);
    setImageMatrix(matrix);
    setImageBitmap(onScreen);
  }
}
