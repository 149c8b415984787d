package org.zaldatro.trackccforandroid.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.TestSupport;
import org.zaldatro.trackccforandroid.activities.TeacherActivity;
import org.zaldatro.trackccforandroid.activities.TeacherActivity.ClassListItem;
import org.zaldatro.trackccforandroid.objects.User;
import org.zaldatro.trackccforandroid.server.WebServiceReplacement;
import org.zaldatro.trackccforandroid.widgets.ComboBox;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/** Screen driving shared by the teacher class and roster job tests. */
public abstract class TeacherJobsBase {

    static final String PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
    static final String TEACHER = "sample.teacher@demo.example", PWD = "password";
    protected WebServiceReplacement server;

    @Before
    public void startServer() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void stopServer() throws InterruptedException {
        TestSupport.stopServer(server);
    }

    /** The sample teacher signed in through the app, once the first sync has built the class list. */
    protected TeacherActivity teacher() {
        TeacherActivity t = (TeacherActivity) TestSupport.signIn(User.Role.Teacher, TEACHER, PWD);
        TestSupport.waitFor(() -> row(t, ClassListItem.ItemType.Resources, null) >= 0);
        settle();
        return t;
    }

    /** Adds a class from the home screen (AddClass row, else toolbar), picking the pending term when none is set. */
    static void addClass(TeacherActivity t, String name) {
        int r = row(t, ClassListItem.ItemType.AddClass, null);
        if (r >= 0)
            tap(classList(t), r);
        else
            toolbar(t, ToolbarButton.Name.AddClass);
        ActivityController<Activity> c = open(t);
        ComboBox term = c.get().findViewById(R.id.school_term);
        if (term.getText().isEmpty()) {
            // a teacher's first term: the picker offers one, saved and posted when picked
            term.getButton().performClick();
            ActivityController<Activity> terms = open(c.get());
            tap(terms.get().findViewById(R.id.schoolterms), 0);
            navBar(terms.get(), false);
            close(terms, c.get());
        }
        edit(c.get(), R.id.name, name);
        edit(c.get(), R.id.schoolname, "Lincoln High");
        navBar(c.get(), true);
        close(c, t);
    }

