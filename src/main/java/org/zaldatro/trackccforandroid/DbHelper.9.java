package org.zaldatro.trackccforandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Locale;
import org.zaldatro.trackccforandroid.objects.AttendanceQuestion;
import org.zaldatro.trackccforandroid.objects.Event;
import org.zaldatro.trackccforandroid.objects.EventRegistration;
import org.zaldatro.trackccforandroid.objects.GradeLevel;
import org.zaldatro.trackccforandroid.objects.Guardian;
import org.zaldatro.trackccforandroid.objects.Invitation;
import org.zaldatro.trackccforandroid.objects.Legend;
import org.zaldatro.trackccforandroid.objects.Message;
import org.zaldatro.trackccforandroid.objects.MessageFile;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.objects.Teacher;
import org.zaldatro.trackccforandroid.objects.User;

/**
 * Data access for the local SQLite tables. Each entity follows the same pattern: deflate() before
 * its ContentValues are built, and initFromCursor() first, column setters next and inflate() last
 * when a row is read back.
 */
public class DbHelper extends SQLiteOpenHelper {

    public ArrayList<AttendanceQuestion> loadAttendanceQuestions(SchoolClass sclass, boolean includeDeleted)
    {
        // The second argument fills a placeholder inside the _selectCheckout(includeDeleted)
        // fragment. The argument order must match the order of the "?" marks: class id first, then
        // 256.
        return loadAttendanceQuestions("classid=? AND " + _selectCheckout(includeDeleted), new String[]{String.valueOf(sclass.getLocalId()), String.valueOf(256L)});
    }

    public boolean hasAttendanceQuestions(SchoolClass sclass, boolean includeDeleted) {
        // This loads and sorts the whole list just to test for emptiness.
        return !loadAttendanceQuestions(sclass, includeDeleted).isEmpty();
    }

    private ArrayList<AttendanceQuestion> loadAttendanceQuestions(String query, String[] query_args)
    {
        ArrayList<AttendanceQuestion> questions = new ArrayList<>();
        // No ORDER BY here, because the list is sorted in Java below with
        // AttendanceQuestion.Comparator.
        Cursor cursor = getDb().query("attendancequestion", DbContract.AttendanceQuestionTable.QUERY_COLUMNS, query, query_args, null, null, null);
        try {
            while (cursor.moveToNext()) {
                questions.add(deserializeAttendanceQuestion(cursor));
            }
            Collections.sort(questions, new AttendanceQuestion.Comparator());
            return questions;
        } finally {
            cursor.close();
        }
    }

    public ArrayList<AttendanceQuestion> loadModifiedAttendanceQuestions(SchoolClass sclass, long updatedSince) {
        // No flags filter is applied, so rows of any flag state changed after updatedSince are
        // returned.
        return loadAttendanceQuestions("classid=? AND updated>?", new String[]{String.valueOf(sclass.getLocalId()), String.valueOf(updatedSince)});
    }

    private AttendanceQuestion deserializeAttendanceQuestion(Cursor cursor) {
        AttendanceQuestion question = new AttendanceQuestion();
        question.initFromCursor(cursor);
        // _id and _index are set explicitly after initFromCursor, so these values win over
        // anything it sets.
        question.setLocalId(cursor.getLong(cursor.getColumnIndex("_id")));
        question.setIndex(cursor.getInt(cursor.getColumnIndex("_index")));
        question.setText(cursor.getString(cursor.getColumnIndex("text")));
        question.setValue(cursor.getInt(cursor.getColumnIndex("value")));
        question.setClassId(cursor.getLong(cursor.getColumnIndex("classid")));
        // inflate() runs only after every column has been copied in.
        question.inflate();
        return question;
    }

    // EventRegistration related database functions
    public long insertEventRegistration(EventRegistration eventRegistration) {
        eventRegistration.deflate();
        ContentValues content = initEventRegistrationContent(eventRegistration);
        // SQLiteDatabase.insert returns -1 on failure. In that case the object keeps its previous
        // local id.
        long rowId = getDb().insert("eventregistration", null, content);
        if (rowId != -1) {
            eventRegistration.setLocalId(rowId);
        }
        return rowId;
    }

