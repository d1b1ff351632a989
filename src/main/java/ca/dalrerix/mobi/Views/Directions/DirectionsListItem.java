/*
 * Shows one directions step as a list row: its HTML instructions as styled text and its formatted
 * distance. The step number is set apart through setOrder and does not depend on the step. init
 * inflates the layout, binds the three text views and renders. Rendering is skipped until
 * setDirectionsStep supplies a step.
 */
package ca.dalrerix.mobi.Views.Directions;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ca.dalrerix.mobi.Fragments.DirectionsList.DirectionsList;
import ca.dalrerix.mobi.Models.Directions.DirectionsStep;
import ca.dalrerix.mobi.R;

import java.text.NumberFormat;

public class DirectionsListItem extends RelativeLayout{
	LayoutInflater mInflater;
	private DirectionsStep mDirectionsStep;
	private TextView mStepOrder;
	private TextView mStepInstructions;
	private TextView mStepDistance;

	public DirectionsListItem(Context context){
		super(context);
		mInflater = LayoutInflater.from(context);
		init();
	}

	private void init(){
		mInflater.inflate(R.layout.view_directions_listitem, this);
		setPadding(15, 15, 15, 15);

		mStepOrder = (TextView)findViewById(R.id.directionslistitem_order);
		mStepInstructions = (TextView)findViewById(R.id.directionslistitem_instructions);
		mStepDistance = (TextView)findViewById(R.id.directionslistitem_distance);

		updateView();
	}

	public void setDirectionsStep(DirectionsStep directionsStep){
		// Compares by reference, so setting the same step object again does not render again.
		if(directionsStep != mDirectionsStep){
			mDirectionsStep = directionsStep;
			updateView();
		}
	}

	public void setOrder(int order){
		// Skips numbering when the inflated layout has no view with the order id.
		if(mStepOrder != null){
			// The integer format uses the default locale, so in US English an order of 1234 shows
			// as "1,234".
			NumberFormat format = NumberFormat.getIntegerInstance();
			mStepOrder.setText(format.format(order));
		}
	}

	private void updateView(){
		if(mDirectionsStep != null){
			// Html.fromHtml turns the step's markup into styled text, so no raw tags show.
			mStepInstructions.setText(Html.fromHtml(mDirectionsStep.getHtmlInstructions()));
			mStepDistance.setText(DirectionsList.getDistanceFromLong(mDirectionsStep.getDistanceInMetres()));
		}
	}
}