    /** Adds a class in a new term: class editor, term picker, its term editor (AddTerm: name and dates). */
    static void addClassInNewTerm(TeacherActivity t, String className, String termName) {
        toolbar(t, ToolbarButton.Name.AddClass);
        ActivityController<Activity> c = open(t);
        ((ComboBox) c.get().findViewById(R.id.school_term)).getButton().performClick();
        ActivityController<Activity> picker = open(c.get());
        toolbar(picker.get(), ToolbarButton.Name.EditTerms);
        ActivityController<Activity> terms = open(picker.get());
        toolbar(terms.get(), ToolbarButton.Name.AddTerm);
        RecyclerView list = terms.get().findViewById(R.id.school_terms);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 20000);
        View row = list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1).itemView;
        android.widget.EditText name = row.findViewById(R.id.name);
        name.requestFocus();
        name.setText(termName);
        name.clearFocus();
        TestSupport.pickDate(terms.get(), row.findViewById(R.id.start), 2027, 0, 1);
        TestSupport.pickDate(terms.get(), row.findViewById(R.id.end), 2027, 11, 31);
        navBar(terms.get(), true);
        close(terms, picker.get());
        navBar(picker.get(), false);
        close(picker, c.get());
        edit(c.get(), R.id.name, className);
        edit(c.get(), R.id.schoolname, "Lincoln High");
        navBar(c.get(), true);
        close(c, t);
    }

    /**
     * A teacher with class Math 1 holding the given students, its roster open. One roster visit per
     * student: the server's new ids bring a full download, which stores the classes anew, and the
     * home screen hands the next roster the new class.
     */
    static ActivityController<Activity> rosterWith(TeacherActivity t, String... names) {
        addClass(t, "Math 1");
        for (int n = 0; n < names.length; n++) {
            ActivityController<Activity> r = roster(t, "Math 1");
            if (n > 0)
                toolbar(r.get(), ToolbarButton.Name.AddStudent);
            String[] f = names[n].split(" ");
            newStudent(open(r.get()), r.get(), f[0], f[1]);
            leave(r, t);
        }
        return roster(t, "Math 1");
    }

    /** Leaves a screen with its nav bar's left button, back to the one below. */
    static void leave(ActivityController<Activity> screen, Activity below) {
        navBar(screen.get(), false);
        close(screen, below);
    }

    /** Opens a class's roster from its Students row. */
    static ActivityController<Activity> roster(TeacherActivity t, String className) {
        if (row(t, ClassListItem.ItemType.Students, className) < 0)
            tap(classList(t), row(t, ClassListItem.ItemType.ClassHeader, className)); // expands it
        tap(classList(t), row(t, ClassListItem.ItemType.Students, className));
        return open(t);
    }

    /** Fills in a new student on EditStudentActivity (opened by the caller) and taps Done; it closes after the post. */
    static void newStudent(ActivityController<Activity> edit, Activity roster, String first, String last, String... email) {
        edit(edit.get(), R.id.fname, first);
        edit(edit.get(), R.id.lname, last);
        if (email.length > 0)
            typeAndLeave(edit.get(), R.id.email, email[0]);
        navBar(edit.get(), true);
        TestSupport.waitFor(edit.get()::isFinishing);
        close(edit, roster);
    }

    /** Types into a ComboBox that has the focus, then moves the focus away (the edit ends without the keyboard's Done). */
    static void typeAndLeave(Activity a, int id, String text) {
        ComboBox cb = a.findViewById(id);
        cb.getEditBox().requestFocus();
        cb.getEditBox().setText(text);
        cb.getEditBox().clearFocus();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The names shown by a roster (ClassStudentsActivity). */
    static java.util.List<String> names(Activity roster) {
        ListView l = roster.findViewById(R.id.students);
        java.util.List<String> n = new java.util.ArrayList<>();
        for (int i = 0; i < l.getAdapter().getCount(); i++)
            if (l.getAdapter().getItem(i) != null)
                n.add(((org.zaldatro.trackccforandroid.objects.Student) l.getAdapter().getItem(i)).getName());
        return n;
    }

    /** Changes the photo of the screen's object: photo tap, PhotoActivity, "Photo library", a picked image. */
    static void pickPhoto(Activity screen) throws Exception {
        screen.findViewById(R.id.photo).performClick();
        ActivityController<Activity> photo = open(screen);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        Uri uri = Uri.parse("content://media/external/images/media/1");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(screen.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        Intent pick = shadowOf(photo.get()).getNextStartedActivityForResult().intent;
        shadowOf(photo.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        close(photo, screen);
    }

    /** Waits (running the main looper) until the condition holds, e.g. until the server shows a post. */
    static void waitFor(java.util.concurrent.Callable<Boolean> condition) {
        TestSupport.waitFor(() -> {
            try {
                return condition.call();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Runs the main looper until the web queues are empty and no sync runs for half a second. */
    static void settle() {
        App app = App.getInstance();
        long end = System.currentTimeMillis() + 30000;
        for (int quiet = 0; quiet < 5; ) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("web requests never settled");
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            boolean busy = app.isGettingUserDataUpdates() || app.isProcessingUserDataUpdates();
            for (String q : new String[]{"mPosts", "mGets", "mUserDataUpdates"})
                busy |= !((java.util.Map<?, ?>) ReflectionHelpers.getField(app.getWebService(), q)).isEmpty();
            quiet = busy ? 0 : quiet + 1;
        }
    }

    static ListView classList(Activity t) {
        return t.findViewById(R.id.classes);
    }

    /** The position of the first row of that type (of that class when named), or -1. */
    static int row(Activity t, ClassListItem.ItemType type, String className) {
        ListView l = classList(t);
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            ClassListItem it = (ClassListItem) l.getAdapter().getItem(i);
            if (it.type == type && (className == null || (it.schoolClass != null && className.equals(it.schoolClass.getName()))))
                return i;
        }
        return -1;
    }

    /** Taps the arrow of a class header (with several classes a header tap only expands or collapses). */
    static void arrow(Activity t, String className) {
        ListView l = classList(t);
        l.getAdapter().getView(row(t, ClassListItem.ItemType.ClassHeader, className), null, l).findViewById(R.id.arrow).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tap(ListView l, int position) {
        if (position < 0)
            throw new AssertionError("no such row");
        shadowOf(l).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next screen the given one started (permission requests skipped), or null. */
    static Intent nextScreen(Activity from) {
        Intent i;
        while ((i = shadowOf(from).getNextStartedActivity()) != null && PERMISSIONS.equals(i.getAction()))
            ;
        return i;
    }

    /** Opens the screen the given one started last; the caller is paused and stopped as the host does. */
    static <T extends Activity> ActivityController<T> open(Activity from) {
        controller(from).pause();
        Intent i;
        while ((i = shadowOf(from).peekNextStartedActivity()) != null && (PERMISSIONS.equals(i.getAction())
                || i.getComponent() != null && i.getComponent().getClassName().endsWith("VerifyEmailActivity")))
            shadowOf(from).getNextStartedActivity();   // permission requests; the e-mail check of a new account
        ActivityController<T> next = TestSupport.startNext(from);
        controller(from).stop();
        settle();   // what the screen asks for on opening answers before the user acts
        return next;
    }

    static ActivityController<Activity> controller(Activity a) {
        return TestSupport.controller(a);
    }

    /** Closes a screen opened by open(): its result goes back, the caller comes to the front and its requests answer. */
    static void close(ActivityController<? extends Activity> screen, Activity from) {
        Activity a = screen.get();
        if (!a.isFinishing())
            a.finish();
        screen.pause();
        try {
            shadowOf(from).receiveResult(a.getIntent(), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        } catch (RuntimeException notForResult) {
            // started without a request code
        }
        controller(from).restart().resume();
        screen.stop().destroy();
        settle();
    }

    static void navBar(Activity a, boolean right) {
        a.findViewById(right ? R.id.rightBtn_layout : R.id.leftBtn_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The toolbar button of that name (ToolBar keeps the name on its buttons), or null. */
    static ToolbarButton toolbarButton(Activity a, ToolbarButton.Name name) {
        java.util.ArrayDeque<View> views = new java.util.ArrayDeque<>();
        views.add(a.findViewById(R.id.tcc_toolbar));
        while (!views.isEmpty()) {
            View v = views.poll();
            if (v instanceof ToolbarButton && ((ToolbarButton) v).getName() == name)
                return (ToolbarButton) v;
            if (v instanceof android.view.ViewGroup)
                for (int n = 0; n < ((android.view.ViewGroup) v).getChildCount(); n++)
                    views.add(((android.view.ViewGroup) v).getChildAt(n));
        }
        return null;
    }

    /** Taps a toolbar button, waiting a while for screens that build their toolbar on a worker thread. */
    static void toolbar(Activity a, ToolbarButton.Name name) {
        for (int n = 0; n < 20 && toolbarButton(a, name) == null; n++)
            settle();
        ToolbarButton b = toolbarButton(a, name);
        if (b == null)
            throw new AssertionError(a.getClass().getSimpleName() + " shows no " + name);
        b.getOnClick().onClick(b);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into a ComboBox and finishes the edit with the keyboard's Done. */
    static void edit(Activity a, int id, String text) {
        ComboBox cb = a.findViewById(id);
        cb.getEditBox().setText(text);
        cb.getEditBox().onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String dialogText() {
        return TestSupport.dialogText();
    }

    static void answerDialog(int which) {
        TestSupport.answerDialog(which);
    }

    ActivityController<Activity> roster;

    /** The roster of Math 1 with Ann Lee (and Bob Day), and Ann's record open. */
    ActivityController<Activity> ann(TeacherActivity t, String... others) {
        String[] names = new String[others.length + 1];
        names[0] = "Ann Lee";
        System.arraycopy(others, 0, names, 1, others.length);
        roster = rosterWith(t, names);
        return reopen(null);
    }

    /** Closes a student record (if open) and opens Ann's again from the roster. */
    ActivityController<Activity> reopen(ActivityController<Activity> e) {
        if (e != null) {
            navBar(e.get(), false);
            TestSupport.waitFor(e.get()::isFinishing);   // it may wait for its post
            close(e, roster.get());
        }
        tap(roster.get().findViewById(R.id.students), 0);
        return open(roster.get());
    }

    /** Ann's record with an invited guardian. */
    ActivityController<Activity> annWithGuardian(TeacherActivity t, String email) {
        ActivityController<Activity> e = ann(t);
        toolbar(e.get(), ToolbarButton.Name.AddParent);
        edit(e.get(), R.id.parent0, email);
        org.junit.Assert.assertEquals(String.format(e.get().getString(R.string.confirm_invite_parent), email), dialogText());
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        settle();
        org.junit.Assert.assertEquals(e.get().getString(R.string.invite_parent_success), dialogText());
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        return e;
    }

    /** A school set up by its admin through the app: class Math with Ann Lee and Bob Day, and one teacher. */
    static void school(String teacherEmail) {
        TestSupport.signOut(schoolAdmin(teacherEmail));
    }

    /** The same, with its admin still signed in: the admin home. */
    static Activity schoolAdmin(String teacherEmail) {
        Activity admin = TestSupport.createSchool("ada@oak.example", "secret1", "Oak School");
        TestSupport.setupSchool(admin, new String[]{"Ann Lee", "Bob Day"}, new String[]{"Math"}, new String[][]{{"Tom", "Hill", teacherEmail}});
        return admin;
    }

    /** The school's new teacher signed in with the mailed password (then changed); its home, synced. */
    TeacherActivity schoolTeacher() {
        school("tom@oak.example");
        String mail = server.outbox().stream().filter(m -> m.startsWith("To tom@oak.example: a teacher account")).findFirst().get();
        TeacherActivity t = (TeacherActivity) TestSupport.signInNewSchoolTeacher("tom@oak.example", mail.substring(mail.lastIndexOf(' ') + 1), "tom-secret");
        settle();
        return t;
    }

    /** A post of another device or account: the body gets the account's e-mail address and password. */
    JsonObject post(String request, String email, JsonObject body) throws Exception {
        body.addProperty("EmailAddress", email);
        body.addProperty("Password", PWD);
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new URL(server.baseUrl() + "classapi/" + request).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        try (InputStream in = c.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** A GET the server answers from what was posted (EmailAddress and password added). */
    JsonObject ask(String request, String email, String... params) throws Exception {
        StringBuilder url = new StringBuilder(server.baseUrl() + "classapi/" + request + "?EmailAddress="
                + URLEncoder.encode(email, StandardCharsets.UTF_8) + "&password=" + PWD);
        for (String p : params)
            url.append('&').append(p);
        try (InputStream in = new URL(url.toString()).openStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
}