    public long updateEventRegistration(EventRegistration eventRegistration) {
        eventRegistration.deflate();
        ContentValues content = initEventRegistrationContent(eventRegistration);
        String whereClause = "_id=?";
        String[] whereArgs = new String[]{String.valueOf(eventRegistration.getLocalId())};
        // The returned value is the number of rows updated, not a row id. It is 0 if no row has
        // this local id.
        long rowId = getDb().update("eventregistration", content, whereClause, whereArgs);
        return rowId;
    }

    public long deleteEventRegistration(EventRegistration eventRegistration) {
        String whereClause = "_id=?";
        String[] whereArgs = new String[]{String.valueOf(eventRegistration.getLocalId())};
        long deleteCount = getDb().delete("eventregistration", whereClause, whereArgs);
        return deleteCount;
    }

    private ContentValues initEventRegistrationContent(EventRegistration eventRegistration) {
        ContentValues content = eventRegistration.initRootContent();
        content.put("eventuuid", eventRegistration.getEventUuid());
        content.put("studentwebid", eventRegistration.getStudentWebId());
        content.put("date", eventRegistration.getDateInt());
        return content;
    }

    private EventRegistration deserializeEventRegistration(Cursor cursor) {
        EventRegistration eventRegistration = new EventRegistration();
        eventRegistration.initFromCursor(cursor);
        eventRegistration.setEventUuid(cursor.getString(cursor.getColumnIndex("eventuuid")));
        eventRegistration.setDateInt(cursor.getInt(cursor.getColumnIndex("date")));
        eventRegistration.setStudentWebId(cursor.getLong(cursor.getColumnIndex("studentwebid")));
        eventRegistration.inflate();
        return eventRegistration;
    }

    private ArrayList<EventRegistration> loadEventRegistrations(String query, String[] query_args, boolean includeDeleted)
    {
        ArrayList<EventRegistration> retVal = new ArrayList<>();
        // Unless includeDeleted is set, rows with flag bit 2 set are dropped. A null query becomes
        // the filter itself; otherwise the filter is ANDed onto it.
        if (! includeDeleted) {
            if (query == null) {
                query = "(flags & 2) = 0";
            } else {
                query += " AND (flags & 2) = 0";
            }
        }
        // Results are ordered by the "date" column.
        Cursor cursor = getDb().query("eventregistration", DbContract.EventRegistrationTable.QUERY_COLUMNS, query, query_args, null, null, "date");
        try {
            while (cursor.moveToNext()) {
                retVal.add(deserializeEventRegistration(cursor));
            }
        } finally {
            cursor.close();
        }
        return retVal;
    }

    public ArrayList<EventRegistration> loadEventRegistrations(String eventGuid, int dateInt) {
        return loadEventRegistrations("eventuuid=? AND date=?", new String[]{eventGuid, String.valueOf(dateInt)}, false);
    }

    public EventRegistration loadEventRegistration(Student student, String eventGuid, int dateInt) {
        return loadEventRegistration(student.getWebId(), eventGuid, dateInt);
    }

    public EventRegistration loadEventRegistration(long studentWebId, String eventGuid, int dateInt) {
        String query = "studentwebid=? AND eventuuid=? AND date=?";
        String[] query_args = new String[]{String.valueOf(studentWebId), eventGuid, String.valueOf(dateInt)};
        ArrayList<EventRegistration> registrations = loadEventRegistrations(query, query_args, false);
        // At most one registration may exist per student, event and date among rows with bit 2
        // clear.
        Utils.assertTrue(registrations.size() <= 1);
        return registrations.isEmpty() ? null : registrations.get(0);
    }

    public boolean hasEventRegistration(Student student, String eventGuid, int dateInt) {
        return loadEventRegistration(student, eventGuid, dateInt) != null;
    }

    public boolean hasEventRegistration(Student student, Event event, GregorianCalendar day) {
        return hasEventRegistration(student, event.getUuid(), Utils.dateIntFromDate(day));
    }

    public ArrayList<EventRegistration> loadModifiedEventRegistrations(long updatedSince) {
        // includeDeleted is true here, so rows with bit 2 set are also returned when updated after
        // updatedSince.
        return loadEventRegistrations("updated>?", new String[]{String.valueOf(updatedSince)}, true);
    }

