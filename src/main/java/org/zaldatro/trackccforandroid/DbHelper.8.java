package org.zaldatro.trackccforandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.util.LongSparseArray;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.zaldatro.trackccforandroid.objects.AttendanceQuestion;
import org.zaldatro.trackccforandroid.objects.Deactivation;
import org.zaldatro.trackccforandroid.objects.Event;
import org.zaldatro.trackccforandroid.objects.GradingSymbol;
import org.zaldatro.trackccforandroid.objects.Photo;
import org.zaldatro.trackccforandroid.objects.PhotoObject;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.objects.StudentWebId;
import org.zaldatro.trackccforandroid.objects.Teacher;
import org.zaldatro.trackccforandroid.web.WebRequest;

public class DbHelper extends SQLiteOpenHelper {
	public ArrayList<GradingSymbol> loadGradingSymbols(SchoolClass schoolClass, boolean includeHidden) {
		ArrayList<GradingSymbol> gradingSymbols = loadGradingSymbols(schoolClass, "classid=?", new String[]{String.valueOf(schoolClass.getLocalId())}, includeHidden);
		Collections.sort(gradingSymbols, new GradingSymbol.Comparator());
		return gradingSymbols;
	}

	private ContentValues initPhotoContent(Photo photo) {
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
		// deflate runs before the values are built, and deserializePhoto calls inflate after
		// reading. The same pairing is used for every stored type here.
		photo.deflate();
		ContentValues values = initPhotoContent(photo);

		// insert returns -1 on failure, and the local id is assigned only on success.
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

		// Returns 0 when no row has this local id.
		rowsAffected = getDb().update("photo", values, "_id=?", whereArgs);
		return rowsAffected;
	}

	public byte[] loadPhotoBytes(long id) {
		String[] whereArgs = new String[] { String.valueOf(id) };

		Cursor c = getDb().query("photo", DbContract.PhotoTable.QUERY_COLUMNS, "_id=?", whereArgs, null, null, null);
		try {
			// Returns the first row's bytes, or null when the id has no row.
			while (c.moveToNext()) {
				return c.getBlob(c.getColumnIndex("bytes"));
			}
			return null;
		} finally {
			c.close();
		}
	}

	public void savePhotoBytes(byte[] bytes, long id) {
		ContentValues values = new ContentValues();

		values.put("bytes", bytes);

		String[] whereArgs = new String[] { String.valueOf(id) };
		int rowsAffected = getDb().update("photo", values, "_id=?", whereArgs);
		// A missing row is only logged; the caller is not told.
		if (rowsAffected == 0) {
			Log.e("SavePhotoBytes", "Failed to update");
		}
	}

	public Photo loadPhoto(long id) {
		ArrayList<Photo> photos = loadPhotos("_id=?", new String[] { String.valueOf(id) }, false);

		// Hidden photos are excluded, so a hidden id yields null.
		return (photos.isEmpty() ? null : photos.get(0));
	}

	// Comparison for a selection: a bound argument, or IS NULL when the value is missing.
	private String _equals(String arg) {
		if (arg != null) {
			return "=?";
		}
		return " IS NULL";
	}

	public Photo loadPhoto(PhotoObject.ImageType type, String firstName, String lastName, String name, String term, long date) {
		// A null name or term must match a NULL column, and "=?" can never do that, so _equals
		// emits IS NULL for missing values. Hidden photos are still excluded by loadPhotos.
		String selection = "type=?" +
				" AND firstname" + _equals(firstName) +
				" AND lastname" + _equals(lastName) +
				" AND name" + _equals(name) +
				" AND schoolyear" + _equals(term) +
				" AND date=?";

		// Arguments are added only for non-null values and in the same order as the clauses in the
		// selection above. That keeps each value lined up with its placeholder, because the IS
		// NULL clauses take no argument.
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

		// Several rows can match. After sorting with Photo.Comparator, the last element is
		// returned, so the greatest match by that comparator wins. Returns null when nothing
		// matches.
		return (photos.isEmpty() ? null : photos.get(photos.size() - 1));
	}

