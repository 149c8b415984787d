/*
 * Holds the signed-in user's account data, cached as JSON in shared preferences, and answers
 * licensing and permission questions by combining that cached server response with the role and
 * mode flags kept by the App singleton. The constructor restores the cached response, or installs
 * an empty one when nothing is cached or it fails to parse, so the getters always have a response
 * to read. Expiration, license type and limits come either from the response or from the current
 * user's Teacher or Admin record, depending on whether the app runs as a school teacher or an
 * admin. getState folds expiry, over-limit and term flags into one access State, and the is and
 * allow methods derive from it.
 */
package org.zaldatro.trackccforandroid.objects;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.Calendars;
import org.zaldatro.trackccforandroid.Dates;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.TeacherSettings;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.User.Role;
import org.zaldatro.trackccforandroid.web.WebRequest;
import org.zaldatro.trackccforandroid.web.getrequests.GetAccountRequest;

public class Account {
    /**
     * Access levels chosen by getState; the isReadOnly, isFullAccess and allow methods compare
     * against these.
     */
    public enum State {
        FullAccess,
        ScoringOnly,
        DeleteOnly,
        ReadOnly,
        NoAccess
    }

    /**
     * Product tier, stored in the response as the int ProductType; toString gives the label, which
     * is empty for None.
     */
    public enum Type {
        None(0, ""),
        Free(1, "FREE"),
        Pro(2, "PRO");

        /**
         * Reverse lookup from int to constant, filled once in the static block from each
         * constant's toInt value.
         */
        private static final Map<Integer, Type> intToEnum = new HashMap<>();
        static {
            for (Type type : Type.values()) {
                intToEnum.put(type.toInt(), type);
            }
        }

        private final int mValue;
        private final String mString;

        Type(int value, String string) {
            mValue = value;
            mString = string;
        }

        /**
         * Unknown values fall back to Free, not None: fromInt(7) returns Free, while fromInt(0)
         * returns None.
         */
        public static Type fromInt(int i) {
            Type value = intToEnum.get(i);
            if (value == null) {
                return Type.Free;
            }
            return value;
        }

        public int toInt() {
            return mValue;
        }

        @Override
        public String toString() {
            return mString;
        }
    }

    /**
     * Preference key under which the response JSON is cached between runs.
     */
    private static final String sAccountJson = "AccountJson";

    private final App mApp = App.getInstance();
    /**
     * Set from outside through setOverLimits and never persisted, so each new Account starts with
     * it false.
     */
    private boolean mIsOverLimits;
    private GetAccountRequest.GetAccountResponse mAccountResponse;

    /**
     * A parse failure is only logged; mAccountResponse then stays null and clear replaces it,
     * which also overwrites the bad cached JSON.
     */
    public Account() {
        String accountJson = mApp.getPreferences().getString(sAccountJson, null);
        if (accountJson != null) {
            Gson gson = WebRequest.getGson();
            try {
                mAccountResponse = gson.fromJson(accountJson, GetAccountRequest.GetAccountResponse.class);
            }
            catch (Exception e) {
                Log.e("Account parse JSON", e.getLocalizedMessage(), e);
            }
        }

        if (mAccountResponse == null) {
            clear();
        }
    }

    /**
     * Writes the response to preferences with apply, which commits asynchronously, and passes
     * LatestAppVersion on to App; the response must be non-null because its field is read.
     */
    public void setAccountResponse(GetAccountRequest.GetAccountResponse response) {
        mAccountResponse = response;

        SharedPreferences.Editor editor = mApp.getPreferencesEditor();
        editor.putString(sAccountJson, WebRequest.getGson().toJson(response));
        editor.apply();
        mApp.setLatestAppVersion(response.LatestAppVersion);
    }

    /**
     * Rewrites the in-memory response to preferences; the name setters call it after changing a
     * field.
     */
    public void save() {
        setAccountResponse(mAccountResponse);
    }

    /**
     * Replaces the response with a default-constructed one and persists it, so later reads see
     * empty values rather than stale account data.
     */
    public void clear() {
        new GetAccountRequest();
        mAccountResponse = new GetAccountRequest.GetAccountResponse();
        setAccountResponse(mAccountResponse);
    }