    public void clearOtherSchoolCalendarData() {
        // All four deletes commit together or not at all. If any delete throws, endTransaction
        // runs without setTransactionSuccessful and everything rolls back.
        getDb().beginTransaction();
        try {
            // Each table is filtered on its own flag bit: 512 for teacher, 8192 for class, 4096
            // for event and 2048 for eventregistration.
            String[] whereArgs1 = new String[] { String.valueOf(512L) };
            String where1 = "flags & ? <> 0";
            getDb().delete("teacher", where1, whereArgs1);

            String[] whereArgs2 = new String[] { String.valueOf(8192L) };
            String where2 = "flags & ? <> 0";
            getDb().delete("class", where2, whereArgs2);

            String[] whereArgs3 = new String[] { String.valueOf(4096L) };
            String where3 = "flags & ? <> 0";
            getDb().delete("event", where3, whereArgs3);

            String[] whereArgs4 = new String[] { String.valueOf(2048L) };
            String where4 = "flags & ? <> 0";
            getDb().delete("eventregistration", where4, whereArgs4);

            getDb().setTransactionSuccessful();
        } finally {
            getDb().endTransaction();
        }
    }


    // Message related database functions
    public long insertMessage(Message message) {
        message.deflate();
        ContentValues content = initMessageContent(message);
        long rowId = getDb().insert("message", null, content);
        if (rowId != -1) {
            message.setLocalId(rowId);
        }
        return rowId;
    }

    public long updateMessage(Message message) {
        message.deflate();
        ContentValues content = initMessageContent(message);
        String whereClause = "_id=?";
        String[] whereArgs = new String[]{String.valueOf(message.getLocalId())};
        long rowId = getDb().update("message", content, whereClause, whereArgs);
        return rowId;
    }

    public long deleteMessage(Message message) {
        String whereClause = "_id=?";
        String[] whereArgs = new String[]{String.valueOf(message.getLocalId())};
        long deleteCount = getDb().delete("message", whereClause, whereArgs);
        return deleteCount;
    }

    private ContentValues initMessageContent(Message message) {
        ContentValues content = message.initRootContent();
        content.put("kind_int", message.getKindInt());
        content.put("text", message.getText());
        content.put("file_name", message.getFileName());
        content.put("file_uuid", message.getFileUuid());
        content.put("file_id", message.getFileId());
        // getSender() and getReceiver() must be non-null here.
        content.put("sender_webid", message.getSender().getWebId());
        content.put("sender_role_int", message.getSender().getRoleInt());
        content.put("recip_webid", message.getReceiver().getWebId());
        content.put("recip_webid2", message.getReceiver().getWebId2());
        content.put("recip_role_int", message.getReceiver().getRoleInt());
        content.put("student_webid", message.getStudentWebId());
        content.put("admin_webid", message.getAdminWebId());
        content.put("created", message.getCreated());
        return content;
    }

    private Message deserializeMessage(Cursor cursor) {
        long sender_webid = cursor.getLong(cursor.getColumnIndex("sender_webid"));
        int sender_role_int = cursor.getInt(cursor.getColumnIndex("sender_role_int"));
        long receiver_webid = cursor.getLong(cursor.getColumnIndex("recip_webid"));
        long receiver_webid2 = cursor.getLong(cursor.getColumnIndex("recip_webid2"));
        long student_webid = cursor.getLong(cursor.getColumnIndex("student_webid"));
        int recip_role_int = cursor.getInt(cursor.getColumnIndex("recip_role_int"));
        // The sender is rebuilt with a webid2 of 0. Only the receiver keeps its second id. Both
        // users carry the row's student_webid.
        Message.User sender = new Message.User(User.Role.fromInteger(sender_role_int), sender_webid, 0, student_webid, null);
        Message.User receiver = new Message.User(User.Role.fromInteger(recip_role_int), receiver_webid, receiver_webid2, student_webid, null);
        Message message = new Message(sender, receiver);
        // initFromCursor runs after the constructor has the sender and receiver, and before the
        // column setters below.
        message.initFromCursor(cursor);
        message.setKindInt(cursor.getInt(cursor.getColumnIndex("kind_int")));
        message.setText(cursor.getString(cursor.getColumnIndex("text")));
        message.setFileName(cursor.getString(cursor.getColumnIndex("file_name")));
        message.setFileUuid(cursor.getString(cursor.getColumnIndex("file_uuid")));
        message.setFileId(cursor.getInt(cursor.getColumnIndex("file_id")));
        message.setStudentWebId(student_webid);
        message.setAdminWebId(cursor.getInt(cursor.getColumnIndex("admin_webid")));
        message.setCreated(cursor.getLong(cursor.getColumnIndex("created")));
        message.inflate();
        return message;
    }

