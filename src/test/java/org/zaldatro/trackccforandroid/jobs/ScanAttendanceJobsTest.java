/*
 * Tests the card attendance settings and each scanning route that marks a student present from the
 * teacher's attendance screen. Each scan test turns on switches with cardSettings, opens the
 * Attendance row and starts scanning from the toolbar. It then feeds a code through the hook for
 * that route: the camera scanner view, the keyboard dialog's text box, an NDEF intent, or
 * Bluetooth reader callbacks. After leaving the screen it waits for the upload and compares the
 * server's attendance, first names mapped to counts. bluetooth and connectReader prepare the
 * adapter and take a reader through connection and setup in the order the app expects.
 */
package org.zaldatro.trackccforandroid.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.acs.bluetooth.BluetoothReader;
import com.acs.bluetooth.BluetoothReaderGattCallback;
import com.budiyev.android.codescanner.CodeScannerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;
import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.BluetoothNFC;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.activities.CardAttendanceSettingsActivity;
import org.zaldatro.trackccforandroid.activities.TeacherActivity.ClassListItem.ItemType;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton.Name;

import java.util.Arrays;

/** Card reader settings and marking students present by scanning. */
@RunWith(RobolectricTestRunner.class)
public class ScanAttendanceJobsTest extends AttendanceJobsBase {

    /**
     * Grants on the application so that permission checks pass with no prompt.
     */
    static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    @Test
    public void configureCardReaders() throws Exception {
        Activity home = teacher();
        ActivityController<Activity> s = settings(home);
        s.get().findViewById(R.id.card_attendance).performClick();
        ActivityController<Activity> card = open(s.get());
        assertEquals(CardAttendanceSettingsActivity.class, card.get().getClass());
        card.get().findViewById(R.id.barcode_scanner).performClick();
        // Turning on the barcode scanner at this point gives the SSID-required alert and leaves
        // the setting off.
        assertEquals(card.get().getString(R.string.ssid_required_alert), dialogText());
        assertFalse(App.getInstance().isBarcodeScanner());
        leave(card, s.get());
        leave(s, home);
        // Waits for the settings upload before changing them again.
        uploaded();
        cardSettings(home, R.id.nfc_reader, R.id.chip_id_is_ssid, R.id.barcode_scanner);
        assertTrue(App.getInstance().isBarcodeScanner());
        // After these switches the barcode scanner and chip-ID settings are on and the NFC reader
        // is off.
        assertFalse(App.getInstance().isNfcReader());
        assertTrue(App.getInstance().isChipIdIsSsid());
        uploaded();
        // The Features2 value from a full update is inverted, so bits that were clear become set.
        int features2 = ~ask("GetTeacherDataUpdates", TEACHER, "LastUpMs=0", "Role=Teacher").getAsJsonObject("FullUpdate")
                .getAsJsonObject("TeacherInfo").get("Features2").getAsInt();
        // 0x7000 keeps bits 12 to 14, and 1 << 12 | 1 << 14 is 0x5000, so in Features2 bits 12 and
        // 14 are clear and bit 13 is set.
        assertEquals(1 << 12 | 1 << 14, features2 & 0x7000);
    }

