/*
 * Shared setup for event screens. onCreate copies the app date and the user's admin, teacher,
 * class and student, then reads the event index, scope and an optional student id from the intent
 * extras. Subclasses call getEvents to fill mAllEvents from the teacher, student or class
 * according to mScope, and to select mEvent by index.
 */
package org.zaldatro.trackccforandroid.activities;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.Admin;
import org.zaldatro.trackccforandroid.objects.Event;
import org.zaldatro.trackccforandroid.objects.Events;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.objects.Teacher;

abstract public class EventBaseActivity extends BaseActivity {

	protected Events.Scope mScope = Events.Scope.All;
	protected int mEventIndex;
	protected ArrayList<Event> mAllEvents;
	protected int mTodayDateInt;

	protected GregorianCalendar mDate;

	protected Admin mAdmin;
	protected Teacher mTeacher;
	protected SchoolClass mClass;
	protected Student mStudent;

	protected Event mEvent;

	public EventBaseActivity() {
		super();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!shouldCreate())
			return;

		// Without a user, onCreate stops here and leaves every field below unset.
		if (mUser == null) return;

		mDate = mApp.getDate();
		mAdmin = mUser.getAdmin();
		mTeacher = mUser.getTeacher();
		mClass = mUser.getSchoolClass();
		mStudent = mUser.getStudent();

		// An absent index gives -1, so getEvents selects no event. An absent scope is read as 0.
		mEventIndex = getIntent().getIntExtra("EventIndex", -1);
		mScope = Events.Scope.fromInteger(getIntent().getIntExtra("Scope", 0));

		long studentId = getIntent().getLongExtra("StudentId", 0);
		// The student id extra is used only when the user has no student of their own, and the
		// load must find that student.
		if (mStudent == null && studentId != 0) {
			mStudent = Student.load(studentId);
			Utils.assertTrue(mStudent != null);
		}

		Utils.assertTrue(mScope != Events.Scope.Student || (mStudent != null));

		mTodayDateInt = Utils.todayDateInt();
	}

	protected void getEvents() {

		switch (mScope) {
			case All :
				mAllEvents = mTeacher.getEvents();
				break;
			case Student :
				mAllEvents = mStudent.getEvents();
				// An empty list triggers a load and a second read, so a student with no events
				// loads again on every call.
				if (mAllEvents.isEmpty()) {
					mStudent.loadEvents();
					mAllEvents = mStudent.getEvents();
				}
				break;
			case SchoolClass :
				mAllEvents = mClass.getEvents();
				break;
		}

		// An index outside the list, e.g. -1, or 5 with three events, leaves mEvent unchanged.
		if (mEventIndex >= 0 && mEventIndex < mAllEvents.size()) {
			mEvent = mAllEvents.get(mEventIndex);
		}
	}

	@Override
	protected void onPhotoDownload(Intent intent) {
	}

}
