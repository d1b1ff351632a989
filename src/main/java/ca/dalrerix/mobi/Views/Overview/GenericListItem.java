/*
 * A single overview row that inflates a label/text layout into itself, with setters for the two
 * fields.
 */
package ca.dalrerix.mobi.Views.Overview;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ca.dalrerix.mobi.R;

public class GenericListItem extends RelativeLayout {

    LayoutInflater mInflater;
    TextView mLabel;
    TextView mText;

    public GenericListItem(Context context) {
        super(context);
        mInflater = LayoutInflater.from(context);
        init();
    }

    private void init() {
        // One pixel of top padding separates consecutive rows.
        setPadding(0,1,0,0);
        mInflater.inflate(R.layout.view_overview_genericlistitem, this);
        mLabel = (TextView) findViewById(R.id.listitem_label);
        mText = (TextView) findViewById(R.id.listitem_text);
    }

    public void setLabel(String label) {
        mLabel.setText(label);
    }

    public void setText(String text) {
        mText.setText(text);
    }
}
