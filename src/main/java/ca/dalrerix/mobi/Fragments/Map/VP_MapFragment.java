package ca.dalrerix.mobi.Fragments.Map;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageButton;
import android.widget.Toast;

import ca.dalrerix.mobi.Fragments.Map.VP_TileOverlay.TILE_TYPE;
import ca.dalrerix.mobi.Libraries.Animation.Easing;
import ca.dalrerix.mobi.Libraries.VP_API.VP_HttpRequestRejected;
import ca.dalrerix.mobi.Libraries.VP_API.VP_HttpRequestRejected.REQUEST_FAILED_REASON;
import ca.dalrerix.mobi.Libraries.VP_Analytics.EVENT_ACTION;
import ca.dalrerix.mobi.Libraries.VP_Analytics.EVENT_CATEGORY;
import ca.dalrerix.mobi.Libraries.VP_DataCache.VP_CacheData.VP_CacheData;
import ca.dalrerix.mobi.Libraries.VP_DataCache.VP_DataCache.VP_DATACACHE_PANE;
import ca.dalrerix.mobi.Models.VP_Property;
import ca.dalrerix.mobi.Models.VP_PropertyList.VP_PropertyList;
import ca.dalrerix.mobi.R;
import ca.dalrerix.mobi.VP_Services;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

/**
 * Map screen: draws property pins, runs a lookup at tapped points, shows the summary panel and
 * follows the device location. The host activity must implement VPMapListener; onAttach enforces
 * this.
 */
