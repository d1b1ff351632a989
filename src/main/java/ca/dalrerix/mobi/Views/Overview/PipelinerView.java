/*
 * Shows a contact card for a pipeliner, with a name, a photo, and email and call buttons, and
 * handles taps on the buttons. The view starts hidden; setPipeliner with a non-null value fills
 * and shows it, and null hides it. setProperty supplies the property used in the email subject, so
 * it has to be called before the email button can be tapped. A call tap opens a confirmation
 * dialog before dialing, and each tap and confirmed call sends an analytics event.
 */
package ca.dalrerix.mobi.Views.Overview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ca.dalrerix.mobi.Libraries.VP_Analytics;
import ca.dalrerix.mobi.Models.VP_Pipeliner;
import ca.dalrerix.mobi.Models.VP_Property;
import ca.dalrerix.mobi.R;
import ca.dalrerix.mobi.VP_Services;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class PipelinerView extends RelativeLayout implements View.OnClickListener {
	
	static private String DEBUG_TAG = "PIPELINER VIEW DEBUG";
	
	private LayoutInflater mInflater;
	private VP_Pipeliner mPipeliner;
	private VP_Property mProperty;

    private int mPhoneType;

	private TextView mName;
	private ImageView mPhoto;
	private Button mEmailButton;
	private Button mCallButton;
	
    /**
     * Shared by all instances; photos are cached on disk but not in memory, and are decoded as
     * RGB_565, which uses 2 bytes per pixel instead of the 4 of ARGB_8888.
     */
    private static DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
	.cacheInMemory(false)
	.cacheOnDisk(true)
	.bitmapConfig(Bitmap.Config.RGB_565)
	.build();	
	
	public PipelinerView(Context context) {
		super(context);
		mInflater = LayoutInflater.from(context);
		init();
	}
	
	public PipelinerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mInflater = LayoutInflater.from(context);
		init();
	}
	
	public PipelinerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mInflater = LayoutInflater.from(context);
		init();
	}

	private void init() {
		mInflater.inflate(R.layout.view_pipeliner, this);
        setBackgroundResource(R.drawable.shape_pipeliner_view);
        setVisibility(View.GONE);

        mName = (TextView) findViewById(R.id.pipeliner_name);
        mPhoto = (ImageView) findViewById(R.id.pipeliner_thumb);

		mEmailButton = (Button) this.findViewById(R.id.pipeliner_email);
		mEmailButton.setOnClickListener(this);
		
		// Do not display call button if user has a device without phone
        TelephonyManager manager = (TelephonyManager) this.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        // The phone type is read once here and checked on every updateView.
        mPhoneType = manager.getPhoneType();

		mCallButton = (Button) this.findViewById(R.id.pipeliner_call);
		mCallButton.setOnClickListener(this);

	}

	public void setPipeliner(VP_Pipeliner pipeliner) {
		mPipeliner = pipeliner;

		if(mPipeliner != null) {
			updateView();
			setVisibility(View.VISIBLE);
		} else {
			setVisibility(View.GONE);
		}
	}

	public void setProperty(VP_Property property) {
		mProperty = property;
	}

	private void updateView() {
		mName.setText(mPipeliner.getName());
		
		// INVISIBLE rather than GONE keeps the button's space in the layout; its label is set
		// either way.
		if(mPipeliner.getEmail() == null || mPipeliner.getEmail().length() == 0) {
			mEmailButton.setVisibility(View.INVISIBLE);
		} else {
			mEmailButton.setVisibility(View.VISIBLE);
		}
		mEmailButton.setText(getResources().getString(R.string.pipeliner_email, mPipeliner.getFname()));
		
		// The call button hides for a null or empty number, or when the device has no telephony,
		// matching the PHONE_TYPE_NONE check.
		if(mPipeliner.getPhone() == null || mPipeliner.getPhone().length() == 0 || mPhoneType == TelephonyManager.PHONE_TYPE_NONE) {
			mCallButton.setVisibility(View.INVISIBLE);
		} else {
			mCallButton.setVisibility(View.VISIBLE);
		}
		mCallButton.setText(getResources().getString(R.string.pipeliner_call, mPipeliner.getFname()));

		String url = mPipeliner.getPhotoUrl();
		// Only a null URL falls back to the launcher icon; an empty string is still handed to the
		// image loader.
		if(url == null) {
			mPhoto.setImageDrawable(getResources().getDrawable(R.drawable.ic_launcher));
		} else {
			ImageLoader imageLoader = ImageLoader.getInstance();
		    imageLoader.displayImage(url, mPhoto, imageOptions);
		}
	}

	@Override
	public void onClick(View v) {
		// This view is the listener for both buttons, so the tapped view is told apart by
		// identity.
		if(v == mCallButton) {
			// Analytics
			VP_Services.getAnalytics().trackEvent(VP_Analytics.EVENT_CATEGORY.PIPELINER, VP_Analytics.EVENT_ACTION.TAPPED_CALL, mPipeliner.getName());

			AlertDialog ad = new AlertDialog.Builder(this.getContext())
			.setTitle(R.string.pipeliner_call_title)
			.setMessage(getResources().getString(R.string.pipeliner_call_message, mPipeliner.getFname(), mPipeliner.getPhone()))
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					// Analytics
					VP_Services.getAnalytics().trackEvent(VP_Analytics.EVENT_CATEGORY.PIPELINER, VP_Analytics.EVENT_ACTION.CONFIRMED_CALL, mPipeliner.getName());
					// ACTION_CALL with a tel: URI dials the number directly rather than opening
					// the dialer, which on Android needs the CALL_PHONE permission.
					String uri = "tel:" + mPipeliner.getPhone();
					getContext().startActivity(new Intent(Intent.ACTION_CALL).setData(Uri.parse(uri)));
				}
			})
			.setNegativeButton(R.string.cancel, null)
			.create();
			ad.show();
		} else if(v == mEmailButton) {
			// Analytics
			VP_Services.getAnalytics().trackEvent(VP_Analytics.EVENT_CATEGORY.PIPELINER, VP_Analytics.EVENT_ACTION.TAPPED_EMAIL, mPipeliner.getName());
			
			Intent i = new Intent(Intent.ACTION_SEND);
		  	i.setType("text/plain");
		  	i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {mPipeliner.getEmail()});
		  	// The subject reads "address (pid)"; mProperty must have been set by setProperty
		  	// first.
		  	i.putExtra(android.content.Intent.EXTRA_SUBJECT, String.format("%s (%s)", mProperty.getAddress(), mProperty.getPid()));
		  	// The chooser lets the user pick which app sends the message.
		  	getContext().startActivity(Intent.createChooser(i, getResources().getString(R.string.send_email)));
		}
	}

}
