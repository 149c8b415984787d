/*
 * Tests marking messages read and sharing documents into messages, building on the student home,
 * sign-up and invite helpers of UserHomeJobs. teacherWritesToAnn switches accounts so that a
 * message posted by the class teacher arrives unread for the student, and it leaves the student
 * signed in. shareDocument replays a system share into the app as if the app were not running.
 * Each test waits for background downloads with settle before reading menu counts, toolbar
 * buttons, the pending file state on App or what the replacement server stored.
 */
package org.zaldatro.trackccforandroid.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.stfalcon.chatkit.messages.MessageInput;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.TestSupport;
import org.zaldatro.trackccforandroid.activities.MainActivity;
import org.zaldatro.trackccforandroid.activities.MessageActivity;
import org.zaldatro.trackccforandroid.activities.MessageAttachmentActivity;
import org.zaldatro.trackccforandroid.activities.MessageFileReceiverActivity;
import org.zaldatro.trackccforandroid.activities.MessageRecipientsActivity;
import org.zaldatro.trackccforandroid.activities.UserActivity;
import org.zaldatro.trackccforandroid.objects.User;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

/** Marking all messages read, and sharing a document into messages (refused when messaging is off). */
public class MessagesJobsTest extends UserHomeJobs {

    /** The teacher, signed in again, writes to Ann from the class's Messages row; then Ann signs in again. */
    Activity teacherWritesToAnn(String text) {
        // Whoever is signed in is logged out first, so the helper can run right after studentHome
        // has set up the student.
        App.getInstance().logout();
        Activity home = TestSupport.signIn(User.Role.Teacher, "sample.teacher@demo.example", "password");
        settle();
        // Row 0 of the recipients list is the student the message goes to.
        Activity recipients = ConversationJobsTest.recipientsOf(home);
        shadowOf((ListView) recipients.findViewById(R.id.recipients)).performItemClick(0);
        MessageInput input = TestSupport.<Activity>startNext(recipients).get().findViewById(R.id.message_input);
        // the "sent" sound plays on the device's player
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        User teacher = App.getInstance().getCurrentUser();
        // The upload time is captured before sending. The wait below ends once it has moved past
        // this value, which is how the test knows the post has gone through.
        long posted = teacher.getLastMessagesUploadTime();
        input.getInputEditText().setText(text);
        // The input's third child is the control tapped to send.
        input.getChildAt(2).performClick();
        TestSupport.waitFor(() -> teacher.getLastMessagesUploadTime() > posted);
        settle();
        App.getInstance().logout();
        Activity ann = TestSupport.signIn(User.Role.Student, "ann.lee@example.com", "secret1");
        // settle lets the student's message download finish, so the unread count is in place when
        // the home is returned.
        settle();
        return ann;
    }

