/*
 * A DialogFragment that shows one text field prefilled with a name and reports the result through
 * EditDialogListener. newInstance stores the title, position, name and numeric flag in the
 * arguments, and onCreateDialog reads them, builds the AlertDialog and wires the keyboard Done
 * action and both buttons. On Done or the positive button the edited text goes into name before
 * the listener is called with this fragment, so the listener reads getName, getPosition and
 * getDialogId from it.
 */
package org.zaldatro.trackccforandroid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

public class EditDialog extends DialogFragment {
  private EditText et;
  private EditDialogListener listener;
  /**
   * A caller-set id handed back untouched through the fragment given to the listener; nothing here
   * reads it.
   */
  private int mDialogId;
// user data
  private int position;
  /**
   * Zero or less means no length limit; it must be set before onCreateDialog, because it is read
   * only while the dialog is built.
   */
  private int maxLength;

  public static EditDialog newInstance(String title, int position, String name, boolean numeric) {
    EditDialog frag = new EditDialog();
    Bundle args = new Bundle();
    args.putString("Title", title);
    args.putInt("Position", position);
    args.putString("Name", name);
    args.putBoolean("Numeric", numeric);
    frag.setArguments(args);
    return frag;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Bundle args = getArguments();
    setPosition(args.getInt("Position", 0));
    name = args.getString("Name");

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    // Falls back to the edit_name string when Title is absent or null.
    builder.setMessage(args.getString("Title", getResources().getString(R.string.edit_name)));
    View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_edit, null);
    builder.setView(view);
    et = (EditText) view.findViewById(R.id.edittext);
    et.setText(name);
    et.setSelection(et.getText().length());
    if (maxLength > 0) {
      InputFilter[] filter = {
        new InputFilter.LengthFilter(maxLength)
      };
      et.setFilters(filter);
    }

    // Numeric mode allows digits and a decimal point, whereas setNumeric sets plain numbers
    // without the decimal flag.
    if (args.getBoolean("Numeric", false))
      et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

    et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          // The keyboard Done action stores the trimmed text, notifies the listener, then
          // dismisses.
          name = v.getText().toString().trim();

          if (listener != null)
            listener.onEditDialogPositiveClick(EditDialog.this);
          dismiss();
        }
        return false;
      }
    });
    builder.setPositiveButton(R.string.Done, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // The name is updated before the callback so that getName returns the edited text inside
        // it.
        name = et.getText().toString();
        if (listener != null)
          listener.onEditDialogPositiveClick(EditDialog.this);
        dismiss();
      }
    });
    builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Cancel leaves name at its initial value.
        if (listener != null)
          listener.onEditDialogNegativeClick(EditDialog.this);
        dismiss();
      }
    });
    AlertDialog dialog = builder.create();
    WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
    // Places the dialog at top center, moved down 200 pixels by y.
    params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
    params.y = 200;
    dialog.getWindow().setAttributes(params);

    return dialog;
  }

  public void setNumeric() {
    // et exists only after onCreateDialog, so calling this earlier throws NullPointerException.
    et.setInputType(InputType.TYPE_CLASS_NUMBER);
  }

  public EditDialogListener getListener() {
    return listener;
  }

  public void setListener(EditDialogListener listener) {
    this.listener = listener;
  }

  private String name;
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public int getPosition() {
    return position;
  }

  public void setPosition(int position) {
    this.position = position;
  }

  public interface EditDialogListener {
    public void onEditDialogPositiveClick(EditDialog dialog);

    public void onEditDialogNegativeClick(EditDialog dialog);
  }

  public int getDialogId() {
    return mDialogId;
  }

  public void setDialogId(int dialogId) {
    this.mDialogId = dialogId;
  }

  public int getMaxLength() {
    return maxLength;
  }

  public void setMaxLength(int maxLength) {
    this.maxLength = maxLength;
  }

}
