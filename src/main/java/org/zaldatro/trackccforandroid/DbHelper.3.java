package org.zaldatro.trackccforandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.LongSparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import org.zaldatro.trackccforandroid.objects.GradingSymbol;
import org.zaldatro.trackccforandroid.objects.Parent;
import org.zaldatro.trackccforandroid.objects.School;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.Self;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.objects.StudentContact;
import org.zaldatro.trackccforandroid.objects.StudentProperty;
import org.zaldatro.trackccforandroid.objects.Teacher;
import org.zaldatro.trackccforandroid.objects.User;

public class DbHelper extends SQLiteOpenHelper {

  private SchoolClass deserializeSchoolClass(Cursor cursor, Teacher teacher) {
    SchoolClass temp = new SchoolClass();

    // The root fields are read first. The class-specific columns below then set their own fields.
    temp.initFromCursor(cursor);

    // A given teacher object is attached directly. Otherwise only the teacher id from the row is
    // kept, and the caller resolves it.
    if (teacher != null)
      temp.setTeacher(teacher);
    else
      temp.setTeacherId(cursor.getLong(cursor.getColumnIndex("teacherid")));

    temp.setParentId(cursor.getLong(cursor.getColumnIndex("parentid")));
    temp.setName(cursor.getString(cursor.getColumnIndex("name")));
    temp.setTermUuid(cursor.getString(cursor.getColumnIndex("termuuid")));
    // The term name is stored in the year column.
    temp.setTermName(cursor.getString(cursor.getColumnIndex("year")));
    temp.setNotes(cursor.getString(cursor.getColumnIndex("notes")));
    temp.setAttendanceQRCode(cursor.getString(cursor.getColumnIndex("attendance_qr_code")));
    temp.setCheckinMsg(cursor.getString(cursor.getColumnIndex("checkin_msg")));
    temp.setCheckoutMsg(cursor.getString(cursor.getColumnIndex("checkout_msg")));
    temp.setSchoolId(cursor.getLong(cursor.getColumnIndex("schoolid")));

    temp.inflate();

    return temp;
  }

  public long insertTeacherInClass(long teacherId, long classId) {
    ContentValues values;
    long id;

    values = new ContentValues();
    values.put("teacherid", teacherId);
    values.put("classid", classId);
    id = getDb().insert("teacherclass", null, values);
    return id;
  }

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

  public long insertStudent(Student student) {
    ContentValues values;
    long id;

    // deflate runs before the values are built, so the columns get the serialized state.
    student.deflate();

    values = initStudentContent(student);
    this.getDb().beginTransaction();
    try {
      id = this.getDb().insert("student", null, values);
      // The transaction is committed only when the student row was inserted. On -1 nothing is
      // committed and -1 is returned. The link insert's own result is not checked.
      if (id != -1) {
        student.setLocalId(id);

        // The student row and its studentclass link go in the same transaction, so a committed
        // student always has a link to its current class.
        this.insertStudentInClass(id, student.getCurrentClassId());

        this.getDb().setTransactionSuccessful();
      }
    } finally {
      this.getDb().endTransaction();
    }
    return id;
  }

  public long updateStudent(Student student) {
    ContentValues values;
    String localId;

    // deflate runs first for the same reason as in insert. The result is the number of rows
    // updated, so 0 means no row has this local id.
    student.deflate();

    values = initStudentContent(student);
    localId = String.valueOf(student.getLocalId());

    return this.getDb()
        .update("student", values, "_id=?", new String[] {localId});
  }

  public Student loadStudentById(long id) {
    return loadStudentById(id, false);
  }

  public Student loadStudentById(long id, boolean loadObjects) {
    // filter is true and the expression has no flags test, so a row is returned by local id even
    // when bit 2 of its flags is set.
    return loadStudent("_id=?", new String[] {String.valueOf(id)}, true,
        loadObjects);
  }

