/*
 * A fragment that slides a full-screen photo browser up from the bottom of its parent and shows
 * the photos as a grid of thumbnails, or as a swipeable pager that zooms in over the grid after a
 * thumbnail tap. The host activity must implement both nested interfaces: it supplies the item
 * count and a data source for each position, and it hears when the viewer becomes shown or hidden.
 * show() and hide() chain a slide, a fullscreen and action-bar change, and a fade. Only when the
 * fade ends does mIsVisible change and every registered listener, the two adapters included, get
 * told. Both adapters report zero items while the viewer is not showing, so that notification is
 * what fills or empties them.
 */
package ca.dalrerix.mobi.Fragments.PhotoViewer;

import android.animation.Animator;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ca.dalrerix.mobi.Libraries.VP_Analytics;
import ca.dalrerix.mobi.R;
import ca.dalrerix.mobi.VP_Services;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

public class PhotoViewer extends Fragment {

  // Display modes for the viewer
  private enum VIEW_MODE {
    /**
     * GRID means the pager is collapsed and GONE, and SINGLE means it is fully zoomed in;
     * mViewMode only switches to the new value when the zoom animation ends.
     */
    GRID,
    SINGLE
  }

  // Static members
  private static String DEBUG_TAG = "PHOTOVIEWER DEBUG";
  /**
   * Used as the duration in milliseconds of the slide up in show() and the slide down in hide(),
   * not as a wait before them.
   */
  private static int SHOW_HIDE_DELAY = 400;

  // Members
  String mTitle = "";
  /**
   * mTitle and mSubtitle hold text set before the views exist; onCreateView copies them into the
   * title views.
   */
  String mSubtitle = "";
  /**
   * Set from the activity in onAttach and cleared in onDetach; both adapters call it for the count
   * and for each position's source, so they must not refresh while it is null.
   */
  private PhotoViewerDataSupplier mDataSupplier;

  // This fragment's views
  GridView mGridView;
  ViewPager mViewPager;
  VIEW_MODE mViewMode;
  RelativeLayout mContainer;
  ImageButton mBackToGridView;
  TextView mTitleView;
  TextView mSubtitleView;
  RelativeLayout mTitlebar;

  // Display options
  private static DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
          .cacheInMemory(false)
          .cacheOnDisk(true)
          .bitmapConfig(Bitmap.Config.RGB_565)
          .build();

  // The screen orientation requested when the view was created
  private int mOriginalScreenOrientation;

  // Keep track of which images have been loaded, so a reload doesn't show the loading indicator again
  private ArrayList<Integer> mLoadedGridImages = new ArrayList<Integer>();
  /**
   * Positions whose image has come back as a bitmap at least once, kept separately for grid and
   * pager; entries are only added, at most once per position, and never removed.
   */
  private ArrayList<Integer> mLoadedPagerImages = new ArrayList<Integer>();

  // Keep track of visibility
  private boolean mIsVisible = false;
  /**
   * Becomes true the first time the pager builds a page other than 0 or 1 and is never reset, so
   * from then on every page the pager builds is logged as a swipe.
   */
  private boolean monitorPagerSwipes = false;

  // Who is listening for visibility changes
  private ArrayList<OnPhotoViewerVisibilityChanged> visibilityListeners =
          new ArrayList<OnPhotoViewerVisibilityChanged>();

