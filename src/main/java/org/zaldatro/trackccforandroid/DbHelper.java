package org.zaldatro.trackccforandroid;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import org.zaldatro.trackccforandroid.objects.Period;
import org.zaldatro.trackccforandroid.objects.School;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.objects.StudentContact;
import org.zaldatro.trackccforandroid.objects.Teacher;
import org.zaldatro.trackccforandroid.objects.User;

public class DbHelper extends SQLiteOpenHelper
{
  // Increment this version number if the database is changed in any way

  public static final int DATABASE_VERSION = 14;

  /**
   * Mutable and read by the constructor. Call setZaldaTroDatabaseName before creating a helper.
   * deleteDb uses the current name, which may differ from the file this helper opened.
   */
  private static String DATABASE_NAME = "ZaldaTro.db";

  public static String ADMIN_DBNAME = "AdminCC.db";
  public static String TEACHER_DBNAME = "ZaldaTro.db";
  public static String PARENT_DBNAME = "ParentCC.db";
  public static String STUDENT_DBNAME = "StudentCC.db";

  /**
   * Append after a column name. The bound argument is wrapped in % on the SQL side, so user text
   * stays a parameter: "ann" matches "Joanne". A % or _ inside the text still acts as a wildcard.
   */
  private static final String SEARCH_TEXT_CLAUSE = " LIKE '%' || ? || '%' ";
  /**
   * Bind four arguments in order: sender role, sender webid, student webid, flag mask. A row
   * matches only when none of the mask bits are set in flags.
   */
  private static final String sUnreadSelection = "sender_role_int=? AND sender_webid=? AND student_webid=? AND (flags & ?) = 0";

  public static String getZaldaTroDatabaseName() { return DATABASE_NAME; }
  public static void setZaldaTroDatabaseName(String each) { DATABASE_NAME = each; }

  private final Context mContext;
  private boolean mIsCreated;

  /**
   * SQLiteOpenHelper opens lazily. onCreate and onUpgrade run on the first getWritableDatabase
   * call, not here.
   */
  public DbHelper(Context context) { super(context, DATABASE_NAME, null, DATABASE_VERSION); mContext = context; }
  public SQLiteDatabase getDb() { return getWritableDatabase(); }
  public boolean deleteDb() { return mContext.deleteDatabase(DATABASE_NAME); }

  /**
   * Synchronized so a reader on any thread sees the value last set by onCreate or _reset.
   */
  public synchronized boolean isCreated() { return mIsCreated; }
  public synchronized void setCreated(boolean isCreated) { mIsCreated = isCreated; }

  //
  // Database handlers

  @Override public void onCreate(SQLiteDatabase db)
  {
    DbContract contract = new DbContract();

    // If the database doesn't exist, it is created by opening it.

    contract.CreateTables(db, true);
    contract.CreateIndexes(db, true);

    setCreated(true);
  }

  /**
   * The framework default throws on a downgrade. Overriding it drops everything instead, so an
   * older build can still open the file.
   */
  @Override public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
  {
    // A downgrade cannot be migrated; start over with a fresh database.

    Utils.assertTrue(newVersion == DATABASE_VERSION);

    Utils.wtf();
    dropAll(db);

    return;
  }

