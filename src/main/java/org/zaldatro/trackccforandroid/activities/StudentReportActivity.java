/*
 * Shows a per-student report as pager pages that switch between a statistics view, with per-class
 * sections for attendance, check-out, time in class, activity, behavior and grading, and a history
 * feed. ReportPageFragment.initStatistics rebuilds the page's mListItems, and a RecyclerView
 * adapter renders each row by its ItemType. Toolbar buttons flip the view mode and unit settings
 * on the App singleton, then call _updateView to rebuild the current page. For admins the current
 * page first requests report data from the web, and the response handler rebuilds the page. While
 * building, the page sets the activity's unit-button flags that _addUnitButton reads.
 */
package org.zaldatro.trackccforandroid.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.ExportCsv;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.TeacherSettings;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.Aika;
import org.zaldatro.trackccforandroid.objects.Attendance;
import org.zaldatro.trackccforandroid.objects.Feed;
import org.zaldatro.trackccforandroid.objects.Grading;
import org.zaldatro.trackccforandroid.objects.Period;
import org.zaldatro.trackccforandroid.objects.Photo;
import org.zaldatro.trackccforandroid.objects.PhotoObject;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.web.GetRequest;
import org.zaldatro.trackccforandroid.web.WebRequest;
import org.zaldatro.trackccforandroid.web.WebService;
import org.zaldatro.trackccforandroid.web.getrequests.GetSchoolStudentReportDataRequest;
import org.zaldatro.trackccforandroid.widgets.NavigationControl;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

/**
 * Report screen for one student. Each page is a ReportPageFragment, and this activity owns the
 * toolbar, CSV export and the page refresh.
 */
