package org.zaldatro.trackccforandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashSet;

import org.json.JSONArray;
import org.zaldatro.trackccforandroid.objects.Aika;
import org.zaldatro.trackccforandroid.objects.Attendance;
import org.zaldatro.trackccforandroid.objects.Period;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.objects.StudentProperty;
import org.zaldatro.trackccforandroid.web.WebRequest;

public class DbHelper extends SQLiteOpenHelper {

    /**
     * Rows with bit 2 of flags set are skipped unless all is true. Rows come back in propindex
     * order. Any exception while reading is logged and swallowed, so the caller gets the
     * properties read up to that point, possibly none.
     */
    private ArrayList<StudentProperty> loadStudentProperties(Student s, String where, String[] whereArgs, boolean all) {
        ArrayList<StudentProperty> studentPropertyList = new ArrayList<>();
        // The condition is appended, so where must be a non-empty condition; a null where would
        // turn into the text "null AND ...".
        if (!all) {
            where += " AND (flags & 2) = 0";
        }
        Cursor cur = getDb().query("studentproperty", DbContract.StudentPropertyTable.QUERY_COLUMNS, where, whereArgs,
                null, null, "propindex");
        try {
            while(cur.moveToNext()) {
                StudentProperty studentProperty = deserializeStudentProperty(s, cur);
                studentPropertyList.add(studentProperty);
            }
        } catch (Exception e) {
            Log.e("loadStudentProperties", e.getLocalizedMessage(), e);
        } finally {
            cur.close();
        }
        return studentPropertyList;
    }

    // The flag bit to test is bound as a query argument.
    private String _selectCheckout(boolean checkedOut) {
        // Every caller binds 256L for this placeholder and appends this clause after its other
        // conditions, so 256L must stay the last element of whereArgs. With checkedOut true, only
        // rows with that bit set match; with false, only rows without it.
        return "flags & ? " + (checkedOut ? "<>" : "=") + " 0";
    }

    private ContentValues initAttendanceContent(Attendance attendance) {
        // Keys are added only when set, so for an update, any column not put here keeps its stored
        // value.
        ContentValues v = attendance.initRootContent();
        v.put("value", attendance.getValue().toInteger());
        v.put("date", attendance.getDate());
        v.put("created", attendance.getCreated());
        v.put("studentid", attendance.getStudentId());
        v.put("classid", attendance.getClassId());
        v.put("notes", attendance.getNotes());
        // Null or empty answers add no "answers" key, so updating with empty answers leaves the
        // stored JSON as it was. Example: answers [2, 5] are stored as the text "[2,5]".
        if (attendance.getAnswers()!=null && !attendance.getAnswers().isEmpty()) {
            JSONArray a = new JSONArray(attendance.getAnswers());
            v.put("answers", a.toString());
        }
        return v;
    }

    public long insertAttendance(Attendance attendance) {
        // Runs before the content is built so the stored values come from the deflated state;
        // inflate on load reverses it.
        attendance.deflate();
        ContentValues v = initAttendanceContent(attendance);
        long id = getDb().insert("attendance", null, v);
        // SQLiteDatabase.insert returns -1 on failure; the local id is only set when a row was
        // written.
        if (id!=-1) {
            attendance.setLocalId(id);
        }
        return id;
    }

    public long updateAttendance(Attendance attendance) {
        attendance.deflate();
        ContentValues v = initAttendanceContent(attendance);
        String where = "_id=?";
        String[] whereArgs = new String[] {
                String.valueOf(attendance.getLocalId()) };
        // update returns the number of rows changed, not a row id: 0 when no row has this local
        // id.
        long id = getDb().update("attendance", v, where, whereArgs);
        return id;
    }

    /**
     * With sc null, the class filter is dropped and the student's attendance on that date from any
     * class matches. There is no ORDER BY, so when several rows match, which one is returned is
     * not fixed.
     */
    public Attendance loadAttendanceByDate(Student s, SchoolClass sc, long date, boolean checkedOut) {
        String w = "studentid=? AND classid=? AND date=? AND " + _selectCheckout(checkedOut);
        String[] whereArgs;
        if (sc!=null) {
            whereArgs = new String[] {
                    String.valueOf(s.getLocalId()),
                    String.valueOf(sc.getLocalId()),
                    String.valueOf(date),
                    String.valueOf(256L)
            };
        }   else {
            w = "studentid=? AND date=? AND " + _selectCheckout(checkedOut);
            whereArgs = new String[] {
                    String.valueOf(s.getLocalId()),
                    String.valueOf(date),
                    String.valueOf(256L)
            };
        }
        return loadAttendance(s, w, whereArgs, false);
    }

