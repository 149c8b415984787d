/*
 * Drives the web service against the server started in setup, with the sample teacher signed in
 * and the first user-data download already processed. A receiver records the event type of every
 * broadcast the service sends, and each test clears that list before the step it watches. The
 * tests then check the download stamp against the service's, that a required sync downloads again,
 * that results are broadcast under their request type, and that switching off updates stops a
 * download from starting.
 */
package org.zaldatro.trackccforandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.zaldatro.trackccforandroid.objects.User;
import org.zaldatro.trackccforandroid.server.WebServiceReplacement;
import org.zaldatro.trackccforandroid.web.WebService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The sync engine: its stamps, its broadcasts and the switch that stops data updates. */
@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {

    private WebServiceReplacement mServer;
    /**
     * The receiver appends here while waitFor's conditions call contains(); a copy-on-write list
     * lets that scan run during an append without a ConcurrentModificationException.
     */
    private final List<String> mEvents = new CopyOnWriteArrayList<>();
    private App mApp;

    @Before
    public void signInTheSampleTeacher() throws Exception {
        mServer = TestSupport.startServer();
        mApp = App.getInstance();
        // Listens on the action named after WebService's class and keeps only each intent's
        // eventtype extra.
        mApp.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mEvents.add(intent.getStringExtra("eventtype"));
            }
        }, new IntentFilter(WebService.class.getName()));
        TestSupport.signIn(User.Role.Teacher, "sample.teacher@demo.example", "password");
        // Setup ends only after the first user-data download has been processed, so each test
        // starts from downloaded data.
        TestSupport.waitFor(() -> mEvents.contains("userdataupdates_processed"));
    }

    @After
    public void stopServer() throws InterruptedException {
        org.zaldatro.trackccforandroid.TestSupport.stopServer(mServer);
    }

    @Test
    public void syncStampsFollowTheServerAndARequiredSyncDownloadsAgain() {
        User user = mApp.getCurrentUser();
        long stamp = user.getLastDownloadTime();
        assertTrue(stamp > 0);
        // Right after that first sync the user's download stamp and the service's last-updated
        // value must be equal.
        assertEquals(stamp, WebService.getLastUpdated());

        // With false the stamp is only recorded, so the user's download time becomes exactly stamp
        // + 1000.
        WebService.updateSyncState(stamp + 1000, false);
        assertEquals(stamp + 1000, user.getLastDownloadTime());

        // Clearing first means the wait below can only end on the event this second call causes,
        // not the one setup already saw.
        mEvents.clear();
        WebService.updateSyncState(stamp + 2000, true);
        TestSupport.waitFor(() -> mEvents.contains("userdataupdates_processed"));
        assertTrue(user.getLastDownloadTime() >= stamp);
    }

    @Test
    public void resultsAreBroadcastByRequestTypeAndDisabledUpdatesSendNothing() {
        mEvents.clear();
        mApp.getWebService().getAccountInfo();
        TestSupport.waitFor(() -> mEvents.contains(WebService.RequestType.GetAccountInfo.toString()));

        // With updates switched off the request must not put the app into its getting-updates
        // state.
        mApp.getWebService().setEnableUserDataUpdates(false);
        mApp.getWebService().getUserDataUpdates();
        assertFalse(mApp.isGettingUserDataUpdates());
    }
}
