/*
 * Stores the app's school data in one SQLite file whose name is read from a static field when a
 * helper is constructed, so the role-specific file must be chosen before the first helper exists.
 * The first getDb call opens the file, and SQLiteOpenHelper then routes to onCreate, onUpgrade or
 * onDowngrade; upgrades replay schema steps from the stored version, while downgrades and failed
 * upgrades rebuild everything through _reset. Each entity has a private content builder and a
 * private deserializer, which public insert, update, delete and load methods wrap. Composite
 * loaders such as loadAdmin, loadTeacher and _loadStudentClasses call the simpler loaders to build
 * linked object graphs.
 */
package org.zaldatro.trackccforandroid;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;
import android.util.LongSparseArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import com.google.gson.Gson;
import org.json.JSONArray;
import org.zaldatro.trackccforandroid.objects.Admin;
import org.zaldatro.trackccforandroid.objects.Aika;
import org.zaldatro.trackccforandroid.objects.AikaLegend;
import org.zaldatro.trackccforandroid.objects.Attendance;
import org.zaldatro.trackccforandroid.objects.AttendanceLegend;
import org.zaldatro.trackccforandroid.objects.AttendanceQuestion;
import org.zaldatro.trackccforandroid.objects.Behavior;
import org.zaldatro.trackccforandroid.objects.BehaviorLegend;
import org.zaldatro.trackccforandroid.objects.ClassNote;
import org.zaldatro.trackccforandroid.objects.Deactivation;
import org.zaldatro.trackccforandroid.objects.Event;
import org.zaldatro.trackccforandroid.objects.EventRegistration;
import org.zaldatro.trackccforandroid.objects.GradeLevel;
import org.zaldatro.trackccforandroid.objects.Grading;
import org.zaldatro.trackccforandroid.objects.GradingLegend;
import org.zaldatro.trackccforandroid.objects.GradingSymbol;
import org.zaldatro.trackccforandroid.objects.Guardian;
import org.zaldatro.trackccforandroid.objects.Invitation;
import org.zaldatro.trackccforandroid.objects.Legend;
import org.zaldatro.trackccforandroid.objects.Message;
import org.zaldatro.trackccforandroid.objects.MessageFile;
import org.zaldatro.trackccforandroid.objects.Parent;
import org.zaldatro.trackccforandroid.objects.Period;
import org.zaldatro.trackccforandroid.objects.Photo;
import org.zaldatro.trackccforandroid.objects.PhotoObject;
import org.zaldatro.trackccforandroid.objects.School;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.SchoolTerm;
import org.zaldatro.trackccforandroid.objects.Self;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.objects.StudentContact;
import org.zaldatro.trackccforandroid.objects.StudentNote;
import org.zaldatro.trackccforandroid.objects.StudentProperty;
import org.zaldatro.trackccforandroid.objects.StudentPropertyLegend;
import org.zaldatro.trackccforandroid.objects.StudentWebId;
import org.zaldatro.trackccforandroid.objects.Teacher;
import org.zaldatro.trackccforandroid.objects.User;
import org.zaldatro.trackccforandroid.web.WebRequest;

/**
 * Maps the app's objects to SQLite rows and back. Rows whose flags have bit 2 set count as
 * deleted, and most loaders here skip them unless told otherwise.
 *
 * Reads and writes the aika, behavior, schoolterm and periods tables through getDb(). Every loader
 * closes its cursor and re-sorts in memory with the item type's own comparator. Updates and
 * deletes match the object's local id against _id.
 *
 * Data access for the local SQLite tables. Each entity follows the same pattern: deflate() before
 * its ContentValues are built, and initFromCursor() first, column setters next and inflate() last
 * when a row is read back.
 */
public class DbHelper extends SQLiteOpenHelper
{
  // Increment this version number if the database is changed in any way

  public static final int DATABASE_VERSION = 14;

  /**
   * Mutable and read by the constructor. Call setZaldaTroDatabaseName before creating a helper.
   * deleteDb uses the current name, which may differ from the file this helper opened.
   */
  private static String DATABASE_NAME = "ZaldaTro.db";

  /**
   * Per-role database file names kept as public mutable statics. This class never reads them
   * itself; only DATABASE_NAME decides which file a new helper opens. TEACHER_DBNAME holds the
   * same text as the default DATABASE_NAME.
   */
  public static String ADMIN_DBNAME = "AdminCC.db";
  public static String TEACHER_DBNAME = "ZaldaTro.db";
  public static String PARENT_DBNAME = "ParentCC.db";
  public static String STUDENT_DBNAME = "StudentCC.db";

  /**
   * Substring match built from a bound argument: SQLite concatenates '%', the argument and '%', so
   * an argument of "abc" becomes the pattern %abc% and matches "xabcx". Because the text is bound
   * rather than spliced into the SQL, quotes in it cannot break the statement; % and _ in the
   * argument still act as LIKE wildcards.
   */
  private static final String SEARCH_TEXT_CLAUSE = " LIKE '%' || ? || '%' ";
  /**
   * Takes four arguments in this order: sender role integer, sender web id, student web id and the
   * flag mask to test. A row matches only when none of the masked flag bits are set.
   * countUnreadMessagesFromGuardian builds the same condition inline.
   */
  private static final String sUnreadSelection = "sender_role_int=? AND sender_webid=? AND student_webid=? AND (flags & ?) = 0";

  /**
   * Returns the name that the next constructed helper will open. It does not report the file that
   * an existing helper already has open.
   */
  public static String getZaldaTroDatabaseName() { return DATABASE_NAME; }
  public static void setZaldaTroDatabaseName(String databaseName) { DATABASE_NAME = databaseName; }

  /**
   * Kept only so deleteDb can ask the context to delete the database file.
   */
  private final Context mContext;
  /**
   * Cleared at the start of _reset and set again once the tables and indexes exist, so a reader of
   * isCreated sees false while a rebuild is in progress. The synchronized accessors make the flag
   * visible across threads.
   */
  private boolean mIsCreated;

  /**
   * DATABASE_NAME is read here, once, so a later setZaldaTroDatabaseName call does not move this
   * helper to another file. SQLiteOpenHelper does not open the file yet; that happens on the first
   * getDb call.
   */
  public DbHelper(Context context) { super(context, DATABASE_NAME, null, DATABASE_VERSION); mContext = context; }
  /**
   * Every data method goes through this. The first call opens or creates the file and runs
   * onCreate, onUpgrade or onDowngrade as needed; later calls return the same open connection.
   */
  public SQLiteDatabase getDb() { return getWritableDatabase(); }
  /**
   * Asks the Context to delete the file named by the current static DATABASE_NAME and returns its
   * success flag.
   */
  public boolean deleteDb() { return mContext.deleteDatabase(DATABASE_NAME); }

  /**
   * Reports whether a schema build by onCreate or _reset has finished on this helper.
   */
  public synchronized boolean isCreated() { return mIsCreated; }
  public synchronized void setCreated(boolean isCreated) { mIsCreated = isCreated; }

  //
  // Database handlers

  @Override public void onCreate(SQLiteDatabase db)
  {
    // SQLiteOpenHelper calls onCreate only when the file holds no schema yet, with a version of 0.
    DbContract contract = new DbContract();

    // If the database doesn't exist, it is created by opening it.

    contract.CreateTables(db, true);
    // Indexes refer to table columns, so they are built only after CreateTables has made the
    // tables.
    contract.CreateIndexes(db, true);

    // Set only after both build steps return; an exception from DbContract leaves the flag
    // unchanged.
    setCreated(true);
  }

  /**
   * SQLiteOpenHelper calls this when the file's stored version is higher than DATABASE_VERSION. No
   * migration is tried; dropAll destroys data, settings and tables and builds a fresh schema, and
   * SQLiteOpenHelper then records the new version.
   */
  @Override public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
  {
    // A downgrade cannot be migrated; start over with a fresh database.

    Utils.assertTrue(newVersion == DATABASE_VERSION);

    Utils.wtf();
    // The db passed in must be used, not getDb(), because calling getWritableDatabase while the
    // helper is still opening fails with a recursive-open error.
    dropAll(db);

    return;
  }

  /**
   * Invoked by SQLiteOpenHelper inside its own transaction, with oldVersion below newVersion.
   * After a normal return the helper stores newVersion, so each step below must bring the schema
   * fully up to version 14.
   */
  @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
  {
    Utils.assertTrue(newVersion == DATABASE_VERSION);

    // When the target version is 6 and the app's database role is anything other than Teacher, the
    // stored data is discarded and rebuilt rather than migrated.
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
        // Entry point is the stored version; there are no breaks, so execution runs every later
        // case too. Example: a file at version 9 adds event.fromuuid and the V10 tables, then runs
        // the steps of cases 10, 11, 12 and 13 in order and stops at the break under case 14.
        case 2:
          contract.CreateV3Tables(db);
        case 3:
          // ALTER TABLE gives every existing symbol a classid of 0. loadGradingSymbols(Teacher,
          // boolean) selects classid=0, so those older symbols are treated as teacher-wide.
          db.execSQL("ALTER TABLE gradingsymbol ADD COLUMN classid INTEGER DEFAULT 0");
        case 4:
          // Existing attendance rows get created = 0. deserializeAttendance replaces a 0 with the
          // row's updated time when it reads them back.
          db.execSQL("ALTER TABLE attendance ADD COLUMN created INTEGER DEFAULT 0");
        case 5:
          // The new TEXT columns are NULL on every row that existed before this step.
          db.execSQL("ALTER TABLE teacher ADD COLUMN third_gender TEXT");
          db.execSQL("ALTER TABLE class ADD COLUMN termuuid TEXT");
          db.execSQL("ALTER TABLE student ADD COLUMN qualifiedname TEXT");
          db.execSQL("ALTER TABLE schoolterm ADD COLUMN isschoolval INTEGER");
          // New tables are created after the column changes of the same version, following the
          // order the cases list.
          contract.CreateV6Tables(db);
        case 6:
          contract.CreateV7Tables(db);
        case 7:
          db.execSQL("ALTER TABLE class ADD COLUMN attendance_qr_code TEXT");
          db.execSQL("ALTER TABLE class ADD COLUMN checkin_msg TEXT");
          db.execSQL("ALTER TABLE class ADD COLUMN checkout_msg TEXT");
          // Older attendance rows get a NULL answers column. deserializeAttendance parses answers
          // only when the text is non-null and longer than two characters.
          db.execSQL("ALTER TABLE attendance ADD COLUMN answers TEXT");
          contract.CreateV8Tables(db);
        case 8:
          db.execSQL("ALTER TABLE teacher ADD COLUMN name TEXT");
          contract.CreateV9Tables(db);
        case 9:
          // Events saved before version 10 have a NULL fromuuid.
          db.execSQL("ALTER TABLE event ADD COLUMN fromuuid TEXT");
          contract.CreateV10Tables(db);
        case 10:
          // These per-user sync times start as NULL on the existing user row; Cursor.getLong
          // returns 0 for a NULL column, so loadUser treats them as 0.
          db.execSQL("ALTER TABLE user ADD COLUMN messages_downloadtime INTEGER");
          db.execSQL("ALTER TABLE user ADD COLUMN messages_uploadtime INTEGER");
          db.execSQL("ALTER TABLE student ADD COLUMN email_user_webid INTEGER");
          db.execSQL("ALTER TABLE student ADD COLUMN non_email_user_webid INTEGER");
          db.execSQL("ALTER TABLE teacher ADD COLUMN user_webid INTEGER");
          db.execSQL("ALTER TABLE teacher ADD COLUMN email TEXT");
          contract.CreateV11Tables(db);
        case 11:
          // Adds the subscription column to both admin and teacher tables in one step.
          db.execSQL("ALTER TABLE admin ADD COLUMN subscription TEXT");
          db.execSQL("ALTER TABLE teacher ADD COLUMN subscription TEXT");
          contract.CreateV12Tables(db);
        case 12:
          // Adds the admin profile and licence columns that initAdminContent and deserializeAdmin
          // expect; a file that skipped this step would make getColumnIndex return -1 for them.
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
          // Adds the column that initSchoolTermContent writes and the term loaders read back.
          db.execSQL("ALTER TABLE schoolterm ADD COLUMN studentcount INTEGER");
        // A file already at version 14, or a stored version outside 2 to 13, runs no step here.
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
      // Any exception thrown by a step lands here; dropAll then drops and rebuilds the whole
      // schema on the same db, so a half-applied upgrade does not remain and the new version is
      // recorded on top of an empty schema.
      dropAll(db);

      return;
    }

