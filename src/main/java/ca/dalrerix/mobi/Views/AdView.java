/*
 * Shows a tappable ad image whose data comes from an API request. A request is set with
 * setAdRequest, and load fetches the ad JSON. The image loader then draws the ad's picture, and
 * the listener is told the ad and this view's position. On a failure not marked CANCELLED, the
 * listener is asked for a new request and loading starts again. Three flags track the current
 * request; each new request resets them and shrinks the view to scale zero, so nothing shows until
 * a bitmap arrives. setAd instead redisplays an ad fetched earlier, without any request.
 */
package ca.dalrerix.mobi.Views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import ca.dalrerix.mobi.Libraries.VP_API.VP_APIRequest;
import ca.dalrerix.mobi.Libraries.VP_API.VP_HttpRequestRejected;
import ca.dalrerix.mobi.Libraries.VP_API.VP_HttpRequestResolved;
import ca.dalrerix.mobi.Libraries.VP_Analytics;
import ca.dalrerix.mobi.Models.VP_ListViewAd;
import ca.dalrerix.mobi.VP_Services;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

public class AdView extends ImageView {
    private static String DEBUG_TAG = "ADVIEW DEBUG";

    public interface OnAdViewReady {
        void onAdViewReady(VP_ListViewAd ad, int position);
        VP_APIRequest onAdViewRetry(AdView adView);
    }

