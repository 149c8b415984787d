/*
 * Edits how attendance is recorded with card readers: a barcode scanner or an NFC reader, each on
 * the device or over Bluetooth, plus whether NDEF or chip ID serves as SSID. Each switch listener
 * writes its choice to the app object, then calls _updateControls. That method reloads every
 * switch from the app's values and recomputes which rows are visible. The teacher's settings are
 * saved, and posted through the web helper when the user's current role is Teacher, only when the
 * left nav button is pressed after a change.
 */
package org.zaldatro.trackccforandroid.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.SwitchCompat;

import java.util.HashMap;
import java.util.Map;

import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.TeacherSettings;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.Teacher;
import org.zaldatro.trackccforandroid.objects.User;

// Implements the Card Attendance Settings activity

public class CardAttendanceSettingsActivity extends BaseActivity {

    private SwitchCompat mBarcodeScanner;
    private View mBarcodeScannerBorder;
    private SwitchCompat mDeviceScanner;
    private View mDeviceScannerBorder;
    private SwitchCompat mBluetoothScanner;
    private View mBluetoothScannerBorder;
    private SwitchCompat mNfcReader;
    private View mNfcReaderBorder;
    private SwitchCompat mDeviceNFC;
    private View mDeviceNFCBorder;
    private SwitchCompat mBluetoothNFC;
    private View mBluetoothNFCBorder;
    private SwitchCompat mNdefIsSsid;
    private View mNdefIsSsidBorder;
    private SwitchCompat mChipIdIsSsid;
    private View mChipIdIsSsidBorder;
    private RelativeLayout mNfcHelp;
    private View mNfcHelpBorder;

