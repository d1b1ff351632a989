/*
 * Shows one property's full listing screen. It takes the property ID from saved state or from the
 * launching intent. It uses the cached property when there is one and requests the overview data
 * from the server. On success, onDone pulls the overview, history and assessment sections out of
 * the response, and updateView fills the header, lists, pipeliner and a static map; the options
 * menu is then rebuilt so it offers jump entries only for loaded sections. Bad data or a failed
 * request leads to onFail's dialog, whose dismissal closes the screen and may send an error
 * report. Between onResume and onPause the screen listens to the user and the property, reloading
 * or redrawing on login changes, photo URLs, street view results and updates, and it hosts a photo
 * viewer fed from the property's photo URLs.
 */
package ca.dalrerix.mobi.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import ca.dalrerix.mobi.Fragments.LoginDialog;
import ca.dalrerix.mobi.Fragments.PhotoViewer.PhotoViewer;
import ca.dalrerix.mobi.Libraries.VP_API.VP_API;
import ca.dalrerix.mobi.Libraries.VP_API.VP_HttpRequestRejected;
import ca.dalrerix.mobi.Libraries.VP_API.VP_HttpRequestResolved;
import ca.dalrerix.mobi.Libraries.VP_Analytics;
import ca.dalrerix.mobi.Libraries.VP_DataCache.VP_DataCache;
import ca.dalrerix.mobi.Models.VP_Pipeliner;
import ca.dalrerix.mobi.Models.VP_Property;
import ca.dalrerix.mobi.Models.VP_User;
import ca.dalrerix.mobi.R;
import ca.dalrerix.mobi.VP_LocationManager;
import ca.dalrerix.mobi.VP_Services;
import ca.dalrerix.mobi.Views.Overview.Description;
import ca.dalrerix.mobi.Views.Overview.GenericList;
import ca.dalrerix.mobi.Views.Overview.Header;
import ca.dalrerix.mobi.Views.Overview.HistoryList;
import ca.dalrerix.mobi.Views.Overview.PipelinerView;
import ca.dalrerix.mobi.Views.Overview.RoomsList;
import ca.dalrerix.mobi.Views.Overview.SectionHeader;
import ca.dalrerix.mobi.Views.Overview.TaxesList;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.UiSettings;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;

import java.util.HashMap;
import java.util.Map;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for its own error dialog, thumbnail clicks, the login dialog, the photo
 * viewer, the user and the property, so most callbacks below are invoked by those objects and not
 * called from here.
 */