  @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
  {
    Utils.assertTrue(newVersion == DATABASE_VERSION);

    // A non-teacher database targeting version 6 is rebuilt rather than migrated. The return skips
    // the switch.
    if( newVersion == 6 && App.getInstance().getDbRole() != User.Role.Teacher )
    {
      dropAll(db);
      return;
    }

    DbContract contract = new DbContract();

    try
    {
      // Each case falls through so that every later schema step is applied in order.

      switch( oldVersion )
      {
        // Example: from version 10, cases 10 through 13 run in sequence. An oldVersion of 1 or
        // below matches no case and reaches default with nothing applied.
        case 2:
          contract.CreateV3Tables(db);
        case 3:
          db.execSQL("ALTER TABLE gradingsymbol ADD COLUMN classid INTEGER DEFAULT 0");
        case 4:
          db.execSQL("ALTER TABLE attendance ADD COLUMN created INTEGER DEFAULT 0");
        case 5:
          db.execSQL("ALTER TABLE teacher ADD COLUMN third_gender TEXT");
          db.execSQL("ALTER TABLE class ADD COLUMN termuuid TEXT");
          db.execSQL("ALTER TABLE student ADD COLUMN qualifiedname TEXT");
          db.execSQL("ALTER TABLE schoolterm ADD COLUMN isschoolval INTEGER");
          contract.CreateV6Tables(db);
        case 6:
          contract.CreateV7Tables(db);
        case 7:
          db.execSQL("ALTER TABLE class ADD COLUMN attendance_qr_code TEXT");
          db.execSQL("ALTER TABLE class ADD COLUMN checkin_msg TEXT");
          db.execSQL("ALTER TABLE class ADD COLUMN checkout_msg TEXT");
          db.execSQL("ALTER TABLE attendance ADD COLUMN answers TEXT");
          contract.CreateV8Tables(db);
        case 8:
          db.execSQL("ALTER TABLE teacher ADD COLUMN name TEXT");
          contract.CreateV9Tables(db);
        case 9:
          db.execSQL("ALTER TABLE event ADD COLUMN fromuuid TEXT");
          contract.CreateV10Tables(db);
        case 10:
          db.execSQL("ALTER TABLE user ADD COLUMN messages_downloadtime INTEGER");
          db.execSQL("ALTER TABLE user ADD COLUMN messages_uploadtime INTEGER");
          db.execSQL("ALTER TABLE student ADD COLUMN email_user_webid INTEGER");
          db.execSQL("ALTER TABLE student ADD COLUMN non_email_user_webid INTEGER");
          db.execSQL("ALTER TABLE teacher ADD COLUMN user_webid INTEGER");
          db.execSQL("ALTER TABLE teacher ADD COLUMN email TEXT");
          contract.CreateV11Tables(db);
        case 11:
          db.execSQL("ALTER TABLE admin ADD COLUMN subscription TEXT");
          db.execSQL("ALTER TABLE teacher ADD COLUMN subscription TEXT");
          contract.CreateV12Tables(db);
        case 12:
          db.execSQL("ALTER TABLE admin ADD COLUMN name TEXT");
          db.execSQL("ALTER TABLE admin ADD COLUMN school_name TEXT");
          db.execSQL("ALTER TABLE admin ADD COLUMN default_teacher_password TEXT");
          db.execSQL("ALTER TABLE admin ADD COLUMN email TEXT");
          db.execSQL("ALTER TABLE admin ADD COLUMN license_id INTEGER");
          db.execSQL("ALTER TABLE admin ADD COLUMN license_type INTEGER");
          db.execSQL("ALTER TABLE admin ADD COLUMN teacher_license_count INTEGER");
          db.execSQL("ALTER TABLE admin ADD COLUMN student_license_count INTEGER");
          db.execSQL("ALTER TABLE admin ADD COLUMN purchase_date INTEGER");
          db.execSQL("ALTER TABLE teacher ADD COLUMN admin_email TEXT");
          contract.CreateV13Tables(db);
        case 13:
          db.execSQL("ALTER TABLE schoolterm ADD COLUMN studentcount INTEGER");
        // For a new schema version N, put its steps under case N-1, keep this case last and raise
        // DATABASE_VERSION to N.
        case 14:
        default:
          break;
      }
    }
    catch( Exception e )
    {
      // On any failure, start over with a fresh database.

      Log.e("OnUpgrade", e.getMessage());

      Utils.wtf();
      dropAll(db);

      return;
    }

    return;
  }

  private void _reset(SQLiteDatabase db, boolean destroySettings, boolean destroyData)
  {
    // Cleared first so isCreated reports false while tables are being dropped and rebuilt.
    setCreated(false);

    // Simply drop all tables and indexes.  This is a fast sanity measure to ensure everything is in the right state.
    // Don't blow away table data unless it's a hard reset.

    DbContract contract = new DbContract();
    // Indexes are dropped before their tables, and tables are recreated before their indexes.
    contract.DropIndexes(db, destroySettings);
    contract.DeleteTables(db, destroySettings, destroyData);

    contract.CreateTables(db, destroySettings);
    contract.CreateIndexes(db, destroySettings);

    setCreated(true);
  }

  public void clearData() { _reset(getDb(), false, false); }    // Delete data only
  public void clearAll() { _reset(getDb(), true, false); }      // Delete data and settings
  /**
   * Takes the database as a parameter because onUpgrade and onDowngrade must use the one passed
   * in. Calling getDb() during open would be a recursive open, which the framework rejects.
   */
  public void dropAll(SQLiteDatabase db) { _reset(db, true, true); }  // Delete data, settings and tables

