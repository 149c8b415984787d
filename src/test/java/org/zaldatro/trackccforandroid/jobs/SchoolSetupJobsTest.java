/*
 * Walks an admin account through school creation and then each step of the setup wizard: students,
 * classes, teachers, assigning students and teachers to classes, and teacher activation. Each test
 * checks a step's alerts, the screen its Next button starts, and what reaches
 * WebServiceReplacement. After a Next tap, either open wraps the next step so it can be driven, or
 * _next reads only the class name of the started screen. Free limits and school licences are set
 * on the replacement server, sometimes mid-test, to exercise the limit checks.
 */
package org.zaldatro.trackccforandroid.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.zaldatro.trackccforandroid.TestSupport.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.CompoundButton;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.objects.Admin;
import org.zaldatro.trackccforandroid.objects.User;
import org.zaldatro.trackccforandroid.server.WebServiceReplacement;
import org.zaldatro.trackccforandroid.widgets.NavigationBar;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

import java.util.Calendar;

/** School creation and the setup wizard, from the admin home of an account created in the app. */
@RunWith(RobolectricTestRunner.class)
public class SchoolSetupJobsTest {
    /**
     * The admin's email is both the sign-in name and the key setSchoolLicense uses.
     */
    static final String ADMIN = "ada@school.example";
    private WebServiceReplacement mServer;

    /**
     * The fully qualified call avoids this method's own name, which hides the imported helper.
     */
    @After
    public void stopServer() throws InterruptedException {
        if (mServer != null)
            org.zaldatro.trackccforandroid.TestSupport.stopServer(mServer);
    }

    /**
     * The simple class name of the screen most recently started from a; Robolectric removes the
     * intent from the queue as it is read, so each start can be read only once.
     */
    private static String _next(Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName().replaceAll(".*\\.", "");
    }

    /**
     * Fills only the name fields before tapping Add; tests that need an email type it first.
     */
    private static void _add(Activity step, String first, String last) {
        type(step, R.id.fname, first);
        type(step, R.id.lname, last);
        step.findViewById(R.id.add).performClick();
    }

    /**
     * The row count of the step's RecyclerView, which has id list.
     */
    private static int _rows(Activity step) {
        return ((RecyclerView) step.findViewById(R.id.list)).getAdapter().getItemCount();
    }

    /** The alert shown by the last step, answered with OK. */
    private static String _alert() {
        // Null means no alert is showing, and then no button is tapped.
        String text = dialogText();
        if (text != null)
            answerDialog(AlertDialog.BUTTON_POSITIVE);
        return text;
    }

    private static Admin _admin() {
        return App.getInstance().getCurrentUser().getAdmin();
    }

    /**
     * The wizard is started from the admin home row labelled by the school setup string, and its
     * first screen is the students step.
     */
    private ActivityController<Activity> _wizard(Activity admin) {
        tapListRow(admin, R.id.teachers, admin.getString(R.string.school_setup_menu));
        return open(admin);
    }

