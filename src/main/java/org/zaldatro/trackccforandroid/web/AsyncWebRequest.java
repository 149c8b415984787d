/*
 * Runs one HTTP request, either as a background AsyncTask or inline on the calling thread, and
 * reports the outcome to a listener. The listener supplies the POST body and parses the response
 * stream. A non-null body makes the request a POST; otherwise it is a GET or a DELETE, chosen by
 * the HTTP method string. Failures are kept in mEx and posted to the remote exception log, except
 * for a few endpoints. In synchronous mode, onPostExecute is posted to the main looper and the
 * worker thread blocks until it has run, so in both modes the listener callbacks run on the UI
 * thread.
 */
package org.zaldatro.trackccforandroid.web;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.Dates;
import org.zaldatro.trackccforandroid.FileUtils;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.web.getrequests.GetAccountRequest;

public class AsyncWebRequest extends AsyncTask<String, Void, Integer> {

    private static final String TAG = "AsyncWebRequest";
    /**
     * The open connection of the current request, set by sendHttpRequest. It is kept open until
     * _execute has parsed the stream, because the returned InputStream reads from it.
     */
    HttpURLConnection mURLConnection = null;
    /**
     * A null return from asyncWebRequestGetPostData means no body. The object returned by the
     * parse callback is what asyncWebRequestCompleted later receives.
     */
    interface AsyncWebRequestListener {
        Object asyncWebRequestParseJsonResponse(AsyncWebRequest asyncWebRequest, InputStream entityStream);
        String asyncWebRequestGetPostData(AsyncWebRequest asyncWebRequest);
        void asyncWebRequestCompleted(AsyncWebRequest asyncWebRequest, Object response);
        void asyncWebRequestFailed(AsyncWebRequest asyncWebRequest, String errorResponse);
    }

    private final AsyncWebRequestListener mListener;
    /**
     * False must only be used off the main thread, because _execute then waits for a runnable it
     * has posted to the main looper.
     */
    private final boolean mIsAsync;
    private WebService.RequestType mRequestType;
    private String mHttpMethod;
    /**
     * When false, the response stream is never read and mResultObject is not assigned.
     */
    private boolean mParseResponse;
    private Object mResultObject;
    /**
     * The last failure. onPostExecute turns its message into the error text whenever the result is
     * not 0.
     */
    private Exception mEx;
    /**
     * Derived from mHttpMethod in _execute, and consulted only when there is no post data.
     */
    private boolean mUseDeleteMethod;

    public AsyncWebRequest(AsyncWebRequestListener listener, boolean isAsync) {
        mListener = listener;
        mIsAsync = isAsync;
    }

    public WebService.RequestType getRequestType() {
        return mRequestType;
    }

    public void setRequestType(WebService.RequestType requestType) {
        mRequestType = requestType;
    }

    public void setHttpMethod(String httpMethod) {
        mHttpMethod = httpMethod;
    }

    public void setParseResponse(boolean parseResponse) {
        mParseResponse = parseResponse;
    }

    /**
     * Takes a single URL and chooses between a background run and an inline run on the current
     * thread.
     */
    public void execute(String url) {
        if ( mIsAsync )
            super.execute(url);
        else
            _execute(url);
    }

