/*
 * Keeps the app's runtime settings in one private SharedPreferences file, seeds it from string
 * resources on first run, and refreshes it from the server's config sync response. The
 * process-wide instance comes from getConfig; callers then read values through getConfigItem,
 * which picks the environment-suffixed key where one applies. synchronize fetches the server
 * payload at most once per five-minute window, syncConfigWithJSON writes any changed values, and
 * registered listeners are notified. The same preferences file also holds the last map camera
 * position and the upgrade flags that the sync sets and clears.
 */
package ca.dalrerix.mobi;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import ca.dalrerix.mobi.Libraries.VP_API.VP_API;
import ca.dalrerix.mobi.Libraries.VP_API.VP_APIRequest;
import ca.dalrerix.mobi.Libraries.VP_API.VP_HttpRequestRejected;
import ca.dalrerix.mobi.Libraries.VP_API.VP_HttpRequestResolved;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every method reopens the preferences file by CONFIG_PREFS_KEY rather than caching it, so reads
 * always see the latest values written through any editor on that file.
 */
public class App_Config {
    /**
     * onConfigSynchronized fires after every sync response that contains a "config" object;
     * onConfigUpdated fires only when at least one compared value differed from the stored one.
     */
    public interface OnConfigSynchronized {
        void onConfigSynchronized();
        void onConfigUpdated();
    }

    /**
     * getConfigItem parses its key argument with valueOf on this enum, so only names listed here
     * can be read through it; MAP_LAST_POSITION, for example, is absent and would make valueOf
     * throw IllegalArgumentException.
     */
    public enum VP_CONFIG_KEY {
        API_DOMAIN,
        MAPS_API_KEY,
        ANALYTICS_API_KEY,
        USER_AGENT,
        TILE_SERVER_URL,
        TILE_MIN_ZOOM,
        TILE_MAX_ZOOM,
        IMG_DOMAIN,
        MAP_DEFAULT_LATLNG,
        MAP_DEFAULT_ZOOM,
        REAUTHENTICATE_AFTER,
        EMAIL,
        PHONE,
    }

    /**
     * Selects which suffix, _dev or _live, is used for the four per-environment keys.
     */
    public enum VP_ENVIRONMENT {
        DEV,
        LIVE
    }

    /**
     * Created on the first call to getConfig and reused after that.
     */
    private static App_Config config;
    /**
     * Compared in canSynchronize against a difference in whole seconds.
     */
    private static float CONFIG_SYNC_LIMIT = (60 * 5); // 5 minutes (300 seconds)
    private static String DEBUG_TAG = "CONFIG DEBUG";


    /*
     * CONFIGURATION KEYS
     */
    public static String API_DOMAIN = "API_DOMAIN";
    /**
     * These strings double as preference keys, JSON field names in the sync payload and, through
     * getConfigItem, VP_CONFIG_KEY names, so renaming one breaks all three lookups.
     */
    public static String IMG_DOMAIN = "IMG_DOMAIN";
    public static String ANALYTICS_API_KEY = "ANALYTICS_API_KEY";
    public static String MAPS_API_KEY = "MAPS_API_KEY";
    public static String USER_AGENT = "USER_AGENT";
    public static String TILE_SERVER_URL = "TILE_SERVER_URL";
    public static String TILE_MIN_ZOOM = "TILE_MIN_ZOOM";
    public static String TILE_MAX_ZOOM = "TILE_MAX_ZOOM";
    public static String MAP_DEFAULT_LATLNG = "MAP_DEFAULT_LATLNG";
    public static String MAP_DEFAULT_ZOOM = "MAP_DEFAULT_ZOOM";
    public static String MAP_LAST_POSITION = "MAP_LAST_POSITION";
    public static String REAUTHENTICATE_AFTER = "REAUTHENTICATE_AFTER";
    public static String EMAIL = "EMAIL";
    public static String PHONE = "PHONE";
    /*
     * /CONFIGURATION KEYS
     */

