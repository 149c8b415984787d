/*
 * Builds one student's activity feed for a period. The constructor loads each kind of record the
 * teacher's settings enable (attendance, Aika, behavior, grading, grading descriptions, student
 * notes and class notes) and wraps each as an Item. It sorts them newest date first, then runs
 * fix-up passes over the shared mItems list in a fixed order: attendance-note reorder,
 * grading-description placement, duplicate removal, new-time flags and date headers. The result is
 * appended to the caller's list. Each Item then renders its own row through getTitle, getText and
 * setIcon, which read the flags those passes set.
 */
package org.zaldatro.trackccforandroid.objects;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.Calendars;
import org.zaldatro.trackccforandroid.Dates;
import org.zaldatro.trackccforandroid.DbHelper;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.TeacherSettings;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.activities.StudentStatisticsActivity;

public class Feed {
    /**
     * Working list filled and rearranged during construction; the passes after sorting rely on it
     * being in Item.Comparator order, and it is set to null once copied out, so the helpers work
     * only while the constructor runs.
     */
    private ArrayList<Item> mItems;

    /**
     * One feed row, either a date section header (Type.Date with no data object) or an entry
     * backed by a record; the inherited list item type is picked from this in the constructor.
     */
    public static class Item extends StudentStatisticsActivity.ListItem {
        /**
         * Declaration order matters: the comparator breaks ties on ordinal, so with equal date and
         * timestamp an Attendance sorts before an AttendanceNote, a Behavior before a BehaviorNote
         * and a Grading before a GradingNote, which isOrphanNote and _fixAttendanceNotesOrder
         * depend on.
         */
        public enum Type {
            Date,
            Attendance,
            AttendanceNote,
            Aika,
            Behavior,
            BehaviorNote,
            Grading,
            GradingNote,
            ClassNote,
            StudentNote
        }

        /**
         * Record date; items with equal values are grouped under one header by _insertDates.
         */
        private long mDate;
        /**
         * Timestamp that pairs an entry with its note and drives mNewTime; attendance and behavior
         * rows take the record's created time, the others its updated time, and date headers use
         * 0.
         */
        private long mUpdated;
        private Type mType;
        /**
         * Backing record, null for date headers; callers cast it according to mType.
         */
        private final DataObject mDataObject;
        /**
         * Set by Feed after construction for check-out attendance rows and their notes.
         */
        private boolean mIsCheckout;
        /**
         * Set by _setNewTimes; when true the title shows the type label and, if updated on the
         * same day, the time.
         */
        private boolean mNewTime;

        /**
         * Orders newest date first, then newest timestamp, then by Type ordinal; two Behavior rows
         * then fall back to behavior type order, and two Grading rows to grading type, with plain
         * gradings before descriptions because Boolean.compare ranks false first. Example: same
         * date, timestamps 200 and 100, sorts 200 then 100.
         */
        public static class Comparator implements java.util.Comparator<Item> {
            @Override
            public int compare(Item lhs, Item rhs) {
                int diff;

                diff = Long.compare(rhs.getDate(), lhs.getDate());
                if (diff == 0) {
                    diff = Long.compare(rhs.getUpdated(), lhs.getUpdated());
                }
                if (diff == 0) {
                    diff = Integer.compare(lhs.mType.ordinal(), rhs.mType.ordinal());
                }
                if (diff == 0 && lhs.mType == Type.Behavior && rhs.mType == Type.Behavior) {
                    Behavior lhsBehavior = (Behavior) lhs.mDataObject;
                    Behavior rhsBehavior = (Behavior) rhs.mDataObject;
                    diff = lhsBehavior.getBehaviorType().compareTo(rhsBehavior.getBehaviorType());
                }
                if (diff == 0 && lhs.mType == Type.Grading && rhs.mType == Type.Grading) {
                    Grading lhsGrading = (Grading) lhs.mDataObject;
                    Grading rhsGrading = (Grading) rhs.mDataObject;
                    diff = lhsGrading.getGradingType().compareTo(rhsGrading.getGradingType());
                    if (diff == 0) {
                        diff = Boolean.compare(lhsGrading.hasDescription(), rhsGrading.hasDescription());
                    }
                }
                return diff;
            }
        }