    @Test
    public void schoolInitMakesTheSchoolFreeWithItsFirstTerm() throws Exception {
        mServer = startServer();
        // The new admin account has no school yet, so its home starts the school init screen.
        Activity admin = createAccount(User.Role.Admin, "Ada", "Admin", ADMIN, "secret1");
        ActivityController<Activity> init = open(admin);
        assertEquals("SchoolInitActivity", init.get().getClass().getSimpleName());
        type(init.get(), R.id.school_name, "Hill School");
        init.get().findViewById(R.id.activate).performClick();
        // Activation finishes the screen only after the server answers.
        waitFor(init.get()::isFinishing);
        close(init, admin);
        settle();
        assertTrue(App.getInstance().getAccount().isAdminAccount());
        // A new school starts on the free plan.
        assertTrue(App.getInstance().getAccount().isFree());
        assertEquals("Hill School", ((NavigationBar) admin.findViewById(R.id.navbar)).getTitle());
        // The first term is named after the current year.
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)),
                ((ListView) admin.findViewById(R.id.school_term)).getAdapter().getItem(0));
        // The default free limits give 50 student licences.
        assertEquals(50, _admin().getStudentLicenseCount());
    }

    @Test
    public void schoolInitChecksTheNameAndTheTermAndItsLeftButtonSignsOut() throws Exception {
        mServer = startServer();
        Activity admin = createAccount(User.Role.Admin, "Ada", "Admin", ADMIN, "secret1");
        ActivityController<Activity> init = open(admin);
        Activity a = init.get();
        // Activating with no school name is refused.
        a.findViewById(R.id.activate).performClick();
        assertEquals(a.getString(R.string.school_name_is_required), _alert());
        type(a, R.id.school_name, "Hill School");
        // The term name is cleared, since it would otherwise be filled in.
        type(a, R.id.term_name, "");
        a.findViewById(R.id.activate).performClick();
        assertEquals(a.getString(R.string.school_term_name_missing), _alert());
        type(a, R.id.term_name, "Fall");
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // December 31 to January 2 of the same year puts the start after the end.
        pickDate(a, R.id.start, year, Calendar.DECEMBER, 31);
        pickDate(a, R.id.end, year, Calendar.JANUARY, 2);
        a.findViewById(R.id.activate).performClick();
        assertEquals(a.getString(R.string.period_begin_later_than_end), _alert());
        // A refused activation leaves the screen open.
        assertFalse(a.isFinishing());
        // Here the left button signs out: the role goes back to guest and the main screen is
        // started.
        navBar(a, false);
        assertEquals(User.Role.Guest, App.getInstance().getCurrentRole());
        assertEquals("MainActivity", _next(a));
    }

    @Test
    public void studentsStepAddsAndDeletesStudentsThenPostsThemOnNext() throws Exception {
        mServer = startServer();
        Activity admin = createSchool(ADMIN, "secret1", "Hill School");
        Activity step = _wizard(admin).get();
        _add(step, "Sam", "Pupil");
        _add(step, "Tia", "Pupil");
        // A third student who is deleted before moving on.
        _add(step, "Zed", "Gone");
        assertEquals(3, _rows(step));
        // The red x on row 2 removes Zed once the dialog is confirmed.
        row(step.findViewById(R.id.list), 2).findViewById(R.id.redx).performClick();
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, _rows(step));
        step.findViewById(R.id.next).performClick();
        // Next on the students step starts the class step.
        assertEquals("SetupClassesActivity", _next(step));
        settle();
        // Exactly the two remaining students reach the server.
        assertEquals(2, mServer.stored("student").size());
    }

    @Test
    public void studentsAddedWithEmailsBackToBackAreBothInvited() throws Exception {
        mServer = startServer();
        Activity admin = createSchool(ADMIN, "secret1", "Hill School");
        // Turning email accounts on shows the email field on the students step.
        changeSetting(admin, R.id.email_accounts, true);
        Activity step = _wizard(admin).get();
        settle();
        type(step, R.id.email, "sam@home.example");
        _add(step, "Sam", "Pupil");
        type(step, R.id.email, "tia@home.example");
        _add(step, "Tia", "Pupil");
        // Two adds with no settle between them must still leave both emails among the server's
        // contacts.
        settle();
        String contacts = mServer.stored("contact").toString();
        assertTrue(contacts, contacts.contains("sam@home.example"));
        assertTrue(contacts, contacts.contains("tia@home.example"));
    }

    @Test
    public void studentsStepChecksNamesAndTheFreeStudentLimitWhichIsFetchedAgainOnTheNextStart() throws Exception {
        mServer = startServer();
        // Free limits of three teachers and two students.
        mServer.setFreeLimits(new JsonObject(), 3, 2);
        Activity admin = createSchool(ADMIN, "secret1", "Hill School");
        ActivityController<Activity> wizard = _wizard(admin);
        Activity step = wizard.get();
        // Next with no students is refused.
        step.findViewById(R.id.next).performClick();
        assertEquals(step.getString(R.string.you_must_add_at_least_one_student_to_proceed), _alert());
        // A missing last name is refused.
        _add(step, "Sam", "");
        assertEquals(step.getString(R.string.enter_first_last), _alert());
        _add(step, "Sam", "Pupil");
        // A name typed but not added blocks Next.
        type(step, R.id.fname, "Tia");
        step.findViewById(R.id.next).performClick();
        assertEquals(step.getString(R.string.tap_add_or_erase_the_name_to_proceed), _alert());
        // The duplicate check ignores case: "sam PUPIL" matches Sam Pupil.
        _add(step, "sam", "PUPIL");
        assertEquals(step.getString(R.string.student_already_exists), _alert());
        _add(step, "Tia", "Pupil");
        // A third student exceeds the limit of two; the alert quotes the limit and the list stays
        // at two rows.
        _add(step, "Una", "Pupil");
        assertEquals(String.format(step.getString(R.string.you_have_reached_the_limit_of_max_students), 2), _alert());
        assertEquals(2, _rows(step));

        // The school now holds three student licences.
        JsonObject bought = new JsonObject();
        bought.addProperty("NumStudentLicenses", 3);
        mServer.setSchoolLicense(ADMIN, bought);
        // Restarting the wizard screen makes it fetch the limits again.
        wizard.pause().stop().restart().resume();
        settle();
        // Add is tapped without typing, relying on Una's name left in the fields by the refused
        // add; it now goes through with no alert.
        step.findViewById(R.id.add).performClick();
        assertNull(dialogText());
        assertEquals(3, _rows(step));
    }

    @Test
    public void classesStepAddsClassesCaseSensitivelyAndNeedsOneToGoOn() throws Exception {
        mServer = startServer();
        Activity admin = createSchool(ADMIN, "secret1", "Hill School");
        Activity students = _wizard(admin).get();
        _add(students, "Sam", "Pupil");
        students.findViewById(R.id.next).performClick();
        // Wraps the class step that the students step's Next started.
        Activity step = open(students).get();
        step.findViewById(R.id.next).performClick();
        assertEquals(step.getString(R.string.you_must_add_at_least_one_class_to_proceed), _alert());
        // Add with an empty name is refused.
        step.findViewById(R.id.add).performClick();
        assertEquals(step.getString(R.string.fill_class_name), _alert());
        type(step, R.id.name, "Math");
        step.findViewById(R.id.add).performClick();
        // An exact duplicate name is refused.
        type(step, R.id.name, "Math");
        step.findViewById(R.id.add).performClick();
        assertEquals(step.getString(R.string.class_name_already_exists), _alert());
        // A name that differs only in case is accepted, so there are two classes.
        type(step, R.id.name, "math");
        step.findViewById(R.id.add).performClick();
        assertEquals(2, _rows(step));
        step.findViewById(R.id.next).performClick();
        assertEquals("SetupTeachersActivity", _next(step));
    }

    @Test
    public void teachersStepOffersTheAdminAsTeacherAndChecksNamesAndEmails() throws Exception {
        mServer = startServer();
        Activity admin = createSchool(ADMIN, "secret1", "Hill School");
        Activity students = _wizard(admin).get();
        _add(students, "Sam", "Pupil");
        students.findViewById(R.id.next).performClick();
        Activity classes = open(students).get();
        type(classes, R.id.name, "Math");
        classes.findViewById(R.id.add).performClick();
        classes.findViewById(R.id.next).performClick();
        Activity step = open(classes).get();
        // The teachers step opens with a dialog offering the admin as a teacher; OK accepts and
        // fills in the admin's email.
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(ADMIN, ((org.zaldatro.trackccforandroid.widgets.ComboBox) step.findViewById(R.id.email)).getText());
        // Add puts the admin in the list.
        step.findViewById(R.id.add).performClick();
        assertEquals(1, _rows(step));
        type(step, R.id.fname, "Tom");
        type(step, R.id.lname, "Teach");
        // A malformed email is refused.
        type(step, R.id.email, "tom@");
        step.findViewById(R.id.add).performClick();
        assertEquals(step.getString(R.string.valid_email_is_required), _alert());
        // The same name in different case is refused, since it matches a teacher already in the
        // list.
        type(step, R.id.fname, "ada");
        type(step, R.id.lname, "admin");
        type(step, R.id.email, "other@school.example");
        step.findViewById(R.id.add).performClick();
        assertEquals(step.getString(R.string.teacher_name_already_exists), _alert());
        // The name fields are cleared so that Next isn't blocked by an entry that was never added.
        type(step, R.id.fname, "");
        type(step, R.id.lname, "");
        step.findViewById(R.id.next).performClick();
        assertEquals("SetupStudentClassesActivity", _next(step));
    }

    @Test
    public void assignmentStepsNeedAStudentAndATeacherInAClass() throws Exception {
        mServer = startServer();
        Activity admin = createSchool(ADMIN, "secret1", "Hill School");
        Activity step = _wizard(admin).get();
        _add(step, "Sam", "Pupil");
        step.findViewById(R.id.next).performClick();
        step = open(step).get();
        type(step, R.id.name, "Math");
        step.findViewById(R.id.add).performClick();
        step.findViewById(R.id.next).performClick();
        step = open(step).get();
        // This time the admin is not offered as a teacher.
        answerDialog(AlertDialog.BUTTON_NEGATIVE);
        type(step, R.id.fname, "Tom");
        type(step, R.id.lname, "Teach");
        type(step, R.id.email, "tom@school.example");
        step.findViewById(R.id.add).performClick();
        step.findViewById(R.id.next).performClick();
        Activity studentClasses = open(step).get();
        studentClasses.findViewById(R.id.next).performClick();
        // Next with no student in any class is refused.
        assertEquals(step.getString(R.string.you_must_assign_at_least_one_student_to_a_class_to_proceed), _alert());
        // student view: the student's row picks its classes
        if (toolbarButton(studentClasses, ToolbarButton.Name.StudentView) != null)
            toolbar(studentClasses, ToolbarButton.Name.StudentView);
        // The row's assign button opens the class picker for that student.
        row(studentClasses.findViewById(R.id.list), 0).findViewById(R.id.assign).performClick();
        ActivityController<Activity> pick = open(studentClasses);
        assertEquals("SetupSelectClassesActivity", pick.get().getClass().getSimpleName());
        // Picks row 0, the only class.
        row(pick.get().findViewById(R.id.list), 0).performClick();
        navBar(pick.get(), false);
        close(pick, studentClasses);
        // The admin's first class holds the student as soon as the picker closes, without a
        // settle.
        assertEquals(1, _admin().getClasses().get(0).getStudents().size());
        studentClasses.findViewById(R.id.next).performClick();
        Activity teacherClasses = open(studentClasses).get();
        teacherClasses.findViewById(R.id.next).performClick();
        // Next with no teacher in any class is refused.
        assertEquals(step.getString(R.string.you_must_assign_at_least_one_teacher_to_a_class_to_proceed), _alert());
        row(teacherClasses.findViewById(R.id.list), 0).findViewById(R.id.assign).performClick();
        pick = open(teacherClasses);
        toolbar(pick.get(), ToolbarButton.Name.SelectAll);
        navBar(pick.get(), false);
        close(pick, teacherClasses);
        // Select All gave the teacher the one class.
        assertEquals(1, _admin().getTeachers().get(0).getClasses().size());
        teacherClasses.findViewById(R.id.next).performClick();
        assertEquals("SetupTeacherActivationActivity", _next(teacherClasses));
    }

    @Test
    public void activationKeepsTheTeacherLimitAndCreatesTheTeacherAccountsWithTheNewDefaultPassword() throws Exception {
        mServer = startServer();
        // A free limit of one teacher, so only one of the three can be activated.
        mServer.setFreeLimits(new JsonObject(), 1, 50);
        Activity admin = createSchool(ADMIN, "secret1", "Hill School");
        ActivityController<Activity> wizard = _wizard(admin);
        Activity step = wizard.get();
        _add(step, "Sam", "Pupil");
        step.findViewById(R.id.next).performClick();
        step = open(step).get();
        type(step, R.id.name, "Math");
        step.findViewById(R.id.add).performClick();
        step.findViewById(R.id.next).performClick();
        step = open(step).get();
        answerDialog(AlertDialog.BUTTON_NEGATIVE);
        // Vic is never given a class, to test activation of a teacher without one.
        String[][] teachers = {{"Tom", "Teach", "tom@school.example"}, {"Uma", "Teach", "uma@school.example"}, {"Vic", "Idle", "vic@school.example"}};
        for (String[] t : teachers) {
            type(step, R.id.fname, t[0]);
            type(step, R.id.lname, t[1]);
            type(step, R.id.email, t[2]);
            step.findViewById(R.id.add).performClick();
        }
        step.findViewById(R.id.next).performClick();
        step = open(step).get();
        // In the class view, row 0 is Math, and Select All puts every student in it.
        if (toolbarButton(step, ToolbarButton.Name.ClassView) != null)
            toolbar(step, ToolbarButton.Name.ClassView);
        row(step.findViewById(R.id.list), 0).findViewById(R.id.assign).performClick();
        ActivityController<Activity> pick = open(step);
        toolbar(pick.get(), ToolbarButton.Name.SelectAll);
        navBar(pick.get(), false);
        close(pick, step);
        step.findViewById(R.id.next).performClick();
        step = open(step).get();
        for (int n : new int[]{0, 1}) {   // Tom and Uma teach Math; Vic has no class
            row(step.findViewById(R.id.list), n).findViewById(R.id.assign).performClick();
            pick = open(step);
            toolbar(pick.get(), ToolbarButton.Name.SelectAll);
            navBar(pick.get(), false);
            close(pick, step);
        }
        step.findViewById(R.id.next).performClick();
        Activity activation = open(step).get();
        RecyclerView list = activation.findViewById(R.id.list);
        // Next with no teacher activated is refused.
        activation.findViewById(R.id.next).performClick();
        assertEquals(activation.getString(R.string.you_must_activate_at_least_one_teacher_to_proceed), _alert());
        CompoundButton vic = row(list, 2).findViewById(R.id.switch_view);
        // Activating Vic is refused because he has no class, and his switch goes back off.
        vic.setChecked(true);
        assertEquals(String.format(activation.getString(R.string.has_no_classes_assigned), "Vic Idle"), _alert());
        assertFalse(vic.isChecked());
        ((CompoundButton) row(list, 0).findViewById(R.id.switch_view)).setChecked(true);
        CompoundButton uma = row(list, 1).findViewById(R.id.switch_view);
        // Activating Uma goes over the limit of one, so it is refused and her switch goes back
        // off.
        uma.setChecked(true);
        assertTrue(_alert().startsWith(String.format(activation.getString(R.string.you_have_reached_the_limit_of_max_teachers), 1)));
        assertFalse(uma.isChecked());
        // A default password that is too short is refused.
        type(activation, R.id.password, "short");
        activation.findViewById(R.id.next).performClick();
        assertEquals(activation.getString(R.string.default_password_limit), _alert());
        type(activation, R.id.password, "welcome1");
        // A valid password activates the selected teachers and returns to the admin home.
        activation.findViewById(R.id.next).performClick();
        assertEquals(activation.getString(R.string.selected_teachers_can_now_sign_in), _alert());
        assertEquals("AdminActivity", _next(activation));
        settle();
        // The replacement server's outbox holds mail for Tom with the new password and nothing for
        // Uma.
        assertTrue(mServer.outbox().toString(), mServer.outbox().toString().contains("tom@school.example"));
        assertTrue(mServer.outbox().toString(), mServer.outbox().toString().contains("welcome1"));
        assertFalse(mServer.outbox().toString(), mServer.outbox().toString().contains("uma@school.example"));
    }

    @Test
    public void leavingTheWizardPostsWhatWasEnteredAndStepsBack() throws Exception {
        mServer = startServer();
        Activity admin = createSchool(ADMIN, "secret1", "Hill School");
        ActivityController<Activity> students = _wizard(admin);
        _add(students.get(), "Sam", "Pupil");
        students.get().findViewById(R.id.next).performClick();
        ActivityController<Activity> classes = open(students.get());
        // The left button on the class step just steps back, with no prompt.
        navBar(classes.get(), false);
        assertTrue(classes.get().isFinishing());
        close(classes, students.get());
        // On the first step, leaving the wizard asks whether to abort setup.
        navBar(students.get(), false);
        assertEquals(students.get().getString(R.string.abort_school_setup), dialogText());
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(students.get().isFinishing());
        close(students, admin);
        settle();
        // The student entered before aborting is kept and has a positive web id, so it was posted
        // to the server.
        assertEquals(1, _admin().getStudents().size());
        assertTrue(_admin().getStudents().get(0).getWebId() > 0);
    }
}
