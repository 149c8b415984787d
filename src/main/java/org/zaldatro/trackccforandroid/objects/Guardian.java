/*
 * Pairs a student with the invitation that may give a guardian access, plus a selection flag for
 * the UI. It also turns the invitation's state into display text.
 */
package org.zaldatro.trackccforandroid.objects;

import android.text.TextUtils;

import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.R;

public class Guardian {
    private final Student mStudent;
    private final Invitation mInvitation;
    private boolean mSelected;

    public Guardian(Student student, Invitation invitation) {
        mStudent = student;
        mInvitation = invitation;
    }

    public Student getStudent() {
        return mStudent;
    }

    public Invitation getInvitation() {
        return mInvitation;
    }

    public boolean hasAccess() {
        // Access requires an invitation whose status is exactly HasAccess.
        return mInvitation != null && mInvitation.getStatus() == Invitation.InvitationStatus.HasAccess;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    public String getAccountText() {
        // A missing invitation or an empty email yields the no-guardian text whatever the status.
        // Otherwise the status picks the label: HasAccess puts the email after a colon, while
        // Invited and NotInvited put it on a new line. Any other status falls back to the
        // no-guardian text.
        if (mInvitation == null || TextUtils.isEmpty(mInvitation.getEmail()))
            return App.getContext().getString(R.string.no_guardian_invited);
        else {
            switch (mInvitation.getStatus()) {
                case HasAccess:
                    return App.getContext().getString(R.string.Guardian) + ": " + mInvitation.getEmail();
                case Invited:
                    return App.getContext().getString(R.string.guardian_not_activated) + "\n" + mInvitation.getEmail();
                case NotInvited:
                    return App.getContext().getString(R.string.guardian_not_invited) + "\n" + mInvitation.getEmail();
                default:
                    return App.getContext().getString(R.string.no_guardian_invited);
            }
        }
    }
}
