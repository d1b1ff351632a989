/*
 * Presents a property list in a list view with an advert cell after every four properties,
 * translating list positions to property indexes. getCount and getItemViewType define the combined
 * layout, and getView binds either an AdView or a PropertyView. The property list calls back after
 * filtering or sorting so the rows are redrawn. Loaded ads are cached by list position, and their
 * ids are collected into a list passed to each new ad request; setPropertyList resets both.
 */
package ca.dalrerix.mobi.Fragments.ListView;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import ca.dalrerix.mobi.Libraries.VP_API.VP_API;
import ca.dalrerix.mobi.Libraries.VP_API.VP_APIRequest;
import ca.dalrerix.mobi.Libraries.VP_Analytics;
import ca.dalrerix.mobi.Models.VP_ListViewAd;
import ca.dalrerix.mobi.Models.VP_Property;
import ca.dalrerix.mobi.Models.VP_PropertyList.VP_PropertyList;
import ca.dalrerix.mobi.VP_Services;
import ca.dalrerix.mobi.Views.AdView;
import ca.dalrerix.mobi.Views.PropertyView;

import java.util.ArrayList;
import java.util.List;

public class VP_PropertyListArrayAdapter extends ArrayAdapter<VP_Property> implements VP_PropertyList.OnPropertyListStateChangedListener, AdView.OnAdViewReady {

    private static String DEBUG_TAG = "PROPERTY LIST ADAPTER DEBUG";


    /**
     * Replaced by the constructor argument even when that is null, so the methods here must allow
     * a null list.
     */
    private VP_PropertyList mPropertyList = VP_PropertyList.propertyListFromProperties(new ArrayList<VP_Property>());

    /**
     * An ad takes every fifth position (4, 9, 14, ...), leaving four properties between ads.
     */
    private static int ADVERT_SPACING = 5;
    /**
     * Once the id list holds more than ten ids, the next add clears it first, so it never holds
     * more than eleven.
     */
    private static int ADVERT_REPEAT = 10;
    private static int PROPERTY_VIEW = 0;
    private static int ADVERT_VIEW = 1;


    /**
     * Keyed by list position, so a recycled AdView at that position is bound again without a new
     * request.
     */
    private SparseArray<VP_ListViewAd> mLoadedAds = new SparseArray<VP_ListViewAd>();
    private List<String> mLoadedAdIds = new ArrayList<String>();

    public VP_PropertyListArrayAdapter(Context ctx, int resource, VP_PropertyList propertyList) {
        super(ctx, resource);

        mPropertyList = propertyList;

        if(propertyList != null) {
            mPropertyList.setListener(this);
        }
    }

    /**
     * Example: positions 4 and 9 give 5 % 5 and 10 % 5, both zero, so they are ads; position 3
     * gives 4 and is a property.
     */
    public static boolean isAdCell(int position){
        return (position + 1) % ADVERT_SPACING == 0;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types let the list view recycle an AdView only into ad positions and a
        // PropertyView only into property positions, which keeps the casts in getView valid.
        return 2;
    }

    public int getItemViewType(int position) {
        return isAdCell(position) ? ADVERT_VIEW : PROPERTY_VIEW;
    }

    public void setPropertyList(VP_PropertyList propertyList) {
        // Both ad caches are reset on every call, even when the same list is passed again.
        mLoadedAdIds = new ArrayList<String>();
        mLoadedAds = new SparseArray<VP_ListViewAd>();

        if(mPropertyList != propertyList) {
            Log.d(DEBUG_TAG, "SETTING PROPERTY LIST");


            mPropertyList = propertyList;

            if(mPropertyList != null) {
                mPropertyList.setListener(this);
            }

            // Rows come from mPropertyList through the overrides below, so notifying makes the
            // list view query the new list.
            this.clear();
            this.notifyDataSetChanged();
        }
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        AdView adView;

        if(isAdCell(position)){
            if(convertView == null){
                adView = new AdView(getContext());
            }else{
                adView = (AdView)convertView;
            }

            adView.setListener(this);

            adView.position = position;

            VP_ListViewAd loadedAd = mLoadedAds.get(position);



            if(loadedAd != null) {
                adView.setAd(loadedAd);
                // Every rebind records the id again, so the id list can hold repeats.
                excludeAdId(loadedAd.getAdId());
            }else{
                adView.setAdRequest(getAdViewRequest());
            }


            return adView;
        }else {

            // Subtracts the ads before this position: position 10 has ads at 4 and 9 before it,
            // giving property index 8.
            int pos = position - (int) Math.floor(position / ADVERT_SPACING);

            PropertyView propertyView;

            Log.d(DEBUG_TAG, "CALLING GET VIEW");
            if (convertView == null) {
                propertyView = new PropertyView(getContext());

                // A non-clickable row with descendant focus blocked lets taps reach the list
                // view's item click listener.
                propertyView.setClickable(false);

                propertyView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

            } else {
                propertyView = (PropertyView) convertView;
            }

            // Thumbnails are not fetched while binding; the fragment loads them for visible rows
            // once scrolling stops.
            propertyView.setRequestThumbnailImmediately(false);

            propertyView.setProperty(mPropertyList.getPropertyAtIndex(pos));

            return propertyView;
        }
    }

    @Override
    public int getCount(){
        int count = mPropertyList != null ? mPropertyList.getProperties().size() : 0;

        // Fewer than five properties get no ad. Otherwise one ad is added per four properties: 8
        // properties give 8 + 2 = 10 rows with ads at 4 and 9.
        if(count > 0 && count > (ADVERT_SPACING-1)) {

            count += (int) Math.floor((count / (ADVERT_SPACING-1)));
        }

        Log.d(DEBUG_TAG, "CALLING GET COUNT " + String.format("%d", count) );

        return count;
    }


    public VP_PropertyList getPropertyList() {
        return mPropertyList;
    }

    public VP_Property getItem(int position) {
        // Same mapping as getView; an ad position such as 4 maps to the property shown just after
        // it.
        int pos = position - (int)Math.floor(position / ADVERT_SPACING);
        return mPropertyList.getPropertyAtIndex(pos);
    }

    @Override
    public void onPropertyListFiltered(VP_PropertyList list) {
        notifyDataSetChanged();
    }

    @Override
    public void onPropertyListSorted(VP_PropertyList list) {
        notifyDataSetChanged();
    }

    @Override
    public void onAdViewReady(VP_ListViewAd ad, int position) {
        // Cached by position so later rebinds reuse this ad, and its id joins the list sent with
        // later requests.
        mLoadedAds.put(position, ad);
        excludeAdId(ad.getAdId());

        VP_Services.getAnalytics().trackEvent(VP_Analytics.EVENT_CATEGORY.AD, VP_Analytics.EVENT_ACTION.AD_SERVED, ad.getAdId());
    }


    private void excludeAdId(String adId){
        // Checked before adding: with eleven ids stored, the twelfth add clears the list and
        // leaves one.
        if(mLoadedAdIds.size() > ADVERT_REPEAT) {
            mLoadedAdIds.clear();
        }

        mLoadedAdIds.add(adId);
    }

    @Override
    public VP_APIRequest onAdViewRetry(AdView ad) {
        return getAdViewRequest();
    }

    private VP_APIRequest getAdViewRequest() {
        return VP_API.getListViewAdRequest(mLoadedAdIds);
    }

    public VP_ListViewAd getAdAtPosition(int position){
        return mLoadedAds.get(position);
    }
}
