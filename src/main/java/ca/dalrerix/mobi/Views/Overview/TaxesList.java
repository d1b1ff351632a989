/*
 * Shows a tax assessment history as a header with the current estimated tax, a bar chart image
 * loaded from a chart URL, and a table of past years. setData parses a JSON object into parallel
 * arrays and a current value, then calls updateView, which rebuilds the header, login button,
 * chart and rows from that state. onMeasure separately keeps the graph's height tied to its width.
 * When the user is not logged in, the year count is treated as zero, so only the header with the
 * unavailable text and a login button show, and the button reports to the listener given to
 * setListener.
 */
package ca.dalrerix.mobi.Views.Overview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import ca.dalrerix.mobi.Libraries.VP_Analytics;
import ca.dalrerix.mobi.R;
import ca.dalrerix.mobi.VP_Services;
import ca.dalrerix.mobi.Views.AsyncImageView.AsyncImageView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaxesList extends LinearLayout {

	private static String DEBUG_TAG = "TAXES VIEW DEBUG";
	private AsyncImageView mGraph;
	private LinearLayout.LayoutParams mGraphSize;
	private TaxesListHeader mHeader;
	private TaxesListHeader mSubheader;
	private Button mLoginButton;
	/**
	 * These three arrays are read by the same index i in updateView; the row count comes from
	 * mYears alone.
	 */
	private JSONArray mYears = new JSONArray();
	private JSONArray mAmounts = new JSONArray();
	private JSONArray mPercentages = new JSONArray();
	/**
	 * -1 means no current value, which makes the header show the unavailable text instead of an
	 * amount.
	 */
	private int mCurrentTax = -1;
	private String mCurrentYear = "";
	private List<TaxesListItem> mListItems = new ArrayList<TaxesListItem>();
	protected GenericList.OnGenericListInteractionListener mListener;

	/**
	 * Set after the superclass constructor has run, so getContext is ready, and before any
	 * constructor calls init, which needs it.
	 */
	private LayoutInflater mInflater = LayoutInflater.from(this.getContext());

	public TaxesList(Context context) {
		super(context);
		init();
	}

	public TaxesList(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TaxesList(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Height over width for the graph, used both for its layout height and for the requested chart
	 * size; a width of 600 gives a height of 390.
	 */
	private static double GRAPH_ASPECT_RATIO = 0.65;

	private void init() {
		mInflater.inflate(R.layout.view_overview_taxeslist, this);
		mGraph = (AsyncImageView) this.findViewById(R.id.taxes_graph);
		mGraphSize = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Keep the graph's height proportional to the available width
		int actualWidth = MeasureSpec.getSize(widthMeasureSpec);
		mGraphSize.height = (int) Math.round(actualWidth * GRAPH_ASPECT_RATIO);
		mGraph.setLayoutParams(mGraphSize);
	}

	/**
	 * With null data the earlier state is kept and the view is still rebuilt, so a change in login
	 * state shows up.
	 */
	public void setData(JSONObject data) {
		if (data != null) {
			try {
				mYears = data.getJSONArray("years");
				mAmounts = data.getJSONArray("amounts");
				mPercentages = data.getJSONArray("percentages");
				mCurrentTax = data.getInt("current");
				mCurrentYear = data.getString("currentYear");
			} catch (JSONException e) {
				Log.d(DEBUG_TAG, e.getMessage());
				// Nothing of data missing a field is kept, and nothing held from earlier data mixes
				// in.
				mYears = mAmounts = mPercentages = new JSONArray();
				mCurrentTax = -1;
				mCurrentYear = "";
			}

		}
		updateView();
	}

	private void updateView() {
		Log.d(DEBUG_TAG, "UPDATING VIEW");
		int len = 0;
		// Login state is read on every update, so the same data can render either the full view or
		// the login prompt.
		boolean isLoggedIn = VP_Services.getUser().isLoggedIn();
		mGraph.setVisibility(View.GONE);
		if (isLoggedIn) {
			// len stays 0 while logged out, which skips the chart, the subheader and all rows
			// below.
			len = mYears.length();
		}
		try {
			if (mHeader == null) {
				mHeader = new TaxesListHeader(this.getContext());
				mHeader.mCenterLabel.setVisibility(View.GONE);
				mHeader.mLeftLabel.setGravity(Gravity.START);
				mHeader.mRightLabel.setGravity(Gravity.END);


				// Index 0 puts the header above the children inflated by init, including the
				// graph.
				addView(mHeader, 0);
			}
			// mCurrentYear fills the format argument and is empty after a failed parse.
			String currentEstimated = getResources().getString(R.string.assessment_current_estimated, mCurrentYear);
			NumberFormat formatter = NumberFormat.getCurrencyInstance(Locale.CANADA);
			// Whole dollars only, so 2450 is shown as $2,450.
			formatter.setMaximumFractionDigits(0);
			if (mCurrentTax != -1 && isLoggedIn) {
				mHeader.setData(currentEstimated, "", formatter.format(mCurrentTax));
			} else {
				mHeader.setData(currentEstimated, "", getResources().getString(R.string.unavailable));
			}

			//Add login button
			if (!isLoggedIn) {
				if (mLoginButton == null) {
					mLoginButton = new Button(getContext());
					LayoutParams lparams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					lparams.gravity = Gravity.CENTER_HORIZONTAL;
					lparams.setMargins(0, 30, 0, 30);
					mLoginButton.setLayoutParams(lparams);
					mLoginButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
					mLoginButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							VP_Services.getAnalytics().trackEvent(VP_Analytics.EVENT_CATEGORY.OVERVIEW, VP_Analytics.EVENT_ACTION.OVERVIEW_LOGIN_ASSESSMENT);
							mListener.onRequestLogin();
						}
					});
					mLoginButton.setTypeface(Typeface.DEFAULT_BOLD);
					mLoginButton.setText(getResources().getString(R.string.overview_login_assessment));
					mLoginButton.setAllCaps(true);
					mLoginButton.setMinimumHeight(0);
					mLoginButton.setBackground(getResources().getDrawable(R.drawable.selector_button_blue));
					// Added once and then only shown or hidden on later updates; it goes after the
					// children that already exist.
					addView(mLoginButton);
				}
				mLoginButton.setVisibility(View.VISIBLE);
			} else if (mLoginButton != null) {
				mLoginButton.setVisibility(View.GONE);
			}

			if (len > 0) {
				ArrayList<Integer> years = new ArrayList<Integer>();
				ArrayList<Integer> amounts = new ArrayList<Integer>();

				for (int i = 0; i < len; i++) {
					years.add(mYears.getInt(i));
					amounts.add(mAmounts.getInt(i));
				}
				// Both lists are reversed together, so each year stays paired with its amount; the
				// chart draws them in the reverse of the input order, while the table rows below
				// keep the input order.
				Collections.reverse(years);
				Collections.reverse(amounts);
				// Pads the chart's value range by 10% on each side so bars don't touch the edges.
				// For amounts 2000 to 3000 the range is 1800 to 3300; the y axis is labelled over the
				// same range.
				int minVal = (int) Math.round(Collections.min(amounts) * 0.9);
				int maxVal = (int) Math.round(Collections.max(amounts) * 1.1);
				int maxWidth = mGraph.getMeasuredWidth();
				// The requested chart width is capped at 679 pixels, and the height follows from
				// the ratio, so 679 gives 441.
				if (maxWidth > 679) {
					maxWidth = 679;
				}

				int maxHeight = (int) Math.round(maxWidth * GRAPH_ASPECT_RATIO);

				// Builds a Google Chart API URL for a bar chart: years label the x axis, amounts
				// are the data, chxr and chds set the y range to the padded min and max, and chs
				// the pixel size.
				String googleURL = "http://chart.apis.google.com/chart?" +
						"chf=bg,s,ransparent&" +
						"cht=bvg&" +
						"chxt=y,x&" +
						"chbh=a&" +
						"chxl=1:|" + StringUtils.join(years, "|") +
						"&chd=t:" + StringUtils.join(amounts, ",") +
						"&chxr=0," + String.format("%d,%d", minVal, maxVal) +
						"&chs=" + String.format("%dx%d", maxWidth, maxHeight) +
						"&chds=" + String.format("%d,%d", minVal, maxVal) +
						"&chco=0099cc";
				mGraph.setVisibility(View.VISIBLE);
				mGraph.setUrl(googleURL);
				mGraph.start();
			}
		} catch (JSONException e) {
			Log.d(DEBUG_TAG, e.getMessage());
		}
		//Removing rows of earlier data, also when there are none to show now (e.g. signed out)
		if (mListItems.size() > 0) {
			for (TaxesListItem item : mListItems) {
				removeView(item);
			}
			// A fresh list, so rows removed from the layout are no longer referenced.
			mListItems = new ArrayList<TaxesListItem>();
		}
		if (mSubheader != null) {
			// The subheader is reused between updates and hidden when there are no rows.
			mSubheader.setVisibility(len > 0 ? View.VISIBLE : View.GONE);
		}
		if (len > 0) {
			//Table header
			if (mSubheader == null) {
				mSubheader = new TaxesListHeader(this.getContext());
				mSubheader.setData(getResources().getString(R.string.assessment_year), getResources().getString(R.string.assessment_amount), getResources().getString(R.string.assessment_diff));
				addView(mSubheader);
			}

			//Adding list of previous assessments
			for (int i = 0; i < len; i++) {
				TaxesListItem item = new TaxesListItem(this.getContext());
				try {
					// A row whose values cannot be read is skipped and logged, and the other rows
					// are still added.
					item.setData(mYears.getString(i), mAmounts.getInt(i), mPercentages.getString(i));
					addView(item);
					mListItems.add(item);
				} catch (JSONException e) {
					Log.d(DEBUG_TAG, e.getMessage());
				}
			}
		}
	}

	public void setListener(GenericList.OnGenericListInteractionListener listener) {
		mListener = listener;
	}

	/**
	 * Label row used both for the top summary, where updateView hides the centre label, and for
	 * the table's column titles.
	 */
	private class TaxesListHeader extends LinearLayout {

		protected TextView mLeftLabel;
		protected TextView mRightLabel;
		protected TextView mCenterLabel;

		public TaxesListHeader(Context context) {
			super(context);
			init();
		}

		protected void init() {
			// Uses the same item layout as the data rows and differs from them only by its
			// background drawable.
			mInflater.inflate(R.layout.view_overview_taxeslistitem, this);
			mLeftLabel = (TextView) this.findViewById(R.id.taxes_left_label);
			mRightLabel = (TextView) this.findViewById(R.id.taxes_right_label);
			mCenterLabel = (TextView) this.findViewById(R.id.taxes_center_label);
			this.setPadding(0, 10, 0, 10);
			this.setBackgroundResource(R.drawable.shape_pipeliner_view);
		}

		public void setData(String leftText, String centerText, String rightText) {
			mLeftLabel.setText(leftText);
			mCenterLabel.setText(centerText);
			mRightLabel.setText(rightText);
		}

	}

	private class TaxesListItem extends LinearLayout {

		protected TextView mLeftLabel;
		protected TextView mRightLabel;
		protected TextView mCenterLabel;

		public TaxesListItem(Context context) {
			super(context);
			init();
		}

		protected void init() {
			mInflater.inflate(R.layout.view_overview_taxeslistitem, this);
			mLeftLabel = (TextView) this.findViewById(R.id.taxes_left_label);
			mRightLabel = (TextView) this.findViewById(R.id.taxes_right_label);
			mCenterLabel = (TextView) this.findViewById(R.id.taxes_center_label);
			this.setPadding(0, 10, 0, 10);
			this.setBackgroundColor(Color.parseColor("#fff2f2f2"));
		}

		/**
		 * The year and percentage strings are shown as given; only the amount is formatted, in
		 * Canadian currency with no cents.
		 */
		public void setData(String year, int amount, String percentage) {
			mLeftLabel.setText(year);
			NumberFormat formatter = NumberFormat.getCurrencyInstance(Locale.CANADA);
			formatter.setMaximumFractionDigits(0);
			mCenterLabel.setText(formatter.format(amount));

			mRightLabel.setText(percentage);
		}
	}
}
