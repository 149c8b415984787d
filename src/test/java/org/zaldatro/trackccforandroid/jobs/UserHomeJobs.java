package org.zaldatro.trackccforandroid.jobs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.Calendars;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.TestSupport;
import org.zaldatro.trackccforandroid.activities.UserActivity;
import org.zaldatro.trackccforandroid.objects.User;
import org.zaldatro.trackccforandroid.server.WebServiceReplacement;
import org.zaldatro.trackccforandroid.widgets.NavigationControl;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * The start of the student and parent jobs: the sample teacher invites through the app (TestSupport.teacherInvites),
 * the invited guardian or student creates an account and signs in, and the first sync links the student.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class UserHomeJobs {

    static final String[] ANN = {"Ann", "Lee", "pat.lee@example.com", null};
    WebServiceReplacement mServer;

    @After
    public void stopServer() throws InterruptedException {
        if (mServer != null)
            org.zaldatro.trackccforandroid.TestSupport.stopServer(mServer);
    }

    /** The teacher invites the guardian of the given students; the guardian creates an account; its home after sync. */
    Activity parentHome(Consumer<Activity> teacherSettings, String[]... students) throws Exception {
        return home(User.Role.Parent, "Pat", "pat.lee@example.com", teacherSettings, students);
    }

    /** The same for the student Ann invited to her own account. */
    Activity studentHome(Consumer<Activity> teacherSettings) throws Exception {
        return home(User.Role.Student, "Ann", "ann.lee@example.com", teacherSettings, new String[]{"Ann", "Lee", null, "ann.lee@example.com"});
    }

    private Activity home(User.Role role, String first, String email, Consumer<Activity> teacherSettings, String[]... students) throws Exception {
        invite(teacherSettings, students);
        return signUp(role, first, email);
    }

    /** The replacement server starts; the teacher invites (see TestSupport.teacherInvites) and signs out. */
    void invite(Consumer<Activity> teacherSettings, String[]... students) throws Exception {
        mServer = TestSupport.startServer();
        TestSupport.teacherInvites(teacherSettings, "Math", students);
    }

    /** The invited person creates an account (signed in on creation); the home once the first sync is over. */
    static Activity signUp(User.Role role, String first, String email) {
        Activity home = TestSupport.createAccount(role, first, "Lee", email, "secret1");
        settle();
        return home;
    }

    /** Waits until the downloads (the first one, and the ones the home starts after it) are over. */
    static void settle() {
        App app = App.getInstance();
        for (int quiet = 0; quiet < 3; quiet = app.isGettingUserDataUpdates() || app.isProcessingUserDataUpdates() ? 0 : quiet + 1) {
            long until = System.currentTimeMillis() + 150;
            TestSupport.waitFor(() -> System.currentTimeMillis() > until);
        }
    }

    static List<String> menu(Activity home) {
        ListView list = home.findViewById(R.id.menu);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add(((UserActivity.MenuListItem) list.getAdapter().getItem(i)).type.name());
        return rows;
    }

    static List<ToolbarButton.Name> toolbar(Activity activity) {
        List<ToolbarButton.Name> names = new ArrayList<>();
        collect(activity.findViewById(R.id.tcc_toolbar), names);
        return names;
    }

    private static void collect(View v, List<ToolbarButton.Name> names) {
        if (v instanceof ToolbarButton)
            names.add(((ToolbarButton) v).getName());
        else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), names);
    }

    static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.navbarTitle)).getText().toString();
    }

    /** The alert or option dialog shown last. */
    static AlertDialog dialog() {
        List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i) instanceof AlertDialog)
                return (AlertDialog) shown.get(i);
        throw new AssertionError("no dialog");
    }

    /** The message of the alert showing last, or "" when none shows. */
    static String shownMessage() {
        List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i) instanceof AlertDialog && shown.get(i).isShowing())
                return message((AlertDialog) shown.get(i));
        return "";
    }

    static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    static void pick(AlertDialog options, String text) {
        ListView list = options.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((NavigationControl.NavigationItem) list.getAdapter().getItem(i)).title.contains(text)) {
                shadowOf(list).performItemClick(i);
                return;
            }
        throw new AssertionError("no option " + text);
    }

    static void tapRow(Activity home, String type) {
        List<String> rows = menu(home);
        assertTrue(type + " in " + rows, rows.contains(type));
        shadowOf((ListView) home.findViewById(R.id.menu)).performItemClick(rows.indexOf(type));
    }

}
