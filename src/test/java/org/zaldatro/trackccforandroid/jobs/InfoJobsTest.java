/*
 * Drives the resources list, the feedback form, the in-app web page and the referral screen
 * through Robolectric against a replacement server started before each test and stopped after it.
 * The resources and tap helpers reach the list from the main screen and turn a row click into the
 * intent it records, so tests can check where each row leads without opening the target screens.
 * Other tests sign in through TestSupport first. They then read what the server recorded
 * (feedback, outbox) or what the web view loaded, to confirm the request the app made.
 */
package org.zaldatro.trackccforandroid.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.TestSupport;
import org.zaldatro.trackccforandroid.activities.*;
import org.zaldatro.trackccforandroid.objects.User;
import org.zaldatro.trackccforandroid.server.WebServiceReplacement;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

/** Resources, feedback, the web page viewer and the referral screen. */
@RunWith(RobolectricTestRunner.class)
public class InfoJobsTest {

    /**
     * A fresh instance for each test; assertions compare URLs against its baseUrl and read the
     * feedback and outbox it recorded.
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

    private static Activity resources() throws Exception {
        Activity main = TestSupport.launch();
        // Row 11 of the main options list is the one whose click starts the resources screen; it
        // is reached without signing in, so the list is shown as to a guest.
        shadowOf((ListView) main.findViewById(R.id.options)).performItemClick(11);
        return TestSupport.startNext(main).get();
    }

    /**
     * Returns the intent recorded for the click instead of starting the screen, so the list stays
     * in front for the next tap and each call consumes one started intent.
     */
    private static Intent tap(Activity list, int row) {
        shadowOf((ListView) list.findViewById(R.id.resources)).performItemClick(row);
        return shadowOf(list).getNextStartedActivity();
    }

    @Test
    public void resourcesListOpensEachResource() throws Exception {
        Activity list = resources();
        String base = mServer.baseUrl(), res = base + "resources/";
        assertEquals(14, ((ListView) list.findViewById(R.id.resources)).getAdapter().getCount());
        // Indexed by row: rows 2, 7, 9, 11, 12 and 13 open the in-app viewer and have a URL here,
        // while other positions hold null. This keeps the array aligned with the 14 rows and with
        // resource_titles, so row 9 expects res plus contactus.htm and the title at index 9.
        String[] pages = {null, null, res + "faq.htm", null, null, null, null, res + "history.htm", null, res + "contactus.htm",
                null, base + "privacy.html", base + "termsofservice.html", base + "company.html"};
        String[] titles = list.getResources().getStringArray(R.array.resource_titles);
        for (int row : new int[]{2, 7, 9, 11, 12, 13}) {
            Intent page = tap(list, row);
            assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
            assertEquals(pages[row], page.getStringExtra("URL"));
            assertEquals(titles[row], page.getStringExtra("Title"));
        }
        // Row 10 passes inline HTML rather than a URL; rows 5 and 6 open the feedback form with
        // the type as an integer extra, where -1 would mean the extra is missing.
        assertTrue(tap(list, 10).getStringExtra("Html").contains("Copyright"));
        assertEquals(FeedbackActivity.FeedbackType.BugReport.toInteger(), tap(list, 5).getIntExtra("Type", -1));
        assertEquals(FeedbackActivity.FeedbackType.FeatureRequest.toInteger(), tap(list, 6).getIntExtra("Type", -1));
        Intent pricing = tap(list, 8), website = tap(list, 3);
        // Rows 8 and 3 leave the app through ACTION_VIEW: the pricing page flagged with apphost=1,
        // and the bare server base address.
        assertEquals(Intent.ACTION_VIEW, pricing.getAction());
        assertEquals(Uri.parse(res + "pricinginfo?apphost=1"), pricing.getData());
        assertEquals(Uri.parse(base), website.getData());
        // rating is offered only to teachers and admins
        ListView rows = list.findViewById(R.id.resources);
        // The list was opened without signing in, so row 4 is rendered without its rowview child.
        assertNull(rows.getAdapter().getView(4, null, rows).findViewById(R.id.rowview));
    }