    /**
     * Email and password are kept by App, not in the cached response, so clear leaves them
     * untouched.
     */
    public String getEmail() {
        return mApp.getAccountName();
    }

    public void setEmail(String email) {
        mApp.setAccountName(email);
    }

    public String getPassword() {
        return mApp.getAccountPassword();
    }

    public void setPassword(String password) {
        mApp.setAccountPassword(password);
    }

    public String getFirstName() {
        return mAccountResponse.FirstName;
    }

    public void setFirstName(String firstName) {
        mAccountResponse.FirstName = firstName;
        save();
    }

    public String getLastName() {
        return mAccountResponse.LastName;
    }

    public void setLastName(String lastName) {
        mAccountResponse.LastName = lastName;
        save();
    }

    public int getWebId() {
        return mAccountResponse.UserId;
    }

    public Role getUserRole() {
        return mApp.getCurrentRole();
    }

    /**
     * The Db checks read App.getDbRole, while isAdmin, isTeacher and the rest below read
     * getCurrentRole.
     */
    public boolean isAdminDb() {
        return mApp.getDbRole() == Role.Admin;
    }

    public boolean isTeacherDb() {
        return mApp.getDbRole() == Role.Teacher;
    }

    public boolean isTeacherOrAdminDb() {
        return isTeacherDb() || isAdminDb();
    }

    public boolean isParentDb() {
        return mApp.getDbRole() == Role.Parent;
    }

    public boolean isStudentDb() {
        return mApp.getDbRole() == Role.Student;
    }

    public boolean isAdmin() {
        return mApp.getCurrentRole() == Role.Admin;
    }

    public boolean isTeacher() {
        return mApp.getCurrentRole() == Role.Teacher;
    }

    public boolean isParent() {
        return mApp.getCurrentRole() == Role.Parent;
    }

    public boolean isStudent() {
        return mApp.getCurrentRole() == Role.Student;
    }

    public boolean isStudentOrParent() {
        return isStudent() || isParent();
    }

    /**
     * Any nonzero SelfAssessOnly value counts as a non-email student.
     */
    public boolean isNonEmailStudent() {
        return mAccountResponse.SelfAssessOnly != 0;
    }

    /**
     * True only for paid accounts outside review mode whose database role is neither student nor
     * parent, and only when an Expiration string exists or the user is a school teacher or admin,
     * whose dates come from their own records.
     */
    public boolean hasExpiration() {
        return !isFree() && !mApp.isReviewMode() && !isStudentDb() && !isParentDb() &&
                ((mAccountResponse.Expiration != null) || mApp.isSchoolTeacher() || mApp.isAdmin());
    }

    /**
     * Returns epoch milliseconds, or 0 meaning no expiration, including when a school teacher's or
     * admin's user record is missing.
     */
    public long getExpiration() {
        if (mApp.isSchoolTeacher()) {
            if (mApp.getCurrentUser() != null && mApp.getCurrentUser().getTeacher() != null) {
                return mApp.getCurrentUser().getTeacher().getExpirationDate();
            }
        }
        else if (mApp.isAdmin()) {
            if (mApp.getCurrentUser() != null && mApp.getCurrentUser().getAdmin() != null) {
                return mApp.getCurrentUser().getAdmin().getExpirationDate();
            }
        }
        else if (mAccountResponse.Expiration != null) {
            return Dates.parseDate(mAccountResponse.Expiration);
        }
        return 0;
    }

    /**
     * 0 when there is no SMS subscription, which keeps hasSMSExpired from comparing a missing
     * date.
     */
    public long getSMSExpiration() {
        if (mAccountResponse.SmsSubscription != null) {
            return Dates.parseDate(mAccountResponse.SmsSubscription.Expiration);
        }
        return 0;
    }

    public boolean isSchool() {
        return mApp.isSchoolTeacher() && mAccountResponse.AssignedLicenses;
    }

    /**
     * Admins are judged only by license type 14. Others are free on the Free tier, or on Pro with
     * Expired > 0 when not a school teacher; for example, Pro with Expired = 3 for an independent
     * teacher counts as free.
     */
    public boolean isFree() {
        if (mApp.isAdmin()) {
            return (mApp.getCurrentUser().getAdmin().getLicenseType() == 14);
        }
        else {
            return (getType() == Type.Free || (!mApp.isSchoolTeacher() && (getType() == Type.Pro && mAccountResponse.Expired > 0)));
        }
    }