        /**
         * mIsCheckout and mNewTime both start false; Feed sets them later.
         */
        Item(long date, long updated, Type type, DataObject dataObject) {
            mDate = date;
            mUpdated = updated;
            mType = type;
            mDataObject = dataObject;
            mIsCheckout = false;

            // Date headers become section headers in the list; every other type is a feed row.
            if (mType == Type.Date) {
                super.mType = StudentStatisticsActivity.ItemType.SectionHeader;
            } else {
                super.mType = StudentStatisticsActivity.ItemType.FeedItem;
            }
        }

        public long getDate() {
            return mDate;
        }

        public void setDate(long date) {
            mDate = date;
        }

        public long getUpdated() {
            return mUpdated;
        }

        public void setUpdated(long updated) {
            mUpdated = updated;
        }

        public Type getType() {
            return mType;
        }

        public void setType(Type type) {
            mType = type;
        }

        public boolean isNewTime() {
            return mNewTime;
        }

        public DataObject getDataObject() {
            return mDataObject;
        }

        public boolean isCheckout() {
            return mIsCheckout;
        }

        /**
         * Tells description rows, which are still typed Grading, apart from plain gradings.
         */
        public boolean isGradingDescription() {
            return mType == Type.Grading && ((Grading) mDataObject).hasDescription();
        }

        /**
         * A note counts as attached only when the item right before it is its parent type with the
         * identical timestamp; _insertAttendance gives an attendance and its note the same created
         * time so they match. Other types return false. Example: an AttendanceNote at 500 after an
         * Attendance at 500 is attached, after one at 400 it is orphaned.
         */
        public boolean isOrphanNote(Item previousItem) {
            switch (mType) {
                case AttendanceNote: {
                    return previousItem == null || previousItem.getType() != Type.Attendance || previousItem.getUpdated() != mUpdated;
                }
                case BehaviorNote: {
                    return previousItem == null || previousItem.getType() != Type.Behavior || previousItem.getUpdated() != mUpdated;
                }
                case GradingNote: {
                    return previousItem == null || previousItem.getType() != Type.Grading || previousItem.getUpdated() != mUpdated;
                }
            }
            return false;
        }

        /**
         * Builds an HTML title from a bold label chosen by type, then the Aika start time or, for
         * a new-time row updated on its own date, the time of day, then an optional class line.
         * showAttendance switches note labels between the parent type and generic notes.
         */
        public Spanned getTitle(boolean attendanceIn, boolean showClassInHeader, boolean showAttendance,
                                ArrayList<SchoolClass> classes) {

            int id = 0;
            long classId = mDataObject.getClassId();
            String bold = "";

            switch (mType) {
                case Attendance: {
                    // Check-out wins over the attendanceIn label.
                    if (mIsCheckout) {
                        id = R.string.attendance_check_out;
                    } else if (attendanceIn) {
                        id = R.string.attendance_check_in;
                    } else {
                        id = R.string.attendance;
                    }
                    break;
                }
                case AttendanceNote: {
                    id = showAttendance ? R.string.attendance : R.string.notes;
                    break;
                }
                case Aika: {
                    id = R.string.aika;
                    break;
                }
                case Behavior: {
                    // Only a behavior that starts a new time group gets a label; later ones in the
                    // group have none.
                    if (mNewTime) {
                        id = R.string.behavior;
                    }
                    break;
                }
                case BehaviorNote: {
                    id = showAttendance ? R.string.behavior : R.string.notes;
                    break;
                }
                case Grading: {
                    if (((Grading) mDataObject).hasDescription()) {
                        id = R.string.description;
                        // Descriptions never show the class line, whatever the caller passed.
                        showClassInHeader = false;
                    } else if (mNewTime) {
                        id = R.string.grading;
                    }
                    break;
                }
                case GradingNote: {
                    id = showAttendance ? R.string.grading : R.string.notes;
                    break;
                }
                case ClassNote: {
                    id = R.string.class_note;
                    break;
                }
                case StudentNote: {
                    id = R.string.student_note;
                    break;
                }
                default: {
                    Utils.wtf();
                }
            }

            // id 0 means no label, so the title may start directly with the time or class line.
            if (id != 0) {
                // The label is wrapped in bold HTML tags and followed by a space before the time.
                bold = "<b>" + App.getContext().getString(id) + "</b> ";
            }

            String title = bold;
            if (mType == Type.Aika) {
                title += ((Aika) mDataObject).getStartTimeString();
            } else if (mNewTime && Calendars.equalDays(mDate, mUpdated)) {
                title += Dates.toTimeOnlyString(mUpdated);
            }

            // Class id 0 means no class; an id not found in classes adds nothing.
            if (showClassInHeader && classId != 0) {
                SchoolClass schoolClass = SchoolClass.classFromClassId(classId, classes);
                if (schoolClass != null) {
                    title += "<br>" + App.getContext().getString(R.string.Class) + ": " + schoolClass.getName();
                }
            }

            // Parsed through Utils.spannedFromHtml so the bold and line-break tags take effect.
            return Utils.spannedFromHtml(title);
        }