  /* ******************************************************************************************************************
   *                                               Activity Methods
   * *************************************************************************************************************** */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }


  /**
   * setRetainInstance(true) keeps this instance and its fields, such as the loaded-position lists
   * and listeners, across activity recreation, while the views and adapters are rebuilt here each
   * time.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // Retain fragment
    setRetainInstance(true);

    // attachToRoot is false because the fragment manager adds the returned view to the container;
    // container must be non-null, since its height is read next.
    RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.fragment_photo_viewer, container, false);

    // Start off screen (by moving down)
    layout.setTranslationY(container.getHeight());

    // Get view references
    mContainer = (RelativeLayout) layout.findViewById(R.id.photoviewer_container);
    mBackToGridView = (ImageButton) layout.findViewById(R.id.photoviewer_backtogridview);
    // Logs the tap and then shrinks the pager back over the grid.
    mBackToGridView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        VP_Services.getAnalytics().trackEvent(VP_Analytics.EVENT_CATEGORY.PHOTOVIEWER,
                VP_Analytics.EVENT_ACTION.PHOTOVIEWER_TAPPED_GRID);
        showGrid();
      }
    });

    // Set the adapter for the gridview
    GridViewAdapter gridViewAdapter = new GridViewAdapter();
    // Each adapter is registered as a visibility listener because its count depends on
    // isShowing(); without this it would keep reporting zero items after show() finishes.
    visibilityListeners.add(gridViewAdapter);
    mGridView = (GridView) layout.findViewById(R.id.photoviewer_gridview);
    mGridView.setAdapter(gridViewAdapter);

    // Setup the viewpager
    ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter();
    visibilityListeners.add(viewPagerAdapter);
    mViewPager = (ViewPager) layout.findViewById(R.id.photviewer_viewpager);
    mViewPager.setAdapter(viewPagerAdapter);


    // The pager starts collapsed to zero scale and GONE so the grid receives touches;
    // showViewPager expands it.
    mViewPager.setScaleX(0);
    mViewPager.setScaleY(0);
    mViewPager.setVisibility(View.GONE);

    mViewMode = VIEW_MODE.GRID;

    // Get titlebar views
    mTitlebar = (RelativeLayout) layout.findViewById(R.id.photoviewer_titlebar);
    mTitleView = (TextView) layout.findViewById(R.id.photoviewer_title);
    mTitleView.setText(mTitle);
    mSubtitleView = (TextView) layout.findViewById(R.id.photoviewer_subtitle);
    mSubtitleView.setText(mSubtitle);

    mOriginalScreenOrientation = getActivity().getRequestedOrientation();

    return layout;
  }


  /**
   * Adding the fragment is enough to open it, since show() runs as soon as the view exists.
   */
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Show the view (tween up from bottom of parent)
    show();
  }


  @Override
  public void onDestroyView() {
    super.onDestroyView();

    // The retained fragment gets new views and adapters in the next onCreateView; these go with
    // the old views.
    visibilityListeners.remove(mGridView.getAdapter());
    visibilityListeners.remove(mViewPager.getAdapter());

    // A show or hide still running must not end on a fragment without its views or activity.
    getView().animate().setListener(null).cancel();
    mContainer.animate().setListener(null).cancel();
  }


  /**
   * If the first cast fails, neither reference is stored; if only the second fails, mDataSupplier
   * is already set when the new exception is thrown.
   */
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    try {
      // Maintain references to these - but only if they implement the required interfaces
      mDataSupplier = (PhotoViewerDataSupplier) activity;
      // Because the instance is retained, each new activity is added here again on its attach.
      visibilityListeners.add((OnPhotoViewerVisibilityChanged) activity);

    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString() +
              " must implement PhotoViewerDataSupplier,OnPhotoViewerVisibilityChanged");
    }
  }


  @Override
  public void onDetach() {
    super.onDetach();

    mDataSupplier = null;

    // The photoviewer stores a reference to the activity that contained it, if
    // the activity implemented the appropriate interface - get rid of it
    visibilityListeners.remove(getActivity());
  }


  /**
   * The ImageLoader memory cache is a shared singleton, so clearing it affects every user of the
   * loader, not only this fragment.
   */
  @Override
  public void onPause() {
    super.onPause();

    // Attempt to GC the memory
    ImageLoader.getInstance().clearMemoryCache();
    System.gc();
  }

  /* ******************************************************************************************************************
   *                                              Launch (Open/Close) Methods
   * *************************************************************************************************************** */
  private void showViewPager(int index) {
    // Jumps straight to the tapped position without smooth scrolling, then zooms the pager from
    // scale 0 to 1 over 250 ms. The mode becomes SINGLE only at the end, so a second call during
    // the zoom passes the guard and starts the animation again.
    if (mViewMode != VIEW_MODE.SINGLE) {
      mViewPager.setCurrentItem(index, false);
      mViewPager.setVisibility(View.VISIBLE);
      mViewPager.animate().scaleX(1f).scaleY(1f).setDuration(250)
              .setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {}
                @Override
                public void onAnimationEnd(Animator animator) {
                  mViewMode = VIEW_MODE.SINGLE;
                }
                @Override
                public void onAnimationCancel(Animator animator) {}
                @Override
                public void onAnimationRepeat(Animator animator) {}
              })
              .start();
    }
  }

  /**
   * Shrinks the pager to scale 0 over 250 ms and only then sets it GONE and the mode to GRID, so
   * that afterwards the grid receives touches.
   */
  private void showGrid() {
    if (mViewMode != VIEW_MODE.GRID) {
      mViewPager.animate().scaleX(0).scaleY(0).setDuration(250)
              .setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {}
                @Override
                public void onAnimationEnd(Animator animator) {

                  mViewPager.setVisibility(View.GONE);
                  mViewMode = VIEW_MODE.GRID;
                }
                @Override
                public void onAnimationCancel(Animator animator) {}
                @Override
                public void onAnimationRepeat(Animator animator) {}
              })
              .start();
    }
  }

  /* ******************************************************************************************************************
   *                                                      Helpers
   * *************************************************************************************************************** */
  private void notifyVisibilityListeners() {
    // Each listener receives the current isShowing() value; callers update mIsVisible first, so
    // listeners see the new state.
    for (OnPhotoViewerVisibilityChanged visibilityListener : visibilityListeners) {
      visibilityListener.onPhotoViewerVisibilityChanged(isShowing());
    }
  }

  /* ******************************************************************************************************************
   *                                                    Accessors
   * *************************************************************************************************************** */
  public void setTitle(String title) {
    // May be called before the view exists; the value is kept and applied in onCreateView.
    mTitle = title;
    if (mTitleView != null) {
      mTitleView.setText(title);
    }
  }


  /**
   * Same rule as setTitle: stored now, shown once the subtitle view exists.
   */
  public void setSubtitle(String subtitle) {
    mSubtitle = subtitle;
    if (mSubtitleView != null) {
      mSubtitleView.setText(subtitle);
    }
  }


  /**
   * Needs getView() and mContainer to be non-null. Steps: make the root visible with transparent
   * content, slide it up to translationY 0 over SHOW_HIDE_DELAY ms, then go fullscreen and hide
   * the action bar, then fade the content in. Only when that fade ends do isShowing() and the
   * listeners report true.
   */
  public void show() {

    // Display ourselves as invisible (even if we're not)
    getView().setVisibility(View.VISIBLE);
    // Content stays transparent during the slide so it appears only after the window is
    // fullscreen.
    mContainer.setAlpha(0f);

    getView().animate().translationY(0f)
            .setDuration(SHOW_HIDE_DELAY)
            .setListener(new Animator.AnimatorListener() {
              @Override
              public void onAnimationStart(Animator animator) {
              }

              @Override
              public void onAnimationEnd(Animator animator) {
                // Tweening is complete, fade in the container

                // Go fullscreen
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                // Asks the parent to lay out again so it adjusts to the window's fullscreen
                // change.
                getView().getParent().requestLayout();

                // Example: with the action bar showing, DELAY becomes 300 and the fade waits 300
                // ms; with no action bar, or one already hidden, it starts at once.
                int DELAY = 0;
                ActionBar actionBar = getActivity().getActionBar();
                if (actionBar != null && actionBar.isShowing()) {

                  // Give the action bar time to hide before fading in
                  DELAY = 300;

                  // Hide the action bar
                  actionBar.hide();
                }

                mContainer.animate().alpha(1f)
                        .setListener(new Animator.AnimatorListener() {
                          @Override
                          public void onAnimationStart(Animator animator) {}
                          @Override
                          public void onAnimationCancel(Animator animator) {}
                          @Override
                          public void onAnimationRepeat(Animator animator) {}
                          @Override
                          public void onAnimationEnd(Animator animator) {
                            // Visibility turns true only here, so the adapters fill in after the
                            // content is opaque.
                            mIsVisible = true;
                            notifyVisibilityListeners();
                          }
                        })
                        .setStartDelay(DELAY)
                        .start();
              }

              @Override
              public void onAnimationCancel(Animator animator) {
              }

              @Override
              public void onAnimationRepeat(Animator animator) {
              }
            }).start();
  }


  /**
   * Reverses show(): fade the content out, mark the viewer hidden and notify, which empties both
   * adapters, leave fullscreen and restore the action bar, then slide the root down and set it
   * GONE.
   */
  public void hide() {

    // Fade out the container
    mContainer.animate().alpha(0f)
            .setListener(new Animator.AnimatorListener() {
              @Override
              public void onAnimationStart(Animator animator) {
              }

              @Override
              public void onAnimationEnd(Animator animator) {

                // Update parent listeners
                mIsVisible = false;
                notifyVisibilityListeners();

                // Leave fullscreen
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getView().getParent().requestLayout();

                // Example: with the action bar hidden, it is shown again and the slide waits 300
                // ms; otherwise the slide starts at once.
                int DELAY = 0;
                ActionBar actionBar = getActivity().getActionBar();
                if (actionBar != null && !actionBar.isShowing()) {

                  // Give the action bar time to show before tweening away
                  DELAY = 300;

                  // Restore the action bar
                  actionBar.show();
                }

                // Then tween off screen
                getView().animate().translationY(((ViewGroup) getView().getParent()).getHeight())
                        .setStartDelay(DELAY)
                        .setDuration(SHOW_HIDE_DELAY)
                        .setListener(new Animator.AnimatorListener() {
                          @Override
                          public void onAnimationStart(Animator animator) {
                          }

                          @Override
                          public void onAnimationEnd(Animator animator) {
                            // GONE so the hidden viewer takes no layout space or touches until
                            // show() makes it visible again.
                            getView().setVisibility(View.GONE);
                          }

                          @Override
                          public void onAnimationCancel(Animator animator) {
                          }

                          @Override
                          public void onAnimationRepeat(Animator animator) {
                          }
                        }).start();
              }

              @Override
              public void onAnimationCancel(Animator animator) {
              }

              @Override
              public void onAnimationRepeat(Animator animator) {
              }
            }).start();
  }


  /**
   * True only from the end of show()'s fade to the end of hide()'s fade, not during either slide.
   */
  public boolean isShowing() {
    return mIsVisible;
  }


  /* ******************************************************************************************************************
   *                                          GridView Adapter Subclass
   * *************************************************************************************************************** */
  private class GridViewAdapter extends BaseAdapter implements OnPhotoViewerVisibilityChanged {


    /**
     * Refresh makes the grid call getCount() again, which now matches the new visibility.
     */
    @Override
    public void onPhotoViewerVisibilityChanged(boolean isVisible) {
      // Refresh the thumbnails
      this.notifyDataSetChanged();
    }


    @Override
    public int getCount() {
      // Example: with a supplier of 12 photos the grid has 0 cells until show()'s fade ends, then
      // 12 once the notification refreshes it.
      return (PhotoViewer.this.isShowing()) ? mDataSupplier.photoViewerItemCount(PhotoViewer.this) : 0;
    }


    @Override
    public Object getItem(int i) {
      return mDataSupplier.dataSourceForPhoto(PhotoViewer.this, i);
    }


    @Override
    public long getItemId(int i) {
      return 0;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

      // A recycled convertView is cast straight back, so the grid must only hand back cells this
      // adapter created with the grid layout.
      PhotoViewer_View photoView;
      if (convertView == null) {
        photoView = new PhotoViewer_View(getActivity(), R.layout.photoviewer_grid_photo_view);
      } else {
        photoView = (PhotoViewer_View) convertView;
      }

      // Set the click listener
      final int buttonPos = position;

      // A new listener is set on every bind so that a recycled cell opens the pager at its current
      // position, not the one it was first built for.
      photoView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          VP_Services.getAnalytics().trackEvent(VP_Analytics.EVENT_CATEGORY.PHOTOVIEWER,
                  VP_Analytics.EVENT_ACTION.PHOTOVIEWER_VIEWED_SINGLE);
          showViewPager(buttonPos);
        }
      });

      // Only a String source is loaded as an image URI; for any other type no load starts and the
      // cell is returned without a new image.
      Object mPhotoURI = mDataSupplier.dataSourceForPhoto(PhotoViewer.this, position);

      if (mPhotoURI instanceof String) {

        final PhotoViewer_View gridPhotoView = photoView;

        ImageLoader.getInstance().displayImage((String) mPhotoURI, photoView.mPhotoView, imageOptions,
                new ImageLoadingListener() {
                  @Override
                  public void onLoadingStarted(String imageUri, View view) {
                    // Example: the first load of position 3 shows the spinner; once position 3 is
                    // in mLoadedGridImages, a later refresh only makes the image transparent until
                    // the new bitmap arrives.
                    if (!mLoadedGridImages.contains(position)) {
                      gridPhotoView.showLoading();
                    }
                    else {
                      gridPhotoView.hideImage();
                    }
                  }
                  @Override
                  public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // After a failed load the spinner goes away while the image keeps the alpha
                    // showLoading gave it, leaving the cell blank.
                    gridPhotoView.hideLoading();
                  }
                  @Override
                  public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (loadedImage != null) {
                      // immediate is true, so the bitmap appears at full opacity with no fade.
                      gridPhotoView.setPhoto(loadedImage, true);
                      if (!mLoadedGridImages.contains(position)) {
                        // Recorded only after a non-null bitmap, so a position that failed shows
                        // the spinner again on its next load.
                        mLoadedGridImages.add(position);
                      }
                    }
                  }
                  @Override
                  public void onLoadingCancelled(String imageUri, View view) {
                  }
                });
      }

      return photoView;
    }


  } // GridViewAdapter Subclass

  /* ******************************************************************************************************************
   *                                           ViewPager Subclass
   * *************************************************************************************************************** */
  private class ViewPagerAdapter extends PagerAdapter implements OnPhotoViewerVisibilityChanged {

    // Views kept for reuse
    private ArrayList<PhotoViewer_View> recycledViews = new ArrayList<PhotoViewer_View>();

    @Override
    public void onPhotoViewerVisibilityChanged(boolean isVisible) {
      // Same as the grid: the pager's count changes with visibility, so it is told to refresh.
      this.notifyDataSetChanged();
    }

    /**
     * Takes the view that was added to the pool most recently and removes it from the pool;
     * returns null when the pool is empty.
     */
    public PhotoViewer_View getRecycledView() {
      PhotoViewer_View view = null;

      if (!recycledViews.isEmpty()) {
        view = recycledViews.get(recycledViews.size() - 1);
        recycledViews.remove(view);
      }
      return view;
    }

    @Override
    public int getCount() {
      // Same rule as the grid: zero pages while hidden, the supplier's count while showing.
      return (PhotoViewer.this.isShowing()) ? mDataSupplier.photoViewerItemCount(PhotoViewer.this) : 0;
    }


    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

      // Monitor swipes
      if (!monitorPagerSwipes && position != 0 && position != 1) {
        monitorPagerSwipes = true;
      }

      if (monitorPagerSwipes) {
        VP_Services.getAnalytics().trackEvent(VP_Analytics.EVENT_CATEGORY.PHOTOVIEWER,
                VP_Analytics.EVENT_ACTION.PHOTOVIEWER_SWIPED);
      }

      // Pooled views come back with their black background; only new ones need it set.
      PhotoViewer_View photoView = getRecycledView();
      if (photoView == null) {
        photoView = new PhotoViewer_View(getActivity());

        // Set a black background
        photoView.setBackgroundResource(android.R.color.black);
      }

      final PhotoViewer_View thePhotoView = photoView;

      // Same rule as the grid: only a String source starts a load.
      Object mPhotoURI = mDataSupplier.dataSourceForPhoto(PhotoViewer.this, position);

      // TODO: Should use a flag or somethign instead of tyhis
      if (mPhotoURI instanceof String) {
        ImageLoader.getInstance().displayImage((String) mPhotoURI, photoView.mPhotoView, imageOptions,
                new ImageLoadingListener() {
                  @Override
                  public void onLoadingStarted(String imageUri, View view) {
                    // Same reload rule as the grid, using the pager's own list of loaded
                    // positions.
                    if (!mLoadedPagerImages.contains(position)) {
                      thePhotoView.showLoading();
                    }
                    else {
                      thePhotoView.hideImage();
                    }
                  }

                  @Override
                  public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // After a failure the spinner is hidden and the page stays blank.
                    thePhotoView.hideLoading();
                  }

                  @Override
                  public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                    // Only show the photo if a bitmap came back
                    if (loadedImage != null) {
                      thePhotoView.setPhoto(loadedImage, true);
                      if (!mLoadedPagerImages.contains(position)) {
                        mLoadedPagerImages.add(position);
                      }
                    }
                  }

                  @Override
                  public void onLoadingCancelled(String imageUri, View view) {
                  }
                });
      }

      // The view is both added to the container and returned as the page key, which
      // isViewFromObject relies on.
      container.addView(photoView);

      return photoView;
    }


    @Override
    public boolean isViewFromObject(View view, Object object) {
      // Pages are keyed by the view itself, so identity is enough.
      return view == object;
    }


    /**
     * The view is removed from the container but kept in the pool for the next instantiateItem.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      // Try to reuse view
      recycledViews.add((PhotoViewer_View) object);

      container.removeView((View) object);
    }
  }


  /* ******************************************************************************************************************
   *                                        PhotoViewerDataSupplier Interface
   * *************************************************************************************************************** */
  public interface PhotoViewerDataSupplier {

    /**
     * Called by both adapters' getCount only while the viewer is showing.
     */
    public int photoViewerItemCount(PhotoViewer photoViewer);

    /**
     * A String result is loaded as an image URI; any other result leaves that position without a
     * new image.
     */
    public Object dataSourceForPhoto(PhotoViewer photoViewer, int pos);
  }


  /* ******************************************************************************************************************
   *                                           OnPhotoViewer Interface
   * *************************************************************************************************************** */
  public interface OnPhotoViewerVisibilityChanged {

    /**
     * Called with the new isShowing() value when show()'s fade or hide()'s fade ends.
     */
    public void onPhotoViewerVisibilityChanged(boolean isVisible);
  }

} // PhotoViewer.java