    @Test
    public void bugReportFromAGuestWithHerEmail() throws Exception {
        Activity list = resources();
        shadowOf((ListView) list.findViewById(R.id.resources)).performItemClick(5);
        Activity bug = TestSupport.startNext(list).get();
        // A guest has no account email, so the email field is shown, and submit stays disabled
        // until both the note and the email are filled.
        assertEquals(View.VISIBLE, bug.findViewById(R.id.email).getVisibility());
        assertFalse(bug.findViewById(R.id.submit).isEnabled());
        ((EditText) bug.findViewById(R.id.note)).setText("The calendar shows the wrong month");
        ((EditText) bug.findViewById(R.id.email)).setText("guest@example.org");
        assertTrue(bug.findViewById(R.id.submit).isEnabled());
        bug.findViewById(R.id.submit).performClick();
        // The recorded request and the confirmation dialog arrive some time after the tap, so the
        // test waits for both before checking either.
        TestSupport.waitFor(() -> !mServer.feedback().isEmpty() && ShadowAlertDialog.getLatestAlertDialog() != null);
        JsonObject sent = mServer.feedback().get(0);
        assertEquals("postbugreport", sent.get("_type").getAsString());
        assertEquals("guest@example.org", sent.get("EmailAddress").getAsString());
        assertEquals("The calendar shows the wrong month", sent.get("Description").getAsString());
        assertEquals(bug.getString(R.string.feedback_submitted), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Acknowledging the dialog closes the form; the main looper has to be idled for that
        // click's work to run before isFinishing is checked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(bug.isFinishing());
    }

    @Test
    public void featureRequestOfASignedInUserWaitsForTheNetworkAndUsesTheAccountEmail() throws Exception {
        Activity home = TestSupport.signIn(User.Role.Parent, "sample.parent@demo.example", "password");
        Intent intent = new Intent(home, FeedbackActivity.class).putExtra("Type", FeedbackActivity.FeedbackType.FeatureRequest.toInteger());
        Activity feature = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
        // Signed in, the form hides the email field and sends the account's address instead, as
        // the last assertion shows.
        assertEquals(View.GONE, feature.findViewById(R.id.email).getVisibility());
        ((EditText) feature.findViewById(R.id.note)).setText("Weekly reports");
        ConnectivityManager cm = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // The saved network info is put back after the offline attempt, and the first recorded
        // feedback is then expected to be the feature request.
        shadowOf(cm).setActiveNetworkInfo(null);
        feature.findViewById(R.id.submit).performClick();
        assertEquals(feature.getString(R.string.error_no_network), ((TextView) feature.findViewById(R.id.statusbar)).getText().toString());
        shadowOf(cm).setActiveNetworkInfo(network);
        feature.findViewById(R.id.submit).performClick();
        TestSupport.waitFor(() -> !mServer.feedback().isEmpty());
        assertEquals("postfeaturerequest", mServer.feedback().get(0).get("_type").getAsString());
        assertEquals("sample.parent@demo.example", mServer.feedback().get(0).get("EmailAddress").getAsString());
    }

    @Test
    public void webPageOfASignedInUserCarriesHisToken() {
        Activity home = TestSupport.signIn(User.Role.Teacher, "sample.teacher@demo.example", "password");
        App app = App.getInstance();
        // Opening My Account waits until the background user-data refresh has finished and its
        // posted work has run, so the account screen sees settled data.
        TestSupport.waitFor(() -> !app.isGettingUserDataUpdates());
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.clickToolbar(home, ToolbarButton.Name.MyAccount);
        Activity account = TestSupport.startNext(home).get();
        account.findViewById(R.id.update_subscription).performClick();
        Activity page = TestSupport.startNext(account).get();
        WebView view = page.findViewById(R.id.webview);
        TestSupport.waitFor(() -> shadowOf(view).getLastLoadedUrl() != null);
        Uri url = Uri.parse(shadowOf(view).getLastLoadedUrl());
        // The query is stripped before the path is compared. Its parameters are then checked one
        // by one: the signed-in email, a 24-character token and arm set to 0.
        assertEquals(mServer.baseUrl() + "members/secure/adminsubhistory", url.buildUpon().clearQuery().build().toString());
        assertEquals("sample.teacher@demo.example", url.getQueryParameter("emailaddress"));
        assertEquals(24, url.getQueryParameter("token").length());
        assertEquals("0", url.getQueryParameter("arm"));

        // The left toolbar button closes the viewer.
        page.findViewById(R.id.leftBtn_layout).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void referActivityIsBuiltThoughNothingStartsIt() {
        Activity home = TestSupport.signIn(User.Role.Parent, "sample.parent@demo.example", "password");
        // Built directly with setup, since no screen in the app starts it.
        Activity refer = Robolectric.buildActivity(ReferActivity.class, new Intent(home, ReferActivity.class)).setup().get();
        // Tapping refer with the email blank sets a field-required error on the field.
        refer.findViewById(R.id.refer).performClick();
        assertEquals(refer.getString(R.string.error_field_required), ((EditText) refer.findViewById(R.id.email)).getError().toString());
        ((EditText) refer.findViewById(R.id.email)).setText("colleague@example.org");
        refer.findViewById(R.id.refer).performClick();
        // Sending ends by finishing the screen; the server outbox then holds a line naming the
        // recipient and the sender's full name.
        TestSupport.waitFor(refer::isFinishing);
        assertTrue(mServer.outbox().contains("To colleague@example.org: Sample Parent suggests this app"));
    }
}
