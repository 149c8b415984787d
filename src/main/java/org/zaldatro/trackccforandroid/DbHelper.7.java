package org.zaldatro.trackccforandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import org.zaldatro.trackccforandroid.objects.Behavior;
import org.zaldatro.trackccforandroid.objects.BehaviorLegend;
import org.zaldatro.trackccforandroid.objects.ClassNote;
import org.zaldatro.trackccforandroid.objects.Grading;
import org.zaldatro.trackccforandroid.objects.GradingLegend;
import org.zaldatro.trackccforandroid.objects.GradingSymbol;
import org.zaldatro.trackccforandroid.objects.Legend;
import org.zaldatro.trackccforandroid.objects.Period;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.objects.StudentNote;
import org.zaldatro.trackccforandroid.objects.Teacher;

public class DbHelper extends SQLiteOpenHelper {

    // Falls back to the teacher's legends when the class has none of its own
    public ArrayList<BehaviorLegend> loadBehaviorLegends(SchoolClass sc, boolean withDeleted) {
        // When withDeleted is false, a class whose legends all have flag bit 2 set counts as
        // empty, and the teacher's legends are returned instead. sc must not be null.
        ArrayList<BehaviorLegend> legends = _loadBehaviorLegends(null, sc, withDeleted);
        if (legends.isEmpty() && sc.getTeacher() != null)
            legends = _loadBehaviorLegends(sc.getTeacher(), null, withDeleted);
        return legends;
    }

    private ArrayList<BehaviorLegend> _loadBehaviorLegends(Teacher teacher, SchoolClass sc,
                                                           boolean withDeleted) {
        ArrayList<BehaviorLegend> legends = new ArrayList<BehaviorLegend>();
        // Exactly one of teacher and sc is expected. If both are given, the class wins; if both
        // are null, the call only logs and returns an empty list.
        if (teacher == null && sc == null) {
            Utils.wtf();
            return legends;
        }
        String selection = sc != null ? "classid=?" : "teacherid=?";
        String[] selectionArgs = new String[]{
                String.valueOf(sc != null ? sc.getLocalId() : teacher.getLocalId())
        };
        if (!withDeleted)
            selection += " AND (flags & 2) = 0";

        Cursor cursor = getDb().query("behaviorlegend",
                DbContract.BehaviorLegendTable.QUERY_COLUMNS,
                selection,
                selectionArgs,
                null,
                null,
                "type");

        try {
            while (cursor.moveToNext()) {
                int type = cursor.getInt(cursor.getColumnIndex("type"));
                // The legend gets the same teacher and class pair the query used, so one of the
                // two is null here.
                BehaviorLegend legend = new BehaviorLegend(teacher, sc, Behavior.BehaviorType.fromInteger(type));
                legend.initFromCursor(cursor);
                legend.setLabel(cursor.getString(cursor.getColumnIndex("label")));
                legend.inflate();
                legends.add(legend);
            }
        } finally {
            cursor.close();
        }

        // The comparator's order replaces the SQL order by type, and it is the order callers see.
        Collections.sort(legends, new Legend.Comparator());
        return legends;
    }
    private ContentValues initGradingLegendContent(GradingLegend legend) {
        ContentValues values = legend.initRootContent();
        values.put("type", legend.getType().toInteger());
        values.put("teacherid", legend.getTeacherId());
        values.put("classid", legend.getClassId());
        values.put("label", legend.getLabel());
        values.put("weight", legend.getWeight());
        return values;
    }

    public long insertGradingLegend(GradingLegend legend) {
        legend.deflate();
        ContentValues values = initGradingLegendContent(legend);
        long id = getDb().insert("gradinglegend", null, values);
        // insert returns -1 on failure, and the local id is then left as it was. Callers must
        // check the return value.
        if (id != -1)
            legend.setLocalId(id);
        return id;
    }

    public long updateGradingLegend(GradingLegend legend) {
        legend.deflate();
        ContentValues values = initGradingLegendContent(legend);

        String[] whereArgs = new String[]{String.valueOf(legend.getLocalId())};
        // This returns the number of rows changed, which is 0 when no row has this _id.
        int rows = getDb().update("gradinglegend", values, "_id=?", whereArgs);

        return rows;
    }

