/*
 * Walks a teacher and a guardian through a term change end to end by driving the real screens. The
 * teacher logs in again and adds a class in a new term, going through the class editor, the term
 * selector and the term list. The teacher then adds a student with a guardian email, which sends
 * an invite, and logs out. The test signs up as that guardian and switches terms from the home
 * screen's term row. Each child screen must be closed and its result handed back with
 * TestSupport.returnResult before its parent is tapped again.
 */
package org.zaldatro.trackccforandroid.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.TestSupport;
import org.zaldatro.trackccforandroid.activities.SelectSchoolTermActivity;
import org.zaldatro.trackccforandroid.activities.TeacherActivity;
import org.zaldatro.trackccforandroid.objects.User;
import org.zaldatro.trackccforandroid.widgets.ComboBox;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

/** A guardian whose child has classes in two school terms changes the term. */
public class SchoolTermJobsTest extends UserHomeJobs {

    /** Picks today in the date picker the tapped date field opened. */
    static void pickToday(Activity activity, View dateField) {
        dateField.performClick();
        // performClick shows the picker asynchronously, so the tag lookup on the next line would
        // return null without this wait.
        TestSupport.waitFor(() -> activity.getFragmentManager().findFragmentByTag("date_picker") != null);
        DialogFragment picker = (DialogFragment) activity.getFragmentManager().findFragmentByTag("date_picker");
        // Taps the picker dialog's confirm button without changing the selection.
        picker.getDialog().findViewById(R.id.rightBtn_layout).performClick();
        // Waiting for the fragment to go means the next field's tap cannot find this picker still
        // attached.
        TestSupport.waitFor(() -> activity.getFragmentManager().findFragmentByTag("date_picker") == null);
    }

    /** The teacher, signed in again, adds the class Art in a new term "Spring" with Ann, and invites Ann's guardian. */
    static void teacherAddsASpringClass() {
        // Ends the current session so signIn starts from the login screen.
        App.getInstance().logout();
        Activity home = TestSupport.signIn(User.Role.Teacher, "sample.teacher@demo.example", "password");
        settle();
        TestSupport.clickToolbar(home, ToolbarButton.Name.AddClass);
        Activity edit = TestSupport.startNext(home).get();
        TestSupport.typeInto(edit.findViewById(R.id.name), "Art");
        ((ComboBox) edit.findViewById(R.id.school_term)).getButton().performClick();
        Activity select = TestSupport.startNext(edit).get();
        TestSupport.clickToolbar(select, ToolbarButton.Name.EditTerms);
        Activity terms = TestSupport.startNext(select).get();
        TestSupport.clickToolbar(terms, ToolbarButton.Name.AddTerm);
        RecyclerView list = terms.findViewById(R.id.school_terms);
        // The new term is the second row, which assumes exactly one term existed before AddTerm.
        TestSupport.waitFor(() -> list.getChildCount() == 2);
        View row = list.getChildAt(1);
        EditText name = row.findViewById(R.id.name);
        // The name is set between gaining and losing focus, so a focus-loss handler on the field
        // sees the new text.
        name.requestFocus();
        name.setText("Spring");
        name.clearFocus();
        pickToday(terms, row.findViewById(R.id.start));
        pickToday(terms, row.findViewById(R.id.end));
        // Saves the term list, then hands each result back up the chain: terms to selector,
        // selector to editor, editor to home.
        terms.findViewById(R.id.rightBtn_layout).performClick();
        TestSupport.returnResult(select, terms);
        select.findViewById(R.id.leftBtn_layout).performClick();
        TestSupport.returnResult(edit, select);
        edit.findViewById(R.id.rightBtn_layout).performClick();
        TestSupport.returnResult(home, edit);
        settle();
        ListView classes = home.findViewById(R.id.classes);
        // Clicks every row of type Students; the following startNext relies on at least one such
        // row existing.
        for (int i = 0; i < classes.getAdapter().getCount(); i++)
            if (((TeacherActivity.ClassListItem) classes.getAdapter().getItem(i)).type == TeacherActivity.ClassListItem.ItemType.Students)
                shadowOf(classes).performItemClick(i);
        Activity roster = TestSupport.startNext(home).get();
        TestSupport.clickToolbar(roster, ToolbarButton.Name.AddStudent);
        edit = TestSupport.startNext(roster).get();
        TestSupport.typeInto(edit.findViewById(R.id.fname), "Ann");
        TestSupport.typeInto(edit.findViewById(R.id.lname), "Lee");
        TestSupport.typeInto(edit.findViewById(R.id.parent0), "pat.lee@example.com");
        settle();
        // Confirms the prompt raised after the guardian email is entered; the wait below needs the
        // invite-success message.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> shownMessage().equals(home.getString(R.string.invite_parent_success)));
        // Leaves the student editor before logging out so no screen is left open.
        edit.findViewById(R.id.leftBtn_layout).performClick();
        settle();
        App.getInstance().logout();
    }

    @Test
    public void changeTheSchoolTerm() throws Exception {
        // The invite happens before the Spring class is added, so the guardian ends up with
        // classes in two terms.
        invite(null, ANN);
        teacherAddsASpringClass();
        Activity home = signUp(User.Role.Parent, "Pat", "pat.lee@example.com");
        ListView term = home.findViewById(R.id.school_term);
        assertEquals(View.VISIBLE, term.getVisibility());
        // Keeps the current term name to find the other entry and to prove the change.
        String shown = App.getInstance().getCurrentUser().getContact().getCurrentTermName();
        // Row 0 of the home term list opens the term selector.
        shadowOf(term).performItemClick(0);
        Activity select = TestSupport.startNext(home).get();
        assertEquals(SelectSchoolTermActivity.class, select.getClass());
        ListView names = select.findViewById(R.id.schoolterms);
        // Exactly two terms are expected, the original one and Spring.
        assertEquals(2, names.getAdapter().getCount());
        // Clicks each name that differs from the current term; with two names that is exactly one
        // click.
        for (int i = 0; i < names.getAdapter().getCount(); i++)
            if (!names.getAdapter().getItem(i).equals(shown))
                shadowOf(names).performItemClick(i);
        select.findViewById(R.id.leftBtn_layout).performClick();
        TestSupport.returnResult(home, select);
        settle();
        // Read after settle so the returned selection has been applied to the contact.
        String picked = App.getInstance().getCurrentUser().getContact().getCurrentTermName();
        assertNotEquals(shown, picked);
        // A fresh view built for row 0 must show the newly picked term name.
        assertEquals(picked, ((TextView) term.getAdapter().getView(0, null, term).findViewById(R.id.rowview)).getText().toString());
    }
}