    private ArrayList<Message> loadMessages(String query, String[] query_args, boolean includeDeleted)
    {
        ArrayList<Message> retVal = new ArrayList<>();
        if (! includeDeleted) {
            if (query == null) {
                query = "(flags & 2) = 0";
            } else {
                query += " AND (flags & 2) = 0";
            }
        }
        // Messages come back in "created" order.
        Cursor cursor = getDb().query("message", DbContract.MessageTable.QUERY_COLUMNS, query, query_args, null, null, "created");
        try {
            while (cursor.moveToNext()) {
                retVal.add(deserializeMessage(cursor));
            }
        } finally {
            cursor.close();
        }
        return retVal;
    }

    /**
     * Returns a count only, without loading rows. The bit-2 filter is appended exactly as in
     * loadMessages.
     */
    public long countMessages(String query, String[] query_args, boolean includeDeleted) {
        if (! includeDeleted) {
            if (query == null) {
                query = "(flags & 2) = 0";
            } else {
                query += " AND (flags & 2) = 0";
            }
        }
        return DatabaseUtils.queryNumEntries(getDb(), "message", query, query_args);
    }

    public long countAllUnreadMessages() {
        // Unlike loadAllUnreadMessages, rows whose sender_webid is 0 are not counted here. A row
        // counts only while its flag bit 256 is clear.
        String query = "recip_role_int=? AND recip_webid=? AND sender_webid<>0 AND (flags & ?) = 0";
        String[] args = new String[] { String.valueOf(Message.myMessagingRole().toInteger()),
                                         String.valueOf(Message.myMessagingId()),
                                         String.valueOf(256L) };
        return countMessages(query, args, false);
    }

    public long countUnreadMessagesFromStudent(Student student) {
        String query = "sender_role_int=? AND student_webid=? AND (flags & ?) = 0";
        String[] args = new String[] { String.valueOf(User.Role.Student.toInteger()),
                                         String.valueOf(student.getWebId()),
                                         String.valueOf(256L) };
        return countMessages(query, args, false);
    }

    public long countUnreadMessagesForStudent(Student student) {
        // This is the same selection as loadUnreadMessagesForStudent: any sender role except
        // Student, for this student.
        String query = "sender_role_int<>? AND student_webid=? AND (flags & ?) = 0";
        String[] args = new String[] { String.valueOf(User.Role.Student.toInteger()),
                                         String.valueOf(student.getWebId()),
                                         String.valueOf(256L) };
        return countMessages(query, args, false);
    }

    public ArrayList<Message> loadUnreadMessagesForStudent(Student student) {
        String query = "sender_role_int<>? AND student_webid=? AND (flags & ?) = 0";
        String[] args = new String[] { String.valueOf(User.Role.Student.toInteger()),
                                        String.valueOf(student.getWebId()),
                                        String.valueOf(256L) };
        return loadMessages(query, args, false);
    }

    public ArrayList<Message> loadAllUnreadMessages() {
        String query = "recip_role_int=? AND recip_webid=? AND (flags & ?) = 0";
        String[] args = new String[] { String.valueOf(Message.myMessagingRole().toInteger()),
                                        String.valueOf(Message.myMessagingId()),
                                        String.valueOf(256L) };
        return loadMessages(query, args, false);
    }

    public long countUnreadMessagesFromGuardian(Guardian guardian) {
        Student student = guardian.getStudent();
        Invitation invitation = guardian.getInvitation();
        // A guardian without an invitation has no web user id to match on, so 0 is returned
        // without a query.
        if (invitation != null) {
            String query = "sender_role_int=? AND sender_webid=? AND student_webid=? AND (flags & ?) = 0";
            String[] args = new String[] { String.valueOf(User.Role.Parent.toInteger()),
                                            String.valueOf(invitation.getWebUserId()),
                                            String.valueOf(student.getWebId()),
                                            String.valueOf(256L) };
            return countMessages(query, args, false);
        }
        return 0;
    }

