package org.zaldatro.trackccforandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import org.zaldatro.trackccforandroid.objects.Aika;
import org.zaldatro.trackccforandroid.objects.Behavior;
import org.zaldatro.trackccforandroid.objects.Period;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.SchoolTerm;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.objects.Teacher;

/**
 * Reads and writes the aika, behavior, schoolterm and periods tables through getDb(). Every loader
 * closes its cursor and re-sorts in memory with the item type's own comparator. Updates and
 * deletes match the object's local id against _id.
 */
public class DbHelper extends SQLiteOpenHelper
{
    // aika table
    public ArrayList<Aika> loadAikasByTypeAndPeriod( Student student, SchoolClass theClass,
                                                     int  type, Period period)
    {
        // Both date bounds are inclusive: with start 100 and end 200, a row dated 200 is returned.
        String selection = "studentid=? AND classid=? AND type=? AND date>=? AND date<=?";

        String[] selectionArgs = {String.valueOf(student.getLocalId()),
                String.valueOf(theClass.getLocalId()),
                String.valueOf(type),
                String.valueOf(period.getStartDate()),
                String.valueOf(period.getEndDate() )};

        // The student passed on is null, so the returned items have no student set. Compare
        // loadAikasByPeriod, which attaches the student.
        return loadAikas( null, selection, selectionArgs, false);
    }

    public ArrayList<Aika> loadAikasByPeriod( Student student, SchoolClass theClass,
                                              long startDate, long endDate)
    {
        String selection;
        String[] selectionArgs;

        // With no class, the student's rows from every class within the range are returned.
        if ( theClass != null)
        {
            selection = "studentid=? AND classid=? AND date>=? AND date<=?";
            selectionArgs = new String[]{ String.valueOf(student.getLocalId()),
                    String.valueOf(theClass.getLocalId()),
                    String.valueOf(startDate),
                    String.valueOf(endDate)};
        }
        else
        {
            selection = "studentid=? AND date>=? AND date<=?";
            selectionArgs = new String[]{ String.valueOf(student.getLocalId()),
                    String.valueOf(startDate),
                    String.valueOf(endDate)};
       }

        return loadAikas( student, selection, selectionArgs, false);
    }

    public ArrayList<Aika> loadAikasByPeriod(SchoolClass theClass, long startDate, long endDate)
    {
        // There is no student filter, so rows with studentid 0 are included, and the items get no
        // student.
        String selection = "classid=? AND date>=? AND date<=?";
        String[] selectionArgs = {String.valueOf(theClass.getLocalId()),
                String.valueOf(startDate),
                String.valueOf(endDate)};

        return loadAikas( null, selection, selectionArgs, false);
    }

    public ArrayList<Aika> loadStudentAikas(Student student)
    {
        // Filters on the student's current class id, so rows from other classes are not returned.
        String selection = "studentid=? AND classid=?";
        String[] selectionArgs = {String.valueOf(student.getLocalId()),
                String.valueOf(student.getCurrentClassId())};

        return loadAikas(student, selection, selectionArgs, false);
    }

    public ArrayList<Aika> loadModifiedAikas(Student student, long classId, long lastSync)
    {
        String selection = "classid=? AND studentid=? AND updated>?";
        String[] selectionArgs = {String.valueOf(classId),
                String.valueOf(student.getLocalId()),
                String.valueOf(lastSync)};

        // Passes true so rows with the 2 flag bit are still returned. The test is strictly
        // greater, so a row whose updated equals lastSync is not included.
        return loadAikas(student, selection, selectionArgs, true);
    }

    public boolean hasAikas(SchoolClass clazz, Period period)
    {
        // Rows with studentid 0 are never counted, so only rows tied to a student make this true.
        // Rows with the 2 flag bit are excluded by the clause added below.
        String selection = "classid=? AND studentid!=0 AND date>=? AND date<=?";
        String[] selectionArgs = {String.valueOf(clazz.getLocalId()),
                String.valueOf(period.getStartDate()),
                String.valueOf(period.getEndDate() )};

        return DatabaseUtils.queryNumEntries(getDb(), "aika",
                selection + " AND (flags & 2) = 0", selectionArgs) > 0;
    }

    public boolean hasAikas(SchoolClass clazz, long date)
    {
        String selection = "classid=? AND studentid!=0 AND date=?";
        String[] selectionArgs = {String.valueOf(clazz.getLocalId()),
                String.valueOf(date)};

        return DatabaseUtils.queryNumEntries(getDb(), "aika",
                selection + " AND (flags & 2) = 0", selectionArgs) > 0;
    }