    /*
     * INTERNAL USE CONFIGURATION KEYS
     */
    private static String CONFIG_PREFS_KEY = "VP_APP_CONFIG_PREFS";
    /**
     * Unix time in seconds of the last completed syncConfigWithJSON; 0 means no sync has completed
     * yet.
     */
    private static String LAST_CONFIG_SYNC = "VP_APP_CONFIG_SYNC";
    private static String SAW_UPGRADE = "SAW_UPGRADE";
    private static String REQUIRES_UPGRADE = "REQUIRES_UPGRADE";
    private static String UPGRADE_AVAILABLE = "UPGRADE_AVAILABLE";
    private static String UPGRADE_MESSAGE = "UPGRADE_MESSAGE";
    /*
     * /INTERNAL USE CONFIGURATION KEYS
     */

    private VP_APIRequest syncRequest;

    /**
     * Held by the singleton, so a registered listener stays referenced until removeListener is
     * called.
     */
    private List<OnConfigSynchronized> mListeners = new ArrayList<App_Config.OnConfigSynchronized>();

    /**
     * Lazy creation also runs the constructor's first-run seeding the first time any caller asks
     * for the config.
     */
    public static App_Config getConfig() {
        if (config == null) {
            config = new App_Config();
        }
        return config;
    }

    /**
     * Requires VP_Services to already hold a Context, because both the preferences and the
     * resource strings are read through it.
     */
    private App_Config() {
        Context localCtx = VP_Services.getContext();
        SharedPreferences configPrefs = localCtx.getSharedPreferences(CONFIG_PREFS_KEY,
                Activity.MODE_PRIVATE);
        // The constructor never writes LAST_CONFIG_SYNC, so the resource defaults are written
        // again each time the process creates the instance, until a sync has stored a timestamp.
        if (getLastConfigSync() == 0) { // we are using the defaults for the first time
            SharedPreferences.Editor config = configPrefs.edit();
            Log.d(DEBUG_TAG, "CONFIG FROM SHAREDPREFS IS NOT AVAILABLE - READING FROM XML");
            // The four per-environment values are stored twice, with _dev and _live suffixes, so
            // switching environment needs no new data; getConfigItem adds the matching suffix on
            // read.
            config.putString(API_DOMAIN.concat("_dev"),
                    getResourceString(R.string.API_DOMAIN_dev));
            config.putString(API_DOMAIN.concat("_live"),
                    getResourceString(R.string.API_DOMAIN_live));
            config.putString(IMG_DOMAIN.concat("_dev"),
                    getResourceString(R.string.IMG_DOMAIN_dev));
            config.putString(IMG_DOMAIN.concat("_live"),
                    getResourceString(R.string.IMG_DOMAIN_live));
            config.putString(ANALYTICS_API_KEY.concat("_dev"),
                    getResourceString(R.string.ANALYTICS_API_KEY_dev));
            config.putString(ANALYTICS_API_KEY.concat("_live"),
                    getResourceString(R.string.ANALYTICS_API_KEY_live));
            config.putString(MAPS_API_KEY.concat("_dev"),
                    getResourceString(R.string.MAPS_API_KEY_dev));
            config.putString(MAPS_API_KEY.concat("_live"),
                    getResourceString(R.string.MAPS_API_KEY_live));
            config.putString(TILE_MIN_ZOOM, getResourceString(R.string.TILE_MIN_ZOOM));
            config.putString(TILE_MAX_ZOOM, getResourceString(R.string.TILE_MAX_ZOOM));
            config.putString(USER_AGENT, getResourceString(R.string.USER_AGENT));
            config.putString(TILE_SERVER_URL, getResourceString(R.string.TILE_SERVER_URL));
            config.putString(MAP_DEFAULT_LATLNG, getResourceString(R.string.MAP_DEFAULT_LATLNG));
            config.putString(MAP_DEFAULT_ZOOM, getResourceString(R.string.MAP_DEFAULT_ZOOM));
            config.putString(REAUTHENTICATE_AFTER, getResourceString(R.string.REAUTHENTICATE_AFTER));
            config.putString(EMAIL, getResourceString(R.string.EMAIL));
            config.putString(PHONE, getResourceString(R.string.PHONE));
            config.apply();
        } else {
            Log.d(DEBUG_TAG, "CONFIG FROM SHAREDPREFS IS AVAILABLE");
        }
    }

