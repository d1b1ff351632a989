/*
 * Base overview section: a LinearLayout that turns JSON data into a shared header followed by one
 * GenericListItem row per key/value pair. setData takes either a JSONObject, read as one set of
 * pairs, or a JSONArray whose elements are each objects of pairs. Any other value hides the
 * section. Each call clears all children and re-adds the same header instance. Subclasses reuse
 * mHeader and mListener.
 */
package ca.dalrerix.mobi.Views.Overview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GenericList extends LinearLayout {

    private static String DEBUG_TAG = "OVERVIEW GENERIC LIST DEBUG";

    public interface OnGenericListInteractionListener {
        public void onRequestLogin();
    }

    /**
     * Records which cast updateView should apply to mData.
     */
    private enum TYPE {OBJECT, ARRAY}

    /**
     * Field initializers run after the superclass constructor, so getContext() is already valid
     * here. The one header instance is removed and re-added on every refresh rather than
     * recreated.
     */
    protected SectionHeader mHeader = new SectionHeader(getContext());
    /**
     * Stored for subclasses. Nothing in this class calls it.
     */
    protected OnGenericListInteractionListener mListener;

    private TYPE mType;
    private Object mData;

    public GenericList(Context context) {
        super(context);
        init();
    }

    public GenericList(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GenericList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {

    }

    public void setTextHeader(String label) {
        mHeader.setText(label);
    }

    /**
     * Data of any other type, including null, only hides the view and returns early. The previous
     * children and mData stay as they were, so a later valid call is needed to show the section
     * again.
     */
    public void setData(Object data) {
        if (data instanceof JSONArray) {
            mType = TYPE.ARRAY;
        } else if (data instanceof JSONObject) {
            mType = TYPE.OBJECT;
        } else {
            //Hide the view we have no data
            setVisibility(View.GONE);
            return;
        }

        // Assigned only after the type check, so mData and mType always agree when updateView
        // casts.
        mData = data;

        //Remove everything
        removeAllViews();

        //update view
        updateView();

        //Show the view
        setVisibility(View.VISIBLE);
    }

    private void updateView() {
        //Add the header
        addView(mHeader);

        // mType is set by setData before this runs, so the switch never sees an unset type through
        // this path.
        switch (mType) {
            //If its an object we just iterate through the keys and get the corresponding strings
            case OBJECT:
                JSONObject objData = (JSONObject) mData;
                for (Iterator<?> i = objData.keys(); i.hasNext(); ) {
                    String label = (String) i.next();
                    try {
                        // getString throws if the key is missing, and values that are not strings
                        // are converted to text. A failing key skips only its own row.
                        String value = objData.getString(label);
                        //Create the view
                        GenericListItem item = new GenericListItem(getContext());
                        item.setLabel(label);
                        item.setText(value);
                        addView(item);
                    } catch (JSONException e) {
                        //Skip this item its broken
                    }
                }
                break;

            //If its an array each element is an object of key value pairs
            case ARRAY:
                JSONArray arrData = (JSONArray) mData;
                for (int i = 0; i < arrData.length(); i++) {
                    // The try wraps a whole element, so one bad key stops the rest of that element
                    // while rows already added stay. For example, [{"a":"1"},"x",{"b":"2"}] gives
                    // rows a and b, because "x" is not an object and is skipped.
                    try {
                        JSONObject keyValuePair = arrData.getJSONObject(i);
                        for (Iterator<?> iKeyPair = keyValuePair.keys(); iKeyPair.hasNext(); ) {
                            String label = (String) iKeyPair.next();
                            String value = keyValuePair.getString(label);
                            //Create the view
                            GenericListItem item = new GenericListItem(getContext());
                            item.setLabel(label);
                            item.setText(value);
                            addView(item);
                        }
                    } catch (JSONException e) {
                        //Skip this item its broken
                    }
                }
                break;
        }
    }

    /**
     * Must be set before any subclass action that calls mListener.
     */
    public void setListener(OnGenericListInteractionListener listener) {
        mListener = listener;
    }

}
