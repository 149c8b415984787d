package org.zaldatro.trackccforandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.LongSparseArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import org.zaldatro.trackccforandroid.objects.Admin;
import org.zaldatro.trackccforandroid.objects.GradingSymbol;
import org.zaldatro.trackccforandroid.objects.Invitation;
import org.zaldatro.trackccforandroid.objects.School;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.objects.Teacher;
import org.zaldatro.trackccforandroid.objects.User;

/**
 * Maps the app's objects to SQLite rows and back. Rows whose flags have bit 2 set count as
 * deleted, and most loaders here skip them unless told otherwise.
 */
public class DbHelper extends SQLiteOpenHelper {

	private ContentValues initInvitationContent(Invitation i) {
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
		// deflate runs before the getters are read, so whatever it prepares is written.
		// deserializeInvitation calls inflate after loading.
		i.deflate();
		ContentValues values = initInvitationContent(i);
		ret = getDb().insert("invitation", null, values);
		// insert returns -1 on failure. The local id is assigned only when a row was created.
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
		// Returns the number of rows changed, which is 0 when no row has this local id.
		ret = getDb().update("invitation", values, selection, selectionArgs);
		return ret;
	}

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
	 * Returns null when the id is missing or the row is flagged deleted. Only the first match is
	 * used.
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
				return deserializeInvitation(cursor);
			}
		}
		return null;
	}

	/**
	 * Replaces the student's invitations with those for its current class. The list is cleared
	 * only after the query succeeds.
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
			s.clearInvitations();
			while (cursor.moveToNext()) {
				Invitation i = deserializeInvitation(cursor);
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
	 * Counts link rows in studentclass for this class. No deleted filter is applied.
	 */
	public long loadStudentCount(SchoolClass sc) {
		String selection = "classid=?";
		String[] selectionArgs = {String.valueOf(sc.getLocalId())};
		return DatabaseUtils.queryNumEntries(getDb(), "studentclass", selection, selectionArgs);
	}

	public void deleteClassData(SchoolClass sc) {
		String where = "classid=?";
		String[] whereArgs = {String.valueOf(sc.getLocalId())};
		// All four tables are cleared together or not at all. An exception skips
		// setTransactionSuccessful, and endTransaction then rolls back.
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

	public void deleteClassAtendanceData(SchoolClass sc) {
		// Only rows with studentid 0 are removed. Attendance rows tied to a student stay.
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
	 * Builds the whole admin graph from the first admin row: teachers, classes and students, then
	 * links between them. Returns null when the table is empty.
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
				ret.reloadSchoolTerms();
				// The term name is set again from the row after reloadSchoolTerms, so the stored
				// year wins over anything the reload set.
				ret.setCurrentTermName(cursor.getString(cursor.getColumnIndex("year")));
				ret.setTeachers(loadAllTeachers());
				ret.setClasses(loadAllClasses());
				ret.setStudents(loadAllStudents());
				// intialize working sets
				ArrayList<Teacher> teachers = ret.getTeachers();
				// Working sets keyed by local id, used only to turn the per-teacher and per-class
				// copies into the shared instances.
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
					for (SchoolClass sc : loadTeacherClasses(t)) {
						// Swaps the class just read for the instance already in classesArray, so
						// the admin and every teacher share one object per class. This lookup
						// always hits: loadAllClasses keeps deleted classes, and
						// loadTeacherClasses returns only undeleted ones.
						sc = classesArray.get(sc.getLocalId());
						t.getClasses().add(sc);
					}
				}
				for (SchoolClass sc : classes) {
					// Classes come from loadAllClasses(), which includes deleted ones, so their
					// student links are built too.
					for (Student s : loadAllStudents(sc)) {
						if (s.isDeleted()) {
							continue;
						}
						// Swaps in the shared Student instance, so a student in several classes is
						// one object holding all of them. Students flagged deleted are skipped
						// before the lookup.
						s = studentsArray.get(s.getLocalId());
						s.getClasses().add(sc);
						sc.addStudent(s);
					}
				}
				ret.getSelfTeacher().reloadPeriods();
			}
		}
		return ret;
	}

	private ContentValues initTeacherContent(Teacher t) {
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
		ret = getDb().update("teacher", values, selection, selectionArgs);
		return ret;
	}

	public Teacher loadTeacherById(long localId) {
		return loadTeacher("_id=?",
				new String[]{String.valueOf(localId)}, true, false);
	}

	/**
	 * Like loadTeacherById, but classes are not loaded; only periods are reloaded.
	 */
	private Teacher _getTeacherById(long localId) {
		return loadTeacher("_id=?",
				new String[]{String.valueOf(localId)}, false, false);
	}

	public Teacher loadTeacherByWebId(long webId) {
		return loadTeacher("webid=?",
				new String[]{String.valueOf(webId)},
				true, false);
	}

	/**
	 * Dependent rows are deleted by teacherid first, then the teacher row itself. The id is used
	 * both as _id and as teacherid.
	 */
	public int deleteTeacher(long id) {
		int ret;
		String selection = "_id=?";
		String[] selectionArgs = {String.valueOf(id)};
		// These deletes run outside a transaction, each committed on its own.
		deleteTeacherTables(getDb(), selectionArgs);
		ret = getDb().delete("teacher", selection, selectionArgs);
		return ret;
	}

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
		t.setScoreType(cursor.getInt(cursor.getColumnIndex("scoretype")));
		t.inflate();
		return t;
	}

	/**
	 * Returns undeleted teachers sorted by Teacher.Comparator.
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
				ret.add(t);
			}
		}
		Collections.sort(ret, new Teacher.Comparator());
		return ret;
	}

	/**
	 * Returns every teacher with updated greater than maxUpdated, including rows flagged deleted.
	 * The result is not sorted.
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
	 * Returns the first matching teacher or null. loadObjects chooses between loading classes,
	 * periods and class legends, or only reloading periods. Terms, grading symbols and settings
	 * are loaded in both cases.
	 */
	private Teacher loadTeacher(String selection, String[] selectionArgs, boolean loadObjects, boolean includeDeleted) {
		Teacher ret = null;
		// The deleted filter is appended with AND, so the caller's selection must hold at least
		// one condition.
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
				if (loadObjects) {
					loadTeacherObjects(ret);
				} else {
					ret.reloadPeriods();
				}
				// The term name is re-applied from the row after the terms reload, as in
				// loadAdmin.
				ret.reloadSchoolTerms();
				ret.setCurrentTermName(cursor.getString(cursor.getColumnIndex("year")));
				GradingSymbol.reloadGradingSymbols(ret, null);
				loadSettings(ret.getLocalId(), User.Role.Teacher, ret.getSettings());
			}
		}
		return ret;
	}

	private void loadTeacherObjects(Teacher t) {
		String classesSelection = "teacherid=?";
		String[] selectionArgs = {String.valueOf(t.getLocalId())};
		// Classes are loaded into the teacher's own list, excluding deleted ones. The per-class
		// legend loop below depends on this list.
		loadClasses(t, classesSelection, selectionArgs, t.getClasses(), false);
		String periodsSelection = "teacherid=?";
		// Periods use the same teacherid argument, passed as a new list.
		loadPeriods(t, periodsSelection,
				new ArrayList<>(Arrays.asList(selectionArgs)),
				t.getPeriods(), false);
		for (SchoolClass sc : t.getClasses()) {
			loadClassLegends(sc);
			GradingSymbol.reloadGradingSymbols(t, sc);
		}
	}

	public void loadClassLegends(SchoolClass sc) {
		sc.initAttendanceNames(loadAttendanceLegends(sc.getTeacher(), false, false), false, false);
		sc.initAttendanceNames(loadAttendanceLegends(sc.getTeacher(), true, false), false, true);
		sc.initAikaNames(loadAikaLegends(sc));
		sc.initBehaviorNames(loadBehaviorLegends(sc));
		sc.initGradingNames(loadGradingLegends(sc));
	}

	/**
	 * Deletes every row keyed by this teacherid across the per-teacher tables. The db parameter is
	 * not used; getDb() is called each time.
	 */
	private void deleteTeacherTables(SQLiteDatabase db, String[] selectionArgs) {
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

	/**
	 * Clears periods, legends and grading symbols for a teacher, but leaves classes, students,
	 * terms and invitations.
	 */
	private void deleteTeacherPeriodsAndLegends(SQLiteDatabase db, String[] selectionArgs) {
		getDb().delete("studentpropertylegend", "teacherid=?", selectionArgs);
		getDb().delete("periods", "teacherid=?", selectionArgs);
		getDb().delete("periods", "teacherid=?", selectionArgs);
		getDb().delete("attendancelegend", "teacherid=?", selectionArgs);
		getDb().delete("aikalegend", "teacherid=?", selectionArgs);
		getDb().delete("behaviorlegend", "teacherid=?", selectionArgs);
		getDb().delete("gradinglegend", "teacherid=?", selectionArgs);
		getDb().delete("gradingsymbol", "teacherid=?", selectionArgs);
	}

	public ArrayList<SchoolClass> loadAllClasses(Teacher t, boolean includeDeleted) {
		String classesSelection = "teacherid=?";
		String[] selectionArgs = {String.valueOf(t.getLocalId())};
		ArrayList<SchoolClass> ret = new ArrayList<>();
		loadClasses(t, classesSelection, selectionArgs, ret, includeDeleted);
		return ret;
	}

	public ArrayList<SchoolClass> loadAllClasses() {
		ArrayList<SchoolClass> ret = new ArrayList<>();
		loadClasses(null, null,
				null, ret, true);
		return ret;
	}

	/**
	 * Like loadModifiedTeachers: rows with updated greater than updateId, deleted ones included,
	 * with no teacher attached.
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

	private void loadClasses(Teacher t, String selection, String[] selectionArgs, ArrayList<SchoolClass> arr, boolean includeDeleted) {
		// With includeDeleted false, selection must be non-null. Otherwise the text "null AND ..."
		// is sent. loadAllClasses() passes null only together with includeDeleted true.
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
		// Sorting happens before the school pass, so the cache only helps when classes sharing a
		// school end up adjacent.
		Collections.sort(arr, new SchoolClass.Comparator());
		// A school is reloaded only when the school id changes from the previous class. For
		// example, school ids 5,5,7,5 in that order give three loads. The cache starts at id 0, so
		// classes with school id 0 never get a school set.
		School cachedSchool = null;
		long cachedSchoolId = 0;
		for (SchoolClass sc : arr) {
			if (sc.getSchoolId() != cachedSchoolId) {
				cachedSchoolId = sc.getSchoolId();
				cachedSchool = loadSchoolById(cachedSchoolId);
			}
			if (cachedSchool != null)
				sc.setSchool(cachedSchool);
		}
	}

	/**
	 * Classes linked through teacherclass, excluding deleted classes. The link rows themselves are
	 * not filtered.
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
	 * Teachers linked to the class through teacherclass, excluding deleted teachers, sorted by
	 * Teacher.Comparator.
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

}
