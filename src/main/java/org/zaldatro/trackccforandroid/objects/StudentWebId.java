/*
 * Links a web id to a student and school term through their local ids, and keeps the student
 * object and a web request listener alongside. save marks new or dirty records as modified, then
 * _save inserts or updates the database row. Comparator orders records by web id.
 */
package org.zaldatro.trackccforandroid.objects;

import org.zaldatro.trackccforandroid.web.WebRequest;

public class StudentWebId extends DataObject {

	private long mTermId;
	private long mStudentId;
	private Student mStudent;
	private WebRequest.WebRequestListener mWebRequestListener;
	
	public StudentWebId() {}
	
	public StudentWebId(long webId, Student student, SchoolTerm term) {
		setWebId(webId);
		setTermId(term.getLocalId());
		setStudent(student);
	}
	
	@Override
	public boolean allowModify() {
		return mAccount != null && mAccount.isFullAccess();
	}	
	
	@Override
	public long getClassId() {
		return 0;
	}
	
	public Student getStudent() {
		return mStudent;
	}
	
	public void setStudent(Student student) {
		mStudent = student;
		// The id is copied once, here, and a null student throws NullPointerException.
		mStudentId = student.getLocalId();
	}

	public long getStudentId() {
		return mStudentId;
	}

	public void setStudentId(long studentId) {
		mStudentId = studentId;
	}

	public long getTermId() {
		return mTermId;
	}

	public void setTermId(long termId) {
		mTermId = termId;
	}
	
	public WebRequest.WebRequestListener getWebRequestListener() {
		return mWebRequestListener;
	}
	
	public void setWebRequestListener(WebRequest.WebRequestListener webRequestListener) {
		mWebRequestListener = webRequestListener;
	}
	
	public DataObject save() {
		// mSaving returns at once from a save re-entered while _save runs, so the record is not
		// written twice.
		if (mSaving) return this;
		mSaving = true;
		// A local id of 0 means the record is not yet stored, so it is marked modified even when
		// it is not dirty.
		if (isDirty() || getLocalId() == 0L) {
			setModified(true);
		}
		_save();
		mSaving = false;
		return this;
	}

	public void _save() {
		setDirty(false);
		if (getLocalId() == 0L) {
			getDb().insertStudentWebId(this);
		} else {
			getDb().updateStudentWebId(this);
		}
	}
	
	public static class Comparator implements java.util.Comparator<StudentWebId> {

		public int compare(StudentWebId id1, StudentWebId id2) {
			long webId1 = id1.getWebId();
			long webId2 = id2.getWebId();
			return Long.compare(webId1, webId2);
		}		
		
	}
}
