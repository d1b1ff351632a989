/*
 * Renders one provincial sale record from a JSON object as a card that is always coloured as sold,
 * showing the sale date, the parcel count, the purchase price and the contract price. setData
 * hides all four lines, then updateView shows each line only once it is filled. Keys are read in
 * that order and a missing or mistyped key silently stops the fill, so earlier lines stay visible
 * and later ones stay hidden. An empty object leaves every line hidden.
 */
package ca.dalrerix.mobi.Views.Overview;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ca.dalrerix.mobi.Models.VP_Property;
import ca.dalrerix.mobi.Models.VP_Property.VP_STATUS;
import ca.dalrerix.mobi.R;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ProvincialHistoryListItem extends LinearLayout {
	
	private static String DEBUG_TAG = "PROVINCIAL HISTORY ITEM DEBUG";
	
	private LayoutInflater mInflater;
	private JSONObject mData;
	
	private TextView mSoldOn;
	private TextView mParcels;
	private TextView mPurchasePrice;
	private TextView mContractPrice;

	public ProvincialHistoryListItem(Context context) {
		super(context);
		mInflater = LayoutInflater.from(context);
		init();
	}
	
	private void init() {
		mInflater.inflate(R.layout.view_overview_provincialhistorylistitem, this);
		
		LayoutParams params = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT
		);
		params.setMargins(-1, 0, 0, 0);


		setLayoutParams(params);
		setOrientation(LinearLayout.VERTICAL);
		setPadding(0, 10, 0, 10);
		setBackgroundResource(R.drawable.shape_history_item);
		
		mSoldOn = (TextView) findViewById(R.id.history_provincial_soldon);
		mParcels = (TextView) findViewById(R.id.history_provincial_parcels);
		mPurchasePrice = (TextView) findViewById(R.id.history_provincial_purchase_price);
		mContractPrice = (TextView) findViewById(R.id.history_provincial_contract_price);
		
		// The colours are set once here from the sold status, since every record uses it; setData
		// never recolours the card.
		LayerDrawable layers = (LayerDrawable) this.getBackground();
		GradientDrawable shape = (GradientDrawable) layers.findDrawableByLayerId(R.id.shape_history_item);
		
		int textColor = VP_Property.getTextColorForStatus(
			VP_STATUS.STSOL
		);
		setTextColor(textColor);
		
		shape.setStroke(2, textColor);		
		shape.setColor(VP_Property.getColorForStatus(
			VP_STATUS.STSOL
		));
		
	}
	
	private void setTextColor(int color) {
		mSoldOn.setTextColor(color);
		mParcels.setTextColor(color);
		mPurchasePrice.setTextColor(color);
		mContractPrice.setTextColor(color);
	}
	
	public void setData(JSONObject data) {
		mData = data;
		this.reset();
		this.updateView();
	}
	
	private void reset() {
		mSoldOn.setVisibility(View.GONE);
		mParcels.setVisibility(View.GONE);
		mContractPrice.setVisibility(View.GONE);
		mPurchasePrice.setVisibility(View.GONE);
	}
	
	private void updateView() {
		if(mData.length() == 0) {
			return;
		}
		
		try {
			
			int year = mData.getInt("sale_date_year");
			int month = mData.getInt("sale_date_month");
			int day = mData.getInt("sale_date_day");
			
			// The calendar starts at the current moment and only its date fields are replaced, so
			// the time of day stays as it is now.
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.YEAR, year);
			// Calendar months are zero-based, so a sale_date_month of 3 (March) is stored as 2.
			calendar.set(Calendar.MONTH, month - 1);
			calendar.set(Calendar.DAY_OF_MONTH, day);
			
			Date date = calendar.getTime();
			
			// Unlike the MLS card, this format uses the device's time zone, matching the calendar
			// built above.
			SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
			
			mSoldOn.setText(getResources().getString(R.string.history_sold_on, sdf.format(date)));
			mSoldOn.setVisibility(View.VISIBLE);
			
			int numParcels = mData.getInt("num_parcel");
			mParcels.setText(
				getResources().getString(
					R.string.history_num_parcels,
					numParcels,
					getResources().getQuantityString(R.plurals.parcels,
					numParcels))
			);
			mParcels.setVisibility(View.VISIBLE);
			
			NumberFormat nf = NumberFormat.getCurrencyInstance(Locale.CANADA);
			nf.setMaximumFractionDigits(0);
			
			// Raw prices are read as doubles and printed in whole dollars, so 250000.6 shows as
			// 250,001 dollars.
			double purchasePrice = mData.getDouble("purc_price_raw");
			mPurchasePrice.setText(
				getResources().getString(R.string.history_purchase_price, nf.format(purchasePrice))
			);
			mPurchasePrice.setVisibility(View.VISIBLE);
			
			double contractPrice = mData.getDouble("cont_price_raw");
			mContractPrice.setText(
				getResources().getString(R.string.history_contract_price, nf.format(contractPrice))
			);
			mContractPrice.setVisibility(View.VISIBLE);
						
		} catch (JSONException e) {
		}
	}

}
