/*
 * Renders one listing-history record, given as a JSON object, as a bordered card. The card shows a
 * status-and-price line, a last-list-price line for sold records, days on market, the listed date,
 * the sold date for sold records, and one row per recognised field change. setData stores the
 * object, reset hides the sold-only lines and detaches earlier change rows, then updateView fills
 * the views and recolours the card's background layer by status. The inner change class reads one
 * change entry and stays hidden unless it recognises the field. A missing required key makes
 * setData throw once the card has been reset.
 */
package ca.dalrerix.mobi.Views.Overview;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import ca.dalrerix.mobi.Models.VP_Property;
import ca.dalrerix.mobi.Models.VP_Property.VP_STATUS;
import ca.dalrerix.mobi.R;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MLSHistoryListItem extends LinearLayout {
	
	private static String DEBUG_TAG = "MLS HISTORY ITEM DEBUG";
	
	private LayoutInflater mInflater;
	private JSONObject mData;
	
	private TextView mPriceStatus;
	private TextView mBigMeta;
	private TextView mDom;
	private TextView mSmallMeta1;
	private TextView mSmallMeta2;

	/**
	 * Holds the change rows currently attached to this card, so reset can detach them and
	 * setTextColor can recolour them; reset swaps in a new list rather than clearing this one.
	 */
	private ArrayList<MLSHistoryListItemChange> historyViews = new ArrayList<MLSHistoryListItemChange>();
	
	public MLSHistoryListItem(Context context) {
		super(context);
		mInflater = LayoutInflater.from(context);
		init();
	}
	
	protected void init() {
		mInflater.inflate(R.layout.view_overview_mlshistorylistitem, this);
		
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.setMargins(-1, 0, 0, 0);
		
		setLayoutParams(params);
		setOrientation(LinearLayout.VERTICAL);
		setPadding(0, 10, 0, 10);
		setBackgroundResource(R.drawable.shape_history_item);
		
		mPriceStatus = (TextView) findViewById(R.id.history_price_status);
		mBigMeta = (TextView) findViewById(R.id.history_bigmeta);
		mDom = (TextView) findViewById(R.id.history_dom);
		mSmallMeta1 = (TextView) findViewById(R.id.history_small_meta1);
		mSmallMeta2 = (TextView) findViewById(R.id.history_small_meta2);
	}
	
	/**
	 * Throws JSONException when status, ldate_utc, lprice or dom is missing or mistyped, or sprice
	 * or sdate_utc for a sold record; updateView resets the card before rethrowing.
	 */
	public void setData(JSONObject data) throws JSONException {
		mData = data;
		this.reset();
		this.updateView();
	}
	
	/**
	 * Colours the five fixed lines and every change row attached at the time of the call, so it
	 * must run after the change rows are added, as updateView does; the catch only logs.
	 */
	private void setTextColor(int color) {
		mPriceStatus.setTextColor(color);
		mBigMeta.setTextColor(color);
		mDom.setTextColor(color);
		mSmallMeta1.setTextColor(color);
		mSmallMeta2.setTextColor(color);
		
		try {
			for(MLSHistoryListItemChange change : historyViews) {
				change.setTextColor(color);
			}
		} catch(IndexOutOfBoundsException e) {
			Log.d(DEBUG_TAG, e.getMessage());
		}
	}
	
	/**
	 * Reset all visible elements to hidden
	 */
	private void reset() {
		mBigMeta.setVisibility(View.GONE);
		mSmallMeta2.setVisibility(View.GONE);
		
		// Each row is removed from whatever parent holds it, so calling setData again on the same
		// card does not stack rows from the earlier record under the new ones.
		for(View v : historyViews) {
			ViewGroup parent = (ViewGroup) v.getParent();
			if(parent != null) {
				parent.removeView(v);
			}
			
		}
		
		historyViews = new ArrayList<MLSHistoryListItemChange>();
	}
	
	private void updateView() throws JSONException {
		try {
			VP_STATUS itemStatus = VP_Property.statusFromStatusString(mData.getString("status"));
			String itemStatusLabel = VP_Property.statusLabelFromStatus(itemStatus);
			// ldate_utc is in seconds and Date takes milliseconds, so 1,000,000,000 becomes
			// 1,000,000,000,000; getLong keeps the product in a long.
			long itemListDate = mData.getLong("ldate_utc") * 1000;
			
			int itemListPrice = mData.getInt("lprice");
			int itemPrice;
			// Sold records headline the sale price and list the asking price on the extra line
			// below; every other status headlines the list price.
			if(itemStatus == VP_STATUS.STSOL) {
				itemPrice = mData.getInt("sprice");
			} else {
				itemPrice = itemListPrice;
			}
			
			NumberFormat nf = NumberFormat.getCurrencyInstance(Locale.CANADA);
			// Prices print in Canadian currency format with the cents dropped.
			nf.setMaximumFractionDigits(0);
			
			mPriceStatus.setText(String.format("%s %s", itemStatusLabel, nf.format(itemPrice)));
			
			if(itemStatus == VP_STATUS.STSOL) {
				mBigMeta.setVisibility(View.VISIBLE);
				mBigMeta.setText(getResources().getString(R.string.history_last_listed_at, nf.format(itemListPrice)));
			}
			
			int dom = mData.getInt("dom");
			// The plural resource picks the word form for the count, so a dom of 1 and a dom of 5
			// get their own wording.
			mDom.setText(getResources().getString(R.string.days_on_market, dom, getResources().getQuantityString(R.plurals.days, dom)));
			
			SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
			// Formatting in UTC keeps the day tied to the UTC timestamp; a stamp at midnight UTC
			// would otherwise show as the day before on devices west of UTC.
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			
			mSmallMeta1.setText(getResources().getString(R.string.history_listed_on, sdf.format(new Date(itemListDate))));
			if(itemStatus == VP_STATUS.STSOL) {
				long itemSoldDate = mData.getLong("sdate_utc") * 1000;
				mSmallMeta2.setText(getResources().getString(R.string.history_sold_on, sdf.format(new Date(itemSoldDate))));
				
				// The bottom padding goes on whichever date line is last on the card: the sold
				// line here, the listed line in the else branch.
				mSmallMeta2.setPadding(0, 0, 0, 8);
				
				mSmallMeta2.setVisibility(View.VISIBLE);
			} else {
				mSmallMeta1.setPadding(0, 0, 0, 8);
			}
			
			/**
			 * Display history changes
			 */
			try {
				// A missing or malformed changes array is only logged, so the card still shows
				// without change rows.
				JSONArray changeArray = mData.getJSONArray("changes");
				for(int i = 0; i < changeArray.length(); ++i) {
					MLSHistoryListItemChange change = new MLSHistoryListItemChange(this.getContext());
					change.setData(changeArray.getJSONObject(i));
					// Only display visible child views - a view not going to be
					// visible could still have a text description
					if(change.getVisibility() == View.VISIBLE) {
						historyViews.add(change);
						addView(change);
					}
				}
			} catch(JSONException e) {
				Log.d(DEBUG_TAG, e.getMessage());
			}
			
			// This cast needs the background set in init to be a LayerDrawable with a layer whose
			// id is shape_history_item. mutate gives this card its own copy, so recolouring it
			// leaves the other cards made from the same resource as they are.
			LayerDrawable layers = (LayerDrawable) this.getBackground().mutate();
			GradientDrawable shape = (GradientDrawable) layers.findDrawableByLayerId(R.id.shape_history_item);
			
			int textColor = VP_Property.getTextColorForStatus(itemStatus);
			setTextColor(textColor);
			
			// The border is drawn 2 pixels wide in the status's text colour.
			shape.setStroke(2, textColor);
			
			// STCOS is remapped only after the text and border colours are taken, so such a card
			// keeps STCOS text and border colours but gets STACT's fill.
			if(itemStatus == VP_STATUS.STCOS) {
				itemStatus = VP_STATUS.STACT;
			}
			shape.setColor(VP_Property.getColorForStatus(itemStatus));
			
		} catch(JSONException e) {
			// A missing required key drops any change rows added so far and hides the sold-only
			// lines, then throws so the caller leaves the half-filled card out.
			Log.d(DEBUG_TAG, e.getMessage());
			this.reset();
			throw e;
		}
	}
	
	/**
	 * An inner, non-static class so it can use the outer card's mInflater; it renders one entry of
	 * the changes array.
	 */
	private class MLSHistoryListItemChange extends LinearLayout {
		private TextView mDate;
		private TextView mDescription;
		
		public MLSHistoryListItemChange(Context context) {
			super(context);
			init();
		}
		
		private void init() {
			mInflater.inflate(R.layout.view_overview_mlshistorylistitemchange, this);
			
			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			
			setLayoutParams(params);
			setOrientation(LinearLayout.VERTICAL);
			setPadding(0, 12, 0, 12);
			
			mDate = (TextView) findViewById(R.id.history_change_date);
			mDescription = (TextView) findViewById(R.id.history_change_description);
			
			setBackgroundResource(R.drawable.shape_history_item_change);
		}
		
		public void setTextColor(int color) {
			mDate.setTextColor(color);
			mDescription.setTextColor(color);
		}
		
		public void setData(JSONObject data) {
			// The row starts hidden and is shown only after a status_id or list_price description
			// is set; any other field, or a missing or mistyped key, leaves it GONE, so the outer
			// loop drops it.
			this.setVisibility(View.GONE);
			
			try {
				// Seconds are multiplied into milliseconds, and the date is formatted in UTC with
				// a weekday, like the card's own dates.
				long date = data.getLong("lastmoddate_utc") * 1000;
				
				SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy", Locale.getDefault());
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
				
				mDate.setText(sdf.format(new Date(date)));
				
				String field = data.getString("field");
				String oldValue = "";
				String newValue = "";
				int resource = -1;
				
				if(field.equals("status_id")) {
					resource = R.string.history_status_change;
					// Both raw labels go through the status type and back to a display label, so
					// the change row uses the same wording as the card's headline.
					oldValue = VP_Property.statusLabelFromStatus(VP_Property.statusFromStatusString(data.getString("oldvalue_label")));
					newValue = VP_Property.statusLabelFromStatus(VP_Property.statusFromStatusString(data.getString("newvalue_label")));
				} else if(field.equals("list_price")) {
					resource = R.string.history_price_change;
					NumberFormat nf = NumberFormat.getCurrencyInstance(Locale.CANADA);
					nf.setMaximumFractionDigits(0);
					try {
						oldValue = nf.format(data.getInt("oldvalue"));
						newValue = nf.format(data.getInt("newvalue"));
					} catch(NumberFormatException e) {
						Log.d(DEBUG_TAG, e.getMessage());
						return;
					}
				}
				
				// -1 marks a field with no description template, which keeps the row hidden.
				if(resource != -1) {
					String description = getResources().getString(resource, oldValue, newValue);
					mDescription.setText(description);
					this.setVisibility(View.VISIBLE);
				}
			} catch (JSONException e) {
				Log.d(DEBUG_TAG, e.getMessage());
			}
			
		}
		
	}
	
}
