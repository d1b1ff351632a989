/*
 * Static holder for the app's shared services. doBootstrap stores the context and, on its first
 * call only, builds the single instance. The constructor fills the static fields with the shared
 * config, analytics, API, user and data cache objects and the system services, then logs the
 * environment and synchronizes the config. Every getter just returns a static, so before
 * doBootstrap they return null. localCtx must be set before the constructor runs, because the
 * constructor reads it.
 */
package ca.dalrerix.mobi;

import android.content.Context;
import android.content.res.Resources;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.util.Log;

import ca.dalrerix.mobi.Libraries.VP_API.VP_API;
import ca.dalrerix.mobi.Libraries.VP_Analytics;
import ca.dalrerix.mobi.Libraries.VP_DataCache.VP_DataCache;
import ca.dalrerix.mobi.Models.VP_User;

public class VP_Services {

    private static String DEBUG_TAG = "BOOTSTRAP DEBUG";
    private static VP_Services services = null;
    private static App_Config config = null;
    private static VP_Analytics analytics = null;
    private static VP_API api = null;
    private static VP_User user = null;
    private static VP_DataCache dataCache = null;
    private static VP_LocationManager vpLocationManager = null;
    private static Context localCtx = null;
    private static ConnectivityManager connectivityManager = null;
    private static LocationManager locationManager = null;

    /**
     * getAPI
     *
     * @return VP_API instance
     */
    public static VP_API getAPI() {
        return api;
    }

    /**
     * getConfig
     *
     * @return App_Config instance
     */
    public static App_Config getConfig() {
        Log.d(DEBUG_TAG, "GETTING CONFIG");
        // Logs the config on every call; before bootstrap, config is null and this line throws
        // NullPointerException.
        Log.d(DEBUG_TAG, config.toString());
        return config;
    }

    /**
     * getAnalytics
     *
     * @return VP_Analytics instance
     */
    public static VP_Analytics getAnalytics() {
        return analytics;
    }

    /**
     * getUser
     *
     * @return VP_User instance
     */
    public static VP_User getUser() {
        return user;
    }

    /**
     * getContext
     *
     * @return Application local context
     */
    public static Context getContext() {
        return localCtx;
    }

    /**
     * getResources
     *
     * @return resources for current context
     */
    public static Resources getResources() {
        // Throws NullPointerException if called before doBootstrap has set the context.
        return localCtx.getResources();
    }

    public static VP_DataCache getDataCache() {
        return dataCache;
    }

    public static VP_LocationManager getVPLocationManager() {
        return vpLocationManager;
    }

    public static LocationManager getLocationManager() {
        return locationManager;
    }

    public static boolean isLocationServicesEnabled() {
        // Same check as VP_LocationManager.isLocationServicesEnabled, but against this class's own
        // LocationManager reference.
        return getLocationManager() != null && (getLocationManager().isProviderEnabled(LocationManager.GPS_PROVIDER) || getLocationManager().isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /**
     * doBootstrap
     *
     * @param ctx Current context
     */
    public static VP_Services doBootstrap(Context ctx) {
        // The context is replaced on every call, but the services are built only once, so they
        // keep whatever context was current at that first call.
        localCtx = ctx;

        if (services == null) {
            services = new VP_Services();
        }
        return services;
    }

    /**
     * Constructor
     */
    private VP_Services() {
        Log.d(DEBUG_TAG, "BOOTSTRAPPING");

        config = App_Config.getConfig();
        analytics = VP_Analytics.analyticsManager();
        api = VP_API.getAPI();
        user = VP_User.getUser();
        dataCache = VP_DataCache.getDataCache();

        connectivityManager = (ConnectivityManager) localCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
        locationManager = (LocationManager) localCtx.getSystemService(Context.LOCATION_SERVICE);
        vpLocationManager = VP_LocationManager.getLocationManager(localCtx);

        // Log environment information
        switch (config.getEnvironment()) {
            case DEV:
                Log.d(DEBUG_TAG, "ENVIRONMENT IS DEV");
                break;

            case LIVE:
                Log.d(DEBUG_TAG, "ENVIRONMENT IS LIVE");
                break;

            default:
                Log.d(DEBUG_TAG, "ENVIRONMENT IS UNKNOWN - DEFAULTS TO LIVE");
                break;
        }

        // Synchronize configuration items
        config.synchronize();
    }
}
