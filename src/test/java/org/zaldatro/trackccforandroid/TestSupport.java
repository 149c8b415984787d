package org.zaldatro.trackccforandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.zaldatro.trackccforandroid.activities.MainActivity;
import org.zaldatro.trackccforandroid.objects.User;
import org.zaldatro.trackccforandroid.server.WebServiceReplacement;
import org.zaldatro.trackccforandroid.web.WebUtils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/** Shared set-up of the tests: the replacement server, the app pointed at it, and the program's start. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Starts the replacement server and points the app's WsDomain setting at it; gives the device its id. */
    public static WebServiceReplacement startServer() throws IOException {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "robolectric-device");
        WebServiceReplacement server = new WebServiceReplacement();
        WebUtils.setWsDomain(server.start());
        return server;
    }

    /** Starts the launcher activity named by the manifest, as the host does. */
    public static Activity launch() throws ClassNotFoundException {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Starts the activity that the given one asked for last, as the host would. */
    public static <T extends Activity> ActivityController<T> startNext(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null)
            throw new AssertionError(from.getClass().getSimpleName() + " started nothing");
        try {
            @SuppressWarnings("unchecked")
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Signs in from the home list's role row through SignInActivity and LoginActivity; returns the role's home. */
    public static Activity signIn(User.Role role, String email, String password) {
        return _account(role, R.id.signin, R.id.login, null, email, password);
    }

    /** Creates an account from the home list's role row through SignInActivity and CreateAccountActivity. */
    public static Activity createAccount(User.Role role, String firstName, String lastName, String email, String password) {
        return _account(role, R.id.newaccount, R.id.newaccount, new String[]{firstName, lastName}, email, password);
    }

    private static Activity _account(User.Role role, int button, int submit, String[] names, String email, String password) {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launch).setup();
        shadowOf((ListView) main.get().findViewById(R.id.options)).performItemClick(role.toInteger());
        ActivityController<Activity> signIn = startNext(main.get());
        signIn.get().findViewById(button).performClick();
        Activity form = startNext(signIn.get()).get();
        if (names != null) {
            ((EditText) form.findViewById(R.id.first_name)).setText(names[0]);
            ((EditText) form.findViewById(R.id.last_name)).setText(names[1]);
        }
        ((EditText) form.findViewById(R.id.email)).setText(email);
        ((EditText) form.findViewById(R.id.password)).setText(password);
        form.findViewById(submit).performClick();
        waitFor(form::isFinishing);
        signIn.pause().stop().restart().resume();
        main.pause().stop().restart().resume();
        return startNext(main.get()).get();
    }

    /** Runs the main looper until the condition holds: web requests answer on background threads. */
    public static void waitFor(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(20);
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Signs in the sample teacher and gives it a term, a school, a class and students ("First Last"), saved and
     * posted as SelectSchoolTermActivity, EditClassActivity and EditStudentActivity save them; returns a fresh
     * TeacherActivity that lists the class once the server has it.
     */
    public static Activity signInTeacherWithClass(String className, String... students) {
        Activity home = signIn(User.Role.Teacher, "sample.teacher@demo.example", "password");
        org.zaldatro.trackccforandroid.App app = org.zaldatro.trackccforandroid.App.getInstance();
        waitFor(() -> !app.isProcessingUserDataUpdates() && app.getCurrentUser().getLastDownloadTime() != Calendars.distantPast());
        org.zaldatro.trackccforandroid.objects.Teacher teacher = app.getCurrentUser().getTeacher();
        org.zaldatro.trackccforandroid.objects.SchoolTerm term = new org.zaldatro.trackccforandroid.objects.SchoolTerm(teacher, false);
        term.save();
        teacher.reloadSchoolTerms();
        teacher.setCurrentTermName(term.getName());
        teacher.setDirty(true);
        teacher.save();
        org.zaldatro.trackccforandroid.objects.School school = new org.zaldatro.trackccforandroid.objects.School("Test School");
        school.setModified(true);
        school.save();
        org.zaldatro.trackccforandroid.objects.SchoolClass c = new org.zaldatro.trackccforandroid.objects.SchoolClass(teacher, school, className, null);
        c.setTermUuid(term.getUuid());
        c.setDirty(true);
        c.save();
        teacher.addClass(c);
        for (String name : students) {
            org.zaldatro.trackccforandroid.objects.Student s = new org.zaldatro.trackccforandroid.objects.Student(c, name.split(" ")[0], name.split(" ")[1], null);
            s.setTermName(term.getName());
            s.setDirty(true);
            s.save();
            c.addStudent(s);
        }
        c.save();
        org.zaldatro.trackccforandroid.activities.BaseActivity.getWeb().postTeacherData();
        waitFor(() -> !app.isProcessingUserDataUpdates() && !app.getCurrentUser().getTeacher().getClasses().isEmpty()
                && app.getCurrentUser().getTeacher().getClasses().get(0).getWebId() != 0);
        home.finish();
        return Robolectric.buildActivity(home.getClass(), home.getIntent()).setup().get();
    }
}