    /**
     * This matches on teacherid and type only and returns null when no row matches.
     */
    public GradingLegend loadGradingLegend(Teacher teacher, Grading.GradingType type, boolean withDeleted) {
        String[] selectionArgs;
        String selection;
        selectionArgs = new String[]{String.valueOf(teacher.getLocalId()), String.valueOf(type.toInteger())};
        selection = "teacherid=? AND type=?";
        if (!withDeleted)
            selection += " AND (flags & 2) = 0";

        GradingLegend legend = null;
        Cursor cursor = getDb().query("gradinglegend",
                DbContract.GradingLegendTable.QUERY_COLUMNS,
                selection,
                selectionArgs,
                null,
                null,
                null);
        try {
            // Only the first matching row is used. The query gives no order, so with several
            // matches the choice is unspecified.
            if (cursor.moveToNext()) {
                legend = new GradingLegend(teacher, type);
                legend.initFromCursor(cursor);
                legend.setLabel(cursor.getString(cursor.getColumnIndex("label")));
                legend.setWeight(cursor.getDouble(cursor.getColumnIndex("weight")));
                legend.inflate();
            }
        } finally {
            cursor.close();
        }

        return legend;
    }

    /**
     * This matches on classid and type only. Unlike loadGradingLegends, it never falls back to the
     * teacher's legend.
     */
    public GradingLegend loadGradingLegend(SchoolClass sc, Grading.GradingType type, boolean withDeleted) {
        String[] selectionArgs;
        String selection;
        selectionArgs = new String[]{String.valueOf(sc.getLocalId()), String.valueOf(type.toInteger())};
        selection = "classid=? AND type=?";
        if (!withDeleted)
            selection += " AND (flags & 2) = 0";

        GradingLegend legend = null;
        Cursor cursor = getDb().query("gradinglegend",
                DbContract.GradingLegendTable.QUERY_COLUMNS,
                selection,
                selectionArgs,
                null,
                null,
                null);
        try {
            if (cursor.moveToNext()) {
                legend = new GradingLegend(sc, type);
                legend.initFromCursor(cursor);
                legend.setLabel(cursor.getString(cursor.getColumnIndex("label")));
                legend.setWeight(cursor.getDouble(cursor.getColumnIndex("weight")));
                legend.inflate();
            }
        } finally {
            cursor.close();
        }

        return legend;
    }

    /**
     * Legends with flag bit 2 set are left out.
     */
    public ArrayList<GradingLegend> loadGradingLegends(SchoolClass sc) {
        return loadGradingLegends(sc, false);
    }

    // Falls back to the teacher's legends when the class has none of its own
    public ArrayList<GradingLegend> loadGradingLegends(SchoolClass sc, boolean withDeleted) {
        // When withDeleted is false, a class whose legends are all flagged deleted also falls back
        // to the teacher. sc must not be null.
        ArrayList<GradingLegend> legends = _loadGradingLegends(null, sc, withDeleted);
        if (legends.isEmpty() && sc.getTeacher() != null)
            legends = _loadGradingLegends(sc.getTeacher(), null, withDeleted);
        return legends;
    }

    private ArrayList<GradingLegend> _loadGradingLegends(Teacher teacher, SchoolClass sc,
                                                         boolean withDeleted) {
        ArrayList<GradingLegend> legends = new ArrayList<GradingLegend>();
        if (teacher == null && sc == null) {
            Utils.wtf();
            return legends;
        }
        String selection = sc != null ? "classid=?" : "teacherid=?";
        String[] selectionArgs = new String[]{
                String.valueOf(sc != null ? sc.getLocalId() : teacher.getLocalId())
        };
        if (!withDeleted)
            selection += " AND (flags & 2) = 0";

        Cursor cursor = getDb().query("gradinglegend",
                DbContract.GradingLegendTable.QUERY_COLUMNS,
                selection,
                selectionArgs,
                null,
                null,
                "type");

        try {
            while (cursor.moveToNext()) {
                int type = cursor.getInt(cursor.getColumnIndex("type"));
                GradingLegend legend = new GradingLegend(teacher, sc, Grading.GradingType.fromInteger(type));
                legend.initFromCursor(cursor);
                legend.setLabel(cursor.getString(cursor.getColumnIndex("label")));
                legend.setWeight(cursor.getDouble(cursor.getColumnIndex("weight")));
                legend.inflate();
                legends.add(legend);
            }
        } finally {
            cursor.close();
        }

        // The comparator's order replaces the SQL order by type.
        Collections.sort(legends, new Legend.Comparator());
        return legends;
    }