    public boolean isPerTeacherLicense() {
        return (mApp.isAdmin() && mApp.getCurrentUser().getAdmin().getLicenseType() == 10);
    }

    /**
     * licenseType stays 0 for non-admins, so only admins with type 13 or 14 match.
     */
    public boolean isPerStudentLicense() {
        int licenseType = 0;
        if (mApp.isAdmin()) {
            licenseType = mApp.getCurrentUser().getAdmin().getLicenseType();
        }
        return (licenseType == 13) ||
                (licenseType == 14);
    }

    /**
     * Admins and review mode are always treated as pro, whatever the product type.
     */
    public boolean isPro() {
        return !isFree() || isSchool() || mApp.isAdmin() || mApp.isReviewMode();
    }

    public boolean allowTrial() {
        return mAccountResponse.AllowTrial;
    }

    public boolean allowTeacherPro() {
        return mAccountResponse.AllowTeacherPro;
    }

    public boolean isTrial() {
        return mAccountResponse.IsTrial;
    }

    public boolean hasSMSSubscription() {
        return mAccountResponse.SmsSubscription != null;
    }

    public boolean hasSMSExpired() {
        // Compares the parsed expiry against the device clock and is never true in review mode.
        return !mApp.isReviewMode() && hasSMSSubscription() && getSMSExpiration() < System.currentTimeMillis();
    }

    public boolean hasMaxDevices() {
        return false;
    }

    public boolean hasFreeDeviceInUse() {
        return false;
    }

    public boolean isNewDevice() {
        return false;
    }

    /**
     * Only teachers and admins outside review mode can expire. An admin over a license limit
     * counts as expired at once; admins and school teachers then go by remaining days, and
     * everyone else by the server's Expired flag on a non-Free tier.
     */
    public boolean isExpired() {
        if (mApp.isTeacherOrAdmin() && !mApp.isReviewMode()) {
            if (mApp.isAdmin() && mApp.getCurrentUser() != null && mApp.getCurrentUser().getAdmin() != null && isLicenseLimitExceeded(mApp.getCurrentUser().getAdmin())) {
                return true;
            }

            if (mApp.isAdmin() || mApp.isSchoolTeacher()) {
                // The != 0 test matters because an expiration of 0 gives negative remaining days,
                // which would otherwise read as expired.
                return getExpiration() != 0 && getRemainingSubscriptionDays() <= 0;
            }

            return getType() != Type.Free && mAccountResponse.Expired > 0;
        }

        return false;
    }

    /**
     * Checks only the limit that matches the license kind: student counts under types 13 and 14,
     * teacher counts under type 10.
     */
    public boolean isLicenseLimitExceeded(Admin admin) {
        return (isPerStudentLicense() && admin.getActiveStudentCount() > getMaxStudents()) ||
                (isPerTeacherLicense() && admin.getActiveTeacherCount() > getMaxTeachers());
    }

    /**
     * Unlike isLicenseLimitExceeded, these compare counts whatever the license type is.
     */
    public boolean isTeacherLimitExceeded(Admin admin) {
        return admin.getActiveTeacherCount() > getMaxTeachers();
    }

    public boolean isStudentLimitExceeded (Admin admin) {
        return admin.getActiveStudentCount() > getMaxStudents();
    }

    /**
     * Review mode and impersonation lift the device limit by returning Integer.MAX_VALUE.
     */
    public int getDeviceLimit() {
        if (mApp.isReviewMode() || isImpersonating()) {
            return Integer.MAX_VALUE;
        }

        return mAccountResponse.DeviceLimit;
    }

    public String getFreeDeviceUser() {
        return mAccountResponse.FreeDeviceUser;
    }

    public int getDeviceCount() {
        return mAccountResponse.DeviceCount;
    }

    public boolean hasImage() {
        return mAccountResponse.HasImage;
    }

    /**
     * Integer.MAX_VALUE stands for unlimited here and in the other max getters.
     */
    public int getMaxClasses() {
        if (mApp.isReviewMode() || mApp.isAdmin() || mAccountResponse.TeacherLimits == null) {
            return Integer.MAX_VALUE;
        }
        else {
            return mAccountResponse.TeacherLimits.MaxClasses;
        }
    }

