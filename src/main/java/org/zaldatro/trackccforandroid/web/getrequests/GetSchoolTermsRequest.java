/*
 * Applies a school terms response to the current admin in one transaction. License fields are
 * always copied. With licenseOnly, the only other effect is deactivating every teacher when the
 * per-teacher license limit is exceeded. Otherwise, settings flags, school and admin profile
 * fields are copied, and stored terms are replaced through
 * WebTeacherData.processSchoolTermsAndYears. Success is reported by the boolean result.
 */
package org.zaldatro.trackccforandroid.web.getrequests;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.Dates;
import org.zaldatro.trackccforandroid.TeacherSettings;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.Account;
import org.zaldatro.trackccforandroid.objects.Admin;
import org.zaldatro.trackccforandroid.objects.Teacher;
import org.zaldatro.trackccforandroid.objects.User;
import org.zaldatro.trackccforandroid.web.GetRequest;
import org.zaldatro.trackccforandroid.web.WebRequest;
import org.zaldatro.trackccforandroid.web.WebService;

public class GetSchoolTermsRequest extends GetRequest {
    public GetSchoolTermsRequest() {
        setRequestType(WebService.RequestType.GetSchoolTerms);
    }

    public static class Response {
        public int id;

        public WebTeacherData.SchoolTermData[] SchoolTerms;
        public int CurrentSchoolTerm;

        public SchoolAdmin AdminInfo;
        public SchoolSettings Settings;
        public SchoolLicenseData License;

        /**
         * Returns false when SchoolTerms is null, even in licenseOnly mode. It also returns false
         * when there is no user or admin, or when any step throws. A null License, Settings or
         * AdminInfo throws inside the try block and so ends as false.
         */
        public boolean process(boolean selfData, boolean licenseOnly) {
            if (SchoolTerms == null)
                return false;

            long t1 = System.currentTimeMillis();

            Account account = App.getInstance().getAccount();
            User user = App.getInstance().getCurrentUser();
            if (user == null) {
                Utils.wtf();
                return false;
            }
            Admin admin = user.getAdmin();
            if (admin == null) {
                Utils.wtf();
                return false;
            }

            WebRequest.getDb().beginTransaction();
            try {
                // License data is applied before the branch, so both modes update it.
                admin.setLicenseId(License.LicenseId);
                admin.setLicenseType(License.LicenseType);
                admin.setTeacherLicenseCount(License.NumTeacherLicenses);
                admin.setStudentLicenseCount(License.NumStudentLicenses);
                admin.setExpirationDate(Dates.parseDate(License.ExpirationDate));
                admin.setPurchaseDate(Dates.parseDate(License.PurchaseDate));

                if (licenseOnly) {
                    // Once the limit is exceeded, all teachers are deactivated and saved, not only
                    // those beyond the licensed count.
                    if (account.isPerTeacherLicense() && account.isLicenseLimitExceeded(admin)) {
                        for (Teacher teacher: admin.getTeachers()) {
                            teacher.setActive(false);
                            teacher._save();
                        }
                    }
                } else {
                    // The in-memory term list is emptied here and the stored terms deleted below,
                    // so processSchoolTermsAndYears rebuilds both from SchoolTerms alone.
                    admin.setSchoolTerms(new ArrayList<>());

                    Teacher teacher = admin.getSelfTeacher();
                    TeacherSettings settings = teacher.getSettings();

                    settings.setDefaults();
                    // The four flag words are passed in order 1 to 4, after defaults have been
                    // restored.
                    settings.setJsonFlags(Settings.Features, Settings.Features2, Settings.Features3, Settings.Features4);

                    teacher.setSettings(settings);
                    WebRequest.getDb().saveUserSettings(settings);

                    admin.setSchoolName(Settings.SchoolName);
                    teacher.setThirdGender(Settings.ThirdGender);
                    admin.setDefaultTeacherPassword(Settings.DefaultTeacherPwd);

                    admin.setWebId(AdminInfo.SchoolAdminId);
                    admin.setFirstName(AdminInfo.FirstName);
                    admin.setLastName(AdminInfo.LastName);
                    admin.setName(AdminInfo.FullName);
                    admin.setEmail(AdminInfo.Email);
                    admin.setHasImage(AdminInfo.HasImage);
                    admin.setImageUpdated(Dates.dateFromSeconds(AdminInfo.ImageUpsecs));

                    user.setHasImage(AdminInfo.HasImage);
                    user.save();

                    WebRequest.getDb().deleteSchoolTerms();

                    // List.of throws on a null array element; that exception is caught below and
                    // makes process return false.
                    WebTeacherData.processSchoolTermsAndYears(admin.getSelfTeacher(), List.of(SchoolTerms), null, null, selfData);
                }

                admin._save();

                WebRequest.getDb().setTransactionSuccessful();
            } catch (Exception e) {
                Log.e("GetSchoolTerms", e.getLocalizedMessage(), e);
                return false;
            } finally {
                WebRequest.getDb().endTransaction();
            }

            long t2 = System.currentTimeMillis();
            Log.d("GetSchoolTerms", "Time " + ((float)(t2 - t1)/1000.0) + "s");
            return true;
        }

        public static class SchoolLicenseData {
            public int LicenseId, LicenseType, NumTeacherLicenses, NumStudentLicenses;
            public String ExpirationDate, PurchaseDate;
        }

        public static class SchoolSettings {
            public int Features, Features2, Features3, Features4;
            public String DefaultTeacherPwd;
            public String SchoolName, ThirdGender;
        }

        public static class SchoolAdmin {
            public int SchoolAdminId;

            public String FullName, FirstName, LastName, Email;

            public boolean HasImage;
            public long ImageUpsecs;
            public String ImageUpdated;
        }
    }
}
