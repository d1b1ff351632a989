/*
 * A bold section heading in dark text on the pipeliner background that stays hidden until it is
 * given non-empty text.
 */
package ca.dalrerix.mobi.Views.Overview;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import ca.dalrerix.mobi.R;

public class SectionHeader extends TextView {

	public SectionHeader(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public SectionHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SectionHeader(Context context) {
		super(context);
		init();
	}
	
	private void init() {
		setVisibility(View.GONE);
		setBackgroundResource(R.drawable.shape_pipeliner_view);
		setTextColor(getResources().getColor(R.color.almost_black));
		setTypeface(null, Typeface.BOLD);
	}
	
	/**
	 * Shows the text upper-cased; empty text leaves the current visibility as it is, so a heading
	 * once shown stays visible, and null text throws a NullPointerException.
	 */
	public void setText(String text) {
		super.setText(text.toUpperCase());
		if(text.length() != 0) {
			setVisibility(View.VISIBLE);
		}
	}

}
