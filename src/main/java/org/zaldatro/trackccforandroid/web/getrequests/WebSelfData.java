/*
 * Replaces the stored Self record of the current user with the server's copy inside one
 * transaction. _process deletes the old Self, saves a fresh row and points the user at its new
 * local id. It then loads class, no-class and calendar data through WebParentData and
 * WebTeacherData, and finally refreshes the user's own image and update fields.
 */
package org.zaldatro.trackccforandroid.web.getrequests;

import android.util.Log;

import java.util.List;

import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.Dates;
import org.zaldatro.trackccforandroid.DbHelper;
import org.zaldatro.trackccforandroid.objects.Self;
import org.zaldatro.trackccforandroid.objects.User;
import org.zaldatro.trackccforandroid.web.WebUtils;

public class WebSelfData extends WebUserData {
	public int id;
	/**
	 * Update time in seconds; it becomes the update date of both the Self and the User.
	 */
	public long UpSecs;
	public String Updated;

	/**
	 * Of this block, _process reads only SelfInfo's ImageUpsecs and HasImage.
	 */
	public static class SelfScoresData {
		public static class SelfFullData {
			public int SchoolId;
			public int TeacherId;
			public int CurrentClassId;
			public String CurrentGrade;

			public String FullName;
			public String FirstName;
			public String LastName;

			public String ImageUpdated;
			public long ImageUpsecs;
			public boolean HasImage;

			public String DefaultPassword;
			public int Features;
			public int Features2;
			public int Features3;
			public int ScoreType;

			public String Updated;
			public long Upsecs;
		}

		public static class SelfClassScoresData {
			public static class SelfClassData {
				public int SchoolId;
				public int TeacherId;
				public int ClassId;

				public String ClassName;
				public String FirstName;
				public String LastName;
				public String FullName;
				public String Grade;
				public String CCode;
				public String State;
				public String City;
				public String SchoolName;
				public String SchoolYear;

				public String Updated;
				public long Upsecs;
			}

			public SelfClassData ClassInfo;
			public List<WebTeacherData.ClassStudentsData.StudentAndScoresData.StudentScoreData> Scores;
		}

		public SelfFullData SelfInfo;
		public List<SelfClassScoresData> ClassScores;
		public List<WebTeacherData.ScoreLegendData> Legends;
	}

	public static class NoClassTeacherData {
		public int SchoolAdminId;
		public int TeacherId;

		public String FirstName;
		public String LastName;
	}

	public static class NoClassData {
		public NoClassTeacherData Teacher;
		public List<WebTeacherData.ClassStudentsData.CalendarEventData> Events;
		public List<WebTeacherData.ClassStudentsData.StudentCalendarEventRegData> CalendarEventReg;
	}

	public SelfScoresData SelfData;
	public List<WebParentData.SharedStudentClassData> TeacherClasses;
	public List<String> AllSchoolYears;
	public List<WebTeacherData.SchoolTermData> AllSchoolTerms;
	public List<NoClassData> NoClassDatas;

	public List<WebTeacherData.ClassStudentsData.CalendarEventData> MyEvents;

	public static DbHelper getDb() {
		return App.getInstance().getDb();
	}

	/**
	 * Returns at once when there is no user or no Self. Inside the transaction the Self is saved
	 * before the user is pointed at it, because the link uses the local id that save assigns, and
	 * the class data is processed only after that with the saved Self.
	 */
	@Override
	public void _process() {
		User user = App.getInstance().getCurrentUser();
		if (user == null) {
			return;
		}
		Self self = user.getSelf();
		if (self == null) {
			return;
		}
		getDb().beginTransaction();
		try {
			// Deleting the old row and zeroing both local ids makes the following save store a new
			// row instead of reusing the old one.
			Self.delete(self);
			self.setLocalId(0);
			user.setSelfId(0);
			self.setWebId(this.id);
			self.setUpdated(Dates.dateFromSeconds(this.UpSecs));
			self.setImageUpdated(Dates
					.dateFromSeconds(SelfData.SelfInfo.ImageUpsecs));
			self.setHasImage(SelfData.SelfInfo.HasImage);
			self.save();
			user.setSelfId(self.getLocalId());
			WebParentData.processClassData(self, TeacherClasses,
					AllSchoolYears, AllSchoolTerms);
			WebParentData.processNoClassDatas(NoClassDatas);
			WebTeacherData.processCalendarEvents(null, null, MyEvents, true);
			user.setUpdated(Dates.dateFromSeconds(UpSecs));
			user.setImageUpdated(Dates
					.dateFromSeconds(SelfData.SelfInfo.ImageUpsecs));
			user.setHasImage(SelfData.SelfInfo.HasImage);
			user.save();
			getDb().setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("_process", e.getLocalizedMessage(), e);
			// The new Self row is rolled back and clearData already removed the old one.
			self.setLocalId(0);
			user.setSelfId(0);
			WebUtils.postException("GetSelfDataUpdates", e);
		} finally {
			getDb().endTransaction();
		}
	}

}