    public ArrayList<Attendance> loadStudentAttendances(Student s, boolean checkedOut) {
        String w = "studentid=? AND classid=? AND " + _selectCheckout(checkedOut);
        String[] whereArgs = new String[] {
                String.valueOf(s.getLocalId()),
                String.valueOf(s.getCurrentClassId()),
                String.valueOf(256L)
        };

        return loadAttendances(s, w, whereArgs, false);
    }

    public boolean hasStudentAttendances(SchoolClass sc, Attendance.AttendanceValue value, long date, boolean checkedOut) {
        String w = "classid=? AND value=? AND date=? AND " + _selectCheckout(checkedOut);
        String[] whereArgs = new String[] {
                String.valueOf(sc.getLocalId()),
                String.valueOf(value.toInteger()),
                String.valueOf(date),
                String.valueOf(256L)
        };

        long count = DatabaseUtils.queryNumEntries(getDb(), "attendance", w, whereArgs);
        return count > 0;
    }

    public Attendance loadClassAttendance(SchoolClass sc, long date, boolean checkedOut) {
        // Class-wide attendance rows are the ones stored with studentid 0.
        String w = "classid=? AND date=? AND studentid=0 AND " + _selectCheckout(checkedOut);
        String[] whereArgs = new String[] {
                String.valueOf(sc.getLocalId()),
                String.valueOf(date),
                String.valueOf(256L)
        };

        ArrayList<Attendance> result = loadAttendances(sc, w, whereArgs, false);
        if (!result.isEmpty()) {
            return result.get(0);
        }   else {
            return null;
        }
    }

    public ArrayList<Attendance> loadClassAttendance(SchoolClass sc, boolean checkedOut) {
        String w = "classid=? AND studentid=0 AND " + _selectCheckout(checkedOut);
        String[] whereArgs = new String[] {
                String.valueOf(sc.getLocalId()),
                String.valueOf(256L)
        };

        return loadAttendances(sc, w, whereArgs, false);
    }

    public ArrayList<Attendance> loadClassAttendanceByPeriod(SchoolClass sc, long startDate, long endDate, boolean checkedOut) {
        String w;
        String[] whereArgs;
        if (sc!=null) {
            w = "studentid=0 AND classid=? AND date>=? AND date<=? AND " + _selectCheckout(checkedOut);
            whereArgs = new String[]{
                    String.valueOf(sc.getLocalId()),
                    String.valueOf(startDate),
                    String.valueOf(endDate),
                    String.valueOf(256L)
            };
        }   else {
            // With no class, class-wide rows of every class with classid above 0 are returned; the
            // loaded attendances then carry a null SchoolClass.
            w = "studentid=0 AND classid>0 AND date>=? AND date<=? AND " + _selectCheckout(checkedOut);
            whereArgs = new String[]{
                    String.valueOf(startDate),
                    String.valueOf(endDate),
                    String.valueOf(256L)
            };
        }

        return loadAttendances(sc, w, whereArgs, false);
    }

    public ArrayList<Attendance> loadAllAttendancesInClassByPeriod(SchoolClass sc, long startDate, long endDate, boolean checkedOut) {
        String w = "classid=? AND date>=? AND date<=? AND " + _selectCheckout(checkedOut);
        String[] whereArgs = new String[] {
                String.valueOf(sc.getLocalId()),
                String.valueOf(startDate),
                String.valueOf(endDate),
                String.valueOf(256L)
        };

        return loadAttendances(sc, w, whereArgs, false);
    }