  public Student loadStudentByWebId(long webId) {
    // filter is false, so a row with bit 2 of flags set is not found by web id.
    return loadStudent("webid=?", new String[] {String.valueOf(webId)}, false,
        false);
  }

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
      // Only the first matching row is used. Rows with bit 2 of flags set are excluded by the
      // query.
      student = (cursor.moveToNext()) ? this.deserializeStudent(cursor) : null;
    } finally {
      cursor.close();
    }

    return student;
  }

  public boolean deleteStudent(Student student) {
    String localId;
    String classId;
    boolean retval;

    classId = String.valueOf(student.getCurrentClassId());
    localId = String.valueOf(student.getLocalId());
    // Every delete below runs in one transaction, so a failure part way leaves the class records
    // and the link in place.
    getDb().beginTransaction();
    try {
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

  private long loadStudentClassCount(Student student) {
    return DatabaseUtils.queryNumEntries(this.getDb(), "studentclass",
        "studentid=?", new String[] {String.valueOf(student.getLocalId())});
  }

  private Student loadStudent(String expression, String[] args, boolean filter,
      boolean loadObjects) {
    ArrayList<Student> array;
    Student retval;

    // isStudent is always true here, so rows that isEqual treats as the same student collapse into
    // one.
    array = _loadStudents(expression, args, filter, true);

    // Duplicates are already merged by isEqual, so more than one survivor means the expression
    // matched distinct students.
    Utils.assertTrue(array.size() <= 1);
    retval = array.isEmpty() ? null : array.get(0);

    if (loadObjects && retval != null)
      loadStudentObjects(retval);

    return retval;
  }

  private ArrayList<Student> _loadStudents(String expression, String[] args, boolean filter,
      boolean isStudent) {
    Cursor cursor;
    String query;
    ArrayList<Student> retval;

    retval = new ArrayList<Student>();

    query = expression;
    // With filter false, rows with bit 2 of flags set are left out. Callers passing true either
    // put their own flags test in the expression or, as loadStudentById does, want those rows too.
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

  public ArrayList<Student> loadStudentsForTerm(final Teacher teacher, final String yearName) {
    String query;
    Cursor cursor;
    ArrayList<Student> students;

    students = new ArrayList<Student>();
    // A student in several of the teacher's classes for this year joins once per class. Those rows
    // are merged below.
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

        addIfUniqueStudent(students, temp);
      }
    } finally {
      cursor.close();
    }
    return students;
  }

  public ArrayList<Student> loadStudents(boolean isStudent) {
    return _loadStudents("(flags & 2) = 0", null, true, isStudent);
  }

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

    // The a. prefix ties flags to the class table. This is why filter is passed as true below, so
    // no second flags test is added.
    query += " AND (a.flags & 2) = 0";

    this._loadStudentClasses(student, query, args, array, true, loadObjs);

    return array;
  }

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
      // Teachers are cached by id for this call, so each teacher is read at most once however many
      // classes share it.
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
          if (tempTeacher == null)
            tempTeacher = this._getTeacherById(teacherId);

          if (tempTeacher != null) {
            teachers.put(teacherId, tempTeacher);
            temp.setTeacher(tempTeacher);
          }

          // A school id of 0 means no school. A school already set on the class is kept.
          if (temp.getSchoolId() != 0 && temp.getSchool() == null) {
            School school;

            school = this.loadSchoolById(temp.getSchoolId());
            if (school != null)
              temp.setSchool(school);
          }

          this.loadClassLegends(temp);

          // Grading symbols need the teacher, so classes whose teacher row is missing are left
          // without them.
          if (tempTeacher != null)
            GradingSymbol.reloadGradingSymbols(tempTeacher, temp);
        }
      }
    } finally {
      cursor.close();
    }

    // The sort runs after the loop, so the whole list is reordered, including classes the caller
    // put in before.
    Collections.sort(classes, new SchoolClass.Comparator());
  }

  /**
   * This is a linear scan, so building a list of n students costs O(n²) isEqual calls. The first
   * of two equal students is kept.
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

  public int studentCount(String schoolYear) {
    String query;
    long count;

    query =
        "SELECT COUNT (DISTINCT uuid) FROM student WHERE schoolyear=? AND (flags & 2) = 0";
    count = DatabaseUtils.longForQuery(getDb(), query, new String[] {schoolYear});

    // The count is narrowed to int, which only holds up to Integer.MAX_VALUE.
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

    // inflate runs after every column is set, so it sees the complete row.
    temp.inflate();

    return temp;
  }

  private void loadStudentObjects(Student student) {
    // The photo is loaded only when the student reports an image.
    if (student.hasImage())
      student.setPhoto(student.loadPhoto());

    this.loadStudentInvitations(student, false);
  }

  // Parent management

  private ContentValues initParentContent(StudentContact contact) {
    ContentValues values;

    values = contact.initRootContent();
    values.put("firstname", contact.getFirstName());
    values.put("lastname", contact.getLastName());
    values.put("year", contact.getCurrentTermName());

    return values;
  }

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
    id = this.getDb().insert("parent", null, values);
    // The local id is assigned only on success. On -1 the contact keeps its old id.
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

    return this.getDb()
        .update("parent", values, "_id=?", new String[] {localId});
  }

  public Parent loadParentById(long id) {
    String localId;

    localId = String.valueOf(id);
    return (Parent) loadStudentContact("_id=? AND (flags & 2) = 0",
        new String[] {localId}, 0);
  }

  public Parent loadParentByWebId(long webId) {
    String localId;

    localId = String.valueOf(webId);
    return (Parent) loadStudentContact("webid=? AND (flags & 2) = 0",
        new String[] {localId}, 0);
  }

  public Self loadSelfById(long id) {
    String localId;

    localId = String.valueOf(id);
    return (Self) loadStudentContact("_id=? AND (flags & 2) = 0",
        new String[] {localId}, 1);
  }

  private StudentContact loadStudentContact(String expression, String[] args, int type) {
    Cursor cursor;
    StudentContact retval;

    retval = null;
    cursor = this.getDb().query("parent", DbContract.ParentTable.QUERY_COLUMNS, expression, args, null,
        null, null);

    try {
      if (cursor.moveToNext()) {
        StudentContact temp;

        // Type 0 builds a Parent and any other value builds a Self. The casts in loadParentById,
        // loadParentByWebId and loadSelfById depend on passing the matching type.
        temp = (type == 0) ? new Parent() : new Self();
        temp.initFromCursor(cursor);
        temp.setFirstName(cursor.getString(cursor.getColumnIndex("firstname")));
        temp.setLastName(cursor.getString(cursor.getColumnIndex("lastname")));
        temp.setCurrentTermName(cursor.getString(cursor.getColumnIndex("year")));

        temp.inflate();

        loadContactObjects(temp);

        // Settings are only loaded for parents. A Self gets none here.
        if (temp instanceof Parent)
          loadSettings(temp.getLocalId(), User.Role.Parent, temp.getSettings());

        retval = temp;
      }
    } finally {
      cursor.close();
    }

    return retval;
  }

  private void loadContactObjects(StudentContact contact) {
    ArrayList<Student> students;

    // isStudent is false, so this list is not deduplicated. Every student row without bit 2 set is
    // attached to the contact, sorted.
    students = this.loadStudents(false);
    Collections.sort(students, new Student.Comparator());

    contact.setStudents(students);
  }

  private ContentValues initUserContent(User user) {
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

    return this.getDb().update("user", values, "_id=?", new String[] {localId});
  }

  public User loadUserByEmail(String email) {
    return loadUser("email=?", new String[] {String.valueOf(email)});
  }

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

        // The email read from the row goes into the constructor, and the other fields come after.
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

        // User data is loaded before inflate, so inflate sees it together with the cursor fields.
        this.loadUserData(retval);

        retval.inflate();
      }
    } finally {
      cursor.close();
    }

    return retval;
  }

  private ContentValues initUserSettingsContent(UserSettings settings) {
    ContentValues values;

    values = new ContentValues();

    values.put("ownerid", settings.getOwnerId());
    values.put("role", settings.getRole().toInteger());
    values.put("features", settings.getFeatureFlags());
    values.put("future_bitcount", settings.getFutureBitCount());
    values.put("options", settings.optionFlags);

    return values;
  }

  public UserSettings loadSettings(long ownerId, User.Role role, UserSettings settings) {
    String[] args;
    String query;
    Cursor cursor;

    args = new String[] {String.valueOf(ownerId), String.valueOf(role.toInteger())};
    query = "ownerid=? AND role=?";
    cursor = getDb().query("usersettings", DbContract.UserSettingsTable.QUERY_COLUMNS, query, args,
        null, null, null);

    try {
      // When no row matches, the settings object is returned unchanged, with its id left as it
      // was.
      if (cursor.moveToNext()) {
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

  public void saveUserSettings(UserSettings settings) {
    ContentValues values;
    String localId;
    long savedId;

    settings.deflate();
    values = initUserSettingsContent(settings);
    localId = String.valueOf(settings.getId());

    // An id of 0 means the settings were never saved. An update that matches no row, for example
    // because the row is gone, falls through to the insert below, which gives the settings a new
    // id.
    if (settings.getId() != 0
        && getDb().update("usersettings", values, "_id=?",
        new String[] {localId}) != 0)
      return;

    savedId = getDb().insert("usersettings", null, values);
    // A failed insert is treated as a state that must not happen.
    if (savedId != -1)
      settings.setId(savedId);
    else
      Utils.wtf();
  }

  // Student properties

  private ContentValues initStudentPropertyContent(StudentProperty property) {
    ContentValues values;

    values = property.initRootContent();
    values.put("propindex", property.getIndex());
    values.put("studentid", property.getStudent().getLocalId());
    values.put("text", property.getText());

    return values;
  }

  private StudentProperty deserializeStudentProperty(Student student, Cursor cursor) {
    StudentProperty property;

    // The student is attached now. The studentid column is still copied from the row below.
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

    return getDb().update("studentproperty", values, "_id=?",
        new String[] {localId});
  }

  public ArrayList<StudentProperty> loadStudentProperties(Student student) {
    return loadStudentProperties(student, "studentid=?",
        new String[] {String.valueOf(student.getLocalId())}, false);
  }

  public ArrayList<StudentProperty> loadModifiedStudentProperties(Student student,
      long lastModified) {
    return loadStudentProperties(student, "studentid=?" + " AND "
            + "updated" + ">?", new String[] {String.valueOf
        (student.getLocalId()), String.valueOf(lastModified)}, true);
  }
}
