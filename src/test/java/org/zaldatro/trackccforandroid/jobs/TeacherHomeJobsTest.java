/*
 * Robolectric tests that drive the teacher's home screen against the local server replacement,
 * which the base class starts before each test and stops after it. Each test signs in through the
 * app and taps class-list rows, toolbar buttons and dialogs. It then checks three things: the rows
 * that row() finds, the intents of the screens that open, and the server state that ask() reads
 * back or that post() changes as another device or account would. settle() runs between steps so
 * that syncs and web queues finish before anything is asserted.
 */
package org.zaldatro.trackccforandroid.jobs;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.TestSupport;
import org.zaldatro.trackccforandroid.activities.MainActivity;
import org.zaldatro.trackccforandroid.activities.ResourcesActivity;
import org.zaldatro.trackccforandroid.activities.SelectSchoolTermActivity;
import org.zaldatro.trackccforandroid.activities.TeacherActivity;
import org.zaldatro.trackccforandroid.activities.TeacherActivity.ClassListItem.ItemType;
import org.zaldatro.trackccforandroid.activities.WebViewActivity;
import org.zaldatro.trackccforandroid.objects.User;
import org.zaldatro.trackccforandroid.web.WebUtils;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

/** The teacher's home. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)   // TestSupport finds toolbar buttons by their picture
public class TeacherHomeJobsTest extends TeacherJobsBase {

    @Test
    public void myClassesAndSync() throws Exception {
        // schoolTeacher() has the Oak School admin set up class Math with Ann Lee and Bob Day,
        // then signs in the school's new teacher; the title and the student count of 2 checked
        // below follow from that setup.
        TeacherActivity t = schoolTeacher();
        assertTrue(App.getInstance().isSchoolTeacher());
        assertEquals("Oak School", ((android.widget.TextView) t.findViewById(R.id.navbarTitle)).getText().toString());
        int header = row(t, ItemType.ClassHeader, "Math");
        assertEquals(TeacherActivity.ClassListItem.State.Static, ((TeacherActivity.ClassListItem) classList(t).getAdapter().getItem(header)).state);
        assertEquals(t.getString(R.string.Students), ((TeacherActivity.ClassListItem) classList(t).getAdapter().getItem(row(t, ItemType.Students, "Math"))).name);
        // row() returns the first matching position, so the Math Attendance row coming after its
        // header shows the class's rows are listed under it.
        assertTrue(row(t, ItemType.Attendance, "Math") > header);
        // a school teacher neither adds classes nor sees the purchase resources
        assertEquals(-1, row(t, ItemType.AddClass, null));
        assertEquals(-1, row(t, ItemType.ResourcesHeader, null));
        assertNull(toolbarButton(t, ToolbarButton.Name.AddClass));
        assertEquals(2, App.getInstance().getCurrentUser().getTeacher().getCurrentClasses().get(0).studentCount());
    }

    @Test
    public void anAccountThatIsNoTeacherIsSentBackHome() {
        // A guardian's account signs in with the Teacher role; the app answers with the activate
        // alert, and accepting it signs the user out.
        Activity t = TestSupport.signIn(User.Role.Teacher, "sample.parent@demo.example", PWD);
        settle();
        assertEquals(t.getString(R.string.activate_alert), dialogText());
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        // nextScreen() skips permission-request intents, so this compares the first real screen
        // started.
        assertEquals(MainActivity.class.getName(), nextScreen(t).getComponent().getClassName());
        assertNull(App.getInstance().getCurrentUser());
    }

    /** Picks an entry of the option dialog showing now (e.g. the school picker). */
    static void pick(String entry) {
        // Waits for a dialog that is both present and showing, so a dismissed dialog from an
        // earlier step is not used.
        TestSupport.waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        AlertDialog d = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.ListAdapter items = d.getListView().getAdapter();
        // Items are cast to NavigationItem, so this suits only option dialogs built from those;
        // every item with a matching title is clicked, not just the first.
        for (int i = 0; i < items.getCount(); i++)
            if (entry.equals(((org.zaldatro.trackccforandroid.widgets.NavigationControl.NavigationItem) items.getItem(i)).title))
                org.robolectric.Shadows.shadowOf(d).clickOnItem(i);
        // Lets the switch or sync that the pick starts finish before the caller checks the list.
        settle();
    }

    @Test
    public void switchSchoolOrOwnClassesAndRemoveAccess() throws Exception {
        // With the sample teacher also on Oak School's staff, signing in offers a picker with the
        // school and the teacher's own classes.
        school(TEACHER);   // the sample teacher also teaches at the school
        TeacherActivity t = (TeacherActivity) TestSupport.signIn(User.Role.Teacher, TEACHER, PWD);
        pick("Oak School");
        assertTrue(row(t, ItemType.ClassHeader, "Math") >= 0);
        assertTrue(App.getInstance().isOtherTeacher());
        toolbar(t, ToolbarButton.Name.SelectSchool);
        pick(t.getString(R.string.my_own_classes));
        assertEquals(-1, row(t, ItemType.ClassHeader, "Math"));
        // Own classes show the AddClass row that a school's class list leaves out.
        assertTrue(row(t, ItemType.AddClass, null) >= 0);
        toolbar(t, ToolbarButton.Name.SelectSchool);
        pick("Oak School");
        toolbar(t, ToolbarButton.Name.DeleteSchool);
        assertEquals(String.format(t.getString(R.string.remove_access), "Oak School"), dialogText());
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        // The removal is posted to the server; settle waits for that post and the sync that
        // follows.
        settle();
        // only the own classes are left: the home opens them
        assertFalse(App.getInstance().isOtherTeacher());
        assertEquals(-1, row(t, ItemType.ClassHeader, "Math"));
        // On the server the account's teacher list is down to one entry once school access is
        // removed.
        assertEquals(1, ask("GetAllTeachersData", TEACHER).getAsJsonArray("Teachers").size());
    }

    @Test
    public void changeTerm() throws Exception {
        TeacherActivity t = teacher();
        addClass(t, "Math 1");
        // The new term is given dates in 2027, and the home then shows that term, so the class
        // Math 1 from the earlier term drops out of the list.
        addClassInNewTerm(t, "Art", "Next year");
        assertEquals(-1, row(t, ItemType.ClassHeader, "Math 1"));
        android.widget.ListView term = t.findViewById(R.id.school_term);
        assertEquals(android.view.View.VISIBLE, term.getVisibility());
        // Tapping the term row starts SelectSchoolTermActivity, which open() brings up.
        tap(term, 0);
        ActivityController<Activity> p = open(t);
        assertEquals(SelectSchoolTermActivity.class, p.get().getClass());
        android.widget.ListView terms = p.get().findViewById(R.id.schoolterms);
        // The term is chosen by its label "2026"; any item with that label is tapped.
        for (int i = 0; i < terms.getAdapter().getCount(); i++)
            if ("2026".equals(terms.getAdapter().getItem(i)))
                tap(terms, i);
        leave(p, t);
        waitFor(() -> row(t, ItemType.ClassHeader, "Math 1") >= 0);   // after the delayed sync too
        settle();
        // The first item of the term list now reads 2026, and Art, which belongs to the other
        // term, is hidden.
        assertEquals("2026", term.getAdapter().getItem(0));
        assertEquals(-1, row(t, ItemType.ClassHeader, "Art"));
    }

    @Test
    public void manualSyncAndMarkAllRead() throws Exception {
        TeacherActivity t = teacher();
        // Adds Math 1 with Ann Lee and returns to the home, so the server holds a class and a
        // student to refer to.
        leave(rosterWith(t, "Ann Lee"), t);
        JsonObject cls = ask("GetAllTeachersData", TEACHER).getAsJsonArray("Teachers").get(0).getAsJsonObject().getAsJsonArray("Classes").get(0).getAsJsonObject();
        int ann = ask("GetClassStudents", TEACHER, "classid=" + cls.get("ClassId")).getAsJsonArray("Students").get(0).getAsJsonObject().get("StudentId").getAsInt();
        // The class id, Ann's student id and the teacher's user id are read from the server to
        // build the two posts below as another device and a guardian.
        int teacherId = ask("GetAccountInfo", TEACHER).get("UserId").getAsInt();
        // another device renames the class; Ann's guardian writes to the teacher
        post("PostTeacherData", TEACHER, JsonParser.parseString("{TeacherData:{ClassScores:[{ClassInfo:{Change:'W',Data:{ClassId:"
                + cls.get("ClassId") + ",UUID:'" + cls.get("UUID").getAsString() + "',ClassName:'Algebra'}}}]}}").getAsJsonObject());
        // A guardian's message to this teacher about Ann in that class; it should show as one
        // unread message after the sync.
        post("PostMessages", "sample.parent@demo.example", JsonParser.parseString("{Messages:[{Change:'W',Data:{UUID:'" + java.util.UUID.randomUUID()
                + "',SenderId:" + ask("GetAccountInfo", "sample.parent@demo.example").get("UserId") + ",SenderRole:'Parent',RecipId:" + teacherId
                + ",RecipRole:'Teacher',StudentId:" + ann + ",ClassId:" + cls.get("ClassId") + ",Kind:0,Content:'Ann is ill'}}]}").getAsJsonObject());
        // The refresh listener is read from the layout's private field and called directly, which
        // starts the same manual sync as a pull gesture.
        SwipeRefreshLayout refresh = t.findViewById(R.id.refresh);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        settle();
        assertTrue(row(t, ItemType.ClassHeader, "Algebra") >= 0);
        assertEquals(1, ((TeacherActivity.ClassListItem) classList(t).getAdapter().getItem(row(t, ItemType.Messages, null))).count);
        toolbar(t, ToolbarButton.Name.MarkAllRead);
        settle();
        assertEquals(0, ((TeacherActivity.ClassListItem) classList(t).getAdapter().getItem(row(t, ItemType.Messages, null))).count);
        // Once nothing is unread, the toolbar drops the MarkAllRead button.
        assertNull(toolbarButton(t, ToolbarButton.Name.MarkAllRead));
        // The guardian's view of the message on the server now carries IsRead true, so marking
        // read was posted.
        assertTrue(ask("GetMessages", "sample.parent@demo.example", "LastUpMs=0").toString().contains("\"IsRead\":true"));
    }

    @Test
    public void expandAndCollapseClasses() throws Exception {
        TeacherActivity t = teacher();
        addClass(t, "Math 1");
        addClass(t, "Art");
        // New classes start collapsed; a header tap toggles only that class.
        assertEquals(-1, row(t, ItemType.Students, "Art"));
        tap(classList(t), row(t, ItemType.ClassHeader, "Art"));
        assertTrue(row(t, ItemType.Students, "Art") >= 0);
        assertEquals(-1, row(t, ItemType.Students, "Math 1"));
        tap(classList(t), row(t, ItemType.ClassHeader, "Math 1"));
        tap(classList(t), row(t, ItemType.ClassHeader, "Art"));
        // After the three taps, Math 1 is expanded and Art is collapsed again.
        assertEquals(-1, row(t, ItemType.Students, "Art"));
        // Pausing and stopping the home saves the expanded classes in preferences, keyed by the
        // user's local id.
        controller(t).pause().stop();
        assertEquals(java.util.Collections.singleton("Math 1"), App.getInstance().getPreferences()
                .getStringSet("ExpandedClasses_" + App.getInstance().getCurrentUser().getLocalId(), null));
    }

    @Test
    public void resourceAndLicenceLinks() throws Exception {
        TeacherActivity t = teacher();
        String site = WebUtils.getWsDomain();
        // Each entry holds a row type, the URL extra the started WebViewActivity should carry and
        // its Browser flag; only Upload and SchoolPro ask for the browser.
        Object[][] links = {{ItemType.Upload, site + "teachers/uploadclassesstudents", true}, {ItemType.TeacherPro, site + "resources/faq.htm", false},
                {ItemType.Subscription, App.getInstance().getProPurchasePath(), false}, {ItemType.SchoolPro, site + "resources/steps-setup-school", true}};
        for (Object[] link : links) {
            tap(classList(t), row(t, (ItemType) link[0], null));
            Intent page = nextScreen(t);
            assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
            assertEquals(link[1], page.getStringExtra("URL"));
            assertEquals(link[2], page.getBooleanExtra("Browser", false));
        }
        // The Resources row opens ResourcesActivity instead of a web page.
        tap(classList(t), row(t, ItemType.Resources, null));
        assertEquals(ResourcesActivity.class.getName(), nextScreen(t).getComponent().getClassName());
    }
}
