package org.zaldatro.trackccforandroid.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.TestSupport;
import org.zaldatro.trackccforandroid.activities.BaseActivity;
import org.zaldatro.trackccforandroid.objects.Aika;
import org.zaldatro.trackccforandroid.objects.Attendance;
import org.zaldatro.trackccforandroid.objects.Behavior;
import org.zaldatro.trackccforandroid.objects.Grading;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.activities.PagerActivity;
import org.zaldatro.trackccforandroid.server.WebServiceReplacement;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

import java.io.FileOutputStream;

/** Shared steps of the class-screen job tests: the server, a teacher with a class, rows, toolbar buttons, dialogs. */
@Config(shadows = ShadowToolBar.class)
abstract class ClassJobsBase {
    WebServiceReplacement mServer;

    @Before
    public void startServer() throws Exception {
        mServer = TestSupport.startServer();
    }

    @After
    public void stopServer() throws InterruptedException {
        if (!mServer.exceptionLogs().isEmpty())
            System.out.println("EXCEPTION LOGS " + mServer.exceptionLogs());
        TestSupport.stopServer(mServer);
    }

    /**
     * Today's records in a class of two students (Ann and Bob, in list order), saved with the calls the daily
     * screens make and posted: Ann present, Bob absent (unexcused); Ann 30 minutes of the first activity type;
     * Ann +2 and Bob -1 on the first behavior type; Ann 90 % and Bob 70 % on the first grading type.
     */
    void record(SchoolClass cls) {
        int grd = mServer.stored("grd").size() + 2, beh = mServer.stored("beh").size() + 2;
        cls.loadStudents();
        Student ann = cls.getStudents().get(0), bob = cls.getStudents().get(1);
        long date = app().getDateMillis(), now = System.currentTimeMillis();
        cls.loadAttendance(date, false);
        cls.setAttendanceForAll(Attendance.AttendanceValue.Present, date, now, false);
        bob.setAttendanceValue(Attendance.AttendanceValue.AbsentUnexcused, date, now, false, false, false, false);
        ann.setAikas(ann.loadAikasForDate(date), date);
        Aika aika = new Aika(ann, cls.getAikaTypes().get(0));
        aika.setDate(date);
        aika.setStartTimeInt(90000);
        aika.setEndTimeInt(93000);
        aika.setDirty(true);
        ann.addAika(aika);
        ann.saveAikas();
        Behavior.BehaviorType bt = cls.getBehaviorTypes().get(0);
        Grading.GradingType gt = cls.getGradingTypes().get(0);
        for (Student s : cls.getStudents()) {
            s.setBehaviors(s.loadBehaviorsForDate(date), date);
            s.initGradingsForDate(date);
        }
        ann.incrementBehavior(bt, date);
        ann.incrementBehavior(bt, date);
        bob.decrementBehavior(bt, date);
        ann.getGradings().get(gt).setPercentage(90);
        bob.getGradings().get(gt).setPercentage(70);
        cls.saveClassGradings();
        for (Student s : cls.getStudents()) {
            s.saveBehaviors();
            s.saveGradings();
        }
        BaseActivity.getWeb().postTeacherData();
        TestSupport.waitFor(() -> mServer.stored("grd").size() == grd && mServer.stored("beh").size() == beh);
    }

    /** The sample teacher with a class of Ann Lee and Bob Ray, customized as given, with today's records; returns the home screen. */
    Activity recorded(java.util.function.Consumer<SchoolClass> customize) {
        Activity home = TestSupport.teacherWithClass("Math", "Ann Lee A1", "Bob Ray B2");
        SchoolClass cls = app().getCurrentUser().getTeacher().getCurrentClasses().get(0);
        customize.accept(cls);
        record(cls);
        return home;
    }

    Activity recorded() {
        return recorded(cls -> { });
    }

    static App app() {
        return App.getInstance();
    }