    /**
     * Returns an empty string when the key was never stored.
     */
    public String getConfigItem(String key) {
        Context localCtx = VP_Services.getContext();
        SharedPreferences configPrefs = localCtx.getSharedPreferences(CONFIG_PREFS_KEY,
                Activity.MODE_PRIVATE);
        VP_CONFIG_KEY configKey = VP_CONFIG_KEY.valueOf(key);

        String accessorKey = key;
        String configString;
        // For API_DOMAIN, IMG_DOMAIN, MAPS_API_KEY and ANALYTICS_API_KEY the stored name gets an
        // environment suffix; with LIVE, API_DOMAIN is read from "API_DOMAIN_live". Every other
        // enum name is read unchanged.
        switch (configKey) {
            case API_DOMAIN:
            case IMG_DOMAIN:
            case MAPS_API_KEY:
            case ANALYTICS_API_KEY:
                switch (getEnvironment()) {
                    case DEV:
                        accessorKey = accessorKey.concat("_dev"); // CONSTRUCT FULL KEY FOR ENV
                        configString = configPrefs.getString(accessorKey, "");
                        Log.d(DEBUG_TAG, "CONFIG ITEM ACCESSED: " + accessorKey);
                        Log.d(DEBUG_TAG, "CONFIG ITEM RETURNED: " + configString);
                        return configString;
                    default:
                        accessorKey = accessorKey.concat("_live"); // CONSTRUCT FULL KEY FOR ENV
                        configString = configPrefs.getString(accessorKey, "");
                        Log.d(DEBUG_TAG, "CONFIG ITEM ACCESSED: " + accessorKey);
                        Log.d(DEBUG_TAG, "CONFIG ITEM RETURNED: " + configString);
                        return configString;
                }

            default:
                configString = configPrefs.getString(accessorKey, "");
                Log.d(DEBUG_TAG, "CONFIG ITEM ACCESSED: " + accessorKey);
                Log.d(DEBUG_TAG, "CONFIG ITEM RETURNED: " + configString);
                return configString;
        }
    }

    /**
     * Joins the configured agent with the fixed version, so a stored value "X" gives "X - 2.0.4".
     */
    public String getUserAgent() {
        return String
                .format("%s - %s", getConfigItem(USER_AGENT),
                        "2.0.4");
    }

    public String getResourceString(int resourceId) {
        return VP_Services.getContext().getString(resourceId);
    }

    /**
     * The stored string comes from setLastMapPosition, for example
     * "44.659941,-63.598142,12.000000", which splits into latitude 44.659941, longitude -63.598142
     * and zoom 12.
     */
    public CameraUpdate getLastMapPosition() {
        SharedPreferences configPrefs = VP_Services.getContext()
                .getSharedPreferences(CONFIG_PREFS_KEY,
                        Activity.MODE_PRIVATE);
        // THIS STRING IS A COMMA DELIMITED COLLECTION OF LAT,LONG,ZOOM
        String mapPositionString = configPrefs.getString(MAP_LAST_POSITION, "");

        // The literal fallbacks here apply only when MAP_DEFAULT_LATLNG or MAP_DEFAULT_ZOOM is
        // absent; the constructor normally seeds both from resources, so the stored values usually
        // win.
        if (mapPositionString.equals("")) {
            // NO LAST MAP POSITION STORED, RETURN DEFAULT
            String defaultLatLngString = configPrefs.getString(MAP_DEFAULT_LATLNG, "44.659941,-63.598142"); // THIS IS A COMMA DELIMITED STRING
            String[] defaultLatLng = defaultLatLngString.split(","); // SPLIT OUT LAT AND LONG
            String defaultZoomString = configPrefs.getString(MAP_DEFAULT_ZOOM, "12");
            float zoom = Float.parseFloat(defaultZoomString);
            LatLng latLng = new LatLng(Double.parseDouble(defaultLatLng[0]), Double
                    .parseDouble(defaultLatLng[1]));
            return CameraUpdateFactory.newLatLngZoom(latLng, zoom);
        } else {
            // LAST MAP POSITION WAS STORED, DO THE RIGHT THING
            String[] mapLastPosition = mapPositionString.split(",");
            float zoom = Float.parseFloat(mapLastPosition[2]);
            LatLng latLng = new LatLng(Double.parseDouble(mapLastPosition[0]), Double
                    .parseDouble(mapLastPosition[1]));
            return CameraUpdateFactory.newLatLngZoom(latLng, zoom);
        }
    }

