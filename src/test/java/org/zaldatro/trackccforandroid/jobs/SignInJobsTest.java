/*
 * Tests sign-in, account creation, e-mail verification, password reset and the developer logins
 * against a WebServiceReplacement started before each test and stopped after it. signInScreen
 * launches MainActivity the way the launcher does and opens the sign-in screen for a role. open
 * clicks a button and returns the activity it starts. alertAfter clicks and polls until a new
 * AlertDialog replaces the latest one, then returns its message. Codes and passwords are read from
 * the server's outbox: lastMailTo takes the newest mail to an address, and lastWord takes the last
 * word of it.
 */
package org.zaldatro.trackccforandroid.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.BuildConfig;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.TestSupport;
import org.zaldatro.trackccforandroid.activities.*;
import org.zaldatro.trackccforandroid.objects.User;
import org.zaldatro.trackccforandroid.server.WebServiceReplacement;
import org.zaldatro.trackccforandroid.web.WebUtils;

/** Signing in, creating and verifying an account, a new password, the developer logins. */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {

    private WebServiceReplacement mServer;
    /**
     * Set by each signInScreen call and kept so a test can resume the home list later and read
     * which home activity it starts.
     */
    private ActivityController<MainActivity> mMain;

    @Before
    public void startServer() throws Exception {
        mServer = TestSupport.startServer();
    }

    @After
    public void stopServer() throws InterruptedException {
        TestSupport.stopServer(mServer);
    }

    /** The role's SignInActivity, from its row of a newly launched home list. */
    private ActivityController<Activity> signInScreen(User.Role role) {
        // Uses the package's launch intent so MainActivity starts as if opened from the launcher.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        mMain = org.robolectric.Robolectric.buildActivity(MainActivity.class, launch).setup();
        // The role's integer is used as the list position of its row; signInAsEachRole passes 1 to
        // 4.
        shadowOf((ListView) mMain.get().findViewById(R.id.options)).performItemClick(role.toInteger());
        return TestSupport.startNext(mMain.get());
    }

    private static <T extends Activity> T open(Activity from, int button) {
        from.findViewById(button).performClick();
        // The caller chooses T, so a mismatch with the activity actually started only fails where
        // the result is used.
        return TestSupport.<T>startNext(from).get();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Clicks and waits for the alert the answer brings; returns its message. */
    private static String alertAfter(Activity activity, int button) {
        // The dialog showing before the click is kept so the wait can tell a new dialog by
        // identity, even one with the same message.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        activity.findViewById(button).performClick();
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private String lastMailTo(String email) {
        // Scans from the newest mail back and matches the "To <address>: " prefix. It fails the
        // test with an AssertionError when no mail went to that address.
        List<String> mails = mServer.outbox();
        for (int i = mails.size() - 1; i >= 0; i--)
            if (mails.get(i).startsWith("To " + email + ": "))
                return mails.get(i);
        throw new AssertionError("no mail to " + email);
    }

    private static String lastWord(String text) {
        // When the text has no space, lastIndexOf gives -1 and the whole text is returned. For
        // example, "... code 123456" gives "123456".
        return text.substring(text.lastIndexOf(' ') + 1);
    }

    @Test
    public void signInAsEachRole() {
        App app = App.getInstance();
        Class<?>[] homes = {StudentActivity.class, ParentActivity.class, TeacherActivity.class, AdminActivity.class};
        String[] emails = {"sample.student@demo.example", "sample.parent@demo.example", "sample.teacher@demo.example", "sample.admin@demo.example"};
        // Role integers 1 to 4 index homes and emails at r - 1, so the two arrays must stay in the
        // same role order.
        for (int r = 1; r <= 4; r++) {
            User.Role role = User.Role.fromInteger(r);
            ActivityController<Activity> signIn = signInScreen(role);
            Activity login = open(signIn.get(), R.id.signin);
            // The sign-in form receives the role as the "Role" intent extra.
            assertEquals(r, login.getIntent().getIntExtra("Role", 0));
            type(login, R.id.email, emails[r - 1]);
            type(login, R.id.password, "password");
            login.findViewById(R.id.login).performClick();
            TestSupport.waitFor(login::isFinishing);
            assertEquals(emails[r - 1], app.getAccountName());
            assertEquals(role, app.getCurrentRole());
            assertEquals(role, app.getDbRole());
            assertTrue(app.getCurrentUser().getWebId() > 0);
            assertEquals(role, app.getDb().loadUserByEmail(emails[r - 1]).getCurrentRole());
            // Resuming the sign-in screen after the login makes it react to the signed-in user.
            signIn.pause().stop().restart().resume();
            assertTrue(signIn.get().isFinishing()); // verified: no e-mail check
            // Clears what was started before, so the next started activity read below is the one
            // started when mMain resumes.
            shadowOf(app).clearNextStartedActivities();
            mMain.pause().stop().restart().resume();
            assertEquals(homes[r - 1].getName(), shadowOf(mMain.get()).getNextStartedActivity().getComponent().getClassName());
            // Logs out so the next role starts without a current user.
            app.logout();
        }
    }

    @Test
    public void loginRefusesEmptyEmailShortPasswordWrongPasswordLockedAndNonEmailStudents() {
        Activity login = open(signInScreen(User.Role.Parent).get(), R.id.signin);
        type(login, R.id.password, "password");
        // With the e-mail empty, the field shows error_field_required, and no GetAccountRequest
        // fragment is added, so nothing is sent.
        login.findViewById(R.id.login).performClick();
        assertEquals(login.getString(R.string.error_field_required), ((EditText) login.findViewById(R.id.email)).getError().toString());
        assertNull(login.getFragmentManager().findFragmentByTag("GetAccountRequest"));

        type(login, R.id.email, "sample.parent@demo.example");
        type(login, R.id.password, "abc");
        // "abc" is refused with error_invalid_password before any wrong-password replies.
        assertEquals(login.getString(R.string.error_invalid_password), alertAfter(login, R.id.login));
        type(login, R.id.password, "wrong-password");
        // Five wrong passwords each get the server's 401 message, and the sixth try gets
        // account_locked.
        for (int i = 0; i < 5; i++)
            assertEquals("Incorrect e-mail address or password (Code 401)", alertAfter(login, R.id.login));
        assertEquals(login.getString(R.string.account_locked), alertAfter(login, R.id.login));
        assertNull(App.getInstance().getCurrentUser());

        // The server marks the student SelfAssessOnly. The correct password is then refused with
        // block_non_email_student, and no user is stored locally.
        JsonObject nonEmail = new JsonObject();
        nonEmail.addProperty("SelfAssessOnly", 1);
        mServer.setAccountFields("sample.student@demo.example", nonEmail);
        type(login, R.id.email, "sample.student@demo.example");
        type(login, R.id.password, "password");
        assertEquals(login.getString(R.string.block_non_email_student), alertAfter(login, R.id.login));
        assertFalse(login.isFinishing());
        assertNull(App.getInstance().getDb().loadUserByEmail("sample.student@demo.example"));
    }

    /** Fills and sends the new-account form of the role; returns its SignInActivity. */
    private ActivityController<Activity> createAccount(User.Role role, String email, String password) {
        // Waits until the form finishes, then returns the sign-in screen so the caller can resume
        // it.
        ActivityController<Activity> signIn = signInScreen(role);
        Activity form = open(signIn.get(), R.id.newaccount);
        type(form, R.id.first_name, "Pat");
        type(form, R.id.last_name, "Doe");
        type(form, R.id.email, email);
        type(form, R.id.password, password);
        form.findViewById(R.id.newaccount).performClick();
        TestSupport.waitFor(form::isFinishing);
        return signIn;
    }

    @Test
    public void createAccountSignsInUnverifiedAndAsksForTheCode() {
        // The new account is signed in but not verified, and the server has mailed a verification
        // code. Resuming the sign-in screen then starts VerifyEmailActivity, with the e-mail and
        // password as extras.
        ActivityController<Activity> signIn = createAccount(User.Role.Parent, "pat.doe@example.org", "secret1");
        App app = App.getInstance();
        assertEquals("pat.doe@example.org", app.getAccountName());
        assertEquals(User.Role.Parent, app.getCurrentRole());
        User user = app.getDb().loadUserByEmail("pat.doe@example.org");
        assertEquals("Pat", user.getFirstName());
        assertFalse(user.isVerified());
        assertTrue(lastMailTo("pat.doe@example.org").contains("verification code"));
        signIn.pause().stop().restart().resume();
        Intent verify = shadowOf(signIn.get()).getNextStartedActivity();
        assertEquals(VerifyEmailActivity.class.getName(), verify.getComponent().getClassName());
        assertEquals("pat.doe@example.org", verify.getStringExtra("Email"));
        assertEquals("secret1", verify.getStringExtra("Password"));
    }

    @Test
    public void newAccountChecksAndNoButtonForTeachers() {
        // Teachers get no new-account button, and the screen shows admin_creates_account in its
        // place.
        Activity teacher = signInScreen(User.Role.Teacher).get();
        assertEquals(android.view.View.GONE, teacher.findViewById(R.id.newaccount).getVisibility());
        assertEquals(teacher.getString(R.string.admin_creates_account), ((TextView) teacher.findViewById(R.id.spam)).getText().toString());

        Activity form = open(signInScreen(User.Role.Student).get(), R.id.newaccount);
        // A malformed address is flagged on the field itself, while a short password and an
        // existing address each get an alert.
        type(form, R.id.email, "not-an-address");
        type(form, R.id.password, "secret1");
        form.findViewById(R.id.newaccount).performClick();
        assertEquals(form.getString(R.string.error_invalid_email), ((EditText) form.findViewById(R.id.email)).getError().toString());
        type(form, R.id.email, "sample.student@demo.example");
        type(form, R.id.password, "short");
        assertEquals(form.getString(R.string.error_invalid_password), alertAfter(form, R.id.newaccount));
        type(form, R.id.password, "secret1");
        assertEquals(form.getString(R.string.account_already_exists), alertAfter(form, R.id.newaccount));
        // None of the refused tries leaves an account name set.
        assertNull(App.getInstance().getAccountName());
    }

    @Test
    public void verifyTheEmailWithTheServersCodeAfterAWrongOneAndAResend() {
        // Resuming the sign-in screen after creation starts the verify screen, which sends the
        // code and reports verification_sent.
        ActivityController<Activity> signIn = createAccount(User.Role.Student, "sam.doe@example.org", "secret1");
        signIn.pause().stop().restart().resume();
        Activity verify = TestSupport.startNext(signIn.get()).get();
        TextView status = verify.findViewById(R.id.statusbar);
        TestSupport.waitFor(() -> verify.getString(R.string.verification_sent).equals(status.getText().toString()));
        String code = lastWord(lastMailTo("sam.doe@example.org"));
        // Submit starts disabled while no code has been typed.
        assertFalse(verify.findViewById(R.id.submit).isEnabled());

        // Picks a code that surely differs from the mailed one: for example, a mailed 000000 is
        // answered with 000001, and any other code with 000000.
        type(verify, R.id.code, code.equals("000000") ? "000001" : "000000");
        assertEquals(verify.getString(R.string.incorrect_coce), alertAfter(verify, R.id.submit));
        assertEquals(verify.getString(R.string.verification_failed), status.getText().toString());

        // The status is cleared so the wait below notices the new text written after the resend.
        status.setText("");
        verify.findViewById(R.id.resend).performClick();
        TestSupport.waitFor(() -> status.length() > 0);
        // The resent mail is the newest one to the address, so its code is the one that must work.
        String resent = lastWord(lastMailTo("sam.doe@example.org"));
        type(verify, R.id.code, resent);
        verify.findViewById(R.id.submit).performClick();
        TestSupport.waitFor(verify::isFinishing);
        // A correct code finishes the verify screen, starts MainActivity and marks the stored user
        // verified.
        assertEquals(MainActivity.class.getName(), shadowOf(verify).getNextStartedActivity().getComponent().getClassName());
        assertTrue(App.getInstance().getDb().loadUserByEmail("sam.doe@example.org").isVerified());
    }

    @Test
    public void forgotPasswordMailsANewOneThatSignsIn() {
        // Reset carries the typed address to the reset screen as the "Email" extra. The toast ends
        // with that address, and the mailed password then signs in a user flagged to change it.
        Activity login = open(signInScreen(User.Role.Parent).get(), R.id.signin);
        type(login, R.id.email, "sample.parent@demo.example");
        Activity reset = open(login, R.id.reset_password);
        assertEquals("sample.parent@demo.example", reset.getIntent().getStringExtra("Email"));
        reset.findViewById(R.id.reset_password).performClick();
        TestSupport.waitFor(reset::isFinishing);
        assertEquals(reset.getString(R.string.new_password_sent) + " sample.parent@demo.example", ShadowToast.getTextOfLatestToast());

        type(login, R.id.password, lastWord(lastMailTo("sample.parent@demo.example")));
        login.findViewById(R.id.login).performClick();
        TestSupport.waitFor(login::isFinishing);
        assertTrue(App.getInstance().getCurrentUser().isNeedChangePassword());
    }

    @Test
    public void resetNeedsAValidAndKnownAddress() {
        Activity login = open(signInScreen(User.Role.Parent).get(), R.id.signin);
        // A malformed address is flagged on the field, and no reset screen is started.
        type(login, R.id.email, "nobody");
        login.findViewById(R.id.reset_password).performClick();
        assertEquals(login.getString(R.string.error_invalid_email), ((EditText) login.findViewById(R.id.email)).getError().toString());
        assertNull(shadowOf(login).getNextStartedActivity());

        type(login, R.id.email, "nobody@example.org");
        Activity reset = open(login, R.id.reset_password);
        reset.findViewById(R.id.reset_password).performClick();
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // A well-formed address the server does not know gets the server's message as a toast, and
        // the reset screen stays open.
        assertEquals("nobody@example.org doesn't exist in ExampleCo", ShadowToast.getTextOfLatestToast());
        assertFalse(reset.isFinishing());
    }

    @Test
    public void developerLoginsOnlyChangeSettings() {
        // Each developer address is handled on the device at once: the login finishes, no
        // GetAccountRequest is added and no account is set. Three of them switch the web-service
        // domain to the URL paired with them and show it in a toast. "new" keeps the domain and
        // stores a fake device id under the "FakeId" preference.
        App app = App.getInstance();
        String local = WebUtils.getWsDomain();
        String[][] logins = {{"dev", "https://dev-www.service.example/"}, {"prod", "https://www.service.example/"},
                {"stage", "https://stage-www.service.example/"}, {"new", null}};
        for (String[] l : logins) {
            Activity login = open(signInScreen(User.Role.Teacher).get(), R.id.signin);
            type(login, R.id.email, l[0] + "@service.example");
            type(login, R.id.password, "DEBUG_PASSWORD_PLACEHOLDER");
            login.findViewById(R.id.login).performClick();
            // The domain is read right after the click and then restored before any assertion can
            // fail, so later rounds and tests still reach the local server.
            String domain = WebUtils.getWsDomain();
            WebUtils.setWsDomain(local); // nothing is sent to the hosts named
            assertTrue(login.isFinishing());
            assertNull(login.getFragmentManager().findFragmentByTag("GetAccountRequest"));
            assertNull(app.getAccountName());
            if (l[1] != null) {
                assertEquals(l[1], domain);
                assertEquals(l[1], ShadowToast.getTextOfLatestToast());
            } else {
                assertEquals(local, domain);
                assertEquals("FakeID set", ShadowToast.getTextOfLatestToast());
                assertTrue(app.hasFakeId());
                assertEquals(app.getPreferences().getString("FakeId", null), app.deviceId());
            }
        }
    }
}
