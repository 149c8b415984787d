/*
 * Runs two Robolectric tests against a local web service that the constructor starts and
 * stopServer shuts down after each test. pushMessage calls the messaging service's callbacks
 * directly. A new token must reach the server's device list, and a push for feature 13 must
 * trigger a message download and a notification with the push's body. Later pushes replace that
 * one notification. shareTextIntoTheOpenConversation sends shared text and a file through
 * MessageFileReceiverActivity, using deliver() to route the receiver's outgoing intent the way the
 * system would.
 */
package org.zaldatro.trackccforandroid.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.widget.EditText;

import com.stfalcon.chatkit.messages.MessageInput;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.MyFirebaseMessagingService;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.TestSupport;
import org.zaldatro.trackccforandroid.activities.MessageActivity;
import org.zaldatro.trackccforandroid.activities.MessageFileReceiverActivity;
import org.zaldatro.trackccforandroid.objects.User;
import org.zaldatro.trackccforandroid.server.WebServiceReplacement;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Push through the Firebase stand-in and sharing into a message. */
@RunWith(RobolectricTestRunner.class)
public class PushAndShareJobsTest {

    /**
     * JUnit makes a new instance for each test method, so each test gets a fresh server from the
     * constructor.
     */
    private final WebServiceReplacement mServer;

    public PushAndShareJobsTest() throws Exception {
        mServer = TestSupport.startServer();
    }

    @After
    public void stopServer() throws InterruptedException {
        org.zaldatro.trackccforandroid.TestSupport.stopServer(mServer);
    }

    @Test
    public void pushMessage() {
        TestSupport.signIn(User.Role.Parent, "sample.parent@demo.example", "password");
        App app = App.getInstance();
        User user = app.getCurrentUser();
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onNewToken("token-2");
        // Token upload is asynchronous; the test polls until the server lists this token among the
        // parent's devices.
        TestSupport.waitFor(() -> mServer.devices("sample.parent@demo.example").containsValue("token-2"));

        // Taken before the push so the wait below can tell that the push caused a new message
        // download.
        long fetched = user.getLastMessagesDownloadTime();
        service.onMessageReceived(new RemoteMessage(Map.of("Feature", "13", "SourceInfoId", "7"), "Mr Smith: Hello"));
        TestSupport.waitFor(() -> user.getLastMessagesDownloadTime() > fetched);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertEquals("Mr Smith: Hello", shadowOf(nm.getActiveNotifications()[0].getNotification()).getContentText());

        // another feature's push refreshes the data and replaces the notification; a data-only push shows nothing
        service.onMessageReceived(new RemoteMessage(Map.of("Feature", "4"), "New event"));
        // A push with a null body: after settle there is still one notification and it still shows
        // New event, so this push posts nothing.
        service.onMessageReceived(new RemoteMessage(Map.of("Feature", "4"), null));
        TestSupport.settle();
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification n = nm.getActiveNotifications()[0].getNotification();
        assertEquals("New event", shadowOf(n).getContentText());
        assertEquals("zaldatro", n.getChannelId());
        assertTrue(mServer.exceptionLogs().isEmpty());
    }

    /** The host's start of an activity: a singleTop activity on top gets the intent, otherwise a new one starts. */
    static void deliver(android.app.Activity from, android.app.Activity top) throws Exception {
        // Precondition: from must have started an activity; the target's launch mode is read from
        // the manifest through the package manager.
        Intent next = shadowOf(from).getNextStartedActivity();
        ActivityInfo info = from.getPackageManager().getActivityInfo(next.getComponent(), 0);
        // Only a singleTop target whose class matches the top activity gets the intent on the
        // existing instance; any other case builds and sets up a fresh activity with the intent.
        if (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP && top.getClass().getName().equals(next.getComponent().getClassName()))
            TestSupport.controller(top).newIntent(next);
        else
            Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(android.app.Activity.class), next).setup();
    }

    @Test
    public void shareTextIntoTheOpenConversation() throws Exception {
        TestSupport.signIn(User.Role.Teacher, "sample.teacher@demo.example", "password");
        TestSupport.settle();
        Intent open = new Intent(App.getInstance(), MessageActivity.class).putExtra("ReceiverRole", User.Role.Student.toInteger())
                .putExtra("ReceiverNames", new ArrayList<>(List.of("Ann Lee"))).putExtra("ReceiverIds", new ArrayList<>(List.of(5)))
                .putExtra("StudentIds", new ArrayList<>(List.of(5)));
        MessageActivity conversation = Robolectric.buildActivity(MessageActivity.class, open).setup().get();
        TestSupport.settle();
        EditText box = ((MessageInput) conversation.findViewById(R.id.message_input)).getInputEditText();
        // Typed before sharing so the test can see that shared text is appended: Hi, a space and
        // the shared text give the asserted box content.
        box.setText("Hi");

        android.app.Activity receiver = Robolectric.buildActivity(MessageFileReceiverActivity.class,
                new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "see page 12")).create().get();
        // The receiver finishes as soon as it is created and passes the content on by starting
        // another activity.
        assertTrue(receiver.isFinishing());
        deliver(receiver, conversation);
        // The same EditText holds the joined text, so the open conversation received the share and
        // no new screen was built.
        assertEquals("Hi see page 12", box.getText().toString());

        // a file over 2 MB is refused: nothing opens and nothing is kept
        File big = File.createTempFile("scan", ".pdf");
        // 3 * 1024 * 1024 = 3,145,728 bytes of zeros, above the 2 MB limit.
        Files.write(big.toPath(), new byte[3 * 1024 * 1024]);
        // Clears intents started earlier in the test, so the null check below can only see one
        // started by the second receiver.
        shadowOf(App.getInstance()).clearNextStartedActivities();
        receiver = Robolectric.buildActivity(MessageFileReceiverActivity.class,
                new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(big))).create().get();
        assertEquals(receiver.getString(R.string.file_too_big), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(receiver).getNextStartedActivity());
        // Neither the file name nor its data is kept in App for the next message.
        assertNull(App.getInstance().getMessageFileName());
        assertNull(App.getInstance().getMessageData());
    }
}