    private Teacher mTeacher;
    /**
     * Set by every switch listener and checked by the left button to decide whether to save;
     * _updateControls restores it after its own setChecked calls.
     */
    private boolean mDirty = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!shouldCreate()) return;

        setContentView(R.layout.activity_card_attendance_settings);

        mDirty = false;

        mUser = mApp.getCurrentUser();
        mTeacher = mUser.getTeacher();

        // The listeners and _updateVisibility all read the teacher's settings. Without them, setup
        // stops right after the layout is set, and no control gets wired.
        if (mTeacher == null || mTeacher.getSettings() == null) {
            Utils.wtf();
            return;
        }

        // Initialize the nav bar

        mNavBar.hideRightButton(true);

        setLeftButtonOnClickListener(view -> {
            View currentFocus = getCurrentFocus();
            if (currentFocus != null)
                currentFocus.clearFocus();
            // Settings are stored, and posted for the Teacher role, only when a switch changed
            // since the last save; the flag is then cleared so a second press does nothing.
            if (mDirty) {
                mTeacher.getSettings().save();
                if (mUser.getCurrentRole() == User.Role.Teacher)
                    getWeb().postTeacherData();
                mDirty = false;
            }
            return true;
        });

        mNavBar.setTitle("Card Reader Settings");

        // Read-only accounts get switches that ignore taps; the help row is not restricted.
        boolean enable = !mAccount.isReadOnly();

        mBarcodeScanner = findViewById(R.id.barcode_scanner);
        mBarcodeScannerBorder = findViewById(R.id.barcode_scanner_border);
        mBarcodeScanner.setClickable(enable);
        // Barcode scanner and NFC reader exclude each other, and both need the student ID setting.
        // Example: with student ID off, checking this switch shows the alert, stores false, and
        // _updateControls flips the switch back off. With it on, the NFC reader is stored as off
        // first, so _updateControls unchecks that switch.
        mBarcodeScanner.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                if (!mTeacher.getSettings().isStudentId()) {
                    showAlert(getString(R.string.ssid_required_alert));
                    isChecked = false;
                }
                else
                    mApp.setNfcReader(false);
            }
            mApp.setBarcodeScanner(isChecked);
            _updateControls();
            mDirty = true;
        });
        mDeviceScanner = findViewById(R.id.device_scanner);
        mDeviceScannerBorder = findViewById(R.id.device_scanner_border);
        mDeviceScanner.setClickable(enable);
        // The device and Bluetooth scanner switches share one stored flag. The device switch shows
        // its inverse, so exactly one of the pair is checked, like radio buttons. Checking device
        // stores Bluetooth as false, and unchecking it stores true.
        mDeviceScanner.setOnCheckedChangeListener((buttonView, isChecked) -> {
            mApp.setBluetoothScanner(!isChecked);
            _updateControls();
            mDirty = true;
        });
        mBluetoothScanner = findViewById(R.id.bluetooth_scanner);
        mBluetoothScannerBorder = findViewById(R.id.bluetooth_scanner_border);
        mBluetoothScanner.setClickable(enable);
        mBluetoothScanner.setOnCheckedChangeListener((buttonView, isChecked) -> {
            mApp.setBluetoothScanner(isChecked);
            _updateControls();
            mDirty = true;
        });
        mNfcReader = findViewById(R.id.nfc_reader);
        mNfcReaderBorder = findViewById(R.id.nfc_reader_border);
        mNfcReader.setClickable(enable);
        mNfcReader.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                if (!mTeacher.getSettings().isStudentId()) {
                    showAlert(getString(R.string.ssid_required_alert));
                    isChecked = false;
                }
                else
                    mApp.setBarcodeScanner(false);
            }
            mApp.setNfcReader(isChecked);
            _updateControls();
            mDirty = true;
        });
        mDeviceNFC = findViewById(R.id.device_nfc);
        mDeviceNFCBorder = findViewById(R.id.device_nfc_border);
        mDeviceNFC.setClickable(enable);
        // Same single-flag pairing as the scanner switches, backed by the Bluetooth NFC flag.
        mDeviceNFC.setOnCheckedChangeListener((buttonView, isChecked) -> {
            mApp.setBluetoothNFC(!isChecked);
            _updateControls();
            mDirty = true;
        });

        mBluetoothNFC = findViewById(R.id.bluetooth_nfc);
        mBluetoothNFCBorder = findViewById(R.id.bluetooth_nfc_border);
        mBluetoothNFC.setClickable(enable);
        mBluetoothNFC.setOnCheckedChangeListener((buttonView, isChecked) -> {
            mApp.setBluetoothNFC(isChecked);
            _updateControls();
            mDirty = true;
        });
        mNdefIsSsid = findViewById(R.id.ndef_is_ssid);
        mNdefIsSsidBorder = findViewById(R.id.ndef_is_ssid_border);
        mNdefIsSsid.setClickable(enable);
        // The NDEF and chip ID switches pair the same way on the ChipIdIsSsid flag.
        mNdefIsSsid.setOnCheckedChangeListener((buttonView, isChecked) -> {
            mApp.setChipIdIsSsid(!isChecked);
            _updateControls();
            mDirty = true;
        });
        mChipIdIsSsid = findViewById(R.id.chip_id_is_ssid);
        mChipIdIsSsidBorder = findViewById(R.id.chip_id_is_ssid_border);
        mChipIdIsSsid.setClickable(enable);
        mChipIdIsSsid.setOnCheckedChangeListener((buttonView, isChecked) -> {
            mApp.setChipIdIsSsid(isChecked);
            _updateControls();
            mDirty = true;
        });
        mNfcHelp = findViewById(R.id.nfc_help);
        mNfcHelpBorder = findViewById(R.id.nfc_help_border);
        // Opens the how-to page in the in-app web view, passing its address under the "URL" key.
        mNfcHelp.setOnClickListener(view -> {
            Map<String, Object> parms = new HashMap<>();
            parms.put("URL", "https://www.attendance-app.example/blog/post/HOW-TO-RECORD-ATTENDANCE-USING-BARCODE-SCANNER-OR-NFC-READER");
            startActivity(WebViewActivity.class, parms, true);
        });

        // Initial sync from the stored values; because mDirty is restored afterwards, this sync
        // alone does not count as a change.
        _updateControls();

        addToolbarHelp();

        setStatusText(Utils.versionText(true));
    }

    /**
     * All rows hide when attendance tracking is off. The device/Bluetooth scanner choices show
     * only while the barcode scanner is enabled. The device/Bluetooth NFC and NDEF/chip ID choices
     * show only while the NFC reader is enabled. Each border view follows its switch.
     */
    private void _updateVisibility() {
        TeacherSettings s = mTeacher.getSettings();
        mBarcodeScanner.setVisibility(s.isTrackAttendance() ? View.VISIBLE : View.GONE);
        mBarcodeScannerBorder.setVisibility(s.isTrackAttendance() ? View.VISIBLE : View.GONE);
        mDeviceScanner.setVisibility(s.isTrackAttendance() && mApp.isBarcodeScanner() ? View.VISIBLE : View.GONE);
        mDeviceScannerBorder.setVisibility(s.isTrackAttendance() && mApp.isBarcodeScanner() ? View.VISIBLE : View.GONE);
        mBluetoothScanner.setVisibility(s.isTrackAttendance() && mApp.isBarcodeScanner() ? View.VISIBLE : View.GONE);
        mBluetoothScannerBorder.setVisibility(s.isTrackAttendance() && mApp.isBarcodeScanner() ? View.VISIBLE : View.GONE);
        mNfcReader.setVisibility(s.isTrackAttendance() ? View.VISIBLE : View.GONE);
        mNfcReaderBorder.setVisibility(s.isTrackAttendance() ? View.VISIBLE : View.GONE);
        mDeviceNFC.setVisibility(s.isTrackAttendance() && mApp.isNfcReader() ? View.VISIBLE : View.GONE);
        mDeviceNFCBorder.setVisibility(s.isTrackAttendance() && mApp.isNfcReader() ? View.VISIBLE : View.GONE);
        mBluetoothNFC.setVisibility(s.isTrackAttendance() && mApp.isNfcReader() ? View.VISIBLE : View.GONE);
        mBluetoothNFCBorder.setVisibility(s.isTrackAttendance() && mApp.isNfcReader() ? View.VISIBLE : View.GONE);
        mNdefIsSsid.setVisibility(s.isTrackAttendance() && mApp.isNfcReader() ? View.VISIBLE : View.GONE);
        mNdefIsSsidBorder.setVisibility(s.isTrackAttendance() && mApp.isNfcReader() ? View.VISIBLE : View.GONE);
        mChipIdIsSsid.setVisibility(s.isTrackAttendance() && mApp.isNfcReader() ? View.VISIBLE : View.GONE);
        mChipIdIsSsidBorder.setVisibility(s.isTrackAttendance() && mApp.isNfcReader() ? View.VISIBLE : View.GONE);
        mNfcHelp.setVisibility(s.isTrackAttendance() ? View.VISIBLE : View.GONE);
        mNfcHelpBorder.setVisibility(s.isTrackAttendance() ? View.VISIBLE : View.GONE);
    }

    /**
     * setChecked fires a switch's listener when its state changes, and that listener writes back
     * and calls this method again. The nested pass finds the switches already matching and stops.
     * Saving and restoring mDirty keeps these nested calls from marking the screen as changed.
     */
    private void _updateControls() {
        boolean dirty = mDirty;
        mBarcodeScanner.setChecked(mApp.isBarcodeScanner());
        mDeviceScanner.setChecked(!mApp.isBluetoothScanner());
        mBluetoothScanner.setChecked(mApp.isBluetoothScanner());
        mNfcReader.setChecked(mApp.isNfcReader());
        mDeviceNFC.setChecked(!mApp.isBluetoothNFC());
        mBluetoothNFC.setChecked(mApp.isBluetoothNFC());
        mNdefIsSsid.setChecked(!mApp.isChipIdIsSsid());
        mChipIdIsSsid.setChecked(mApp.isChipIdIsSsid());
        _updateVisibility();
        mDirty = dirty;
    }

}
