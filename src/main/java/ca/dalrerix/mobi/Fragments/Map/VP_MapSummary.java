/*
 * Bottom-anchored property summary panel for the map that slides up into view, can be tapped to
 * notify a listener, or dragged down to dismiss. It starts pushed fully below its own bottom edge
 * by its height; show() and hide() animate translationY between 0 and that height through one
 * cached animator. Raw touch events drive it: the pressed state marks a possible tap until a move
 * passes the drag threshold, after which the panel follows the finger and, on release, settles
 * open or closed depending on how far it was pulled.
 */
package ca.dalrerix.mobi.Fragments.Map;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.RelativeLayout;

import ca.dalrerix.mobi.Libraries.Animation.Easing;
import ca.dalrerix.mobi.Libraries.VP_Analytics;
import ca.dalrerix.mobi.Models.VP_Property;
import ca.dalrerix.mobi.R;
import ca.dalrerix.mobi.VP_Services;
import ca.dalrerix.mobi.Views.PropertyView;

public class VP_MapSummary extends PropertyView implements View.OnTouchListener {

    /**
     * DRAG_THRESHOLD is compared against raw screen coordinates, so it is measured in pixels, not
     * dp.
     */
    private static String DEBUG_TAG = "MAP SUMMARY DEBUG";
    private static long REPOSITION_ANIMATION_DURATION = 100;
    private static float DRAG_THRESHOLD = 50;

    /**
     * Receives tap and hide notifications; may be null, in which case clicks are not tracked and
     * hides are silent.
     */
    private MapSummaryInterface mListener;

    /**
     * Panel height in pixels; it doubles as the fully hidden translationY offset.
     */
    private int height;
    private TimeInterpolator summaryAnimatorInterpolator = Easing.Cubic.easeInOut;
    private ViewPropertyAnimator summaryAnimator;

    private float summaryTouchStartY;
    /**
     * Set by a drag and cleared when a settle animation ends or is cancelled, or when show() runs;
     * while true, a new touch-down does not set the pressed state.
     */
    private boolean isDraggingSummary;


    public interface MapSummaryInterface {
        public void onSummaryClick();
        public void onSummaryHide();
    }

    public VP_MapSummary( Context context ) {
        super( context );
        init();
    }

    /**
     * Returning false means the press highlight is shown at once instead of waiting to see whether
     * the touch becomes a scroll.
     */
    public boolean shouldDelayChildPressedState() {
        return false;
    }

