/*
 * Tests class notes, per-student notes and private notes for a teacher with one class, using open,
 * openClassRow, tool, page and the other navigation helpers of ClassJobsBase. Notes are typed into
 * the notes field and saved when the screen's date changes or the screen is left. Each test then
 * checks the local model or list and waits for the replacement server's stored rows in cnote,
 * snote or pnote. The search tests depend on the date held by App: opening a found note moves it
 * to the note's day, and returning to the search screen restores the day that was current before.
 */
package org.zaldatro.trackccforandroid.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.TestSupport;
import org.zaldatro.trackccforandroid.activities.BaseActivity;
import org.zaldatro.trackccforandroid.activities.ClassNoteActivity;
import org.zaldatro.trackccforandroid.activities.ClassNoteSearchActivity;
import org.zaldatro.trackccforandroid.activities.ClassStudentNoteActivity;
import org.zaldatro.trackccforandroid.activities.StudentNoteActivity;
import org.zaldatro.trackccforandroid.activities.StudentNoteSearchActivity;
import org.zaldatro.trackccforandroid.objects.ClassNote;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.widgets.CalendarControl;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

import java.util.List;
import java.util.stream.Collectors;

/** Class notes, student notes and private notes. */
@RunWith(RobolectricTestRunner.class)
public class NotesJobsTest extends ClassJobsBase {

    /**
     * Signs in a teacher with one class named Math and two students; the tests rely on these
     * students being rows 0 and 1 in this order.
     */
    private static Activity teacher() {
        return TestSupport.teacherWithClass("Math", "Ann Lee A1", "Bob Ray B2");
    }

    /**
     * Works on any view that contains the notes field: the class note's decor view or a student
     * note page.
     */
    private static void type(View page, String text) {
        ((EditText) page.findViewById(R.id.notes)).setText(text);
    }

    @Test
    public void classNoteForADateWithAPhoto() throws Exception {
        Activity home = teacher();
        ActivityController<ClassNoteActivity> notes = open(home, R.id.classes, home.getString(R.string.class_notes_menu));
        // The trailing spaces are typed on purpose; the saved text is trimmed, as both the model
        // check and the server check show.
        type(notes.get().getWindow().getDecorView(), "Field trip  ");
        takePhoto(notes, notes.get().findViewById(R.id.photo));
        SchoolClass cls = app().getCurrentUser().getSchoolClass();
        // Notes are reloaded for the current date so the test checks the saved note, not the
        // field.
        cls.loadClassNotes(app().getDateMillis());
        ClassNote note = cls.getClassNotes().get(0);
        assertEquals("Field trip", note.getText());
        assertTrue(note.hasImage());
        // The server row may first appear without its image, so the wait lasts until the single
        // row is flagged with HasImage.
        TestSupport.waitFor(() -> {
            List<JsonObject> rows = mServer.stored("cnote");
            return rows.size() == 1 && rows.get(0).get("HasImage").getAsBoolean();
        });
        assertEquals("Field trip", mServer.stored("cnote").get(0).get("Text").getAsString());
    }

    @Test
    public void searchClassNotes() {
        ClassNoteActivity notes = openClassRow(teacher(), R.string.class_notes_menu);
        long today = app().getDateMillis();
        CalendarControl date = notes.findViewById(R.id.date);
        // The first note goes on the previous day. Moving to the next day saves it and returns to
        // today for the second note.
        date.selectPreviousDay();
        long yesterday = app().getDateMillis();
        type(notes.getWindow().getDecorView(), "Quiz on fractions");
        date.selectNextDay();
        type(notes.getWindow().getDecorView(), "Reading day");
        tool(notes, ToolbarButton.Name.Search);
        ActivityController<ClassNoteSearchActivity> search = TestSupport.startNext(notes);
        ((SearchView) search.get().findViewById(R.id.search)).setQuery("FRACTION", false);
        RecyclerView rows = search.get().findViewById(R.id.notes);
        assertEquals(1, rows.getAdapter().getItemCount());
        tapRow(rows, 0);
        // The search screen is paused and stopped as it would be behind the opened note, so its
        // later restart can be observed.
        search.pause().stop();
        ClassNoteActivity found = TestSupport.<ClassNoteActivity>startNext(search.get()).get();
        assertEquals(yesterday, app().getDateMillis());
        assertEquals("Quiz on fractions", ((EditText) found.findViewById(R.id.notes)).getText().toString());
        // A note opened from search shows no Search button.
        assertFalse(hasTool(found, ToolbarButton.Name.Search));
        // Bringing the search screen back restores the date that was current before the found note
        // changed it.
        search.restart().resume();
        assertEquals(today, app().getDateMillis());
    }

    @Test
    public void studentNotesAndPrivateNotesPerDate() {
        Activity home = teacher();
        ActivityController<ClassStudentNoteActivity> list = open(home, R.id.classes, home.getString(R.string.private_notes_menu));
        assertEquals(home.getString(R.string.private_notes_title), ((TextView) list.get().findViewById(R.id.title)).getText().toString());
        // ClearAll is absent while no student has a private note.
        assertFalse(hasTool(list.get(), ToolbarButton.Name.ClearAll));
        StudentNoteActivity note = ClassJobsBase.<StudentNoteActivity>open(list.get(), R.id.students, "Ann Lee").get();
        type(page(note).getView(), "Talk to parents");
        note.onBackPressed();
        // The list is cycled through restart so it reloads and shows which students now have
        // notes.
        list.pause().stop().restart().resume();
        ListView rows = list.get().findViewById(R.id.students);
        assertTrue(((Student) rows.getAdapter().getItem(0)).hasStudentNote());
        assertFalse(((Student) rows.getAdapter().getItem(1)).hasStudentNote());
        TestSupport.waitFor(() -> mServer.stored("pnote").size() == 1);
        assertEquals("Talk to parents", mServer.stored("pnote").get(0).get("Text").getAsString());
        // The private note went to pnote and nothing went to snote, so the two kinds are stored
        // apart.
        assertTrue(mServer.stored("snote").isEmpty());
        tool(list.get(), ToolbarButton.Name.ClearAll);
        confirm();
        // After the confirmed ClearAll, the local flag is gone at once, and the server row is
        // deleted later.
        assertFalse(((Student) rows.getAdapter().getItem(0)).hasStudentNote());
        TestSupport.waitFor(() -> mServer.stored("pnote").isEmpty());
    }

