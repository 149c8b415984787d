/*
 * Builds and sends one JSON POST to the web service for each instance. Each public request method
 * checks and sets the inherited started flag, records a RequestType, stores a body object and
 * calls run. The RequestType chooses both the endpoint URL and the response class. run hands the
 * work to an AsyncWebRequest, which calls back here to get the body, to parse the reply into the
 * type's response class, and to report completion or failure to the attached listener. userContext
 * carries an extra caller value, such as a photo, invitation or id, back to the listener with the
 * result.
 */
package org.zaldatro.trackccforandroid.web;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.ContactSettings;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.activities.FeedbackActivity.FeedbackType;
import org.zaldatro.trackccforandroid.objects.Attendance;
import org.zaldatro.trackccforandroid.objects.Invitation;
import org.zaldatro.trackccforandroid.objects.Message;
import org.zaldatro.trackccforandroid.objects.MessageFile;
import org.zaldatro.trackccforandroid.objects.PhotoObject;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.objects.StudentWebId;
import org.zaldatro.trackccforandroid.objects.User;
import org.zaldatro.trackccforandroid.web.WebService.RequestType;
import org.zaldatro.trackccforandroid.web.postrequests.MakeTeacherFreeRequest;
import org.zaldatro.trackccforandroid.web.postrequests.PostAttendanceQuestions;
import org.zaldatro.trackccforandroid.web.postrequests.PostAttendanceRequest;
import org.zaldatro.trackccforandroid.web.postrequests.PostChangeEmailRequest;
import org.zaldatro.trackccforandroid.web.postrequests.PostChangePasswordRequest;
import org.zaldatro.trackccforandroid.web.postrequests.PostContactNotifyRequest;
import org.zaldatro.trackccforandroid.web.postrequests.PostContactTeacherRequest;
import org.zaldatro.trackccforandroid.web.postrequests.PostDeletePermitStudentRequest;
import org.zaldatro.trackccforandroid.web.postrequests.PostFeedbackRequest;
import org.zaldatro.trackccforandroid.web.postrequests.PostImageRequest;
import org.zaldatro.trackccforandroid.web.postrequests.PostInvitationRequest;
import org.zaldatro.trackccforandroid.web.postrequests.PostInvitationResponse;
import org.zaldatro.trackccforandroid.web.postrequests.PostLogExceptionRequest;
import org.zaldatro.trackccforandroid.web.postrequests.PostMakeSchoolFree;
import org.zaldatro.trackccforandroid.web.postrequests.PostMessageFileRequest;
import org.zaldatro.trackccforandroid.web.postrequests.PostMessagesRequest;
import org.zaldatro.trackccforandroid.web.postrequests.PostNonEmailAccount;
import org.zaldatro.trackccforandroid.web.postrequests.PostReadMessagesRequest;
import org.zaldatro.trackccforandroid.web.postrequests.PostRemoveTeacherFromSchoolRequest;
import org.zaldatro.trackccforandroid.web.postrequests.PostResetPasswordRequest;
import org.zaldatro.trackccforandroid.web.postrequests.PostSchoolDataRequest;
import org.zaldatro.trackccforandroid.web.postrequests.PostSchoolSettingsRequest;
import org.zaldatro.trackccforandroid.web.postrequests.PostSchoolTerms;
import org.zaldatro.trackccforandroid.web.postrequests.PostStudentAccountRequest;
import org.zaldatro.trackccforandroid.web.postrequests.PostStudentDataRequest;
import org.zaldatro.trackccforandroid.web.postrequests.PostSuggestAppRequest;
import org.zaldatro.trackccforandroid.web.postrequests.PostTeacherDataRequest;
import org.zaldatro.trackccforandroid.web.postrequests.PostVerifyEmailRequest;
import org.zaldatro.trackccforandroid.web.postrequests.PostVerifyRequest;

/**
 * Instances are single-use: once a request method sets started, every later call returns false and
 * sends nothing.
 */
public class PostRequest extends WebRequest {

    /**
     * Set by each request method before run. run builds the URL from its name, and the callbacks
     * use its response class for parsing and error reports.
     */
    private RequestType mRequestType;
    /**
     * Body object for the current request; when it is null, no post data is produced.
     */
    private Object mPostRequest;

