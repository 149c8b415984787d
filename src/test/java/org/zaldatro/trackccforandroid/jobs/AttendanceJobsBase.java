package org.zaldatro.trackccforandroid.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.TestSupport;
import org.zaldatro.trackccforandroid.activities.TeacherActivity.ClassListItem;
import org.zaldatro.trackccforandroid.objects.User;
import org.zaldatro.trackccforandroid.server.WebServiceReplacement;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/** Screen driving shared by the attendance job tests. */
public abstract class AttendanceJobsBase {

    static final String TEACHER = "sample.teacher@demo.example", STUDENT = "sample.student@demo.example", PWD = "password";
    protected WebServiceReplacement server;

    @Before
    public void startServer() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void stopServer() throws InterruptedException {
        for (Object e : server.exceptionLogs())
            System.out.println("APP EXCEPTION " + e);
        TestSupport.stopServer(server);
    }

    /** The sample teacher with class Math (Ann Lee A1, Bob Ray B2, Cal Day C3), uploaded; its home screen. */
    protected Activity teacher() {
        return TestSupport.teacherWithClass("Math", "Ann Lee A1", "Bob Ray B2", "Cal Day C3");
    }

    /** Opens the teacher settings from the home toolbar and toggles the given switches; the screen stays open. */
    static ActivityController<Activity> settings(Activity home, int... switches) {
        toolbar(home, ToolbarButton.Name.Settings);
        ActivityController<Activity> s = open(home);
        for (int id : switches)
            s.get().findViewById(id).performClick();
        return s;
    }

    /**
     * Turns on the Student ID setting, then in Settings > Card attendance clicks the given switches; back on the
     * home screen when done.
     */
    static void cardSettings(Activity home, int... switches) {
        ActivityController<Activity> s = settings(home, R.id.studentid);
        s.get().findViewById(R.id.card_attendance).performClick();
        ActivityController<Activity> card = open(s.get());
        for (int id : switches)
            card.get().findViewById(id).performClick();
        leave(card, s.get());
        leave(s, home);
    }

    /** Leaves a screen with its left (back) button and returns to the one that opened it. */
    static void leave(ActivityController<? extends Activity> screen, Activity from) {
        navBar(screen.get(), false);
        close(screen, from);
    }

    /** The home list's row of that type opened: the screen it starts. */
    static ActivityController<Activity> openRow(Activity home, ClassListItem.ItemType type) {
        tapRow(home, type);
        return open(home);
    }

    /** Taps a row of a student list, away from the left margin (taps near it are ignored). */
    static void tapStudentRow(Activity a, int position) {
        ListView l = a.findViewById(R.id.students);
        l.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400, 10, 0));
        tap(l, position);
    }

    /** Each student's (first name) attendance value for today as the server holds it. */
    Map<String, Integer> serverAttendance(boolean checkout) throws Exception {
        Map<String, Integer> m = new TreeMap<>();
        JsonObject c = ask("GetTeacherDataUpdates", TEACHER, "LastUpMs=0", "Role=Teacher").getAsJsonObject("FullUpdate")
                .getAsJsonArray("Classes").get(0).getAsJsonObject();
        for (JsonElement e : c.getAsJsonArray("Students")) {
            JsonArray a = e.getAsJsonObject().getAsJsonArray(checkout ? "Checkouts" : "Attendances");
            if (a.size() > 0)
                m.put(e.getAsJsonObject().getAsJsonObject("StudentInfo").get("FirstName").getAsString(),
                        a.get(0).getAsJsonObject().get("Value").getAsInt());
        }
        return m;
    }

    static User user() {
        return App.getInstance().getCurrentUser();
    }

    /** Lets queued web requests answer for a while. */
    static void settle() {
        for (int n = 0; n < 8; n++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until no download is running or being processed. */
    static void synced() {
        App app = App.getInstance();
        TestSupport.waitFor(() -> !app.isGettingUserDataUpdates() && !app.isProcessingUserDataUpdates());
        settle();
    }

    /** Waits until everything changed has been uploaded. */
    static void uploaded() {
        App app = App.getInstance();
        TestSupport.waitFor(() -> !user().isModified() && !app.isGettingUserDataUpdates() && !app.isProcessingUserDataUpdates());
        settle();
    }

    /** Taps the home list's row of that type for class Math. */
    static void tapRow(Activity home, ClassListItem.ItemType type) {
        ListView l = home.findViewById(R.id.classes);
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            ClassListItem it = (ClassListItem) l.getAdapter().getItem(i);
            if (it.type == type) {
                tap(l, i);
                return;
            }
        }
        throw new AssertionError("no " + type + " row");
    }

    static void tap(ListView l, int position) {
        shadowOf(l).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row view the list's adapter gives for a position. */
    static View rowView(Activity a, int position) {
        ListView l = a.findViewById(R.id.students);
        return l.getAdapter().getView(position, null, l);
    }

    /** Opens the screen the given one started last; the caller is paused and stopped as the host does. */
    static <T extends Activity> ActivityController<T> open(Activity from) {
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        host.callActivityOnPause(from);
        while (shadowOf(from).peekNextStartedActivity() != null && shadowOf(from).peekNextStartedActivity().getComponent() == null)
            shadowOf(from).getNextStartedActivity();
        ActivityController<T> next = TestSupport.startNext(from);
        host.callActivityOnStop(from);
        return next;
    }

    /** Closes a screen opened by open(): its result goes back and the caller comes to the front. */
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
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        host.callActivityOnRestart(from);
        host.callActivityOnStart(from);
        host.callActivityOnResume(from);
        screen.stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void navBar(Activity a, boolean right) {
        a.findViewById(right ? R.id.rightBtn_layout : R.id.leftBtn_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ToolbarButton toolbarButton(Activity a, ToolbarButton.Name name) {
        ArrayDeque<View> views = new ArrayDeque<>();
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

    static String names(Activity a) {
        StringBuilder sb = new StringBuilder();
        ArrayDeque<View> views = new ArrayDeque<>();
        views.add(a.findViewById(R.id.tcc_toolbar));
        while (!views.isEmpty()) {
            View v = views.poll();
            if (v instanceof ToolbarButton)
                sb.append(" ").append(((ToolbarButton) v).getName());
            if (v instanceof ViewGroup)
                for (int n = 0; n < ((ViewGroup) v).getChildCount(); n++)
                    views.add(((ViewGroup) v).getChildAt(n));
        }
        return sb.toString();
    }

    static void toolbar(Activity a, ToolbarButton.Name name) {
        ToolbarButton b = toolbarButton(a, name);
        if (b == null)
            throw new AssertionError(a.getClass().getSimpleName() + " shows no " + name + names(a));
        b.getOnClick().onClick(b);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String status(Activity a) {
        return ((TextView) a.findViewById(R.id.statusbar)).getText().toString();
    }

    /** The message of the alert showing now, or null. */
    static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (!(d instanceof AlertDialog) || !d.isShowing())
            return null;
        return String.valueOf(shadowOf((AlertDialog) d).getMessage());
    }

    static void answerDialog(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A POST to the server as another device of the account would send it. */
    JsonObject post(String request, JsonObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "classapi/" + request).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        try (InputStream in = c.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** A GET the server answers from what was posted (EmailAddress and password added). */
    JsonObject ask(String request, String email, String... params) throws Exception {
        StringBuilder url = new StringBuilder(server.baseUrl() + "classapi/" + request + "?EmailAddress=" + email + "&password=" + PWD);
        for (String p : params)
            url.append('&').append(p);
        try (InputStream in = new URL(url.toString()).openStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
}