    public ArrayList<Attendance> loadAllAttendancesInClassByValueAndPeriod(SchoolClass sc, Attendance.AttendanceValue value, Period period, boolean checkedOut) {
        // studentid<>0 leaves out class-wide rows, so only per-student rows are listed. Both date
        // bounds are inclusive.
        String w = "classid=? AND studentid<> 0 AND value=? AND date>=? AND date<=? AND " + _selectCheckout(checkedOut);
        String[] whereArgs = new String[] {
                String.valueOf(sc.getLocalId()),
                String.valueOf(value.toInteger()),
                String.valueOf(period.getStartDate()),
                String.valueOf(period.getEndDate()),
                String.valueOf(256L)
        };

        return loadAttendances(sc, w, whereArgs, false);
    }

    public long countAllAttendancesInClassByValueAndPeriod(SchoolClass sc, Attendance.AttendanceValue value, Period period, boolean checkedOut) {
        String w = "classid=? AND studentid<> 0 AND value=? AND date>=? AND date<=? AND " + _selectCheckout(checkedOut);
        String[] whereArgs = new String[] {
                String.valueOf(sc.getLocalId()),
                String.valueOf(value.toInteger()),
                String.valueOf(period.getStartDate()),
                String.valueOf(period.getEndDate()),
                String.valueOf(256L)
        };

        return countAttendances(w, whereArgs);
    }

    public ArrayList<Attendance> loadStudentAttendancesByPeriod(Student s, SchoolClass sc, Period period, boolean checkedOut) {
        String w = "classid=? AND studentid=? AND date>=? AND date<=? AND " + _selectCheckout(checkedOut);
        String[] whereArgs = new String[] {
                String.valueOf(sc.getLocalId()),
                String.valueOf(s.getLocalId()),
                String.valueOf(period.getStartDate()),
                String.valueOf(period.getEndDate()),
                String.valueOf(256L)
        };

        return loadAttendances(sc, w, whereArgs, false);
    }

    public long countAllNonPresentAttendancesInClassByPeriod(SchoolClass sc, Period period, boolean checkedOut) {
        // Every value other than 1 is counted, including 0. When the class has deactivations, only
        // current students' rows are counted.
        String w = "classid=? AND value<> 1 AND date>=? AND date<=? AND " + _selectCheckout(checkedOut);
        String[] whereArgs = new String[] {
                String.valueOf(sc.getLocalId()),
                String.valueOf(period.getStartDate()),
                String.valueOf(period.getEndDate()),
                String.valueOf(256L)
        };

        return countAttendances(sc, w, whereArgs);
    }

    public ArrayList<Attendance> loadAttendanceByPeriod(Student s, SchoolClass sc, long startDate, long endDate, boolean checkedOut) {
        String w;
        String[] whereArgs;
        if (sc!=null) {
            w = "studentid=? AND classid=? AND date>=? AND date<=? AND " + _selectCheckout(checkedOut);
            whereArgs = new String[]{
                    String.valueOf(s.getLocalId()),
                    String.valueOf(sc.getLocalId()),
                    String.valueOf(startDate),
                    String.valueOf(endDate),
                    String.valueOf(256L)
            };
        }   else {
            w = "studentid=? AND date>=? AND date<=? AND " + _selectCheckout(checkedOut);
            whereArgs = new String[]{
                    String.valueOf(s.getLocalId()),
                    String.valueOf(startDate),
                    String.valueOf(endDate),
                    String.valueOf(256L)
            };
        }

        return loadAttendances(s, w, whereArgs, false);
    }

    public ArrayList<Attendance> loadModifiedAttendances(Student s, long classId, long lastUpdate, boolean checkedOut) {
        String w = "classid=? AND studentid=? AND updated>? AND " + _selectCheckout(checkedOut);
        String[] whereArgs = new String[] {
                String.valueOf(classId),
                String.valueOf(s.getLocalId()),
                String.valueOf(lastUpdate),
                String.valueOf(256L)
        };

        return loadAttendances(s, w, whereArgs, true);
    }

    public ArrayList<Attendance> loadModifiedClassAttendances(SchoolClass sc, long lastUpdate, boolean checkedOut) {
        String w = "classid=? AND studentid=0 AND updated>? AND " + _selectCheckout(checkedOut);
        String[] whereArgs = new String[] {
                String.valueOf(sc.getLocalId()),
                String.valueOf(lastUpdate),
                String.valueOf(256L)
        };

        return loadAttendances(sc, w, whereArgs, true);
    }

