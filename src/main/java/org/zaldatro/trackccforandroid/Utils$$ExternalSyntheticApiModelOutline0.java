/*
 * Static helpers that each forward their arguments to one Android platform call: registering a
 * broadcast receiver with a flags argument, checking, requesting or explaining a runtime
 * permission on a BaseActivity, and building a NotificationChannel. One parameterless method does
 * nothing. They hold no state, so they can be called in any order.
 */
package org.zaldatro.trackccforandroid;

import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import org.zaldatro.trackccforandroid.activities.BaseActivity;

public final /* synthetic */ class Utils$$ExternalSyntheticApiModelOutline0 {
    /**
     * Returns whatever registerReceiver returns for this receiver, filter and flags.
     */
    public static /* synthetic */ Intent m(BaseActivity baseActivity, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int i) {
        return baseActivity.registerReceiver(broadcastReceiver, intentFilter, i);
    }

    public static /* synthetic */ void m() {
    }

    public static /* synthetic */ boolean m_2(BaseActivity baseActivity, String str) {
        return baseActivity.shouldShowRequestPermissionRationale(str);
    }

    public static /* synthetic */ void m(BaseActivity baseActivity, String[] strArr, int i) {
        baseActivity.requestPermissions(strArr, i);
    }

    public static /* synthetic */ int m(BaseActivity baseActivity, String str) {
        return baseActivity.checkSelfPermission(str);
    }

    public static /* synthetic */ NotificationChannel m(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }
}