    /**
     * Caller-visible value attached to the request so the listener can tell which item a result
     * belongs to; it is not part of the request body.
     */
    private Object userContext;
    /**
     * The cast unboxes, so it only works when an Integer was stored, as removeTeacherFromSchool
     * and setUserContext(int) do. Any other object throws ClassCastException, and null throws
     * NullPointerException.
     */
    public int getIntUserContext() { return (int)userContext; }
    public Object getUserContext() { return userContext; }
    public void setUserContext(Object o) { userContext = o; }
    /**
     * Autoboxes n to an Integer, matching what getIntUserContext expects.
     */
    public void setUserContext(int n) { userContext = n; }

    public RequestType getRequestType() { return mRequestType; }
    public void setRequestType(RequestType mRequestType) {
        this.mRequestType = mRequestType;
    }

    public boolean verifyEmail(String email, String password, String code) {

        // Guard used by every request method: a second call on the same instance returns false and
        // leaves the pending request untouched.
        if(started)
            return false;
        started = true;

        mRequestType = RequestType.Verify;

        mPostRequest = new PostVerifyEmailRequest(email, password, code);

        run();

        return true;
    }

    public boolean requestVerifyCode(String email, String password) {

        if(started)
            return false;
        started = true;

        mRequestType = RequestType.SendVerify;

        mPostRequest = new PostVerifyRequest(email, password);

        run();

        return true;
    }


    /**
     * feedback
     */
    public boolean sendFeedback(FeedbackType feedbackType, String text, String email) {

        if(started)
            return false;

        started = true;

        // Both feedback kinds share PostFeedbackRequest and differ only in request type, and so in
        // endpoint: BugReport goes to PostBugReport, and every other type goes to
        // PostFeatureRequest.
        mRequestType = (feedbackType == FeedbackType.BugReport ?
                                    RequestType.PostBugReport : RequestType.PostFeatureRequest);

        mPostRequest = new PostFeedbackRequest(text, email);

        run();
        return true;
    }


    public boolean contactTeacher(long teacherFor, long teacherId, String subject, String text) {

        if(started)
            return false;

        started = true;

        mRequestType = RequestType.ContactTeacher;

        mPostRequest = new PostContactTeacherRequest(teacherFor, teacherId, subject, text);

        run();
        return true;
    }


    public boolean postSchoolData(User currentUser, WebRequest idRequest) {

        if(started)
            return false;

        started = true;

        mRequestType = RequestType.PostSchoolData;
        // The pending upload time is stamped before the body is built, so it is recorded even when
        // the constructor below throws and false is returned.
        currentUser.setPendingUploadTime(System.currentTimeMillis());
        // Building the body can throw. The catch logs and reports the error and returns false,
        // with started left set, so this instance cannot send again.
        try {
            mPostRequest = new PostSchoolDataRequest(currentUser, idRequest);
            run();
            return true;
        }
        catch(Exception e) {

            Log.e("PostRequest", String.format("postSchoolData: %s", e.getLocalizedMessage()), e);
            WebUtils.postException("PostSchoolData", e);
            return false;
        }
    }


    public boolean postTeacherData(User currentUser, WebRequest idRequest) {

        if(started)
            return false;

        started = true;

        mRequestType = RequestType.PostTeacherData;

        currentUser.setPendingUploadTime(System.currentTimeMillis());

        try {
            mPostRequest = new PostTeacherDataRequest(currentUser, idRequest);
            run();
            return true;
        }
        catch(Exception e) {

            Log.e("PostRequest", String.format("postTeacherData: %s", e.getLocalizedMessage()), e);
            WebUtils.postException("PostTeacherData", e);
            return false;
        }
    }


    public boolean postStudentData(User currentUser, WebRequest idRequest) {

        if(started)
            return false;

        started = true;

        mRequestType = RequestType.PostStudentData;

        currentUser.setPendingUploadTime(System.currentTimeMillis());

        try {
            // Only idRequest goes into the body; currentUser is used here only for the timestamp.
            mPostRequest = new PostStudentDataRequest(idRequest);
            run();
            return true;
        }
        catch(Exception e) {

            Log.e("PostRequest", String.format("postStudentData: %s", e.getLocalizedMessage()), e);
            WebUtils.postException("PostStudentData", e);
            return false;
        }
    }


    public boolean postMessages(User currentUser, WebRequest idRequest) {

        if(started)
            return false;

        started = true;

        mRequestType = RequestType.PostMessages;

        // Stamps the messages timestamp, which is separate from the one the data uploads set.
        currentUser.setPendingMessagesUploadTime(System.currentTimeMillis());

        try {
            // The request collects its own messages. When there are none, false is returned
            // without contacting the server, although started and the timestamp are already set.
            PostMessagesRequest request = new PostMessagesRequest();
            if(request.Messages == null || request.Messages.isEmpty())
                return false;

            mPostRequest = request;
            run();
            return true;
        }
        catch(Exception e) {

            Log.e("PostRequest", String.format("postMessages: %s", e.getLocalizedMessage()), e);
            WebUtils.postException("PostMessages", e);
            return false;
        }
    }


