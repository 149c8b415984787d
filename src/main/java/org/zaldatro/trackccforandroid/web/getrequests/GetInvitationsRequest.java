/*
 * Fetches the parent or student invitation lists for one student and rebuilds that student's
 * Invitation objects from the response. updateStudentInvitations removes the student's existing
 * invitations of the given type, creates one fresh Invitation per returned contact through
 * updateContactData, and adopts the server's student id on first sync. Parent invitations keep the
 * photo of an earlier invitation with the same web user id, so it need not be downloaded again.
 * Student-type contacts are also copied onto the student record.
 */
package org.zaldatro.trackccforandroid.web.getrequests;

import java.util.ArrayList;

import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.Dates;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.Invitation;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.objects.Teacher;
import org.zaldatro.trackccforandroid.web.GetRequest;
import org.zaldatro.trackccforandroid.web.WebService;

public class GetInvitationsRequest extends GetRequest {
    public GetInvitationsRequest(){
        super();
        setRequestType(WebService.RequestType.GetParentInvitation);
    }

    /**
     * Maps the invitation type to the request type. Any type other than Student or Parent is
     * reported through Utils.wtf and falls back to the student request.
     */
    public void setType(Invitation.InvitationType type){
        WebService.RequestType requestType;
        switch(type){
            default:
                Utils.wtf();
                requestType= WebService.RequestType.GetStudentInvitation;
                break;
            case Student:
                requestType= WebService.RequestType.GetStudentInvitation;
                break;
            case Parent:
                requestType= WebService.RequestType.GetParentInvitation;
                break;
        }
        setRequestType(requestType);
    }

    /**
     * Field names match the server's JSON keys. Colleagues is not read anywhere in this file.
     */
    public static class InvitationsResponse {
        public static class ColleagueData {
            public int ClassId;
            public int UserId;
            public int ContactId;
            public String FirstName;
            public String LastName;
            public String ContactEmail;
        }

        public static class ContactData {
            public int ContactId;
            public int UserId;
            public int ClassId;
            public String FirstName;
            public String LastName;
            public String ContactEmail;
            public String Phone1;
            public String Phone2;
            public boolean Invited;
            public String LastViewed;
            public boolean HasAccess;
            public int StudentId;
            public String Updated;
        }

        public int TeacherId;
        public int ClassId;
        public int StudentId;
        public ContactData[] Contacts;
        public ColleagueData[] Colleagues;
    }

    /**
     * Builds a new Invitation from one server contact. update_teacher decides only whether the
     * invitation is saved on its own; it is always added to the student.
     */
    public static void updateContactData(final Teacher teacher, final Student student, final Invitation.InvitationType type, final ArrayList<Invitation> oldInvitations, final InvitationsResponse.ContactData contactData, final boolean update_teacher){
        Invitation invitation=new Invitation(teacher,student,type,contactData.ContactId);
        invitation.setEmail(contactData.ContactEmail);
        invitation.setFirstName(contactData.FirstName);
        invitation.setLastName(contactData.LastName);
        invitation.setPhone1(contactData.Phone1);
        invitation.setPhone2(contactData.Phone2);

        invitation.setLastViewed(Dates.parseTimeWithTimeZone(contactData.LastViewed));
        invitation.setWebUserId(contactData.UserId);

        // HasAccess overrides the invited flag: Invited=true with HasAccess=true ends as
        // HasAccess, and Invited=false with HasAccess=false ends as NotInvited.
        invitation.setStatus(contactData.Invited?Invitation.InvitationStatus.Invited: Invitation.InvitationStatus.NotInvited);
        if(contactData.HasAccess) {
            invitation.setStatus(Invitation.InvitationStatus.HasAccess);
        }
        // A web user id of 0 is never matched. The loop does not stop at the first match, so if
        // several old invitations share the id, the last one's photo is kept.
        if(oldInvitations!=null && invitation.getType() == Invitation.InvitationType.Parent && invitation.getWebUserId()!=0) {
            // if we already had this contact before  we can keep his photo and avoid downloading it again.
            for(final Invitation oldInvitation:oldInvitations) {
                if(oldInvitation.getWebUserId()==invitation.getWebUserId()) {
                    invitation.setPhoto(oldInvitation.getPhoto());
                }
            }
        }
        // Every invitation is marked as having an image, whether or not a photo was carried over.
        invitation.setHasImage(true);
        if(update_teacher) {invitation.save();}
        student.addInvitation(invitation);
        // For student invitations the contact data is stored on the student and saved; with
        // several contacts, each overwrites the last, so the final contact remains.
        if(type==Invitation.InvitationType.Student){
            student.setContactData(contactData);
            student._save();
        }
    }

    public static void updateStudentInvitations(final Student student, final Invitation.InvitationType type, final InvitationsResponse data){
        // The removed invitations are used only as a source of photos to carry over.
        final ArrayList<Invitation> oldInvitations=student.removeInvitations(type);
        if(type== Invitation.InvitationType.Student) {
            // Cleared first so that a response without contacts leaves the student with no contact
            // data.
            student.clearContactData();
        }
        // With Contacts null, the old invitations stay removed and none are added. Otherwise the
        // caller must be teacher or admin, and that user's Teacher owns every new invitation.
        if(data.Contacts!=null){
            Utils.assertTrue(App.getInstance().isTeacherOrAdmin());
            final Teacher teacher=App.getInstance().getCurrentUser().getTeacher();

            for(final InvitationsResponse.ContactData contactData:data.Contacts){
                updateContactData(teacher,student,type,oldInvitations,contactData, true);
            }
        }

        // update student id, if very first invitation
        if(student.getWebId()==0){
            // Once the web id is non-zero, later responses never overwrite it.
            student.setWebId(data.StudentId);
            student.save();
        }
    }
}