    public boolean hasAttendances(SchoolClass sc, Period period) {
        // No checkout filter here: checked-out and other rows both count, except those with bit 2
        // set.
        String w = "classid=? AND date>=? AND date<=? AND (flags & 2) = 0";
        String[] whereArgs = new String[] {
                String.valueOf(sc.getLocalId()),
                String.valueOf(period.getStartDate()),
                String.valueOf(period.getEndDate())
        };

        long count = DatabaseUtils.queryNumEntries(getDb(), "attendance", w, whereArgs);
        return count > 0;
    }

    public boolean hasClassNotes(SchoolClass sc, Period period) {
        String w = "classid=? AND date>=? AND date<=? AND (flags & 2) = 0";
        String[] whereArgs = new String[] {
                String.valueOf(sc.getLocalId()),
                String.valueOf(period.getStartDate()),
                String.valueOf(period.getEndDate())
        };

        long count = DatabaseUtils.queryNumEntries(getDb(), "classnote", w, whereArgs);
        return count > 0;
    }

    public boolean hasAttendances() {
        // Counts every row, including those with bit 2 set or checked out.
        long count = DatabaseUtils.queryNumEntries(getDb(), "attendance");
        return count > 0;
    }

    public boolean hasAttendances(ArrayList<SchoolClass> classes, long date) {
        // Needed: with no classes the builder would yield "classid IN )", which is not valid SQL.
        if (classes.isEmpty()) { return false; }
        StringBuilder sb = new StringBuilder("(");
        // Ids are longs inserted into the SQL text, so only digits and minus signs can enter.
        // Example: ids 3 and 7 give "(3,7)" once the trailing comma is removed.
        for(SchoolClass sc : classes) {
            sb.append(sc.getLocalId());
            sb.append(",");
        }
        sb.deleteCharAt(sb.length() - 1);
        sb.append(")");
        String classes_w = sb.toString();

        String w = "classid IN " + classes_w + " AND date=? AND (flags & 2) = 0";
        String[] whereArgs = new String[] {
                String.valueOf(date)
        };

        long count = DatabaseUtils.queryNumEntries(getDb(), "attendance", w, whereArgs);
        return count > 0;
    }

    public boolean hasAttendances(Student s, SchoolClass sc, Period period, boolean checkedOut) {
        // Matches the student's own rows and the class-wide rows (studentid 0). The checkout
        // placeholder still comes last, so 256L is the last argument.
        String w = "(studentid=0 OR studentid=?) AND classid=? AND date>=? AND date<=? AND " + _selectCheckout(checkedOut)
                + " AND (flags & 2) = 0";
        String[] whereArgs = new String[] {
                String.valueOf(s.getLocalId()),
                String.valueOf(sc.getLocalId()),
                String.valueOf(period.getStartDate()),
                String.valueOf(period.getEndDate()),
                String.valueOf(256L)
        };

        long count = DatabaseUtils.queryNumEntries(getDb(), "attendance", w, whereArgs);
        return count > 0;
    }

    public long notRecordedCount(SchoolClass sc, Period period, boolean checkedOut) {
        // Counts rows with value 0. Deactivated students' rows are left out as in
        // countAttendances.
        String w = "classid=? AND date>=? AND date<=? AND value=0 AND " + _selectCheckout(checkedOut)
                + " AND (flags & 2) = 0";
        String[] whereArgs = new String[] {
                String.valueOf(sc.getLocalId()),
                String.valueOf(period.getStartDate()),
                String.valueOf(period.getEndDate()),
                String.valueOf(256L)
        };

        return countAttendances(sc, w, whereArgs);
    }

    public boolean hasAikas(Student student, SchoolClass schoolClass, Period period) {
        String w = "studentid=? AND classid=? AND date>=? AND date<=? AND (flags & 2) = 0";
        String[] whereArgs = new String[] {
                String.valueOf(student.getLocalId()),
                String.valueOf(schoolClass.getLocalId()),
                String.valueOf(period.getStartDate()),
                String.valueOf(period.getEndDate())
        };

        long count = DatabaseUtils.queryNumEntries(getDb(), "aika", w, whereArgs);
        return count > 0;
    }

