/*
 * Drawer header row that shows either the logged-in user's name and email with a sign-out icon, or
 * a login prompt with an arrow icon. Each constructor inflates the same layout and runs init,
 * which ends with update so the first draw matches the current login state. Nothing here watches
 * the login state, so update must be called again whenever it changes.
 */
package ca.dalrerix.mobi.Views.Drawer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ca.dalrerix.mobi.R;
import ca.dalrerix.mobi.VP_Services;

public class User extends RelativeLayout {

    private static String DEBUG_TAG = "LOGIN VIEW LISTENER";

    private LayoutInflater mInflater;
    private TextView mUsername, mUserEmail;
    private ImageView mIndicator;

    public User(Context context) {
        super(context);
        mInflater = LayoutInflater.from(context);
        init();
    }

    public User(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mInflater = LayoutInflater.from(context);
        init();
    }

    public User(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInflater = LayoutInflater.from(context);
        init();
    }

    private void init() {

        mInflater.inflate(R.layout.view_drawer_user, this);
        mUsername = (TextView)findViewById(R.id.drawer_user_username);
        mUserEmail = (TextView)findViewById(R.id.drawer_user_email);
        mIndicator = (ImageView)findViewById(R.id.drawer_user_arrow);


        setClickable(true);
        // Padding is in raw pixels, so its visual size varies with screen density.
        setPadding(18, 18, 18, 18);
        setBackgroundResource(R.drawable.selector_drawer_action);

        // Runs last because update needs the three child views looked up above.
        update();
    }

    /**
     * Reads the login state from VP_Services on every call and rewrites the text, the icon and the
     * username's vertical centring together, so the two branches always leave the row in a
     * consistent state.
     */
    public void update() {
        if(VP_Services.getUser().isLoggedIn()) {
            LayoutParams layoutParams = (LayoutParams)mUsername.getLayoutParams();
            // A value of 0 clears vertical centring, so the username sits above the now-visible
            // email instead of in the middle of the row.
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
            // Setting the params back is what applies the changed rule to the layout.
            mUsername.setLayoutParams(layoutParams);
            mUserEmail.setVisibility(View.VISIBLE);
            mIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_signout));
            mUsername.setText(VP_Services.getUser().getFullName());
            mUserEmail.setText(VP_Services.getUser().getEmail());
        }
        else {
            // The email is hidden and cleared so no stale address is left behind after logout.
            mUserEmail.setVisibility(View.GONE);
            mUserEmail.setText("");
            mUsername.setText(getResources().getString(R.string.login_direction));
            mIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_next_item));
            LayoutParams layoutParams = (LayoutParams)mUsername.getLayoutParams();
            // A non-zero value turns vertical centring back on, so the lone login prompt sits in
            // the middle of the row.
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 1);
            mUsername.setLayoutParams(layoutParams);
        }
    }

}