    /**
     * Writes latitude, longitude and zoom as the three-part string that getLastMapPosition splits
     * on commas.
     */
    public void setLastMapPosition(CameraPosition map) {
        SharedPreferences configPrefs = VP_Services.getContext()
                .getSharedPreferences(CONFIG_PREFS_KEY,
                        Activity.MODE_PRIVATE);

        SharedPreferences.Editor configPrefsEditor = configPrefs.edit();
        // Locale.US makes %f use a period as decimal separator; a locale with a decimal comma
        // would give "44,659941" and break the comma split on read. %f writes six decimals, so
        // zoom 12 is stored as "12.000000".
        configPrefsEditor.putString(MAP_LAST_POSITION,
                String.format(Locale.US, "%f,%f,%f", map.target.latitude, map.target.longitude, map.zoom));
        configPrefsEditor.apply();
    }

    /**
     * Maps DEV to 0 and LIVE to 1; since getEnvironment yields LIVE, the result is 1.
     */
    public int getEnvironmentInt() {
        switch (getEnvironment()) {
            case DEV:
                return 0;
            default:
                return 1;
        }
    }

    public String getVersion() {
        return "2.0.4";
    }

    public int getBuild() {
        return 12310;
    }

    /**
     * Returns the second constant, LIVE, so every suffixed lookup and write in this class uses the
     * _live keys.
     */
    public VP_ENVIRONMENT getEnvironment() {
        return VP_ENVIRONMENT.values()[1];
    }

    /**
     * syncRequest holds the most recent sync request, so only that one can be cancelled; it is
     * never cleared after completion.
     */
    public void cancelSync() {
        if (syncRequest != null) {
            syncRequest.cancel();
        }
    }

    /**
     * Allows a sync only when more than 300 seconds have passed since the stored timestamp: with
     * last sync 1000, time 1300 gives 300 and is refused, 1301 gives 301 and is allowed. A stored
     * 0 makes the first check pass.
     */
    public boolean canSynchronize() {
        long unixTime = System.currentTimeMillis() / 1000L;
        Log.d(DEBUG_TAG, String.format("%d %d", unixTime, getLastConfigSync()));
        return (unixTime - getLastConfigSync()) > CONFIG_SYNC_LIMIT;
    }

    /**
     * Runs the request asynchronously; the result is handled in the jdeferred done or fail
     * callback, not before this method returns.
     */
    public void synchronize() {
        Log.d(DEBUG_TAG, "CALLING SYNCHRONIZE");
        if (!canSynchronize()) {
            Log.d(DEBUG_TAG, "SYNCHORNIZATION SKIPPED");
            return;
        }
        // Cancelling first ensures at most one sync request is outstanding from this instance.
        cancelSync();
        syncRequest = VP_Services.getAPI().doAPIRequest(VP_API.getConfigSyncRequest());
        syncRequest.promise().done(new DoneCallback<VP_HttpRequestResolved>() {
            @Override
            public void onDone(VP_HttpRequestResolved result) {
                try {
                    // A response without a "config" object throws here, so no listener is notified
                    // and LAST_CONFIG_SYNC is not updated, leaving the next call free to retry.
                    if (syncConfigWithJSON(result.getResponseObject().getJSONObject("config"))) {
                        for (OnConfigSynchronized listener : mListeners) {
                            listener.onConfigSynchronized();
                        }
                    }
                    Log.d(DEBUG_TAG, "CONFIG SYNC SUCCESS");
                } catch (JSONException e) {
                    Log.d(DEBUG_TAG, "CONFIG SYNC FAIL");
                    Log.d(DEBUG_TAG, e.getMessage());
                }
            }
        }).fail(new FailCallback<VP_HttpRequestRejected>() {
            // A rejected request only logs; the stored timestamp stays unchanged, so
            // canSynchronize still allows a retry.
            @Override
            public void onFail(VP_HttpRequestRejected result) {
                Log.d(DEBUG_TAG, "CONFIG SYNC FAIL");
            }
        });
    }

