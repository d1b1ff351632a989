/*
 * Keeps one process-wide instance that wraps a Google Play services API client and delivers fused
 * location updates to OnVPLocationListener callers. getLocationManager builds the instance, the
 * system LocationManager and the client on its first call, and registers the instance for
 * connection callbacks. addLocationListener wraps each caller in a fused LocationListener. If the
 * client is not yet connected, the request waits on a deferred that onConnected resolves or
 * onConnectionFailed rejects. removeLocationListener stops updates and disconnects the client once
 * no listeners and no location waiters are left. The two deferred lists and the listener map are
 * shared state that the connection callbacks settle and clear.
 */
package ca.dalrerix.mobi;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

public class VP_LocationManager implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    private static String DEBUG_TAG = "LOCATION MANAGER";
    private static VP_LocationManager vpLocationManager = null;

    private static LocationManager locationManager = null;
    private static GoogleApiClient locationAPIClient = null;
    /**
     * Maps each caller to its wrapper; the same wrapper object must be passed to
     * removeLocationUpdates, so it is kept here.
     */
    private Map<OnVPLocationListener, com.google.android.gms.location.LocationListener> localListeners = new HashMap<OnVPLocationListener, com.google.android.gms.location.LocationListener>();
    /**
     * Requests for a one-off last known location; onConnected settles them with the location or
     * null, and onConnectionFailed rejects them with the result.
     */
    private List<Deferred<Location, ConnectionResult, Void>> waitingForLocation = new ArrayList<Deferred<Location, ConnectionResult, Void>>();
    /**
     * One deferred for each listener added while the client was not connected.
     */
    private List<Deferred<Boolean, Boolean, Void>> listenersWaitingForLocation = new ArrayList<Deferred<Boolean, Boolean, Void>>();

    /**
     * After the first successful connection, connect calls reconnect instead of connect.
     */
    private boolean hasConnected = false;

    /**
     * getLocationManager
     */
    public static VP_LocationManager getLocationManager(Context ctx) {
        // Initialize if required
        if (vpLocationManager == null) {
            // The context is used only on this first call; later calls return the same instance
            // whatever context they pass.
            vpLocationManager = new VP_LocationManager();

            locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
            locationAPIClient = new GoogleApiClient.Builder(ctx)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(vpLocationManager)
                    .addOnConnectionFailedListener(vpLocationManager)
                    .build();
        }

        return vpLocationManager;
    }


    /**
     * isLocationServicesEnabled
     */
    public static boolean isLocationServicesEnabled() {
        // True if either the GPS or the network provider is on; false before getLocationManager
        // has ever run.
        return locationManager != null && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /**
     * connect
     */
    private void connect() {
        // Does nothing while connected or connecting, so repeated adds do not restart the client.
        if (!locationAPIClient.isConnected() && !locationAPIClient.isConnecting()) {
            if (hasConnected) {
                Log.d(DEBUG_TAG, "ASKING FOR RECONNECT");
                locationAPIClient.reconnect();
            } else {
                Log.d(DEBUG_TAG, "ASKING FOR CONNECT");
                locationAPIClient.connect();
            }
        }
    }

    /**
     * addLocationListener
     */
    public void addLocationListener(final OnVPLocationListener listener, final LocationRequest locationRequest) {
        // A listener that is already registered is ignored, including the LocationRequest passed
        // with it.
        if (!localListeners.keySet().contains(listener)) {
            connect();
            localListeners.put(listener, new com.google.android.gms.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    Log.d(DEBUG_TAG, "LOCATION CHANGED");
                    listener.onVPLocationChanged(location);
                }
            });

            if (locationAPIClient.isConnected()) {
                Log.d(DEBUG_TAG, "REQUESTING UPDATES IMMEDIATELY");
                LocationServices.FusedLocationApi.requestLocationUpdates(locationAPIClient, locationRequest, localListeners.get(listener));
            } else {
                Log.d(DEBUG_TAG, "ADDING LISTENER TO QUEUE FOR CONNECTION");
                final Deferred<Boolean, Boolean, Void> dfd = new DeferredObject<Boolean, Boolean, Void>();
                listenersWaitingForLocation.add(dfd);

                // Resolved in onConnected, which starts the updates unless the listener was removed
                // meanwhile. On rejection in onConnectionFailed, updates never start.
                dfd.done(new DoneCallback<Boolean>() {
                    @Override
                    public void onDone(Boolean result) {
                        if (localListeners.containsKey(listener)) {
                            LocationServices.FusedLocationApi.requestLocationUpdates(locationAPIClient, locationRequest, localListeners.get(listener));
                        }
                    }
                }).always(new AlwaysCallback<Boolean, Boolean>() {
                    @Override
                    public void onAlways(Promise.State state, Boolean resolved, Boolean rejected) {
                        listenersWaitingForLocation.remove(dfd);
                    }
                });
            }
        }
    }

    /**
     * removeLocationListener
     */
    public void removeLocationListener(OnVPLocationListener listener) {
        // Before the client connects, no updates were requested; the queued listener is dropped
        // in onConnected.
        if (localListeners.keySet().contains(listener) && locationAPIClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(locationAPIClient, localListeners.get(listener));
        }
        // Removal happens whether or not the client is connected, so a listener removed while
        // waiting is skipped when its deferred resolves.
        localListeners.remove(listener);

        // Disconnects only when nothing remains to serve. For example, removing the last listener
        // with no location waiters disconnects the client.
        if (localListeners.size() == 0 && waitingForLocation.size() == 0) {
            locationAPIClient.disconnect();
        }
    }

    /**
     * onConnectionFailed
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(DEBUG_TAG, connectionResult.toString());

        // Every listener is told and then dropped, so adding it again asks for updates anew.
        for (OnVPLocationListener listener : localListeners.keySet()) {
            listener.onVPLocationFailed(connectionResult);
        }
        localListeners.clear();

        // Iterate over a copy; settling a deferred removes it from the queue
        for (Deferred<Boolean, Boolean, Void> dfd : new ArrayList<Deferred<Boolean, Boolean, Void>>(listenersWaitingForLocation)) {
            dfd.reject(false);
        }
        listenersWaitingForLocation.clear();

        // Waiters get the ConnectionResult itself as the rejection value.
        for (Deferred<Location, ConnectionResult, Void> dfd : waitingForLocation) {
            dfd.reject(connectionResult);
        }
        waitingForLocation.clear();
    }

    @Override
    public void onConnectionSuspended(int i) {
        if (i == GoogleApiClient.ConnectionCallbacks.CAUSE_NETWORK_LOST) {
            Log.d(DEBUG_TAG, "NETWORK LOST");
        } else if (i == GoogleApiClient.ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED) {
            Log.d(DEBUG_TAG, "SERVICE DISCONNECTED");
        } else {
            Log.d(DEBUG_TAG, "SUSPENDED REASON UNKNOWN");
        }

        // A suspension only logs the cause and notifies listeners; they stay registered and their
        // wrappers are kept.
        for (OnVPLocationListener listener : localListeners.keySet()) {
            listener.onVPLocationStopped(i);
        }
    }

    /**
     * onConnected
     */
    @Override
    public void onConnected(Bundle bundle) {
        hasConnected = true;

        Log.d(DEBUG_TAG, "HAS CONNECTED");

        // Iterate over a copy; settling a deferred removes it from the queue
        for (Deferred<Boolean, Boolean, Void> dfd : new ArrayList<Deferred<Boolean, Boolean, Void>>(listenersWaitingForLocation)) {
            Log.d(DEBUG_TAG, "RESOLVING LISTENER QUEUE - ADDING TO LOCAL LISTENERS");
            dfd.resolve(true);
        }
        listenersWaitingForLocation.clear();

        for (Deferred<Location, ConnectionResult, Void> dfd : waitingForLocation) {
            // Fetched once per waiter; when no last location is known, the waiter is rejected with
            // null instead of a ConnectionResult.
            Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(locationAPIClient);
            if (lastLocation == null) {
                Log.d(DEBUG_TAG, "LAST LOCATION IS NULL");
                dfd.reject(null);
            } else {
                Log.d(DEBUG_TAG, "LAST LOCATION FOUND");
                dfd.resolve(lastLocation);
            }
        }
        waitingForLocation.clear();
    }

    /**
     * OnVPLocationListener interface
     */
    public interface OnVPLocationListener {
        public void onVPLocationChanged(Location location);

        public void onVPLocationFailed(ConnectionResult connectionResult);

        public void onVPLocationStopped(int i);
    }
}
