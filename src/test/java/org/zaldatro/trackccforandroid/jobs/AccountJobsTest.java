/*
 * Walks the account screens end to end: viewing and refreshing the account, changing name, email
 * and password, a password change the server forces, signing out, deleting the account, asking for
 * a pro trial, opening the subscription page and a school teacher's upload-popup setting. Each
 * test gets a fresh server in setup, stopped afterwards. The helpers sign in and open My Account
 * from the role's home toolbar, read ComboBox and fill EditText fields, and click buttons then
 * wait for the next alert. Tests then check the screens, the app's account, its preferences and
 * local database, and the server's device tokens and outbox.
 */
package org.zaldatro.trackccforandroid.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.TestSupport;
import org.zaldatro.trackccforandroid.activities.*;
import org.zaldatro.trackccforandroid.objects.User;
import org.zaldatro.trackccforandroid.server.WebServiceReplacement;
import org.zaldatro.trackccforandroid.widgets.ComboBox;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

/** My account and what it leads to. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Sample accounts on the server; both sign in with the password "password".
     */
    private static final String PARENT = "sample.parent@demo.example", TEACHER = "sample.teacher@demo.example";
    private WebServiceReplacement mServer;
    private App mApp;

    @Before
    public void startServer() throws Exception {
        mServer = TestSupport.startServer();
        mApp = App.getInstance();
    }

    @After
    public void stopServer() throws InterruptedException {
        TestSupport.stopServer(mServer);
    }

    /** Signs in and opens MyAccountActivity from the role home's toolbar. */
    private ActivityController<Activity> myAccount(User.Role role, String email) {
        Activity home = TestSupport.signIn(role, email, "password");
        // The toolbar is clicked only after the first user-data download is over and the main
        // looper has run what it queued, so home is settled.
        TestSupport.waitFor(() -> !mApp.isGettingUserDataUpdates());
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.clickToolbar(home, ToolbarButton.Name.MyAccount);
        // Builds the activity the click started and returns its controller, so a test can also
        // pause and resume it.
        return TestSupport.startNext(home);
    }

    private static String text(Activity activity, int id) {
        return ((ComboBox) activity.findViewById(id)).getText();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Clicks one of DialogInterface's BUTTON_ constants on the newest alert, then runs the main
     * looper so any follow-up, such as a second dialog, has appeared before the next assertion.
     */
    private static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Remembers the newest dialog, then waits until a different one is newest; because it compares
     * dialogs rather than texts it works for alerts that come only after a server reply and for
     * the same message twice in a row.
     */
    private static String alertAfter(Activity activity, int button) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        activity.findViewById(button).performClick();
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void myAccountShowsTheAccountAndRefreshesIt() {
        ActivityController<Activity> c = myAccount(User.Role.Teacher, TEACHER);
        Activity account = c.get();
        assertEquals("Sample", text(account, R.id.fname));
        assertEquals("Teacher", text(account, R.id.lname));
        assertEquals(TEACHER, text(account, R.id.email));
        assertEquals("Teacher", text(account, R.id.subscription_type));
        // The trial button stays hidden while the server does not allow a trial; the second half
        // turns AllowTrial on and expects it to appear.
        assertEquals(View.GONE, account.findViewById(R.id.pro_trial).getVisibility());

        JsonObject trial = new JsonObject();
        trial.addProperty("AllowTrial", true);
        mServer.setAccountFields(TEACHER, trial);
        c.pause().resume(); // onResume asks for the account again
        TestSupport.waitFor(() -> account.findViewById(R.id.pro_trial).getVisibility() == View.VISIBLE);
    }

    @Test
    public void changeMyNameOnTheServerAndHere() {
        Activity account = myAccount(User.Role.Parent, PARENT).get();
        TestSupport.settle();   // the account that the screen asks for on its start has come
        ((ComboBox) account.findViewById(R.id.fname)).setText("Paula");
        ((ComboBox) account.findViewById(R.id.lname)).setText("Parker");
        // The right toolbar button saves; once the screen finishes, the new name must be in the
        // app's account and in the local database.
        account.findViewById(R.id.rightBtn_layout).performClick();
        TestSupport.waitFor(account::isFinishing);
        assertEquals("Paula", mApp.getAccount().getFirstName());
        User saved = mApp.getDb().loadUserByEmail(PARENT);
        assertEquals("Paula", saved.getFirstName());
        assertEquals("Parker", saved.getLastName());
    }

    @Test
    public void changeEmail() {
        Activity change = open(myAccount(User.Role.Parent, PARENT).get(), R.id.changeemail);
        type(change, R.id.new_email, "pat.parent@example.org");
        type(change, R.id.confirm_password, "password");
        change.findViewById(R.id.change_email).performClick();
        TestSupport.waitFor(change::isFinishing);
        assertEquals(change.getString(R.string.email_changed), ShadowToast.getTextOfLatestToast());
        // A successful change moves everything to the new address: the app's account name, the
        // AccountName preference, the local user row and the server's device tokens, which the old
        // address no longer has at all.
        assertEquals("pat.parent@example.org", mApp.getAccountName());
        assertEquals("pat.parent@example.org", mApp.getPreferences().getString("AccountName", null));
        assertNotNull(mApp.getDb().loadUserByEmail("pat.parent@example.org"));
        assertNotNull(mServer.devices("pat.parent@example.org"));
        assertNull(mServer.devices(PARENT));
    }

    @Test
    public void changeEmailRefusesABadAddressAWrongPasswordAndATakenAddress() {
        Activity change = open(myAccount(User.Role.Parent, PARENT).get(), R.id.changeemail);
        type(change, R.id.new_email, "nowhere");
        type(change, R.id.confirm_password, "password");
        // Each attempt must end in its own alert: first an address refused as invalid, then a
        // valid address with a wrong password, then the teacher's address, which is already taken.
        assertEquals(change.getString(R.string.error_invalid_email), alertAfter(change, R.id.change_email));
        type(change, R.id.new_email, "pat.parent@example.org");
        type(change, R.id.confirm_password, "not-it");
        assertEquals(change.getString(R.string.error_incorrect_password), alertAfter(change, R.id.change_email));
        type(change, R.id.new_email, TEACHER);
        type(change, R.id.confirm_password, "password");
        assertEquals(change.getString(R.string.account_already_exists), alertAfter(change, R.id.change_email));
        // None of the refused attempts changed the signed-in account or closed the screen.
        assertEquals(PARENT, mApp.getAccountName());
        assertFalse(change.isFinishing());
    }

    private static Activity open(Activity from, int button) {
        from.findViewById(button).performClick();
        return TestSupport.startNext(from).get();
    }

    @Test
    public void changePassword() {
        Activity change = open(myAccount(User.Role.Parent, PARENT).get(), R.id.changepassword);
        type(change, R.id.old_password, "password");
        type(change, R.id.new_password, "abcde");
        // The old password is right here, so "abcde" is refused as an invalid new password.
        assertEquals(change.getString(R.string.error_invalid_password), alertAfter(change, R.id.change_password));
        type(change, R.id.old_password, "wrong-one");
        type(change, R.id.new_password, "better-secret");
        assertEquals(change.getString(R.string.error_incorrect_password), alertAfter(change, R.id.change_password));
        // The new-password field still holds "better-secret" from the attempt above, so only the
        // old password is corrected; the AccountPassword preference must then hold that value.
        type(change, R.id.old_password, "password");
        change.findViewById(R.id.change_password).performClick();
        TestSupport.waitFor(change::isFinishing);
        assertEquals(change.getString(R.string.password_changed), ShadowToast.getTextOfLatestToast());
        assertEquals("better-secret", mApp.getPreferences().getString("AccountPassword", null));
    }

    @Test
    public void forcedPasswordChangeAfterTheDownload() {
        JsonObject need = new JsonObject();
        need.addProperty("NeedChangePwd", true);
        // With NeedChangePwd set, the download sends the teacher on to ChangePasswordActivity.
        mServer.setAccountFields(TEACHER, need);
        Activity home = TestSupport.signIn(User.Role.Teacher, TEACHER, "password");
        // Waits for a started intent that names a component, so the checks below read an explicit
        // activity start.
        TestSupport.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null && shadowOf(home).peekNextStartedActivity().getComponent() != null);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(ChangePasswordActivity.class.getName(), intent.getComponent().getClassName());
        // The sign-in password arrives as OldPassword, and the screen hides its old-password
        // field.
        assertEquals("password", intent.getStringExtra("OldPassword"));
        Activity change = org.robolectric.Robolectric.buildActivity(ChangePasswordActivity.class, intent).setup().get();
        assertEquals(View.GONE, change.findViewById(R.id.old_password_layout).getVisibility());
        type(change, R.id.new_password, "better-secret");
        change.findViewById(R.id.change_password).performClick();
        TestSupport.waitFor(change::isFinishing);
        assertFalse(mApp.getDb().loadUserByEmail(TEACHER).isNeedChangePassword());
        assertEquals("better-secret", mApp.getAccountPassword());

        // Building the same intent again checks the other way out: leaving with the left button.
        Activity again = org.robolectric.Robolectric.buildActivity(ChangePasswordActivity.class, intent).setup().get();
        again.findViewById(R.id.leftBtn_layout).performClick(); // leaving without a new password signs out
        assertNull(mApp.getAccountName());
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signOutAsksAboutUnsentDataAndDeletesTheDeviceToken() {
        Activity account = myAccount(User.Role.Teacher, TEACHER).get();
        assertTrue(mServer.devices(TEACHER).containsKey("robolectric-device"));
        // Marked as modified so sign-out has unsent data to warn about.
        mApp.getCurrentUser().setModified(true); // a change the server has not had yet
        account.findViewById(R.id.signout).performClick();
        assertEquals(account.getString(R.string.confirm_sign_out), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        answer(DialogInterface.BUTTON_POSITIVE);
        // After the first yes, a second alert warns that data will be lost, and the account stays
        // signed in until that one is answered too.
        assertEquals(account.getString(R.string.data_lost_alert), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(TEACHER, mApp.getAccountName());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertNull(mApp.getAccountName());
        assertNull(mApp.getPreferences().getString("AccountName", null));
        assertEquals(MainActivity.class.getName(), shadowOf(account).getNextStartedActivity().getComponent().getClassName());
        // Deleting the device token happens on the server after the screen has moved on, so the
        // test waits for the teacher's token map to empty.
        TestSupport.waitFor(() -> mServer.devices(TEACHER).isEmpty());
    }

    @Test
    public void deleteMyAccountAfterTwoQuestions() {
        Activity account = myAccount(User.Role.Parent, PARENT).get();
        TestSupport.clickToolbar(account, ToolbarButton.Name.DeleteAccount);
        assertEquals(account.getString(R.string.delete_account), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(account.getString(R.string.really_delete_account), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        answer(DialogInterface.BUTTON_POSITIVE);
        TestSupport.waitFor(account::isFinishing);
        // After deletion the server has no device entry for the address at all (null, not an empty
        // map), and the app is signed out.
        assertNull(mServer.devices(PARENT));
        assertNull(mApp.getAccountName());
        assertEquals(MainActivity.class.getName(), shadowOf(account).getNextStartedActivity().getComponent().getClassName());
        // the device token delete that logout sends is refused now, and no exception report follows it
        TestSupport.waitFor(() -> shadowOf(mApp).getBroadcastIntents().stream().anyMatch(i -> "DeleteDeviceToken".equals(i.getStringExtra("eventtype"))));
        assertTrue(mServer.exceptionLogs().isEmpty());
    }

    @Test
    public void proTrialIsAskedForAndRefused() {
        JsonObject trial = new JsonObject();
        trial.addProperty("AllowTrial", true);
        mServer.setAccountFields(TEACHER, trial);
        Activity account = myAccount(User.Role.Teacher, TEACHER).get();
        TestSupport.waitFor(() -> account.findViewById(R.id.pro_trial).getVisibility() == View.VISIBLE);
        // The server refuses the trial; the alert carries its message with the 403 code, and the
        // account stays free, not trial.
        assertEquals("Trials are not available (Code 403)", alertAfter(account, R.id.pro_trial));
        assertFalse(mApp.getAccount().isTrial());
        assertTrue(mApp.getAccount().isFree());
    }

    @Test
    public void subscriptionPageOpensOnThePurchasePath() {
        Activity account = myAccount(User.Role.Teacher, TEACHER).get();
        String upgrade = account.getString(R.string.upgrade_subscription);
        // For this teacher the button reads as an upgrade, and that same text becomes the web
        // page's title.
        assertEquals(upgrade, ((android.widget.Button) account.findViewById(R.id.update_subscription)).getText().toString());
        account.findViewById(R.id.update_subscription).performClick();
        Intent page = shadowOf(account).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(upgrade, page.getStringExtra("Title"));
        // The URL is the running server's base URL plus the subscription history path, so the page
        // follows whichever server the test started.
        assertEquals(mServer.baseUrl() + "members/secure/adminsubhistory", page.getStringExtra("URL"));
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void uploadPopupSettingOfASchoolTeacherSticks() {
        // A school admin creates Oak School, sets it up with the arrays given, which include the
        // teacher Tom Hill, and signs out.
        Activity admin = TestSupport.createSchool("ada@oak.example", "secret1", "Oak School");
        TestSupport.setupSchool(admin, new String[]{"Ann Lee"}, new String[]{"Math"}, new String[][]{{"Tom", "Hill", "tom@oak.example"}});
        TestSupport.signOut(admin);
        // Picks the teacher-account mail to Tom from the outbox; the last matching mail wins, and
        // its last word is passed as the first password when Tom signs in.
        String created = null;
        for (String mail : mServer.outbox())
            if (mail.startsWith("To tom@oak.example: a teacher account"))
                created = mail;
        Activity home = TestSupport.signInNewSchoolTeacher("tom@oak.example", created.substring(created.lastIndexOf(' ') + 1), "tom-secret");
        assertTrue(mApp.isSchoolTeacher());
        // First pass: the switch must be off, is turned on, and settings are closed; second pass:
        // reopened from home, it must still be on.
        for (boolean on : new boolean[]{false, true}) {
            TestSupport.toolbar(home, ToolbarButton.Name.Settings);
            ActivityController<Activity> settings = TestSupport.open(home);
            androidx.appcompat.widget.SwitchCompat popup = settings.get().findViewById(R.id.upload_popup);
            assertEquals(on, popup.isChecked());
            popup.setChecked(true);
            // Settings are left and closed back to home before the next pass opens them again.
            TestSupport.navBar(settings.get(), false);
            TestSupport.close(settings, home);
        }
    }
}