        /**
         * Returns the row body: the weekday for headers, a rendered value for attendance, Aika,
         * behavior and plain gradings, or the stored text for notes, descriptions, class notes and
         * student notes, which are italic. When schoolClass is null it is looked up from the
         * record's class id and passed to those renderers.
         */
        public Spanned getText(SchoolClass schoolClass, ArrayList<SchoolClass> allClasses) {
            String text = "";
            boolean italic = false;
            if (schoolClass == null && mDataObject != null) {
                schoolClass = SchoolClass.classFromClassId(mDataObject.getClassId(), allClasses);
            }

            switch (mType) {
                case Date: {
                    text = Dates.toWeekdayString(mDate);
                    break;
                }
                case Attendance: {
                    Attendance attendance = (Attendance) mDataObject;
                    text = attendance.getValue().toString(schoolClass, mIsCheckout, attendance.isSelfReported(), attendance.isParentReported());
                    break;
                }
                case AttendanceNote: {
                    Attendance attendance = (Attendance) mDataObject;
                    // Attendance notes pass through Utils.stripCodes; other note texts are shown
                    // as stored.
                    text = Utils.stripCodes(attendance.getNotes());
                    italic = true;
                    break;
                }
                case Aika: {
                    Aika aika = (Aika) mDataObject;
                    text = aika.getString(schoolClass);
                    break;
                }
                case Behavior: {
                    Behavior behavior = (Behavior) mDataObject;
                    text = behavior.getBehaviorType().toString(schoolClass);
                    break;
                }
                case BehaviorNote: {
                    Behavior behavior = (Behavior) mDataObject;
                    text = behavior.getNotes();
                    italic = true;
                    break;
                }
                case Grading: {
                    Grading grading = (Grading) mDataObject;
                    if (grading.hasDescription()) {
                        text = grading.getNotes();
                        italic = true;
                    } else {
                        text = grading.getGradingType().toString(schoolClass);
                    }
                    break;
                }
                case GradingNote: {
                    Grading grading = (Grading) mDataObject;
                    text = grading.getNotes();
                    italic = true;
                    break;
                }
                case ClassNote: {
                    ClassNote classNote = (ClassNote) mDataObject;
                    text = classNote.getText();
                    italic = true;
                    break;
                }
                case StudentNote: {
                    StudentNote studentNote = (StudentNote) mDataObject;
                    text = studentNote.getText();
                    italic = true;
                    break;
                }
                default: {
                    Utils.wtf();
                }
            }

            // Null text becomes empty so the builder and text.length() below have a string to work
            // with.
            if (text == null) {
                text = "";
            }
            SpannableStringBuilder spannableText = new SpannableStringBuilder(text);
            // A NORMAL span is applied to non-italic text too, so each result carries one style
            // span over its full length.
            StyleSpan span = new StyleSpan(italic ? Typeface.ITALIC : Typeface.NORMAL);
            spannableText.setSpan(span, 0, text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

            return spannableText;
        }

        /**
         * Resets the view to visible with no text, then sets a background per type. Note rows show
         * their parent's icon only when showAttendance is true and are otherwise INVISIBLE, which
         * keeps their space in the layout; grading descriptions are always INVISIBLE.
         */
        public void setIcon(TextView textView, boolean showAttendance) {
            textView.setText("");
            textView.setVisibility(View.VISIBLE);

            switch (mType) {
                case Date: {
                    break;
                }
                case Attendance: {
                    Attendance attendance = (Attendance) mDataObject;
                    textView.setBackgroundResource(attendance.getImageId());
                    break;
                }
                case AttendanceNote: {
                    if (showAttendance) {
                        textView.setBackgroundResource(R.drawable.icon_36x36_attendance);
                    } else {
                        textView.setVisibility(View.INVISIBLE);
                    }
                    break;
                }
                case Aika: {
                    textView.setBackgroundResource(R.drawable.icon_46x46_activity);
                    break;
                }
                case Behavior: {
                    Behavior behavior = (Behavior) mDataObject;
                    Behavior.setBehaviorIcon(textView, behavior.getValue());
                    break;
                }
                case BehaviorNote: {
                    if (showAttendance) {
                        textView.setBackgroundResource(R.drawable.icon_36x36_behavior);
                    } else {
                        textView.setVisibility(View.INVISIBLE);
                    }
                    break;
                }
                case ClassNote: {
                    textView.setBackgroundResource(R.drawable.icon_36x36_notesclass);
                    break;
                }
                case Grading: {
                    Grading grading = (Grading) mDataObject;
                    if (grading.hasDescription()) {
                        textView.setVisibility(View.INVISIBLE);
                    } else {
                        textView.setBackgroundResource(R.drawable.icon_36x36_grading);
                    }
                    break;
                }
                case GradingNote: {
                    if (showAttendance) {
                        textView.setBackgroundResource(R.drawable.icon_36x36_grading);
                    } else {
                        textView.setVisibility(View.INVISIBLE);
                    }
                    break;
                }
                case StudentNote: {
                    textView.setBackgroundResource(R.drawable.icon_36x36_notesstudent);
                    break;
                }
                default: {
                    textView.setVisibility(View.INVISIBLE);
                    break;
                }
            }
        }
    }