    public boolean hasAikas(SchoolClass clazz, int type, long date)
    {
        String selection = "classid=? AND studentid!=0 AND type=? AND date=?";
        String[] selectionArgs = {String.valueOf(clazz.getLocalId()),
                String.valueOf(type),
                String.valueOf(date)};

        return DatabaseUtils.queryNumEntries(getDb(), "aika",
                selection + " AND (flags & 2) = 0", selectionArgs) > 0;
    }

    public boolean hasAikas(Student student, SchoolClass clazz, long date)
    {
        // This overload names the student, so there is no studentid!=0 test.
        String selection = "classid=? AND studentid=? AND date=?";
        String[] selectionArgs = {String.valueOf(clazz.getLocalId()),
                String.valueOf(student.getLocalId()),
                String.valueOf(date)};

        return DatabaseUtils.queryNumEntries(getDb(), "aika",
                selection + " AND (flags & 2) = 0", selectionArgs) > 0;
    }

    private ArrayList<Aika> loadAikas(Student student,
                                      String selection, String[] selectionArgs,
                                      boolean includingDeleted)
    {
        ArrayList<Aika> aikas = new ArrayList<Aika>();

        // Rows with the 2 bit set in flags are left out unless includingDeleted is true. The
        // clause starts with AND, so selection must already hold at least one condition; a null or
        // empty selection would give invalid SQL.
        if (!includingDeleted)
            selection += " AND (flags & 2) = 0";

        Cursor c = getDb().query("aika", DbContract.AikaTable.QUERY_COLUMNS, selection, selectionArgs,
                null, null, "date,type");
        try
        {
            while (c.moveToNext())
            {
                Aika aika = deserializeAika(c);

                aikas.add(aika);
                aika.setStudent(student);
            }
        }
        finally
        {
            // The cursor is closed even if deserializing a row throws.
            c.close();
        }

        // Collections.sort is stable, so the final order is the one Aika.Comparator gives. The SQL
        // "date,type" order only decides the order of items the comparator treats as equal.
        Collections.sort(aikas, new Aika.Comparator());

        return aikas;
    }

    private Aika deserializeAika(Cursor c)
    {
        Aika aika = new Aika();

        aika.initFromCursor(c);

        // getColumnIndex returns -1 for a column the cursor lacks, and reading at -1 throws. Every
        // column read here must be listed in DbContract.AikaTable.QUERY_COLUMNS.
        aika.setTypeIndex(c.getInt(c.getColumnIndex("type")));
        aika.setStartTimeInt(c.getInt(c.getColumnIndex("starttime")));
        aika.setEndTimeInt(c.getInt(c.getColumnIndex("endtime")));
        aika.setDate(c.getLong(c.getColumnIndex("date")));
        aika.setClassId(c.getLong(c.getColumnIndex("classid")));
        aika.setStudentId(c.getLong(c.getColumnIndex("studentid")));
        aika.setNotes(c.getString(c.getColumnIndex("notes")));

        // Runs only after all columns have been copied into the object.
        aika.inflate();

        return aika;
    }

    // behavior table

    private ContentValues initBehaviorContent(Behavior behavior)
    {
        ContentValues content = behavior.initRootContent();

        // Stored as the integer from toInteger, which BehaviorType.fromInteger must map back when
        // loading.
        content.put("type", behavior.getBehaviorType().toInteger());
        content.put("value", behavior.getValue());
        content.put("date", behavior.getDate());
        content.put("created", behavior.getCreated());
        content.put("studentid", behavior.getStudentId());
        content.put("classid", behavior.getClassId());
        content.put("notes", behavior.getNotes());

        return content;
    }

    public long insertBehavior(Behavior behavior)
    {
        // deflate is called before initBehaviorContent, so the values written are taken from the
        // object after deflate.
        behavior.deflate();

        ContentValues initialValues = initBehaviorContent(behavior);
        // SQLiteDatabase.insert returns -1 on failure. In that case the object's local id is left
        // as it was, so callers have to check the return value.
        long localId = getDb().insert("behavior", null, initialValues);

        if (localId != -1)
            behavior.setLocalId(localId);

        return localId;
    }

