package org.zaldatro.trackccforandroid;

import android.content.Context;

/**
 * Robolectric creates this instead of App in every test (its Test + application class name rule): the app
 * starts pointed at a closed port on this machine, never at the fixed hosts the code names, until a test
 * starts the replacement server.
 */
public class TestApp extends App {

    @Override
    protected void attachBaseContext(Context base) {
        // the app of the test before (still App's instance) ends its web service thread, which would
        // otherwise go on syncing and posting for this test's app
        if (App.getInstance() != null && App.getInstance().getWebService() != null)
            App.getInstance().getWebService().quit();
        super.attachBaseContext(base);
        base.getSharedPreferences("ZaldaTro_preferences", Context.MODE_PRIVATE).edit()
                .putString("WsDomain", "http://127.0.0.1:9/").commit();
    }
}