	public Photo loadPhoto(PhotoObject.ImageType type, String uuid) {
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

		if (!includingHidden) {
			// Appends " AND ..." with no check, so callers must pass a non-empty selection. Rows
			// with flag bit 2 set are left out unless includingHidden is true.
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
		// The constructor arguments are placeholders; every field is overwritten from the cursor
		// below.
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
		ContentValues values = studentWebId.initRootContent();

		values.put("studentid", studentWebId.getStudentId());
		// The term id is stored in the teacherid column and read back from it at 246.
		values.put("teacherid", studentWebId.getTermId());

		return values;
	}

	public long insertStudentWebId(StudentWebId studentWebId) {
		long rowId;
		studentWebId.deflate();
		ContentValues values = initStudentWebIdContent(studentWebId);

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

		rowsAffected = getDb().update("studentwebid", values, "_id=?", whereArgs);
		return rowsAffected;
	}

	private ArrayList<StudentWebId> loadStudentWebIds(String selection, String[] args, boolean includingHidden) {
		ArrayList<StudentWebId> studentWebIds = new ArrayList<StudentWebId>();

		if (!includingHidden) {
			// Unlike loadPhotos, this tolerates an empty selection, but the selection still must
			// not be null.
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
		studentWebId.setStudentId(c.getLong(c.getColumnIndex("studentid")));
		studentWebId.setTermId(c.getLong(c.getColumnIndex("teacherid")));
		studentWebId.inflate();

		return studentWebId;
	}

	public ArrayList<StudentWebId> loadStudentWebIds(Student student) {
		ArrayList<StudentWebId> studentWebIds = loadStudentWebIds("studentid=?", new String[] { String.valueOf(student.getLocalId()) }, false);
		Collections.sort(studentWebIds, new StudentWebId.Comparator());
		return studentWebIds;
	}

	public boolean hasStudentWebId(long studentLocalId, long studentWebId) {
		// Counts hidden rows too, since no flags filter is applied.
		long rowCount = DatabaseUtils.queryNumEntries(getDb(), "studentwebid", "studentid=? AND webid=?",
				new String[] { String.valueOf(studentLocalId), String.valueOf(studentWebId) });
		return rowCount > 0;
	}

	private ContentValues initEventContent(Event event) {
		ContentValues values = event.initRootContent();

		values.put("fromuuid", event.getFromUuid());
		values.put("date", event.getDateInt());
		values.put("enddate", event.getEndDateInt());
		values.put("teacherid", event.getTeacherId());
		values.put("classid", event.getClassId());
		values.put("title", event.getTitle());
		values.put("endtime", event.getEndTime());
		// The list is stored as JSON array text so that deserializeEvent can parse it back with
		// Gson.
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

		rowsAffected = getDb().update("event", values, "_id=?", whereArgs);
		return rowsAffected;
	}

	public long deleteEvent(Event event) {
		String[] whereArgs = new String[] { String.valueOf(event.getLocalId()) };
		return getDb().delete("event", "_id=?", whereArgs);
	}

	public ArrayList<Event> loadModifiedStudentPrivateEvents(long lastSynchUpTime) {
		// Selects events with flag bit 2048 set that were changed after the last upload. Hidden
		// rows are included, so changes to them are returned too.
		return loadEvents(null, null, "flags & ? <> 0 AND updated>?", new String[] { String.valueOf(2048L), String.valueOf(lastSynchUpTime) }, true);
	}

	public ArrayList<Event> loadModifiedNoClassEvents(Teacher teacher, long lastSynchUpTime) {
		String[] args = new String[] { String.valueOf(teacher.getLocalId()), String.valueOf(lastSynchUpTime) };

		ArrayList<Teacher> teachers = new ArrayList<Teacher>(1);
		teachers.add(teacher);

		// classid=0 limits this to the teacher's events that have no class.
		return loadEvents(teachers, null, "teacherid=? AND classid=0 AND updated>?", args, true);
	}

	public ArrayList<Event> loadModifiedEvents(SchoolClass schoolClass, long lastSynchUpTime) {
		String[] args = new String[] { String.valueOf(schoolClass.getLocalId()), String.valueOf(lastSynchUpTime) };

		ArrayList<Teacher> teachers = new ArrayList<Teacher>(1);
		teachers.add(schoolClass.getTeacher());

		ArrayList<SchoolClass> classes = new ArrayList<SchoolClass>(1);
		classes.add(schoolClass);

		return loadEvents(teachers, classes, "classid=? AND updated>?", args, true);
	}

	public ArrayList<Event> loadModifiedEvents(long lastSynchUpTime) {
		return loadEvents(null, null, "updated>?", new String[] { String.valueOf(lastSynchUpTime) }, true);
	}

	public ArrayList<Event> loadAllEvents(ArrayList<Teacher> teachers, ArrayList<SchoolClass> classes, boolean eventRegistrations) {
		ArrayList<Event> events = new ArrayList<Event>();

		if (eventRegistrations) {
			// DISTINCT is needed because an event with several registrations would otherwise
			// appear once per registration. These rows skip both the class filter and the
			// hidden-flag check applied to otherEvents.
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

		// With eventRegistrations true, only events with flag bit 2048 set are loaded here;
		// otherwise only events without it. Hidden events are excluded. `classes` must not be
		// null, because it is iterated below.
		ArrayList<Event> otherEvents = loadEvents(teachers, classes, "flags & ? " + (eventRegistrations ? "<>" : "=") + " 0", new String[] { String.valueOf(2048L) }, false);

		LongSparseArray<SchoolClass> mapClasses = new LongSparseArray<SchoolClass>();
		for (SchoolClass schoolClass : classes) {
			mapClasses.append(schoolClass.getLocalId(), schoolClass);
		}

		// skip events of classes that were not passed in
		for (Event event : otherEvents) {
			long classId = event.getClassId();
			// A class id of 0 marks an event with no class; such events are always kept.
			if (classId != 0L) {
				SchoolClass schoolClass = mapClasses.get(classId);
				if (schoolClass == null) {
					continue;
				}
			}
			events.add(event);
		}

		// The list merges two sources, so it is sorted once more at the end.
		Collections.sort(events, new Event.Comparator(true));

		return events;
	}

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
		// Counts hidden events as well.
		long rowCount = DatabaseUtils.queryNumEntries(getDb(), "event", "classid=0", null);
		return rowCount > 0;
	}

	private ArrayList<Event> loadEvents(ArrayList<Teacher> teachers, ArrayList<SchoolClass> classes, String selection, String[] args, boolean includingHidden) {
		ArrayList<Event> events = new ArrayList<Event>();

		if (!includingHidden) {
			// A null selection becomes just the hidden filter. With includingHidden true, a null
			// selection loads every event row.
			selection = (selection == null ? "(flags & 2) = 0" : selection + " AND (flags & 2) = 0");
		}

		// The SQL ordering by date is replaced by the Event.Comparator sort below.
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
		// exdates and weekdays are stored as JSON array text, written at 274 and 281. For example,
		// "[1,3]" becomes a list holding 1 and 3. Rows written by initEventContent always hold an
		// array.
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

		// Either list may be null, and the event is then left without that link. If several
		// entries share an id, the last one wins.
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

		// Outside admin, student and all-school-calendar modes, every event must resolve to a
		// passed teacher or class, unless it is another school's event.
		Utils.debugAssert(App.getInstance().isAdmin() ||
				App.getInstance().isStudent() ||
				App.getInstance().isAllSchoolCalendar() ||
				event.getTeacher() != null ||
				event.getSchoolClass() != null ||
				event.isOtherSchoolEvent());

		return event;
	}

	public ArrayList<Event> loadEvents(SchoolClass schoolClass) {
		String[] args = new String[] { String.valueOf(schoolClass.getLocalId()) };

		ArrayList<Teacher> teachers = new ArrayList<Teacher>(1);
		teachers.add(schoolClass.getTeacher());

		ArrayList<SchoolClass> classes = new ArrayList<SchoolClass>(1);
		classes.add(schoolClass);

		// Returns the class's own events plus all events with no class (classid=0).
		return loadEvents(teachers, classes, "(classid=?" + " OR classid=0)", args, false);
	}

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

		// Matches either the web id or the uuid, with the uuid compared case-insensitively. At
		// most one row may match, as asserted below.
		ArrayList<Event> events = loadEvents(teachers, classes, "(webid=? OR uuid COLLATE NOCASE" + "=?)", args, false);

		Utils.assertTrue(!(events.size() > 1));
		return (events.isEmpty() ? null : events.get(0));
	}

	private ContentValues initDeactivationContent(Deactivation deactivation) {
		// Starts from empty values rather than initRootContent, so only date, studentid and
		// classid are written. deserializeDeactivation reads _id back by itself to match.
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

		rowsAffected = getDb().update("deactivation", values, "_id=?", whereArgs);
		return rowsAffected;
	}

	public long deleteDeactivation(Deactivation deactivation) {
		String[] whereArgs = new String[] { String.valueOf(deactivation.getLocalId()) };
		return getDb().delete("deactivation", "_id=?", whereArgs);
	}

	public Deactivation loadDeactivation(int dateInt, Student student, SchoolClass schoolClass) {
		ArrayList<Deactivation> deactivations = loadDeactivations("date=? AND studentid=? AND classid=?",
				new String[] { String.valueOf(dateInt), String.valueOf(student.getLocalId()), String.valueOf(schoolClass.getLocalId()) });

		// date, student and class are expected to identify at most one deactivation.
		Utils.assertTrue(!(deactivations.size() > 1));
		return (deactivations.isEmpty() ? null : deactivations.get(0));
	}

	public Deactivation loadDeactivation(Student student, SchoolClass schoolClass) {
		ArrayList<Deactivation> deactivations = loadDeactivations("studentid=? AND classid=?",
				new String[] { String.valueOf(student.getLocalId()), String.valueOf(schoolClass.getLocalId()) });

		Utils.assertTrue(!(deactivations.size() > 1));
		return (deactivations.isEmpty() ? null : deactivations.get(0));
	}

	public ArrayList<Deactivation> loadDeactivations(SchoolClass schoolClass) {
		return loadDeactivations("classid=?", new String[] { String.valueOf(schoolClass.getLocalId()) });
	}

	public ArrayList<Deactivation> loadAllDeactivations() {
		return loadDeactivations(null, null);
	}

	private ArrayList<Deactivation> loadDeactivations(String selection, String[] args) {
		ArrayList<Deactivation> deactivations = new ArrayList<Deactivation>();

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

		// Only _id is restored; initFromCursor is not used for deactivations.
		deactivation.setLocalId(c.getLong(c.getColumnIndex("_id")));
		deactivation.setDateInt(c.getInt(c.getColumnIndex("date")));
		deactivation.setStudentId(c.getLong(c.getColumnIndex("studentid")));
		deactivation.setClassId(c.getLong(c.getColumnIndex("classid")));

		deactivation.inflate();

		return deactivation;
	}

	private ContentValues initAttendanceQuestionContent(AttendanceQuestion question) {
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

		rowsAffected = getDb().update("attendancequestion", values, "_id=?", whereArgs);
		return rowsAffected;
	}

	public long deleteAttendanceQuestion(AttendanceQuestion question) {
		String[] whereArgs = new String[] { String.valueOf(question.getLocalId()) };
		return getDb().delete("attendancequestion", "_id=?", whereArgs);
	}

	public AttendanceQuestion loadAttendanceQuestion(int index, SchoolClass schoolClass, boolean checkedOut) {
		// The third argument, 256, is bound to the placeholder that the _selectCheckout clause
		// must contain. Changing that clause's placeholder count would shift the arguments.
		ArrayList<AttendanceQuestion> questions = loadAttendanceQuestions("_index=? AND classid=? AND " + _selectCheckout(checkedOut),
				new String[] { String.valueOf(index), String.valueOf(schoolClass.getLocalId()), String.valueOf(256L) });

		// index and class are expected to identify at most one question per checkout state.
		Utils.assertTrue(!(questions.size() > 1));
		return (questions.isEmpty() ? null : questions.get(0));
	}

}
