package ca.dalrerix.mobi.Libraries;

import android.util.Log;

import ca.dalrerix.mobi.App_Config;
import ca.dalrerix.mobi.VP_Services;

import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class VP_Analytics {
    /**
     * Analytic Tracker
     */
    private static Tracker tracker;
    /**
     * Singleton accessor
     */
    private static VP_Analytics ourInstance = null;
    /**
     * Debug tag
     */
    private static String DEBUG_TAG = "ANALYTICS DEBUG";

    /**
     * Standardized screen hits
     */
    public enum SCREEN {
        /**
         * Constant names are sent verbatim as screen names; renaming one changes the reported
         * screen.
         */
        MAP,
        LIST,
        MULTI_LIST,
        OVERVIEW,
        STREETVIEW,
        PHOTOVIEWER,
        SEARCH,
        SAVED_SEARCHES
    }

    /**
     * Standardized event actions
     */
    public enum EVENT_ACTION {
        /**
         * Constant names are sent verbatim as event actions; renaming one changes the reported
         * action.
         */
        NULL,
        SET_VIEWMODE,
        REFRESH_PANE,

        UPGRADE_MESSAGE_SHOWN,
        UPGRADE_MESSAGE_CANCELLED,
        UPGRADE_MESSAGE_DOWNLOADED,
        UPGRADE_FROM_DRAWER,

        TAPPED_LAT_LNG,
        TAPPED_PIN,
        LATLNG_REQUEST_FAILED,
        TAPPED_SUMMARY,
        SHOWED_SUMMARY,
        SHOWED_MULTILIST,
        DRAGGED_SUMMARY_CLOSED,
        TAPPED_MAP_VIEW,
        CHANGED_MAP_VIEW,

        LOCATION_REQUESTED,
        LOCATION_FAILED,
        LOCATION_SUCCESS,
        LOCATION_MOVED_TO_CURRENT,
        LOCATION_TURNED_OFF,

        OVERVIEW_TAPPED_MASTHEAD,
        OVERVIEW_TAPPED_MENU,
        OVERVIEW_TAPPED_BUTTON,
        OVERVIEW_LOGIN_ASSESSMENT,
        OVERVIEW_LOGIN_SALESHISTORY,
        OVERVIEW_LOGIN,

        PHOTOVIEWER_SWIPED,
        PHOTOVIEWER_VIEWED_SINGLE,
        PHOTOVIEWER_TAPPED_GRID,
        PHOTOVIEWER_OPENED,
        PHOTOVIEWER_CLOSED,

        STREETVIEW_OPENED,
        STREETVIEW_CLOSED,
        PANORAMA_CHANGED_POSITION,
        PANORAMA_CHANGED_VIEW,

        TAPPED_CALL,
        TAPPED_EMAIL,
        CONFIRMED_CALL,

        SAVED,
        UPDATED_SAVED_NOTIFICATION,
        RAN_SAVED,
        SAVED_DELETED,

        TAPPED_CHECKBOX,
        UPDATED_SELECTOR,
        RESET_FORM,
        RAN,
        CANCELLED,

        TAPPED_FILTER_SEARCH,
        TAPPED_SAVE_SEARCH,
        SEARCH_REFRESHED,

        TAPPED_SORTLIST,
        TAPPED_FILTERLIST,
        SORTED,
        FILTERED,
        TAPPED_PROPERTY,

        DRAWER_OPENED,
        DRAWER_CLOSED,
        TAPPED_PANE,
        TAPPED_RATE,
        TAPPED_FEEDBACK,

        TAPPED_LOGIN,
        TAPPED_LOGOUT,
        LOGIN_REQUEST,
        AUTOLOGIN_REQUEST,

        OMNIBOX_EXPANDED,
        OMNIBOX_CLOSED,
        OMNIBOX_REQUESTED,
        OMNIBOX_REQUEST_FAILED,
        OMNIBOX_GEOMETRY_REQUEST,
        OMNIBOX_SINGLE_RESULT,
        OMNIBOX_MULTIPLE_RESULTS,

        DIRECTIONS_SHOWLIST,
        DIRECTIONS_HIDELIST,
        DIRECTIONS_TAPPED_STEP,
        DIRECTIONS_FOUND,
        DIRECTIONS_NONEFOUND,
        DIRECTIONS_LOCATION_NOT_ENABLED,
        DIRECTIONS_LOCATION_NOTFOUND,

        FOLLOWED,
        UNFOLLOWED,

        AD_SERVED,
        AD_TAPPED,

        RUNNING_LOW,
        RUNNING_CRITICAL,
        MEMORY_MODERATE,
        MEMORY_COMPLETE
    }

    /**
     * Standardized event categories
     */
    public enum EVENT_CATEGORY {
        /**
         * Constant names are sent verbatim as event categories; renaming one changes the reported
         * category.
         */
        MAIN,
        UPGRADE,
        MAP,
        LOCATION,
        OVERVIEW,
        PHOTOVIEWER,
        STREETVIEW,
        PIPELINER,
        SEARCH,
        LIST,
        DRAWER,
        USER,
        OMNIBOX,
        DIRECTIONS,
        PROPERTY,
        AD,
        MEMORY
    }

    /**
     * Gets the instance
     *
     * @return an instance of the VP_Analytics
     */
    public static VP_Analytics analyticsManager() {
        // The tracker and crash handler are created only on the first call through this accessor.
        // Later calls reuse the same instance.
        if (ourInstance == null) {
            ourInstance = new VP_Analytics();
        }
        return ourInstance;
    }

    /**
     * Constructor
     */
    private VP_Analytics() {
        //setup analytics tracker
        String trackerId = VP_Services.getConfig().getConfigItem(App_Config.ANALYTICS_API_KEY);
        Log.d(DEBUG_TAG, trackerId);
        tracker = GoogleAnalytics.getInstance(VP_Services.getContext()).newTracker(trackerId);
        // The reporter is built around the handler that is current at this point. Crashes are
        // reported through the tracker and then passed on to the previous handler, so it must be
        // created before replacing the default below.
        Thread.UncaughtExceptionHandler myHandler = new ExceptionReporter(
                tracker,                                  // The tracker,
                Thread.getDefaultUncaughtExceptionHandler(),    // Current default uncaught exception handler
                VP_Services.getContext());                                // Context of application

        // Make myHandler the new default uncaught exception handler.
        Thread.setDefaultUncaughtExceptionHandler(myHandler);
    }

    /**
     * Tracks an event
     *
     * @param category - a member of EVENT_CATEGORY
     * @param action   - a member of EVENT_ACTION
     */
    public void trackEvent(EVENT_CATEGORY category, EVENT_ACTION action) {
        // Sends the event with no label and no value.
        trackEvent(category, action, null, null);
    }

    /**
     * Tracks an event
     *
     * @param category - a member of EVENT_CATEGORY
     * @param action   - a member of EVENT_ACTION
     * @param label    - a string (may be formatted to provide multiple values)
     */
    public void trackEvent(EVENT_CATEGORY category, EVENT_ACTION action, String label) {
        trackEvent(category, action, label, null);
    }

    /**
     * Tracks an event
     *
     * @param category - a member of EVENT_CATEGORY
     * @param action   - a member of EVENT_ACTION
     * @param label    - a string (may be formatted to provide multiple values)
     * @param value    - a numeric value to associate with the event
     */
    public void trackEvent(EVENT_CATEGORY category, EVENT_ACTION action, String label, Long value) {
        // Category and action are sent as their enum constant names, so renaming a constant
        // changes the value reported for every later event.
        Log.d(DEBUG_TAG, String.format("Tracking Event %s %s", category.name(), action.name()));
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
        eventBuilder.setCategory(category.name())
                .setAction(action.name());
        // Label and value are optional. A null label or value is left off the hit instead of being
        // sent empty.
        if (label != null) {
            eventBuilder.setLabel(label);
        }
        if (value != null) {
            eventBuilder.setValue(value);
        }
        tracker.send(eventBuilder.build());
    }

    /**
     * Tracks a screen hit
     *
     * @param screen - the enum for a screen
     */
    public void trackScreen(SCREEN screen) {
        Log.d(DEBUG_TAG, String.format("Tracking Screen %s", screen.name()));
        // A screen name set on the tracker stays set, so later event hits from this tracker also
        // carry it until another screen is tracked.
        tracker.setScreenName(screen.name());
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

}