    /**
     * Stages changes in one editor and compares each server value with the current one via
     * getConfigItem; it returns true in every case that reaches the end.
     */
    private boolean syncConfigWithJSON(JSONObject object) {
        SharedPreferences configPrefs = VP_Services.getContext()
                .getSharedPreferences(CONFIG_PREFS_KEY,
                        Activity.MODE_PRIVATE);
        SharedPreferences.Editor config = configPrefs.edit();
        boolean updated = false;
        String suffix;

        // Server values for the four per-environment keys are written under the active
        // environment's suffix, the same one getConfigItem reads.
        if (getEnvironment() == VP_ENVIRONMENT.LIVE) {
            suffix = "_live";
        } else {
            suffix = "_dev";
        }

        try {
            try {
                // A present UPGRADE object stages three upgrade values that are committed later by
                // this method's final apply; if MESSAGE or LOCK is missing, the inner catch logs
                // it and the values staged before it remain.
                if (!object.isNull("UPGRADE")) {
                    JSONObject upgrade = object.getJSONObject("UPGRADE");
                    config.putBoolean(UPGRADE_AVAILABLE, true);
                    config.putString(UPGRADE_MESSAGE, upgrade.getString("MESSAGE"));
                    config.putBoolean(REQUIRES_UPGRADE, upgrade.getBoolean("LOCK"));
                } else {
                    // With no UPGRADE in the payload, all four upgrade keys are removed, including
                    // SAW_UPGRADE, so a later upgrade notice counts as unseen again.
                    config.remove(UPGRADE_AVAILABLE);
                    config.remove(UPGRADE_MESSAGE);
                    config.remove(REQUIRES_UPGRADE);
                    config.remove(SAW_UPGRADE);
                    config.apply();
                }
            } catch (JSONException e) {
                Log.d(DEBUG_TAG, e.getMessage());
            }

            // getString throws if a field is missing, jumping to the outer catch and skipping
            // every field after it, while changes already staged in the editor stay pending.
            String newAPIDomain = object.getString(API_DOMAIN);
            if (!newAPIDomain.equals(getConfigItem(API_DOMAIN))) {
                updated = true;
                config.putString(API_DOMAIN.concat(suffix), newAPIDomain);
            }
            String newIMGDomain = object.getString(IMG_DOMAIN);
            if (!newIMGDomain.equals(getConfigItem(IMG_DOMAIN))) {
                updated = true;
                config.putString(IMG_DOMAIN.concat(suffix), newIMGDomain);
            }
            String newAnalyticsAPIKey = object.getString(ANALYTICS_API_KEY);
            if (!newAnalyticsAPIKey.equals(getConfigItem(ANALYTICS_API_KEY))) {
                updated = true;
                config.putString(ANALYTICS_API_KEY.concat(suffix), newAnalyticsAPIKey);
            }
            String newTileMinZoom = object.getString(TILE_MIN_ZOOM);
            if (!newTileMinZoom.equals(getConfigItem(TILE_MIN_ZOOM))) {
                updated = true;
                config.putString(TILE_MIN_ZOOM, newTileMinZoom);
            }
            String newTileMaxZoom = object.getString(TILE_MAX_ZOOM);
            if (!newTileMaxZoom.equals(getConfigItem(TILE_MAX_ZOOM))) {
                updated = true;
                config.putString(TILE_MAX_ZOOM, newTileMaxZoom);
            }
            String newUserAgent = object.getString(USER_AGENT);
            if (!newUserAgent.equals(getConfigItem(USER_AGENT))) {
                updated = true;
                config.putString(USER_AGENT, newUserAgent);
            }
            String newTileServerUrl = object.getString(TILE_SERVER_URL);
            if (!newTileServerUrl.equals(getConfigItem(TILE_SERVER_URL))) {
                updated = true;
                config.putString(TILE_SERVER_URL, newTileServerUrl);
            }
            String newDefaultLatLng = object.getString(MAP_DEFAULT_LATLNG);
            if (!newDefaultLatLng.equals(getConfigItem(MAP_DEFAULT_LATLNG))) {
                updated = true;
                config.putString(MAP_DEFAULT_LATLNG, newDefaultLatLng);
            }
            String newDefaultZoom = object.getString(MAP_DEFAULT_ZOOM);
            if (!newDefaultZoom.equals(getConfigItem(MAP_DEFAULT_ZOOM))) {
                updated = true;
                config.putString(MAP_DEFAULT_ZOOM, newDefaultZoom);
            }
            String newEmail = object.getString(EMAIL);
            if (!newEmail.equals(getConfigItem(EMAIL))) {
                updated = true;
                config.putString(EMAIL, newEmail);
            }
            String newPhone = object.getString(PHONE);
            if (!newPhone.equals(getConfigItem(PHONE))) {
                updated = true;
                config.putString(PHONE, newPhone);
            }
            String newSessionDuration = object.getString(REAUTHENTICATE_AFTER);
            if (!newSessionDuration.equals(getConfigItem(REAUTHENTICATE_AFTER))) {
                updated = true;
                config.putString(REAUTHENTICATE_AFTER, newSessionDuration);
            }
            // could continue here, this will fail out to the catch if a key is missing,
            // therefore doing key matching
        } catch (JSONException e) {
            // A missing field doesn't stop the method: the staged changes and the new timestamp
            // are still applied below, so a partial payload also restarts the five-minute window.
            Log.d(DEBUG_TAG, e.getMessage());
        }

        if (updated) {
            // only apply if there was an update, otherwise abort. Listeners run after apply(), so
            // values read inside onConfigUpdated are the ones from this sync.
            config.apply();
            for (OnConfigSynchronized listener : mListeners) {
                listener.onConfigUpdated();
            }
        }
        Log.d(DEBUG_TAG, "SYNC SUCCESSFUL");
        Log.d(DEBUG_TAG, object.toString());
        // Written after the updated check and applied in every case, so the final apply also
        // commits any staged upgrade values even when no compared setting changed.
        config.putLong(LAST_CONFIG_SYNC, System.currentTimeMillis() / 1000L);
        config.apply();
        return true;
    }