    /**
     * For admins a license count of 0 means no cap, so a count of 0, a missing user or a missing
     * Admin record all fall through to Integer.MAX_VALUE.
     */
    public int getMaxStudents() {
        if (!mApp.isReviewMode()) {
            if (mApp.isAdmin()) {
                  User user = App.getInstance().getCurrentUser();
                  if (user != null) {
                      Admin admin = user.getAdmin();
                      if (admin != null && admin.getStudentLicenseCount() != 0) {
                          return admin.getStudentLicenseCount();
                      }
                  }
            }
            else if (mAccountResponse.TeacherLimits != null) {
                return mAccountResponse.TeacherLimits.MaxStudents;
            }
        }

        return Integer.MAX_VALUE;
    }

    /**
     * Only admins have a teacher cap; everyone else gets Integer.MAX_VALUE.
     */
    public int getMaxTeachers() {
        if (mApp.isAdmin() && !mApp.isReviewMode()) {
            User user = App.getInstance().getCurrentUser();
            if (user != null) {
                Admin admin = user.getAdmin();
                if (admin != null && admin.getTeacherLicenseCount() != 0) {
                    return admin.getTeacherLicenseCount();
                }
            }
        }

        return Integer.MAX_VALUE;
    }

    public boolean hasNonEmailAccounts() {
        return (mAccountResponse.TeacherLimits != null && mAccountResponse.TeacherLimits.NonemailAccounts);
    }

    public boolean canShareColleague() {
        return (mAccountResponse.TeacherLimits != null && mAccountResponse.TeacherLimits.ShareColleague);
    }

    /**
     * An email containing '[' marks an impersonated session.
     */
    public boolean isImpersonating() {
        return getEmail().contains("[");
    }

    public boolean isTeacherAccount() {
        return (mAccountResponse.IsTeacher);
    }

    public boolean isAdminAccount() {
        return (mAccountResponse.IsSchoolAdmin);
    }

    /**
     * Changes only the in-memory response; it reaches preferences on the next save or name setter.
     */
    public void setAdminAccount(boolean isAdmin) {
        mAccountResponse.IsSchoolAdmin = isAdmin;
    }

    public boolean postAsserts() {
        return mAccountResponse.NoAsserts == 0;
    }

    /**
     * Returns null unless the current role is teacher and a current user exists.
     */
    private Teacher _getTeacher() {
        if (!isTeacher()) {
            return null;
        }

        User user = App.getInstance().getCurrentUser();
        if (user == null) {
            return null;
        }
        return user.getTeacher();
    }

    public boolean isCurrentTermReadOnly() {
        Teacher teacher = _getTeacher();
        return (teacher != null) && teacher.isCurrentTermReadOnly();
    }

    /**
     * Review mode overrides the flag and never counts as over limits.
     */
    public boolean isOverLimits() {
        return (mIsOverLimits && !mApp.isReviewMode());
    }

    public void setOverLimits(boolean limitReached) {
        mIsOverLimits = limitReached;
    }

    public boolean isReadOnly() {
        return getState() == State.ReadOnly;
    }

    public boolean isDeleteOnly() {
        return (getState() == State.DeleteOnly);
    }

    /**
     * True for every state except ReadOnly.
     */
    public boolean allowDelete() {
        return !isReadOnly() || isDeleteOnly();
    }

    public boolean isFullAccess() {
        return getState() == State.FullAccess;
    }

    public boolean isScoringOnly() {
        return getState() == State.ScoringOnly;
    }

    public boolean isNoAccess() {
        return getState() == State.NoAccess;
    }

    public boolean allowAddClass() {
        return allowDelete() && !mApp.isSchoolTeacher();
    }

    /**
     * Assumes a current user with a Teacher record; the allow methods below call it only after
     * mApp.isTeacher() has passed.
     */
    private TeacherSettings _getSettings() {
        return App.getInstance().getCurrentUser().getTeacher().getSettings();
    }

