/*
 * Runs message flows between several accounts that sign in and out of one app instance against a
 * test server. The static helpers reach screens the way a user does: recipientsOf and
 * annConversation tap a home's Messages row, and send types into the chat input, then waits for
 * the user's last-upload time to grow. shown reads the conversation's adapter by reflection. Each
 * account change goes through App.getInstance().logout() and a new sign-in, and screens of the
 * previous account are destroyed where they could still act on the next account's data. Tests
 * needing a fresh server start one in mOwnServer.
 */
package org.zaldatro.trackccforandroid.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.stfalcon.chatkit.messages.MessageInput;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.TestSupport;
import org.zaldatro.trackccforandroid.activities.MessageActivity;
import org.zaldatro.trackccforandroid.activities.TeacherActivity;
import org.zaldatro.trackccforandroid.objects.Message;
import org.zaldatro.trackccforandroid.objects.User;

import java.util.ArrayList;
import java.util.List;

/** Recipients, conversations and message actions between accounts made through the app. */
public class ConversationJobsTest extends UserHomeJobs {

    /**
     * Server a test starts for itself. It stays null when the test relies on the server
     * UserHomeJobs holds, and stopOwnServer then has nothing to stop.
     */
    private org.zaldatro.trackccforandroid.server.WebServiceReplacement mOwnServer;

    @org.junit.After
    public void stopOwnServer() throws InterruptedException {
        if (mOwnServer != null)
            org.zaldatro.trackccforandroid.TestSupport.stopServer(mOwnServer);
    }

    /** The teacher (signed in again) opens the Messages row of the class; the recipients screen. */
    static Activity teacherRecipients() {
        // Ends the current session first, so the teacher signs in from a logged-out app.
        App.getInstance().logout();
        Activity home = TestSupport.signIn(User.Role.Teacher, "sample.teacher@demo.example", "password");
        settle();
        return recipientsOf(home);
    }

    /** The Messages row of a teacher's home; the recipients screen. */
    static Activity recipientsOf(Activity home) {
        ListView classes = home.findViewById(R.id.classes);
        // A one-element array holds the row index, because the lambda can only capture effectively
        // final locals.
        int[] row = {-1};
        // the row shows once the home has its data
        TestSupport.waitFor(() -> {
            for (int i = 0; i < classes.getAdapter().getCount(); i++)
                if (((TeacherActivity.ClassListItem) classes.getAdapter().getItem(i)).type == TeacherActivity.ClassListItem.ItemType.Messages)
                    return (row[0] = i) >= 0;
            return false;
        });
        // performItemClick fires the list's click listener for that position, as a user's tap
        // would.
        shadowOf(classes).performItemClick(row[0]);
        Activity recipients = TestSupport.startNext(home).get();
        settle();
        return recipients;
    }

    /** Types a text and taps send; waits until the server has it. */
    static void send(Activity conversation, String text) {
        // Answers every media source with a 100 ms clip and no preparation delay, so any
        // MediaPlayer set up while sending has media info to load.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        User me = App.getInstance().getCurrentUser();
        // The upload time is read before sending, so a later, larger value proves this message
        // reached the server.
        long posted = me.getLastMessagesUploadTime();
        MessageInput input = conversation.findViewById(R.id.message_input);
        ((android.widget.EditText) input.getChildAt(1)).setText(text);
        input.getChildAt(2).performClick();
        TestSupport.waitFor(() -> me.getLastMessagesUploadTime() > posted);
        settle();
    }

