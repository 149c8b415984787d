// Stand-in for code-scanner's ErrorCallback (library not served): receives a camera or decoder failure.
package com.budiyev.android.codescanner;

public interface ErrorCallback {
    void onError(Throwable thrown);
}