    /**
     * Adds an Attendance row when a value was recorded or notes exist, so a NotRecorded entry
     * still appears if it has notes. The notes get their own AttendanceNote row with the same date
     * and created time, which keeps the two adjacent after sorting and lets isOrphanNote pair
     * them; both rows carry the checkout flag.
     */
    private void _insertAttendance(Attendance attendance, boolean checkout) {
        boolean hasNotes = !TextUtils.isEmpty(attendance.getNotes());
        if (attendance.getValue() != Attendance.AttendanceValue.NotRecorded || hasNotes) {
            Item newItem = new Item(attendance.getDate(), attendance.getCreated(), Item.Type.Attendance, attendance);
            newItem.mIsCheckout = checkout;
            mItems.add(newItem);

            // Also add attendance note as separate entry
            if (hasNotes) {
                newItem = new Item(attendance.getDate(), attendance.getCreated(), Item.Type.AttendanceNote, attendance);
                mItems.add(newItem);
                newItem.mIsCheckout = checkout;
            }
        }
    }

    /**
     * Loads either the class-level records (report) or the student's own records for the period
     * and the check-in or check-out kind. Without a filter class, class records are narrowed to
     * classIds; student records are returned as loaded.
     */
    private ArrayList<Attendance> _loadAttendances(Student student, SchoolClass filterClass, Period period,
                                                   ArrayList<Long> classIds, boolean checkout, boolean report) {
        DbHelper db = App.getInstance().getDb();
        ArrayList<Attendance> attendances;
        if (report) {
            attendances = db.loadClassAttendanceByPeriod(filterClass, period.getStartDate(), period.getEndDate(),
                    checkout);
        } else {
            attendances = db.loadAttendanceByPeriod(student, filterClass, period.getStartDate(),
                    period.getEndDate(), checkout);
        }

        if (filterClass == null && report) {
            ArrayList<Attendance> classAttendances = new ArrayList<>();
            for (Attendance attendance : attendances) {
                if (classIds.contains(attendance.getClassId())) {
                    classAttendances.add(attendance);
                }
            }
            return classAttendances;
        }

        return attendances;
    }

    /**
     * Merges class records with the student's records by date, expecting both lists in ascending
     * date order because p only moves forward. Each class date yields the student's record for
     * that date if one exists, otherwise the class record marked Present. Example: class dates 1,
     * 2, 3 and student date 2 give Present, the student's value, Present. Matching uses the date
     * alone.
     */
    private void _insertAttendances(Student student, SchoolClass filterClass, Period period,
                                    ArrayList<Long> classIds, boolean checkout) {
        ArrayList<Attendance> reportAttendances = _loadAttendances(student, filterClass, period,
                classIds, checkout, true);
        ArrayList<Attendance> studentAttendances = _loadAttendances(student, filterClass, period,
                classIds, checkout, false);

        int p = 0;

        for (Attendance attendance : reportAttendances) {
            while (p < studentAttendances.size() && studentAttendances.get(p).getDate() < attendance.getDate()) {
                p++;
            }
            if (p < studentAttendances.size() && studentAttendances.get(p).getDate() == attendance.getDate()) {
                _insertAttendance(studentAttendances.get(p), checkout);
                // Consumed so the next class date is compared with the following student record.
                p++;
            } else {
                // Changes the loaded class record itself, which is then inserted as the student's
                // entry.
                attendance.setValue(Attendance.AttendanceValue.Present);
                _insertAttendance(attendance, checkout);
            }
        }
        while (p < studentAttendances.size()) {
            // Remaining student records without a class report are ignored.
            p++;
        }
    }