    public long countUnreadMessagesFromTeacher(Teacher teacher, Student student) {
        String query = "sender_role_int=? AND sender_webid=? AND student_webid=? AND (flags & ?) = 0";
        // A null student matches rows whose student_webid is 0.
        String[] args = new String[] { String.valueOf(User.Role.Teacher.toInteger()),
                                        String.valueOf(teacher.getUserWebId()),
                                        student != null ?  String.valueOf(student.getWebId()) : "0",
                                        String.valueOf(256L) };
        return countMessages(query, args, false);
    }

    public long countUnreadMessagesFromRole(User.Role role) {
        String query = "recip_role_int=? AND recip_webid=? AND sender_role_int=? AND (flags & ?) = 0";
        String[] args = new String[] { String.valueOf(Message.myMessagingRole().toInteger()),
                                        String.valueOf(Message.myMessagingId()),
                                        String.valueOf(role.toInteger()),
                                        String.valueOf(256L) };
        return countMessages(query, args, false);
    }

    public ArrayList<Message> loadModifiedMessages() {
        String query = "updated>?";
        // getCurrentUser() must be non-null. Rows updated after the last messages upload are
        // returned, including rows with bit 2 set.
        String[] args = new String[] { String.valueOf(App.getInstance().getCurrentUser().getLastMessagesUploadTime()) };
        return loadMessages(query, args, true);
    }

    public boolean hasModifiedMessages() {
        String query = "updated>?";
        String[] args = new String[] { String.valueOf(App.getInstance().getCurrentUser().getLastMessagesUploadTime()) };
        return countMessages(query, args, true) > 0;
    }

    // parentMessages: only messages sent to or from a parent; otherwise only messages without a parent
    public ArrayList<Message> loadMessages(Message.User user, long studentWebId, boolean parentMessages) {
        String query = "";
        ArrayList<String> args = new ArrayList<>();
        // A non-zero webId2 lets either id match, as recipient or as sender. The argument list
        // must follow the "?" order exactly. Example: with webId2 at 0 the query takes 4 + 1 + 2 =
        // 7 arguments; otherwise it takes 6 + 1 + 2 = 9.
        if (user.getWebId2() != 0) {
            query = "(((recip_webid=? OR recip_webid=?) AND recip_role_int=?) OR ((sender_webid=? OR sender_webid=?) AND sender_role_int=?)) AND ";
            args.addAll(Arrays.asList(new String[]{String.valueOf(user.getWebId()), String.valueOf(user.getWebId2()), String.valueOf(user.getRoleInt()),
                    String.valueOf(user.getWebId()), String.valueOf(user.getWebId2()), String.valueOf(user.getRoleInt())}));
        }
        else {
            query = "((recip_webid=? AND recip_role_int=?) OR (sender_webid=? AND sender_role_int=?)) AND ";
            args.addAll(Arrays.asList(new String[]{String.valueOf(user.getWebId()), String.valueOf(user.getRoleInt()),
                    String.valueOf(user.getWebId()), String.valueOf(user.getRoleInt())}));
        }
        query += "student_webid=? AND (";
        args.add(String.valueOf(studentWebId));
        if (parentMessages) {
            query += "sender_role_int=? OR recip_role_int=?)";
        } else {
            query += "sender_role_int<>? AND recip_role_int<>?)";
        }
        // Both branches above use two role placeholders, so the same two Parent values fit either
        // one.
        args.addAll(Arrays.asList(new String[]{ String.valueOf(User.Role.Parent.toInteger()), String.valueOf(User.Role.Parent.toInteger()) }));
        return loadMessages(query, args.toArray(new String[args.size()]), false);
    }

    public Message loadMessage(String messageUuid) {
        // The match ignores case. Locale.ROOT keeps the upper-casing independent of the device
        // locale, for example a Turkish locale's dotted i. Rows with bit 2 set are included.
        String query = "UPPER(uuid)=?";
        String[] args = new String[] { messageUuid.toUpperCase(Locale.ROOT) };
        ArrayList<Message> messages = loadMessages(query, args, true);
        // A uuid is expected to match at most one message.
        Utils.assertTrue(messages.size() <= 1);
        return messages.isEmpty() ? null : messages.get(0);
    }

