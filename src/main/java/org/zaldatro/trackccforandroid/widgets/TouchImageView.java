package org.zaldatro.trackccforandroid.widgets;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view that fits its image in the view, zooms it by pinching (1x to 4x, about the view's
 * centre) and lets a zoomed image be dragged. A new image starts fitted.
 */
public class TouchImageView extends AppCompatImageView {
	private static final float MAX_ZOOM = 4f;

	private final ScaleGestureDetector mScaleDetector;
	private float mZoom = 1f;
	private float mDx, mDy, mLastX, mLastY;
	private int mLastPointers;

	public TouchImageView(Context context) {
		this(context, null);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				mZoom = Math.max(1f, Math.min(MAX_ZOOM, mZoom * detector.getScaleFactor()));
				_update();
				return true;
			}
		});
	}

	/**
	 * 1 shows the whole image fitted and centred.
	 */
	public void setZoom(float zoom) {
		mZoom = zoom;
		mDx = mDy = 0;
		_update();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		setZoom(1);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		_update();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		// A drag needs one finger in this and the previous event, so lifting one of two fingers
		// does not make the image jump.
		if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1 && mLastPointers == 1) {
			mDx += event.getX() - mLastX;
			mDy += event.getY() - mLastY;
			_update();
		}
		mLastPointers = event.getPointerCount();
		mLastX = event.getX();
		mLastY = event.getY();
		return true;
	}

	private void _update() {
		Drawable d = getDrawable();
		if (d == null || getWidth() == 0 || getHeight() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0)
			return;
		float w = d.getIntrinsicWidth();
		float h = d.getIntrinsicHeight();
		float scale = Math.min(getWidth() / w, getHeight() / h) * mZoom;
		// the image may move only as far as it overhangs the view
		float maxDx = Math.max(0, (w * scale - getWidth()) / 2);
		float maxDy = Math.max(0, (h * scale - getHeight()) / 2);
		mDx = Math.max(-maxDx, Math.min(maxDx, mDx));
		mDy = Math.max(-maxDy, Math.min(maxDy, mDy));
		Matrix matrix = new Matrix();
		matrix.setScale(scale, scale);
		matrix.postTranslate((getWidth() - w * scale) / 2 + mDx, (getHeight() - h * scale) / 2 + mDy);
		setImageMatrix(matrix);
	}
}