  //
  // Transactions

  public void beginTransaction() { getDb().beginTransaction(); }
  /**
   * Guarded so an extra or unmatched call is a no-op instead of throwing IllegalStateException.
   */
  public void endTransaction() { if( getDb().inTransaction() ) { getDb().endTransaction(); } }
  public void setTransactionSuccessful() { if( getDb().inTransaction() ) { getDb().setTransactionSuccessful(); } }

  //
  // Services

  public void clearTable(String table) { getDb().delete(table, null, null); }

  /**
   * A null where clause deletes every row of the table.
   */
  public void deleteSchoolTerms() { clearTable("schoolterm"); }
  public void deleteStudents() { clearTable("student"); }
  public void deleteMessages() { clearTable("message"); }

  //
  // School

  public long insertSchool(School schoolval)
  {
    long id;

    SQLiteDatabase db = getDb();

    schoolval.deflate();

    ContentValues content = initSchoolContent(schoolval);

    id = db.insert("school", null, content);

    // insert returns -1 on failure. The local id is set only on success, so a failed object keeps
    // its previous id.
    if( id != -1 ) { schoolval.setLocalId(id); }

    return id;
  }

  public long updateSchool(School schoolval)
  {
    SQLiteDatabase db = getDb();

    schoolval.deflate();

    ContentValues content = initSchoolContent(schoolval);

    String[] args = new String[] { String.valueOf(schoolval.getLocalId()) };

    // Returns the number of rows changed, which is 0 when no row has this local id.
    long count = db.update("school", content, "_id=?", args);

    return count;
  }

  public School loadSchoolById(long id)           { return loadSchool("_id=?", new String[] { String.valueOf(id) }); }
  public School loadSchoolByWebId(long webid)     { return loadSchool("webid=?", new String[] { String.valueOf(webid) }); }
  /**
   * String.valueOf on a null name gives "null", which matches only a school literally named
   * "null".
   */
  public School loadSchoolByName(String name)     { return loadSchool("name=?", new String[] { String.valueOf(name) }); }

  public int deleteSchool(School schoolval)
  {
    SQLiteDatabase db = getDb();

    String[] args = new String[] { String.valueOf(schoolval.getLocalId()) };

    int count = db.delete("school", "_id=?", args);

    return count;
  }