    /*---------------------------------------- CLASS NOTES ----------------------------------------*/

    private ContentValues initClassNoteContent(ClassNote note) {
        ContentValues values = note.initRootContent();
        values.put("date", note.getDate());
        values.put("classid", note.getClassId());
        values.put("text", note.getText());
        return values;
    }

    public long insertClassNote(ClassNote note) {
        note.deflate();

        ContentValues values = initClassNoteContent(note);
        long id = getDb().insert("classnote", null, values);
        if (id != -1)
            note.setLocalId(id);
        return id;
    }

    public long updateClassNote(ClassNote note) {
        note.deflate();
        ContentValues values = initClassNoteContent(note);

        String[] whereArgs = new String[]{String.valueOf(note.getLocalId())};
        // This returns the number of rows changed, which is 0 when no row has this _id.
        int rows = getDb().update("classnote", values, "_id=?", whereArgs);

        return rows;
    }

    public long deleteClassNote(ClassNote note) {
        // This removes the row itself instead of setting flag bit 2. The note then no longer shows
        // up even in withDeleted or updated-since loads.
        String[] whereArgs = new String[]{String.valueOf(note.getLocalId())};
        return getDb().delete("classnote", "_id=?", whereArgs);
    }

    public ArrayList<ClassNote> loadModifiedClassNotes(SchoolClass sc, long lastSync) {
        String[] selectionArgs = new String[]{
                String.valueOf(sc.getLocalId()),
                String.valueOf(lastSync)
        };
        // The comparison is strictly greater, so a note whose updated value equals lastSync is not
        // returned. withDeleted is true, so rows with flag bit 2 set come back as well.
        String selection = "classid=? AND updated>?";
        ArrayList<SchoolClass> classes = new ArrayList<SchoolClass>(1);
        classes.add(sc);
        return loadClassNotes(classes, selection, selectionArgs, true);
    }

    private ArrayList<ClassNote> loadClassNotes(ArrayList<SchoolClass> classes,
                                                String selection, String[] selectionArgs,
                                                boolean withDeleted) {
        ArrayList<ClassNote> notes = new ArrayList<ClassNote>();
        // The selection must not be empty, because this clause is appended with a leading AND.
        // Flag bit 2 marks the rows left out unless withDeleted is set.
        if (!withDeleted)
            selection += " AND (flags & 2) = 0";
        Cursor cursor = getDb().query(
                "classnote",
                DbContract.ClassNoteTable.QUERY_COLUMNS,
                selection,
                selectionArgs,
                null,
                null,
                "date");

        try {
            while (cursor.moveToNext()) {
                ClassNote note = deserializeClassNote(classes, cursor);
                notes.add(note);
            }
        } finally {
            cursor.close();
        }

        return notes;
    }

    private ClassNote deserializeClassNote(ArrayList<SchoolClass> classes, Cursor cursor) {
        ClassNote note = new ClassNote();
        note.initFromCursor(cursor);
        note.setDate(cursor.getLong(cursor.getColumnIndex("date")));
        note.setClassId(cursor.getLong(cursor.getColumnIndex("classid")));
        note.setText(cursor.getString(cursor.getColumnIndex("text")));
        note.inflate();

        // The note's class must be in the given list. A row for any other class leaves the school
        // class null and trips the assertion below.
        for (SchoolClass sc : classes) {
            if (sc.getLocalId() == note.getClassId()) {
                note.setSchoolClass(sc);
                break;
            }
        }
        Utils.assertTrue(note.getSchoolClass() != null);
        return note;
    }

    public ArrayList<ClassNote> loadClassNotesByDate(SchoolClass sc, long date) {
        String selection = "classid=? AND date=?";
        String[] selectionArgs = new String[]{
                String.valueOf(sc.getLocalId()),
                String.valueOf(date)
        };
        ArrayList<SchoolClass> classes = new ArrayList<SchoolClass>(1);
        classes.add(sc);
        return loadClassNotes(classes, selection, selectionArgs, false);
    }

