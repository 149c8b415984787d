package org.zaldatro.trackccforandroid.web;

import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.Calendars;
import org.zaldatro.trackccforandroid.ContactSettings;
import org.zaldatro.trackccforandroid.Dates;
import org.zaldatro.trackccforandroid.DbHelper;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.Aika;
import org.zaldatro.trackccforandroid.objects.AttendanceQuestion;
import org.zaldatro.trackccforandroid.objects.ClassNote;
import org.zaldatro.trackccforandroid.objects.DataObject;
import org.zaldatro.trackccforandroid.objects.Event;
import org.zaldatro.trackccforandroid.objects.EventRegistration;
import org.zaldatro.trackccforandroid.objects.Invitation;
import org.zaldatro.trackccforandroid.objects.Message;
import org.zaldatro.trackccforandroid.objects.MessageFile;
import org.zaldatro.trackccforandroid.objects.Period;
import org.zaldatro.trackccforandroid.objects.Photo;
import org.zaldatro.trackccforandroid.objects.PhotoObject;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.SchoolTerm;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.objects.StudentNote;
import org.zaldatro.trackccforandroid.objects.StudentWebId;
import org.zaldatro.trackccforandroid.objects.User;
import org.zaldatro.trackccforandroid.web.getrequests.*;
import org.zaldatro.trackccforandroid.web.postrequests.*;

/**
 * The sync engine. Requests wait in queues and are sent one at a time on this thread, posts first,
 * then gets, user data updates and images; AsyncWebRequest runs them synchronously here and hands
 * the result to the main thread. Each result is broadcast with the action WebService's class name
 * and the extras "eventtype" (the RequestType name) and "error".
 */
public class WebService extends HandlerThread {

