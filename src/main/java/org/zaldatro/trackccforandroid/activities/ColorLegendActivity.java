/*
 * Lists the attendance legend entries of each teacher who has classes with the current student in
 * the current term, with a section header before each teacher when there is more than one teacher.
 * For each teacher, the legends stored in the database are topped up with a default label for each
 * attendance value that has none, taken from the checkout or attendance label array. The list is
 * then sorted, and the first sorted entry is moved to the end. onCreate builds the items once into
 * mItems, which the adapter reads without changing them.
 */
package org.zaldatro.trackccforandroid.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.ListViewAdapter;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.objects.Attendance;
import org.zaldatro.trackccforandroid.objects.Attendance.AttendanceValue;
import org.zaldatro.trackccforandroid.objects.AttendanceLegend;
import org.zaldatro.trackccforandroid.objects.Legend;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.objects.StudentContact;
import org.zaldatro.trackccforandroid.objects.Teacher;

public class ColorLegendActivity extends BaseActivity {
    /**
     * A row is either a teacher header or a legend; only the field that matches type is set.
     */
    public static class LegendListItem {
        public enum ItemType {
            Teacher,
            Legend,
        }

        ItemType type;
        public Teacher teacher;
        public AttendanceLegend legend;
    }

    private ArrayList<LegendListItem> mItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!shouldCreate()) return;

        setContentView(R.layout.activity_color_legend);

        mNavBar.hideRightButton(true);
        mNavBar.setTitle(getString(R.string.title_activity_color_legend));

        Student student = mApp.getCurrentUser().getStudent();
        ArrayList<Teacher> teachers = StudentContact.teachersFromClassList(mApp.getCurrentUser().getContact().getClassesForCurrentTerm(student, true));
        mItems = initItemList(teachers);

        ListView legendList = findViewById(R.id.legends);
        legendList.setAdapter(new ListViewAdapter() {
            @Override
            public int getCount() {
                return mItems.size();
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
            public View getView(int position, View convertView, ViewGroup parent) {
                // Each row is newly inflated without reusing convertView, since the two item types
                // use different layouts.
                LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LegendListItem item = (LegendListItem)getItem(position);
                if (item.type == LegendListItem.ItemType.Teacher) {
                    convertView = inflater.inflate(R.layout.row_section, parent, false);
                    ((TextView)convertView.findViewById(R.id.rowview)).setText(getString(R.string.legend_by) + " " + item.teacher.getName());
                } else {
                    convertView = inflater.inflate(R.layout.row_checklist_bold, parent, false);
                    AttendanceLegend legend = item.legend;
                    ImageView imageview = convertView.findViewById(R.id.rowimage);
                    // The icon is chosen from the legend's attendance value.
                    imageview.setImageResource(Attendance.imageIdForAttendanceValue(legend.getType()));
                    ((TextView)convertView.findViewById(R.id.rowview)).setText(legend.getLabel());
                }
                return convertView;
            }
        });

        addToolbarHelp();
    }

    /**
     * Returns true as soon as a legend with the value is found; an empty list gives false.
     */
    private boolean _hasValue(ArrayList<AttendanceLegend> list, AttendanceValue value) {
        boolean hasPresent = false;
        for (Iterator<AttendanceLegend> it = list.iterator(); !hasPresent && it.hasNext(); ) {
            AttendanceLegend legend = it.next();
            hasPresent = legend.getType() == value;
        }
        return hasPresent;
    }

    private ArrayList<AttendanceLegend> _getAttendanceLegends(Teacher teacher) {
        ArrayList<AttendanceLegend> list = getDb().loadAttendanceLegends(teacher, mApp.isCheckout(), false);
        String[] valueLabels = App.getInstance().getResources().getStringArray(isCheckout() ? R.array.checkout_values : R.array.attendance_values);

        for (AttendanceValue value : AttendanceValue.values()) {
            // Only values whose integer is a valid index into the label array get a default; for
            // example, with 5 labels, values below 0 or at 5 and above are skipped.
            if (!_hasValue(list, value) && value.toInteger() >= 0 && value.toInteger() < valueLabels.length) {
                // The default legend uses the same checkout flag as the database query, so it
                // matches the stored legends.
                AttendanceLegend legend = new AttendanceLegend(teacher, value, mApp.isCheckout());
                legend.setLabel(valueLabels[value.toInteger()]);
                list.add(legend);
            }
        }

        Collections.sort(list, new Legend.Comparator());
        // move the first sorted legend to the last position
        list.add(list.remove(0));
        return list;
    }

    private ArrayList<LegendListItem> initItemList(ArrayList<Teacher> teachers) {
        ArrayList<LegendListItem> itemList = new ArrayList<>();
        for (Teacher teacher : teachers) {
            // With a single teacher there is no header, so only legend rows are listed.
            if (teachers.size() > 1) {
                LegendListItem item = new LegendListItem();
                item.type = LegendListItem.ItemType.Teacher;
                item.teacher = teacher;
                itemList.add(item);
            }
            // Legends are added right after their teacher's header, keeping each teacher's entries
            // together.
            ArrayList<AttendanceLegend> legends = _getAttendanceLegends(teacher);
            for (AttendanceLegend legend : legends) {
                LegendListItem item = new LegendListItem();
                item.type = LegendListItem.ItemType.Legend;
                item.legend = legend;
                itemList.add(item);
            }
        }
        return itemList;
    }
}
