/*
 * Shows one directions leg as a header: its duration, distance and destination address, plus an
 * icon that depends on whether the list or the map is showing. Each constructor stores the
 * inflater, and one also stores a leg, before calling init. init inflates the layout into this
 * view, binds the child views and renders once. setDirectionsLeg and setState both render again.
 * Nothing renders while no leg is set, so a state set before then appears only when a leg arrives.
 */
package ca.dalrerix.mobi.Views.Directions;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ca.dalrerix.mobi.Fragments.DirectionsList.DirectionsList;
import ca.dalrerix.mobi.Models.Directions.DirectionsLeg;
import ca.dalrerix.mobi.R;

public class DirectionsHeader extends RelativeLayout{
	public enum STATE{
		LIST, MAP
	}

	LayoutInflater mInflater;

	private DirectionsLeg mDirectionsLeg;
	/**
	 * Starts as MAP, so the first render shows the steps-list icon.
	 */
	private STATE mState = STATE.MAP;

	private TextView mDuration;
	private TextView mDistance;
	private TextView mDestinationAddress;
	private ImageView mStateIcon;

	public DirectionsHeader(Context context, AttributeSet attrs){
		super(context, attrs);
		mInflater = LayoutInflater.from(context);
		init();
	}
	public DirectionsHeader(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		mInflater = LayoutInflater.from(context);
		init();
	}

	public DirectionsHeader(Context context, DirectionsLeg directionsLeg){
		super(context);
		mInflater = LayoutInflater.from(context);
		// The leg is stored before init so that init's first render already shows it.
		mDirectionsLeg = directionsLeg;
		init();
	}

	private void init(){
		// setPadding takes raw pixels, so the 15 is not scaled for screen density.
		setPadding(15, 15, 15, 15);

		mInflater.inflate(R.layout.view_directions_header, this);
		mDuration = (TextView)findViewById(R.id.directionsheader_duration);
		mDistance = (TextView)findViewById(R.id.directionsheader_distance);
		mDestinationAddress = (TextView)findViewById(R.id.directionsheader_address);
		mStateIcon = (ImageView)findViewById(R.id.directionsheader_stateicon);

		updateView();
	}

	public void setDirectionsLeg(DirectionsLeg directionsLeg){
		// Compares by reference, so passing the same leg object again after its data has changed
		// does not render again.
		if(directionsLeg != mDirectionsLeg){
			mDirectionsLeg = directionsLeg;
			updateView();
		}
	}

	private void updateView(){
		// With no leg, the views keep whatever they held from inflation or from the last render.
		if(mDirectionsLeg != null){
			mDuration.setText(DirectionsList.getDurationFromLong(mDirectionsLeg.getDurationInSeconds()));
			mDistance.setText(DirectionsList.getDistanceFromLong(mDirectionsLeg.getDistanceInMetres()));
			mDestinationAddress.setText(getResources().getString(R.string.directions_to, mDirectionsLeg.getEndAddress()));
			// The icon names what a tap on the header brings: the steps while the map shows, the
			// map while the steps show.
			mStateIcon.setImageDrawable(getResources().getDrawable(mState == STATE.LIST ? R.drawable.ic_action_place : R.drawable.ic_action_directions_list));
		}
	}

	public void setState(STATE state){
		mState = state;
		updateView();
	}

}