    public ClassNote loadClassNoteByDate(SchoolClass sc, long date) {
        ArrayList<ClassNote> notes = loadClassNotesByDate(sc, date);
        // At most one note per class and date is expected; more than one trips the assertion.
        Utils.assertTrue(notes.size() <= 1);
        return notes.isEmpty() ? null : notes.get(0);
    }

    public ArrayList<ClassNote> loadClassNotesByPeriod(SchoolClass sc, Period period,
                                                       ArrayList<SchoolClass> classes) {
        String[] selectionArgs;
        String selection;
        if (sc != null) {
            selectionArgs = new String[]{
                    String.valueOf(sc.getLocalId()),
                    String.valueOf(period.getStartDate()),
                    String.valueOf(period.getEndDate())
            };

            selection = "classid=? AND date>=? AND date<=?";
        } else {
            selectionArgs = new String[]{
                    String.valueOf(period.getStartDate()),
                    String.valueOf(period.getEndDate())
            };
            selection = "date>=? AND date<=?";
        }

        // With sc null the query covers every class. The classes list must then hold every class
        // with notes in the period, or deserializeClassNote's assertion fires. Both date bounds
        // are inclusive.
        return loadClassNotes(classes, selection, selectionArgs, false);
    }

    public boolean hasClassNotes() {
        // This counts every row, including those with flag bit 2 set, unlike hasClassNote below.
        return DatabaseUtils.queryNumEntries(getDb(), "classnote") > 0;
    }

    public boolean hasClassNote(SchoolClass sc, long date) {
        String[] selectionArgs = new String[]{
                String.valueOf(sc.getLocalId()),
                String.valueOf(date)
        };

        // Notes with flag bit 2 set are not counted.
        String where = "classid=? AND date=? AND (flags & 2) = 0";
        return DatabaseUtils.queryNumEntries(getDb(), "classnote", where, selectionArgs) > 0;
    }

    // Builds an SQL list of the classes' ids, e.g. "(1,2,3)"
    private String _classesString(ArrayList<SchoolClass> classes) {
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        for (SchoolClass cls : classes) {
            // The ids are written into the SQL text instead of being bound, so the list uses no
            // argument slot. Callers must not count it when building selectionArgs.
            sb.append(cls.getLocalId());
            sb.append(",");
        }
        // The check keeps an empty list from losing its "(", so it yields "()". Otherwise it drops
        // the trailing comma: ids 4 and 7 give "(4,7," and then "(4,7)".
        if (sb.length() > 1)
            sb.deleteCharAt(sb.length()-1);
        sb.append(")");
        return sb.toString();
    }

    public ArrayList<ClassNote> loadClassNotesMatchingString(ArrayList<SchoolClass> classes,
                                                              String string) {
        String select = _classesString(classes);
        String selection;
        String[] selectionArgs;

        if (TextUtils.isEmpty(string)) {
            // With no search text, a note matches when its text is not empty or its flag bit 8 is
            // set. The 8 is the only bound argument.
            selection = "classid IN " + select + " AND " +
                    "(text <> '' OR flags & ? <> 0)";

            selectionArgs = new String[]{
                    String.valueOf(8L)
            };
        } else {
            // The search text is bound, so quotes in it need no escaping. A % or _ in it still
            // acts as a LIKE wildcard, and SQLite's LIKE ignores case for ASCII letters by
            // default.
            selection = "classid IN " + select + " AND " +
                    "text LIKE '%' || ? || '%' " +
                    " AND text <> ''";

            selectionArgs = new String[]{string};
        }

        return loadClassNotes(classes, selection, selectionArgs, false);
    }

    /*---------------------------------------- STUDENT NOTES ----------------------------------------*/

    private ContentValues initStudentNoteContent(StudentNote note) {
        ContentValues values = note.initRootContent();
        values.put("date", note.getDate());
        values.put("studentid", note.getStudentId());
        values.put("classid", note.getClassId());
        values.put("text", note.getText());
        return values;
    }


    public long insertStudentNote(StudentNote note) {
        note.deflate();

        ContentValues values = initStudentNoteContent(note);
        long id = getDb().insert("studentnote", null, values);
        if (id != -1)
            note.setLocalId(id);
        return id;
    }

    public long updateStudentNote(StudentNote note) {
        note.deflate();
        ContentValues values = initStudentNoteContent(note);

        String[] whereArgs = new String[]{String.valueOf(note.getLocalId())};
        int rows = getDb().update("studentnote", values, "_id=?", whereArgs);
        return rows;
    }

