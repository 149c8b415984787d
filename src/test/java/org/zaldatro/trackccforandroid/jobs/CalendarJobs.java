package org.zaldatro.trackccforandroid.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.provider.Settings;
import android.widget.ListView;

import org.junit.AfterClass;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.Calendars;
import org.zaldatro.trackccforandroid.Dates;
import org.zaldatro.trackccforandroid.TestSupport;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.activities.BaseActivity;
import org.zaldatro.trackccforandroid.activities.CalendarActivity;
import org.zaldatro.trackccforandroid.objects.Event;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.objects.Teacher;
import org.zaldatro.trackccforandroid.objects.User;
import org.zaldatro.trackccforandroid.server.WebServiceReplacement;
import org.zaldatro.trackccforandroid.web.WebUtils;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import org.robolectric.shadows.ShadowAlertDialog;
import org.zaldatro.trackccforandroid.NameObject;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Shared state of the calendar job tests: one replacement server per test class, seeded once
 * through the sample teacher's own objects (classes Art with Sam Pupil and Music with Ann Other,
 * event registrations on, for Art a "Field trip" today, a "Concert" tomorrow and a daily
 * "Rehearsal" for four days, Sam invited as student and as parent).
 */
abstract class CalendarJobs {
    static final String TEACHER = "sample.teacher@demo.example", SAM = "sam.pupil@demo.example", PAT = "pat.pupil@demo.example";
    private static WebServiceReplacement sServer;
    private static boolean sSam, sPat;

    private static Class<?> sFor;

    /** A server seeded for another test class (its @AfterClass may not reach this copy) is not reused. */
    @Before
    public void ownServer() {
        if (sFor != getClass())
            stopServer();
        sFor = getClass();
    }

    @AfterClass
    public static void stopServer() {
        if (sServer != null)
            sServer.stop();
        sServer = null;
        sSam = sPat = false;
    }

