/*
 * Builds a single-choice list dialog: a styled TextView becomes the custom title and each value
 * string becomes a NavigationItem shown through NavigationControl.DialogAdapter. Tapping a row
 * reports its index to the listener and dismisses the dialog. The shorter constructors fill in
 * defaults and funnel into the full one, using a centered title and, for the list and string-array
 * variants, no icons. When showsCancelButton is false nothing is shown here, so the caller has to
 * call show on the builder itself.
 */
package org.zaldatro.trackccforandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import org.zaldatro.trackccforandroid.activities.BaseActivity;
import org.zaldatro.trackccforandroid.widgets.NavigationControl;

public class OptionDialog extends AlertDialog.Builder {
    public OptionDialog(@NonNull String title, int gravity, int[] iconIds, @NonNull String[] values, int[] valueDataIds,
                        int currentIndex, @NonNull Activity activity, boolean showsCancelButton,
                        @NonNull BaseActivity.OptionListener listener) {
        // The builder is tied to the activity, which the dialog window needs, while the title view
        // and adapter are made from the application context.
        super(activity);
        ArrayList<NavigationControl.NavigationItem> items = new ArrayList<>();

        TextView tv = new TextView(App.getContext());
        tv.setText(title);
        tv.setTextColor(ContextCompat.getColor(App.getContext(), R.color.black));
        tv.setBackgroundColor(ContextCompat.getColor(App.getContext(), R.color.whiter_gray));
        tv.setPadding(24, 24, 24, 24);
        tv.setGravity(gravity);
        // getDimension already returns pixels, so the size is set in PX units to keep it from
        // being scaled again.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, App.getContext().getResources().getDimension(R.dimen.label_xlarge_text_size));
        setCustomTitle(tv);

        for (String value : values) {
            items.add(new NavigationControl.NavigationItem(value, value));
        }

        NavigationControl.DialogAdapter adapter;
        // The row layout with an icon is used only when icon ids are given.
        adapter = new NavigationControl.DialogAdapter(
            App.getContext(),
            (iconIds != null) ? R.layout.row_dialog_icon : R.layout.row_dialog,
            R.id.title,
            iconIds,
            items,
            valueDataIds,
            currentIndex);

        // The index is the tapped row's position, which matches the position in values because
        // items were added in that order.
        setAdapter(adapter, (dialog, index) -> {
            // let activity use the results
            listener.onOptionSelected(index);
            BaseActivity.dismissDialog(dialog);
        });

        setNegativeButton(R.string.Cancel, (dialog, which) -> BaseActivity.dismissDialog(dialog));

        if (showsCancelButton) {
            AlertDialog dialog = create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }
    }

    public OptionDialog(@NonNull String title, int[] iconIds, @NonNull String[] values, int[] valueDataIds,
                        int currentIndex, @NonNull Activity activity, boolean showsCancelButton,
                        @NonNull BaseActivity.OptionListener listener) {
        this(title, Gravity.CENTER, iconIds, values, valueDataIds, currentIndex, activity, showsCancelButton, listener);
    }

    public OptionDialog(@NonNull String title, @NonNull ArrayList<String> values, @NonNull Activity activity,
                        @NonNull BaseActivity.OptionListener listener) {
        this(title, null, values.toArray(new String[0]), null, -1, activity, true, listener);
    }

    public OptionDialog(@NonNull String title, @NonNull String[] values, int[] valueDataIds, int currentIndex,
                        Activity activity, boolean showsCancelButton, @NonNull BaseActivity.OptionListener listener) {
        this(title, null, values, valueDataIds, currentIndex, activity, showsCancelButton, listener);
    }
}
