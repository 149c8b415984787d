/*
 * Base class for web requests: a retained Fragment that binds its host activity as the listener,
 * holds the running AsyncWebRequest so it can be cancelled, and supplies the shared Gson
 * configuration. Subclasses implement run to start the async task and receive its callbacks
 * through AsyncWebRequestListener.
 */
package org.zaldatro.trackccforandroid.web;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Modifier;

import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.DbHelper;
import org.zaldatro.trackccforandroid.Utils;

public abstract class WebRequest extends Fragment implements AsyncWebRequest.AsyncWebRequestListener {

    /**
     * Set by a subclass's request methods and never reset here.
     */
    protected boolean started;

    public interface WebRequestListener {
        void webRequestCompleted(WebRequest webRequest, Object result);
        void webRequestFailed(WebRequest webRequest, String errorMessage);
    }

    protected WebRequestListener listener;

    public WebRequestListener getListener() {
        return listener;
    }

    public void setListener(WebRequestListener listener) {
        this.listener = listener;
    }

    /**
     * Assigned by run and cleared by the completion callbacks; cancel acts on it only while it is
     * non-null.
     */
    protected AsyncWebRequest asyncWebRequest;
    protected Exception ex;

    public static DbHelper getDb() {
        return App.getInstance().getDb();
    }

    public abstract void run(String... strings);

    public void cancel() {

        if(asyncWebRequest != null)
            asyncWebRequest.cancel(true);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps the fragment and its in-flight task across configuration
        // changes; onAttach then rebinds the new activity.
        setRetainInstance(true);
    }


    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        try {
            this.listener = (WebRequestListener) activity;
        }
        catch (ClassCastException e) {
            // The host activity must implement WebRequestListener; otherwise attaching fails with
            // this message.
            throw new ClassCastException(activity + " must implement WebRequestListener");
        }
    }

    @Override
    public void onDetach() {

        super.onDetach();
        // Cleared so callbacks that arrive while no activity is attached are skipped by the
        // listener null checks.
        this.listener = null;
    }


    /**
     * gson
     */
    protected static Gson _getGson(boolean replaceWebId) {

        // Private, static and transient fields are left out, so only the other instance fields
        // appear in JSON.
        GsonBuilder gsonBuilder = new GsonBuilder().excludeFieldsWithModifiers(Modifier.PRIVATE, Modifier.STATIC, Modifier.TRANSIENT);

        if(replaceWebId) {

            // A field named webId is written and read as UserId; every other field keeps its Java
            // name.
            gsonBuilder.setFieldNamingStrategy(f -> {
                if (f.getName().equals("webId")) {
                    Utils.debugWtf();
                    return "UserId";
                } else
                    return f.getName();
            });
        }

        Gson gson = gsonBuilder.create();

        return gson;
    }

    public static Gson getGson() {

        return _getGson(false);
    }

}
