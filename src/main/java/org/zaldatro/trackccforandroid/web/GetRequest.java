/*
 * Builds the URL for one WebService request type from account credentials, role, device details
 * and the caller's parameters, then runs it through AsyncWebRequest. Gson parses the JSON into the
 * type's response class, and the outcome goes to the inherited WebRequest listener. The account
 * name and role are recorded when run starts, and a response is dropped if either has changed by
 * the time it arrives. A parse failure is recorded in the inherited ex field, so the completion
 * callback reports it as a failure even though the HTTP request itself succeeded.
 */
package org.zaldatro.trackccforandroid.web;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;

import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.User;

public class GetRequest extends WebRequest {

    private WebService.RequestType mRequestType;
    /**
     * Caller data carried with the request so listeners can tell requests apart.
     */
    private Object userContext;
    private String httpMethod;
    private String mUrl;
    private String mRequestUserName;
    private User.Role mRequestUserRole;

    public WebService.RequestType getRequestType() {
        return mRequestType;
    }

    public void setRequestType(WebService.RequestType requestType) { mRequestType = requestType; }

    public int getIntUserContext() {
        // Gives 0 when nothing is set. The cast fails if a non-Integer object was stored.
        return userContext != null ? (Integer)userContext : 0;
    }

    public Object getUserContext() {
        return userContext;
    }

    public void setUserContext(int userContext) {
        this.userContext = userContext;
    }

    public void setUserContext(Object userContext) {
        this.userContext = userContext;
    }

    public void setHttpMethod(String method) {
        httpMethod = method;
    }

    @Override
    public void run(String... params) {
        // Returns at once while the inherited started flag is set, so a request runs only once.
        if ( started ) {
            return;
        }
        App app = App.getInstance();

        // Capture the user so a response arriving after the user changed can be ignored
        mRequestUserName = app.getAccountName();
        mRequestUserRole = app.getCurrentRole();

        started = true;
        ex = null;
        // Runs as an AsyncTask only when called on the main thread; from a worker thread the
        // request runs inline and blocks that thread.
        asyncWebRequest = new AsyncWebRequest(this, Utils.isMainThread());
        asyncWebRequest.setParseResponse(true);
        asyncWebRequest.setHttpMethod(httpMethod);
        String opcode = null;
        boolean addAccount = true;
        boolean addTokens = false;
        boolean addRole = false;
        boolean addDeviceTokens = false;
        // Request types not listed keep only the account credentials.
        switch (mRequestType) {
            case GetAppVersion:
                // Only device information is sent
                addAccount = false;
                addDeviceTokens = true;
                break;
            case Login:
                opcode = "R";   // Run
                addAccount = false;
                addRole = true;
                addDeviceTokens = true;
                break;
            case CreateAccount:
                opcode = "C";   // Create
                addAccount = false;
                addRole = true;
                addDeviceTokens = true;
                break;
            case DeleteDeviceToken:
                addAccount = false;
                addTokens = true;
                break;
            case DeleteAccount:
                addAccount = false;
                break;
            case GetAccountInfo:
                opcode = "R";   // Run
                addAccount = true;
                addRole = true;
                addDeviceTokens = true;
                break;
        }
        // Sizes the array exactly; for example, GetAccountInfo with one caller parameter gets 1 +
        // 2 + 2 + 6 = 11 slots.
        String[] paramList = new String[params.length + (addAccount ? 2 : 0) + (addTokens ? 2 : 0) + (addRole ? 2 : 0) + (addDeviceTokens ? 6 : 0) ];
        int i = 0;
        if ( addAccount ) {
            String accountName = app.getAccountName();
            // The started flag is reset so run can be retried, and the failure goes through the
            // same path as a network failure.
            if ( TextUtils.isEmpty(accountName) ) {
                started = false;
                asyncWebRequestFailed(asyncWebRequest, "No account name is set");
                return;
            }
            String accountPassword = app.getAccountPassword();
            paramList[i++] = "EmailAddress=" + WebUtils.URLEncode(accountName);
            paramList[i++] = "password=" + WebUtils.URLEncode(accountPassword);
        }
        if ( addTokens ) {
            SharedPreferences prefs = app.getPreferences();
            // Uses the last stored credentials, with an empty string when none were saved.
            paramList[i++] = "EmailAddress=" + WebUtils.URLEncode(prefs.getString("LastAccountName", ""));
            paramList[i++] = "password=" + WebUtils.URLEncode(prefs.getString("LastAccountPassword", ""));
        }
        if ( addRole ) {
            // The role and the last-update time are added without URL encoding.
            paramList[i++] = "Role=" + app.getDbRole().toString();
            paramList[i++] = "LastUpMs=" + WebService.getLastUpdated();
        }
        if ( addDeviceTokens ) {
            paramList[i++] = "UDID=" + WebUtils.URLEncode(app.deviceId());
            String name = App.getDeviceName();
            paramList[i++] =  "DName=" + WebUtils.URLEncode(name);
            paramList[i++] = "DeviceType=" + WebUtils.URLEncode(App.getDeviceType());
            paramList[i++] = App.isAmazon() ? "OS=Amazon" : "OS=Android";
            paramList[i++] = "iOSVersion=" + Build.VERSION.RELEASE;
            paramList[i++] = "AppVersion=" + app.getAppVersion();
        }
        // Caller parameters are appended last, exactly as given.
        for ( String param : params ) {
            paramList[i++] = param;
        }
        // Login, CreateAccount and GetAccountInfo add an opcode parameter ahead of the others.
        if ( opcode != null )
            mUrl = WebUtils.urlForMethod(mRequestType.toString(), "opcode=" + opcode, paramList);
        else
            mUrl = WebUtils.urlForMethod(mRequestType.toString(), paramList);
        asyncWebRequest.execute(mUrl);
        // The URL carries credentials, so only the request type is logged
        Log.d( "GET", mRequestType.toString() );
    }