    public long updateBehavior(Behavior behavior)
    {
        behavior.deflate();

        ContentValues args = initBehaviorContent(behavior);
        String[] selectionArgs = {String.valueOf(behavior.getLocalId())};
        // Returns the number of rows changed, which is 0 when no row has this local id.
        return getDb().update("behavior", args,
                                    "_id=?",
                                    selectionArgs);
    }

    public long deleteBehavior(Behavior behavior)
    {
        String[] selectionArgs = {String.valueOf(behavior.getLocalId())};

        return getDb().delete("behavior",
                "_id=?", selectionArgs);
    }

    public int deleteBehaviors(String deleteUuid)
    {
        String[] uuidArgs = { deleteUuid };

        // The uuid is compared without regard to case. Every matching row is removed, and the
        // count is returned.
        return getDb().delete("behavior", "uuid COLLATE NOCASE=?", uuidArgs);
    }

    public ArrayList<Behavior> loadBehaviorsByDate(Student student, long date)
    {
        // Uses the student's current class id, not a class passed in.
        String selection = "studentid=? AND classid=? AND date=?";
        String[] selectionArgs = {String.valueOf(student.getLocalId()),
                                  String.valueOf(student.getCurrentClassId()),
                                  String.valueOf(date)};

        return loadBehaviors(student, selection, selectionArgs, false);
    }

    public ArrayList<Behavior> loadBehaviorsByTypeAndDate(SchoolClass theClass,
                                                          Behavior.BehaviorType type, long date)
    {
        String selection = "classid=? AND type=? AND date=?";
        // Both the type and the date must match exactly.
        String[] selectionArgs = {String.valueOf(theClass.getLocalId()),
                String.valueOf(type.toInteger()),
                String.valueOf(date)};

        return loadBehaviors( null, selection, selectionArgs, false);
    }

    public ArrayList<Behavior> loadBehaviorsByTypeAndPeriod( SchoolClass theClass,
                                                             Behavior.BehaviorType type, Period period)
    {
        String selection = "classid=? AND type=? AND date>=? AND date<=?";
        String[] selectionArgs = {String.valueOf(theClass.getLocalId()),
                String.valueOf(type.toInteger()),
                String.valueOf(period.getStartDate() ),
                String.valueOf(period.getEndDate() )};

        return loadBehaviors( null, selection, selectionArgs, false);
    }

    public ArrayList<Behavior> loadBehaviorsByPeriod( Student student, SchoolClass theClass,
                                                      long startDate, long endDate)
    {
        String selection;
        String[] selectionArgs;

        if ( theClass != null)
        {
            // Leaves out rows whose value is -9999 and whose notes are empty. If notes is NULL,
            // notes<>"" is NULL as well, so a -9999 row with NULL notes is also left out.
            selection = "studentid=? AND classid=? AND date>=? AND date<=? AND (value<>? OR notes<> \"\")";
            selectionArgs = new String[]{ String.valueOf(student.getLocalId()),
                    String.valueOf(student.getCurrentClassId()),
                    String.valueOf(startDate),
                    String.valueOf(endDate),
                    String.valueOf(-9999)};
        }
        else
        {
            selection = "studentid=? AND date>=? AND date<=? AND (value<>? OR notes<> \"\")";
            selectionArgs = new String[] { String.valueOf(student.getLocalId()),
                    String.valueOf(startDate),
                    String.valueOf(endDate),
                    String.valueOf(-9999)};
        }

        return loadBehaviors( student, selection, selectionArgs, false);
    }

    public ArrayList<Behavior> loadBehaviorsByPeriod(SchoolClass theClass, long startDate, long endDate)
    {
        // There is no student filter, so rows with studentid 0 are returned as well, and no
        // student is attached to the items.
        String selection = "classid=? AND date>=? AND date<=?";
        String[] selectionArgs = {String.valueOf(theClass.getLocalId()),
                String.valueOf(startDate),
                String.valueOf(endDate)};

        return loadBehaviors( null, selection, selectionArgs, false);
    }

    public ArrayList<Behavior> loadStudentBehaviors(Student student)
    {
        String selection = "studentid=? AND classid=?";
        String[] selectionArgs = { String.valueOf(student.getLocalId()),
                                   String.valueOf(student.getCurrentClassId())};

        return loadBehaviors(student, selection, selectionArgs, false);
    }

