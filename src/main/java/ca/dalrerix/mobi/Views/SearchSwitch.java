/*
 * A row holding a text label and a checkbox inflated from a layout; callers read and change the
 * checked state through this view rather than through the checkbox.
 */
package ca.dalrerix.mobi.Views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ca.dalrerix.mobi.R;

public class SearchSwitch extends RelativeLayout {

    private LayoutInflater mInflater;
    private TextView mLabel;
    private CheckBox mCheckbox;

    public SearchSwitch (Context ctx) {
        super(ctx);
        mInflater = LayoutInflater.from(ctx);
        init();
    }

    private void init() {
        mInflater.inflate(R.layout.view_search_switch, this);
        // Padding values are raw pixels, not density-independent units.
        setPadding(20, 20, 20, 20);
        mLabel = (TextView) findViewById(R.id.search_switch_label);
        mCheckbox = (CheckBox) findViewById(R.id.search_switch_checkbox);
        // A non-focusable checkbox leaves focus with the containing row.
        mCheckbox.setFocusable(false);
    }

    public void setLabel(String label) { mLabel.setText(label); }

    public boolean isChecked() { return mCheckbox.isChecked(); }
    /**
     * Flips the current state, while setChecked sets it directly.
     */
    public void toggle() { mCheckbox.setChecked(!mCheckbox.isChecked()); }
    public void setChecked(boolean isChecked) { mCheckbox.setChecked(isChecked); }
}