    /**
     * Walks backward, inserting a Date header before the first item of each run of equal dates;
     * going backward means insertions never shift the indices still to visit. Example: dates 5, 5,
     * 3 become H5, 5, 5, H3, 3. Runs are found only among neighbours, so this must follow sorting.
     */
    private void _insertDates() {
        Item lastItem;
        for (int p = mItems.size() - 1; p >= 0; p--) {
            Item item = mItems.get(p);
            if (p > 0) {
                lastItem = mItems.get(p - 1);
                if (item.mDate == lastItem.mDate) {
                    continue;
                }
            }
            // Headers use timestamp 0 and no data object.
            Item dateItem = new Item(item.mDate, 0, Item.Type.Date, null);
            mItems.add(p, dateItem);
        }
    }

    /**
     * True for two behavior notes on the same date; item1 is the one sorted just before item2.
     */
    private boolean _hasNewerBehaviorNote(Item item1, Item item2) {
        return (item1.getType() == Item.Type.BehaviorNote &&
                item2.getType() == Item.Type.BehaviorNote &&
                item1.getDate() == item2.getDate());
    }

    /**
     * A Grading with non-null notes is orphaned unless the item before it is a Grading on the same
     * date whose notes are null; this tests getNotes, not hasDescription.
     */
    private boolean _isOrphanDescription(Item item, Item previousItem) {
        return item.getType() == Item.Type.Grading &&
                ((Grading) item.getDataObject()).getNotes() != null &&
                (previousItem == null ||
                        previousItem.getType() != Item.Type.Grading ||
                        previousItem.getDate() != item.getDate() ||
                        ((Grading) previousItem.getDataObject()).getNotes() != null);
    }

    /**
     * Walks backward so removals never shift indices still to visit. When two neighbouring
     * behavior notes share a date the earlier one is removed, so from a run only the one sorted
     * last, with the lowest created time, is kept. Otherwise an orphaned description is removed,
     * judged against a predecessor that has not itself been processed yet.
     */
    private void _removeExtras() {
        for (int p = mItems.size() - 1; p >= 0; p--) {
            // The size is reread each pass because it shrinks on removal; the bound keeps p + 1 in
            // range.
            if (p < mItems.size() - 1 && _hasNewerBehaviorNote(mItems.get(p), mItems.get(p + 1))) {
                // Keep only one behavior note per date.
                mItems.remove(p);
            } else if (_isOrphanDescription(
                    mItems.get(p),
                    (p > 0) ? mItems.get(p - 1) : null)) {
                // Grading description without a preceding matching grading is dropped.
                mItems.remove(p);
            }

        }
    }

    /**
     * Marks where a new timestamp group starts: the first item always, consecutive Aika rows
     * always, and otherwise any row whose timestamp differs from the previous one. Descriptions
     * stay false but still serve as the previous row. Example: timestamps 100, 100, 200 give true,
     * false, true.
     */
    private void _setNewTimes() {
        if (!mItems.isEmpty()) {
            mItems.get(0).mNewTime = true;
            for (int p = 1; p < mItems.size(); p++) {
                Item item = mItems.get(p);
                Item lastItem = mItems.get(p - 1);
                if (item.getType() == Item.Type.Grading && ((Grading) item.mDataObject).hasDescription()) {
                    // skip
                } else if (item.getType() == Item.Type.Aika && lastItem.getType() == Item.Type.Aika) {
                    item.mNewTime = true;
                } else {
                    item.mNewTime = item.mUpdated != lastItem.mUpdated;
                }
            }
        }
    }