    @Test
    public void markPresentByCameraQrScan() throws Exception {
        Activity home = teacher();
        cardSettings(home, R.id.barcode_scanner);
        grant(Manifest.permission.CAMERA);
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        // A back-facing camera with ID 0, together with the camera permission, gives the scanner
        // view a camera to open.
        shadowOf((CameraManager) App.getContext().getSystemService(Context.CAMERA_SERVICE)).addCamera("0", back);
        ActivityController<Activity> att = openRow(home, ItemType.Attendance);
        toolbar(att.get(), Name.BarcodeScanner);
        CodeScannerView camera = att.get().findViewById(R.id.scanner_view);
        // deliverDecoded returns true when the code is taken; idling the main looper runs the UI
        // work it posted.
        assertTrue(camera.deliverDecoded("b2"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bob Ray is present", dialogText());
        assertEquals("3 students - 1 present", status(att.get()));
        // A second delivery of the same code returns false.
        assertFalse(camera.deliverDecoded("b2"));
        leave(att, home);
        uploaded();
        assertEquals("{Bob=1}", serverAttendance(false).toString());
    }

    @Test
    public void markPresentByKeyboardScanner() throws Exception {
        Activity home = teacher();
        // With the Bluetooth scanner switch on as well, the BarcodeScanner button opens a dialog
        // whose text box takes typed codes.
        cardSettings(home, R.id.barcode_scanner, R.id.bluetooth_scanner);
        ActivityController<Activity> att = openRow(home, ItemType.Attendance);
        toolbar(att.get(), Name.BarcodeScanner);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The text box is the second child of the photo view's parent, so this relies on the
        // dialog's layout order.
        EditText code = (EditText) ((android.view.ViewGroup) dialog.findViewById(R.id.photo).getParent()).getChildAt(1);
        code.setText("X9");
        code.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // An unknown code only changes the dialog's message, and the dialog stays open for the
        // next code.
        assertEquals("No student has the ID X9", shadowOf(dialog).getMessage().toString());
        code.setText("C3");
        code.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Cal Day is present", shadowOf(dialog).getMessage().toString());
        // A matched code clears the box so the next scan starts empty.
        assertEquals("", code.getText().toString());
        leave(att, home);
        uploaded();
        assertEquals("{Cal=1}", serverAttendance(false).toString());
    }

    @Test
    public void markPresentByPhoneNfcTag() throws Exception {
        Activity home = teacher();
        cardSettings(home, R.id.nfc_reader);
        // The device must report NFC so that the phone's own reader can be used.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ActivityController<Activity> att = openRow(home, ItemType.Attendance);
        synced();   // a sync's own status text would replace the scanner's
        toolbar(att.get(), Name.StartNFC);
        assertEquals("Ready to scan ...", status(att.get()));
        assertNotNull(toolbarButton(att.get(), Name.StopNFC));
        Intent tag = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, ShadowNfcAdapter.createMockTag())
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{new NdefMessage(NdefRecord.createTextRecord("en", "A1"))});
        // newIntent delivers the tag intent to the open attendance screen, as the platform does
        // for a foreground NFC read.
        att.newIntent(tag);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ann Lee is present", dialogText());
        leave(att, home);
        uploaded();
        assertEquals("{Ann=1}", serverAttendance(false).toString());
    }

