package org.zaldatro.trackccforandroid.web.postrequests;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONObject;
import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.Utils;

@SuppressWarnings("CanBeFinal")
public class PostLogExceptionRequest {

    public String EmailAddress;
    public String Source;
    public String TargetSite;
    public String Message;

    public String FormBody;
    public String StackTrace;
    public String QueryString;
    public String Referer;

    public String AppInfo;

    /**
     * Every text field is set to a non-null value, using "" for a missing throwable or method
     * name; AppInfo stays null without JSON.
     */
    public PostLogExceptionRequest(String methodName, Throwable throwable, String jsonString) {
        App app = App.getInstance();

        this.EmailAddress = Utils.emptyIfNull(app.getAccountName());
        this.Source = "Android: " + Utils.versionText(true, true);

        // Masks the value after "&password=" in the method name up to the next '&', or to the end
        // if none follows.
        final String password = "&password=";
        this.TargetSite = _hidePassword(Utils.emptyIfNull(methodName), password, '&');
        if (throwable != null) {
            this.Message = Utils.emptyIfNull(throwable.getLocalizedMessage());
            this.FormBody = throwable.toString();
            this.StackTrace = Log.getStackTraceString(throwable);
        } else {
            this.Message = "";
            this.FormBody = "";
            this.StackTrace = "";
        }
        this.QueryString = "";
        this.Referer = App.getDeviceType() + ", Android " + Build.VERSION.RELEASE;

        if (jsonString != null) {
            String formatted;
            try {
                // Pretty-printed with a 2-space indent. Unparsable input is replaced by the parse
                // error message, so the raw text is never logged.
                formatted = new JSONObject(jsonString).toString(2);
            } catch (Exception e) {
                formatted = "JSON: " + e.getLocalizedMessage();
            }
            // Cut the text to prevent 'too big' exception
            String cut = formatted.substring(0, Math.min(formatted.length(), 1048576));
            // Replace password if any
            String jsonToLog = _hidePassword(cut, "\"Password\":\"", '\"');
            // Three spacings of the Password key are tried in turn, stopping at the first one that
            // changes the text.
            if (jsonToLog.equals(cut)) {
                jsonToLog = _hidePassword(cut, "\"Password\": \"", '\"');
                if (jsonToLog.equals(cut)) {
                    jsonToLog = _hidePassword(cut, "\"Password\" : \"", '\"');
                }
            }
            this.AppInfo = jsonToLog;
        }
    }

    /**
     * Post the exception if:
     * It's not an assertion failure
     * Or if asserts are allowed
     * And limit on posting not reached
     * And it's different from the previous asserts
     *
     * @return returns true if the exception should be posted and false if not
     */
    public boolean shouldPost() {
        boolean shouldPost = true; // normally post it
        // Only assertion failures are filtered; any other exception is always posted.
        if (TextUtils.equals(this.TargetSite, App.assertionFailure)) {
            App app = App.getInstance();
            shouldPost = false; // by default don't post asserts
            if (app != null && app.getAccount() != null && app.getAccount().postAsserts()) {
                int assertCount = App.getAssertCount();
                String prevStackTrace = app.getPrevExceptionStackTrace();
                // An empty trace on either side counts as different, so only an exact repeat of
                // the previous trace is held back.
                boolean isDifferentFromPrevious =
                        TextUtils.isEmpty(this.StackTrace) ||
                                TextUtils.isEmpty(prevStackTrace) ||
                                !this.StackTrace.equals(prevStackTrace);
                // Counts 0, 1 and 2 pass, and the count rises only when a post is allowed.
                if (assertCount <= 2 && isDifferentFromPrevious) {
                    app.setPrevExceptionStackTrace(this.StackTrace);
                    App.setAssertCount(assertCount + 1); // limit the number of post sent to 3
                    shouldPost = true;
                }
            }
        }
        return shouldPost;
    }

    // masks the characters after the first keyword found until nextChar
    private String _hidePassword(String jsonToLog, String keyword, char nextChar) {
        String sRet = jsonToLog; // by default return it unchanged
        int iPos = sRet.indexOf(keyword);
        // A keyword found at index 0 is left unmasked.
        if (iPos > 0) {
            iPos += keyword.length();
            StringBuilder sb = new StringBuilder(jsonToLog);
            // Runs to the end of the text when nextChar never appears.
            while (iPos < sb.length()) {
                char ch = sb.charAt(iPos);
                if (ch != nextChar) {
                    sb.setCharAt(iPos, '*');
                } else {
                    break;
                }
                iPos++;
            }
            sRet = sb.toString();
        }
        return sRet;
    }

    ////////// response //////////

    public static class Response {
    }
}