    public void markMessagesRead(ArrayList<Message> messages) {
        // Every message in the list is updated inside one transaction, so the row updates commit
        // together.
        getDb().beginTransaction();
        try {
            for (Message message : messages) {
                // Precondition: every message passed in must not be read yet.
                Utils.assertTrue(!message.isRead());
                message.setRead(true);
                updateMessage(message);
            }
            getDb().setTransactionSuccessful();
        } finally {
            getDb().endTransaction();
        }
    }


    // MessageFile related database functions
    public long insertMessageFile(MessageFile messageFile) {
        messageFile.deflate();
        ContentValues content = initMessageFileContent(messageFile);
        long rowId = getDb().insert("messagefile", null, content);
        if (rowId != -1) {
            messageFile.setLocalId(rowId);
        }
        return rowId;
    }

    public long updateMessageFile(MessageFile messageFile) {
        messageFile.deflate();
        ContentValues content = initMessageFileContent(messageFile);
        String whereClause = "_id=?";
        String[] whereArgs = new String[]{String.valueOf(messageFile.getLocalId())};
        long rowId = getDb().update("messagefile", content, whereClause, whereArgs);
        return rowId;
    }

    public long deleteMessageFile(MessageFile messageFile) {
        String whereClause = "_id=?";
        String[] whereArgs = new String[]{String.valueOf(messageFile.getLocalId())};
        long deleteCount = getDb().delete("messagefile", whereClause, whereArgs);
        return deleteCount;
    }

    private ContentValues initMessageFileContent(MessageFile messageFile) {
        ContentValues content = messageFile.initRootContent();
        content.put("filename", messageFile.getFileName());
        content.put("data", messageFile.getData());
        return content;
    }

    private MessageFile deserializeMessageFile(Cursor cursor) {
        MessageFile messageFile = new MessageFile();
        messageFile.initFromCursor(cursor);
        messageFile.setFileName(cursor.getString(cursor.getColumnIndex("filename")));
        messageFile.setData(cursor.getBlob(cursor.getColumnIndex("data")));
        messageFile.inflate();
        return messageFile;
    }

    private ArrayList<MessageFile> loadMessageFiles(String query, String[] query_args, boolean includeDeleted)
    {
        ArrayList<MessageFile> retVal = new ArrayList<>();
        if (! includeDeleted) {
            if (query == null) {
                query = "(flags & 2) = 0";
            } else {
                query += " AND (flags & 2) = 0";
            }
        }
        // Files are returned in "updated" order.
        Cursor cursor = getDb().query("messagefile", DbContract.MessageFileTable.QUERY_COLUMNS, query, query_args, null, null, "updated");
        try {
            while (cursor.moveToNext()) {
                retVal.add(deserializeMessageFile(cursor));
            }
        } finally {
            cursor.close();
        }
        return retVal;
    }

    public MessageFile loadMessageFile(String fileUuid) {
        // The match ignores case using LOWER with Locale.ROOT. Rows with bit 2 set are excluded,
        // unlike loadMessage.
        String query = "LOWER(uuid)=?";
        String[] args = new String[] { fileUuid.toLowerCase(Locale.ROOT) };
        ArrayList<MessageFile> messages = loadMessageFiles(query, args, false);
        Utils.assertTrue(messages.size() <= 1);
        return messages.isEmpty() ? null : messages.get(0);
    }

    public boolean hasModifiedMessageFiles() {
        return countModifiedMessageFiles() > 0;
    }

    public long countMessageFiles(String query, String[] query_args, boolean includeDeleted) {
        if (! includeDeleted) {
            if (query == null) {
                query = "(flags & 2) = 0";
            } else {
                query += " AND (flags & 2) = 0";
            }
        }
        return DatabaseUtils.queryNumEntries(getDb(), "messagefile", query, query_args);
    }

    public long countModifiedMessageFiles() {
        // The selection is on flag bit 256 being clear, not on the updated time. includeDeleted is
        // true, so rows with bit 2 set are counted too.
        String query = "(flags & ?) = 0";
        String[] args = new String[] { String.valueOf(256L) };
        return countMessageFiles(query, args, true);
    }

    public ArrayList<MessageFile> loadModifiedMessageFiles() {
        String query = "(flags & ?) = 0";
        String[] args = new String[] { String.valueOf(256L) };
        // The same selection as countModifiedMessageFiles, so the count and this list agree.
        return loadMessageFiles(query, args, true);
    }

