/*
 * Top summary block of a property overview: the status/price badge, last price, PID, address, and
 * counts for beds, baths and days on market. setProperty stores the property and redraws
 * everything from it and from the current login state. It must be called before anything is drawn
 * from a property, and again after login changes. The status, its colour and the badge text all
 * depend on whether the user is logged out and whether the property is active IDX.
 */
package ca.dalrerix.mobi.Views.Overview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import ca.dalrerix.mobi.Models.VP_Property;
import ca.dalrerix.mobi.R;
import ca.dalrerix.mobi.VP_Services;

public class Header extends LinearLayout {

    private static String DEBUG_TAG = "OVERVIEW HEADER DEBUG";

    private VP_Property mProperty;

    private TextView mPriceStatusView;
    private TextView mLastListedAtView;
    private TextView mAddressView;
    private TextView mPidView;
    private TextView mBeds, mBedsLabel, mBaths, mBathsLabel, mDom, mDomLabel;
    private LayoutInflater mInflater;

    public Header(Context context) {
        super(context);
        mInflater = LayoutInflater.from(context);
        init();
    }

    public Header(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInflater = LayoutInflater.from(context);
        init();
    }

    public Header(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mInflater = LayoutInflater.from(context);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        // Fills the parent's width and wraps its content height, whatever the parent supplies.
        setLayoutParams(new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
        ));
        mInflater.inflate(R.layout.view_overview_header, this);

        mPriceStatusView = (TextView) findViewById(R.id.overview_price_status);
        mLastListedAtView = (TextView) findViewById(R.id.overview_last_listed);
        mAddressView = (TextView) findViewById(R.id.overview_address);
        mPidView = (TextView) findViewById(R.id.overview_pid);
        mBeds = (TextView) findViewById(R.id.overview_header_beds);
        mBedsLabel = (TextView) findViewById(R.id.overview_header_beds_label);
        mBaths = (TextView) findViewById(R.id.overview_header_baths);
        mBathsLabel = (TextView) findViewById(R.id.overview_header_baths_label);
        mDom = (TextView) findViewById(R.id.overview_header_dom);
        mDomLabel = (TextView) findViewById(R.id.overview_header_dom_label);
    }

    public void setProperty(VP_Property property) {
        //Set the property and update the view
        mProperty = property;
        updateView();
    }

    private void updateView() {
        boolean loggedOut = !VP_Services.getUser().isLoggedIn();
        VP_Property.VP_STATUS status;

        // Only logged-out users viewing a property that is not active IDX get the reduced
        // logged-out status. Everyone else sees the full status.
        if (loggedOut && !mProperty.isActiveIDX()) {
            status = mProperty.getLoggedOutStatus();
        } else {
            status = mProperty.getStatus();
        }

        //Set the color for the header, on its own copy of the background resource
        if(status == VP_Property.VP_STATUS.NA) {
            ((GradientDrawable) mPriceStatusView.getBackground().mutate())
                    .setColor(getResources().getColor(R.color.status_other));
        }
        else {
            // When logged out, the colour comes from the chosen status. When logged in, it comes
            // from the property's own colour.
            mPriceStatusView.setTextColor(Color.WHITE);
            ((GradientDrawable) mPriceStatusView.getBackground().mutate())
                    .setColor(loggedOut? VP_Property.getColorForStatus(status): mProperty.getColor());
        }

        //Set the status text for the header
        if (loggedOut && !mProperty.isActiveIDX()) {
            mPriceStatusView.setText(mProperty.getLoggedOutStatusString());
        } else if (status == VP_Property.VP_STATUS.NA){
            mPriceStatusView.setText(VP_Property.statusLabelFromStatus(status));
        } else {
            mPriceStatusView.setText(mProperty.getStatusPriceString());
        }

        String lastListedAtString = mProperty.getLastPriceString();
        mLastListedAtView.setText(lastListedAtString);
        // Uses the same colour rule as the badge so the two stay visually matched.
        mLastListedAtView.setTextColor(loggedOut? VP_Property.getColorForStatus(status) : mProperty.getColor());
        // INVISIBLE keeps the row's space, so the layout does not shift between logged-in and
        // logged-out views.
        mLastListedAtView.setVisibility(loggedOut ? View.INVISIBLE : View.VISIBLE);

        //Set the pid for the header
        mPidView.setText(String.format("%s - %s", getResources().getString(R.string.pid), mProperty.getPid()));

        //Set the address for the header
        mAddressView.setText(mProperty.getAddress());

        //Set the number of bedrooms for the header
        int beds = mProperty.getBeds();
        // Zero or negative counts hide the label's whole parent container rather than showing "0
        // beds".
        if (beds <= 0) {
            ((ViewGroup) mBedsLabel.getParent()).setVisibility(View.GONE);
        } else {
            ((ViewGroup) mBedsLabel.getParent()).setVisibility(View.VISIBLE);
            mBeds.setText(String.format("%d", beds));
            // getQuantityString picks the plural form for the count. For example, 1 selects the
            // singular form and 3 the plural.
            mBedsLabel.setText(getResources().getQuantityString(R.plurals.beds, mProperty.getBeds()));
        }

        //Set the number of baths for the header
        int baths = mProperty.getBaths();
        // Same rule as beds: a count of 0 or less hides the group.
        if (baths <= 0) {
            ((ViewGroup) mBathsLabel.getParent()).setVisibility(View.GONE);
        } else {
            ((ViewGroup) mBathsLabel.getParent()).setVisibility(View.VISIBLE);
            mBaths.setText(String.format("%d", baths));
            mBathsLabel.setText(getResources().getQuantityString(R.plurals.baths, baths));
        }

        //Set the DOM for the header
        int dom = mProperty.getDOM();
        // Unlike beds and baths, zero is shown here: a value of 0 displays "0" with the plural for
        // zero days. Only negative values hide the group.
        if (dom >= 0) {
            ((ViewGroup) mDomLabel.getParent()).setVisibility(View.VISIBLE);
            mDom.setText(String.format("%d", dom));
            // The plural day word is inserted into the days_on_market_suffix format string.
            mDomLabel.setText(getResources().getString(
                    R.string.days_on_market_suffix, getResources().getQuantityString(R.plurals.days, dom)));
        } else {
            ((ViewGroup) mDomLabel.getParent()).setVisibility(View.GONE);
        }
    }

}
