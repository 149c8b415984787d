/*
 * Darkens an image view while it is pressed, for use as a button. A touch listener applies a grey
 * DARKEN filter on press. With a positive duration, a delayed runnable clears the filter after
 * that many milliseconds; otherwise release or cancel clears it. The listener returns false, so
 * normal click handling still runs.
 */
package org.zaldatro.trackccforandroid.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import org.zaldatro.trackccforandroid.R;

public class ImageViewEx extends AppCompatImageView {
	private int duration;
	private Object appContext;
	/**
	 * Built with the no-argument constructor, so it posts to the looper of the thread that creates
	 * the view.
	 */
	private final Handler handler = new Handler();
	private final Runnable runnable = new Runnable() {
		@Override
		public void run() {
			setColorFilter(null);
		}
	};
	public ImageViewEx(Context context) {
		this(context, null, 0);
	}

	public ImageViewEx(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ImageViewEx(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ImageViewEx);
		int count = array.getIndexCount();
		for (int i = 0; i < count; i++) {
			int index = array.getIndex(i);
			// Duration in milliseconds, taken from attribute index 0; it stays 0 when absent.
			if (index == 0)
				duration = array.getInt(index, 0);
		}
		array.recycle();
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					setColorFilter(Color.argb(255, 155, 155, 155), PorterDuff.Mode.DARKEN); // darken while pressed; cleared after duration msec or on release
					if (duration > 0)
						handler.postDelayed(runnable, duration);
				}
				else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {

					// With a positive duration only the timed runnable clears the filter, so
					// release does nothing here.
					if (duration == 0)
						setColorFilter(null);
				}
				return false;
			}
		});
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public Object getAppContext() {
		return appContext;
	}

	public void setAppContext(Object appContext) {
		this.appContext = appContext;
	}
}
