/*
 * A RelativeLayout that inflates a photo layout into itself and exposes its image view and spinner
 * for an image loader to drive. It starts with the spinner visible and the image opaque.
 * showLoading, hideImage and hideLoading switch those two on and off, and setPhoto hides the
 * spinner and shows a bitmap either at once or with a 150 ms fade-in. The inflated layout must
 * contain the image and progress ids that init looks up.
 */
package ca.dalrerix.mobi.Fragments.PhotoViewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import ca.dalrerix.mobi.R;

public class PhotoViewer_View extends RelativeLayout
{
  /* ********************************************************************************************************************
   *                                                        Members
   * ************************************************************************************************************* */

  // Log identifier
  public static String DEBUG_TAG = "PHOTO VIEWER VIEW DEBUG";

  // Constants
  private static int FADE_DURATION = 150;

  // Layout
  private int mLayoutResource = R.layout.photoviewer_photo_view;
  /**
   * mLayoutResource holds the default layout, which the second constructor replaces before init
   * inflates it.
   */
  private LayoutInflater mInflater;

  // Image View
  public ImageView mPhotoView;
  private ProgressBar mProgressBar;

/* **********************************************************************************************************************
   *                                                    Constructors
   * ************************************************************************************************************* */

  public PhotoViewer_View(Context context) {
    super(context);

    // Keep an inflater for the layout
    mInflater = LayoutInflater.from(context);

    init();
  }


  /**
   * Lets a caller use another layout, as the grid does, as long as it has the same two ids.
   */
  public PhotoViewer_View(Context context, int layoutResource) {
    super(context);
    mInflater = LayoutInflater.from(context);

    // Save the layout resource
    mLayoutResource = layoutResource;

    init();
  }


  /**
   * Inflates with this view as root, so the layout's children become its children before the
   * lookups.
   */
  private void init()
  {
    mInflater.inflate(mLayoutResource, this);
    mPhotoView = (ImageView) findViewById(R.id.photoview_image);
    mPhotoView.setAlpha(1f);
    mProgressBar = (ProgressBar) findViewById(R.id.photoview_progress);
    mProgressBar.setVisibility(View.VISIBLE);
  }

  /* **********************************************************************************************************************
   *                                                  Accessors
   * ******************************************************************************************************************* */
  public void setPhoto(Bitmap photo, boolean immediate) {
    // The spinner is hidden in both branches.
    mProgressBar.setVisibility(View.INVISIBLE);

    if (immediate) {
      mPhotoView.setImageBitmap(photo);
      mPhotoView.setAlpha(1f);
    }
    else {
      // The image is made transparent before the bitmap is set so the new image does not show at
      // full opacity before the fade.
      mPhotoView.setAlpha(0f);
      mPhotoView.setImageBitmap(photo);

      mPhotoView.animate()
              .alpha(1f)
              .setDuration(FADE_DURATION)
              .start();
    }
  }


  public void showLoading() {
    mProgressBar.setVisibility(View.VISIBLE);
    mPhotoView.setAlpha(0f);
  }


  /**
   * Leaves the spinner alone; used when reloading a position that loaded before.
   */
  public void hideImage() {
    mPhotoView.setAlpha(0f);
  }


  /**
   * Leaves the image's alpha unchanged, so after showLoading the view stays blank.
   */
  public void hideLoading() {
    mProgressBar.setVisibility(View.INVISIBLE);
  }

} // PhotoViewer_View.java
