/*
 * Inflates the pane list item layout into itself and exposes setters for a name label and a
 * numeric count. The count can be hidden or shown on its own, separately from its value.
 */
package ca.dalrerix.mobi.Views.Drawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ca.dalrerix.mobi.R;

public class PaneItem extends RelativeLayout {

    private static String DEBUG_TAG = "PANE ITEM VIEW DEBUG";

    private TextView mName, mCount;
    private LayoutInflater mInflater;

    public PaneItem(Context context) {
        super(context);
        mInflater = LayoutInflater.from(context);
        init();
    }

    private void init(){
        mInflater.inflate(R.layout.view_pane_listitem, this);

        mName = (TextView)findViewById(R.id.list_pane_name);
        mCount = (TextView)findViewById(R.id.list_pane_count);
        setClickable(true);
        setClipToPadding(true);
        // Two pixels of bottom padding (raw pixels, not dp) leave a thin gap under each item.
        setPadding(0,0,0,2);
    }

    public void setName(String name) {
        mName.setText(name);
    }

    public void showCount(boolean show) {
        // GONE rather than INVISIBLE, so a hidden count also gives up its space in the layout.
        mCount.setVisibility(show?View.VISIBLE:View.GONE);
    }

    public void setCount(int tabCount) {
        // Formatting uses the default locale, so the digits follow the device's locale.
        mCount.setText(String.format("%d", tabCount));
    }
}