public class VP_MapFragment extends Fragment implements VP_MapSummary.MapSummaryInterface, ConnectionCallbacks, OnConnectionFailedListener, LocationListener,
	GoogleMap.OnCameraChangeListener, GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener {
	private static String DEBUG_TAG = "VP_MAP DEBUG";

	private static float POLYLINE_WIDTH = 6;

	private VPMapListener mListener;

	private String summaryMultiAddress = "";

	private VP_PropertyList propertyList;

	private ImageButton mLayersButton; // Map Selection
	private ImageButton mLocationButton; // My Location
	private ImageButton mFilterButton; // Filter Results
	private ImageButton mSaveSearchButton; // Save Search

	private View mTapHighlight;

	private MapFragment mapFragment;

	private VP_MapSummary mSummary;
	private VP_Property currentProperty;

	/**
	 * Polylines outlining the property currently highlighted; replaced as a whole each time
	 * another property is highlighted.
	 */
	private ArrayList<Polyline> highlightedPolyline = new ArrayList<Polyline>();

	/**
	 * Resolving this deferred cancels the pane requests that were handed its promise;
	 * cancelMapRequest swaps in a fresh one afterwards.
	 */
	private Deferred<Boolean, Boolean, Boolean> mMapRequestCanceler = new DeferredObject<Boolean, Boolean, Boolean>();

	/**
	 * Maps each drawn pin back to its property. The current location marker is never put here, so
	 * lookups for it return null.
	 */
	private HashMap<Marker, VP_Property> currentMarkers = new HashMap<Marker, VP_Property>();
	private HashMap<Marker, VP_Property> featuredMarkers = new HashMap<Marker, VP_Property>();

	private Map<TILE_TYPE, TileOverlay> mTileOverlays = new HashMap<TILE_TYPE, TileOverlay>();

	private boolean showFeatured = false;

	// Location Services
	private GoogleApiClient mLocationApi;
	private Location mCurrentLocation;
	private Marker mCurrentLocationMarker;
	private Toast mRequestingLocation;

	/**
	 * True from a location button tap until the first fix arrives; only then does a fix move the
	 * camera or a connection failure show the error dialog.
	 */
	private boolean mHasRequestedLocation = false;
	private boolean mIsMonitoringLocation = false;

	private static int BUTTON_ANIMATION_DURATION = 500;

	// Map Type Names & IDs
	private LinkedHashMap<String, Integer> mMapTypes = new LinkedHashMap<String, Integer>();

	/**
	 * Callbacks to the host activity, which onAttach requires to implement this interface.
	 */
	public interface VPMapListener {
		void onStartingMapRequest();
		void onFailedMapRequest(VP_HttpRequestRejected failure);

		void onHideSummary();
		void onShowSummary(VP_Property selectedProperty);
		void onShowSummaryMulti(VP_PropertyList propertyList, String address);
		void onClickSummary(VP_Property selectedProperty);

		void onTapFilterButton();
		void onTapSaveSearchButton();
	}

	/**
	 * Decodes an encoded polyline path into a list of coordinates
	 * 
	 * @param encoded The encoded path
	 * @param precision Number of decimal places encoded (5 or 6)
	 */
	public static ArrayList<LatLng> decode(String encoded, int precision) {
		// Each point is stored as a zigzag-encoded delta from the previous point, split into 5-bit
		// chunks of (char - 63), low chunk first; 0x20 marks that another chunk follows. An empty
		// string gives an empty list; a string cut off inside a value makes charAt throw.
		int len = encoded.length();

		ArrayList<LatLng> path = new ArrayList<LatLng>();
		int index = 0;
		int lat = 0, lng = 0;

		while (index < len) {
			// Starting at 1 and subtracting 1 from every chunk cancels the 0x20 continuation bits
			// exactly, so result ends up as the plain sum of the 5-bit values. A continuation
			// chunk gives b >= 0x1f, and the final chunk gives b < 0x1f.
			int result = 1;
			int shift = 0;
			int b;
			do {
				b = encoded.charAt(index++) - 63 - 1;
				result += b << shift;
				shift += 5;
			} while (b >= 0x1f);
			// Zigzag: an odd result is negative. For example, "A" is 2, giving +1, and "@" is 1,
			// giving ~0 = -1, so one step of 1e-5 degrees at precision 5.
			lat += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);

			result = 1;
			shift = 0;
			do {
				b = encoded.charAt(index++) - 63 - 1;
				result += b << shift;
				shift += 5;
			} while (b >= 0x1f);
			lng += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);

			// Any precision other than 5 or 6 still consumes the input but adds no points, so the
			// path comes back empty.
			if (precision == 5) {
				path.add(new LatLng(lat * 1e-5, lng * 1e-5));
			} else if (precision == 6) {
				path.add(new LatLng(lat * 1e-6, lng * 1e-6));
			}
		}

		return path;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			mListener = (VPMapListener) activity;
		}
		catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement VPMapListener");
		}
		
		// The client connects as soon as the fragment attaches, but updates are only requested
		// once the location button is tapped.
		mLocationApi = new GoogleApiClient.Builder(getActivity()).addApi(LocationServices.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this)
				.build();

		mLocationApi.connect();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Location updates and the client end with the activity that onAttach connected them for.
		if (mLocationApi.isConnected()) {
			LocationServices.FusedLocationApi.removeLocationUpdates(mLocationApi, this);
		}
		mLocationApi.disconnect();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Get reference to main view
		View view = inflater.inflate(R.layout.fragment_map, container, false);

		// The Google map is looked up through the fragment manager, so every later getMap() call
		// depends on this lookup succeeding.
		mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);

		// Make sure the map won't be drawn over our UI
		((ViewGroup) view).requestTransparentRegion(view);

		// Capture Map Click
		GoogleMap map = getMap();
		map.setOnMapClickListener(this);
		map.setOnMarkerClickListener(this);
		map.setOnCameraChangeListener(this);

		// TODO: Replace with our own controls
		UiSettings mapSettings = map.getUiSettings();
		mapSettings.setZoomControlsEnabled(false);

		// Load Map Types
		mMapTypes.put(getString(R.string.map_tile_road), GoogleMap.MAP_TYPE_NORMAL);
		// Insertion order here is the order the map type dialog lists the entries. The satellite
		// entry uses the hybrid type, so it shows labels too. Running this again only overwrites
		// the same keys.
		mMapTypes.put(getString(R.string.map_tile_satellite), GoogleMap.MAP_TYPE_HYBRID);
		mMapTypes.put(getString(R.string.map_tile_terrain), GoogleMap.MAP_TYPE_TERRAIN);

		// Initialize the tap highlight
		mTapHighlight = view.findViewById(R.id.tapHighlight);

		mSummary = new VP_MapSummary(getActivity());
		mSummary.setListener(this);

		((ViewGroup) view).addView(mSummary);

		mLocationButton = (ImageButton) view.findViewById(R.id.mapbutton_mylocation);
		mLocationButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				tappedLocationButton();
			}
		});

		mLayersButton = (ImageButton) view.findViewById(R.id.mapbutton_layers);
		mLayersButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				VP_Services.getAnalytics().trackEvent(EVENT_CATEGORY.MAP, EVENT_ACTION.TAPPED_MAP_VIEW);
				showMapTypeSelector();
			}
		});

		mFilterButton = (ImageButton) view.findViewById(R.id.mapbutton_search_filter);
		mFilterButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (mListener != null) {
					mListener.onTapFilterButton();
				}
			}
		});

		mSaveSearchButton = (ImageButton) view.findViewById(R.id.mapbutton_search_save);
		mSaveSearchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				mListener.onTapSaveSearchButton();
			}
		});

		return view;
	}

	public void setPropertyList(VP_PropertyList propertyList) {
		Log.d(DEBUG_TAG, "CALLING SET PROPERTY LIST");

		// The lists are compared by reference, so passing the same list after changing it does not
		// redraw the pins.
		if (this.propertyList != propertyList) {
			this.propertyList = propertyList;

			// Redraw the map
			updateCurrentMapView();
		}

	}

	/**
	 * Removes property pins only; the location marker and the highlight polylines stay.
	 */
	public void clear() {
		// Remove all of our existing markers
		for (Marker marker : currentMarkers.keySet()) {
			marker.remove();
		}

		currentMarkers.clear();
	}

	/**
	 * Requires propertyList to be set. The pins are rebuilt from scratch, and unmappable
	 * properties get no pin.
	 */
	public void updateCurrentMapView() {

		Log.d(DEBUG_TAG, "UPDATING MAP VIEW");

		// Remove the existing markers
		Marker marker;
		Iterator<Marker> itr;

		itr = currentMarkers.keySet().iterator();

		while (itr.hasNext()) {
			marker = itr.next();
			marker.remove();
		}

		currentMarkers.clear();

		// Draw the map Pins
		for (VP_Property prop : propertyList.getProperties()) {
			// Only draw mappable items
			if (prop.isUnmappable() == false) {
				marker = getMap().addMarker(prop.getMapPin());
				currentMarkers.put(marker, prop);
			}
		}

	}

	public GoogleMap getMap() {
		return mapFragment.getMap();
	}

	/**
	 * Adds a tile overlay to the map, or makes it visible again if it was already added.
	 * 
	 * @param tileType Enum value for the desired tile overlay
	 */
	public void addTileOverlay(TILE_TYPE tileType) {

		TileOverlay currentTile = mTileOverlays.get(tileType);
		if (currentTile == null) {
			// At most one overlay exists per tile type; later requests just make the cached one
			// visible again.
			mTileOverlays.put(tileType, getMap().addTileOverlay(new VP_TileOverlay(tileType).getTileOverlayOptions()));
		} else {
			currentTile.setVisible(true);
		}
	}

	/**
	 * Shows a tile overlay that was previously hidden, add it if it did not previously exist
	 * 
	 * @see #addTileOverlay
	 */
	public void showTileOverlay(TILE_TYPE tileType) {

		TileOverlay currentTile = mTileOverlays.get(tileType);
		if (currentTile == null) {
			addTileOverlay(tileType);
		} else {
			currentTile.setVisible(true);
		}
	}

	public VP_Property getCurrentProperty() {
		return currentProperty;
	}

	public VP_Property getPropertyForMarker(Marker marker) {
		return currentMarkers.get(marker);
	}

	private void doMapRequest(LatLng latLng) {
		mListener.onStartingMapRequest();

		// Cancel any existing searches
		cancelMapRequest();

		// Build the params
		RequestParams params = new RequestParams();
		params.put("lat", latLng.latitude);
		params.put("lng", latLng.longitude);

		VP_Services.getDataCache().getPane(VP_DATACACHE_PANE.VP_DC_LATLNG, mMapRequestCanceler.promise(), params)
				.fail(new FailCallback<VP_HttpRequestRejected>() {
					public void onFail(VP_HttpRequestRejected result) {

						// If we canceled the request, don't provide callback
						if (result.getFailedReason() != REQUEST_FAILED_REASON.CANCELLED) {
							mListener.onFailedMapRequest(result);
						}
					}
				}).then(new DonePipe<VP_CacheData, VP_CacheData, VP_HttpRequestRejected, Void>() {

					@Override
					public Promise<VP_CacheData, VP_HttpRequestRejected, Void> pipeDone(VP_CacheData result) {

						Log.d(DEBUG_TAG, "SUCCESS IN MAP CALLBACK WITH: " + String.format("%d", result.getCacheItemArrayList().size()));

						// Check if we have any items
						if (result.getCacheItemArrayList().size() == 0) {
							// An empty result is reported as NOT_FOUND with an empty message.
							mListener.onFailedMapRequest(new VP_HttpRequestRejected(REQUEST_FAILED_REASON.NOT_FOUND, ""));
						} else if (result.getCacheItemArrayList().size() > 1) {

							// Display the multi property
							mListener.onShowSummaryMulti(result.getPropertyList(), summaryMultiAddress);
						} else { // Otherwise, we might have a group of items

							VP_Property property = result.getPropertyList().getPropertyAtIndex(0);

							// Save the last summary address
							summaryMultiAddress = property.getAddress();

							// If the property has children, fetch them as a list
							if (property.hasChildren()) {

								// Build the params
								RequestParams params = new RequestParams();
								params.put("nochildren", true);
								params.put("pids", property.getChildPids());

								// The child list request shares the same canceler, so a new tap
								// also cancels it. Its failure is reported like the lookup's.
								return VP_Services.getDataCache().getPane(VP_DATACACHE_PANE.VP_DC_LISTPIDS, mMapRequestCanceler.promise(), params)
										.fail(new FailCallback<VP_HttpRequestRejected>() {
											public void onFail(VP_HttpRequestRejected result) {
												if (result.getFailedReason() != REQUEST_FAILED_REASON.CANCELLED) {
													mListener.onFailedMapRequest(result);
												}
											}
										});
							} else { // Otherwise single item
								showSummary(property);
							}
						}

						// Reject so the done callback is skipped for this chain
						DeferredObject<VP_CacheData, VP_HttpRequestRejected, Void> cancel = new DeferredObject<VP_CacheData, VP_HttpRequestRejected, Void>();
						// Returning a rejected promise keeps the done callback below from running
						// when there was no child fetch.
						return cancel.reject(new VP_HttpRequestRejected(REQUEST_FAILED_REASON.CANCELLED, "")).promise();
					}

				}).done(new DoneCallback<VP_CacheData>() {

					@Override
					public void onDone(VP_CacheData result) {

						// Set the cache data
						VP_Services.getDataCache().setCacheDataForPane(result, VP_DATACACHE_PANE.VP_DC_LISTPIDS);
						mListener.onShowSummaryMulti(result.getPropertyList(), summaryMultiAddress);
					}
				});
	}

	/**
	 * Adds a highlighted region on the map
	 * 
	 * @param prop
	 */
	private void addPropertyHighlight(VP_Property prop) {

		// Remove all existing polylines
		for (Polyline polyline : highlightedPolyline) {
			polyline.remove();
		}

		// clear the Array
		highlightedPolyline = new ArrayList<Polyline>();

		for (VP_Property.VP_Polyline poly : prop.getPolys()) {
			PolylineOptions polyOptions = new PolylineOptions();
			polyOptions.addAll(decode(poly.encodedPath, poly.precision));
			polyOptions.width(POLYLINE_WIDTH);

			highlightedPolyline.add(getMap().addPolyline(polyOptions));
		}
	}

	private void cancelMapRequest() {
		// A jdeferred object can only be resolved once, so a fresh one is created for the next
		// request.
		mMapRequestCanceler.resolve(true);
		mMapRequestCanceler = new DeferredObject<Boolean, Boolean, Boolean>();
	}

	private void showClickHighlight(LatLng position) {
		if (mTapHighlight == null) {
			return;
		}

		Point pointOnScreen = getMap().getProjection().toScreenLocation(position);

		// Get the diameter
		float diameter = VP_Services.getContext().getResources().getDimension(R.dimen.tap_highlight_diameter);

		// Reset the ring
		mTapHighlight.setVisibility(View.GONE);
		// Subtracting half the diameter centres the ring on the tap. For example, with a 48 px
		// diameter the view's corner is placed 24 px up and left of the point.
		mTapHighlight.setX(pointOnScreen.x - (diameter / 2));
		mTapHighlight.setY(pointOnScreen.y - (diameter / 2));
		// The ring grows from scale 0 to full size in 250 ms. The fade is started from the grow's
		// start callback with a 100 ms delay, so the two overlap.
		mTapHighlight.setScaleX(0);
		mTapHighlight.setScaleY(0);
		mTapHighlight.setAlpha(1);
		mTapHighlight.setVisibility(View.VISIBLE);

		ViewPropertyAnimator animator = mTapHighlight.animate().scaleX(1).scaleY(1).setDuration(250);
		animator.setListener(new Animator.AnimatorListener() {
			public void onAnimationStart(Animator animation) {
				ViewPropertyAnimator animator = mTapHighlight.animate().alpha(0).setStartDelay(100).setDuration(250);
				animator.setListener(new Animator.AnimatorListener() {
					public void onAnimationStart(Animator animation) {
					}

					public void onAnimationEnd(Animator animation) {
					}

					public void onAnimationCancel(Animator animation) {
					}

					public void onAnimationRepeat(Animator animation) {
					}
				});

				animator.start();
			}

			public void onAnimationEnd(Animator animation) {
			}

			public void onAnimationCancel(Animator animation) {
				mTapHighlight.setVisibility(View.GONE);
			}

			public void onAnimationRepeat(Animator animation) {
			}
		});

		animator.start();
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		VP_Property property = getPropertyForMarker(marker);

		// Markers without a property (e.g. the current location marker) have no summary
		if (property == null) {
			return false;
		}

		showSummary(property);
		VP_Services.getAnalytics().trackEvent(EVENT_CATEGORY.MAP, EVENT_ACTION.TAPPED_PIN, VP_Services.getDataCache().getSelectedPaneName());
		// Returning false keeps the map's default marker behaviour, which centres the camera and
		// opens the info window.
		return false;
	}

	@Override
	public void onMapClick(LatLng position) {
		// Only allow user to tap if we are zoomed in to at least the minimum tile zoom
		float minZoom = Float.parseFloat(VP_Services.getConfig().getResourceString(R.string.TILE_MIN_ZOOM));
		
		VP_Services.getAnalytics().trackEvent(EVENT_CATEGORY.MAP, EVENT_ACTION.TAPPED_LAT_LNG, String.format("ZOOM %f", getMap().getCameraPosition().zoom));

		if (getMap().getCameraPosition().zoom >= minZoom) {
			showClickHighlight(position);
			doMapRequest(position);
		}

	}

	/**
	 * Moves the camera to the attached property and displays the property summary
	 * 
	 * @param property
	 */
	public void moveToPropertyAndShowSummary(VP_Property property) {
		// If our passed property isn't unmappable, go ahead and move to it
		if (property.isUnmappable() == false) {
			// An unmappable property still gets its summary and highlight, but the camera stays
			// where it is. Unlike showSummary, this does not notify the listener.
			getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(property.getPosition(), 16));
		}

		// Set our current property
		currentProperty = property;
		addPropertyHighlight(property);
		mSummary.show(property);
	}

	@Override
	public void onCameraChange(CameraPosition cameraPosition) {
		// Save the last used map Position
		VP_Services.getConfig().setLastMapPosition(cameraPosition);
	}

	// START Summary Interface Methods //
	private void showSummary(VP_Property property) {

		currentProperty = property;
		addPropertyHighlight(property);
		mSummary.show(property);

		// Notify callback
		mListener.onShowSummary(property);
	}

	public void hideSummary() {
		mSummary.hide();
	}

	@Override
	public void onSummaryHide() {
		// Don't clear the highlight
		mListener.onHideSummary();
	}

	@Override
	public void onSummaryClick() {
		// Notify the host activity
		mListener.onClickSummary(getCurrentProperty());
	}

	// END Summary Interface Methods

	// START Activity Methods //
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mapFragment.onLowMemory();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Location services turned off while paused: drop the marker and stop updates.
		if (!VP_Services.isLocationServicesEnabled()) {
			turnOffMyLocation();
		} else {
			mLocationButton.setImageDrawable(getResources().getDrawable(
					mIsMonitoringLocation ? R.drawable.ic_action_location_found_active : R.drawable.ic_action_location_searching));
		}
	}

	// START Location Services
	@Override
	public void onConnected(Bundle args) {
		Log.d(DEBUG_TAG, "CONNECTION SUCCESS");
	}

	@Override
	public void onConnectionSuspended(int cause) {
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.d(DEBUG_TAG, "CONNECTION FAILED");

		if (mHasRequestedLocation) {
			showLocationError();
		}

		if (mRequestingLocation != null) {
			mRequestingLocation.cancel();
		}

		turnOffMyLocation();
	}

	@Override
	public void onLocationChanged(Location currentLocation) {

		Log.d(DEBUG_TAG, "LOCATION UPDATED");

		// Start monitoring location
		if (mCurrentLocation == null) {
			mLocationButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_location_found_active));
		}

		if (mRequestingLocation != null) {
			mRequestingLocation.cancel();
		}

		mIsMonitoringLocation = true;

		// Update view
		mCurrentLocation = currentLocation;
		LatLng currentLatLng = new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
		float zoomLevel = getMap().getCameraPosition().zoom;

		if (mCurrentLocationMarker == null) {
			// Custom marker icon
			MarkerOptions locationMarkerOptions = new MarkerOptions().position(currentLatLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_my_location));
			mCurrentLocationMarker = getMap().addMarker(locationMarkerOptions);
		} else {
			// Move the existing marker
			mCurrentLocationMarker.setPosition(currentLatLng);
		}

		if (mHasRequestedLocation) {

			VP_Services.getAnalytics().trackEvent(EVENT_CATEGORY.LOCATION, EVENT_ACTION.LOCATION_SUCCESS);

			mHasRequestedLocation = false;
			// Zooms in to at least 15 without zooming out. At zoom 12 the camera goes to 15; at
			// zoom 17 it stays at 17.
			getMap().animateCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, (zoomLevel > 15 ? zoomLevel : 15)));
		}
	}

	private void turnOffMyLocation() {
		// If we have a marker visible, remove it
		if (mCurrentLocationMarker != null) {
			mCurrentLocationMarker.remove();
			mCurrentLocationMarker = null;
		}

		// Reset the last set location
		mHasRequestedLocation = false;
		mCurrentLocation = null;
		mLocationButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_location_off));
		mIsMonitoringLocation = false;

		// Updates can only be removed through a connected client; if it never connected, none were
		// requested.
		if (mLocationApi.isConnected() == true) {
			LocationServices.FusedLocationApi.removeLocationUpdates(mLocationApi, this);
		}
	}

	private void showLocationError() {

		// Notify User
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()); // Dialog box to alert user of error
		builder.setIcon(getResources().getDrawable(R.drawable.ic_action_location_found_active)).setTitle(getString(R.string.map_location_title_failed))
				.setMessage(getString(R.string.map_location_message_failed)).setPositiveButton(getString(R.string.ok), null).create().show();
	}

	// === Map Type Selector ===
	private void showMapTypeSelector() {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()); // Dialog box to select maptype
		int activeType = getMap().getMapType();

		// Get a list of keys and values
		Integer[] values = mMapTypes.values().toArray(new Integer[mMapTypes.size()]);
		String[] items = mMapTypes.keySet().toArray(new String[mMapTypes.size()]);

		// A map type not in the list, such as plain satellite, falls back to the first entry.
		int selectedPosition = 0;

		// Find the index of the active map type
		for (int i = 0; i < values.length; i++) {
			if (activeType == values[i]) {
				selectedPosition = i;
				break;
			}
		}

		// Build a dialog to change map types
		builder.setIcon(getResources().getDrawable(R.drawable.ic_maplayers_light)).setTitle(getString(R.string.map_tile_title))
				.setSingleChoiceItems(items, selectedPosition, new DialogInterface.OnClickListener() { // Set the list

					@Override
					public void onClick(DialogInterface dialog, int position) {

						VP_Services.getAnalytics().trackEvent(EVENT_CATEGORY.MAP, EVENT_ACTION.CHANGED_MAP_VIEW, items[position]);
						getMap().setMapType(values[position]);
					}
				})
				// Action Button, Close dialog box
				.setPositiveButton(getString(R.string.done), null).create().show();
	}

	private void tappedLocationButton() {
		// If we don't yet have a cached location
		if (mCurrentLocation == null) {

			// Report that we requested location
			VP_Services.getAnalytics().trackEvent(EVENT_CATEGORY.LOCATION, EVENT_ACTION.LOCATION_REQUESTED);

			// Check if location services are enabled
			if (VP_Services.isLocationServicesEnabled() == false) {

				// Tell the user location services are disabled
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()); // Dialog box to alert user of error
				builder.setIcon(getResources().getDrawable(R.drawable.ic_action_location_found_active))
						.setTitle(getString(R.string.map_location_title_failed)).setMessage(getString(R.string.map_locationservices_disabled))
						.setPositiveButton(getString(R.string.ok), null).create().show();

				// Report the error as no location services
				VP_Services.getAnalytics().trackEvent(EVENT_CATEGORY.LOCATION, EVENT_ACTION.LOCATION_FAILED, "LOCATION SERVICES UNAVAILABLE");
			} else if (mLocationApi.isConnected() == false) {

				VP_Services.getAnalytics().trackEvent(EVENT_CATEGORY.LOCATION, EVENT_ACTION.LOCATION_FAILED, "LOCATION API UNAVILABLE");

				showLocationError();
			} else {

				// We are good to go
				Log.d(DEBUG_TAG, "IS REQUESTING LOCATION");

				mHasRequestedLocation = true;
				mLocationButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_location_searching));

				LocationRequest mLocationRequest = LocationRequest.create();

				// Use high accuracy
				mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

				// 10 Second Update Frequency
				mLocationRequest.setInterval(10000);
				mLocationRequest.setSmallestDisplacement(10);

				// Start monitoring location
				LocationServices.FusedLocationApi.requestLocationUpdates(mLocationApi, mLocationRequest, this);

				// Notify user we are getting their location
				if (mRequestingLocation == null) {
					mRequestingLocation = Toast.makeText(getActivity(), getString(R.string.map_location_requesting), Toast.LENGTH_LONG);
				}

				mRequestingLocation.getView().setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Log.d(DEBUG_TAG, "TAPPED");
					}
				});

				mRequestingLocation.show();
			}
		} else {
			LatLng currentLatLng = new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
			float zoomLevel = getMap().getCameraPosition().zoom;

			// Check if the point is within map view
			boolean isPointInView = getMap().getProjection().getVisibleRegion().latLngBounds.contains(currentLatLng);

			// If we have already moved to the current view, take a second tap to turn off
			if (isPointInView && zoomLevel > 12) {
				VP_Services.getAnalytics().trackEvent(EVENT_CATEGORY.LOCATION, EVENT_ACTION.LOCATION_TURNED_OFF, "ALREADY IN VIEW");
				turnOffMyLocation();
			} else {
				// Re animate to the last known position
				getMap().animateCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, (zoomLevel > 15 ? zoomLevel : 15)));
				VP_Services.getAnalytics().trackEvent(EVENT_CATEGORY.LOCATION, EVENT_ACTION.LOCATION_MOVED_TO_CURRENT);
			}
		}
	}

	// --- Search Button ---
	private void animateSaveSearchButton(boolean isVisible, int delay) {
		animateButton(mSaveSearchButton, isVisible, delay);
	}

	private void animateFilterButton(boolean isVisible, int delay) {
		animateButton(mFilterButton, isVisible, delay);
	}

	private void animateButton(final ImageButton button, final boolean isVisible, int delay) {
		// Showing overshoots to full size; hiding eases in to scale 0.
		TimeInterpolator easing = isVisible ? (new OvershootInterpolator(3)) : Easing.Quint.easeIn;
		final int scaleAmount = isVisible ? 1 : 0;

		button.animate().setStartDelay(delay).setInterpolator(easing).scaleX(scaleAmount).scaleY(scaleAmount).setDuration(BUTTON_ANIMATION_DURATION)
				.setListener(new Animator.AnimatorListener() {
					public void onAnimationStart(Animator animator) {
						if (isVisible == true) {
							button.setVisibility(View.VISIBLE);
						}
					}

					public void onAnimationEnd(Animator animator) {
						if (isVisible == false) {
							// If we are filter visibility and the save map button is hidden
							if (button == mFilterButton && mSaveSearchButton.getVisibility() == View.GONE) {
								button.setVisibility(View.GONE);
							}

							// Save map button can always go
							if (button == mSaveSearchButton) {
								button.setVisibility(View.GONE);

								// Hide the filter if the save animation was called
								// TODO: This is gross, this should have higher visibility
								if (mFilterButton.getScaleX() == 0) {
									mFilterButton.setVisibility(View.GONE);
								}
							}
						}
					}

					public void onAnimationCancel(Animator animator) {
					}

					public void onAnimationRepeat(Animator animator) {
					}
				}).start();
	}

	/**
	 * Show the save search and change filter buttons ( or hide them )
	 * 
	 * @param showSaveSearch
	 * @param showFilter
	 */
	public void showSearchUI(boolean showSaveSearch, boolean showFilter) {
		// First animate the filter button, then the save search button
		animateFilterButton(showFilter, 0);
		// Staggered by 250 ms (500 / 2); the hide logic in animateButton relies on the save button
		// finishing last.
		animateSaveSearchButton(showSaveSearch, BUTTON_ANIMATION_DURATION / 2);
	}
}
