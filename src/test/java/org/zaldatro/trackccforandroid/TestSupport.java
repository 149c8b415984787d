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
     * The sample teacher, signed in through the Teacher row (a real account, not the sample mode), adds a class and
     * one student per entry {first, last, guardian e-mail or null, student e-mail or null}, invites each e-mail from
     * EditStudentActivity (the guardian slot and the student e-mail box), then signs out. settings, when given, gets
     * the teacher's settings screen first and is left through its nav button.
     */
    public static void teacherInvites(java.util.function.Consumer<Activity> settings, String className, String[]... students) {
        Activity home = signIn(User.Role.Teacher, "sample.teacher@demo.example", "password");
        waitFor(() -> App.getInstance().getCurrentUser().getLastDownloadTime() > Calendars.distantPast());
        ListView classes = home.findViewById(R.id.classes);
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

    /** Clicks the toolbar button of that name on the activity's toolbar. */
    public static void clickToolbar(Activity activity, org.zaldatro.trackccforandroid.widgets.ToolbarButton.Name name) {
        android.view.ViewGroup bar = activity.findViewById(R.id.tcc_toolbar);
        java.util.ArrayDeque<android.view.View> views = new java.util.ArrayDeque<>(java.util.List.of(bar));
        while (!views.isEmpty()) {
            android.view.View v = views.pop();
            if (v instanceof org.zaldatro.trackccforandroid.widgets.ToolbarButton && ((org.zaldatro.trackccforandroid.widgets.ToolbarButton) v).getName() == name) {
                v.performClick();
                return;
            }
            if (v instanceof android.view.ViewGroup)
                for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
                    views.push(((android.view.ViewGroup) v).getChildAt(i));
        }
        throw new AssertionError("no toolbar button " + name);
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
}
