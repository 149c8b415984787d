/*
 * Requests invitation contacts, defaulting to student invitations; setType switches between the
 * student and parent lists. Response reuses the ContactData type from GetInvitationsRequest.
 */
package org.zaldatro.trackccforandroid.web.getrequests;

import org.zaldatro.trackccforandroid.objects.Invitation;
import org.zaldatro.trackccforandroid.web.GetRequest;
import org.zaldatro.trackccforandroid.web.WebService;

public class GetAllInvitationsRequest extends GetRequest
{
  public static class Response
  {
    public GetInvitationsRequest.InvitationsResponse.ContactData Contacts[];
    public int TeacherId;
    public int Role;
  }

  public GetAllInvitationsRequest()
  {
    super();
    setRequestType(WebService.RequestType.GetAllStudentInvitations);
  }

  public void setType(Invitation.InvitationType type)
  {
    // Only Student selects the student list; any other value, including null, selects the parent
    // list.
    WebService.RequestType requestType = type == Invitation.InvitationType.Student ?
        WebService.RequestType.GetAllStudentInvitations :
        WebService.RequestType.GetAllParentInvitations;
    setRequestType(requestType);
  }
}