    static WebServiceReplacement server() throws Exception {
        if (sServer == null) {
            sServer = TestSupport.startServer();
            try {
                seed();
            } catch (Throwable e) {
                stopServer();
                throw e;
            }
        } else {
            Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "robolectric-device");
            WebUtils.setWsDomain(sServer.baseUrl());
        }
        return sServer;
    }

    /**
     * One change at a time, each uploaded (and the download it asks for done) before the next:
     * an object saved while a post is being built can be stamped as sent without being in it, and
     * a download replaces the objects a later change would be made on.
     */
    private static void seed() {
        Activity home = TestSupport.signIn(User.Role.Teacher, TEACHER, "password");
        TestSupport.waitForSync();
        Teacher teacher = App.getInstance().getCurrentUser().getTeacher();
        long since = uploaded();
        teacher.getSettings().setEventRegistrations(true);
        teacher.getSettings().save();
        BaseActivity.getWeb().postTeacherData();
        waitForUpload(since);
        TestSupport.settle();
        TestSupport.addClass(sServer, home, "Art", "Sam Pupil");
        TestSupport.settle();
        TestSupport.addClass(sServer, home, "Music", "Ann Other");
        TestSupport.settle();
        teacher = App.getInstance().getCurrentUser().getTeacher();
        SchoolClass art = null;
        for (SchoolClass c : teacher.getCurrentClasses())
            if (c.getName().equals("Art"))
                art = c;
        Event trip = new Event(teacher, day(0));
        trip.setSchoolClass(art);
        trip.setTitle("Field trip");
        trip.setDirty(true);
        trip.save();
        Event concert = new Event(teacher, day(1));
        concert.setSchoolClass(art);
        concert.setTitle("Concert");
        concert.setDirty(true);
        concert.save();
        Event rehearsal = new Event(teacher, day(0));
        rehearsal.setSchoolClass(art);
        rehearsal.setTitle("Rehearsal");
        rehearsal.setFrequency(Event.Frequency.Daily);
        rehearsal.setEndDate(day(3));
        rehearsal.setDirty(true);
        rehearsal.save();
        since = uploaded();
        BaseActivity.getWeb().postTeacherData();
        waitForUpload(since);
        TestSupport.settle();
        com.google.gson.JsonObject seeded = TestSupport.serverTeacherData(sServer, TEACHER, "password");
        int features3 = ~seeded.getAsJsonObject("TeacherInfo").get("Features3").getAsInt(); // event registrations: bit 41
        if (!seeded.toString().contains("\"Rehearsal\"") || !seeded.toString().contains("\"Sam Pupil\"") || (features3 & (1 << 11)) == 0)
            throw new AssertionError("the seed did not reach the server: " + seeded);
        art.loadStudents();
        Student sam = art.getStudents().get(0);
        TestSupport.invite(sam, false, SAM);
        TestSupport.invite(sam, true, PAT);
        App.getInstance().logout();
    }

    /** Waits until an upload that began after the given upload time has been answered. */
    static void waitForUpload(long since) {
        App app = App.getInstance();
        TestSupport.waitFor(() -> app.getCurrentUser().getLastUploadTime() > since && !app.isGettingUserDataUpdates());
    }

    /** Waits until a data download the screens started has been processed. */
    static void settle() {
        TestSupport.waitFor(() -> !App.getInstance().isGettingUserDataUpdates());
    }

    static long uploaded() {
        return App.getInstance().getCurrentUser().getLastUploadTime();
    }

    /** Waits until the home has picked the (only) student and the download of its data is done. */
    static void waitForStudent() {
        App app = App.getInstance();
        TestSupport.waitFor(() -> {
            User u = app.getCurrentUser();
            return u != null && u.getContact() != null && u.getContact().getSelectedStudent() != null
                    && !app.isGettingUserDataUpdates() && u.getLastDownloadTime() != Calendars.distantPast();
        });
    }

    static Activity teacher() throws Exception {
        server();
        Activity home = TestSupport.signIn(User.Role.Teacher, TEACHER, "password");
        TestSupport.waitForSync();
        return home;
    }

    static Activity student() throws Exception {
        server();
        Activity home = sSam ? TestSupport.signIn(User.Role.Student, SAM, "secret1")
                : TestSupport.createAccount(User.Role.Student, "Sam", "Pupil", SAM, "secret1");
        sSam = true;
        waitForStudent();
        return home;
    }

    static Activity parent() throws Exception {
        server();
        Activity home = sPat ? TestSupport.signIn(User.Role.Parent, PAT, "secret1")
                : TestSupport.createAccount(User.Role.Parent, "Pat", "Pupil", PAT, "secret1");
        sPat = true;
        waitForStudent();
        return home;
    }

    /** Taps the home list row with this name (under the class with this name, or with none); returns the screen it opens. */
    static <T extends Activity> ActivityController<T> open(Activity home, ListView list, String name, String className) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            SchoolClass c = (SchoolClass) field(item, "schoolClass");
            if (name.equals(String.valueOf(field(item, "name"))) && (className == null ? c == null : c != null && className.equals(c.getName()))) {
                tapRow(list, i);
                return TestSupport.startNext(home);
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** Expands the collapsed header of a class in the teacher's home list. */
    static void expand(ListView list, String className) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (className.equals(String.valueOf(field(list.getAdapter().getItem(i), "name")))) {
                tapRow(list, i);
                return;
            }
        throw new AssertionError("no class " + className);
    }

    /**
     * Starts the screen this one asked for in the host's order: this one pauses, the new one starts
     * (and the download its start asks for ends), then this one stops.
     */
    static <T extends Activity> ActivityController<T> next(ActivityController<?> from) {
        from.pause();
        ActivityController<T> next = TestSupport.startNext(from.get());
        settle();
        from.stop();
        return next;
    }

    /** Brings a screen stopped by next() back to the front, as closing the one above does. */
    static void back(ActivityController<?> c) {
        c.restart().resume();
        idle();
    }

    /** Clicks the toolbar button at this position (in the order the screen adds them; More left out). */
    static void tool(Activity a, int index) {
        @SuppressWarnings("unchecked")
        List<ToolbarButton> buttons = (List<ToolbarButton>) field(a.findViewById(R.id.tcc_toolbar), "buttons");
        List<ToolbarButton> shown = new ArrayList<>();
        for (ToolbarButton b : buttons)
            if (b.getName() != ToolbarButton.Name.More)
                shown.add(b);
        shown.get(index).performClick();
        idle();
    }

    static int tools(Activity a) {
        return ((List<?>) field(a.findViewById(R.id.tcc_toolbar), "buttons")).size();
    }

    static void navRight(Activity a) {
        a.findViewById(R.id.rightlabel).performClick();
        idle();
    }

    static void navLeft(Activity a) {
        a.findViewById(R.id.leftlabel).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a day of the month view, as a finger on that day does. */
    static void tapDay(Activity a, GregorianCalendar day) throws Exception {
        MaterialCalendarView view = a.findViewById(R.id.calendarView);
        Method m = MaterialCalendarView.class.getDeclaredMethod("onDateClicked", CalendarDay.class, boolean.class);
        m.setAccessible(true);
        m.invoke(view, CalendarDay.from(day), true);
        idle();
    }

    /** The texts of every row of a RecyclerView, each row's TextViews joined by "|". */
    @SuppressWarnings("unchecked")
    static List<String> rows(RecyclerView view) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) view.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(view, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            rows.add(texts(holder.itemView));
        }
        return rows;
    }

    /** Taps the first row of the calendar's list that shows this title. */
    static void tapEvent(Activity cal, String title) {
        tapEvent(cal, title, null);
    }

    /** Taps the row of the calendar's list that shows this title under this day's header. */
    @SuppressWarnings("unchecked")
    static void tapEvent(Activity cal, String title, GregorianCalendar day) {
        RecyclerView view = cal.findViewById(R.id.eventView);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) view.getAdapter();
        String header = null;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(view, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            String text = texts(holder.itemView);
            if (adapter.getItemViewType(i) == 0)
                header = text;
            else if (text.contains("|" + title + "|") && (day == null || Dates.toWeekdayString(day.getTimeInMillis()).equals(header))) {
                holder.itemView.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no event " + title);
    }

    /** Opens the class's calendar from the teacher's home (expanding the class first). */
    static ActivityController<CalendarActivity> classCalendar(Activity home, String className) {
        ListView menu = home.findViewById(R.id.classes);
        expand(menu, className);
        ActivityController<CalendarActivity> cal = open(home, menu, home.getString(R.string.calendar_menu), className);
        settle();
        return cal;
    }

    /** The titles of the events the calendar's list shows on this day. */
    static List<String> titlesOn(Activity cal, GregorianCalendar day) {
        rows(cal.findViewById(R.id.eventView)); // binds every row, as scrolling the list does
        List<String> titles = new ArrayList<>();
        for (Object item : (List<?>) field(cal, "mListItems")) {
            Event event = (Event) field(item, "event");
            if (event != null && (int) field(item, "dateInt") == Utils.dateIntFromDate(day))
                titles.add(event.getTitle());
        }
        return titles;
    }

    static String texts(View v) {
        if (v instanceof TextView)
            return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : "";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String t = texts(((ViewGroup) v).getChildAt(i));
                if (!t.isEmpty())
                    sb.append(sb.length() > 0 ? "|" : "").append(t);
            }
        return sb.toString();
    }

    /** Taps the row of a ListView (with the row view built by its adapter). */
    static void tapRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        idle();
    }

    /** Picks a name in the NamePicker the screen shows. */
    static void pickName(Activity a, String name) {
        idle();
        ListView list = fragment(a, "NamePicker").findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (name.equals(((NameObject) list.getAdapter().getItem(i)).getName())) {
                tapRow(list, i);
                return;
            }
        throw new AssertionError("no name " + name);
    }

    /** The view of a dialog fragment the screen shows under this tag. */
    static View fragment(Activity a, String tag) {
        idle();
        return a.getFragmentManager().findFragmentByTag(tag).getView();
    }

    /** Sets the date in the DatePicker dialog shown under this tag and taps Done. */
    static void pickDate(Activity a, String tag, GregorianCalendar date) {
        View v = fragment(a, tag);
        ((android.widget.DatePicker) v.findViewById(R.id.picker)).updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH),
                date.get(Calendar.DAY_OF_MONTH));
        v.findViewById(R.id.rightlabel).performClick();
        idle();
    }

    static GregorianCalendar day(int fromToday) {
        GregorianCalendar day = Calendars.toBeginningOfToday();
        day.add(Calendar.DATE, fromToday);
        return day;
    }

    static AlertDialog dialog() {
        idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message(AlertDialog d) {
        return String.valueOf(shadowOf(d).getMessage());
    }

    /** Answers the latest alert with its OK (positive) button. */
    static void ok() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Picks a row of the latest option dialog. */
    static void option(int index) {
        shadowOf(dialog()).clickOnItem(index);
        idle();
    }

    static String title(AlertDialog d) {
        View v = shadowOf(d).getCustomTitleView();
        return v instanceof TextView ? ((TextView) v).getText().toString() : String.valueOf(shadowOf(d).getTitle());
    }

    /** The list row of the calendar that shows this title, up to the title. */
    static String row(Activity cal, String title) {
        for (String r : rows(cal.findViewById(R.id.eventView)))
            if (r.contains(title))
                return r.substring(0, r.indexOf(title) + title.length());
        return null;
    }

    static String value(Activity a, int row) {
        return ((TextView) a.findViewById(row).findViewById(R.id.value)).getText().toString();
    }
    static Object field(Object o, String name) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look further up
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        return null;
    }

    /** The signed-in student registers for the event of that title (one day), uploads it and signs out. */
    static void register(String title) {
        Student student = App.getInstance().getCurrentUser().getContact().getSelectedStudent();
        student.loadEvents();
        org.zaldatro.trackccforandroid.objects.EventRegistration reg = new org.zaldatro.trackccforandroid.objects.EventRegistration();
        for (Event e : student.getEvents())
            if (title.equals(e.getTitle())) {
                reg.setEventUuid(e.getUuid());
                reg.setDateInt(e.getDateInt());
            }
        reg.setStudentWebId(student.getWebId());
        reg.setRepeat(org.zaldatro.trackccforandroid.objects.EventRegistration.Repeat.None);
        reg.setDirty(true);
        reg.save();
        long since = uploaded();
        BaseActivity.getWeb().postStudentData();
        waitForUpload(since);
        App.getInstance().logout();
    }
}
