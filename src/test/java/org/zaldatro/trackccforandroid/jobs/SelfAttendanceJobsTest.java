/*
 * Drives self-attendance end to end on Robolectric and checks results through dialog text or the
 * server's teacher data. A teacher, or a school admin, turns QR check-in on for a class on a
 * settings list. On that list, row 0 is the on switch, row 1 the class code box, row 2 the
 * questions switch and row 3 the questions editor. A student then checks in by scanning, uses the
 * manual option to report an absence, or answers yes/no questions first. Screens are reached
 * through ActivityController objects from open, and RecyclerView rows are forced into layout by
 * item before use. The main looper is idled by hand wherever posted work must run.
 */
package org.zaldatro.trackccforandroid.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.budiyev.android.codescanner.CodeScannerView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.Calendars;
import org.zaldatro.trackccforandroid.Dates;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.TestSupport;
import org.zaldatro.trackccforandroid.activities.AttendanceAnswersActivity;
import org.zaldatro.trackccforandroid.activities.AttendanceQRActivity;
import org.zaldatro.trackccforandroid.activities.AttendanceQuestionsActivity;
import org.zaldatro.trackccforandroid.activities.EditAttendanceQuestionsActivity;
import org.zaldatro.trackccforandroid.activities.SelfAttendanceActivity;
import org.zaldatro.trackccforandroid.activities.SelfAttendanceSettingsActivity;
import org.zaldatro.trackccforandroid.activities.TeacherActivity.ClassListItem.ItemType;
import org.zaldatro.trackccforandroid.activities.UserActivity.MenuListItem;
import org.zaldatro.trackccforandroid.objects.User;
import org.zaldatro.trackccforandroid.widgets.ComboBox;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton.Name;

import java.util.concurrent.TimeUnit;

/** Self attendance set-up, check-in by students and their answers. */
@RunWith(RobolectricTestRunner.class)
public class SelfAttendanceJobsTest extends AttendanceJobsBase {

    /**
     * The class code; the scan test sends it in lower case and still expects a reported check-in,
     * with the server note showing this upper-case form.
     */
    static final String CODE = "MATH-7";

    /** The laid-out row of a screen's R.id.items list. */
    static View item(Activity a, int position) {
        // Runs main-looper work posted in the last 200 ms, such as adapter updates, before the
        // list is laid out.
        shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
        RecyclerView items = a.findViewById(R.id.items);
        // Lays the list out by hand: measure(0,0) uses unspecified specs, and a 5000 px tall
        // layout binds holders for rows far down.
        items.measure(0, 0);
        items.layout(0, 0, 1080, 5000);
        // findViewHolderForAdapterPosition gives null for a position with no bound holder, so a
        // bad position fails here with a NullPointerException.
        return items.findViewHolderForAdapterPosition(position).itemView;
    }

    static void click(Activity a, int position, int id) {
        item(a, position).findViewById(id).performClick();
    }

    static void type(EditText field, String text) {
        field.setText(text);
        // Calls the field's focus listener as if focus were lost, so its focus-loss handling runs
        // on the new text; this fails if the field has no listener.
        field.getOnFocusChangeListener().onFocusChange(field, false);
    }

    /** Settings > self attendance on > set-up screen with QR check-in turned on for Math. */
    static ActivityController<Activity> setup(Activity home) {
        ActivityController<Activity> s = settings(home, R.id.self_attendance);
        s.get().findViewById(R.id.self_attendance_settings).performClick();
        // open gives the controller of the screen the settings row just started.
        ActivityController<Activity> setup = open(s.get());
        assertEquals(SelfAttendanceSettingsActivity.class, setup.get().getClass());
        // The row 0 switch turns self attendance on for the class.
        click(setup.get(), 0, R.id.switch_view);
        return setup;
    }

    /** Enters the class code, turns the check-in questions on and opens their editor. */
    static ActivityController<Activity> questionEditor(Activity setup) {
        enterCode(setup);
        // The questions switch must be on before the row 3 tap below opens the editor.
        click(setup, 2, R.id.switch_view);
        item(setup, 3).performClick();
        return open(setup);
    }