    public ArrayList<Behavior> loadModifiedBehaviors(Student student, long classId, long lastSync)
    {
        String selection = "classid=? AND studentid=? AND updated>?";
        String[] selectionArgs = { String.valueOf(classId),
                                   String.valueOf(student.getLocalId()),
                                   String.valueOf(lastSync) };

        return loadBehaviors(student, selection, selectionArgs, true);
    }

    public boolean hasBehaviors(SchoolClass clazz, Period period)
    {
        String selection = "classid=? AND studentid!=0 AND date>=? AND date<=?";
        String[] selectionArgs = { String.valueOf( clazz.getLocalId() ),
                String.valueOf( period.getStartDate() ),
                String.valueOf( period.getEndDate() )};

        return DatabaseUtils.queryNumEntries(getDb(), "behavior",
                selection + " AND (flags & 2) = 0", selectionArgs) > 0;
    }

    public boolean hasBehaviors(SchoolClass clazz, long date)
    {
        String selection = "classid=? AND studentid!=0 AND date=?";
        String[] selectionArgs = {String.valueOf(clazz.getLocalId()),
                                  String.valueOf(date)};

        return DatabaseUtils.queryNumEntries(getDb(), "behavior",
                    selection + " AND (flags & 2) = 0", selectionArgs) > 0;
    }

    public boolean hasBehaviors(SchoolClass clazz, Behavior.BehaviorType type, long date)
    {
        String selection = "classid=? AND studentid!=0 AND type=? AND date=?";
        String[] selectionArgs = {String.valueOf(clazz.getLocalId()),
                String.valueOf(type.toInteger()),
                String.valueOf(date)};

        return DatabaseUtils.queryNumEntries(getDb(), "behavior",
                selection + " AND (flags & 2) = 0", selectionArgs) > 0;
    }

    public boolean hasBehaviors(Student student, SchoolClass clazz, long date)
    {
        String selection = "classid=? AND studentid=? AND date=?";
        String[] selectionArgs = {String.valueOf(clazz.getLocalId()),
                String.valueOf(student.getLocalId()),
                String.valueOf(date)};

        return DatabaseUtils.queryNumEntries(getDb(), "behavior",
                selection + " AND (flags & 2) = 0", selectionArgs) > 0;
    }

    private ArrayList<Behavior> loadBehaviors(Student student,
                                              String selection, String[] selectionArgs,
                                              boolean includeDeleted)
    {
        ArrayList<Behavior> behaviors = new ArrayList<Behavior>();

        if (!includeDeleted)
            selection += " AND (flags & 2) = 0";

        Cursor c = getDb().query("behavior", DbContract.BehaviorTable.QUERY_COLUMNS,
                selection, selectionArgs,
                null, null, "date,type");
        try
        {
            while (c.moveToNext())
            {
                Behavior behavior = deserializeBehavior(c);

                behaviors.add(behavior);
                behavior.setStudent(student);
            }
        }
        finally
        {
            c.close();
        }

        Collections.sort(behaviors, new Behavior.Comparator());

        return behaviors;
    }

    private Behavior deserializeBehavior(Cursor c)
    {
        Behavior behavior = new Behavior();

        behavior.initFromCursor(c);

        // Reverses the toInteger mapping used in initBehaviorContent, so the two must stay
        // matched.
        behavior.setBehaviorType(Behavior.BehaviorType.fromInteger(c.getInt(c.getColumnIndex("type"))));
        behavior.setValue(c.getInt(c.getColumnIndex("value")));
        behavior.setDate(c.getLong(c.getColumnIndex("date")));
        behavior.setCreated(c.getLong(c.getColumnIndex("created")));
        // Rows without a created time fall back to the updated time.
        if (behavior.getCreated() == 0)
            behavior.setCreated(behavior.getUpdated());
        behavior.setClassId(c.getLong(c.getColumnIndex("classid")));
        behavior.setStudentId(c.getLong(c.getColumnIndex("studentid")));
        behavior.setNotes(c.getString(c.getColumnIndex("notes")));

        // Runs after the created fallback, so it sees the final created value.
        behavior.inflate();

        return behavior;
    }

    // school term table. (Schoolterms)