    public boolean hasRecordingAika(SchoolClass schoolClass, GregorianCalendar today) {
        // endtime 0 marks an entry with no end time yet. The date has to equal the calendar's
        // exact millisecond value, so today must be set to the same time of day the stored dates
        // use.
        String w = "classid=? AND date=? AND endtime=0 AND (flags & 2) = 0";
        String[] whereArgs = new String[] {
                String.valueOf(schoolClass.getLocalId()),
                String.valueOf(today.getTimeInMillis())
        };

        long count = DatabaseUtils.queryNumEntries(getDb(), "aika", w, whereArgs);
        return count > 0;
    }

    public boolean hasRecordingAika(Student student, SchoolClass schoolClass) {
        // Not limited to a date: any open entry of this student in this class matches.
        String w = "studentid=? AND classid=? AND endtime=0 AND (flags & 2) = 0";
        String[] whereArgs = new String[] {
                String.valueOf(student.getLocalId()),
                String.valueOf(schoolClass.getLocalId())
        };

        long count = DatabaseUtils.queryNumEntries(getDb(), "aika", w, whereArgs);
        return count > 0;
    }

    public boolean hasBehaviors(Student student, SchoolClass schoolClass, Period period) {
        String w = "studentid=? AND classid=? AND date>=? AND date<=? AND (flags & 2) = 0";
        String[] whereArgs = new String[] {
                String.valueOf(student.getLocalId()),
                String.valueOf(schoolClass.getLocalId()),
                String.valueOf(period.getStartDate()),
                String.valueOf(period.getEndDate())
        };

        long count = DatabaseUtils.queryNumEntries(getDb(), "behavior", w, whereArgs);
        return count > 0;
    }

    public boolean hasGradings(Student student, SchoolClass schoolClass, Period period) {
        String w = "studentid=? AND classid=? AND date>=? AND date<=? AND (flags & 2) = 0";
        String[] whereArgs = new String[] {
                String.valueOf(student.getLocalId()),
                String.valueOf(schoolClass.getLocalId()),
                String.valueOf(period.getStartDate()),
                String.valueOf(period.getEndDate())
        };

        long count = DatabaseUtils.queryNumEntries(getDb(), "grading", w, whereArgs);
        return count > 0;
    }

    private String _selectPrivate(boolean isPrivate) {
        // Starts with " AND ", unlike _selectCheckout. The bit is bound as an argument too; the
        // one caller passes 256L as the last element of whereArgs.
        return " AND flags & ? " + (isPrivate ? "<>" : "=") + " 0";
    }

    public boolean hasStudentNotes(Student s, SchoolClass sc, Period period, boolean isPrivate) {
        String w = "studentid=? AND classid=? AND date>=? AND date<=?" + _selectPrivate(isPrivate)
                + " AND (flags & 2) = 0";
        String[] whereArgs = new String[] {
                String.valueOf(s.getLocalId()),
                String.valueOf(sc.getLocalId()),
                String.valueOf(period.getStartDate()),
                String.valueOf(period.getEndDate()),
                String.valueOf(256L)
        };

        long count = DatabaseUtils.queryNumEntries(getDb(), "studentnote", w, whereArgs);
        return count > 0;
    }

    public boolean hasCheckouts() {
        // The whole where clause is the checkout test, and rows with bit 2 set are counted as
        // well.
        String w = _selectCheckout(true);
        String[] whereArgs = new String[] {
                String.valueOf(256L)
        };

        long count = DatabaseUtils.queryNumEntries(getDb(), "attendance", w, whereArgs);
        return count > 0;

    }

    public int deleteAttendance(Attendance attendance) {
        String where = "_id=?";
        String[] whereArgs = new String[] {
                String.valueOf(attendance.getLocalId())
        };
        // Removes the row itself rather than setting a flag.
        return getDb().delete("attendance", where, whereArgs);
    }

    /**
     * Returns the first matching row or null. The cursor is closed in finally, even on the early
     * return.
     */
    private Attendance loadAttendance(Student s, String where, String[] whereArgs, boolean all) {
        if (!all) {
            where += " AND (flags & 2) = 0";
        }
        Cursor cur = getDb().query("attendance", DbContract.AttendanceTable.QUERY_COLUMNS, where, whereArgs,
                null, null, null);
        try {
            if (cur.moveToNext()) {
                Attendance attendance = deserializeAttendance(s, cur);
                return attendance;
            }
        }   finally {
            cur.close();
        }
        return null;
    }

