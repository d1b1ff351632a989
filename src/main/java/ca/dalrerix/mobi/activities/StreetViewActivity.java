/*
 * Opens a Street View panorama at the position of a property whose pid arrives as an intent extra.
 * The property is looked up in the data cache; on a miss, one item is requested through the
 * list-pids pane. onGetProperty then sets the action bar title and points the panorama at the
 * property. The panorama stays invisible until its first location arrives, then fades in and turns
 * to face the property. Camera tracking starts one second later so the automatic turn is not
 * reported. Any failure shows a dialog, and dismissing it in either way finishes the activity.
 */
package ca.dalrerix.mobi.activities;

import android.animation.Animator;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;

import ca.dalrerix.mobi.Libraries.VP_API.VP_HttpRequestRejected;
import ca.dalrerix.mobi.Libraries.VP_Analytics;
import ca.dalrerix.mobi.Libraries.VP_DataCache.VP_CacheData.VP_CacheData;
import ca.dalrerix.mobi.Libraries.VP_DataCache.VP_DataCache;
import ca.dalrerix.mobi.Models.VP_Property;
import ca.dalrerix.mobi.R;
import ca.dalrerix.mobi.VP_Services;

import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.StreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;
import com.google.maps.android.SphericalUtil;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

/**
 * StreetViewActivity provides a customized Street View implementation
 */