    /** The messages the conversation shows, oldest first. */
    @SuppressWarnings("unchecked")
    static List<Message> shown(Activity conversation) throws Exception {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) conversation.findViewById(R.id.messages_list)).getAdapter();
        // The adapter's private mItems list is read by reflection. It can also hold entries that
        // are not messages, and those are skipped.
        java.lang.reflect.Field f = adapter.getClass().getDeclaredField("mItems");
        f.setAccessible(true);
        List<Message> messages = new ArrayList<>();
        for (Object o : (List<Object>) f.get(adapter))
            if (o instanceof Message)
                messages.add(0, (Message) o);
        return messages;
    }

    /** Ann, signed in again, opens Messages from her home: straight to her teacher or through the recipients. */
    static Activity annConversation() {
        App.getInstance().logout();
        Activity home = TestSupport.signIn(User.Role.Student, "ann.lee@example.com", "secret1");
        settle();
        tapRow(home, "Messages");
        Activity next = TestSupport.startNext(home).get();
        // Messages may open the conversation itself or a recipients list; in the second case the
        // first recipient is opened.
        if (!(next instanceof MessageActivity)) {
            shadowOf((ListView) next.findViewById(R.id.recipients)).performItemClick(0);
            next = TestSupport.startNext(next).get();
        }
        settle();
        return next;
    }

    @Test
    public void oneToOneConversation() throws Exception {
        // The student side is set up first, so the teacher's recipients list has the student in
        // row 0.
        studentHome(null);
        Activity recipients = teacherRecipients();
        shadowOf((ListView) recipients.findViewById(R.id.recipients)).performItemClick(0);
        Activity teacherSide = TestSupport.startNext(recipients).get();
        assertEquals("Ann Lee", UserHomeJobs.title(teacherSide));
        send(teacherSide, "Bring your atlas");

        // The student signs in again and must see exactly the one message from the teacher.
        Activity annSide = annConversation();
        List<Message> history = shown(annSide);
        assertEquals(1, history.size());
        assertEquals("Bring your atlas", history.get(0).getText());
        // opening the conversation tells the server that Ann read it
        TestSupport.waitFor(() -> App.getInstance().getDb().loadAllUnreadMessages().isEmpty());
        send(annSide, "I will");

        recipients = teacherRecipients();
        shadowOf((ListView) recipients.findViewById(R.id.recipients)).performItemClick(0);
        // The conversation is reopened rather than reused, so it shows the history as loaded after
        // the student's reply and read mark.
        teacherSide = TestSupport.startNext(recipients).get();
        settle();
        history = shown(teacherSide);
        assertEquals(2, history.size());
        assertEquals("Bring your atlas", history.get(0).getText());
        // The teacher's first message now carries the read mark set when the student opened the
        // conversation.
        assertTrue(history.get(0).isRead());
        assertEquals("I will", history.get(1).getText());
    }

    @Test
    public void messageTheSchoolAdmin() throws Exception {
        // Runs on a server of its own, which stopOwnServer shuts down after the test.
        mOwnServer = TestSupport.startServer();
        Activity admin = TestSupport.createSchool("ada@school.example", "secret1", "Hill School");
        // Gives the school one student, one class and one teacher; that teacher then signs in for
        // the first time.
        TestSupport.setupSchool(admin, new String[]{"Sam Pupil"}, new String[]{"Math"}, new String[][]{{"Tom", "Teach", "tom@school.example"}});
        TestSupport.signOut(admin);
        Activity tomSide = adminConversation(TestSupport.signInNewSchoolTeacher("tom@school.example", "zaldatro", "tompass1"));
        // Two messages are sent, so the admin's unread badge for this teacher should read 2.
        send(tomSide, "May I leave at noon?");
        send(tomSide, "And on Friday?");

        App.getInstance().logout();
        admin = TestSupport.signIn(User.Role.Admin, "ada@school.example", "secret1");
        settle();
        TestSupport.tapListRow(admin, R.id.teachers, admin.getString(R.string.messages_menu));
        Activity adminRecipients = TestSupport.startNext(admin).get();
        String[] unread = new String[1];
        // Polls until the teacher's row exists and its badge shows 2; unread is filled by
        // recipientRow on each try.
        TestSupport.waitFor(() -> recipientRow(adminRecipients, "Tom Teach", unread) >= 0 && unread[0].equals("2"));
        // recipientRow is called again because the result inside the wait is not kept.
        shadowOf((ListView) adminRecipients.findViewById(R.id.recipients)).performItemClick(recipientRow(adminRecipients, "Tom Teach", unread));
        Activity conversation = TestSupport.startNext(adminRecipients).get();
        assertEquals("Tom Teach", UserHomeJobs.title(conversation));
        // shown lists oldest first, so index 0 is the teacher's first question.
        assertEquals("May I leave at noon?", shown(conversation).get(0).getText());
        send(conversation, "Yes");
        send(conversation, "Friday too");
        // the admin leaves the conversation (left open, it would take the next account's messages as its own)
        TestSupport.controller(conversation).pause().stop().destroy();

        // the admin's replies and read marks reach Tom's conversation with the admin
        App.getInstance().logout();
        List<Message> history = shown(adminConversation(TestSupport.signIn(User.Role.Teacher, "tom@school.example", "tompass1")));
        // Four messages in all: the teacher's two, now read by the admin, then the admin's two
        // replies, with the last reply at index 3.
        assertEquals(4, history.size());
        assertTrue(history.get(0).isRead() && history.get(1).isRead());
        assertEquals("Friday too", history.get(3).getText());
    }

    /** The toolbar's Admin button of a school teacher's recipients screen; the conversation with the admin. */
    static Activity adminConversation(Activity teacherHome) {
        Activity recipients = recipientsOf(teacherHome);
        TestSupport.toolbar(recipients, org.zaldatro.trackccforandroid.widgets.ToolbarButton.Name.Admin);
        Activity conversation = TestSupport.startNext(recipients).get();
        settle();
        return conversation;
    }

    /** The row of the recipients list showing that name, with its unread badge ("" when hidden). */
    static int recipientRow(Activity recipients, String name, String[] unread) {
        // Each row is built through the adapter with no recycled view, and its name and badge are
        // read from that copy.
        ListView list = recipients.findViewById(R.id.recipients);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.name)).getText().toString().equals(name)) {
                TextView badge = row.findViewById(R.id.unread);
                // A hidden badge counts as no unread messages and is reported as an empty string.
                unread[0] = badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
                return i;
            }
        }
        // A missing name throws instead of returning -1, so a caller's >= 0 check can only hold
        // for rows that were found.
        throw new AssertionError("no recipient " + name);
    }

    @Test
    public void recipientsWithUnreadCounts() throws Exception {
        mOwnServer = TestSupport.startServer();
        // Each student array has first name at index 0, last name at 1 and email at 3, as
        // classWithAccounts reads them. The third student has no email.
        TestSupport.teacherInvites(null, "Math", new String[]{"Ann", "Lee", null, "ann.lee@example.com"},
                new String[]{"Bob", "Ray", null, "bob.ray@example.com"}, new String[]{"Cy", "Day", null, null});
        // Only the first student creates an account, so the second student is invited but has
        // none.
        TestSupport.createAccount(User.Role.Student, "Ann", "Lee", "ann.lee@example.com", "secret1");
        settle();
        send(annConversation(), "Where is room 4?");

        Activity recipients = teacherRecipients();
        String[] unread = new String[1];
        // The teacher's row for the sender must show one unread message.
        recipientRow(recipients, "Ann Lee", unread);
        assertEquals("1", unread[0]);
        ListView list = recipients.findViewById(R.id.recipients);
        shadowOf(list).performItemClick(recipientRow(recipients, "Bob Ray", unread));
        // Tapping an invited student without an account shows a notice instead of opening a
        // conversation.
        assertEquals(recipients.getString(R.string.student_account_not_created), shownMessage());
        // The notice is dismissed so the next tap's message can be read on its own.
        TestSupport.dismissDialog();
        shadowOf(list).performItemClick(recipientRow(recipients, "Cy Day", unread));
        // A student with no email gets the help text about adding one, and that row shows no
        // badge.
        assertEquals(recipients.getString(R.string.add_student_email_help), shownMessage());
        assertEquals("", unread[0]);
    }

    /** The teacher invites Ann (and Bob), who create their accounts; the teacher's recipients screen. */
    Activity classWithAccounts(String[]... students) throws Exception {
        mOwnServer = TestSupport.startServer();
        TestSupport.teacherInvites(null, "Math", students);
        // Each student is created from indexes 0, 1 and 3 of its array: first name, last name and
        // email.
        for (String[] st : students) {
            // The previous account is signed out before each new account is created.
            App.getInstance().logout();
            Activity h = TestSupport.createAccount(User.Role.Student, st[0], st[1], st[3], "secret1");
            settle();
            // signing out closes the home (a home left running keeps answering the next account's downloads)
            h.finish();
            TestSupport.controller(h).pause().stop().destroy();
        }
        // The teacher is left signed in again and on the recipients screen.
        return teacherRecipients();
    }

    @Test
    public void groupMessage() throws Exception {
        Activity recipients = classWithAccounts(new String[]{"Ann", "Lee", null, "ann.lee@example.com"},
                new String[]{"Bob", "Ray", null, "bob.ray@example.com"});
        // Select turns on ticking, SelectAll ticks every student, and the right nav button then
        // opens the group conversation.
        TestSupport.toolbar(recipients, org.zaldatro.trackccforandroid.widgets.ToolbarButton.Name.Select);
        settle();
        TestSupport.toolbar(recipients, org.zaldatro.trackccforandroid.widgets.ToolbarButton.Name.SelectAll);
        TestSupport.navBar(recipients, true);
        Activity group = TestSupport.startNext(recipients).get();
        assertEquals(group.getString(R.string.group_message_title), UserHomeJobs.title(group));
        // everyone ticked: one "all students" row stands for them
        assertEquals(1, ((ListView) group.findViewById(R.id.recipients)).getAdapter().getCount());
        send(group, "Test on Friday");
        // The sender's conversation shows the group message once.
        assertEquals(1, shown(group).size());

        App.getInstance().logout();
        // The second student signs in to check that the group message reached a student other than
        // the first.
        Activity home = TestSupport.signIn(User.Role.Student, "bob.ray@example.com", "secret1");
        settle();
        tapRow(home, "Messages");
        Activity next = TestSupport.startNext(home).get();
        if (!(next instanceof MessageActivity)) {
            shadowOf((ListView) next.findViewById(R.id.recipients)).performItemClick(0);
            next = TestSupport.startNext(next).get();
        }
        settle();
        assertEquals("Test on Friday", shown(next).get(0).getText());
    }

    @Test
    public void copyAndDeleteMessages() throws Exception {
        Activity recipients = classWithAccounts(new String[]{"Ann", "Lee", null, "ann.lee@example.com"});
        shadowOf((ListView) recipients.findViewById(R.id.recipients)).performItemClick(0);
        Activity conversation = TestSupport.startNext(recipients).get();
        send(conversation, "Bring your atlas");
        RecyclerView list = conversation.findViewById(R.id.messages_list);
        int last = list.getAdapter().getItemCount() - 1;
        // Row 0 holds the only message, just sent. A long click opens its action dialog, and Copy
        // is picked there.
        TestSupport.row(list, 0).performLongClick();
        pick(dialog(), conversation.getString(R.string.Copy));
        android.content.ClipboardManager clip = (android.content.ClipboardManager) conversation.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assertEquals("Bring your atlas", clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(conversation.getString(R.string.message_copied), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        TestSupport.row(list, 0).performLongClick();
        // The same long click, this time picking Delete, removes the message from the
        // conversation.
        pick(dialog(), conversation.getString(R.string.Delete));
        settle();
        assertEquals(conversation.getString(R.string.message_deleted), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(shown(conversation).isEmpty());
        // the server drops it: Ann's conversation stays empty
        assertTrue(shown(annConversation()).isEmpty());
    }

    /** Taps the attachment button, picks Document and answers the document picker with that file. */
    static Activity attach(Activity conversation, java.io.File file) {
        ((MessageInput) conversation.findViewById(R.id.message_input)).getChildAt(0).performClick();
        Activity attachment = TestSupport.startNext(conversation).get();
        pick(dialog(), "Document");
        // The attachment screen opens a document picker for a result, and its intent is read from
        // the shadow so it can be answered.
        Intent pickIntent = shadowOf(attachment).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pickIntent.getAction());
        // receiveResult delivers RESULT_OK with the file's Uri, as if the user had chosen it.
        shadowOf(attachment).receiveResult(pickIntent, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(file)));
        return attachment;
    }

    /** Sends the attachment screen's file (its right nav button); waits until the server has it. */
    static void sendAttachment(Activity conversation, Activity attachment) {
        User me = App.getInstance().getCurrentUser();
        long posted = me.getLastMessagesUploadTime();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // The right nav button confirms the file. returnResult then passes the attachment screen's
        // result to the conversation, which sends it.
        TestSupport.navBar(attachment, true);
        TestSupport.returnResult(conversation, attachment);
        // Waits until the last-upload time grows past the value read before sending.
        TestSupport.waitFor(() -> me.getLastMessagesUploadTime() > posted);
        settle();
    }

    @Test
    public void sendADocument() throws Exception {
        Activity recipients = classWithAccounts(new String[]{"Ann", "Lee", null, "ann.lee@example.com"});
        shadowOf((ListView) recipients.findViewById(R.id.recipients)).performItemClick(0);
        Activity conversation = TestSupport.startNext(recipients).get();
        settle();
        java.io.File dir = java.nio.file.Files.createTempDirectory("docs").toFile();
        java.io.File big = new java.io.File(dir, "scan.pdf");
        // 3 * 1024 * 1024 = 3,145,728 zero bytes, which the attachment screen refuses.
        java.nio.file.Files.write(big.toPath(), new byte[3 * 1024 * 1024]);
        Activity attachment = attach(conversation, big);
        assertEquals(conversation.getString(R.string.file_too_big), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // A refused file closes the attachment screen with RESULT_CANCELED, so nothing reaches the
        // conversation.
        assertTrue(attachment.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(attachment).getResultCode());

        java.io.File doc = new java.io.File(dir, "notes.pdf");
        // A small document goes through the same picker path and is sent.
        java.nio.file.Files.writeString(doc.toPath(), "Chapter 3 questions");
        sendAttachment(conversation, attach(conversation, doc));
        Message sent = shown(conversation).get(0);
        assertEquals(Message.Kind.File, sent.getKind());
        // The file keeps its name when sent.
        assertEquals("notes.pdf", sent.getFileName());

        // The student's conversation receives it as a file under the same name.
        Message got = shown(annConversation()).get(0);
        assertEquals(Message.Kind.File, got.getKind());
        assertEquals("notes.pdf", got.getFileName());
    }

    @Test
    public void recordAndSendAVoiceClip() throws Exception {
        Activity recipients = classWithAccounts(new String[]{"Ann", "Lee", null, "ann.lee@example.com"});
        shadowOf((ListView) recipients.findViewById(R.id.recipients)).performItemClick(0);
        Activity conversation = TestSupport.startNext(recipients).get();
        settle();
        ((MessageInput) conversation.findViewById(R.id.message_input)).getChildAt(0).performClick();
        Activity attachment = TestSupport.startNext(conversation).get();
        pick(dialog(), "Audio clip");
        // Audio clip opens a recorder screen on top of the attachment screen.
        Activity clip = TestSupport.startNext(attachment).get();
        // The permission is granted to the app, and the result 0,
        // PackageManager.PERMISSION_GRANTED, is delivered by hand. The screen must stay open after
        // it.
        shadowOf(App.getInstance()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        clip.onRequestPermissionsResult(1, new String[]{android.Manifest.permission.RECORD_AUDIO}, new int[]{0});
        assertTrue(!clip.isFinishing());
        // The first click starts recording and the second stops it; after the second click Play
        // must be enabled.
        clip.findViewById(R.id.record).performClick();
        // the device's recorder writes the clip
        java.nio.file.Files.write(new java.io.File(Message.getAudioPath()).toPath(), new byte[2000]);
        clip.findViewById(R.id.record).performClick();
        assertTrue(clip.findViewById(R.id.play).isEnabled());
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        User me = App.getInstance().getCurrentUser();
        long posted = me.getLastMessagesUploadTime();
        // Cached FileProvider roots are cleared before the send, so they are rebuilt for this
        // test's app directories.
        freshFileProvider();
        TestSupport.navBar(clip, true);
        // Results pass back in two steps: from the clip screen to the attachment screen, which
        // then finishes, and from the attachment screen to the conversation.
        TestSupport.returnResult(attachment, clip);
        assertTrue(attachment.isFinishing());
        TestSupport.returnResult(conversation, attachment);
        TestSupport.waitFor(() -> me.getLastMessagesUploadTime() > posted);
        Message sent = shown(conversation).get(0);
        assertEquals(Message.Kind.File, sent.getKind());
        // The recorded clip is sent as a file under the name the app gives it.
        assertEquals("Audio Clip.m4a", sent.getFileName());
    }

    @Test
    public void parentEmailsTheTeacher() throws Exception {
        Activity home = parentHome(null, ANN);
        TestSupport.clickToolbar(home, org.zaldatro.trackccforandroid.widgets.ToolbarButton.Name.ContactTeacher);
        Activity contact = TestSupport.startNext(home).get();
        settle();
        assertEquals(contact.getString(R.string.email_to, "Sample Teacher"), UserHomeJobs.title(contact));
        android.widget.Button submit = contact.findViewById(R.id.submit);
        // Submit stays disabled until the message box has text.
        assertTrue(!submit.isEnabled());
        ((android.widget.EditText) contact.findViewById(R.id.message)).setText("Ann is ill today");
        assertTrue(submit.isEnabled());
        submit.performClick();
        // The wait ends when the confirmation message is shown.
        TestSupport.waitFor(() -> shownMessage().equals(contact.getString(R.string.your_message)));
        // The newest outbox entry is the mail just sent. It must name the parent's address as
        // sender and end with the typed text after " - ".
        String mail = serverOf().outbox().get(serverOf().outbox().size() - 1);
        assertTrue(mail, mail.contains("from pat.lee@example.com") && mail.endsWith(" - Ann is ill today"));
        // The mail must not contain a "student 0:" part.
        assertTrue(mail, !mail.contains("student 0:"));
    }

    /** The server UserHomeJobs started. */
    org.zaldatro.trackccforandroid.server.WebServiceReplacement serverOf() throws Exception {
        // Reads the private mServer field of UserHomeJobs by reflection for this test instance.
        java.lang.reflect.Field f = UserHomeJobs.class.getDeclaredField("mServer");
        f.setAccessible(true);
        return (org.zaldatro.trackccforandroid.server.WebServiceReplacement) f.get(this);
    }

    @Test
    public void d1SendViewAndShareAPhoto() throws Exception {
        Activity recipients = classWithAccounts(new String[]{"Ann", "Lee", null, "ann.lee@example.com"});
        shadowOf((ListView) recipients.findViewById(R.id.recipients)).performItemClick(0);
        Activity conversation = TestSupport.startNext(recipients).get();
        settle();
        // A 64 by 48 solid blue PNG is written to a temp file for the photo picker to return. PNG
        // ignores the quality value 100.
        java.io.File png = java.nio.file.Files.createTempFile("board", ".png").toFile();
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(android.graphics.Color.BLUE);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(png)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        ((MessageInput) conversation.findViewById(R.id.message_input)).getChildAt(0).performClick();
        Activity attachment = TestSupport.startNext(conversation).get();
        pick(dialog(), "Photo");
        // The photo picker's intent is read from the shadow and answered with the file's Uri.
        Intent picker = shadowOf(attachment).getNextStartedActivityForResult().intent;
        shadowOf(attachment).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(png)));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        User me = App.getInstance().getCurrentUser();
        long posted = me.getLastMessagesUploadTime();
        TestSupport.navBar(attachment, true);
        TestSupport.returnResult(conversation, attachment);
        TestSupport.waitFor(() -> me.getLastMessagesUploadTime() > posted);
        settle();
        assertEquals(Message.Kind.Photo, shown(conversation).get(0).getKind());

        RecyclerView list = conversation.findViewById(R.id.messages_list);
        // Earlier started activities are cleared, so the next started activity is the viewer this
        // click opens.
        shadowOf(App.getInstance()).clearNextStartedActivities();
        TestSupport.row(list, 0).performClick();
        Activity viewer = TestSupport.startNext(conversation).get();
        assertEquals(viewer.getString(R.string.message_photo_title), UserHomeJobs.title(viewer));
        shadowOf(App.getInstance()).clearNextStartedActivities();
        freshFileProvider();
        // Share must start a chooser that wraps an ACTION_SEND intent.
        TestSupport.toolbar(viewer, org.zaldatro.trackccforandroid.widgets.ToolbarButton.Name.Share);
        Intent share = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals(Intent.ACTION_SEND, share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        // Leaving the viewer with the left nav button finishes it and clears the app's held
        // message data.
        TestSupport.navBar(viewer, false);
        assertTrue(viewer.isFinishing());
        assertEquals(null, App.getInstance().getMessageData());
    }

    /** FileProvider keeps its roots in a static cache: drops the ones of an earlier test's app dirs. */
    static void freshFileProvider() throws Exception {
        // get(null) reads the static field, and clearing the map makes FileProvider build its
        // roots again on the next lookup.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }
}
