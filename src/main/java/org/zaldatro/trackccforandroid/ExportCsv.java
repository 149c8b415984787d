/*
 * Builds CSV text from a teacher's records, writes it to a file and hands the file to another app.
 * The records covered are attendance, check-in and check-out times, activities (Aika), behaviors,
 * gradings, notes, student rosters and a student feed. Most builders load records for a class and
 * period from App's database and sort them with one of the nested comparators. They then append a
 * header line and NEWLINE-prefixed rows, with LISTSEP between fields and _csvField for free text.
 * Several per-student builders take an optional rollup class list, which adds a leading Class
 * column resolved per record, and return "" when their only-found flag is set and no row was
 * produced. The finished string goes to writeCsv, which prefixes BOM, saves the file and sends a
 * share intent; exportCsvPromptingForPeriod lets the user pick the period before the activity
 * exports.
 */
package org.zaldatro.trackccforandroid;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.collection.LongSparseArray;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.zaldatro.trackccforandroid.activities.BaseActivity;
import org.zaldatro.trackccforandroid.activities.StudentStatisticsActivity;
import org.zaldatro.trackccforandroid.objects.Admin;
import org.zaldatro.trackccforandroid.objects.Aika;
import org.zaldatro.trackccforandroid.objects.Attendance;
import org.zaldatro.trackccforandroid.objects.Behavior;
import org.zaldatro.trackccforandroid.objects.ClassNote;
import org.zaldatro.trackccforandroid.objects.Feed;
import org.zaldatro.trackccforandroid.objects.Grading;
import org.zaldatro.trackccforandroid.objects.GradingSymbol;
import org.zaldatro.trackccforandroid.objects.Period;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.objects.StudentNote;
import org.zaldatro.trackccforandroid.objects.StudentProperty;
import org.zaldatro.trackccforandroid.objects.StudentPropertyLegend;
import org.zaldatro.trackccforandroid.objects.Teacher;

public class ExportCsv {

    public static void exportCsvPromptingForPeriod(Teacher user, final BaseActivity activity) {
        user.reloadPeriods();
        final ArrayList<Period> periods = new ArrayList<>(user.getPeriods());
        // An extra all-periods entry spanning Calendars.distantPast to Calendars.distantFuture is
        // inserted at index 0, so the list always holds at least one element and "all" is the
        // first choice shown.
        Period period = new Period(user, App.getContext().getString(R.string.all_periods), user.getCurrentTermName(), Calendars.distantPast(), Calendars.distantFuture());
        periods.add(0, period);
        // The size is at most 1 only when the teacher has no stored periods; the all-periods entry
        // is then exported at once without showing a dialog.
        if (periods.size() <= 1)
            activity.exportCsvForPeriod(periods.get(0));
        else {
            ArrayList<String> periodNames = new ArrayList<String>();
            for (Period period2 : periods)
                periodNames.add(period2.getName());
            // periodNames is built from periods in the same order, so the index the dialog reports
            // maps straight back into periods.
            new OptionDialog(activity.getString(R.string.select_period), periodNames, activity,
                    which -> activity.exportCsvForPeriod(periods.get(which)));
        }
    }

    /**
     * Picks a separator that cannot clash with the locale's decimal mark. With '.' as the decimal
     * mark, fields are split by ","; with a decimal comma, as in many European locales, ";" is
     * used so a number like 3,5 stays one field.
     */
    private static final String LISTSEP = new DecimalFormatSymbols().getDecimalSeparator() == '.' ? "," : ";";
    private static final String NEWLINE = "\n";
    private static final String PERCENT = "%";
    private static final String OPENPAREN = "(";
    private static final String CLOSEPAREN = ")";
    private static final String SPACE = " ";

    public static final String DQUOTE = "\"";

    /**
     * writeCsv writes this character once, ahead of the first header, so spreadsheet programs can
     * recognise the file as Unicode text.
     */
    private static final String BOM = Character.toString('\uFEFF');        // Byte Order Mark

    /**
     * Turns any value into one quoted CSV field. String.valueOf turns null into the text "null".
     * Every result is wrapped in double quotes, so separators and line breaks inside the text
     * never split the field.
     */
    private static String _csvField(Object value) {
        String text = String.valueOf(value);
        // Text starting with =, +, -, @, tab or carriage return gets a leading apostrophe, so
        // spreadsheet programs show it as text instead of evaluating it as a formula. For example,
        // -5 becomes '-5.
        if (!text.isEmpty() && "=+-@\t\r".indexOf(text.charAt(0)) >= 0)
            text = "'" + text;
        // Inner quotes are doubled, as CSV requires. For example, He said "hi" is written as "He
        // said ""hi""".
        return DQUOTE + text.replace(DQUOTE, DQUOTE + DQUOTE) + DQUOTE;
    }

    /**
     * Orders attendance by date ascending, then by student id. On the same date, a record with
     * student id 0 comes before records with positive student ids. csvOfAttendancesForClass meets
     * such a class-level record first and starts the day's row with it.
     */
    private static class _AttendanceComparator implements Comparator<Attendance> {
        @Override
        public int compare(Attendance a, Attendance b) {
            int c = Long.compare(a.getDate(), b.getDate());
            if (c == 0)
                c = Long.compare(a.getStudentId(), b.getStudentId());
            return c;
        }
    }

    /**
     * Appends LISTSEP before every name, so the result attaches directly after a first header
     * column such as "Date". A class with no students yields "".
     */
    private static String _csvOfStudentNames(SchoolClass cls) {
        StringBuilder s = new StringBuilder();
        for (Student student : cls.getStudents())
            s.append(LISTSEP + _csvField(student.getName()));
        return s.toString();
    }