    public long deleteStudentNote(StudentNote note) {
        String[] whereArgs = new String[]{String.valueOf(note.getLocalId())};
        // This removes the row outright, so updated-since loads no longer see it at all.
        return getDb().delete("studentnote", "_id=?", whereArgs);
    }

    public ArrayList<StudentNote> loadModifiedStudentNotes(Student student, SchoolClass sc,
                                                           boolean isPrivileged,
                                                           long lastSync) {
        String[] selectionArgs = new String[]{
                String.valueOf(student.getLocalId()),
                String.valueOf(sc.getLocalId()),
                String.valueOf(lastSync)
        };
        // The comparison is strictly greater than lastSync. Rows with flag bit 2 set are included
        // because withDeleted is passed as true.
        String selection = "studentid=? AND classid=? AND updated>?";
        ArrayList<SchoolClass> classes = new ArrayList<SchoolClass>(1);
        classes.add(sc);
        return loadStudentNotes(student, classes, selection, selectionArgs, isPrivileged, true);
    }

    private ArrayList<StudentNote> loadStudentNotes(Student student, ArrayList<SchoolClass> classes,
                                                    String selection, String[] selectionArgs,
                                                    boolean isPrivileged, boolean withDeleted) {
        ArrayList<StudentNote> notes = new ArrayList<StudentNote>();
        // The code always adds exactly one argument for whatever _selectPrivate returns. That
        // clause must therefore hold exactly one '?', whether isPrivileged is true or false.
        selection += _selectPrivate(isPrivileged);
        // the private-selection clause takes the private flag as its last argument
        selectionArgs = Arrays.copyOf(selectionArgs, selectionArgs.length + 1);
        selectionArgs[selectionArgs.length - 1] = String.valueOf(256L);
        // This clause binds no argument, so appending it after the private clause keeps 256 as the
        // last '?'.
        if (!withDeleted)
            selection += " AND (flags & 2) = 0";

        Cursor cursor = getDb().query("studentnote",
                DbContract.StudentNoteTable.QUERY_COLUMNS,
                selection,
                selectionArgs,
                null,
                null,
                "date");

        try {
            while (cursor.moveToNext()) {
                StudentNote note = deserializeStudentNote(student, classes, cursor);
                notes.add(note);
            }
        } finally {
            cursor.close();
        }

        return notes;
    }

    private StudentNote deserializeStudentNote(Student student,
                                               ArrayList<SchoolClass> classes, Cursor cursor) {
        StudentNote note = new StudentNote();
        note.initFromCursor(cursor);
        note.setDate(cursor.getLong(cursor.getColumnIndex("date")));
        note.setStudentId(cursor.getLong(cursor.getColumnIndex("studentid")));
        note.setClassId(cursor.getLong(cursor.getColumnIndex("classid")));
        note.setText(cursor.getString(cursor.getColumnIndex("text")));
        note.inflate();

        // Every note gets the passed student without comparing it to the row's studentid. This
        // only holds because every caller here filters on studentid.
        note.setStudent(student);
        for (SchoolClass sc : classes) {
            if (sc.getLocalId() == note.getClassId()) {
                note.setSchoolClass(sc);
                break;
            }
        }

        Utils.assertTrue(note.getSchoolClass() != null);
        return note;
    }

    public StudentNote loadStudentNoteByDate(Student student, SchoolClass sc, long date,
                                             boolean isPrivileged) {
        String selection = "studentid=? AND classid=? AND date=?";
        String[] selectionArgs = new String[]{
                String.valueOf(student.getLocalId()),
                String.valueOf(sc.getLocalId()),
                String.valueOf(date)
        };

        ArrayList<SchoolClass> classes = new ArrayList<SchoolClass>(1);
        classes.add(sc);

        ArrayList<StudentNote> notes = loadStudentNotes(student, classes, selection, selectionArgs,
                isPrivileged, false);
        // At most one note per student, class and date is expected; more than one trips the
        // assertion.
        Utils.assertTrue(notes.size() <= 1);
        return notes.isEmpty() ? null : notes.get(0);
    }

