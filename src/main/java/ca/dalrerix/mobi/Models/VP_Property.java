/*
 * Holds one property listing built from API JSON, and turns its fields into map pins, colours and
 * display strings. vpPropertyFromJSON creates an instance through updateVPPropertyWithJSON, and
 * updateWithJsonObject later refreshes that same object through the same method. pid and address
 * are required, while every other key falls back to a sentinel value. Photo URLs, follow state and
 * street view availability are fetched on demand by getPhotos, toggleFollow and checkStreetView,
 * and each skips starting a second request while one is running. Registered OnPropertyListener
 * objects in mListeners are told when data, photos, follow state or street view results change.
 */
package ca.dalrerix.mobi.Models;

import android.app.AlertDialog;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import ca.dalrerix.mobi.Libraries.VP_API.VP_API;
import ca.dalrerix.mobi.Libraries.VP_API.VP_APIRequest;
import ca.dalrerix.mobi.Libraries.VP_API.VP_HttpRequestRejected;
import ca.dalrerix.mobi.Libraries.VP_API.VP_HttpRequestResolved;
import ca.dalrerix.mobi.Libraries.VP_DataCache.VP_CacheData.VP_CacheDataItem;
import ca.dalrerix.mobi.Libraries.VP_DataCache.VP_DataCache;
import ca.dalrerix.mobi.R;
import ca.dalrerix.mobi.VP_Services;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 This class represents an actual property.
 Property data is fetched from the API and stored within an instance of this class,
 which can then be loaded in different views. Instances are created from a JSONObject.
 */

public class VP_Property extends VP_CacheDataItem {
    /**
     * The names match the codes read from "status_label" and "status_lo_idx" by
     * statusFromStatusString, and NA is the fallback for any other or empty string.
     */
    public enum VP_STATUS {
        STACT, STCOS, STSOL, STEXP, STCAN, STWIT, STFOR, STWTF, NA
    }

    /**
     * Parsed from the "reason" key by reasonFromReasonString. NA means no reason, which makes the
     * pin, colour and label fall back to the status.
     */
    public enum VP_REASON {
        NA, NEWLISTING, NEWPRICE, SOLDTODAY
    }

    /**
     * Thrown only when the required pid or address cannot be read, carrying the JSON parser's
     * message.
     */
    public static class VP_PropertyException extends Exception {
        public VP_PropertyException(String message) {
            super(message);
        }
    }

    private static String DEBUG_TAG = "VP_PROPERTY DEBUG";

    /**
     * Ranks a status so that a higher result means more important, by subtracting a rank from the
     * enum's size of nine. For example, STACT gives 9 - 0 = 9 and STSOL gives 9 - 2 = 7. STCAN and
     * STWIT both give 5, while STWTF or NA keep the default rank 6 and give 3. Adding enum
     * constants raises every result by the same amount.
     */
    public static int getImportanceForStatus(VP_STATUS instatus) {
        int returnValue = 6;
        switch (instatus) {
            case STACT:
                returnValue = 0;
                break;
            case STCOS:
                returnValue = 1;
                break;
            case STSOL:
                returnValue = 2;
                break;
            case STEXP:
                returnValue = 3;
                break;
            case STCAN:
                returnValue = 4;
                break;
            case STWIT:
                returnValue = 4;
                break;
            case STFOR:
                returnValue = 5;
                break;
        }
        return VP_STATUS.values().length - returnValue;
    }

    public static int getColorForReason(VP_REASON reason) {
        // returns the pin color for the prop, which is based on the reason
        int color = VP_Services.getResources().getColor(R.color.status_other);
        // Any reason without a case, here only NA, gets the status_other colour. Reason colours
        // reuse status colours, so a new listing matches an active status and sold today matches
        // sold.
        switch(reason) {
            case NEWPRICE:
                color = VP_Services.getResources().getColor(R.color.status_newprice);
                break;
            case NEWLISTING:
                color = VP_Services.getResources().getColor(R.color.status_forsale);
                break;
            case SOLDTODAY:
                color = VP_Services.getResources().getColor(R.color.status_sold);
                break;
        }
        return color;
    }

    public static int getTextColorForStatus(VP_STATUS status) {
        int color = android.R.color.white;
        switch(status) {
            case STEXP:
                break;
            case STCAN:
                break;
            case STWIT:
                break;
        }
        return VP_Services.getResources().getColor(color);
    }

