/*
 * Builds a row in code from a context, inflates its layout into itself and exposes setters for the
 * label and the currently chosen value.
 */
package ca.dalrerix.mobi.Views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ca.dalrerix.mobi.R;

/**
 * Row with a text label and the option currently chosen for it. Tapping the row is handled by the
 * list, which opens the options dialog.
 */
public class SearchSelector extends RelativeLayout {

    private LayoutInflater mInflater;
    private TextView mLabel;
    private TextView mValue;

    /**
     * There is only a Context constructor, so this row is created in code; it cannot be inflated
     * from XML, which needs the AttributeSet form.
     */
    public SearchSelector (Context ctx) {
        super(ctx);
        mInflater = LayoutInflater.from(ctx);
        init();
    }

    private void init() {
        mInflater.inflate(R.layout.view_search_selector, this);
        // setPadding takes raw pixels, not dp, matching the switch rows below it.
        setPadding(20, 20, 20, 20);
        // These lookups come after the inflate so both text views exist. setLabel and setValue
        // depend on them being non-null.
        mLabel = (TextView) findViewById(R.id.search_selector_label);
        mValue = (TextView) findViewById(R.id.search_selector_value);
    }

    public void setLabel(String label) { mLabel.setText(label); }

    public void setValue(String value) { mValue.setText(value); }
}