    private ContentValues initGradeLevelContent(GradeLevel gradeLevel) {
        ContentValues content = gradeLevel.initRootContent();
        content.put("_index", gradeLevel.getIndex());
        content.put("teacherid", gradeLevel.getTeacherId());
        content.put("text", gradeLevel.getLabel());
        return content;
    }

    public long insertGradeLevel(GradeLevel gradeLevel) {
        gradeLevel.deflate();
        ContentValues content = initGradeLevelContent(gradeLevel);
        long rowId = getDb().insert("gradelevel", null, content);
        if (rowId != -1) {
            gradeLevel.setLocalId(rowId);
        }
        return rowId;
    }

    public long updateGradeLevel(GradeLevel gradeLevel) {
        gradeLevel.deflate();
        ContentValues content = initGradeLevelContent(gradeLevel);
        String whereClause = "_id=?";
        String[] whereArgs = new String[]{String.valueOf(gradeLevel.getLocalId())};
        return getDb().update("gradelevel", content, whereClause, whereArgs);
    }

    public GradeLevel loadGradeLevel(Teacher teacher, int index, boolean includeDeleted) {
        GradeLevel gradeLevel = null;
        // Without includeDeleted, the bit-2 filter is appended directly, because the query is
        // never empty here.
        String query = "teacherid=? AND _index=?";
        if (! includeDeleted) {
            query += " AND (flags & 2) = 0";
        }
        String[] query_args = new String[]{String.valueOf(teacher.getLocalId()), String.valueOf(index)};
        Cursor cursor = getDb().query("gradelevel", DbContract.GradeLevelTable.QUERY_COLUMNS, query, query_args, null, null, null);
        try {
            // Only the first matching row is used. If there is no row, null is returned.
            if (cursor.moveToNext()) {
                // The index comes from the argument, not from the row; the query guarantees that
                // the two are equal.
                gradeLevel = new GradeLevel(teacher, index);
                gradeLevel.initFromCursor(cursor);
                gradeLevel.setLabel(cursor.getString(cursor.getColumnIndex("text")));
                gradeLevel.inflate();
            }
        } finally {
            cursor.close();
        }
        return gradeLevel;
    }

    public ArrayList<GradeLevel> loadGradeLevels(Teacher teacher, boolean includeDeleted)
    {
        String query = "";
        String[] query_args = new String[] {};
        // A null teacher means no teacher filter. With includeDeleted also set, the query stays
        // empty and every grade level row is returned.
        if (teacher != null) {
            query = "teacherid=?";
            query_args = new String[]{String.valueOf(teacher.getLocalId())};
        }
        if (! includeDeleted)
            query += query.isEmpty() ? "(flags & 2) = 0" : " AND (flags & 2) = 0";
        return _loadGradeLevels(teacher, query, query_args);
    }

    public ArrayList<GradeLevel> loadModifiedGradeLevels(Teacher teacher, long since) {
        // teacher must be non-null. No bit-2 filter is applied, so rows with bit 2 set that
        // changed after since are included.
        String query = "teacherid=? AND updated>?";
        String[] query_args = new String[]{String.valueOf(teacher.getLocalId()), String.valueOf(since)};
        return _loadGradeLevels(teacher, query, query_args);
    }

    private ArrayList<GradeLevel> _loadGradeLevels(Teacher teacher, String query, String[] query_args) {
        ArrayList<GradeLevel> gradeLevels = new ArrayList<>();
        // Rows are fetched in _index order, but the final order is set by the Legend.Comparator
        // sort below.
        Cursor cursor = getDb().query("gradelevel", DbContract.GradeLevelTable.QUERY_COLUMNS, query, query_args, null, null, "_index");
        try {
            while (cursor.moveToNext()) {
                int index = cursor.getInt(cursor.getColumnIndex("_index"));
                // Every grade level gets the teacher passed in, which may be null when loading for
                // all teachers.
                GradeLevel gradeLevel = new GradeLevel(teacher, index);
                gradeLevel.initFromCursor(cursor);
                gradeLevel.setLabel(cursor.getString(cursor.getColumnIndex("text")));
                gradeLevel.inflate();
                gradeLevels.add(gradeLevel);
            }
        } finally {
            cursor.close();
        }
        Collections.sort(gradeLevels, new Legend.Comparator());
        return gradeLevels;
    }

    private void loadUserData(User user) {
    }
}