public class StreetViewActivity extends Activity implements
    DialogInterface.OnCancelListener, DialogInterface.OnClickListener,
    StreetViewPanorama.OnStreetViewPanoramaCameraChangeListener,
    StreetViewPanorama.OnStreetViewPanoramaChangeListener
{
    private static String DEBUG_TAG = "ACTIVITY DEBUG (STREETVIEW)";

    // Public parameters
    public static String PID_PARAM = "PID";

    private StreetViewPanoramaFragment mPanoramaFragment;
    private StreetViewPanorama mPanorama;
    private VP_Property mProperty;

    /**
     * True until the first panorama location arrives; that first arrival runs the fade-in and turn
     * instead of the position-changed event.
     */
    private boolean mIsStarting = true;
    /**
     * Set true one second after the initial camera animation starts, so camera moves caused by
     * that animation are not reported as view changes.
     */
    private boolean mMonitorCameraChanges = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        VP_Services.doBootstrap(getApplicationContext());
        super.onCreate(savedInstanceState);

        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_streetview);

        ActionBar actionBar = getActionBar();

        if (actionBar != null)
        {
            // A translucent black action bar, shown above the panorama.
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#cc000000")));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The spinner stays visible until the first panorama location arrives in
        // onStreetViewPanoramaChange.
        setProgressBarIndeterminateVisibility(true);

        mPanoramaFragment = (StreetViewPanoramaFragment) getFragmentManager()
                .findFragmentById(R.id.streetviewpanorama);

        // Hidden here and faded in only after the first panorama location arrives.
        mPanoramaFragment.getView().setAlpha(0);

        // Check the intent for an extra pid
        Intent intent = getIntent();

        String pid = intent.getExtras().getString(PID_PARAM);

        // Without a pid there is nothing to show, so the failure dialog is raised.
        if (pid != null)
        {
            // The cache is checked first; a network request is made only on a miss.
            mProperty = VP_Services.getDataCache().getVPPropertyWithPid(pid);

            if (mProperty == null)
            {
                List<String> pids = new ArrayList<>();

                pids.add(pid);

                RequestParams params = new RequestParams();

                // The request asks for a one-element pid list.
                params.put("pids", pids);

                VP_Services.getDataCache().
                    getPane(VP_DataCache.VP_DATACACHE_PANE.VP_DC_LISTPIDS, params).
                    done(new DoneCallback<VP_CacheData>()
                    {
                        @Override
                        public void onDone(VP_CacheData cacheData)
                        {
                            // Only the first returned item is used; an empty result is treated
                            // like a rejected request.
                            if (cacheData.getCacheItemArrayList().size() > 0)
                            {
                                mProperty = (VP_Property)cacheData.getCacheItemArrayList().get(0);
                                onGetProperty();
                            }
                            else
                            {
                                // Returned zero sized array?
                                fail();
                            }
                        }
                    }).
                    fail(new FailCallback<VP_HttpRequestRejected>()
                    {
                        @Override
                        public void onFail(VP_HttpRequestRejected httpRequestRejected)
                        {
                            fail();
                        }
                    });
            }
            else
            {
                onGetProperty();
            }
        }
        else
        {
            fail();
        }
    }

    // This is called when we've got the property passed in
    private void onGetProperty()
    {
        // Needs mProperty already set, either from the cache or from the pane request. An
        // unmappable property has no position to open, so it goes to fail.
        if (!mProperty.isUnmappable())
        {
            VP_Property.VP_STATUS status;

            boolean isLoggedIn = VP_Services.getUser().isLoggedIn();
            // Logged-out users see the logged-out status for properties that are not active IDX,
            // and no price.
            if (!isLoggedIn && !mProperty.isActiveIDX())
            {
                status = mProperty.getLoggedOutStatus();
            }
            else
            {
                status = mProperty.getStatus();
            }

            ActionBar actionBar = getActionBar();

            if (actionBar != null)
            {
                if (status != VP_Property.VP_STATUS.NA)
                {
                    // E.g. a status label and a formatted price give "label price"; when the price
                    // is hidden, the label is followed by a trailing space and an empty string.
                    actionBar.setTitle(String.format("%s %s",
                            VP_Property.statusLabelFromStatus(status),
                            (!isLoggedIn && !mProperty.isActiveIDX() ? "" : mProperty.getFormattedPrice())));

                    actionBar.setSubtitle(mProperty.getAddress());
                }
                else
                {
                    // With status NA, the address becomes the title and the label moves to the
                    // subtitle.
                    actionBar.setTitle(mProperty.getAddress());
                    actionBar.setSubtitle(VP_Property.statusLabelFromStatus(status));
                }
            }

            // If this returns null, no listeners are set and no position is requested, so the
            // spinner keeps showing and the view stays transparent.
            mPanorama = mPanoramaFragment.getStreetViewPanorama();

            if (mPanorama != null)
            {
                // Listeners are attached before setPosition so the location change it causes
                // reaches onStreetViewPanoramaChange.
                mPanorama.setOnStreetViewPanoramaChangeListener(this);
                mPanorama.setOnStreetViewPanoramaCameraChangeListener(this);

                // Set the position according to what was passed in
                mPanorama.setPosition(mProperty.getPosition());
            }
        }
        else
        {
            // Doesn't have location data for unmappable properties
            fail();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        VP_Services.getAnalytics().trackScreen(VP_Analytics.SCREEN.STREETVIEW);
        VP_Services.getAnalytics().trackEvent(VP_Analytics.EVENT_CATEGORY.STREETVIEW,
            VP_Analytics.EVENT_ACTION.STREETVIEW_OPENED);
    }

    /**
     * Builds the failure dialog. The pid is shown only when mProperty is set, and an empty string
     * is passed otherwise. OK goes to onClick and cancel goes to onCancel, and both finish the
     * activity.
     */
    private void fail()
    {
        // Show a failure message
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this,
                R.style.VP_Theme_DialogTheme);

        alertBuilder.setTitle(getString(R.string.failed_getting_property_title));
        alertBuilder.setMessage(getString(R.string.failed_getting_specific_property_message,
            mProperty != null ? mProperty.getPid() : ""));
        alertBuilder.setPositiveButton(R.string.ok, this);
        alertBuilder.setOnCancelListener(this);

        alertBuilder.create().show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean retVal;
        switch (item.getItemId())
        {
            // Up navigation simply closes this screen.
            case android.R.id.home:
            {
                finish();
                retVal = true;
            }
            break;

            default:
                retVal = super.onOptionsItemSelected(item);
        }

        return retVal;
    }

    @Override
    public void onStreetViewPanoramaChange(StreetViewPanoramaLocation streetViewPanoramaLocation)
    {
        // Did we load the position we're looking for?
        if (!mIsStarting)
        {
            // Only location changes after the first one are reported as the user moving.
            VP_Services.getAnalytics().trackEvent(VP_Analytics.EVENT_CATEGORY.STREETVIEW,
                VP_Analytics.EVENT_ACTION.PANORAMA_CHANGED_POSITION);
        }
        else
        {
            // Clearing the flag first makes this block run for the first location only.
            mIsStarting = false;
            setProgressBarIndeterminateVisibility(false);

            // Get the heading for this location
            LatLng startingPosition = streetViewPanoramaLocation.position;

            // Gives degrees clockwise from north, from the panorama to the property; e.g. a
            // panorama due south of the property gives about 0, facing north.
            double heading = SphericalUtil.computeHeading(startingPosition, mProperty.getPosition());

            // Only the bearing is set; the builder's defaults are used for tilt and zoom.
            final StreetViewPanoramaCamera camera = StreetViewPanoramaCamera.builder()
                .bearing((float)heading)
                .build();

            // Fade it in
            mPanoramaFragment.getView().animate().
                    alpha(1).
                    setDuration(250).
                    setListener(new Animator.AnimatorListener()
                    {
                        @Override
                        public void onAnimationStart(Animator animation)
                        {

                        }

                        // The camera turn starts only after the fade, so the rotation is visible.
                        @Override
                        public void onAnimationEnd(Animator animation)
                        {
                            // Then animate
                            mPanorama.animateTo(camera, 1000);

                            Runnable r = new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    mMonitorCameraChanges = true;
                                }
                            };

                            // A single-thread scheduler gives the one-second delay before camera
                            // changes start being reported.
                            ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();

                            // Wait a short amount of time before monitoring; the scheduled
                            // run still happens after shutdown, which then ends the thread.
                            worker.schedule(r, 1, TimeUnit.SECONDS);
                            worker.shutdown();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation)
                        {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation)
                        {

                        }
                    }).
                    start();
        }
    }

    /**
     * Pairs with the opened event sent in onResume.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        VP_Services.getAnalytics().trackEvent(VP_Analytics.EVENT_CATEGORY.STREETVIEW,
            VP_Analytics.EVENT_ACTION.STREETVIEW_CLOSED);
    }

    @Override
    public void onStreetViewPanoramaCameraChange(StreetViewPanoramaCamera streetViewPanoramaCamera)
    {
        // Camera moves before the delay expires, including the automatic turn toward the property,
        // are ignored.
        if (mMonitorCameraChanges)
        {
            VP_Services.getAnalytics().trackEvent(VP_Analytics.EVENT_CATEGORY.STREETVIEW,
                VP_Analytics.EVENT_ACTION.PANORAMA_CHANGED_VIEW);
        }
    }

    /**
     * The failure dialog's OK button closes the activity.
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int i)
    {
        finish();
    }

    /**
     * Backing out of the failure dialog also closes the activity.
     */
    @Override
    public void onCancel(DialogInterface dialogInterface)
    {
        finish();
    }
}
