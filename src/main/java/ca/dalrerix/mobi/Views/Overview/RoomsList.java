/*
 * Lists a property's rooms as label and text rows under the header inherited from GenericList.
 * setData removes every child, then, only if the array is not empty, adds the header followed by
 * one row per room. Each row is labelled "level - room" with the dimensions as its text. An entry
 * missing any of the three keys is skipped, and the header still shows.
 */
package ca.dalrerix.mobi.Views.Overview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoomsList extends GenericList {
	
	private LayoutInflater mInflater;
	private JSONArray mData;
	
	public RoomsList(Context context) {
		super(context);
		mInflater = LayoutInflater.from(context);
		init();
	}
	
	public RoomsList(Context context, AttributeSet attrs) {
		super(context, attrs);
		mInflater = LayoutInflater.from(context);
		init();
	}
	
	public RoomsList(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mInflater = LayoutInflater.from(context);
		init();
	}
	
	private void init() {
	}
	
	public void setData(JSONArray data) {
		mData = data;
		this.removeAllViews();
		if(mData.length() != 0) {
			updateView();
		}
	}
	
	private void updateView() {
		// The header was removed along with the rows in setData, so it is added back first to sit
		// above them.
		addView(mHeader);
		
		for(int i = 0; i < mData.length(); i++) {
			try {
				JSONObject item = mData.getJSONObject(i);
				
				String level = item.getString("level");
				String room = item.getString("room");
				String dimensions = item.getString("dimensions");
				
				GenericListItem gli = new GenericListItem(this.getContext());
				// A level of "Main" and a room of "Kitchen" give the label "Main - Kitchen".
				gli.setLabel(String.format("%s - %s", level, room));
				gli.setText(dimensions);
				
				this.addView(gli);
			} catch (JSONException e) {
				// Item malformed
			}
		}
		
	}

}
