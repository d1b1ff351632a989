/*
 * Inflates the drawer row layout into itself when constructed and keeps the label and icon views
 * found in it, which the two setters fill. The row as a whole is made clickable, with a selector
 * background for its pressed state.
 */
package ca.dalrerix.mobi.Views.Drawer;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ca.dalrerix.mobi.R;

/**
 * Drawer row showing an icon and a label. It is declared in the drawer layout, and the drawer
 * fragment sets its label and icon and listens for its clicks.
 */
public class Action extends RelativeLayout {

    private LayoutInflater mInflater;
    private TextView mLabel;
    private ImageView mIcon;

    /**
     * This two-argument constructor is the one the framework calls when inflating the row from
     * XML.
     */
    public Action(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInflater = LayoutInflater.from(context);
        init();
    }

    private void init() {
        // Inflating with this as the root attaches the layout's children directly to the row. That
        // is why the findViewById calls below must come after it; run before it, they would return
        // null.
        mInflater.inflate(R.layout.view_drawer_action, this);
        mLabel = (TextView)findViewById(R.id.drawer_action_label);
        mIcon = (ImageView)findViewById(R.id.drawer_action_icon);

        // Making the whole row clickable lets a listener set on it take taps anywhere on the row,
        // and the selector drawable shows the pressed state.
        setClickable(true);
        // Padding is in raw pixels, not dp, as in the user header above it.
        setPadding(18, 18, 18, 18);
        setBackgroundResource(R.drawable.selector_drawer_action);
    }

    public void setLabel(String label) { mLabel.setText(label); }

    public void setIcon(Drawable icon) { mIcon.setImageDrawable(icon); }
}
