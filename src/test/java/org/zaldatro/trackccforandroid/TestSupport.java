package org.zaldatro.trackccforandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.zaldatro.trackccforandroid.server.WebServiceReplacement;
import org.zaldatro.trackccforandroid.web.WebUtils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/** Shared set-up of the tests: the replacement server, the app pointed at it, and the program's start. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Starts the replacement server and points the app's WsDomain setting at it. */
    public static WebServiceReplacement startServer() throws IOException {
        WebServiceReplacement server = new WebServiceReplacement();
        WebUtils.setWsDomain(server.start());
        return server;
    }

    /** Starts the launcher activity named by the manifest, as the host does. */
    public static Activity launch() throws ClassNotFoundException {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Runs the main looper until the condition holds: web requests answer on background threads. */
    public static void waitFor(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(20);
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
