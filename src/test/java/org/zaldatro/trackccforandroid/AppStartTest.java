/*
 * Launches the app under Robolectric through TestSupport and checks that the launcher activity is
 * MainActivity. It then checks that the options list has 12 rows, with row 1 matching the
 * home_screen_options string array, and prints the rows and the version text. Finally it clicks
 * row 1 and checks the next started intent. Each test starts a server from TestSupport, and the
 * @After hook stops it.
 */
package org.zaldatro.trackccforandroid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.zaldatro.trackccforandroid.activities.MainActivity;
import org.zaldatro.trackccforandroid.activities.SignInActivity;
import org.zaldatro.trackccforandroid.server.WebServiceReplacement;

/** The program's start: the host creates App and starts the launcher activity; prints the home screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private WebServiceReplacement mServer;

    @After
    public void stopServer() throws InterruptedException {
        // The field is null when a test failed before starting the server, and then stopping is
        // skipped.
        if (mServer != null)
            org.zaldatro.trackccforandroid.TestSupport.stopServer(mServer);
    }

    @Test
    public void launcherShowsTheHomeListAndARoleRowOpensSignIn() throws Exception {
        mServer = TestSupport.startServer();
        Activity home = TestSupport.launch();
        assertEquals(MainActivity.class, home.getClass());

        ListView options = home.findViewById(R.id.options);
        String[] rows = home.getResources().getStringArray(R.array.home_screen_options);
        assertEquals(12, options.getAdapter().getCount());
        System.out.println("Home screen of " + home.getString(R.string.app_name) + ":");
        for (int i = 0; i < options.getAdapter().getCount(); i++)
            System.out.println("  " + options.getAdapter().getItem(i));
        System.out.println("  " + ((TextView) home.findViewById(R.id.version)).getText());
        // Only row 1 is compared with the string array, because that is the row the click below
        // uses.
        assertEquals(rows[1], options.getAdapter().getItem(1));

        shadowOf(options).performItemClick(1);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), next.getComponent().getClassName());
        // The expected Role extra equals the clicked position, 1. The default of -1 makes a
        // missing extra fail.
        assertEquals(1, next.getIntExtra("Role", -1));
    }
}