    /**
     * The constants keep the default toString(), the constant's name, which is the endpoint name
     * (see PostRequest.run) and the "eventtype" of the broadcasts.
     */
    public enum RequestType {
        ChangeEmail(PostChangeEmailResponse.class),
        ChangePassword(PostChangePasswordResponse.class),
        ContactTeacher(PostContactTeacherResponse.class),
        CreateAccount(GetAccountRequest.GetAccountResponse.class),
        DeleteAccount(DeleteAccountRequest.DeleteAccountResponse.class),
        DeleteDeviceToken(SendDeviceTokenRequest.SendDeviceTokenResponse.class),
        DeletePermitStudent(PostDeletePermitStudentResponse.class),
        GetAccountInfo(GetAccountRequest.GetAccountResponse.class),
        GetAllParentInvitations(GetAllInvitationsRequest.Response.class),
        GetAllSchoolEvents(GetAllSchoolEventsRequest.Response.class),
        GetAllSchoolStudents(GetAllSchoolStudentsRequest.Response.class),
        GetAllStudentInvitations(GetAllInvitationsRequest.Response.class),
        GetAllTeachersData(GetAllTeachersDataRequest.Response.class),
        GetAppVersion(org.zaldatro.trackccforandroid.web.getrequests.GetAppVersion.GetAppVersionResponse.class),
        GetAttendanceQuestions(org.zaldatro.trackccforandroid.web.getrequests.GetAttendanceQuestions.Response.class),
        GetClassStudents(GetClassStudentsRequest.ClassStudentsResponse.class),
        GetClassTeachers(GetClassTeachersRequest.Response.class),
        GetContactNotify(GetContactNotifyRequest.GetContactNotifyResponse.class),
        GetImage(GetImageRequest.GetImageResponse.class),
        GetMessageFile(GetMessageFileRequest.Response.class),
        GetMessages(GetMessagesRequest.Response.class),
        GetNonEmailAccount(GetNonEmailAccountRequest.Response.class),
        GetParentDataUpdates(GetParentDataUpdatesRequest.Response.class),
        GetParentInvitation(GetInvitationsRequest.InvitationsResponse.class),
        GetProTrial(GetProTrialRequest.Response.class),
        GetSchoolDataUpdates(GetSchoolDataUpdatesRequest.Response.class),
        GetSchoolStudentReportData(GetSchoolStudentReportDataRequest.Response.class),
        GetSchoolStudents(GetSchoolStudentsRequest.Response.class),
        GetSchoolTeachers(GetSchoolTeachersRequest.Response.class),
        GetSchoolTerms(GetSchoolTermsRequest.Response.class),
        GetSelfDataUpdates(GetSelfDataUpdatesRequest.Response.class),
        GetStudentInvitation(GetInvitationsRequest.InvitationsResponse.class),
        GetTeacherClasses(GetTeacherClassesRequest.TeacherClassesResponse.class),
        GetTeacherDataUpdates(GetTeacherDataUpdatesRequest.Response.class),
        GetTeacherStudentEvents(GetTeacherStudentEventsRequest.Response.class),
        GetUserToken(org.zaldatro.trackccforandroid.web.getrequests.GetUserToken.Response.class),
        Login(GetAccountRequest.GetAccountResponse.class),
        MakeTeacherFree(MakeTeacherFreeResponse.class),
        PostAttendance(PostAttendanceResponse.class),
        PostAttendanceQuestions(org.zaldatro.trackccforandroid.web.postrequests.PostAttendanceQuestions.Response.class),
        PostBugReport(PostFeedbackResponse.class),
        PostColleagueInvitation(PostInvitationResponse.class),
        PostContactNotify(PostContactNotifyResponse.class),
        PostFeatureRequest(PostFeedbackResponse.class),
        PostImage(PostImageResponse.class),
        PostLogException(PostLogExceptionRequest.Response.class),
        PostMakeSchoolFree(org.zaldatro.trackccforandroid.web.postrequests.PostMakeSchoolFree.Response.class),
        PostMessageFile(PostMessageFileRequest.Response.class),
        PostMessages(PostMessagesRequest.Response.class),
        PostNonEmailAccount(org.zaldatro.trackccforandroid.web.postrequests.PostNonEmailAccount.Response.class),
        PostParentInvitation(PostInvitationResponse.class),
        PostReadMessages(PostReadMessagesRequest.Response.class),
        PostSchoolData(PostSchoolDataResponse.class),
        PostSchoolSettings(PostSchoolSettingsRequest.Response.class),
        PostSchoolTerms(org.zaldatro.trackccforandroid.web.postrequests.PostSchoolTerms.Response.class),
        PostStudentAccount(PostStudentAccountResponse.class),
        PostStudentData(PostStudentDataRequest.Response.class),
        PostStudentInvitation(PostInvitationResponse.class),
        PostTeacherData(PostTeacherDataResponse.class),
        RemoveTeacherFromSchool(PostRemoveTeacherFromSchoolResponse.class),
        ResetPassword(PostResetPasswordResponse.class),
        SendDeviceToken(SendDeviceTokenRequest.SendDeviceTokenResponse.class),
        SendVerify(PostVerifyResponse.class),
        SuggestApp(PostSuggestAppResponse.class),
        Verify(PostVerifyEmailResponse.class);

        private final Class<?> mResponseClass;

        RequestType(Class<?> responseClass) { mResponseClass = responseClass; }

        public Class<?> getResponseClass() { return mResponseClass; }
    }

    public static class RequestHandler {
        /**
         * The role, the school teacher id in a school context, and the current term: Term=<uuid>,
         * or SchoolYear=<name> for a school year.
         */
        public static ArrayList<String> getCommonParams(User user, boolean isSchool) {
            App app = App.getInstance();
            ArrayList<String> params = new ArrayList<>();
            params.add("Role=" + (app.isAdminAsTeacher() ? "ADMINASTEACHER" : app.isOtherTeacher() ? "SCHOOL" : app.getCurrentRole().toString()));
            if (isSchool)
                params.add("TeacherId=" + app.getSchoolTeacherWebId());
            String termName = user.getCurrentTermName();
            String uuid = termName != null ? user.uuidFromTermName(termName) : null;
            if (uuid != null)
                params.add("Term=" + WebUtils.URLEncode(uuid));
            else if (termName != null)
                params.add("SchoolYear=" + WebUtils.URLEncode(termName));
            return params;
        }
    }