    public ArrayList<StudentNote> loadStudentNotesByPeriod(Student student,
                                                           SchoolClass scFilter, Period period,
                                                           boolean isPrivileged,
                                                           ArrayList<SchoolClass> classes) {
        String[] selectionArgs;
        String selection;
        if (scFilter != null) {
            selectionArgs = new String[]{
                    String.valueOf(student.getLocalId()),
                    String.valueOf(scFilter.getLocalId()),
                    String.valueOf(period.getStartDate()),
                    String.valueOf(period.getEndDate())
            };
            selection = "studentid=? AND classid=? AND date>=? AND date<=?";
        } else {
            selectionArgs = new String[]{
                    String.valueOf(student.getLocalId()),
                    String.valueOf(period.getStartDate()),
                    String.valueOf(period.getEndDate())
            };
            selection = "studentid=? AND date>=? AND date<=?";
        }

        // With scFilter null, notes from any class of the student are loaded. The classes list
        // must then hold all of those classes, or the assertion in deserializeStudentNote fires.
        // Both date bounds are inclusive.
        return loadStudentNotes(student, classes, selection, selectionArgs, isPrivileged, false);
    }

    public boolean hasStudentNote(SchoolClass sc, long date, boolean isPrivileged) {
        // The 256 is the third argument because the private clause comes right after the classid
        // and date placeholders. The deleted-row clause after it binds nothing.
        String selection = "classid=? AND date=?" + _selectPrivate(isPrivileged) +
                " AND (flags & 2) = 0";
        String[] selectionArgs = new String[]{
                String.valueOf(sc.getLocalId()),
                String.valueOf(date),
                String.valueOf(256L)
        };
        return DatabaseUtils.queryNumEntries(getDb(), "studentnote", selection, selectionArgs) > 0;
    }

    public boolean hasStudentNote(Student student, SchoolClass sc, long date, boolean isPrivileged) {
        // The 256 is the fourth argument because the private clause comes right after the
        // studentid, classid and date placeholders. The deleted-row clause after it binds nothing.
        String selection = "studentid=? AND classid=? AND date=?" + _selectPrivate(isPrivileged) +
                " AND (flags & 2) = 0";
        String[] selectionArgs = new String[]{
                String.valueOf(student.getLocalId()),
                String.valueOf(sc.getLocalId()),
                String.valueOf(date),
                String.valueOf(256L)
        };
        return DatabaseUtils.queryNumEntries(getDb(), "studentnote", selection, selectionArgs) > 0;
    }

    public ArrayList<StudentNote> loadStudentNotesMatchingString(Student student,
                                                                 ArrayList<SchoolClass> classes,
                                                                 String string,
                                                                 boolean isPrivileged) {
        // This builds the same list as _classesString. An empty classes list gives "()".
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        for (SchoolClass cls : classes) {
            sb.append(cls.getLocalId());
            sb.append(",");
        }
        if (sb.length() > 1)
            sb.deleteCharAt(sb.length()-1);
        sb.append(")");
        String select = sb.toString();

        String selection;
        String[] selectionArgs;
        // The two branches bind the student id first, then either the flag 8 or the search text,
        // in the order their placeholders appear.
        if (TextUtils.isEmpty(string)) {
            selection = "studentid=? AND " +
                    "classid IN " + select + " AND " +
                    "(text <> '' OR flags & ? <> 0)";

            selectionArgs = new String[]{
                    String.valueOf(student.getLocalId()),
                    String.valueOf(8L)
            };
        } else {
            selection = "studentid=? AND " +
                    "classid IN " + select + " AND " +
                    "text LIKE '%' || ? || '%' " +
                    " AND text <> ''";

            selectionArgs = new String[]{
                    String.valueOf(student.getLocalId()),
                    string
            };
        }

        return loadStudentNotes(student, classes, selection, selectionArgs, isPrivileged, false);
    }

    /*---------------------------------------- GRADING SYMBOLS ----------------------------------------*/

    private ContentValues initGradingSymbolContent(GradingSymbol symbol) {
        ContentValues values = symbol.initRootContent();
        values.put("teacherid", symbol.getTeacherId());
        values.put("classid", symbol.getClassId());
        // The term name is stored in the schoolyear column, and deserializeGradingSymbol reads it
        // back from there. The two must change together.
        values.put("schoolyear", symbol.getTermName());
        values.put("text", symbol.getText());
        values.put("oldtext", symbol.getOldText());
        values.put("minvalue", symbol.getMinValue());
        values.put("maxvalue", symbol.getMaxValue());
        return values;
    }