    @Test
    public void markPresentByBluetoothCardReader() throws Exception {
        Activity home = teacher();
        cardSettings(home, R.id.nfc_reader, R.id.bluetooth_nfc, R.id.chip_id_is_ssid);
        BluetoothAdapter adapter = bluetooth(true);
        ActivityController<Activity> att = openRow(home, ItemType.Attendance);
        toolbar(att.get(), Name.StartNFC);
        // The status moves from searching to the count of connected readers once connectReader
        // finishes.
        assertEquals("Looking for Bluetooth NFC readers ...", status(att.get()));
        BluetoothReader reader = connectReader(adapter);
        assertEquals("1 reader(s) connected", status(att.get()));
        // A card status change makes the reader send the command checked next.
        reader.deliverCardStatusChange(3);
        assertTrue(Arrays.equals(new byte[]{(byte) 0xFF, (byte) 0xCA, 0, 0, 0}, reader.getLastCommand()));
        reader.deliverResponseApdu(new byte[]{(byte) 0xB2, (byte) 0x90, 0}, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // With the chip-ID setting on, this one answer is enough: the toast shows B2 and that ID
        // marks the student present.
        assertEquals("B2", ShadowToast.getTextOfLatestToast());
        assertEquals("Bob Ray is present", dialogText());
        toolbar(att.get(), Name.StopNFC);
        leave(att, home);
        uploaded();
        assertEquals("{Bob=1}", serverAttendance(false).toString());
    }

    @Test
    public void markPresentByBluetoothCardReaderTagWithRecordId() throws Exception {
        Activity home = teacher();
        cardSettings(home, R.id.nfc_reader, R.id.bluetooth_nfc);
        BluetoothAdapter adapter = bluetooth(true);
        ActivityController<Activity> att = openRow(home, ItemType.Attendance);
        toolbar(att.get(), Name.StartNFC);
        BluetoothReader reader = connectReader(adapter);
        reader.deliverCardStatusChange(3);
        reader.deliverResponseApdu(new byte[]{(byte) 0xB2, (byte) 0x90, 0}, 0);
        // Without the chip-ID setting, the same answer leads to another command, and the student
        // is marked only after the answers that follow.
        assertTrue(Arrays.equals(new byte[]{(byte) 0xFF, (byte) 0xB0, 0, 4, 0x10}, reader.getLastCommand()));
        // Pages 4-7: an NDEF Text record "B2" (language "en") whose header has the ID-length flag, with ID "ab".
        reader.deliverResponseApdu(new byte[]{3, 0x0C, (byte) 0xD9, 1, 5, 2, 'T', 'a', 'b', 2, 'e', 'n', 'B', '2', (byte) 0xFE, 0, (byte) 0x90, 0}, 0);
        // The last answer: 18 bytes, all zero except index 16.
        byte[] pages8to11 = new byte[18];
        pages8to11[16] = (byte) 0x90;
        reader.deliverResponseApdu(pages8to11, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bob Ray is present", dialogText());
        toolbar(att.get(), Name.StopNFC);
        leave(att, home);
        uploaded();
        assertEquals("{Bob=1}", serverAttendance(false).toString());
    }

    @Test
    public void startBluetoothCardReaderAfterTurningBluetoothOn() throws Exception {
        Activity home = teacher();
        cardSettings(home, R.id.nfc_reader, R.id.bluetooth_nfc, R.id.chip_id_is_ssid);
        BluetoothAdapter adapter = bluetooth(false);
        ActivityController<Activity> att = openRow(home, ItemType.Attendance);
        toolbar(att.get(), Name.StartNFC);
        // With Bluetooth off, StartNFC asks for it with startActivityForResult instead of
        // scanning.
        ShadowActivity.IntentForResult ask = shadowOf(att.get()).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
        assertEquals(BluetoothNFC.REQUEST_ENABLE_BT, ask.requestCode);
        shadowOf(adapter).setEnabled(true);
        // The adapter is switched on before the OK result arrives, so the screen can start the
        // search when it handles the result.
        shadowOf(att.get()).receiveResult(ask.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Looking for Bluetooth NFC readers ...", status(att.get()));
        connectReader(adapter);
        assertEquals("1 reader(s) connected", status(att.get()));
        toolbar(att.get(), Name.StopNFC);
    }

    /** Grants the Bluetooth permissions and returns the adapter, switched on or off. */
    private static BluetoothAdapter bluetooth(boolean enabled) {
        // Location, scan and connect permissions are granted together before the adapter is used.
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = ((BluetoothManager) App.getContext().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(enabled);
        return adapter;
    }

    /** The scan finds an ACR1255U-J1 reader, which connects, authenticates and answers the setup commands. */
    private static BluetoothReader connectReader(BluetoothAdapter adapter) {
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:AA:BB");
        shadowOf(device).setName("ACR1255U-J1-0001");
        // Feeds the device to the single LE scan callback as a found device; idling lets the app
        // connect.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -40, new byte[0]);
        shadowOf(Looper.getMainLooper()).idle();
        // The app's connect made one GATT, whose callback is the reader library's; reporting a
        // connected state creates the reader.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothReaderGattCallback link = (BluetoothReaderGattCallback) shadowOf(gatt).getGattCallback();
        link.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_CONNECTED);
        shadowOf(Looper.getMainLooper()).idle();
        BluetoothReader reader = link.getReader();
        // Setup must go in this order: notifications enabled, the authentication command sent and
        // checked, authentication complete, then one success answer for each of two escape
        // commands.
        reader.deliverEnableNotificationComplete(BluetoothGatt.GATT_SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ACR1255U-J1 Auth", new String(reader.getLastCommand()));
        reader.deliverAuthenticationComplete(0);
        reader.deliverEscapeResponse(new byte[]{(byte) 0x90, 0}, 0);
        reader.deliverEscapeResponse(new byte[]{(byte) 0x90, 0}, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return reader;
    }
}