    /**
     * arr must hold at least one value per student, in the class's student order. Each value is
     * mapped through the class's attendance (or check-out) names by its integer, and "Unknown" is
     * used when no name exists for that integer.
     */
    private static String _csvOfAttendanceValues(SchoolClass cls, Attendance.AttendanceValue arr[], boolean isCheckout) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < cls.getStudents().size(); i++)
            s.append(LISTSEP + _csvField(cls.getAttendanceNames(isCheckout).get(arr[i].toInteger(), "Unknown")));
        return s.toString();
    }

    /**
     * Builds the statistics header from the attendance names, starting at index 1 so the entry at
     * index 0 gets no column.
     */
    private static String _csvOfAttendanceTexts(SchoolClass cls, boolean isCheckout) {
        StringBuilder s = new StringBuilder();
        for (int i = 1; i < cls.getAttendanceNames(isCheckout).size(); i++) {
            s.append(LISTSEP + _csvField(cls.getAttendanceNames(isCheckout).get(i)));
        }
        return s.toString();
    }

    /**
     * Reports whether any slot differs from NotRecorded. A row that still holds the Present
     * template counts as having attendance.
     */
    private static boolean _hasAttendance(Attendance.AttendanceValue arr[]) {
        for (Attendance.AttendanceValue a : arr)
            if (a != Attendance.AttendanceValue.NotRecorded)
                return true;
        return false;
    }

    /**
     * Produces one row per class attendance day, with a Date column followed by one column per
     * student holding that day's attendance name. Each student column starts as Present and is
     * overwritten by any student-level record for the day.
     */
    public static String csvOfAttendancesForClass(SchoolClass cls, Period period, boolean isCheckout) {
        StringBuilder s = new StringBuilder();
        s.append("Date" + _csvOfStudentNames(cls));
        // Every student defaults to Present. currValues is always a clone, so resetting it never
        // changes template.
        Attendance.AttendanceValue template[] = new Attendance.AttendanceValue[cls.getStudents().size()];
        Arrays.fill(template, Attendance.AttendanceValue.Present);
        Attendance.AttendanceValue currValues[] = template.clone();

        final ArrayList<Attendance> oldAttendances = App.getInstance().getDb().loadAllAttendancesInClassByPeriod(cls, period.getStartDate(), period.getEndDate(), isCheckout);
        // Sorting by date and then student id places each date's class record (student id 0)
        // before that date's student records, which is the order the loop below uses to group
        // days.
        Collections.sort(oldAttendances, new _AttendanceComparator());
        for (int i = 0; i < oldAttendances.size(); i++) {
            Attendance att = oldAttendances.get(i);
            // A student record writes its value into the column of the matching student. A record
            // for a student who is not in the class matches no column and is ignored.
            if (att.getStudentId() != 0) {      // Student attendance
                for (int j = 0; j < cls.getStudents().size(); j++) {
                    Student student = cls.getStudents().get(j);
                    if (student.getLocalId() == att.getStudentId()) {
                        currValues[j] = att.getValue();
                        break;
                    }
                }
            }
            else {
                // A class record marks a new day. The values collected so far belong to the row
                // opened by the previous class record, so they are written first and then the new
                // date row is opened. Example: class D1, student A Late, class D2 gives "\nD1" +
                // the D1 values (A Late), then "\nD2".
                if (_hasAttendance(currValues)) {
                    // At i == 0 no row is open yet, so there are no values to flush.
                    if (i > 0)
                        s.append(_csvOfAttendanceValues(cls, currValues, isCheckout));
                    s.append(NEWLINE + Dates.toISODateString(att.getDate()));
                }
                // Each new day starts again from all Present, so values never carry over between
                // days.
                currValues = template.clone();
            }
            // The final record closes the last open row with the values collected since its class
            // record.
            if (i == oldAttendances.size()-1)
                s.append(_csvOfAttendanceValues(cls, currValues, isCheckout));
        }
        return s.toString();
    }

    /**
     * Produces one row per student, with a count under each attendance value except NotRecorded.
     * Counts come from Attendance.attendanceCountsForStudentInPeriod, indexed by each value's
     * integer.
     */
    public static String csvOfAttendanceStatisticsForClass(SchoolClass cls, Period period, boolean isCheckout) {
        StringBuilder s = new StringBuilder();
        s.append("Student" + _csvOfAttendanceTexts(cls, isCheckout));
        final boolean showPercent = App.getInstance().isShowPercent();
        for (Student student : cls.getStudents()) {
            s.append(NEWLINE + _csvField(student.getName()));
            // The class attendance and its date map are reloaded for each student, inside the
            // loop.
            ArrayList<Attendance> allAttendances = Attendance.loadClassAttendanceForPeriod(cls, period.getStartDate(), period.getEndDate(), isCheckout);
            LongSparseArray<Attendance> allAttendanceMap = Attendance.attendanceDateMap(allAttendances);
            int counters[] = Attendance.attendanceCountsForStudentInPeriod(student, cls, period, allAttendances, allAttendanceMap, isCheckout);
            for (Attendance.AttendanceValue value : Attendance.AttendanceValue.values()) {
                if (value == Attendance.AttendanceValue.NotRecorded)
                    continue;
                // The separator is written for every value, so a zero count still leaves an empty
                // cell and the columns stay aligned.
                s.append(LISTSEP);
                final int n = counters[value.toInteger()];
                // Zero counts stay blank. With the show-percent setting on, "%" is appended to the
                // number as returned, so 25 becomes 25%.
                if (n > 0) {
                    s.append(n);
                    if (showPercent)
                        s.append(PERCENT);
                }
            }
        }
        return s.toString();
    }

    /**
     * Lists one row per class attendance record in the period, preferring the student's own record
     * for the date. attendedOnly makes the method return "" when no row was produced.
     */
    public static String csvOfAttendancesForStudent(Student student, SchoolClass cls, Period period, boolean isCheckout, ArrayList<SchoolClass> rollupClasses, boolean attendedOnly) {
        StringBuilder s = new StringBuilder();
        // A null period means all time. It uses the class's teacher and term, running from
        // Calendars.distantPast to Calendars.distantFuture.
        if (period == null)
            period = new Period(cls.getTeacher(), App.getContext().getString(R.string.all_periods), cls.getTermName(), Calendars.distantPast(), Calendars.distantFuture());
        // In rollup mode a Class column comes first, and each row names the class of its record.
        if (rollupClasses != null) {
            Utils.assertTrue(rollupClasses != null);
            s.append("Class" + LISTSEP);
        }
        s.append("Date" + LISTSEP + "Time" + LISTSEP + "Attendance" + LISTSEP + "Comment");
        boolean found = false;
        // The records are loaded once, with the class passed in. In rollup mode cls is then
        // reassigned per row, and the later per-student lookup uses that row's class.
        for (Attendance attendance : App.getInstance().getDb().loadClassAttendanceByPeriod(cls, period.getStartDate(), period.getEndDate(), isCheckout)) {
            long date = attendance.getDate();
            long created = attendance.getCreated();
            s.append(NEWLINE);
            if (rollupClasses != null) {
                // A record whose class id is not in rollupClasses triggers Utils.wtf. Its row
                // stays empty after the line break, but it still counts as found.
                cls = SchoolClass.classFromClassId(attendance.getClassId(), rollupClasses);
                if (cls == null) {
                    Utils.wtf();
                    found = true;
                    continue;
                }
                s.append(_csvField(cls.getName()));
                s.append(LISTSEP);
            }
            s.append(Dates.toISODateString(date) + LISTSEP);
            // The time column is filled only when the record was created on the same day as its
            // date; otherwise it is left blank.
            if (Calendars.equalDays(date, created))
                s.append(Dates.toISOTimeString(created));
            s.append(LISTSEP);
            // Prefer the student's own attendance for the date over the class attendance
            Attendance attt = null;
            if (cls != null)
                attt = App.getInstance().getDb().loadAttendanceByDate(student, cls, date, isCheckout);
            else
                Utils.wtf();
            if (attt != null) {
                attendance = attt;
            }
            // The attendance name is written only for a recorded value; NotRecorded leaves the
            // cell empty.
            if (attendance.getValue() != Attendance.AttendanceValue.NotRecorded)
                s.append(_csvField(cls.getAttendanceNames(isCheckout).get(attendance.getValue().toInteger())));
            // Notes pass through Utils.stripCodes before quoting. Without notes, the separator
            // alone still closes the row to the header width.
            if (!TextUtils.isEmpty(attendance.getNotes()))
                s.append(LISTSEP + _csvField(Utils.stripCodes(attendance.getNotes())));
            else
                s.append(LISTSEP);
            found = true;
        }
        // found becomes true as soon as any row is written, including an empty rollup row.
        if (attendedOnly && !found)
            return "";
        else
            return s.toString();
    }

    /**
     * Exports an already loaded list, one row per record. Each student is taken from the record
     * itself, not from a class roster.
     */
    public static String csvOfAttendances(ArrayList<Attendance> attendances) {
        StringBuilder s = new StringBuilder();
        s.append("Name" + LISTSEP + "Date" + LISTSEP + "Time" + LISTSEP + "Comment");
        for (Attendance attendance : attendances) {
            long date = attendance.getDate();
            long created = attendance.getCreated();
            s.append(NEWLINE);
            Student student = attendance.getStudent();
            s.append(_csvField(student.getName()) + LISTSEP);
            s.append(Dates.toISODateString(date) + LISTSEP);
            if (Calendars.equalDays(date, created))
                s.append(Dates.toISOTimeString(created));
            s.append(LISTSEP);
            // Notes are written without Utils.stripCodes here, unlike csvOfAttendancesForStudent.
            if (!TextUtils.isEmpty(attendance.getNotes()))
                s.append(_csvField(attendance.getNotes()));
        }
        return s.toString();
    }

    /**
     * Returns the check-out creation time minus the check-in creation time, in milliseconds, for
     * one student on the date of the given class check-in record. It returns 0 when there is no
     * check-out or either side lacks a time-in-class value. Example: check-in created at 09:00 and
     * check-out at 10:30 give 5,400,000. A check-out created earlier gives a negative value, which
     * callers treat like 0.
     */
    private static long _timeInClass(Attendance attendance, Student student, SchoolClass cls) {
        // Falls back to the class attendance when the student has no check-in or check-out of their own.
        long date = attendance.getDate();
        Attendance attCheckinActive = App.getInstance().getDb().loadAttendanceByDate(student, cls, date, false);
        Attendance attCheckoutActive = App.getInstance().getDb().loadAttendanceByDate(student, cls, date, true);
        if (attCheckinActive != null)
            attendance = attCheckinActive;
        if (attCheckoutActive == null)
            attCheckoutActive = App.getInstance().getDb().loadClassAttendance(cls, date, true);
        if (attCheckoutActive != null && attendance.hasTimeInClassValue() && attCheckoutActive.hasTimeInClassValue())
            return attCheckoutActive.getCreated() - attendance.getCreated();
        else
            return 0;
    }

    /**
     * Builds a grid with one row per class check-in record in the period and one column per
     * student. Each cell holds the student's elapsed time in class for that date.
     */
    public static String csvOfTimesInClassForClass(SchoolClass cls, Period period) {
        StringBuilder s = new StringBuilder();
        s.append("Date" + _csvOfStudentNames(cls));

        final ArrayList<Attendance> classAttendances = App.getInstance().getDb().loadClassAttendanceByPeriod(cls, period.getStartDate(), period.getEndDate(), false);
        for (Attendance attendance : classAttendances) {
            s.append(NEWLINE);
            s.append(Dates.toISODateString(attendance.getDate()));
            for (Student student : cls.getStudents()) {
                s.append(LISTSEP);
                // Only positive durations are printed; zero and negative results leave the
                // student's cell blank.
                final long millis = _timeInClass(attendance, student, cls);
                if (millis > 0)
                    s.append(Dates.toElapsedTimeString(millis));
            }
        }
        return s.toString();
    }

    /**
     * Produces one row per student with the student's total time in class over the period, taken
     * from Attendance.timeInClassForStudentInPeriod.
     */
    public static String csvOfTimeInClassStatisticsForClass(SchoolClass cls, Period period) {
        StringBuilder s = new StringBuilder();
        s.append("Student");
        // The optional Student ID column follows the class teacher's settings, in both the header
        // and every row, so they stay aligned.
        final boolean showId = cls.getTeacher().getSettings().isStudentId();
        if (showId)
            s.append(LISTSEP + "Student ID");
        s.append(LISTSEP + "Time in Class");

        for (Student student : cls.getStudents()) {
            s.append(NEWLINE);
            s.append(_csvField(student.getName()));
            if (showId)
                s.append(LISTSEP + _csvField(Utils.emptyIfNull(student.getSSID())));
            s.append(LISTSEP);
            final long millis = Attendance.timeInClassForStudentInPeriod(student, cls, period);
            if (millis > 0)
                s.append(Dates.toElapsedTimeString(millis));
        }
        return s.toString();
    }

    /**
     * Lists one row per class check-in record for the student, with time in class and the check-in
     * and check-out times and statuses. It uses the same rollup and attendedOnly rules as
     * csvOfAttendancesForStudent.
     */
    public static String csvOfTimesInClassForStudent(Student student, SchoolClass cls, Period period, ArrayList<SchoolClass> rollupClasses, boolean attendedOnly) {
        StringBuilder s = new StringBuilder();
        if (period == null)
            period = new Period(cls.getTeacher(), App.getContext().getString(R.string.all_periods), cls.getTermName(), Calendars.distantPast(), Calendars.distantFuture());
        if (rollupClasses != null) {
            Utils.assertTrue(rollupClasses != null);
            s.append("Class" + LISTSEP);
        }
        s.append("Date" + LISTSEP + "Time In Class" + LISTSEP + "Check-in time" + LISTSEP + "Check-in status" + LISTSEP + "Check-out time" + LISTSEP + "Check-out status");
        boolean found = false;
        for (Attendance attendance : App.getInstance().getDb().loadClassAttendanceByPeriod(cls, period.getStartDate(), period.getEndDate(), false)) {
            long date = attendance.getDate();
            Attendance attCheckinActive = App.getInstance().getDb().loadAttendanceByDate(student, cls, date, false);
            Attendance attCheckoutActive = App.getInstance().getDb().loadAttendanceByDate(student, cls, date, true);
            // The class check-in record stands in for a missing student check-in, so
            // attCheckinActive is never null below. attCheckoutActive can still be null when
            // neither the student nor the class has a check-out.
            if (attCheckinActive == null)
                attCheckinActive = attendance;
            if (attCheckoutActive == null)
                attCheckoutActive = App.getInstance().getDb().loadClassAttendance(cls, date, true);
            // Same fallback as in _timeInClass.
            long timeInClass = 0;
            // The duration is computed before any rollup lookup, so it is ready even for rows that
            // are then skipped.
            if (attCheckoutActive != null && attCheckinActive.hasTimeInClassValue() && attCheckoutActive.hasTimeInClassValue())
                timeInClass = attCheckoutActive.getCreated() - attCheckinActive.getCreated();

            s.append(NEWLINE);
            if (rollupClasses != null) {
                cls = SchoolClass.classFromClassId(attendance.getClassId(), rollupClasses);
                if (cls == null) {
                    Utils.wtf();
                    found = true;
                    continue;
                }
                s.append(_csvField(cls.getName()));
                s.append(LISTSEP);
            }
            s.append(Dates.toISODateString(date));
            s.append(LISTSEP);
            if (timeInClass > 0)
                s.append(Dates.toElapsedTimeString(timeInClass));
            s.append(LISTSEP);
            // Each time cell is filled only when its record was created on the same day as the
            // date. Statuses are looked up in the check-in names for check-in and the check-out
            // names for check-out.
            if (Calendars.equalDays(date, attCheckinActive.getCreated()))
                s.append(Dates.toISOTimeString(attCheckinActive.getCreated()));
            s.append(LISTSEP);
            if (attCheckinActive.getValue() != Attendance.AttendanceValue.NotRecorded)
                s.append(_csvField(cls.getAttendanceNames(false).get(attCheckinActive.getValue().toInteger())));
            s.append(LISTSEP);
            if (attCheckoutActive != null  && Calendars.equalDays(date, attCheckoutActive.getCreated()))
                s.append(Dates.toISOTimeString(attCheckoutActive.getCreated()));
            s.append(LISTSEP);
            if (attCheckoutActive != null && attCheckoutActive.getValue() != Attendance.AttendanceValue.NotRecorded)
                s.append(_csvField(cls.getAttendanceNames(true).get(attCheckoutActive.getValue().toInteger())));
            s.append(LISTSEP);
            found = true;
        }
        if (attendedOnly && !found)
            return "";
        else
            return s.toString();
    }

    /**
     * Orders activities by date, reversed when requested, and then always by ascending start time.
     * Example, reversed: a later date comes first, and on the same date 08:00 precedes 09:00.
     */
    private static class _AikaComparator implements Comparator<Aika> {
        int mDirection;
        public _AikaComparator(boolean reversed) {
            mDirection = reversed ? -1 : 1;
        }
        @Override
        public int compare(Aika a, Aika b) {
            // The direction multiplies only the date comparison, so ties are never reversed.
            int c = mDirection * Long.compare(a.getDate(), b.getDate());
            if (c == 0)
                c = Double.compare(a.getStartTimeInt(), b.getStartTimeInt());
            return c;
        }
    }

    /**
     * Lists every recorded activity of the class's students in the period, newest date first, with
     * type, start, end, duration and notes.
     */
    public static String csvOfAikasForClass(SchoolClass cls, Period period) {
        // Indexing students by local id turns each lookup into a map get. Activities of students
        // not in this class find no entry and are skipped.
        LongSparseArray<Student> students = new LongSparseArray<>();
        for (Student student : cls.getStudents())
            students.put(student.getLocalId(), student);
        StringBuilder s = new StringBuilder();
        s.append("Name" + LISTSEP + "Date" + LISTSEP + "Type" + LISTSEP + "Start" + LISTSEP + "End" + LISTSEP + "Duration" + LISTSEP + "Comment");
        ArrayList<Aika> aikas = App.getInstance().getDb().loadAikasByPeriod(cls, period.getStartDate(), period.getEndDate());
        Collections.sort(aikas, new _AikaComparator(true));
        for (Aika aika : aikas) {
            Student student = students.get(aika.getStudentId());
            if (student == null || !aika.isRecorded())
                continue;
            s.append(NEWLINE);
            s.append(_csvField(student.getName()));
            s.append(LISTSEP + Dates.toISODateString(aika.getDate()));
            // The type index is turned into text through Aika.getString with the class, which
            // holds the activity names.
            s.append(LISTSEP + _csvField(Aika.getString(aika.getTypeIndex(), cls)));
            s.append(LISTSEP + Utils.string24FromTimeInt(aika.getStartTimeInt()));
            s.append(LISTSEP + Utils.string24FromTimeInt(aika.getEndTimeInt()));
            s.append(LISTSEP + aika.getDurationString());
            s.append(LISTSEP + _csvField(aika.getNotesNonNull()));
        }
        return s.toString();
    }

    /**
     * Emits a header column for each activity slot below Aika.MAX_INDEX whose class name is
     * non-empty. In details mode each slot gets three columns (start, end, duration). Row builders
     * skip the same empty names so their cells line up.
     */
    private static String _csvOfAikaTexts(SchoolClass cls, boolean includeDetails) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < Aika.MAX_INDEX; i++) {
            String text = cls.getAikaNames().get(i);
            if (!TextUtils.isEmpty(text)) {
                if (includeDetails)
                    s.append(LISTSEP + _csvField(text + " start") +
                            LISTSEP + _csvField(text + " end") +
                            LISTSEP + _csvField(text + " duration"));
                else
                    s.append(LISTSEP + _csvField(text));
            }
        }
        return s.toString();
    }

    /**
     * Produces one row per student, with one cell per named activity slot holding the student's
     * total from Aika.aikaCountsForStudentInPeriod.
     */
    public static String csvOfAikaStatisticsForClass(SchoolClass cls, Period period) {
        final boolean showId = cls.getTeacher().getSettings().isStudentId();
        StringBuilder s = new StringBuilder();
        s.append("Student");
        if (showId)
            s.append(LISTSEP + "Student ID");
        s.append(_csvOfAikaTexts(cls, false));
        for (Student student : cls.getStudents()) {
            s.append(NEWLINE + _csvField(student.getName()));
            if (showId)
                s.append(LISTSEP + _csvField(student.getSSIDNonNull()));
            HashMap<Integer, Integer> counters =  Aika.aikaCountsForStudentInPeriod(student, cls, period);
            for (int i = 0; i < Aika.MAX_INDEX; i++) {
                if (TextUtils.isEmpty(cls.getAikaNames().get(i)))
                    continue;
                s.append(LISTSEP);
                // counters must contain every named slot index. A missing key unboxes null into an
                // int and throws NullPointerException.
                final int n = counters.get(i);
                // Nonzero totals are formatted with Dates.toDurationString; zero leaves the cell
                // blank.
                if (n != 0) {
                    String text = Dates.toDurationString(n, true);
                    s.append(text);
                }
            }
        }
        return s.toString();
    }

    /**
     * Lists the student's activities oldest first. Each row fills only the three columns of its
     * own activity type and leaves the other slots blank.
     */
    public static String csvOfAikasForStudent(Student student, SchoolClass cls, Period period, ArrayList<SchoolClass> rollupClasses, boolean attendedOnly) {
        StringBuilder s = new StringBuilder();
        if (period == null)
            period = new Period(cls.getTeacher(), App.getContext().getString(R.string.all_periods), cls.getTermName(), Calendars.distantPast(), Calendars.distantFuture());
        if (rollupClasses != null)
            s.append("Class" + LISTSEP);
        s.append("Date" + _csvOfAikaTexts(cls, true));
        s.append(LISTSEP + "Comment");
        boolean found = false;
        student.setCurrentClassId(cls.getLocalId());
        final ArrayList<Aika> aikas = App.getInstance().getDb().loadAikasByPeriod(student, cls, period.getStartDate(), period.getEndDate());
        Collections.sort(aikas, new _AikaComparator(false));
        for (Aika aika : aikas) {
            // Activities without a positive duration produce no row and do not set found.
            if (aika.getDuration() <= 0)
                continue;
            s.append(NEWLINE);
            if (rollupClasses != null) {
                cls = SchoolClass.classFromClassId(aika.getClassId(), rollupClasses);
                if (cls == null) {
                    Utils.wtf();
                    found = true;
                    continue;
                }
                s.append(_csvField(cls.getName()));
                s.append(LISTSEP);
            }
            s.append(Dates.toISODateString(aika.getDate()) + LISTSEP);
            // For every named slot, the matching type writes start;end;duration; and any other
            // slot writes three empty fields. Example with two named slots and type index 1:
            // D;;;;08:00;09:00;duration;notes.
            for (int i = 0; i < Aika.MAX_INDEX; i++) {
                if (TextUtils.isEmpty(cls.getAikaNames().get(i)))
                    continue;
                if (aika.getTypeIndex() == i) {
                    s.append(Utils.string24FromTimeInt(aika.getStartTimeInt()) + LISTSEP);
                    s.append(Utils.string24FromTimeInt(aika.getEndTimeInt()) + LISTSEP);
                    s.append(aika.getDurationString() + LISTSEP);
                }
                else
                    s.append(LISTSEP + LISTSEP + LISTSEP);
            }
            s.append(_csvField(aika.getNotesNonNull()));
            found = true;
        }
        if (attendedOnly && !found)
            return "";
        else
            return s.toString();
    }

    /**
     * Exports an already loaded list of activities, with the type names taken from the given
     * class.
     */
    public static String csvOfAikas(ArrayList<Aika> aikas, SchoolClass cls) {
        StringBuilder s = new StringBuilder();
        s.append("Name" + LISTSEP + "Date" + LISTSEP + "Type" + LISTSEP + "Start" + LISTSEP + "End" + LISTSEP + "Duration" + LISTSEP + "Comment");
        for (Aika aika : aikas) {
            s.append(NEWLINE);
            Student student = aika.getStudent();
            s.append(_csvField(student.getName()) + LISTSEP);
            s.append(Dates.toISODateString(aika.getDate()) + LISTSEP);
            s.append(_csvField(Aika.getString(aika.getTypeIndex(), cls)) + LISTSEP);
            s.append(Utils.string24FromTimeInt(aika.getStartTimeInt()) + LISTSEP);
            s.append(Utils.string24FromTimeInt(aika.getEndTimeInt()) + LISTSEP);
            // The duration here is formatted from the raw value with Dates.toDurationString, while
            // the other activity exports use getDurationString.
            s.append(Dates.toDurationString(aika.getDuration(), true) + LISTSEP);
            s.append(_csvField(aika.getNotesNonNull()));
        }
        return s.toString();
    }

    /**
     * Orders behaviors by date, reversed when requested, then by ascending update time. Only the
     * date comparison is reversed.
     */
    private static class _BehaviorComparator implements Comparator<Behavior> {
        int mDirection;
        public _BehaviorComparator(boolean reversed) {
            mDirection = reversed ? -1 : 1;
        }
        @Override
        public int compare(Behavior a, Behavior b) {
            int c = mDirection * Long.compare(a.getDate(), b.getDate());
            if (c == 0)
                c = Double.compare(a.getUpdated(), b.getUpdated());
            return c;
        }
    }

    /**
     * Writes one cell per entry with LISTSEP before each, leaving the cell blank for
     * Behavior.NOT_RECORDED.
     */
    private static String _csvOfBehaviorPointsArray(int arr[]) {
        StringBuilder s = new StringBuilder();
        for (int b : arr)
            s.append(LISTSEP + (b != Behavior.NOT_RECORDED ? b : ""));      // -9999 marks no points
        return s.toString();
    }

    /**
     * Does a linear search over the class roster and returns the position used as a column index,
     * or -1 when the student is not in the class.
     */
    private static int _getStudentIndex(long studentId, SchoolClass cls) {
        for (int i = 0; i < cls.getStudents().size(); i++) {
            if (studentId == cls.getStudents().get(i).getLocalId())
                return i;
        }
        return -1;
    }

    /**
     * Clears every row of the type-by-student grid to Behavior.NOT_RECORDED, so the next day
     * starts with no recorded points.
     */
    private static void _resetBehaviorTypePointsArray(int arr[][]) {
        for (int a[]: arr)
            Arrays.fill(a, Behavior.NOT_RECORDED);
    }

    /**
     * Reports whether any student in one type row has points, which decides whether that row is
     * printed.
     */
    private static boolean _hasBehaviorPointsInArray(int arr[]) {
        for (int a : arr)
            if (a != Behavior.NOT_RECORDED)
                return true;
        return false;
    }

    /**
     * Adds one behavior's points to the grid cell for its type and student. The first value
     * replaces NOT_RECORDED, and later ones add to it. Behaviors of students outside the class, or
     * with NOT_RECORDED values, are ignored. The type integer must be below the grid's row count.
     */
    private static void _addBehaviorPointsFromBehavior(Behavior behavior, SchoolClass cls, int arr[][]) {                // Sum the points in the list, not the value
        int type = behavior.getBehaviorType().toInteger();
        int index = _getStudentIndex(behavior.getStudentId(), cls);
        int value = behavior.getValue();
        if (index >= 0 && value != Behavior.NOT_RECORDED) {
            int old = arr[type][index];
            // Example: +1 and then +2 for the same student and type on one day leave 3 in the
            // cell.
            arr[type][index] = old == Behavior.NOT_RECORDED ? value : old + value;
        }
    }

    /**
     * Produces a row for each day and behavior type that has any points, newest day first, with
     * one summed points cell per student.
     */
    public static String csvOfBehaviorsForClass(SchoolClass cls, Period period) {
        StringBuilder s = new StringBuilder();
        s.append("Date" + LISTSEP + "Behavior" + _csvOfStudentNames(cls));

        // Sum students points for each type of behavior in a day.
        int tmp[][] = new int[Behavior.BehaviorType.values().length - 1][cls.getStudents().size()];
        // The grid has one row per behavior type except the last enum constant, and one column per
        // student.
        _resetBehaviorTypePointsArray(tmp);

        final ArrayList<Behavior> behaviors = App.getInstance().getDb().loadBehaviorsByPeriod(cls, period.getStartDate(), period.getEndDate());
        Collections.sort(behaviors, new _BehaviorComparator(true));
        // date starts at 0, so the first behavior normally triggers a boundary. The grid is still
        // empty at that point, so that boundary prints nothing.
        long date = 0;
        // The loop runs one step past the end. That extra step, with no behavior, flushes the last
        // day's totals.
        for (int i = 0; i <= behaviors.size(); i++) {
            boolean isLast = i == behaviors.size();
            Behavior behavior = isLast ? null : behaviors.get(i);

            // If the date changes, or the list has ended, add the collected behaviors to the report.
            if (isLast ||
                behavior.getDate() != date) {

                // Behavior report per day and type
                for (int j = 0; j < Behavior.BehaviorType.values().length - 1; j++) {
                    // Each type row is named through the class, so custom behavior names appear in
                    // the output.
                    String behaviorName = Behavior.BehaviorType.fromInteger(j).toString(cls);
                    int points[] = tmp[j];
                    if (_hasBehaviorPointsInArray(points)) {
                        s.append(NEWLINE + Dates.toISODateString(date));
                        s.append(LISTSEP + _csvField(behaviorName));
                        s.append(_csvOfBehaviorPointsArray(points));
                    }
                }
                // The grid is cleared after every flush, so the next day's totals start empty.
                _resetBehaviorTypePointsArray(tmp);
                if (isLast)
                    break;
                // The new day's date is taken before the current behavior is added, so that
                // behavior counts toward its own day.
                date = behavior.getDate();
            }
            _addBehaviorPointsFromBehavior(behavior, cls, tmp);
        }
        return s.toString();
    }

    /**
     * Emits one header column per non-empty behavior name. The name's index also serves as the
     * behavior type integer in the statistics and per-student rows.
     */
    private static String _csvOfBehaviorTexts(SchoolClass cls) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < cls.getBehaviorNames().size(); i++) {
            String text = cls.getBehaviorNames().get(i);
            if (!TextUtils.isEmpty(text))
                s.append(LISTSEP + _csvField(text));
        }
        return s.toString();
    }

    /**
     * Produces one row per student with totals per named behavior type, taken from
     * Behavior.behaviorCountsForStudentInPeriod.
     */
    public static String csvOfBehaviorStatisticsForClass(SchoolClass cls, Period period) {
        StringBuilder s = new StringBuilder();
        s.append("Student" + _csvOfBehaviorTexts(cls));
        for (Student student : cls.getStudents()) {
            s.append(NEWLINE + _csvField(student.getName()));
            HashMap<Behavior.BehaviorType, Integer> counters = Behavior.behaviorCountsForStudentInPeriod(student, cls, period);
            for (int i = 0; i < cls.getBehaviorNames().size(); i++) {
                if (TextUtils.isEmpty(cls.getBehaviorNames().get(i)))
                    continue;
                s.append(LISTSEP);
                // The map must hold an entry for every named type index. A missing key unboxes
                // null and throws NullPointerException.
                final int n = counters.get(Behavior.BehaviorType.fromInteger(i));
                if (n != Behavior.NOT_RECORDED)         // Don't report undefined
                    s.append(n);
            }
        }
        return s.toString();
    }

    private static void _resetBehaviorPointsArray(int arr[]) {
        Arrays.fill(arr, Behavior.NOT_RECORDED);
    }

    /**
     * Produces one row per day for the student, oldest first, with summed points per named
     * behavior type and one note for the day.
     */
    public static String csvOfBehaviorsForStudent(Student student, SchoolClass cls, Period period, ArrayList<SchoolClass> rollupClasses, boolean attendedOnly) {
        StringBuilder s = new StringBuilder();
        if (period == null)
            period = new Period(cls.getTeacher(), App.getContext().getString(R.string.all_periods), cls.getTermName(), Calendars.distantPast(), Calendars.distantFuture());
        if (rollupClasses != null)
            s.append("Class" + LISTSEP);
        s.append("Date" + LISTSEP + "Time" + _csvOfBehaviorTexts(cls) + LISTSEP + "Comment");

        // Sum points for each type of behavior in a day.
        int tmp[] = new int[Behavior.BehaviorType.values().length];
        // This per-day array covers every BehaviorType value, including Notes, and is indexed by
        // the type integer.
        _resetBehaviorPointsArray(tmp);
        boolean found = false;
        student.setCurrentClassId(cls.getLocalId());
        final ArrayList<Behavior> behaviors = App.getInstance().getDb().loadBehaviorsByPeriod(student, cls, period.getStartDate(), period.getEndDate());
        // Ascending order keeps each day's behaviors next to each other, which the look-ahead
        // below depends on.
        Collections.sort(behaviors, new _BehaviorComparator(false));
        String combinedNotes = null;
        for (int i = 0; i < behaviors.size(); i++) {
            Behavior behavior = behaviors.get(i);
            long date = behavior.getDate();
            long created = behavior.getCreated();
            // A behavior closes its day when it is the last one or the next behavior has a
            // different date.
            boolean isLast = i == behaviors.size()-1 || behaviors.get(i+1).getDate() != date;

            // Combine behavior data and notes from the same day
            if (behavior.getBehaviorType() != Behavior.BehaviorType.Notes) {
                // Notes-type behaviors carry no points and only feed combinedNotes.
                int type = behavior.getBehaviorType().toInteger();
                int old = tmp[type];
                int value = behavior.getValue();
                if (value != Behavior.NOT_RECORDED)
                    tmp[type] = old == Behavior.NOT_RECORDED ? value : old + value;
            }
            // Only the last non-empty note of the day is kept; earlier notes are overwritten, not
            // joined.
            if (!TextUtils.isEmpty(behavior.getNotes()))
                combinedNotes = behavior.getNotes();

            // If date of next behavior is different, or it's the last one, add behaviors to the report.
            if (isLast) {
                s.append(NEWLINE);
                // An unresolved rollup class clears the day's totals and note, so they cannot leak
                // into the next day. The row is left empty.
                if (rollupClasses != null) {
                    cls = SchoolClass.classFromClassId(behavior.getClassId(), rollupClasses);
                    if (cls == null) {
                        Utils.wtf();
                        _resetBehaviorPointsArray(tmp);
                        combinedNotes = null;
                        found = true;
                        continue;
                    }
                    s.append(_csvField(cls.getName()));
                    s.append(LISTSEP);
                }
                s.append(Dates.toISODateString(date) + LISTSEP);
                // The time column uses the creation time of the day's last behavior, and only when
                // it falls on that same day.
                if (Calendars.equalDays(date, created))
                    s.append(Dates.toISOTimeString(created));
                // The point cells are read by name index, matching the columns from
                // _csvOfBehaviorTexts for this class.
                for (int i1 = 0; i1 < cls.getBehaviorNames().size(); i1++) {
                    if (TextUtils.isEmpty(cls.getBehaviorNames().get(i1)))
                        continue;
                    s.append(LISTSEP);
                    final int count = tmp[i1];
                    if (count != Behavior.NOT_RECORDED)         // Don't report undefined
                        s.append(count);
                }
                if (!TextUtils.isEmpty(combinedNotes))
                    s.append(LISTSEP + _csvField(combinedNotes));
                else
                    s.append(LISTSEP);
                _resetBehaviorPointsArray(tmp);
                combinedNotes = null;
                found = true;
            }
        }
        if (attendedOnly && !found)
            return "";
        else
            return s.toString();
    }

    /**
     * Exports an already loaded list of behaviors, one row per record.
     */
    public static String csvOfBehaviors(ArrayList<Behavior> behaviors) {
        StringBuilder s = new StringBuilder();
        s.append("Name" + LISTSEP + "Points" + LISTSEP + "Date" + LISTSEP + "Time" + LISTSEP + "Comment");
        for (Behavior behavior : behaviors) {
            long date = behavior.getDate();
            long created = behavior.getCreated();
            s.append(NEWLINE);
            Student student = behavior.getStudent();
            s.append(_csvField(student.getName()) + LISTSEP);
            // Points are quoted directly rather than through _csvField, so a negative value such
            // as -2 is written without the apostrophe prefix.
            s.append(DQUOTE + behavior.getValue() + DQUOTE + LISTSEP);
            s.append(Dates.toISODateString(date) + LISTSEP);
            if (Calendars.equalDays(date, created))
                s.append(Dates.toISOTimeString(created));
            s.append(LISTSEP);
            if (!TextUtils.isEmpty(behavior.getNotes()))
                s.append(_csvField(behavior.getNotes()));
        }
        return s.toString();
    }

    /**
     * Orders gradings by date, reversed when requested, then by student id, then by ascending
     * update time. Only the date comparison is reversed.
     */
    private static class _GradingComparator implements Comparator<Grading> {
        int mDirection;
        public _GradingComparator(boolean reversed) {
            mDirection = reversed ? -1 : 1;
        }
        @Override
        public int compare(Grading a, Grading b) {
            int c = mDirection * Long.compare(a.getDate(), b.getDate());
            if (c == 0) {
                c = Long.compare(a.getStudentId(), b.getStudentId());
                if (c == 0)
                    c = Double.compare(a.getUpdated(), b.getUpdated());
            }
            return c;
        }
    }

    private static void _resetGradingTypePointsArray(double arr[][]) {
        for (double a[]: arr)
            Arrays.fill(a, Grading.NOT_RECORDED);
    }

    private static void _resetGradingPointsArray(double arr[]) {
        Arrays.fill(arr, Grading.NOT_RECORDED);
    }

    /**
     * 100 is the default maximum. Any grading with a different maximum replaces it in
     * _addGradingPointsFromGrading and in the per-student loop.
     */
    private static void _resetMaxPointsArray(double arr[]) {
        Arrays.fill(arr, 100.0);
    }

    /**
     * Reports whether any student has a recorded value in one grading type row.
     */
    private static boolean _hasGradingPointsInArray(double arr[]) {
        for (double a : arr)
            if (a != Grading.NOT_RECORDED)
                return true;
        return false;
    }

    /**
     * Writes one cell per entry, printed as a double (8 becomes 8.0), and leaves
     * Grading.NOT_RECORDED cells blank.
     */
    private static String _csvOfGradingPointsArray(double arr[]) {
        StringBuilder s = new StringBuilder();
        for (double b : arr)
            s.append(LISTSEP + (b != Grading.NOT_RECORDED ? b : ""));      // -9999 marks no points
        return s.toString();
    }

    /**
     * Sums a grading's value into the cell for its type and student, in the same way as the
     * behavior grid. The maximum is not summed: a maximum other than 100 simply replaces the
     * type's stored maximum.
     */
    private static void _addGradingPointsFromGrading(Grading grading, SchoolClass cls, double arr[][], double maxArr[]) {                // Sum the points in the list, not the value
        int type = grading.getGradingType().toInteger();
        int index = _getStudentIndex(grading.getStudentId(), cls);
        if (index >= 0 && grading.getValue() != Grading.NOT_RECORDED) {
            double value = grading.getValue();
            double old = arr[type][index];
            arr[type][index] = old == Grading.NOT_RECORDED ? value : old + value;
        }
        if (grading.getMaxValue() != 100.0)
            maxArr[type] = grading.getMaxValue();
    }

    /**
     * Produces a row for each day and grading type that has any values, newest day first. Each row
     * holds the type name, its maximum and one summed value per student.
     */
    public static String csvOfGradingsForClass(SchoolClass cls, Period period) {
        StringBuilder s = new StringBuilder();
        s.append("Date" + LISTSEP + "Grading item" + LISTSEP + "Max points" + _csvOfStudentNames(cls));

        // Sum students points for each type of grading in a day.
        double tmp[][] = new double[Grading.GradingType.values().length - 1][cls.getStudents().size()];
        // The grid and the max array have one entry per grading type except the last enum
        // constant.
        _resetGradingTypePointsArray(tmp);
        double tmpMax[] = new double[Grading.GradingType.values().length - 1];
        _resetMaxPointsArray(tmpMax);

        final ArrayList<Grading> gradings = App.getInstance().getDb().loadGradingsByPeriod(cls, period.getStartDate(), period.getEndDate());
        Collections.sort(gradings, new _GradingComparator(true));
        long date = 0;
        // As with behaviors, the loop runs one step past the end to flush the final day, and the
        // initial date of 0 makes the first boundary print nothing.
        for (int i = 0; i <= gradings.size(); i++) {
            boolean isLast = i == gradings.size();
            Grading grading = isLast ? null : gradings.get(i);

            // If the date changes, or the list has ended, add the collected gradings to the report.
            if (isLast ||
                    grading.getDate() != date) {
                // Grading report per day and type
                for (int j = 0; j < Grading.GradingType.values().length - 1; j++) {
                    String behaviorName = Grading.GradingType.fromInteger(j).toString(cls);
                    double points[] = tmp[j];
                    if (_hasGradingPointsInArray(points)) {
                        s.append(NEWLINE + Dates.toISODateString(date));
                        s.append(LISTSEP + _csvField(behaviorName));
                        // The maximum is quoted as a double, so the default appears as "100.0".
                        s.append(LISTSEP + DQUOTE + tmpMax[j] + DQUOTE);
                        s.append(_csvOfGradingPointsArray(points));
                    }
                }
                // Both the values and the maximums are reset together after every flush, so the
                // next day starts from empty values and a maximum of 100.
                _resetGradingTypePointsArray(tmp);
                _resetMaxPointsArray(tmpMax);
                if (isLast)
                    break;
                date = grading.getDate();
            }
            _addGradingPointsFromGrading(grading, cls, tmp, tmpMax);
        }
        return s.toString();
    }

    /**
     * Adds overall-grade columns only when percentages are requested, with a grade column when a
     * grading scale exists. Each non-empty grading name then gets points, max points and percent
     * columns, plus grade when there is a scale.
     */
    private static String _csvOfGradingTexts(SchoolClass cls, boolean includeGradingScale, boolean includePercentage) {
        StringBuilder s = new StringBuilder();
        if (includePercentage) {
            s.append(LISTSEP + "Overall Grade (%)");
            if (includeGradingScale)
                s.append(LISTSEP + "Overall Grade (grade)");
        }
        for (int i = 0; i < cls.getGradingNames().size(); i++) {
            String text = cls.getGradingNames().get(i);
            if (!TextUtils.isEmpty(text)) {
                s.append(LISTSEP + _csvField(text + " (points)"));
                s.append(LISTSEP + _csvField(text + " (max points)"));
                s.append(LISTSEP + _csvField(text + " (%)"));
                if (includeGradingScale)
                    s.append(LISTSEP + _csvField(text + " (grade)"));
            }
        }
        return s.toString();
    }

    /**
     * Weights count as present only when the class's Homework weight is positive.
     */
    private static boolean _hasGradingWeights(SchoolClass cls) { return cls.loadGradingWeight(Grading.GradingType.Homework) > 0; }

    /**
     * Produces one row per student, with overall grade columns when the class has weights and
     * per-type totals from Grading.gradingTotalsForType.
     */
    public static String csvOfGradingStatisticsForClass(SchoolClass cls, Period period) {
        StringBuilder s = new StringBuilder();
        final boolean isSymbols = GradingSymbol.hasGradingSymbols(cls);
        final boolean isWeights = _hasGradingWeights(cls);
        s.append("Student" + _csvOfGradingTexts(cls, isSymbols, isWeights));
        for (Student student : cls.getStudents()) {
            HashMap<Grading.GradingType, Grading.Totals> counters = new HashMap<Grading.GradingType, Grading.Totals>();
            s.append(NEWLINE + _csvField(student.getName()));
            if (isWeights) {
                // Passing a null type asks gradingTotalsForType for the student's total across all
                // types.
                Grading.Totals gradingTotals = Grading.gradingTotalsForType(null, student, cls, period);
                s.append(LISTSEP + Grading.formatValue(gradingTotals.percentage) + PERCENT);
                if (isSymbols)
                    s.append(LISTSEP + gradingTotals.getSymbol(cls, true));
            }
            for (int i = 0; i < cls.getGradingNames().size(); i++) {
                if (TextUtils.isEmpty(cls.getGradingNames().get(i)))
                    continue;
                final Grading.Totals gradingTotals = Grading.gradingTotalsForType(Grading.GradingType.fromInteger(i), student, cls, period);
                // A type counts as having points only when its total is positive, so a total of 0
                // leaves the points, max and percent cells blank.
                boolean hasPoints = gradingTotals.total > 0;
                s.append(LISTSEP);
                if (hasPoints)
                    s.append(Grading.formatValue(gradingTotals.total));
                s.append(LISTSEP);
                if (hasPoints)
                    s.append(Grading.formatValue(gradingTotals.maxValue));
                s.append(LISTSEP);
                if (hasPoints)
                    s.append(Grading.formatValue(gradingTotals.percentage) + PERCENT);
                if (isSymbols) {
                    s.append(LISTSEP);
                    // The grade cell is always written when symbols exist, to keep the columns
                    // aligned, but it is filled only when the class also has weights and the type
                    // has points.
                    if (isWeights && hasPoints)
                        s.append(gradingTotals.getSymbol(cls, false));
                }
            }
        }
        return s.toString();
    }

    /**
     * Produces one row per day for the student, oldest first, with points, maximum, percent and
     * optional grade per named grading type. pointsFound makes the method return "" when no row
     * was produced.
     */
    public static String csvOfGradingsForStudent(Student student, SchoolClass cls, Period period, ArrayList<SchoolClass> rollupClasses, boolean pointsFound) {
        StringBuilder s = new StringBuilder();
        if (period == null)
            period = new Period(cls.getTeacher(), App.getContext().getString(R.string.all_periods), cls.getTermName(), Calendars.distantPast(), Calendars.distantFuture());
        final boolean isSymbols = GradingSymbol.hasGradingSymbols(cls);

        // The arrays are indexed by grading type integer and later read by grading name index.
        // They have one slot per type except the last enum constant.
        double tmp[] = new double[Grading.GradingType.values().length - 1];
        _resetGradingPointsArray(tmp);
        double tmpMax[] = new double[Grading.GradingType.values().length - 1];
        _resetMaxPointsArray(tmpMax);

        student.setCurrentClassId(cls.getLocalId());
        final ArrayList<Grading> gradings = App.getInstance().getDb().loadGradingsByPeriod(student, cls, period.getStartDate(), period.getEndDate());
        Collections.sort(gradings, new _GradingComparator(false));

        if (rollupClasses != null)
            s.append("Class" + LISTSEP);
        // Passing false for percentage leaves out the overall-grade columns, which the rows below
        // never fill.
        s.append("Date" + LISTSEP + "Time" + _csvOfGradingTexts(cls, isSymbols, false) + LISTSEP + "Comment");
        boolean found = false;
        String combinedNotes = null;
        for (int i = 0; i < gradings.size(); i++) {
            Grading grading = gradings.get(i);
            long date = grading.getDate();
            long updated = grading.getUpdated();
            // A day's group closes at the last grading or when the next grading's date differs.
            boolean isLast = i == gradings.size()-1 || gradings.get(i+1).getDate() != date;

            // Combine grading data and notes from the same day
            if (grading.getGradingType() != Grading.GradingType.Notes) {
                int type = grading.getGradingType().toInteger();
                double old = tmp[type];
                double value = grading.getValue();
                if (value != Grading.NOT_RECORDED)
                    tmp[type] = old == Grading.NOT_RECORDED ? value : old + value;
                // A maximum other than 100 replaces the type's maximum for the day; otherwise it
                // stays at 100.
                if (grading.getMaxValue() != 100.0)
                    tmpMax[type] = grading.getMaxValue();
            }
            // As with behaviors, only the last non-empty note of the day is kept.
            if (!TextUtils.isEmpty(grading.getNotes()))
                combinedNotes = grading.getNotes();

            // If date of next grading is different, or it's the last one, add gradings to the report.
            if (isLast) {
                s.append(NEWLINE);
                if (rollupClasses != null) {
                    // An unresolved rollup class resets the values, maximums and note, then leaves
                    // an empty row that still counts as found.
                    cls = SchoolClass.classFromClassId(grading.getClassId(), rollupClasses);
                    if (cls == null) {
                        Utils.wtf();
                        _resetGradingPointsArray(tmp);
                        _resetMaxPointsArray(tmpMax);
                        combinedNotes = null;
                        found = true;
                        continue;
                    }
                    s.append(_csvField(cls.getName()));
                    s.append(LISTSEP);
                }
                s.append(Dates.toISODateString(date) + LISTSEP);
                // The time column uses the update time of the day's last grading, and only when it
                // falls on the same day.
                if (Calendars.equalDays(date, updated))
                    s.append(Dates.toISOTimeString(updated));
                for (int j = 0; j < cls.getGradingNames().size(); j++) {
                    if (TextUtils.isEmpty(cls.getGradingNames().get(j)))
                        continue;
                    final double total = tmp[j];
                    final double maxTotal = tmpMax[j];
                    // The percentage is the summed value over the type's maximum. Example: 45
                    // points with a maximum of 50 gives 90. It is computed even for NOT_RECORDED
                    // cells but printed only when hasPoints is true.
                    final double totalPercent = total * 100 / maxTotal;
                    final boolean hasPoints = total != Grading.NOT_RECORDED;
                    s.append(LISTSEP);
                    if (hasPoints)
                        s.append(Grading.formatValue(total));
                    s.append(LISTSEP);
                    if (hasPoints)
                        s.append(Grading.formatValue(maxTotal));
                    s.append(LISTSEP);
                    if (hasPoints)
                        s.append(Grading.formatValue(totalPercent) + PERCENT);
                    if (isSymbols) {
                        s.append(LISTSEP);
                        // The grade symbol is looked up from this computed percentage and the
                        // class's scale.
                        if (hasPoints)
                            s.append(Grading.getSymbol(cls, totalPercent, false));
                    }
                }
                if (!TextUtils.isEmpty(combinedNotes))
                    s.append(LISTSEP + _csvField(combinedNotes));
                else
                    s.append(LISTSEP);
                _resetGradingPointsArray(tmp);
                _resetMaxPointsArray(tmpMax);
                combinedNotes = null;
                found = true;
            }
        }
        if (pointsFound && !found)
            return "";
        else
            return s.toString();
    }

    /**
     * Exports an already loaded list of gradings, one row per record. The description of each row
     * comes from gradingDescriptions, keyed by the grading's date.
     */
    public static String csvOfGradings(ArrayList<Grading> gradings, SchoolClass cls, LongSparseArray<String> gradingDescriptions) {
        StringBuilder s = new StringBuilder();
        s.append("Name" + LISTSEP + "Points" + LISTSEP + "Max Points" + LISTSEP + "Percentage" + LISTSEP + "Grade" + LISTSEP + "Date" + LISTSEP + "Time" + LISTSEP + "Description" + LISTSEP + "Comment");
        for (Grading grading : gradings) {
            long date = grading.getDate();
            long updated = grading.getUpdated();
            String description = gradingDescriptions.get(grading.getDate());
            String comment = grading.getNotes();
            s.append(NEWLINE);
            Student student = grading.getStudent();
            s.append(_csvField(student.getName()) + LISTSEP);
            // Value, maximum and percentage are quoted raw, without the apostrophe prefix of
            // _csvField, and are printed as returned by the getters.
            s.append(DQUOTE + grading.getValue() + DQUOTE + LISTSEP);
            s.append(DQUOTE + grading.getMaxValue() + DQUOTE + LISTSEP);
            s.append(DQUOTE + grading.getPercentage() + DQUOTE + LISTSEP);
            // The grade cell is filled only when the class has grading symbols; its separator is
            // always written.
            if (GradingSymbol.hasGradingSymbols(cls))
                s.append(_csvField(grading.getSymbol(cls, false)));
            s.append(LISTSEP);
            s.append(Dates.toISODateString(date) + LISTSEP);
            if (Calendars.equalDays(date, updated))
                s.append(Dates.toISOTimeString(updated));
            s.append(LISTSEP);
            // Description and comment are each written only when not null; otherwise their cells
            // stay blank.
            if (description != null)
                s.append(_csvField(description));
            s.append(LISTSEP);
            if (comment != null)
                s.append(_csvField(comment));
        }
        return s.toString();
    }

    /**
     * Lists each class note with text in the period as a Date and Note row. A null period means
     * all time.
     */
    public static String csvOfNotesForClass(SchoolClass cls, Period period) {
        StringBuilder s = new StringBuilder();
        if (period == null)
            period = new Period(cls.getTeacher(), App.getContext().getString(R.string.all_periods), cls.getTermName(), Calendars.distantPast(), Calendars.distantFuture());
        s.append("Date" + LISTSEP + "Note");
        // A one-element list holding only this class is passed as the class list for the load.
        for (ClassNote note : App.getInstance().getDb().loadClassNotesByPeriod(cls, period, new ArrayList<SchoolClass>(List.of(cls)))) {
            if (!TextUtils.isEmpty(note.getText())) {
                s.append(NEWLINE + Dates.toISODateString(note.getDate()));
                s.append(LISTSEP + _csvField(note.getText()));
            }
        }
        return s.toString();
    }

    public static String csvOfNotesForStudent(Student student, SchoolClass cls, Period period) {
        StringBuilder s = new StringBuilder();
        if (period == null)
            period = new Period(cls.getTeacher(), App.getContext().getString(R.string.all_periods), cls.getTermName(), Calendars.distantPast(), Calendars.distantFuture());
        s.append("Date" + LISTSEP + "Note");
        // The load uses the app-wide private-notes setting and all of the student's classes. Notes
        // with empty text are skipped below.
        for (StudentNote note : App.getInstance().getDb().loadStudentNotesByPeriod(student, cls, period, App.getInstance().isPrivateNotes(), student.getClasses())) {
            if (!TextUtils.isEmpty(note.getText())) {
                s.append(NEWLINE + Dates.toISODateString(note.getDate()));
                s.append(LISTSEP + _csvField(note.getText()));
            }
        }
        return s.toString();
    }

    /**
     * Returns the largest number of guardian invitations any student has, which becomes the number
     * of guardian columns. An empty list gives 0.
     */
    private static int _countOfParentColumnsForStudents(ArrayList<Student> students) {
        int n = 0;
        for (Student student : students)
            n = Math.max(n, student.getParentInvitations().size());
        return n;
    }

    /**
     * Builds the roster header. The optional columns follow the given teacher's settings, and the
     * property columns follow that teacher's legends.
     */
    private static String _csvHeaderForStudents(ArrayList<Student> students, Teacher currentTeacher) {
        StringBuilder s = new StringBuilder();
        s.append("First name" + LISTSEP + "Last name");
        TeacherSettings settings = currentTeacher.getSettings();
        if (settings.isShowGradeLevel())
            s.append(LISTSEP + "Grade");
        if (settings.isShowDateOfBirth())
            s.append(LISTSEP + "Date of birth");
        if (settings.isShowGender())
            s.append(LISTSEP + "Gender");
        if (settings.isStudentId())
            s.append(LISTSEP + "Student ID");
        if (settings.isStudentPhone())
            s.append(LISTSEP + "Phone");
        if (settings.isStudentEmailAccounts())
            s.append(LISTSEP + "Email account");
        if (settings.isStudentNonEmailAccounts())
            s.append(LISTSEP + "Non-email account");
        // The first guardian column has no number and the rest are numbered from 2. For three
        // columns this gives "Guardian/Advisor email ", "Guardian/Advisor email 2",
        // "Guardian/Advisor email 3".
        for (int i = 0; i < _countOfParentColumnsForStudents(students); i++)
            s.append(LISTSEP + "Guardian/Advisor email " + (i > 0 ? (i+1) : ""));
        for (StudentPropertyLegend legend : currentTeacher.getStudentPropertyLegends())
            s.append(LISTSEP + _csvField(legend.getLabel()));
        // Class and teacher columns are added only when the teacher is an administrator's own
        // teacher record.
        if (currentTeacher.isAdminSelf())
            s.append(LISTSEP + "Class name" + LISTSEP + "Teacher first name" + LISTSEP + "Teacher last name" + LISTSEP + "Teacher email");
        return s.toString();
    }

    /**
     * Produces one roster row per student, per class and per teacher assigned to that class. For
     * an administrator this covers all of the student's classes; otherwise only currentClass and
     * its teacher.
     */
    public static String csvOfStudents(ArrayList<Student> allStudentsLoaded, SchoolClass currentClass) {
        App app = App.getInstance();
        final boolean admin = app.isAdmin();
        final Admin currentAdmin = app.getCurrentUser().getAdmin();
        StringBuilder s = new StringBuilder();

        // An administrator's header uses the administrator's own teacher; otherwise it uses the
        // current class's teacher.
        s.append(_csvHeaderForStudents(allStudentsLoaded, admin ? currentAdmin.getSelfTeacher() : currentClass.getTeacher()));
        for (Student student : allStudentsLoaded) {
            ArrayList<SchoolClass> studentClasses = admin ? student.getClasses() : new ArrayList<SchoolClass>(List.of(currentClass));
            for (SchoolClass cls : studentClasses) {
                ArrayList<Teacher> assignedTeachers;
                if (admin) {
                    assignedTeachers = new ArrayList<Teacher>();
                    // A class has no rows when none of the administrator's teachers lists it, and
                    // it has several rows when several teachers do.
                    for (Teacher teacher: currentAdmin.getTeachers()) {
                        if (teacher.getClasses().contains(cls))
                            assignedTeachers.add(teacher);
                    }
                }
                else
                    assignedTeachers = new ArrayList<Teacher>(List.of(cls.getTeacher()));
                for (Teacher teacher : assignedTeachers) {
                    s.append(NEWLINE + _csvField(student.getFirstName()) + LISTSEP + _csvField(student.getLastName()));
                    // Administrator rows use the administrator's teacher settings; other rows use
                    // the row teacher's settings.
                    TeacherSettings settings = admin ? currentAdmin.getTeacherSettings() : teacher.getSettings();
                    if (settings.isShowGradeLevel())
                        s.append(LISTSEP + _csvField(Utils.emptyIfNull(student.getGrade())));
                    if (settings.isShowDateOfBirth())
                        s.append(LISTSEP + _csvField(student.formatDateOfBirth()));
                    if (settings.isShowGender())
                        s.append(LISTSEP + _csvField(student.getGender()));
                    if (settings.isStudentId())
                        s.append(LISTSEP + _csvField(Utils.emptyIfNull(student.getSSID())));
                    if (settings.isStudentPhone())
                        s.append(LISTSEP + _csvField(Utils.emptyIfNull(student.getPhone())));
                    if (settings.isStudentEmailAccounts())
                        s.append(LISTSEP + _csvField(Utils.emptyIfNull(student.getEmail())));
                    if (settings.isStudentNonEmailAccounts())
                        s.append(LISTSEP + _csvField(Utils.emptyIfNull(student.getNonEmail())));
                    for (int i = 0; i < student.getParentInvitations().size(); i++)
                        s.append(LISTSEP + _csvField(student.getParentInvitation(i).getEmail()));
                    // Students with fewer guardians get empty cells up to the widest count.
                    // Example: with three guardian columns, a student with one invitation gets one
                    // email and two empty fields.
                    for (int i = student.getParentInvitations().size(); i < _countOfParentColumnsForStudents(allStudentsLoaded); i++)
                        s.append(LISTSEP);
                    // Reloads and stores the student's properties on the Student object itself for
                    // each row, before reading them by legend index.
                    student.setStudentProperties(App.getInstance().getDb().loadStudentProperties(student));
                    for (StudentPropertyLegend legend : teacher.getStudentPropertyLegends()) {
                        StudentProperty property = student.getStudentProperty(legend.getIndex());
                        // A legend with no matching property writes an empty quoted field.
                        String text = property != null ? property.getText() : "";
                        s.append(LISTSEP + _csvField(text));
                    }
                    if (admin)
                        s.append(LISTSEP + _csvField(cls.getName()) + LISTSEP + _csvField(teacher.getFirstName()) + LISTSEP + _csvField(teacher.getLastName()) + LISTSEP + _csvField(teacher.getEmail()));
                }
            }
        }
        return s.toString();
    }

    /**
     * Unlike the other builders, this header ends with its own line break. Feed rows therefore end
     * with NEWLINE instead of starting with it.
     */
    private static String _csvOfFeedHeaders(boolean rollup) {
        String s = rollup ? ("Class" + LISTSEP) : "";
        s += "Date" + LISTSEP;
        s += "Time" + LISTSEP;
        s += "Item" + LISTSEP;
        s += "Item name" + LISTSEP;
        s += "Value" + LISTSEP;
        s += "Description" + LISTSEP;
        s += "Notes";
        s += "\n";
        return s;
    }

    /**
     * Quotes the date and, when the item was updated on that same day, the update time. It always
     * ends with a separator, so the item columns follow directly.
     */
    private static String _csvOfDateTime(Feed.Item item) {
        String s = DQUOTE + Dates.toISODateString(item.getDate()) + DQUOTE + LISTSEP;
        if (Calendars.equalDays(item.getDate(), item.getUpdated()))
            s += DQUOTE + Dates.toISOTimeString(item.getUpdated()) + DQUOTE;
        s += LISTSEP;
        return s;
    }

    /**
     * Decides which list entries become feed rows. Non-feed entries and Date items are skipped,
     * and Grading items with notes are skipped because _getDescription uses those notes for the
     * preceding item. Class and student notes without text are also skipped. Every other type,
     * GradingNote included, is kept.
     */
    private static boolean _skipItem(StudentStatisticsActivity.ListItem itemRaw) {
        if (itemRaw.mType != StudentStatisticsActivity.ItemType.FeedItem)
            return true;
        Feed.Item item = (Feed.Item) itemRaw;
        switch (item.getType()) {
            case Date:
                return true;
            case Attendance:
            case Aika:
            case Behavior:
            case BehaviorNote:
            case AttendanceNote:
                break;
            case Grading:
                Grading grading = (Grading)item.getDataObject();
                if (!TextUtils.isEmpty(grading.getNotes()))
                    return true;
                else
                    break;
            case ClassNote:
                ClassNote classNote = (ClassNote)item.getDataObject();
                if (TextUtils.isEmpty(classNote.getText()))
                    return true;
                break;
            case StudentNote:
                StudentNote studentNote = (StudentNote)item.getDataObject();
                if (TextUtils.isEmpty(studentNote.getText()))
                    return true;
                break;
        }
        return false;
    }

    private static String _getDescription(ArrayList<StudentStatisticsActivity.ListItem> feed, int index) {
        // Only the entry right after index is checked; the last entry therefore never gets a
        // description.
        if (index < feed.size() -1) {       // Description comes from the notes of a following Grading item
            StudentStatisticsActivity.ListItem itemRaw = feed.get(index + 1);
            if (itemRaw.mType == StudentStatisticsActivity.ItemType.FeedItem) {
                Feed.Item item = (Feed.Item) itemRaw;
                if (item.getType() == Feed.Item.Type.Grading) {
                    Grading grading = (Grading)item.getDataObject();
                    // Example: Grading A without notes followed by Grading B with notes "Quiz"
                    // gives A the description "Quiz", while B itself is skipped by _skipItem.
                    return grading.getNotes() != null ? grading.getNotes() : "";
                }
            }
        }
        return "";
    }

    /**
     * Every row has date, time, item, item name, value, description and notes, preceded by a class
     * column in a rollup. reloadFeed exports a new Feed built for this student and period instead
     * of the list, which is left as it is.
     */
    public static String csvOfFeed(ArrayList<StudentStatisticsActivity.ListItem> feed, Student student, SchoolClass cls, Period period, ArrayList<SchoolClass> rollupClasses, ArrayList<SchoolClass> categories, boolean reloadFeed) {
        // When reloading, the teacher comes from the class, or from the current user when the
        // class has none. In rollup mode no single class is passed to Feed.
        if (reloadFeed) {
            Teacher teacher = cls.getTeacher() != null ? cls.getTeacher() : App.getInstance().getCurrentUser().getTeacher();
            feed = new ArrayList<>();
            new Feed(student, teacher, (rollupClasses == null) ? cls : null, period, rollupClasses, categories, feed);
        }
        StringBuilder str = new StringBuilder();
        str.append(_csvOfFeedHeaders(rollupClasses != null));
        StudentStatisticsActivity.ListItem itemRaw;
        // The iterator exposes no position, so feedIndex counts every entry, skipped ones
        // included, and stays equal to the entry's index in feed for _getDescription.
        int feedIndex = -1;
        for (Iterator<StudentStatisticsActivity.ListItem> iter=feed.iterator(); iter.hasNext(); ) {
            feedIndex++;
            itemRaw = iter.next();
            if (_skipItem(itemRaw))
                continue;
            Feed.Item item = (Feed.Item) itemRaw;

            // In rollup mode the class is resolved from the item's data object. The cell stays
            // blank when there is no data object or the class is not in the list, but the
            // separator is always written.
            if (rollupClasses != null) {
                if (item.getDataObject() != null) {
                    cls = SchoolClass.classFromClassId(item.getDataObject().getClassId(), rollupClasses);
                    if (cls != null)
                        str.append(_csvField(cls.getName()));
                    else
                        Utils.wtf();
                }
                str.append(LISTSEP);
            }
            str.append(_csvOfDateTime(item));

            switch (item.getType()) {
                case Date:
                    break;
                case Grading:
                    Grading grading = (Grading)item.getDataObject();
                    str.append("Grading" + LISTSEP);
                    str.append(_csvField(grading.getGradingType().toString(cls)) + LISTSEP);
                    // The value and the description are both quoted, and the row ends with an
                    // empty notes field before the line break.
                    str.append(_csvField(grading.getCompleteStringValue(cls, false)) + LISTSEP);
                    str.append(_csvField(_getDescription(feed, feedIndex)) + LISTSEP);
                    str.append(NEWLINE);
                    break;
                // A grading note fills only the notes column, leaving the item name, value and
                // description empty.
                case GradingNote:
                    grading = (Grading)item.getDataObject();
                    str.append("Grading" + LISTSEP + LISTSEP + LISTSEP + LISTSEP);
                    str.append(_csvField(grading.getNotes()) + NEWLINE);
                    break;
                case ClassNote:
                    ClassNote classNote = (ClassNote)item.getDataObject();
                    str.append("Class note" + LISTSEP + LISTSEP + LISTSEP + LISTSEP);
                    str.append(_csvField(classNote.getText()) + NEWLINE);
                    break;
                case StudentNote:
                    StudentNote studentNote = (StudentNote)item.getDataObject();
                    str.append("Student note" + LISTSEP + LISTSEP + LISTSEP + LISTSEP);
                    str.append(_csvField(studentNote.getText()) + NEWLINE);
                    break;
                case Aika:
                    Aika aika = (Aika)item.getDataObject();
                    str.append("Activity" + LISTSEP);                             // Name
                    // The activity is named through the current class; its duration string is
                    // written unquoted.
                    str.append(_csvField(aika.getString(cls)) + LISTSEP);  // Value
                    str.append(aika.getDurationString() + LISTSEP);               // Description
                    str.append(LISTSEP);
                    str.append(_csvField(aika.getNotesNonNull()) + LISTSEP + NEWLINE);   // Notes
                    break;
                case Attendance:
                case AttendanceNote:
                    Attendance attendance = (Attendance)item.getDataObject();
                    str.append("Attendance" + LISTSEP);
                    // A plain attendance row holds the value name and leaves the notes empty. An
                    // attendance note row leaves the name empty and writes the notes after
                    // Utils.stripCodes.
                    if (item.getType() == Feed.Item.Type.Attendance)
                        str.append(_csvField(attendance.getValue().toString(cls, attendance.isCheckout(), false, false)) + LISTSEP);
                    else
                        str.append(LISTSEP);
                    str.append(LISTSEP);
                    str.append(LISTSEP);
                    if (item.getType() == Feed.Item.Type.Attendance) {
                        str.append(LISTSEP);
                        str.append(NEWLINE);
                    }
                    else
                        str.append(_csvField(Utils.stripCodes(attendance.getNotes())) + NEWLINE);
                    break;
                case Behavior:
                case BehaviorNote:
                    Behavior behavior = (Behavior)item.getDataObject();
                    str.append("Behavior" + LISTSEP);
                    // A behavior row holds the type name and raw points. A behavior note row
                    // leaves both empty and writes only the notes.
                    if (item.getType() == Feed.Item.Type.Behavior) {
                        str.append(_csvField(behavior.getBehaviorType().toString(cls)) + LISTSEP);   // Behavior name
                        str.append(behavior.getValue() + LISTSEP);
                    }
                    else
                        str.append(LISTSEP + LISTSEP);                                          // No name/value for notes
                    str.append(LISTSEP);                                                        // No description for behavior
                    if (item.getType() == Feed.Item.Type.Behavior)
                        str.append(LISTSEP + NEWLINE);
                    else
                        str.append(_csvField(behavior.getNotes()) + NEWLINE);
                    break;
                // An item type with no case of its own triggers Utils.wtf and is written as empty
                // fields, so the next row still starts on a new line.
                default:
                    Utils.wtf();
                    str.append(LISTSEP);
                    str.append(LISTSEP);
                    str.append(LISTSEP);
                    str.append(LISTSEP);
                    str.append(NEWLINE);
            }
        }

        return str.toString();
    }

    private static File _createCsvFile(String studentName) throws IOException {
        // The file goes in the app's external Documents directory. Files there belong to this app
        // and need no storage permission.
        File path = App.getContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        String fileName = FileUtils.sanitize(studentName);
        File file = new File(path, fileName + "." + "csv");
        // createNewFile returns false when the file already exists. The existing file is then
        // reused, and writeCsv's FileOutputStream truncates it before writing.
        file.createNewFile();
        return file;
    }

    private static void _shareCsvFile(File file, Context context) {
        // The authority is the package name plus ".provider", so a FileProvider with exactly that
        // authority must be registered for getUriForFile to succeed.
        Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/csv");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // The read grant lets the receiving app open the content URI without any file permission
        // of its own.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // startActivity throws ActivityNotFoundException when no app accepts the intent; writeCsv
        // catches it and shows a toast.
        context.startActivity(intent);
    }

    /**
     * Writes str to a file named after the sanitized fileName and then offers it through a share
     * intent. Any failure during creating, writing or sharing is reported as a long toast and a
     * stack trace, not thrown.
     */
    public static void writeCsv(String str, String fileName, Context activity) {
        try {
            File file = _createCsvFile(fileName);
            FileOutputStream fostream = new FileOutputStream(file);
            // Without a charset argument the writer uses the platform default, which is UTF-8 on
            // Android.
            OutputStreamWriter out = new OutputStreamWriter(fostream);
            out.write(BOM + str);
            // Closing the writer flushes its buffer to the stream; the stream is closed again
            // afterwards.
            out.close();
            fostream.close();
            ExportCsv._shareCsvFile(file, activity);
        }
        catch (Throwable t) {
            // The toast uses the application context, so it works even when the passed context is
            // not an activity.
            Toast.makeText(App.getContext(), t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            t.printStackTrace();
        }
    }
}