    /**
     * Finds the run check-in Attendance, check-out Attendance, check-in note, check-out note
     * ending at p and swaps the middle two, so each note directly follows its own attendance as
     * isOrphanNote requires. With equal date and timestamp the comparator falls back to type
     * alone, and the stable sort keeps check-in before check-out, giving this run. p >= 3 ensures
     * the three earlier items exist.
     */
    private void _fixAttendanceNotesOrder() {
        for (int p = 0; p < mItems.size(); p++) {
            Item item = mItems.get(p);
            if (item.getType() == Item.Type.AttendanceNote && item.isCheckout() &&
                    p >= 3) {
                Item lastItem = mItems.get(p - 1);
                if (lastItem.getType() == Item.Type.AttendanceNote && !lastItem.isCheckout()) {
                    Item lastLastItem = mItems.get(p - 2);
                    Item lastLastLastItem = mItems.get(p - 3);
                    if (lastLastItem.getType() == Item.Type.Attendance &&
                            lastLastItem.isCheckout() &&
                            lastLastLastItem.getType() == Item.Type.Attendance &&
                            !lastLastLastItem.isCheckout()) {
                        mItems.set(p - 2, lastItem);
                        mItems.set(p - 1, lastLastItem);
                    }
                }
            }
        }
    }

    /**
     * Lowest index with the same date as index; same-date items are contiguous after sorting.
     * Example: dates 7, 5, 5, 5 with index 3 give 1.
     */
    private int _minIndexOfMatchingDate(int index) {
        long currentDate = mItems.get(index).mDate;
        for (int p = index - 1; p >= 0; p--) {
            if (mItems.get(p).mDate != currentDate) {
                return p + 1;
            }
        }
        return 0;
    }

    /**
     * Highest index with the same date, or the last index when the run reaches the end.
     */
    private int _maxIndexOfMatchingDate(int index) {
        long currentDate = mItems.get(index).mDate;
        for (int p = index + 1; p < mItems.size(); p++) {
            if (mItems.get(p).mDate != currentDate) {
                return p - 1;
            }
        }
        return mItems.size() - 1;
    }

    /**
     * Description must directly follow matching grading
     */
    private void _fixGradingDescriptions() {
        // Advances only through the increment at the bottom; after a move it is set to min - 1 so
        // scanning resumes at min.
        for (int pDescription = 0; pDescription < mItems.size(); ) {
            Item descriptionItem = mItems.get(pDescription);
            if (descriptionItem.isGradingDescription()) {
                Grading grading = (Grading) descriptionItem.mDataObject;
                int min = _minIndexOfMatchingDate(pDescription);
                int max = _maxIndexOfMatchingDate(pDescription);
                // Searches only the description's own date run for a plain grading of the same
                // grading type and class.
                for (int pItem = min; pItem <= max; pItem++) {
                    Item item = mItems.get(pItem);
                    // Skips the grading directly before the description, which is already in
                    // place.
                    if (item.mType == Item.Type.Grading && pDescription != pItem + 1) {
                        Grading g = (Grading) item.mDataObject;
                        if (g.getGradingType().toInteger() == grading.getGradingType().toInteger() &&
                                g.getClassId() == grading.getClassId() &&
                                !g.hasDescription()) {
                            // Move the description next to its grading
                            Utils.moveItem(pDescription, pItem, mItems);
                            // Reset current position to just before this date's items.
                            pDescription = min - 1;
                            // Indices in the date run changed, so the scan restarts there.
                            // Example: run 4 to 7, description at 7 matched with a grading at 5,
                            // scanning resumes at 4.
                            break;
                        }
                    }
                }
            }
            pDescription++;
        }
    }