    private ContentValues initSchoolTermContent(SchoolTerm schoolTerm)
    {
        ContentValues content = schoolTerm.initRootContent();

        content.put("name", schoolTerm.getName());
        content.put("oldname", schoolTerm.getOldName());
        content.put("recentms", schoolTerm.getRecentMs());
        content.put("teacherid", schoolTerm.getTeacherId());
        // The start and end dates are stored in the begin and end columns, and the loaders read
        // them back from those same names.
        content.put("begin", schoolTerm.getStartDate());
        content.put("end", schoolTerm.getEndDate());
        content.put("isschoolval", schoolTerm.getIsSchoolVal().toInteger());
        content.put("studentcount", schoolTerm.getStudentCount());

        return content;
    }

    public long insertSchoolTerm(SchoolTerm schoolTerm)
    {
        schoolTerm.deflate();

        ContentValues initialValues = initSchoolTermContent(schoolTerm);
        // On -1 the term keeps its old local id, and callers must check the result.
        long localId = getDb().insert("schoolterm", null, initialValues);

        if (localId != -1)
            schoolTerm.setLocalId(localId);

        return localId;
    }

    public long updateSchoolTerm(SchoolTerm schoolTerm)
    {
        schoolTerm.deflate();

        ContentValues args = initSchoolTermContent(schoolTerm);
        String[] selectionArgs = {String.valueOf( schoolTerm.getLocalId() )};
        return getDb().update("schoolterm", args,
                                    "_id=?",
                                    selectionArgs);
    }

    public int deleteSchoolTerm( SchoolTerm schoolTerm)
    {
        String[] schoolTermIdArg = { String.valueOf(schoolTerm.getLocalId()) };

        return getDb().delete( "schoolterm",
                                "_id=?", schoolTermIdArg);
    }

    public int deleteAllSchoolTerms()
    {
        // Removes every row with no filter, including rows of all teachers, and returns how many
        // were removed.
        return getDb().delete("schoolterm", null, null);
    }

    public SchoolTerm loadSchoolTerm(Teacher teacher, long webId)
    {
        String selection = "teacherid=? AND webid=?";
        // A null teacher is sent as 0, so it matches rows stored with teacherid 0.
        String[] selectionArgs = { String.valueOf(teacher != null ? teacher.getLocalId() : 0L),
                                   String.valueOf(webId) };

        ArrayList<SchoolTerm> schoolTerms = new ArrayList<SchoolTerm>();
        _loadSchoolTerms(teacher, selection, new ArrayList<String>(Arrays.asList(selectionArgs)),
                            schoolTerms, false);

        // If several rows share this teacher and webId, the first one after the reverse sort is
        // returned. Returns null when no row matches.
        return schoolTerms.isEmpty() ? null : schoolTerms.get(0);
    }

    public ArrayList<SchoolTerm> loadSchoolTerms(Teacher teacher)
    {
        String selection = "teacherid=?";
        String[] selectionArgs = { String.valueOf(teacher != null ? teacher.getLocalId() : 0L) };

        ArrayList<SchoolTerm> schoolTerms = new ArrayList<SchoolTerm>();
        _loadSchoolTerms(teacher, selection, new ArrayList<String>(Arrays.asList(selectionArgs)),
                            schoolTerms, false);

        return schoolTerms;
    }

    public ArrayList<SchoolTerm> loadAllSchoolTerms()
    {
        ArrayList<SchoolTerm> schoolTerms = new ArrayList<SchoolTerm>();

        // There is no selection, so every row is read, including rows with the 2 flag bit. No
        // teacher is attached to the loaded terms.
        Cursor c = getDb().query("schoolterm", DbContract.SchoolTermTable.QUERY_COLUMNS,
                null, null, null, null, null);
        try
        {
            while (c.moveToNext())
            {
                SchoolTerm schoolTerm = new SchoolTerm(null, null, 0L, 0L, 0L, false,
                                                        SchoolTerm.IsSchoolVal.False, false);

                schoolTerm.initFromCursor(c);

                schoolTerm.setName(c.getString(c.getColumnIndex("name")));
                schoolTerm.setOldName(c.getString(c.getColumnIndex("oldname")));
                schoolTerm.setRecentMs(c.getLong(c.getColumnIndex("recentms")));
                schoolTerm.setStartDate(c.getLong(c.getColumnIndex("begin")));
                schoolTerm.setEndDate(c.getLong(c.getColumnIndex("end")));
                // The stored integer must be one that IsSchoolVal.fromInteger maps back.
                schoolTerm.setIsSchoolVal(SchoolTerm.IsSchoolVal.fromInteger(c.getInt(c.getColumnIndex("isschoolval"))));
                schoolTerm.setStudentCount(c.getInt(c.getColumnIndex("studentcount")));

                schoolTerm.inflate();

                schoolTerms.add(schoolTerm);
            }
        }
        finally
        {
            c.close();
        }

        // Terms are sorted with the reverse comparator, unlike the aika and behavior loaders.
        Collections.sort( schoolTerms, new SchoolTerm.ReverseComparator());

        return schoolTerms;
    }