    /**
     * The server stamp (UpMs) of the last data download: sent as LastUpMs and as the posts' UpMs.
     */
    public static long getLastUpdated() {
        User user = App.getInstance().getCurrentUser();
        return user != null ? user.getLastDownloadTime() : Calendars.distantPast();
    }

    /**
     * After a write the server says whether others changed the data (SyncRequired); if not, the
     * local data is current up to its stamp.
     */
    public static void updateSyncState(long upMs, boolean syncRequired) {
        App app = App.getInstance();
        User user = app.getCurrentUser();
        if (user == null)
            return;
        if (syncRequired)
            app.getWebService().getUserDataUpdates();
        else if (user.getLastDownloadTime() > Calendars.distantPast()) {
            user.setLastDownloadTime(upMs);
            user.save();
        }
    }

    // Queued sends by key; a send still waiting under the same key is not queued twice, since it
    // reads the data when it runs. mPosts also guards all four queues.
    private final LinkedHashMap<Object, Runnable> mPosts = new LinkedHashMap<>();
    private final LinkedHashMap<Object, Runnable> mGets = new LinkedHashMap<>();
    private final LinkedHashMap<Object, Runnable> mUserDataUpdates = new LinkedHashMap<>();
    private final LinkedHashMap<Object, Runnable> mGetImages = new LinkedHashMap<>();
    private final HashMap<WebRequest, ArrayList<Runnable>> mAfter = new HashMap<>();
    private boolean mEnableUserDataUpdates = true;
    private Handler mHandler;

    public WebService(String name) {
        super(name);
    }

    public void setEnableUserDataUpdates(boolean enable) { mEnableUserDataUpdates = enable; }

    public void clearPosts() { _clear(mPosts); }

    public void clearGets() { _clear(mGets); _clear(mGetImages); }

    public void clearGetImages() { _clear(mGetImages); }

    public void clearUserDataUpdates() { _clear(mUserDataUpdates); }

    public void getAppVersion() {
        _queue(mGets, RequestType.GetAppVersion, () -> _run(new GetAppVersion(), null));
    }

    public void getAccountInfo() {
        _queue(mGets, RequestType.GetAccountInfo, () -> {
            GetRequest request = new GetRequest();
            request.setRequestType(RequestType.GetAccountInfo);
            _run(request, null);
        });
    }

    /**
     * Fetches the current role's data changes since the last download. WebUserData broadcasts
     * "userdataupdates_processed" when they are processed.
     */
    public void getUserDataUpdates() {
        App app = App.getInstance();
        if (!mEnableUserDataUpdates || app.getCurrentUser() == null || !app.hasAccount() ||
                app.isSuspendUserDataUpdates() || app.isGettingUserDataUpdates())
            return;
        app.setGettingUserDataUpdates(true);
        _queue(mUserDataUpdates, "UserDataUpdates", () -> {
            User user = app.getCurrentUser();
            if (user == null)
                return;
            GetRequest request = app.isAdmin() ? new GetSchoolDataUpdatesRequest() : app.isTeacher() ?
                    new GetTeacherDataUpdatesRequest() : app.isParent() ? new GetParentDataUpdatesRequest() : new GetSelfDataUpdatesRequest();
            user.setTermNameForDownload(user.getCurrentTermName());
            ArrayList<String> params = RequestHandler.getCommonParams(user, app.isAdmin() || app.isSchoolTeacher());
            params.add("LastUpMs=" + getLastUpdated());
            _run(request, null, params.toArray(new String[0]));
        });
    }

    public void postUserData() {
        App app = App.getInstance();
        if (app.isAdmin())
            postSchoolData();
        else if (app.isTeacher())
            postTeacherData();
        else if (app.isStudent())
            postStudentData();
    }

    public void postTeacherData() { _postUserData(RequestType.PostTeacherData); }

    public void postSchoolData() { _postUserData(RequestType.PostSchoolData); }