    public boolean postMessageFile(MessageFile messageFile) {

        if(started)
            return false;

        started = true;

        mRequestType = RequestType.PostMessageFile;

        try {
            mPostRequest = new PostMessageFileRequest(messageFile);
            run();
            return true;
        }
        catch(Exception e) {

            Log.e("PostRequest", String.format("postMessageFile: %s", e.getLocalizedMessage()), e);
            WebUtils.postException("PostMessageFile", e);
            return false;
        }
    }


    public boolean postReadMessages(ArrayList<Message> messages, WebRequest idRequest) {

        if(started)
            return false;

        started = true;

        mRequestType = RequestType.PostReadMessages;

        try {
            mPostRequest = new PostReadMessagesRequest(messages);
            run();
            return true;
        }
        catch(Exception e) {

            Log.e("PostRequest", String.format("postReadMessages: %s", e.getLocalizedMessage()), e);
            WebUtils.postException("PostReadMessages", e);
            return false;
        }
    }


    public boolean deleteClassObject(User currentUser, long studentId, long classId, WebRequest idRequest) {

        if(started)
            return false;

        started = true;

        // This reuses the PostTeacherData type, so it hits the same endpoint and expects the same
        // response class. Only the body differs: studentId (0 for a class delete) and classId.
        mRequestType = RequestType.PostTeacherData;

        currentUser.setPendingUploadTime(System.currentTimeMillis());

        try {
            // This constructor form carries only the two ids and idRequest. A failure follows the
            // same log, report and return-false path as postTeacherData.
            mPostRequest = new PostTeacherDataRequest(studentId, classId, idRequest);
            run();
            return true;
        }
        catch(Exception e) {

            Log.e("PostRequest", String.format("deleteStudentFromClass:%s", e.getLocalizedMessage()), e);
            WebUtils.postException("DeleteClassObject", e);
            return false;
        }
    }


    public boolean postImage(PhotoObject photoObject) {

        if(started)
            return false;

        started = true;

        // The photo comes back to the listener through getUserContext, so an upload result can be
        // matched to its PhotoObject.
        userContext = photoObject;

        mRequestType = RequestType.PostImage;

        mPostRequest = new PostImageRequest(photoObject);

        run();
        return true;
    }


    public boolean sendInvitation(Student student, Invitation invitation) {

        // Both the target student and the invitation's own student must be set before anything
        // else. The invitation itself must be non-null, because its getter is called here.
        Utils.assertTrue(student != null);
        Utils.assertTrue(invitation.getStudent() != null);

        if(started)
            return false;

        started = true;

        // Parent invitations go to PostParentInvitation; every other invitation type goes to
        // PostStudentInvitation.
        mRequestType = (invitation.getType() == Invitation.InvitationType.Parent ?
                                    RequestType.PostParentInvitation : RequestType.PostStudentInvitation);

        userContext = invitation;

        // Student-targeted form: the class argument is null, the reverse of the colleague overload
        // below.
        mPostRequest = new PostInvitationRequest(student, null, invitation);

        User currentUser = App.getInstance().getCurrentUser();
        if(currentUser != null) {

            // Sample accounts never reach the server. An empty PostInvitationResponse is delivered
            // to the listener after 100 ms, so the caller follows the same completion path as for
            // a real reply.
            if (currentUser.isSample()) {

                completeAfterDelay(100, new PostInvitationResponse());
            } else
                run();
        }
        return true;
    }


    public boolean sendInvitation(SchoolClass klass, Invitation invitation) {


        if(started)
            return false;

        started = true;

        mRequestType = RequestType.PostColleagueInvitation;

        userContext = invitation;

        // Class-targeted form with no student. It is always routed to PostColleagueInvitation.
        mPostRequest = new PostInvitationRequest(null, klass, invitation);

        User currentUser = App.getInstance().getCurrentUser();
        // Same 100 ms sample-account shortcut as in the student overload.
        if(currentUser.isSample()) {

            completeAfterDelay(100, new PostInvitationResponse());
        }
        else
            run();
        return true;
    }