    /**
     * Builds the feed and appends it to listItems; nothing is appended when the period's start and
     * end are both 0 or the student is not in filterClass. classes supplies the class ids when
     * filterClass is null, and noteFilterClasses goes only to the note loaders.
     */
    public Feed(Student student, Teacher teacher, SchoolClass filterClass, Period period,
                ArrayList<SchoolClass> classes,
                ArrayList<SchoolClass> noteFilterClasses,
                ArrayList<StudentStatisticsActivity.ListItem> listItems)
    {
        TeacherSettings teacherSettings = teacher.getSettings();
        DbHelper db = App.getInstance().getDb();
        mItems = new ArrayList<>();
        // Classes whose records may appear: just the filter class, or each class in classes.
        ArrayList<Long> classIds = new ArrayList<>();

        long startTime = System.currentTimeMillis();

        if (period.getStartDate() == 0 && period.getEndDate() == 0) {
            return;
        }
        if (filterClass != null && !student.isInClass(filterClass)) {
            return;
        }

        if (filterClass != null) {
            classIds.add(filterClass.getLocalId());
        } else {
            for (SchoolClass schoolClass : classes) {
                classIds.add(schoolClass.getLocalId());
            }
        }

        // Set student's active class
        student.setCurrentClassId((filterClass != null) ? filterClass.getLocalId() : 0);

        // Check-in records first, then a second pass for check-out records.
        if (teacherSettings.isTrackAttendance()) {
            _insertAttendances(student, filterClass, period, classIds, false);
            // Add check-out attendance
            if (teacherSettings.isShowCheckoutView()) {
                _insertAttendances(student, filterClass, period, classIds, true);
            }
        }
        if (teacherSettings.isReportAika()) {
            for (Aika aika : db.loadAikasByPeriod(student, filterClass, period.getStartDate(), period.getEndDate())) {
                // Records with neither a value nor a note are skipped, here and for behavior and
                // grading.
                if (aika.hasValueOrNote()) {
                    Item item = new Item(aika.getDate(), aika.getUpdated(), Item.Type.Aika, aika);
                    mItems.add(item);
                }
            }
        }
        if (teacherSettings.isTrackBehavior()) {
            for (Behavior behavior : db.loadBehaviorsByPeriod(student, filterClass, period.getStartDate(), period.getEndDate())) {
                if (behavior.hasValueOrNote()) {
                    // Notes-type behaviors become BehaviorNote rows; both kinds are keyed by
                    // created time.
                    boolean isNoteCategory = behavior.getBehaviorType() == Behavior.BehaviorType.Notes;
                    Item item;
                    item = new Item(behavior.getDate(), behavior.getCreated(), isNoteCategory ? Item.Type.BehaviorNote : Item.Type.Behavior, behavior);
                    mItems.add(item);
                }
            }
        }
        if (teacherSettings.isTrackGrading()) {
            for (Grading grading : db.loadGradingsByPeriod(student, filterClass, period.getStartDate(), period.getEndDate())) {
                if (grading.hasValueOrNote()) {
                    // Notes-type gradings become GradingNote rows; all gradings are keyed by
                    // updated time.
                    boolean isNoteCategory = grading.getGradingType() == Grading.GradingType.Notes;
                    Item item;
                    item = new Item(grading.getDate(), grading.getUpdated(), isNoteCategory ? Item.Type.GradingNote : Item.Type.Grading, grading);
                    mItems.add(item);
                }
            }
            // Descriptions are loaded per class and period, not per student, kept only for classes
            // in classIds, and typed Grading so hasDescription tells them apart.
            for (Grading grading : db.loadGradingDescriptionsByPeriod(filterClass, period.getStartDate(), period.getEndDate())) {
                if (classIds.contains(grading.getClassId())) {
                    Item item = new Item(grading.getDate(), grading.getUpdated(), Item.Type.Grading, grading);
                    mItems.add(item);
                }
            }
        }
        if (teacherSettings.isStudentNotes()) {
            for (StudentNote studentNote : db.loadStudentNotesByPeriod(student, filterClass, period, false, noteFilterClasses)) {
                Item item = new Item(studentNote.getDate(), studentNote.getUpdated(), Item.Type.StudentNote, studentNote);
                mItems.add(item);
            }
        }
        if (teacherSettings.isClassNotes()) {
            for (ClassNote classNote : db.loadClassNotesByPeriod(filterClass, period, noteFilterClasses)) {
                if (classIds.contains(classNote.getClassId())) {
                    Item item = new Item(classNote.getDate(), classNote.getUpdated(), Item.Type.ClassNote, classNote);
                    mItems.add(item);
                }
            }
        }

        // Order by date, update time and item type
        Collections.sort(mItems, new Item.Comparator());

        // The passes run in this order: the reorders need sorted same-date runs, _removeExtras and
        // _setNewTimes then see the final neighbours, and headers come last so earlier passes see
        // only data rows.
        if (teacherSettings.isShowCheckoutView()) {
            _fixAttendanceNotesOrder();
        }
        if (teacherSettings.isTrackGrading()) {
            _fixGradingDescriptions();
        }

        _removeExtras();
        _setNewTimes();
        _insertDates();

        // Appends to whatever listItems already holds.
        listItems.addAll(mItems);
        // Make sure no further modifications.
        mItems = null;

        // Reports build time in seconds; the early returns skip this log.
        Log.d("Feed", "Build time " + (float) (System.currentTimeMillis() - startTime) / 1000.0 + "s");
    }
}
