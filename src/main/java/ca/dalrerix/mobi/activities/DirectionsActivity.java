/*
 * Shows a map with one property's marker, the device's location and a route between them, plus a
 * list of the route's steps. onCreate reads the pid and calls requestProperty, which takes the
 * property from the data cache or fetches it; onPropertyDone places the marker and then asks for a
 * location or for directions. Each location fix reaches onVPLocationChanged, which moves the
 * current-location marker and, if directions are pending, runs requestDirections, whose deferred
 * result goes to onDirectionsDone or onDirectionsFail. showWorking ties the busy indicator,
 * mWorking and the menu item together, and mHasRequestedDirections carries a directions request
 * made before any fix over to the fix that follows.
 */
package ca.dalrerix.mobi.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Toast;

import ca.dalrerix.mobi.Fragments.DirectionsList.DirectionsList;
import ca.dalrerix.mobi.Fragments.Map.VP_MapFragment;
import ca.dalrerix.mobi.Libraries.VP_API.VP_HttpRequestRejected;
import ca.dalrerix.mobi.Libraries.VP_Analytics;
import ca.dalrerix.mobi.Libraries.VP_DataCache.VP_CacheData.VP_CacheData;
import ca.dalrerix.mobi.Libraries.VP_DataCache.VP_DataCache;
import ca.dalrerix.mobi.Models.Directions.DirectionsLeg;
import ca.dalrerix.mobi.Models.Directions.DirectionsRequestTask;
import ca.dalrerix.mobi.Models.Directions.DirectionsResponse;
import ca.dalrerix.mobi.Models.Directions.DirectionsStep;
import ca.dalrerix.mobi.Models.VP_Property;
import ca.dalrerix.mobi.R;
import ca.dalrerix.mobi.VP_LocationManager;
import ca.dalrerix.mobi.VP_Services;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.impl.DeferredObject;

