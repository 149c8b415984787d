/*
 * Lets a student record their own attendance by scanning the class's QR code, with a manual
 * fallback. onCreate starts the scanner when camera permission is already held; otherwise
 * onRequestPermissionsResult starts it on a REQUEST_CAMERA grant. A decoded code that matches the
 * class's code, ignoring case, sets Present and posts; a mismatch offers a rescan. The manual
 * button stops scanning and then either confirms Present on check-out or offers present or absent
 * on check-in. One CodeScanner is created lazily and reused, and the pause, resume and stop
 * callbacks free it or restart its preview.
 */
package org.zaldatro.trackccforandroid.activities;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.budiyev.android.codescanner.CodeScanner;
import com.budiyev.android.codescanner.CodeScannerView;

import java.util.HashMap;

import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.Attendance;

public class AttendanceQRActivity extends SelfAttendanceBaseActivity {
    /**
     * Request codes that let onRequestPermissionsResult tell the camera answer from the location
     * answer.
     */
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_LOCATION = 2;

    private CodeScanner mCodeScanner;
    private CodeScannerView mScannerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!shouldCreate())
            return;

        // With no class there is no code to compare against, so the screen returns before setting
        // any layout.
        if (mClass == null)
            return;

        setContentView(R.layout.activity_attendance_qr);
        mNavBar.hideRightButton(true);
        mNavBar.setTitle(mClass.getName());

        mScannerView = findViewById(R.id.scanner_view);
        // When this returns false, scanning only begins later, from onRequestPermissionsResult on
        // a single granted REQUEST_CAMERA result.
        if (hasCameraPermission(REQUEST_CAMERA))
            _startCodeScanner();

        Button manualButton = findViewById(R.id.manual);
        int resId = isCheckout() ? R.string.check_out_without_code : R.string.check_in_without_code;
        manualButton.setText(getString(resId));
        manualButton.setOnClickListener(v -> {
            // Scanning stops first so that a code decoded in the background cannot open a second
            // flow while a dialog is showing.
            _stopCodeScanner();

            if (isCheckout()) {
                _reportAsPresent();
            }
            else {
                String[] options = new String[2];
                options[0] = getString(R.string.report_as_present);
                options[1] = getString(R.string.report_as_absent);
                int[] colors = new int[2];
                colors[0] = R.color.colorPrimary;
                colors[1] = R.color.red;

                showColoredOptionDialog(null, options, colors, new OptionCancelListener() {
                    @Override
                    public void onOptionSelected(int idx) {
                        if (idx == 0) { // Present
                            _reportAsPresent();
                        }
                        else { // Absent
                            HashMap<String, Object> params = new HashMap<>();
                            params.put("AttendanceValue", Attendance.AttendanceValue.AbsentExcused.toInteger());
                            startActivity(SelfAttendanceActivity.class, params, true);
                        }
                    }

                    @Override
                    public void onOptionCanceled() {
                        // Dismissing the present/absent choice closes the screen rather than
                        // resuming the scanner.
                        stopActivity();
                    }
                });
            }
        });
    }

    /**
     * Runs each time the scanner starts but prompts only while fine location is not yet granted;
     * the answer is only logged in onRequestPermissionsResult.
     */
    private void _requestLocationPermission() {
        int status = ContextCompat.checkSelfPermission(App.getContext(), Manifest.permission.ACCESS_FINE_LOCATION);
        if (status != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The camera is freed on pause. onResume restarts the preview only while the scanner view
        // is visible, so a scan stopped by _stopCodeScanner, which hides the view, stays stopped.
        if (mCodeScanner != null)
            mCodeScanner.releaseResources();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mCodeScanner != null && mScannerView.getVisibility() == View.VISIBLE)
            mCodeScanner.startPreview();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mCodeScanner != null)
            mCodeScanner.stopPreview();
    }

    /**
     * Confirming records Present with no answers and posts with false, where a matching scan posts
     * with true; cancelling closes the screen.
     */
    private void _reportAsPresent() {
        int resId = isCheckout() ? R.string.no_checkout_qr : R.string.no_checkin_qr;
        showOkCancelDialog(getString(resId), new OkCancelListener() {
            @Override
            public void onOk() {
                setAttendance(Attendance.AttendanceValue.Present, null, null);
                postAttendance(false);
            }

            @Override
            public void onCancel() {
                stopActivity();
            }
        });
    }

    private void _onCodeScanned(String codeText) {
        _stopCodeScanner();

        // The scanner is already stopped, so a code decoded while a post is in flight is dropped
        // and scanning does not resume.
        if (isPostingAttendance())
            return;

        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // Devices without a vibrator skip the 400 ms pulse.
        if (v.hasVibrator()) {
            v.vibrate(400);
        }

        // equalsIgnoreCase returns false for a null class code, so a class without a code always
        // takes the incorrect-code branch.
        if (codeText.equalsIgnoreCase(mClass.getAttendanceQRCode())) {
            setAttendance(Attendance.AttendanceValue.Present, null, null);
            postAttendance(true);
        }
        else {
            String[] options = new String[1];
            options[0] = getString(R.string.scan_again);
            showOptionDialog(getString(R.string.incorrect_code), options, new OptionCancelListener() {
                @Override
                public void onOptionSelected(int idx) {
                    // The only option restarts scanning with the existing scanner instance.
                    _startCodeScanner();
                }

                @Override
                public void onOptionCanceled() {
                    stopActivity();
                }
            });
        }
    }

    private void _startCodeScanner() {
        // Created once and reused on every restart. Both callbacks hop onto the UI thread because
        // they stop the scanner, change view visibility and show dialogs.
        if (mCodeScanner == null) {
            mCodeScanner = new CodeScanner(this, mScannerView, Utils.getQRCameraId());
            mCodeScanner.setDecodeCallback(result -> runOnUiThread(() -> _onCodeScanned(result.getText())));
            mCodeScanner.setErrorCallback(thrown -> runOnUiThread(() -> {
                _stopCodeScanner();
                showAlert(thrown.getMessage());
            }));
        }

        // The view is made visible again because _stopCodeScanner hides it and onResume checks
        // that visibility.
        mScannerView.setVisibility(View.VISIBLE);
        mCodeScanner.startPreview();

        // Location is requested only after the preview is running, so it is also requested again
        // on every rescan.
        _requestLocationPermission();
    }

    private void _stopCodeScanner() {
        if (mCodeScanner != null) {
            mCodeScanner.stopPreview();
            mCodeScanner.releaseResources();
            mScannerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The camera result restarts scanning only for exactly one granted result; a denial leaves
        // the view without a scanner and only the manual button works.
        if (requestCode == REQUEST_CAMERA && grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            _startCodeScanner();

        if (requestCode == REQUEST_LOCATION && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d("REQUEST_LOCATION", "Granted");
            }
            else
                Log.d("REQUEST_LOCATION", "Denied");
        }
    }
}