    /** A document shared into the app while it is not running (the launch starts with the share). */
    void shareDocument() throws Exception {
        File file = File.createTempFile("notes", ".txt");
        Files.writeString(file.toPath(), "Homework notes");
        // Marking the main screen as not created makes the receiver behave as on a cold launch.
        App.getInstance().setMainActivityCreated(false);
        Intent share = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)).setType("text/plain");
        Activity receiver = Robolectric.buildActivity(MessageFileReceiverActivity.class, share).create().get();
        // The receiver finishes at once and starts the main screen, and it has already stored the
        // file name on App.
        assertTrue(receiver.isFinishing());
        Activity main = TestSupport.startNext(receiver).get();
        assertEquals(MainActivity.class, main.getClass());
        assertEquals(file.getName(), App.getInstance().getMessageFileName());
        // Starts whatever the main screen launches next, then lets the downloads finish.
        TestSupport.startNext(main);
        settle();
    }

    @Test
    public void markAllMessagesRead() throws Exception {
        studentHome(null);
        Activity home = teacherWritesToAnn("Bring your atlas");
        ListView list = home.findViewById(R.id.menu);
        // The Messages row's count is the number of unread messages: one after the teacher's
        // single message.
        assertEquals(1, ((UserActivity.MenuListItem) list.getAdapter().getItem(menu(home).indexOf("Messages"))).count);
        assertTrue(toolbar(home).contains(ToolbarButton.Name.MarkAllRead));

        TestSupport.clickToolbar(home, ToolbarButton.Name.MarkAllRead);
        // The button is removed once everything is marked read, which is the cue that the work has
        // finished.
        TestSupport.waitFor(() -> !toolbar(home).contains(ToolbarButton.Name.MarkAllRead));
        assertEquals(0, ((UserActivity.MenuListItem) list.getAdapter().getItem(menu(home).indexOf("Messages"))).count);
        assertTrue(App.getInstance().getDb().loadAllUnreadMessages().isEmpty());
    }

    @Test
    public void shareADocumentIntoMessages() throws Exception {
        studentHome(null);
        shareDocument();
        // once the messages are in, the recipients list opens for the pending document
        // (requests without a screen, such as a permission request, are passed over)
        Intent[] started = {null};
        // Assigning into a one-element array lets the lambda keep the intent it polled, because a
        // lambda cannot reassign a local variable.
        TestSupport.waitFor(() -> (started[0] = shadowOf(App.getInstance().getCurrentActivity()).getNextStartedActivity()) != null
                && started[0].getComponent() != null);
        Intent next = started[0];
        assertEquals(MessageRecipientsActivity.class.getName(), next.getComponent().getClassName());
        // The recipients list is asked to show teachers, and the document's bytes are held on App
        // as pending message data.
        assertEquals(User.Role.Teacher.toInteger(), next.getIntExtra("ReceiverRole", -1));
        assertTrue(App.getInstance().getMessageData().length > 0);
    }

    /** The latest start of that screen (the home asks for the picker again after each messages download). */
    static Activity started(Class<? extends Activity> screen) {
        // Each getNextStartedActivity call removes one intent, so intents polled before the match
        // are discarded, along with any that have no component.
        for (Intent i; (i = shadowOf(App.getInstance()).getNextStartedActivity()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName()))
                return Robolectric.buildActivity(screen, i).setup().get();
        throw new AssertionError("no " + screen.getSimpleName());
    }

    @Test
    public void studentAndGuardianSendASharedFileToTheirTeacher() throws Exception {
        // One invitation covers both the student and the guardian, so both later sign up into the
        // same class.
        invite(null, new String[]{"Ann", "Lee", "pat.lee@example.com", "ann.lee@example.com"});
        for (String[] who : new String[][]{{"Student", "Ann", "ann.lee@example.com"}, {"Parent", "Pat", "pat.lee@example.com"}}) {
            App.getInstance().logout();
            signUp(User.Role.valueOf(who[0]), who[1], who[2]);
            // right after signing in, another app shares a PDF: the recipients list shows the class teacher
            File file = new File(Files.createTempDirectory("share").toFile(), who[1] + ".pdf");
            Files.writeString(file.toPath(), "Homework");
            // Unlike shareDocument, this share intent has no MIME type, and the app is already
            // signed in and running.
            Robolectric.buildActivity(MessageFileReceiverActivity.class,
                    new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))).create();
            Activity recipients = started(MessageRecipientsActivity.class);
            settle();
            shadowOf((ListView) recipients.findViewById(R.id.recipients))
                    .performItemClick(ConversationJobsTest.recipientRow(recipients, "Sample Teacher", new String[1]));
            ConversationJobsTest.sendAttachment(started(MessageActivity.class), started(MessageAttachmentActivity.class));
            // the teacher's messages on the server end with it, and its file holds the shared bytes
            String teacher = "EmailAddress=sample.teacher@demo.example&password=password&";
            // Reading as the teacher with LastUpMs=0 returns the teacher's messages, and the
            // newest one is taken from the end of the array.
            JsonArray got = TestSupport.serverGet(mServer, "GetMessages", teacher + "LastUpMs=0").getAsJsonArray("Messages");
            JsonObject sent = got.get(got.size() - 1).getAsJsonObject();
            assertEquals(who[0], sent.get("SenderRole").getAsString());
            // Content holds the file name after a '<' and the stored file's UUID after '>'. For a
            // file named who[1] plus .pdf, the first piece is '<' plus that name and the second is
            // the UUID passed to GetMessageFile.
            String[] content = sent.get("Content").getAsString().split(">");
            assertEquals("<" + file.getName(), content[0]);
            // The file comes back base64-encoded in ContentB64 and must decode to the bytes
            // written above.
            assertEquals("Homework", new String(Base64.getDecoder().decode(
                    TestSupport.serverGet(mServer, "GetMessageFile", teacher + "UUID=" + content[1]).get("ContentB64").getAsString())));
        }
    }

    @Test
    public void sharingIsRefusedWhenTheTeacherTurnedMessagingOff() throws Exception {
        // The settings callback turns off the class's messaging switch before the student home is
        // reached.
        Activity home = studentHome(settings -> ((CompoundButton) settings.findViewById(R.id.messages)).setChecked(false));
        shareDocument();
        assertEquals(home.getString(R.string.document_sharing_requires_messaging), shownMessage());
        // The refusal also clears the pending file name and data on App.
        assertNull(App.getInstance().getMessageFileName());
        assertNull(App.getInstance().getMessageData());
    }
}