    public void postStudentData() { _postUserData(RequestType.PostStudentData); }

    /**
     * A new object that never had an image has none to send. The queue keeps the image after the
     * data post that creates the object.
     */
    public void postImage(PhotoObject object, boolean isNew) {
        if (!isNew || object.hasImage())
            _queue(mPosts, Arrays.asList(RequestType.PostImage, object), () -> _post(null, null).postImage(object));
    }

    public void postImageAfterRequestCompletes(WebRequest request, PhotoObject object) {
        _after(request, () -> postImage(object, false));
    }

    public void deleteDbObjectAfterRequestCompletes(WebRequest request, DataObject object) {
        _after(request, () -> _delete(object));
    }

    public void getImage(PhotoObject object, Photo.ImageSize size) {
        _queue(mGetImages, Arrays.asList(object.getImageType(), object.getLocalId(), size), () -> {
            GetImageRequest request = new GetImageRequest();
            request.setImageSize(size);
            String imageType = object.getImageType().toString();
            String imageId = Long.toString(object.getWebId());
            long date = 0;
            if (object instanceof Invitation) {
                // a contact shows the photo of its account
                imageType = PhotoObject.ImageType.User.toString();
                imageId = Long.toString(((Invitation) object).getWebUserId());
            } else if (object instanceof ClassNote) {
                imageId = Long.toString(((ClassNote) object).getSchoolClass().getWebId());
                date = ((ClassNote) object).getDate();
            } else if (object instanceof StudentNote) {
                StudentNote note = (StudentNote) object;
                imageId = note.getSchoolClass().getWebId() + "_" + note.getStudent().getWebId();
                date = note.getDate();
            }
            _run(request, object, "ImageType_2=" + imageType, "ImageId=" + imageId, "ImageSize=" + size,
                    "ImageDate=" + (date != 0 ? WebUtils.URLEncode(Dates.toStringWithDateOnly(date)) : ""));
        });
    }

    public void postInvitation(Invitation invitation, WebRequest.WebRequestListener listener) {
        _queue(mPosts, new Object(), () -> _post(listener, null).sendInvitation(invitation.getStudent(), invitation));
    }

    public void getStudentInvitations(Student student) { _getInvitations(student, Invitation.InvitationType.Student); }

    public void getParentInvitations(Student student) { _getInvitations(student, Invitation.InvitationType.Parent); }

    public void getNonEmailAccount(Student student) {
        _queue(mGets, Arrays.asList(RequestType.GetNonEmailAccount, student), () ->
                _run(new GetNonEmailAccountRequest(), student, "StudentId=" + student.getWebId(), "UUID=" + student.getUuid()));
    }

    /**
     * The answer goes to the listener the invitation carries.
     */
    public void postNonEmailAccount(Invitation invitation) {
        _queue(mPosts, new Object(), () -> _post(invitation.getListener(), invitation).postNonEmailAccount(invitation));
    }

    public void postStudentAccount(String action) {
        _queue(mPosts, new Object(), () -> _post(null, null).postStudentAccount(action));
    }

    public void postSchoolSettings() {
        _queue(mPosts, RequestType.PostSchoolSettings, () -> _post(null, null).postSchoolSettings());
    }

    public void postSchoolTerms() {
        _queue(mPosts, RequestType.PostSchoolTerms, () -> _post(null, null).postSchoolTerms());
    }

    public void removeTeacherFromSchool(long teacherId, WebRequest.WebRequestListener listener) {
        _queue(mPosts, new Object(), () -> _post(listener, null).removeTeacherFromSchool((int) teacherId));
    }

    public void deletePermitStudent(StudentWebId permitted) {
        _queue(mPosts, new Object(), () -> _post(permitted.getWebRequestListener(), null).deletePermitStudent(permitted));
    }

    // The delete form of PostTeacherData: the student leaves the user's current class.
    public void sendDeleteStudent(User user, Student student) {
        SchoolClass schoolClass = user.getSchoolClass();
        _queue(mPosts, new Object(), () -> {
            PostRequest request = _post(null, student);
            request.deleteClassObject(user, student.getLocalId(), schoolClass.getLocalId(), request);
        });
    }

