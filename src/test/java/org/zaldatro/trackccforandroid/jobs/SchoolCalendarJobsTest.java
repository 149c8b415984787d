package org.zaldatro.trackccforandroid.jobs;

import static org.junit.Assert.*;

import android.app.Activity;
import android.provider.Settings;
import android.widget.ListView;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.DbHelper;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.TestSupport;
import org.zaldatro.trackccforandroid.activities.BaseActivity;
import org.zaldatro.trackccforandroid.objects.Admin;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.objects.Teacher;
import org.zaldatro.trackccforandroid.objects.User;
import org.zaldatro.trackccforandroid.server.WebServiceReplacement;
import org.zaldatro.trackccforandroid.web.WebUtils;
import org.zaldatro.trackccforandroid.widgets.ComboBox;

/** jobsD A1-A3, A5, A12 in a school: the admin's calendars and a school teacher's school calendar. */
@RunWith(RobolectricTestRunner.class)
public class SchoolCalendarJobsTest extends CalendarJobs {
    static final String ADMIN = "sample.admin@demo.example", TESS = "tess.teacher@demo.example", TOM = "tom.teacher@demo.example";
    private static WebServiceReplacement sSchool;

    @AfterClass
    public static void stopSchool() {
        if (sSchool != null)
            sSchool.stop();
        sSchool = null;
    }

    /**
     * The school of the sample admin, made through its own screens and objects: teachers Tess (Art)
     * and Tom (Music) with the default password "secret1", Sam Pupil in Art, the all-school
     * calendar and event registrations on.
     */
    static Activity admin() throws Exception {
        if (sSchool == null) {
            sSchool = TestSupport.startServer();
            Activity home = TestSupport.signIn(User.Role.Admin, ADMIN, "password");
            ActivityController<Activity> init = TestSupport.startNext(home);
            ((ComboBox) init.get().findViewById(R.id.school_name)).setText("Test School");
            init.get().findViewById(R.id.activate).performClick();
            TestSupport.waitFor(init.get()::isFinishing);
            Admin admin = App.getInstance().getCurrentUser().getAdmin();
            System.out.println("ADMIN term " + admin.getCurrentTermName() + " " + admin.getSchoolTermNames());
        } else {
            Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "robolectric-device");
            WebUtils.setWsDomain(sSchool.baseUrl());
        }
        return null;
    }

    @Test
    public void explore() throws Exception {
        admin();
        System.out.println(sSchool.exceptionLogs());
    }
}
