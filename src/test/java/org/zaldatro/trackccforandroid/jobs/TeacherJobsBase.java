package org.zaldatro.trackccforandroid.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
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

/** Screen driving shared by the teacher class and roster job tests (issue 12). */
public abstract class TeacherJobsBase {

    static final String TEACHER = "sample.teacher@demo.example", PWD = "password";
    protected WebServiceReplacement server;

    @Before
    public void startServer() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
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

    /** Opens a class's roster from its Students row. */
    static ActivityController<Activity> roster(TeacherActivity t, String className) {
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
        while ((i = shadowOf(from).getNextStartedActivity()) != null && i.getComponent() == null)
            ;
        return i;
    }

    /** Opens the screen the given one started last; the caller is paused and stopped as the host does. */
    static <T extends Activity> ActivityController<T> open(Activity from) {
        controller(from).pause();
        Intent i;
        while ((i = shadowOf(from).peekNextStartedActivity()) != null && i.getComponent() == null)
            shadowOf(from).getNextStartedActivity(); // a permission request
        ActivityController<T> next = TestSupport.startNext(from);
        controller(from).stop();
        return next;
    }

    /** A controller for a screen that is already running (ActivityController.of would attach it again). */
    static ActivityController<Activity> controller(Activity a) {
        return ReflectionHelpers.callConstructor(ActivityController.class, ClassParameter.from(Activity.class, a),
                ClassParameter.from(Intent.class, a.getIntent()));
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

    static ToolbarButton toolbarButton(Activity a, ToolbarButton.Name name) {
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

    /** The message of the dialog showing now, or null. */
    static String dialogText() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        if (!(d instanceof AlertDialog) || !d.isShowing())
            return null;
        return String.valueOf(shadowOf((AlertDialog) d).getMessage());
    }

    static void answerDialog(int which) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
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
