/*
 * Builds a compound input row from a title label, an edit box and an image button inflated from a
 * layout, set up from XML attributes and reporting through ComboBoxListener. The attribute
 * constructor first copies attribute values into fields, then inflates the layout and calls init,
 * which reads those fields to size, align and configure the children and to attach touch, focus,
 * editor and click listeners. In custom-input mode the edit box acts as a tap target: touches are
 * consumed so no keyboard appears, and taps or focus gains are reported as button clicks. Focus
 * loss and Done/Next actions are reported as edit completion.
 */
package org.zaldatro.trackccforandroid.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;

public class ComboBox extends LinearLayout {
	private TextView title;
	private EditText editBox;
	private ImageViewEx button;
	/**
	 * When true, touches on the edit box are consumed and taps or focus gains are reported through
	 * cbOnButtonClicked instead of opening the keyboard; defaults to false.
	 */
	private boolean customInput;
	private String titleText = null;
	private int titleAppearance = 0;
	private int titleWidth = 0;
	private int boxWidth = 0;
	private String hint = null;
	private boolean textEdit = false;
	private boolean leftAlign = false;
	private boolean hasActionButton = false;
	private String imeOption = null;
	private int nextFocus = 0;
	private String inputType = null;

	private ComboBoxListener listener;
	private GestureDetector tapDetector;

	public ComboBox(Context context) {
		super(context);
		// With no attributes every configuration field keeps its default, so init only finds the
		// children and attaches the listeners.
		LayoutInflater.from(context).inflate(R.layout.combobox, this, true);
		init();
	}

