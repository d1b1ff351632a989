/*
 * Keeps two views of one set of properties: the full list, copied once at creation, and the
 * visible list. The visible list is rebuilt from the full list whenever a filter is added, cleared
 * or changes state, and is then re-sorted with the active sorter. Filters report state changes
 * back through filterChangedState, which reruns filterList. Sorting works on the visible list in
 * place and records which sorter was used, so a later refilter keeps that order. Each sort and
 * refilter notifies the single registered listener, and addDefaultPropertyListSortersAndFilters
 * installs three status filters and seven sorters and then sorts by status.
 */
package ca.dalrerix.mobi.Models.VP_PropertyList;

import android.content.res.Resources;
import android.util.Log;

import ca.dalrerix.mobi.Models.VP_Property;
import ca.dalrerix.mobi.Models.VP_User;
import ca.dalrerix.mobi.R;
import ca.dalrerix.mobi.VP_Services;

import com.android.internal.util.Predicate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class VP_PropertyList implements VP_PropertyListFilter.PropertyListFilterStateChangeListener {

    private static String DEBUG_TAG = "PROPERTY LIST DEBUG";

    /**
     * The visible list holds what remains after filtering, in the order of the last sort. Until
     * the first refilter it is the very list passed to propertyListFromProperties, so sorting also
     * reorders the caller's list.
     */
    private ArrayList<VP_Property> propertyArrayList;
    /**
     * Every property the list was built with, in the original order. Filtering reads from it and
     * never changes it, and containsProperty checks it, so hidden properties still count as
     * contained.
     */
    private ArrayList<VP_Property> unfilteredPropertyArrayList;
    private ArrayList<VP_PropertyListFilter> filters = new ArrayList<>();
    private ArrayList<VP_PropertyListSorter> sorters = new ArrayList<>();

    /**
     * Index into sorters of the sorter applied after each refilter. It starts at 0, which is the
     * price-high sorter in the default set.
     */
    private int activeSorterIndex = 0;

    /**
     * A refilter fires both callbacks: first the sorted one, if a sorter is found at
     * activeSorterIndex, then the filtered one.
     */
    public interface OnPropertyListStateChangedListener {
        void onPropertyListSorted(VP_PropertyList propertyList);
        void onPropertyListFiltered(VP_PropertyList propertyList);
    }

    private OnPropertyListStateChangedListener mListener;

    private VP_PropertyList(){
        this.sorters = defaultPropertyListSorters();
    }

    /**
     * The visible list takes the given list by reference, while the full list gets its own copy of
     * the elements. No filter or sort is applied here.
     */
    public static VP_PropertyList propertyListFromProperties(ArrayList<VP_Property> properties){
        VP_PropertyList list = new VP_PropertyList();
        list.propertyArrayList = properties;
        list.unfilteredPropertyArrayList = new ArrayList<>();
        for (VP_Property p : properties)
            list.unfilteredPropertyArrayList.add(p);
        list.sorters = defaultPropertyListSorters();
        return list;
    }

    public static void addDefaultPropertyListSortersAndFilters(VP_PropertyList list){

        // Clearing filters refilters with none, so every property becomes visible again before the
        // defaults go in.
        list.clearSorters();
        list.clearFilters();

        Resources res = VP_Services.getResources();

        // Each status test below reads getStatus for a logged-in user and getLoggedOutStatus
        // otherwise, checked on every call, so the outcome follows the login state at the time of
        // filtering. All three filters are INCLUSIVE and start active, so they hide nothing at
        // first; switching one off hides the properties it matches.
        VP_PropertyListFilter forSale = new VP_PropertyListFilter(res.getString(R.string.forsale), new Predicate<VP_Property>() {
            @Override
            public boolean apply(VP_Property property) {
                boolean result = false;

                VP_Property.VP_STATUS status;
                if (VP_User.getUser().isLoggedIn())
                    status = property.getStatus();
                else
                    status = property.getLoggedOutStatus();

                if (status == VP_Property.VP_STATUS.STACT || status == VP_Property.VP_STATUS.STCOS)
                    result = true;

                return result;
            }
        }, true, VP_PropertyListFilter.FILTER_TYPE.INCLUSIVE);

        VP_PropertyListFilter sold = new VP_PropertyListFilter(res.getString(R.string.sold), new Predicate<VP_Property>() {
            @Override
            public boolean apply(VP_Property property) {
                boolean result = false;

                VP_Property.VP_STATUS status;
                if (VP_User.getUser().isLoggedIn())
                    status = property.getStatus();
                else
                    status = property.getLoggedOutStatus();

                if (status == VP_Property.VP_STATUS.STSOL)
                    result = true;

                return result;
            }
        }, true, VP_PropertyListFilter.FILTER_TYPE.INCLUSIVE);

        // Matches any status other than STACT, STCOS and STSOL, which is exactly what the other
        // two filters miss. With all three filters off, every property is hidden.
        VP_PropertyListFilter notforsale = new VP_PropertyListFilter(res.getString(R.string.notforsaleorsold), new Predicate<VP_Property>() {
            @Override
            public boolean apply(VP_Property property) {
                boolean result = true;

                VP_Property.VP_STATUS status;
                if (VP_User.getUser().isLoggedIn())
                    status = property.getStatus();
                else
                    status = property.getLoggedOutStatus();

                if (status == VP_Property.VP_STATUS.STACT || status == VP_Property.VP_STATUS.STCOS ||
                        status == VP_Property.VP_STATUS.STSOL)
                    result = false;

                return result;
            }
        }, true, VP_PropertyListFilter.FILTER_TYPE.INCLUSIVE);

        // Reads right's status into lStatus and left's into rStatus, so the difference is
        // importance(right) minus importance(left), and higher getImportanceForStatus comes first.
        // Example: importance 3 for left and 5 for right gives 2, clamped to 1, so right sorts
        // before left.
        VP_PropertyListSorter status = new VP_PropertyListSorter(res.getString(R.string.sorter_status), new Comparator<VP_Property>() {
            @Override
            public int compare(VP_Property left, VP_Property right) {

                VP_Property.VP_STATUS lStatus;
                if (VP_User.getUser().isLoggedIn())
                    lStatus = right.getStatus();
                else
                    lStatus = right.getLoggedOutStatus();

                VP_Property.VP_STATUS rStatus;
                if (VP_User.getUser().isLoggedIn())
                    rStatus = left.getStatus();
                else
                    rStatus = left.getLoggedOutStatus();

                int comparison = VP_Property.getImportanceForStatus(lStatus) - VP_Property.getImportanceForStatus(rStatus);
                if (comparison > 0)
                    comparison = 1;
                else if (comparison < 0)
                    comparison = -1;

                return comparison;
            }

        });

        // Each addFilter refilters at once. The sorter list is still empty here, so the re-sort
        // inside finds nothing at activeSorterIndex, and the lookup is logged and skipped.
        list.addFilter(forSale);
        list.addFilter(sold);
        list.addFilter(notforsale);

        ArrayList<VP_PropertyListSorter> defaultSorters = defaultPropertyListSorters();
        for (VP_PropertyListSorter s : defaultSorters)
            list.addSorter(s);

        // The status sorter goes last, at index 6 after the six defaults. Sorting with it sets
        // activeSorterIndex to 6, so later refilters keep the status order.
        list.addSorter(status);

        list.sortListUsingSorter(status);
    }

    /**
     * Builds six new sorter instances on each call, distinct from any already in a list. Each
     * comparator subtracts two int values and keeps only the sign.
     */
    private static ArrayList<VP_PropertyListSorter> defaultPropertyListSorters(){

        ArrayList<VP_PropertyListSorter> newSorters = new ArrayList<>();

        Resources res = VP_Services.getResources();

        VP_PropertyListSorter priceHighSorter = new VP_PropertyListSorter(res.getString(R.string.sorter_price_high), new Comparator<VP_Property>() {
            @Override
            public int compare(VP_Property left, VP_Property right) {
                // For left 200 and right 300, the result is 300 minus 200, which is 100, clamped
                // to 1. Left therefore sorts after right, and the higher price comes first.
                int comparison = right.getPrice() - left.getPrice();
                if (comparison > 0)
                    comparison = 1;
                else if (comparison < 0)
                    comparison = -1;
                return comparison;
            }
        });

        VP_PropertyListSorter priceLowSorter = new VP_PropertyListSorter(res.getString(R.string.sorter_price_low), new Comparator<VP_Property>() {
            @Override
            public int compare(VP_Property left, VP_Property right) {
                // Ascending price, the reverse of the sorter above.
                int comparison = left.getPrice() - right.getPrice();
                if (comparison > 0)
                    comparison = 1;
                else if (comparison < 0)
                    comparison = -1;
                return comparison;
            }
        });

        VP_PropertyListSorter bedsSorter = new VP_PropertyListSorter(res.getString(R.string.sorter_beds), new Comparator<VP_Property>() {
            @Override
            public int compare(VP_Property left, VP_Property right) {
                // Beds here and baths below both sort descending, largest count first.
                int comparison = right.getBeds() - left.getBeds();
                if (comparison > 0)
                    comparison = 1;
                else if (comparison < 0)
                    comparison = -1;
                return comparison;
            }
        });

        VP_PropertyListSorter bathsSorter = new VP_PropertyListSorter(res.getString(R.string.sorter_baths), new Comparator<VP_Property>() {
            @Override
            public int compare(VP_Property left, VP_Property right) {
                int comparison = right.getBaths() - left.getBaths();
                if (comparison > 0)
                    comparison = 1;
                else if (comparison < 0)
                    comparison = -1;
                return comparison;
            }
        });

        VP_PropertyListSorter domNewestSorter = new VP_PropertyListSorter(res.getString(R.string.sorter_dom_newest), new Comparator<VP_Property>() {
            @Override
            public int compare(VP_Property left, VP_Property right) {
                // Ascending getDOM, smallest value first; the next sorter is its reverse.
                int comparison = left.getDOM() - right.getDOM();
                if (comparison > 0)
                    comparison = 1;
                else if (comparison < 0)
                    comparison = -1;
                return comparison;
            }
        });

        VP_PropertyListSorter domOldestSorter = new VP_PropertyListSorter(res.getString(R.string.sorter_dom_oldest), new Comparator<VP_Property>() {
            @Override
            public int compare(VP_Property left, VP_Property right) {
                int comparison = right.getDOM() - left.getDOM();
                if (comparison > 0)
                    comparison = 1;
                else if (comparison < 0)
                    comparison = -1;
                return comparison;
            }
        });

        // This order fixes indices 0 to 5, which sortListUsingSorterAtIndex and activeSorterIndex
        // refer to.
        newSorters.add(priceHighSorter);
        newSorters.add(priceLowSorter);

        newSorters.add(bedsSorter);
        newSorters.add(bathsSorter);

        newSorters.add(domNewestSorter);
        newSorters.add(domOldestSorter);

        return newSorters;
    }

    /**
     * Returns the live visible list, not a copy. Each refilter replaces it with a new list, so a
     * reference held from before no longer tracks changes.
     */
    public ArrayList<VP_Property> getProperties(){
        return propertyArrayList;
    }
    public ArrayList<VP_Property> getAllProperties(){ return unfilteredPropertyArrayList;}

    public VP_Property getPropertyAtIndex(int index){
        return propertyArrayList.get(index);
    }

    /**
     * Sorts the visible list in place; Collections.sort is stable, so ties keep their current
     * relative order. activeSorterIndex changes only when this exact sorter is in sorters, matched
     * by identity because the sorter class defines no equals. A sorter not in the list sorts once,
     * but later refilters go back to the stored index.
     */
    public void sortListUsingSorter(VP_PropertyListSorter sorter){

        Log.d(DEBUG_TAG,"SORT LIST USING SORTER " + propertyArrayList.toString());

        Collections.sort(propertyArrayList,sorter.getComparator());

        int index = sorters.indexOf(sorter);
        if (index != -1)
            activeSorterIndex = index;

        if (mListener != null)
            mListener.onPropertyListSorted(this);
    }

    /**
     * The index is stored before the lookup, so it sticks even when out of range. In that case the
     * lookup throws, the exception is caught and logged, and neither the sort nor the sorted
     * callback happens.
     */
    public void sortListUsingSorterAtIndex(int index){

        activeSorterIndex = index;

        try {

            VP_PropertyListSorter sorter = sorters.get(index);
            sortListUsingSorter(sorter);

        } catch (IndexOutOfBoundsException e) {
            Log.d(DEBUG_TAG,e.getMessage());
        }

    }

    // Organizes propertyArrayList according to the filters array
    private void filterList(){

        // filteredPropertyArrayList collects properties to hide, not to show. An active EXCLUSIVE
        // filter hides what its predicate matches, and an inactive INCLUSIVE filter hides what it
        // matches. Example: switching off the default sold filter puts every STSOL property in the
        // hide list. A property hidden by any one filter stays hidden, and duplicates in the hide
        // list are harmless because only contains is asked of it.
        propertyArrayList = new ArrayList<>();
        ArrayList<VP_Property> filteredPropertyArrayList = new ArrayList<>();
        for (VP_PropertyListFilter filter : filters){
            for (VP_Property prop : unfilteredPropertyArrayList){
                switch (filter.getType()){
                    case EXCLUSIVE: {
                        if (filter.isActive()){
                            boolean valid = filter.getPredicate().apply(prop);
                            if(valid == true)
                                filteredPropertyArrayList.add(prop);
                        }
                    }
                    break;
                    case INCLUSIVE: {
                        if (filter.isActive() == false) {
                            boolean exclude = filter.getPredicate().apply(prop);
                            if (exclude == true)
                                filteredPropertyArrayList.add(prop);
                        }
                    }
                    break;
                }
            }
        }

        // Walks the full list, so the visible list keeps the original order until the re-sort
        // below.
        for (VP_Property prop : unfilteredPropertyArrayList) {
            if (filteredPropertyArrayList.contains(prop) == false)
                propertyArrayList.add(prop);
        }

        // Re-sorts with the remembered sorter, which fires onPropertyListSorted before
        // onPropertyListFiltered.
        sortListUsingSorterAtIndex(activeSorterIndex);

        if (mListener != null)
            mListener.onPropertyListFiltered(this);

    }

    //PUBLIC MODIFICATION METHODS
    public void addFilter(VP_PropertyListFilter filter){
        // Registers this list as the listener before storing the filter, so later setState calls
        // refilter; adding also refilters immediately.
        filter.setListener(this);
        filters.add(filter);
        filterList();
    }

    /**
     * Takes the given list itself as the filter list and hooks up each filter, but does not
     * refilter. The visible list stays as it was until the next state change, addFilter or
     * clearFilters.
     */
    public void setFilters(ArrayList<VP_PropertyListFilter> newfilters){
        for (VP_PropertyListFilter filter : newfilters) {
            filter.setListener(this);
        }
        filters = newfilters;
    }

    /**
     * Appends without sorting; the new sorter's index is the size of sorters before the add.
     */
    public void addSorter(VP_PropertyListSorter sorter){
        sorters.add(sorter);
    }

    //PUBLIC ACCESS METHODS
    public ArrayList<VP_PropertyListFilter> getFilters(){
        return this.filters;
    }
    public ArrayList<VP_PropertyListSorter> getSorters(){
        return this.sorters;
    }

    public VP_PropertyListFilter getFilterAtIndex(int index){
        return filters.get(index);
    }

    public boolean hasFilters(){
        return filters.size() != 0;
    }

    public boolean hasSorters(){
        return sorters.size() != 0;
    }

    /**
     * Compares sizes, so this is true only when some property is actually hidden; an active filter
     * that hides nothing gives false.
     */
    public boolean hasActiveFilters(){
        return unfilteredPropertyArrayList.size() != propertyArrayList.size();
    }

    public VP_PropertyListSorter getActiveSorter(){
        // Throws IndexOutOfBoundsException when activeSorterIndex is past the end, as after
        // clearSorters or an out-of-range sortListUsingSorterAtIndex call.
        VP_PropertyListSorter sorter = sorters.get(activeSorterIndex);
        return sorter;
    }

    /**
     * Counts predicate matches over the full list, ignoring this filter's type and state and all
     * other filters. Example: for the sold filter over five properties, two of them STSOL, it
     * returns 2 whether that filter is on or off.
     */
    public int getTotalCountAfterApplyingFilter(VP_PropertyListFilter filter){
        int count = 0;
        for (VP_Property prop : unfilteredPropertyArrayList){

            count += filter.getPredicate().apply(prop) == true ? 1 : 0;
        }

        return count;
    }

    public void setListener(OnPropertyListStateChangedListener listener){mListener = listener;}

    public boolean containsProperty(VP_Property prop){
        return unfilteredPropertyArrayList.contains(prop);
    }

    @Override
    public void filterChangedState(VP_PropertyListFilter changedFilter) {
        filterList();
    }

    public void clearFilters(){
        // Replaces the list instead of emptying it in place, so a list obtained earlier from
        // getFilters is left unchanged; the refilter then shows every property.
        filters = new ArrayList<>();
        filterList();
    }

    public void clearSorters(){
        // activeSorterIndex is left as it was.
        sorters = new ArrayList<>();
    }
}
