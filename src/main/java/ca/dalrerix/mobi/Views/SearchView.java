/*
 * Shows one saved search as a row with its name, created date and last-ran date, plus a delete
 * button and a notification-options button. setSearch moves this view's notification-listener
 * registration from the old search to the new one and renders again. The options button opens a
 * multi-choice dialog with this view as its listener. Each toggle there is logged to analytics and
 * written straight back to the search. Delete asks for confirmation, then shows a progress dialog
 * while the search's delete promise runs. Success brings a toast and an analytics event, and
 * failure brings an alert.
 */
package ca.dalrerix.mobi.Views;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ca.dalrerix.mobi.Libraries.VP_API.VP_HttpRequestRejected;
import ca.dalrerix.mobi.Libraries.VP_Analytics;
import ca.dalrerix.mobi.Models.VP_Search;
import ca.dalrerix.mobi.R;
import ca.dalrerix.mobi.VP_Services;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

public class SearchView extends RelativeLayout implements DialogInterface.OnMultiChoiceClickListener, VP_Search.OnSearchNotificationChangedListener{
	private static String DEBUG_TAG = "SEARCH VIEW DEBUG";
	/**
	 * Both date getters get the same pattern, so the created and last-ran dates read alike.
	 */
	private static String DATE_FORMAT = "E MMM d yyyy";

	/**
	 * Null until setSearch is called. The button handlers read it, so setSearch must come before
	 * any button is used.
	 */
	VP_Search mSearch;
	private TextView mNameView;
	private ImageButton mDeleteButton;
	private Button mNotificationButton;
	private TextView mCreatedView;
	private TextView mLastRanView;
	private LayoutInflater mInflater;

	public SearchView(Context context){
		super(context);
		mInflater = LayoutInflater.from(context);
		init();
	}

