package org.zaldatro.trackccforandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collections;
import org.zaldatro.trackccforandroid.objects.AikaLegend;
import org.zaldatro.trackccforandroid.objects.Attendance;
import org.zaldatro.trackccforandroid.objects.AttendanceLegend;
import org.zaldatro.trackccforandroid.objects.Behavior;
import org.zaldatro.trackccforandroid.objects.BehaviorLegend;
import org.zaldatro.trackccforandroid.objects.Grading;
import org.zaldatro.trackccforandroid.objects.Legend;
import org.zaldatro.trackccforandroid.objects.Period;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.objects.StudentPropertyLegend;
import org.zaldatro.trackccforandroid.objects.Teacher;

public class DbHelper extends SQLiteOpenHelper {

	/**
	 * Each row is deleted in its own statement, so an exception partway through leaves the earlier
	 * rows deleted.
	 */
	public void deleteGradings(final ArrayList<Grading> gradings) {
		for (Grading grading : gradings)
			deleteGrading(grading);
	}

	public ArrayList<Grading> loadClassGradings(SchoolClass theClass, long date) {
		return loadGradings(null, "studentid=0 AND classid=? AND date=?", new String[] {
			String.valueOf(theClass.getLocalId()),
			String.valueOf(date)
		}, false);
	}

	/**
	 * The class is the student's current class, so the same student in another class gives a
	 * different result.
	 */
	public ArrayList<Grading> loadGradingsByDate(Student student, long date) {
		return loadGradings(student, "studentid=? AND classid=? AND date=?", new String[] {
			String.valueOf(student.getLocalId()),
			String.valueOf(student.getCurrentClassId()),
			String.valueOf(date)
		}, false);
	}

	public ArrayList<Grading> loadStudentGradingsByDate(SchoolClass theClass, long date) {
		return loadGradings(null, "studentid!=0 AND classid=? AND date=?", new String[] {
			String.valueOf(theClass.getLocalId()),
			String.valueOf(date)
		}, false);
	}

	/**
	 * Class-level gradings are stored with studentid 0. Returns null when there is none, and
	 * asserts that a class has at most one per type and date.
	 */
	public Grading loadClassGradingByTypeAndDate(SchoolClass theClass, Grading.GradingType type, long date) {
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
		return loadGradings(student, "studentid=? AND classid=?", new String[] {
			String.valueOf(student.getLocalId()),
			String.valueOf(student.getCurrentClassId())
		}, false);
	}

	/**
	 * This count has no studentid or deleted filter, so class-level rows and deleted rows are
	 * counted too.
	 */
	public long gradingsCountForDate(SchoolClass theClass, long date, Grading.GradingType type) {
		return DatabaseUtils.queryNumEntries(getDb(), "grading",
				"classid=? AND date=? AND type=?", new String[] {
			String.valueOf(theClass.getLocalId()),
			String.valueOf(date),
			String.valueOf(type.toInteger())
		});
	}

	/**
	 * This counts every row, deleted ones included.
	 */
	public boolean hasGradings() {
		return DatabaseUtils.queryNumEntries(getDb(), "grading") > 0 ? true : false;
	}

	/**
	 * Has the class any non-deleted student grading within the period?
	 */
	public boolean hasGradings(SchoolClass theClass, Period period) {
		// Both period dates are inclusive. Class-level rows (studentid 0) are ignored.
		return DatabaseUtils.queryNumEntries(getDb(), "grading",
				"classid=? AND studentid!=0 AND date>=? AND date<=? AND (flags & 2) = 0",
				new String[] {
				String.valueOf(theClass.getLocalId()),
				String.valueOf(period.getStartDate()),
				String.valueOf(period.getEndDate())
		}) > 0 ? true : false;
	}

	public boolean hasGradings(SchoolClass theClass, long date) {
		return DatabaseUtils.queryNumEntries(getDb(), "grading",
				"classid=? AND studentid!=0 AND date=? AND (flags & 2) = 0",
				new String[] {
				String.valueOf(theClass.getLocalId()),
				String.valueOf(date)
		}) > 0 ? true : false;
	}

	public boolean hasGradings(SchoolClass theClass, Grading.GradingType gradingType, long date) {
		return DatabaseUtils.queryNumEntries(getDb(), "grading",
				"classid=? AND studentid!=0 AND type=? AND date=? AND (flags & 2) = 0",
				new String[] {
				String.valueOf(theClass.getLocalId()),
				String.valueOf(gradingType.toInteger()),
				String.valueOf(date)
		}) > 0 ? true : false;
	}

	public boolean hasGradings(Student student, SchoolClass theClass, long date) {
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
		// There is no classid filter, so a grading in any class counts.
		return DatabaseUtils.queryNumEntries(getDb(), "grading",
				"studentid=? AND date=? AND (flags & 2) = 0",
				new String[] {
				String.valueOf(student.getLocalId()),
				String.valueOf(date)
		}) > 0 ? true : false;
	}

