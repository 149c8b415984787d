/*
 * Shows and edits one behavior type for every student in a class on the app's selected date.
 * Picking a type in the navigation control or a day in the calendar reloads data through
 * _initData, which loads the class's behaviors for that date and then rebuilds the time-sorted log
 * in _initLog. Student rows have plus and minus buttons that change the student's value and
 * rebuild the log. Log rows let the user change an entry's time or delete it after a confirm
 * dialog. Edits set mModified so onStop saves dirty students and posts teacher data, and mRefresh
 * makes onStart reload after returning from another screen.
 */
package org.zaldatro.trackccforandroid.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.zaldatro.trackccforandroid.Calendars;
import org.zaldatro.trackccforandroid.Dates;
import org.zaldatro.trackccforandroid.ExportCsv;
import org.zaldatro.trackccforandroid.ListViewAdapter;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.StudentListAdapter;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.Behavior;
import org.zaldatro.trackccforandroid.objects.Behavior.BehaviorType;
import org.zaldatro.trackccforandroid.objects.Period;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.widgets.CalendarControl;
import org.zaldatro.trackccforandroid.widgets.NavigationControl;
import org.zaldatro.trackccforandroid.widgets.NavigationControl.NavigationItem;
import org.zaldatro.trackccforandroid.widgets.TimePickerFragment;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

public class EditClassBehaviorActivity extends StudentPickerActivity implements CalendarControl.CalendarAdapter, NavigationControl.NavigationListener, TimePickerFragment.Listener {
   /**
    * Behavior type now on screen; it starts from the "Position" extra and is replaced in
    * onChanged, and both adapters and both loaders read it.
    */
   private BehaviorType mBehaviorType;
   private ListView mLogList;
   private TextView mLogTitle;
   /**
    * Behaviors of the current type on the selected date, sorted by creation time; its indexes
    * double as log row positions and as the confirm-dialog command used for deletion.
    */
   private ArrayList<Behavior> mBehaviorLog;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      if (!shouldCreate()) {
         return;
      }

      setContentView(R.layout.activity_edit_class_behavior);

      // "Position" indexes mClass.getBehaviorTypes(), so it must be in range or the get below
      // throws.
      int startPosition = getIntent().getExtras().getInt("Position");
      mBehaviorType = mClass.getBehaviorTypes().get(startPosition);

      ArrayList<NavigationItem> types = new ArrayList<>();
      NavigationControl items = (NavigationControl)findViewById(R.id.behavior_type);
      items.setItems(types);
      items.setListener(this);

      for (BehaviorType bt: mClass.getBehaviorTypes()) {
         // Each item is tagged with its BehaviorType so onChanged can cast item.tag back; items
         // are added in the same order as getBehaviorTypes, which keeps startPosition valid for
         // setSelected.
         types.add(new NavigationItem(bt.toString(mClass), bt));
      }

      items.setItems(types);
      items.setSelected(startPosition);

      // Students are sorted in place before the adapter is built, so a row position equals an
      // index into mClass.getStudents(), which startNextActivity relies on.
      Collections.sort(mClass.getStudents(), new Student.Comparator());
      // No notify here because the adapters are not attached yet and mLogTitle is still unset,
      // both of which _onDataChanged dereferences.
      _initData(false);

      mStudentList.setAdapter(new BehaviorListAdapter(mClass));
      ListViewAdapter.setListViewHeightBasedOnChildren(mStudentList, false);

      mLogList = (ListView)findViewById(R.id.log);
      mLogList.setAdapter(new LogListAdapter());
      ListViewAdapter.setListViewHeightBasedOnChildren(mLogList, false);

