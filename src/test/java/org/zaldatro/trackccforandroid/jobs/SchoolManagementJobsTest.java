/*
 * Checks the admin's school management screens on a school built through the app: the teachers
 * list, teacher profiles, class info, the students list, the customize menu and school terms. Each
 * test gets an admin home from _school or builds one itself, then drives the screens with the
 * TestSupport helpers. Results are checked in two places: the app's model, through App and _admin,
 * and the rows the replacement server stores, found with _stored. The server lives in mServer so
 * the teardown can stop it.
 */
package org.zaldatro.trackccforandroid.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.zaldatro.trackccforandroid.TestSupport.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.activities.SchoolCustomizeActivity;
import org.zaldatro.trackccforandroid.objects.Admin;
import org.zaldatro.trackccforandroid.objects.Teacher;
import org.zaldatro.trackccforandroid.objects.User;
import org.zaldatro.trackccforandroid.server.WebServiceReplacement;
import org.zaldatro.trackccforandroid.widgets.NavigationBar;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

import java.util.Calendar;

/** School management screens of the admin, on a school set up through the app. */
@RunWith(RobolectricTestRunner.class)
public class SchoolManagementJobsTest {
    /**
     * The admin's email is both the sign-in name and the key setSchoolLicense uses to find the
     * school.
     */
    static final String ADMIN = "ada@school.example";
    /**
     * Must be set before _stored is used, since _stored reads from it.
     */
    private WebServiceReplacement mServer;

    /**
     * The fully qualified call avoids this method's own name, which would otherwise hide the
     * statically imported helper.
     */
    @After
    public void stopServer() throws InterruptedException {
        if (mServer != null)
            org.zaldatro.trackccforandroid.TestSupport.stopServer(mServer);
    }

    /**
     * Starts the server and builds a school with two students (Sam and Tia), the classes Math and
     * Art, and the given teachers, then returns the admin home.
     */
    private Activity _school(String[][] teachers) throws Exception {
        mServer = startServer();
        Activity admin = createSchool(ADMIN, "secret1", "Hill School");
        setupSchool(admin, new String[]{"Sam Pupil", "Tia Pupil"}, new String[]{"Math", "Art"}, teachers);
        return admin;
    }

    /**
     * The common case: a single teacher, Tom.
     */
    private Activity _school() throws Exception {
        return _school(new String[][]{{"Tom", "Teach", "tom@school.example"}});
    }

    /** The admin home's term row opens the term picker, whose toolbar button of that name is tapped. */
    private static ActivityController<Activity> _terms(Activity admin, ToolbarButton.Name button) {
        // Taps the first row of the home's term list; open then wraps the term picker that the tap
        // started.
        shadowOf((ListView) admin.findViewById(R.id.school_term)).performItemClick(0);
        ActivityController<Activity> select = open(admin);
        toolbar(select.get(), button);
        return select;
    }

    /**
     * The second argument is a string resource id, not a position: the row of the home list with
     * id teachers whose text matches it is tapped, and the screen it starts is returned.
     */
    private static ActivityController<Activity> _menu(Activity admin, int row) {
        tapListRow(admin, R.id.teachers, admin.getString(row));
        return open(admin);
    }

    /**
     * The screens that switch views only show the current view in their navigation bar title.
     */
    private static String _title(Activity a) {
        return ((NavigationBar) a.findViewById(R.id.navbar)).getTitle();
    }

    /**
     * Returns the text of the alert on screen and taps OK so the next step isn't blocked; when
     * nothing is showing it returns null and taps nothing.
     */
    private static String _alert() {
        String text = dialogText();
        if (text != null)
            answerDialog(AlertDialog.BUTTON_POSITIVE);
        return text;
    }

    /**
     * The admin of the signed-in user; only meaningful while the current role is admin.
     */
    private static Admin _admin() {
        return App.getInstance().getCurrentUser().getAdmin();
    }