public class DirectionsActivity extends Activity implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener,
		DirectionsList.OnSelectStep, VP_LocationManager.OnVPLocationListener {

	private static String DEBUG_TAG = "DIRECTIONS DEBUG";
	/**
	 * If no fix arrives within 5000 ms of requestLocation, the timer removes the listener and
	 * reports a location failure.
	 */
	private static int MAX_GET_LOCATION_REQUEST_DURATION = 5000; // in milliseconds

	/**
	 * Intent extra key whose string value onCreate reads as the property pid.
	 */
	public static String PID_PARAM = "PID";

	private MapFragment mMapFragment;
	private DirectionsList mDirectionsList;
	/**
	 * Kept so that a new directions request can cancel the one still running.
	 */
	private DirectionsRequestTask mDirectionsRequest;
	private String mPid;
	private Marker mPropertyMarker;
	private Marker mCurrentLocationMarker;
	private VP_Property mProperty;

	private MenuItem mDirectionsMenuItem;
	/**
	 * Keeps the busy state for onCreateOptionsMenu, which can run after showWorking has been
	 * called and must hide the item to match.
	 */
	private boolean mWorking = false;

	private Polyline mDirectionsPolyline;

	private Location mCurrentLocation;
	/**
	 * Ends one location wait; each requestLocation replaces it, and the first fix cancels it and
	 * sets it to null.
	 */
	private Timer cancelGetLocationTimer;

	/**
	 * Starts true so the first location fix leads straight into a directions request.
	 * onVPLocationChanged clears it when it makes that request, and requestDirections sets it
	 * again when asked before any fix exists.
	 */
	private boolean mHasRequestedDirections = true; // so first request is also a directions request

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The progress feature has to be requested before setContentView, because
		// requestWindowFeature throws once content has been added.
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.activity_directions);

		ActionBar actionBar = getActionBar();
		if(actionBar != null) {
			actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#cc000000")));
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		// The indicator starts on because the property and the location both arrive
		// asynchronously.
		showWorking(true);

		mMapFragment = (MapFragment) this.getFragmentManager().findFragmentById(R.id.directions_map);
		mMapFragment.getMap().getUiSettings().setZoomControlsEnabled(false);
		mDirectionsList = (DirectionsList) this.getFragmentManager().findFragmentById(R.id.directions_fragment);


		Bundle bundle = this.getIntent().getExtras();
		// The null default leaves mPid null when the intent has no such extra.
		mPid = bundle.getString(PID_PARAM,null);

		this.requestProperty();
	}

	private void requestProperty() {
		VP_Property cachedProperty = VP_Services.getDataCache().getVPPropertyWithPid(mPid);

		if(cachedProperty != null) {
			mProperty = cachedProperty;
			onPropertyDone();
		}else {
			// Request data for this individual property when it isn't cached
			List<String> pids = new ArrayList<String>();
			pids.add(mPid);
			RequestParams params = new RequestParams("pids", pids);

			// On a cache miss, the list-pids pane is asked for just this one pid.
			VP_Services.getDataCache().getPane(VP_DataCache.VP_DATACACHE_PANE.VP_DC_LISTPIDS, params)
			.done(new DoneCallback<VP_CacheData>() {
				@Override public void onDone(VP_CacheData cacheData) {
					// Only one pid was requested, so only the first item of the result is used; an
					// empty result fails like a missing property.
					VP_Property prop = cacheData.getCacheItemArrayList().isEmpty() ? null : (VP_Property) cacheData.getCacheItemArrayList().get(0);
					// An unmappable property counts as a failure, since everything on this screen
					// needs its position.
					if(prop != null && !prop.isUnmappable()) {
						mProperty = prop;
						onPropertyDone();
					}else {
						onPropertyFail();
					}
				}
			}) 
			.fail(new FailCallback<VP_HttpRequestRejected>() {
				@Override public void onFail(VP_HttpRequestRejected result) {
					onPropertyFail();
				}
			});

		}

	}

	private void onPropertyDone() {
		// add name of property to actionbar 
		this.invalidateOptionsMenu();
		ActionBar actionBar = getActionBar();

		if(actionBar != null) {
			actionBar.setTitle(mProperty.getAddress());
		}
		mPropertyMarker = mMapFragment.getMap().addMarker(mProperty.getMapPin());
		mPropertyMarker.setTitle(mProperty.getAddress());
		// Logged-out users see the logged-out status text unless the property is active IDX;
		// everyone else sees status and price.
		mPropertyMarker.setSnippet(
				!VP_Services.getUser().isLoggedIn() && !mProperty.isActiveIDX() ?
						mProperty.getLoggedOutStatusString() : mProperty.getStatusPriceString());

		// Centres on the property at zoom 14, so the map has a view before any location is known.
		mMapFragment.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(mProperty.getPosition(),14f));

		// With no location yet, a location is requested, and the pending flag, true from the
		// start, turns the fix into a directions request. With a location already known,
		// directions run only if they are still pending.
		if(mCurrentLocation == null) {
			this.requestLocation();
		}else if(mHasRequestedDirections){
			this.requestDirections();
		}
	}

	private void onPropertyFail() {
		showWorking(false);
		AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.VP_Theme_DialogTheme);
		builder.setTitle(getString(R.string.failed_getting_property_title));
		builder.setMessage(getString(R.string.failed_getting_specific_property_message,mPid));
		builder.setPositiveButton(R.string.ok, this);
		builder.setOnCancelListener(this);
		builder.create().show();
	}

	private void onLocationFail() {
		showWorking(false);
		Toast.makeText(this,R.string.map_location_message_failed,Toast.LENGTH_SHORT).show();
	}

	private void onLocationDone() {

		// Only the first fix adds the marker and frames both points. Later fixes just move the
		// marker, so the camera stays where the user left it.
		LatLng currentLatLng = new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());

		if(mCurrentLocationMarker == null) {
			MarkerOptions currentLocationMarkerOptions = new MarkerOptions()
			.position(currentLatLng)
			.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_my_location));
			mCurrentLocationMarker = mMapFragment.getMap().addMarker(currentLocationMarkerOptions);
			mCurrentLocationMarker.setTitle("CURRENT LOCATION");

			// Frames the user and the property together, with 80 px of padding in the bounds
			// camera updates below.
			LatLngBounds bounds = LatLngBounds.builder()
					.include(mCurrentLocationMarker.getPosition())
					.include(mProperty.getPosition()).build();

			// Move Camera into position

			// If the map view hasn't been laid out yet, wait for its layout before animating
			View mapView = mMapFragment.getView();
			// A bounds camera update needs a map that has a size. A height of 0 means layout
			// hasn't happened yet, so the animation waits for the first global layout, and the
			// listener then removes itself so it runs only once.
			if(mapView != null && mapView.getHeight() == 0) {
				mapView
				.getViewTreeObserver()
				.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@SuppressWarnings("deprecation")
					@Override public void onGlobalLayout() {
						// animate camera
						mMapFragment.getMap().animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 80));

						// remove listener
						mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}
				});
			}else {
				mMapFragment.getMap().animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 80));
			}
		}else {
			mCurrentLocationMarker.setPosition(currentLatLng);
		}
	}

	private void onDirectionsDone(DirectionsResponse directionsResponse) {
		showWorking(false);
		// The old route is removed before either outcome, so a failed retry leaves no stale line
		// on the map.
		if(mDirectionsPolyline != null)
			mDirectionsPolyline.remove();

		// Any status other than OK is tracked by name and passed on, so that onDirectionsFail can
		// single out ZERO_RESULTS.
		if(directionsResponse.getStatus() != DirectionsResponse.DIRECTIONS_STATUS.OK){
			VP_Services.getAnalytics().trackEvent(VP_Analytics.EVENT_CATEGORY.DIRECTIONS,
					VP_Analytics.EVENT_ACTION.DIRECTIONS_NONEFOUND,
					directionsResponse.getStatus().name());
			onDirectionsFail(directionsResponse);
		}else {

			Log.d(DEBUG_TAG,"DIRECTIONS DONE");
			// Only the route's first leg feeds the step list.
			mDirectionsList.setDirectionsLeg(directionsResponse.getRoute().getLegAtIndex(0));
			mDirectionsList.setViewMode(DirectionsList.VIEWMODE.HEADER);

			// The path is decoded with the same call and argument that onSelectStep uses for
			// single steps.
			List<LatLng> path = VP_MapFragment.decode(directionsResponse.getRoute().getEncodedPolyline(), 5);
			mDirectionsPolyline = mMapFragment.getMap().addPolyline(new PolylineOptions().addAll(path)
					.color(Color.parseColor("#e64285f4"))
					.width(12f));
			// The bounds cover every point of the path plus both markers, so the whole route and
			// both ends stay in view.
			LatLngBounds.Builder b = LatLngBounds.builder();
			for(LatLng ll: path) {
				b.include(ll);
			}
			// mCurrentLocationMarker is set at this point, because a directions request is only
			// sent once mCurrentLocation exists, and onVPLocationChanged sets it right before
			// onLocationDone creates the marker.
			b.include(mCurrentLocationMarker.getPosition()).include(mProperty.getPosition());

			DirectionsLeg leg = directionsResponse.getRoute().getLegAtIndex(0);
			// The label has the form "<start address> to <end address>", taken from the same first
			// leg.
			String eventLabel = String.format("%s to %s",leg.getStartAddress(),leg.getEndAddress());
			VP_Services.getAnalytics().trackEvent(VP_Analytics.EVENT_CATEGORY.DIRECTIONS,
					VP_Analytics.EVENT_ACTION.DIRECTIONS_FOUND,
					eventLabel);

			mMapFragment.getMap().animateCamera(CameraUpdateFactory.newLatLngBounds(b.build(), 80));
		}
	}

	/**
	 * Used when the deferred is rejected; a null response gets the generic retry message.
	 */
	private void onDirectionsFail() {
		this.onDirectionsFail(null);
	}

	private void onDirectionsFail(DirectionsResponse result) {
		showWorking(false);
		Log.d(DEBUG_TAG, "DIRECTIONS FAILED");
		mDirectionsList.setViewMode(DirectionsList.VIEWMODE.NONE);
		// ZERO_RESULTS disables the directions item because asking again would give the same
		// answer. Every other failure leaves the item enabled for a retry.
		if(result != null && result.getStatus() == DirectionsResponse.DIRECTIONS_STATUS.ZERO_RESULTS) {
			mDirectionsMenuItem.setEnabled(false);
			Toast.makeText(this,R.string.directions_failed_none_found,Toast.LENGTH_SHORT).show();
		}else {
			Toast.makeText(this,R.string.directions_failed_retry,Toast.LENGTH_SHORT).show();
		}
	}

	@SuppressWarnings("deprecation")
	private void showWorking(boolean working) {
		if(mDirectionsMenuItem != null)
			mDirectionsMenuItem.setVisible(!working);

		mWorking = working;

		setProgressBarIndeterminateVisibility(working);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item has no id of its own (Menu.NONE), so onMenuItemSelected recognises it by
		// reference.
		mDirectionsMenuItem = menu.add(Menu.NONE, Menu.NONE, Menu.NONE, R.string.directions);
		mDirectionsMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		mDirectionsMenuItem.setIcon(this.getResources().getDrawable(R.drawable.ic_action_directions));
		mDirectionsMenuItem.setVisible(!mWorking);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId,
			MenuItem item) {

		// main feature, get the directions
		if(item == mDirectionsMenuItem) {
			requestDirections();
		}else {
			// menu select events
			switch (item.getItemId()) {

			// up navigation closes the activity
			case android.R.id.home:
				finish();
				break;

			default:
				break;
			}
		}
		// Returning true marks every item as handled, including ones no branch matched.
		return true;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int which) {
		// Both the OK button and cancelling the property-failure dialog close the screen, since
		// there is no property to show.
		this.finish();
	}

	@Override
	public void onCancel(DialogInterface dialogInterface) {
		this.finish();
	}

	/**
	 * With location services off, a toast is shown and the working indicator is turned off, so the
	 * directions item is back for a retry. The pending-directions flag is left as it was.
	 */
	private void requestLocation() {
		
		// if LocationServices not enabled, show message
		if(!VP_LocationManager.isLocationServicesEnabled()) {
			showWorking(false);
			Toast.makeText(this,
					R.string.map_locationservices_disabled,
					Toast.LENGTH_SHORT).show();
			
			VP_Services.getAnalytics().trackEvent(VP_Analytics.EVENT_CATEGORY.DIRECTIONS,
					VP_Analytics.EVENT_ACTION.DIRECTIONS_LOCATION_NOT_ENABLED);
		}else {
			showWorking(true);

			// cancel any running cancelGetLocationTimers
			if(cancelGetLocationTimer != null) {
				// Only the latest wait may time out, so any earlier timer is cancelled first.
				cancelGetLocationTimer.cancel();
			}

			// start a new one
			cancelGetLocationTimer = new Timer();
			// The task runs once, on the Timer's own background thread.
			cancelGetLocationTimer.schedule(new TimerTask(){

				@Override
				public void run() {

					// find location has timed out, unregister DirectionsActivity from getting more location events
					VP_Services.getVPLocationManager().removeLocationListener(DirectionsActivity.this);

					// timer runs on separate thread
					Handler handler = new Handler(DirectionsActivity.this.getMainLooper());
					// The toast and the progress indicator have to be touched on the main thread,
					// so the failure is posted to the main looper.
					handler.post(new Runnable(){
						@Override
						public void run() {
							VP_Services.getAnalytics().trackEvent(VP_Analytics.EVENT_CATEGORY.DIRECTIONS,
									VP_Analytics.EVENT_ACTION.DIRECTIONS_LOCATION_NOTFOUND);
							onLocationFail();
						}
					});
				}

			}, MAX_GET_LOCATION_REQUEST_DURATION);

			LocationRequest locationRequest = LocationRequest.create();
			locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			// The timer is started before registering, so a fix delivered during registration
			// finds it and cancels it.
			VP_Services.getVPLocationManager().addLocationListener(this, locationRequest); // request location update

		}
	}

	private void requestDirections() {

		showWorking(true);
		// The step list is hidden up front and shown again only by onDirectionsDone.
		mDirectionsList.setViewMode(DirectionsList.VIEWMODE.NONE);

		if(mDirectionsPolyline != null)
			mDirectionsPolyline.remove();

		if(mCurrentLocation == null) {

			// Without a location, the request is remembered so the next fix completes it.
			mHasRequestedDirections = true;
			requestLocation();

		}else {

			if(mDirectionsRequest != null) {
				mDirectionsRequest.cancel(true); // cancel the previous request
			}

			// "%f" gives six decimals, e.g. latitude 43.65 and longitude -79.38 become
			// "43.650000,-79.380000"; Locale.US keeps the decimal point in every device locale.
			String origin = String.format(Locale.US, "%f,%f", mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
			String destination = String.format(Locale.US, "%f,%f", mProperty.getPosition().latitude, mProperty.getPosition().longitude);
			// The deferred resolves with the response and rejects with a Boolean that is ignored;
			// done goes to onDirectionsDone and fail to the generic onDirectionsFail.
			Deferred<DirectionsResponse, Boolean, Void> directionsDfd = new DeferredObject<DirectionsResponse, Boolean, Void>();
			directionsDfd.done(new DoneCallback<DirectionsResponse>() {
				@Override public void onDone(DirectionsResponse result) {
					onDirectionsDone(result);
				}
			})
			.fail(new FailCallback<Boolean>() {
				@Override public void onFail(Boolean result) {
					onDirectionsFail();
				}
			});
			mDirectionsRequest = new DirectionsRequestTask(origin, destination, directionsDfd);
			mDirectionsRequest.execute();

		}
	}

	@Override
	public void onVPLocationChanged(Location location) {
		mCurrentLocation = location;
		onLocationDone();

		// The first fix stops the timeout; later fixes find the timer already null.
		if(cancelGetLocationTimer != null) {
			cancelGetLocationTimer.cancel();
			cancelGetLocationTimer = null;
		}

		Log.d(DEBUG_TAG,"LOCATION CHANGED");

		// The pending flag is used up here, so each directions request leads to at most one
		// automatic follow-up. With nothing pending, the indicator is simply turned off.
		if(mHasRequestedDirections) {
			mHasRequestedDirections = false;
			requestDirections();
		}else {
			showWorking(false);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Later fixes keep moving the location marker, so the listener stays until the screen goes.
		VP_Services.getVPLocationManager().removeLocationListener(this);
	}

	@Override
	public void onVPLocationFailed(ConnectionResult connectionResult) {
		// Shows the same toast as a timeout, but without the analytics event.
		this.onLocationFail();
	}

	@Override
	public void onVPLocationStopped(int reason) {}


	@Override
	public void onSelectStep(DirectionsStep directionsStep) {
		// A tapped step's camera bounds are built from all of the points in its decoded path.
		List<LatLng> path = VP_MapFragment.decode(
				directionsStep.getEncodedPolyline()
				, 5);
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		for(LatLng latLng: path) {
			builder.include(latLng);
		}
		VP_Services.getAnalytics().trackEvent(VP_Analytics.EVENT_CATEGORY.DIRECTIONS,
				VP_Analytics.EVENT_ACTION.DIRECTIONS_TAPPED_STEP);
		mMapFragment.getMap().animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 80));
	}
}
