/*
 * Shows a full-screen list of the properties in one data-cache pane. onCreate starts the services,
 * picks the pane from an integer in the intent, adds the default sorters and filters, passes the
 * list to the fragment, and sets the title and a count subtitle. onStart loads images after the
 * first layout, and picking a property starts the overview screen through an action string with a
 * PID extra.
 */
package ca.dalrerix.mobi.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewTreeObserver;

import ca.dalrerix.mobi.Fragments.ListView.VP_PropertyListFragment;
import ca.dalrerix.mobi.Libraries.VP_Analytics;
import ca.dalrerix.mobi.Libraries.VP_DataCache.VP_DataCache;
import ca.dalrerix.mobi.Models.VP_Property;
import ca.dalrerix.mobi.Models.VP_PropertyList.VP_PropertyList;
import ca.dalrerix.mobi.R;
import ca.dalrerix.mobi.VP_Services;

public class ListActivity extends Activity implements VP_PropertyListFragment.OnPropertyListInteractionListener{

	/**
	 * The integer is an ordinal into VP_DATACACHE_PANE.values(); a value out of range throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static String PANE_PARAMETER_NAME = "PANE"; // takes an integer
	public static String TITLE_PARAMETER_NAME = "TITLE"; // title shown in the action bar

	private static String DEBUG_TAG = "LIST ACTIVITY";
	
	private VP_PropertyListFragment mListFragment;
	private VP_DataCache.VP_DATACACHE_PANE mPane;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// initialize services
		VP_Services.doBootstrap(this.getApplicationContext());


		final Intent intent = this.getIntent();

		// For example, an extra of 0 selects the first declared pane.
		mPane = VP_DataCache.VP_DATACACHE_PANE.values()[intent.getExtras().getInt(PANE_PARAMETER_NAME)];

		VP_PropertyList propertyList =
				VP_Services.getDataCache().getCacheData(this.mPane).getPropertyList();
		VP_PropertyList.addDefaultPropertyListSortersAndFilters(propertyList);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);

		mListFragment = (VP_PropertyListFragment) this.getFragmentManager().findFragmentById(R.id.vp_listview);
		mListFragment.setPropertyList(propertyList);

		ActionBar actionBar = this.getActionBar();
		if(actionBar != null) {
			int count = propertyList.getProperties().size();
			actionBar.setTitle(intent.getExtras().getString(TITLE_PARAMETER_NAME));
			// For example, a count of 3 gives "3 " followed by the plural resource's form for 3.
			actionBar.setSubtitle(String.format("%d %s", count, this.getResources().getQuantityString(R.plurals.properties, count)));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		VP_Services.getAnalytics().trackScreen(VP_Analytics.SCREEN.MULTI_LIST);
	}

	@Override
	protected void onStart() {
		super.onStart();
        // Images are loaded once the fragment's view has been laid out, so the visible rows are
        // known; the listener then removes itself so this happens only once.
        mListFragment.getView().getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @SuppressWarnings("deprecation")
					@Override
                    public void onGlobalLayout() {
                        mListFragment.updateImagesInView();

                        // fall back to the older API when the newer method is missing
                        try {
                            mListFragment.getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }catch(NoSuchMethodError e){
                            mListFragment.getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    }
                });
		
	}
	
	@Override
	public void onSelectPropertyFromList(VP_Property prop) {
		Intent overviewIntent = new Intent(this.getString(R.string.action_overview));
		overviewIntent.putExtra("PID", prop.getPid());
		// Started with this activity as its own child, request code 0 and no options bundle.
		this.startActivityFromChild(this, overviewIntent, 0, null);
		Log.d(DEBUG_TAG,"SHOWING OVERVIEW");
	}

	@Override
	public void onShowList() {
		// Do Nothing
	}

	@Override
	public void onShowListStarted() {
		// Do Nothing
	}

	@Override
	public void onHideList() {
		// Do Nothing
	}

	@Override
	public void onHideListStarted() {
		// Do Nothing
	}

	@Override
	public boolean shouldShowPropertyListImmediately(
			VP_PropertyListFragment sender) {
		// Only this activity's own list fragment is shown without waiting.
		if(sender == mListFragment)
			return true;
		else
			return false;
	}

}