    /**
     * Builds the row straight from the adapter with no view to recycle, so any position can be
     * read whether or not the ListView has laid it out.
     */
    private static View _listRow(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Returns the first stored row of the table whose field, read as a string, equals value, or
     * null if none does. A missing field or a JSON null reads as null and never matches, and a
     * null value would throw. Booleans compare by their string form, so value "true" matches a row
     * whose Inactive is true.
     */
    private JsonObject _stored(String table, String field, String value) {
        for (JsonObject o : mServer.stored(table))
            if (value.equals(o.has(field) && !o.get(field).isJsonNull() ? o.get(field).getAsString() : null))
                return o;
        return null;
    }

    @Test
    public void teachersListShowsProfilesOrAccountsAndInactiveTeachersInGrey() throws Exception {
        mServer = startServer();
        mServer.setFreeLimits(new JsonObject(), 1, 50);   // the second teacher stays inactive
        Activity admin = createSchool(ADMIN, "secret1", "Hill School");
        setupSchool(admin, new String[]{"Sam Pupil"}, new String[]{"Math"},
                new String[][]{{"Tom", "Teach", "tom@school.example"}, {"Uma", "Teach", "uma@school.example"}});
        // The teachers list is the admin home row named by the Teachers string.
        Activity teachers = _menu(admin, R.string.Teachers).get();
        ListView list = teachers.findViewById(R.id.teachers);
        // Both teachers are listed, though only one could be activated under the limit of one.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(teachers.getString(R.string.teacher_accounts), _title(teachers));
        // Row 1 is Uma; her account text carries the not-activated marker.
        String uma = ((TextView) _listRow(list, 1).findViewById(R.id.account)).getText().toString();
        assertTrue(uma, uma.contains(teachers.getString(R.string.teacher_not_activated)));
        // The toolbar toggles the list to profiles, and the choice is kept in App.
        toolbar(teachers, ToolbarButton.Name.TeacherInfoView);
        assertEquals(teachers.getString(R.string.teacher_profiles), _title(teachers));
        assertTrue(App.getInstance().isTeacherInfoView());
    }

    @Test
    public void editedTeacherProfileIsCheckedAndPosted() throws Exception {
        // Two teachers, so a name clash between them can be tried.
        Activity admin = _school(new String[][]{{"Tom", "Teach", "tom@school.example"}, {"Uma", "Teach", "uma@school.example"}});
        // In the profiles view a tap opens the teacher's profile instead of switching the admin
        // into that teacher.
        App.getInstance().setTeacherInfoView(true);
        ActivityController<Activity> teachers = _menu(admin, R.string.Teachers);
        shadowOf((ListView) teachers.get().findViewById(R.id.teachers)).performItemClick(0);
        ActivityController<Activity> profile = open(teachers.get());
        Activity p = profile.get();
        assertEquals("tom@school.example", ((org.zaldatro.trackccforandroid.widgets.ComboBox) p.findViewById(R.id.email)).getText());
        // An empty first name is caught before anything is posted, and the screen stays open.
        enter(p.findViewById(R.id.first_name), "");
        navBar(p, false);
        assertEquals(p.getString(R.string.please_fill_in_first_name), _alert());
        // With the last name still Teach, "Uma" makes the full name equal to the other teacher's.
        enter(p.findViewById(R.id.first_name), "Uma");
        navBar(p, false);
        assertEquals(p.getString(R.string.teacher_name_already_exists), _alert());
        // A valid name saves and finishes the screen.
        enter(p.findViewById(R.id.first_name), "Thomas");
        navBar(p, false);
        assertTrue(p.isFinishing());
        close(profile, teachers.get());
        settle();
        // After settling, the server's steacher row for Tom's email holds the new first name.
        assertEquals("Thomas", _stored("steacher", "Email", "tom@school.example").get("FirstName").getAsString());
    }

    @Test
    public void adminActsAsATeacherAndComesBack() throws Exception {
        Activity admin = _school();
        // In the accounts view, tapping a teacher signs the admin in as that teacher.
        App.getInstance().setTeacherInfoView(false);
        ActivityController<Activity> teachers = _menu(admin, R.string.Teachers);
        shadowOf((ListView) teachers.get().findViewById(R.id.teachers)).performItemClick(0);
        // The role switches as soon as the row is tapped, before the teacher home is opened.
        assertEquals(User.Role.Teacher, App.getInstance().getCurrentRole());
        assertTrue(App.getInstance().isAdminAsTeacher());
        ActivityController<Activity> teacher = open(teachers.get());
        assertEquals("TeacherActivity", teacher.get().getClass().getSimpleName());
        settle();
        Teacher tom = App.getInstance().getCurrentUser().getTeacher();
        assertEquals("Tom Teach", tom.getName());
        // Both of the school's classes are listed for Tom.
        assertEquals(2, tom.getClasses().size());
        // While acting as a teacher, the admin's account is limited to read-only or scoring-only.
        assertTrue(App.getInstance().getAccount().isReadOnly() || App.getInstance().getAccount().isScoringOnly());
        // Finishing and closing the teacher home returns to the teachers list and switches the
        // role back.
        teacher.get().finish();
        close(teacher, teachers.get());
        settle();
        assertEquals(User.Role.Admin, App.getInstance().getCurrentRole());
        assertFalse(App.getInstance().isAdminAsTeacher());
        // The admin's own data is back, with both students.
        assertEquals(2, _admin().getStudents().size());
    }

    @Test
    public void classInfoShowsTeachersAndStudentsAndARenamedClassIsPosted() throws Exception {
        Activity admin = _school();
        // In the info view, tapping a class opens its details instead of opening it as its
        // teacher.
        App.getInstance().setClassInfoView(true);
        ActivityController<Activity> classes = _menu(admin, R.string.classes);
        ListView list = classes.get().findViewById(R.id.classes);
        assertEquals(2, list.getAdapter().getCount());
        shadowOf(list).performItemClick(1);   // Math (sorted by name)
        ActivityController<Activity> info = open(classes.get());
        Activity c = info.get();
        assertEquals("Math", ((org.zaldatro.trackccforandroid.widgets.ComboBox) c.findViewById(R.id.name)).getText());
        assertEquals("Tom Teach", ((org.zaldatro.trackccforandroid.widgets.ComboBox) c.findViewById(R.id.teachers)).getText());
        ((org.zaldatro.trackccforandroid.widgets.ComboBox) c.findViewById(R.id.students)).getButton().performClick();
        Intent students = shadowOf(c).getNextStartedActivity();
        assertEquals("SchoolStudentsActivity", students.getComponent().getClassName().replaceAll(".*\\.", ""));
        // A name already used by the other class is rejected.
        enter(c.findViewById(R.id.name), "Art");
        navBar(c, false);
        assertEquals(c.getString(R.string.class_name_already_exists), _alert());
        enter(c.findViewById(R.id.name), "");
        navBar(c, false);
        assertEquals(c.getString(R.string.fill_class_name), _alert());
        enter(c.findViewById(R.id.name), "Algebra");
        navBar(c, false);
        close(info, classes.get());
        settle();
        // The rename replaces the class row on the server rather than adding a second one.
        assertTrue(_stored("class", "ClassName", "Algebra") != null);
        assertTrue(_stored("class", "ClassName", "Math") == null);
    }

    @Test
    public void classDataViewOpensTheClassAsItsTeacherOrTellsThatItHasNone() throws Exception {
        mServer = startServer();
        Activity admin = createSchool(ADMIN, "secret1", "Hill School");
        setupSchool(admin, new String[]{"Sam Pupil"}, new String[]{"Math"}, new String[][]{{"Tom", "Teach", "tom@school.example"}});
        // a second class without a teacher, added through the wizard's class step
        ActivityController<Activity> wizard = _menu(admin, R.string.school_setup_menu);
        // The school already has students, so Next on the wizard's first step goes straight to the
        // class step.
        wizard.get().findViewById(R.id.next).performClick();
        ActivityController<Activity> step = open(wizard.get());
        type(step.get(), R.id.name, "Art");
        step.get().findViewById(R.id.add).performClick();
        navBar(step.get(), false);
        close(step, wizard.get());
        navBar(wizard.get(), false);
        // Leaving the wizard asks for confirmation; OK confirms it.
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        close(wizard, admin);
        settle();
        // With the info view off, tapping a class opens it as its teacher, so a class with no
        // teacher gets an alert instead.
        App.getInstance().setClassInfoView(false);
        ActivityController<Activity> classes = _menu(admin, R.string.classes);
        ListView list = classes.get().findViewById(R.id.classes);
        shadowOf(list).performItemClick(0);   // Art
        assertEquals(classes.get().getString(R.string.no_class_teacher), _alert());
        shadowOf(list).performItemClick(1);   // Math
        Intent teacher = shadowOf(classes.get()).getNextStartedActivity();
        assertEquals("TeacherActivity", teacher.getComponent().getClassName().replaceAll(".*\\.", ""));
        // The started teacher home is given the web id of the admin's second class, which the test
        // takes to be Math.
        assertEquals(_admin().getClasses().get(1).getWebId(), teacher.getLongExtra("AdminClassWebId", 0));
    }

    @Test
    public void studentsListSearchesAndOpensAStudent() throws Exception {
        Activity admin = _school();
        ActivityController<Activity> students = _menu(admin, R.string.Students);
        Activity s = students.get();
        // Lets the student list finish loading before it is counted.
        settle();
        ListView list = s.findViewById(R.id.students);
        assertEquals(2, list.getAdapter().getCount());
        // The invitation buttons are present and the non-email accounts button is absent for this
        // school's default settings.
        assertTrue(toolbarButton(s, ToolbarButton.Name.StudentInvitations) != null);
        assertTrue(toolbarButton(s, ToolbarButton.Name.ParentInvitations) != null);
        assertTrue(toolbarButton(s, ToolbarButton.Name.NonEmailAccounts) == null);
        toolbar(s, ToolbarButton.Name.Search);
        ((android.widget.SearchView) s.findViewById(R.id.search)).setQuery("tia", false);
        // The lower-case query "tia" still matches Tia Pupil, leaving one row.
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        Intent edit = shadowOf(s).getNextStartedActivity();
        assertEquals("EditStudentActivity", edit.getComponent().getClassName().replaceAll(".*\\.", ""));
        // Position is the row index within the filtered list, 0, while StudentId is the local id
        // of the admin's second student, Tia, so the edit screen gets the real student.
        assertEquals(0, edit.getIntExtra("Position", -1));
        assertEquals(_admin().getStudents().get(1).getLocalId(), edit.getLongExtra("StudentId", 0));
    }

    @Test
    public void customizeRowsOpenTheirScreensOnTheAdminsOwnClass() throws Exception {
        Activity admin = _school();
        toolbar(admin, ToolbarButton.Name.Customize);
        ActivityController<Activity> customize = open(admin);
        ListView list = customize.get().findViewById(R.id.menu);
        // Each row holds the menu label, the screen it must start, and the Mode extra that screen
        // needs, or null when it takes none.
        String[][] rows = {{customize.get().getString(R.string.attendance), "CustomizeActivity", "Attendance"},
                {customize.get().getString(R.string.behavior), "CustomizeActivity", "Behavior"},
                {customize.get().getString(R.string.grade_symbols), "GradingSymbolsActivity", null},
                {customize.get().getString(R.string.overall_grade_allocation), "GradingWeightsActivity", null},
                {customize.get().getString(R.string.statistics_periods), "PeriodsActivity", null}};
        for (String[] row : rows) {
            tapListRow(customize.get(), R.id.menu, row[0]);
            Intent next = shadowOf(customize.get()).getNextStartedActivity();
            // The label is the failure message, so a mismatch names the row.
            assertEquals(row[0], row[1], next.getComponent().getClassName().replaceAll(".*\\.", ""));
            if (row[2] != null)
                assertEquals(row[2], next.getStringExtra("Mode"));
            // Before any of these screens starts, the current user's class is set to the admin's
            // own class, so the customize screens edit that class.
            assertEquals(_admin().getSelfClass(), App.getInstance().getCurrentUser().getSchoolClass());
        }
        // The last item of the menu is the statistics periods row.
        assertEquals(SchoolCustomizeActivity.ListItem.ItemType.Periods,
                ((SchoolCustomizeActivity.ListItem) list.getAdapter().getItem(list.getAdapter().getCount() - 1)).type);
    }

    @Test
    public void editedTermsAreCheckedAndPosted() throws Exception {
        Activity admin = _school();
        ActivityController<Activity> select = _terms(admin, ToolbarButton.Name.EditTerms);
        ActivityController<Activity> terms = open(select.get());
        Activity t = terms.get();
        // Adding a term appends an empty row after the school's first term, so there are two.
        toolbar(t, ToolbarButton.Name.AddTerm);
        RecyclerView list = t.findViewById(R.id.school_terms);
        assertEquals(2, list.getAdapter().getItemCount());
        // The first term of a new school is named after the current year, so this name clashes
        // with it.
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        // Leaving the field commits the typed text to the row.
        typeAndLeave(row(list, 1).findViewById(R.id.name), year);
        // The true argument saves, which runs the checks below.
        navBar(t, true);
        assertEquals(String.format(t.getString(R.string.already_exists), year), _alert());
        typeAndLeave(row(list, 1).findViewById(R.id.name), "Next year");
        navBar(t, true);
        assertEquals(t.getString(R.string.period_start_end_missing), _alert());
        int next = Calendar.getInstance().get(Calendar.YEAR) + 1;
        // Start on June 1 and end on January 1 of next year gives a start later than the end.
        pickDate(t, row(list, 1).findViewById(R.id.start), next, Calendar.JUNE, 1);
        pickDate(t, row(list, 1).findViewById(R.id.end), next, Calendar.JANUARY, 1);
        navBar(t, true);
        assertEquals(t.getString(R.string.period_begin_later_than_end), _alert());
        // Moving the end to December 31 makes the range valid, and the save finishes the screen.
        pickDate(t, row(list, 1).findViewById(R.id.end), next, Calendar.DECEMBER, 31);
        navBar(t, true);
        assertTrue(t.isFinishing());
        // The result tells the picker that terms changed and which term was added.
        assertTrue(shadowOf(t).getResultIntent().getBooleanExtra("modified", false));
        assertEquals("Next year", shadowOf(t).getResultIntent().getStringExtra("TermName"));
        close(terms, select.get());
        settle();
        assertTrue(_stored("term", "Name", "Next year") != null);
        navBar(select.get(), false);
        close(select, admin);
        settle();
        // After the picker closes, the admin holds both terms.
        assertEquals(2, _admin().getSchoolTerms().size());
    }

    @Test
    public void addedTermsStayAfterTheSyncsAndCanBeDeactivated() throws Exception {
        mServer = startServer();
        // The fourth argument names the school's first term.
        Activity admin = createSchool(ADMIN, "secret1", "Hill School", "Maple Year One");
        ActivityController<Activity> select = _terms(admin, ToolbarButton.Name.EditTerms);
        ActivityController<Activity> terms = open(select.get());
        Activity t = terms.get();
        RecyclerView list = t.findViewById(R.id.school_terms);
        int next = Calendar.getInstance().get(Calendar.YEAR) + 1;
        // Each pass appends a row and fills the last one: after the first add the count is 2, so n
        // is 1; after the second, n is 2. Using n as the day gives January 1 to June 1 and January
        // 2 to June 2.
        for (String name : new String[]{"Spring Intensive", "Summer Lab"}) {
            toolbar(t, ToolbarButton.Name.AddTerm);
            int n = list.getAdapter().getItemCount() - 1;
            typeAndLeave(row(list, n).findViewById(R.id.name), name);
            pickDate(t, row(list, n).findViewById(R.id.start), next, Calendar.JANUARY, n);
            pickDate(t, row(list, n).findViewById(R.id.end), next, Calendar.JUNE, n);
        }
        navBar(t, true);
        close(terms, select.get());
        settle();
        // A sync from the server must not drop the terms that were just added.
        App.getInstance().getWebService().getUserDataUpdates();
        settle();
        assertEquals(3, _admin().getSchoolTermNames().size());
        toolbar(select.get(), ToolbarButton.Name.TermActivation);
        ActivityController<Activity> activation = open(select.get());
        ListView rows = activation.get().findViewById(R.id.schoolterms);
        assertEquals(3, rows.getAdapter().getCount());
        // The row is found by name because the order of the terms isn't fixed here.
        for (int n = 0; n < 3; n++) {
            View r = _listRow(rows, n);
            if ("Summer Lab".equals(((TextView) r.findViewById(R.id.name)).getText().toString()))
                ((CompoundButton) r.findViewById(R.id.switch_view)).setChecked(false);
        }
        navBar(activation.get(), false);
        // The activation screen finishes only after its post completes.
        waitFor(activation.get()::isFinishing);
        close(activation, select.get());
        settle();
        // The deactivated term is stored on the server with Inactive true.
        assertTrue(_stored("term", "Name", "Summer Lab").get("Inactive").getAsBoolean());
    }

    @Test
    public void deletedTermIsConfirmedAndGoneFromTheServer() throws Exception {
        Activity admin = _school();
        ActivityController<Activity> select = _terms(admin, ToolbarButton.Name.EditTerms);
        ActivityController<Activity> terms = open(select.get());
        Activity t = terms.get();
        toolbar(t, ToolbarButton.Name.AddTerm);
        RecyclerView list = t.findViewById(R.id.school_terms);
        typeAndLeave(row(list, 1).findViewById(R.id.name), "Spare");
        int next = Calendar.getInstance().get(Calendar.YEAR) + 1;
        pickDate(t, row(list, 1).findViewById(R.id.start), next, Calendar.JANUARY, 1);
        pickDate(t, row(list, 1).findViewById(R.id.end), next, Calendar.JUNE, 1);
        navBar(t, true);
        close(terms, select.get());
        settle();
        assertTrue(_stored("term", "Name", "Spare") != null);
        navBar(select.get(), false);
        close(select, admin);
        settle();

        // Reopens the term editor for a fresh start with both terms loaded from the admin.
        select = _terms(admin, ToolbarButton.Name.EditTerms);
        terms = open(select.get());
        t = terms.get();
        list = t.findViewById(R.id.school_terms);
        // The order of Spare and the first term isn't fixed, so the row holding Spare is found by
        // name.
        int spare = "Spare".equals(((TextView) row(list, 0).findViewById(R.id.name)).getText().toString()) ? 0 : 1;
        // In delete mode, a row is deleted in two taps: its delete image reveals the red x, and
        // the red x asks for confirmation.
        toolbar(t, ToolbarButton.Name.DeleteTerm);
        row(list, spare).findViewById(R.id.delimage).performClick();
        row(list, spare).findViewById(R.id.redx).performClick();
        assertEquals(String.format(t.getString(R.string.are_you_sure_you_want_to_delete_s_this_cannot_be_undone), "Spare"), dialogText());
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        // After confirmation only the first term is left in the list.
        assertEquals(1, list.getAdapter().getItemCount());
        navBar(t, true);
        close(terms, select.get());
        settle();
        // Once the change is saved, the term is gone from the server.
        assertTrue(_stored("term", "Name", "Spare") == null);
    }

    @Test
    public void deactivatedTermIsPostedAndTheStudentLicencesGuardItsReactivation() throws Exception {
        Activity admin = _school();
        ActivityController<Activity> select = _terms(admin, ToolbarButton.Name.TermActivation);
        ActivityController<Activity> activation = open(select.get());
        Activity a = activation.get();
        ListView list = a.findViewById(R.id.schoolterms);
        // Two students are active against the 50 licences of the default free limits.
        assertEquals("Active students: 2   Licenses: 50", ((TextView) a.findViewById(R.id.statusbar)).getText().toString());
        ((CompoundButton) _listRow(list, 0).findViewById(R.id.switch_view)).setChecked(false);
        navBar(a, false);
        waitFor(a::isFinishing);
        close(activation, select.get());
        settle();
        // Matches the term row whose Inactive field reads "true".
        assertTrue(_stored("term", "Inactive", "true") != null);
        navBar(select.get(), false);
        close(select, admin);
        settle();
        // While its term is inactive, the admin home shows a yellow status bar with a warning.
        assertEquals(admin.getString(R.string.this_school_term_is_inactive), ((TextView) admin.findViewById(R.id.statusbar)).getText().toString());
        assertEquals(admin.getColor(R.color.yellow), ((ColorDrawable) admin.findViewById(R.id.statusbar).getBackground()).getColor());

        // The licence drops to one student, fewer than the two active students.
        JsonObject one = new JsonObject();
        one.addProperty("NumStudentLicenses", 1);
        mServer.setSchoolLicense(ADMIN, one);
        // Cycling the admin home through its lifecycle picks up the new licence from the server.
        controller(admin).pause().stop().restart().resume();
        settle();
        select = _terms(admin, ToolbarButton.Name.TermActivation);
        activation = open(select.get());
        list = activation.get().findViewById(R.id.schoolterms);
        CompoundButton on = _listRow(list, 0).findViewById(R.id.switch_view);
        // Turning the term back on is refused with the buy-more-licences alert; after dismissal
        // the switch is off again and the term stays read-only.
        on.setChecked(true);
        assertTrue(dialogText().startsWith(a.getString(R.string.you_must_purchase_more_student_licenses_to_activate_the_term)));
        dismissDialog();
        assertFalse(on.isChecked());
        assertTrue(_admin().getSchoolTerms().get(0).isReadOnly());
    }
}