    private void init() {
        height = Math.round(VP_Services.getResources().getDimension(R.dimen.property_fragment_height) );

        // Aligning to the parent bottom with the same height used for the hidden offset lets
        // translationY 0 mean fully visible and translationY height mean fully off-screen.
        RelativeLayout.LayoutParams summaryLP = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, Math.round( getResources().getDimension( R.dimen.property_fragment_height ) ) );
        summaryLP.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM );

        setLayoutParams(summaryLP);
        setBackgroundResource(R.drawable.selector_propertyview);
        setOnTouchListener(this);

        // Starts hidden, so show() must be called before the panel is visible.
        setTranslationY(height);
    }

    public void setListener( MapSummaryInterface listener ) {
        mListener = listener;
    }

    public void show() {
        Log.d(DEBUG_TAG, "ANIMATING SHOW");

        setPressed(false);
        // show() clears the drag flag right away, unlike hide(), which leaves it to the animation
        // listener.
        isDraggingSummary = false;
        getSummaryAnimator().translationY(0).start();
    }

    public void show( VP_Property prop ) {
        setProperty(prop);
        show();
    }

    public void hide() {
        Log.d(DEBUG_TAG, "ANIMATING HIDE");

        getSummaryAnimator().translationY(height).start();

        // The listener is told at the start of the hide animation, not when it finishes.
        if ( mListener != null ) mListener.onSummaryHide();
    }

    @Override
    public boolean onTouch( View v, MotionEvent ev ) {
        boolean consumed = false;
        // Every event on this view is consumed, so taps are recognised here rather than through a
        // click listener.
        if (v == this) {
            touchingSummary(ev);
            consumed = true;
        }
        return consumed;
    }

    private ViewPropertyAnimator getSummaryAnimator() {
        ViewPropertyAnimator animator = summaryAnimator;
        if (animator == null) {
            // The view hands back its own property animator; it is configured once and cached, so
            // every show/hide shares the 100 ms duration, easing and listener.
            animator = VP_MapSummary.this.animate()
                .setDuration(REPOSITION_ANIMATION_DURATION)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {}

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // Ending or cancelling a settle animation leaves the panel at rest, so the
                        // next touch-down may start a tap again.
                        isDraggingSummary = false;
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                        isDraggingSummary = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {}
                })
                .setInterpolator(summaryAnimatorInterpolator);
            summaryAnimator = animator;
        }
        return animator;
    }

    private void clickedSummary() {
        if ( mListener != null ) {
            // Analytics are recorded only when a listener is present to receive the click.
            VP_Services.getAnalytics().trackEvent(VP_Analytics.EVENT_CATEGORY.MAP, VP_Analytics.EVENT_ACTION.TAPPED_SUMMARY);
            mListener.onSummaryClick();
        }
        setPressed(false);
    }

    private void touchingSummary( MotionEvent event ) {
        Log.d(DEBUG_TAG, "TOUCHING SUMMARY");
        int action = event.getAction();
        float offset;
        if (action == MotionEvent.ACTION_DOWN) {
            // Start listening for drag and track start position
            if (!isDraggingSummary) {
                // The flag is checked before the cancel below, so a touch that catches a hide
                // animation mid-flight does not count as a tap.
                setPressed(true);
            }
            summaryTouchStartY = event.getRawY(); // we need raw glob pos
            // Stops any running slide so the finger takes over from the current position.
            if (summaryAnimator != null) summaryAnimator.cancel();
        }
        // The pressed state doubles as the tap flag. Any move past DRAG_THRESHOLD clears it, so a
        // release that is still pressed counts as a click; a cancel never does.
        if ((action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_CANCEL)) {
            // Settle the y offset at the right place
            if (isPressed() && action == MotionEvent.ACTION_UP) {
                // Clicked
                clickedSummary();
            } else {
                setPressed(false);
                // Since the drag offset is measured from the touch start and the panel began at 0,
                // translationY equals the pull distance; 0 means nothing moved and nothing needs
                // settling.
                offset = getTranslationY();
                if (offset != 0) {
                    if ( offset < height ) {
                        getSummaryAnimator();
                        // Past the halfway point it closes; for example, with a height of 300 a
                        // pull of 200 hides it, while a pull of 100 snaps back open.
                        if ( offset > ( height/2 ) ) {
                            // Closing
                            VP_Services.getAnalytics().trackEvent( VP_Analytics.EVENT_CATEGORY.MAP, VP_Analytics.EVENT_ACTION.DRAGGED_SUMMARY_CLOSED );
                            Log.d(DEBUG_TAG, "HIDING");
                            hide();
                        } else {
                            // Re-opening
                            show();
                        }
                    } else {
                        VP_Services.getAnalytics().trackEvent( VP_Analytics.EVENT_CATEGORY.MAP, VP_Analytics.EVENT_ACTION.DRAGGED_SUMMARY_CLOSED );
                        hide();
                    }
                }
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            // Check for potential drag
            if (Math.abs(event.getRawY() - summaryTouchStartY) > DRAG_THRESHOLD) {
                draggingSummary(event);
            }
        }
    }

    private void draggingSummary( MotionEvent event ) {
        // Start dragging
        isDraggingSummary = true;
        setPressed(false);

        // Move it
        float offset = event.getRawY() - summaryTouchStartY;
        Log.d( DEBUG_TAG, String.format("%f", offset) );
        // Pulling above the start point snaps the panel fully open rather than lifting it past its
        // resting place.
        if (offset < 0) {
            show();
        } else if (offset > 0) {
            // The panel follows the finger directly without animation while dragging down.
            VP_MapSummary.this.setTranslationY(offset);
        }
    }

}
