/*
 * Builds a menu of school-wide customization screens for the admin and starts the chosen one. The
 * menu is rebuilt from the admin's teacher settings in onStart, so each time the activity starts
 * it reflects which tracking features are on, with the periods entry always last. A tap maps the
 * item type to a target activity and, for legend screens, a Mode parameter; if that feature is
 * customized per class, an alert is shown instead. Otherwise the admin's own class is made the
 * current user's class before the target starts.
 */
package org.zaldatro.trackccforandroid.activities;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.zaldatro.trackccforandroid.ListViewAdapter;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.TeacherSettings;
import org.zaldatro.trackccforandroid.objects.Admin;

public class SchoolCustomizeActivity extends BaseActivity {
  Admin mAdmin;
  private ListView mMenuList;
  private ArrayList<ListItem> mItems;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (!shouldCreate()) {
      return;
    }
    mAdmin = mUser.getAdmin();
    setContentView(R.layout.activity_school_customize);
    mNavBar.hideRightButton(true);
    mNavBar.setTitle(getString(R.string.customize));

    // An empty list is set here because the adapter is attached now but _initItems only runs in
    // onStart.
    mItems = new ArrayList<ListItem>();
    mMenuList = (ListView)findViewById(R.id.menu);
    mMenuList.setAdapter(
        new ListViewAdapter() {

          @Override public int getCount() {
            return mItems.size();
          }

          @Override public Object getItem(int position) {
            return mItems.get(position);
          }

          @Override public long getItemId(int position) {
            return position;
          }

          // Rows are inflated fresh on each call and convertView is never reused.
          @Override public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater =
                (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ListItem item = (ListItem)getItem(position);
            View rowView = inflater.inflate(R.layout.row_home_list, parent, false);
            ImageView icon = (ImageView)rowView.findViewById(R.id.rowimage);
            TextView name = (TextView)rowView.findViewById(R.id.rowview);
            // The icon is set only when the row layout has an image view with that id.
            if (icon != null) {
              icon.setImageResource(item.resId);
            }
            name.setText(item.name);
            name.setTypeface(null, Typeface.BOLD);
            return rowView;
          }
        });

    mMenuList.setOnItemClickListener(
        (AdapterView<?> parent, View view, int position, long id) -> {
          Class<?> activityClass;
          // isPerClass stays false for Attendance and Periods, so those entries always open their
          // screen.
          boolean isPerClass = false;
          ListItem item = mItems.get(position);
          HashMap<String, Object> params = new HashMap<String, Object>();
          switch (item.type) {
            case Attendance:
              activityClass = CustomizeActivity.class;
              params.put("Mode", CustomizeActivity.LegendType.Attendance.toString());
              break;

            case Aika:
              activityClass = CustomizeActivity.class;
              params.put("Mode", CustomizeActivity.LegendType.Aika.toString());
              isPerClass = mApp.isPerClassAika();
              break;

            case Behavior:
              activityClass = CustomizeActivity.class;
              params.put("Mode", CustomizeActivity.LegendType.Behavior.toString());
              isPerClass = mApp.isPerClassBehavior();
              break;

            case Grading:
              activityClass = CustomizeActivity.class;
              params.put("Mode", CustomizeActivity.LegendType.Grading.toString());
              isPerClass = mApp.isPerClassGrading();
              break;

            case GradingSymbols:
              activityClass = GradingSymbolsActivity.class;
              isPerClass = mApp.isPerClassGradingSymbols();
              break;

            case GradingWeights:
              activityClass = GradingWeightsActivity.class;
              // Grading weights use the same per-class grading flag as grading items rather than a
              // flag of their own.
              isPerClass = mApp.isPerClassGrading();
              break;

            case Periods:
              activityClass = PeriodsActivity.class;
              break;

                    // Every current ItemType has its own case, so this branch runs for none of
                    // them; it also gives activityClass a value on every path, which Java's
                    // definite-assignment rule requires before the call below.
                    default:
                        activityClass = CustomizeActivity.class;
                        break;
          }
          if (isPerClass) {
            showAlert(getString(R.string.per_class_customization_alert));
          } else {
                        // Each tap that gets past the per-class check replaces the current user's
                        // class with the admin's own class before the target starts.
                        mApp.getCurrentUser().setSchoolClass(mAdmin.getSelfClass());
                        startActivity(activityClass, 0L, params, true);
          }
        });

        addToolbarSettings();
  }

  @Override protected void onStart() {
    super.onStart();
    // Rebuilding on each start picks up settings changed in a screen opened from here, and the
    // adapter is then told to redraw.
    _initItems();
    ((ListViewAdapter)mMenuList.getAdapter()).dataSetChanged();
  }

  /**
   * Example: with only attendance and grading tracked, the list is Attendance, Grading,
   * GradingSymbols, GradingWeights, Periods; with nothing tracked it holds only Periods.
   */
  private void _initItems() {
    mItems = new ArrayList<ListItem>();
    TeacherSettings settings = mAdmin.getTeacherSettings();
    if (settings.isTrackAttendance()) {
      ListItem item = new ListItem();
      item.type = ListItem.ItemType.Attendance;
      item.resId = R.drawable.icon_36x36_attendance;
      item.name = getString(R.string.attendance);
      mItems.add(item);
    }
    if (settings.isTrackAika()) {
      ListItem item = new ListItem();
      item.type = ListItem.ItemType.Aika;
      item.resId = R.drawable.icon_46x46_activity;
      item.name = getString(R.string.timed_aika);
      mItems.add(item);
    }
    if (settings.isTrackBehavior()) {
      ListItem item = new ListItem();
      item.type = ListItem.ItemType.Behavior;
      item.resId = R.drawable.icon_36x36_behavior;
      item.name = getString(R.string.behavior);
      mItems.add(item);
    }
    if (settings.isTrackGrading()) {
      ListItem item = new ListItem();
      item.type = ListItem.ItemType.Grading;
      item.resId = R.drawable.icon_36x36_grading;
      item.name = getString(R.string.grading_items);
      mItems.add(item);
    }
    // Grading tracking adds three entries, and all of them share the same icon.
    if (settings.isTrackGrading()) {
      ListItem item = new ListItem();
      item.type = ListItem.ItemType.GradingSymbols;
      item.resId = R.drawable.icon_36x36_grading;
      item.name = getString(R.string.grade_symbols);
      mItems.add(item);
    }
    if (settings.isTrackGrading()) {
      ListItem item = new ListItem();
      item.type = ListItem.ItemType.GradingWeights;
      item.resId = R.drawable.icon_36x36_grading;
      item.name = getString(R.string.overall_grade_allocation);
      mItems.add(item);
    }
    ListItem item = new ListItem();
    item.type = ListItem.ItemType.Periods;
    item.resId = R.drawable.icon_46x46_periods;
    item.name = getString(R.string.statistics_periods);
    mItems.add(item);
  }

  /**
   * One menu row: type picks the target in the click handler, name is the row label and resId the
   * icon drawable.
   */
  public static class ListItem {
    public ItemType type;
    public String name;
    public long count;

    int resId;

    public enum ItemType {
      Attendance,
      Aika,
      Behavior,
      Grading,
      GradingSymbols,
      GradingWeights,
      Periods
    }
  }
}