    // NOTE: Returns null if the JSON is empty or cannot be parsed
    @Override
    public Object asyncWebRequestParseJsonResponse(AsyncWebRequest asyncWebRequest, InputStream entityStream) {
        // Returns null and sets ex when Gson throws, and also posts the exception with the request
        // URL.
        long before = System.currentTimeMillis();
        Object res = null;
        Gson gson = _getGson(true);
        try {
            res = gson.fromJson(new InputStreamReader(entityStream), mRequestType.getResponseClass());
        }
        catch (Exception ex) {
            Log.e(String.format("GetRequest(%s)", mRequestType.toString()), ex.getLocalizedMessage(), ex);
            this.ex = ex;
            WebUtils.postException(mUrl,ex);
        }

        Log.d( "parseJson", "Time " + ((float) (System.currentTimeMillis() - before)) / 1000.0 + "s" );

        return res;
    }

    @Override
    public String asyncWebRequestGetPostData(AsyncWebRequest asyncWebRequest) {
        return null;    // No post data for regular GET requests
    }

    @Override
    public void asyncWebRequestCompleted(AsyncWebRequest asyncWebRequest, Object response) {
        // The handle is cleared first, so the request counts as finished even if the response is
        // then ignored.
        this.asyncWebRequest = null;

        // If the user changed before this request finished, ignore the response
        if ( mRequestUserName != null && mRequestUserRole != null &&
                ( !mRequestUserName.equals(App.getInstance().getAccountName()) ||
                        !mRequestUserRole.equals(App.getInstance().getCurrentRole()) ) ) {
            Log.e( "GetRequest", "User changed between request/response, ignoring!" );
            return;
        }
        if ( listener != null ) {
            try {
                // A parse exception is reported with the parse-error text. A null response without
                // an exception, such as from an empty body, gets the null-JSON text.
                if ( ex == null ) {
                    if ( response != null )
                        listener.webRequestCompleted(this, response);
                    else
                        // This should never happen, but it would not be good if it did
                        listener.webRequestFailed(this, App.getContext().getString(R.string.error_null_json));
                }
                else
                    listener.webRequestFailed(this, App.getContext().getString(R.string.error_parse_jason));
            }
            catch( Exception e ) {
                // Exceptions thrown by the listener are logged and swallowed, so they never reach
                // AsyncWebRequest.
                Log.e( "GetRequest", String.format( "webRequestCompleted: %s", e.getLocalizedMessage() ), e );
            }
        }
    }

    @Override
    public void asyncWebRequestFailed(AsyncWebRequest asyncWebRequest, String errorMessage) {
        this.asyncWebRequest = null;
        if ( listener != null ) {
            try {
                listener.webRequestFailed( this, errorMessage );
            }
            catch( Exception e ) {
                Log.e("GetRequest", String.format( "webRequestFailed: %s", e.getLocalizedMessage() ), e );
            }
        }
    }

    /**
     * Serializes a response with the inherited Gson on a background thread, then logs it line by
     * line between BEGIN and END markers tagged with the request type.
     */
    private class JSONLogTask extends AsyncTask<Object, Void, String> {

        @Override
        protected String doInBackground(Object... params) {
            String json = null;
            try {
                Object response = params[0];
                json = getGson().toJson(response);
            }
            catch( Exception ex ) {
                Log.e( "JSON", ex.getLocalizedMessage() );
            }
            return json;
        }

        @Override
        protected void onPostExecute(String json) {
            String resp = getRequestType().toString();
            if ( json != null ) {
                Log.d(resp, "BEGIN ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
                String[] logLines = json.split("\n");
                for (String logLine : logLines) {
                    Log.d("", logLine.substring(1));
                }
                Log.d(resp, "END ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
            }
            else {
                // A serialization failure leaves json null and is logged as a null response.
                Log.e(resp, "Null response!");
            }
        }
    }
}