public class StudentReportActivity extends StudentStatisticsActivity
   implements
      NavigationControl.NavigationListener {
   /**
    * Set to false at the start of each current-page build and to true once an attendance
    * statistics section turns out non-empty for some class. Only _addUnitButton reads it.
    */
   private boolean _showAttendanceUnitButton;
   /**
    * Set to false at the start of each current-page build. Set to true when a grading statistics
    * section is non-empty, or, in history view, when any feed item is a grading.
    */
   private boolean _showGradingUnitButton;

   @Override
   public String getGroupTitle() {
      return "";
   }

   /**
    * True as soon as any kind of record exists for the user's student and class in the period,
    * checking in the order written and stopping at the first hit. Attendance is queried twice,
    * once with false and once with true for the check-out flag. The student comes from mUser, not
    * from the page.
    */
   @Override
   boolean hasRecord(Period period) {
      Student student = mUser.getStudent();
      SchoolClass schoolClass = mUser.getSchoolClass();
      return getDb().hasAttendances(student, schoolClass, period, false) ||
         getDb().hasAttendances(student, schoolClass, period, true) ||
         getDb().hasAikas(student, schoolClass, period) ||
         getDb().hasBehaviors(student, schoolClass, period) ||
         getDb().hasGradings(student, schoolClass, period) ||
         getDb().hasStudentNotes(student, schoolClass, period, false) ||
         getDb().hasClassNotes(schoolClass, period);
   }

   /**
    * Rebuilds the current page from scratch, shows or hides dividers by view mode and forces a
    * full adapter refresh. Toolbar buttons are refreshed last because initStatistics resets and
    * sets the unit-button flags; refreshing earlier would show stale buttons.
    */
   private void _updateView() {
      getCurrentPage().initStatistics();
      if (mApp.isStatisticsView())
         getCurrentPage().addDividers();
      else
         getCurrentPage().removeDividers();
      getCurrentPage().mRecycler.getAdapter().notifyDataSetChanged();
      updateToolbarButtons();
   }

   /**
    * Adds a unit picker only for the data kinds the last current-page build found. Each picker
    * writes its choice to the App singleton and rebuilds the view.
    */
   private void _addUnitButton() {
      if (_showAttendanceUnitButton) {
         mToolBar.addButton(ToolbarButton.Name.AttendanceUnit,
            (view) -> showOptionDialog(
               getString(R.string.select_attendance_unit_title),
                  Attendance.getUnitMenuItems(), mApp.isShowPercent() ? 1 : 0,
                  (selection) -> {
                     // The choice maps back the same way: picking index 1 turns percent display
                     // on, and any other index turns it off.
                     mApp.setShowPercent(selection == 1);
                     _updateView();
                  }));
      }
      if (_showGradingUnitButton) {
         mToolBar.addButton(ToolbarButton.Name.GradingUnit,
            (view) -> showOptionDialog(
               getString(R.string.select_grading_unit_title),
               Grading.getUnitMenuItems(getCurrentPage().getStudentClasses()),
               mApp.getGradingUnit().intValue(), (selection) -> {
                  Grading.Unit unit = Grading.Unit.fromInt(
                     selection);
                  mApp.setGradingUnit(unit);
                  _updateView();
               }));
      }
   }

   /**
    * The mode button is labelled for the mode it switches to: in statistics view it offers
    * ViewHistory, otherwise ViewStatistics.
    */
   @Override
   void addToolbarButtons() {
      mToolBar.addButton(mApp.isStatisticsView() ?
         ToolbarButton.Name.ViewHistory :
         ToolbarButton.Name.ViewStatistics, (view) -> {
         mApp.setStatisticsView(!mApp.isStatisticsView());
         // Only history view schedules note photo downloads (see _prefetchPhotos), so pending
         // image fetches are cleared when entering statistics view.
         if (mApp.isStatisticsView())
            getWeb().clearGetImages();
         _updateView();
         checkUserDataUpdates();
      });

      _addUnitButton();
   }

   @Override
   public void onPause() {
      super.onPause();
      // Clears the web layer's image fetches when the activity pauses, the same call made on
      // slide-out and when switching to statistics.
      getWeb().clearGetImages();
   }

   /**
    * Every page is a ReportPageFragment. Its position and multi-class flag travel in its argument
    * bundle under the keys Position and MultiSelect.
    */
   @Override
   public PageFragment newFragmentInstance(int position,
      boolean multiClass) {
      PageFragment fragment = new ReportPageFragment();
      Bundle bundle = new Bundle();
      bundle.putInt("Position", position);
      bundle.putBoolean("MultiSelect", multiClass);
      fragment.setArguments(bundle);

      return fragment;
   }

   @Override
   public void onSlideOut(final Student studentForSlideOut) {
      // Only history view reacts. The current page's feed is rebuilt through the transaction path
      // of _initFeed, which uses a Period built with zero bounds instead of the activity's mPeriod
      // and skips photo prefetch.
      if (!mApp.isStatisticsView()) {
         ReportPageFragment fragment = (ReportPageFragment) mPagerAdapter.getCurrentPage();
         fragment._initFeed(true);
         getWeb().clearGetImages();
      }
   }

   @Override
   protected void onPhotoDownload(Intent data) {
      // A finished photo download triggers a full rebind of the current page so PhotoObject rows
      // can show the image. The null check covers the case where there is no current page.
      ReportPageFragment fragment = (ReportPageFragment) mPagerAdapter.getCurrentPage();
      if (fragment != null) {
         fragment.mRecycler.getAdapter().notifyDataSetChanged();
      }
   }

   /**
    * In statistics view, builds CSV sections for one class in a fixed order: attendance,
    * check-out, time in class, activity, behavior, grading. Each section is a caption line
    * followed by its CSV and two newlines, except grading, which is last and has no trailing blank
    * lines. Empty sections are left out entirely. In history view, the page's feed items are
    * exported instead.
    */
   private String _csvStringForClass(Student student, SchoolClass schoolClass,
      Period period, ArrayList<SchoolClass> studentClasses) {

      StringBuilder str = new StringBuilder();
      if (mApp.isStatisticsView()) {
         TeacherSettings settings = mTeacher.getSettings();
         // Caption suffix, for example a class named Math gives ` in "Math"`, so the attendance
         // caption reads `Attendance in "Math"`.
         String classString = " in \"" + schoolClass.getName() + "\"";

         if (settings.isTrackAttendance()) {
            String attendanceString =
                  ExportCsv.csvOfAttendancesForStudent(student,
                     schoolClass, period,
                     false /* checkout */, null /* dateRange */,
                     true /* includeCaption */);
            if (!attendanceString.isEmpty()) {
               // When the check-out view is on, the caption says "Attendance check-in" so it is
               // not confused with the check-out section that follows.
               str.append((settings.isShowCheckoutView() ?
                  "Attendance check-in" : "Attendance") +
                  classString + "\n");
               str.append(attendanceString);
               str.append("\n\n");

               // Check-out and time in class are nested under a non-empty check-in section. With
               // attendance tracking off, or no check-ins in the period, neither of them is
               // exported.
               if (settings.isShowCheckoutView()) {
                  String checkoutString =
                        ExportCsv.csvOfAttendancesForStudent(student,
                           schoolClass, period,
                           true /* checkout */, null /* dateRange */,
                           true /* includeCaption */);
                  if (!checkoutString.isEmpty()) {
                     str.append("Attendance check-out" + classString + "\n");
                     str.append(checkoutString);
                     str.append("\n\n");
                  }

                  // Time in class depends on the check-out view and the time-in-class setting
                  // only. It is written even when the check-out section above came out empty.
                  if (settings.isShowTimeInClassButton()) {
                     String timeInClassString = ExportCsv.csvOfTimesInClassForStudent(student,
                        schoolClass, period, null /* dateRange */,
                        true /* includeCaption */);
                     if (!timeInClassString.isEmpty()) {
                        str.append("Time in Class" + classString + "\n");
                        str.append(timeInClassString);
                        str.append("\n\n");
                     }
                  }
               }
            }
         }
         if (settings.isReportAika()) {
            String aikaString = ExportCsv.csvOfAikasForStudent(student,
                  schoolClass, period, null /* dateRange */,
                  true /* includeCaption */);
            if (!aikaString.isEmpty()) {
               str.append("Activity" + classString + "\n");
               str.append(aikaString);
               str.append("\n\n");
            }
         }
         if (settings.isTrackBehavior()) {
            String behaviorString = ExportCsv.csvOfBehaviorsForStudent(student,
                  schoolClass, period, null /* dateRange */,
                  true /* includeCaption */);
            if (!behaviorString.isEmpty()) {
               str.append("Behavior" + classString + "\n");
               str.append(behaviorString);
               str.append("\n\n");
            }
         }
         if (settings.isTrackGrading()) {
            String gradingString = ExportCsv.csvOfGradingsForStudent(student,
                  schoolClass, period, null /* dateRange */,
                  true /* includeCaption */);
            if (!gradingString.isEmpty()) {
               str.append("Grading" + classString + "\n");
               str.append(gradingString);
            }
         }

      } else {
         // History export ignores the per-section settings and serializes the page's current
         // mListItems, so it reflects whatever the page has loaded. The last argument compares
         // Period references and is true when exporting a period other than the one the activity
         // shows.
         str = new StringBuilder(ExportCsv.csvOfFeed(getCurrentPage().mListItems,
            student, schoolClass, period, studentClasses,
            ((ReportPageFragment) getCurrentPage()).getAllClasses(),
               period != mPeriod));
      }
      return str.toString();
   }

   @Override
   public void exportCsvForPeriod(Period period) {
      StringBuilder str = new StringBuilder();

      Student student = getCurrentPage().getStudent();
      // File name is the mode, the student name and the period name joined by " - ", for example
      // "History - <student> - <period>".
      String filename = (mApp.isStatisticsView() ? "Statistics" : "History") +
         " - " + student.getName() + " - " + period.getName();

      // A single fixed class passes no class list. Otherwise every class of the student is
      // exported in turn, each followed by two blank lines. The page holds the class shown.
      if (getCurrentPage().mClass != null)
         str.append(_csvStringForClass(student, getCurrentPage().mClass, period,
            null /* studentClasses */));
      else {
         // In history view each iteration passes the same page items to csvOfFeed, with a
         // different class and the full class list.
         ArrayList<SchoolClass> classes =
               getCurrentPage().getStudentClasses();
         for (SchoolClass classForTitle : classes) {
            str.append(_csvStringForClass(student, classForTitle, period,
               classes));
            str.append("\n\n");
         }
      }
      // The activity is passed as the Context for writing the file.
      ExportCsv.writeCsv(str.toString(), filename, this);
   }

   /**
    * List row that opens a statistics section. mClass holds the class only on multi-class pages,
    * so single-class pages show headers without a class name.
    */
   public static class SectionHeaderListItem extends StudentStatisticsActivity.ListItem {
      /**
       * The constant order has no effect on adapter view types, which come from ItemType.ordinal.
       */
      public enum SectionType {
         Date,
         Attendance,
         Checkout,
         TimeInClass,
         Aika,
         Behavior,
         Grading,
      }

      /**
       * Chooses the header's string resource when the row is bound.
       */
      SectionType mSectionType;

      /**
       * Setting mType to SectionHeader makes the adapter inflate row_section for this item.
       */
      SectionHeaderListItem(SectionType sectionType, SchoolClass schoolClass) {
         mType = ItemType.SectionHeader;
         mSectionType = sectionType;
         mClass = schoolClass;
      }
   }

   /**
    * One pager page for the student. It builds its own mListItems, owns the RecyclerView adapter
    * and handles the admin-only report data request.
    */
   public static class ReportPageFragment extends StatisticsFragment
      implements WebRequest.WebRequestListener {
      /**
       * Non-null while a report data request is in flight. It stops a second request from starting
       * and is cleared in both the success and failure callbacks.
       */
      private GetSchoolStudentReportDataRequest mGetSchoolStudentReportDataRequest;
      /**
       * Snapshot of the check-out view setting from the last build, passed to each feed item's
       * getTitle when binding.
       */
      private boolean mHasCheckouts;

      @Override
      StudentReportActivity getPagerActivity() {
         return (StudentReportActivity) this.mPagerActivity;
      }

      /**
       * Appends to mListItems, so it must be called before the section's own items are added.
       */
      private void _addSectionHeader(SectionHeaderListItem.SectionType sectionType,
         SchoolClass schoolClass) {
         SectionHeaderListItem sectionHeaderListItem =
            new SectionHeaderListItem(sectionType, schoolClass);
         this.mListItems.add(sectionHeaderListItem);
      }

      /**
       * Falls back to the current user's student when the base class has none, and asserts the
       * result is non-null.
       */
      @Override
      public Student getStudent() {
         Student student = super.getStudent();
         if (student == null)
            student = App.getInstance().getCurrentUser().getStudent();
         Utils.assertTrue(student != null);
         return student;
      }

      /**
       * Returns true only when a new request was started. In that case initStatistics leaves the
       * list with just its header, and webRequestCompleted rebuilds the page. Non-admins, a
       * request already in flight, or a missing term id all return false, so the page builds from
       * local data.
       */
      private boolean _fetchSchoolStudentReportData() {
         String termName = mUser.uuidFromTermName(mUser.getCurrentTermName());
         if (termName == null) {
            // A term name without a uuid is treated as an impossible state: report it and build
            // locally.
            Utils.wtf();
            return false;
         } else if (mApp.isAdmin()) {
            if (this.getStudent() != null &&
               this.mGetSchoolStudentReportDataRequest == null) {
               // Progress is shown here and hidden in both webRequestCompleted and
               // webRequestFailed.
               mPagerActivity.showProgress();
               this.mGetSchoolStudentReportDataRequest =
                  new GetSchoolStudentReportDataRequest();
               this.mGetSchoolStudentReportDataRequest.setListener(this);
               // Query parameters are the uuid looked up for the current term and the student's
               // web id.
               this.mGetSchoolStudentReportDataRequest.run(
                  "term=" + termName,
                  "studentids=" + this.getStudent().getWebId());
               return true;
            }
         }

         return false;
      }

      @Override
      void initStatistics() {
         // Only the current page touches the activity's unit-button flags. Other pages are built
         // too and must not change the toolbar.
         if (isCurrentPage()) {
            getPagerActivity()._showAttendanceUnitButton = false;
            getPagerActivity()._showGradingUnitButton = false;
         }

         _initMembers();

         // Each build starts a new list with the header row, so rebuilding never stacks old rows.
         mListItems = new ArrayList<>();
         addHeaderItem();

         // The || stops before any fetch on non-current pages, so only the current page ever
         // starts a request.
         if (!isCurrentPage() ||
             !_fetchSchoolStudentReportData()) {

            _initClasses();

            TeacherSettings settings = mTeacher.getSettings();
            // Statistics sections are built only for the current page. Any other page, and every
            // page in history view, builds the feed instead.
            if (mApp.isStatisticsView() && isCurrentPage()) {
               // A page fixed to one class reports just that class; otherwise every class of the
               // student is reported in turn.
               ArrayList<SchoolClass> classes = (mClass != null) ?
                  new ArrayList<>(
                     List.of(mClass)) :
                  this.getStudentClasses();

               for (SchoolClass schoolClass : classes) {
                  // Headers carry the class only when the page spans several classes; on
                  // multi-class pages a grading header then reads "<grading title> - Math".
                  SchoolClass schoolClassForItem = (mClass == null) ? schoolClass : null;
                  boolean hasAttendance = false, hasCheckout = false;
                  if (settings.isTrackAttendance()) {
                     ArrayList<ListItem> items =
                        initAttendanceStatistics(schoolClass,
                           false, true /* alwaysShow */);
                     if (!items.isEmpty()) {
                        hasAttendance = true;
                        _addSectionHeader(SectionHeaderListItem.SectionType.Attendance,
                           schoolClassForItem);
                        this.mListItems.addAll(items);
                        if (isCurrentPage())
                           getPagerActivity()._showAttendanceUnitButton = true;
                     }
                  }
                  // The check-out section depends only on the check-out view setting, not on
                  // attendance tracking. The hasAttendance and hasCheckout flags restart at false
                  // for each class.
                  if (settings.isShowCheckoutView()) {
                     ArrayList<ListItem> items =
                        initAttendanceStatistics(schoolClass,
                              true, true /* alwaysShow */);
                     if (!items.isEmpty()) {
                        hasCheckout = true;
                        _addSectionHeader(SectionHeaderListItem.SectionType.Checkout,
                           schoolClassForItem);
                        this.mListItems.addAll(items);
                     }
                     if (settings.isShowTimeInClassButton()) {
                        // Time in class needs both check-ins and check-outs
                        if (hasAttendance && hasCheckout) {
                           ArrayList<ListItem> items2 =
                                 initTimeInClassStatistics(schoolClass,
                                    true /* alwaysShow */);
                           if (!items2.isEmpty()) {
                              _addSectionHeader(SectionHeaderListItem.SectionType.TimeInClass,
                                 schoolClassForItem);
                              this.mListItems.addAll(items2);
                           }
                        }
                     }
                  }

                  if (settings.isReportAika()) {
                     ArrayList<ListItem> items =
                        initAikaStatistics(schoolClass, true /* alwaysShow */);
                     if (!items.isEmpty()) {
                        _addSectionHeader(SectionHeaderListItem.SectionType.Aika,
                           schoolClassForItem);
                        this.mListItems.addAll(items);
                     }
                  }
                  if (settings.isTrackBehavior()) {
                     ArrayList<ListItem> items =
                        initBehaviorStatistics(schoolClass, true /* alwaysShow */);
                     if (!items.isEmpty()) {
                        _addSectionHeader(SectionHeaderListItem.SectionType.Behavior,
                           schoolClassForItem);
                        this.mListItems.addAll(items);
                     }
                  }
                  if (settings.isTrackGrading()) {
                     ArrayList<ListItem> items =
                        initGradingStatistics(schoolClass, true /* alwaysShow */);
                     if (!items.isEmpty()) {
                        _addSectionHeader(SectionHeaderListItem.SectionType.Grading,
                           schoolClassForItem);
                        this.mListItems.addAll(items);
                        // The grading unit button appears only if at least one class produced
                        // grading items.
                        if (isCurrentPage())
                           getPagerActivity()._showGradingUnitButton = true;
                     }
                  }
               }

            } else {
               PageFragment pageFragment =
                  mPagerActivity.mPagerAdapter.getCurrentPage();
               // True when the pager's current page is another fragment. Then the feed is built on
               // the transaction path without prefetching photos, so off-screen pages do not start
               // downloads. When there is no current page yet, the activity's period is used and
               // photos are prefetched.
               boolean otherPageIsCurrent = pageFragment != null &&
                  pageFragment != this;
               _initFeed(otherPageIsCurrent);

               if (settings.isTrackGrading() && isCurrentPage()) {
                  // Stops at the first grading feed item; one is enough to show the button.
                  for (ListItem listItem : this.mListItems) {
                     if (listItem.mType == ItemType.FeedItem) {
                        Feed.Item item = (Feed.Item) listItem;
                        if (item.getType() == Feed.Item.Type.Grading) {
                           getPagerActivity()._showGradingUnitButton = true;
                           break;
                        }
                     }
                  }
               }
            }

            // Set after either path, so each bind sees the setting as of the last build.
            mHasCheckouts = settings.isShowCheckoutView();
         }
      }

      /**
       * All classes from the database, passed to Feed and to csvOfFeed alongside the student's
       * classes.
       */
      protected ArrayList<SchoolClass> getAllClasses() {
         return BaseActivity.getDb().loadAllClasses();
      }

      /**
       * Refreshes references from the App singleton and the activity. It runs at the start of both
       * initStatistics and _initFeed, because onSlideOut calls _initFeed directly. mMultiClass is
       * true exactly when the page has no fixed class.
       */
      private void _initMembers() {
         mApp = App.getInstance();
         mUser = mApp.getCurrentUser();
         mTeacher = getPagerActivity().mTeacher;

         mMultiClass = (this.mClass == null);
      }

      /**
       * The Feed is constructed with this page's mListItems and the instance is not kept. The true
       * path uses a Period with zero bounds and no photo prefetch; the false path uses the
       * activity's current period and then prefetches photos.
       */
      private void _initFeed(boolean transaction) {
         _initMembers();
         if (transaction) {
            new Feed(this.getStudent(), mTeacher, this.mClass,
               new Period(mTeacher, null, null, 0L, 0L),
               this.getStudentClasses(), getAllClasses(), this.mListItems);
         } else {
            new Feed(this.getStudent(), mTeacher,
                  this.mClass,
                  this.getPagerActivity().mPeriod,
                  this.getStudentClasses(), getAllClasses(), this.mListItems);

            _prefetchPhotos();
         }
      }

      /**
       * Prefetches the student's photo, and in history view also the medium-size images of class
       * and student notes that have an image whose image id is 0.
       */
      private void _prefetchPhotos() {
         mPagerActivity.prefetchStudentPhoto(this.getStudent());

         if (!mApp.isStatisticsView()) {
            int delay = 0;
            // Each scheduled download goes one second after the previous one; three such notes
            // start at 0, 1000 and 2000 ms. Items that are skipped do not add to the delay.
            for (ListItem item : mListItems) {
               if (item.mType == ItemType.FeedItem) {
                  Feed.Item feedItem = (Feed.Item) item;
                  if (feedItem.getType() == Feed.Item.Type.ClassNote ||
                     feedItem.getType() == Feed.Item.Type.StudentNote) {
                     PhotoObject photoObject =
                        (PhotoObject) feedItem.getDataObject();
                     if (photoObject.hasImage() &&
                        photoObject.getImageId() == 0) {
                        // Stagger the downloads one second apart
                        new Handler().postDelayed(() -> {
                           BaseActivity.getWeb().getImage(photoObject,
                              Photo.ImageSize.Medium);
                        }, delay);
                        delay += 1000;
                     }
                  }
               }
            }
         }
      }

      /**
       * Pages fixed to one class are titled with its name; multi-class pages return null.
       */
      @Override
      public String getTitle() {
         return (mClass != null) ?
            mClass.getName() : null;
      }

      @Override
      public View onCreateView(LayoutInflater inflater, ViewGroup container,
         Bundle savedInstanceState) {

         // The adapter below reads mListItems each time it is called, so replacing the list and
         // calling notifyDataSetChanged is enough to redraw the page.
         super.initView(inflater, container, mApp.isStatisticsView());

         mRecycler.setAdapter(new RecyclerView.Adapter() {
            @Override
            public int getItemCount() {
               // While printing, at most 100 rows are rendered; 250 items print as 100.
               return mApp.isPrinting() ?
                  Math.min(mListItems.size(), 100) :
                  mListItems.size();
            }

            @Override
            public int getItemViewType(int position) {
               // The view type is the ItemType ordinal, and onCreateViewHolder and
               // onBindViewHolder turn it back with ItemType.values().
               return mListItems.get(position).mType.ordinal();
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
               int viewType) {
               LayoutInflater inflater = (LayoutInflater) mPagerActivity
                  .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
               ItemType type = ItemType.values()[viewType];

               switch (type) {
                  case SectionHeader: {
                     View view =
                        inflater.inflate(R.layout.row_section, parent, false);

                     return new SectionHeaderViewHolder(view);
                  }
                  case FeedItem: {
                     View view =
                         inflater.inflate(R.layout.row_feed, parent, false);
                     return new FeedItemViewHolder(view);
                  }
                  case Header:
                     return onCreateHeaderViewHolder(parent, viewType);

                  case Attendance:
                  case Checkout:
                  case TimeInClass:
                     return onCreateAttendanceViewHolder(parent, viewType);

                  case Aika:
                     return onCreateAikaViewHolder(parent, viewType);

                  case Behavior:
                     return onCreateBehaviorViewHolder(parent, viewType);

                  case Grading:
                     return onCreateGradingViewHolder(parent, viewType);

                  // Every type not listed above, including GradingHelp, gets the grading help
                  // holder.
                  default: // ItemType.GradingHelp:
                     return onCreateGradingHelpViewHolder(parent, viewType);
               }
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder viewHolder,
               int position) {
               // Without an account nothing is bound; a row keeps its inflated layout or whatever
               // it last showed.
               if (!mApp.hasAccount())
                  return;

               // Classes used to resolve class names and ids for this row: the fixed class alone,
               // or all of the student's classes.
               ArrayList<SchoolClass> classes;
               if (ReportPageFragment.this.mClass != null)
                  classes = new ArrayList<>(
                     List.of(ReportPageFragment.this.mClass));
               else
                  classes = getStudentClasses();

               int itemViewType = getItemViewType(position);
               ItemType itemType = ItemType.values()[itemViewType];
               switch (itemType) {
                  case SectionHeader: {
                     SectionHeaderViewHolder sectionHeaderViewHolder =
                        (SectionHeaderViewHolder) viewHolder;
                     // Section header rows come from two sources: SectionHeaderListItem in
                     // statistics view, and a Feed.Item of header type in history view, whose text
                     // comes from the feed item itself.
                     if (mApp.isStatisticsView()) {
                        ListItem listItem = mListItems.get(position);
                        if (!(listItem instanceof SectionHeaderListItem)) {
                           Utils.wtf();
                           sectionHeaderViewHolder.mText.setText(null);

                        } else {
                           SectionHeaderListItem sectionHeaderItem =
                              (SectionHeaderListItem) listItem;
                           int resource = 0;
                           switch (sectionHeaderItem.mSectionType) {
                              case Attendance:
                                 resource = mTeacher.getSettings()
                                    .isShowCheckoutView() ? R.string.attendance_check_in :
                                    R.string.attendance;
                                 break;
                              case Checkout:
                                 resource = R.string.attendance_check_out;
                                 break;
                              case Aika:
                                 resource = R.string.aika;
                                 break;
                              case Behavior:
                                 resource = R.string.behavior;
                                 break;
                              case Grading:
                                 resource = R.string.grading;

                                 break;
                              case TimeInClass:
                                 resource = R.string.time_in_class_title;
                                 break;
                           }
                           String string = getString(resource);
                           // The class suffix is added only on multi-class pages, since
                           // single-class headers are created with a null class.
                           if (sectionHeaderItem.mClass != null) {
                              string += " - " + sectionHeaderItem.mClass.getName();
                           }

                           sectionHeaderViewHolder.mText.setText(string);
                        }
                     } else {
                        ListItem listItem = mListItems.get(position);
                        if (!(listItem instanceof Feed.Item)) {
                           Utils.wtf();
                           sectionHeaderViewHolder.mText.setText(null);
                        } else {
                           Feed.Item feedItem = (Feed.Item) listItem;
                           sectionHeaderViewHolder.mText.setText(
                              feedItem.getText(mClass, classes));
                        }
                     }
                     break;
                  }
                  case FeedItem: {
                     FeedItemViewHolder feedItemViewHolder =
                        (FeedItemViewHolder) viewHolder;

                     Feed.Item listItem = (Feed.Item) mListItems.get(position);
                     // The previous row is passed to isOrphanNote so a note can be judged against
                     // the item before it; the first row has none.
                     Feed.Item lastItem = (position > 0) ?
                        (Feed.Item) mListItems.get(position - 1) :
                        null;

                     boolean hasImage =
                        listItem.getDataObject().hasImage();
                     boolean isOrphanNote = listItem.isOrphanNote(lastItem);

                     // The divider marks the first item of a new time.
                     feedItemViewHolder.mDivider.setVisibility(
                        listItem.isNewTime() ?
                           View.VISIBLE :
                           View.GONE);

                     listItem.setIcon(feedItemViewHolder.mIcon, isOrphanNote);

                     // The class name goes into the title only on multi-class pages and only at a
                     // new time.
                     Spanned title = listItem.getTitle(mHasCheckouts,
                        mMultiClass && listItem.isNewTime(),
                        isOrphanNote, classes);
                     // A missing or empty title switches the row to the centered text view, and
                     // such a row is asserted to have no image.
                     boolean hideText = title == null ||
                        title.length() == 0;
                     feedItemViewHolder.mTitleText.setText(title);
                     feedItemViewHolder.mTitleText.setVisibility(hideText ?
                        View.GONE :
                        View.VISIBLE);

                     feedItemViewHolder.mPhoto.setVisibility(hasImage ?
                        View.VISIBLE :
                        View.GONE);
                     if (hasImage) {
                        PhotoObject photoObject =
                           (PhotoObject) listItem.getDataObject();
                        photoObject.setPhotoInView(mPagerActivity,
                           feedItemViewHolder.itemView, false, false);
                     }

                     Spanned text = listItem.getText(listItem.mClass, classes);
                     feedItemViewHolder.mText.setVisibility(hideText ?
                        View.GONE :
                        View.VISIBLE);
                     feedItemViewHolder.mCenteredText.setVisibility(hideText ?
                        View.VISIBLE :
                        View.GONE);
                     if (!hideText) {
                        feedItemViewHolder.mText.setText(text);
                        Utils.linkify(feedItemViewHolder.mText);
                     } else {
                        Utils.assertTrue(!hasImage);
                        feedItemViewHolder.mCenteredText.setText(text);
                        Utils.linkify(feedItemViewHolder.mCenteredText);
                     }

                     // Points are hidden first on every bind because holders are recycled. Then
                     // they show the grading value for gradings without a description, or the
                     // duration for activities.
                     feedItemViewHolder.mPoints.setVisibility(View.GONE);
                     if (listItem.getType() == Feed.Item.Type.Grading) {
                        Grading grading = (Grading) listItem.getDataObject();
                        if (!grading.hasDescription()) {
                           feedItemViewHolder.mPoints.setVisibility(
                              View.VISIBLE);
                           feedItemViewHolder.mPoints.setText(
                              grading
                                 .getCompleteStringValue(
                                 SchoolClass.classFromClassId(
                                    grading.getClassId(),
                                    classes), false));
                        }
                     } else if (listItem.getType() == Feed.Item.Type.Aika) {
                        Aika aika = (Aika) listItem.getDataObject();
                        feedItemViewHolder.mPoints.setText(
                           aika.getDurationString());
                        feedItemViewHolder.mPoints.setVisibility(
                           View.VISIBLE);
                     }

                     break;
                  }
                  case Header:
                     onBindHeaderViewHolder(viewHolder);
                     break;

                  case Attendance:
                  case Checkout:
                     onBindAttendanceViewHolder(viewHolder, position);
                     break;

                  case TimeInClass: {
                     // Bind as an attendance row with time-in-class temporarily enabled
                     boolean timeInClass = mApp.isTimeInClass();
                     mApp.setTimeInClass(true);
                     onBindAttendanceViewHolder(viewHolder, position);
                     // Restoring the saved value right after the bind keeps every other attendance
                     // row under the user's own time-in-class setting.
                     mApp.setTimeInClass(timeInClass);
                  }
                  break;

                  case Aika:
                     onBindAikaViewHolder(viewHolder, position);
                     break;

                  case Behavior:
                     onBindBehaviorViewHolder(viewHolder, position);
                     break;

                  case Grading:
                     onBindGradingViewHolder(viewHolder, position);
                     break;

                  case GradingHelp:
                     onBindGradingHelpViewHolder(viewHolder, position);
                     break;

                  default:
                     Utils.wtf();
                     break;
               }
            }
         });

         return mView;
      }

      @Override
      public void webRequestCompleted(WebRequest request, Object responseObject) {
         if (request instanceof GetRequest) {
            GetRequest getRequest = (GetRequest) request;
            WebService.RequestType requestType = getRequest.getRequestType();
            switch (requestType) {
               case GetSchoolStudentReportData: {
                  GetSchoolStudentReportDataRequest.Response response =
                     (GetSchoolStudentReportDataRequest.Response)
                        responseObject;
                  // The response is processed for this page's student before the page is rebuilt.
                  response.process(this.getStudent(), mTeacher);

                  this.mPagerActivity.hideProgress();
                  StudentStatisticsActivity studentStatisticsActivity =
                     (StudentStatisticsActivity)this.mPagerActivity;
                  // The period list is rebuilt when it holds at most one entry.
                  if (studentStatisticsActivity.mPeriodItems.size() <= 1) {
                     studentStatisticsActivity.initPeriods();
                  }

                  ((StudentReportActivity) this.mPagerActivity)._updateView();

                  // The request field is cleared only after _updateView. During that rebuild
                  // _fetchSchoolStudentReportData still sees a request in flight, returns false
                  // and builds from the fetched local data instead of fetching again.
                  this.mGetSchoolStudentReportDataRequest = null;
               }
               break;

               default:
                  Utils.wtf();
                  break;
            }
         }
      }

      @Override
      public void webRequestFailed(WebRequest request, String msg) {
         if (request instanceof GetRequest) {
            GetRequest getRequest = (GetRequest) request;
            WebService.RequestType requestType = getRequest.getRequestType();
            switch (requestType) {
               case GetSchoolStudentReportData:
                  this.mPagerActivity.hideProgress();
                  this.mPagerActivity.showAlert(mApp.getString(
                     R.string.failed_to_fetch_student_report_data));
                  this.mGetSchoolStudentReportDataRequest = null;
                  break;

               default:
                  Utils.wtf();
                  break;
            }
         }
      }

      /**
       * Holds the single text view, with id rowview, of a row_section row.
       */
      private static class SectionHeaderViewHolder
         extends RecyclerView.ViewHolder {
         private final TextView mText;

         private SectionHeaderViewHolder(View rowView) {
            super(rowView);

            this.mText = rowView.findViewById(R.id.rowview);
         }
      }

      /**
       * Caches the views of a row_feed row so binding does not look them up again.
       */
      private static class FeedItemViewHolder extends RecyclerView.ViewHolder {
         private final TextView mDivider;
         private final AppCompatTextView mIcon;
         private final TextView mTitleText;
         private final ImageView mPhoto;
         private final TextView mText;
         private final TextView mCenteredText;
         private final TextView mPoints;

         private FeedItemViewHolder(View rowView) {
            super(rowView);

            mDivider = rowView.findViewById(R.id.divider);
            this.mIcon = rowView.findViewById(R.id.icon);
            this.mTitleText = rowView.findViewById(R.id.title);
            this.mPhoto = rowView.findViewById(R.id.photo);
            this.mText = rowView.findViewById(R.id.text);
            this.mCenteredText = rowView.findViewById(R.id.centered_text);
            this.mPoints = rowView.findViewById(R.id.points);
         }
      }
   }
}