    /**
     * Returns 0 on success and -1 on any failure, and that value selects which listener callback
     * fires.
     */
    private Integer _execute( String url ) {
        Integer result = -1;
        InputStream entityStream;

        mEx = null;
        // Without a network, no connection is attempted, and mEx carries the no-network text to
        // onPostExecute.
        if (!WebUtils.networkAvailable()) {
            mEx = new IOException(App.getContext().getString(R.string.error_no_network));
            entityStream = null;
        }
        else {
            // When mHttpMethod is null, mUseDeleteMethod keeps its previous value, which is false
            // on a new instance.
            if ( mHttpMethod != null )
                mUseDeleteMethod = mHttpMethod.equalsIgnoreCase("DELETE");
            String postData = mListener.asyncWebRequestGetPostData(this);
            // Report very large JSON posts
            // Note that image uploads will be big, so exclude those from this warning
            if ( postData != null && postData.length() >= 100000 &&
                    !url.contains("/logexception?") &&
                    !url.contains("/image?") &&
                    !url.contains("/messagefile?") ) {
                WebUtils.postException(url,
                        new Exception("JSON size " + postData.length() + "\n" +
                        "Last uploaded " + Dates.toStringWithTimeZone(App.getInstance().getCurrentUser().getLastUploadTime() )));
            }
            entityStream = sendHttpRequest(url, postData);
            // A null stream means sendHttpRequest failed, and it leaves the cause in mEx.
            if (entityStream == null) {
                if ( mEx != null ) {
                    Log.e( TAG, mEx.getLocalizedMessage(), mEx );
                    // Failures on these endpoints are only logged locally, so a failing
                    // logexception call does not post yet another exception.
                    String[] uploadList = {
                            "/logexception?",
                            "/account?",
                            "/resetpassword?",
                            "/changepassword?",
                            "/image?",
                            "/devicetoken?"};
                    boolean post = true;
                    for (String s : uploadList) {
                        // The endpoint is the RequestType name, the word after a verb
                        // (PostLogException, DeleteDeviceToken), so the word is compared
                        if (url.toLowerCase(Locale.ROOT).contains(s.substring(1)))
                            post = false;
                    }
                    if (post)
                        WebUtils.postException(url, mEx, postData);
                }
            }
            else {
                if ( mParseResponse ) {
                    // The parsed object is stored in mResultObject before _updateAccount runs,
                    // because the runnable that method posts reads the field. A null parse result
                    // still counts as success here.
                    _updateAccount(mResultObject = mListener.asyncWebRequestParseJsonResponse(this, entityStream));
                }
                result = 0;
            }
        }

        if ( !mIsAsync ) {
            // The result is copied to an effectively final local so the anonymous Runnable can
            // capture it.
            Integer finalResult = result;
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    AsyncWebRequest.this.onPostExecute( finalResult );
                    // Inside the Runnable, this is r itself, so this notify wakes the wait on r
                    // below.
                    synchronized( this ) {
                        notify();
                    }
                }
            };
            // The lock is taken before posting, so the runnable cannot notify until r.wait() has
            // released the monitor, and the wake-up cannot be lost.
            synchronized( r ) {
                // Run onPostExecute on the UI thread and wait for it to finish
                new Handler(Looper.getMainLooper()).post( r );
                try {
                    r.wait();
                    Log.d( TAG, "Done waiting" );
                }
                catch( Exception ex ) {
                    mEx = ex;
                    Log.e(TAG, ex.getLocalizedMessage(), ex);
                    WebUtils.postException(url, ex);
                    Utils.wtf();
                }
            }
        }

        // The connection is dropped only after parsing is finished, because the listener receives
        // the parsed object, not the stream.
        if ( mURLConnection != null ) {
            mURLConnection.disconnect();
            mURLConnection = null;
        }

        return result;
    }

    /**
     * Acts only on account responses; every other result type is left untouched.
     */
    private void _updateAccount(Object resultObject) {
        if (resultObject instanceof GetAccountRequest.GetAccountResponse) {
            // Apply the account response on the UI thread and broadcast the update
            new Handler(Looper.getMainLooper()).post(() -> {
                App.getInstance().getAccount().setAccountResponse((GetAccountRequest.GetAccountResponse) mResultObject);
                // The broadcast action is the WebService class name, and the eventtype extra tells
                // receivers the account data changed.
                Intent actionIntent = new Intent(WebService.class.getName());
                actionIntent.putExtra("eventtype", WebService.RequestType.GetAccountInfo.toString());
                App.getInstance().sendBroadcast(actionIntent);
            });
        }
    }

    @Override
    protected Integer doInBackground(String... params) {
        // Only the first parameter is used as the URL.
        return _execute( params[0] );
    }

    /**
     * Returns the response body stream for HTTP 200. Any other status or exception returns null
     * and leaves the cause in mEx.
     */
    public InputStream sendHttpRequest(String url, String json) {
        long before = System.currentTimeMillis();

        mEx = null;
        InputStream is = null;

        // Create connection
        mURLConnection = null;
        try
        {
            URL u = new URL(url);
            mURLConnection = (HttpURLConnection) u.openConnection();
            mURLConnection.setRequestProperty ("Content-Type", "application/json; charset=utf-8");
            mURLConnection.setRequestProperty("Accept-Encoding", "gzip");
            mURLConnection.setRequestProperty("Connection", "close");
            mURLConnection.setUseCaches(false);

            // A body forces POST with chunked streaming and a 600000 ms (ten minute) connect
            // timeout.
            if ( json != null ) {
                mURLConnection.setDoOutput(true);
                // A chunk length of 0 asks HttpURLConnection to use its default chunk size.
                mURLConnection.setChunkedStreamingMode(0);
                mURLConnection.setRequestMethod("POST");
                mURLConnection.setConnectTimeout(10 * 60 * 1000);

                OutputStream out = new BufferedOutputStream(mURLConnection.getOutputStream());
                out.write(json.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            else {
                mURLConnection.setRequestMethod(!mUseDeleteMethod ? "GET" : "DELETE");
                mURLConnection.setConnectTimeout(30 * 1000); // Allow 30s to connect
                mURLConnection.connect();
            }

            // Reading the response code completes the exchange, including sending the POST body.
            int responseCode = mURLConnection.getResponseCode();

            // Error responses carry their body in the error stream
            is = responseCode == 200 ? mURLConnection.getInputStream() : mURLConnection.getErrorStream();
            // Because Accept-Encoding was set explicitly, the body can arrive compressed, and it
            // is unwrapped here when the server reports gzip.
            if ( mURLConnection.getContentEncoding() != null && mURLConnection.getContentEncoding().equalsIgnoreCase("gzip") ) {
                is = new GZIPInputStream(is);
            }

            if ( responseCode != HttpURLConnection.HTTP_OK ) {
                // Content length is -1 when unknown, so the buffer hint is at least 4096; a
                // 10000-byte error body gives 10000.
                String errorMessage = FileUtils.readStreamToString( is, Math.max(mURLConnection.getContentLength(), 4096) );
                if ( TextUtils.isEmpty(errorMessage) )
                    errorMessage = mURLConnection.getResponseMessage();
                // The server text, or the HTTP status message when the body is empty, is combined
                // with the status code into the exception message.
                errorMessage = WebUtils.httpErrorDescription(errorMessage, responseCode);
                mEx = new IOException(errorMessage);
                is = null;
            }
        }
        catch (Exception e) {
            // Timeouts and malformed URLs land here too, and the exception is kept as is for
            // onPostExecute.
            mEx = e;
            is = null;
        }

        // Logs elapsed seconds; for example, 1500 ms is printed as 1.5s.
        Log.d( "sendHttpRequest", "Time " + ((float) (System.currentTimeMillis() - before)) / 1000.0 + "s" );

        return is;
    }

    @Override
    protected void onPostExecute(Integer result) {
        // Without a listener, the result is dropped silently.
        if ( mListener == null ) {
            return;
        }
        if ( result == 0 ) {
            mListener.asyncWebRequestCompleted( this, mResultObject );
        }
        else {
            // Some exceptions have no message. A socket timeout then gets the localized timeout
            // text, and any other exception gets its toString.
            String errorMessage = mEx.getLocalizedMessage();
            if ( errorMessage == null ) {
                if ( mEx instanceof SocketTimeoutException )
                    errorMessage = App.getContext().getString( R.string.error_timeout );
                else
                    errorMessage = mEx.toString();
            }
            mListener.asyncWebRequestFailed( this, errorMessage );
        }
    }

    @Override
    protected void onCancelled( Integer result ) {
        // A cancelled task is reported as a failure with the cancellation text.
        mListener.asyncWebRequestFailed( this, App.getContext().getString( R.string.error_cancelled ) );
    }
}