    static void enterCode(Activity setup) {
        ComboBox code = item(setup, 1).findViewById(R.id.cb_box);
        code.getEditBox().setText(CODE);
        // The Done editor action commits the code, as the keyboard's Done key would.
        code.getEditBox().onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    Activity student(boolean questions) {
        return student(questions, null);
    }

    /**
     * The teacher sets up QR check-in (with the default questions, and a message for unexpected answers, if
     * asked) and invites Ann, who signs in.
     */
    Activity student(boolean questions, String message) {
        Activity home = teacher();
        ActivityController<Activity> setup = setup(home);
        enterCode(setup.get());
        // Default questions are enabled only when the caller asks for them.
        if (questions)
            click(setup.get(), 2, R.id.switch_view);
        if (message != null) {
            item(setup.get(), 3).performClick();
            ActivityController<Activity> edit = open(setup.get());
            // Turns the unexpected-answer message on before its text is typed into the field.
            edit.get().findViewById(R.id.message_switch).performClick();
            type(edit.get().findViewById(R.id.message_edit), message);
            navBar(edit.get(), true);
            close(edit, setup.get());
        }
        // A code is already entered, so leaving the set-up screen closes it; without a code it
        // stays open and asks for one.
        navBar(setup.get(), false);
        uploaded();
        // Invites the first student of the first class under the STUDENT email, which then signs
        // in.
        TestSupport.invite(user().getTeacher().getClasses().get(0).getStudents().get(0), false, STUDENT);
        App.getInstance().logout();
        Activity student = TestSupport.signIn(User.Role.Student, STUDENT, PWD);
        // The Check-in row shows only after the class settings reach the student's device, so the
        // test waits for it.
        TestSupport.waitFor(() -> menuRow(student, MenuListItem.ItemType.Checkin) >= 0);
        synced();
        // The camera is granted before any check-in screen starts the scanner.
        camera();
        return student;
    }

    static int menuRow(Activity home, MenuListItem.ItemType type) {
        ListView menu = home.findViewById(R.id.menu);
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if (((MenuListItem) menu.getAdapter().getItem(i)).type == type)
                return i;
        // Returns -1 when the menu has no row of that type.
        return -1;
    }

    static ActivityController<Activity> openMenu(Activity home, MenuListItem.ItemType type) {
        tap(home.findViewById(R.id.menu), menuRow(home, type));
        return open(home);
    }

    /** The device's back camera, which the app may use. */
    static void camera() {
        // Grants the CAMERA permission and registers camera "0" as back-facing, so the scanner
        // finds a usable device.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf((CameraManager) App.getContext().getSystemService(Context.CAMERA_SERVICE)).addCamera("0", back);
    }

    /** The check-in QR screen: the one given, or the one the questions screen opened. */
    static ActivityController<Activity> qr(ActivityController<Activity> from) {
        // With questions on, check-in opens the questions screen first and that screen starts the
        // QR screen, so the QR controller comes from open.
        ActivityController<Activity> qr = from.get() instanceof AttendanceQuestionsActivity ? open(from.get()) : from;
        assertEquals(AttendanceQRActivity.class, qr.get().getClass());
        return qr;
    }

    static void scan(Activity qr, String text) {
        // Hands the text to the scanner view as a decoded result; the assertion needs the view to
        // accept it.
        assertTrue(((CodeScannerView) qr.findViewById(R.id.scanner_view)).deliverDecoded(text));
        // Runs the main-looper work the decode result posts, such as the dialogs checked
        // afterwards.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The server's record of Ann's check-in for today, as the teacher gets it. */
    JsonObject annOnServer() throws Exception {
        // Reads the FullUpdate part of the teacher feed and takes class 0, student 0 and that
        // student's first attendance record.
        return ask("GetTeacherDataUpdates", TEACHER, "LastUpMs=0", "Role=Teacher").getAsJsonObject("FullUpdate")
                .getAsJsonArray("Classes").get(0).getAsJsonObject().getAsJsonArray("Students").get(0).getAsJsonObject()
                .getAsJsonArray("Attendances").get(0).getAsJsonObject();
    }

    @Test
    public void setUpSelfAttendancePerClass() throws Exception {
        Activity home = teacher();
        ActivityController<Activity> setup = setup(home);
        // Leaving before a code is entered keeps the screen open and shows the enter-code prompt
        // followed by the class name, here " Math".
        navBar(setup.get(), false);
        assertEquals(setup.get().getString(R.string.enter_qr_code) + " Math", dialogText());
        assertFalse(setup.get().isFinishing());
        enterCode(setup.get());
        click(setup.get(), 2, R.id.switch_view);
        // With questions on, row 3 shows the configure-questions label.
        assertEquals(setup.get().getString(R.string.configure_yes_no_questions), ((TextView) item(setup.get(), 3).findViewById(R.id.rowview)).getText());
        navBar(setup.get(), false);
        assertTrue(setup.get().isFinishing());
        uploaded();
        JsonObject math = ask("GetTeacherDataUpdates", TEACHER, "LastUpMs=0", "Role=Teacher").getAsJsonObject("FullUpdate")
                .getAsJsonArray("Classes").get(0).getAsJsonObject();
        // The code, the flags and the four default questions must be stored on the server after
        // upload.
        assertEquals(3, math.getAsJsonObject("ClassInfo").get("SelfAttendance").getAsInt());
        assertEquals(CODE, math.getAsJsonObject("ClassInfo").get("AttendanceQRCode").getAsString());
        assertEquals(1, math.getAsJsonObject("ClassInfo").get("AttendanceQuestions").getAsInt());
        assertEquals(4, math.getAsJsonArray("AttendanceQuestions").size());
    }

    /** The set-up list draws a divider between rows but none over the last row. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void setUpListHasNoDividerOverItsLastRow() {
        Activity setup = setup(teacher()).get();
        RecyclerView items = setup.findViewById(R.id.items);
        // Swaps in a solid red 4 px divider so its pixels can be found in the drawn bitmap.
        GradientDrawable red = new GradientDrawable();
        red.setColor(Color.RED);
        red.setSize(1080, 4);
        ((DividerItemDecoration) items.getItemDecorationAt(0)).setDrawable(red);
        items.invalidateItemDecorations();
        View first = item(setup, 0), last = item(setup, items.getAdapter().getItemCount() - 1);
        Bitmap drawn = Bitmap.createBitmap(items.getWidth(), items.getHeight(), Bitmap.Config.ARGB_8888);
        items.draw(new Canvas(drawn));
        // x=540 is the middle of the 1080 px width; the pixel just below the first row must be
        // divider red.
        assertEquals(Color.RED, drawn.getPixel(540, first.getBottom() + 1));
        // Checks the 4 px band ending at the last row's bottom; no red may appear there.
        for (int y = last.getBottom() - 4; y < last.getBottom(); y++)
            assertNotEquals("row " + y, Color.RED, drawn.getPixel(540, y));
    }

    @Test
    public void editTheSelfAttendanceQuestions() throws Exception {
        Activity home = teacher();
        ActivityController<Activity> setup = setup(home);
        ActivityController<Activity> edit = questionEditor(setup.get());
        assertEquals(EditAttendanceQuestionsActivity.class, edit.get().getClass());
        type(item(edit.get(), 0).findViewById(R.id.rowview), "Did you sleep well?");
        // The four default questions fill rows 0-3, so the added question lands at row 4.
        toolbar(edit.get(), Name.AddQuestion);
        type(item(edit.get(), 4).findViewById(R.id.rowview), "Homework done?");
        ((RadioGroup) item(edit.get(), 4).findViewById(R.id.radio_group)).check(R.id.radio_yes);
        // In delete mode, the row's delete icon is tapped first and then its red x confirms the
        // deletion.
        toolbar(edit.get(), Name.DeleteQuestion);
        click(edit.get(), 3, R.id.delimage);
        click(edit.get(), 3, R.id.redx);
        // The first press leaves the editor open, as asserted; only the second press lets close
        // finish it.
        navBar(edit.get(), true);
        assertFalse(edit.get().isFinishing());
        navBar(edit.get(), true);
        close(edit, setup.get());
        item(setup.get(), 3).performClick();
        ActivityController<Activity> again = open(setup.get());
        // Four rows again: four defaults plus one added minus one deleted.
        assertEquals(4, ((RecyclerView) again.get().findViewById(R.id.items)).getAdapter().getItemCount());
        // With the fourth question gone, the added question moves up to row 3.
        assertEquals("Homework done?", ((TextView) item(again.get(), 3).findViewById(R.id.rowview)).getText().toString());
        uploaded();
        String questions = ask("GetTeacherDataUpdates", TEACHER, "LastUpMs=0", "Role=Teacher").getAsJsonObject("FullUpdate")
                .getAsJsonArray("Classes").get(0).getAsJsonObject().getAsJsonArray("AttendanceQuestions").toString();
        // The server keeps each question's Index: index 0 is rewritten, the new one keeps index 4,
        // and index 3 disappears without renumbering.
        assertTrue(questions, questions.contains("\"Index\":0,\"Text\":\"Did you sleep well?\""));
        assertTrue(questions, questions.contains("\"Index\":4,\"Text\":\"Homework done?\",\"Value\":1"));
        assertFalse(questions, questions.contains("\"Index\":3"));
    }

    @Test
    public void deletingAQuestionKeepsTheOthersExpectedAnswers() throws Exception {
        Activity home = teacher();
        ActivityController<Activity> setup = setup(home);
        ActivityController<Activity> edit = questionEditor(setup.get());
        toolbar(edit.get(), Name.DeleteQuestion);
        click(edit.get(), 0, R.id.delimage);
        click(edit.get(), 0, R.id.redx);
        navBar(edit.get(), true);
        navBar(edit.get(), true);
        close(edit, setup.get());
        uploaded();
        StringBuilder answers = new StringBuilder();
        for (JsonElement q : ask("GetTeacherDataUpdates", TEACHER, "LastUpMs=0", "Role=Teacher").getAsJsonObject("FullUpdate")
                .getAsJsonArray("Classes").get(0).getAsJsonObject().getAsJsonArray("AttendanceQuestions"))
            answers.append(q.getAsJsonObject().get("Index")).append(':').append(q.getAsJsonObject().get("Value")).append(' ');
        // Deleting row 0 drops Index 0 and leaves indexes 1, 2 and 3 with their expected answers
        // 1, 1 and 2 unchanged.
        assertEquals("1:1 2:1 3:2 ", answers.toString());
    }

    @Test
    public void adminEditsTheQuestionsOfASchoolClass() throws Exception {
        // Creates a school whose admin account sets up one student, one class and one teacher.
        Activity admin = TestSupport.createSchool("ada@oak.example", "secret1", "Oak School");
        TestSupport.setupSchool(admin, new String[]{"Ann Lee"}, new String[]{"Math"}, new String[][]{{"Tom", "Hill", "tom@oak.example"}});
        ActivityController<Activity> setup = setup(admin);
        ActivityController<Activity> edit = questionEditor(setup.get());
        RecyclerView questions = edit.get().findViewById(R.id.items);
        // The admin's questions load asynchronously, so the test waits for the four defaults.
        TestSupport.waitFor(() -> questions.getAdapter().getItemCount() == 4);
        type(item(edit.get(), 0).findViewById(R.id.rowview), "Did you sleep well?");
        navBar(edit.get(), true);
        TestSupport.waitFor(edit.get()::isFinishing);
        // Questions are fetched per term, so the term id is taken from the current term name.
        String term = user().uuidFromTermName(user().getCurrentTermName());
        assertTrue(TestSupport.serverGet(server, "GetAttendanceQuestions", "EmailAddress=ada@oak.example&password=secret1&term=" + term)
                .toString().contains("\"Index\":0,\"Text\":\"Did you sleep well?\""));
    }

    @Test
    public void checkInByScanningTheClassQrCode() throws Exception {
        Activity home = student(false);
        ActivityController<Activity> qr = qr(openMenu(home, MenuListItem.ItemType.Checkin));
        // An unknown code brings an incorrect-code dialog, and item 0 is picked before scanning
        // again.
        scan(qr.get(), "HISTORY-2");
        assertEquals(qr.get().getString(R.string.incorrect_code), ((TextView) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getCustomTitleView()).getText());
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        scan(qr.get(), "math-7");
        TestSupport.waitFor(() -> qr.get().getString(R.string.checkin_reported).equals(dialogText()));
        // About 3 seconds after the success message, the QR screen finishes by itself.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        assertTrue(qr.get().isFinishing());
        JsonObject ann = annOnServer();
        // The check-in is stored with Value 1 and marked as self reported.
        assertEquals(1, ann.get("Value").getAsInt());
        assertTrue(ann.get("SelfReported").getAsBoolean());
        assertTrue(ann.get("Notes").getAsString(), ann.get("Notes").getAsString().startsWith("QR code scanned. [QRCode = MATH-7]"));
    }

    @Test
    public void checkInAlreadyRecordedOnTheServerThenOnTheDevice() throws Exception {
        Activity home = student(false);
        // Records a check-in for today straight through the server API before the student tries on
        // the device; Status 0 is expected.
        JsonObject math = ask("GetTeacherDataUpdates", TEACHER, "LastUpMs=0", "Role=Teacher").getAsJsonObject("FullUpdate")
                .getAsJsonArray("Classes").get(0).getAsJsonObject();
        JsonObject other = new JsonObject();
        other.addProperty("EmailAddress", STUDENT);
        other.addProperty("Password", PWD);
        other.addProperty("Role", "Student");
        other.addProperty("ClassId", math.getAsJsonObject("ClassInfo").get("ClassId").getAsInt());
        other.addProperty("StudentId", math.getAsJsonArray("Students").get(0).getAsJsonObject().getAsJsonObject("StudentInfo").get("StudentId").getAsInt());
        other.addProperty("AttendanceDate", Dates.toStringWithDateOnly(Calendars.today()));
        other.addProperty("Value", 1);
        assertEquals(0, post("PostAttendance", other).get("Status").getAsInt());
        ActivityController<Activity> qr = qr(openMenu(home, MenuListItem.ItemType.Checkin));
        // The manual option's item 0 leads to a no-QR confirmation, which is accepted.
        qr.get().findViewById(R.id.manual).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        assertEquals(qr.get().getString(R.string.no_checkin_qr), dialogText());
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        // The server refuses a second check-in for the day, so the already-recorded message
        // appears.
        TestSupport.waitFor(() -> qr.get().getString(R.string.checkin_already_recorded).equals(dialogText()));
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        // The screen is still open after 3 seconds and has closed once 8 more have passed.
        assertFalse(qr.get().isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(8, TimeUnit.SECONDS);
        assertTrue(qr.get().isFinishing());
        // Empties the queue of started activities so the final assertNull sees only what the next
        // tap starts.
        while (shadowOf(home).getNextStartedActivity() != null)
            continue;
        // A second tap on Check-in now shows the already-recorded message and starts no screen.
        tap(home.findViewById(R.id.menu), menuRow(home, MenuListItem.ItemType.Checkin));
        assertEquals(qr.get().getString(R.string.checkin_already_recorded), dialogText());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void answerTheCheckInQuestions() throws Exception {
        Activity home = student(true);
        ActivityController<Activity> questions = openMenu(home, MenuListItem.ItemType.Checkin);
        assertEquals(AttendanceQuestionsActivity.class, questions.get().getClass());
        ((RadioGroup) item(questions.get(), 0).findViewById(R.id.radio_group)).check(R.id.radio_yes);
        navBar(questions.get(), true);
        assertEquals(questions.get().getString(R.string.please_answer_questions), dialogText());
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        // Rows 1 and 3 get yes and row 2 gets no; since yes is stored as 1 and no as 2, the server
        // holds [1,1,2,1].
        for (int i = 1; i < 4; i++)
            ((RadioGroup) item(questions.get(), i).findViewById(R.id.radio_group)).check(i == 2 ? R.id.radio_no : R.id.radio_yes);
        navBar(questions.get(), true);
        ActivityController<Activity> qr = qr(questions);
        scan(qr.get(), CODE);
        TestSupport.waitFor(() -> qr.get().getString(R.string.checkin_reported).equals(dialogText()));
        assertEquals("[1,1,2,1]", annOnServer().get("Answers").toString());
    }

    @Test
    public void unexpectedAnswersShowTheClassMessageAndMayReportAnAbsence() throws Exception {
        Activity home = student(true, "Please stay home");
        ActivityController<Activity> questions = openMenu(home, MenuListItem.ItemType.Checkin);
        // Every question is answered yes, and the configured message appears as the title of a
        // three-option dialog.
        for (int i = 0; i < 4; i++)
            ((RadioGroup) item(questions.get(), i).findViewById(R.id.radio_group)).check(R.id.radio_yes);
        navBar(questions.get(), true);
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Please stay home", ((TextView) shadowOf(options).getCustomTitleView()).getText());
        assertEquals(3, options.getListView().getAdapter().getCount());
        // Option 2 opens the absence screen with AttendanceValue 2.
        shadowOf(options).clickOnItem(2);
        ActivityController<Activity> absence = open(questions.get());
        assertEquals(2, absence.get().getIntent().getIntExtra("AttendanceValue", 0));
        navBar(absence.get(), true);
        TestSupport.waitFor(() -> absence.get().getString(R.string.absence_reported).equals(dialogText()));
        JsonObject ann = annOnServer();
        assertEquals(2, ann.get("Value").getAsInt());
        // The answers are stored along with the absence.
        assertEquals("[1,1,1,1]", ann.get("Answers").toString());
    }

    @Test
    public void reportAnAbsenceWithANote() throws Exception {
        Activity home = student(false);
        ActivityController<Activity> qr = qr(openMenu(home, MenuListItem.ItemType.Checkin));
        qr.get().findViewById(R.id.manual).performClick();
        // The manual option's item 1 goes straight to the absence screen.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        ActivityController<Activity> absence = open(qr.get());
        assertEquals(SelfAttendanceActivity.class, absence.get().getClass());
        ((EditText) absence.get().findViewById(R.id.notes)).setText("  Dentist at 9  ");
        navBar(absence.get(), true);
        TestSupport.waitFor(() -> absence.get().getString(R.string.absence_reported).equals(dialogText()));
        JsonObject ann = annOnServer();
        assertEquals(2, ann.get("Value").getAsInt());
        assertTrue(ann.get("Notes").getAsString(), ann.get("Notes").getAsString().endsWith(": Dentist at 9"));
    }

    @Test
    public void teacherSeesAStudentsAnswers() throws Exception {
        Activity home = student(true);
        ActivityController<Activity> questions = openMenu(home, MenuListItem.ItemType.Checkin);
        for (int i = 0; i < 4; i++)
            ((RadioGroup) item(questions.get(), i).findViewById(R.id.radio_group)).check(R.id.radio_yes);
        navBar(questions.get(), true);
        ActivityController<Activity> qr = qr(questions);
        scan(qr.get(), CODE);
        TestSupport.waitFor(() -> qr.get().getString(R.string.checkin_reported).equals(dialogText()));
        App.getInstance().logout();
        Activity teacher = TestSupport.signIn(User.Role.Teacher, TEACHER, PWD);
        // Retries tapping the Attendance row, catching the AssertionError tapRow throws while the
        // row is missing after sign-in.
        TestSupport.waitFor(() -> { try { tapRow(teacher, ItemType.Attendance); return true; } catch (AssertionError e) { return false; } });
        ActivityController<Activity> att = open(teacher);
        tapStudentRow(att.get(), 0);
        ActivityController<Activity> one = open(att.get());
        toolbar(one.get(), Name.AttendanceAnswers);
        ActivityController<Activity> answers = open(one.get());
        assertEquals(AttendanceAnswersActivity.class, answers.get().getClass());
        // Defaults expect answer 2 (no) for question index 3, so the student's yes there is shown
        // in red, unlike row 0.
        TextView fever = item(answers.get(), 3).findViewById(R.id.answer);
        assertEquals(App.getContext().getResources().getColor(R.color.red), fever.getCurrentTextColor());
        assertNotEquals(fever.getCurrentTextColor(), ((TextView) item(answers.get(), 0).findViewById(R.id.answer)).getCurrentTextColor());
    }
}