    public void sendDeleteSchoolClass(User user, SchoolClass schoolClass) {
        _queue(mPosts, new Object(), () -> {
            PostRequest request = _post(null, schoolClass);
            request.deleteClassObject(user, 0, schoolClass.getLocalId(), request);
        });
    }

    public void getMessages() {
        _queue(mGets, RequestType.GetMessages, () -> {
            User user = App.getInstance().getCurrentUser();
            if (user != null)
                _run(new GetMessagesRequest(), null, "Role=" + Message.myMessagingRole(), "UserId=" + Message.myMessagingId(),
                        "LastUpMs=" + user.getLastMessagesDownloadTime());
        });
    }

    public void postMessages() {
        _queue(mPosts, RequestType.PostMessages, () -> {
            User user = App.getInstance().getCurrentUser();
            if (user != null) {
                PostRequest request = _post(null, null);
                request.postMessages(user, request);
            }
        });
    }

    public void postReadMessages(ArrayList<Message> messages) {
        _queue(mPosts, new Object(), () -> _post(null, messages).postReadMessages(messages, null));
    }

    public void postMessageFile(MessageFile messageFile) {
        _queue(mPosts, new Object(), () -> _post(null, messageFile).postMessageFile(messageFile));
    }

    public void getMessageFile(MessageFile.ImageReceiver receiver) {
        _queue(mGets, new Object(), () -> _run(new GetMessageFileRequest(), receiver, "UUID=" + receiver.getUuid()));
    }

    public void getContactNotify() {
        _queue(mGets, RequestType.GetContactNotify, () ->
                _run(new GetContactNotifyRequest(), null, "Role=" + App.getInstance().getCurrentRole()));
    }

    public void getUserToken() {
        _queue(mGets, RequestType.GetUserToken, () -> _run(new GetUserToken(), null));
    }

    public void sendDeviceToken() {
        _queue(mGets, RequestType.SendDeviceToken, () -> {
            App app = App.getInstance();
            if (app.getDeviceToken() != null)
                _run(new SendDeviceTokenRequest(), null, "UDID=" + WebUtils.URLEncode(app.deviceId()),
                        "DeviceToken=" + WebUtils.URLEncode(app.getDeviceToken()));
        });
    }

    /**
     * Called by logout, which then clears the queues and commits the last account that
     * DeleteDeviceToken signs with; so it runs after logout on the main thread, outside the queues.
     */
    public void deleteDeviceToken() {
        new Handler(Looper.getMainLooper()).post(() -> {
            GetRequest request = new SendDeviceTokenRequest();
            request.setRequestType(RequestType.DeleteDeviceToken);
            _run(request, null, "UDID=" + WebUtils.URLEncode(App.getInstance().deviceId()));
        });
    }

    /**
     * private
     */
    private void _queue(LinkedHashMap<Object, Runnable> queue, Object key, Runnable send) {
        synchronized (mPosts) {
            if (queue.containsKey(key))
                return;
            queue.put(key, send);
            if (mHandler == null)
                mHandler = new Handler(getLooper());
        }
        mHandler.post(this::_sendNext);
    }

    private void _sendNext() {
        Runnable send = null;
        synchronized (mPosts) {
            for (LinkedHashMap<Object, Runnable> queue : Arrays.asList(mPosts, mGets, mUserDataUpdates, mGetImages)) {
                Iterator<Runnable> it = queue.values().iterator();
                if (it.hasNext()) {
                    send = it.next();
                    it.remove();
                    break;
                }
            }
        }
        try {
            if (send != null)
                send.run();
        }
        catch (Exception e) {
            Log.e("WebService", String.format("send: %s", e.getLocalizedMessage()), e);
            WebUtils.postException("WebService", e);
        }
    }

    private void _clear(LinkedHashMap<Object, Runnable> queue) {
        synchronized (mPosts) {
            queue.clear();
        }
    }