public class Overview extends Activity implements
        AlertDialog.OnCancelListener,
        DialogInterface.OnClickListener,
        View.OnClickListener,
        LoginDialog.LoginDialogInterface,
        PhotoViewer.OnPhotoViewerVisibilityChanged,
        PhotoViewer.PhotoViewerDataSupplier,
        VP_User.OnUserLoginChange,
        VP_Property.OnPropertyListener, GenericList.OnGenericListInteractionListener {

    // Debugging
    private static String DEBUG_TAG = "ACTIVITY DEBUG (OVERVIEW)";

    // Data
    private double THUMBNAIL_ASPECT_RATIO = .6526;

    // Image Loading
    private static DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(false)
            .cacheOnDisk(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();


    // PID Param Name
    private final String pidParamName = "PID";

    // Network
    private VP_HttpRequestRejected.REQUEST_FAILED_REASON mFailedReason;


    // ActionBar
    private ActionBar mActionBar;

    // Layouts
    private ImageView mFakeThumbnail;
    /**
     * The real masthead button sits over the fake thumbnail. Its alpha decides which of the two
     * gets the scroll parallax, and tapping it opens the photo viewer.
     */
    private ImageButton mThumbnailButton;
    private PipelinerView mPipelinerView;
    private Header mHeaderView;
    private GenericList mSpecificationsLayout, mDetailsLayout;
    private RoomsList mRoomsLayout;
    private TaxesList mTaxesLayout;
    private HistoryList mMLSHistoryLayout, mProvincialHistoryLayout;
    private ScrollView mScrollView;
    private LinearLayout mMapArea;
    private MapFragment mMapFragment;
    private Description mDescriptionLayout;
    /**
     * updatePhoto compares this against the first photo URL to skip reloading the same masthead;
     * while it is null, every call loads the image.
     */
    private String loadedMasthead = null;
    private Button mDirectionsButton, mStreetViewButton;

    // Data
    private String mPid;
    /**
     * The property being shown, either the cached instance or one built or updated from the
     * response. This activity is registered as its listener while resumed.
     */
    private VP_Property mProperty;
    /**
     * Parsed from the response's pipeliner object; while it is null, onCreateOptionsMenu adds no
     * agent entry.
     */
    private VP_Pipeliner mPipeliner;

    /**
     * Holds the response's data object. That object must itself hold a nested data object with
     * overview, history, assessment and pipeliner, plus a property object whenever the property
     * was fetched without the cache.
     */
    private JSONObject mResponse;
    /**
     * Optional sections set by onDone. Each is null when its key is missing or JSON null, which
     * leaves its view unfilled and its menu entry out.
     */
    private JSONObject mSpecifications;
    private JSONObject mDetails;
    private JSONArray mRooms;
    private String mDescription;
    /**
     * Only assigned when the assessment lookup succeeds, so a response without it keeps the value
     * from any earlier load.
     */
    private JSONObject mTaxes;
    /**
     * Both history arrays are required; onDone fails the whole load when either one is absent.
     */
    private JSONArray mMLSHistory;
    private JSONArray mProvincialHistory;

    // Fragments
    private LoginDialog mLoginDialog;
    /**
     * Created and added on the first showPhotoViewer call that finds photos, then shown and hidden
     * in place afterwards.
     */
    private PhotoViewer mPhotoViewer;

    // Menu Items (only set if they have data)
    private MenuItem mPhotosMenuItem;
    /**
     * Every item is added with id Menu.NONE, so onOptionsItemSelected tells them apart by
     * comparing these references.
     */
    private MenuItem mStreetViewMenuItem;
    private MenuItem mDirectionsMenuItem;
    private MenuItem mAgentMenuItem;
    private MenuItem mDetailsMenuItem;
    private MenuItem mDescriptionMenuItem;
    private MenuItem mAssessmentMenuItem;
    private MenuItem mSalesHistoryMenuItem;
    private MenuItem mMapMenuItem;


    /**
     * Wires up views and listeners, reads the PID from saved state or the intent, then starts the
     * cache-first load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        VP_Services.doBootstrap(getApplicationContext());
        // requestWindowFeature must run before content is added, so it comes before
        // setContentView. It enables the action bar spinner that requestProperty turns on while
        // loading.
        requestWindowFeature(android.view.Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_overview);

        if(mProperty != null) return;

        mActionBar = getActionBar();

        if(mActionBar != null){
            // #cc000000 is black at about 80% opacity.
            mActionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#cc000000")));
            mActionBar.setDisplayHomeAsUpEnabled(true);
        }


        mScrollView =(ScrollView) findViewById(R.id.container_scrollview);
        mFakeThumbnail = (ImageView)findViewById(R.id.overview_fake_thumb);
        mThumbnailButton = (ImageButton)findViewById(R.id.overview_thumb);
        mHeaderView = (Header) findViewById(R.id.overview_header);
        mDescriptionLayout = (Description) findViewById(R.id.overview_description);
        // Thumbnail taps go to onClick(View), which opens the photo viewer.
        mThumbnailButton.setOnClickListener(this);

        mPipelinerView = (PipelinerView)findViewById(R.id.overview_pipeliner);

        mSpecificationsLayout = (GenericList) findViewById(R.id.overview_specifications_list);
        mDetailsLayout = (GenericList)findViewById(R.id.overview_details_list);

        mRoomsLayout = (RoomsList)findViewById(R.id.overview_rooms_list);

        mTaxesLayout = (TaxesList)findViewById(R.id.overview_taxes);

        mMLSHistoryLayout = (HistoryList)findViewById(R.id.overview_mls_history);
        mProvincialHistoryLayout = (HistoryList)findViewById(R.id.overview_provincial_history);

        mMapArea = (LinearLayout)findViewById(R.id.overview_map_area);

        mStreetViewButton = (Button)this.findViewById(R.id.overview_streetviewbutton);
        mDirectionsButton = (Button)this.findViewById(R.id.overview_directionsbutton);

        mDirectionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VP_Services.getAnalytics().trackEvent(VP_Analytics.EVENT_CATEGORY.OVERVIEW, VP_Analytics.EVENT_ACTION.OVERVIEW_TAPPED_BUTTON, "DIRECTIONS");
                showDirections();
            }
        });

        mStreetViewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VP_Services.getAnalytics().trackEvent(VP_Analytics.EVENT_CATEGORY.OVERVIEW, VP_Analytics.EVENT_ACTION.OVERVIEW_TAPPED_BUTTON, "STREETVIEW");
                showStreetView();
            }
        });

        // Parallax for the masthead: while the scroll offset is less than the fake thumbnail's
        // height, the visible image moves down by half the offset. For example, scrollY 301 with a
        // 705 px thumbnail gives a translation of 150, by integer division. Past that height it
        // snaps back to 0. The real button is moved unless it is fully transparent, as it is while
        // loading or when there are no photos.
        mScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                ViewGroup.LayoutParams layout = mScrollView.getLayoutParams();
                int scrollY = mScrollView.getScrollY();

                View reference = mThumbnailButton.getAlpha() != 0.f ? mThumbnailButton : mFakeThumbnail;
                reference.setTranslationY(scrollY < mFakeThumbnail.getHeight() ? scrollY / 2 : 0);
            }
        });

        // A recreated activity takes the PID saved by onSaveInstanceState; a new one reads it from
        // the intent extras under the same key.
        if(savedInstanceState != null){
            mPid = savedInstanceState.getString(pidParamName);
        }else{
            Intent i = getIntent();
            Bundle args = i.getExtras();

            mPid = args.getString(pidParamName, null);
        }

        // true means try the data cache first; requestProperty falls back to a full fetch when the
        // PID is not cached.
        requestProperty(true);
    }

    /**
     * Launches DirectionsActivity with pid placed on intent
     */
    private void showDirections(){
        // Directions need location, so with location services off only a toast is shown.
        if(!VP_LocationManager.isLocationServicesEnabled())
            Toast.makeText(this, R.string.map_locationservices_disabled, Toast.LENGTH_SHORT).show();
        else{
            Intent directionsLaunch = new Intent();
            directionsLaunch.setAction(this.getString(R.string.action_directions));
            directionsLaunch.putExtra(DirectionsActivity.PID_PARAM, mProperty.getPid());
            startActivity(directionsLaunch);
        }
    }

    /**
     * Launches StreetViewActivity with the pid placed on the intent
     */
    private void showStreetView(){
        // Covers both a property that has not loaded yet and one whose street view check came back
        // negative. The dialog's OK button only closes it.
        if(mProperty == null || !mProperty.hasStreetView()){
            new AlertDialog.Builder(this)
                    .setIcon(R.drawable.ic_no_streetview)
                    .setTitle(R.string.streetview_unavailable_title)
                    .setMessage(R.string.streetview_unavailable_message)
                    .setPositiveButton(R.string.ok, null)
                    .create()
                    .show();
        }else{
            // Launched by action string, not by class, with the PID under StreetViewActivity's
            // key.
            Intent streetViewLaunch = new Intent();
            streetViewLaunch.setAction(this.getString(R.string.action_streetview));
            streetViewLaunch.putExtra(StreetViewActivity.PID_PARAM, mProperty.getPid());
            startActivity(streetViewLaunch);
        }
    }

    /**
     * Requests Property object from the VP Server. If it's cached in memory then it just uses that object
     */
    private void requestProperty(final boolean useCache){
        // Detaches from the current property first, so a reload that swaps in another instance
        // leaves no old listener behind; the branches below add the listener to the new one.
        if(mProperty != null) mProperty.removePropertyListener(this);

        Log.d(DEBUG_TAG, "USE CACHE " + String.format("%b", useCache));
        // Check cache if told
        if(useCache){
            // On a cache hit the property is reused as is, and the response is then only read for
            // the overview sections.
            VP_Property cachedProperty = VP_Services.getDataCache().getVPPropertyWithPid(mPid);
            if(cachedProperty != null){
                 mProperty = cachedProperty;

                mProperty.addPropertyListener(this);
            }else{
                // Not cached (e.g. an omnibox result): fetch it with its property object.
                requestProperty(false);
                return;
            }
        }

        // While loading, the title shows a getting-property message and the spinner runs until the
        // always callback hides it.
        if(mActionBar != null){
            setProgressBarIndeterminateVisibility(true);
            mActionBar.setTitle(getString(R.string.getting_property));
            mActionBar.setSubtitle(null);
        }

        // The second argument is true exactly when useCache is false, which is the case where the
        // done callback reads and requires a property object in the response.
        VP_Services.getAPI().doAPIRequest(VP_API.getOverviewRequestForPID(mPid, useCache ? false : true)).promise()
                .done(new DoneCallback<VP_HttpRequestResolved>() {
                    @Override
                    public void onDone(VP_HttpRequestResolved result) {
                        try {
                            // Keeps only the data object; onDone and updateView read further
                            // nested objects from it.
                            mResponse = result.getResponseObject().getJSONObject("data");

                            if(!useCache){
                                // no property data in the response
                                if(mResponse.isNull("property")){
                                    // A missing or null property is treated as invalid data and
                                    // ends in the failure dialog.
                                    onFail();
                                    return;
                                }

                                // update or create property with downloaded data
                                try{
                                    VP_Property parsedProperty = VP_Property.vpPropertyFromJSON(mResponse.getJSONObject("property"));

                                    // When the cache already holds an instance with this PID, that
                                    // instance is updated with the downloaded JSON and kept
                                    // instead of the freshly parsed one, so the cache and this
                                    // screen share one object.
                                    VP_Property propThatAlreadyExists = VP_Services.getDataCache().getVPPropertyWithPid(parsedProperty.getPid());

                                    if(propThatAlreadyExists != null){
                                        Log.d(DEBUG_TAG, "UPDATING PROPERTY");
                                        propThatAlreadyExists.updateWithJsonObject(mResponse.getJSONObject("property"));
                                        mProperty = propThatAlreadyExists;
                                    }else{
                                        mProperty = parsedProperty;
                                    }

                                    // Registers before onDone runs checkStreetView and updateView
                                    // runs getPhotos, whose results come back through the property
                                    // listener callbacks.
                                    mProperty.addPropertyListener(Overview.this);
                                    Overview.this.onDone();
                                }catch(VP_Property.VP_PropertyException e){
                                    Log.d(DEBUG_TAG, e.getMessage());
                                    onFail();
                                }
                            }else{
                                // Cache path: mProperty was already set and registered, so only
                                // the sections need processing.
                                Overview.this.onDone();
                            }
                        }catch(JSONException e){
                            // A response without a data object ends in the same failure dialog.
                            Log.d(DEBUG_TAG, e.getMessage());
                            onFail();
                        }
                    }
                })
                .fail(new FailCallback<VP_HttpRequestRejected>() {
                    @Override
                    public void onFail(VP_HttpRequestRejected result) {
                        Log.d(DEBUG_TAG, result.getMessage());
                        Overview.this.onFail();
                        // Stored after onFail, so the request's own reason decides the report.
                        mFailedReason = result.getFailedReason();
                    }
                })
                .always(new AlwaysCallback<VP_HttpRequestResolved, VP_HttpRequestRejected>() {
                    @Override
                    public void onAlways(Promise.State state, VP_HttpRequestResolved resolved, VP_HttpRequestRejected rejected) {
                        // Runs on both outcomes, so the spinner is turned off after success and
                        // after failure.
                        Overview.this.setProgressBarIndeterminateVisibility(false);
                    }
                });

    }

    /**
     * Called after property data is retrieved from VP Server, validates property data
     */
    private void onDone(){
        // Starts the street view availability check. Its result arrives in
        // onPropertyStreetViewDetermined, which recolours the street view button.
        mProperty.checkStreetView();

        // Adds the property to the cache's recent pane on every successful load, including reloads
        // after login changes.
        VP_Services.getDataCache().addItemToPane(VP_DataCache.VP_DATACACHE_PANE.VP_DC_RECENT, mProperty);

        try{
            // mResponse is already the response's data object; overview and history sit one level
            // deeper, in a second data object.
            JSONObject allData = mResponse.getJSONObject("data");
            JSONObject overviewData = allData.getJSONObject("overview");

            // isNull is true for both a missing key and a JSON null, so an absent section becomes
            // null instead of throwing. A present key of the wrong type still throws and fails the
            // load.
            mSpecifications = !overviewData.isNull("Specifications") ? overviewData.getJSONObject("Specifications") : null;
            mDetails = !overviewData.isNull("Details") ? overviewData.getJSONObject("Details") : null;
            mRooms = !overviewData.isNull("Rooms") ? overviewData.getJSONArray("Rooms") : null;
            mDescription = !overviewData.isNull("Description") ? overviewData.getString("Description") : null;

            // Unlike the overview sections, history and both of its arrays are required: any
            // missing key throws and fails the whole load.
            JSONObject historyData = allData.getJSONObject("history");

            mMLSHistory = historyData.getJSONArray("history");

            mProvincialHistory = historyData.getJSONArray("property_history");

            // Assessment is optional: its own try block logs a missing key and leaves mTaxes as it
            // was.
            try{
                mTaxes = allData.getJSONObject("assessment");
            }catch(JSONException e){
                Log.d(DEBUG_TAG, e.getMessage());
            }
        }catch(JSONException e){
            Log.d(DEBUG_TAG, e.getMessage());
            onFail();
            return;
        }

        // Views are filled before the menu is invalidated, so onCreateOptionsMenu runs with the
        // section fields set and adds entries only for sections with data.
        updateView();
        invalidateOptionsMenu();

        //show container
        findViewById(R.id.overview_container).animate()
                .alpha(1)
                .setDuration(250)
                .start();
    }

    /**
     * Called after either invalid data or network request fails, shows an error dialog that closes the screen
     */
    private void onFail(){
        // Invalid data is reported as INVALID_RESPONSE; a failed request's fail callback then
        // stores its own reason, so a cancelled or offline request sends no error report.
        mFailedReason = VP_HttpRequestRejected.REQUEST_FAILED_REASON.INVALID_RESPONSE;

        // Both the positive button and cancelling go to this activity's dialog callbacks, which
        // close the screen and may report the error.
        AlertDialog.Builder builder = new AlertDialog.Builder(Overview.this, R.style.VP_Theme_DialogTheme);

        builder.setTitle(getString(R.string.failed_getting_property_title));
        builder.setMessage(getString(R.string.failed_getting_specific_property_message, mPid));
        builder.setPositiveButton(R.string.ok, this);
        builder.setOnCancelListener(this);

        AlertDialog ad = builder.create();
        ad.show();
    }

    /**
     * Called once all data has been retrieved from VP Server and validated so views can be managed
     */
    private void updateView(){
        Log.d(DEBUG_TAG, "UPDATING VIEW CALLED");

        // Login state decides what is shown. Logged-in users and active IDX listings get the full
        // status, and everyone else gets the logged-out status. The price appears only when the
        // user is logged in or the listing is IDX.
        boolean userLoggedIn = VP_Services.getUser().isLoggedIn();
        VP_Property.VP_STATUS propertyStatus = (userLoggedIn || mProperty.isActiveIDX()) ? mProperty.getStatus() : mProperty.getLoggedOutStatus();

        // With a known status, the title is the status label followed by the price (or an empty
        // string) and the subtitle is the address. For NA the address becomes the title and the
        // label the subtitle.
        if(propertyStatus != VP_Property.VP_STATUS.NA){
            mActionBar.setTitle(String.format("%s %s", VP_Property.statusLabelFromStatus(propertyStatus),
                    (userLoggedIn || mProperty.isIDX()) ? mProperty.getFormattedPrice() : ""));

            mActionBar.setSubtitle(mProperty.getAddress());
        }else{
            mActionBar.setTitle(mProperty.getAddress());
            mActionBar.setSubtitle(VP_Property.statusLabelFromStatus(propertyStatus));
        }

        // fetch photo urls if they haven't been downloaded yet
        if(!mProperty.hasDownloadedPhotoUrls()) mProperty.getPhotos();

        // Shows whatever URLs are known now; when getPhotos finishes, onPhotoURLsDownloaded calls
        // updatePhoto again.
        updatePhoto();

        mHeaderView.setProperty(mProperty);

        try{
            // A missing pipeliner object skips the pipeliner view entirely. One that is present
            // but cannot be parsed still gives the view the property, and mPipeliner keeps its
            // earlier value.
            JSONObject pipelinerJSON = mResponse.getJSONObject("data").getJSONObject("pipeliner");

            mPipelinerView.setProperty(mProperty);

            try{
                mPipeliner = VP_Pipeliner.vpPipelinerFromJSON(pipelinerJSON);
                mPipelinerView.setPipeliner(mPipeliner);
            }catch(VP_Pipeliner.VP_PipelinerException e){
                Log.d(DEBUG_TAG, "BAD PIPELINER"); // no big deal
            }
        }catch(JSONException e){
            Log.d(DEBUG_TAG, "NO PIPELINER");
        }

        // Optional sections are filled only when present; an absent one keeps whatever its view
        // already showed.
        if(mSpecifications != null){
            mSpecificationsLayout.setTextHeader(getString(R.string.overview_specifications));
            mSpecificationsLayout.setData(mSpecifications);
        }

        if(mDetails != null){
            mDetailsLayout.setTextHeader(getString(R.string.overview_details));
            mDetailsLayout.setData(mDetails);
        }

        if(mDescription != null){
            mDescriptionLayout.setTextHeader(getString(R.string.overview_description));
            mDescriptionLayout.setData(mDescription);
        }

        if(mRooms != null){
            mRoomsLayout.setTextHeader(getString(R.string.overview_rooms));
            mRoomsLayout.setData(mRooms);
        }

        // Taxes and both histories are always passed on, even when null, and each list gets this
        // activity as its listener.
        mTaxesLayout.setData(mTaxes);
        mTaxesLayout.setListener(this);

        mMLSHistoryLayout.setTextHeader(getString(R.string.overview_mls_history));
        mMLSHistoryLayout.setData(mMLSHistory, HistoryList.HISTORY_TYPE.MLS);
        mMLSHistoryLayout.setListener(this);

        mProvincialHistoryLayout.setTextHeader(getString(R.string.overview_provincial_history));
        mProvincialHistoryLayout.setData(mProvincialHistory, HistoryList.HISTORY_TYPE.PROVINCIAL);
        mProvincialHistoryLayout.setListener(this);

        // Looked up again on every call from the fragment declared in the layout.
        mMapFragment = (MapFragment)getFragmentManager().findFragmentById(R.id.overview_map_fragment);

        // Unmappable properties hide the whole map area, and onCreateOptionsMenu also leaves out
        // the map, directions and street view entries for them.
        if(mProperty.isUnmappable()){
            mMapArea.setVisibility(View.GONE);
        }else{
            mMapArea.setVisibility(View.VISIBLE);

            SectionHeader mapTitle = (SectionHeader)mMapArea.findViewById(R.id.overview_map_title);
            mapTitle.setText(getResources().getString(R.string.overviewmenu_map));

            // Sizing waits for layout because it needs the area's measured width: the height is
            // 62.5% of it, so 1080 px wide gives 675 px.
            mMapArea.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    View mapView = mMapFragment.getView();

                    // Until the fragment has a view, the listener stays registered and retries on
                    // the next layout pass; it removes itself after the first successful setup.
                    if(mapView != null){
                        int h = (int)Math.round(mMapArea.getMeasuredWidth() * .625);
                        mapView.setPadding(15, 15, 15, 15);
                        ((ViewGroup) mapView).setClipChildren(true);
                        mapView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, h));

                        GoogleMap map = mMapFragment.getMap();
                        UiSettings settings = mMapFragment.getMap().getUiSettings();

                        // Centres at zoom 14 on the property and adds its pin. With controls and
                        // gestures disabled, the map is a static preview.
                        map.moveCamera(CameraUpdateFactory.newLatLngZoom(mProperty.getPosition(), 14));
                        map.addMarker(mProperty.getMapPin());

                        settings.setZoomControlsEnabled(false);
                        settings.setAllGesturesEnabled(false);

                        mMapArea.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }

                }
            });
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        VP_Services.getAnalytics().trackScreen(VP_Analytics.SCREEN.OVERVIEW);
        // Paired with removeListener in onPause, so login changes are only handled while the
        // screen is in the foreground.
        VP_Services.getUser().addListener(this);
        // onPause removed it; the property's photo, street view and update callbacks resume here.
        if(mProperty != null) mProperty.addPropertyListener(this);

        final View fakeThumbnail = findViewById(R.id.overview_fake_thumb);
        final View realThumbnail = findViewById(R.id.overview_thumb);

        // Gives both thumbnails the same height once the fake one has a width: 1080 px times
        // 0.6526 rounds to 705 px. The listener then unregisters itself.
        fakeThumbnail.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewGroup.LayoutParams layout = fakeThumbnail.getLayoutParams();
                layout.height = (int)Math.round(fakeThumbnail.getWidth() * THUMBNAIL_ASPECT_RATIO);

                fakeThumbnail.setLayoutParams(layout);
                // Sharing one LayoutParams object keeps the real button exactly the size of the
                // fake thumbnail.
                realThumbnail.setLayoutParams(layout);

                try{
                    fakeThumbnail.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }catch(NoSuchMethodError e){
                    // this should support earlier devices.. just make sure we clear the listener down
                    fakeThumbnail.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.d(DEBUG_TAG, "OPTIONS MENU BEING CREATED");
        // Order values 100 to 108 fix the menu order. Photos is always added but stays disabled
        // until the property has photo URLs.
        mPhotosMenuItem = menu.add(Menu.NONE, Menu.NONE, 100, R.string.overviewmenu_photos);
        mPhotosMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        mPhotosMenuItem.setEnabled(mProperty != null && !mProperty.getPhotoUrls().isEmpty());

        // The other entries exist only for loaded sections; each load rebuilds the menu through
        // invalidateOptionsMenu.
        if(mPipeliner != null) mAgentMenuItem = menu.add(Menu.NONE, Menu.NONE, 101, R.string.overviewmenu_agent);
        if(mDetails != null) mDetailsMenuItem = menu.add(Menu.NONE, Menu.NONE, 102, R.string.overview_details);
        if(mDescription != null) mDescriptionMenuItem = menu.add(Menu.NONE, Menu.NONE, 103, R.string.overview_description);
        if(mTaxes != null) mAssessmentMenuItem = menu.add(Menu.NONE, Menu.NONE, 104, R.string.overviewmenu_assessmenthistory);
        if(mMLSHistory != null || mProvincialHistory != null) mSalesHistoryMenuItem = menu.add(Menu.NONE, Menu.NONE, 105, R.string.overviewmenu_saleshistory);

        // Map, directions and street view entries need a mappable, loaded property, matching the
        // visible map area.
        if(mProperty != null && !mProperty.isUnmappable()){
            mMapMenuItem = menu.add(Menu.NONE, Menu.NONE, 106, R.string.overviewmenu_map);
            mDirectionsMenuItem = menu.add(Menu.NONE, Menu.NONE, 107, R.string.overviewmenu_directions);
            mStreetViewMenuItem = menu.add(Menu.NONE, Menu.NONE, 108, R.string.overviewmenu_streetview);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for items handled here; otherwise the framework's result replaces it.
        boolean returnValue = true;

        if(item == mPhotosMenuItem){
            showPhotoViewer();

            VP_Services.getAnalytics().trackEvent(VP_Analytics.EVENT_CATEGORY.OVERVIEW, VP_Analytics.EVENT_ACTION.OVERVIEW_TAPPED_MENU, "PHOTOS");
        }else if(item == mStreetViewMenuItem){
            showStreetView();

            VP_Services.getAnalytics().trackEvent(VP_Analytics.EVENT_CATEGORY.OVERVIEW, VP_Analytics.EVENT_ACTION.OVERVIEW_TAPPED_MENU, "STREETVIEW");
        }else if(item == mDirectionsMenuItem){
            showDirections();
        }else{
            // Section entries scroll the page to their view. Details jumps to the specifications
            // list and sales history to the MLS history list.
            if(item == mMapMenuItem || item == mAgentMenuItem || item == mDetailsMenuItem || item == mDescriptionMenuItem || item == mAssessmentMenuItem || item == mSalesHistoryMenuItem) {
                float sectionY = 0.f;
                String eventName = "";

                if (item == mMapMenuItem) {
                    sectionY = mMapArea.getY();
                    eventName = "MAP";
                } else if (item == mAgentMenuItem) {
                    sectionY = mPipelinerView.getY();
                    eventName = "AGENT";
                } else if (item == mDetailsMenuItem) {
                    sectionY = mSpecificationsLayout.getY();
                    eventName = "DETAILS";
                } else if (item == mDescriptionMenuItem) {
                    sectionY = mDescriptionLayout.getY();
                    eventName = "DESCRIPTION";
                } else if (item == mAssessmentMenuItem) {
                    sectionY = mTaxesLayout.getY();
                    eventName = "ASSESSMENT";
                } else if (item == mSalesHistoryMenuItem) {
                    sectionY = mMLSHistoryLayout.getY();
                    eventName = "SALES HISTORY";
                }

                VP_Services.getAnalytics().trackEvent(VP_Analytics.EVENT_CATEGORY.OVERVIEW, VP_Analytics.EVENT_ACTION.OVERVIEW_TAPPED_MENU, eventName);

                // Adds the thumbnail height to the section's Y position, so 705 + 1200 gives a
                // scroll target of 1905.
                final int pos = Math.round(mThumbnailButton.getHeight() + sectionY);

                // Posted so the smooth scroll runs on a later pass of the scroll view's message
                // queue, not inside the menu callback.
                mScrollView.post(new Runnable() {
                    public void run() {
                        mScrollView.smoothScrollTo(0, pos);
                    }
                });
            }

            // Section items reach this switch too; their id is Menu.NONE, not home, so they fall
            // through to the superclass, whose result is returned.
            switch (item.getItemId()) {
                case android.R.id.home:
                    finish();
                    break;
                default:
                    returnValue = super.onOptionsItemSelected(item);
            }
        }

        return returnValue;
    }

    /**
     * Back or an outside touch on the error dialog closes the screen, then reports the failure if
     * its reason qualifies.
     */
    @Override
    public void onCancel(DialogInterface dialogInterface) {
        finish();
        notifyVPOfBadAPIRequest();
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The error dialog's OK button does the same as cancelling it.
        finish();
        notifyVPOfBadAPIRequest();
    }

    /**
     * Reports only INVALID_RESPONSE and SERVER_ERROR; any other reason, or none at all, sends
     * nothing.
     */
    private void notifyVPOfBadAPIRequest(){
        if(mFailedReason == VP_HttpRequestRejected.REQUEST_FAILED_REASON.INVALID_RESPONSE || mFailedReason == VP_HttpRequestRejected.REQUEST_FAILED_REASON.SERVER_ERROR){
            Map<String, String> additionalAPIRequestBody = new HashMap<String, String>();
            // The report body carries the device manufacturer and model, the OS release and a
            // fixed build value, and the message names the PID.
            additionalAPIRequestBody.put("DEVICE", String.format("%s %s", Build.MANUFACTURER, Build.MODEL));
            additionalAPIRequestBody.put("ANDROID_API_VERSION", Build.VERSION.RELEASE);
            additionalAPIRequestBody.put("APP_BUILD_VERSION", String.format("%d", 12310));

            VP_Services.getAPI().doAPIRequest(VP_API.getAndroidErrorRequest(this.toString(), additionalAPIRequestBody, String.format("Failed to load overview for PID: %s", mPid)));
        }
    }

    private void updatePhoto(){
        // With no photos the real button is hidden, so the fake thumbnail shows and takes the
        // parallax; otherwise the first URL is used as the masthead.
        if(mProperty.getPhotoUrls().size() == 0)
            mThumbnailButton.setAlpha(0.f);
        else if(loadedMasthead == null || !loadedMasthead.equals(mProperty.getPhotoUrls().get(0)))
            ImageLoader.getInstance().displayImage(mProperty.getPhotoUrls().get(0),
                    mThumbnailButton,
                    imageOptions,
                    new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String s, View view) {
                            // Hidden while loading. onLoadingComplete fades it back in, while a
                            // failed or cancelled load leaves it hidden.
                            mThumbnailButton.setAlpha(0.f);
                        }

                        @Override
                        public void onLoadingFailed(String s, View view, FailReason failReason) {

                        }

                        @Override
                        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                            if(bitmap != null){
                                // Fades in over 250 ms after a 250 ms delay.
                                mThumbnailButton.setImageBitmap(bitmap);
                                mThumbnailButton.animate()
                                        .alpha(1.f)
                                        .setStartDelay(250)
                                        .setDuration(250)
                                        .start();
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String s, View view) {

                        }
                    },
                    new ImageLoadingProgressListener() {
                        @Override
                        public void onProgressUpdate(String s, View view, int current, int total) {

                        }
                    });
    }

    @Override
    public void onPhotoURLsDownloaded(VP_Property prop) {
        // Ignores events from any property instance other than the one shown.
        if(prop == mProperty) updatePhoto();
    }

    @Override
    public void onPropertyFollowed(VP_Property prop, boolean followed) {
        // so far nothing to show here
    }

    @Override
    public void onPropertyUpdated(VP_Property prop) {
        // Redraws from the sections already extracted; it does not fetch again.
        if(prop == mProperty) updateView();
    }

    @Override
    public void onPropertyStreetViewDetermined(VP_Property prop) {
        Log.d(DEBUG_TAG, "DETERMINED");
        if(prop == mProperty){
            Log.d(DEBUG_TAG, "IS SAME");
            // Blue when street view exists, grey otherwise. The button stays clickable, and in the
            // grey case showStreetView shows the unavailable dialog.
            mStreetViewButton.setBackground(getResources().getDrawable(prop.hasStreetView() ? R.drawable.selector_button_blue : R.drawable.selector_button_grey));
        }
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // Counts each opening of the menu, then lets the framework open it.
        VP_Services.getAnalytics().trackEvent(VP_Analytics.EVENT_CATEGORY.OVERVIEW, VP_Analytics.EVENT_ACTION.OVERVIEW_TAPPED_MENU);
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public void onClick(View view){
        // Only the thumbnail uses this listener; the directions and street view buttons have their
        // own.
        if(view == mThumbnailButton){
            VP_Services.getAnalytics().trackEvent(VP_Analytics.EVENT_CATEGORY.OVERVIEW, VP_Analytics.EVENT_ACTION.OVERVIEW_TAPPED_MASTHEAD);

            showPhotoViewer();
        }
    }

    private void showPhotoViewer(){
        // Logged even when no viewer opens because there are no photos.
        VP_Services.getAnalytics().trackEvent(VP_Analytics.EVENT_CATEGORY.PHOTOVIEWER, VP_Analytics.EVENT_ACTION.PHOTOVIEWER_OPENED);

        // The first call creates the fragment and adds it to the wrapper view, but only when
        // photos exist; later calls just show it.
        if(mPhotoViewer == null){
            if(mProperty.getPhotoUrls().size() > 0){
                mPhotoViewer = new PhotoViewer();

                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.add(R.id.overview_wrapper, mPhotoViewer);
                ft.commit();
            }
        }else{
            mPhotoViewer.show();
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment){
        super.onAttachFragment(fragment);

        // Titles the new viewer with the address and a photo count, so 3 photos gives "3" followed
        // by the plural string for 3.
        if(fragment == mPhotoViewer){
            mPhotoViewer.setTitle(mProperty.getAddress());
            mPhotoViewer.setSubtitle(String.format("%d %s",
                    mProperty.getPhotoUrls().size(),
                    getResources().getQuantityString(R.plurals.photos, mProperty.getPhotoUrls().size()) ));
        }
    }

    @Override
    protected void onStop(){
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved so onCreate can load the same property again after recreation.
        outState.putString(pidParamName, mPid);

        super.onSaveInstanceState(outState);
    }

    @Override
    public int photoViewerItemCount(PhotoViewer photoViewer) {
        // Both supplier methods read mProperty's URL list, so count and positions match that list
        // at call time.
        return mProperty.getPhotoUrls().size();
    }

    @Override
    public Object dataSourceForPhoto(PhotoViewer photoViewer, int position) {
        return mProperty.getPhotoUrls().get(position);
    }

    @Override
    public void onBackPressed(){
        // Back first closes an open photo viewer; only when none is showing does it leave the
        // screen.
        if(mPhotoViewer != null && mPhotoViewer.isShowing()){
            VP_Services.getAnalytics().trackEvent(VP_Analytics.EVENT_CATEGORY.PHOTOVIEWER, VP_Analytics.EVENT_ACTION.PHOTOVIEWER_CLOSED, "VIA BACK BUTTON");

            mPhotoViewer.hide();
        }else{
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause(){
        super.onPause();
        // Mirrors onResume's registrations.
        VP_Services.getUser().removeListener(this);
        
        if(mProperty != null) mProperty.removePropertyListener(this);
    }

    @Override
    public void onUserLogin(VP_User user) {
        // Fetches again without the cache because the status and price shown depend on login.
        requestProperty(false);
    }

    @Override
    public void onUserLogout(VP_User user) {
        // Redraws at once from the current data so the logged-out rules apply immediately, then
        // again when the fetch completes through onDone.
        requestProperty(false);
        updateView();
    }

    @Override
    public void onRequestLogin() {
        // The dialog is created once and reused for later requests.
        if(mLoginDialog != null){
            mLoginDialog.show();
        } else {
            mLoginDialog = new LoginDialog();

            mLoginDialog.show(getFragmentManager(), "LOGIN");
        }
    }

    @Override
    public void onLoginDialogSuccess(VP_User user) {
        VP_Services.getAnalytics().trackEvent(VP_Analytics.EVENT_CATEGORY.OVERVIEW, VP_Analytics.EVENT_ACTION.OVERVIEW_LOGIN);
        VP_Services.getAnalytics().trackEvent(VP_Analytics.EVENT_CATEGORY.USER, VP_Analytics.EVENT_ACTION.LOGIN_REQUEST, "OVERVIEW - SUCCESS");
    }

    @Override
    public void onLoginDialogFail(VP_HttpRequestRejected vpHttpRequestRejected) {
        // Cancelled and network-unavailable failures are not counted as login failures.
        VP_HttpRequestRejected.REQUEST_FAILED_REASON failedReason = vpHttpRequestRejected.getFailedReason();

        if(failedReason != VP_HttpRequestRejected.REQUEST_FAILED_REASON.CANCELLED && failedReason != VP_HttpRequestRejected.REQUEST_FAILED_REASON.NETWORK_UNAVAILABLE)
            VP_Services.getAnalytics().trackEvent(VP_Analytics.EVENT_CATEGORY.USER, VP_Analytics.EVENT_ACTION.LOGIN_REQUEST, "OVERVIEW - FAIL");
    }

    @Override
    public void onLoginDialogDismissed() {
        // Cancels the pending login and resets the dialog, so its next show starts fresh.
        VP_Services.getUser().cancelLogin();
        mLoginDialog.reset();
        mLoginDialog.dismiss();
    }

    @Override
    public void onPhotoViewerVisibilityChanged(boolean isVisible) {
        // clear bitmaps when photoviewer closes..
        if(!isVisible){
            // System.gc is only a request to the runtime; the cache clear is what drops the
            // loader's references.
            ImageLoader.getInstance().clearMemoryCache();
            System.gc();
        }
    }
}