    public ArrayList<SchoolTerm> loadModifiedSchoolTerms(Teacher teacher, long lastSync)
    {
        String selection;
        String[] selectionArgs;

        if (teacher != null)
        {
            selection = "teacherid=? AND updated>?";
            selectionArgs = new String[]{ String.valueOf( teacher.getLocalId() ),
                    String.valueOf(lastSync) };
        }
        else
        {
            // With no teacher, changed terms of every teacher are returned, and each one gets a
            // null teacher from setTeacher.
            selection = "updated>?";
            selectionArgs = new String[]{ String.valueOf(lastSync) };
        }

        ArrayList<SchoolTerm> schoolTerms = new ArrayList<SchoolTerm>();
        _loadSchoolTerms(teacher, selection, new ArrayList<String>(Arrays.asList(selectionArgs)),
                            schoolTerms, true);

        return schoolTerms;
    }

    public SchoolTerm loadSchoolTerm(String uuid)
    {
        ArrayList<SchoolTerm> schoolTerms = new ArrayList<SchoolTerm>();
        ArrayList<String> selectionArgs = new ArrayList<String>();
        selectionArgs.add(uuid);

        // The uuid is matched without regard to case, and rows with the 2 flag bit are included.
        // Returns null when nothing matches.
        _loadSchoolTerms(null, "uuid COLLATE NOCASE=?", selectionArgs, schoolTerms, true);

        return schoolTerms.isEmpty() ? null : schoolTerms.get(0);
    }

    public SchoolTerm loadSchoolYear(String schoolYearName)
    {
        ArrayList<SchoolTerm> schoolTerms = new ArrayList<SchoolTerm>();
        ArrayList<String> selectionArgs = new ArrayList<String>();
        selectionArgs.add(schoolYearName);

        // Matches the exact name and includes rows with the 2 flag bit. If several rows share the
        // name, the first after the reverse sort wins.
        _loadSchoolTerms(null, "name=?",
                            selectionArgs, schoolTerms, true);

        return schoolTerms.isEmpty() ? null : schoolTerms.get(0);
    }

    private void _loadSchoolTerms(Teacher teacher, String selection, ArrayList<String> selectionArgs,
                                  ArrayList<SchoolTerm> schoolTerms, boolean includingDeleted)
    {
        if (!includingDeleted)
            selection += " AND (flags & 2) = 0";

        Cursor c = getDb().query("schoolterm", DbContract.SchoolTermTable.QUERY_COLUMNS,
                selection, selectionArgs.toArray(new String[0]), null, null, null);
        try
        {
            while (c.moveToNext())
            {
                SchoolTerm schoolTerm = new SchoolTerm(teacher, null, 0L, 0L, 0L, false,
                                                        SchoolTerm.IsSchoolVal.False, false);

                schoolTerm.initFromCursor(c);

                schoolTerm.setTeacher(teacher);
                schoolTerm.setName(c.getString(c.getColumnIndex("name")));
                schoolTerm.setOldName(c.getString(c.getColumnIndex("oldname")));
                schoolTerm.setRecentMs(c.getLong(c.getColumnIndex("recentms")));
                schoolTerm.setStartDate(c.getLong(c.getColumnIndex("begin")));
                schoolTerm.setEndDate(c.getLong(c.getColumnIndex("end")));
                schoolTerm.setIsSchoolVal(SchoolTerm.IsSchoolVal.fromInteger(c.getInt(c.getColumnIndex("isschoolval"))));
                schoolTerm.setStudentCount(c.getInt(c.getColumnIndex("studentcount")));

                schoolTerm.inflate();

                schoolTerms.add(schoolTerm);
            }
        }
        finally
        {
            c.close();
        }

        Collections.sort( schoolTerms, new SchoolTerm.ReverseComparator());
    }

    // period table.

