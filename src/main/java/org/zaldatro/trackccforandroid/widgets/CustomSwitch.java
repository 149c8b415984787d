/*
 * Switch subclass whose attribute constructor walks the attributes present from the ComboBox
 * styleable and then recycles the array; the other two constructors skip that step.
 */
package org.zaldatro.trackccforandroid.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Switch;

import org.zaldatro.trackccforandroid.R;

public class CustomSwitch extends Switch {
  public CustomSwitch(Context context) {
    super(context);
  }

  public CustomSwitch(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs);
  }

  public CustomSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  private void init(Context context, AttributeSet attrs) {
    TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ComboBox);
    int count = array.getIndexCount();
    for (int i = 0; i < count; i++) {
      int index = array.getIndex(i);
      if (index == 0) {
        array.getString(index);
      }
    }
    // Recycling returns the TypedArray to the shared pool, so it must not be touched after this.
    array.recycle();
  }
}