    /**
     * Only active, conditional and sold have their own colour. All other statuses, including NA,
     * share status_other.
     */
    public static int getColorForStatus(VP_STATUS status) {
        int color = VP_Services.getResources().getColor(R.color.status_other);
        switch(status) {
            case STACT:
                color = VP_Services.getResources().getColor(R.color.status_forsale);
                break;
            case STCOS:
                color = VP_Services.getResources().getColor(R.color.status_conditional);
                break;
            case STSOL:
                color = VP_Services.getResources().getColor(R.color.status_sold);
                break;
        }
        return color;
    }

    /**
     * Turns a status into a localized label. STFOR, STWTF and NA fall through to the not-for-sale
     * text.
     */
    public static String statusLabelFromStatus(VP_STATUS instatus) {
        String statusString = VP_Services.getResources().getString(R.string.notforsale);
        switch(instatus) {
            case STACT:
                statusString = VP_Services.getResources().getString(R.string.forsale);
                break;
            case STCOS:
                statusString = VP_Services.getResources().getString(R.string.conditional);
                break;
            case STSOL:
                statusString = VP_Services.getResources().getString(R.string.sold);
                break;
            case STEXP:
                statusString = VP_Services.getResources().getString(R.string.expired);
                break;
            case STCAN:
                statusString = VP_Services.getResources().getString(R.string.cancelled);
                break;
            case STWIT:
                statusString = VP_Services.getResources().getString(R.string.withdrawn);
                break;
        }
        return statusString;
    }

    /**
     * Matches the exact upper-case code, so any other string, including an empty one, gives NA.
     * Callers in this class pass the empty default rather than null for a missing key.
     */
    public static VP_STATUS statusFromStatusString(String instatus) {
        VP_STATUS status = VP_STATUS.NA;
        if (instatus.equals("STACT")) {
            status = VP_STATUS.STACT;
        } else if (instatus.equals("STCOS")) {
            status = VP_STATUS.STCOS;
        } else if (instatus.equals("STSOL")) {
            status = VP_STATUS.STSOL;
        } else if (instatus.equals("STCAN")) {
            status = VP_STATUS.STCAN;
        } else if (instatus.equals("STEXP")) {
            status = VP_STATUS.STEXP;
        } else if (instatus.equals("STWIT")) {
            status = VP_STATUS.STWIT;
        } else if (instatus.equals("STFOR")) {
            status = VP_STATUS.STFOR;
        } else if (instatus.equals("STWTF")) {
            status = VP_STATUS.STWTF;
        }
        return status;
    }

    /**
     * An NA reason gives an empty string. getStatusString never asks for it, because it only uses
     * this method for NEWPRICE.
     */
    public static String reasonLabelFromReason(VP_REASON inreason) {
        String reason = "";
        switch(inreason) {
            case NEWLISTING:
                reason = VP_Services.getResources().getString(R.string.newlisting);
                break;
            case NEWPRICE:
                reason = VP_Services.getResources().getString(R.string.newprice);
                break;
            case SOLDTODAY:
                reason = VP_Services.getResources().getString(R.string.justsold);
                break;
        }
        return reason;
    }

    /**
     * Matching is case-sensitive camelCase, so "NewListing" gives NA.
     */
    public static VP_REASON reasonFromReasonString(String instring) {
        VP_REASON reason = VP_REASON.NA;
        if (instring.equals("newListing")) {
            reason = VP_REASON.NEWLISTING;
        } else if (instring.equals("newPrice")) {
            reason = VP_REASON.NEWPRICE;
        } else if (instring.equals("soldToday")) {
            reason = VP_REASON.SOLDTODAY;
        }
        return reason;
    }