    @Test
    public void sharedNoteForSelectedStudentsWithDifferentNotes() {
        Activity home = TestSupport.teacherWithClass("Math", "Ann Lee A1", "Bob Ray B2", "Cal Day C3");
        ActivityController<ClassStudentNoteActivity> list = open(home, R.id.classes, home.getString(R.string.student_notes_menu));
        // The first two students get different notes and the third gets none before the shared
        // note is written.
        for (String[] n : new String[][] {{"Ann Lee", "A"}, {"Bob Ray", "B"}}) {
            StudentNoteActivity note = ClassJobsBase.<StudentNoteActivity>open(list.get(), R.id.students, n[0]).get();
            type(page(note).getView(), n[1]);
            note.onBackPressed();
            list.pause().stop().restart().resume();
        }
        tool(list.get(), ToolbarButton.Name.Select);
        tool(list.get(), ToolbarButton.Name.SelectAll);
        // With all three students selected, the forward navigation button opens one note screen
        // for the whole selection.
        navButton(list.get().getWindow().getDecorView(), true);
        StudentNoteActivity shared = TestSupport.<StudentNoteActivity>startNext(list.get()).get();
        settle();
        type(page(shared).getView(), "Shared");
        shared.onBackPressed();
        // Waits for at least two updated rows, then expects all three rows to read Shared. The
        // shared text replaces both earlier notes and adds one for the student who had none.
        TestSupport.waitFor(() -> mServer.stored("snote").stream().filter(r -> r.get("Text").getAsString().equals("Shared")).count() >= 2);
        assertEquals(List.of("Shared", "Shared", "Shared"),
                mServer.stored("snote").stream().map(r -> r.get("Text").getAsString()).collect(Collectors.toList()));
    }

    @Test
    public void dailyStudentNoteWithAPhoto() throws Exception {
        ClassStudentNoteActivity list = openClassRow(teacher(), R.string.student_notes_menu);
        ActivityController<StudentNoteActivity> note = open(list, R.id.students, "Bob Ray");
        View page = page(note.get()).getView();
        type(page, "Great reading ");
        takePhoto(note, page.findViewById(R.id.photo));
        settle(); // the download of the note screen's restart
        // Leaving the note screen saves it; the trailing space is trimmed as it is for class
        // notes.
        note.get().onBackPressed();
        TestSupport.waitFor(() -> {
            List<JsonObject> rows = mServer.stored("snote");
            return rows.size() == 1 && rows.get(0).get("HasImage").getAsBoolean();
        });
        assertEquals("Great reading", mServer.stored("snote").get(0).get("Text").getAsString());
    }

    @Test
    public void searchAStudentsNotes() {
        ClassStudentNoteActivity list = openClassRow(teacher(), R.string.student_notes_menu);
        ActivityController<StudentNoteActivity> note = open(list, R.id.students, "Bob Ray");
        // The date control sits on the note page inside the screen, not directly on the activity.
        CalendarControl date = page(note.get()).getView().findViewById(R.id.date);
        date.selectPreviousDay();
        long yesterday = app().getDateMillis();
        type(page(note.get()).getView(), "Lost his book");
        date.selectNextDay();
        tool(note.get(), ToolbarButton.Name.Search);
        StudentNoteSearchActivity search = TestSupport.<StudentNoteSearchActivity>startNext(note.get()).get();
        ((SearchView) search.findViewById(R.id.search)).setQuery("book", false);
        RecyclerView rows = search.findViewById(R.id.notes);
        assertEquals(1, rows.getAdapter().getItemCount());
        tapRow(rows, 0);
        StudentNoteActivity found = TestSupport.<StudentNoteActivity>startNext(search).get();
        assertEquals(yesterday, app().getDateMillis());
        assertEquals("Lost his book", ((EditText) page(found).getView().findViewById(R.id.notes)).getText().toString());
        assertFalse(hasTool(found, ToolbarButton.Name.Search));
    }

    @Test
    public void aClassNoteLeftBlankOrClearedIsDeleted() {
        ClassNoteActivity notes = openClassRow(teacher(), R.string.class_notes_menu);
        CalendarControl date = notes.findViewById(R.id.date);
        // Notes are made for today and for the previous day. Returning to today saves the second
        // one, so the server then holds both.
        type(notes.getWindow().getDecorView(), "Bring boots");
        date.selectPreviousDay();
        type(notes.getWindow().getDecorView(), "Library day");
        date.selectNextDay();
        TestSupport.waitFor(() -> mServer.stored("cnote").size() == 2);
        // Replacing today's note with spaces and moving off the day deletes it, since blank text
        // counts as no note.
        type(notes.getWindow().getDecorView(), "   ");
        date.selectPreviousDay();
        // Clear on the previous day asks for confirmation first. After confirming, the field is
        // emptied and the server drops the last row.
        tool(notes, ToolbarButton.Name.Clear);
        assertEquals(notes.getString(R.string.clear_this_note), alertText());
        confirm();
        assertEquals("", ((EditText) notes.findViewById(R.id.notes)).getText().toString());
        TestSupport.waitFor(() -> mServer.stored("cnote").isEmpty());
    }
}