    private void _after(WebRequest request, Runnable action) {
        synchronized (mAfter) {
            ArrayList<Runnable> actions = mAfter.get(request);
            if (actions == null)
                mAfter.put(request, actions = new ArrayList<>());
            actions.add(action);
        }
    }

    private PostRequest _post(WebRequest.WebRequestListener next, Object context) {
        PostRequest request = new PostRequest();
        request.setListener(new Relay(next));
        request.setUserContext(context);
        return request;
    }

    private void _run(GetRequest request, Object context, String... params) {
        request.setListener(new Relay(null));
        request.setUserContext(context);
        request.run(params);
    }

    private void _getInvitations(Student student, Invitation.InvitationType type) {
        _queue(mGets, Arrays.asList(type, student), () -> {
            GetInvitationsRequest request = new GetInvitationsRequest();
            request.setType(type);
            _run(request, student, "StudentId=" + student.getWebId(), "UUID=" + student.getUuid());
        });
    }

    // Sent only when the user changed something since the last upload and has downloaded once;
    // decided when asked, as callers may reset the download time right after (setup wizard).
    private void _postUserData(RequestType type) {
        User caller = App.getInstance().getCurrentUser();
        if (caller == null || !caller.shouldPostUserData())
            return;
        _queue(mPosts, type, () -> {
            _awaitMainThread();
            User user = App.getInstance().getCurrentUser();
            if (user == null)
                return;
            PostRequest request = _post(null, null);
            if (type == RequestType.PostTeacherData)
                request.postTeacherData(user, request);
            else if (type == RequestType.PostSchoolData)
                request.postSchoolData(user, request);
            else
                request.postStudentData(user, request);
        });
    }