    private ArrayList<Attendance> loadAttendance(SchoolClass sc, String where, String[] whereArgs, boolean all) {
        ArrayList<Attendance> attendanceArrayList = new ArrayList<>();
        if (!all) {
            where += " AND (flags & 2) = 0";
        }
        Cursor cur = getDb().query("attendance", DbContract.AttendanceTable.QUERY_COLUMNS, where, whereArgs,
                null, null, "studentid");
        try {
            while(cur.moveToNext()) {
                Attendance attendance = deserializeAttendance(sc, cur);
                attendanceArrayList.add(attendance);
            }
        }   finally {
            cur.close();
        }
        return attendanceArrayList;
    }

    private ArrayList<Attendance> loadAttendances(Student s, String where, String[] whereArgs, boolean all) {
        ArrayList<Attendance> attendanceArrayList = new ArrayList<>();
        if (!all) {
            where += " AND (flags & 2) = 0";
        }
        Cursor cur = getDb().query("attendance", DbContract.AttendanceTable.QUERY_COLUMNS, where, whereArgs,
                null, null, "studentid,date");
        try {
            while(cur.moveToNext()) {
                Attendance attendance = deserializeAttendance(s, cur);
                attendanceArrayList.add(attendance);
            }
        }   finally {
            cur.close();
        }
        return attendanceArrayList;
    }

    private ArrayList<Attendance> loadAttendances(SchoolClass sc, String where, String[] whereArgs, boolean all) {
        ArrayList<Attendance> attendanceArrayList = new ArrayList<>();
        if (!all) {
            where += " AND (flags & 2) = 0";
        }
        Cursor cur = getDb().query("attendance", DbContract.AttendanceTable.QUERY_COLUMNS, where, whereArgs,
                null, null, "studentid,date");
        try {
            while(cur.moveToNext()) {
                Attendance attendance = deserializeAttendance(sc, cur);
                attendanceArrayList.add(attendance);
            }
        }   finally {
            cur.close();
        }
        // The comparator sets the final order, overriding the SQL "studentid,date" ordering.
        Collections.sort(attendanceArrayList, new Attendance.Comparator());
        return attendanceArrayList;
    }

    private long countAttendances(String where, String[] whereArgs) {
        where += " AND (flags & 2) = 0";
        return DatabaseUtils.queryNumEntries(getDb(), "attendance", where, whereArgs);
    }

    // With deactivated students in the class, only attendances of its current students are counted.
    private long countAttendances(SchoolClass sc, String where, String[] whereArgs) {
        // Whole rows are loaded and matched against the current student ids, so the cost grows
        // with the number of matching rows; without deactivations the count is done in SQL.
        if (sc.hasDeactivations()) {
            HashSet<Long> students = new HashSet<>();
            for (Student s : sc.getStudents()) {
                students.add(s.getLocalId());
            }
            long count = 0;
            ArrayList<Attendance> alist = loadAttendances(sc, where, whereArgs, false);
            for(Attendance a : alist) {
                if (students.contains(a.getStudentId())) {
                    ++count;
                }
            }
            return count;
        }   else {
            return countAttendances(where, whereArgs);
        }
    }

    private Attendance deserializeAttendance(Student s, Cursor cur) {
        // The student is attached directly and the studentid column is not read.
        Attendance attendance = new Attendance(s, 0, 0, false);
        attendance.initFromCursor(cur);
        attendance.setValue(Attendance.AttendanceValue.fromInteger(
                cur.getInt(cur.getColumnIndex("value"))));
        attendance.setDate(cur.getLong(cur.getColumnIndex("date")));
        attendance.setCreated(cur.getLong(cur.getColumnIndex("created")));
        // Runs after initFromCursor: a row stored with created 0 takes the updated value instead.
        if (attendance.getCreated()==0) {
            attendance.setCreated(attendance.getUpdated());
        }
        attendance.setClassId(cur.getLong(cur.getColumnIndex("classid")));
        attendance.setNotes(cur.getString(cur.getColumnIndex("notes")));
        String ansStr = cur.getString(cur.getColumnIndex("answers"));
        // A length above 2 skips null, "" and "[]", which is 2 characters, so an empty array
        // leaves answers unset.
        if (ansStr!=null && ansStr.length() > 2) {
            Integer[] aa = WebRequest.getGson().fromJson(ansStr, Integer[].class);
            ArrayList<Integer> answers = new ArrayList<>(Arrays.asList(aa));
            attendance.setAnswers(answers);
        }
        // Runs last, after every field is set from the cursor.
        attendance.inflate();
        return attendance;
    }