    /**
     * FullAccess grants every customization, while ScoringOnly teachers get one only when their
     * teacher settings allow it; the same pattern repeats in the allow methods below.
     */
    public boolean allowCustomizeSelfAttendance() {
        return isFullAccess() || (isScoringOnly() && mApp.isTeacher() && _getSettings().allowCustomizeSelfAttendance());
    }

    public boolean allowCustomizeAika() {
        return isFullAccess() || (isScoringOnly() && mApp.isTeacher() && _getSettings().allowCustomizeAika());
    }

    public boolean allowCustomizeBehavior() {
        return isFullAccess() || (isScoringOnly() && mApp.isTeacher() && _getSettings().allowCustomizeBehavior());
    }

    public boolean allowCustomizeGrading() {
        return isFullAccess() || (isScoringOnly() && mApp.isTeacher() && _getSettings().allowCustomizeGrading());
    }

    public boolean allowAssignStudents() {
        return isFullAccess() || (isScoringOnly() && mApp.isTeacher() && _getSettings().allowAssignStudents());
    }

    public int getRemainingSMS() {
        if (mAccountResponse.SmsSubscription != null) {
            return mAccountResponse.SmsSubscription.RemainingTexts;
        }
        return 0;
    }

    /**
     * Whole days between expiration and now, negative once past; with an expiration of 0 the
     * result is large and negative.
     */
    public int getRemainingSubscriptionDays() {
        return Calendars.days(getExpiration()-System.currentTimeMillis());
    }

    public String getProPurchaseText() {
        return mApp.getString(isFree() ? R.string.upgrade_subscription : R.string.extend_subscription);
    }

    /**
     * Review mode shows the role's display name. Non-school teachers prefer the subscription name
     * from their record, then Free or Pro text, and otherwise the plain role string.
     */
    public String getTypeLabel() {
        User user = mApp.getCurrentUser();
        if (mApp.isReviewMode()) {
            return Utils.toTitleCase(mApp.getCurrentRole().getDisplayValue());
        }
        else {
            switch (mApp.getCurrentRole()) {
                case Student:
                    return mApp.getString(R.string.Student);

                case Parent:
                    return mApp.getString(R.string.Parent);

                case Teacher:
                    if (!mApp.isSchoolTeacher() && user != null && user.getTeacher()!=null && user.getTeacher().getSubscription() != null) {
                        return user.getTeacher().getSubscription();
                    }
                    if (!mApp.isSchoolTeacher() && mApp.getAccount().isTeacherAccount() && !mApp.isReviewMode()) {
                        return isFree() ? mApp.getString(R.string.teacher_free) : mApp.getString(R.string.teacher_pro);
                    }
                    return mApp.getString(R.string.Teacher);

                case Admin:
                    if (user != null && user.getAdmin() != null && user.getAdmin().getSubscription() != null) {
                        return user.getAdmin().getSubscription();
                    }

                    return mApp.getString(R.string.Admin);
                default:
                    return App.getContext().getString(R.string.version);
            }
        }
    }

    /**
     * The order of checks decides the result. A school teacher who is expired, over limits or in a
     * read-only term gets ReadOnly; an admin acting as a teacher with web id 0 also gets ReadOnly;
     * other school teachers get ScoringOnly. Students get ScoringOnly, and anyone else over limits
     * gets DeleteOnly. Admins get FullAccess unless expired, teachers get FullAccess, and everyone
     * else gets ReadOnly.
     */
    public State getState() {
        if (mApp.isSchoolTeacher()) {
            if (isExpired() || isOverLimits() || isCurrentTermReadOnly()) {
                return State.ReadOnly;
            }
            if(!mApp.isAdminAsTeacher() || mApp.getAdminAsTeacherUserWebId() != 0){
                return State.ScoringOnly;
            }
            return State.ReadOnly;
        }
        else if (mApp.isStudent()) {
            return State.ScoringOnly;
        }
        else if (isOverLimits()) {
            return State.DeleteOnly;
        }
        else {
            if (mApp.isAdmin()) {
                return isExpired() ? State.ReadOnly : State.FullAccess;
            }
            else {
                return isTeacher() ? State.FullAccess : State.ReadOnly;
            }
        }
    }

    /**
     * Maps the stored ProductType through Type.fromInt, so an unknown value reads as Free.
     */
    public Type getType() {
        return Type.fromInt(mAccountResponse.ProductType);
    }
}