      mLogTitle = (TextView)findViewById(R.id.log_title);
      // The log heading is shown only when the log has at least one row.
      mLogTitle.setVisibility(mLogList.getAdapter().getCount() > 0? View.VISIBLE : View.GONE);
   }

   @Override
   public void onStart() {
      super.onStart();

      // mRefresh is set before opening the statistics or student screens, so data is reloaded once
      // on return.
      if (mRefresh) {
         _initData(true);
         mRefresh = false;
      }
   }

   @Override
   protected void onStop() {
      super.onStop();

      // Nothing is written unless an edit happened; each student with a dirty behavior saves its
      // own behaviors, then a single post sends the teacher's data.
      if (mModified) {
         for (Student s: mClass.getStudents()) {
            if (s.anyDirtyBehavior()) {
               s.saveBehaviors();
            }
         }
         getWeb().postTeacherData();
         mModified = false;
      }
   }

   //
   // CalendarAdapter interface
   //

   @Override
   public boolean hasDataOnDate(GregorianCalendar c) {
      // Called by the calendar for each day so it can mark days holding behaviors of the current
      // type.
      return getDb().hasBehaviors(mClass, mBehaviorType, c.getTimeInMillis());
   }

   @Override
   public void onDateChanged(CalendarControl calendar, GregorianCalendar date) {
      super.onDateChanged(calendar, date);
      // The base class handles the date change first, so the reload reads the new date from mApp.
      _initData(true);
   }

   @Override
   public void onChanged(NavigationControl control, NavigationItem item) {
      mBehaviorType = (BehaviorType)item.tag;
      _initData(true);
   }

   private void _initData(boolean notify) {
      // Loads the per-student values that BehaviorListAdapter reads through getAggregateBehaviors.
      mClass.loadBehaviors(mApp.getDateMillis());
      _initLog(notify);
   }

   private void _initLog(boolean notify) {
      mBehaviorLog = getDb().loadBehaviorsByTypeAndDate(mClass, mBehaviorType, mApp.getDateMillis());
      Collections.sort(mBehaviorLog, new Behavior.CreatedComparator());

      // Links each log entry to its Student by matching getStudentId with getLocalId; an entry
      // whose student is not in this class keeps no student, which the log row and onTimePicked
      // report through Utils.wtf.
      for (Behavior b: mBehaviorLog) {
         for (Student s: mClass.getStudents()) {
            if (b.getStudentId() == s.getLocalId()) {
               b.setStudent(s);
            }
         }
      }

      if (notify) {
         _onDataChanged();
      }
   }

   private void _onDataChanged() {
      ListViewAdapter lva = (ListViewAdapter)mStudentList.getAdapter();
      lva.dataSetChanged(false);
      mLogTitle.setVisibility(mLogList.getAdapter().getCount() > 0? View.VISIBLE : View.GONE);

      // The log height is recomputed before notifying, because rows may have been added or
      // removed.
      ListViewAdapter.setListViewHeightBasedOnChildren(mLogList, true);
      lva = (ListViewAdapter)mLogList.getAdapter();
      lva.dataSetChanged();

      updateToolbarButtons();
   }

   @Override
   protected void addStatisticsButton() {
      mToolBar.addButton(ToolbarButton.Name.Statistics, new OnClickListener() {
         @Override
         public void onClick(View v) {
            HashMap<String, Object> extras = new HashMap<String, Object>();
            extras.put("ClassId", mClass.getLocalId());
            startActivity(ClassBehaviorStatisticsActivity.class, extras, false);
            // Flag the screen for a reload when it comes back to the front.
            mRefresh = true;
         }
      });
   }

   @Override
   protected void addExportCSVButton() {
     mToolBar.addButton(ToolbarButton.Name.ExportCSV, v -> ExportCsv.exportCsvPromptingForPeriod(mClass.getTeacher(), EditClassBehaviorActivity.this));
   }

   @Override
   public void exportCsvForPeriod(Period p) {
      // The CSV is named from the class and period names.
      ExportCsv.writeCsv(ExportCsv.csvOfBehaviorsForClass(mClass, p), "Behavior - " + mClass.getName() + " - " + p.getName(), this);
   }

   @Override
   protected void addExtraToolbarButtons() {
   }

   @Override
   protected void onConfirmClicked(long command) {
      // The command is the log position that LogListAdapter passed to showConfirmDialog.
      _deleteBehavior((int)command);
   }

   private void _deleteBehavior(int position) {
      // A position beyond the current log is reported through Utils.wtf instead of being used.
      if (position < mBehaviorLog.size()) {
         Behavior b = mBehaviorLog.get(position);
         Student s = b.getStudent();
         long time = System.currentTimeMillis();

         if (s != null) {
            // Entries sharing the behavior's uuid, in both the log and the student's own list, are
            // marked with the same timestamp before the entry itself is flagged deleted and dirty
            // and saved.
            s.dirtyBehaviorsWithUuid(b.getUuid(), mBehaviorLog, time);
            s.dirtyBehaviorsWithUuid(b.getUuid(), s.getBehaviors(), time);
         }
         b.setDeleted(true);
         b.setDirty(true);
         b.save(time);
         mModified = true;
         // mModified makes onStop sync the deletion; the reload refreshes both lists.
         _initData(true);

      } else {
         Utils.wtf();
      }
   }

   public class LogListAdapter extends ListViewAdapter {
      @Override
      public int getCount() {
         return mBehaviorLog.size();
      }

      @Override
      public Object getItem(int position) {
         return mBehaviorLog.get(position);
      }

      @Override
      public long getItemId(int position) {
         // Ids are plain positions, matching mBehaviorLog indexes.
         return position;
      }

      @Override
      public View getView(final int position, View convertView, final ViewGroup parent) {
         final Behavior b = (Behavior) getItem(position);
         final LayoutInflater inflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         // A fresh row is inflated on every call; convertView is not reused.
         final View view = inflator.inflate(R.layout.row_behavior_log, parent, false);

         // Rows that are not recorded collapse to zero height rather than being dropped, so row
         // positions stay equal to mBehaviorLog indexes.
         if (b.isRecorded()) {
            TextView tv = (TextView) view.findViewById(R.id.type);
            if (b.getStudent() != null) {
               tv.setText(b.getStudent().getName());
            } else {
               Utils.wtf();
            }
            tv = (TextView) view.findViewById(R.id.value);
            Behavior.setBehaviorIcon(tv, b.getValue());
            tv = (TextView) view.findViewById(R.id.time);
            long created = b.getCreated();
            // An entry created on the selected day shows only its time; one created on another day
            // shows its ISO date.
            String timeStr = Calendars.equalDays(mApp.getDateMillis(), created) ? Dates.toTimeOnlyString(created) : Dates.toISODateString(created);
            final String s = timeStr;
            tv.setText(s);
            // The Behavior is stored on the view so showTimePicker and onTimePicked can recover
            // it.
            tv.setTag(b);
            tv.setOnClickListener(v -> showTimePicker((TextView) v));

            ImageView iv = (ImageView) view.findViewById(R.id.delete);
            iv.setOnClickListener(new OnClickListener() {
               @Override
               public void onClick(View v) {
                  String msg = MessageFormat.format(getString(R.string.delete_behavior_points), b.getValue(), s);
                  // Passing position as the command routes confirmation back through
                  // onConfirmClicked to _deleteBehavior.
                  showConfirmDialog(msg, position, true, true);
               }
            });

         } else {
            view.setVisibility(View.GONE);
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0);
            view.setLayoutParams(lp);
         }

         return view;
      }
   }

   public class BehaviorListAdapter extends StudentListAdapter {
      public BehaviorListAdapter(SchoolClass clazz) {
         super(clazz);
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         LayoutInflater inflator = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         View view = inflator.inflate(R.layout.row_behavior_arrow, parent, false);

         final Student student = (Student) getItem(position);
         TextView tv = (TextView) view.findViewById(R.id.rowview);
         tv.setText(student.getName());

         tv = (TextView) view.findViewById(R.id.value);
         // Assumes the student's aggregate map has an entry for the current type.
         Behavior.setBehaviorIcon(tv, student.getAggregateBehaviors().get(mBehaviorType).getValue());

         ImageView iv = (ImageView) view.findViewById(R.id.minus);
         iv.setTag(student);
         iv.setOnClickListener(v -> {
           if (mApp.getCurrentUser().getTeacher().getSettings().isAudibleBehaviorFeedback()) {
              mApp.getSpp().playNegativeBeep();
           }
           Student s = (Student) v.getTag();
           int value = s.getAggregateBehaviors().get(mBehaviorType).getValue();
           // -9999 marks an unset value
           if (value == Behavior.NOT_RECORDED || value > Behavior.MIN_VALUE) {
              s.decrementBehavior(mBehaviorType, mApp.getDateMillis());
              mModified = true;
           }
           _initLog(true);
         });
         // Read-only accounts see values but no plus or minus buttons.
         iv.setVisibility(mAccount.isReadOnly() ? View.GONE : View.VISIBLE);

         iv = (ImageView) view.findViewById(R.id.plus);
         iv.setTag(student);
         iv.setOnClickListener(v -> {
           if (mApp.getCurrentUser().getTeacher().getSettings().isAudibleBehaviorFeedback()) {
              mApp.getSpp().playPositiveBeep();
           }
           Student s = (Student) v.getTag();
           int value = s.getAggregateBehaviors().get(mBehaviorType).getValue();
           // Mirrors the minus button, stopping at MAX_VALUE.
           if (value == Behavior.NOT_RECORDED || value < Behavior.MAX_VALUE) {
              s.incrementBehavior(mBehaviorType, mApp.getDateMillis());
              mModified = true;
           }
           _initLog(true);
         });
         iv.setVisibility(mAccount.isReadOnly() ? View.GONE : View.VISIBLE);

         iv = (ImageView) view.findViewById(R.id.arrow);
         // The row position is an index into the sorted student list.
         iv.setTag(position);
         iv.setOnClickListener(v -> startNextActivity((Integer)v.getTag()));

         return view;
      }
   }

   private void showTimePicker(TextView tv) {
      Behavior b = (Behavior)tv.getTag();
      GregorianCalendar c = new GregorianCalendar();
      c.setTimeInMillis(b.getCreated());
      // The picker starts at the entry's creation time, and tv is handed back to onTimePicked as
      // its context.
      TimePickerFragment fragment = new TimePickerFragment(c, this, tv, mApp.isShowSeconds());
      fragment.show(getSupportFragmentManager(), "timePicker");
   }

   @Override
   public void onTimePicked(Object context, int hour, int minute, int second) {
      TextView tv = (TextView)context;
      Behavior b = (Behavior)tv.getTag();

      if (b.getStudent() == null) {
         Utils.wtf();
         return;
      }
      // The label becomes a time only, even if the row showed a date; the log is not re-sorted
      // until the next reload.
      b.getStudent().changeBehaviorCreatedTime(b, hour, minute, second);
      String timeStr = Dates.toTimeOnlyString(b.getCreated());
      tv.setText(timeStr);

      mModified = true;
   }

   @Override
   protected void startNextActivity(int position) {
      // Positions outside the student list are reported and ignored.
      if (position < 0 || position >= mClass.getStudents().size()) {
         Utils.wtf();
         return;
      }
      HashMap<String, Object> extras = new HashMap<>();
      extras.put("Position", position);
      mRefresh = true;

      // The class and chosen student are stored on the current user before the student's behavior
      // screen is opened with the position as an extra.
      mApp.getCurrentUser().setSchoolClass(mClass);
      mApp.getCurrentUser().setStudent(mClass.getStudents().get(position));
      startActivity(StudentBehaviorActivity.class, position, extras, true);
   }

   @Override
   protected void onPhotoDownload(Intent intent) {
   }
}