    /**
     * Fills prop from one API object and returns the same instance. pid and address are read first
     * and throw on failure, so nothing after them is touched, though pid may already be set. Every
     * other key is read through getPropertyFromJsonObject with a default. Numeric fields arrive as
     * strings and are parsed base 10, with -1 meaning unknown.
     */
    public static VP_Property updateVPPropertyWithJSON(VP_Property prop, JSONObject injson)
            throws VP_PropertyException {
        // fetch the critical data from the JSON object

        try {
            prop.pid = injson.getString("pid");
            prop.address = injson.getString("address");
        } catch (JSONException e) {
            Log.d(DEBUG_TAG, "FAILED TO PARSE CRITICAL VP_Property PARAMETERS " + e.getMessage());
            throw new VP_PropertyException(e.getMessage());
        }

        try {
            // A missing "children" array leaves childPids as it was. A present one replaces them.
            JSONArray childArray = injson.getJSONArray("children");
            prop.childPids = new ArrayList<>();
            // If an element lacks pid, the loop stops through the catch below and keeps the pids
            // added so far.
            for (int i = 0; i < childArray.length(); i++) {
                JSONObject jsonChild = childArray.getJSONObject(i);
                prop.childPids.add(jsonChild.getString("pid"));
            }
        } catch (JSONException e) {
            // silently handled
        }

        // Clearing photosRequest here lets the next getPhotos call send a fresh request instead of
        // treating the old one as still current.
        if (!VP_Services.getUser().isLoggedIn()) {
            // the user is logged out, so drop any downloaded photos
            prop.hasDownloadedPhotoUrls = false;
            prop.photosRequest = null;
            prop.photoUrls = new ArrayList<>();
        }
        // fetch the non-critical data from the JSON object
        prop.isFollowing = (int) getPropertyFromJsonObject(injson, "is_fav", 0) == 1;
        prop.isVP = (int) getPropertyFromJsonObject(injson, "is_vp", 0) == 1;
        // A missing price, last price or days-on-market becomes -1, which the format methods turn
        // into an empty string.
        prop.price = Integer.parseInt((String) getPropertyFromJsonObject(injson, "price", "-1"), 10);
        prop.lastPrice = Integer.parseInt((String) getPropertyFromJsonObject(injson, "last_price", "-1"), 10);
        prop.daysOnMarket = Integer.parseInt((String) getPropertyFromJsonObject(injson, "dom", "-1"), 10);
        // The full status and the logged-out status are kept apart so getPinImageResourceId can
        // choose between them by login state.
        String rstatus = (String) getPropertyFromJsonObject(injson, "status_label", "");
        prop.status = statusFromStatusString(rstatus);

        rstatus = (String) getPropertyFromJsonObject(injson, "status_lo_idx", "");
        prop.loggedOutStatus = statusFromStatusString(rstatus);

        // Flags such as optin and history use "t" for true. Any other value, including the default
        // "f", is false.
        prop.isIDX = ((String) getPropertyFromJsonObject(injson, "optin", "f")).equals("t");


        // A missing date parses as 0, meaning not set.
        prop.soldDate = Long.parseLong((String) getPropertyFromJsonObject(injson, "sold_dt", "0"));
        prop.listDate = Long.parseLong((String) getPropertyFromJsonObject(injson, "list_dt", "0"));
        prop.changeDate = Long.parseLong((String) getPropertyFromJsonObject(injson, "change_dt", "0"));
        // Reset before the fallbacks so an earlier update's time does not survive. The change date
        // wins, then the sold date, then the list date. With change 0, sold 1500 and list 1200,
        // lastModifiedTime becomes 1500. With all three at 0 it stays -1.
        prop.lastModifiedTime = -1;

        if (prop.changeDate != 0) {
            prop.lastModifiedTime = prop.changeDate;
        }

        if ((prop.lastModifiedTime == -1) && (prop.soldDate != 0)) {
            prop.lastModifiedTime = prop.soldDate;
        }

        if ((prop.lastModifiedTime == -1) && (prop.listDate != 0)) {
            prop.lastModifiedTime = prop.listDate;
        }

        String rreason = (String) getPropertyFromJsonObject(injson, "reason", "");
        prop.reason = reasonFromReasonString(rreason);
        prop.beds = Integer.parseInt((String) getPropertyFromJsonObject(injson, "bed", "-1"), 10);
        prop.baths = Integer.parseInt((String) getPropertyFromJsonObject(injson, "bath", "-1"), 10);
        prop.city = (String) getPropertyFromJsonObject(injson, "city", "");
        Object history = getPropertyFromJsonObject(injson, "history", "f");
        prop.hasSalesHistory = history.equals("t");
        // If either coordinate is zero, position keeps its previous value, which is null for a new
        // property.
        Double lat = Double.parseDouble((String) getPropertyFromJsonObject(injson, "lat", "0"));
        Double lon = Double.parseDouble((String) getPropertyFromJsonObject(injson, "lng", "0"));
        if ((lat != 0) && (lon != 0)) {
            // a coordinate of 0,0 is invalid to us
            prop.position = new LatLng(lat, lon);
        }
        // A present polys array replaces the earlier polylines. A missing array leaves them in
        // place and logs the failure. A missing key inside one entry also ends the loop through
        // the same catch, keeping the entries already added.
        try {
            JSONArray polyArray = injson.getJSONArray("polys");
            prop.polys = new ArrayList<VP_Polyline>();
            for (int p = 0; p < polyArray.length(); p++) {
                JSONObject poly = polyArray.getJSONObject(p);
                try {
                    // A zoom_factor that isn't a number empties the list and stops, so no partial
                    // set is kept.
                    int precision = Integer.parseInt(poly.getString("zoom_factor"), 10);
                    String encodedPath = poly.getString("points");
                    VP_Polyline vpPoly = new VP_Polyline(precision, encodedPath);
                    prop.polys.add(vpPoly);
                } catch (NumberFormatException e) {
                    // if the return on the JSON from the api is faulty, don't give us a poly array
                    prop.polys = new ArrayList<VP_Polyline>();
                    break;
                }
            }
        } catch (JSONException e) {
            Log.d(DEBUG_TAG, "FAILED TO GENERATED POLYLINE FOR VP_Property");
        }
        // isCreating is only set by vpPropertyFromJSON, and here it only selects the log text.
        if (prop.isCreating) {
            Log.d(DEBUG_TAG, "CREATED NEW VP_PROPERTY");
        } else {
            Log.d(DEBUG_TAG, "UPDATED PROPERTY");
        }
        return prop;

    }