  private School loadSchool(String wherematch, String[] args)
  {
    School schoolval = null;

    try( Cursor cursor = getDb().query("school", DbContract.SchoolTable.QUERY_COLUMNS, wherematch, args,
      null, null, null) )
    {
      // Only the first matching row is used. With no ORDER BY, which row that is among several
      // matches is not fixed.
      if( cursor.moveToNext() )
      {
        // Inflate the school from our cursor position

        schoolval = new School();
        schoolval.initFromCursor(cursor);
        schoolval.setName(cursor.getString(cursor.getColumnIndex("name")));
        schoolval.setCountry(cursor.getString(cursor.getColumnIndex("country")));
        schoolval.setState(cursor.getString(cursor.getColumnIndex("state")));
        schoolval.setCity(cursor.getString(cursor.getColumnIndex("city")));
        schoolval.setAddress(cursor.getString(cursor.getColumnIndex("address")));
        schoolval.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
        schoolval.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));

        schoolval.inflate();
      }
    }

    // Return null if not found

    return( schoolval );
  }

  private ContentValues initSchoolContent(School schoolval)
  {
    ContentValues values = schoolval.initRootContent();

    values.put("name", schoolval.getName());
    values.put("country", schoolval.getCountry());
    values.put("state", schoolval.getState());
    values.put("city", schoolval.getCity());
    values.put("address", schoolval.getAddress());
    values.put("longitude", schoolval.getLongitude());
    values.put("latitude", schoolval.getLatitude());

    return( values );
  }

  //
  // Class

  public long insertSchoolClass(SchoolClass classval)
  {
    long id;

    SQLiteDatabase db = getDb();

    // Deflate the object

    classval.deflate();

    // Insert the content

    ContentValues content = initSchoolClassContent(classval);

    id = db.insert("class", null, content);

    if( id != -1 ) { classval.setLocalId(id); }

    return id;
  }

  public long updateSchoolClass(SchoolClass classval)
  {
    long count;

    SQLiteDatabase db = getDb();

    // Deflate the object

    classval.deflate();

    // Update the content

    ContentValues content = initSchoolClassContent(classval);

    String[] args = new String[] { String.valueOf(classval.getLocalId()) };

    count = db.update("class", content, "_id=?", args);

    return count;
  }

  public SchoolClass loadSchoolClassById(long localid) { return( loadSchoolClassById(localid, false, true) ); }
  public SchoolClass loadSchoolClassById(long localid, boolean alsoDeactivated, boolean bootstrap)
  {
    // The argument order differs: loadSchoolClass takes bootstrap before deactivated.
    return( loadSchoolClass("_id=?", new String[] { String.valueOf(localid) }, bootstrap, alsoDeactivated) );
  }

  public SchoolClass loadSchoolClassByWebId(Teacher teacher, long webid)
  {
    // Neither webid lookup loads students, and both skip deactivated classes. The parent-scoped
    // lookup below does bootstrap.
    return( loadSchoolClass("teacherid=? AND webid=?", new String[] { String.valueOf(teacher.getLocalId()), String.valueOf(webid) }, false, false) );
  }

  public SchoolClass loadSchoolClassByWebId(long webid)
  {
    return( loadSchoolClass("webid=?", new String[] { String.valueOf(webid) }, false, false) );
  }

  public SchoolClass loadSchoolClassByWebId(StudentContact parent, long webid)
  {
    return( loadSchoolClass("parentid=? AND webid=?", new String[] { String.valueOf(parent.getLocalId()), String.valueOf(webid) }, true, false) );
  }

  public int deleteSchoolClass(SchoolClass classval)
  {
    int count;

    SQLiteDatabase db = getDb();

    String[] args = new String[] { String.valueOf(classval.getLocalId()) };

    // All deletions commit together. If any step throws, the exception propagates and nothing is
    // removed.
    db.beginTransaction();

    try
    {
      // delete/cleanup individual class data.

      deleteClassData(classval);

      db.delete("teacherclass", "classid=?", args);
      db.delete("studentclass", "classid=?", args);

      // clean up orphaned students
      db.execSQL("DELETE FROM student WHERE NOT EXISTS (SELECT * FROM studentclass WHERE student._id=studentclass.studentid)");

      // The class row goes last, after the rows that refer to it by classid.
      count = db.delete("class", "_id=?", args);

      db.setTransactionSuccessful();
    }
    finally
    {
      db.endTransaction();
    }

    return count;
  }

  private SchoolClass loadSchoolClass(String wherematch, String[] args, boolean bootstrap, boolean deactivated)
  {
    // Limit to active classes

    if( !deactivated )
    {
      // Bit 2 of flags marks a deactivated class. It is joined with AND, so wherematch must be a
      // complete condition.
      wherematch += " AND (flags & 2) = 0";
    }

    SchoolClass classval = null;

    try( Cursor cursor = getDb().query("class", DbContract.ClassTable.QUERY_COLUMNS, wherematch, args,
        null, null, null) )
    {
      if( cursor.moveToNext() )
      {
        // Inflate the class from our cursor position

        classval = deserializeSchoolClass(cursor, null);

        // With bootstrap, the school and students are attached before inflate runs.
        if( bootstrap )
        {
          loadSchoolClassObjects(classval, null, false);
        }

        classval.inflate();
      }
    }

    // Return null if not found

    return( classval );
  }

  private ContentValues initSchoolClassContent(SchoolClass classval)
  {
    ContentValues values = classval.initRootContent();

    values.put("name", classval.getName());
    values.put("termuuid", classval.getTermUuid());
    // The "year" column holds the term name.
    values.put("year", classval.getTermName());
    values.put("parentid", classval.getParentId());
    values.put("teacherid", classval.getTeacherId());
    values.put("schoolid", classval.getSchoolId());
    values.put("notes", classval.getNotes());

    // Add check in/check out values

    values.put("attendance_qr_code", classval.getAttendanceQRCode());

    values.put("checkin_msg", classval.getCheckinMsg());
    values.put("checkout_msg", classval.getCheckoutMsg());

    return( values );
  }

  public void addTeacherToClass(Teacher teacherval, SchoolClass classval)
  {
    ContentValues values = new ContentValues();
    values.put("classid", classval.getLocalId());
    values.put("teacherid", teacherval.getLocalId());

    getDb().insert("teacherclass", null, values);
  }

  public boolean isTeacherMemberOfClass(Teacher teacherval, SchoolClass classval)
  {
    boolean member = false;
    String[] columns = new String[] { "_id" };

    String[] args = new String[] { String.valueOf(classval.getLocalId()), String.valueOf(teacherval.getLocalId()) };

    try( Cursor cursor = getDb().query("teacherclass", columns, "classid=? AND teacherid=?", args,
        null, null, null, "1") )
    {
      // The query is limited to 1 row, so the count is 0 or 1.
      member = cursor.getCount() > 0;
    }

    return( member );
  }

  public void removeTeacherFromClass(Teacher teacherval, SchoolClass classval)
  {
    // With a null teacher, all teachers are removed from the class. With a null class, the teacher
    // leaves every class. At least one of the two must be non-null.
    if( teacherval != null )
    {
      String where = "teacherid=?";
      String[] args = null;

      if( classval != null )
      {
        args = new String[] { String.valueOf(teacherval.getLocalId()), String.valueOf(classval.getLocalId()) };
        where += " AND classid=?";
      }
      else
      {
        args = new String[] { String.valueOf(teacherval.getLocalId()) };
      }

      getDb().delete("teacherclass", where, args);
    }
    else
    {
      String where = "classid=?";
      String[] args = new String[] { String.valueOf(classval.getLocalId()) };

      getDb().delete("teacherclass", where, args);
    }
  }

  public void addStudentToClass(Student studentval, SchoolClass classval)
  {
    ContentValues values = new ContentValues();
    values.put("classid", classval.getLocalId());
    values.put("studentid", studentval.getLocalId());

    getDb().insert("studentclass", null, values);
  }

  public boolean isStudentMemberOfClass(Student studentval, SchoolClass classval)
  {
    boolean member = false;
    String[] columns = new String[] { "_id" };

    String[] args = new String[] { String.valueOf(classval.getLocalId()), String.valueOf(studentval.getLocalId()) };

    try( Cursor cursor = getDb().query("studentclass", columns, "classid=? AND studentid=?", args,
        null, null, null, "1") )
    {
      member = cursor.getCount() > 0;
    }

    return( member );
  }

  public long removeStudentFromClass(Student studentval, SchoolClass classval)
  {
    // Stays 0 unless both student and class are given. Only then is the remaining enrolment count
    // loaded.
    long count = 0;

    if( studentval != null )
    {
      String where = "studentid=?";
      String[] args = null;

      if( classval != null )
      {
        where += " AND classid=?";
        args = new String[] { String.valueOf(studentval.getLocalId()), String.valueOf(classval.getLocalId()) };
      }
      else
      {
        args = new String[] { String.valueOf(studentval.getLocalId()) };
      }

      getDb().delete("studentclass", where, args);

      if( classval != null )
      {
        // If we removed the student from a class, return the number of classes they remain enrolled in.

        count = loadStudentClassCount(studentval);
      }

      return count;
    }
    else
    {
      String where = "classid=?";
      String[] args = new String[] { String.valueOf(classval.getLocalId()) };

      getDb().delete("studentclass", where, args);
    }

    return count;
  }

  public void loadSchoolClassObjects(SchoolClass classval, Period period, boolean allowInactive)
  {
    // The school is looked up only when an id is set and none is attached yet. If it is not found,
    // the school stays unset.
    if( classval.getSchoolId() != 0 && classval.getSchool() == null )
    {
      School schoolval = loadSchoolById(classval.getSchoolId());

      if( schoolval != null )
      {
        classval.setSchool(schoolval);
      }
    }

    loadSchoolClassStudents(classval, classval.getStudents(), period, allowInactive);
  }

  public ArrayList<Student> loadAllStudents(SchoolClass classval)
  {
    ArrayList<Student> students = new ArrayList<>();

    loadAllSchoolClassStudents(classval, students);

    return( students );
  }

  public void loadAllSchoolClassStudents(SchoolClass classval, ArrayList<Student> students)
  {
    String sql = "SELECT a.* FROM student a INNER JOIN studentclass b ON a._id=b.studentid WHERE b.classid=?";
    String[] args = new String[] { String.valueOf(classval.getLocalId()) };

    // Neither the flag filter nor the active check applies, so deactivated students are included.
    // Period is null.
    _loadSchoolClassStudents(classval, sql, args, students, null, true);
  }

  public void loadSchoolClassStudents(SchoolClass classval, ArrayList<Student> students, Period period, boolean allowInactive)
  {
    // Drops students with bit 2 set in flags. The per-class isActive check is applied afterwards
    // unless allowInactive is true.
    String sql = "SELECT a.* FROM student a INNER JOIN studentclass b ON a._id=b.studentid WHERE b.classid=? AND (a.flags & 2) = 0";
    String[] args = new String[] { String.valueOf(classval.getLocalId()) };

    _loadSchoolClassStudents(classval, sql, args, students, period, allowInactive);
  }

  public ArrayList<Student> loadDeactivatedStudents(SchoolClass classval)
  {
    ArrayList<Student> students = new ArrayList<>();

    String sql = "SELECT a.* FROM student a INNER JOIN studentclass b ON a._id=b.studentid WHERE b.classid=? AND (a.flags & 2) = 0";
    String[] args = new String[] { String.valueOf(classval.getLocalId()) };

    try( Cursor cursor = getDb().rawQuery(sql, args) )
    {
      while( cursor.moveToNext() )
      {
        Student student = deserializeStudent(cursor);

        if( !student.isActive(classval) )
        {
          students.add(student);
        }
      }
    }

    return( students );
  }

  public ArrayList<Student> loadAllStudents()
  {
    return( loadAllStudents((String)null) );
  }

  public ArrayList<Student> loadAllStudents(String schoolyr)
  {
    ArrayList<Student> students = new ArrayList<>();

    String where = "(flags & 2) = 0";
    String[] filter = null;

    // A null school year loads students from all years.
    if( schoolyr!=null )
    {
      where = "schoolyear=? AND " + where;
      filter = new String[] { schoolyr };
    }

    try( Cursor cursor = getDb().query("student", DbContract.StudentTable.QUERY_COLUMNS, where, filter, null, null, null) )
    {
      while( cursor.moveToNext() )
      {
        students.add(deserializeStudent(cursor));
      }
    }

    Collections.sort(students, new Student.Comparator());

    return( students );
  }

  public ArrayList<Student> loadModifiedStudents(long lastSyncTime)
  {

    String[] filter = new String[] { String.valueOf(lastSyncTime) };
    ArrayList<Student> students = new ArrayList<Student>();

    // The comparison is strict, so rows updated exactly at lastSyncTime are excluded. Deactivated
    // students are included and the result is unsorted.
    try( Cursor cursor = getDb().query("student", DbContract.StudentTable.QUERY_COLUMNS,
        "updated>?", filter, null, null, null) )
    {
      while( cursor.moveToNext() )
      {
        students.add(deserializeStudent(cursor));
      }
    }

    return( students );

  }

  public boolean hasStudents(String schoolyr)
  {
    String where = "schoolyear=? AND (flags & 2) = 0";
    String[] filter = new String[] { schoolyr };

    SQLiteDatabase db = getDb();

    // Counts rows with COUNT rather than loading them.
    long count = DatabaseUtils.queryNumEntries(db, "student", where, filter);

    return( count > 0 );
  }

  private void _loadSchoolClassStudents(SchoolClass classval, String sql, String[] args, ArrayList<Student> students, Period period, boolean allowInactive)
  {
    try( Cursor cursor = getDb().rawQuery(sql, args) )
    {
      while( cursor.moveToNext() )
      {
        Student student = deserializeStudent(cursor);

        // allowInactive bypasses isActive entirely. Otherwise the class and period decide.
        if( allowInactive || student.isActive(classval, period) )
        {
          student.setCurrentClass(classval);

          // The photo is loaded only for students that report an image.
          if( student.hasImage() )
          {
            student.setPhoto(student.loadPhoto());
          }

          students.add(student);

          // Add the invitations

          loadStudentInvitations(student, true);

          // Add the properties

          student.setStudentProperties(loadStudentProperties(student));
        }
      }
    }

    // Sorts the whole list after all rows are appended, including any entries it already held.
    Collections.sort(students, new Student.Comparator());
  }

}