    public long insertGradingSymbol(GradingSymbol symbol) {
        symbol.deflate();

        ContentValues values = initGradingSymbolContent(symbol);
        long id = getDb().insert("gradingsymbol", null, values);
        if (id != -1)
            symbol.setLocalId(id);
        return id;
    }

    public long updateGradingSymbol(GradingSymbol symbol) {
        symbol.deflate();
        ContentValues values = initGradingSymbolContent(symbol);

        String[] whereArgs = new String[]{String.valueOf(symbol.getLocalId())};
        int rows = getDb().update("gradingsymbol", values, "_id=?", whereArgs);

        return rows;
    }

    private ArrayList<GradingSymbol> loadGradingSymbols(Teacher teacher,
                                                        String selection, String[] selectionArgs,
                                                        boolean withDeleted) {
        ArrayList<GradingSymbol> symbols = new ArrayList<GradingSymbol>();
        if (!withDeleted)
            selection += " AND (flags & 2) = 0";

        // The query has no ORDER BY, so callers that need an order sort afterwards, as the teacher
        // overload does.
        Cursor cursor = getDb().query("gradingsymbol",
                DbContract.GradingSymbolTable.QUERY_COLUMNS,
                selection,
                selectionArgs,
                null,
                null,
                null);

        try {
            while (cursor.moveToNext()) {
                GradingSymbol symbol = deserializeGradingSymbol(teacher, null, cursor);
                symbols.add(symbol);
            }
        } finally {
            cursor.close();
        }

        return symbols;
    }
    private ArrayList<GradingSymbol> loadGradingSymbols(SchoolClass sc,
                                                        String selection, String[] selectionArgs,
                                                        boolean withDeleted) {
        ArrayList<GradingSymbol> symbols = new ArrayList<GradingSymbol>();
        if (!withDeleted)
            selection += " AND (flags & 2) = 0";

        // The query has no ORDER BY, so the order of the returned symbols is unspecified.
        Cursor cursor = getDb().query("gradingsymbol",
                DbContract.GradingSymbolTable.QUERY_COLUMNS,
                selection,
                selectionArgs,
                null,
                null,
                null);

        try {
            while (cursor.moveToNext()) {
                // sc.getTeacher() may be null. The symbol then has no teacher object, only the
                // teacherid read from the row.
                GradingSymbol symbol = deserializeGradingSymbol(sc.getTeacher(), sc, cursor);
                symbols.add(symbol);
            }
        } finally {
            cursor.close();
        }

        return symbols;
    }

    private GradingSymbol deserializeGradingSymbol(Teacher teacher, SchoolClass sc, Cursor cursor) {
        // The teacher and class objects come from the caller, but the ids are still read from the
        // row. A symbol keeps the stored ids even if they differ from those objects.
        GradingSymbol symbol = new GradingSymbol(teacher, sc, null, false);
        symbol.initFromCursor(cursor);
        symbol.setTeacherId(cursor.getLong(cursor.getColumnIndex("teacherid")));
        symbol.setClassId(cursor.getLong(cursor.getColumnIndex("classid")));
        symbol.setTermName(cursor.getString(cursor.getColumnIndex("schoolyear")));
        symbol.setMinValue(cursor.getDouble(cursor.getColumnIndex("minvalue")));
        symbol.setMaxValue(cursor.getDouble(cursor.getColumnIndex("maxvalue")));
        symbol.setText(cursor.getString(cursor.getColumnIndex("text")));
        symbol.setOldText(cursor.getString(cursor.getColumnIndex("oldtext")));
        symbol.inflate();
        return symbol;
    }

    // Loads the teacher-wide symbols, i.e. those not bound to a class
    public ArrayList<GradingSymbol> loadGradingSymbols(Teacher teacher, boolean withDeleted) {
        String selection = "teacherid=? AND classid=0";
        String[] selectionArgs = new String[]{
                String.valueOf(teacher.getLocalId())
        };

        ArrayList<GradingSymbol> symbols = loadGradingSymbols(teacher, selection, selectionArgs,
                withDeleted);
        // The query gives no order, so this sort alone fixes the order callers see.
        Collections.sort(symbols, new GradingSymbol.Comparator());
        return symbols;
    }
}