	/**
	 * The class comes from classId, not from the student's current class. updated must be strictly
	 * greater than stamp, and deleted rows are included so that deletions show up.
	 */
	public ArrayList<Grading> loadModifiedGradings(Student student, long classId, long stamp) {
		return loadGradings(student, "classid=? AND studentid=? AND updated>?", new String[] {
			String.valueOf(classId),
			String.valueOf(student.getLocalId()),
			String.valueOf(stamp)
		}, true);
	}

	/**
	 * Deleted rows are included here as well, and so is the strict updated>stamp comparison.
	 */
	public ArrayList<Grading> loadModifiedClassGradings(SchoolClass theClass, long stamp) {
		return loadGradings(null, "classid=? AND studentid=0 AND updated>?", new String[] {
			String.valueOf(theClass.getLocalId()),
			String.valueOf(stamp)
		}, true);
	}

	public ArrayList<Grading> loadGradingsByPeriod(SchoolClass theClass, long startDate, long endDate) {
		return loadGradings(null, "classid=? AND studentid!=0 AND date>=? AND date<=?",
				new String[] {
			String.valueOf(theClass.getLocalId()),
			String.valueOf(startDate),
			String.valueOf(endDate)
		}, false);
	}

	/**
	 * A null class searches every class. Only class-level rows (studentid 0) with non-empty notes
	 * are returned. Both dates are inclusive.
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

		return loadGradings(student, query, params, false);
	}

	/**
	 * This also uses the student's current class. The period bounds are inclusive.
	 */
	public ArrayList<Grading> loadGradingsByTypeAndPeriod(Student student, Grading.GradingType type, long startDate, long endDate) {
		return loadGradings(student, "studentid=? AND classid=? AND type=? AND date>=? AND date<=?",
				new String[] {
			String.valueOf(student.getLocalId()),
			String.valueOf(student.getCurrentClassId()),
			String.valueOf(type.toInteger()),
			String.valueOf(startDate),
			String.valueOf(endDate)
		}, false);
	}

	/**
	 * There is no studentid filter, so class-level and student gradings both come back.
	 */
	public ArrayList<Grading> loadGradingsForTypeInClassDuringPeriod(SchoolClass theClass, Grading.GradingType type, Period period) {
		return loadGradings(null, "classid=? AND type=? AND date>=? AND date<=?", new String[] {
			String.valueOf(theClass.getLocalId()),
			String.valueOf(type.toInteger()),
			String.valueOf(period.getStartDate()),
			String.valueOf(period.getEndDate())
		}, false);
	}

	/**
	 * whereClause must be non-empty, because the deleted filter is appended with a leading AND.
	 * With deletedFlag true, rows marked deleted are returned as well. The given student, which
	 * may be null, is attached to every result.
	 */
	private ArrayList<Grading> loadGradings(Student student, String whereClause, String[] params, boolean deletedFlag) {
		ArrayList<Grading> gradings = new ArrayList<Grading>();
		// flag bit 2 marks deleted rows
		if (!deletedFlag)
			whereClause += " AND (flags & 2) = 0";
		final Cursor cursor = getDb().query("grading", DbContract.GradingTable.QUERY_COLUMNS,
				whereClause, params, null, null,
				"date,type");
		try {
			while (cursor.moveToNext()) {
				final Grading grading = deserializeGrading(cursor);
				grading.setStudent(student);
				gradings.add(grading);
			}
		} finally {
			cursor.close();
		}
		// SQL already orders by date and type, but the list ends in the order of
		// Grading.Comparator.
		Collections.sort(gradings, new Grading.Comparator());
		return gradings;
	}

	/**
	 * inflate runs last, after every column has been copied into the object.
	 */
	private Grading deserializeGrading(Cursor cursor) {
		Grading grading = new Grading();
		grading.initFromCursor(cursor);
		grading.setStudentId(cursor.getLong(cursor.getColumnIndex("studentid")));
		grading.setGradingType(Grading.GradingType.fromInteger(cursor.getInt(cursor.getColumnIndex("type"))));
		grading.setValue(cursor.getDouble(cursor.getColumnIndex("value")));
		// The raw max is read here and getRawMaxValue is written back, so a load followed by a
		// save keeps the stored value unchanged.
		grading._setMaxValue(cursor.getDouble(cursor.getColumnIndex("max")));
		grading.setDate(cursor.getLong(cursor.getColumnIndex("date")));
		grading.setClassId(cursor.getLong(cursor.getColumnIndex("classid")));
		grading.setNotes(cursor.getString(cursor.getColumnIndex("notes")));
		grading.inflate();
		return grading;
	}

