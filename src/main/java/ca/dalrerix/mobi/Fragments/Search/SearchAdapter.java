/*
 * Holds the state of a property search form and shows it as list rows: eight selector rows
 * followed by eight on/off switch rows. Each selector's state is an index into an ordered
 * label-to-value map built in the constructor. getView shows the label at that index, and
 * getRequestParams sends the value at that index under the selector's request key, along with a
 * "Yes" for each switch that is on. setRequestParams works the other way, parsing encoded
 * key/value pairs back into indexes and switch flags. It must run before any getter unboxes the
 * state maps, which is why the constructor calls it with null.
 */
package ca.dalrerix.mobi.Fragments.Search;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import ca.dalrerix.mobi.Models.VP_Property;
import ca.dalrerix.mobi.R;
import ca.dalrerix.mobi.Views.SearchSelector;
import ca.dalrerix.mobi.Views.SearchSwitch;

import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class SearchAdapter extends ArrayAdapter {
    private static String DEBUG_TAG = "SEARCH ADAPTER DEBUG";

    /**
     * Declaration order sets each selector's row position (position equals ordinal) and the order
     * in which getRequestParams walks the selectors.
     */
    public enum SELECTOR {
        MINPRICE,
        MAXPRICE,
        BEDS,
        BATHS,
        TYPE,
        STATUS,
        MINLOTSIZE,
        MAXLOTSIZE;

        /**
         * Cached count; it sets where switch rows start and is half of getCount.
         */
        private final static int size = SELECTOR.values().length;

        /**
         * Gives the request parameter key a selector is sent under; selectorForString reverses it
         * when parsing params back.
         */
        public static String stringForSelector(SELECTOR selector) {
            String selectorString;
            switch (selector) {
                case MINPRICE:
                    selectorString = "min_price";
                    break;
                case MAXPRICE:
                    selectorString = "max_price";
                    break;
                case BEDS:
                    selectorString = "beds";
                    break;
                case BATHS:
                    selectorString = "baths";
                    break;
                case TYPE:
                    selectorString = "property_type";
                    break;
                case STATUS:
                    selectorString = "status";
                    break;
                case MINLOTSIZE:
                    selectorString = "min_lotsize";
                    break;
                case MAXLOTSIZE:
                    selectorString = "max_lotsize";
                    break;
                default:
                    selectorString = "";
            }

            return selectorString;
        }

        /**
         * Searches values() linearly and returns null for keys that are not selector keys, such as
         * "garage" or "searched_from". A null argument throws NullPointerException.
         */
        public static SELECTOR selectorForString(String selectorString) {
            SELECTOR selector = null;

            for (SELECTOR eachSelector : values()) {
                if (selectorString.equals(stringForSelector(eachSelector))) {
                    selector = eachSelector;
                    break;
                }
            }

            return selector;
        }
    }

    public enum SWITCH {
        GARAGE,
        FIREPLACE,
        INCOME,
        POOL,
        WATERFRONT,
        OPENHOUSE,
        NEWCONSTRUCTION,
        ASIS;

        private final static int size = SWITCH.values().length;

        /**
         * Switch key used both when sending and when parsing; NEWCONSTRUCTION travels as "new". It
         * is private, but the enclosing class may still call it, as Java allows for nested types.
         */
        private static String stringForSwitch(SWITCH mSwitch) {
            String switchString;
            switch (mSwitch) {
                case GARAGE:
                    switchString = "garage";
                    break;
                case FIREPLACE:
                    switchString = "fireplace";
                    break;
                case INCOME:
                    switchString = "income";
                    break;
                case POOL:
                    switchString = "pool";
                    break;
                case WATERFRONT:
                    switchString = "waterfront";
                    break;
                case OPENHOUSE:
                    switchString = "openhouse";
                    break;
                case NEWCONSTRUCTION:
                    switchString = "new";
                    break;
                case ASIS:
                    switchString = "asis";
                    break;
                default:
                    switchString = "";
                    break;
            }

            return switchString;
        }

        /**
         * Returns null when the key is not a switch key, so a selector key yields null here.
         */
        private static SWITCH switchForString(String switchString) {
            SWITCH foundSwitch = null;
            for (SWITCH mSwitch : values()) {
                if (switchString.equals(stringForSwitch(mSwitch))) {
                    foundSwitch = mSwitch;
                    break;
                }
            }

            return foundSwitch;
        }
    }

    /**
     * Order matters: the constructor gives the type with ordinal k the request value k + 1, with 0
     * kept for "any", so reordering or inserting constants changes the type values that are sent.
     */
    public enum PROPERTY_TYPE {
        SINGLE_FAMILY,
        DUPLEX,
        MULTIPLEX,
        COMMERCIAL,
        CONDOMINIUM,
        LAND,
        OTHER,
        COTTAGE,
        AGRICULTURAL,
        MOBILE_MINI
    }

    public static int
            VIEWTYPE_SELECTOR = 0,
            VIEWTYPE_SWITCH = 1;

    /**
     * Holds the chosen position in the matching option map, not the option value itself.
     */
    private Map<SELECTOR, Integer> mSelectorOptions = new HashMap<SELECTOR, Integer>();
    private Map<SWITCH, Boolean> mSwitchOptions = new HashMap<SWITCH, Boolean>();
    /**
     * LinkedHashMap keeps insertion order, and that order defines the index each selector stores;
     * keys are the labels shown, values are what is sent.
     */
    private Map<String, Integer> mPrices = new LinkedHashMap<String, Integer>();
    private Map<String, Integer> mBeds = new LinkedHashMap<String, Integer>();
    private Map<String, Integer> mBaths = new LinkedHashMap<String, Integer>();
    private Map<String, Integer> mTypes = new LinkedHashMap<String, Integer>();
    /**
     * Status and lot-size values are strings, so setRequestParams compares them directly instead
     * of through toString().
     */
    private Map<String, String> mStatuses = new LinkedHashMap<String, String>();
    private Map<String, String> mLotSizes = new LinkedHashMap<String, String>();

    private LayoutInflater mInflater;

    public SearchAdapter(Context ctx) {
        super(ctx, 0);

        mInflater = LayoutInflater.from(ctx);

        int incrementAmount = 25000;

        // "Any" is inserted first, so index 0, the default, is both the "any" label and the value
        // 0.
        mPrices.put(getContext().getString(R.string.search_price_any), 0);

        NumberFormat formatter = NumberFormat.getCurrencyInstance(Locale.CANADA);
        formatter.setMaximumFractionDigits(0);
        // The step grows after each put, based on the value just added: 0 to 475,000 by 25,000 (20
        // entries), 500,000 to 950,000 by 50,000 (10), 1,000,000 to 4,500,000 by 500,000 (8), then
        // 5,000,000, 7,500,000 and 10,000,000. That makes 41 currency labels plus "any".
        for (int i = 0; i <= 10000000; i += incrementAmount) {
            mPrices.put(formatter.format(i), i);

            if (i >= 500000 && i < 1000000) {
                incrementAmount = 50000;
            }
            else if (i >= 1000000 && i < 5000000) {
                incrementAmount = 500000;
            }
            else if (i >= 5000000) {
                incrementAmount = 2500000;
            }
        }

        // "For sale" is first, so a reset status (index 0) sends "forsale"; "any" is index 1.
        mStatuses.put(getContext().getString(R.string.forsale), "forsale");
        mStatuses.put(getContext().getString(R.string.any_status), "any");
        // Only the sold, cancelled and expired statuses become options, each sent as its label in
        // lower case.
        for (VP_Property.VP_STATUS status : VP_Property.VP_STATUS.values()) {
            switch (status) {
                case STSOL:
                case STCAN:
                case STEXP:
                    String statusString = VP_Property.statusLabelFromStatus(status);
                    mStatuses.put(statusString, statusString.toLowerCase());
                    break;
                default:
                    break;
            }
        }

        mTypes.put(getContext().getString(R.string.search_type_any), 0);
        // Type values start at 1 right after "any", so each type's value equals its index in this
        // map.
        int typeIndex = 1;
        for (PROPERTY_TYPE each_type : PROPERTY_TYPE.values()) {
            String typeString = SearchAdapter.this.getStringForPropertyType(each_type);
            mTypes.put(typeString, typeIndex++);
        }

        // Lot sizes are sent as decimal strings, with "0" meaning any; the plural form of the unit
        // is picked by the whole number given.
        mLotSizes.put(getContext().getString(R.string.search_lotsize_any), "0");
        mLotSizes.put(String.format("0.5 %s", getContext().getResources().getQuantityString(R.plurals.acres, 0)), "0.5");
        mLotSizes.put(String.format("1 %s", getContext().getResources().getQuantityString(R.plurals.acres, 1)), "1");
        mLotSizes.put(String.format("3 %s", getContext().getResources().getQuantityString(R.plurals.acres, 3)), "3");
        mLotSizes.put(String.format("5 %s", getContext().getResources().getQuantityString(R.plurals.acres, 5)), "5");
        mLotSizes.put(String.format("10 %s", getContext().getResources().getQuantityString(R.plurals.acres, 10)), "10");
        mLotSizes.put(String.format("20 %s", getContext().getResources().getQuantityString(R.plurals.acres, 20)), "20");
        mLotSizes.put(String.format("50 %s", getContext().getResources().getQuantityString(R.plurals.acres, 50)), "50");
        mLotSizes.put(String.format("100 %s", getContext().getResources().getQuantityString(R.plurals.acres, 100)), "100");

        mBaths.put(getContext().getString(R.string.search_baths_any), 0);
        mBeds.put(getContext().getString(R.string.search_beds_any), 0);

        // Beds and baths both get 1+ to 4+ with values 1 to 4 after "any", so the two maps have
        // the same values at the same indexes; setRequestParams depends on this.
        for (int index = 1; index < 5; index++) {
            mBaths.put(String.format("%d+ %s", index, getContext().getString(R.string.search_baths)), index);
            mBeds.put(String.format("%d+ %s", index, getContext().getString(R.string.search_beds)), index);
        }

        // Puts index 0 for every selector and false for every switch; without it the unboxing
        // getters would hit null on first draw.
        setRequestParams(null);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Positions 0 to 7 are selector rows and 8 to 15 are switch rows.
        return position < SELECTOR.size ? VIEWTYPE_SELECTOR : VIEWTYPE_SWITCH;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int viewType = getItemViewType(position);

        // Views are only built when none is recycled; since recycling keeps to the type from
        // getItemViewType, a recycled view always matches the cast below.
        if (convertView == null) {
            if (viewType == VIEWTYPE_SELECTOR) {
                convertView = new SearchSelector(getContext());
            }
            else if (viewType == VIEWTYPE_SWITCH) {
                convertView = new SearchSwitch(getContext());
            }
        }

        if (viewType == VIEWTYPE_SELECTOR) {
            SearchSelector selectorView = (SearchSelector) convertView;
            // Row position is the selector's ordinal, for example position 4 is TYPE.
            SELECTOR selector = SELECTOR.values()[position];
            selectorView.setLabel(SearchAdapter.this.getTitleForSelector(selector));
            selectorView.setValue(getSelectedOptionForSelector(selector));
        }
        else if (viewType == VIEWTYPE_SWITCH) {
            SearchSwitch switchView = (SearchSwitch) convertView;
            // Switch rows start after the selectors, so position 8 is GARAGE.
            SWITCH mSwitch = SWITCH.values()[position - SELECTOR.size];
            switchView.setLabel(SearchAdapter.this.getTitleForSwitch(mSwitch));
            switchView.setChecked(SearchAdapter.this.getCheckedForSwitch(mSwitch));
        }

        return convertView;
    }

    @Override
    public int getCount() {
        // Always 16 rows, taken from the two enums rather than from ArrayAdapter's own list, which
        // stays empty here.
        return SELECTOR.size + SWITCH.size;
    }

    public int getSelectedIndexForSelector(SELECTOR selector) {
        // Unboxes the stored index, so a selector that was never set would throw
        // NullPointerException; the constructor's reset prevents that.
        return mSelectorOptions.get(selector);
    }

    public String getSelectedOptionForSelector(SELECTOR selector) {
        String option;

        switch (selector) {
            case MINPRICE:
            case MAXPRICE:
                // Turns the key set into an array on every call and picks by index; index 2 gives
                // the third price label, the one for 25,000. Min and max price share one list, as
                // do min and max lot size.
                option = mPrices.keySet().toArray(new String[mPrices.keySet().size()])[getSelectedIndexForSelector(selector)];
                break;
            case BEDS:
                option = mBeds.keySet().toArray(new String[mBeds.keySet().size()])[getSelectedIndexForSelector(selector)];
                break;
            case BATHS:
                option = mBaths.keySet().toArray(new String[mBaths.keySet().size()])[getSelectedIndexForSelector(selector)];
                break;
            case TYPE:
                option = mTypes.keySet().toArray(new String[mTypes.keySet().size()])[getSelectedIndexForSelector(selector)];
                break;
            case STATUS:
                option = mStatuses.keySet().toArray(new String[mStatuses.keySet().size()])[getSelectedIndexForSelector(selector)];
                break;
            case MINLOTSIZE:
            case MAXLOTSIZE:
                option = mLotSizes.keySet().toArray(new String[mLotSizes.keySet().size()])[getSelectedIndexForSelector(selector)];
                break;
            default:
                option = "";
                break;
        }

        return option;
    }

    public void setSelectedIndexForSelector(SELECTOR selector, int index) {
        // No range check: the index must be below getOptionsForSelector(selector).length, or the
        // display and request methods throw ArrayIndexOutOfBoundsException later.
        mSelectorOptions.put(selector, index);
    }

    public void setSwitch(SWITCH mSwitch, boolean isOn) {
        mSwitchOptions.put(mSwitch, isOn);
    }

    public String getTitleForSelector(SELECTOR selector) {
        String selectorString;

        switch (selector) {
            case MINPRICE:
                selectorString = getContext().getString(R.string.search_min_price);
                break;
            case MAXPRICE:
                selectorString = getContext().getString(R.string.search_max_price);
                break;
            case BEDS:
                selectorString = getContext().getString(R.string.search_beds);
                break;
            case BATHS:
                selectorString = getContext().getString(R.string.search_baths);
                break;
            case TYPE:
                selectorString = getContext().getString(R.string.search_type);
                break;
            case STATUS:
                selectorString = getContext().getString(R.string.search_status);
                break;
            case MINLOTSIZE:
                selectorString = getContext().getString(R.string.search_min_lotsize);
                break;
            case MAXLOTSIZE:
                selectorString = getContext().getString(R.string.search_max_lotsize);
                break;
            default:
                selectorString = "";
        }

        return selectorString;
    }

    public String[] getOptionsForSelector(SELECTOR selector) {
        String[] options;

        switch(selector) {
            case MINPRICE:
            case MAXPRICE:
                // Labels come out in the same order as the indexes that
                // setSelectedIndexForSelector stores.
                options = mPrices.keySet().toArray(new String[mPrices.size()]);
                break;
            case BEDS:
                options = mBeds.keySet().toArray(new String[mBeds.size()]);
                break;
            case BATHS:
                options = mBaths.keySet().toArray(new String[mBaths.size()]);
                break;
            case TYPE:
                options = mTypes.keySet().toArray(new String[mTypes.size()]);
                break;
            case STATUS:
                options = mStatuses.keySet().toArray(new String[mStatuses.size()]);
                break;
            case MINLOTSIZE:
            case MAXLOTSIZE:
                options = mLotSizes.keySet().toArray(new String[mLotSizes.size()]);
                break;
            default:
                options = new String[0];
                break;
        }

        return options;
    }

    public String getTitleForSwitch(SWITCH mSwitch) {
        String switchString;

        switch(mSwitch) {
            case GARAGE:
                switchString = getContext().getString(R.string.search_switch_garage);
                break;
            case FIREPLACE:
                switchString = getContext().getString(R.string.search_switch_fireplace);
                break;
            case INCOME:
                switchString = getContext().getString(R.string.search_switch_income);
                break;
            case POOL:
                switchString = getContext().getString(R.string.search_switch_pool);
                break;
            case WATERFRONT:
                switchString = getContext().getString(R.string.search_switch_waterfront);
                break;
            case OPENHOUSE:
                switchString = getContext().getString(R.string.search_switch_openhouse);
                break;
            case NEWCONSTRUCTION:
                switchString = getContext().getString(R.string.search_switch_newconstruction);
                break;
            case ASIS:
                switchString = getContext().getString(R.string.search_switch_asis);
                break;
            default:
                switchString = "";
                break;
        }

        return switchString;
    }

    public boolean getCheckedForSwitch(SWITCH mSwitch) {
        // Unboxes the stored flag; every switch gets a value in setRequestParams, so this is
        // non-null once the constructor has run.
        return mSwitchOptions.get(mSwitch);
    }

    /**
     * The constructor uses these labels as the keys of the type options.
     */
    public String getStringForPropertyType(PROPERTY_TYPE propertyType) {
        String typeString;

        switch (propertyType) {
            case SINGLE_FAMILY:
                typeString = getContext().getString(R.string.search_type_single);
                break;
            case DUPLEX:
                typeString = getContext().getString(R.string.search_type_duplex);
                break;
            case MULTIPLEX:
                typeString = getContext().getString(R.string.search_type_multiplex);
                break;
            case COMMERCIAL:
                typeString = getContext().getString(R.string.search_type_commercial);
                break;
            case CONDOMINIUM:
                typeString = getContext().getString(R.string.search_type_condominium);
                break;
            case LAND:
                typeString = getContext().getString(R.string.search_type_land);
                break;
            case OTHER:
                typeString = getContext().getString(R.string.search_type_other);
                break;
            case COTTAGE:
                typeString = getContext().getString(R.string.search_type_cottage);
                break;
            case AGRICULTURAL:
                typeString = getContext().getString(R.string.search_type_agricultural);
                break;
            case MOBILE_MINI:
                typeString = getContext().getString(R.string.search_type_mobile);
                break;
            default:
                typeString = "";
                break;
        }

        return typeString;
    }

    public RequestParams getRequestParams() {
        RequestParams requestParams;

        requestParams = new RequestParams();

        // This starting map is only a placeholder; every selector reaches a case below that
        // replaces it.
        Map<String, ?> selectorOptions = new HashMap<String, Integer>();
        for (SELECTOR selector : SELECTOR.values()) {
            switch (selector) {
                case MINPRICE:
                case MAXPRICE:
                    selectorOptions = mPrices;
                    break;
                case BEDS:
                    selectorOptions = mBeds;
                    break;
                case BATHS:
                    selectorOptions = mBaths;
                    break;
                case TYPE:
                    selectorOptions = mTypes;
                    break;
                case STATUS:
                    selectorOptions = mStatuses;
                    break;
                case MINLOTSIZE:
                case MAXLOTSIZE:
                    selectorOptions = mLotSizes;
                    break;
                default:
                    break;
            }

            // Takes the value at the stored index in insertion order: MINPRICE at index 2 sends
            // 25000, and STATUS at index 0 sends "forsale".
            Object params_object =
                    selectorOptions.values().toArray(new Object[selectorOptions.size()])[getSelectedIndexForSelector(selector)];
            String option_key = SELECTOR.stringForSelector(selector);
            requestParams.put(option_key, params_object);
        }

        for (SWITCH mSwitch : SWITCH.values()) {
            // Switches that are off are left out entirely instead of being sent as a negative
            // value.
            if (getCheckedForSwitch(mSwitch)) {
                String option_key = SWITCH.stringForSwitch(mSwitch);
                requestParams.put(option_key, "Yes");
            }
        }

        // These two fixed parameters are added to every request built here.
        requestParams.put("searched_from", "android");
        requestParams.put("search_area_type", "map");

        return requestParams;
    }

    public void setRequestParams(RequestParams requestParams) {
        // Switches are reset first, so afterwards only those given as "Yes" in the params are on.
        for (SWITCH mSwitch : SWITCH.values()) {
            setSwitch(mSwitch, false);
        }

        if (requestParams == null) {
            // Only the null case resets selectors; with params, any selector missing from them
            // keeps its current index.
            for (SELECTOR selector : SELECTOR.values()) {
                setSelectedIndexForSelector(selector, 0);
            }
        }
        else {
            Map<String, String> paramMap = new LinkedHashMap<String, String>();

            // Relies on RequestParams.toString() giving URL-encoded key=value pairs joined by '&'.
            String[] params = requestParams.toString().split("&");
            Log.d(DEBUG_TAG, requestParams.toString());
            for (String param : params) {
                // A pair without '=' gives -1 here, and substring then throws
                // StringIndexOutOfBoundsException, which the catch below does not handle.
                int idx = param.indexOf("=");
                try {
                    String key = URLDecoder.decode(param.substring(0, idx), "UTF-8");
                    String value = URLDecoder.decode(param.substring(idx + 1), "UTF-8");

                    SELECTOR selector = SELECTOR.selectorForString(key);
                    // The selector and switch key sets do not overlap, so at most one of these is
                    // non-null; keys such as "searched_from" match neither and are skipped.
                    SWITCH mSwitch = SWITCH.switchForString(key);

                    if (selector != null) {
                        switch (selector) {
                            case MINPRICE:
                            case MAXPRICE:
                                // The first entry whose value matches wins, so "0" picks "any" at
                                // index 0 rather than the zero-dollar label at index 1. A value
                                // with no match leaves the previous index.
                                int index = 0;
                                for (Map.Entry<String, Integer> pricesEntry : mPrices.entrySet()) {
                                    if (pricesEntry.getValue().toString().equals(value)) {
                                        Log.d(DEBUG_TAG, String.format("Setting %s to index %d", SELECTOR.stringForSelector(selector), index));
                                        mSelectorOptions.put(selector, index);
                                        break;
                                    }

                                    index++;
                                }

                                break;
                            case BEDS:
                            case BATHS:
                                index = 0;
                                // Baths are looked up in mBeds too; this works only while the beds
                                // and baths maps keep the same values in the same order.
                                for (Map.Entry<String, Integer> eachEntry : mBeds.entrySet()) {
                                    if (eachEntry.getValue().toString().equals(value)) {
                                        Log.d(DEBUG_TAG, String.format("Setting %s to index %d", SELECTOR.stringForSelector(selector), index));
                                        mSelectorOptions.put(selector, index);
                                        break;
                                    }

                                    index++;
                                }

                                break;
                            case TYPE:
                                index = 0;
                                for (Map.Entry<String, Integer> eachEntry : mTypes.entrySet()) {
                                    if (eachEntry.getValue().toString().equals(value)) {
                                        Log.d(DEBUG_TAG, String.format("Setting %s to index %d", SELECTOR.stringForSelector(selector), index));
                                        mSelectorOptions.put(selector, index);
                                        break;
                                    }

                                    index++;
                                }

                                break;
                            case STATUS:
                                index = 0;
                                for (Map.Entry<String, String> eachEntry : mStatuses.entrySet()) {
                                    // Status strings are compared exactly, so "forsale" maps to
                                    // index 0 and "any" to index 1.
                                    if (eachEntry.getValue().equals(value)) {
                                        Log.d(DEBUG_TAG, String.format("Setting %s to index %d", SELECTOR.stringForSelector(selector), index));
                                        mSelectorOptions.put(selector, index);
                                        break;
                                    }

                                    index++;
                                }

                                break;
                            case MINLOTSIZE:
                            case MAXLOTSIZE:
                                index = 0;
                                for (Map.Entry<String, String> eachEntry : mLotSizes.entrySet()) {
                                    if (eachEntry.getValue().equals(value)) {
                                        Log.d(DEBUG_TAG, String.format("Setting %s to index %d", SELECTOR.stringForSelector(selector), index));
                                        mSelectorOptions.put(selector, index);
                                        break;
                                    }

                                    index++;
                                }

                                break;
                            default:
                                break;
                        }
                    }
                    else if (mSwitch != null) {
                        Log.d(DEBUG_TAG, String.format("Setting %s to %b", SWITCH.stringForSwitch(mSwitch), value.equals("Yes")));
                        // Any value other than exactly "Yes" turns the switch off.
                        mSwitchOptions.put(mSwitch, value.equals("Yes"));
                    }
                } catch (UnsupportedEncodingException e) {
                    // A pair that fails to decode is logged and skipped, and the remaining pairs
                    // are still applied.
                    Log.d(DEBUG_TAG, e.getMessage());
                }
            }
        }

        // Redraws every row so selectors and switches show the new state.
        notifyDataSetChanged();
    }
}
