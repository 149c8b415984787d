package org.zaldatro.trackccforandroid;

import static org.robolectric.Shadows.shadowOf;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import android.widget.ListView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.zaldatro.trackccforandroid.activities.MainActivity;
import org.zaldatro.trackccforandroid.objects.User;
import org.zaldatro.trackccforandroid.server.WebServiceReplacement;
import org.zaldatro.trackccforandroid.web.WebUtils;
import org.zaldatro.trackccforandroid.widgets.ComboBox;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
/** Shared set-up of the tests: the replacement server, the app pointed at it, and the program's start. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Starts the replacement server and points the app's WsDomain setting at it; gives the device its id. */
    public static WebServiceReplacement startServer() throws IOException {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "robolectric-device");
        // FileProvider keeps the roots it read in a static cache; each test has its own app directories
        ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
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

    // ---------------------------------------------------------------- screens, dialogs and the school set-up

    /** Starts the activity the given one asked for last; the caller is paused and stopped, as the host does. */
    public static <T extends Activity> ActivityController<T> open(Activity from) {
        controller(from).pause();
        ActivityController<T> next = startNext(from);
        controller(from).stop();
        return next;
    }

    /** Leaves a screen opened by open(): its result goes back to the caller, which comes to the front again. */
    public static void close(ActivityController<? extends Activity> screen, Activity from) {
        Activity a = screen.get();
        if (!a.isFinishing())
            a.finish();
        screen.pause();
        try {
            shadowOf(from).receiveResult(a.getIntent(), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        } catch (RuntimeException notForResult) {
            // started without a request code: nothing goes back
        }
        controller(from).restart().resume();
        screen.stop().destroy();
    }

    /** A controller of a running activity (ActivityController.of would attach it a second time). */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> controller(T activity) {
        try {
            java.lang.reflect.Constructor<?> c = ActivityController.class.getDeclaredConstructor(Activity.class, Intent.class);
            c.setAccessible(true);
            ActivityController<T> ac = (ActivityController<T>) c.newInstance(activity, activity.getIntent());
            java.lang.reflect.Field f = org.robolectric.android.controller.ComponentController.class.getDeclaredField("attached");
            f.setAccessible(true);
            f.setBoolean(ac, true);
            return ac;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Taps a nav bar button (left: back/cancel, right: next/done). */
    public static void navBar(Activity a, boolean right) {
        a.findViewById(right ? R.id.rightBtn_layout : R.id.leftBtn_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the toolbar button of that name; fails when the screen does not show it. */
    public static void toolbar(Activity a, ToolbarButton.Name name) {
        ToolbarButton b = toolbarButton(a, name);
        if (b == null)
            throw new AssertionError(a.getClass().getSimpleName() + " shows no " + name + " button");
        b.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The toolbar button of that name, or null. */
    public static ToolbarButton toolbarButton(Activity a, ToolbarButton.Name name) {
        java.util.ArrayDeque<View> views = new java.util.ArrayDeque<>();
        views.add(a.findViewById(R.id.tcc_toolbar));
        while (!views.isEmpty()) {
            View v = views.poll();
            if (v instanceof ToolbarButton && ((ToolbarButton) v).getName() == name)
                return (ToolbarButton) v;
            if (v instanceof ViewGroup)
                for (int n = 0; n < ((ViewGroup) v).getChildCount(); n++)
                    views.add(((ViewGroup) v).getChildAt(n));
        }
        return null;
    }

    /** Types into a ComboBox or a text field. */
    public static void type(Activity a, int id, String text) {
        View v = a.findViewById(id);
        if (v instanceof ComboBox)
            ((ComboBox) v).setText(text);
        else
            ((TextView) v).setText(text);
    }

    /** The message of the dialog shown last, or null. */
    public static String dialogText() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        if (!(d instanceof AlertDialog) || !d.isShowing())
            return null;
        return String.valueOf(shadowOf((AlertDialog) d).getMessage());
    }

    /** Answers the dialog shown last (AlertDialog.BUTTON_POSITIVE or BUTTON_NEGATIVE). */
    public static void answerDialog(int which) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks a date in the DatePicker that tapping the field opens, and confirms it. */
    public static void pickDate(Activity a, int fieldId, int year, int month, int day) {
        pickDate(a, a.findViewById(fieldId), year, month, day);
    }

    /** Picks a date in the DatePicker (tag "date_picker") that tapping the field opens, and confirms it. */
    public static void pickDate(Activity a, View field, int year, int month, int day) {
        field.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Fragment f = a.getFragmentManager().findFragmentByTag("date_picker");
        ((android.widget.DatePicker) f.getView().findViewById(R.id.picker)).updateDate(year, month, day);
        f.getView().findViewById(R.id.rightBtn_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into a ComboBox and moves the focus away from it, as a user does (its listener hears the edit end). */
    public static void enter(View combo, String text) {
        EditText box = ((ComboBox) combo).getEditBox();
        box.setText(text);
        box.getOnFocusChangeListener().onFocusChange(box, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into a text field and moves the focus away from it (its focus listener sees the edit end). */
    public static void typeAndLeave(TextView field, String text) {
        field.setText(text);
        if (field.getOnFocusChangeListener() != null)
            field.getOnFocusChangeListener().onFocusChange(field, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Closes the dialog shown last with its Cancel/No button, or with OK when it has only that. */
    public static void dismissDialog() {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        android.widget.Button no = d.getButton(AlertDialog.BUTTON_NEGATIVE);
        answerDialog(no != null && no.getVisibility() == View.VISIBLE ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE);
    }

    /** The row view at a position of a RecyclerView, laid out first so that its rows exist. */
    public static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the row of a ListView whose item (or its public "name" field) reads the given text. */
    public static void tapListRow(Activity a, int listId, String text) {
        ListView list = a.findViewById(listId);
        for (int n = 0; n < list.getAdapter().getCount(); n++) {
            Object item = list.getAdapter().getItem(n);
            String name = String.valueOf(item);
            try {
                name = String.valueOf(item.getClass().getField("name").get(item));
            } catch (ReflectiveOperationException ignored) {
                // the item itself is the text
            }
            if (name.equals(text)) {
                shadowOf(list).performItemClick(n);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + a.getClass().getSimpleName());
    }

    /** Runs the main looper until the app's web service has nothing queued and the looper stays idle a while. */
    public static void settle() {
        int quiet = 0;
        long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(30);
        while (quiet < 6) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("the app never settled");
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            quiet = shadowOf(Looper.getMainLooper()).isIdle() && _webServiceIdle() ? quiet + 1 : 0;
        }
    }

    private static boolean _webServiceIdle() {
        Object web = App.getInstance().getWebService();
        try {
            for (String q : new String[]{"mPosts", "mGets", "mUserDataUpdates", "mGetImages"}) {
                java.lang.reflect.Field f = web.getClass().getDeclaredField(q);
                f.setAccessible(true);
                synchronized (f.get(web)) {
                    if (!((java.util.Map<?, ?>) f.get(web)).isEmpty())
                        return false;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return !App.getInstance().isGettingUserDataUpdates() && !App.getInstance().isProcessingUserDataUpdates();
    }

    /**
     * A new admin account (created through the app) that initialises its school as free (SchoolInitActivity
     * with the default first term, or one of the given name); returns the admin home once the school's terms are loaded.
     */
    public static Activity createSchool(String adminEmail, String password, String schoolName, String... termName) {
        Activity admin = createAccount(User.Role.Admin, "Ada", "Admin", adminEmail, password);
        ActivityController<Activity> init = open(admin);
        type(init.get(), R.id.school_name, schoolName);
        for (String name : termName)
            type(init.get(), R.id.term_name, name);
        init.get().findViewById(R.id.activate).performClick();
        waitFor(init.get()::isFinishing);
        close(init, admin);
        settle();
        return admin;
    }

    /**
     * Runs the setup wizard (Guide) from the admin home: adds the students ("First Last", or "First Last e-mail"
     * when the school's student e-mail setting shows that field), the classes and the
     * teachers ({first, last, e-mail}), puts every student and every teacher in every class, activates every
     * teacher that the licence allows (the default teacher password stays) and finishes; the admin home is in
     * front again, synced.
     */
    public static void setupSchool(Activity admin, String[] students, String[] classes, String[][] teachers) {
        ArrayList<ActivityController<Activity>> steps = new ArrayList<>();
        tapListRow(admin, R.id.teachers, admin.getString(R.string.school_setup_menu));
        steps.add(open(admin));
        Activity step = steps.get(0).get();
        for (String name : students) {
            String[] n = name.split(" ");
            type(step, R.id.fname, n[0]);
            type(step, R.id.lname, n[1]);
            if (n.length > 2)
                type(step, R.id.email, n[2]);
            step.findViewById(R.id.add).performClick();
        }
        step = _nextStep(steps);
        for (String name : classes) {
            type(step, R.id.name, name);
            step.findViewById(R.id.add).performClick();
        }
        step = _nextStep(steps);
        if (dialogText() != null)
            answerDialog(AlertDialog.BUTTON_NEGATIVE);
        for (String[] t : teachers) {
            type(step, R.id.fname, t[0]);
            type(step, R.id.lname, t[1]);
            type(step, R.id.email, t[2]);
            step.findViewById(R.id.add).performClick();
        }
        step = _nextStep(steps);
        if (toolbarButton(step, ToolbarButton.Name.ClassView) != null)
            toolbar(step, ToolbarButton.Name.ClassView);
        for (int n = 0; n < classes.length; n++)
            _selectAll(step, n);
        step = _nextStep(steps);
        for (int n = 0; n < teachers.length; n++)
            _selectAll(step, n);
        step = _nextStep(steps);
        RecyclerView list = step.findViewById(R.id.list);
        for (int n = 0; n < teachers.length; n++) {
            ((android.widget.CompoundButton) row(list, n).findViewById(R.id.switch_view)).setChecked(true);
            if (dialogText() != null)   // over the teacher licences: that teacher stays off
                dismissDialog();
        }
        step.findViewById(R.id.next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        if (dialogText() != null)
            answerDialog(AlertDialog.BUTTON_POSITIVE);
        for (int n = steps.size() - 1; n >= 0; n--)
            steps.get(n).pause().stop().destroy();
        controller(admin).restart().resume();
        settle();
    }

    private static Activity _nextStep(ArrayList<ActivityController<Activity>> steps) {
        Activity step = steps.get(steps.size() - 1).get();
        step.findViewById(R.id.next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        steps.add(open(step));
        return steps.get(steps.size() - 1).get();
    }

    private static void _selectAll(Activity step, int position) {
        row(step.findViewById(R.id.list), position).findViewById(R.id.assign).performClick();
        ActivityController<Activity> select = open(step);
        if (toolbarButton(select.get(), ToolbarButton.Name.SelectAll) != null)
            toolbar(select.get(), ToolbarButton.Name.SelectAll);
        navBar(select.get(), false);
        close(select, step);
    }

    /**
     * Signs in a teacher that an admin's set-up created: with the school's default password, through the
     * forced password change (ChangePasswordActivity, new password) that the first sync asks for; returns
     * the teacher home, synced with the school's data.
     */
    public static Activity signInNewSchoolTeacher(String email, String defaultPassword, String newPassword) {
        Activity home = signIn(User.Role.Teacher, email, defaultPassword);
        waitFor(() -> {
            Intent next = shadowOf(home).peekNextStartedActivity();
            return next != null && next.getComponent() != null
                    && next.getComponent().getClassName().endsWith(".ChangePasswordActivity");
        });
        ActivityController<Activity> change = open(home);
        type(change.get(), R.id.new_password, newPassword);
        change.get().findViewById(R.id.change_password).performClick();
        waitFor(change.get()::isFinishing);
        close(change, home);
        settle();
        return home;
    }

    /**
     * Signs out from a home screen through its toolbar's My Account screen (Sign out, confirmed); the home
     * screen is closed, so that another account can sign in next, as on another device.
     */
    public static void signOut(Activity home) {
        toolbar(home, ToolbarButton.Name.MyAccount);
        ActivityController<Activity> account = open(home);
        account.get().findViewById(R.id.signout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        while (!account.get().isFinishing() && dialogText() != null)
            answerDialog(AlertDialog.BUTTON_POSITIVE);
        account.pause().stop().destroy();
        controller(home).destroy();
        settle();
    }

    /**
     * Turns a switch of the settings screen that a home screen's toolbar opens (Settings) on or off, answers the
     * notice it may show and leaves the screen, which saves and posts the settings.
     */
    public static void changeSetting(Activity home, int switchId, boolean on) {
        toolbar(home, ToolbarButton.Name.Settings);
        ActivityController<Activity> settings = open(home);
        ((android.widget.CompoundButton) settings.get().findViewById(switchId)).setChecked(on);
        while (dialogText() != null)
            answerDialog(AlertDialog.BUTTON_POSITIVE);
        navBar(settings.get(), false);
        waitFor(settings.get()::isFinishing);
        close(settings, home);
        settle();
    }

    /** Waits until the signed-in user's first data download and every queued post have finished. */
    public static void waitForSync() {
        org.zaldatro.trackccforandroid.App app = org.zaldatro.trackccforandroid.App.getInstance();
        waitFor(() -> app.getCurrentUser() != null && !app.isGettingUserDataUpdates()
                && app.getCurrentUser().getLastDownloadTime() != Calendars.distantPast());
    }

    /**
     * Gives the signed-in teacher a class as EditClassActivity saves one (with a first term and a
     * school when there are none yet) and posts it; returns the class.
     */
    public static org.zaldatro.trackccforandroid.objects.SchoolClass addClass(String name) {
        waitForSync();
        User user = org.zaldatro.trackccforandroid.App.getInstance().getCurrentUser();
        org.zaldatro.trackccforandroid.objects.Teacher teacher = user.getTeacher();
        if (teacher.getSchoolTermNames().isEmpty()) {
            org.zaldatro.trackccforandroid.objects.SchoolTerm term = new org.zaldatro.trackccforandroid.objects.SchoolTerm(teacher, false);
            term.save();
            teacher.reloadSchoolTerms();
            teacher.setCurrentTermName(term.getName());
            teacher.setDirty(true);
            teacher.save();
        }
        org.zaldatro.trackccforandroid.objects.School school = org.zaldatro.trackccforandroid.objects.School.findSchool("Test School");
        if (school == null) {
            school = new org.zaldatro.trackccforandroid.objects.School("Test School");
            school.setModified(true);
            school.save();
        }
        org.zaldatro.trackccforandroid.objects.SchoolClass c = new org.zaldatro.trackccforandroid.objects.SchoolClass(teacher, school, name, null);
        c.setTermUuid(user.uuidFromTermName(c.getTermName()));
        c.setDirty(true);
        c.save();
        teacher.addClass(c);
        org.zaldatro.trackccforandroid.activities.BaseActivity.getWeb().postTeacherData();
        return c;
    }

    /** Adds a student to the class as EditStudentActivity does and posts it. */
    public static org.zaldatro.trackccforandroid.objects.Student addStudent(org.zaldatro.trackccforandroid.objects.SchoolClass c,
            String first, String last) {
        org.zaldatro.trackccforandroid.objects.Student s = new org.zaldatro.trackccforandroid.objects.Student(c, first, last, null);
        s.setTeacherId(c.getTeacherId());
        s.setTermName(c.getTermName());
        s.setDirty(true);
        s.save();
        c.addStudent(s);
        c.save();
        org.zaldatro.trackccforandroid.activities.BaseActivity.getWeb().postUserData();
        return s;
    }

    /** Invites the address to follow the student, as its own login or as a parent, as EditStudentActivity does; waits for the answer. */
    public static void invite(org.zaldatro.trackccforandroid.objects.Student s, boolean parent, String email) {
        org.zaldatro.trackccforandroid.objects.Invitation inv = new org.zaldatro.trackccforandroid.objects.Invitation(
                org.zaldatro.trackccforandroid.App.getInstance().getCurrentUser().getTeacher(), s,
                parent ? org.zaldatro.trackccforandroid.objects.Invitation.InvitationType.Parent
                        : org.zaldatro.trackccforandroid.objects.Invitation.InvitationType.Student, 0);
        inv.setEmail(email);
        inv.save();
        inv.setOperation("I");
        boolean[] done = {false};
        org.zaldatro.trackccforandroid.activities.BaseActivity.getWeb().postInvitation(inv, new org.zaldatro.trackccforandroid.web.WebRequest.WebRequestListener() {
            public void webRequestCompleted(org.zaldatro.trackccforandroid.web.WebRequest r, Object o) { done[0] = true; }
            public void webRequestFailed(org.zaldatro.trackccforandroid.web.WebRequest r, String e) { throw new AssertionError(e); }
        });
        waitFor(() -> done[0]);
    }

    /** Clicks the toolbar button of that name. */
    public static void clickToolbar(Activity activity, org.zaldatro.trackccforandroid.widgets.ToolbarButton.Name name) {
        java.util.ArrayDeque<android.view.View> views = new java.util.ArrayDeque<>();
        views.add(activity.getWindow().getDecorView());
        while (!views.isEmpty()) {
            android.view.View v = views.poll();
            if (v instanceof org.zaldatro.trackccforandroid.widgets.ToolbarButton && ((org.zaldatro.trackccforandroid.widgets.ToolbarButton) v).getName() == name) {
                v.performClick();
                return;
            }
            if (v instanceof android.view.ViewGroup)
                for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
                    views.add(((android.view.ViewGroup) v).getChildAt(i));
        }
        throw new AssertionError("no toolbar button " + name);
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
     * class after a sync.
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
        waitFor(() -> !user.isModified());
        app.getWebService().getUserDataUpdates();
        ListView list = teacherHome.findViewById(R.id.classes);
        waitFor(() -> {
            if (app.isGettingUserDataUpdates() || app.isProcessingUserDataUpdates())
                return false;
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                if (((org.zaldatro.trackccforandroid.activities.TeacherActivity.ClassListItem) list.getAdapter().getItem(i)).schoolClass != null)
                    return true;
            return false;
        });
        return teacherHome;
    }

    /**
     * The sample teacher signed in, with a new term, school and class of students ("First Last StudentId" each)
     * made and saved as SelectSchoolTermActivity, EditClassActivity and EditStudentActivity do, then uploaded;
     * returns the home screen once it lists the class.
     */
    public static Activity teacherWithClass(String className, String... students) {
        Activity home = signIn(User.Role.Teacher, "sample.teacher@demo.example", "password");
        App app = App.getInstance();
        User user = app.getCurrentUser();
        java.util.function.BooleanSupplier synced = () -> user.getLastDownloadTime() > Calendars.distantPast()
                && !app.isGettingUserDataUpdates() && !app.isProcessingUserDataUpdates();
        waitFor(synced);
        org.zaldatro.trackccforandroid.objects.Teacher teacher = user.getTeacher();
        org.zaldatro.trackccforandroid.objects.SchoolTerm term = new org.zaldatro.trackccforandroid.objects.SchoolTerm(teacher, false);
        term.save();
        teacher.reloadSchoolTerms();
        teacher.setCurrentTermName(term.getName());
        teacher.setDirty(true);
        teacher.save();
        org.zaldatro.trackccforandroid.objects.School school = new org.zaldatro.trackccforandroid.objects.School();
        school.setName("Lincoln High");
        school.setModified(true);
        school.save();
        org.zaldatro.trackccforandroid.objects.SchoolClass schoolClass = new org.zaldatro.trackccforandroid.objects.SchoolClass();
        schoolClass.setTeacher(teacher);
        schoolClass.setTermName(term.getName());
        schoolClass.setTermUuid(user.uuidFromTermName(term.getName()));
        schoolClass.setSchool(school);
        schoolClass.setName(className);
        schoolClass.setDirty(true);
        schoolClass.save();
        teacher.addClass(schoolClass);
        for (String s : students) {
            String[] n = s.split(" ");
            org.zaldatro.trackccforandroid.objects.Student student = new org.zaldatro.trackccforandroid.objects.Student();
            student.setTeacherId(schoolClass.getTeacherId());
            student.setCurrentClass(schoolClass);
            student.setTermName(schoolClass.getTermName());
            student.setFirstName(n[0]);
            student.setLastName(n[1]);
            student.setSSID(n[2]);
            student.setDirty(true);
            student.save();
            schoolClass.addStudent(student);
            schoolClass.save();
        }
        org.zaldatro.trackccforandroid.activities.BaseActivity.getWeb().postTeacherData();
        waitFor(() -> !user.isModified());
        org.zaldatro.trackccforandroid.activities.BaseActivity.getWeb().getUserDataUpdates();
        ListView classes = home.findViewById(R.id.classes);
        waitFor(() -> synced.getAsBoolean() && classes.getAdapter().getCount() > 1
                && ((org.zaldatro.trackccforandroid.activities.TeacherActivity.ClassListItem) classes.getAdapter().getItem(1)).schoolClass != null);
        return home;
    }

    /**
     * Stops the server once the app's requests still running have finished. A request that fails because the
     * server has stopped reports the exception and waits for the main thread, which no longer runs once the test is
     * over; on an AsyncTask thread that also stops AsyncTask's serial executor, which all later tests share. So the
     * main looper runs on, before the stop and after it, until the app's web service thread has ended and no
     * AsyncTask has run for a while.
     */
    public static void stopServer(WebServiceReplacement server) throws InterruptedException {
        // the app's web service thread would go on with this test's queue in the next test's app
        App app = App.getInstance();
        if (app != null && app.getWebService() != null)
            app.getWebService().quit();
        _drain(app);
        server.stop();
        _drain(app);
    }

    private static void _drain(App app) throws InterruptedException {
        java.util.concurrent.ThreadPoolExecutor tasks = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        for (int i = 0, quiet = 0; i < 200 && quiet < 5; i++) {
            boolean busy = tasks.getActiveCount() > 0 || app != null && app.getWebService() != null && app.getWebService().isAlive();
            quiet = busy ? 0 : quiet + 1;
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /**
     * The sample teacher, signed in through the Teacher row (a real account, not the sample mode), adds a class and
     * one student per entry {first, last, guardian e-mail or null, student e-mail or null}, invites each e-mail from
     * EditStudentActivity (the guardian slot and the student e-mail box), then signs out. settings, when given, gets
     * the teacher's settings screen first and is left through its nav button.
     */
    public static void teacherInvites(java.util.function.Consumer<Activity> settings, String className, String[]... students) {
        Activity home = signIn(User.Role.Teacher, "sample.teacher@demo.example", "password");
        waitFor(() -> App.getInstance().getCurrentUser().getLastDownloadTime() > Calendars.distantPast());
        ListView classes = home.findViewById(R.id.classes);
        // a download still running when the class is saved would clear it before its post (a full update)
        _pause(500);
        shadowOf(classes).performItemClick(_row(classes, "AddClass"));
        Activity edit = startNext(home).get();
        typeInto(edit.findViewById(R.id.name), className);
        typeInto(edit.findViewById(R.id.schoolname), "Demo School");
        ((org.zaldatro.trackccforandroid.widgets.ComboBox) edit.findViewById(R.id.school_term)).getButton().performClick();
        Activity terms = startNext(edit).get();
        shadowOf((ListView) terms.findViewById(R.id.schoolterms)).performItemClick(0);
        terms.findViewById(R.id.leftBtn_layout).performClick();
        returnResult(edit, terms);
        edit.findViewById(R.id.rightBtn_layout).performClick();
        returnResult(home, edit);
        _pause(500);
        if (settings != null) {
            clickToolbar(home, org.zaldatro.trackccforandroid.widgets.ToolbarButton.Name.Settings);
            Activity screen = startNext(home).get();
            settings.accept(screen);
            screen.findViewById(R.id.leftBtn_layout).performClick();
            waitFor(screen::isFinishing);
            _pause(500);
        }
        // one visit of the class roster per student: a download after each student's post replaces the local
        // objects, and the teacher's home hands the roster the new ones
        for (String[] student : students) {
            shadowOf(classes).performItemClick(_row(classes, "Students"));
            Activity roster = startNext(home).get();
            if (student != students[0])
                clickToolbar(roster, org.zaldatro.trackccforandroid.widgets.ToolbarButton.Name.AddStudent);
            edit = startNext(roster).get();
            typeInto(edit.findViewById(R.id.fname), student[0]);
            typeInto(edit.findViewById(R.id.lname), student[1]);
            _pause(500);
            boolean invited = false;
            for (int k = 2; k < 4; k++)
                if (student.length > k && student[k] != null) {
                    typeInto(edit.findViewById(k == 2 ? R.id.parent0 : R.id.email), student[k]);
                    // as a user reads the question, the student's post (which the invitation names) gets its answer
                    waitFor(() -> App.getInstance().getDb().loadAllStudents().stream()
                            .anyMatch(s -> s.getFirstName().equals(student[0]) && !s.isModified()));
                    _pause(300);
                    android.app.Dialog confirm = org.robolectric.shadows.ShadowDialog.getLatestDialog();
                    ((android.app.AlertDialog) confirm).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
                    waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != confirm);
                    ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
                    invited = true;
                }
            // an invitation saves the student on the web first and ends the screen's create mode (Done becomes Back)
            edit.findViewById(invited ? R.id.leftBtn_layout : R.id.rightBtn_layout).performClick();
            waitFor(edit::isFinishing);
            returnResult(roster, edit);
            roster.findViewById(R.id.leftBtn_layout).performClick();
            _pause(500);
        }
        _pause(300);
        App.getInstance().logout();
    }

    /** Types into a ComboBox and ends the edit with the keyboard's Done action, as a user does. */
    public static void typeInto(org.zaldatro.trackccforandroid.widgets.ComboBox box, String text) {
        box.setText(text);
        box.getEditBox().onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
    }

    /** Hands the finished child's result back to the activity that started it for a result. */
    public static void returnResult(Activity parent, Activity child) {
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /**
     * A user's pause: the main looper runs on until, for that long, no post awaits its answer and no data download
     * runs (a full download replaces the local objects an open screen holds).
     */
    private static void _pause(long millis) {
        App app = App.getInstance();
        long[] quietSince = {System.currentTimeMillis()};
        waitFor(() -> {
            User u = app.getCurrentUser();
            long now = System.currentTimeMillis();
            if (app.isGettingUserDataUpdates() || app.isProcessingUserDataUpdates() || u != null && u.getPendingUploadTime() > u.getLastUploadTime())
                quietSince[0] = now;
            return now - quietSince[0] >= millis;
        });
    }

    /** Waits for the row of that item type (the items' public "type" field) to show in the list; its position. */
    private static int _row(ListView list, String type) {
        int[] found = {-1};
        waitFor(() -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                try {
                    Object item = list.getAdapter().getItem(i);
                    if (String.valueOf(item.getClass().getField("type").get(item)).equals(type))
                        return (found[0] = i) >= 0;
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            return false;
        });
        return found[0];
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
