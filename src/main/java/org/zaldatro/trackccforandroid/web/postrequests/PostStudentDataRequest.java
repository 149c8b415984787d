/*
 * Assembles a student's upload of calendar changes made since the current user's last upload time.
 * The constructor reads credentials and app version from App, and resolves the self's current term
 * name to a UUID. It then asks the database for modified event registrations and modified private
 * events. Registrations become EventRegs entries tagged "D" or "W", and private events become
 * MyEvents entries through PostTeacherDataRequest.getEventData. Deleted registrations are also
 * queued with the web service, to be removed from the database once the given request completes.
 */
package org.zaldatro.trackccforandroid.web.postrequests;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.Dates;
import org.zaldatro.trackccforandroid.DbHelper;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.Event;
import org.zaldatro.trackccforandroid.objects.EventRegistration;
import org.zaldatro.trackccforandroid.objects.Self;
import org.zaldatro.trackccforandroid.objects.User;
import org.zaldatro.trackccforandroid.web.WebRequest;
import org.zaldatro.trackccforandroid.web.WebService;
import org.zaldatro.trackccforandroid.web.getrequests.WebTeacherData;

public class PostStudentDataRequest {

	/**
	 * As a non-static inner class, Response can only be created with an enclosing
	 * PostStudentDataRequest instance.
	 */
	public class Response {
	    public int Status;
	    public boolean SyncRequired;
	    public String Updated;
	    public long Upsecs,UpMs;
	}

	/**
	 * Pairs a one-letter change code with the registration data it applies to.
	 */
	public class ChangedStudentCalendarEventRegData {
		public String Change;
		public WebTeacherData.ClassStudentsData.StudentCalendarEventRegData Data;
	}
	
    public String EmailAddress;
    public String Updated,Password,Version;
    public String DeviceTime;
    public List<PostTeacherDataRequest._TeacherData._ClassStudentsData._CalendarEventData> MyEvents;
    public List<ChangedStudentCalendarEventRegData> EventRegs;
    public long UpMs;
    public String SchoolTermUUID;

	public PostStudentDataRequest(WebRequest submitRequestObject) {
		App a = App.getInstance();
		User cu=a.getCurrentUser();
		Self self=cu.getSelf();
		DbHelper db = a.getDb();
    	EmailAddress = a.getAccountName();
    	Password = a.getAccountPassword();
    	Version = a.getAppVersion();
    	String SchoolTermName;
		SchoolTermName = self.getCurrentTermName();
		// The UUID is looked up from the term name, so a term name the user cannot map gives
		// whatever uuidFromTermName returns for it.
		SchoolTermUUID = cu.uuidFromTermName(SchoolTermName);

		ArrayList<EventRegistration> evreglist = db.loadModifiedEventRegistrations(cu.getLastUploadTime());
		// EventRegs and MyEvents stay null when their query finds nothing, so an upload without
		// changes carries neither list.
		if(!evreglist.isEmpty()) {
			_fillEventRegData(evreglist, submitRequestObject);
		}
		
		// Uses the same last-upload cutoff as the registration query, so both lists cover the same
		// time window.
		ArrayList<Event> evs=db.loadModifiedStudentPrivateEvents(cu.getLastUploadTime());
		if(!evs.isEmpty()) {
			MyEvents = new LinkedList<PostTeacherDataRequest._TeacherData._ClassStudentsData._CalendarEventData>();
			for(Event ev: evs) {
				MyEvents.add(PostTeacherDataRequest.getEventData(submitRequestObject,ev));
			}
		}

    	UpMs = WebService.getLastUpdated();
    	DeviceTime = Dates.toStringWithTimeZone(new Date().getTime());
	}
    
	/**
	 * Builds one EventRegs entry per registration, in the order the database returned them.
	 */
	private void _fillEventRegData(ArrayList<EventRegistration> evreglist, WebRequest submitRequestObject) {
    	EventRegs = new LinkedList<ChangedStudentCalendarEventRegData>();
		for(EventRegistration r: evreglist) {
			ChangedStudentCalendarEventRegData evreg = new ChangedStudentCalendarEventRegData();
			// "D" marks a deleted registration; every other registration is sent as "W".
			evreg.Change = r.isDeleted()? "D":"W";
			evreg.Data = new WebTeacherData.ClassStudentsData.StudentCalendarEventRegData();
			evreg.Data.EventUUID=r.getEventUuid();
			evreg.Data.StudentId=(int) r.getStudentWebId();
			// The registration's integer date is turned into a calendar by Utils.dateFromDateInt
			// and sent as a date-only string.
			evreg.Data.InstanceDate=Dates.toStringWithDateOnly(Utils.dateFromDateInt(r.getDateInt()).getTimeInMillis());
			evreg.Data.RegFlags=(int)r.getRepeat().toLong(); //note- if more than 32 bits of flags, we need to send the other 32 bits too
			evreg.Data.Updated=Dates.toStringWithTimeZone(r.getUpdated());
			EventRegs.add(evreg);
			// The delete is scheduled rather than done here, so the local row lives until the
			// request carrying its "D" entry finishes.
			if(r.isDeleted()) {
				App a = App.getInstance();
				a.getWebService().deleteDbObjectAfterRequestCompletes(submitRequestObject,r);
			}
		}
	}
}