    private ContentValues initPeriodContent(Period period)
    {
        ContentValues content = period.initRootContent();

        content.put("name", period.getName());
        content.put("oldname", period.getOldName());
        // The period's term name is stored in the schoolyear column, which loadPeriods filters on.
        content.put("schoolyear", period.getTermName());
        content.put("teacherid", period.getTeacherId());
        content.put("begin", period.getStartDate());
        content.put("end", period.getEndDate());

        return content;
    }

    public long insertPeriod(Period period)
    {
        period.deflate();

        ContentValues initialValues = initPeriodContent(period);
        // On -1 the period keeps its old local id, and callers must check the result.
        long localId = getDb().insert("periods", null, initialValues);

        if (localId != -1)
            period.setLocalId(localId);

        return localId;
    }

    public long updatePeriod(Period period)
    {
        period.deflate();

        ContentValues args = initPeriodContent(period);
        String[] selectionArgs = {String.valueOf( period.getLocalId() )};
        return getDb().update("periods", args,
                "_id=?",
                selectionArgs);
    }

    public int deletePeriod( Period period)
    {
        String[] idArg = { String.valueOf(period.getLocalId()) };

        return getDb().delete( "periods",
                "_id=?", idArg);
    }

    public Period loadTeacherPeriod(Teacher teacher, long webId)
    {
        String selection = "teacherid=? AND webid=?";
        String[] selectionArgs = { String.valueOf(teacher.getLocalId()),
                                   String.valueOf(webId)};

        ArrayList<Period> periods = new ArrayList<Period>();
        // Arrays.asList gives a fixed-size list, so the arguments are copied into an ArrayList.
        // loadPeriods may append the school-year argument, and add on the fixed-size list would
        // throw UnsupportedOperationException.
        loadPeriods( teacher, selection, new ArrayList<String>(Arrays.asList(selectionArgs)),
                        periods, false);

        return periods.isEmpty() ? null : periods.get(0);
    }

    public ArrayList<Period> loadTeacherPeriods(Teacher teacher)
    {
        String selection = "teacherid=?";
        String[] selectionArgs = { String.valueOf(teacher.getLocalId()) };

        ArrayList<Period> periods = new ArrayList<Period>();

        loadPeriods( teacher, selection, new ArrayList<String>(Arrays.asList(selectionArgs)),
                        periods, false);

        return periods;
    }

    public ArrayList<Period> loadModifiedPeriods(Teacher teacher, long lastSync)
    {
        String selection = "teacherid=? AND updated>?";
        String[] selectionArgs = { String.valueOf( teacher.getLocalId() ),
                                   String.valueOf(lastSync)};

        ArrayList<Period> periods = new ArrayList<Period>();

        loadPeriods( teacher, selection, new ArrayList<String>(Arrays.asList(selectionArgs)),
                        periods, true);

        return periods;
    }

    private void loadPeriods(Teacher teacher, String selection, ArrayList<String> selectionArgs,
                             ArrayList<Period> periods, boolean includingDeleted)
    {
        // teacher must not be null here, even though the school-term loaders accept a null
        // teacher. The extra placeholder goes at the end of selection, so its argument must also
        // go last in selectionArgs to keep the ? positions in step.
        if (teacher.getCurrentTermName() != null)
        {
            // Restricts the results to the teacher's current term whenever one is set; with no
            // current term, periods of all terms are returned.
            selection += " AND schoolyear=?";
            selectionArgs.add(teacher.getCurrentTermName());
        }

        if (!includingDeleted)
            selection += " AND (flags & 2) = 0";

        Cursor c = getDb().query("periods", DbContract.PeriodTable.QUERY_COLUMNS, selection,
                selectionArgs.toArray(new String[0]), null, null, null);
        try
        {
            while (c.moveToNext())
            {
                Period period = new Period( teacher, null, null, 0L, 0L);

                period.initFromCursor(c);

                period.setTeacher(teacher);
                period.setName(c.getString(c.getColumnIndex("name")));
                period.setOldName(c.getString(c.getColumnIndex("oldname")));
                period.setTermName(c.getString(c.getColumnIndex("schoolyear")));
                period.setStartDate(c.getLong(c.getColumnIndex("begin")));
                period.setEndDate(c.getLong(c.getColumnIndex("end")));

                period.inflate();

                periods.add(period);
            }
        }
        finally
        {
            c.close();
        }

        // Periods are sorted with the reverse comparator, so callers that take the first item get
        // the first in this order.
        Collections.sort( periods, new Period.ReverseComparator());
    }
}