    public boolean deletePermitStudent(StudentWebId permitted) {

        if(started)
            return false;

        started = true;

        mRequestType = RequestType.DeletePermitStudent;

        // Returned to the listener through getUserContext along with the result.
        userContext = permitted;

        mPostRequest = new PostDeletePermitStudentRequest(permitted);

        run();
        return true;
    }


    public boolean removeTeacherFromSchool(int teacherId) {

        if(started)
            return false;

        started = true;

        mRequestType = RequestType.RemoveTeacherFromSchool;

        // Stored as an Integer, so the listener can read it back with getIntUserContext.
        userContext = teacherId;

        mPostRequest = new PostRemoveTeacherFromSchoolRequest(teacherId);

        run();
        return true;
    }


    public boolean makeTeacherFree() {

        if(started)
            return false;

        started = true;

        mRequestType = RequestType.MakeTeacherFree;

        mPostRequest = new MakeTeacherFreeRequest();

        run();
        return true;
    }


    public boolean makeSchoolFree() {

        if(started)
            return false;

        started = true;

        mRequestType = RequestType.PostMakeSchoolFree;

        mPostRequest = new PostMakeSchoolFree();

        run();
        return true;
    }


    public boolean changeEmail(String email, String password, String newEmail) {

        if(started)
            return false;

        started = true;

        mRequestType = RequestType.ChangeEmail;

        mPostRequest = new PostChangeEmailRequest(email, password, newEmail);

        run();
        return true;
    }


    public boolean changePassword(String email, String nonemailAccount, String currentPassword, String newPassword, int useNonemail) {

        if(started)
            return false;

        started = true;

        mRequestType = RequestType.ChangePassword;

        mPostRequest = new PostChangePasswordRequest(email, nonemailAccount, currentPassword, newPassword, useNonemail);

        run();
        return true;
    }


    public boolean resetPassword(String email) {

        if(started)
            return false;

        started = true;

        mRequestType = RequestType.ResetPassword;

        mPostRequest = new PostResetPasswordRequest(email);

        run();
        return true;
    }


    public boolean suggestApp(String subject) {

        if(started)
            return false;

        started = true;

        mRequestType = RequestType.SuggestApp;

        mPostRequest = new PostSuggestAppRequest(subject);

        run();
        return true;
    }


    public boolean postContactNotify(ContactSettings object) {

        if(started)
            return false;

        started = true;

        mRequestType = RequestType.PostContactNotify;

        mPostRequest = new PostContactNotifyRequest(object);

        run();
        return true;
    }


    public boolean postStudentAccount(String username) {

        if(started)
            return false;

        started = true;

        mRequestType = RequestType.PostStudentAccount;

        mPostRequest = new PostStudentAccountRequest(username);

        run();
        return true;
    }


    public boolean postAttendance(Attendance attendance, boolean scannedQR) {

        if(started)
            return false;

        started = true;

        mRequestType = RequestType.PostAttendance;

        mPostRequest = new PostAttendanceRequest(attendance, scannedQR);

        run();
        return true;
    }



    public boolean postSchoolTerms() {

        if(started)
            return false;

        started = true;

        mRequestType = RequestType.PostSchoolTerms;

        mPostRequest = new PostSchoolTerms();

        run();
        return true;
    }


    public boolean postSchoolSettings() {

        if(started)
            return false;

        started = true;

        mRequestType = RequestType.PostSchoolSettings;

        mPostRequest = new PostSchoolSettingsRequest();

        run();
        return true;
    }



    public boolean postNonEmailAccount(Invitation invitation) {

        if(started)
            return false;

        started = true;

        mRequestType = RequestType.PostNonEmailAccount;

        mPostRequest = new PostNonEmailAccount(invitation);

        run();
        return true;
    }


    public boolean postAttendanceQuestions(SchoolClass klass, WebRequest idRequest) {

        if(started)
            return false;

        started = true;

        mRequestType = RequestType.PostAttendanceQuestions;

        mPostRequest = new PostAttendanceQuestions(klass, idRequest);

        run();
        return true;
    }




    public boolean postLogException(String tag, Throwable ex, final String html) {

        if(started)
            return false;

        started = true;

        mRequestType = RequestType.PostLogException;

        PostLogExceptionRequest request = new PostLogExceptionRequest(tag, ex, html);

        mPostRequest = request;

        // shouldPost lets the request object skip the upload. In that case nothing is sent, but
        // true is still returned and started stays set.
        if(request.shouldPost()) {
            run();

            // In review mode a toast confirms the post. It is posted to the main looper because
            // this method may run on a background thread, where a Toast cannot be shown directly.
            if(App.getInstance().isReviewMode()) {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(() -> Toast.makeText(App.getContext(), "Exception posted!", Toast.LENGTH_LONG).show());
            }
        }
        return true;
    }