    return;
  }

  /**
   * Shared by clearData, clearAll and dropAll. destroySettings is passed to the index and table
   * steps of DbContract, and destroyData only to DeleteTables, so the two booleans choose how much
   * survives the rebuild.
   */
  private void _reset(SQLiteDatabase db, boolean destroySettings, boolean destroyData)
  {
    // Readers of isCreated see false from here until the rebuild completes.
    setCreated(false);

    // Simply drop all tables and indexes.  This is a fast sanity measure to ensure everything is in the right state.
    // Don't blow away table data unless it's a hard reset.

    DbContract contract = new DbContract();
    // Indexes are dropped first because they depend on the tables that DeleteTables may remove.
    contract.DropIndexes(db, destroySettings);
    contract.DeleteTables(db, destroySettings, destroyData);

    // Recreates whatever DeleteTables removed, then its indexes, with the same settings choice, so
    // the schema is complete again afterwards.
    contract.CreateTables(db, destroySettings);
    contract.CreateIndexes(db, destroySettings);

    // Only reached if no DbContract call threw; otherwise the flag stays false.
    setCreated(true);
  }

  public void clearData() { _reset(getDb(), false, false); }    // Delete data only
  public void clearAll() { _reset(getDb(), true, false); }      // Delete data and settings
  /**
   * Takes the db as a parameter so onUpgrade and onDowngrade can pass the connection they were
   * handed instead of calling getDb while the helper is still opening.
   */
  public void dropAll(SQLiteDatabase db) { _reset(db, true, true); }  // Delete data, settings and tables

  //
  // Transactions

  public void beginTransaction() { getDb().beginTransaction(); }
  /**
   * Guarded by inTransaction, so a call with no open transaction is skipped instead of throwing.
   * Android transactions nest: an inner endTransaction without setTransactionSuccessful makes the
   * outermost one roll back.
   */
  public void endTransaction() { if( getDb().inTransaction() ) { getDb().endTransaction(); } }
  /**
   * Also guarded, so it is skipped when no transaction is open.
   */
  public void setTransactionSuccessful() { if( getDb().inTransaction() ) { getDb().setTransactionSuccessful(); } }

  //
  // Services

  public void clearTable(String table) { getDb().delete(table, null, null); }

  /**
   * Removes every row, including rows flagged as deleted; nothing of the table remains to sync.
   */
  public void deleteSchoolTerms() { clearTable("schoolterm"); }
  public void deleteStudents() { clearTable("student"); }
  public void deleteMessages() { clearTable("message"); }

  //
  // School

  public long insertSchool(School schoolval)
  {
    // Returns the new row id, or -1 when SQLite rejects the insert.
    long id;

    SQLiteDatabase db = getDb();

    schoolval.deflate();

    ContentValues content = initSchoolContent(schoolval);

    id = db.insert("school", null, content);

    // The local id is only written back on success, so after a failed insert the object keeps
    // whatever local id it had before.
    if( id != -1 ) { schoolval.setLocalId(id); }

    return id;
  }

  public long updateSchool(School schoolval)
  {
    // Matches the row by local id, so the object must have been inserted or loaded first.
    SQLiteDatabase db = getDb();

    schoolval.deflate();

    ContentValues content = initSchoolContent(schoolval);

    String[] args = new String[] { String.valueOf(schoolval.getLocalId()) };

    // Returns the number of rows changed: 1 normally, 0 when no row has that local id.
    long count = db.update("school", content, "_id=?", args);

    return count;
  }

  /**
   * Lookups by local id, web id or name all return the first matching row or null.
   * loadSchoolByName passes String.valueOf(name), so a null name searches for the four-letter text
   * "null".
   */
  public School loadSchoolById(long id)           { return loadSchool("_id=?", new String[] { String.valueOf(id) }); }
  public School loadSchoolByWebId(long webid)     { return loadSchool("webid=?", new String[] { String.valueOf(webid) }); }
  public School loadSchoolByName(String name)     { return loadSchool("name=?", new String[] { String.valueOf(name) }); }

  public int deleteSchool(School schoolval)
  {
    // Hard delete by local id with no flag check. Classes keep their schoolid, and
    // loadSchoolClassObjects then leaves their school unset because loadSchoolById returns null.
    SQLiteDatabase db = getDb();

    String[] args = new String[] { String.valueOf(schoolval.getLocalId()) };

    int count = db.delete("school", "_id=?", args);

    return count;
  }

  private School loadSchool(String wherematch, String[] args)
  {
    // No deleted-flag filter is added, so rows with flag 2 are returned too.
    School schoolval = null;

    try( Cursor cursor = getDb().query("school", DbContract.SchoolTable.QUERY_COLUMNS, wherematch, args,
      null, null, null) )
    {
      // Only the first row is read; if several rows match, the others are ignored.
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
    // initRootContent supplies the shared root columns; this method adds the school-specific ones.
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
    // Returns the new local id or -1. No teacherclass or studentclass link is written;
    // addTeacherToClass and addStudentToClass do that separately.
    long id;

    SQLiteDatabase db = getDb();

    // Deflate the object

    classval.deflate();

    // Insert the content

    ContentValues content = initSchoolClassContent(classval);

    id = db.insert("class", null, content);

    // On failure the object's local id is left unchanged.
    if( id != -1 ) { classval.setLocalId(id); }

    return id;
  }

  public long updateSchoolClass(SchoolClass classval)
  {
    // Returns the number of rows updated; 0 when the local id matches no class row.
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

  /**
   * Default lookup: skips classes with flag 2 and bootstraps, so the school and the active
   * students are loaded as well.
   */
  public SchoolClass loadSchoolClassById(long localid) { return( loadSchoolClassById(localid, false, true) ); }
  /**
   * The public parameter order is (alsoDeactivated, bootstrap), while loadSchoolClass takes
   * (bootstrap, deactivated); the call below swaps them to match.
   */
  public SchoolClass loadSchoolClassById(long localid, boolean alsoDeactivated, boolean bootstrap)
  {
    return( loadSchoolClass("_id=?", new String[] { String.valueOf(localid) }, bootstrap, alsoDeactivated) );
  }

  /**
   * Restricts the web-id match to classes owned by the given teacher's local id; no students are
   * loaded.
   */
  public SchoolClass loadSchoolClassByWebId(Teacher teacher, long webid)
  {
    return( loadSchoolClass("teacherid=? AND webid=?", new String[] { String.valueOf(teacher.getLocalId()), String.valueOf(webid) }, false, false) );
  }

  public SchoolClass loadSchoolClassByWebId(long webid)
  {
    // Matches the web id across all teachers and returns the first active class found.
    return( loadSchoolClass("webid=?", new String[] { String.valueOf(webid) }, false, false) );
  }

  public SchoolClass loadSchoolClassByWebId(StudentContact parent, long webid)
  {
    // Scoped by parentid and bootstrapped, so the class comes back with its school and active
    // students.
    return( loadSchoolClass("parentid=? AND webid=?", new String[] { String.valueOf(parent.getLocalId()), String.valueOf(webid) }, true, false) );
  }

  public int deleteSchoolClass(SchoolClass classval)
  {
    // All deletes run in one transaction, so either the class and all its data go, or none of it
    // does.
    int count;

    SQLiteDatabase db = getDb();

    String[] args = new String[] { String.valueOf(classval.getLocalId()) };

    // deleteClassData opens its own nested transaction inside this one; if it fails to mark
    // success, this outer transaction rolls back too.
    db.beginTransaction();

    try
    {
      // delete/cleanup individual class data.

      deleteClassData(classval);

      // Link rows go after the class data but before the orphan cleanup, so the NOT EXISTS test
      // below already sees this class's students as unlinked.
      db.delete("teacherclass", "classid=?", args);
      db.delete("studentclass", "classid=?", args);

      // clean up orphaned students
      db.execSQL("DELETE FROM student WHERE NOT EXISTS (SELECT * FROM studentclass WHERE student._id=studentclass.studentid)");

      // The class row is deleted last; its count, 0 or 1, is returned.
      count = db.delete("class", "_id=?", args);

      db.setTransactionSuccessful();
    }
    finally
    {
      db.endTransaction();
    }

    return count;
  }

  /**
   * Appends the flag filter to the caller's clause, so wherematch must be a complete condition
   * that can take a trailing AND.
   */
  private SchoolClass loadSchoolClass(String wherematch, String[] args, boolean bootstrap, boolean deactivated)
  {
    // Limit to active classes

    if( !deactivated )
    {
      // Example: "_id=?" becomes "_id=? AND (flags & 2) = 0".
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

        // Bootstrapping loads the school and the class's active students, with no period and
        // inactive students left out.
        if( bootstrap )
        {
          loadSchoolClassObjects(classval, null, false);
        }

        // inflate runs after the students and school are attached.
        classval.inflate();
      }
    }

    // Return null if not found

    return( classval );
  }

  private ContentValues initSchoolClassContent(SchoolClass classval)
  {
    // Starts from the root columns and adds the class-specific ones.
    ContentValues values = classval.initRootContent();

    values.put("name", classval.getName());
    values.put("termuuid", classval.getTermUuid());
    // The "year" column holds the term name.
    values.put("year", classval.getTermName());
    // Both the parent and teacher owner ids are stored; the web-id loaders above filter on one or
    // the other.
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

  /**
   * Inserts a link row without checking for an existing one; isTeacherMemberOfClass can be called
   * first to avoid a duplicate. The insert result is discarded.
   */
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
    // Only _id is selected because the query only needs to know whether a row exists.
    String[] columns = new String[] { "_id" };

    String[] args = new String[] { String.valueOf(classval.getLocalId()), String.valueOf(teacherval.getLocalId()) };

    try( Cursor cursor = getDb().query("teacherclass", columns, "classid=? AND teacherid=?", args,
        null, null, null, "1") )
    {
      // With the limit of "1" the count is at most 1.
      member = cursor.getCount() > 0;
    }

    return( member );
  }

  /**
   * Three cases: teacher and class removes one link; teacher alone removes all of that teacher's
   * links; a null teacher removes every teacher link of the class. One of the two arguments must
   * be non-null.
   */
  public void removeTeacherFromClass(Teacher teacherval, SchoolClass classval)
  {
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

  /**
   * Inserts a studentclass link without a duplicate check; the result is discarded.
   */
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

    // Limited to one row, so the count is 0 or 1.
    try( Cursor cursor = getDb().query("studentclass", columns, "classid=? AND studentid=?", args,
        null, null, null, "1") )
    {
      member = cursor.getCount() > 0;
    }

    return( member );
  }

  /**
   * Same three cases as removeStudentFromClass's teacher counterpart. Returns the number of
   * classes the student still belongs to only when both arguments were given; every other case
   * returns 0.
   */
  public long removeStudentFromClass(Student studentval, SchoolClass classval)
  {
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

      // The delete runs before the count, so the count already excludes the removed link. Example:
      // a student in 3 classes removed from one returns 2.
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

      // A null student removes every student link of the class; the class must then be non-null.
      getDb().delete("studentclass", where, args);
    }

    return count;
  }

  /**
   * Attaches the school only if the class has a school id and no school yet. Students are appended
   * to the class's existing list, which is not cleared first, so calling this twice adds them
   * twice.
   */
  public void loadSchoolClassObjects(SchoolClass classval, Period period, boolean allowInactive)
  {
    if( classval.getSchoolId() != 0 && classval.getSchool() == null )
    {
      School schoolval = loadSchoolById(classval.getSchoolId());

      if( schoolval != null )
      {
        classval.setSchool(schoolval);
      }
    }

    // Students flagged 2 are excluded by the SQL; inactive ones are skipped unless allowInactive
    // is true.
    loadSchoolClassStudents(classval, classval.getStudents(), period, allowInactive);
  }

  /**
   * Returns a new list, unlike loadSchoolClassObjects, which fills the class's own list.
   */
  public ArrayList<Student> loadAllStudents(SchoolClass classval)
  {
    ArrayList<Student> students = new ArrayList<>();

    loadAllSchoolClassStudents(classval, students);

    return( students );
  }

  public void loadAllSchoolClassStudents(SchoolClass classval, ArrayList<Student> students)
  {
    // No flag filter, so flagged students are included, and allowInactive is passed as true, so
    // inactive ones are too.
    String sql = "SELECT a.* FROM student a INNER JOIN studentclass b ON a._id=b.studentid WHERE b.classid=?";
    String[] args = new String[] { String.valueOf(classval.getLocalId()) };

    _loadSchoolClassStudents(classval, sql, args, students, null, true);
  }

  public void loadSchoolClassStudents(SchoolClass classval, ArrayList<Student> students, Period period, boolean allowInactive)
  {
    // Only the flag-2 test is in SQL; the activity check for the given period runs in Java in
    // _loadSchoolClassStudents.
    String sql = "SELECT a.* FROM student a INNER JOIN studentclass b ON a._id=b.studentid WHERE b.classid=? AND (a.flags & 2) = 0";
    String[] args = new String[] { String.valueOf(classval.getLocalId()) };

    _loadSchoolClassStudents(classval, sql, args, students, period, allowInactive);
  }

  /**
   * Reads the class's students without flag 2 and keeps those whose isActive(classval) is false.
   * No photo, invitations or properties are loaded and the list is not sorted.
   */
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
    // The cast picks the String overload; a null term means no school-year filter.
    return( loadAllStudents((String)null) );
  }

  /**
   * Every student row without flag 2, optionally limited to one school year, sorted with
   * Student.Comparator.
   */
  public ArrayList<Student> loadAllStudents(String schoolyr)
  {
    ArrayList<Student> students = new ArrayList<>();

    String where = "(flags & 2) = 0";
    String[] filter = null;

    // With a term, the clause becomes "schoolyear=? AND (flags & 2) = 0" and the filter holds just
    // the term.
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

  /**
   * Returns rows whose updated stamp is strictly greater than lastSyncTime, including flagged rows
   * so deletions can be synced. The list is not sorted.
   */
  public ArrayList<Student> loadModifiedStudents(long lastSyncTime)
  {

    String[] filter = new String[] { String.valueOf(lastSyncTime) };
    ArrayList<Student> students = new ArrayList<Student>();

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

  /**
   * A COUNT query; true when the school year has at least one student without flag 2.
   */
  public boolean hasStudents(String schoolyr)
  {
    String where = "schoolyear=? AND (flags & 2) = 0";
    String[] filter = new String[] { schoolyr };

    SQLiteDatabase db = getDb();

    long count = DatabaseUtils.queryNumEntries(db, "student", where, filter);

    return( count > 0 );
  }

  /**
   * For every kept row, the student gets this class as current class, its photo if it has one, its
   * invitations including deleted ones, and its properties. The whole list is then sorted.
   */
  private void _loadSchoolClassStudents(SchoolClass classval, String sql, String[] args, ArrayList<Student> students, Period period, boolean allowInactive)
  {
    try( Cursor cursor = getDb().rawQuery(sql, args) )
    {
      while( cursor.moveToNext() )
      {
        Student student = deserializeStudent(cursor);

        // allowInactive short-circuits the activity test; otherwise isActive is checked against
        // the class and the optional period.
        if( allowInactive || student.isActive(classval, period) )
        {
          // Must come before the invitation load, which selects invitations by the student's
          // current class id.
          student.setCurrentClass(classval);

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

    // Sorts the entire list, including any entries the caller had already placed in it.
    Collections.sort(students, new Student.Comparator());
  }


	private ContentValues initInvitationContent(Invitation i) {
		// The type and status enums are stored as their integer codes.
		ContentValues vals = i.initRootContent();
		vals.put("contactid", i.getContactId());
		vals.put("teacherid", i.getTeacherId());
		vals.put("classid", i.getSchoolClassId());
		vals.put("studentid", i.getStudentId());
		vals.put("email", i.getEmail());
		vals.put("type", i.getType().toInteger());
		vals.put("status", i.getStatus().toInteger());
		vals.put("firstname", i.getFirstName());
		vals.put("lastname", i.getLastName());
		vals.put("phone1", i.getPhone1());
		vals.put("phone2", i.getPhone2());
		vals.put("lastviewed", i.getLastViewed());
		vals.put("userid", i.getWebUserId());
		return vals;
	}

	public long insertInvitation(Invitation i) {
		long ret;
		i.deflate();
		ContentValues values = initInvitationContent(i);
		// Returns the new id or -1; the id is copied back only on success.
		ret = getDb().insert("invitation", null, values);
		if (-1 != ret) {
			i.setLocalId(ret);
		}
		return ret;
	}

	public long updateInvitation(Invitation i) {
		long ret;
		i.deflate();
		ContentValues values = initInvitationContent(i);
		// Which row to update, based on the ID
		String selection = "_id=?";
		String[] selectionArgs = {String.valueOf(i.getLocalId())};
		// Returns the number of rows updated.
		ret = getDb().update("invitation", values, selection, selectionArgs);
		return ret;
	}

	/**
	 * Hard delete of one row by local id; returns 0 or 1.
	 */
	public int deleteInvitation(Invitation i) {
		// Define 'where' part of query.
		String selection = "_id=?";
		// Specify arguments in placeholder order.
		String[] selectionArgs = {String.valueOf(i.getLocalId())};
		// Issue SQL statement.
		int ret = getDb().delete("invitation", selection, selectionArgs);
		return ret;
	}

	/**
	 * Skips rows with flag 2 and returns null when no row matches.
	 */
	public Invitation loadInvitationById(long localId) {
		try (Cursor cursor = getDb().query(
				"invitation",  // The table to query
				DbContract.InvitationTable.QUERY_COLUMNS,            // The array of columns to return (pass null to get all)
				"_id=? AND (flags & 2) = 0",              // The columns for the WHERE clause
				new String[]{String.valueOf(localId)},          // The values for the WHERE clause
				null,           // don't group the rows
				null,            // don't filter by row groups
				null               // The sort order
		)) {
			if (cursor.moveToNext()) {
				// Returning inside try-with-resources still closes the cursor.
				return deserializeInvitation(cursor);
			}
		}
		return null;
	}

	/**
	 * Reads invitations for the student's current class, so setCurrentClass must have run first.
	 * With includeDeleted false, rows with flag 2 are excluded.
	 */
	public void loadStudentInvitations(Student s, boolean includeDeleted) {
		String selection;
		String[] selectionArgs;
		String selectionBase = "classid=? AND studentid=?";
		if (includeDeleted) {
			selection = selectionBase;
		} else {
			selection = selectionBase + " AND (flags & 2) = 0";
		}
		selectionArgs = new String[]{
				String.valueOf(s.getCurrentClassId()),
				String.valueOf(s.getLocalId())
		};
		try (Cursor cursor = getDb().query(
				"invitation",  // The table to query
				DbContract.InvitationTable.QUERY_COLUMNS,            // The array of columns to return (pass null to get all)
				selection,              // The columns for the WHERE clause
				selectionArgs,          // The values for the WHERE clause
				null,           // don't group the rows
				null,            // don't filter by row groups
				null               // The sort order
		)) {
			// Clears the student's invitations before reading, even when the query finds none, so
			// repeated calls replace the list rather than grow it.
			s.clearInvitations();
			while (cursor.moveToNext()) {
				Invitation i = deserializeInvitation(cursor);
				// Each invitation is linked back to the student it was loaded for.
				i.setStudent(s);
				s.addInvitation(i);
			}
		}
	}

	private Invitation deserializeInvitation(Cursor cursor) {
		Invitation i = new Invitation();
		i.initFromCursor(cursor);
		i.setContactId(cursor.getLong(cursor.getColumnIndex("contactid")));
		i.setTeacherId(cursor.getLong(cursor.getColumnIndex("teacherid")));
		i.setSchoolClassId(cursor.getLong(cursor.getColumnIndex("classid")));
		i.setStudentId(cursor.getLong(cursor.getColumnIndex("studentid")));
		// The integer codes are turned back into the enums that initInvitationContent stored.
		i.setType(Invitation.InvitationType.fromInteger(cursor.getInt(cursor.getColumnIndex("type"))));
		i.setStatus(Invitation.InvitationStatus.fromInteger(cursor.getInt(cursor.getColumnIndex("status"))));
		i.setEmail(cursor.getString(cursor.getColumnIndex("email")));
		i.setFirstName(cursor.getString(cursor.getColumnIndex("firstname")));
		i.setLastName(cursor.getString(cursor.getColumnIndex("lastname")));
		i.setPhone1(cursor.getString(cursor.getColumnIndex("phone1")));
		i.setPhone2(cursor.getString(cursor.getColumnIndex("phone2")));
		i.setLastViewed(cursor.getLong(cursor.getColumnIndex("lastviewed")));
		i.setWebUserId(cursor.getLong(cursor.getColumnIndex("userid")));
		i.inflate();
		return i;
	}

	/**
	 * Counts studentclass link rows only, so students with flag 2 or inactive students still
	 * count.
	 */
	public long loadStudentCount(SchoolClass sc) {
		String selection = "classid=?";
		String[] selectionArgs = {String.valueOf(sc.getLocalId())};
		return DatabaseUtils.queryNumEntries(getDb(), "studentclass", selection, selectionArgs);
	}

	/**
	 * Deletes the class's attendance, aika, behavior and grading rows in one transaction. Student
	 * and class-level rows alike are removed; notes and events are left.
	 */
	public void deleteClassData(SchoolClass sc) {
		String where = "classid=?";
		String[] whereArgs = {String.valueOf(sc.getLocalId())};
		getDb().beginTransaction();
		try {
			getDb().delete("attendance", where, whereArgs);
			getDb().delete("aika", where, whereArgs);
			getDb().delete("behavior", where, whereArgs);
			getDb().delete("grading", where, whereArgs);
			getDb().setTransactionSuccessful();
		} finally {
			getDb().endTransaction();
		}
	}

	/**
	 * Only class-level attendance rows, those with studentid 0, are removed; per-student rows
	 * remain.
	 */
	public void deleteClassAtendanceData(SchoolClass sc) {
		String where = "classid=? AND studentid=0";
		String[] whereArgs = {String.valueOf(sc.getLocalId())};
		getDb().beginTransaction();
		try {
			getDb().delete("attendance", where, whereArgs);
			getDb().setTransactionSuccessful();
		} finally {
			getDb().endTransaction();
		}
	}

	private ContentValues initAdminContent(Admin a) {
		// Starts from the root columns; "year" holds the admin's current term name.
		ContentValues vals = a.initRootContent();
		vals.put("firstname", a.getFirstName());
		vals.put("lastname", a.getLastName());
		vals.put("userid", a.getUserId());
		vals.put("year", a.getCurrentTermName());
		vals.put("subscription", a.getSubscription());
		vals.put("stype", a.getSubscriptionType());
		vals.put("expiration", a.getExpirationDate());
		vals.put("notes", a.getNotes());
		vals.put("name", a.getName());
		vals.put("school_name", a.getSchoolName());
		vals.put("default_teacher_password", a.getDefaultTeacherPassword());
		vals.put("email", a.getEmail());
		vals.put("license_id", a.getLicenseId());
		vals.put("license_type", a.getLicenseType());
		vals.put("teacher_license_count", a.getTeacherLicenseCount());
		vals.put("student_license_count", a.getStudentLicenseCount());
		vals.put("purchase_date", a.getPurchaseDate());
		return vals;
	}

	public long insertAdmin(Admin a) {
		long ret;
		a.deflate();
		ContentValues values = initAdminContent(a);
		// Returns the new id or -1; the id is copied back only on success.
		ret = getDb().insert("admin", null, values);
		if (-1 != ret) {
			a.setLocalId(ret);
		}
		return ret;
	}

	public long updateAdmin(Admin a) {
		long ret;
		a.deflate();
		ContentValues values = initAdminContent(a);
		// Which row to update, based on the ID
		String selection = "_id=?";
		String[] selectionArgs = {String.valueOf(a.getLocalId())};
		// Returns the number of rows updated.
		ret = getDb().update("admin", values, selection, selectionArgs);
		return ret;
	}

	private Admin deserializeAdmin(Cursor cursor) {
		Admin a = new Admin();
		a.initFromCursor(cursor);
		a.setFirstName(cursor.getString(cursor.getColumnIndex("firstname")));
		a.setLastName(cursor.getString(cursor.getColumnIndex("lastname")));
		a.setUserId(cursor.getLong(cursor.getColumnIndex("userid")));
		a.setCurrentTermName(cursor.getString(cursor.getColumnIndex("year")));
		a.setSubscription(cursor.getString(cursor.getColumnIndex("subscription")));
		a.setSubscriptionType(cursor.getInt(cursor.getColumnIndex("stype")));
		a.setExpirationDate(cursor.getLong(cursor.getColumnIndex("expiration")));
		a.setNotes(cursor.getString(cursor.getColumnIndex("notes")));
		a.setName(cursor.getString(cursor.getColumnIndex("name")));
		a.setSchoolName(cursor.getString(cursor.getColumnIndex("school_name")));
		a.setDefaultTeacherPassword(cursor.getString(cursor.getColumnIndex("default_teacher_password")));
		a.setEmail(cursor.getString(cursor.getColumnIndex("email")));
		a.setLicenseId(cursor.getInt(cursor.getColumnIndex("license_id")));
		a.setLicenseType(cursor.getInt(cursor.getColumnIndex("license_type")));
		a.setTeacherLicenseCount(cursor.getInt(cursor.getColumnIndex("teacher_license_count")));
		a.setStudentLicenseCount(cursor.getInt(cursor.getColumnIndex("student_license_count")));
		a.setPurchaseDate(cursor.getLong(cursor.getColumnIndex("purchase_date")));
		a.inflate();
		return a;
	}

	/**
	 * Builds the whole admin graph: the first admin row, school terms, all teachers, all classes
	 * and all active students, then links teachers to classes and students to classes using single
	 * shared instances. Returns null when the table is empty.
	 */
	public Admin loadAdmin() {
		Admin ret = null;
		try (Cursor cursor = getDb().query(
				"admin",  // The table to query
				DbContract.AdminTable.QUERY_COLUMNS,            // The array of columns to return (pass null to get all)
				null,              // The columns for the WHERE clause
				null,          // The values for the WHERE clause
				null,           // don't group the rows
				null,            // don't filter by row groups
				null               // The sort order
		)) {
			if (cursor.moveToNext()) {
				Utils.assertTrue(true);
				ret = deserializeAdmin(cursor);
				// The current term name is re-applied from the row after reloadSchoolTerms runs,
				// so the stored year is what remains on the admin.
				ret.reloadSchoolTerms();
				ret.setCurrentTermName(cursor.getString(cursor.getColumnIndex("year")));
				// loadAllClasses() includes classes with flag 2, while loadAllStudents() excludes
				// flagged students.
				ret.setTeachers(loadAllTeachers());
				ret.setClasses(loadAllClasses());
				ret.setStudents(loadAllStudents());
				// intialize working sets
				ArrayList<Teacher> teachers = ret.getTeachers();
				// Maps each object by local id so the linking below reuses these instances instead
				// of the fresh copies the join loaders return.
				LongSparseArray<Teacher> teachersArray = new LongSparseArray<>(teachers.size());
				for (Teacher t : teachers) {
					teachersArray.put(t.getLocalId(), t);
				}
				ArrayList<SchoolClass> classes = ret.getClasses();
				LongSparseArray<SchoolClass> classesArray = new LongSparseArray<>(classes.size());
				for (SchoolClass sc : classes) {
					classesArray.put(sc.getLocalId(), sc);
				}
				ArrayList<Student> students = ret.getStudents();
				LongSparseArray<Student> studentsArray = new LongSparseArray<>(students.size());
				for (Student s : students) {
					studentsArray.put(s.getLocalId(), s);
				}
				// interconnect objects
				for (Teacher t : teachers) {
					// loadTeacherClasses builds new class objects; each is swapped for the shared
					// instance with the same local id before it is linked to the teacher.
					for (SchoolClass sc : loadTeacherClasses(t)) {
						sc = classesArray.get(sc.getLocalId());
						t.getClasses().add(sc);
					}
				}
				for (SchoolClass sc : classes) {
					// loadAllStudents(sc) includes flagged students. Those reporting isDeleted are
					// skipped before the lookup, and each remaining one is replaced by the shared
					// instance from studentsArray before being linked both ways.
					for (Student s : loadAllStudents(sc)) {
						if (s.isDeleted()) {
							continue;
						}
						s = studentsArray.get(s.getLocalId());
						s.getClasses().add(sc);
						sc.addStudent(s);
					}
				}
				// Periods are loaded last, after the teachers list is set on the admin.
				ret.getSelfTeacher().reloadPeriods();
			}
		}
		return ret;
	}

	private ContentValues initTeacherContent(Teacher t) {
		// Starts from the root columns; "year" holds the teacher's current term name and "stype"
		// the subscription type.
		ContentValues vals = t.initRootContent();
		vals.put("firstname", t.getFirstName());
		vals.put("lastname", t.getLastName());
		vals.put("name", t.getName());
		vals.put("userid", t.getUserId());
		vals.put("user_webid", t.getUserWebId());
		vals.put("email", t.getEmail());
		vals.put("admin_email", t.getAdminEmail());
		vals.put("year", t.getCurrentTermName());
		vals.put("subscription", t.getSubscription());
		vals.put("stype", t.getSubscriptionType());
		vals.put("expiration", t.getExpirationDate());
		vals.put("notes", t.getNotes());
		vals.put("defaultpassword", t.getDefaultPassword());
		vals.put("third_gender", t.getThirdGender());
		vals.put("scoretype", t.getScoreType());

		return vals;
	}

	public long insertTeacher(Teacher t) {
		long ret;
		t.deflate();
		ContentValues values = initTeacherContent(t);
		// Returns the new id or -1; the id is copied back only on success.
		ret = getDb().insert("teacher", null, values);
		if (-1 != ret) {
			t.setLocalId(ret);
		}
		return ret;
	}

	public long updateTeacher(Teacher t) {
		long ret;
		t.deflate();
		ContentValues values = initTeacherContent(t);
		// Which row to update, based on the ID
		String selection = "_id=?";
		String[] selectionArgs = {String.valueOf(t.getLocalId())};
		// Returns the number of rows updated.
		ret = getDb().update("teacher", values, selection, selectionArgs);
		return ret;
	}

	/**
	 * Skips flagged teachers and loads the full object set: classes, periods, class legends,
	 * symbols, terms and settings.
	 */
	public Teacher loadTeacherById(long localId) {
		return loadTeacher("_id=?",
				new String[]{String.valueOf(localId)}, true, false);
	}

	/**
	 * Light variant: no classes or class legends, only periods, terms, teacher-wide symbols and
	 * settings. _loadStudentClasses uses it.
	 */
	private Teacher _getTeacherById(long localId) {
		return loadTeacher("_id=?",
				new String[]{String.valueOf(localId)}, false, false);
	}

	/**
	 * Skips flagged teachers and loads the full object set, like loadTeacherById.
	 */
	public Teacher loadTeacherByWebId(long webId) {
		return loadTeacher("webid=?",
				new String[]{String.valueOf(webId)},
				true, false);
	}

	/**
	 * Removes the teacher's dependent rows first, then the teacher row, and returns the teacher
	 * delete count. No transaction is opened here; a caller wanting all or nothing can bracket it
	 * with beginTransaction, setTransactionSuccessful and endTransaction.
	 */
	public int deleteTeacher(long id) {
		int ret;
		String selection = "_id=?";
		String[] selectionArgs = {String.valueOf(id)};
		deleteTeacherTables(getDb(), selectionArgs);
		ret = getDb().delete("teacher", selection, selectionArgs);
		return ret;
	}

	/**
	 * Removes the teacher's property, attendance, aika, behavior and grading legends, periods and
	 * grading symbols, but keeps the teacher, classes and students.
	 */
	public void deleteTeacherPeriodsAndLegends(long teacherId) {
		String[] selectionArgs = {String.valueOf(teacherId)};
		deleteTeacherPeriodsAndLegends(getDb(), selectionArgs);
	}

	private Teacher deserializeTeacher(Cursor cursor) {
		Teacher t = new Teacher();
		t.initFromCursor(cursor);
		t.setFirstName(cursor.getString(cursor.getColumnIndex("firstname")));
		t.setLastName(cursor.getString(cursor.getColumnIndex("lastname")));
		t.setName(cursor.getString(cursor.getColumnIndex("name")));
		t.setUserId(cursor.getLong(cursor.getColumnIndex("userid")));
		t.setUserWebId(cursor.getLong(cursor.getColumnIndex("user_webid")));
		t.setEmail(cursor.getString(cursor.getColumnIndex("email")));
		t.setAdminEmail(cursor.getString(cursor.getColumnIndex("admin_email")));
		t.setCurrentTermName(cursor.getString(cursor.getColumnIndex("year")));
		t.setSubscription(cursor.getString(cursor.getColumnIndex("subscription")));
		t.setSubscriptionType(cursor.getInt(cursor.getColumnIndex("stype")));
		t.setExpirationDate(cursor.getLong(cursor.getColumnIndex("expiration")));
		t.setNotes(cursor.getString(cursor.getColumnIndex("notes")));
		t.setDefaultPassword(cursor.getString(cursor.getColumnIndex("defaultpassword")));
		t.setThirdGender(cursor.getString(cursor.getColumnIndex("third_gender")));
		// The teacher's score type is read back as an int.
		t.setScoreType(cursor.getInt(cursor.getColumnIndex("scoretype")));
		t.inflate();
		return t;
	}

	/**
	 * Every teacher without flag 2, each with its Teacher-role settings loaded, sorted with
	 * Teacher.Comparator. Classes and periods are not loaded.
	 */
	public ArrayList<Teacher> loadAllTeachers() {
		ArrayList<Teacher> ret = new ArrayList<>();
		try (Cursor cursor = getDb().query(
				"teacher",  // The table to query
				DbContract.TeacherTable.QUERY_COLUMNS,            // The array of columns to return (pass null to get all)
				"(flags & 2) = 0",              // The columns for the WHERE clause
				null,          // The values for the WHERE clause
				null,           // don't group the rows
				null,            // don't filter by row groups
				null               // The sort order
		)) {
			while (cursor.moveToNext()) {
				Teacher t = deserializeTeacher(cursor);
				// Fills the teacher's own settings object in place; a teacher with no settings row
				// keeps the defaults it was created with.
				loadSettings(t.getLocalId(), User.Role.Teacher, t.getSettings());
				ret.add(t);
			}
		}
		Collections.sort(ret, new Teacher.Comparator());
		return ret;
	}

	/**
	 * Returns teachers updated strictly after maxUpdated, including flagged ones, unsorted and
	 * without settings.
	 */
	public ArrayList<Teacher> loadModifiedTeachers(long maxUpdated) {
		String[] selectionArgs = {String.valueOf(maxUpdated)};
		ArrayList<Teacher> ret = new ArrayList<>();
		try (Cursor cursor = getDb().query(
				"teacher",
				DbContract.TeacherTable.QUERY_COLUMNS,
				"updated>?",
				selectionArgs,
				null,
				null,
				null
		)) {
			while (cursor.moveToNext()) {
				ret.add(deserializeTeacher(cursor));
			}
		}
		return ret;
	}

	/**
	 * Reads the first matching teacher, then its objects or periods, then school terms, the stored
	 * term name, teacher-wide grading symbols and settings, in that order.
	 */
	private Teacher loadTeacher(String selection, String[] selectionArgs, boolean loadObjects, boolean includeDeleted) {
		Teacher ret = null;
		// With includeDeleted false, " AND (flags & 2) = 0" is appended, so the caller's selection
		// must be a complete condition.
		if (!includeDeleted)
			selection += " AND (flags & 2) = 0";
		try (Cursor cursor = getDb().query(
				"teacher",  // The table to query
				DbContract.TeacherTable.QUERY_COLUMNS,            // The array of columns to return (pass null to get all)
				selection,              // The columns for the WHERE clause
				selectionArgs,          // The values for the WHERE clause
				null,           // don't group the rows
				null,            // don't filter by row groups
				null               // The sort order
		)) {
			if (cursor.moveToNext()) {
				ret = deserializeTeacher(cursor);
				// The full path loads classes and periods through loadTeacherObjects; the light
				// path only reloads periods.
				if (loadObjects) {
					loadTeacherObjects(ret);
				} else {
					ret.reloadPeriods();
				}
				ret.reloadSchoolTerms();
				// The term name is set from the row again after reloadSchoolTerms, so the stored
				// value is what remains.
				ret.setCurrentTermName(cursor.getString(cursor.getColumnIndex("year")));
				GradingSymbol.reloadGradingSymbols(ret, null);
				loadSettings(ret.getLocalId(), User.Role.Teacher, ret.getSettings());
			}
		}
		return ret;
	}

	/**
	 * Classes are selected by their teacherid owner column, not through teacherclass links.
	 */
	private void loadTeacherObjects(Teacher t) {
		String classesSelection = "teacherid=?";
		String[] selectionArgs = {String.valueOf(t.getLocalId())};
		loadClasses(t, classesSelection, selectionArgs, t.getClasses(), false);
		String periodsSelection = "teacherid=?";
		// The argument array is copied into an ArrayList because loadPeriods appends the term name
		// to it; the fixed-size list from Arrays.asList would reject that append.
		loadPeriods(t, periodsSelection,
				new ArrayList<>(Arrays.asList(selectionArgs)),
				t.getPeriods(), false);
		// Classes were built with this teacher attached, so loadClassLegends can fall back to the
		// teacher's legends for classes that have none of their own.
		for (SchoolClass sc : t.getClasses()) {
			loadClassLegends(sc);
			GradingSymbol.reloadGradingSymbols(t, sc);
		}
	}

	/**
	 * Attendance legends always come from the class's teacher, once for normal and once for
	 * checkout entries. Aika, behavior and grading legends use the class's own rows and fall back
	 * to the teacher's when the class has none.
	 */
	public void loadClassLegends(SchoolClass sc) {
		sc.initAttendanceNames(loadAttendanceLegends(sc.getTeacher(), false, false), false, false);
		sc.initAttendanceNames(loadAttendanceLegends(sc.getTeacher(), true, false), false, true);
		sc.initAikaNames(loadAikaLegends(sc));
		sc.initBehaviorNames(loadBehaviorLegends(sc));
		sc.initGradingNames(loadGradingLegends(sc));
	}

	private void deleteTeacherTables(SQLiteDatabase db, String[] selectionArgs) {
		// Removes the teacher's students, classes, terms, legends, periods, invitations and
		// grading symbols by the teacherid column. The SQLiteDatabase parameter is not consulted;
		// every delete goes through getDb().
		getDb().delete("student", "teacherid=?", selectionArgs);
		getDb().delete("class", "teacherid=?", selectionArgs);
		getDb().delete("schoolterm", "teacherid=?", selectionArgs);
		getDb().delete("studentpropertylegend", "teacherid=?", selectionArgs);
		getDb().delete("periods", "teacherid=?", selectionArgs);
		getDb().delete("attendancelegend", "teacherid=?", selectionArgs);
		getDb().delete("aikalegend", "teacherid=?", selectionArgs);
		getDb().delete("behaviorlegend", "teacherid=?", selectionArgs);
		getDb().delete("gradinglegend", "teacherid=?", selectionArgs);
		getDb().delete("invitation", "teacherid=?", selectionArgs);
		getDb().delete("gradingsymbol", "teacherid=?", selectionArgs);
	}

	private void deleteTeacherPeriodsAndLegends(SQLiteDatabase db, String[] selectionArgs) {
		// Same legend and symbol tables as deleteTeacherTables, plus periods, without students,
		// classes, terms or invitations.
		getDb().delete("studentpropertylegend", "teacherid=?", selectionArgs);
		getDb().delete("periods", "teacherid=?", selectionArgs);
		getDb().delete("periods", "teacherid=?", selectionArgs);
		getDb().delete("attendancelegend", "teacherid=?", selectionArgs);
		getDb().delete("aikalegend", "teacherid=?", selectionArgs);
		getDb().delete("behaviorlegend", "teacherid=?", selectionArgs);
		getDb().delete("gradinglegend", "teacherid=?", selectionArgs);
		getDb().delete("gradingsymbol", "teacherid=?", selectionArgs);
	}

	/**
	 * Classes owned by the teacher, sorted and with schools attached; includeDeleted decides
	 * whether flagged classes are kept.
	 */
	public ArrayList<SchoolClass> loadAllClasses(Teacher t, boolean includeDeleted) {
		String classesSelection = "teacherid=?";
		String[] selectionArgs = {String.valueOf(t.getLocalId())};
		ArrayList<SchoolClass> ret = new ArrayList<>();
		loadClasses(t, classesSelection, selectionArgs, ret, includeDeleted);
		return ret;
	}

	/**
	 * Every class row. includeDeleted must stay true here: with a null selection, appending the
	 * flag filter would produce the text "null AND (flags & 2) = 0".
	 */
	public ArrayList<SchoolClass> loadAllClasses() {
		ArrayList<SchoolClass> ret = new ArrayList<>();
		loadClasses(null, null,
				null, ret, true);
		return ret;
	}

	/**
	 * Classes updated strictly after updateId, including flagged ones, with no teacher or school
	 * attached and unsorted.
	 */
	public ArrayList<SchoolClass> loadModifiedClasses(long updateId) {
		String[] selectionArgs = {String.valueOf(updateId)};
		ArrayList<SchoolClass> ret = new ArrayList<>();
		try (Cursor cursor = getDb().query(
				"class",
				DbContract.ClassTable.QUERY_COLUMNS,
				"updated>?",
				selectionArgs,
				null,
				null,
				null
		)) {
			while (cursor.moveToNext()) {
				ret.add(deserializeSchoolClass(cursor, null));
			}
		}
		return ret;
	}

	/**
	 * Reads the classes into arr, sorts them, then attaches each class's school, reusing the last
	 * loaded school while consecutive classes share the same school id.
	 */
	private void loadClasses(Teacher t, String selection, String[] selectionArgs, ArrayList<SchoolClass> arr, boolean includeDeleted) {
		if (!includeDeleted)
			selection += " AND (flags & 2) = 0";
		try (Cursor cursor = getDb().query(
				"class",  // The table to query
				DbContract.ClassTable.QUERY_COLUMNS,            // The array of columns to return (pass null to get all)
				selection,              // The columns for the WHERE clause
				selectionArgs,          // The values for the WHERE clause
				null,           // don't group the rows
				null,            // don't filter by row groups
				null               // The sort order
		)) {
			while (cursor.moveToNext()) {
				SchoolClass sc = deserializeSchoolClass(cursor, t);
				arr.add(sc);
			}
		}
		Collections.sort(arr, new SchoolClass.Comparator());
		School cachedSchool = null;
		long cachedSchoolId = 0;
		for (SchoolClass sc : arr) {
			// Starts from id 0, so classes with schoolid 0 trigger no lookup and keep no school.
			// Example: sorted school ids 1, 1, 2 give two lookups, for schools 1 and 2.
			if (sc.getSchoolId() != cachedSchoolId) {
				cachedSchoolId = sc.getSchoolId();
				cachedSchool = loadSchoolById(cachedSchoolId);
			}
			// A school id with no row leaves the class without a school.
			if (cachedSchool != null)
				sc.setSchool(cachedSchool);
		}
	}

	/**
	 * Classes linked through teacherclass, skipping flagged ones. The teacher is not attached,
	 * only its id from the row, and no school is set.
	 */
	public ArrayList<SchoolClass> loadTeacherClasses(Teacher t) {
		ArrayList<SchoolClass> ret = new ArrayList<>();
		String query = "SELECT a.* FROM class a INNER JOIN teacherclass b ON a._id=b.classid" +
				" WHERE b.teacherid=? AND (a.flags & 2) = 0";
		try (Cursor cursor = getDb().rawQuery(query,
				new String[]{String.valueOf(t.getLocalId())})) {
			while (cursor.moveToNext()) {
				SchoolClass sc = deserializeSchoolClass(cursor, null);
				ret.add(sc);
			}
		}
		Collections.sort(ret, new SchoolClass.Comparator());
		return ret;
	}

	/**
	 * Teachers linked through teacherclass, skipping flagged ones. Unlike loadAllTeachers, no
	 * settings are loaded.
	 */
	public ArrayList<Teacher> loadClassTeachers(SchoolClass sc) {
		ArrayList<Teacher> ret = new ArrayList<>();
		String query = "SELECT a.* FROM teacher a INNER JOIN teacherclass b ON a._id=b.teacherid" +
				" WHERE b.classid=? AND (a.flags & 2) = 0";
		try (Cursor cursor = getDb().rawQuery(query,
				new String[]{String.valueOf(sc.getLocalId())})) {
			while (cursor.moveToNext()) {
				Teacher te = deserializeTeacher(cursor);
				ret.add(te);
			}
		}
		Collections.sort(ret, new Teacher.Comparator());
		return ret;
	}


  /**
   * With a teacher given, the object is attached directly; without one, only the teacherid column
   * is kept, and a later step must attach the teacher if it is needed.
   */
  private SchoolClass deserializeSchoolClass(Cursor cursor, Teacher teacher) {
    SchoolClass temp = new SchoolClass();

    temp.initFromCursor(cursor);

    if (teacher != null)
      temp.setTeacher(teacher);
    else
      temp.setTeacherId(cursor.getLong(cursor.getColumnIndex("teacherid")));

    temp.setParentId(cursor.getLong(cursor.getColumnIndex("parentid")));
    temp.setName(cursor.getString(cursor.getColumnIndex("name")));
    temp.setTermUuid(cursor.getString(cursor.getColumnIndex("termuuid")));
    // The "year" column holds the term name, matching what initSchoolClassContent writes.
    temp.setTermName(cursor.getString(cursor.getColumnIndex("year")));
    temp.setNotes(cursor.getString(cursor.getColumnIndex("notes")));
    temp.setAttendanceQRCode(cursor.getString(cursor.getColumnIndex("attendance_qr_code")));
    temp.setCheckinMsg(cursor.getString(cursor.getColumnIndex("checkin_msg")));
    temp.setCheckoutMsg(cursor.getString(cursor.getColumnIndex("checkout_msg")));
    temp.setSchoolId(cursor.getLong(cursor.getColumnIndex("schoolid")));

    temp.inflate();

    return temp;
  }

  /**
   * Same link as addTeacherToClass, but takes raw ids and returns the new link row id, or -1.
   */
  public long insertTeacherInClass(long teacherId, long classId) {
    ContentValues values;
    long id;

    values = new ContentValues();
    values.put("teacherid", teacherId);
    values.put("classid", classId);
    id = getDb().insert("teacherclass", null, values);
    return id;
  }

  /**
   * Link insert by raw ids; returns the new link row id, or -1. insertStudent uses it inside its
   * transaction.
   */
  public long insertStudentInClass(long studentId, long classId) {
    ContentValues values;
    long id;

    values = new ContentValues();
    values.put("studentid", studentId);
    values.put("classid", classId);
    id = getDb().insert("studentclass", null, values);

    return id;
  }

  // Student Management //

  private ContentValues initStudentContent(Student student) {
    // Gender is stored as its integer code, the current class id goes into classid and the term
    // name into schoolyear.
    ContentValues values = student.initRootContent();
    values.put("firstname", student.getFirstName());
    values.put("lastname", student.getLastName());
    values.put("qualifiedname", student.getQualifiedName());
    values.put("gender", student.getGender().toInteger());
    values.put("dob", student.getDateOfBirth());
    values.put("grade", student.getGrade());
    values.put("tccid", student.getZaldaTroId());
    values.put("classid", student.getCurrentClassId());
    values.put("parentid", student.getParentId());
    values.put("teacherid", student.getTeacherId());
    values.put("ssid", student.getSSID());
    values.put("notes", student.getNotes());
    values.put("schoolyear", student.getTermName());
    values.put("email", student.getEmail());
    values.put("nonemail", student.getNonEmail());
    values.put("phone", student.getPhone());
    values.put("qualifiedname", student.getQualifiedName());
    values.put("email_user_webid", student.getEmailUserWebId());
    values.put("non_email_user_webid", student.getNonEmailUserWebId());

    return values;
  }

  /**
   * Inserts the student and its link to the current class in one transaction, and returns the
   * student row id or -1.
   */
  public long insertStudent(Student student) {
    ContentValues values;
    long id;

    student.deflate();

    values = initStudentContent(student);
    this.getDb().beginTransaction();
    try {
      id = this.getDb().insert("student", null, values);
      // When the student insert fails, the transaction is not marked successful, so endTransaction
      // leaves nothing behind and -1 is returned.
      if (id != -1) {
        student.setLocalId(id);

        // The link uses the id just assigned and the student's current class id, which must be set
        // before calling.
        this.insertStudentInClass(id, student.getCurrentClassId());

        this.getDb().setTransactionSuccessful();
      }
    } finally {
      this.getDb().endTransaction();
    }
    return id;
  }

  /**
   * Updates only the student row; class links are not touched. Returns the number of rows updated.
   */
  public long updateStudent(Student student) {
    ContentValues values;
    String localId;

    student.deflate();

    values = initStudentContent(student);
    localId = String.valueOf(student.getLocalId());

    return this.getDb()
        .update("student", values, "_id=?", new String[] {localId});
  }

  public Student loadStudentById(long id) {
    // Looks up by local id without loading the photo or invitations.
    return loadStudentById(id, false);
  }

  public Student loadStudentById(long id, boolean loadObjects) {
    // Passes filter = true, so no flag test is added and a student with flag 2 is still found by
    // local id.
    return loadStudent("_id=?", new String[] {String.valueOf(id)}, true,
        loadObjects);
  }

  public Student loadStudentByWebId(long webId) {
    // Passes filter = false, so students with flag 2 are not found by web id.
    return loadStudent("webid=?", new String[] {String.valueOf(webId)}, false,
        false);
  }

  /**
   * Finds the first student without flag 2 in the class whose first and last names equal the given
   * ones exactly. Null names are rejected, because Android does not accept null bind arguments.
   */
  public Student loadClassStudentByName(long classId, String firstName, String lastName) {
    Cursor cursor;
    Student student;

    cursor = getDb().rawQuery("SELECT a.* FROM student"
        + " a INNER JOIN "
        + "studentclass"
        + " b ON a._id=b."
        + "studentid"
        + " WHERE b."
        + "classid"
        + "=? AND a.firstname=? AND a.lastname=? AND (a.flags & 2) = 0",
        new String[] {String.valueOf(classId), firstName, lastName}
        );

    try {
      // Only the first row is read; the cursor is closed in finally even if deserialization
      // throws.
      student = (cursor.moveToNext()) ? this.deserializeStudent(cursor) : null;
    } finally {
      cursor.close();
    }

    return student;
  }

  /**
   * Removes the student's attendance, aika, behavior, grading, link and invitation rows for its
   * current class, and its property rows for every class, in one transaction. Returns true when
   * the student row itself was deleted as well.
   */
  public boolean deleteStudent(Student student) {
    String localId;
    String classId;
    boolean retval;

    classId = String.valueOf(student.getCurrentClassId());
    localId = String.valueOf(student.getLocalId());
    getDb().beginTransaction();
    try {
      // Property rows are matched by student alone, so they are removed even if the student stays
      // in other classes.
      getDb().delete("studentproperty", "studentid=?",
          new String[] {localId});
      getDb().delete("attendance",
          "classid=? AND studentid=?",
          new String[] {classId, localId});
      getDb().delete("aika",
          "classid=? AND studentid=?",
          new String[] {classId, localId});
      getDb().delete("behavior",
          "classid=? AND studentid=?",
          new String[] {classId, localId});
      getDb().delete("grading",
          "classid=? AND studentid=?",
          new String[] {classId, localId});
      getDb().delete("studentclass",
          "classid=? AND studentid=?",
          new String[] {classId, localId});
      getDb().delete("invitation",
          "classid=? AND studentid=?",
          new String[] {classId, localId});

      // Delete student if it is only in this class
      if (this.loadStudentClassCount(student) == 0) {
        // The link for this class was removed above, so the count covers only other classes.
        // Example: a student in two classes keeps its row and the method returns false.
        getDb().delete("student", "_id=?", new String[] {localId});
        retval = true;
      } else
        retval = false;

      getDb().setTransactionSuccessful();
    } finally {
      getDb().endTransaction();
    }

    return retval;
  }

  /**
   * A COUNT of studentclass link rows for the student's local id.
   */
  private long loadStudentClassCount(Student student) {
    return DatabaseUtils.queryNumEntries(this.getDb(), "studentclass",
        "studentid=?", new String[] {String.valueOf(student.getLocalId())});
  }

  /**
   * Loads through _loadStudents with deduplication and expects at most one result. With
   * loadObjects true, the photo and non-deleted invitations are attached.
   */
  private Student loadStudent(String expression, String[] args, boolean filter,
      boolean loadObjects) {
    ArrayList<Student> array;
    Student retval;

    array = _loadStudents(expression, args, filter, true);

    // A second matching row would break the assertion; deduplication by isEqual has already merged
    // equal students.
    Utils.assertTrue(array.size() <= 1);
    retval = array.isEmpty() ? null : array.get(0);

    if (loadObjects && retval != null)
      loadStudentObjects(retval);

    return retval;
  }

  /**
   * filter true keeps the caller's expression as is; false appends the flag-2 exclusion. isStudent
   * true drops students isEqual to one already kept; false keeps every row.
   */
  private ArrayList<Student> _loadStudents(String expression, String[] args, boolean filter,
      boolean isStudent) {
    Cursor cursor;
    String query;
    ArrayList<Student> retval;

    retval = new ArrayList<Student>();

    query = expression;
    if (!filter)
      query += " AND (flags & 2) = 0";

    cursor = this.getDb()
        .query("student", DbContract.StudentTable.QUERY_COLUMNS, query, args, null, null, null);

    try {
      while (cursor.moveToNext()) {
        Student temp = deserializeStudent(cursor);
        if (isStudent)
          addIfUniqueStudent(retval, temp);
        else
          retval.add(temp);
      }
    } finally {
      cursor.close();
    }
    return retval;
  }

  /**
   * Finds students of the teacher's own classes for one term, using the class "year" column and
   * skipping flagged students. A student enrolled in several of those classes is kept once.
   */
  public ArrayList<Student> loadStudentsForTerm(final Teacher teacher, final String yearName) {
    String query;
    Cursor cursor;
    ArrayList<Student> students;

    students = new ArrayList<Student>();
    query = "SELECT a.* FROM student"
        + " a INNER JOIN "
        + "studentclass"
        + " b ON a._id=b."
        + "studentid"
        + " WHERE b."
        + "classid"
        + " IN (SELECT _id FROM class"
        + " WHERE "
        + "teacherid"
        + "=? AND "
        + "year"
        + "=?) AND (a.flags & 2) = 0";

    cursor = getDb().rawQuery(query, new String[] {String.valueOf(teacher.getLocalId()), yearName});
    try {
      while (cursor.moveToNext()) {
        Student temp = this.deserializeStudent(cursor);

        // The first copy of each student wins; later duplicates found by isEqual are dropped.
        addIfUniqueStudent(students, temp);
      }
    } finally {
      cursor.close();
    }
    return students;
  }

  public ArrayList<Student> loadStudents(boolean isStudent) {
    // The flag test is already in the expression, so filter is true to avoid adding it twice;
    // isStudent picks whether to deduplicate.
    return _loadStudents("(flags & 2) = 0", null, true, isStudent);
  }

  /**
   * Classes the student is linked to, optionally limited to one term name, skipping flagged
   * classes. loadObjs decides whether teacher, school, legends and symbols are attached.
   */
  public ArrayList<SchoolClass> loadStudentClasses(Student student, String term, boolean loadObjs) {
    ArrayList<SchoolClass> array;
    String query;
    String[] args;

    array = new ArrayList<SchoolClass>();
    query = "SELECT a.* FROM class"
        + " a INNER JOIN "
        + "studentclass"
        + " b ON a._id=b."
        + "classid"
        + " WHERE b."
        + "studentid"
        + "=?";

    if (term != null) {
      query += " AND a.year=?";
      args = new String[] {String.valueOf(student.getLocalId()), term};
    } else {
      args = new String[] {String.valueOf(student.getLocalId())};
    }

    // The flag test uses the "a." alias, so _loadStudentClasses is called with filter true and
    // adds no second test without an alias.
    query += " AND (a.flags & 2) = 0";

    this._loadStudentClasses(student, query, args, array, true, loadObjs);

    return array;
  }

  /**
   * Each class found gets this student added. With loadObjs, teachers are cached by id for the
   * duration of the call, so three classes of one teacher cause a single _getTeacherById call.
   */
  private void _loadStudentClasses(Student student, String expression, String[] args,
      ArrayList<SchoolClass> classes, boolean filter, boolean loadObjs) {
    String query;
    Cursor cursor;
    LongSparseArray<Teacher> teachers;

    query = expression;
    if (!filter)
      query += " AND (flags & 2) = 0";

    cursor = this.getDb().rawQuery(query, args);
    try {
      teachers = new LongSparseArray<>();
      while (cursor.moveToNext()) {
        SchoolClass temp = this.deserializeSchoolClass(cursor, null);

        temp.addStudent(student);
        classes.add(temp);
        if (loadObjs) {
          Teacher tempTeacher;
          long teacherId;

          teacherId = temp.getTeacherId();
          tempTeacher = teachers.get(teacherId);
          // A teacher missing from the cache is loaded with the light loader; a teacher id with no
          // row leaves the class without a teacher.
          if (tempTeacher == null)
            tempTeacher = this._getTeacherById(teacherId);

          if (tempTeacher != null) {
            teachers.put(teacherId, tempTeacher);
            temp.setTeacher(tempTeacher);
          }

          // The school is only loaded when the class has a school id and none is attached yet.
          if (temp.getSchoolId() != 0 && temp.getSchool() == null) {
            School school;

            school = this.loadSchoolById(temp.getSchoolId());
            if (school != null)
              temp.setSchool(school);
          }

          // Legends are loaded after the teacher is attached, so the fallback to the teacher's
          // aika, behavior and grading legends can work.
          this.loadClassLegends(temp);

          if (tempTeacher != null)
            GradingSymbol.reloadGradingSymbols(tempTeacher, temp);
        }
      }
    } finally {
      cursor.close();
    }

    // The list is sorted after all classes are added, so the caller gets a sorted list.
    Collections.sort(classes, new SchoolClass.Comparator());
  }

  /**
   * Linear scan of the list for every candidate, so adding n students costs about n squared
   * isEqual calls.
   */
  private void addIfUniqueStudent(ArrayList<Student> array, Student student) {
    Student obj;
    Iterator<Student> it;

    it = array.iterator();
    while (it.hasNext()) {
      obj = it.next();
      if (student.isEqual(obj))
        return;
    }
    array.add(student);
  }

  /**
   * Counts distinct uuid values, so rows sharing a uuid count once. The long result is narrowed to
   * int.
   */
  public int studentCount(String schoolYear) {
    String query;
    long count;

    query =
        "SELECT COUNT (DISTINCT uuid) FROM student WHERE schoolyear=? AND (flags & 2) = 0";
    count = DatabaseUtils.longForQuery(getDb(), query, new String[] {schoolYear});

    return (int) count;
  }

  private Student deserializeStudent(Cursor cursor) {
    Student temp;

    temp = new Student();
    temp.initFromCursor(cursor);

    temp.setFirstName(cursor.getString(cursor.getColumnIndex("firstname")));
    temp.setLastName(cursor.getString(cursor.getColumnIndex("lastname")));
    temp.setQualifiedName(cursor.getString(cursor.getColumnIndex("qualifiedname")));
    temp.setGender(
        Student.Gender.fromInteger(cursor.getInt(cursor.getColumnIndex("gender"))));
    temp.setDateOfBirth(cursor.getLong(cursor.getColumnIndex("dob")));
    temp.setGrade(cursor.getString(cursor.getColumnIndex("grade")));
    // For rows read through the studentclass join this is the student row's own stored value;
    // _loadSchoolClassStudents replaces it with setCurrentClass.
    temp.setCurrentClassId(cursor.getLong(cursor.getColumnIndex("classid")));
    temp.setParentId(cursor.getLong(cursor.getColumnIndex("parentid")));
    temp.setTeacherId(cursor.getLong(cursor.getColumnIndex("teacherid")));
    temp.setZaldaTroId(cursor.getLong(cursor.getColumnIndex("tccid")));
    temp.setSSID(cursor.getString(cursor.getColumnIndex("ssid")));
    temp.setNotes(cursor.getString(cursor.getColumnIndex("notes")));
    temp.setTermName(cursor.getString(cursor.getColumnIndex("schoolyear")));
    temp.setEmail(cursor.getString(cursor.getColumnIndex("email")));
    temp.setNonEmail(cursor.getString(cursor.getColumnIndex("nonemail")));
    temp.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
    temp.setEmailUserWebId(cursor.getLong(cursor.getColumnIndex("email_user_webid")));
    temp.setNonEmailUserWebId(
        cursor.getLong(cursor.getColumnIndex("non_email_user_webid")));

    // inflate runs last, after every column has been set.
    temp.inflate();

    return temp;
  }

  /**
   * Attaches the photo when the student has one, then its invitations without flagged rows for its
   * current class.
   */
  private void loadStudentObjects(Student student) {
    if (student.hasImage())
      student.setPhoto(student.loadPhoto());

    this.loadStudentInvitations(student, false);
  }

  // Parent management

  private ContentValues initParentContent(StudentContact contact) {
    // Only the name and current term name are stored in the parent table.
    ContentValues values;

    values = contact.initRootContent();
    values.put("firstname", contact.getFirstName());
    values.put("lastname", contact.getLastName());
    values.put("year", contact.getCurrentTermName());

    return values;
  }

  /**
   * Builds a parent-to-student link row with the student's tccid and a term name; it does not
   * insert anything itself.
   */
  private ContentValues initParentStudentContent(StudentContact contact, Student student,
      String schoolYear) {
    ContentValues values;

    values = new ContentValues();
    values.put("parentid", contact.getLocalId());
    values.put("studentid", student.getLocalId());
    values.put("tccid", student.getZaldaTroId());
    values.put("year", schoolYear);

    return values;
  }

  public long insertParent(StudentContact contact) {
    ContentValues values;
    long id;

    contact.deflate();
    values = initParentContent(contact);
    // Returns the new id or -1; the id is copied back only on success.
    id = this.getDb().insert("parent", null, values);
    if (id != -1)
      contact.setLocalId(id);

    return id;
  }

  public long updateParent(StudentContact contact) {
    ContentValues values;
    String localId;

    contact.deflate();
    values = initParentContent(contact);
    localId = String.valueOf(contact.getLocalId());

    // Returns the number of rows updated.
    return this.getDb()
        .update("parent", values, "_id=?", new String[] {localId});
  }

  /**
   * Type code 0 makes loadStudentContact build a Parent, which matches the cast; flagged rows are
   * excluded.
   */
  public Parent loadParentById(long id) {
    String localId;

    localId = String.valueOf(id);
    return (Parent) loadStudentContact("_id=? AND (flags & 2) = 0",
        new String[] {localId}, 0);
  }

  /**
   * Same as loadParentById but matched by web id.
   */
  public Parent loadParentByWebId(long webId) {
    String localId;

    localId = String.valueOf(webId);
    return (Parent) loadStudentContact("webid=? AND (flags & 2) = 0",
        new String[] {localId}, 0);
  }

  /**
   * Type code 1 builds a Self, matching the cast; every code other than 0 does.
   */
  public Self loadSelfById(long id) {
    String localId;

    localId = String.valueOf(id);
    return (Self) loadStudentContact("_id=? AND (flags & 2) = 0",
        new String[] {localId}, 1);
  }

  /**
   * Reads the first matching parent row into a Parent or Self, attaches every student without flag
   * 2, and loads Parent-role settings for Parent only. Returns null when no row matches.
   */
  private StudentContact loadStudentContact(String expression, String[] args, int type) {
    Cursor cursor;
    StudentContact retval;

    retval = null;
    cursor = this.getDb().query("parent", DbContract.ParentTable.QUERY_COLUMNS, expression, args, null,
        null, null);

    try {
      if (cursor.moveToNext()) {
        StudentContact temp;

        temp = (type == 0) ? new Parent() : new Self();
        temp.initFromCursor(cursor);
        temp.setFirstName(cursor.getString(cursor.getColumnIndex("firstname")));
        temp.setLastName(cursor.getString(cursor.getColumnIndex("lastname")));
        temp.setCurrentTermName(cursor.getString(cursor.getColumnIndex("year")));

        temp.inflate();

        // Students are attached after inflate, so inflate does not see them.
        loadContactObjects(temp);

        if (temp instanceof Parent)
          loadSettings(temp.getLocalId(), User.Role.Parent, temp.getSettings());

        retval = temp;
      }
    } finally {
      cursor.close();
    }

    return retval;
  }

  /**
   * Attaches every student row without flag 2 in the database, not only those linked to this
   * contact. No deduplication is done, then the list is sorted.
   */
  private void loadContactObjects(StudentContact contact) {
    ArrayList<Student> students;

    students = this.loadStudents(false);
    Collections.sort(students, new Student.Comparator());

    contact.setStudents(students);
  }

  private ContentValues initUserContent(User user) {
    // Column names differ from the getters: studentid holds the self id, webupdatedate the last
    // download time and lastupdate the last upload time.
    ContentValues values = user.initRootContent();

    values.put("email", user.getEmail());
    values.put("firstname", user.getFirstName());
    values.put("lastname", user.getLastName());
    values.put("verified", user.getVerified());
    values.put("selfassessonly", user.getSelfAssessOnly());
    values.put("role", user.getCurrentRole().toInteger());
    values.put("parentid", user.getParentId());
    values.put("studentid", user.getSelfId());
    values.put("teacherid", user.getTeacherId());
    values.put("webupdatedate", user.getLastDownloadTime());
    values.put("lastupdate", user.getLastUploadTime());
    values.put("messages_downloadtime", user.getLastMessagesDownloadTime());
    values.put("messages_uploadtime", user.getLastMessagesUploadTime());

    return values;
  }

  public long insertUser(User user) {
    ContentValues values;
    long id;

    user.deflate();
    values = initUserContent(user);
    // Returns the new id or -1; the id is copied back only on success.
    id = this.getDb().insert("user", null, values);
    if (id != -1)
      user.setLocalId(id);

    return id;
  }

  public long updateUser(User user) {
    ContentValues values;
    String localId;

    user.deflate();
    values = initUserContent(user);
    localId = String.valueOf(user.getLocalId());

    // Returns the number of rows updated.
    return this.getDb().update("user", values, "_id=?", new String[] {localId});
  }

  public User loadUserByEmail(String email) {
    // String.valueOf(email) turns a null email into the four-letter text "null".
    return loadUser("email=?", new String[] {String.valueOf(email)});
  }

  /**
   * Reads the first matching user. The email is read first because the User constructor takes it,
   * and the remaining columns are then set on that object.
   */
  private User loadUser(String expression, String[] args) {
    Cursor cursor;
    User retval;

    retval = null;
    cursor = this.getDb().query("user", DbContract.UserTable.QUERY_COLUMNS, expression, args, null,
        null, null);
    try {
      if (cursor.moveToNext()) {
        String email;

        email = cursor.getString(cursor.getColumnIndex("email"));

        retval = new User(email);

        retval.initFromCursor(cursor);
        retval.setCurrentRole(
            User.Role.fromInteger(cursor.getInt(cursor.getColumnIndex("role"))));
        retval.setFirstName(cursor.getString(cursor.getColumnIndex("firstname")));
        retval.setLastName(cursor.getString(cursor.getColumnIndex("lastname")));
        retval.setVerified(cursor.getInt(cursor.getColumnIndex("verified")));
        retval.setSelfAssessOnly(cursor.getInt(cursor.getColumnIndex("selfassessonly")));
        retval.setParentId(cursor.getLong(cursor.getColumnIndex("parentid")));
        retval.setSelfId(cursor.getLong(cursor.getColumnIndex("studentid")));
        retval.setTeacherId(cursor.getLong(cursor.getColumnIndex("teacherid")));
        retval.setLastDownloadTime(cursor.getLong(cursor.getColumnIndex("webupdatedate")));
        retval.setLastUploadTime(cursor.getLong(cursor.getColumnIndex("lastupdate")));
        retval.setLastMessagesDownloadTime(
            cursor.getLong(cursor.getColumnIndex("messages_downloadtime")));
        retval.setLastMessagesUploadTime(
            cursor.getLong(cursor.getColumnIndex("messages_uploadtime")));

        this.loadUserData(retval);

        retval.inflate();
      }
    } finally {
      cursor.close();
    }

    return retval;
  }

  private ContentValues initUserSettingsContent(UserSettings settings) {
    // No initRootContent here, so settings rows carry only these columns plus _id. The option
    // flags are read from the field directly.
    ContentValues values;

    values = new ContentValues();

    values.put("ownerid", settings.getOwnerId());
    values.put("role", settings.getRole().toInteger());
    values.put("features", settings.getFeatureFlags());
    values.put("future_bitcount", settings.getFutureBitCount());
    values.put("options", settings.optionFlags);

    return values;
  }

  /**
   * Fills the given settings object in place from the owner and role match and returns the same
   * instance. When no row exists the object comes back unchanged and inflate is not called.
   */
  public UserSettings loadSettings(long ownerId, User.Role role, UserSettings settings) {
    String[] args;
    String query;
    Cursor cursor;

    args = new String[] {String.valueOf(ownerId), String.valueOf(role.toInteger())};
    query = "ownerid=? AND role=?";
    cursor = getDb().query("usersettings", DbContract.UserSettingsTable.QUERY_COLUMNS, query, args,
        null, null, null);

    try {
      if (cursor.moveToNext()) {
        // The row id is kept so saveUserSettings can later update this row instead of inserting a
        // new one.
        settings.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        settings.setRole(
            User.Role.fromInteger(cursor.getInt(cursor.getColumnIndex("role"))));
        settings.setFeatureFlags(
            cursor.getLong(cursor.getColumnIndex("features")));
        settings.setFutureBitCount(
            cursor.getInt(cursor.getColumnIndex("future_bitcount")));
        settings.setOptionFlags(
            cursor.getLong(cursor.getColumnIndex("options")));
        settings.inflate();
      }
    } finally {
      cursor.close();
    }

    return settings;
  }

  /**
   * Upsert by id: when the id is non-zero and the update changes a row, it stops there; otherwise
   * a new row is inserted and its id stored. Example: id 0 inserts; id 7 whose row is gone updates
   * nothing and inserts a new row.
   */
  public void saveUserSettings(UserSettings settings) {
    ContentValues values;
    String localId;
    long savedId;

    settings.deflate();
    values = initUserSettingsContent(settings);
    localId = String.valueOf(settings.getId());

    // The id check comes first, so a settings object never saved does not run an update at all.
    if (settings.getId() != 0
        && getDb().update("usersettings", values, "_id=?",
        new String[] {localId}) != 0)
      return;

    savedId = getDb().insert("usersettings", null, values);
    if (savedId != -1)
      settings.setId(savedId);
    else
      Utils.wtf();
  }

  // Student properties

  private ContentValues initStudentPropertyContent(StudentProperty property) {
    // The student id comes from the attached student, so getStudent() must not be null.
    ContentValues values;

    values = property.initRootContent();
    values.put("propindex", property.getIndex());
    values.put("studentid", property.getStudent().getLocalId());
    values.put("text", property.getText());

    return values;
  }

  /**
   * The student passed in is attached through the constructor, and the studentid column is also
   * copied from the row.
   */
  private StudentProperty deserializeStudentProperty(Student student, Cursor cursor) {
    StudentProperty property;

    property = new StudentProperty(student, null, 0);

    property.initFromCursor(cursor);
    property.setIndex(cursor.getInt(cursor.getColumnIndex("propindex")));
    property.setStudentId(cursor.getLong(cursor.getColumnIndex("studentid")));
    property.setText(cursor.getString(cursor.getColumnIndex("text")));

    property.inflate();

    return property;
  }

  public long insertStudentProperty(StudentProperty property) {
    ContentValues values;
    long id;

    property.deflate();
    values = initStudentPropertyContent(property);
    // Returns the new id or -1; the id is copied back only on success.
    id = this.getDb().insert("studentproperty", null, values);
    if (id != -1)
      property.setLocalId(id);

    return id;
  }

  public long updateStudentProperty(StudentProperty property) {
    ContentValues values;
    String localId;

    property.deflate();
    values = initStudentPropertyContent(property);
    localId = String.valueOf(property.getLocalId());

    // Returns the number of rows updated.
    return getDb().update("studentproperty", values, "_id=?",
        new String[] {localId});
  }

  /**
   * Non-deleted properties of the student in propindex order.
   */
  public ArrayList<StudentProperty> loadStudentProperties(Student student) {
    return loadStudentProperties(student, "studentid=?",
        new String[] {String.valueOf(student.getLocalId())}, false);
  }

  public ArrayList<StudentProperty> loadModifiedStudentProperties(Student student,
      long lastModified) {
    // Includes flagged rows and requires updated strictly greater than lastModified, so deletions
    // are also returned for sync.
    return loadStudentProperties(student, "studentid=?" + " AND "
            + "updated" + ">?", new String[] {String.valueOf
        (student.getLocalId()), String.valueOf(lastModified)}, true);
  }


    /**
     * all true keeps flagged rows; false adds the flag-2 exclusion.
     */
    private ArrayList<StudentProperty> loadStudentProperties(Student s, String where, String[] whereArgs, boolean all) {
        ArrayList<StudentProperty> studentPropertyList = new ArrayList<>();
        if (!all) {
            where += " AND (flags & 2) = 0";
        }
        // Ordered by propindex in SQL; no sort follows in Java.
        Cursor cur = getDb().query("studentproperty", DbContract.StudentPropertyTable.QUERY_COLUMNS, where, whereArgs,
                null, null, "propindex");
        try {
            while(cur.moveToNext()) {
                StudentProperty studentProperty = deserializeStudentProperty(s, cur);
                studentPropertyList.add(studentProperty);
            }
        } catch (Exception e) {
            // A failure while reading is logged, and the rows read so far are returned rather than
            // thrown away.
            Log.e("loadStudentProperties", e.getLocalizedMessage(), e);
        } finally {
            cur.close();
        }
        return studentPropertyList;
    }

    // The flag bit to test is bound as a query argument.
    private String _selectCheckout(boolean checkedOut) {
        // checkedOut true gives "flags & ? <> 0", false gives "flags & ? = 0". In SQLite & binds
        // tighter than = and <>, so the test is (flags & mask) compared with 0; the mask argument
        // must be placed where this fragment sits in the clause.
        return "flags & ? " + (checkedOut ? "<>" : "=") + " 0";
    }

    private ContentValues initAttendanceContent(Attendance attendance) {
        // Class-level rows use studentid 0. The attendance value enum is stored as its integer
        // code.
        ContentValues v = attendance.initRootContent();
        v.put("value", attendance.getValue().toInteger());
        v.put("date", attendance.getDate());
        v.put("created", attendance.getCreated());
        v.put("studentid", attendance.getStudentId());
        v.put("classid", attendance.getClassId());
        v.put("notes", attendance.getNotes());
        // Answers are written only when present; otherwise the column is left out, so an update
        // keeps the stored answers and an insert leaves the column to its default.
        if (attendance.getAnswers()!=null && !attendance.getAnswers().isEmpty()) {
            // Example: answers 1, 0, 2 are stored as the text [1,0,2], which deserializeAttendance
            // reads back with Gson.
            JSONArray a = new JSONArray(attendance.getAnswers());
            v.put("answers", a.toString());
        }
        return v;
    }

    public long insertAttendance(Attendance attendance) {
        attendance.deflate();
        ContentValues v = initAttendanceContent(attendance);
        // Returns the new id or -1; the id is copied back only on success.
        long id = getDb().insert("attendance", null, v);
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
        // Returns the number of rows updated, despite the variable name.
        long id = getDb().update("attendance", v, where, whereArgs);
        return id;
    }

    /**
     * Finds one attendance of the student on an exact date, in the given class or, with sc null,
     * in any class. The F_CHECKOUT mask is always the last argument because the checkout fragment
     * ends the clause.
     */
    public Attendance loadAttendanceByDate(Student s, SchoolClass sc, long date, boolean checkedOut) {
        String w = "studentid=? AND classid=? AND date=? AND " + _selectCheckout(checkedOut);
        String[] whereArgs;
        if (sc!=null) {
            whereArgs = new String[] {
                    String.valueOf(s.getLocalId()),
                    String.valueOf(sc.getLocalId()),
                    String.valueOf(date),
                    String.valueOf(Attendance.F_CHECKOUT)
            };
        }   else {
            w = "studentid=? AND date=? AND " + _selectCheckout(checkedOut);
            whereArgs = new String[] {
                    String.valueOf(s.getLocalId()),
                    String.valueOf(date),
                    String.valueOf(Attendance.F_CHECKOUT)
            };
        }
        // The single-row loader returns the first match, without any ORDER BY, and adds the flag-2
        // exclusion.
        return loadAttendance(s, w, whereArgs, false);
    }

    /**
     * Uses the student's current class id, so that must be set; rows come ordered by studentid and
     * date.
     */
    public ArrayList<Attendance> loadStudentAttendances(Student s, boolean checkedOut) {
        String w = "studentid=? AND classid=? AND " + _selectCheckout(checkedOut);
        String[] whereArgs = new String[] {
                String.valueOf(s.getLocalId()),
                String.valueOf(s.getCurrentClassId()),
                String.valueOf(Attendance.F_CHECKOUT)
        };

        return loadAttendances(s, w, whereArgs, false);
    }

    /**
     * Counts rows of the class with the given value and date. No flag-2 test is added, so flagged
     * rows are counted too.
     */
    public boolean hasStudentAttendances(SchoolClass sc, Attendance.AttendanceValue value, long date, boolean checkedOut) {
        String w = "classid=? AND value=? AND date=? AND " + _selectCheckout(checkedOut);
        String[] whereArgs = new String[] {
                String.valueOf(sc.getLocalId()),
                String.valueOf(value.toInteger()),
                String.valueOf(date),
                String.valueOf(Attendance.F_CHECKOUT)
        };

        long count = DatabaseUtils.queryNumEntries(getDb(), "attendance", w, whereArgs);
        return count > 0;
    }

    /**
     * Class-level rows have studentid 0; this returns the first of them, after the class loader's
     * sort, or null.
     */
    public Attendance loadClassAttendance(SchoolClass sc, long date, boolean checkedOut) {
        String w = "classid=? AND date=? AND studentid=0 AND " + _selectCheckout(checkedOut);
        String[] whereArgs = new String[] {
                String.valueOf(sc.getLocalId()),
                String.valueOf(date),
                String.valueOf(Attendance.F_CHECKOUT)
        };

        ArrayList<Attendance> result = loadAttendances(sc, w, whereArgs, false);
        if (!result.isEmpty()) {
            return result.get(0);
        }   else {
            return null;
        }
    }

    /**
     * All class-level rows of the class for the chosen checkout state, without flagged rows.
     */
    public ArrayList<Attendance> loadClassAttendance(SchoolClass sc, boolean checkedOut) {
        String w = "classid=? AND studentid=0 AND " + _selectCheckout(checkedOut);
        String[] whereArgs = new String[] {
                String.valueOf(sc.getLocalId()),
                String.valueOf(Attendance.F_CHECKOUT)
        };

        return loadAttendances(sc, w, whereArgs, false);
    }

    /**
     * With sc null, class-level rows of every class with an id above 0 are read, and the rows get
     * no school class attached.
     */
    public ArrayList<Attendance> loadClassAttendanceByPeriod(SchoolClass sc, long startDate, long endDate, boolean checkedOut) {
        String w;
        String[] whereArgs;
        if (sc!=null) {
            w = "studentid=0 AND classid=? AND date>=? AND date<=? AND " + _selectCheckout(checkedOut);
            whereArgs = new String[]{
                    String.valueOf(sc.getLocalId()),
                    String.valueOf(startDate),
                    String.valueOf(endDate),
                    String.valueOf(Attendance.F_CHECKOUT)
            };
        }   else {
            w = "studentid=0 AND classid>0 AND date>=? AND date<=? AND " + _selectCheckout(checkedOut);
            whereArgs = new String[]{
                    String.valueOf(startDate),
                    String.valueOf(endDate),
                    String.valueOf(Attendance.F_CHECKOUT)
            };
        }

        return loadAttendances(sc, w, whereArgs, false);
    }

    /**
     * Student and class-level rows of one class between the two dates, both inclusive.
     */
    public ArrayList<Attendance> loadAllAttendancesInClassByPeriod(SchoolClass sc, long startDate, long endDate, boolean checkedOut) {
        String w = "classid=? AND date>=? AND date<=? AND " + _selectCheckout(checkedOut);
        String[] whereArgs = new String[] {
                String.valueOf(sc.getLocalId()),
                String.valueOf(startDate),
                String.valueOf(endDate),
                String.valueOf(Attendance.F_CHECKOUT)
        };

        return loadAttendances(sc, w, whereArgs, false);
    }

    /**
     * Only student rows with the given value inside the period, inclusive at both ends.
     */
    public ArrayList<Attendance> loadAllAttendancesInClassByValueAndPeriod(SchoolClass sc, Attendance.AttendanceValue value, Period period, boolean checkedOut) {
        String w = "classid=? AND studentid<> 0 AND value=? AND date>=? AND date<=? AND " + _selectCheckout(checkedOut);
        String[] whereArgs = new String[] {
                String.valueOf(sc.getLocalId()),
                String.valueOf(value.toInteger()),
                String.valueOf(period.getStartDate()),
                String.valueOf(period.getEndDate()),
                String.valueOf(Attendance.F_CHECKOUT)
        };

        return loadAttendances(sc, w, whereArgs, false);
    }

    /**
     * Counts the same rows as the load above with a plain COUNT; deactivated students are not
     * excluded here.
     */
    public long countAllAttendancesInClassByValueAndPeriod(SchoolClass sc, Attendance.AttendanceValue value, Period period, boolean checkedOut) {
        String w = "classid=? AND studentid<> 0 AND value=? AND date>=? AND date<=? AND " + _selectCheckout(checkedOut);
        String[] whereArgs = new String[] {
                String.valueOf(sc.getLocalId()),
                String.valueOf(value.toInteger()),
                String.valueOf(period.getStartDate()),
                String.valueOf(period.getEndDate()),
                String.valueOf(Attendance.F_CHECKOUT)
        };

        return countAttendances(w, whereArgs);
    }

    /**
     * One student's rows in one class inside the period, with the class attached to each row.
     */
    public ArrayList<Attendance> loadStudentAttendancesByPeriod(Student s, SchoolClass sc, Period period, boolean checkedOut) {
        String w = "classid=? AND studentid=? AND date>=? AND date<=? AND " + _selectCheckout(checkedOut);
        String[] whereArgs = new String[] {
                String.valueOf(sc.getLocalId()),
                String.valueOf(s.getLocalId()),
                String.valueOf(period.getStartDate()),
                String.valueOf(period.getEndDate()),
                String.valueOf(Attendance.F_CHECKOUT)
        };

        return loadAttendances(sc, w, whereArgs, false);
    }

    /**
     * Counts rows whose value is not 1 inside the period. The class-aware count is used, so when
     * the class has deactivations only rows of its loaded students count.
     */
    public long countAllNonPresentAttendancesInClassByPeriod(SchoolClass sc, Period period, boolean checkedOut) {
        String w = "classid=? AND value<> 1 AND date>=? AND date<=? AND " + _selectCheckout(checkedOut);
        String[] whereArgs = new String[] {
                String.valueOf(sc.getLocalId()),
                String.valueOf(period.getStartDate()),
                String.valueOf(period.getEndDate()),
                String.valueOf(Attendance.F_CHECKOUT)
        };

        return countAttendances(sc, w, whereArgs);
    }

    /**
     * With sc null the class condition is dropped, so the student's rows from every class come
     * back, ordered by studentid and date.
     */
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
                    String.valueOf(Attendance.F_CHECKOUT)
            };
        }   else {
            w = "studentid=? AND date>=? AND date<=? AND " + _selectCheckout(checkedOut);
            whereArgs = new String[]{
                    String.valueOf(s.getLocalId()),
                    String.valueOf(startDate),
                    String.valueOf(endDate),
                    String.valueOf(Attendance.F_CHECKOUT)
            };
        }

        return loadAttendances(s, w, whereArgs, false);
    }

    /**
     * Includes flagged rows and needs updated strictly greater than lastUpdate, so deletions reach
     * the sync as well.
     */
    public ArrayList<Attendance> loadModifiedAttendances(Student s, long classId, long lastUpdate, boolean checkedOut) {
        String w = "classid=? AND studentid=? AND updated>? AND " + _selectCheckout(checkedOut);
        String[] whereArgs = new String[] {
                String.valueOf(classId),
                String.valueOf(s.getLocalId()),
                String.valueOf(lastUpdate),
                String.valueOf(Attendance.F_CHECKOUT)
        };

        return loadAttendances(s, w, whereArgs, true);
    }

    /**
     * Class-level rows only, including flagged ones, updated strictly after lastUpdate.
     */
    public ArrayList<Attendance> loadModifiedClassAttendances(SchoolClass sc, long lastUpdate, boolean checkedOut) {
        String w = "classid=? AND studentid=0 AND updated>? AND " + _selectCheckout(checkedOut);
        String[] whereArgs = new String[] {
                String.valueOf(sc.getLocalId()),
                String.valueOf(lastUpdate),
                String.valueOf(Attendance.F_CHECKOUT)
        };

        return loadAttendances(sc, w, whereArgs, true);
    }

    /**
     * Counts both checkout and normal rows, student and class-level, inside the period, skipping
     * flagged rows.
     */
    public boolean hasAttendances(SchoolClass sc, Period period) {
        String w = "classid=? AND date>=? AND date<=? AND (flags & 2) = 0";
        String[] whereArgs = new String[] {
                String.valueOf(sc.getLocalId()),
                String.valueOf(period.getStartDate()),
                String.valueOf(period.getEndDate())
        };

        long count = DatabaseUtils.queryNumEntries(getDb(), "attendance", w, whereArgs);
        return count > 0;
    }

    /**
     * Checks the classnote table, not attendance, over the same inclusive date range.
     */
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

    /**
     * Any attendance row at all, including flagged ones.
     */
    public boolean hasAttendances() {
        long count = DatabaseUtils.queryNumEntries(getDb(), "attendance");
        return count > 0;
    }

    /**
     * Empty input returns false before the SQL is built; otherwise the builder would end up as ")"
     * and the query would fail.
     */
    public boolean hasAttendances(ArrayList<SchoolClass> classes, long date) {
        if (classes.isEmpty()) { return false; }
        StringBuilder sb = new StringBuilder("(");
        for(SchoolClass sc : classes) {
            sb.append(sc.getLocalId());
            sb.append(",");
        }
        // Removes the trailing comma. Example: ids 4 and 9 give "(4,9)". The ids are numbers from
        // the objects, so they are spliced in directly.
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

    /**
     * Counts the student's own rows and the class-level rows (studentid 0) for the class and
     * period, which is why the student id is tested with OR.
     */
    public boolean hasAttendances(Student s, SchoolClass sc, Period period, boolean checkedOut) {
        String w = "(studentid=0 OR studentid=?) AND classid=? AND date>=? AND date<=? AND " + _selectCheckout(checkedOut)
                + " AND (flags & 2) = 0";
        String[] whereArgs = new String[] {
                String.valueOf(s.getLocalId()),
                String.valueOf(sc.getLocalId()),
                String.valueOf(period.getStartDate()),
                String.valueOf(period.getEndDate()),
                String.valueOf(Attendance.F_CHECKOUT)
        };

        long count = DatabaseUtils.queryNumEntries(getDb(), "attendance", w, whereArgs);
        return count > 0;
    }

    /**
     * Counts rows with value 0 through the class-aware counter, so deactivations change which rows
     * count.
     */
    public long notRecordedCount(SchoolClass sc, Period period, boolean checkedOut) {
        String w = "classid=? AND date>=? AND date<=? AND value=0 AND " + _selectCheckout(checkedOut)
                + " AND (flags & 2) = 0";
        String[] whereArgs = new String[] {
                String.valueOf(sc.getLocalId()),
                String.valueOf(period.getStartDate()),
                String.valueOf(period.getEndDate()),
                String.valueOf(Attendance.F_CHECKOUT)
        };

        return countAttendances(sc, w, whereArgs);
    }

    /**
     * Any non-deleted aika of the student in the class within the period.
     */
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

    /**
     * Looks for aika rows of the class on an exact date whose endtime is 0. The calendar's
     * millisecond value must equal the stored date exactly for a row to match.
     */
    public boolean hasRecordingAika(SchoolClass schoolClass, GregorianCalendar today) {
        String w = "classid=? AND date=? AND endtime=0 AND (flags & 2) = 0";
        String[] whereArgs = new String[] {
                String.valueOf(schoolClass.getLocalId()),
                String.valueOf(today.getTimeInMillis())
        };

        long count = DatabaseUtils.queryNumEntries(getDb(), "aika", w, whereArgs);
        return count > 0;
    }

    /**
     * Same endtime 0 test for one student in one class, on any date.
     */
    public boolean hasRecordingAika(Student student, SchoolClass schoolClass) {
        String w = "studentid=? AND classid=? AND endtime=0 AND (flags & 2) = 0";
        String[] whereArgs = new String[] {
                String.valueOf(student.getLocalId()),
                String.valueOf(schoolClass.getLocalId())
        };

        long count = DatabaseUtils.queryNumEntries(getDb(), "aika", w, whereArgs);
        return count > 0;
    }

    /**
     * Any non-deleted behavior of the student in the class within the inclusive period.
     */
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

    /**
     * Any non-deleted grading of the student in the class within the inclusive period.
     */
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

    /**
     * Starts with " AND " so it can be appended to a finished clause. isPrivate true requires the
     * masked bits to be set; the caller must supply StudentNote.F_PRIVATE at the matching argument
     * position.
     */
    private String _selectPrivate(boolean isPrivate) {
        return " AND flags & ? " + (isPrivate ? "<>" : "=") + " 0";
    }

    /**
     * The private flag is the last argument because the private fragment comes before the literal
     * flag-2 test, which takes none.
     */
    public boolean hasStudentNotes(Student s, SchoolClass sc, Period period, boolean isPrivate) {
        String w = "studentid=? AND classid=? AND date>=? AND date<=?" + _selectPrivate(isPrivate)
                + " AND (flags & 2) = 0";
        String[] whereArgs = new String[] {
                String.valueOf(s.getLocalId()),
                String.valueOf(sc.getLocalId()),
                String.valueOf(period.getStartDate()),
                String.valueOf(period.getEndDate()),
                String.valueOf(StudentNote.F_PRIVATE)
        };

        long count = DatabaseUtils.queryNumEntries(getDb(), "studentnote", w, whereArgs);
        return count > 0;
    }

    /**
     * Any attendance row with the checkout bit set, flagged rows included.
     */
    public boolean hasCheckouts() {
        String w = _selectCheckout(true);
        String[] whereArgs = new String[] {
                String.valueOf(Attendance.F_CHECKOUT)
        };

        long count = DatabaseUtils.queryNumEntries(getDb(), "attendance", w, whereArgs);
        return count > 0;

    }

    /**
     * Hard delete by local id; returns 0 or 1.
     */
    public int deleteAttendance(Attendance attendance) {
        String where = "_id=?";
        String[] whereArgs = new String[] {
                String.valueOf(attendance.getLocalId())
        };
        return getDb().delete("attendance", where, whereArgs);
    }

    /**
     * Returns the first matching row with the given student attached, or null; there is no ORDER
     * BY.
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

    /**
     * Ordered by studentid only, with the class attached to each row and no Java sort.
     */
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

    /**
     * Ordered by studentid then date in SQL; unlike the class variant, no comparator sort follows.
     */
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

    /**
     * The SQL order is replaced by Attendance.Comparator once all rows are read.
     */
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
        Collections.sort(attendanceArrayList, new Attendance.Comparator());
        return attendanceArrayList;
    }

    /**
     * Always appends the flag-2 exclusion, so flagged rows never count.
     */
    private long countAttendances(String where, String[] whereArgs) {
        where += " AND (flags & 2) = 0";
        return DatabaseUtils.queryNumEntries(getDb(), "attendance", where, whereArgs);
    }

    // With deactivated students in the class, only attendances of its current students are counted.
    private long countAttendances(SchoolClass sc, String where, String[] whereArgs) {
        // Example: the class's loaded students have ids 3 and 5 and matching rows exist for 3, 5
        // and 8, so the count is 2. The students come from sc.getStudents(), so that list must
        // already be loaded.
        if (sc.hasDeactivations()) {
            HashSet<Long> students = new HashSet<>();
            for (Student s : sc.getStudents()) {
                students.add(s.getLocalId());
            }
            long count = 0;
            // Full rows are loaded and filtered in Java, which costs more than a COUNT but runs
            // only for classes with deactivations.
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

    /**
     * Builds a row for the given student. The created time falls back to updated when it is 0, and
     * answers are parsed only when the text is longer than "[]".
     */
    private Attendance deserializeAttendance(Student s, Cursor cur) {
        Attendance attendance = new Attendance(s, 0, 0, false);
        attendance.initFromCursor(cur);
        attendance.setValue(Attendance.AttendanceValue.fromInteger(
                cur.getInt(cur.getColumnIndex("value"))));
        attendance.setDate(cur.getLong(cur.getColumnIndex("date")));
        attendance.setCreated(cur.getLong(cur.getColumnIndex("created")));
        // Rows from before the created column existed hold 0, so their update time stands in.
        if (attendance.getCreated()==0) {
            attendance.setCreated(attendance.getUpdated());
        }
        attendance.setClassId(cur.getLong(cur.getColumnIndex("classid")));
        attendance.setNotes(cur.getString(cur.getColumnIndex("notes")));
        String ansStr = cur.getString(cur.getColumnIndex("answers"));
        // Example: "[1,2]" gives the list 1, 2; "[]" and NULL leave the answers unset.
        if (ansStr!=null && ansStr.length() > 2) {
            Integer[] aa = WebRequest.getGson().fromJson(ansStr, Integer[].class);
            ArrayList<Integer> answers = new ArrayList<>(Arrays.asList(aa));
            attendance.setAnswers(answers);
        }
        attendance.inflate();
        return attendance;
    }

    /**
     * Builds a row for a class; the studentid comes from the row. The answers column is not read
     * here.
     */
    private Attendance deserializeAttendance(SchoolClass sc, Cursor cur) {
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
        // The type index and both times are stored as ints; class-level rows use studentid 0.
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
        // Returns the new id or -1; the id is copied back only on success.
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
        // Returns the number of rows updated, despite the variable name.
        long id = getDb().update("aika", v, where, whereArgs);
        return id;
    }

    /**
     * Hard delete by local id; returns 0 or 1.
     */
    public long deleteAika(Aika aika) {
        String w = "_id=?";
        String[] whereArgs = new String[] {
                String.valueOf(aika.getLocalId())
        };
        return getDb().delete("aika", w, whereArgs);
    }

    /**
     * Hard-deletes every aika row whose uuid equals batchId, ignoring letter case, and returns how
     * many went.
     */
    public int deleteAikas(String batchId) {
        String w = "uuid COLLATE NOCASE=?";
        String[] whereArgs = new String[] {
                batchId
        };
        return getDb().delete("aika", w, whereArgs);
    }

    /**
     * Uses the student's current class id; the student is attached to each result.
     */
    public ArrayList<Aika> loadAikasByDate(Student s, long date) {
        String w = "studentid=? AND classid=? AND date=?";
        String[] whereArgs = new String[] {
                String.valueOf(s.getLocalId()),
                String.valueOf(s.getCurrentClassId()),
                String.valueOf(date)
        };

        return loadAikas(s, w, whereArgs, false);
    }

    /**
     * Student and class-level rows of the class with the given type on an exact date; no student
     * is attached.
     */
    public ArrayList<Aika> loadAikasByTypeAndDate(SchoolClass sc, int type, long date) {
        String w = "classid=? AND type=? AND date=?";
        String[] whereArgs = new String[] {
                String.valueOf(sc.getLocalId()),
                String.valueOf(type),
                String.valueOf(date)
        };

        return loadAikas(null, w, whereArgs, false);
    }

    /**
     * Same as the date variant over an inclusive date range.
     */
    public ArrayList<Aika> loadAikasByTypeAndPeriod(SchoolClass sc, int type, Period period) {
        String w = "classid=? AND type=? AND date>=? AND date<=?";
        String[] whereArgs = new String[] {
                String.valueOf(sc.getLocalId()),
                String.valueOf(type),
                String.valueOf(period.getStartDate()),
                String.valueOf(period.getEndDate())
        };

        return loadAikas(null, w, whereArgs, false);
    }

    // aika table
    public ArrayList<Aika> loadAikasByTypeAndPeriod( Student student, SchoolClass theClass,
                                                     int  type, Period period)
    {
        // A null student is passed below, so the returned aikas carry no student object even
        // though the query is per student.
        String selection = "studentid=? AND classid=? AND type=? AND date>=? AND date<=?";

        String[] selectionArgs = {String.valueOf(student.getLocalId()),
                String.valueOf(theClass.getLocalId()),
                String.valueOf(type),
                String.valueOf(period.getStartDate()),
                String.valueOf(period.getEndDate() )};

        return loadAikas( null, selection, selectionArgs, false);
    }

    public ArrayList<Aika> loadAikasByPeriod( Student student, SchoolClass theClass,
                                              long startDate, long endDate)
    {
        String selection;
        String[] selectionArgs;

        // Without a class, the student's aikas from every class are returned.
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
        // Every aika of the class in the range, with no student attached.
        String selection = "classid=? AND date>=? AND date<=?";
        String[] selectionArgs = {String.valueOf(theClass.getLocalId()),
                String.valueOf(startDate),
                String.valueOf(endDate)};

        return loadAikas( null, selection, selectionArgs, false);
    }

    public ArrayList<Aika> loadStudentAikas(Student student)
    {
        // Uses the student's current class id; flagged rows are skipped.
        String selection = "studentid=? AND classid=?";
        String[] selectionArgs = {String.valueOf(student.getLocalId()),
                String.valueOf(student.getCurrentClassId())};

        return loadAikas(student, selection, selectionArgs, false);
    }

    public ArrayList<Aika> loadModifiedAikas(Student student, long classId, long lastSync)
    {
        // Includes flagged rows and needs updated strictly greater than lastSync, so deletions
        // reach the sync.
        String selection = "classid=? AND studentid=? AND updated>?";
        String[] selectionArgs = {String.valueOf(classId),
                String.valueOf(student.getLocalId()),
                String.valueOf(lastSync)};

        return loadAikas(student, selection, selectionArgs, true);
    }

    public boolean hasAikas(SchoolClass clazz, Period period)
    {
        // studentid!=0 leaves out class-level rows, so only student aikas count.
        String selection = "classid=? AND studentid!=0 AND date>=? AND date<=?";
        String[] selectionArgs = {String.valueOf(clazz.getLocalId()),
                String.valueOf(period.getStartDate()),
                String.valueOf(period.getEndDate() )};

        return DatabaseUtils.queryNumEntries(getDb(), "aika",
                selection + " AND (flags & 2) = 0", selectionArgs) > 0;
    }

    public boolean hasAikas(SchoolClass clazz, long date)
    {
        // Only student rows on the exact date count.
        String selection = "classid=? AND studentid!=0 AND date=?";
        String[] selectionArgs = {String.valueOf(clazz.getLocalId()),
                String.valueOf(date)};

        return DatabaseUtils.queryNumEntries(getDb(), "aika",
                selection + " AND (flags & 2) = 0", selectionArgs) > 0;
    }

    public boolean hasAikas(SchoolClass clazz, int type, long date)
    {
        // Only student rows of the given type on the exact date count.
        String selection = "classid=? AND studentid!=0 AND type=? AND date=?";
        String[] selectionArgs = {String.valueOf(clazz.getLocalId()),
                String.valueOf(type),
                String.valueOf(date)};

        return DatabaseUtils.queryNumEntries(getDb(), "aika",
                selection + " AND (flags & 2) = 0", selectionArgs) > 0;
    }

    public boolean hasAikas(Student student, SchoolClass clazz, long date)
    {
        // One student's rows in the class on the exact date.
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

        // Appends the flag-2 exclusion when includingDeleted is false, so the caller's selection
        // must be a complete condition.
        if (!includingDeleted)
            selection += " AND (flags & 2) = 0";

        // Ordered by date and type in SQL, then re-sorted below with Aika.Comparator.
        Cursor c = getDb().query("aika", DbContract.AikaTable.QUERY_COLUMNS, selection, selectionArgs,
                null, null, "date,type");
        try
        {
            while (c.moveToNext())
            {
                Aika aika = deserializeAika(c);

                aikas.add(aika);
                // Attaches the given student, which is null for class-wide queries.
                aika.setStudent(student);
            }
        }
        finally
        {
            c.close();
        }

        Collections.sort(aikas, new Aika.Comparator());

        return aikas;
    }

    private Aika deserializeAika(Cursor c)
    {
        Aika aika = new Aika();

        aika.initFromCursor(c);

        // The type index, start time and end time are stored as ints.
        aika.setTypeIndex(c.getInt(c.getColumnIndex("type")));
        aika.setStartTimeInt(c.getInt(c.getColumnIndex("starttime")));
        aika.setEndTimeInt(c.getInt(c.getColumnIndex("endtime")));
        aika.setDate(c.getLong(c.getColumnIndex("date")));
        aika.setClassId(c.getLong(c.getColumnIndex("classid")));
        aika.setStudentId(c.getLong(c.getColumnIndex("studentid")));
        aika.setNotes(c.getString(c.getColumnIndex("notes")));

        aika.inflate();

        return aika;
    }

    // behavior table

    private ContentValues initBehaviorContent(Behavior behavior)
    {
        // The behavior type enum is stored as its integer code; class-level rows use studentid 0.
        ContentValues content = behavior.initRootContent();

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
        behavior.deflate();

        ContentValues initialValues = initBehaviorContent(behavior);
        // Returns the new id or -1; the id is copied back only on success.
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
        // Returns the number of rows updated.
        return getDb().update("behavior", args,
                                    "_id=?",
                                    selectionArgs);
    }

    public long deleteBehavior(Behavior behavior)
    {
        String[] selectionArgs = {String.valueOf(behavior.getLocalId())};

        // Hard delete by local id; returns 0 or 1.
        return getDb().delete("behavior",
                "_id=?", selectionArgs);
    }

    public int deleteBehaviors(String deleteUuid)
    {
        String[] uuidArgs = { deleteUuid };

        // Hard-deletes every behavior row whose uuid equals deleteUuid, ignoring letter case.
        return getDb().delete("behavior", "uuid COLLATE NOCASE=?", uuidArgs);
    }

    public ArrayList<Behavior> loadBehaviorsByDate(Student student, long date)
    {
        // Uses the student's current class id; the student is attached to each result.
        String selection = "studentid=? AND classid=? AND date=?";
        String[] selectionArgs = {String.valueOf(student.getLocalId()),
                                  String.valueOf(student.getCurrentClassId()),
                                  String.valueOf(date)};

        return loadBehaviors(student, selection, selectionArgs, false);
    }

    public ArrayList<Behavior> loadBehaviorsByTypeAndDate(SchoolClass theClass,
                                                          Behavior.BehaviorType type, long date)
    {
        // Student and class-level rows of the class with the given type on an exact date.
        String selection = "classid=? AND type=? AND date=?";
        String[] selectionArgs = {String.valueOf(theClass.getLocalId()),
                String.valueOf(type.toInteger()),
                String.valueOf(date)};

        return loadBehaviors( null, selection, selectionArgs, false);
    }

    public ArrayList<Behavior> loadBehaviorsByTypeAndPeriod( SchoolClass theClass,
                                                             Behavior.BehaviorType type, Period period)
    {
        // Same over an inclusive date range.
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
            // A row is kept when its value differs from Behavior.NOT_RECORDED or its notes differ
            // from the empty text. A NOT_RECORDED row with NULL notes is dropped, because a
            // comparison with NULL is not true.
            selection = "studentid=? AND classid=? AND date>=? AND date<=? AND (value<>? OR notes<> \"\")";
            selectionArgs = new String[]{ String.valueOf(student.getLocalId()),
                    String.valueOf(theClass.getLocalId()),
                    String.valueOf(startDate),
                    String.valueOf(endDate),
                    String.valueOf(Behavior.NOT_RECORDED)};
        }
        else
        {
            // Without a class, the same test runs over the student's rows in every class.
            selection = "studentid=? AND date>=? AND date<=? AND (value<>? OR notes<> \"\")";
            selectionArgs = new String[] { String.valueOf(student.getLocalId()),
                    String.valueOf(startDate),
                    String.valueOf(endDate),
                    String.valueOf(Behavior.NOT_RECORDED)};
        }

        return loadBehaviors( student, selection, selectionArgs, false);
    }

    public ArrayList<Behavior> loadBehaviorsByPeriod(SchoolClass theClass, long startDate, long endDate)
    {
        // Every behavior of the class in range, recorded or not, with no student attached.
        String selection = "classid=? AND date>=? AND date<=?";
        String[] selectionArgs = {String.valueOf(theClass.getLocalId()),
                String.valueOf(startDate),
                String.valueOf(endDate)};

        return loadBehaviors( null, selection, selectionArgs, false);
    }

    public ArrayList<Behavior> loadStudentBehaviors(Student student)
    {
        // Uses the student's current class id; flagged rows are skipped.
        String selection = "studentid=? AND classid=?";
        String[] selectionArgs = { String.valueOf(student.getLocalId()),
                                   String.valueOf(student.getCurrentClassId())};

        return loadBehaviors(student, selection, selectionArgs, false);
    }

    public ArrayList<Behavior> loadModifiedBehaviors(Student student, long classId, long lastSync)
    {
        // Includes flagged rows and needs updated strictly greater than lastSync.
        String selection = "classid=? AND studentid=? AND updated>?";
        String[] selectionArgs = { String.valueOf(classId),
                                   String.valueOf(student.getLocalId()),
                                   String.valueOf(lastSync) };

        return loadBehaviors(student, selection, selectionArgs, true);
    }

    public boolean hasBehaviors(SchoolClass clazz, Period period)
    {
        // studentid!=0 leaves class-level rows out of the check.
        String selection = "classid=? AND studentid!=0 AND date>=? AND date<=?";
        String[] selectionArgs = { String.valueOf( clazz.getLocalId() ),
                String.valueOf( period.getStartDate() ),
                String.valueOf( period.getEndDate() )};

        return DatabaseUtils.queryNumEntries(getDb(), "behavior",
                selection + " AND (flags & 2) = 0", selectionArgs) > 0;
    }

    public boolean hasBehaviors(SchoolClass clazz, long date)
    {
        // Only student rows on the exact date count.
        String selection = "classid=? AND studentid!=0 AND date=?";
        String[] selectionArgs = {String.valueOf(clazz.getLocalId()),
                                  String.valueOf(date)};

        return DatabaseUtils.queryNumEntries(getDb(), "behavior",
                    selection + " AND (flags & 2) = 0", selectionArgs) > 0;
    }

    public boolean hasBehaviors(SchoolClass clazz, Behavior.BehaviorType type, long date)
    {
        // Only student rows of the given type on the exact date count.
        String selection = "classid=? AND studentid!=0 AND type=? AND date=?";
        String[] selectionArgs = {String.valueOf(clazz.getLocalId()),
                String.valueOf(type.toInteger()),
                String.valueOf(date)};

        return DatabaseUtils.queryNumEntries(getDb(), "behavior",
                selection + " AND (flags & 2) = 0", selectionArgs) > 0;
    }

    public boolean hasBehaviors(Student student, SchoolClass clazz, long date)
    {
        // One student's rows in the class on the exact date.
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

        // Appends the flag-2 exclusion when includeDeleted is false.
        if (!includeDeleted)
            selection += " AND (flags & 2) = 0";

        // Ordered by date and type in SQL, then re-sorted with Behavior.Comparator.
        Cursor c = getDb().query("behavior", DbContract.BehaviorTable.QUERY_COLUMNS,
                selection, selectionArgs,
                null, null, "date,type");
        try
        {
            while (c.moveToNext())
            {
                Behavior behavior = deserializeBehavior(c);

                behaviors.add(behavior);
                // Attaches the given student, which is null for class-wide queries.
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

        // The stored integer is turned back into the behavior type enum.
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

        behavior.inflate();

        return behavior;
    }

    // school term table. (Schoolterms)

    private ContentValues initSchoolTermContent(SchoolTerm schoolTerm)
    {
        // The IsSchoolVal enum is stored as its integer code; begin and end hold the start and end
        // dates.
        ContentValues content = schoolTerm.initRootContent();

        content.put("name", schoolTerm.getName());
        content.put("oldname", schoolTerm.getOldName());
        content.put("recentms", schoolTerm.getRecentMs());
        content.put("teacherid", schoolTerm.getTeacherId());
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
        // Returns the new id or -1; the id is copied back only on success.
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
        // Returns the number of rows updated.
        return getDb().update("schoolterm", args,
                                    "_id=?",
                                    selectionArgs);
    }

    public int deleteSchoolTerm( SchoolTerm schoolTerm)
    {
        String[] schoolTermIdArg = { String.valueOf(schoolTerm.getLocalId()) };

        // Hard delete by local id; returns 0 or 1.
        return getDb().delete( "schoolterm",
                                "_id=?", schoolTermIdArg);
    }

    public int deleteAllSchoolTerms()
    {
        // Removes every term row, like deleteSchoolTerms, but also returns the count.
        return getDb().delete("schoolterm", null, null);
    }

    /**
     * A null teacher matches terms stored with teacherid 0. Flagged terms are skipped.
     */
    public SchoolTerm loadSchoolTerm(Teacher teacher, long webId)
    {
        String selection = "teacherid=? AND webid=?";
        String[] selectionArgs = { String.valueOf(teacher != null ? teacher.getLocalId() : 0L),
                                   String.valueOf(webId) };

        ArrayList<SchoolTerm> schoolTerms = new ArrayList<SchoolTerm>();
        // Copied into an ArrayList because _loadSchoolTerms takes a list of arguments.
        _loadSchoolTerms(teacher, selection, new ArrayList<String>(Arrays.asList(selectionArgs)),
                            schoolTerms, false);

        return schoolTerms.isEmpty() ? null : schoolTerms.get(0);
    }

    /**
     * All of the teacher's terms without flag 2, in ReverseComparator order.
     */
    public ArrayList<SchoolTerm> loadSchoolTerms(Teacher teacher)
    {
        String selection = "teacherid=?";
        String[] selectionArgs = { String.valueOf(teacher != null ? teacher.getLocalId() : 0L) };

        ArrayList<SchoolTerm> schoolTerms = new ArrayList<SchoolTerm>();
        _loadSchoolTerms(teacher, selection, new ArrayList<String>(Arrays.asList(selectionArgs)),
                            schoolTerms, false);

        return schoolTerms;
    }

    /**
     * Every term row, flagged ones included, with no teacher attached, in ReverseComparator order.
     */
    public ArrayList<SchoolTerm> loadAllSchoolTerms()
    {
        ArrayList<SchoolTerm> schoolTerms = new ArrayList<SchoolTerm>();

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

        return schoolTerms;
    }

    public ArrayList<SchoolTerm> loadModifiedSchoolTerms(Teacher teacher, long lastSync)
    {
        String selection;
        String[] selectionArgs;

        // Without a teacher the teacher condition is dropped, so modified terms of every teacher
        // come back, flagged ones included.
        if (teacher != null)
        {
            selection = "teacherid=? AND updated>?";
            selectionArgs = new String[]{ String.valueOf( teacher.getLocalId() ),
                    String.valueOf(lastSync) };
        }
        else
        {
            selection = "updated>?";
            selectionArgs = new String[]{ String.valueOf(lastSync) };
        }

        ArrayList<SchoolTerm> schoolTerms = new ArrayList<SchoolTerm>();
        _loadSchoolTerms(teacher, selection, new ArrayList<String>(Arrays.asList(selectionArgs)),
                            schoolTerms, true);

        return schoolTerms;
    }

    /**
     * Matches the uuid ignoring letter case and includes flagged terms; no teacher is attached.
     */
    public SchoolTerm loadSchoolTerm(String uuid)
    {
        ArrayList<SchoolTerm> schoolTerms = new ArrayList<SchoolTerm>();
        ArrayList<String> selectionArgs = new ArrayList<String>();
        selectionArgs.add(uuid);

        _loadSchoolTerms(null, "uuid COLLATE NOCASE=?", selectionArgs, schoolTerms, true);

        return schoolTerms.isEmpty() ? null : schoolTerms.get(0);
    }

    /**
     * Matches the term by exact name, flagged rows included, and returns the first after the
     * reverse sort.
     */
    public SchoolTerm loadSchoolYear(String schoolYearName)
    {
        ArrayList<SchoolTerm> schoolTerms = new ArrayList<SchoolTerm>();
        ArrayList<String> selectionArgs = new ArrayList<String>();
        selectionArgs.add(schoolYearName);

        _loadSchoolTerms(null, "name=?",
                            selectionArgs, schoolTerms, true);

        return schoolTerms.isEmpty() ? null : schoolTerms.get(0);
    }

    /**
     * Reads each matching row into a new SchoolTerm tied to the given teacher, which may be null,
     * then sorts the list with ReverseComparator.
     */
    private void _loadSchoolTerms(Teacher teacher, String selection, ArrayList<String> selectionArgs,
                                  ArrayList<SchoolTerm> schoolTerms, boolean includingDeleted)
    {
        // Appends the flag-2 exclusion when includingDeleted is false.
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

                // The teacher is set again after initFromCursor, so the caller's teacher object is
                // what each term keeps.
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
        // schoolyear holds the term name the period belongs to; begin and end hold its dates.
        ContentValues content = period.initRootContent();

        content.put("name", period.getName());
        content.put("oldname", period.getOldName());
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
        // Returns the new id or -1; the id is copied back only on success.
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
        // Returns the number of rows updated.
        return getDb().update("periods", args,
                "_id=?",
                selectionArgs);
    }

    public int deletePeriod( Period period)
    {
        String[] idArg = { String.valueOf(period.getLocalId()) };

        // Hard delete by local id; returns 0 or 1.
        return getDb().delete( "periods",
                "_id=?", idArg);
    }

    /**
     * One period of the teacher by web id, limited to the teacher's current term when one is set.
     */
    public Period loadTeacherPeriod(Teacher teacher, long webId)
    {
        String selection = "teacherid=? AND webid=?";
        String[] selectionArgs = { String.valueOf(teacher.getLocalId()),
                                   String.valueOf(webId)};

        ArrayList<Period> periods = new ArrayList<Period>();
        loadPeriods( teacher, selection, new ArrayList<String>(Arrays.asList(selectionArgs)),
                        periods, false);

        return periods.isEmpty() ? null : periods.get(0);
    }

    /**
     * The teacher's periods without flag 2, limited to the current term when one is set.
     */
    public ArrayList<Period> loadTeacherPeriods(Teacher teacher)
    {
        String selection = "teacherid=?";
        String[] selectionArgs = { String.valueOf(teacher.getLocalId()) };

        ArrayList<Period> periods = new ArrayList<Period>();

        loadPeriods( teacher, selection, new ArrayList<String>(Arrays.asList(selectionArgs)),
                        periods, false);

        return periods;
    }

    /**
     * Includes flagged rows and needs updated strictly greater than lastSync.
     */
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

    /**
     * The teacher must be non-null because its current term name is read. The argument list is
     * appended to, so callers pass a resizable list.
     */
    private void loadPeriods(Teacher teacher, String selection, ArrayList<String> selectionArgs,
                             ArrayList<Period> periods, boolean includingDeleted)
    {
        // Example: a term name of "2023" turns "teacherid=?" into "teacherid=? AND schoolyear=?"
        // with "2023" added as the last argument.
        if (teacher.getCurrentTermName() != null)
        {
            selection += " AND schoolyear=?";
            selectionArgs.add(teacher.getCurrentTermName());
        }

        // The flag-2 test is added after the term clause; it takes no argument, so argument order
        // is unaffected.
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

        // Sorted with ReverseComparator after all rows are read.
        Collections.sort( periods, new Period.ReverseComparator());
    }


	/**
	 * Hard-deletes each grading in turn, with no transaction around the loop.
	 */
	public void deleteGradings(final ArrayList<Grading> gradings) {
		for (Grading grading : gradings)
			deleteGrading(grading);
	}

	public ArrayList<Grading> loadClassGradings(SchoolClass theClass, long date) {
		// Class-level gradings (studentid 0) of the class on an exact date.
		return loadGradings(null, "studentid=0 AND classid=? AND date=?", new String[] {
			String.valueOf(theClass.getLocalId()),
			String.valueOf(date)
		}, false);
	}

	public ArrayList<Grading> loadGradingsByDate(Student student, long date) {
		// Uses the student's current class id; the student is attached to each result.
		return loadGradings(student, "studentid=? AND classid=? AND date=?", new String[] {
			String.valueOf(student.getLocalId()),
			String.valueOf(student.getCurrentClassId()),
			String.valueOf(date)
		}, false);
	}

	public ArrayList<Grading> loadStudentGradingsByDate(SchoolClass theClass, long date) {
		// Every student grading of the class on the date, excluding class-level rows.
		return loadGradings(null, "studentid!=0 AND classid=? AND date=?", new String[] {
			String.valueOf(theClass.getLocalId()),
			String.valueOf(date)
		}, false);
	}

	public Grading loadClassGradingByTypeAndDate(SchoolClass theClass, Grading.GradingType type, long date) {
		// Asserts that at most one class-level grading of a type exists per date; returns it or
		// null.
		ArrayList<Grading> gradings = loadGradings(null, "classid=? AND studentid=0 AND type=? AND date=?",new String[] {
			String.valueOf(theClass.getLocalId()),
			String.valueOf(type.toInteger()),
			String.valueOf(date)
		}, false);
		if (gradings.isEmpty())
			return null;
		Utils.assertTrue(gradings.size() == 1);
		return gradings.get(0);
	}

	public ArrayList<Grading> loadStudentGradings(Student student) {
		// Uses the student's current class id; flagged rows are skipped.
		return loadGradings(student, "studentid=? AND classid=?", new String[] {
			String.valueOf(student.getLocalId()),
			String.valueOf(student.getCurrentClassId())
		}, false);
	}

	public long gradingsCountForDate(SchoolClass theClass, long date, Grading.GradingType type) {
		// Counts student and class-level rows of the type on the date, flagged rows included.
		return DatabaseUtils.queryNumEntries(getDb(), "grading",
				"classid=? AND date=? AND type=?", new String[] {
			String.valueOf(theClass.getLocalId()),
			String.valueOf(date),
			String.valueOf(type.toInteger())
		});
	}

	public boolean hasGradings() {
		// Any grading row at all, flagged ones included.
		return DatabaseUtils.queryNumEntries(getDb(), "grading") > 0 ? true : false;
	}

	/**
	 * Has the class any non-deleted student grading within the period?
	 */
	public boolean hasGradings(SchoolClass theClass, Period period) {
		return DatabaseUtils.queryNumEntries(getDb(), "grading",
				"classid=? AND studentid!=0 AND date>=? AND date<=? AND (flags & 2) = 0",
				new String[] {
				String.valueOf(theClass.getLocalId()),
				String.valueOf(period.getStartDate()),
				String.valueOf(period.getEndDate())
		}) > 0 ? true : false;
	}

	/**
	 * Only student rows on the exact date count.
	 */
	public boolean hasGradings(SchoolClass theClass, long date) {
		return DatabaseUtils.queryNumEntries(getDb(), "grading",
				"classid=? AND studentid!=0 AND date=? AND (flags & 2) = 0",
				new String[] {
				String.valueOf(theClass.getLocalId()),
				String.valueOf(date)
		}) > 0 ? true : false;
	}

	public boolean hasGradings(SchoolClass theClass, Grading.GradingType gradingType, long date) {
		// Only student rows of the given type on the exact date count.
		return DatabaseUtils.queryNumEntries(getDb(), "grading",
				"classid=? AND studentid!=0 AND type=? AND date=? AND (flags & 2) = 0",
				new String[] {
				String.valueOf(theClass.getLocalId()),
				String.valueOf(gradingType.toInteger()),
				String.valueOf(date)
		}) > 0 ? true : false;
	}

	public boolean hasGradings(Student student, SchoolClass theClass, long date) {
		// One student's rows in the class on the exact date.
		return DatabaseUtils.queryNumEntries(getDb(), "grading",
				"classid=? AND studentid=? AND date=? AND (flags & 2) = 0",
				new String[] {
				String.valueOf(theClass.getLocalId()),
				String.valueOf(student.getLocalId()),
				String.valueOf(date)
		}) > 0 ? true : false;
	}

	/**
	 * Has the student any non-deleted grading on the given date, in any class?
	 */
	public boolean hasGradings(Student student, long date) {
		return DatabaseUtils.queryNumEntries(getDb(), "grading",
				"studentid=? AND date=? AND (flags & 2) = 0",
				new String[] {
				String.valueOf(student.getLocalId()),
				String.valueOf(date)
		}) > 0 ? true : false;
	}

	public ArrayList<Grading> loadModifiedGradings(Student student, long classId, long stamp) {
		// Includes flagged rows and needs updated strictly greater than stamp.
		return loadGradings(student, "classid=? AND studentid=? AND updated>?", new String[] {
			String.valueOf(classId),
			String.valueOf(student.getLocalId()),
			String.valueOf(stamp)
		}, true);
	}

	public ArrayList<Grading> loadModifiedClassGradings(SchoolClass theClass, long stamp) {
		// Class-level rows only, flagged ones included, updated strictly after stamp.
		return loadGradings(null, "classid=? AND studentid=0 AND updated>?", new String[] {
			String.valueOf(theClass.getLocalId()),
			String.valueOf(stamp)
		}, true);
	}

	public ArrayList<Grading> loadGradingsByPeriod(SchoolClass theClass, long startDate, long endDate) {
		// Student gradings only, with no student attached.
		return loadGradings(null, "classid=? AND studentid!=0 AND date>=? AND date<=?",
				new String[] {
			String.valueOf(theClass.getLocalId()),
			String.valueOf(startDate),
			String.valueOf(endDate)
		}, false);
	}

	/**
	 * Returns class-level gradings that have notes, within the range; with theClass null, from
	 * every class.
	 */
	public ArrayList<Grading> loadGradingDescriptionsByPeriod(SchoolClass theClass, long startDate, long endDate) {
		String query;
		String[] params;
		if (theClass != null) {
			query = "classid=? AND studentid=0 AND notes!='' AND notes IS NOT NULL AND date>=? AND date<=?";
			params = new String[] {
					String.valueOf(theClass.getLocalId()),
					String.valueOf(startDate),
					String.valueOf(endDate)
			};
		} else {
			query = "studentid=0 AND notes!='' AND notes IS NOT NULL AND date>=? AND date<=?";
			params = new String[] {
					String.valueOf(startDate),
					String.valueOf(endDate)
			};
		}

		return loadGradings(null, query, params, false);
	}

	/**
	 * Load the student's gradings within the period, limited to the class if one is given
	 */
	public ArrayList<Grading> loadGradingsByPeriod(Student student, SchoolClass theClass, long startDate, long endDate) {
		String query;
		String[] params;
		if (theClass != null) {
			query = "studentid=? AND classid=? AND date>=? AND date<=?";
			params = new String[] {
				String.valueOf(student.getLocalId()),
				String.valueOf(theClass.getLocalId()),
				String.valueOf(startDate),
				String.valueOf(endDate)
			};
		} else {
			query = "studentid=? AND date>=? AND date<=?";
			params = new String[] {
				String.valueOf(student.getLocalId()),
				String.valueOf(startDate),
				String.valueOf(endDate)
			};
		}

		// The student is attached to each result; with theClass null, its gradings from every
		// class come back.
		return loadGradings(student, query, params, false);
	}

	public ArrayList<Grading> loadGradingsByTypeAndPeriod(Student student, Grading.GradingType type, long startDate, long endDate) {
		// Uses the student's current class id.
		return loadGradings(student, "studentid=? AND classid=? AND type=? AND date>=? AND date<=?",
				new String[] {
			String.valueOf(student.getLocalId()),
			String.valueOf(student.getCurrentClassId()),
			String.valueOf(type.toInteger()),
			String.valueOf(startDate),
			String.valueOf(endDate)
		}, false);
	}

	public ArrayList<Grading> loadGradingsForTypeInClassDuringPeriod(SchoolClass theClass, Grading.GradingType type, Period period) {
		// Includes both student and class-level rows of the type in the class during the period.
		return loadGradings(null, "classid=? AND type=? AND date>=? AND date<=?", new String[] {
			String.valueOf(theClass.getLocalId()),
			String.valueOf(type.toInteger()),
			String.valueOf(period.getStartDate()),
			String.valueOf(period.getEndDate())
		}, false);
	}

	private ArrayList<Grading> loadGradings(Student student, String whereClause, String[] params, boolean deletedFlag) {
		ArrayList<Grading> gradings = new ArrayList<Grading>();
		// flag bit 2 marks deleted rows
		if (!deletedFlag)
			whereClause += " AND (flags & 2) = 0";
		// Ordered by date and type in SQL, then re-sorted with Grading.Comparator.
		final Cursor cursor = getDb().query("grading", DbContract.GradingTable.QUERY_COLUMNS,
				whereClause, params, null, null,
				"date,type");
		try {
			while (cursor.moveToNext()) {
				final Grading grading = deserializeGrading(cursor);
				// Attaches the given student, which is null for class-wide queries.
				grading.setStudent(student);
				gradings.add(grading);
			}
		} finally {
			cursor.close();
		}
		Collections.sort(gradings, new Grading.Comparator());
		return gradings;
	}

	private Grading deserializeGrading(Cursor cursor) {
		Grading grading = new Grading();
		grading.initFromCursor(cursor);
		grading.setStudentId(cursor.getLong(cursor.getColumnIndex("studentid")));
		grading.setGradingType(Grading.GradingType.fromInteger(cursor.getInt(cursor.getColumnIndex("type"))));
		grading.setValue(cursor.getDouble(cursor.getColumnIndex("value")));
		// The raw stored maximum is loaded, and initGradingContent writes getRawMaxValue back, so
		// a load-then-save cycle keeps the stored value unchanged.
		grading._setMaxValue(cursor.getDouble(cursor.getColumnIndex("max")));
		grading.setDate(cursor.getLong(cursor.getColumnIndex("date")));
		grading.setClassId(cursor.getLong(cursor.getColumnIndex("classid")));
		grading.setNotes(cursor.getString(cursor.getColumnIndex("notes")));
		grading.inflate();
		return grading;
	}

	private ContentValues initGradingContent(Grading grading) {
		// The grading type enum is stored as its integer code and max holds the raw maximum.
		final ContentValues values = grading.initRootContent();
		values.put("type", grading.getGradingType().toInteger());
		values.put("value", grading.getValue());
		values.put("max", grading.getRawMaxValue());
		values.put("date", grading.getDate());
		values.put("studentid", grading.getStudentId());
		values.put("classid", grading.getClassId());
		values.put("notes", grading.getNotes());
		return values;
	}

	public long insertGrading(Grading grading) {
		grading.deflate();
		final ContentValues values = initGradingContent(grading);
		// Returns the new id or -1; the id is copied back only on success.
		long rowId = getDb().insert("grading", null, values);
		if (rowId != -1)
			grading.setLocalId(rowId);
		return rowId;
	}

	public long updateGrading(Grading grading) {
		grading.deflate();
		final ContentValues values = initGradingContent(grading);
		final String[] whereArgs = {
			String.valueOf(grading.getLocalId())
		};
		// Returns the number of rows updated.
		return getDb().update("grading", values, "_id=?", whereArgs);
	}

	public int deleteGrading(Grading grading) {
		final String[] whereArgs = {
			String.valueOf(grading.getLocalId())
		};
		// Hard delete by local id; returns 0 or 1.
		return getDb().delete("grading", "_id=?", whereArgs);
	}

	/**
	 * One property label of the teacher at a given index, or null. The label comes from the text
	 * column.
	 */
	public StudentPropertyLegend loadStudentPropertyLegend(Teacher teacher, int index, boolean deletedFlag) {
		StudentPropertyLegend legend = null;
		final String[] whereArgs = {
			String.valueOf(teacher.getLocalId()),
			String.valueOf(index)
		};
		String whereClause = "teacherid=? AND " +
					"propindex=?";
		if (!deletedFlag)
			whereClause += " AND (flags & 2) = 0";
		final Cursor cursor = getDb().query("studentpropertylegend",
				DbContract.StudentPropertyLegendTable.QUERY_COLUMNS,
				whereClause, whereArgs, null, null, null);
		try {
			if (cursor.moveToNext()) {
				legend = new StudentPropertyLegend(teacher, index);
				legend.initFromCursor(cursor);
				legend.setLabel(cursor.getString(cursor.getColumnIndex("text")));
				legend.inflate();
			}
		} finally {
			cursor.close();
		}
		return legend;
	}

	/**
	 * With no teacher there is no teacher condition; if deleted rows are allowed too the clause
	 * stays empty and the query has no WHERE at all.
	 */
	public ArrayList<StudentPropertyLegend> loadStudentPropertyLegends(Teacher teacher, boolean deletedFlag) {
		String whereClause = "";
		String[] whereArgs = new String[0];
		if (teacher != null) {
			whereClause = "teacherid=?";
			whereArgs = new String[] {
				String.valueOf(teacher.getLocalId())
			};
		}
		if (!deletedFlag)
			whereClause += (whereClause.isEmpty() ? "" : " AND ") + "(flags & 2) = 0";

		return _loadStudentPropertyLegends(teacher, whereClause, whereArgs);
	}

	/**
	 * Includes flagged rows and needs updated strictly greater than stamp.
	 */
	public ArrayList<StudentPropertyLegend> loadModifiedStudentPropertyLegends(Teacher teacher, long stamp) {
		String whereClause = "teacherid=? AND " +
				"updated>?";
		String[] whereArgs = new String[] {
			String.valueOf(teacher.getLocalId()),
			String.valueOf(stamp)
		};
		return _loadStudentPropertyLegends(teacher, whereClause, whereArgs);
	}

	/**
	 * Reads legends in propindex order, builds each with the teacher and its index, then sorts
	 * with Legend.Comparator.
	 */
	private ArrayList<StudentPropertyLegend> _loadStudentPropertyLegends(Teacher teacher,
			String whereClause, String[] whereArgs) {
		final ArrayList<StudentPropertyLegend> legends = new ArrayList<StudentPropertyLegend>();
		final Cursor cursor = getDb().query("studentpropertylegend",
				DbContract.StudentPropertyLegendTable.QUERY_COLUMNS, whereClause, whereArgs, null, null,
				"propindex");
		try {
			while (cursor.moveToNext()) {
				int index = cursor.getInt(cursor.getColumnIndex("propindex"));
				StudentPropertyLegend legend = new StudentPropertyLegend(teacher, index);
				legend.initFromCursor(cursor);
				legend.setLabel(cursor.getString(cursor.getColumnIndex("text")));
				legend.inflate();
				legends.add(legend);
			}
		} finally {
			cursor.close();
		}
		Collections.sort(legends, new Legend.Comparator());
		return legends;
	}

	private ContentValues initStudentPropertyLegendContent(StudentPropertyLegend legend) {
		// The label is stored in the text column.
		final ContentValues values = legend.initRootContent();
		values.put("propindex", legend.getIndex());
		values.put("teacherid", legend.getTeacherId());
		values.put("text", legend.getLabel());
		return values;
	}

	public long insertStudentPropertyLegend(StudentPropertyLegend legend) {
		legend.deflate();
		final ContentValues values = initStudentPropertyLegendContent(legend);
		// Returns the new id or -1; the id is copied back only on success.
		long rowId = getDb().insert("studentpropertylegend", null, values);
		if (rowId != -1)
			legend.setLocalId(rowId);
		return rowId;
	}

	public long updateStudentPropertyLegend(StudentPropertyLegend legend) {
		legend.deflate();
		final ContentValues values = initStudentPropertyLegendContent(legend);
		final String[] whereArgs = {
			String.valueOf(legend.getLocalId())
		};
		// Returns the number of rows updated.
		return getDb().update("studentpropertylegend", values, "_id=?", whereArgs);
	}

	/**
	 * One legend of the teacher for an attendance value and checkout state, or null.
	 */
	public AttendanceLegend loadAttendanceLegend(Teacher teacher, Attendance.AttendanceValue type, boolean checkout, boolean deletedFlag) {
		AttendanceLegend legend = null;
		String whereClause = "teacherid=? AND " +
				"type=? AND " +
				_selectCheckout(checkout);
		// the last argument is the checkout flag bit
		final String[] whereArgs = {
			String.valueOf(teacher.getLocalId()),
			String.valueOf(type.toInteger()),
			String.valueOf(Attendance.F_CHECKOUT)
		};
		if (!deletedFlag)
			whereClause += " AND (flags & 2) = 0";
		final Cursor cursor = getDb().query("attendancelegend",
				DbContract.AttendanceLegendTable.QUERY_COLUMNS,
				whereClause, whereArgs, null, null, null);
		try {
			if (cursor.moveToNext()) {
				legend = new AttendanceLegend(teacher, type, checkout);
				legend.initFromCursor(cursor);
				legend.setLabel(cursor.getString(cursor.getColumnIndex("label")));
				legend.inflate();
			}
		} finally {
			cursor.close();
		}
		return legend;
	}

	/**
	 * With a null teacher the clause has no teacher condition and the mask is the only argument;
	 * with a teacher, the teacher id comes first and the mask second, matching the placeholder
	 * order.
	 */
	public ArrayList<AttendanceLegend> loadAttendanceLegends(Teacher teacher, boolean checkout, boolean deletedFlag) {
		final ArrayList<AttendanceLegend> legends = new ArrayList<AttendanceLegend>();
		String whereClause = "";
		String[] whereArgs = {
			String.valueOf(Attendance.F_CHECKOUT)
		};
		if (teacher != null) {
			whereClause = "teacherid=? AND ";
			whereArgs = new String[] {
				String.valueOf(teacher.getLocalId()),
				String.valueOf(Attendance.F_CHECKOUT)
			};
		}
		// Builds the same test that _selectCheckout returns, inline, with the mask as the last
		// argument.
		whereClause += "flags & ? " + (checkout ? "<>" : "=") + " 0";
		if (!deletedFlag)
			whereClause += " AND (flags & 2) = 0";
		final Cursor cursor = getDb().query("attendancelegend",
				DbContract.AttendanceLegendTable.QUERY_COLUMNS, whereClause, whereArgs, null, null,
				"type");
		try {
			while (cursor.moveToNext()) {
				Attendance.AttendanceValue type = Attendance.AttendanceValue.fromInteger(cursor.getInt(cursor.getColumnIndex("type")));
				AttendanceLegend legend = new AttendanceLegend(teacher, type, checkout);
				legend.initFromCursor(cursor);
				legend.setLabel(cursor.getString(cursor.getColumnIndex("label")));
				legend.inflate();
				legends.add(legend);
			}
		} finally {
			cursor.close();
		}
		// SQL orders by type; the list is then re-sorted with Legend.Comparator.
		Collections.sort(legends, new Legend.Comparator());
		return legends;
	}

	private ContentValues initAttendanceLegendContent(AttendanceLegend legend) {
		// The attendance value enum is stored as its integer code; no classid is written, so
		// attendance legends are teacher-wide.
		final ContentValues values = legend.initRootContent();
		values.put("type", legend.getType().toInteger());
		values.put("teacherid", legend.getTeacherId());
		values.put("label", legend.getLabel());
		return values;
	}

	public long insertAttendanceLegend(AttendanceLegend legend) {
		legend.deflate();
		final ContentValues values = initAttendanceLegendContent(legend);
		// Returns the new id or -1; the id is copied back only on success.
		long rowId = getDb().insert("attendancelegend", null, values);
		if (rowId != -1)
			legend.setLocalId(rowId);
		return rowId;
	}

	public long updateAttendanceLegend(AttendanceLegend legend) {
		legend.deflate();
		final ContentValues values = initAttendanceLegendContent(legend);
		final String[] whereArgs = {
			String.valueOf(legend.getLocalId())
		};
		// Returns the number of rows updated.
		return getDb().update("attendancelegend",
				values, "_id=?", whereArgs);
	}

	/**
	 * A teacher-scoped lookup by type; it does not look at class-specific rows separately.
	 */
	public AikaLegend loadAikaLegend(Teacher teacher, int type, boolean deletedFlag) {
		final String[] whereArgs = {
			String.valueOf(teacher.getLocalId()),
			String.valueOf(type)
		};
		String whereClause = "teacherid=? AND " +
					"type=?";
		if (!deletedFlag)
			whereClause += " AND (flags & 2) = 0";
		AikaLegend legend = null;
		final Cursor cursor = getDb().query("aikalegend",
				DbContract.AikaLegendTable.QUERY_COLUMNS,
				whereClause, whereArgs, null, null, null);
		try {
			if (cursor.moveToNext()) {
				legend = new AikaLegend(teacher, type);
				legend.initFromCursor(cursor);
				legend.setLabel(cursor.getString(cursor.getColumnIndex("label")));
				legend.inflate();
			}
		} finally {
			cursor.close();
		}
		return legend;
	}

	public ArrayList<AikaLegend> loadAikaLegends(SchoolClass theClass) {
		// Flagged legends are left out.
		return loadAikaLegends(theClass, false);
	}

	/**
	 * Get all aikas defined for the class, falling back to the
	 * teacher's aikas if the class has none.
	 */
	public ArrayList<AikaLegend> loadAikaLegends(SchoolClass theClass, boolean deletedFlag) {
		// Example: a class with no aika legend rows gets its teacher's legends instead; a class
		// with none and no teacher gets an empty list.
		ArrayList<AikaLegend> legends = _loadAikaLegends(null, theClass, deletedFlag);
		if (legends.isEmpty() && theClass.getTeacher() != null) {
			legends = _loadAikaLegends(theClass.getTeacher(), null, deletedFlag);
		}
		return legends;
	}

	/**
	 * Uses the class id when a class is given, otherwise the teacher id. With both null it reports
	 * through Utils.wtf and returns an empty list.
	 */
	private ArrayList<AikaLegend> _loadAikaLegends(Teacher teacher, SchoolClass theClass, boolean deletedFlag) {
		final ArrayList<AikaLegend> legends = new ArrayList<AikaLegend>();
		if (teacher == null && theClass == null) {
			Utils.wtf();
			return legends;
		}
		String whereClause = theClass != null ? "classid" : "teacherid";
		whereClause += "=?";
		final String[] whereArgs = {
			String.valueOf(theClass != null ? theClass.getLocalId() : teacher.getLocalId())
		};
		if (!deletedFlag)
			whereClause += " AND (flags & 2) = 0";
		final Cursor cursor = getDb().query("aikalegend",
				DbContract.AikaLegendTable.QUERY_COLUMNS, whereClause, whereArgs, null, null,
				"type");
		try {
			while (cursor.moveToNext()) {
				int type = cursor.getInt(cursor.getColumnIndex("type"));
				// Built with both arguments, one of which is null, so each legend records
				// whichever owner it was loaded for.
				AikaLegend legend = new AikaLegend(teacher, theClass, type);
				legend.initFromCursor(cursor);
				legend.setLabel(cursor.getString(cursor.getColumnIndex("label")));
				legend.inflate();
				legends.add(legend);
			}
		} finally {
			cursor.close();
		}
		Collections.sort(legends, new Legend.Comparator());
		return legends;
	}

	private ContentValues initAikaLegendContent(AikaLegend legend) {
		// Both teacherid and classid are written; loaders pick rows by one of the two.
		final ContentValues values = legend.initRootContent();
		values.put("type", legend.getTypeIndex());
		values.put("teacherid", legend.getTeacherId());
		values.put("classid", legend.getClassId());
		values.put("label", legend.getLabel());
		return values;
	}

	public long insertAikaLegend(AikaLegend legend) {
		legend.deflate();
		final ContentValues values = initAikaLegendContent(legend);
		// Returns the new id or -1; the id is copied back only on success.
		long rowId = getDb().insert("aikalegend", null, values);
		if (rowId != -1)
			legend.setLocalId(rowId);
		return rowId;
	}

	public long updateAikaLegend(AikaLegend legend) {
		legend.deflate();
		final ContentValues values = initAikaLegendContent(legend);
		final String[] whereArg = {
			String.valueOf(legend.getLocalId())
		};
		// Returns the number of rows updated.
		return getDb().update("aikalegend",
				values, "_id=?", whereArg);
	}

	/**
	 * A teacher-scoped lookup by behavior type, or null.
	 */
	public BehaviorLegend loadBehaviorLegend(Teacher teacher, Behavior.BehaviorType type, boolean includeDeleted) {
		final String[] whereArgs = {
			String.valueOf(teacher.getLocalId()),
			String.valueOf(type.toInteger())
		};
		String whereClause = "teacherid=? AND " +
					"type=?";
		if (!includeDeleted)
			whereClause += " AND (flags & 2) = 0";
		BehaviorLegend legend = null;
		final Cursor cursor = getDb().query("behaviorlegend",
				DbContract.BehaviorLegendTable.QUERY_COLUMNS,
				whereClause, whereArgs, null, null, null);
		try {
			if (cursor.moveToNext()) {
				legend = new BehaviorLegend(teacher, type);
				legend.initFromCursor(cursor);
				legend.setLabel(cursor.getString(cursor.getColumnIndex("label")));
				legend.inflate();
			}
		} finally {
			cursor.close();
		}
		return legend;
	}

	/**
	 * Get the behaviors of the class, without deleted ones.
	 */
	public ArrayList<BehaviorLegend> loadBehaviorLegends(SchoolClass theClass) {
		return loadBehaviorLegends(theClass, false);
	}

	private ContentValues initBehaviorLegendContent(BehaviorLegend legend) {
		// Both owner ids are written, and the type is stored as its integer code.
		final ContentValues values = legend.initRootContent();
		values.put("type", legend.getType().toInteger());
		values.put("teacherid", legend.getTeacherId());
		values.put("classid", legend.getClassId());
		values.put("label", legend.getLabel());
		return values;
	}

	public long insertBehaviorLegend(BehaviorLegend legend) {
		legend.deflate();
		final ContentValues values = initBehaviorLegendContent(legend);
		// Returns the new id or -1; the id is copied back only on success.
		long rowId = getDb().insert("behaviorlegend", null, values);
		if (rowId != -1)
			legend.setLocalId(rowId);
		return rowId;
	}

	public long updateBehaviorLegend(BehaviorLegend legend) {
		legend.deflate();
		final ContentValues values = initBehaviorLegendContent(legend);
		final String[] whereArg = {
			String.valueOf(legend.getLocalId())
		};
		// Returns the number of rows updated.
		return getDb().update("behaviorlegend",
				values, "_id=?", whereArg);
	}


    // Falls back to the teacher's legends when the class has none of its own
    public ArrayList<BehaviorLegend> loadBehaviorLegends(SchoolClass sc, boolean withDeleted) {
        ArrayList<BehaviorLegend> legends = _loadBehaviorLegends(null, sc, withDeleted);
        // The teacher's legends are used only when the class has no rows at all and a teacher is
        // attached.
        if (legends.isEmpty() && sc.getTeacher() != null)
            legends = _loadBehaviorLegends(sc.getTeacher(), null, withDeleted);
        return legends;
    }

    /**
     * Uses the class id when a class is given, otherwise the teacher id; with both null it reports
     * through Utils.wtf and returns an empty list.
     */
    private ArrayList<BehaviorLegend> _loadBehaviorLegends(Teacher teacher, SchoolClass sc,
                                                           boolean withDeleted) {
        ArrayList<BehaviorLegend> legends = new ArrayList<BehaviorLegend>();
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
                BehaviorLegend legend = new BehaviorLegend(teacher, sc, Behavior.BehaviorType.fromInteger(type));
                legend.initFromCursor(cursor);
                legend.setLabel(cursor.getString(cursor.getColumnIndex("label")));
                legend.inflate();
                legends.add(legend);
            }
        } finally {
            cursor.close();
        }

        // SQL orders by type; the list is re-sorted with Legend.Comparator.
        Collections.sort(legends, new Legend.Comparator());
        return legends;
    }
    private ContentValues initGradingLegendContent(GradingLegend legend) {
        // Stores the weight alongside the label, type code and both owner ids.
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
        // Returns the new id or -1; the id is copied back only on success.
        long id = getDb().insert("gradinglegend", null, values);
        if (id != -1)
            legend.setLocalId(id);
        return id;
    }

    public long updateGradingLegend(GradingLegend legend) {
        legend.deflate();
        ContentValues values = initGradingLegendContent(legend);

        String[] whereArgs = new String[]{String.valueOf(legend.getLocalId())};
        // Returns the number of rows updated.
        int rows = getDb().update("gradinglegend", values, "_id=?", whereArgs);

        return rows;
    }

    /**
     * Teacher-scoped lookup by grading type, or null; the label and weight are read.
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
     * Class-scoped lookup by grading type, with no fallback to the teacher.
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

    public ArrayList<GradingLegend> loadGradingLegends(SchoolClass sc) {
        // Flagged legends are left out.
        return loadGradingLegends(sc, false);
    }

    // Falls back to the teacher's legends when the class has none of its own
    public ArrayList<GradingLegend> loadGradingLegends(SchoolClass sc, boolean withDeleted) {
        // Falls back to the teacher's legends only when the class has no rows and a teacher is
        // attached.
        ArrayList<GradingLegend> legends = _loadGradingLegends(null, sc, withDeleted);
        if (legends.isEmpty() && sc.getTeacher() != null)
            legends = _loadGradingLegends(sc.getTeacher(), null, withDeleted);
        return legends;
    }

    /**
     * Uses the class id when a class is given, otherwise the teacher id; with both null it reports
     * through Utils.wtf and returns an empty list.
     */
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

        // SQL orders by type; the list is re-sorted with Legend.Comparator.
        Collections.sort(legends, new Legend.Comparator());
        return legends;
    }

    /*---------------------------------------- CLASS NOTES ----------------------------------------*/

    private ContentValues initClassNoteContent(ClassNote note) {
        // One note per class and date; the text goes in the text column.
        ContentValues values = note.initRootContent();
        values.put("date", note.getDate());
        values.put("classid", note.getClassId());
        values.put("text", note.getText());
        return values;
    }

    public long insertClassNote(ClassNote note) {
        note.deflate();

        ContentValues values = initClassNoteContent(note);
        // Returns the new id or -1; the id is copied back only on success.
        long id = getDb().insert("classnote", null, values);
        if (id != -1)
            note.setLocalId(id);
        return id;
    }

    public long updateClassNote(ClassNote note) {
        note.deflate();
        ContentValues values = initClassNoteContent(note);

        String[] whereArgs = new String[]{String.valueOf(note.getLocalId())};
        // Returns the number of rows updated.
        int rows = getDb().update("classnote", values, "_id=?", whereArgs);

        return rows;
    }

    public long deleteClassNote(ClassNote note) {
        String[] whereArgs = new String[]{String.valueOf(note.getLocalId())};
        // Hard delete by local id; returns 0 or 1.
        return getDb().delete("classnote", "_id=?", whereArgs);
    }

    /**
     * The class is wrapped in a one-element list because the deserializer links each note to a
     * class from that list. Flagged notes are included.
     */
    public ArrayList<ClassNote> loadModifiedClassNotes(SchoolClass sc, long lastSync) {
        String[] selectionArgs = new String[]{
                String.valueOf(sc.getLocalId()),
                String.valueOf(lastSync)
        };
        String selection = "classid=? AND updated>?";
        ArrayList<SchoolClass> classes = new ArrayList<SchoolClass>(1);
        classes.add(sc);
        return loadClassNotes(classes, selection, selectionArgs, true);
    }

    /**
     * Reads notes in date order and links each to its class from the given list.
     */
    private ArrayList<ClassNote> loadClassNotes(ArrayList<SchoolClass> classes,
                                                String selection, String[] selectionArgs,
                                                boolean withDeleted) {
        ArrayList<ClassNote> notes = new ArrayList<ClassNote>();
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

    /**
     * The note is linked to the first class in the list with its class id. A note whose class is
     * missing from the list fails the assertion and keeps no class.
     */
    private ClassNote deserializeClassNote(ArrayList<SchoolClass> classes, Cursor cursor) {
        ClassNote note = new ClassNote();
        note.initFromCursor(cursor);
        note.setDate(cursor.getLong(cursor.getColumnIndex("date")));
        note.setClassId(cursor.getLong(cursor.getColumnIndex("classid")));
        note.setText(cursor.getString(cursor.getColumnIndex("text")));
        note.inflate();

        for (SchoolClass sc : classes) {
            if (sc.getLocalId() == note.getClassId()) {
                note.setSchoolClass(sc);
                break;
            }
        }
        Utils.assertTrue(note.getSchoolClass() != null);
        return note;
    }

    /**
     * Non-deleted notes of the class on an exact date.
     */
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
        // Expects at most one note per class and date.
        Utils.assertTrue(notes.size() <= 1);
        return notes.isEmpty() ? null : notes.get(0);
    }

    /**
     * With sc null the query covers every class, so the classes list must hold each class whose
     * notes fall in the period.
     */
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

        return loadClassNotes(classes, selection, selectionArgs, false);
    }

    /**
     * Any class note, flagged ones included.
     */
    public boolean hasClassNotes() {
        return DatabaseUtils.queryNumEntries(getDb(), "classnote") > 0;
    }

    /**
     * A COUNT of non-deleted notes for the class on that date.
     */
    public boolean hasClassNote(SchoolClass sc, long date) {
        String[] selectionArgs = new String[]{
                String.valueOf(sc.getLocalId()),
                String.valueOf(date)
        };

        String where = "classid=? AND date=? AND (flags & 2) = 0";
        return DatabaseUtils.queryNumEntries(getDb(), "classnote", where, selectionArgs) > 0;
    }

    // Builds an SQL list of the classes' ids, e.g. "(1,2,3)"
    private String _classesString(ArrayList<SchoolClass> classes) {
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        for (SchoolClass cls : classes) {
            sb.append(cls.getLocalId());
            sb.append(",");
        }
        // An empty list gives "()"; SQLite accepts an empty IN list and matches nothing.
        if (sb.length() > 1)
            sb.deleteCharAt(sb.length()-1);
        sb.append(")");
        return sb.toString();
    }

    /**
     * With an empty search text, notes that have text or have the flag value 8 set are returned;
     * otherwise notes whose text contains the search text. SQLite's LIKE ignores case for ASCII
     * letters, so "mat" matches "Math test".
     */
    public ArrayList<ClassNote> loadClassNotesMatchingString(ArrayList<SchoolClass> classes,
                                                              String string) {
        String select = _classesString(classes);
        String selection;
        String[] selectionArgs;

        if (TextUtils.isEmpty(string)) {
            selection = "classid IN " + select + " AND " +
                    "(text <> '' OR flags & ? <> 0)";

            selectionArgs = new String[]{
                    String.valueOf(8L)
            };
        } else {
            selection = "classid IN " + select + " AND " +
                    "text LIKE '%' || ? || '%' " +
                    " AND text <> ''";

            selectionArgs = new String[]{string};
        }

        return loadClassNotes(classes, selection, selectionArgs, false);
    }

    /*---------------------------------------- STUDENT NOTES ----------------------------------------*/

    private ContentValues initStudentNoteContent(StudentNote note) {
        // One row per student, class and date; class notes live in a separate table.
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
        // Returns the new id or -1; the id is copied back only on success.
        long id = getDb().insert("studentnote", null, values);
        if (id != -1)
            note.setLocalId(id);
        return id;
    }

    public long updateStudentNote(StudentNote note) {
        note.deflate();
        ContentValues values = initStudentNoteContent(note);

        String[] whereArgs = new String[]{String.valueOf(note.getLocalId())};
        // Returns the number of rows updated.
        int rows = getDb().update("studentnote", values, "_id=?", whereArgs);
        return rows;
    }

    public long deleteStudentNote(StudentNote note) {
        String[] whereArgs = new String[]{String.valueOf(note.getLocalId())};
        // Hard delete by local id; returns 0 or 1.
        return getDb().delete("studentnote", "_id=?", whereArgs);
    }

    /**
     * Includes flagged notes; isPrivileged decides whether private or non-private notes are
     * returned.
     */
    public ArrayList<StudentNote> loadModifiedStudentNotes(Student student, SchoolClass sc,
                                                           boolean isPrivileged,
                                                           long lastSync) {
        String[] selectionArgs = new String[]{
                String.valueOf(student.getLocalId()),
                String.valueOf(sc.getLocalId()),
                String.valueOf(lastSync)
        };
        String selection = "studentid=? AND classid=? AND updated>?";
        ArrayList<SchoolClass> classes = new ArrayList<SchoolClass>(1);
        classes.add(sc);
        return loadStudentNotes(student, classes, selection, selectionArgs, isPrivileged, true);
    }

    /**
     * Appends the private test and its mask as the last argument, then the flag-2 test, which
     * takes no argument. Example: arguments student, class, stamp become student, class, stamp,
     * F_PRIVATE.
     */
    private ArrayList<StudentNote> loadStudentNotes(Student student, ArrayList<SchoolClass> classes,
                                                    String selection, String[] selectionArgs,
                                                    boolean isPrivileged, boolean withDeleted) {
        ArrayList<StudentNote> notes = new ArrayList<StudentNote>();
        selection += _selectPrivate(isPrivileged);
        // the private-selection clause takes the private flag as its last argument
        selectionArgs = Arrays.copyOf(selectionArgs, selectionArgs.length + 1);
        selectionArgs[selectionArgs.length - 1] = String.valueOf(StudentNote.F_PRIVATE);
        // Added after the private fragment; it binds nothing, so the mask stays in the right
        // place.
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

    /**
     * Attaches the given student and the first class in the list whose id matches; the assertion
     * expects that class to be present.
     */
    private StudentNote deserializeStudentNote(Student student,
                                               ArrayList<SchoolClass> classes, Cursor cursor) {
        StudentNote note = new StudentNote();
        note.initFromCursor(cursor);
        note.setDate(cursor.getLong(cursor.getColumnIndex("date")));
        note.setStudentId(cursor.getLong(cursor.getColumnIndex("studentid")));
        note.setClassId(cursor.getLong(cursor.getColumnIndex("classid")));
        note.setText(cursor.getString(cursor.getColumnIndex("text")));
        note.inflate();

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

    /**
     * Expects at most one note per student, class, date and privacy state.
     */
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
        Utils.assertTrue(notes.size() <= 1);
        return notes.isEmpty() ? null : notes.get(0);
    }

    /**
     * With scFilter null, the student's notes from every class come back, so classes must hold all
     * of them.
     */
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

        return loadStudentNotes(student, classes, selection, selectionArgs, isPrivileged, false);
    }

    /**
     * Any student's note of the chosen privacy state in the class on that date.
     */
    public boolean hasStudentNote(SchoolClass sc, long date, boolean isPrivileged) {
        String selection = "classid=? AND date=?" + _selectPrivate(isPrivileged) +
                " AND (flags & 2) = 0";
        String[] selectionArgs = new String[]{
                String.valueOf(sc.getLocalId()),
                String.valueOf(date),
                String.valueOf(StudentNote.F_PRIVATE)
        };
        return DatabaseUtils.queryNumEntries(getDb(), "studentnote", selection, selectionArgs) > 0;
    }

    /**
     * One student's note of the chosen privacy state in the class on that date.
     */
    public boolean hasStudentNote(Student student, SchoolClass sc, long date, boolean isPrivileged) {
        String selection = "studentid=? AND classid=? AND date=?" + _selectPrivate(isPrivileged) +
                " AND (flags & 2) = 0";
        String[] selectionArgs = new String[]{
                String.valueOf(student.getLocalId()),
                String.valueOf(sc.getLocalId()),
                String.valueOf(date),
                String.valueOf(StudentNote.F_PRIVATE)
        };
        return DatabaseUtils.queryNumEntries(getDb(), "studentnote", selection, selectionArgs) > 0;
    }

    /**
     * Builds the class id list the same way as _classesString. An empty search text matches notes
     * with text or the flag value 8 set; otherwise a case-insensitive substring match on the text
     * is used.
     */
    public ArrayList<StudentNote> loadStudentNotesMatchingString(Student student,
                                                                 ArrayList<SchoolClass> classes,
                                                                 String string,
                                                                 boolean isPrivileged) {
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
        // schoolyear holds the term name; classid 0 marks a teacher-wide symbol.
        ContentValues values = symbol.initRootContent();
        values.put("teacherid", symbol.getTeacherId());
        values.put("classid", symbol.getClassId());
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
        // Returns the new id or -1; the id is copied back only on success.
        long id = getDb().insert("gradingsymbol", null, values);
        if (id != -1)
            symbol.setLocalId(id);
        return id;
    }

    public long updateGradingSymbol(GradingSymbol symbol) {
        symbol.deflate();
        ContentValues values = initGradingSymbolContent(symbol);

        String[] whereArgs = new String[]{String.valueOf(symbol.getLocalId())};
        // Returns the number of rows updated.
        int rows = getDb().update("gradingsymbol", values, "_id=?", whereArgs);

        return rows;
    }

    /**
     * Builds each symbol with the given teacher and no class.
     */
    private ArrayList<GradingSymbol> loadGradingSymbols(Teacher teacher,
                                                        String selection, String[] selectionArgs,
                                                        boolean withDeleted) {
        ArrayList<GradingSymbol> symbols = new ArrayList<GradingSymbol>();
        if (!withDeleted)
            selection += " AND (flags & 2) = 0";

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
    /**
     * Builds each symbol with the class and the class's teacher, which may be null.
     */
    private ArrayList<GradingSymbol> loadGradingSymbols(SchoolClass sc,
                                                        String selection, String[] selectionArgs,
                                                        boolean withDeleted) {
        ArrayList<GradingSymbol> symbols = new ArrayList<GradingSymbol>();
        if (!withDeleted)
            selection += " AND (flags & 2) = 0";

        Cursor cursor = getDb().query("gradingsymbol",
                DbContract.GradingSymbolTable.QUERY_COLUMNS,
                selection,
                selectionArgs,
                null,
                null,
                null);

        try {
            while (cursor.moveToNext()) {
                GradingSymbol symbol = deserializeGradingSymbol(sc.getTeacher(), sc, cursor);
                symbols.add(symbol);
            }
        } finally {
            cursor.close();
        }

        return symbols;
    }

    /**
     * The teacherid and classid columns are copied even though the constructor already took the
     * objects.
     */
    private GradingSymbol deserializeGradingSymbol(Teacher teacher, SchoolClass sc, Cursor cursor) {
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
        // classid=0 selects only symbols not bound to a class.
        String selection = "teacherid=? AND classid=0";
        String[] selectionArgs = new String[]{
                String.valueOf(teacher.getLocalId())
        };

        ArrayList<GradingSymbol> symbols = loadGradingSymbols(teacher, selection, selectionArgs,
                withDeleted);
        Collections.sort(symbols, new GradingSymbol.Comparator());
        return symbols;
    }

	public ArrayList<GradingSymbol> loadGradingSymbols(SchoolClass schoolClass, boolean includeHidden) {
		// includeHidden is passed as withDeleted, so true keeps rows with flag 2.
		ArrayList<GradingSymbol> gradingSymbols = loadGradingSymbols(schoolClass, "classid=?", new String[]{String.valueOf(schoolClass.getLocalId())}, includeHidden);
		Collections.sort(gradingSymbols, new GradingSymbol.Comparator());
		return gradingSymbols;
	}

	private ContentValues initPhotoContent(Photo photo) {
		// The bytes column is not written here; savePhotoBytes writes it separately, so
		// updatePhoto leaves stored bytes unchanged.
		ContentValues values = photo.initRootContent();

		values.put("schoolyear", photo.getTermName());
		values.put("type", photo.getType().toInteger());
		values.put("firstname", photo.getFirstName());
		values.put("lastname", photo.getLastName());
		values.put("name", photo.getName());
		values.put("date", photo.getDate());

		return values;
	}

	public long insertPhoto(Photo photo) {
		long rowId;
		photo.deflate();
		ContentValues values = initPhotoContent(photo);

		// Returns the new id or -1; the id is copied back only on success.
		if ((rowId = getDb().insert("photo", null, values)) != -1) {
			photo.setLocalId(rowId);
		}
		return rowId;
	}

	public long updatePhoto(Photo photo) {
		long rowsAffected;
		photo.deflate();
		ContentValues values = initPhotoContent(photo);
		String[] whereArgs = new String[] { String.valueOf(photo.getLocalId()) };

		// Returns the number of rows updated.
		rowsAffected = getDb().update("photo", values, "_id=?", whereArgs);
		return rowsAffected;
	}

	/**
	 * Returns the stored bytes for the local id, or null when no row matches. No flag test is
	 * applied.
	 */
	public byte[] loadPhotoBytes(long id) {
		String[] whereArgs = new String[] { String.valueOf(id) };

		Cursor c = getDb().query("photo", DbContract.PhotoTable.QUERY_COLUMNS, "_id=?", whereArgs, null, null, null);
		try {
			// The loop returns on its first row, so at most one row is read.
			while (c.moveToNext()) {
				return c.getBlob(c.getColumnIndex("bytes"));
			}
			return null;
		} finally {
			c.close();
		}
	}

	/**
	 * Writes only by update, so insertPhoto must have created the row first; when no row has that
	 * id, the failure is only logged.
	 */
	public void savePhotoBytes(byte[] bytes, long id) {
		ContentValues values = new ContentValues();

		values.put("bytes", bytes);

		String[] whereArgs = new String[] { String.valueOf(id) };
		int rowsAffected = getDb().update("photo", values, "_id=?", whereArgs);
		if (rowsAffected == 0) {
			Log.e("SavePhotoBytes", "Failed to update");
		}
	}

	public Photo loadPhoto(long id) {
		// Skips rows with flag 2 and returns the first match or null.
		ArrayList<Photo> photos = loadPhotos("_id=?", new String[] { String.valueOf(id) }, false);

		return (photos.isEmpty() ? null : photos.get(0));
	}

	// Comparison for a selection: a bound argument, or IS NULL when the value is missing.
	private String _equals(String arg) {
		// Example: a null first name yields " IS NULL" and binds nothing, while "Ann" yields "=?"
		// and must be followed by adding "Ann" to the arguments.
		if (arg != null) {
			return "=?";
		}
		return " IS NULL";
	}

	/**
	 * Each argument is added only for the non-null fields, in the same order as the _equals calls,
	 * so placeholders and arguments stay aligned. Example: first name "Ann" with null last name
	 * gives "firstname=? AND lastname IS NULL".
	 */
	public Photo loadPhoto(PhotoObject.ImageType type, String firstName, String lastName, String name, String term, long date) {
		String selection = "type=?" +
				" AND firstname" + _equals(firstName) +
				" AND lastname" + _equals(lastName) +
				" AND name" + _equals(name) +
				" AND schoolyear" + _equals(term) +
				" AND date=?";

		ArrayList<String> args = new ArrayList<String>();
		args.add(String.valueOf(type.toInteger()));
		if (firstName != null) {
			args.add(firstName);
		}
		if (lastName != null) {
			args.add(lastName);
		}
		if (name != null) {
			args.add(name);
		}
		if (term != null) {
			args.add(term);
		}
		args.add(String.valueOf(date));

		ArrayList<Photo> photos = loadPhotos(selection, args.toArray(new String[] {}), false);

		Collections.sort(photos, new Photo.Comparator());

		// After sorting with Photo.Comparator, the last photo in that order is returned.
		return (photos.isEmpty() ? null : photos.get(photos.size() - 1));
	}

	public Photo loadPhoto(PhotoObject.ImageType type, String uuid) {
		// Matches the uuid ignoring letter case and returns the last photo after sorting.
		String selection = "type=?" +
				" AND uuid COLLATE NOCASE" + "=?";

		ArrayList<String> args = new ArrayList<String>();
		args.add(String.valueOf(type.toInteger()));
		args.add(uuid);

		ArrayList<Photo> photos = loadPhotos(selection, args.toArray(new String[] {}), false);

		Collections.sort(photos, new Photo.Comparator());

		return (photos.isEmpty() ? null : photos.get(photos.size() - 1));
	}

	private ArrayList<Photo> loadPhotos(String selection, String[] args, boolean includingHidden) {
		ArrayList<Photo> photos = new ArrayList<Photo>();

		// Appends the flag-2 exclusion when includingHidden is false.
		if (!includingHidden) {
			selection += " AND (flags & 2) = 0";
		}

		Cursor c = getDb().query("photo", DbContract.PhotoTable.QUERY_COLUMNS, selection, args, null, null, null);
		try {
			while (c.moveToNext()) {
				photos.add(deserializePhoto(c));
			}
		} finally {
			c.close();
		}

		return photos;
	}

	private Photo deserializePhoto(Cursor c) {
		// The constructor arguments are placeholders; the type and every field are overwritten
		// from the row below.
		Photo photo = new Photo(PhotoObject.ImageType.User, null, null, null, null, 0L);

		photo.initFromCursor(c);
		photo.setType(PhotoObject.ImageType.fromInteger(c.getInt(c.getColumnIndex("type"))));
		photo.setFirstName(c.getString(c.getColumnIndex("firstname")));
		photo.setLastName(c.getString(c.getColumnIndex("lastname")));
		photo.setName(c.getString(c.getColumnIndex("name")));
		photo.setTermName(c.getString(c.getColumnIndex("schoolyear")));
		photo.setDate(c.getLong(c.getColumnIndex("date")));
		photo.inflate();

		return photo;
	}

	private ContentValues initStudentWebIdContent(StudentWebId studentWebId) {
		// The term id is stored in the teacherid column, and deserializeStudentWebId reads it back
		// from there.
		ContentValues values = studentWebId.initRootContent();

		values.put("studentid", studentWebId.getStudentId());
		values.put("teacherid", studentWebId.getTermId());

		return values;
	}

	public long insertStudentWebId(StudentWebId studentWebId) {
		long rowId;
		studentWebId.deflate();
		ContentValues values = initStudentWebIdContent(studentWebId);

		// Returns the new id or -1; the id is copied back only on success.
		if ((rowId = getDb().insert("studentwebid", null, values)) != -1) {
			studentWebId.setLocalId(rowId);
		}

		return rowId;
	}

	public long updateStudentWebId(StudentWebId studentWebId) {
		long rowsAffected;
		studentWebId.deflate();
		ContentValues values = initStudentWebIdContent(studentWebId);
		String[] whereArgs = new String[] { String.valueOf(studentWebId.getLocalId()) };

		// Returns the number of rows updated.
		rowsAffected = getDb().update("studentwebid", values, "_id=?", whereArgs);
		return rowsAffected;
	}

	private ArrayList<StudentWebId> loadStudentWebIds(String selection, String[] args, boolean includingHidden) {
		ArrayList<StudentWebId> studentWebIds = new ArrayList<StudentWebId>();

		if (!includingHidden) {
			// The joiner is added only after a non-empty selection.
			selection += (selection.isEmpty() ? "" : " AND ") + "(flags & 2) = 0";
		}

		Cursor c = getDb().query("studentwebid", DbContract.StudentWebIdTable.QUERY_COLUMNS, selection, args, null, null, null);
		try {
			while (c.moveToNext()) {
				studentWebIds.add(deserializeStudentWebId(c));
			}
		} finally {
			c.close();
		}

		return studentWebIds;
	}

	private StudentWebId deserializeStudentWebId(Cursor c) {
		StudentWebId studentWebId = new StudentWebId();

		studentWebId.initFromCursor(c);
		// The row's teacherid column becomes the term id.
		studentWebId.setStudentId(c.getLong(c.getColumnIndex("studentid")));
		studentWebId.setTermId(c.getLong(c.getColumnIndex("teacherid")));
		studentWebId.inflate();

		return studentWebId;
	}

	public ArrayList<StudentWebId> loadStudentWebIds(Student student) {
		// Non-deleted web ids of the student, sorted with StudentWebId.Comparator.
		ArrayList<StudentWebId> studentWebIds = loadStudentWebIds("studentid=?", new String[] { String.valueOf(student.getLocalId()) }, false);
		Collections.sort(studentWebIds, new StudentWebId.Comparator());
		return studentWebIds;
	}

	public boolean hasStudentWebId(long studentLocalId, long studentWebId) {
		// Counts every matching row, flagged ones included.
		long rowCount = DatabaseUtils.queryNumEntries(getDb(), "studentwebid", "studentid=? AND webid=?",
				new String[] { String.valueOf(studentLocalId), String.valueOf(studentWebId) });
		return rowCount > 0;
	}

	private ContentValues initEventContent(Event event) {
		// Example: exception dates 20240101 and 20240108 are stored as the text
		// [20240101,20240108]; weekdays are stored the same way.
		ContentValues values = event.initRootContent();

		values.put("fromuuid", event.getFromUuid());
		values.put("date", event.getDateInt());
		values.put("enddate", event.getEndDateInt());
		values.put("teacherid", event.getTeacherId());
		values.put("classid", event.getClassId());
		values.put("title", event.getTitle());
		values.put("endtime", event.getEndTime());
		values.put("exdates", new JSONArray(event.getExDates()).toString());
		values.put("frequency", event.getFrequency().toInteger());
		values.put("interval", event.getInterval());
		values.put("notes", event.getNotes());
		values.put("starttime", event.getStartTime());
		values.put("location", event.getLocation());
		values.put("url", event.getUrl());
		values.put("weekdays", new JSONArray(event.getWeekDays()).toString());
		values.put("weeknumber", event.getWeekNumber());

		return values;
	}

	public long insertEvent(Event event) {
		long rowId;
		event.deflate();
		ContentValues values = initEventContent(event);

		// Returns the new id or -1; the id is copied back only on success.
		if ((rowId = getDb().insert("event", null, values)) != -1) {
			event.setLocalId(rowId);
		}

		return rowId;
	}

	public long updateEvent(Event event) {
		long rowsAffected;
		event.deflate();
		ContentValues values = initEventContent(event);
		String[] whereArgs = new String[] { String.valueOf(event.getLocalId()) };

		// Returns the number of rows updated.
		rowsAffected = getDb().update("event", values, "_id=?", whereArgs);
		return rowsAffected;
	}

	public long deleteEvent(Event event) {
		String[] whereArgs = new String[] { String.valueOf(event.getLocalId()) };
		// Hard delete by local id; returns 0 or 1.
		return getDb().delete("event", "_id=?", whereArgs);
	}

	public ArrayList<Event> loadModifiedStudentPrivateEvents(long lastSynchUpTime) {
		// Events with the flag value 2048 set and updated strictly after the stamp,
		// flagged-deleted ones included; no teacher or class is attached.
		return loadEvents(null, null, "flags & ? <> 0 AND updated>?", new String[] { String.valueOf(2048L), String.valueOf(lastSynchUpTime) }, true);
	}

	public ArrayList<Event> loadModifiedNoClassEvents(Teacher teacher, long lastSynchUpTime) {
		// Teacher events with no class, including flagged ones, with the teacher attached.
		String[] args = new String[] { String.valueOf(teacher.getLocalId()), String.valueOf(lastSynchUpTime) };

		ArrayList<Teacher> teachers = new ArrayList<Teacher>(1);
		teachers.add(teacher);

		return loadEvents(teachers, null, "teacherid=? AND classid=0 AND updated>?", args, true);
	}

	public ArrayList<Event> loadModifiedEvents(SchoolClass schoolClass, long lastSynchUpTime) {
		// The class's teacher, which may be null, and the class are passed for linking.
		String[] args = new String[] { String.valueOf(schoolClass.getLocalId()), String.valueOf(lastSynchUpTime) };

		ArrayList<Teacher> teachers = new ArrayList<Teacher>(1);
		teachers.add(schoolClass.getTeacher());

		ArrayList<SchoolClass> classes = new ArrayList<SchoolClass>(1);
		classes.add(schoolClass);

		return loadEvents(teachers, classes, "classid=? AND updated>?", args, true);
	}

	public ArrayList<Event> loadModifiedEvents(long lastSynchUpTime) {
		// All events updated strictly after the stamp, flagged ones included.
		return loadEvents(null, null, "updated>?", new String[] { String.valueOf(lastSynchUpTime) }, true);
	}

	/**
	 * With eventRegistrations true, events that have at least one registration are read first.
	 * Then events whose flag value 2048 is set (true) or clear (false) are added, but events of
	 * classes missing from the list are skipped. The classes list must be non-null.
	 */
	public ArrayList<Event> loadAllEvents(ArrayList<Teacher> teachers, ArrayList<SchoolClass> classes, boolean eventRegistrations) {
		ArrayList<Event> events = new ArrayList<Event>();

		if (eventRegistrations) {
			// The uuid is compared ignoring letter case; DISTINCT keeps one row per event even
			// with several registrations.
			String sql = "SELECT DISTINCT a.* FROM event a INNER JOIN eventregistration b ON a.uuid COLLATE NOCASE" + "=b.eventuuid";

			Cursor c = getDb().rawQuery(sql, null);
			try {
				while (c.moveToNext()) {
					events.add(deserializeEvent(teachers, classes, c));
				}
			} finally {
				c.close();
			}
		}

		// The flag value 2048 is bound as an argument; rows with flag 2 are excluded.
		ArrayList<Event> otherEvents = loadEvents(teachers, classes, "flags & ? " + (eventRegistrations ? "<>" : "=") + " 0", new String[] { String.valueOf(2048L) }, false);

		// Maps class ids so the filter below can test membership without scanning the list.
		LongSparseArray<SchoolClass> mapClasses = new LongSparseArray<SchoolClass>();
		for (SchoolClass schoolClass : classes) {
			mapClasses.append(schoolClass.getLocalId(), schoolClass);
		}

		// skip events of classes that were not passed in
		for (Event event : otherEvents) {
			long classId = event.getClassId();
			// Events with class id 0 are kept whatever classes were passed.
			if (classId != 0L) {
				SchoolClass schoolClass = mapClasses.get(classId);
				if (schoolClass == null) {
					continue;
				}
			}
			events.add(event);
		}

		// Both parts are sorted together with Event.Comparator(true).
		Collections.sort(events, new Event.Comparator(true));

		return events;
	}

	/**
	 * Events the student is registered for, matched by the student's web id; no flag test is
	 * applied.
	 */
	public ArrayList<Event> loadRegisteredEvents(ArrayList<Teacher> teachers, ArrayList<SchoolClass> classes, Student student) {
		ArrayList<Event> events = new ArrayList<Event>();

		String sql = "SELECT DISTINCT a.* FROM event a "
				+"INNER JOIN eventregistration b "
				+"ON a.uuid COLLATE NOCASE=b.eventuuid AND b.studentwebid=?";

		Cursor c = getDb().rawQuery(sql, new String[] { String.valueOf(student.getWebId()) } );
		try {
			while (c.moveToNext()) {
				events.add(deserializeEvent(teachers, classes, c));
			}
			Collections.sort(events, new Event.Comparator(true));
		} finally {
			c.close();
		}

		return events;
	}

	public boolean hasNoClassEvents() {
		// Counts events with class id 0, flagged ones included.
		long rowCount = DatabaseUtils.queryNumEntries(getDb(), "event", "classid=0", null);
		return rowCount > 0;
	}

	private ArrayList<Event> loadEvents(ArrayList<Teacher> teachers, ArrayList<SchoolClass> classes, String selection, String[] args, boolean includingHidden) {
		ArrayList<Event> events = new ArrayList<Event>();

		if (!includingHidden) {
			// Handles a null selection, so callers may pass none.
			selection = (selection == null ? "(flags & 2) = 0" : selection + " AND (flags & 2) = 0");
		}

		// Ordered by date in SQL, then re-sorted with Event.Comparator(true).
		Cursor c = getDb().query("event", DbContract.EventTable.QUERY_COLUMNS, selection, args, null, null, "date");
		try {
			while (c.moveToNext()) {
				events.add(deserializeEvent(teachers, classes, c));
			}
		} finally {
			c.close();
		}

		Collections.sort(events, new Event.Comparator(true));

		return events;
	}

	private Event deserializeEvent(ArrayList<Teacher> teachers, ArrayList<SchoolClass> classes, Cursor c) {
		Event event = new Event();
		Gson gson = WebRequest.getGson();

		event.initFromCursor(c);

		event.setFromUuid(c.getString(c.getColumnIndex("fromuuid")));
		event.setDateInt(c.getInt(c.getColumnIndex("date")));
		event.setEndDateInt(c.getInt(c.getColumnIndex("enddate")));
		event.setTeacherId(c.getLong(c.getColumnIndex("teacherid")));
		event.setClassId(c.getLong(c.getColumnIndex("classid")));
		event.setTitle(c.getString(c.getColumnIndex("title")));
		event.setEndTime(c.getLong(c.getColumnIndex("endtime")));
		// Expects the exdates and weekdays columns to hold JSON array text, as initEventContent
		// writes.
		Integer[] exDates = gson.fromJson(c.getString(c.getColumnIndex("exdates")), Integer[].class);
		event.setExDates(new ArrayList<Integer>(Arrays.asList(exDates)));
		event.setFrequency(Event.Frequency.fromInteger(c.getInt(c.getColumnIndex("frequency"))));
		event.setInterval(c.getInt(c.getColumnIndex("interval")));
		event.setNotes(c.getString(c.getColumnIndex("notes")));
		event.setStartTime(c.getLong(c.getColumnIndex("starttime")));
		event.setLocation(c.getString(c.getColumnIndex("location")));
		event.setUrl(c.getString(c.getColumnIndex("url")));
		Integer[] weekDays = gson.fromJson(c.getString(c.getColumnIndex("weekdays")), Integer[].class);
		event.setWeekDays(new ArrayList<Integer>(Arrays.asList(weekDays)));
		event.setWeekNumber(c.getInt(c.getColumnIndex("weeknumber")));

		event.inflate();

		// Links the event to the teacher and class with matching ids from the given lists; when
		// nothing matches, the link stays unset.
		if (teachers != null) {
			for (Teacher teacher : teachers) {
				if (teacher.getLocalId() == event.getTeacherId()) {
					event.setTeacher(teacher);
				}
			}
		}
		if (classes != null) {
			for (SchoolClass schoolClass : classes) {
				if (schoolClass.getLocalId() == event.getClassId()) {
					event.setSchoolClass(schoolClass);
				}
			}
		}

		// In debug checks an event must be linked to a teacher or class unless the app is in
		// admin, student or all-school calendar mode, or the event is another school's.
		Utils.debugAssert(App.getInstance().isAdmin() ||
				App.getInstance().isStudent() ||
				App.getInstance().isAllSchoolCalendar() ||
				event.getTeacher() != null ||
				event.getSchoolClass() != null ||
				event.isOtherSchoolEvent());

		return event;
	}

	public ArrayList<Event> loadEvents(SchoolClass schoolClass) {
		// Returns the class's events and every event with no class, without flagged ones.
		String[] args = new String[] { String.valueOf(schoolClass.getLocalId()) };

		ArrayList<Teacher> teachers = new ArrayList<Teacher>(1);
		teachers.add(schoolClass.getTeacher());

		ArrayList<SchoolClass> classes = new ArrayList<SchoolClass>(1);
		classes.add(schoolClass);

		return loadEvents(teachers, classes, "(classid=?" + " OR classid=0)", args, false);
	}

	/**
	 * Matches either the web id or the uuid, ignoring letter case, and expects at most one result;
	 * teacher and class are optional and only used for linking.
	 */
	public Event loadEventById(Teacher teacher, SchoolClass schoolClass, long webId, String uuid) {
		String[] args = new String[] { String.valueOf(webId), uuid };

		ArrayList<Teacher> teachers = null;
		if (teacher != null) {
			teachers = new ArrayList<Teacher>(1);
			teachers.add(teacher);
		}

		ArrayList<SchoolClass> classes = null;
		if (schoolClass != null) {
			classes = new ArrayList<SchoolClass>(1);
			classes.add(schoolClass);
		}

		ArrayList<Event> events = loadEvents(teachers, classes, "(webid=? OR uuid COLLATE NOCASE" + "=?)", args, false);

		Utils.assertTrue(!(events.size() > 1));
		return (events.isEmpty() ? null : events.get(0));
	}

	private ContentValues initDeactivationContent(Deactivation deactivation) {
		// No initRootContent here, so only date, studentid and classid are written and there are
		// no root columns or flags.
		ContentValues values = new ContentValues();

		values.put("date", deactivation.getDateInt());
		values.put("studentid", deactivation.getStudentId());
		values.put("classid", deactivation.getClassId());

		return values;
	}

	public long insertDeactivation(Deactivation deactivation) {
		long rowId;
		deactivation.deflate();
		ContentValues values = initDeactivationContent(deactivation);

		// Returns the new id or -1; the id is copied back only on success.
		if ((rowId = getDb().insert("deactivation", null, values)) != -1) {
			deactivation.setLocalId(rowId);
		}

		return rowId;
	}

	public long updateDeactivation(Deactivation deactivation) {
		long rowsAffected;
		deactivation.deflate();
		ContentValues values = initDeactivationContent(deactivation);
		String[] whereArgs = new String[] { String.valueOf(deactivation.getLocalId()) };

		// Returns the number of rows updated.
		rowsAffected = getDb().update("deactivation", values, "_id=?", whereArgs);
		return rowsAffected;
	}

	public long deleteDeactivation(Deactivation deactivation) {
		String[] whereArgs = new String[] { String.valueOf(deactivation.getLocalId()) };
		// Hard delete by local id; returns 0 or 1.
		return getDb().delete("deactivation", "_id=?", whereArgs);
	}

	/**
	 * Expects at most one deactivation for a date, student and class.
	 */
	public Deactivation loadDeactivation(int dateInt, Student student, SchoolClass schoolClass) {
		ArrayList<Deactivation> deactivations = loadDeactivations("date=? AND studentid=? AND classid=?",
				new String[] { String.valueOf(dateInt), String.valueOf(student.getLocalId()), String.valueOf(schoolClass.getLocalId()) });

		Utils.assertTrue(!(deactivations.size() > 1));
		return (deactivations.isEmpty() ? null : deactivations.get(0));
	}

	/**
	 * Expects at most one deactivation of the student in the class, across all dates.
	 */
	public Deactivation loadDeactivation(Student student, SchoolClass schoolClass) {
		ArrayList<Deactivation> deactivations = loadDeactivations("studentid=? AND classid=?",
				new String[] { String.valueOf(student.getLocalId()), String.valueOf(schoolClass.getLocalId()) });

		Utils.assertTrue(!(deactivations.size() > 1));
		return (deactivations.isEmpty() ? null : deactivations.get(0));
	}

	public ArrayList<Deactivation> loadDeactivations(SchoolClass schoolClass) {
		// Every deactivation of the class; there are no flags to filter on.
		return loadDeactivations("classid=?", new String[] { String.valueOf(schoolClass.getLocalId()) });
	}

	public ArrayList<Deactivation> loadAllDeactivations() {
		// A null selection reads every row; loadDeactivations never appends to the selection, so
		// null is allowed.
		return loadDeactivations(null, null);
	}

	private ArrayList<Deactivation> loadDeactivations(String selection, String[] args) {
		ArrayList<Deactivation> deactivations = new ArrayList<Deactivation>();

		// No flag test is added, and the rows come back unsorted.
		Cursor c = getDb().query("deactivation", DbContract.DeactivationTable.QUERY_COLUMNS, selection, args, null, null, null);
		try {
			while (c.moveToNext()) {
				deactivations.add(deserializeDeactivation(c));
			}
		} finally {
			c.close();
		}

		return deactivations;
	}

	private Deactivation deserializeDeactivation(Cursor c) {
		Deactivation deactivation = new Deactivation();

		// The local id is read straight from _id, since there is no initFromCursor call for this
		// table.
		deactivation.setLocalId(c.getLong(c.getColumnIndex("_id")));
		deactivation.setDateInt(c.getInt(c.getColumnIndex("date")));
		deactivation.setStudentId(c.getLong(c.getColumnIndex("studentid")));
		deactivation.setClassId(c.getLong(c.getColumnIndex("classid")));

		deactivation.inflate();

		return deactivation;
	}

	private ContentValues initAttendanceQuestionContent(AttendanceQuestion question) {
		// The question's position is stored in the _index column.
		ContentValues values = question.initRootContent();

		values.put("_index", question.getIndex());
		values.put("text", question.getText());
		values.put("value", question.getValue());
		values.put("classid", question.getClassId());

		return values;
	}

	public long insertAttendanceQuestion(AttendanceQuestion question) {
		long rowId;
		question.deflate();
		ContentValues values = initAttendanceQuestionContent(question);

		// Returns the new id or -1; the id is copied back only on success.
		if ((rowId = getDb().insert("attendancequestion", null, values)) != -1) {
			question.setLocalId(rowId);
		}

		return rowId;
	}

	public long updateAttendanceQuestion(AttendanceQuestion question) {
		long rowsAffected;
		question.deflate();
		ContentValues values = initAttendanceQuestionContent(question);
		String[] whereArgs = new String[] { String.valueOf(question.getLocalId()) };

		// Returns the number of rows updated.
		rowsAffected = getDb().update("attendancequestion", values, "_id=?", whereArgs);
		return rowsAffected;
	}

	public long deleteAttendanceQuestion(AttendanceQuestion question) {
		String[] whereArgs = new String[] { String.valueOf(question.getLocalId()) };
		// Hard delete by local id; returns 0 or 1.
		return getDb().delete("attendancequestion", "_id=?", whereArgs);
	}

	public AttendanceQuestion loadAttendanceQuestion(int index, SchoolClass schoolClass, boolean checkedOut) {
		// Selects by index, class and checkout state, with the mask as the last argument; no
		// flag-2 test is added. Expects at most one match.
		ArrayList<AttendanceQuestion> questions = loadAttendanceQuestions("_index=? AND classid=? AND " + _selectCheckout(checkedOut),
				new String[] { String.valueOf(index), String.valueOf(schoolClass.getLocalId()), String.valueOf(AttendanceQuestion.F_CHECKOUT) });

		Utils.assertTrue(!(questions.size() > 1));
		return (questions.isEmpty() ? null : questions.get(0));
	}


    public ArrayList<AttendanceQuestion> loadAttendanceQuestions(SchoolClass sclass, boolean checkout)
    {
        // The second argument fills a placeholder inside the _selectCheckout(checkout) fragment.
        // The argument order must match the order of the "?" marks: class id first, then 256.
        // Questions marked deleted (waiting for their upload) are left out.
        return loadAttendanceQuestions("classid=? AND flags & 2 = 0 AND " + _selectCheckout(checkout), new String[]{String.valueOf(sclass.getLocalId()), String.valueOf(AttendanceQuestion.F_CHECKOUT)});
    }

    public boolean hasAttendanceQuestions(SchoolClass sclass, boolean checkout) {
        // Loads the list and checks whether it is empty, rather than running a COUNT.
        return !loadAttendanceQuestions(sclass, checkout).isEmpty();
    }

    /**
     * Runs the given selection unchanged, sorts the questions with AttendanceQuestion.Comparator,
     * and closes the cursor after the sort.
     */
    private ArrayList<AttendanceQuestion> loadAttendanceQuestions(String query, String[] query_args)
    {
        ArrayList<AttendanceQuestion> questions = new ArrayList<>();
        Cursor cursor = getDb().query("attendancequestion", DbContract.AttendanceQuestionTable.QUERY_COLUMNS, query, query_args, null, null, null);
        try {
            while (cursor.moveToNext()) {
                questions.add(deserializeAttendanceQuestion(cursor));
            }
            Collections.sort(questions, new AttendanceQuestion.Comparator());
            return questions;
        } finally {
            cursor.close();
        }
    }

    public ArrayList<AttendanceQuestion> loadModifiedAttendanceQuestions(SchoolClass sclass, long updatedSince) {
        // Includes flagged rows and both checkout states, updated strictly after the stamp.
        return loadAttendanceQuestions("classid=? AND updated>?", new String[]{String.valueOf(sclass.getLocalId()), String.valueOf(updatedSince)});
    }

    private AttendanceQuestion deserializeAttendanceQuestion(Cursor cursor) {
        AttendanceQuestion question = new AttendanceQuestion();
        question.initFromCursor(cursor);
        // The local id is set again from _id after initFromCursor.
        question.setLocalId(cursor.getLong(cursor.getColumnIndex("_id")));
        question.setIndex(cursor.getInt(cursor.getColumnIndex("_index")));
        question.setText(cursor.getString(cursor.getColumnIndex("text")));
        question.setValue(cursor.getInt(cursor.getColumnIndex("value")));
        question.setClassId(cursor.getLong(cursor.getColumnIndex("classid")));
        question.inflate();
        return question;
    }

    // EventRegistration related database functions
    public long insertEventRegistration(EventRegistration eventRegistration) {
        // Returns the new id or -1; the id is copied back only on success.
        eventRegistration.deflate();
        ContentValues content = initEventRegistrationContent(eventRegistration);
        long rowId = getDb().insert("eventregistration", null, content);
        if (rowId != -1) {
            eventRegistration.setLocalId(rowId);
        }
        return rowId;
    }

    public long updateEventRegistration(EventRegistration eventRegistration) {
        eventRegistration.deflate();
        ContentValues content = initEventRegistrationContent(eventRegistration);
        String whereClause = "_id=?";
        String[] whereArgs = new String[]{String.valueOf(eventRegistration.getLocalId())};
        // Returns the number of rows updated, despite the variable name.
        long rowId = getDb().update("eventregistration", content, whereClause, whereArgs);
        return rowId;
    }

    public long deleteEventRegistration(EventRegistration eventRegistration) {
        String whereClause = "_id=?";
        String[] whereArgs = new String[]{String.valueOf(eventRegistration.getLocalId())};
        // Hard delete by local id; returns 0 or 1.
        long deleteCount = getDb().delete("eventregistration", whereClause, whereArgs);
        return deleteCount;
    }

    private ContentValues initEventRegistrationContent(EventRegistration eventRegistration) {
        // A registration links an event uuid and a student web id on one date int.
        ContentValues content = eventRegistration.initRootContent();
        content.put("eventuuid", eventRegistration.getEventUuid());
        content.put("studentwebid", eventRegistration.getStudentWebId());
        content.put("date", eventRegistration.getDateInt());
        return content;
    }

    private EventRegistration deserializeEventRegistration(Cursor cursor) {
        EventRegistration eventRegistration = new EventRegistration();
        eventRegistration.initFromCursor(cursor);
        eventRegistration.setEventUuid(cursor.getString(cursor.getColumnIndex("eventuuid")));
        eventRegistration.setDateInt(cursor.getInt(cursor.getColumnIndex("date")));
        eventRegistration.setStudentWebId(cursor.getLong(cursor.getColumnIndex("studentwebid")));
        eventRegistration.inflate();
        return eventRegistration;
    }

    /**
     * A null query with includeDeleted false becomes just the flag-2 test; rows come ordered by
     * date.
     */
    private ArrayList<EventRegistration> loadEventRegistrations(String query, String[] query_args, boolean includeDeleted)
    {
        ArrayList<EventRegistration> retVal = new ArrayList<>();
        if (! includeDeleted) {
            if (query == null) {
                query = "(flags & 2) = 0";
            } else {
                query += " AND (flags & 2) = 0";
            }
        }
        Cursor cursor = getDb().query("eventregistration", DbContract.EventRegistrationTable.QUERY_COLUMNS, query, query_args, null, null, "date");
        try {
            while (cursor.moveToNext()) {
                retVal.add(deserializeEventRegistration(cursor));
            }
        } finally {
            cursor.close();
        }
        return retVal;
    }

    public ArrayList<EventRegistration> loadEventRegistrations(String eventGuid, int dateInt) {
        // Non-deleted registrations for an event on one date, across all students.
        return loadEventRegistrations("eventuuid=? AND date=?", new String[]{eventGuid, String.valueOf(dateInt)}, false);
    }

    public EventRegistration loadEventRegistration(Student student, String eventGuid, int dateInt) {
        // Delegates with the student's web id.
        return loadEventRegistration(student.getWebId(), eventGuid, dateInt);
    }

    public EventRegistration loadEventRegistration(long studentWebId, String eventGuid, int dateInt) {
        String query = "studentwebid=? AND eventuuid=? AND date=?";
        String[] query_args = new String[]{String.valueOf(studentWebId), eventGuid, String.valueOf(dateInt)};
        ArrayList<EventRegistration> registrations = loadEventRegistrations(query, query_args, false);
        // Expects at most one registration per student, event and date.
        Utils.assertTrue(registrations.size() <= 1);
        return registrations.isEmpty() ? null : registrations.get(0);
    }

    public boolean hasEventRegistration(Student student, String eventGuid, int dateInt) {
        // True when a non-deleted registration exists.
        return loadEventRegistration(student, eventGuid, dateInt) != null;
    }

    public boolean hasEventRegistration(Student student, Event event, GregorianCalendar day) {
        // Converts the calendar day to a date int with Utils.dateIntFromDate before looking it up.
        return hasEventRegistration(student, event.getUuid(), Utils.dateIntFromDate(day));
    }

    public ArrayList<EventRegistration> loadModifiedEventRegistrations(long updatedSince) {
        // Includes flagged rows and needs updated strictly greater than the stamp.
        return loadEventRegistrations("updated>?", new String[]{String.valueOf(updatedSince)}, true);
    }

    /**
     * In one transaction, removes teachers, classes, events and registrations marked by the flag
     * values 512, 8192, 4096 and 2048 respectively; other rows stay.
     */
    public void clearOtherSchoolCalendarData() {
        getDb().beginTransaction();
        try {
            String[] whereArgs1 = new String[] { String.valueOf(512L) };
            String where1 = "flags & ? <> 0";
            getDb().delete("teacher", where1, whereArgs1);

            String[] whereArgs2 = new String[] { String.valueOf(8192L) };
            String where2 = "flags & ? <> 0";
            getDb().delete("class", where2, whereArgs2);

            String[] whereArgs3 = new String[] { String.valueOf(4096L) };
            String where3 = "flags & ? <> 0";
            getDb().delete("event", where3, whereArgs3);

            String[] whereArgs4 = new String[] { String.valueOf(2048L) };
            String where4 = "flags & ? <> 0";
            getDb().delete("eventregistration", where4, whereArgs4);

            getDb().setTransactionSuccessful();
        } finally {
            getDb().endTransaction();
        }
    }


    // Message related database functions
    public long insertMessage(Message message) {
        // Returns the new id or -1; the id is copied back only on success.
        message.deflate();
        ContentValues content = initMessageContent(message);
        long rowId = getDb().insert("message", null, content);
        if (rowId != -1) {
            message.setLocalId(rowId);
        }
        return rowId;
    }

    public long updateMessage(Message message) {
        message.deflate();
        ContentValues content = initMessageContent(message);
        String whereClause = "_id=?";
        String[] whereArgs = new String[]{String.valueOf(message.getLocalId())};
        // Returns the number of rows updated, despite the variable name.
        long rowId = getDb().update("message", content, whereClause, whereArgs);
        return rowId;
    }

    public long deleteMessage(Message message) {
        String whereClause = "_id=?";
        String[] whereArgs = new String[]{String.valueOf(message.getLocalId())};
        // Hard delete by local id; returns 0 or 1.
        long deleteCount = getDb().delete("message", whereClause, whereArgs);
        return deleteCount;
    }

    private ContentValues initMessageContent(Message message) {
        // Sender and receiver must be set; their web ids and role codes are written to separate
        // columns, and recip_webid2 keeps the receiver's second id.
        ContentValues content = message.initRootContent();
        content.put("kind_int", message.getKindInt());
        content.put("text", message.getText());
        content.put("file_name", message.getFileName());
        content.put("file_uuid", message.getFileUuid());
        content.put("file_id", message.getFileId());
        content.put("sender_webid", message.getSender().getWebId());
        content.put("sender_role_int", message.getSender().getRoleInt());
        content.put("recip_webid", message.getReceiver().getWebId());
        content.put("recip_webid2", message.getReceiver().getWebId2());
        content.put("recip_role_int", message.getReceiver().getRoleInt());
        content.put("student_webid", message.getStudentWebId());
        content.put("admin_webid", message.getAdminWebId());
        content.put("created", message.getCreated());
        return content;
    }

    private Message deserializeMessage(Cursor cursor) {
        long sender_webid = cursor.getLong(cursor.getColumnIndex("sender_webid"));
        int sender_role_int = cursor.getInt(cursor.getColumnIndex("sender_role_int"));
        long receiver_webid = cursor.getLong(cursor.getColumnIndex("recip_webid"));
        long receiver_webid2 = cursor.getLong(cursor.getColumnIndex("recip_webid2"));
        long student_webid = cursor.getLong(cursor.getColumnIndex("student_webid"));
        int recip_role_int = cursor.getInt(cursor.getColumnIndex("recip_role_int"));
        // The sender is rebuilt with a second web id of 0 because only the receiver has a
        // recip_webid2 column.
        Message.User sender = new Message.User(User.Role.fromInteger(sender_role_int), sender_webid, 0, student_webid, null);
        Message.User receiver = new Message.User(User.Role.fromInteger(recip_role_int), receiver_webid, receiver_webid2, student_webid, null);
        Message message = new Message(sender, receiver);
        message.initFromCursor(cursor);
        message.setKindInt(cursor.getInt(cursor.getColumnIndex("kind_int")));
        message.setText(cursor.getString(cursor.getColumnIndex("text")));
        message.setFileName(cursor.getString(cursor.getColumnIndex("file_name")));
        message.setFileUuid(cursor.getString(cursor.getColumnIndex("file_uuid")));
        message.setFileId(cursor.getInt(cursor.getColumnIndex("file_id")));
        message.setStudentWebId(student_webid);
        message.setAdminWebId(cursor.getInt(cursor.getColumnIndex("admin_webid")));
        message.setCreated(cursor.getLong(cursor.getColumnIndex("created")));
        message.inflate();
        return message;
    }

    private ArrayList<Message> loadMessages(String query, String[] query_args, boolean includeDeleted)
    {
        ArrayList<Message> retVal = new ArrayList<>();
        // A null query with includeDeleted false becomes just the flag-2 test; rows come ordered
        // by created.
        if (! includeDeleted) {
            if (query == null) {
                query = "(flags & 2) = 0";
            } else {
                query += " AND (flags & 2) = 0";
            }
        }
        Cursor cursor = getDb().query("message", DbContract.MessageTable.QUERY_COLUMNS, query, query_args, null, null, "created");
        try {
            while (cursor.moveToNext()) {
                retVal.add(deserializeMessage(cursor));
            }
        } finally {
            cursor.close();
        }
        return retVal;
    }

    /**
     * Same flag handling as loadMessages, but runs a COUNT.
     */
    public long countMessages(String query, String[] query_args, boolean includeDeleted) {
        if (! includeDeleted) {
            if (query == null) {
                query = "(flags & 2) = 0";
            } else {
                query += " AND (flags & 2) = 0";
            }
        }
        return DatabaseUtils.queryNumEntries(getDb(), "message", query, query_args);
    }

    public long countAllUnreadMessages() {
        // Counts unread messages addressed to the current messaging role and id whose sender web
        // id is non-zero.
        String query = "recip_role_int=? AND recip_webid=? AND sender_webid<>0 AND (flags & ?) = 0";
        String[] args = new String[] { String.valueOf(Message.myMessagingRole().toInteger()),
                                         String.valueOf(Message.myMessagingId()),
                                         String.valueOf(Message.F_READ) };
        return countMessages(query, args, false);
    }

    public long countUnreadMessagesFromStudent(Student student) {
        // Unread messages sent by students about the given student.
        String query = "sender_role_int=? AND student_webid=? AND (flags & ?) = 0";
        String[] args = new String[] { String.valueOf(User.Role.Student.toInteger()),
                                         String.valueOf(student.getWebId()),
                                         String.valueOf(Message.F_READ) };
        return countMessages(query, args, false);
    }

    public long countUnreadMessagesForStudent(Student student) {
        // Unread messages about the student sent by anyone who is not a student.
        String query = "sender_role_int<>? AND student_webid=? AND (flags & ?) = 0";
        String[] args = new String[] { String.valueOf(User.Role.Student.toInteger()),
                                         String.valueOf(student.getWebId()),
                                         String.valueOf(Message.F_READ) };
        return countMessages(query, args, false);
    }

    public ArrayList<Message> loadUnreadMessagesForStudent(Student student) {
        // Loads the same rows that countUnreadMessagesForStudent counts.
        String query = "sender_role_int<>? AND student_webid=? AND (flags & ?) = 0";
        String[] args = new String[] { String.valueOf(User.Role.Student.toInteger()),
                                        String.valueOf(student.getWebId()),
                                        String.valueOf(Message.F_READ) };
        return loadMessages(query, args, false);
    }

    public ArrayList<Message> loadAllUnreadMessages() {
        // Loads unread messages addressed to the current role and id; this query has no
        // sender_webid test.
        String query = "recip_role_int=? AND recip_webid=? AND (flags & ?) = 0";
        String[] args = new String[] { String.valueOf(Message.myMessagingRole().toInteger()),
                                        String.valueOf(Message.myMessagingId()),
                                        String.valueOf(Message.F_READ) };
        return loadMessages(query, args, false);
    }

    public long countUnreadMessagesFromGuardian(Guardian guardian) {
        Student student = guardian.getStudent();
        Invitation invitation = guardian.getInvitation();
        // Without an invitation there is no parent web id to match, so the count is 0.
        if (invitation != null) {
            String query = "sender_role_int=? AND sender_webid=? AND student_webid=? AND (flags & ?) = 0";
            String[] args = new String[] { String.valueOf(User.Role.Parent.toInteger()),
                                            String.valueOf(invitation.getWebUserId()),
                                            String.valueOf(student.getWebId()),
                                            String.valueOf(Message.F_READ) };
            return countMessages(query, args, false);
        }
        return 0;
    }

    public long countUnreadMessagesFromTeacher(Teacher teacher, Student student) {
        String query = "sender_role_int=? AND sender_webid=? AND student_webid=? AND (flags & ?) = 0";
        // A null student is matched as student web id 0.
        String[] args = new String[] { String.valueOf(User.Role.Teacher.toInteger()),
                                        String.valueOf(teacher.getUserWebId()),
                                        student != null ?  String.valueOf(student.getWebId()) : "0",
                                        String.valueOf(Message.F_READ) };
        return countMessages(query, args, false);
    }

    public long countUnreadMessagesFromRole(User.Role role) {
        // Unread messages to the current role and id sent by the given role.
        String query = "recip_role_int=? AND recip_webid=? AND sender_role_int=? AND (flags & ?) = 0";
        String[] args = new String[] { String.valueOf(Message.myMessagingRole().toInteger()),
                                        String.valueOf(Message.myMessagingId()),
                                        String.valueOf(role.toInteger()),
                                        String.valueOf(Message.F_READ) };
        return countMessages(query, args, false);
    }

    public ArrayList<Message> loadModifiedMessages() {
        String query = "updated>?";
        // Uses the current user's last messages upload time and includes flagged rows, so
        // deletions are also uploaded.
        String[] args = new String[] { String.valueOf(App.getInstance().getCurrentUser().getLastMessagesUploadTime()) };
        return loadMessages(query, args, true);
    }

    public boolean hasModifiedMessages() {
        String query = "updated>?";
        // Same selection as loadModifiedMessages, answered with a COUNT.
        String[] args = new String[] { String.valueOf(App.getInstance().getCurrentUser().getLastMessagesUploadTime()) };
        return countMessages(query, args, true) > 0;
    }

    // parentMessages: only messages sent to or from a parent; otherwise only messages without a parent
    public ArrayList<Message> loadMessages(Message.User user, long studentWebId, boolean parentMessages) {
        String query = "";
        ArrayList<String> args = new ArrayList<>();
        // With a second web id, both ids are accepted on either side. Example: ids 10 and 11 with
        // role R give the arguments 10, 11, R, 10, 11, R, then the student web id and two Parent
        // codes.
        if (user.getWebId2() != 0) {
            query = "(((recip_webid=? OR recip_webid=?) AND recip_role_int=?) OR ((sender_webid=? OR sender_webid=?) AND sender_role_int=?)) AND ";
            args.addAll(Arrays.asList(new String[]{String.valueOf(user.getWebId()), String.valueOf(user.getWebId2()), String.valueOf(user.getRoleInt()),
                    String.valueOf(user.getWebId()), String.valueOf(user.getWebId2()), String.valueOf(user.getRoleInt())}));
        }
        else {
            query = "((recip_webid=? AND recip_role_int=?) OR (sender_webid=? AND sender_role_int=?)) AND ";
            args.addAll(Arrays.asList(new String[]{String.valueOf(user.getWebId()), String.valueOf(user.getRoleInt()),
                    String.valueOf(user.getWebId()), String.valueOf(user.getRoleInt())}));
        }
        // The student web id follows the user arguments in both branches.
        query += "student_webid=? AND (";
        args.add(String.valueOf(studentWebId));
        if (parentMessages) {
            query += "sender_role_int=? OR recip_role_int=?)";
        } else {
            query += "sender_role_int<>? AND recip_role_int<>?)";
        }
        // The Parent code is bound twice, once for the sender and once for the receiver test, in
        // both modes.
        args.addAll(Arrays.asList(new String[]{ String.valueOf(User.Role.Parent.toInteger()), String.valueOf(User.Role.Parent.toInteger()) }));
        return loadMessages(query, args.toArray(new String[args.size()]), false);
    }

    public Message loadMessage(String messageUuid) {
        // Both sides are compared in upper case, so the uuid match ignores letter case; flagged
        // messages are included.
        String query = "UPPER(uuid)=?";
        String[] args = new String[] { messageUuid.toUpperCase(Locale.ROOT) };
        ArrayList<Message> messages = loadMessages(query, args, true);
        Utils.assertTrue(messages.size() <= 1);
        return messages.isEmpty() ? null : messages.get(0);
    }

    /**
     * Updates all messages in one transaction; each must still be unread, is marked read and then
     * saved.
     */
    public void markMessagesRead(ArrayList<Message> messages) {
        getDb().beginTransaction();
        try {
            for (Message message : messages) {
                Utils.assertTrue(!message.isRead());
                message.setRead(true);
                updateMessage(message);
            }
            getDb().setTransactionSuccessful();
        } finally {
            getDb().endTransaction();
        }
    }


    // MessageFile related database functions
    public long insertMessageFile(MessageFile messageFile) {
        // Returns the new id or -1; the id is copied back only on success.
        messageFile.deflate();
        ContentValues content = initMessageFileContent(messageFile);
        long rowId = getDb().insert("messagefile", null, content);
        if (rowId != -1) {
            messageFile.setLocalId(rowId);
        }
        return rowId;
    }

    public long updateMessageFile(MessageFile messageFile) {
        messageFile.deflate();
        ContentValues content = initMessageFileContent(messageFile);
        String whereClause = "_id=?";
        String[] whereArgs = new String[]{String.valueOf(messageFile.getLocalId())};
        // Returns the number of rows updated, despite the variable name.
        long rowId = getDb().update("messagefile", content, whereClause, whereArgs);
        return rowId;
    }

    public long deleteMessageFile(MessageFile messageFile) {
        String whereClause = "_id=?";
        String[] whereArgs = new String[]{String.valueOf(messageFile.getLocalId())};
        // Hard delete by local id; returns 0 or 1.
        long deleteCount = getDb().delete("messagefile", whereClause, whereArgs);
        return deleteCount;
    }

    private ContentValues initMessageFileContent(MessageFile messageFile) {
        // The file's bytes are stored in the data blob column.
        ContentValues content = messageFile.initRootContent();
        content.put("filename", messageFile.getFileName());
        content.put("data", messageFile.getData());
        return content;
    }

    private MessageFile deserializeMessageFile(Cursor cursor) {
        MessageFile messageFile = new MessageFile();
        messageFile.initFromCursor(cursor);
        messageFile.setFileName(cursor.getString(cursor.getColumnIndex("filename")));
        messageFile.setData(cursor.getBlob(cursor.getColumnIndex("data")));
        messageFile.inflate();
        return messageFile;
    }

    private ArrayList<MessageFile> loadMessageFiles(String query, String[] query_args, boolean includeDeleted)
    {
        ArrayList<MessageFile> retVal = new ArrayList<>();
        // A null query with includeDeleted false becomes just the flag-2 test; rows come ordered
        // by updated.
        if (! includeDeleted) {
            if (query == null) {
                query = "(flags & 2) = 0";
            } else {
                query += " AND (flags & 2) = 0";
            }
        }
        Cursor cursor = getDb().query("messagefile", DbContract.MessageFileTable.QUERY_COLUMNS, query, query_args, null, null, "updated");
        try {
            while (cursor.moveToNext()) {
                retVal.add(deserializeMessageFile(cursor));
            }
        } finally {
            cursor.close();
        }
        return retVal;
    }

    public MessageFile loadMessageFile(String fileUuid) {
        // Both sides are compared in lower case, so the uuid match ignores letter case; flagged
        // files are skipped.
        String query = "LOWER(uuid)=?";
        String[] args = new String[] { fileUuid.toLowerCase(Locale.ROOT) };
        ArrayList<MessageFile> messages = loadMessageFiles(query, args, false);
        Utils.assertTrue(messages.size() <= 1);
        return messages.isEmpty() ? null : messages.get(0);
    }

    public boolean hasModifiedMessageFiles() {
        // True when at least one file lacks the uploaded flag.
        return countModifiedMessageFiles() > 0;
    }

    /**
     * Same flag handling as loadMessageFiles, but runs a COUNT.
     */
    public long countMessageFiles(String query, String[] query_args, boolean includeDeleted) {
        if (! includeDeleted) {
            if (query == null) {
                query = "(flags & 2) = 0";
            } else {
                query += " AND (flags & 2) = 0";
            }
        }
        return DatabaseUtils.queryNumEntries(getDb(), "messagefile", query, query_args);
    }

    public long countModifiedMessageFiles() {
        // Here "modified" means the MessageFile.F_UPLOADED bit is clear; flagged-deleted rows
        // count too.
        String query = "(flags & ?) = 0";
        String[] args = new String[] { String.valueOf(MessageFile.F_UPLOADED) };
        return countMessageFiles(query, args, true);
    }

    public ArrayList<MessageFile> loadModifiedMessageFiles() {
        // Loads the same rows that countModifiedMessageFiles counts.
        String query = "(flags & ?) = 0";
        String[] args = new String[] { String.valueOf(MessageFile.F_UPLOADED) };
        return loadMessageFiles(query, args, true);
    }

    private ContentValues initGradeLevelContent(GradeLevel gradeLevel) {
        // The label is stored in the text column and the position in _index.
        ContentValues content = gradeLevel.initRootContent();
        content.put("_index", gradeLevel.getIndex());
        content.put("teacherid", gradeLevel.getTeacherId());
        content.put("text", gradeLevel.getLabel());
        return content;
    }

    public long insertGradeLevel(GradeLevel gradeLevel) {
        gradeLevel.deflate();
        ContentValues content = initGradeLevelContent(gradeLevel);
        // Returns the new id or -1; the id is copied back only on success.
        long rowId = getDb().insert("gradelevel", null, content);
        if (rowId != -1) {
            gradeLevel.setLocalId(rowId);
        }
        return rowId;
    }

    public long updateGradeLevel(GradeLevel gradeLevel) {
        gradeLevel.deflate();
        ContentValues content = initGradeLevelContent(gradeLevel);
        String whereClause = "_id=?";
        String[] whereArgs = new String[]{String.valueOf(gradeLevel.getLocalId())};
        // Returns the number of rows updated.
        return getDb().update("gradelevel", content, whereClause, whereArgs);
    }

    /**
     * One grade level of the teacher at an index, or null.
     */
    public GradeLevel loadGradeLevel(Teacher teacher, int index, boolean includeDeleted) {
        GradeLevel gradeLevel = null;
        String query = "teacherid=? AND _index=?";
        if (! includeDeleted) {
            query += " AND (flags & 2) = 0";
        }
        String[] query_args = new String[]{String.valueOf(teacher.getLocalId()), String.valueOf(index)};
        Cursor cursor = getDb().query("gradelevel", DbContract.GradeLevelTable.QUERY_COLUMNS, query, query_args, null, null, null);
        try {
            if (cursor.moveToNext()) {
                gradeLevel = new GradeLevel(teacher, index);
                gradeLevel.initFromCursor(cursor);
                gradeLevel.setLabel(cursor.getString(cursor.getColumnIndex("text")));
                gradeLevel.inflate();
            }
        } finally {
            cursor.close();
        }
        return gradeLevel;
    }

    public ArrayList<GradeLevel> loadGradeLevels(Teacher teacher, boolean includeDeleted)
    {
        String query = "";
        String[] query_args = new String[] {};
        // Without a teacher there is no teacher condition; the flag test is then the whole clause,
        // or there is no WHERE at all when deleted rows are included.
        if (teacher != null) {
            query = "teacherid=?";
            query_args = new String[]{String.valueOf(teacher.getLocalId())};
        }
        if (! includeDeleted)
            query += query.isEmpty() ? "(flags & 2) = 0" : " AND (flags & 2) = 0";
        return _loadGradeLevels(teacher, query, query_args);
    }

    public ArrayList<GradeLevel> loadModifiedGradeLevels(Teacher teacher, long since) {
        // Includes flagged rows and needs updated strictly greater than since.
        String query = "teacherid=? AND updated>?";
        String[] query_args = new String[]{String.valueOf(teacher.getLocalId()), String.valueOf(since)};
        return _loadGradeLevels(teacher, query, query_args);
    }

    private ArrayList<GradeLevel> _loadGradeLevels(Teacher teacher, String query, String[] query_args) {
        ArrayList<GradeLevel> gradeLevels = new ArrayList<>();
        // Ordered by _index in SQL, then re-sorted with Legend.Comparator.
        Cursor cursor = getDb().query("gradelevel", DbContract.GradeLevelTable.QUERY_COLUMNS, query, query_args, null, null, "_index");
        try {
            while (cursor.moveToNext()) {
                int index = cursor.getInt(cursor.getColumnIndex("_index"));
                GradeLevel gradeLevel = new GradeLevel(teacher, index);
                gradeLevel.initFromCursor(cursor);
                gradeLevel.setLabel(cursor.getString(cursor.getColumnIndex("text")));
                gradeLevel.inflate();
                gradeLevels.add(gradeLevel);
            }
        } finally {
            cursor.close();
        }
        Collections.sort(gradeLevels, new Legend.Comparator());
        return gradeLevels;
    }

    /**
     * loadUser calls this after the user's columns are set and before inflate.
     */
    private void loadUserData(User user) {
    }
}
