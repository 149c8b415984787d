/*
 * Builds a header bar from the navigationbar layout, with a title and a left and a right button.
 * Each button can show an image, a text label or both. A button's click listener is set on both
 * its surrounding layout and its label, and touch listeners switch the label to a darker colour
 * while pressed. Callers that change the buttons for a while can push each side's state onto its
 * own stack and pop it later to restore it. The saved state is the label text, the label and image
 * visibility and the image resource.
 */
package org.zaldatro.trackccforandroid.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Stack;

import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.activities.BaseActivity;

public class NavigationBar extends RelativeLayout  {
	private FrameLayout leftLayout;
	private FrameLayout rightLayout;
	private ImageView leftButton;
	private ImageView rightButton;
	private TextView title;
	private TextView leftLabel;
	private TextView rightLabel;
	/**
	 * Saved button states for push and pop, one stack per side, so nested changes unwind in
	 * reverse order.
	 */
	private Stack<ButtonState> leftStack;
	private Stack<ButtonState> rightStack;
	/**
	 * Image resource last set through this class; push saves this id, not the drawable, and pop
	 * restores it.
	 */
	private int leftResId;
	private int rightResId;

	public NavigationBar(Context context) {
		super(context);
		init(context);
	}

	public NavigationBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public NavigationBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		leftStack = new Stack<ButtonState>();
		rightStack = new Stack<ButtonState>();
		// Recorded ids start as the back and reload images, the same ones setDefaultImages sets.
		leftResId = R.drawable.header_nav_back;
		rightResId = R.drawable.header_nav_reload;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.navigationbar, this, true);
		leftLayout = (FrameLayout) findViewById(R.id.leftBtn_layout);
		rightLayout = (FrameLayout) findViewById(R.id.rightBtn_layout);
		leftButton = (ImageView) findViewById(R.id.leftNavbarBtn);
		rightButton = (ImageView) findViewById(R.id.rightNavbarBtn);
		leftLabel = (TextView) findViewById(R.id.leftlabel);
		rightLabel = (TextView) findViewById(R.id.rightlabel);
		title = (TextView) findViewById(R.id.navbarTitle);
		// In the layout editor the views are inflated but no touch listeners are attached.
		if(isInEditMode())
			return;

		// A touch on a button's layout recolours the matching label; returning false leaves the
		// event unconsumed so clicks still fire.
		OnTouchListener layoutLis = new OnTouchListener() {
			TextView textView;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(v == leftLayout) {
					textView = leftLabel;
				} else if(v == rightLayout) {
					textView = rightLabel;
				} else {
					return false;
				}
				setLabelColor(textView, event.getAction());
				return false;
			}
			
		};
		
		OnTouchListener labelLis = new OnTouchListener() {
			TextView textView;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				textView = (TextView)v;
				setLabelColor(textView, event.getAction());
				return false;
			}
			
		};
		leftLayout.setOnTouchListener(layoutLis);
		rightLayout.setOnTouchListener(layoutLis);
		leftLabel.setOnTouchListener(labelLis);
		rightLabel.setOnTouchListener(labelLis);
	}
	
	/**
	 * Only ACTION_DOWN and ACTION_UP change the colour; every other action leaves it as it is.
	 */
	private void setLabelColor(TextView v, int action) {
		Resources r = getResources();
		if(action == MotionEvent.ACTION_DOWN) {
			v.setTextColor(r.getColor(R.color.colorPrimaryDark));
		} else if(action == MotionEvent.ACTION_UP) {
			v.setTextColor(r.getColor(R.color.colorPrimary));
		}
	}

	/**
	 * Hiding or showing also clears the click listener, so a new one must be set after showing the
	 * button again.
	 */
	public void hideLeftButton(boolean hide) {
		leftButton.setVisibility(hide ? INVISIBLE : VISIBLE);
		leftLabel.setVisibility(hide ? INVISIBLE : VISIBLE);
		setLeftButtonOnClickListener(null);
	}

	public void hideRightButton(boolean hide) {
		rightButton.setVisibility(hide? INVISIBLE : VISIBLE);
		rightLabel.setVisibility(hide ? INVISIBLE : VISIBLE);
		setRightButtonOnClickListener(null);
	}
	
	/**
	 * Reads the height through the app context, so no bar instance is needed.
	 */
	public static int navBarHeight() {
		return App.getContext().getResources().getDimensionPixelSize(R.dimen.navbar_height);
	}
	
	public int getLeftButtonVisibility() {
		return leftButton.getVisibility();
	}

	public int getRightButtonVisibility() {
		return rightButton.getVisibility();
	}

	public String getLeftButtonText() {
		return leftLabel.getText().toString();
	}

	public void setLeftButtonText(String text) {
		leftLabel.setText(text);
	}

	public String getRightButtonText() {
		return rightLabel.getText().toString();
	}

	public void setRightButtonText(String text) {
		rightLabel.setText(text);
	}

	/**
	 * Records the id so that a later push saves it.
	 */
	public void setRightButtonImage(int resId) {
		rightResId = resId;
		rightButton.setBackgroundResource(resId);
	}

	public void setLeftButtonImage(int resId) {
		leftResId = resId;
		leftButton.setBackgroundResource(resId);
	}

	/**
	 * Replaces the left image with a Cancel label; removeLeftCancelButton shows the image again
	 * and hides the label.
	 */
	public void createLeftCancelButton() {
		Resources res = getResources();
		leftLabel.setText(res.getString(R.string.Cancel));
		leftLabel.setTextColor(getResources().getColor(R.color.colorPrimary));
		leftLabel.setVisibility(VISIBLE);
		leftButton.setVisibility(GONE);
	}

	public void removeLeftCancelButton() {
		leftLabel.setVisibility(GONE);
		leftButton.setVisibility(VISIBLE);
	}

	/**
	 * Shows the right side as a text label and hides its image.
	 */
	public void createRightButton(String name) {
		rightLabel.setText(name);
		rightLabel.setTextColor(getResources().getColor(R.color.colorPrimary));
		rightLabel.setVisibility(VISIBLE);
		rightButton.setVisibility(GONE);
	}
	
	public void createRightDoneButton() {
		Resources res = getResources();
		createRightButton(res.getString(R.string.Done));
	}
	
	public void setDefaultImages() {
		setLeftButtonImage(R.drawable.header_nav_back);
		leftButton.setVisibility(VISIBLE);
		setRightButtonImage(R.drawable.header_nav_reload);
		rightButton.setVisibility(GONE);
	}

	public void resetLabelColors() {
		Resources res = getResources();
		leftLabel.setTextColor(res.getColor(R.color.black));
		rightLabel.setTextColor(res.getColor(R.color.black));
	}

	public String getTitle() {
        return title.getText().toString();
    }

    public void setTitle(String text) {
        title.setText(text);
    }
    
	/**
	 * The listener goes on both the layout and the label so a tap on either fires it; passing null
	 * removes it from both.
	 */
	public void setLeftButtonOnClickListener(OnClickListener onClick) {
		leftLayout.setOnClickListener(onClick);
		leftLabel.setOnClickListener(onClick);
	}

	public void setRightButtonOnClickListener(OnClickListener onClick) {
		rightLayout.setOnClickListener(onClick);
		rightLabel.setOnClickListener(onClick);
	}

	public void setTitleOnClickListener(OnClickListener onClick) {
		title.setOnClickListener(onClick);
	}
	
	/**
	 * Pushes and pops both sides together, so a matched pair of calls restores the whole bar.
	 */
	public void pushButtons() {
		pushLeftButton();
		pushRightButton();
	}

	public void popButtons() {
		popLeftButton();
		popRightButton();
	}

	public void pushLeftButton() {
		// Captures the label text, the label and image visibility and the recorded image id; no
		// click listener is saved.
		ButtonState state = new ButtonState(leftLabel, leftButton, leftResId, null);
		leftStack.push(state);
	}

	public void popLeftButton() {
		// Popping an empty stack does nothing.
		if(!leftStack.empty()) {
			ButtonState state = leftStack.pop();
			setLeftButtonText(state.getLabel().toString());
			leftLabel.setVisibility(state.getLabelVisibility());
			leftButton.setBackgroundResource(state.getResId());
			leftButton.setVisibility(state.getImageVisibility());
		}
	}

	public void pushRightButton() {
		ButtonState state = new ButtonState(rightLabel, rightButton, rightResId, null);
		rightStack.push(state);
	}

	public void popRightButton() {
		if(!rightStack.empty()) {
			ButtonState state = rightStack.pop();
			setRightButtonText(state.getLabel().toString());
			rightLabel.setVisibility(state.getLabelVisibility());
			rightButton.setBackgroundResource(state.getResId());
			rightButton.setVisibility(state.getImageVisibility());
		}
	}

	/**
	 * Snapshot of one button, held in final fields, taken at push time.
	 */
	private static class ButtonState {
		private final CharSequence label;
		private final int resId;
		private final int labelVisibility;
		private final int imageVisibility;
		private final BaseActivity.OnNavBarClickListener onClick;

		public ButtonState(TextView label, ImageView image, int resId, BaseActivity.OnNavBarClickListener onClick) {
			this.label = label.getText();
			this.resId = resId;
			this.labelVisibility = label.getVisibility();
			this.imageVisibility = image.getVisibility();
			this.onClick = onClick;
		}

		public CharSequence getLabel() {
			return label;
		}

		public int getLabelVisibility() {
			return labelVisibility;
		}

		public int getImageVisibility() {
			return imageVisibility;
		}

		public int getResId() {
			return resId;
		}

		public BaseActivity.OnNavBarClickListener getOnClick() {
			return onClick;
		}
	}
}
