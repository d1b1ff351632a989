/*
 * Collects a name and a set of notification choices for saving the current search, sends a save
 * request through the shared API, and hands the saved search to the host activity. The host must
 * implement SaveSearchDialogInterface and supplies the search's request parameters when Save is
 * tapped. mNotificationStates mirrors the checked rows of the option list, with row i standing for
 * the enum's i-th value. getNotifications turns that map into the request's notification entries.
 * As in the login dialog, the positive button's handler is attached in onShow so the dialog stays
 * open until the save succeeds.
 */
package ca.dalrerix.mobi.Fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ca.dalrerix.mobi.Libraries.VP_API.VP_API;
import ca.dalrerix.mobi.Libraries.VP_API.VP_APIRequest;
import ca.dalrerix.mobi.Libraries.VP_API.VP_HttpRequestRejected;
import ca.dalrerix.mobi.Libraries.VP_API.VP_HttpRequestResolved;
import ca.dalrerix.mobi.Libraries.VP_Analytics;
import ca.dalrerix.mobi.Models.VP_Search;
import ca.dalrerix.mobi.R;
import ca.dalrerix.mobi.VP_Services;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

public class SaveSearchDialog extends DialogFragment implements View.OnClickListener {
    private static String DEBUG_TAG = "SAVESEARCH DIALOG DEBUG";
    private SaveSearchDialogInterface mListener;
    private AlertDialog mAlertDialog;
    private LinearLayout mFields;
    private EditText mSearchNameField;
    private TextView mErrorView;
    private ListView mNotificationOptionList;
    private ProgressBar mProgressIndicator;
    /**
     * One entry per notification type. onCreateDialog and reset set each entry to true, and row
     * taps flip it; getNotifications reads it to build the request flags.
     */
    private Map<VP_Search.SEARCH_NOTIFICATION, Boolean> mNotificationStates = new HashMap<VP_Search.SEARCH_NOTIFICATION, Boolean>();
    /**
     * Holds the latest save request, so a second tap cancels the earlier request before starting a
     * new one.
     */
    private VP_APIRequest saveRequest;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.VP_Theme_DialogTheme);
        View dialogLayout = View.inflate(getActivity(), R.layout.fragment_savesearch_dialog, null);

        mAlertDialog = builder.setIcon(R.drawable.ic_action_save)
                              .setTitle(R.string.save_search)
                              .setView(dialogLayout)
                              .setPositiveButton(R.string.save_search, null)
                              .setNegativeButton(R.string.cancel, null)
                              .create();

        mAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Replacing the handler after show stops AlertDialog from dismissing on tap, so an
                // error can be shown in place.
                mAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(SaveSearchDialog.this);
            }
        });

        // Manage layout controls
        mProgressIndicator = (ProgressBar) dialogLayout.findViewById(R.id.savesearch_progressbar);
        mFields            = (LinearLayout) dialogLayout.findViewById(R.id.savesearch_fields);
        mSearchNameField   = (EditText) dialogLayout.findViewById(R.id.savesearch_searchname);
        mErrorView         = (TextView) dialogLayout.findViewById(R.id.savesearch_error);
        mNotificationOptionList = (ListView) dialogLayout.findViewById(R.id.savesearch_notificationoptions);

        // Set up the notification list
        List<String> notificationLabels = new ArrayList<String>();
        // Labels are added in values() order, which is why list position i maps to
        // SEARCH_NOTIFICATION.values()[i] throughout this class.
        for (VP_Search.SEARCH_NOTIFICATION notificationType : VP_Search.SEARCH_NOTIFICATION.values()) {
            notificationLabels.add(VP_Search.getTitleForNotification(notificationType));
        }

        mNotificationOptionList.setAdapter(new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_multiple_choice, notificationLabels.toArray(new String[notificationLabels.size()])));
        mNotificationOptionList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mNotificationOptionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CheckedTextView cView = (CheckedTextView) view;
                // The new state comes from the map, not from the view. For example, row 0 starts
                // true; one tap sets the row unchecked and the map entry to false, and a second
                // tap sets both back to true.
                Boolean state = mNotificationStates.get(VP_Search.SEARCH_NOTIFICATION.values()[position]);

                cView.setChecked(!state);
                mNotificationStates.put(VP_Search.SEARCH_NOTIFICATION.values()[position], !state);
            }
        });

        // Select all items
        for (int i = 0;i < mNotificationOptionList.getAdapter().getCount();i++) {
            mNotificationOptionList.setItemChecked(i, true);
            mNotificationStates.put(VP_Search.SEARCH_NOTIFICATION.values()[i], true);
        }

        return mAlertDialog;
    }

    @Override
    public void onClick(View v) {
        if (v == mAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE)) {
            // The name is trimmed, so a blank or whitespace-only name does nothing and shows no
            // error.
            String name = mSearchNameField.getText().toString().trim();

            if (name.length() != 0) {
                if (saveRequest != null) {
                    saveRequest.cancel();
                }
                // The host's search parameters are read at tap time, and the notification list is
                // built from the map as it stands now.
                saveRequest = VP_API.getSaveSearchRequest(name, mListener.getSearchRequestParamsForSaveDialog(this), getNotifications());
                showWorking(true);

                VP_Services.getAPI().doAPIRequest(saveRequest).promise().fail(new FailCallback<VP_HttpRequestRejected>() {
                    @Override
                    public void onFail(VP_HttpRequestRejected result) {
                        showWorking(false);
                        // On failure the form returns with a fixed error string; the server's
                        // rejection details are not shown.
                        showError(getString(R.string.savesearch_error));
                    }
                }).done(new DoneCallback<VP_HttpRequestResolved>() {
                    @Override
                    public void onDone(VP_HttpRequestResolved result) {
                        VP_Services.getAnalytics().trackEvent(VP_Analytics.EVENT_CATEGORY.SEARCH, VP_Analytics.EVENT_ACTION.SAVED);

                        try {
                            // If the response cannot be parsed into a VP_Search, the host is still
                            // told of success but receives null, so onSaveSearchSuccess must
                            // accept null.
                            mListener.onSaveSearchSuccess(VP_Search.vpSearchFromJSON(result.getResponseObject()));
                        } catch (VP_Search.VP_SearchException e) {
                            Log.d(DEBUG_TAG, e.getMessage());
                            mListener.onSaveSearchSuccess(null);
                        }

                        // Dismissing triggers onDismiss, which notifies the host.
                        mAlertDialog.dismiss();
                    }
                });

                showWorking(true);
            }
        }
    }

    /**
     * Builds one map per notification type with its label, field name and a flag of "1" or "0".
     * For example, if the first type is on and the second is off, the flags are "1" and "0".
     */
    private List<Map<String, String>> getNotifications() {
        List<Map<String, String>> notificationOptions = new ArrayList<Map<String, String>>();

        for (VP_Search.SEARCH_NOTIFICATION notificationType : VP_Search.SEARCH_NOTIFICATION.values()) {
            Map<String, String> option = new HashMap<String, String>();
            option.put("label", VP_Search.getTitleForNotification(notificationType));
            option.put("field", VP_Search.getFieldNameForNotification(notificationType));
            option.put("flag", (mNotificationStates.get(notificationType)) ? "1" : "0");
            notificationOptions.add(option);
        }

        return notificationOptions;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (SaveSearchDialogInterface) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement OnSaveSearchDialogInteraction");
        }
    }

    private void showWorking(boolean working) {
        // The progress bar uses GONE but the fields use INVISIBLE, so the form keeps its space
        // while the request runs.
        mProgressIndicator.setVisibility((working) ? View.VISIBLE : View.GONE);
        mFields.setVisibility((working) ? View.INVISIBLE : View.VISIBLE);
    }

    private void showError(String error) {
        mErrorView.setText(error);
        // An empty string hides the error view; reset relies on this to clear it.
        mErrorView.setVisibility((error.length() != 0) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        mListener.onSaveSearchDialogDismissed();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A cancel is followed by a dismiss, and onDismiss tells the host.
        super.onCancel(dialog);
    }

    /*
     * Show the dialog on the screen
     */

    public void show() {
        mAlertDialog.show();
    }

    /*
     * Reset the dialog
     */
    public void reset() {
        showWorking(false);
        showError("");

        mSearchNameField.setText("");

        // Select all items
        for (int i = 0;i < mNotificationOptionList.getAdapter().getCount();i++) {
            mNotificationOptionList.setItemChecked(i, true);
            mNotificationStates.put(VP_Search.SEARCH_NOTIFICATION.values()[i], true);
        }
    }

    /*
     * Interface for communicating with the parent activity
     */

    public interface SaveSearchDialogInterface {
        public void onSaveSearchDialogDismissed();

        /**
         * Called on each Save tap with this dialog, to get the parameters of the search being
         * saved.
         */
        public RequestParams getSearchRequestParamsForSaveDialog(SaveSearchDialog dialog);

        public void onSaveSearchSuccess(VP_Search search);
    }
}
