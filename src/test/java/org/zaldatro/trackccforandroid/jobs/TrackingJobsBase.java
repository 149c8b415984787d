package org.zaldatro.trackccforandroid.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.TestSupport;
import org.zaldatro.trackccforandroid.activities.PagerActivity;
import org.zaldatro.trackccforandroid.activities.TeacherActivity.ClassListItem;
import org.zaldatro.trackccforandroid.server.WebServiceReplacement;

/** Screen driving shared by the timed activity, behavior, grading and customization job tests. */
public abstract class TrackingJobsBase {

    static final String EMAIL = "tess.teacher@school.example", PWD = "secret1";
    protected WebServiceReplacement server;

    @Before
    public void startServer() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void stopServer() throws InterruptedException {
        org.zaldatro.trackccforandroid.TestSupport.stopServer(server);
    }

    /** A new independent teacher with the class "Math" of Ann Able and Bob Baker, on its home screen. */
    protected Activity teacherHome() {
        Activity home = TestSupport.signInNewTeacher(server, "Tess", "Teacher", EMAIL, PWD);
        return TestSupport.addClass(server, home, "Math", "Ann Able", "Bob Baker");
    }

    /** Taps the home list's row of that type and returns the screen it opens. */
    protected static ActivityController<Activity> openRow(Activity home, ClassListItem.ItemType type) {
        ListView list = home.findViewById(R.id.classes);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((ClassListItem) list.getAdapter().getItem(i)).type == type)
                return tapRow(home, list, i);
        throw new AssertionError("no " + type + " row");
    }

    /** The home list's rows of that type. */
    protected static int rows(Activity home, ClassListItem.ItemType type) {
        ListView list = home.findViewById(R.id.classes);
        int n = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((ClassListItem) list.getAdapter().getItem(i)).type == type)
                n++;
        return n;
    }

    /** Stops a screen as the host does when another one covers it. */
    protected static void cover(Activity a) {
        android.app.Instrumentation host = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        host.callActivityOnPause(a);
        host.callActivityOnStop(a);
    }

    /** Brings a covered screen back to the front. */
    protected static void uncover(Activity a) {
        android.app.Instrumentation host = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        host.callActivityOnRestart(a);
        host.callActivityOnStart(a);
        host.callActivityOnResume(a);
        idle();
    }

    /** Taps a list row and returns the screen it opens. */
    protected static ActivityController<Activity> tapRow(Activity a, ListView list, int position) {
        shadowOf(list).performItemClick(position);
        idle();
        return TestSupport.startNext(a);
    }

    /** The row view the list's adapter binds (listeners set) for a position. */
    protected static View row(ListView list, int position) {
        Adapter adapter = list.getAdapter();
        return adapter.getView(position, null, list);
    }

    /** A RecyclerView row (laid out first, so that its rows exist). */
    protected static View recyclerRow(androidx.recyclerview.widget.RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, Math.max(list.getMeasuredHeight(), 20000));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Types into a field and ends the edit as the keyboard's Done key does. */
    protected static void enter(android.widget.EditText field, String text) {
        field.setText(text);
        field.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        idle();
    }

    /** Picks a row of the option list showing last. */
    protected static void pickOption(int index) {
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
        idle();
    }

    /** Taps a time field and sets the time picker with seconds that it opens, then OK. */
    protected static void pickTime(View field, int h, int m, int s) {
        field.performClick();
        idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        java.util.List<NumberPicker> pickers = new java.util.ArrayList<>();
        java.util.ArrayDeque<View> views = new java.util.ArrayDeque<>();
        views.add(d.getWindow().getDecorView());
        while (!views.isEmpty()) {
            View v = views.poll();
            if (v instanceof NumberPicker)
                pickers.add((NumberPicker) v);
            else if (v instanceof ViewGroup)
                for (int n = 0; n < ((ViewGroup) v).getChildCount(); n++)
                    views.add(((ViewGroup) v).getChildAt(n));
        }
        pickers.get(0).setValue(h);
        pickers.get(1).setValue(m);
        pickers.get(2).setValue(s);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The view of the pager screen's current page (one student, or the group). */
    protected static View page(Activity a) {
        idle();
        for (androidx.fragment.app.Fragment f : ((androidx.fragment.app.FragmentActivity) a).getSupportFragmentManager().getFragments())
            if (f instanceof PagerActivity.PageFragment && ((PagerActivity.PageFragment) f).isCurrentPage())
                return f.getView();
        throw new AssertionError("no current page");
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Leaves a screen as the host does when it finishes. */
    protected static void close(ActivityController<? extends Activity> c) {
        c.pause().stop().destroy();
        idle();
    }

    /** The teacher's data as the server holds it. */
    protected JsonObject serverData() {
        return TestSupport.serverTeacherData(server, EMAIL, PWD);
    }

    /** One student's record list (Activities, Behaviors, Gradings, ...) of the first class as the server holds it. */
    protected JsonArray serverRecords(String firstName, String list) {
        return records(serverData(), firstName, list);
    }

    /** One student's record list of the first class of a teacher's data set. */
    protected static JsonArray records(JsonObject data, String firstName, String list) {
        for (JsonElement s : data.getAsJsonArray("Classes").get(0).getAsJsonObject().getAsJsonArray("Students"))
            if (firstName.equals(s.getAsJsonObject().getAsJsonObject("StudentInfo").get("FirstName").getAsString()))
                return s.getAsJsonObject().getAsJsonArray(list);
        throw new AssertionError("no student " + firstName);
    }

    /** Waits until the server's data (as text) holds the given piece. */
    protected void waitForServer(String piece) {
        TestSupport.waitFor(() -> serverData().toString().contains(piece));
    }
}