    /**
     * Returns 0 before the first completed sync, which both the constructor's seeding check and
     * canSynchronize depend on.
     */
    private long getLastConfigSync() {
        SharedPreferences configPrefs = VP_Services.getContext()
                .getSharedPreferences(CONFIG_PREFS_KEY,
                        Activity.MODE_PRIVATE);
        return configPrefs.getLong(LAST_CONFIG_SYNC, 0);
    }

    /**
     * Uses equals through contains, so registering the same listener twice yields a single
     * callback per event.
     */
    public void addListener(OnConfigSynchronized onConfigSynchronized) {
        if (!mListeners.contains(onConfigSynchronized)) {
            mListeners.add(onConfigSynchronized);
        }
    }

    /**
     * Removing a listener not in the list is a no-op.
     */
    public void removeListener(OnConfigSynchronized onConfigSynchronized) {
        if (mListeners.contains(onConfigSynchronized)) {
            mListeners.remove(onConfigSynchronized);
        }
    }

    /**
     * True only while the latest sync payload carried an UPGRADE object.
     */
    public boolean canUpgrade() {
        SharedPreferences configPrefs = VP_Services.getContext()
                .getSharedPreferences(CONFIG_PREFS_KEY,
                        Activity.MODE_PRIVATE);
        return configPrefs.getBoolean(UPGRADE_AVAILABLE, false);
    }

    /**
     * Reflects the LOCK flag from the latest UPGRADE object; false when none was sent.
     */
    public boolean requiresUpgrade() {
        SharedPreferences configPrefs = VP_Services.getContext()
                .getSharedPreferences(CONFIG_PREFS_KEY,
                        Activity.MODE_PRIVATE);
        return configPrefs.getBoolean(REQUIRES_UPGRADE, false);
    }

    /**
     * Stays true after sawUpgradeMessage until a sync payload arrives without UPGRADE and clears
     * it.
     */
    public boolean didSeeUpgrade() {
        SharedPreferences configPrefs = VP_Services.getContext()
                .getSharedPreferences(CONFIG_PREFS_KEY,
                        Activity.MODE_PRIVATE);
        return configPrefs.getBoolean(SAW_UPGRADE, false);
    }

    /**
     * Falls back to the bundled resource text when the server sent no message or the upgrade keys
     * were cleared.
     */
    public String getUpgradeMessage() {
        SharedPreferences configPrefs = VP_Services.getContext()
                .getSharedPreferences(CONFIG_PREFS_KEY,
                        Activity.MODE_PRIVATE);
        String message = configPrefs.getString(UPGRADE_MESSAGE, null);
        if (message == null) {
            message = getResourceString(R.string.upgrade_available_message);
        }
        return message;
    }

    /**
     * Sets the flag that didSeeUpgrade reads.
     */
    public void sawUpgradeMessage() {
        SharedPreferences configPrefs = VP_Services.getContext()
                .getSharedPreferences(CONFIG_PREFS_KEY,
                        Activity.MODE_PRIVATE);
        SharedPreferences.Editor config = configPrefs.edit();
        config.putBoolean(SAW_UPGRADE, true).apply();
    }


}
