/*
 * Robolectric tests of app start-up. They cover the home list opening a role's sign-in screen, the
 * sample accounts' sign-in with and without a network, a stored account skipping the home list,
 * the Help page address, and background sync with its popup and later retry. Each test gets its
 * own WebServiceReplacement, started before the test and stopped after it. Screens are driven
 * through TestSupport.launch and TestSupport.startNext, which returns an ActivityController for
 * the activity the current one started. Asynchronous work is awaited with TestSupport.waitFor or
 * by idling the main looper, so each assertion reads the state that work leaves behind.
 */
package org.zaldatro.trackccforandroid.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.zaldatro.trackccforandroid.Calendars;
import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.TestSupport;
import org.zaldatro.trackccforandroid.activities.*;
import org.zaldatro.trackccforandroid.activities.SignInActivity;
import org.zaldatro.trackccforandroid.objects.User;
import org.zaldatro.trackccforandroid.server.WebServiceReplacement;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

/** Start-up jobs and the base of the screens. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    /**
     * A new instance is assigned before every test and handed to stopServer after it; tests read
     * its base URL and lock its monitor to hold back its answers.
     */
    private WebServiceReplacement mServer;

    @Before
    public void startServer() throws Exception {
        mServer = TestSupport.startServer();
    }

    @After
    public void stopServer() throws InterruptedException {
        TestSupport.stopServer(mServer);
    }

    /**
     * Row 2 of the home options list opens SignInActivity, and its navbar title must equal entry 2
     * of home_screen_options, so the list row and the title use the same array index.
     */
    @Test
    public void baseActivityOpensFromTheRoleRowAndItsNavBarAndConfirmDialogAnswer() throws Exception {
        Activity home = TestSupport.launch();
        shadowOf((ListView) home.findViewById(R.id.options)).performItemClick(2);
        SignInActivity signIn = TestSupport.<SignInActivity>startNext(home).get();
        String[] rows = signIn.getResources().getStringArray(R.array.home_screen_options);
        assertEquals(rows[2], ((TextView) signIn.findViewById(R.id.navbarTitle)).getText().toString());

        // A one-element array lets the lambda set a flag the test can read later, because a
        // captured local must be effectively final.
        boolean[] ok = {false};
        signIn.showConfirmDialog("Go on?", () -> ok[0] = true);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs any work the click posted to the main looper, so the confirm callback has had its
        // chance to run before ok[0] is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ok[0]);

        // The left navbar button must finish the sign-in screen.
        signIn.findViewById(R.id.leftBtn_layout).performClick();
        assertTrue(signIn.isFinishing());
    }

    @Test
    public void sampleAccountsOpenTheirRoleHomeUnsavedAndLeaveByTheLeftButton() throws Exception {
        Class<?>[] homes = {StudentActivity.class, ParentActivity.class, TeacherActivity.class, AdminActivity.class};
        String[] names = {"student", "parent", "teacher", "admin"};
        // The active network is saved and replaced with null, so the first sample row must fail
        // with a toast and leave no account name; the saved value is put back before the loop.
        ConnectivityManager cm = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        Activity offline = TestSupport.launch();
        shadowOf((ListView) offline.findViewById(R.id.options)).performItemClick(6);
        assertEquals("No internet connection!", ShadowToast.getTextOfLatestToast());
        assertNull(App.getInstance().getAccountName());
        shadowOf(cm).setActiveNetworkInfo(network);
        for (int row = 6; row <= 9; row++) {
            // Cleared on each pass so the peek below sees this row's started activity, not one
            // left from the previous pass.
            shadowOf(App.getInstance()).clearNextStartedActivities();
            Activity main = TestSupport.launch();
            shadowOf((ListView) main.findViewById(R.id.options)).performItemClick(row);
            // The role home is not started at once by the click, so the test polls until the home
            // list has started something.
            TestSupport.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
            assertEquals(homes[row - 6].getName(), shadowOf(main).peekNextStartedActivity().getComponent().getClassName());
            ActivityController<Activity> c = TestSupport.startNext(main);
            Activity home = c.get();
            App app = App.getInstance();
            assertTrue(app.getCurrentUser().isSample());
            assertEquals("sample." + names[row - 6] + "@demo.example", app.getAccountName());
            assertEquals("Sample", app.getCurrentUser().getFirstName());
            // Rows 6 to 8 check the status bar text; row 9 checks the activity the home started
            // instead.
            if (row < 9)
                assertEquals(home.getString(R.string.sample_not_saved), ((TextView) home.findViewById(R.id.statusbar)).getText().toString());
            else // the sample admin has no school yet
                assertEquals(SchoolInitActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
            // Waits for the user-data update to end before signing out, so none is still running
            // when the account name is cleared.
            TestSupport.waitFor(() -> !app.isGettingUserDataUpdates());
            home.findViewById(R.id.leftBtn_layout).performClick();
            assertNull(app.getAccountName());
            assertEquals(MainActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
            // Takes the home through the rest of its lifecycle, so the next pass starts from a new
            // launch.
            c.pause().stop().destroy();
        }
    }

    /**
     * With a parent account already stored, launching the home starts ParentActivity and nothing
     * else: the second getNextStartedActivity must return null.
     */
    @Test
    public void aStoredAccountGoesStraightToItsRoleHome() throws Exception {
        TestSupport.signIn(User.Role.Parent, "sample.parent@demo.example", "password");
        // Drops whatever signIn started, so only what the launch started is checked.
        shadowOf(App.getInstance()).clearNextStartedActivities();
        Activity main = TestSupport.launch();
        assertEquals(ParentActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /**
     * Help builds the FAQ address from the server's base URL plus resources/faq.htm and passes it
     * as the URL extra.
     */
    @Test
    public void helpOpensTheFaqPageUnderTheWsDomain() throws Exception {
        Activity main = TestSupport.launch();
        TestSupport.clickToolbar(main, ToolbarButton.Name.Help);
        WebViewActivity page = TestSupport.<WebViewActivity>startNext(main).get();
        String faq = mServer.baseUrl() + "resources/faq.htm";
        assertEquals(faq, page.getIntent().getStringExtra("URL"));
        // no account: the page loads as it is, without a user token
        assertEquals(faq, shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    /**
     * Holding the server's monitor stalls the sync the right button starts. After 4 seconds the
     * synching toast shows and the window ignores touches. After 61 more seconds the
     * sync_failed_error toast shows and the last download time is still distantPast. Once the lock
     * is released, the retry must record a later download time and make the window touchable
     * again.
     */
    @Test
    public void backgroundSyncShowsItsPopupUntilTheDataArrivesAndRetriesAfterAMinute() throws Exception {
        Activity home = TestSupport.signIn(User.Role.Student, "sample.student@demo.example", "password");
        App app = App.getInstance();
        // Waits for the first sync after sign-in to end, so the right button starts a new one.
        TestSupport.waitFor(() -> !app.isGettingUserDataUpdates());
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS); // the first popup has gone
        // FLAG_NOT_TOUCHABLE is one bit, so masking the window flags with it gives the bit itself
        // when the flag is set and 0 when it is not.
        int touch = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        synchronized (mServer) { // the server answers nothing while the test holds it
            home.findViewById(R.id.rightBtn_layout).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(4, TimeUnit.SECONDS);
            assertEquals(app.getString(R.string.synching_data), ShadowToast.getTextOfLatestToast());
            assertEquals(touch, home.getWindow().getAttributes().flags & touch);
            // 61 seconds takes the clock past the one-minute retry point named in the test.
            shadowOf(Looper.getMainLooper()).idleFor(61, TimeUnit.SECONDS);
            assertEquals(app.getString(R.string.sync_failed_error), ShadowToast.getTextOfLatestToast());
            assertEquals(Calendars.distantPast(), app.getCurrentUser().getLastDownloadTime());
        }
        // Both conditions must hold: the update has ended and it stored a download time later than
        // distantPast.
        TestSupport.waitFor(() -> !app.isGettingUserDataUpdates() && app.getCurrentUser().getLastDownloadTime() > Calendars.distantPast());
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        assertEquals(0, home.getWindow().getAttributes().flags & touch);
    }
}
