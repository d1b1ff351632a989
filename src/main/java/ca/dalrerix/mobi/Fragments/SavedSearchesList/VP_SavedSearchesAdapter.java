/*
 * Shows saved searches in a list by reading the saved-searches pane of the shared data cache from
 * VP_Services, not ArrayAdapter's own item list. getCount and getItem both read that pane, and
 * getView fills one reusable SearchView per row. The three cache listener callbacks redraw the
 * list when that pane gains items, loses items or is cleared, and ignore every other pane.
 */
package ca.dalrerix.mobi.Fragments.SavedSearchesList;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import ca.dalrerix.mobi.Libraries.VP_DataCache.VP_CacheData.VP_CacheDataItem;
import ca.dalrerix.mobi.Libraries.VP_DataCache.VP_DataCache;
import ca.dalrerix.mobi.Models.VP_Search;
import ca.dalrerix.mobi.VP_Services;
import ca.dalrerix.mobi.Views.SearchView;

import java.util.List;

public class VP_SavedSearchesAdapter extends ArrayAdapter<VP_Search> implements VP_DataCache.OnDataCachePaneUpdated {
    private static String DEBUG_TAG = "SAVED SEARCHES LIST ADAPTER DEBUG";

    public VP_SavedSearchesAdapter(Context ctx, int resourceId) {
        super(ctx, resourceId);
    }

    public int getViewTypeCount() {
        return 1;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        SearchView searchView;

        // New rows start unclickable and block focus for their children, so no control inside a
        // SearchView can take focus away from the list row.
        if (convertView == null) {
            searchView = new SearchView(getContext());
            searchView.setClickable(false);
            searchView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        }
        else {
            // The only view type is a SearchView built above, so a recycled view can be cast back
            // to it.
            searchView = (SearchView) convertView;
        }

        VP_Search searchItem = getItem(position);
        searchView.setSearch(searchItem);

        return searchView;
    }

    public int getCount() {
        // Count and items come from the cache pane, so add() or remove() calls on the adapter
        // itself change nothing that is shown.
        return VP_Services.getDataCache().getCacheData(VP_DataCache.VP_DATACACHE_PANE.VP_DC_SAVEDSEARCHES)
                .getCacheItemArrayList().size();
    }

    public VP_Search getItem(int position) {
        // The position indexes the same pane list that getCount measures; the cast expects every
        // item in that pane to be a VP_Search.
        return (VP_Search) VP_Services.getDataCache().getCacheData(VP_DataCache.VP_DATACACHE_PANE.VP_DC_SAVEDSEARCHES)
                .getCacheItemArrayList().get(position);
    }

    // VP_DataCache.OnDataCachePaneUpdated

    @Override
    public void onDataCachePaneItemsAdded(VP_DataCache.VP_DATACACHE_PANE mPane, List<VP_CacheDataItem> items) {
        // Events for other panes are ignored, so unrelated cache changes never redraw this list.
        if (mPane == VP_DataCache.VP_DATACACHE_PANE.VP_DC_SAVEDSEARCHES) {
            notifyDataSetChanged();
        }
    }

    @Override
    public void onDataCachePaneItemsRemoved(VP_DataCache.VP_DATACACHE_PANE mPane, List<VP_CacheDataItem> items) {
        if (mPane == VP_DataCache.VP_DATACACHE_PANE.VP_DC_SAVEDSEARCHES) {
            notifyDataSetChanged();
        }
    }

    @Override
    public void onDataCachePaneCleared(VP_DataCache.VP_DATACACHE_PANE mPane) {
        if (mPane == VP_DataCache.VP_DATACACHE_PANE.VP_DC_SAVEDSEARCHES) {
            notifyDataSetChanged();
        }
    }
}
