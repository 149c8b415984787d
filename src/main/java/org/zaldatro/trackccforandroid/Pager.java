package org.zaldatro.trackccforandroid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import org.zaldatro.trackccforandroid.activities.PagerActivity;

/**
 * A ViewPager that asks its PagerActivity through canSlideOut before leaving a page.
 * setPagerActivity must be called before the first drag is intercepted.
 */
public class Pager extends ViewPager {
    PagerActivity mPagerActivity;
    private boolean mIntercepted;
    private boolean mBlockSlideOut;

    public Pager(Context context) {
        super(context);
    }

    public Pager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagerActivity(PagerActivity activity) {
        mPagerActivity = activity;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Don't allow swiping to another page while sliding out is blocked
        if (mBlockSlideOut) {
            // Returning false drops the rest of the gesture, so the page stays put.
            return false;
        }

        // Handle all other touch events normally.
        return super.onTouchEvent(motionEvent);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Masking strips the pointer index bits, so multi-touch events compare equal to the plain
        // action codes.
        final int action = event.getAction() & MotionEvent.ACTION_MASK;

        // Reset the state at the start and at the end of a gesture
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mIntercepted = false;
            mBlockSlideOut = false;
        }
        if (mBlockSlideOut) {
            // We know we can't scroll, so return false
            return false;
        }
        if (!mIntercepted) {
            mBlockSlideOut = false;
            // canSlideOut is asked only once per gesture, at the moment the pager first claims the
            // drag.
            mIntercepted = super.onInterceptTouchEvent(event);
            if (mIntercepted && !mBlockSlideOut) {
                // The pager wants to scroll. Ask the activity whether the current page may be left.
                mBlockSlideOut = !mPagerActivity.canSlideOut();
            }
            // When the slide is blocked, the child views keep receiving the events.
            return mIntercepted && !mBlockSlideOut;
        }

        return super.onInterceptTouchEvent(event);
    }
}