    /** Taps the row of a list whose R.id.rowview text is the given text and returns the screen it starts. */
    static <T extends Activity> ActivityController<T> open(Activity from, int listId, String text) {
        ListView list = from.findViewById(listId);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            TextView name = row.findViewById(R.id.rowview);
            if (name != null && text.contentEquals(name.getText())) {
                shadowOf(list).performItemClick(i);
                ActivityController<T> next = TestSupport.startNext(from);
                settle();
                return next;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Lets the data download that every screen start asks for finish, as it does before a user acts. */
    static void settle() {
        TestSupport.waitFor(() -> !app().isGettingUserDataUpdates());
    }

    /** The home screen's class row with that title. */
    static <T extends Activity> T openClassRow(Activity home, int title) {
        return ClassJobsBase.<T>open(home, R.id.classes, home.getString(title)).get();
    }

    static void tool(Activity a, ToolbarButton.Name name) {
        View button = button(a, name);
        if (button == null)
            throw new AssertionError("no toolbar button " + name);
        button.performClick();
    }

    static boolean hasTool(Activity a, ToolbarButton.Name name) {
        return button(a, name) != null;
    }

    private static View button(Activity a, ToolbarButton.Name name) {
        return ((ShadowToolBar) Shadow.extract(a.findViewById(R.id.tcc_toolbar))).button(name);
    }

    /** The page of a PagerActivity that is shown. */
    static PagerActivity.PageFragment page(Activity pager) {
        for (androidx.fragment.app.Fragment f : ((androidx.fragment.app.FragmentActivity) pager).getSupportFragmentManager().getFragments())
            if (f instanceof PagerActivity.PageFragment && ((PagerActivity.PageFragment) f).isCurrentPage())
                return (PagerActivity.PageFragment) f;
        throw new AssertionError("no page shown");
    }

    /** Binds a row of a RecyclerView list and taps it, as a touch on the row would. */
    @SuppressWarnings("unchecked")
    static void tapRow(RecyclerView list, int position) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        holder.itemView.performClick();
    }

    /** Picks a row of the option dialog shown last. */
    static void pick(int index) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog.getListView()).performItemClick(index);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Presses OK on the confirm dialog shown last. */
    static void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static String alertText() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null ? null : String.valueOf(shadowOf((AlertDialog) d).getMessage());
    }

    /**
     * Takes a photo as the camera would: taps the photo view of the screen, picks Camera in PhotoActivity's source
     * dialog, writes a JPEG where PhotoHelper asked the camera to write it and hands the result back; PhotoActivity's
     * result then goes back to the screen, which stops and restarts around it.
     */
    static void takePhoto(ActivityController<? extends BaseActivity> screen, View photoView) throws Exception {
        shadowOf(app()).grantPermissions(android.Manifest.permission.CAMERA);
        photoView.performClick();
        // stopped before the next screen's own start asks for a data download, as on a device
        screen.pause().stop();
        BaseActivity photo = TestSupport.<BaseActivity>startNext(screen.get()).get();
        pick(0);
        Intent camera = shadowOf(photo).getNextStartedActivityForResult().intent;
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(photo.getCurrentPhotoPath())) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(photo).receiveResult(camera, Activity.RESULT_OK, new Intent());
        org.junit.Assert.assertTrue(photo.isFinishing());
        returnResult(photo, screen.get());
        screen.restart().resume();
    }

    /** Lays a RecyclerView list out and returns the row view at that position. */
    static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Types into a field and leaves it, as the screens commit a field when it loses focus. */
    static void enter(View field, String text) {
        field.requestFocus();
        ((TextView) field).setText(text);
        field.clearFocus();
    }

    /** Presses the nav bar's right (Done) or left (Cancel, back) button of a screen or dialog view. */
    static void navButton(View root, boolean right) {
        root.findViewById(right ? R.id.rightBtn_layout : R.id.leftBtn_layout).performClick();
    }

    /** Picks a day in the project's DatePicker dialog shown last by the activity and presses Done. */
    static void pickDate(Activity a, int year, int month, int day) {
        a.getFragmentManager().executePendingTransactions();
        android.app.Fragment picker = a.getFragmentManager().findFragmentByTag("date_picker");
        ((android.widget.DatePicker) picker.getView().findViewById(R.id.picker)).updateDate(year, month, day);
        navButton(picker.getView(), true);
        a.getFragmentManager().executePendingTransactions();
    }

    /** Hands a finished screen's result to the screen that started it for a result. */
    static void returnResult(Activity finished, Activity caller) {
        org.junit.Assert.assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(new Intent(caller, finished.getClass()), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
    }

    /** Lays a RecyclerView list out and returns the shown row whose R.id.rowview text is the given text. */
    static View row(RecyclerView list, String text) {
        row(list, 0);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            TextView name = holder == null ? null : holder.itemView.findViewById(R.id.rowview);
            if (name != null && text.contentEquals(name.getText()))
                return holder.itemView;
        }
        throw new AssertionError("no row " + text);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** A ListView row's view, as the list would draw it. */
    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** The class statistics screen opened from the home row's class screen (Statistics button), once computed. */
    static Activity classStatistics(Activity home, int homeRow) {
        Activity daily = openClassRow(home, homeRow);
        tool(daily, ToolbarButton.Name.Statistics);
        Activity stats = TestSupport.startNext(daily).get();
        settle();
        ListView list = stats.findViewById(R.id.students);
        TestSupport.waitFor(() -> list.getAdapter().getCount() > 0);
        return stats;
    }

    /** Taps a row of a class statistics list and returns the screen it opens. */
    static Activity tapStudent(Activity stats, int position) {
        shadowOf((ListView) stats.findViewById(R.id.students)).performItemClick(position);
        Activity next = TestSupport.startNext(stats).get();
        settle();
        return next;
    }

    static RecyclerView pageList(Activity pager) {
        return page(pager).getView().findViewById(R.id.recycler);
    }

    /** Switches a class statistics screen to the per-type view (byType) or the per-student view and waits for it. */
    static void view(Activity stats, boolean byType, ToolbarButton.Name typeView, boolean isTypeView) {
        if (byType != isTypeView)
            tool(stats, byType ? typeView : ToolbarButton.Name.StudentView);
        settle();
        ListView list = stats.findViewById(R.id.students);
        TestSupport.waitFor(() -> list.getAdapter().getCount() > 0);
    }

    static String first(Activity stats, int id) {
        return text(row((ListView) stats.findViewById(R.id.students), 0), id);
    }

}