	private void init(){
		mInflater.inflate(R.layout.view_search, this);
		setBackgroundResource(R.drawable.selector_propertyview);
		setClickable(true);
		setPadding(10, 10, 10, 10);

		mNameView = (TextView)findViewById(R.id.savesearch_searchname);
		mCreatedView = (TextView)findViewById(R.id.savesearch_created);
		mLastRanView = (TextView)findViewById(R.id.savesearch_lastran);

		mDeleteButton = (ImageButton)findViewById(R.id.savesearch_delete);
		mDeleteButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				showConfirmDelete();
			}
		});

		mNotificationButton = (Button)findViewById(R.id.savesearch_notificationoptions);
		mNotificationButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				showNotificationOptions();
			}
		});
	}

	public void setSearch(VP_Search search){
		// The old search is unregistered first so that it stops notifying this view.
		if(mSearch != search){
			if(mSearch != null){
				mSearch.removeNotificationListener(this);
			}

			mSearch = search;
			// A null search is not accepted: it is dereferenced here.
			mSearch.addNotificationListener(this);

			updateView();
		}
	}

	private void updateView(){
		if(mSearch != null){
			mNameView.setText(mSearch.getName());
			mCreatedView.setText(mSearch.getFormattedCreated(DATE_FORMAT));
			mLastRanView.setText(mSearch.getFormattedLastRan(DATE_FORMAT));
		}
	}


	private void showNotificationOptions(){
		// Both arrays are filled in enum order, so position i in the dialog maps back to
		// values()[i] in onClick.
		String options[] = new String[VP_Search.SEARCH_NOTIFICATION.values().length];
		boolean checkedOptions[] = new boolean[VP_Search.SEARCH_NOTIFICATION.values().length];

		int i = 0;
		for(VP_Search.SEARCH_NOTIFICATION notification:VP_Search.SEARCH_NOTIFICATION.values()){
			options[i] = VP_Search.getTitleForNotification(notification);
			checkedOptions[i] = mSearch.getNotificationState(notification);
			i++;
		}

		// The OK button has no listener and only closes the dialog, because each toggle is applied
		// at once in onClick.
		new AlertDialog.Builder(getContext())
					   .setTitle(getResources().getString(R.string.savesearch_notifications))
					   .setPositiveButton(getResources().getString(R.string.ok), null)
					   .setIcon(getResources().getDrawable(R.drawable.ic_action_email))
					   .setMultiChoiceItems(options, checkedOptions, this)
					   .create()
					   .show();
	}

	private void showConfirmDelete(){
		final AlertDialog confirmDelete = new AlertDialog.Builder(getContext())
									   .setIcon(getResources().getDrawable(R.drawable.ic_action_search))
									   .setTitle(getResources().getString(R.string.savesearch_delete))
									   .setMessage(getResources().getString(R.string.savesearch_delete_confirm, mSearch.getName()))
									   .setPositiveButton(getResources().getString(R.string.ok), null)
									   .setNegativeButton(getResources().getString(R.string.cancel), null)
									   .create();

		// The positive button can only be fetched once the dialog is shown, so its listener is
		// replaced here. The replacement dismisses the dialog itself and then starts the delete.
		confirmDelete.setOnShowListener(new DialogInterface.OnShowListener(){
			@Override
			public void onShow(DialogInterface dialog){
				confirmDelete.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v){
						confirmDelete.dismiss();

						delete();
					}
				});
			}
		});

		confirmDelete.show();
	}

	private void delete(){
		// Indeterminate because the delete promise reports no progress, only its outcome.
		final ProgressDialog dialog = new ProgressDialog(getContext());
		dialog.setIndeterminate(true);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setIcon(getResources().getDrawable(R.drawable.ic_action_search));
		dialog.setTitle(R.string.deleting);
		dialog.show();

		// The always callback dismisses the progress dialog whether the delete resolves or is
		// rejected. Done and fail then handle only the outcome-specific feedback.
		mSearch.delete().always(new AlwaysCallback<Boolean, VP_HttpRequestRejected>(){
			@Override
			public void onAlways(Promise.State state, Boolean resolved, VP_HttpRequestRejected rejected){
				dialog.dismiss();
			}
		})
		.done(new DoneCallback<Boolean>(){
			@Override
			public void onDone(Boolean result){
				Toast deletedToast = Toast.makeText(getContext(), getResources().getString(R.string.savesearch_deleted) , Toast.LENGTH_SHORT);
				deletedToast.show();

				// Logged only on success, so a failed delete records no event.
				VP_Services.getAnalytics().trackEvent(VP_Analytics.EVENT_CATEGORY.SEARCH, VP_Analytics.EVENT_ACTION.SAVED_DELETED);
			}
		})
		.fail(new FailCallback<VP_HttpRequestRejected>(){
			@Override
			public void onFail(VP_HttpRequestRejected result){
				new AlertDialog.Builder(getContext())
							   .setIcon(getResources().getDrawable(R.drawable.ic_action_warning))
							   .setTitle(getResources().getString(R.string.deleted_failed))
							   .setMessage(getResources().getString(R.string.deleted_failed_message, mSearch.getName()))
							   .setPositiveButton(getResources().getString(R.string.ok), null)
							   .create()
							   .show();
			}
		});
	}

	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked){
		// which is the tapped row's index; because the options were built in enum order, it picks
		// out the matching notification.
		VP_Search.SEARCH_NOTIFICATION notification = VP_Search.SEARCH_NOTIFICATION.values()[which];
		// Builds a label such as "<field name> - ON" from the notification's field name and the
		// new checked state.
		String notificationEventString = String.format("%s - %s", VP_Search.getFieldNameForNotification(notification), (isChecked)?"ON":"OFF");
		VP_Services.getAnalytics().trackEvent(VP_Analytics.EVENT_CATEGORY.SEARCH, VP_Analytics.EVENT_ACTION.UPDATED_SAVED_NOTIFICATION, notificationEventString);

		// Saved on every toggle, even when the user later closes the dialog with OK.
		mSearch.setNotificationState(notification, isChecked);
	}

	// Search Listener
	@Override
	public void onSearchNotificationChanged(VP_Search search, VP_Search.SEARCH_NOTIFICATION notification, boolean state){
	}

}