	public ComboBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ComboBox);
		int count = array.getIndexCount();
		for (int i = 0; i < count; i++) {
			int index = array.getIndex(i);
			// Indices not listed are ignored; the two widths are dp strings converted to pixels.
			// These values must be stored before the inflate and init below, because init
			// configures the children from these fields.
			switch (index) {
			case 6:
				titleText = array.getString(index);
				break;
			case 7:
				titleAppearance = array.getResourceId(index, 0);
				break;
			case 8:
				titleWidth = (int) Utils.dpString2px(context, array.getString(index));
				break;
			case 1:
				boxWidth = (int) Utils.dpString2px(context, array.getString(index));
				break;
			case 3:
				hint = array.getString(index);
				break;
			case 2:
				textEdit = array.getBoolean(index, false);
				break;
			case 9:
				leftAlign = array.getBoolean(index, false);
				break;
			case 0:
				hasActionButton = array.getBoolean(index, false);
				break;
			case 4:
				imeOption = array.getString(index);
				break;
			case 10:
				nextFocus = array.getResourceId(index, 0);
				break;
			case 5:
				inputType = array.getString(index);
				break;
			}
		}
		array.recycle();
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.combobox, this, true);
		init();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}

	private void init() {
		title = (TextView) findViewById(R.id.cb_title);
		// The appearance is applied only when a resource was given, using the Context overload
		// below API 23; the color is then forced to black, overriding any color the appearance
		// set.
		if (titleAppearance != 0) {
			if (Build.VERSION.SDK_INT < 23)
				//noinspection deprecation
				title.setTextAppearance(getContext(), titleAppearance);
			else
				title.setTextAppearance(titleAppearance);
			title.setTextColor(Color.BLACK);
		}
		if (titleText != null)
			setTitleText(titleText);
		// A width of 0 or less, including the default, keeps the width from the layout file.
		if (titleWidth > 0) {
			LayoutParams layout = (LayoutParams) title.getLayoutParams();
			layout.width = titleWidth;
			title.setLayoutParams(layout);
		}
		if (leftAlign)
			title.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

		editBox = (EditText) findViewById(R.id.cb_edit);
		if (boxWidth > 0) {
			LayoutParams layout = (LayoutParams) editBox.getLayoutParams();
			layout.width = boxWidth;
			editBox.setLayoutParams(layout);
		}
		// Only "actionNext" and "actionDone" are recognised, and any other value leaves the
		// default IME action; the next-focus target is applied only with actionNext.
		if (imeOption != null) {
			if (imeOption.equals("actionNext")) {
				editBox.setImeOptions(EditorInfo.IME_ACTION_NEXT);
				if (nextFocus != 0)
					editBox.setNextFocusDownId(nextFocus);
			}
			else if (imeOption.equals("actionDone")) {
				editBox.setImeOptions(EditorInfo.IME_ACTION_DONE);
			}
		}
		// Unrecognised names leave the input type from the layout.
		if (inputType != null) {
			switch (inputType) {
				case "number":
					editBox.setInputType(InputType.TYPE_CLASS_NUMBER);
					break;
				case "textEmailAddress":
					editBox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
					break;
				case "phone":
					editBox.setInputType(InputType.TYPE_CLASS_PHONE);
					break;
				case "textPassword":
					editBox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					break;
				case "multiline":
					editBox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
					break;
			}
		}

		tapDetector = new GestureDetector(App.getContext(), new GestureListener());
		editBox.setOnTouchListener((view, motionEvent) -> {
			// Every event reaches the gesture detector first, so single taps are seen even when
			// the touch is consumed.
			tapDetector.onTouchEvent(motionEvent);
			return customInput; // consume the touch for custom input so the keyboard doesn't pop up
		});
		// Losing focus reports completion with action 0; gaining focus in custom mode reports a
		// button click as if the button were tapped, and keeps the cursor hidden.
		editBox.setOnFocusChangeListener((view, hasFocus) -> {
			EditText editText = (EditText)view;
			editText.setCursorVisible(hasFocus);
			if (listener != null) {
				if (!hasFocus)
					listener.cbOnEditDone(ComboBox.this, editText, 0);
				else if (customInput) {
					if (listener != null)
						listener.cbOnButtonClicked(ComboBox.this, button);
					editBox.setCursorVisible(false);
				}
			}
		});
		editBox.setOnClickListener((view) -> ((EditText) view).setCursorVisible(true));
		editBox.setOnEditorActionListener((view, i, keyEvent) -> {
			if (i == EditorInfo.IME_ACTION_DONE || i == EditorInfo.IME_ACTION_NEXT) {
				view.setCursorVisible(false);
				if (listener != null)
					listener.cbOnEditDone(ComboBox.this, view, i);
			}
			// Returning false lets the default editor handling run, so with actionNext focus moves
			// on and the focus listener then also reports cbOnEditDone with action 0.
			return false;
		});
		if (!TextUtils.isEmpty(hint))
			editBox.setHint(hint);

		button = (ImageViewEx) findViewById(R.id.cb_image);
		button.setOnClickListener((OnClickListener) view -> {
			if (listener != null)
				listener.cbOnButtonClicked(ComboBox.this, (ImageViewEx)view);
		});

		// INVISIBLE rather than GONE keeps the button's space in the row.
		if (textEdit && !hasActionButton)
			button.setVisibility(View.INVISIBLE);
	}

	public void setReadOnly(boolean readOnly) {
		if (readOnly) {
			button.setVisibility(View.INVISIBLE);
			editBox.setEnabled(false);
			editBox.setTextColor(Color.BLACK);
		}
		else {
			// Becoming editable again shows the button only when an action button was configured.
			if (hasActionButton)
				button.setVisibility(View.VISIBLE);
			editBox.setEnabled(true);
		}
	}

	public void setTapOnly(boolean tapOnly) {
		if (tapOnly) {
			// Without touch-mode focus a tap does not give the box focus, so the focus listener is
			// not triggered by taps.
			editBox.setFocusableInTouchMode(false);
			editBox.setTextColor(Color.BLACK);
		}
		else {
			editBox.setFocusableInTouchMode(true);
		}
	}

	public String getTitleText() {
		return title.getText().toString();
	}

	public void setTitleText(String titleText) {
		title.setText(titleText);
	}

	public EditText getEditBox() {
		return editBox;
	}

	public String getText() {
		// Leading and trailing whitespace is stripped, so "  12 " is returned as "12".
		return editBox.getText().toString().trim();
	}

	public void setText(String text) {
		editBox.setText(text);
	}

	public ImageViewEx getButton() {
		return button;
	}

	public ComboBoxListener getListener() {
		return listener;
	}

	public void setListener(ComboBoxListener listener) {
		this.listener = listener;
	}

	public boolean isCustomInput() {
		return customInput;
	}

	public void setCustomInput(boolean customInput) {
		this.customInput = customInput;
	}

	public void setInputType(int inputType) {
		editBox.setInputType(inputType);
	}

	public void setHint(String hint) {
		editBox.setHint(hint);
	}

	public void showImage(boolean show) {
		if (show)
			button.setVisibility(VISIBLE);
		else
			button.setVisibility(View.INVISIBLE);
	}

	public void setImageResource(int resId) {
		button.setImageResource(resId);
	}

	public void setImageDrawable(Drawable drawable) {
		button.setImageDrawable(drawable);
	}

	public interface ComboBoxListener {
		void cbOnButtonClicked(ComboBox cb, ImageViewEx button);
		void cbOnEditDone(ComboBox cb, TextView edit, int action);
	}

	/**
	 * Single taps in custom mode report a button click and hide the cursor; the return value tells
	 * the detector whether the tap was handled.
	 */
	class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onSingleTapUp(MotionEvent event) {
			if (customInput) {
				if (listener != null)
					listener.cbOnButtonClicked(ComboBox.this, button);
				editBox.setCursorVisible(false);
			}
			return customInput;
		}
	}
}