    private Attendance deserializeAttendance(SchoolClass sc, Cursor cur) {
        // Built without a student; the student is only known by the studentid column read below.
        Attendance attendance = new Attendance(0, 0, false);
        attendance.initFromCursor(cur);
        attendance.setSchoolClass(sc);
        attendance.setValue(Attendance.AttendanceValue.fromInteger(
                cur.getInt(cur.getColumnIndex("value"))));
        attendance.setDate(cur.getLong(cur.getColumnIndex("date")));
        attendance.setCreated(cur.getLong(cur.getColumnIndex("created")));
        if (attendance.getCreated()==0) {
            attendance.setCreated(attendance.getUpdated());
        }
        attendance.setStudentId(cur.getLong(cur.getColumnIndex("studentid")));
        attendance.setClassId(cur.getLong(cur.getColumnIndex("classid")));
        attendance.setNotes(cur.getString(cur.getColumnIndex("notes")));
        attendance.inflate();
        return attendance;
    }

    private ContentValues initAikaContent(Aika aika) {
        ContentValues v = aika.initRootContent();
        v.put("type", aika.getTypeIndex());
        v.put("starttime", aika.getStartTimeInt());
        v.put("endtime", aika.getEndTimeInt());
        v.put("date", aika.getDate());
        v.put("studentid", aika.getStudentId());
        v.put("classid", aika.getClassId());
        v.put("notes", aika.getNotes());
        return v;
    }

    public long insertAika(Aika aika) {
        aika.deflate();
        ContentValues v = initAikaContent(aika);
        long id = getDb().insert("aika", null, v);
        if (id!=-1) {
            aika.setLocalId(id);
        }
        return id;
    }

    public long updateAika(Aika aika) {
        aika.deflate();
        ContentValues v = initAikaContent(aika);
        String where = "_id=?";
        String[] whereArgs = new String[] {
                String.valueOf(aika.getLocalId()) };
        long id = getDb().update("aika", v, where, whereArgs);
        return id;
    }

    public long deleteAika(Aika aika) {
        String w = "_id=?";
        String[] whereArgs = new String[] {
                String.valueOf(aika.getLocalId())
        };
        return getDb().delete("aika", w, whereArgs);
    }

    public int deleteAikas(String batchId) {
        // The batch id matches uuid regardless of letter case. This deletes every Aika row in the
        // batch.
        String w = "uuid COLLATE NOCASE=?";
        String[] whereArgs = new String[] {
                batchId
        };
        return getDb().delete("aika", w, whereArgs);
    }

    public ArrayList<Aika> loadAikasByDate(Student s, long date) {
        String w = "studentid=? AND classid=? AND date=?";
        String[] whereArgs = new String[] {
                String.valueOf(s.getLocalId()),
                String.valueOf(s.getCurrentClassId()),
                String.valueOf(date)
        };

        return loadAikas(s, w, whereArgs, false);
    }

    public ArrayList<Aika> loadAikasByTypeAndDate(SchoolClass sc, int type, long date) {
        String w = "classid=? AND type=? AND date=?";
        String[] whereArgs = new String[] {
                String.valueOf(sc.getLocalId()),
                String.valueOf(type),
                String.valueOf(date)
        };

        // Passed no student: the loaded Aika entries are not tied to a Student object.
        return loadAikas(null, w, whereArgs, false);
    }

    public ArrayList<Aika> loadAikasByTypeAndPeriod(SchoolClass sc, int type, Period period) {
        // Both date bounds are inclusive.
        String w = "classid=? AND type=? AND date>=? AND date<=?";
        String[] whereArgs = new String[] {
                String.valueOf(sc.getLocalId()),
                String.valueOf(type),
                String.valueOf(period.getStartDate()),
                String.valueOf(period.getEndDate())
        };

        return loadAikas(null, w, whereArgs, false);
    }

}
