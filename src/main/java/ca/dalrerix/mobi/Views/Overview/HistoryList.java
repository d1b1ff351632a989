/*
 * Overview section for MLS or provincial history, built from a JSONArray and showing a header with
 * the record count. Logged-out users get a login button instead of records: tapping it logs an
 * analytics event and asks mListener for a login. An empty array shows a type-specific message,
 * which setNoHistoryMessage can replace. setTextHeader may be called before or after setData,
 * because setData re-applies the stored header text with the new count.
 */
package ca.dalrerix.mobi.Views.Overview;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import ca.dalrerix.mobi.Libraries.VP_Analytics;
import ca.dalrerix.mobi.R;
import ca.dalrerix.mobi.VP_Services;

import org.json.JSONArray;
import org.json.JSONException;

public class HistoryList extends GenericList {

    private static String DEBUG_TAG = "HISTORY ITEM DEBUG";

    public enum HISTORY_TYPE {MLS, PROVINCIAL}

    /**
     * A separate field from GenericList's private mData. This class never uses the base setData
     * path, so visibility is never changed here.
     */
    private JSONArray mData;
    private HISTORY_TYPE mType;
    /**
     * Empty means no override, so the type's own message is used.
     */
    private String mNoHistoryMessage = "";
    private String mHeaderText = "";

    public HistoryList(Context context) {
        super(context);
        init();
    }

    public HistoryList(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HistoryList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {

    }

    //Override this since we want total in there
    @Override
    public void setTextHeader(String label) {
        // The raw label is kept so setData can rebuild the count suffix later.
        mHeaderText = label;
        // An empty label is passed through unchanged, without a count.
        if (!label.isEmpty()) {
            int count = mData == null ? 0 : mData.length();
            // For example, "Sales History" with 3 records becomes "Sales History (3)". Before any
            // data is set, the count is 0.
            label = String.format("%s (%d)", mHeaderText, count);
        }

        super.setTextHeader(label);
    }

    public void setNoHistoryMessage(String message) {
        mNoHistoryMessage = message;
    }

    public void setData(JSONArray data, HISTORY_TYPE type) {
        //Set the data for the item
        mData = data;
        mType = type;
        // Re-applying the stored label refreshes the count for the new array.
        setTextHeader(mHeaderText);

        //Clear any existing data
        removeAllViews();

        //update view
        updateView();
    }

    /**
     * When logged in, mData must be non-null and mType set, since both are used without a null
     * check below.
     */
    private void updateView() {
        //Add the header
        addView(mHeader);

        //If logged_in is false we use our history list get access button
        if(!VP_Services.getUser().isLoggedIn()) {
            Button loginButton = new Button(getContext());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            // Margins are in raw pixels: 30 above and below the button.
            layoutParams.setMargins(0, 30, 0, 30);
            loginButton.setLayoutParams(layoutParams);
            loginButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            loginButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    VP_Services.getAnalytics().trackEvent(VP_Analytics.EVENT_CATEGORY.OVERVIEW, VP_Analytics.EVENT_ACTION.OVERVIEW_LOGIN_SALESHISTORY);
                    // Requires setListener to have been called before the button is tapped.
                    mListener.onRequestLogin();
                }
            });
            loginButton.setTypeface(Typeface.DEFAULT_BOLD);
            loginButton.setText(getResources().getString(R.string.overview_login_history));
            loginButton.setAllCaps(true);
            loginButton.setMinimumHeight(0);
            loginButton.setBackground(getResources().getDrawable(R.drawable.selector_button_blue));
            addView(loginButton);
        }

        //If the JSON array is length zero we show an info message to the user
        else if (mData.length() == 0) {
            TextView message = new TextView(getContext());
            message.setTextAppearance(getContext(), R.style.VP_Theme_Overview_HistoryItem_Message);
            message.setGravity(Gravity.CENTER);
            message.setPadding(20, 20, 20, 20);

            // Picks the default empty message by history type.
            switch(mType) {
                case MLS:
                    message.setText(getResources().getString(R.string.overview_mls_history_none));
                    break;
                case PROVINCIAL:
                    message.setText(getResources().getString(R.string.overview_provincial_history_none));
                    break;
            }
            // A message set through setNoHistoryMessage replaces the type's own.
            if (!mNoHistoryMessage.isEmpty()) {
                message.setText(mNoHistoryMessage);
            }

            addView(message);

        } else {
            //Otherwise we show all of the data
            switch (mType) {
                case MLS:
                    for (int i = 0; i < mData.length(); i++) {
                        MLSHistoryListItem item = new MLSHistoryListItem(getContext());
                        // The item is built before the try, so an element that is not an object
                        // only leaves an unused item and is skipped.
                        try {
                            item.setData(mData.getJSONObject(i));
                            addView(item);

                            Log.d(DEBUG_TAG, "ADDING VIEW");
                        } catch (JSONException e) {
                            Log.d(DEBUG_TAG, e.getMessage());
                            //Skip this because its broken
                        }
                    }
                    break;

                case PROVINCIAL:
                    for (int i = 0; i < mData.length(); i++) {
                        ProvincialHistoryListItem item = new ProvincialHistoryListItem(getContext());
                        try {
                            // Same skip rule as MLS, but without logging.
                            item.setData(mData.getJSONObject(i));
                            addView(item);
                        } catch (JSONException e) {
                            //Skip this because its broken
                        }
                    }
                    break;
            }
        }
    }


}