    // A data post is built between two tasks of the main thread, as one made there is: a screen's
    // save that has written an object but not yet handed it to its owner (a new class reaches the
    // teacher in the home's result) is over, so the post's upload time doesn't pass over it.
    private static void _awaitMainThread() {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        new Handler(Looper.getMainLooper()).post(done::countDown);
        try {
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // Grading symbols, grade levels and property legends have no delete; they stay marked deleted.
    private static void _delete(DataObject object) {
        DbHelper db = App.getInstance().getDb();
        if (object instanceof Aika)
            db.deleteAika((Aika) object);
        else if (object instanceof StudentNote)
            db.deleteStudentNote((StudentNote) object);
        else if (object instanceof ClassNote)
            db.deleteClassNote((ClassNote) object);
        else if (object instanceof Event)
            Event.delete((Event) object);
        else if (object instanceof EventRegistration)
            db.deleteEventRegistration((EventRegistration) object);
        else if (object instanceof AttendanceQuestion)
            AttendanceQuestion.delete((AttendanceQuestion) object);
        else if (object instanceof SchoolTerm)
            SchoolTerm.delete((SchoolTerm) object);
        else if (object instanceof Period)
            Period.delete((Period) object);
        else if (object instanceof Student)
            Student.delete((Student) object);
        else if (object instanceof SchoolClass)
            SchoolClass.delete((SchoolClass) object);
    }

    private static void _downloaded(User user, long upMs) {
        user.setLastDownloadTime(upMs);
        user.save();
    }

    // A failed download ends the sync as WebUserData.onFinish does, flagged as an error.
    private static Intent _updatesFailed(boolean ok, Intent intent) {
        if (ok)
            return null;
        App app = App.getInstance();
        app.setProcessingUserDataUpdates(false);
        app.setGettingUserDataUpdates(false);
        app.dismissSyncPopup();
        intent.putExtra("eventtype", "userdataupdates_processed");
        intent.putExtra("hadupdates", false);
        return intent;
    }

    // A written upload: the upload time moves on (not for the delete form, which carries its
    // object as context and sends nothing else), then the sync state follows the answer.
    private static boolean _uploaded(User user, Object context, int status, long upMs, boolean syncRequired) {
        if (status != 0)
            return false;
        if (context == null) {
            user.setLastUploadTime(user.getPendingUploadTime());
            user.save();
        }
        updateSyncState(upMs, syncRequired);
        return true;
    }

    /**
     * Runs on the main thread: stores the result, runs the actions queued for a successful
     * request, tells the caller's listener and broadcasts.
     */
    private void _done(WebRequest request, Object result, String error, WebRequest.WebRequestListener next) {
        App app = App.getInstance();
        User user = app.getCurrentUser();
        boolean isGet = request instanceof GetRequest;
        RequestType type = isGet ? ((GetRequest) request).getRequestType() : ((PostRequest) request).getRequestType();
        Object context = isGet ? ((GetRequest) request).getUserContext() : ((PostRequest) request).getUserContext();
        ArrayList<Runnable> after;
        synchronized (mAfter) {
            after = mAfter.remove(request);
        }
        boolean ok = error == null && result != null && (user != null || type == RequestType.GetAppVersion);
        Intent intent = new Intent(WebService.class.getName());
        intent.putExtra("eventtype", type.toString());
        switch (type) {
            case GetAppVersion:
                if (ok)
                    app.setLatestAppVersion(((GetAppVersion.GetAppVersionResponse) result).LatestAppVersion);
                break;
            case GetAccountInfo: {
                // AsyncWebRequest stores the account and broadcasts GetAccountInfo itself
                intent = null;
                GetAccountRequest.GetAccountResponse response = (GetAccountRequest.GetAccountResponse) result;
                if (ok && response.Status == 0)
                    updateSyncState(response.UpMs, response.SyncRequired);
                break;
            }
            case GetTeacherDataUpdates:
                if (ok) {
                    GetTeacherDataUpdatesRequest.Response response = (GetTeacherDataUpdatesRequest.Response) result;
                    _downloaded(user, response.UpMs);
                    // a full update replaces the local data (and clears the posts): nothing of it
                    // is left to upload, though it carries the server's update times
                    if (response.FullUpdate != null)
                        user.setLastUploadTime(response.UpMs);
                    response.process();
                }
                intent = _updatesFailed(ok, intent);
                break;
            case GetSchoolDataUpdates:
                if (ok) {
                    GetSchoolDataUpdatesRequest.Response response = (GetSchoolDataUpdatesRequest.Response) result;
                    _downloaded(user, response.UpMs);
                    response.process();
                }
                intent = _updatesFailed(ok, intent);
                break;
            case GetParentDataUpdates:
                if (ok) {
                    GetParentDataUpdatesRequest.Response response = (GetParentDataUpdatesRequest.Response) result;
                    boolean allTerms = app.isListAllTerm();
                    response.process();
                    // A full update that WebUserData skipped (it turned the all-terms listing off and
                    // asked again) keeps the download time, so that the new request gets it again.
                    if (response.FullUpdate == null || !allTerms || app.isListAllTerm())
                        _downloaded(user, response.UpMs);
                }
                intent = _updatesFailed(ok, intent);
                break;
            case GetSelfDataUpdates:
                if (ok) {
                    GetSelfDataUpdatesRequest.Response response = (GetSelfDataUpdatesRequest.Response) result;
                    boolean allTerms = app.isListAllTerm();
                    response.process();
                    // A full update that WebUserData skipped (it turned the all-terms listing off and
                    // asked again) keeps the download time, so that the new request gets it again.
                    if (response.FullUpdate == null || !allTerms || app.isListAllTerm())
                        _downloaded(user, response.UpMs);
                }
                intent = _updatesFailed(ok, intent);
                break;
            case GetMessages:
                if (ok)
                    ((GetMessagesRequest.Response) result).process();
                break;
            case GetMessageFile:
                if (ok)
                    ((GetMessageFileRequest.Response) result).process((MessageFile.ImageReceiver) context);
                break;
            case GetImage:
                // GetImageResponse broadcasts the downloaded image itself
                intent = null;
                if (ok && ((GetImageRequest.GetImageResponse) result).Status == 0)
                    ((GetImageRequest.GetImageResponse) result).processImage((PhotoObject) context, (GetRequest) request);
                break;
            case GetContactNotify: {
                GetContactNotifyRequest.GetContactNotifyResponse response = (GetContactNotifyRequest.GetContactNotifyResponse) result;
                if (ok = ok && response.Status == 0 && user.getContact() != null) {
                    ContactSettings settings = user.getContact().getSettings();
                    settings.setFeatures(response);
                    settings.save();
                }
                break;
            }
            case GetNonEmailAccount:
                if (ok) {
                    ((Student) context).setNonEmail(((GetNonEmailAccountRequest.Response) result).NonEmail);
                    ((Student) context)._save();
                }
                break;
            case GetStudentInvitation:
            case GetParentInvitation: {
                Invitation.InvitationType invitationType = type == RequestType.GetParentInvitation ?
                        Invitation.InvitationType.Parent : Invitation.InvitationType.Student;
                if (ok)
                    GetInvitationsRequest.updateStudentInvitations((Student) context, invitationType, (GetInvitationsRequest.InvitationsResponse) result);
                intent.putExtra("invitationtype", invitationType.toString());
                intent.putExtra("studentid", ((Student) context).getLocalId());
                break;
            }
            case GetUserToken:
                intent.putExtra("usertoken", ok ? ((GetUserToken.Response) result).Token : null);
                break;
            case PostTeacherData: {
                PostTeacherDataResponse response = (PostTeacherDataResponse) result;
                ok = ok && _uploaded(user, context, response.Status, response.UpMs, response.SyncRequired);
                break;
            }
            case PostSchoolData: {
                PostSchoolDataResponse response = (PostSchoolDataResponse) result;
                ok = ok && _uploaded(user, context, response.Status, response.UpMs, response.SyncRequired);
                break;
            }
            case PostStudentData: {
                PostStudentDataRequest.Response response = (PostStudentDataRequest.Response) result;
                ok = ok && _uploaded(user, context, response.Status, response.UpMs, response.SyncRequired);
                break;
            }
            case PostImage: {
                PostImageResponse response = (PostImageResponse) result;
                if (ok = ok && response.Status == 0)
                    updateSyncState(response.UpMs, response.SyncRequired);
                break;
            }
            case PostMessages:
                if (ok = ok && ((PostMessagesRequest.Response) result).Status == 0) {
                    user.setLastMessagesUploadTime(user.getPendingMessagesUploadTime());
                    user.save();
                }
                break;
            case PostReadMessages:
                if (ok = ok && ((PostReadMessagesRequest.Response) result).Status == 0) {
                    @SuppressWarnings("unchecked")
                    ArrayList<Message> messages = (ArrayList<Message>) context;
                    for (Message message : messages) {
                        message.setRead(true);
                        message._save();
                    }
                }
                break;
            case PostMessageFile:
                if (ok = ok && ((PostMessageFileRequest.Response) result).Status == 0) {
                    ((MessageFile) context).setUploaded(true);
                    ((MessageFile) context).save();
                }
                break;
        }
        if (ok && after != null) {
            for (Runnable action : after)
                action.run();
        }
        if (next != null) {
            if (error == null)
                next.webRequestCompleted(request, result);
            else
                next.webRequestFailed(request, error);
        }
        if (intent != null) {
            intent.putExtra("error", !ok);
            app.sendBroadcast(intent);
        }
    }

    /**
     * Each request's listener: the result is handled here first, on the main thread (a sample
     * account's answer comes on this thread), then passed on to the caller's listener, if any.
     */
    private class Relay implements WebRequest.WebRequestListener {
        private final WebRequest.WebRequestListener mNext;

        Relay(WebRequest.WebRequestListener next) { mNext = next; }

        @Override
        public void webRequestCompleted(WebRequest request, Object result) { _onMain(() -> _done(request, result, null, mNext)); }

        @Override
        public void webRequestFailed(WebRequest request, String errorMessage) { _onMain(() -> _done(request, null, errorMessage, mNext)); }

        private void _onMain(Runnable runnable) {
            if (Utils.isMainThread())
                runnable.run();
            else
                new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