    /**
     * Bitmaps are cached on disk but not in memory, and decoded as RGB_565, which takes two bytes
     * per pixel instead of four for ARGB_8888.
     */
    private static DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(false)
            .cacheOnDisk(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();

    private OnAdViewReady mListener;
    private VP_APIRequest mAdRequest;
    private VP_ListViewAd mAd;
    /**
     * Row position handed back unchanged in onAdViewReady; it stays -1 until a caller sets it.
     */
    public int position = -1;

    /**
     * Counts failures not marked CANCELLED since the last setAdRequest; setRetryAdRequest does not
     * reset it, so all retries share one budget.
     */
    private int retryRequests = 0;

    /**
     * Set once a response parsed into an ad, so later load calls for the same request do nothing.
     */
    private boolean hasLoadedCurrentRequest = false;
    private boolean isLoadingCurrentRequest = false;
    /**
     * Gates the tap handler; it becomes true only when a bitmap is set and is cleared by each new
     * request.
     */
    private boolean isDisplayingAd = false;

    public AdView(Context context) {
        super(context);
        init();
    }

    // CONFIGURING
    // ____________

    private void init() {
        setScaleType(ScaleType.FIT_CENTER);
        setMinimumHeight(240);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps are ignored until an image has been shown, so mAd is read only after an ad
                // was parsed and drawn.
                if (isDisplayingAd) {
                    VP_Services.getAnalytics().trackEvent(VP_Analytics.EVENT_CATEGORY.AD, VP_Analytics.EVENT_ACTION.AD_TAPPED, mAd.getAdId());
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    // The ad's open URL is handed to whatever activity handles ACTION_VIEW for it.
                    i.setData(Uri.parse(mAd.getAdOpenURL()));
                    getContext().startActivity(i);
                }
            }
        });
    }

    // SETTING AD BITMAP
    // __________________

    private void setAdImage(Bitmap bitmap) {
        isDisplayingAd = true;
        setImageBitmap(bitmap);
    }

    // sets the image bitmap immediately, without animating
    public void setAdImageImmediately(Bitmap bitmap) {
        setAdImage(bitmap);
        // Scale is reset directly because setRetryAdRequest and setAd leave it at zero and no
        // animation runs here.
        setScaleX(1.f);
        setScaleY(1.f);
    }

    private void setAdImageAnimated(Bitmap bitmap) {
        setAdImage(bitmap);
        // Grows from the zero scale set by setRetryAdRequest to full size over 250 ms.
        animate().scaleX(1.f).scaleY(1.f).setDuration(250).start();
    }

    // SETTING UP THE AD REQUEST
    // ____
    // if the ad doesnt load, it will wait for retries until 2 retries have happened.

    public void setListener(OnAdViewReady listener) {
        mListener = listener;
    }

    public void setAdRequest(VP_APIRequest adRequest) {
        retryRequests = 0;
        // Only a fresh request resets the retry budget; retries go through setRetryAdRequest
        // directly.
        setRetryAdRequest(adRequest);
    }

    public void setRetryAdRequest(VP_APIRequest adRequest) {
        isDisplayingAd = false;
        hasLoadedCurrentRequest = false;
        isLoadingCurrentRequest = false;
        // The old request is cancelled before it is replaced; a failure it reports with reason
        // CANCELLED is neither counted nor retried.
        if (mAdRequest != null) { mAdRequest.cancel(); }
        // Scale hides the view without changing its layout size, so the row keeps its height while
        // empty.
        setScaleX(0.f);
        setScaleY(0.f);
        mAdRequest = adRequest;
    }

    public void load() {
        Log.d(DEBUG_TAG, "LOAD REQUESTED");
        // Repeated calls while a request is in flight, or after it succeeded, are ignored.
        if (!isLoadingCurrentRequest && !hasLoadedCurrentRequest) {
            // With no request set, the listener is asked for one; it is stored but not started
            // until load is called again.
            if (mAdRequest == null) {
                if (mListener != null) {
                    setRetryAdRequest(mListener.onAdViewRetry(AdView.this));
                }
            } else {
                Log.d(DEBUG_TAG, "LOAD STARTING");
                hasLoadedCurrentRequest = false;
                isLoadingCurrentRequest = true;
                // A request replaced while in flight must not clear the flag of the one after it.
                final VP_APIRequest request = mAdRequest;
                VP_Services.getAPI().doAPIRequest(mAdRequest).promise().done(new DoneCallback<VP_HttpRequestResolved>() {
                    @Override
                    public void onDone(VP_HttpRequestResolved result) {
                        // mAd is replaced even when parsing yields null; in that case nothing is
                        // drawn and the listener is not called.
                        mAd = VP_ListViewAd.vpListViewAdFromJSONObject(result.getResponseObject());
                        if (mAd != null) {
                            hasLoadedCurrentRequest = true;
                            Log.d(DEBUG_TAG, "LISTVIEW AD MODEL CREATED");
                            // The loader sets the bitmap on this view itself; onLoadingComplete
                            // then runs setAdImageAnimated to mark the ad displayed and scale it
                            // in.
                            ImageLoader.getInstance().displayImage(mAd.getImageURL(), AdView.this, imageOptions, new ImageLoadingListener() {
                                @Override
                                public void onLoadingStarted(String imageUri, View view) {

                                }

                                @Override
                                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                                }

                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    if (loadedImage != null) {
                                        setAdImageAnimated(loadedImage);
                                    }
                                }

                                @Override
                                public void onLoadingCancelled(String imageUri, View view) {

                                }
                            });
                            // Fires as soon as the ad model exists, before its image has finished
                            // loading.
                            if (mListener != null) { mListener.onAdViewReady(mAd, position); }
                        }
                    }
                }).always(new AlwaysCallback<VP_HttpRequestResolved, VP_HttpRequestRejected>() {
                    @Override
                    public void onAlways(Promise.State state, VP_HttpRequestResolved resolved, VP_HttpRequestRejected rejected) {
                        // Runs after success and failure alike, so a response that parsed to null
                        // also frees load to be called again.
                        if (request == mAdRequest) { isLoadingCurrentRequest = false; }
                    }
                }).fail(new FailCallback<VP_HttpRequestRejected>() {
                    @Override
                    public void onFail(VP_HttpRequestRejected result) {
                        if (request == mAdRequest) { isLoadingCurrentRequest = false; }
                        Log.d(DEBUG_TAG, "FAILED");
                        // A failure marked CANCELLED is neither counted nor retried.
                        if (result.getFailedReason() != VP_HttpRequestRejected.REQUEST_FAILED_REASON.CANCELLED) {
                            retryRequests++;
                            // With the limit of 3, the first failure makes the count 1 and
                            // retries, and the second makes it 2 and retries. The third makes it 3
                            // and stops, so one setAdRequest gets at most three attempts.
                            if (mListener != null && retryRequests < 3) {
                                setRetryAdRequest(mListener.onAdViewRetry(AdView.this));
                                // Starts the replacement at once; if the listener returned null,
                                // load only asks it for another request without loading.
                                load();
                            }
                        }
                    }
                });
            }
        }
    }

    // TURN ON AN OLD AD AGAIN. this will put in the bitmap that corresponds to
    // the ad that is being set.

    public void setAd(VP_ListViewAd ad) {
        Log.d(DEBUG_TAG, "SETTING PREVIOUS AD IMAGE");
        mAd = ad;
        if (mAdRequest != null) {
            // The pending request is cancelled before the stored ad's image is loaded.
            mAdRequest.cancel();
        }
        setScaleX(0.f);
        setScaleY(0.f);
        // Uses the same disk-cached options, so an ad's image shown before can come from disk; it
        // appears without animation.
        ImageLoader.getInstance().displayImage(mAd.getImageURL(), AdView.this, imageOptions, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (loadedImage != null) {
                    setAdImageImmediately(loadedImage);
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
    }
}
