/*
 * Horizontal scroll view whose scrolling can be switched on and off, and is off by default.
 */
package org.zaldatro.trackccforandroid.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class CustomHorizontalScrollView extends HorizontalScrollView {

	private boolean enableScrolling;
	
	public CustomHorizontalScrollView(Context context) {
		super(context);
		
	}
	
	public CustomHorizontalScrollView(Context context,
	AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CustomHorizontalScrollView(Context context,
	AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// While disabled, touches are never intercepted, so children receive them.
		return enableScrolling && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Declining ACTION_DOWN while disabled means the rest of that gesture is not delivered to
		// this view, so later events reach super only for gestures that began while enabled.
		if (ev.getAction() == MotionEvent.ACTION_DOWN)
			return enableScrolling && super.onTouchEvent(ev);
		return super.onTouchEvent(ev);
	}


	public boolean isEnableScrolling() {
		return enableScrolling;
	}

	public void setEnableScrolling(boolean enableScrolling) {
		this.enableScrolling = enableScrolling;
	}
}
