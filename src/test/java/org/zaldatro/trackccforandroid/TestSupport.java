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

    /** Sends a GET to the replacement server as the web site would, outside the app; returns the JSON answer. */
    public static com.google.gson.JsonObject serverGet(WebServiceReplacement server, String request, String query) {
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(server.baseUrl() + "classapi/" + request + "?" + query).openConnection();
            try (java.io.InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
                String text = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
                if (c.getResponseCode() >= 400)
                    throw new AssertionError(request + ": " + text);
                return com.google.gson.JsonParser.parseString(text).getAsJsonObject();
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** A teacher's whole data set as the server holds it (GetTeacherDataUpdates from the start). */
    public static com.google.gson.JsonObject serverTeacherData(WebServiceReplacement server, String email, String password) {
        return serverGet(server, "GetTeacherDataUpdates", "EmailAddress=" + email + "&password=" + password + "&Role=Teacher&LastUpMs=0")
                .getAsJsonObject("FullUpdate");
    }

    /**
     * An independent teacher account as the web site creates it (the app offers no teacher sign-up), signed in from
     * the home list; returns TeacherActivity after its first sync.
     */
    public static Activity signInNewTeacher(WebServiceReplacement server, String first, String last, String email, String password) {
        serverGet(server, "CreateAccount", "EmailAddress=" + email + "&Password=" + password + "&FirstName=" + first + "&LastName=" + last + "&Role=Teacher");
        Activity home = signIn(User.Role.Teacher, email, password);
        ListView list = home.findViewById(R.id.classes);
        waitFor(() -> list.getAdapter().getCount() > 0 && !App.getInstance().isProcessingUserDataUpdates());
        return home;
    }

    /**
     * Gives the signed-in teacher a term, a school and a class with students, saved as EditClassActivity and
     * EditStudentActivity save them ("First Last" names), posts them and returns the home screen once it lists the
     * class as the server has it.
     */
    public static Activity addClass(WebServiceReplacement server, Activity teacherHome, String className, String... students) {
        App app = App.getInstance();
        User user = app.getCurrentUser();
        org.zaldatro.trackccforandroid.objects.Teacher teacher = user.getTeacher();
        if (teacher.getCurrentTermName() == null) {
            org.zaldatro.trackccforandroid.objects.SchoolTerm term = new org.zaldatro.trackccforandroid.objects.SchoolTerm(teacher, false);
            term.save();
            teacher.reloadSchoolTerms();
            teacher.setCurrentTermName(term.getName());
            teacher.setDirty(true);
            teacher.save();
        }
        org.zaldatro.trackccforandroid.objects.School school = new org.zaldatro.trackccforandroid.objects.School("Oak School");
        school.setModified(true);
        school.save();
        org.zaldatro.trackccforandroid.objects.SchoolClass sc = new org.zaldatro.trackccforandroid.objects.SchoolClass(teacher, school, className, null);
        sc.setTermUuid(user.uuidFromTermName(sc.getTermName()));
        sc.setDirty(true);
        sc.save();
        teacher.addClass(sc);
        for (String name : students) {
            org.zaldatro.trackccforandroid.objects.Student st = new org.zaldatro.trackccforandroid.objects.Student();
            st.setFirstName(name.split(" ")[0]);
            st.setLastName(name.split(" ")[1]);
            st.setTeacherId(sc.getTeacherId());
            st.setCurrentClass(sc);
            st.setTermName(sc.getTermName());
            st.setDirty(true);
            st.save();
            sc.addStudent(st);
        }
        sc.save();
        app.getWebService().postTeacherData();
        // The server gives the new class and students their ids in the full update that the post asks for; the
        // home screen lists the class again from it.
        ListView list = teacherHome.findViewById(R.id.classes);
        waitFor(() -> {
            if (app.isGettingUserDataUpdates() || app.isProcessingUserDataUpdates())
                return false;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                if (item instanceof org.zaldatro.trackccforandroid.activities.TeacherActivity.ClassListItem
                        && ((org.zaldatro.trackccforandroid.activities.TeacherActivity.ClassListItem) item).schoolClass != null
                        && ((org.zaldatro.trackccforandroid.activities.TeacherActivity.ClassListItem) item).schoolClass.getWebId() != 0)
                    return true;
            }
            return false;
        });
        return teacherHome;
    }
}
