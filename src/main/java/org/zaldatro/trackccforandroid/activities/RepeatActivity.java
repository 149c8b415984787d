/*
 * Edits how an event repeats, as a list of rows: a Frequency header, five standard frequencies, a
 * Custom row, and, only while the event repeats, an End header and an end-date row. onStart
 * rebuilds the rows and the checked position from mEvent each time the screen returns, and every
 * tap that changes mEvent rebuilds them again before the adapter is notified. The Custom row hands
 * the scope and event index to CustomRepeatActivity, and the end-date row opens a DatePicker that
 * accepts no date before the event's start. The back button is blocked while the event repeats
 * without an end date.
 */
package org.zaldatro.trackccforandroid.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.zaldatro.trackccforandroid.Dates;
import org.zaldatro.trackccforandroid.ListViewAdapter;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.Event;
import org.zaldatro.trackccforandroid.widgets.DatePicker;

public class RepeatActivity extends EventBaseActivity {
    /**
     * List position of the checked standard row, always the event's frequency integer plus one,
     * because position 0 holds the Frequency header.
     */
    private int mSelected;
    private ArrayList<ListItem> mItems;
    private ListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!shouldCreate())
            return;

        setContentView(R.layout.activity_repeat);
        getEvents();

        mNavBar.hideRightButton(true);
        mNavBar.setTitle(getString(R.string.repeat_title));
        setLeftButtonOnClickListener(view -> {
            // A repeating event must have an end date before the screen can close; a non-positive
            // end date counts as unset.
            if (mEvent.isRepeating() && mEvent.getEndDateInt() <= 0) {
                // TODO: set red X icon instead of alert
                showAlert(getString(R.string.end_date_is_required));
            } else {
                stopActivity();
            }
            return false;
        });

        mListView = findViewById(R.id.frequencies);
        mListView.setAdapter(new ListViewAdapter() {
            @Override
            public int getCount() {
                // mItems stays null until onStart first builds it, so the list is empty until
                // then.
                return (mItems == null ? 0 : mItems.size());
            }

            @Override
            public Object getItem(int position) {
                return mItems.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View view, ViewGroup parent) {

                ListItem item = (ListItem) getItem(position);
                View v = null;

                LayoutInflater inflater = (LayoutInflater) RepeatActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                switch (item.getType()) {
                    case FrequencyHeader:
                    case EndHeader:
                        v = inflater.inflate(R.layout.row_section_header, parent, false);
                        ((TextView) v.findViewById(R.id.section)).setText(item.getText());
                        break;

                    case End: {
                        v = inflater.inflate(R.layout.row_event, parent, false);
                        TextView text = v.findViewById(R.id.title);
                        text.setText(item.getText());
                        text.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                getResources().getDimension(R.dimen.label_large_text_size));
                        text.setTextColor(getResources().getColor(R.color.colorPrimary));
                        break;
                    }

                    default:
                        v = inflater.inflate(R.layout.row_repeat, parent, false);
                        TextView text = v.findViewById(R.id.text);
                        text.setText(item.getText());
                        // Each standard row is freshly inflated; the first one stores the layout's
                        // default colors, and later rows get those colors set explicitly.
                        if (mDefaultTextColors == null)
                            mDefaultTextColors = text.getTextColors();
                        else
                            text.setTextColor(mDefaultTextColors);
                        ImageView checkmark = v.findViewById(R.id.checkmark);
                        boolean selected = false;
                        // The Custom row is checked whenever the event has a custom repeat; a
                        // standard row is checked only if it sits at mSelected and there is no
                        // custom repeat, so at most one row shows a checkmark.
                        if (item.getType() == ListItem.ItemType.Custom) {
                            // Set custom text in blue if there is a custom repeat
                            if (selected = mEvent.hasCustomRepeat())
                                text.setTextColor(getResources().getColor(R.color.colorPrimary));
                        } else
                            selected = position == mSelected && !mEvent.hasCustomRepeat();
                        checkmark.setVisibility(selected ? View.VISIBLE : View.GONE);

                        ImageView arrow = v.findViewById(R.id.arrow);
                        arrow.setVisibility(item.getType() == ListItem.ItemType.Custom || item.getType() == ListItem.ItemType.End ? View.VISIBLE : View.INVISIBLE);
                        break;
                }

                return v;
            }
        });

        mListView.setOnItemClickListener((parent, view, position, id) -> {
            switch (mItems.get(position).getType()) {
                case FrequencyHeader:
                case EndHeader:
                    // Ignore
                    break;

                case Custom:
                    // Open the custom repeat editor
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("Scope", mScope.toInteger());
                    params.put("EventIndex", mEventIndex);
                    startActivity(CustomRepeatActivity.class, 0, params, true);
                    break;

                case End:
                    _showDatePicker((TextView)view.findViewById(R.id.text));
                    break;

                default:
                    // All other (standard) rows
                    mSelected = position;
                    // The row position is mapped back to a frequency integer; for example,
                    // position 1, the Never row, gives 0, and position 3, the Weekly row, gives 2.
                    mEvent.setFrequency(Event.Frequency.fromInteger(mSelected -  1));
                    mEvent.setRepeatDirty(true);
                    // The rows are rebuilt because the End section depends on whether the event
                    // now repeats; choosing the Never row, for example, can remove the End rows.
                    mItems = _initListItems();
                    ((ListViewAdapter) mListView.getAdapter()).dataSetChanged();
                    break;
            }
        });

        // Add help button to toolbar
        addToolbarHelp();
    }

    /**
     * Running in onStart means that returning from the custom repeat editor picks up its changes.
     * mSelected is the frequency integer plus one, the inverse of the click handler's position
     * minus one.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Rebuild list items in case the event was edited while we were suspended
        mItems = _initListItems();

        // Initialize list
        mSelected = mEvent.getFrequency().toInteger() + 1;
        ((ListViewAdapter)mListView.getAdapter()).dataSetChanged();
    }

    /**
     * Pairs a row type with its display text; the type picks the layout in getView and the action
     * in the click handler.
     */
    private static class ListItem {

        public enum ItemType {FrequencyHeader, Never, Daily, Weekly, Monthly, Yearly, Custom, EndHeader, End}

        private RepeatActivity.ListItem.ItemType mType;
        private String mText;

        private ListItem(RepeatActivity.ListItem.ItemType type, String text) {
            mType = type;
            mText = text;
        }

        public RepeatActivity.ListItem.ItemType getType() { return mType; }
        public void setType(RepeatActivity.ListItem.ItemType type) {mType = type; }

        public String getText() { return mText; }
        public void setText(String text) { mText = text; }
    }

    ColorStateList mDefaultTextColors;

    /**
     * The row order is fixed: header at 0, the five standard frequencies at 1 to 5, and Custom at
     * 6. The click handler and mSelected both rely on this order. The Custom row shows the event's
     * own repeat text when it has a custom repeat.
     */
    private ArrayList<ListItem> _initListItems() {

        ArrayList<ListItem> items = new ArrayList<>();

        items.add(new ListItem(ListItem.ItemType.FrequencyHeader, "Frequency"));

        items.add(new ListItem(ListItem.ItemType.Never, Event.getFrequencyText(Event.Frequency.Never, 1)));
        items.add(new ListItem(ListItem.ItemType.Daily, Event.getFrequencyText(Event.Frequency.Daily, 1)));
        items.add(new ListItem(ListItem.ItemType.Weekly, Event.getFrequencyText(Event.Frequency.Weekly, 1)));
        items.add(new ListItem(ListItem.ItemType.Monthly, Event.getFrequencyText(Event.Frequency.Monthly, 1)));
        items.add(new ListItem(ListItem.ItemType.Yearly, Event.getFrequencyText(Event.Frequency.Yearly, 1)));
        items.add(new ListItem(ListItem.ItemType.Custom, mEvent.hasCustomRepeat() ? mEvent.getRepeatText() : "Custom"));

        if (mEvent.isRepeating()) {
            // Set end date section
            items.add(new ListItem(ListItem.ItemType.EndHeader, "End"));
            String text;
            if (mEvent.getEndDateInt() > 0) {
                GregorianCalendar gc = new GregorianCalendar();
                // The stored end date integer is turned into milliseconds through Utils, then
                // formatted as an abbreviated month string.
                gc.setTimeInMillis(Utils.dateFromDateInt(mEvent.getEndDateInt()).getTimeInMillis());
                text = Dates.toAbbrevMonthString(gc.getTimeInMillis());
            } else
                text = getString(R.string.select_end_date);
            items.add(new ListItem(ListItem.ItemType.End, text));
        }

        return items;
    }

    private void _showDatePicker(TextView text) {

        // Set up and start DatePicker dialog
        Intent intent = new Intent();

        // The picker opens on the current end date if one is set, and otherwise on the event's
        // start date.
        long newDate = Utils.msFromDateInt(mEvent.getEndDateInt() > 0 ? mEvent.getEndDateInt() : mEvent.getDateInt());
        GregorianCalendar gc = new GregorianCalendar();
        intent.putExtra("Title", getString(R.string.end_date_title));
        // Selectable years run from the current year to the year of Event's maximum date.
        intent.putExtra("FirstYear", gc.get(Calendar.YEAR));
        intent.putExtra("LastYear", Event.getMaxDate().get(Calendar.YEAR));
        intent.putExtra("InitialDate", newDate);

        DatePicker picker = DatePicker.newInstance(intent, 1);
        picker.setUserContext(mEvent.getEndDateInt());
        picker.setListener(new DatePicker.DatePickerListener() {
            @Override
            public void onDatePicked(DatePicker datePicker, int requestCode, int resultCode, Intent data) {
                // Only an OK result is handled, so a cancelled picker leaves the end date
                // unchanged. The picked milliseconds are compared with the start date's
                // milliseconds; an equal date is accepted, and an earlier one shows an alert and
                // keeps the old end date.
                if (resultCode == Activity.RESULT_OK) {

                    // validate
                    long endDate = data.getLongExtra("Date", 0);
                    // End date should not be previous to start date
                    if (endDate >= Utils.dateFromDateInt(mEvent.getDateInt()).getTimeInMillis()) {
                        // Save the new date and re-display the list to reload the dates there
                        GregorianCalendar gc = new GregorianCalendar();
                        gc.setTimeInMillis(endDate);
                        // The accepted date is stored back as a date integer, and the repeat is
                        // marked dirty so the change is kept.
                        mEvent.setEndDateInt(Utils.dateIntFromDate(gc));
                        mEvent.setRepeatDirty(true);
                        mItems = _initListItems();
                        ((ListViewAdapter)mListView.getAdapter()).dataSetChanged();
                    }
                    else {
                        // TODO: set red X icon
                        showAlert(getString(R.string.end_date_alert));
                    }
                }
            }

            @Override
            public void onDateChanged(DatePicker datePicker, GregorianCalendar gc) {
            }
        });
        picker.show(getFragmentManager(), "date_picker");
    }

    /**
     * Left empty on purpose, since no row on this screen shows a photo.
     */
    @Override
    protected void onPhotoDownload(Intent intent) {
        // Photos do not appear in Repeat activity, so ignore
    }
}