    // note: private constructor means that creating a property requires using
    // vpPropertyFromJSON method
    private VP_Property() {
    }

    /**
     * Builds a new property. A missing pid or address throws VP_PropertyException to the caller
     * instead of returning a half-filled object.
     */
    public static VP_Property vpPropertyFromJSON(JSONObject injson)
            throws VP_PropertyException {

        // fetch the critical data from the JSON object
        VP_Property prop = new VP_Property();
        prop.isCreating = true;
        prop = updateVPPropertyWithJSON(prop, injson);
        // no more critical data loaded, set property creation flag to false
        prop.isCreating = false;
        return prop;
    }

    /**
     * Refreshes this instance and then calls onPropertyUpdated on the main thread, posting there
     * when called from another thread so listeners can touch views. A missing pid or address is
     * only logged, and listeners are not told.
     */
    public void updateWithJsonObject(JSONObject newData) {
        try {
            updateVPPropertyWithJSON(this, newData);
            if (Looper.myLooper() != Looper.getMainLooper()) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        notifyUpdatedListeners();
                    }
                });
            } else {
                notifyUpdatedListeners();
            }

        } catch (VP_PropertyException e) {
            Log.d(DEBUG_TAG, e.getMessage());
        }
    }

    /**
     * Returns def both for a missing key and for an explicit JSON null, since isNull covers both.
     * The result keeps its JSON type, so callers cast it to what they expect.
     */
    private static Object getPropertyFromJsonObject(JSONObject injson,
                                                    String key, Object def) {

        // fetches a property from a json object, returning the default value
        // specified if it is null or does not exist
        Object returnValue = def;
        try {
            if (!injson.isNull(key)) {
                returnValue = injson.get(key);
            }
        } catch (JSONException e) {
            Log.d(DEBUG_TAG, "FAILED TO PARSE NON-CRITICAL VP_Property PARAMETER " + e.getMessage());
        }
        return returnValue;
    }

    /**
     * Runs on whatever thread calls it. updateWithJsonObject makes sure that is the main thread.
     */
    private void notifyUpdatedListeners() {
        for (OnPropertyListener listener : mListeners) {
            listener.onPropertyUpdated(this);
        }
    }

    /**
     * Null means no usable coordinates. isUnmappable reports this, and the street view check
     * relies on it.
     */
    private LatLng position = null;


    /**
     * Set from optin. Together with an active status, it decides whether logged-out users see the
     * real status.
     */
    private boolean isIDX = false;
    private boolean isFollowing = false;
    private boolean isVP = false;
    private String pid = "";
    private String address = "";
    private String city = "";
    private int beds = -1;
    private int baths = -1;
    /**
     * Whole currency units, and -1 until the API supplies a value.
     */
    private int price = -1;
    private int lastPrice = -1;
    private int daysOnMarket = -1;
    private boolean hasSalesHistory = false;
    private VP_STATUS status = VP_STATUS.NA;
    private VP_STATUS loggedOutStatus = VP_STATUS.NA;
    private VP_REASON reason = VP_REASON.NA;
    private ArrayList<VP_Polyline> polys = new ArrayList<>();
    private ArrayList<String> childPids = new ArrayList<>();
    /**
     * The last photo and follow requests, kept so a call made while one is still running reuses it
     * instead of sending another.
     */
    private VP_APIRequest photosRequest, followRequest;
    private ArrayList<String> photoUrls = new ArrayList<>();
    /**
     * Listeners in order of registration. addPropertyListener keeps each one from appearing twice.
     */
    private ArrayList<OnPropertyListener> mListeners = new ArrayList<>();
    private boolean isCreating = false;
    private boolean hasStreetView = false;
    /**
     * True once a photo response has been parsed. Cleared by updates made while logged out.
     */
    private boolean hasDownloadedPhotoUrls = false;

    /**
     * Dates as numbers from the API, 0 when absent. After parsing, lastModifiedTime is -1 when
     * none of them is set, and getEnteredAt scales it by 1000 for Date.
     */
    private long soldDate = 0, listDate = 0, changeDate = 0, lastModifiedTime = 0;


    /**
     * Ignores a listener that is already registered, so each one gets one callback per event.
     */
    public void addPropertyListener(OnPropertyListener propertyListener) {
        if (!mListeners.contains(propertyListener)) {
            mListeners.add(propertyListener);
        }
    }

    /**
     * Removing a listener that isn't registered does nothing.
     */
    public void removePropertyListener(OnPropertyListener propertyListener) {
        if (mListeners.contains(propertyListener)) {
            mListeners.remove(propertyListener);
        }
    }

    /**
     * Caches key the property by its pid, which stays empty until updateVPPropertyWithJSON sets
     * it.
     */
    @Override
    public String getCacheItemId() {
        return getPid();
    }



    public String getPid() {
        return pid;
    }

    /**
     * Builds a marker from the position, icon and anchor, so it depends on position being set.
     * isUnmappable tells when it isn't.
     */
    public MarkerOptions getMapPin() {
        return new MarkerOptions()
                .position(getPosition())
                .icon(BitmapDescriptorFactory.fromResource(getPinImageResourceId()))
                .anchor(getPinAnchorPosition()[0], getPinAnchorPosition()[1]);
    }

    /**
     * Anchor fractions of the icon's width and height. Both pin types point from 95% down, the VP
     * pin at 26.3% across and the plain pin at the centre.
     */
    private float[] getPinAnchorPosition() {
        return isVP ? new float[]{0.263f, 0.95f} : new float[]{0.5f, 0.95f};
    }

    /**
     * Returns the live list. An update with a polys array replaces it with a new list rather than
     * editing it.
     */
    public ArrayList<VP_Polyline> getPolys() {
        return polys;
    }

    /**
     * A reason other than NA picks the pin colour; otherwise the status does, and each colour has
     * a VP variant. For example, a logged-out user viewing a property with isIDX false, status
     * STACT and loggedOutStatus NA gets the black pin. A logged-in user viewing the same property
     * gets blue.
     */
    private int getPinImageResourceId() {
        int returnValue = -1;
        if (isVP) {
            returnValue = R.drawable.__pin_black_vp;
        } else {
            returnValue = R.drawable.__pin_black;
        }
        if (reason != VP_REASON.NA) {
            // if the reason is not blank, use it to show the status.
            switch (reason) {
                case NEWLISTING:
                    if (isVP) {
                        returnValue = R.drawable.__pin_blue_vp;
                    } else {
                        returnValue = R.drawable.__pin_blue;
                    }
                    break;
                case SOLDTODAY:
                    if (isVP) {
                        returnValue = R.drawable.__pin_red_vp;
                    } else {
                        returnValue = R.drawable.__pin_red;
                    }
                    break;
                case NEWPRICE:
                    if (isVP) {
                        returnValue = R.drawable.__pin_green_vp;
                    } else {
                        returnValue = R.drawable.__pin_green;
                    }
                    break;
            }
        } else {
            // else use the status in the property to display the status.
            VP_STATUS stat = status;
            if (VP_Services.getUser().isLoggedIn() || isActiveIDX()) {
                // if the user is logged in, or they're not logged in and the client has
                // enabled public IDX on the property, show them the property's actual status.
                stat = status;
            } else {
                // if the user is not logged in and the property is not enabled for public IDX,
                // show them the logged out status (note: this is not necessarily ST_NA.
                stat = loggedOutStatus;
            }
            // Statuses other than active, conditional and sold keep the black pin chosen above.
            switch (stat) {
                case STACT:
                    if (isVP) {
                        returnValue = R.drawable.__pin_blue_vp;
                    } else {
                        returnValue = R.drawable.__pin_blue;
                    }
                    break;
                case STCOS:
                    if (isVP) {
                        returnValue = R.drawable.__pin_yellow_vp;
                    } else {
                        returnValue = R.drawable.__pin_yellow;
                    }
                    break;
                case STSOL:
                    if (isVP) {
                        returnValue = R.drawable.__pin_red_vp;
                    } else {
                        returnValue = R.drawable.__pin_red;
                    }
                    break;
                case NA:
                    break;
                default:
                    break;
            }
        }
        return returnValue;
    }

    public LatLng getPosition() {
        return position;
    }

    /**
     * True when no pair of nonzero coordinates has been parsed.
     */
    public boolean isUnmappable() {
        return position == null;
    }

    public VP_REASON getReason() {
        return reason;
    }

    public VP_STATUS getStatus() {
        return status;
    }

    /**
     * Any reason other than NA outranks the status, matching the pin choice.
     */
    public int getColor() {
        int color = VP_Services.getResources().getColor(R.color.status_other);
        if (getReason() != VP_REASON.NA) {
            color = getColorForReason(getReason());
        } else {
            color = getColorForStatus(getStatus());
        }
        return color;
    }

    public String getAddress() {
        return address;
    }

    public String getAddress(boolean iscondensed) {
        String add = address;
        if (iscondensed && city.length() != 0) {
            // The city is matched literally and case-insensitively. For example, "12 Main St,
            // Halifax" with city "Halifax" becomes "12 Main St". An empty city leaves the address.
            add = address.replaceAll(", (?i)" + Pattern.quote(city), "");
        }
        return add;

    }

    public boolean isActiveIDX() {
        // the property is valid for active IDX if it is both enabled for IDX,
        // and currently "active," meaning either a. for-sale or b. conditional.
        return isIDX && ((status == VP_STATUS.STACT) || (status == VP_STATUS.STCOS));
    }

    public String getCity() {
        return city;
    }

    public int getPrice() {
        return price;
    }

    public int getBeds() {
        return beds;
    }

    public int getBaths() {
        return baths;
    }

    public int getDOM() {
        return daysOnMarket;
    }

    /**
     * Only NEWPRICE replaces the status label. A new-listing or sold-today reason still shows the
     * status label, unlike getColor, where every reason wins.
     */
    public String getStatusString() {
        String statusLabel = "";
        if (reason == VP_REASON.NEWPRICE) {
            statusLabel = reasonLabelFromReason(getReason());
        } else {
            statusLabel = statusLabelFromStatus(getStatus());
        }
        return statusLabel;
    }

    /**
     * Canadian currency with no cents, so 450000 becomes $450,000. Both 0 and -1 give an empty
     * string.
     */
    public String getFormattedPrice() {
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.CANADA);
        format.setMaximumFractionDigits(0);
        return (price != -1) && (price != 0) ? format.format(price) : "";
    }

    /**
     * Unlike getFormattedPrice, only -1 gives an empty string, so a last price of 0 prints as $0.
     */
    public String getFormattedLastPrice() {
        String formattedPrice = "";
        if (lastPrice == -1) {
            formattedPrice = "";
        } else {
            NumberFormat format = NumberFormat.getCurrencyInstance(Locale.CANADA);
            format.setMaximumFractionDigits(0);
            formattedPrice = format.format(lastPrice);
        }
        return formattedPrice;
    }

    /**
     * Returns early when there is no price, so the label is never shown on its own.
     */
    public String getLastPriceString() {
        String formattedPrice = getFormattedLastPrice();
        if (formattedPrice.length() == 0) {
            return "";
        }
        return VP_Services.getResources().getString(R.string.last_listed_at, formattedPrice);
    }

    public String getStatusPriceString() {
        return getStatusPriceString(true);
    }

    public String getLoggedOutStatusString() {
        // get the correct status for when the user is not logged in
        Log.d(DEBUG_TAG, loggedOutStatus.name());
        return statusLabelFromStatus(loggedOutStatus);
    }

    public VP_STATUS getLoggedOutStatus() {
        return loggedOutStatus;
    }

    public boolean isIDX() {
        return isIDX;
    }

    /**
     * With a price, withLabel true gives "label - price" and false gives just the price. Without a
     * price, both give only the label. getStatusString supplies the label, so a new price shows
     * the new-price text.
     */
    public String getStatusPriceString(boolean withLabel) {
        // formats the status price string
        String statusName = getStatusString();
        String price = getFormattedPrice();
        if (price.length() != 0) {
            statusName = withLabel ? statusName.concat(" - ").concat(price) : price;
        }
        return statusName;
    }

    /**
     * The plural resource picks the day word that suits the count. -1 gives an empty string.
     */
    public String getFormattedDaysOnMarket() {
        String domString = "";
        if (daysOnMarket == -1) {
            domString = "";
        } else {
            Resources r = VP_Services.getResources();
            domString = r.getString(R.string.days_on_market,
                    daysOnMarket,
                    r.getQuantityString(R.plurals.days, daysOnMarket)
            );
        }
        return domString;

    }

    /**
     * Multiplies the stored value by 1000 to get the milliseconds Date expects. With no dates set,
     * it returns -1000.
     */
    public Long getEnteredAt() {
        return lastModifiedTime * 1000;
    }

    /**
     * Formats in UTC, so the text doesn't shift with the device's time zone.
     */
    public String getFormattedEnteredAt(String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date then = new Date(getEnteredAt());
        String enteredAt = sdf.format(then);
        return VP_Services.getResources().getString(R.string.entered_at, enteredAt);
    }



    /**
     * Counts of zero or below, including the unknown value -1, are left out. With 3 beds and 2
     * baths the result is the count, its plural word and a space, then the bath part. With baths
     * at 0 it ends in that trailing space.
     */
    public String getFormattedBedsBaths() {
        String bedString = "";
        String bathString = "";
        Resources r = VP_Services.getResources();
        if (beds > 0) {
            bedString = String.format("%d %s", beds, r.getQuantityString(R.plurals.beds, beds)).concat(" ");
        }
        if (baths > 0) {
            bathString = String.format("%d %s", baths, r.getQuantityString(R.plurals.baths, baths));
        }
        return bedString.concat(bathString);
    }

    /**
     * Starts a photo request unless one is still running. On success the response's data array
     * replaces photoUrls and each listener gets onPhotoURLsDownloaded. A failed request clears
     * photosRequest, so the next call tries again.
     */
    public void getPhotos() {
        if ((photosRequest == null) || photosRequest.isFinished()) {
            photosRequest = VP_API.getPhotosRequestForPid(pid);
            VP_Services.getAPI().doAPIRequest(photosRequest).promise().done(new DoneCallback<VP_HttpRequestResolved>() {
                @Override
                public void onDone(VP_HttpRequestResolved result) {
                    // get the photo for the pid, then pass URLs to all listeners.
                    if (!result.getResponseObject().isNull("data")) {
                        try {
                            JSONArray images = result.getResponseObject().getJSONArray("data");
                            photoUrls = new ArrayList<>();
                            for (int i = 0; i < images.length(); i++) {
                                // The response's URLs replace photoUrls, so listeners read the
                                // full list from the property.
                                photoUrls.add(images.getString(i));
                            }
                            hasDownloadedPhotoUrls = true;
                            for (OnPropertyListener listener : mListeners) {
                                listener.onPhotoURLsDownloaded(VP_Property.this);
                            }
                        } catch (JSONException e) {

                        }
                    }

                }
            }).fail(new FailCallback<VP_HttpRequestRejected>() {
                @Override
                public void onFail(VP_HttpRequestRejected result) {
                    photosRequest = null;
                }
            });
        }
    }

    /**
     * Sends the opposite of the current follow state and returns that request's promise. A call
     * made while one is running returns the pending promise without sending again. The local flag
     * flips only after the server succeeds.
     */
    public Promise toggleFollow() {
        if ((followRequest == null) || followRequest.isFinished()) {
            followRequest = VP_API.getFollowRequestForPid(getPid(), !isFollowing);
            VP_Services.getAPI().doAPIRequest(followRequest).promise().done(new DoneCallback<VP_HttpRequestResolved>() {
                @Override
                public void onDone(VP_HttpRequestResolved result) {
                    // After the flip, listeners see the new state, and the following pane gains or
                    // loses this property to match.
                    isFollowing = !isFollowing;
                    for (OnPropertyListener listener : mListeners) {
                        listener.onPropertyFollowed(VP_Property.this, isFollowing());
                    }
                    if (isFollowing()) {
                        VP_Services.getDataCache().addItemToPane(VP_DataCache.VP_DATACACHE_PANE.VP_DC_FOLLOWING, VP_Property.this);
                    } else {
                        VP_Services.getDataCache().removeItemFromPane(VP_DataCache.VP_DATACACHE_PANE.VP_DC_FOLLOWING, VP_Property.this);
                    }


                }
            }).fail(new FailCallback<VP_HttpRequestRejected>() {
                @Override
                public void onFail(VP_HttpRequestRejected result) {
                    if (result.getFailedReason() != VP_HttpRequestRejected.REQUEST_FAILED_REASON.CANCELLED) {
                        // don't show an error if the user just clicked away from the dialog
                        AlertDialog.Builder alert = new AlertDialog.Builder(VP_Services.getContext(), R.style.VP_Theme_DialogTheme);
                        // isFollowing is unchanged on failure, so for a followed property the
                        // message names the unfollow action that failed.
                        String action = VP_Services.getResources().getString(isFollowing() ? R.string.unfollow : R.string.follow);
                        alert.setMessage(
                                result.getMessage().length() != 0 ? result.getMessage() : VP_Services.getResources().getString(R.string.unable_to_follow_unfollow, action)
                        );
                        alert.setPositiveButton(R.string.ok, null);
                        AlertDialog alertDialog = alert.create();
                        alertDialog.show();
                    }
                }
            });
        }
        return followRequest.promise();
    }

    public boolean isFollowing() {
        return isFollowing;
    }

    public boolean hasSalesHistory() {
        return hasSalesHistory;
    }

    /**
     * Returns the live list. getPhotos swaps in a new list on each response, so a reference held
     * from earlier stops reflecting later downloads.
     */
    public ArrayList<String> getPhotoUrls() {
        return photoUrls;
    }

    /**
     * Empty unless a "children" array with at least one pid has been parsed.
     */
    public boolean hasChildren() {
        return childPids.size() > 0;
    }

    public ArrayList<String> getChildPids() {
        return childPids;
    }

    // streetview availability checker
    private class StreetViewCheck extends AsyncTask<Void, Void, Boolean> {
        /**
         * Runs on a background thread and queries the cbk endpoint at the position with radius=50.
         * A response whose Data field is present and not null counts as available. A URL, read or
         * parse error counts as unavailable.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            // Check availability of streetview
            if (isUnmappable()) {
                // we can't check for streetview if we don't have the address
                Log.d(DEBUG_TAG, "is unmappable");
                return false;
            }
            Log.d(DEBUG_TAG, "checking streetview");
            URL u;
            try {
                // Locale.US keeps a dot as the decimal separator, so the coordinates form a valid
                // query.
                u = new URL(
                        String.format(
                                Locale.US,
                                "https://cbks0.googleapis.com/cbk?output=json&ll=%f,%f&radius=50",
                                getPosition().latitude,
                                getPosition().longitude
                        )
                );
                try (InputStream is = u.openStream();
                     BufferedReader buf = new BufferedReader(new InputStreamReader(is))) {
                    // The lines are joined without separators before being parsed as JSON.
                    String line = buf.readLine();
                    String s = line;
                    while ((line = buf.readLine()) != null) {
                        s += line;
                    }
                    try {
                        JSONObject streetview = new JSONObject(s);
                        if (streetview.isNull("Data")) {
                            return false;
                        }
                    } catch (JSONException e) {
                        Log.d(DEBUG_TAG, e.getMessage());
                        return false;
                    }
                } catch (IOException e) {
                    Log.d(DEBUG_TAG, e.getMessage());
                    return false;
                }

            } catch (MalformedURLException e) {
                Log.d(DEBUG_TAG, e.getMessage());
                return false;
            }
            return true;
        }

        /**
         * Runs on the main thread, so both the flag change and the listener calls happen there.
         */
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            hasStreetView = aBoolean;
            notifyStreetViewComplete();
        }
    }

    /**
     * Created once per property. It stays non-null afterwards, so the check is never repeated.
     */
    private StreetViewCheck streetViewCheckRequest;

    /**
     * False until a check has finished with a positive result.
     */
    public boolean hasStreetView() {
        Log.d(DEBUG_TAG, String.format("Asking for streetview %b", hasStreetView));
        return hasStreetView;
    }

    /**
     * The first call starts the check. Later calls re-notify listeners once it has finished, and
     * do nothing while it runs, since onPostExecute will notify then.
     */
    public void checkStreetView() {
        if (streetViewCheckRequest == null) {
            streetViewCheckRequest = new StreetViewCheck();
            streetViewCheckRequest.execute();
        } else {
            if (streetViewCheckRequest.getStatus() == AsyncTask.Status.FINISHED) {
                notifyStreetViewComplete();
            }
        }
    }

    private void notifyStreetViewComplete() {
        Log.d(DEBUG_TAG, String.format("NOTIFYING LISTENERS OF STREETVIEW %b", hasStreetView));
        for (OnPropertyListener listener : mListeners) {
            listener.onPropertyStreetViewDetermined(this);
        }
    }

    public boolean hasDownloadedPhotoUrls() {
        return hasDownloadedPhotoUrls;
    }

    /**
     * One encoded path with the zoom_factor read from the API. The class only stores the two
     * values.
     */
    public static class VP_Polyline {
        public int precision;
        public String encodedPath;

        public VP_Polyline(int inPrecision, String inEncodedPath) {
            precision = inPrecision;
            encodedPath = inEncodedPath;
        }
    }

    /**
     * Callbacks for changes to a property. onPropertyUpdated arrives on the main thread, and
     * onPropertyStreetViewDetermined comes from onPostExecute or checkStreetView.
     */
    public interface OnPropertyListener {
        void onPropertyUpdated(VP_Property property);

        void onPhotoURLsDownloaded(VP_Property property);

        void onPropertyFollowed(VP_Property property, boolean didFollow);

        void onPropertyStreetViewDetermined(VP_Property property);
    }
}
