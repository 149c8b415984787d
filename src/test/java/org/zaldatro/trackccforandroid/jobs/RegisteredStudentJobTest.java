package org.zaldatro.trackccforandroid.jobs;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.activities.CalendarActivity;
import org.zaldatro.trackccforandroid.activities.EditStudentActivity;
import org.zaldatro.trackccforandroid.activities.EventActivity;
import org.zaldatro.trackccforandroid.activities.RegisteredStudentsActivity;
import org.zaldatro.trackccforandroid.widgets.ComboBox;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

/** A registered student's details, read-only, from the teacher's event. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)   // TestSupport finds toolbar buttons by their picture
public class RegisteredStudentJobTest extends CalendarJobs {

    /** Drops the permission requests a screen made on its start, so that next() finds the screen it opened. */
    static <T extends ActivityController<?>> T skipPermissions(T c) {
        while (org.robolectric.Shadows.shadowOf(c.get()).peekNextStartedActivity() != null
                && TeacherJobsBase.PERMISSIONS.equals(org.robolectric.Shadows.shadowOf(c.get()).peekNextStartedActivity().getAction()))
            org.robolectric.Shadows.shadowOf(c.get()).getNextStartedActivity();
        return c;
    }

    @Test
    public void registeredStudentReadOnlyFromAnEvent() throws Exception {
        student();   // Sam registers for the field trip (as he does through his calendar)
        register("Field trip");

        ActivityController<CalendarActivity> cal = classCalendar(teacher(), "Art");
        tapEvent(cal.get(), "Field trip");
        ActivityController<EventActivity> ec = next(skipPermissions(cal));
        tool(ec.get(), 1); // Registered students
        ActivityController<RegisteredStudentsActivity> registered = next(skipPermissions(ec));
        tapRow(registered.get().findViewById(R.id.students), 0);
        ActivityController<EditStudentActivity> e = next(skipPermissions(registered));
        assertTrue(e.get().getIntent().getBooleanExtra("ReadOnly", false));
        ComboBox first = e.get().findViewById(R.id.fname);
        assertEquals("Sam", first.getText());
        assertFalse(first.getEditBox().isEnabled());
        // empty fields are hidden; nothing can be deleted or deactivated
        assertEquals(View.GONE, e.get().findViewById(R.id.phone).getVisibility());
        assertNull(TeacherJobsBase.toolbarButton(e.get(), ToolbarButton.Name.DeleteStudent));
        assertNull(TeacherJobsBase.toolbarButton(e.get(), ToolbarButton.Name.DeactivateStudent));
    }
}
