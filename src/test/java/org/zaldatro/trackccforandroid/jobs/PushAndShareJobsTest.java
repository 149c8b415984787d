package org.zaldatro.trackccforandroid.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.MyFirebaseMessagingService;
import org.zaldatro.trackccforandroid.TestSupport;
import org.zaldatro.trackccforandroid.objects.User;
import org.zaldatro.trackccforandroid.server.WebServiceReplacement;

import java.util.Map;

/** jobsD B9 (push through the Firebase stand-in) and B8 (share into a message). */
@RunWith(RobolectricTestRunner.class)
public class PushAndShareJobsTest {

    private final WebServiceReplacement mServer;

    public PushAndShareJobsTest() throws Exception {
        mServer = TestSupport.startServer();
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    @Test
    public void b9PushMessage() {
        TestSupport.signIn(User.Role.Parent, "sample.parent@demo.example", "password");
        App app = App.getInstance();
        User user = app.getCurrentUser();
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onNewToken("token-2");
        TestSupport.waitFor(() -> mServer.devices("sample.parent@demo.example").containsValue("token-2"));

        long fetched = user.getLastMessagesDownloadTime();
        service.onMessageReceived(new RemoteMessage(Map.of("Feature", "13", "SourceInfoId", "7"), "Mr Smith: Hello"));
        TestSupport.waitFor(() -> user.getLastMessagesDownloadTime() > fetched);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertEquals("Mr Smith: Hello", shadowOf(nm.getActiveNotifications()[0].getNotification()).getContentText());

        // another feature's push refreshes the data and replaces the notification; a data-only push shows nothing
        service.onMessageReceived(new RemoteMessage(Map.of("Feature", "4"), "New event"));
        service.onMessageReceived(new RemoteMessage(Map.of("Feature", "4"), null));
        TestSupport.settle();
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification n = nm.getActiveNotifications()[0].getNotification();
        assertEquals("New event", shadowOf(n).getContentText());
        assertEquals("zaldatro", n.getChannelId());
        assertTrue(mServer.exceptionLogs().isEmpty());
    }
}
