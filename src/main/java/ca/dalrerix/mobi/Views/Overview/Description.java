package ca.dalrerix.mobi.Views.Overview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import ca.dalrerix.mobi.R;

public class Description extends GenericList {
    private String mText;
    /**
     * Created during field initialisation, before any constructor body runs. The same TextView is
     * reused on every setData call.
     */
    private TextView mTextView = new TextView(getContext());

    public Description(Context context) {
        super(context);
        init();
    }

    public Description(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Description(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mTextView.setTextSize(18.0f);
        mTextView.setTextColor(getResources().getColor(R.color.almost_black));
        mTextView.setPadding(20,20,20,20);
    }

    /**
     * This overloads, and does not override, GenericList.setData(Object). Only calls whose
     * argument is statically typed String reach it. data must be non-null.
     */
    public void setData(String data) {
        removeAllViews();

        mText = data;

        //If we have got some text, update the view
        if(data.length() != 0) {
            // An empty string leaves the section with no children at all, not even the header.
            updateView();
        }

        //So if we got no data the view will just stay empty
    }

    private void updateView() {
        //Add the header back
        addView(mHeader);

        //Add the text view and set our text to it
        mTextView.setText(mText);
        addView(mTextView);
    }

}
