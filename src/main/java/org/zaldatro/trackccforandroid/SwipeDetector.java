/*
 * Turns horizontal flings into page moves for a SwipeListener. The owner passes touch events to
 * onTouchEvent, which feeds a GestureDetectorCompat that uses this class as its callback. onFling
 * filters the fling by distance and direction and asks the listener whether it can move that way.
 * It then lets the listener handle the move and, if it does not, plays a slide-in animation on the
 * root layout.
 */
package org.zaldatro.trackccforandroid;

import android.app.Activity;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.core.view.GestureDetectorCompat;

public class SwipeDetector extends GestureDetector.SimpleOnGestureListener {
    private final GestureDetectorCompat detector;
    private final SwipeListener listener;
    private final ViewGroup rootLayout;

    public SwipeDetector(SwipeListener listener, ViewGroup rootLayout) {
        this.listener = listener;
        this.rootLayout = rootLayout; // try to animate entire layout
        detector = new GestureDetectorCompat(listener.getActivity(this), this);
    }
    @Override
    public boolean onDown(MotionEvent event) {
        // Returning true on the first touch makes the detector report the gesture as consumed, so
        // the owner keeps receiving its events and the fling can be recognized.
        return true;
    }

    public boolean onTouchEvent(MotionEvent event) {
        return detector.onTouchEvent(event);
    }

    @Override
    public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
        if ((event1 == null) || (event2 == null)) {
            return false;
        }
        final int SWIPE_MIN_DISTANCE = 100;
        // For example, velocityX 3000 with velocityY 1000 passes since 3000 > 2.0 * 1000, but with
        // velocityY 1600 it fails since 3000 < 3200.
        final float SWIPE_THRESHOLD_VELOCITY = 2.0f;
        // Distance is in raw screen pixels; moves shorter than 100 are ignored and reported
        // unhandled.
        if (Math.abs(event1.getRawX() - event2.getRawX()) < SWIPE_MIN_DISTANCE)
            return false;
        // only mostly horizontal flings count as swipes
        if (Math.abs(velocityX) > (SWIPE_THRESHOLD_VELOCITY * Math.abs(velocityY))) {
            boolean doIt = true;
            int sign = 1;
            // no transition when the listener can't move in that direction
            Animation slideInAnimation = null;
            // A finger moving right gives sign -1 and moving left gives 1, and canMove is asked
            // with that same sign.
            if (event2.getRawX() > event1.getRawX()) {
                sign = -1;
                if (this.listener.canMove(this, -1)) {
                    // leftward slide
                    slideInAnimation = AnimationUtils.loadAnimation(this.listener.getActivity(this), R.anim.slide_in_left);
                } else {
                    doIt = false;
                }
            } else {
                if (this.listener.canMove(this, 1)) {
                    // rightward slide
                    slideInAnimation = AnimationUtils.loadAnimation(this.listener.getActivity(this), R.anim.slide_in);
                } else {
                    doIt = false;
                }
            }
            if (doIt) {
                Log.d("SwipeDetector", String.format("Swipe %s", (sign == 1) ? "left" : "right"));
                // give client the opportunity to handle the move, hide the keyboard, etc
                // if the client doesn't handle it, the layout is animated here
                if (!this.listener.onSwipe(this, sign)) {
                    rootLayout.startAnimation(slideInAnimation);
                }
            }
        }
        // Any fling past the distance check counts as handled, even when it was too vertical or
        // the move was refused.
        return true;
    }

    public interface SwipeListener {
        Activity getActivity(SwipeDetector detector);
        boolean onSwipe(SwipeDetector swipeDetector, int sign);
        boolean canMove(SwipeDetector swipeDetector, int side_sign);
    }

}