    @Override
    public void run(String... strings) {

        // Clears the error left by any earlier attempt, so asyncWebRequestCompleted judges only
        // this run.
        ex = null;
        // A new AsyncWebRequest is created for each run and told whether run was called on the
        // main thread.
        asyncWebRequest = new AsyncWebRequest(this, Utils.isMainThread());
        asyncWebRequest.setParseResponse(true);
        asyncWebRequest.setRequestType(mRequestType);

        // The endpoint name is the enum constant's toString. For example, RequestType.PostImage
        // gives the URL for method "PostImage".
        String url = WebUtils.urlForMethod(mRequestType.toString());
        Log.d("POST", url);
        asyncWebRequest.execute(url);
    }


    /**
     * private
     */
    private void completeAfterDelay(long delay, final Object content) {

        // new Handler() binds to the calling thread's Looper, so this must be called on a thread
        // that has one, normally the main thread.
        new Handler().postDelayed(() -> {

            // The listener is checked when the delay ends, not when the task is scheduled, because
            // onDetach may clear it in between.
            if(listener != null)
                listener.webRequestCompleted(PostRequest.this, content);
        }, delay);
    }


    //
    // AsyncWebRequest.AsyncWebRequestListener
    //

    @Override
    public String asyncWebRequestGetPostData(AsyncWebRequest webRequest) {

        if(mPostRequest != null) {

            try {
                // The body is serialized with GetRequest's Gson, not the getGson used for parsing
                // replies.
                String postString = GetRequest.getGson().toJson(mPostRequest);

                return postString;
            }
            catch (Exception e) {

                // A serialization failure is logged and reported under the response class name,
                // then null is returned as if there were no body.
                Log.e("PostRequest:post", e.getLocalizedMessage(), e);
                WebUtils.postException(webRequest.getRequestType().getResponseClass().getSimpleName(), e);
            }
        }
        return null;
    }

    @Override
    public Object asyncWebRequestParseJsonResponse(AsyncWebRequest webRequest, InputStream inputStream) {

        // WebRequest.getGson skips private, static and transient fields, so only the response
        // class's other fields are filled.
        Gson gson = getGson();
        try {
            // The target type comes from the request type, so each RequestType's response class
            // defines how its reply is read.
            return gson.fromJson(new InputStreamReader(inputStream), webRequest.getRequestType().getResponseClass());
        }
        catch (Exception e) {

            Log.e("PostRequest:parse", e.getLocalizedMessage(), e);
            WebUtils.postException(webRequest.getRequestType().getResponseClass().getSimpleName(), e);
            // After reporting, the exception is rethrown so AsyncWebRequest sees the parse as
            // failed.
            throw e;
        }
    }

    @Override
    public void asyncWebRequestCompleted(AsyncWebRequest webRequest, Object result) {

        // The finished task is dropped, so a later cancel has nothing to act on.
        asyncWebRequest = null;
        if(listener != null) {

            try {
                // run clears ex, so a value set since then turns a delivered result into a failure
                // carrying the parse-error string.
                if(ex == null ) {

                    listener.webRequestCompleted(PostRequest.this, result);
                }
                else
                    listener.webRequestFailed(PostRequest.this, App.getContext().getString(R.string.error_parse_jason));
            }
            catch (Exception e) {

                // Exceptions thrown by the listener are caught and reported here, so they do not
                // escape into the async callback.
                Log.e("PostRequest", String.format("webRequestCompleted: %s", e.getLocalizedMessage()), e);
                WebUtils.postException(webRequest.getRequestType().getResponseClass().getSimpleName(), e);
            }
        }
    }

    @Override
    public void asyncWebRequestFailed(AsyncWebRequest webRequest, String errorMessage) {

        // Failure is logged even when no listener is attached; the message is passed on to the
        // listener unchanged.
        Log.e("JsonRequestFailed", errorMessage);
        asyncWebRequest = null;
        if(listener != null) {

            try {
                listener.webRequestFailed(PostRequest.this, errorMessage);
            } catch (Exception e) {

                Log.e("PostRequest", String.format("webRequestFailed: %s", e.getLocalizedMessage()), e);
                WebUtils.postException(webRequest.getRequestType().getResponseClass().getSimpleName(), e);
            }
        }
    }
}