	private ContentValues initGradingContent(Grading grading) {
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
		// deflate has to run before the content values are built, or the root content would be
		// taken from stale fields.
		grading.deflate();
		final ContentValues values = initGradingContent(grading);
		long rowId = getDb().insert("grading", null, values);
		// On failure the row id is -1, and the object keeps its previous local id.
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
		// Returns the number of rows changed. That is 0 when no row has this local id.
		return getDb().update("grading", values, "_id=?", whereArgs);
	}

	/**
	 * This removes the row itself rather than setting the deleted flag, so the loaders cannot
	 * return it even with deletedFlag true.
	 */
	public int deleteGrading(Grading grading) {
		final String[] whereArgs = {
			String.valueOf(grading.getLocalId())
		};
		return getDb().delete("grading", "_id=?", whereArgs);
	}

	/**
	 * Only the first matching row is used. Returns null when none matches.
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
	 * A null teacher loads legends for all teachers. If deletedFlag is also true, the clause stays
	 * empty and every row is returned. The joiner avoids a leading AND when only the deleted
	 * filter applies.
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
	 * Deleted rows are included, so soft-deleted legends changed after stamp are returned too.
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
		// The SQL order by propindex is replaced by Legend.Comparator.
		Collections.sort(legends, new Legend.Comparator());
		return legends;
	}

	private ContentValues initStudentPropertyLegendContent(StudentPropertyLegend legend) {
		final ContentValues values = legend.initRootContent();
		values.put("propindex", legend.getIndex());
		values.put("teacherid", legend.getTeacherId());
		values.put("text", legend.getLabel());
		return values;
	}

	public long insertStudentPropertyLegend(StudentPropertyLegend legend) {
		legend.deflate();
		final ContentValues values = initStudentPropertyLegendContent(legend);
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
		return getDb().update("studentpropertylegend", values, "_id=?", whereArgs);
	}

	/**
	 * The placeholders are filled in order: teacher id, type, then the one in the checkout clause;
	 * the deleted filter is appended after and has no placeholder, so it doesn't shift the
	 * arguments.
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
			String.valueOf(256L)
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
	 * A null teacher matches legends of every teacher, and those legends are built with a null
	 * teacher.
	 */
	public ArrayList<AttendanceLegend> loadAttendanceLegends(Teacher teacher, boolean checkout, boolean deletedFlag) {
		final ArrayList<AttendanceLegend> legends = new ArrayList<AttendanceLegend>();
		String whereClause = "";
		String[] whereArgs = {
			String.valueOf(256L)
		};
		if (teacher != null) {
			whereClause = "teacherid=? AND ";
			whereArgs = new String[] {
				String.valueOf(teacher.getLocalId()),
				String.valueOf(256L)
			};
		}
		// A true checkout keeps rows with the 256 bit set, false keeps rows with it clear. The
		// teacher id argument has to stay ahead of 256 because its placeholder comes first in the
		// clause.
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
		Collections.sort(legends, new Legend.Comparator());
		return legends;
	}

	private ContentValues initAttendanceLegendContent(AttendanceLegend legend) {
		final ContentValues values = legend.initRootContent();
		values.put("type", legend.getType().toInteger());
		values.put("teacherid", legend.getTeacherId());
		values.put("label", legend.getLabel());
		return values;
	}

	public long insertAttendanceLegend(AttendanceLegend legend) {
		legend.deflate();
		final ContentValues values = initAttendanceLegendContent(legend);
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
		return getDb().update("attendancelegend",
				values, "_id=?", whereArgs);
	}

	/**
	 * Only the first matching row is read. Returns null when nothing matches.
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
		return loadAikaLegends(theClass, false);
	}

	/**
	 * Get all aikas defined for the class, falling back to the
	 * teacher's aikas if the class has none.
	 */
	public ArrayList<AikaLegend> loadAikaLegends(SchoolClass theClass, boolean deletedFlag) {
		// The teacher's legends are used only when the class query returns nothing. With
		// deletedFlag true, a class whose only legends are deleted still counts as having some and
		// gets no fallback. theClass must not be null.
		ArrayList<AikaLegend> legends = _loadAikaLegends(null, theClass, deletedFlag);
		if (legends.isEmpty() && theClass.getTeacher() != null) {
			legends = _loadAikaLegends(theClass.getTeacher(), null, deletedFlag);
		}
		return legends;
	}

	/**
	 * Only one column filters the rows: classid when a class is given (even if a teacher is given
	 * too), otherwise teacherid. Each legend is built from the same pair, so one of them is null.
	 * If both are null, nothing is queried and the list is empty.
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

	/**
	 * Both teacherid and classid are written, so one of them may be stored as whatever id the
	 * legend reports for an absent owner.
	 */
	private ContentValues initAikaLegendContent(AikaLegend legend) {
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
		return getDb().update("aikalegend",
				values, "_id=?", whereArg);
	}

	/**
	 * includeDeleted has the same meaning as deletedFlag elsewhere: true keeps rows marked
	 * deleted.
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
		return getDb().update("behaviorlegend",
				values, "_id=?", whereArg);
	}
}
