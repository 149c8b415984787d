/*
 * Discovers ACR1255U Bluetooth NFC readers by BLE scanning, connects and configures each one, and
 * reads tags to mark students present in the attendance activity. The scan callback creates a
 * BNFCReader for each new device. continueInit wires up a GATT callback and a reader manager, and
 * connectReader opens the GATT link. Detection, notification, authentication and escape-command
 * callbacks then move each reader through setup. Card events drive a per-reader ReadState machine
 * that either reports the tag UID or reads data blocks and decodes an NDEF text record. Two
 * hashtables shared by all callbacks index readers by device and by SDK reader object. UI work and
 * connection steps are posted to one Handler, and status, battery and debug updates go out as
 * broadcasts whose action is the BNFCReader class name.
 */
package org.zaldatro.trackccforandroid;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.acs.bluetooth.Acr1255uj1Reader;
import com.acs.bluetooth.BluetoothReader;
import com.acs.bluetooth.BluetoothReaderGattCallback;
import com.acs.bluetooth.BluetoothReaderManager;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

import org.zaldatro.trackccforandroid.activities.ClassAttendanceActivity;

public class BluetoothNFC {
    /**
     * Request codes passed to startActivityForResult and requestPermissions; onActivityResult here
     * reacts only to REQUEST_ENABLE_BT with RESULT_OK.
     */
    public final static int REQUEST_ENABLE_BT = 2001;
    public final static int REQUEST_ACCESS_LOCATION = 2002;
    public final static int REQUEST_BLUETOOTH_SCAN = 2003;
    public final static int REQUEST_BLUETOOTH_CONNECT = 2004;

    /**
     * Fixed at construction: when true, a GET_CARD_UID reply is reported as the tag id; when
     * false, the card's data blocks are read and an NDEF text record is decoded instead.
     */
    private final boolean mChipIdIsSsid;
    /**
     * Controls the full-screen toasts of each tag id or decoded text; unlike showDetectPopup,
     * initNFC does not clear it.
     */
    private boolean isBnfcTagPopup;

    /**
     * Holds every reader found by scanning, keyed by device, from discovery until closeReader
     * removes it; it is used for duplicate suppression, id allocation, GATT lookup and
     * isConnected, and initNFC recreates it.
     */
    private Hashtable<BluetoothDevice,BNFCReader> deviceTable;
    /**
     * Holds only readers the SDK detected as Acr1255uj1Reader, keyed by that SDK object so
     * listener callbacks can find their BNFCReader; a device can be in deviceTable without an
     * entry here.
     */
    private Hashtable<BluetoothReader,BNFCReader> readerTable;

    /**
     * Steps of one card read: GetUID first, then LoadKeys (until keys are loaded), Authenticate1,
     * Authenticate2 and Read2 for MiFare Classic, or Read1 and Read2 for other types; each step
     * returns to Initial when done or on a non-success reply.
     */
    public enum ReadState { Initial, GetUID, LoadKeys, Authenticate1, Authenticate2, Read1, Read2, Complete };
    /**
     * Setup chain of escape commands after authentication: BuzzerOn, then AutoPoll, then
     * SleepTimeout, each reached when the previous command's escape response arrives; BuzzerOff
     * follows a card removal while the present beep is off.
     */
    public enum EscapeState { Initial, BuzzerOn, AutoPoll, SleepTimeout, BuzzerOff };

    /**
     * Per-device connection and read state, holding the SDK objects made for the device plus its
     * own copies of the buzzer and sleep-time escape commands, so one reader's command bytes can
     * change without touching another's.
     */
    public static class BNFCReader {
        /**
         * An instance array: setBuzzer rewrites its last byte before each send, and this same
         * array object is passed to transmitEscapeCommand.
         */
        public final byte[] SET_BUZZER = new byte[] { (byte) 0xE0, 0x00, 0x00, 0x21, 0x01, (byte) 0x8F };
        /**
         * The copy that is actually sent; the escape listener sets its last byte from the outer
         * class's shared SET_SLEEP_TIME just before sending.
         */
        public final byte[] SET_SLEEP_TIME = new byte[] { (byte) 0xE0, 0x00, 0x00, 0x48, 0x00 };
        private BluetoothDevice device;
        /**
         * Stamped when a card appears and reset to 0 after a read finishes; a powered status
         * stamps it only while it is still 0.
         */
        private long detectTime;
        private boolean lowBattery = false;
        /**
         * True once the key APDU from preferences got a success reply; closeReader clears it, so a
         * reconnected reader loads the keys again.
         */
        private boolean keysLoaded = false;
        private ReadState readState = ReadState.Initial;
        private EscapeState escapeState = EscapeState.Initial;
        private BluetoothReader bluetoothReader;
        private BluetoothGatt bluetoothGatt;
        private BluetoothReaderManager bluetoothReaderManager;
        private BluetoothReaderGattCallback gattCallback;
        /**
         * Tracks GATT connection progress; connectReader's 5 s timeout and isConnected both read
         * it.
         */
        private int connectState = BluetoothGatt.STATE_DISCONNECTED;
        /**
         * Small positive number from getIdForReader, sent as the reader extra in battery
         * broadcasts.
         */
        private int readerId;
        private byte cardType;
        /**
         * Holds the data read so far: Read1 stores the first block, Authenticate2 sets it to an
         * empty array, and Read2 appends to it and decodes; null means Read2 has nothing to build
         * on.
         */
        private byte[] dataApdu;

        /**
         * Scanning builds readers from a device; the detection listener attaches the SDK reader
         * object later.
         */
        public BNFCReader(BluetoothDevice device) {
            this.device = device;
            this.bluetoothReader = null;
        }

        public BNFCReader(BluetoothReader bluetoothReader) {
            this.bluetoothReader = bluetoothReader;
            this.device = null;
        }

        /**
         * Switches the last byte of SET_BUZZER between two values; callers set escapeState first
         * and then send the array, so the choice applies to the next send.
         */
        public void setBuzzer(boolean bOn) {
            if (bOn)
                SET_BUZZER[5] = (byte)0x8F;
            else
                SET_BUZZER[5] = (byte)0x87;
        }

        public byte getSleepTimeout() {
            return SET_SLEEP_TIME[4];
        }

        /**
         * Values outside 0 to 4 are ignored and the previous byte stays; for example 7 leaves it
         * unchanged.
         */
        public void setSleepTimeout(byte sec) {
            if (sec >= 0 && sec <= 4)
                SET_SLEEP_TIME[4] = sec;
        }

        public byte getCardType() {
            return cardType;
        }

        public void setCardType(byte cardType) {
            this.cardType = cardType;
        }

        public byte[] getDataApdu() {
            return dataApdu;
        }

        public void setDataApdu(byte[] dataApdu) {
            this.dataApdu = dataApdu;
        }

        public boolean isLowBattery() {
            return lowBattery;
        }

        public void setLowBattery(boolean lowBattery) {
            this.lowBattery = lowBattery;
        }

        public boolean isKeysLoaded() {
            return keysLoaded;
        }

        public void setKeysLoaded(boolean keysLoaded) {
            this.keysLoaded = keysLoaded;
        }

        public ReadState getReadState() {
            return readState;
        }

        public void setReadState(ReadState readState) {
            this.readState = readState;
        }

        public EscapeState getEscapeState() {
            return escapeState;
        }

        public void setEscapeState(EscapeState escapeState) {
            this.escapeState = escapeState;
        }

        public long getDetectTime() {
            return detectTime;
        }

        public void setDetectTime(long detectTime) {
            this.detectTime = detectTime;
        }

        public BluetoothReader getBluetoothReader() {
            return bluetoothReader;
        }

        public void setBluetoothReader(BluetoothReader bluetoothReader) {
            this.bluetoothReader = bluetoothReader;
        }

        public BluetoothGatt getBluetoothGatt() {
            return bluetoothGatt;
        }

        public void setBluetoothGatt(BluetoothGatt bluetoothGatt) {
            this.bluetoothGatt = bluetoothGatt;
        }

        public BluetoothReaderManager getBluetoothReaderManager() {
            return bluetoothReaderManager;
        }

        public void setBluetoothReaderManager(BluetoothReaderManager bluetoothReaderManager) {
            this.bluetoothReaderManager = bluetoothReaderManager;
        }

        public BluetoothReaderGattCallback getGattCallback() {
            return gattCallback;
        }

        public void setGattCallback(BluetoothReaderGattCallback gattCallback) {
            this.gattCallback = gattCallback;
        }

        public BluetoothDevice getDevice() {
            return device;
        }

        public void setDevice(BluetoothDevice device) {
            this.device = device;
        }

        public int getConnectState() {
            return connectState;
        }

        public void setConnectState(int connectState) {
            this.connectState = connectState;
        }

        public int getReaderId() {
            return readerId;
        }

        public void setReaderId(int id) {
            readerId = id;
        }
    }

    /**
     * Command byte arrays sent through transmitEscapeCommand or transmitApdu; they are passed as
     * they are and never modified, unlike SET_SLEEP_TIME below.
     */
    private static final byte[] AUTO_POLLING_START = { (byte) 0xE0, 0x00, 0x00, 0x40, 0x01 };
    private static final byte[] AUTO_POLLING_STOP = { (byte) 0xE0, 0x00, 0x00, 0x40, 0x00 };
    private static final byte[] GET_CARD_UID = { (byte) 0xFF, (byte) 0xCA, 0x00, 0x00, 0x00 };
    /**
     * Static, so every BluetoothNFC instance shares it; the outer setSleepTimeout writes its last
     * byte, and the escape listener copies that byte into the per-reader array.
     */
    private static final byte[] SET_SLEEP_TIME = { (byte) 0xE0, 0x00, 0x00, 0x48, 0x00 };
    /**
     * Reads for the non-Classic path (Read1, then Read2); SECTOR4 is the single read sent after
     * both Classic authentications.
     */
    private static final byte[] READ_BYTES_PAGE4 = { (byte) 0xFF, (byte) 0xB0, 0x00, 0x04, 0x10 };
    private static final byte[] READ_BYTES_SECTOR4 = { (byte) 0xFF, (byte) 0xB0, 0x00, 0x04, 0x20 };
    private static final byte[] READ_BYTES_PAGE8 = { (byte) 0xFF, (byte) 0xB0, 0x00, 0x08, 0x10 };
    /**
     * Sent in order, Authenticate1 then Authenticate2, which differ in one byte; each goes out
     * only after the previous step got a two-byte success reply.
     */
    private static final byte[] AUTHENTICATE1_WITH_AKEY = { (byte) 0xFF, (byte) 0x86, 0x00, 0x00, 0x05, 0x01, 0x00, 0x04, 0x60, 0x00 };
    private static final byte[] AUTHENTICATE2_WITH_AKEY = { (byte) 0xFF, (byte) 0x86, 0x00, 0x00, 0x05, 0x01, 0x00, 0x05, 0x60, 0x00 };

    /**
     * authenticateReader passes this to the SDK's authenticate as UTF-8 bytes.
     */
    private final static String DEFAULT_1255_MASTER_KEY = "ACR1255U-J1 Auth";
    /**
     * Milliseconds a scan runs before the delayed task in scanDevices stops it; a new scan starts
     * 1 s later.
     */
    private static final long SCAN_PERIOD = 10000;

    private ClassAttendanceActivity activity;
    private boolean showDetectPopup;
    private boolean cardPresentBeep;
    private boolean debug;

    private boolean scanning;
    private boolean userDisconnect;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Created with the no-argument constructor, so it runs posted work on the Looper of the thread
     * that builds this object; scan and SDK callbacks post UI and connection work through it.
     */
    private final Handler handler;

    private byte cardType;
    private byte[] dataApdu;

    /**
     * Called for each advertisement seen during a scan, possibly many times per device; only names
     * starting with ACR1255U are taken, and each device is registered once while it stays in
     * deviceTable.
     */
    private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Devices without a name are skipped; the null check also keeps startsWith from
            // throwing.
            if (device.getName() != null) {
                Log.d("BNFC", String.format("Found device %s (%d/%d)", device.getName(), deviceTable.size(), readerTable.size()));
                if (device.getName().startsWith("ACR1255U")) {
                    // Repeated advertisements from a known device are ignored; after closeReader
                    // drops the device, the next scan adds it again with a fresh id.
                    if (deviceTable.get(device) == null) {
                        Log.d("BNFC", String.format("New device"));
                        final BNFCReader reader = new BNFCReader(device);
                        reader.setReaderId(getIdForReader());
                        deviceTable.put(device, reader);
                        // Connection setup is posted to the handler instead of running inside the
                        // scan callback.
                        handler.post(()-> continueInit(reader));
                    }
                }
            }
        }
    };

    /**
     * popup sets both showDetectPopup and isBnfcTagPopup, and only the latter is read by the tag
     * handlers; the tables stay null until initNFC, so call initNFC before stop or
     * refreshBatteryLevels, which iterate them.
     */
    public BluetoothNFC(ClassAttendanceActivity activity, boolean chipidIsSsid, boolean popup) {
        this.activity = activity;
        mChipIdIsSsid = chipidIsSsid;
        showDetectPopup = popup;
        isBnfcTagPopup = popup;
        scanning = false;
        userDisconnect = false;
        handler = new Handler();
    }

    /**
     * Sets the activity's status line, turns its background yellow and vibrates for 400 ms if the
     * device has a vibrator; used for scan, connection-count and low-battery messages, and
     * activity must be non-null.
     */
    private void _showStatus(String status) {
        activity.setStatusText(status);
        activity.setStatusBackgroundColor(activity.getResources().getColor(R.color.yellow));
        Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        if (v.hasVibrator()) {
            v.vibrate(400);
        }
    }

    public byte getSleepTimeout() {
        return SET_SLEEP_TIME[4];
    }

    /**
     * Writes the static array, so the value is shared across instances; only 0 to 4 is accepted.
     */
    public void setSleepTimeout(byte sec) {
        if (sec >= 0 && sec <= 4)
            SET_SLEEP_TIME[4] = sec;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(ClassAttendanceActivity activity) {
        this.activity = activity;
    }

    /**
     * Only a successful Bluetooth-enable request restarts initialisation; a denial or any other
     * request code is ignored, and permission results go to the activity's
     * onRequestPermissionsResult rather than here.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK) {
            initNFC();
        }
    }

    public boolean isCardPresentBeep() {
        return cardPresentBeep;
    }

    public void setCardPresentBeep(boolean b) {
        cardPresentBeep = b;
    }

    /**
     * True only when the tables exist and every reader in deviceTable is STATE_CONNECTED; an empty
     * table also gives true, which is why initNFC pairs this with an isEmpty check, and a reader
     * still connecting gives false.
     */
    public boolean isConnected() {
        if (deviceTable != null) {
            for (BNFCReader r: deviceTable.values()) {
                if (r.getConnectState() != BluetoothGatt.STATE_CONNECTED)
                    return false;
            }
            return true;
        }
        return false;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    // initNFC returns true if there is a connection (or it's in progress). False on failure or while a permission is requested.
    public boolean initNFC() {
        // Each start clears these two flags, so the card-present beep stays off unless
        // setCardPresentBeep is called after initNFC.
        cardPresentBeep = false;
        showDetectPopup = false;

        // Returns at once when at least one reader exists and all are connected; otherwise the
        // tables are rebuilt below.
        if (isConnected() && !deviceTable.isEmpty())
            return true;

        userDisconnect = false;
        // Fresh tables replace any from an earlier run; a capacity of 10 is only the initial size,
        // not a limit.
        readerTable = new Hashtable<>(10);
        deviceTable = new Hashtable<>(10);
        BluetoothManager manager = (BluetoothManager)App.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = manager.getAdapter();
        // No adapter means no Bluetooth hardware, so the method reports this and returns false.
        if (bluetoothAdapter == null) {
            if (activity != null) {
                Toast.makeText(activity, "Bluetooth not supported", Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        // With Bluetooth off and an activity present, the user is asked to turn it on and
        // onActivityResult calls initNFC again on success; true here means setup is pending, not
        // that a reader is connected.
        if (activity != null && !bluetoothAdapter.isEnabled()) {
            Intent i = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Before Android 12 no runtime permission is needed to launch the enable request; from
            // 12 on, BLUETOOTH_CONNECT must already be granted.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                    || ContextCompat.checkSelfPermission(App.getContext(), Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                activity.startActivityForResult(i, REQUEST_ENABLE_BT);
                return true;
            }
            // Otherwise the permission is requested and the caller gets false; nothing in this
            // class retries, so initNFC has to be called again after a grant.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, REQUEST_BLUETOOTH_CONNECT);
            return false;
        }
        // Scanning runs asynchronously; readers are connected from the scan callback.
        scanDevices();
        _showStatus("Looking for Bluetooth NFC readers ...");
        return true;
    }

    /**
     * Setting userDisconnect first halts the reconnect and rescan paths that check it, namely the
     * scan cycle, the connection-state listener and the connect timeout.
     */
    public void stop() {
        userDisconnect = true;
        if (scanning) {
            scanning = false;
            if (bluetoothAdapter != null)
                bluetoothAdapter.stopLeScan(leScanCallback);
        }
        // disconnectReaders covers only detected readers; the loop below also closes the GATT
        // links of devices still connecting, and then both tables are cleared.
        disconnectReaders();
        for (BNFCReader r: deviceTable.values()) {
            if (r.getBluetoothGatt() != null) {
                r.getBluetoothGatt().close();
                r.setBluetoothGatt(null);
            }
        }
        deviceTable.clear();
        readerTable.clear();
    }

    /**
     * Only asks each reader for its level; the replies arrive in the battery-level-available
     * listener, which broadcasts them, and the cast holds because only Acr1255uj1Reader objects
     * are put in readerTable.
     */
    public void refreshBatteryLevels() {
        for (BNFCReader r: readerTable.values()) {
            ((Acr1255uj1Reader)r.getBluetoothReader()).getBatteryLevel();
        }
    }

    private void disconnectReaders() {
        for (BNFCReader r: readerTable.values()) {
            disconnectReader(r);
        }
    }

    /**
     * Matches by object identity against deviceTable, so a callback for a GATT that was already
     * closed and replaced returns null and is ignored.
     */
    private BNFCReader findReaderByGatt(BluetoothGatt gatt) {
        for (BNFCReader r : deviceTable.values()) {
            if (r.getBluetoothGatt() == gatt) {
                return r;
            }
        }
        return null;
    }

    /**
     * Returns the smallest positive id not used in deviceTable, counting up from 1; for example,
     * with ids 1, 2 and 4 present, 1 and 2 are taken and 3 is returned.
     */
    private int getIdForReader() {
        int id = 0;
        boolean retry = true;
        while (retry) {
            retry = false;
            ++id;
            for (BNFCReader r: deviceTable.values()) {
                if (r.getReaderId() == id) {
                    retry = true;
                    break;
                }
            }
        }
        return id;
    }

    /**
     * Tears down one reader: resets its states and keysLoaded, closes the GATT and removes it from
     * both tables, so a later scan treats the device as new.
     */
    private void closeReader(BNFCReader reader) {
        Log.d("BNFC", String.format("Close reader %s", reader.getDevice().getName()));
        reader.setConnectState(BluetoothGatt.STATE_DISCONNECTED);
        reader.setReadState(ReadState.Initial);
        reader.setEscapeState(EscapeState.Initial);
        reader.setKeysLoaded(false);
        if (reader.getBluetoothGatt() != null) {
            Log.d("BNFC", "Close Gatt!");
            reader.getBluetoothGatt().close();
            reader.setBluetoothGatt(null);
        }
        if (reader.getBluetoothReader() != null) {
            // The reader is removed from readerTable before the field is nulled, because the SDK
            // object is the key.
            readerTable.remove(reader.getBluetoothReader());
            _showStatus(String.format("Disconnect: %d reader(s) connected", readerTable.size()));
            reader.setBluetoothReader(null);
        }
        deviceTable.remove(reader.getDevice());
    }

    /**
     * Starts one scan cycle unless one is already running; the stop task is posted before the
     * permission check, so if scanning never starts, scanning stays false and that task does
     * nothing.
     */
    private void scanDevices() {
        if (scanning)
            return;

        // After SCAN_PERIOD the scan is stopped and a new one queued 1 s later, so with permission
        // held, discovery repeats every 11 s until stop sets userDisconnect.
        handler.postDelayed(()-> {
            if (scanning && !userDisconnect) {
                scanning = false;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                        || ActivityCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
                    bluetoothAdapter.stopLeScan(leScanCallback);
                    handler.postDelayed(() -> {
                        if (!userDisconnect) {
                            Log.d("BNFC", "Restarting scan ...");
                            scanDevices();
                        }
                    }, 1000);
                }
            }
        }, SCAN_PERIOD);

        // Before Android 12 scanning needs no BLUETOOTH_SCAN grant; otherwise the permission is
        // requested and no scan starts on this call.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || ActivityCompat.checkSelfPermission(App.getContext(), Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
            doScanDevices();
        } else
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.BLUETOOTH_SCAN}, REQUEST_BLUETOOTH_SCAN);
    }

    /**
     * From Android 12 this also needs BLUETOOTH_CONNECT; without it the permission is requested
     * and scanning stays false.
     */
    public void doScanDevices() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            && ActivityCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.BLUETOOTH_CONNECT}, REQUEST_BLUETOOTH_CONNECT);
        } else {
            // scanning is set before startLeScan so the delayed stop task sees it.
            scanning = true;
            bluetoothAdapter.startLeScan(leScanCallback);
        }
    }

    /**
     * Runs on the handler for a newly found device: builds its GATT callback and reader manager,
     * registers their listeners, and then starts the connection, so the listeners are in place
     * before any GATT event.
     */
    private void continueInit(BNFCReader reader) {
        Log.d("BNFC", "Continue device init");

        reader.setGattCallback(new BluetoothReaderGattCallback());
        // Each GATT state change is reposted to the handler, and the reader is looked up by its
        // GATT object; a GATT no longer in deviceTable is ignored.
        reader.getGattCallback().setOnConnectionStateChangeListener((gatt, state, newState) -> handler.post(() -> {
            BNFCReader reader1 = findReaderByGatt(gatt);
            if (reader1 == null) {
                Log.d("BNFC", "findReaderByGatt failed");
                return;
            }
            // A failed status forces the state to disconnected; a reader that was not yet
            // connected is closed and scanning resumes, while one that had been connected falls
            // through to the disconnected branch below, which also broadcasts.
            if (state != BluetoothGatt.GATT_SUCCESS) {
                Log.d("BNFC", String.format("Gatt failure %d", state));
                int curState = reader1.getConnectState();
                reader1.setConnectState(BluetoothGatt.STATE_DISCONNECTED);
                if (curState != BluetoothGatt.STATE_CONNECTED) {
                    closeReader(reader1);
                    if (!userDisconnect) {
                        Log.d("BNFC", "Rescanning!");
                        scanDevices();
                    }
                    return;
                }
            } else
                reader1.setConnectState(newState);
            // Once connected, the manager probes the reader type; the result arrives in the
            // detection listener below.
            if (reader1.getConnectState() == BluetoothGatt.STATE_CONNECTED) {
                if (reader1.getBluetoothReaderManager() != null) {
                    reader1.getBluetoothReaderManager().detectReader(gatt, reader1.getGattCallback());
                }
                Log.d("BNFC", "Device state = STATE_CONNECTED");
            } else if (reader1.getConnectState() == BluetoothGatt.STATE_DISCONNECTED) {
                closeReader(reader1);
                Intent intent = new Intent(BNFCReader.class.getName());
                intent.putExtra("status", "disconnected");
                App.getInstance().sendBroadcast(intent);
                if (!userDisconnect) {
                    Log.d("BNFC", "Reader disconnected, trying to reconnect!");
                    scanDevices();
                }
            }
        }));

        reader.setBluetoothReaderManager(new BluetoothReaderManager());
        // A supported reader is stored in readerTable and gets its listeners, then notifications
        // are enabled, which starts the setup chain; the broadcast marks the reader active.
        reader.getBluetoothReaderManager().setOnReaderDetectionListener(bluetoothReader -> {
            if (bluetoothReader instanceof Acr1255uj1Reader) {
                Log.d("BNFC", "On Acr1255uj1Reader Detected.");
                reader.setBluetoothReader(bluetoothReader);
                // Must come before setListener and activateReader, since the listeners look up
                // their BNFCReader through readerTable.
                readerTable.put(bluetoothReader, reader);
                setListener(bluetoothReader);
                activateReader(bluetoothReader);

                Intent intent = new Intent(BNFCReader.class.getName());
                intent.putExtra("status", "active");
                App.getInstance().sendBroadcast(intent);
            } else {
                // Other reader models are refused on the handler: disconnectReader marks the
                // reader disconnecting, and the explicit state set afterwards overrides that.
                handler.post(() -> {
                    if (activity != null)
                        Toast.makeText(activity, String.format("Device %s is not supported!", reader.getDevice().getName()), Toast.LENGTH_SHORT).show();
                    Log.d("BNFC", "Disconnect reader!!!");
                    disconnectReader(reader);
                    reader.setConnectState(BluetoothGatt.STATE_DISCONNECTED);
                });
            }
        });

        // If the connection cannot even start, the device is forgotten and, when no scan is
        // running, a scan is queued 1 s later so the device can be found again.
        if (!connectReader(reader)) {
            deviceTable.remove(reader.getDevice());
            if (!scanning)
                handler.postDelayed(() -> {
                    Log.d("BNFC", "Scan again");
                    scanDevices();
                }, 1000);
        }
    }

    /**
     * Returns true once connectGatt has been issued, with the outcome reported later through the
     * GATT callback; returns false when the manager, adapter or remote device is unavailable.
     */
    private boolean connectReader(BNFCReader reader) {
        BluetoothDevice device;
        BluetoothAdapter adapter;
        BluetoothManager manager;

        manager = (BluetoothManager) App.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager == null) {
            Log.d("BNFC", "Unable to initialize BluetoothManager.");
            reader.setConnectState(BluetoothGatt.STATE_DISCONNECTED);
            return false;
        }

        adapter = manager.getAdapter();
        if (adapter == null) {
            Log.d("BNFC", "Unable to obtain a BluetoothAdapter.");
            reader.setConnectState(BluetoothGatt.STATE_DISCONNECTED);
            return false;
        }

        // Any old GATT for this reader is disconnected and closed before a new one is opened, so
        // the reader has one link at a time.
        if (reader.getBluetoothGatt() != null) {
            Log.d("BNFC", "Clear old GATT connection");
            reader.getBluetoothGatt().disconnect();
            reader.getBluetoothGatt().close();
            reader.setBluetoothGatt(null);
        }

        // The device is looked up again by its address on the current adapter.
        device = adapter.getRemoteDevice(reader.getDevice().getAddress());
        if (device == null) {
            Log.d("BNFC", "Device not found. Unable to connect.");
            return false;
        }

        Log.d("BNFC", "Connect reader");
        reader.setConnectState(BluetoothGatt.STATE_CONNECTING);
        // autoConnect is false, so the platform makes a direct connection attempt instead of
        // waiting for the device in the background.
        reader.setBluetoothGatt(device.connectGatt(App.getContext(), false, reader.getGattCallback()));

        // If the reader is still connecting after 5000 ms, the attempt is dropped: the reader is
        // disconnected and closed, and a scan is queued 1 s later unless stop was called.
        handler.postDelayed(()-> {
            if (reader.getConnectState() == BluetoothGatt.STATE_CONNECTING) {
                Log.d("BNFC", "Connect timeout");
                disconnectReader(reader);
                closeReader(reader);
                handler.postDelayed(()-> {
                    if (!userDisconnect) {
                        Log.d("BNFC", "Scan again");
                        scanDevices();
                    }
                }, 1000);
            }
        }, 5000);
        return true;
    }

    /**
     * Marks the reader disconnecting and asks its GATT to disconnect, leaving final cleanup to the
     * connection-state listener; with no GATT the reader is closed at once, a disconnected
     * broadcast is sent either way, and a null reader is ignored.
     */
    private void disconnectReader(BNFCReader reader) {
        Log.d("BNFC", "Disconnect reader");
        if (reader == null)
            return;
        reader.setConnectState(BluetoothGatt.STATE_DISCONNECTING);
        reader.setEscapeState(EscapeState.Initial);
        if (reader.getBluetoothGatt() != null) {
            reader.getBluetoothGatt().disconnect();
        } else {
            closeReader(reader);
        }
        Intent intent = new Intent(BNFCReader.class.getName());
        intent.putExtra("status", "disconnected");
        App.getInstance().sendBroadcast(intent);
    }

    /**
     * Enabling notifications is the first SDK step after detection; its completion listener
     * triggers authentication.
     */
    private void activateReader(BluetoothReader bluetoothReader) {
        if (bluetoothReader == null)
            return;

        if (bluetoothReader instanceof Acr1255uj1Reader) {
            bluetoothReader.enableNotification(true);
        }
    }

    /**
     * Sends the default master key and returns false if the SDK refuses the request; the result of
     * the authentication itself arrives in the authentication-complete listener.
     */
    private boolean authenticateReader(BluetoothReader bluetoothReader) {
        boolean ok = true;
        String masterKey;

        masterKey = DEFAULT_1255_MASTER_KEY;
        if (!bluetoothReader.authenticate(masterKey.getBytes(StandardCharsets.UTF_8))) {
            Log.d("BNFC", "Auth:Card reader not ready");
            DebugOut("Authentication (send) failed");
            ok = false;
        } else {
            Log.d("BNFC", "Authenticating ...");
        }
        return ok;
    }

    /**
     * Skips null or empty commands and only logs a refused send; the read state is left as the
     * caller set it.
     */
    private void transmitAPDU(BluetoothReader bluetoothReader, byte[] command) {
        if (command != null && command.length > 0) {
            if (!bluetoothReader.transmitApdu(command)) {
                Log.d("BNFC", "Transmit failed");
            }
        }
    }

    /**
     * Installs all SDK listeners on one reader; most handlers look up their BNFCReader in
     * readerTable and return early when it is missing, so events from a closed reader are dropped.
     */
    private void setListener(BluetoothReader bluetoothReader) {
        if (bluetoothReader instanceof Acr1255uj1Reader) {
            Acr1255uj1Reader u1255 = (Acr1255uj1Reader) bluetoothReader;

            // Each level change is broadcast with the reader id; a level between 0 and 100 that is
            // below 20 sets lowBattery once and shows a warning, so later drops stay silent for
            // that BNFCReader, for example 15 warns and a later 12 does not.
            u1255.setOnBatteryLevelChangeListener((reader, batteryLevel) -> {
                BNFCReader bnfcReader = readerTable.get(reader);
                if (bnfcReader == null)
                    return;

                Intent intent = new Intent(BNFCReader.class.getName());
                intent.putExtra("reader", bnfcReader.getReaderId());
                intent.putExtra("batterylevel", batteryLevel);
                App.getInstance().sendBroadcast(intent);
                if (batteryLevel >= 0 && batteryLevel <= 100)
                    if (batteryLevel < 20) {
                        if (!bnfcReader.isLowBattery()) {
                            Log.d("BNFC", "Battery level: " + batteryLevel);
                            bnfcReader.setLowBattery(true);
                            handler.post(() -> {
                                if (activity != null)
                                    _showStatus("Reader battery level below 20%");
                            });
                        }
                    }
            });

            // Replies to getBatteryLevel requests are only broadcast, with no low-battery check.
            u1255.setOnBatteryLevelAvailableListener((reader, batteryLevel, status) -> {
                Log.d("BNFC", "Battery level available:" + batteryLevel);
                BNFCReader bnfcReader = readerTable.get(reader);
                if (bnfcReader == null)
                    return;

                Intent intent = new Intent(BNFCReader.class.getName());
                intent.putExtra("reader", bnfcReader.getReaderId());
                intent.putExtra("batterylevel", batteryLevel);
                App.getInstance().sendBroadcast(intent);
            });
        }

        // Card status: 1 = absent, 2 = present, 3 = powered
        bluetoothReader.setOnCardStatusChangeListener((reader, cardStatus) -> {
            Log.d("BNFC", String.format("CardStatusListener status: %d, %s", cardStatus, getCardStatusString(cardStatus)));
            DebugOut(String.format("CardStatusListener status: %d, %s", cardStatus, getCardStatusString(cardStatus)));
            BNFCReader bnfcReader = readerTable.get(reader);
            if (bnfcReader == null)
                return;

            // Card present: stamps the detect time, restarts the read state and powers the card
            // on; 25 ms later the card status is queried, and a powered answer in the
            // status-available listener starts the UID read.
            if (cardStatus == 2) {
                bnfcReader.setDetectTime(System.currentTimeMillis());
                bnfcReader.setReadState(ReadState.Initial);
                DebugOut("Power on card");
                if (!reader.powerOnCard()) {
                    Log.d("BNFC", "PowerOn:Card reader not ready");
                } else {
                    handler.postDelayed(() -> {
                        DebugOut("Get card status");
                        reader.getCardStatus();
                    }, 25);
                }
            } else if (cardStatus == 3) {
                if (bnfcReader.getDetectTime() == 0)
                    bnfcReader.setDetectTime(System.currentTimeMillis());

                if (bnfcReader.getReadState() == ReadState.Initial) {
                    DebugOut("Get card UID");
                    bnfcReader.setReadState(ReadState.GetUID);
                    transmitAPDU(reader, GET_CARD_UID);
                }
            } else
            if (cardStatus == 1) {
                bnfcReader.setReadState(ReadState.Initial);
                if (bnfcReader.getEscapeState() == EscapeState.SleepTimeout &&
                        !cardPresentBeep)
                {
                    Log.d("BNFC", "Disable card present buzzer (Escape cmd)");
                    bnfcReader.setEscapeState(EscapeState.BuzzerOff);
                    bnfcReader.setBuzzer(false);
                    reader.transmitEscapeCommand(bnfcReader.SET_BUZZER);
                }
            }
        });

        // After successful authentication the escape chain starts with the buzzer-on command, and
        // if that send is refused the chain goes straight to auto-polling; a failed authentication
        // disconnects the reader.
        bluetoothReader.setOnAuthenticationCompleteListener((reader, errorCode) -> {
            Log.d("BNFC", String.format("Authentication %s", errorCode == 0 ? "succeeded" : "failed"));
            DebugOut(String.format("Authentication %s", errorCode == 0 ? "succeeded" : "failed"));
            BNFCReader bnfcReader = readerTable.get(reader);
            if (bnfcReader == null)
                return;

            if (errorCode == 0) {
                bnfcReader.setEscapeState(EscapeState.BuzzerOn);
                bnfcReader.setBuzzer(true);
                Log.d("BNFC", "Enable card present buzzer (Escape cmd)");
                if (!reader.transmitEscapeCommand(bnfcReader.SET_BUZZER)) {
                    bnfcReader.setEscapeState(EscapeState.AutoPoll);
                    DebugOut("Enable AutoPoll (Escape cmd)");
                    if (!reader.transmitEscapeCommand(AUTO_POLLING_START)) {
                        Log.d("BNFC", "AutoPoll:Card reader not ready");
                        DebugOut("Enable AutoPoll (Escape cmd) failed");
                    }
                }
            } else {
                disconnectReader(bnfcReader);
            }
        });

        // Records the card type parsed from the ATR, which later chooses between the Classic and
        // non-Classic read paths in the APDU listener.
        bluetoothReader.setOnAtrAvailableListener((reader, atr, errorCode) -> {
            Log.d("BNFC", String.format("ATR:%s", Utils.bytesToHexString(atr)));
            DebugOut(String.format("ATR:%s", Utils.bytesToHexString(atr)));
            parseATR(readerTable.get(reader), atr);
        });

        // Drives the read state machine: each reply is read according to the step that sent the
        // last command, and the state is updated before the next command is sent.
        bluetoothReader.setOnResponseApduAvailableListener((reader, apdu, errorCode) -> {
            Log.d("BNFC", "OnApdu:" + getResponseString(apdu, errorCode));
            DebugOut("OnApdu:" + getResponseString(apdu, errorCode));
            BNFCReader bnfcReader = readerTable.get(reader);
            if (bnfcReader == null)
                return;

            switch(bnfcReader.getReadState()) {
                case Initial:
                    break;
                case GetUID:
                    // UID mode: the reply minus its last two bytes is the UID, turned into hex,
                    // shown if enabled and reported as present, and the read ends here; for
                    // example, a six-byte reply gives a four-byte UID.
                    if (mChipIdIsSsid) {
                        if (apdu.length > 2) {
                            byte[] uidBytes = new byte[apdu.length - 2];
                            System.arraycopy(apdu, 0, uidBytes, 0, apdu.length - 2);
                            String tagId = Utils.bytesToHexString(uidBytes);
                            if (tagId != null) {
                                if (isBnfcTagPopup)
                                    handler.post(() -> {
                                        if (activity != null)
                                            showToast(tagId);
                                    });
                                Log.d("BNFC", String.format("Tag Id:%s", tagId));
                                DebugOut(String.format("Tag Id:%s", tagId));
                                handler.post(() -> {
                                    if (activity != null) {
                                        activity.setStudentPresent(tagId, true);
                                    }
                                });
                            }
                        }
                        bnfcReader.setReadState(ReadState.Initial);
                        bnfcReader.setDetectTime(0);
                    } else {
                        // Data mode: card types 1, 2 and 38 take the authenticated path, while
                        // every other value, including 0 before any ATR and -1, reads pages
                        // without authentication.
                        if (isMiFareClassic(bnfcReader.getCardType())) {
                            if (!bnfcReader.isKeysLoaded()) {
                                Log.d("BNFC", "Load NDEF key");
                                bnfcReader.setReadState(ReadState.LoadKeys);
                                // The key-loading APDU comes from the BTNFC preference as a hex
                                // string, and it is sent until a success reply sets keysLoaded.
                                transmitAPDU(reader, Utils.hexStringToBytes(App.getInstance().getPreferences().getString("BTNFC", "")));
                            } else {
                                Log.d("BNFC", "Authenticate1 with NDEF key");
                                bnfcReader.setReadState(ReadState.Authenticate1);
                                transmitAPDU(reader, AUTHENTICATE1_WITH_AKEY);
                            }
                        } else {
                            DebugOut("MiFare Ultrlight: Read pages 4 - 7");
                            bnfcReader.setReadState(ReadState.Read1);
                            transmitAPDU(reader, READ_BYTES_PAGE4);
                        }
                    }
                    break;
                case LoadKeys:
                    // Success means a two-byte reply starting with 0x90; anything else drops the
                    // read, which waits for the next card event.
                    if (apdu.length == 2 && (apdu[0] & 0xFF) == 0x90) {
                        Log.d("BNFC", "Authenticate1 with NDEF key");
                        bnfcReader.setKeysLoaded(true);
                        bnfcReader.setReadState(ReadState.Authenticate1);
                        transmitAPDU(reader, AUTHENTICATE1_WITH_AKEY);
                    } else {
                        bnfcReader.setReadState(ReadState.Initial);
                    }
                    break;
                case Authenticate1:
                    if (apdu.length == 2 && (apdu[0] & 0xFF) == 0x90) {
                        Log.d("BNFC", "Authenticate2 with NDEF key");
                        bnfcReader.setReadState(ReadState.Authenticate2);
                        transmitAPDU(reader, AUTHENTICATE2_WITH_AKEY);
                    } else {
                        bnfcReader.setReadState(ReadState.Initial);
                    }
                    break;
                case Authenticate2:
                    if (apdu.length == 2 && (apdu[0] & 0xFF) == 0x90) {
                        // Classic reading uses one block read, so the buffer starts empty and
                        // Read2 handles the reply directly.
                        bnfcReader.setReadState(ReadState.Read2);
                        bnfcReader.setDataApdu(new byte[0]);
                        transmitAPDU(reader, READ_BYTES_SECTOR4);
                    } else {
                        bnfcReader.setReadState(ReadState.Initial);
                    }
                    break;
                case Read1:
                    // Stores the first read's payload without its two trailing bytes, then reads
                    // the next pages.
                    if (apdu.length > 2) {
                        bnfcReader.setDataApdu(new byte[apdu.length - 2]);
                        System.arraycopy(apdu, 0, bnfcReader.getDataApdu(), 0, apdu.length - 2);
                        DebugOut("MiFare Ultralight: Read pages 8 - 11");
                        bnfcReader.setReadState(ReadState.Read2);
                        transmitAPDU(reader, READ_BYTES_PAGE8);
                    } else {
                        bnfcReader.setReadState(ReadState.Initial);
                        bnfcReader.setDataApdu(null);
                    }
                    break;
                case Read2: {
                    // The state resets first, so the next card starts from Initial whatever this
                    // reply holds.
                    bnfcReader.setReadState(ReadState.Initial);

                    if (apdu.length > 2 && bnfcReader.getDataApdu() != null) {
                        byte[] data = bnfcReader.getDataApdu();
                        // Joins the stored data with this reply minus its two trailing bytes; for
                        // example, 16 stored bytes and an 18-byte reply give a 32-byte buffer for
                        // parseNdef.
                        byte[] dataApdu = new byte[data.length + apdu.length - 2];
                        if (data.length > 0)
                            System.arraycopy(data, 0, dataApdu, 0, data.length);
                        System.arraycopy(apdu, 0, dataApdu, data.length, apdu.length - 2);
                        final String tagText = parseNdef(dataApdu);
                        if (tagText != null) {
                            if (isBnfcTagPopup)
                                handler.post(() -> {
                                    if (activity != null)
                                        showToast(tagText);
                                });
                            Log.d("BNFC", String.format("Decoded tag:%s", tagText));
                            DebugOut(String.format("Decoded tag:%s", tagText));
                            handler.post(() -> {
                                if (activity != null)
                                    activity.setStudentPresent(tagText, true);
                            });
                        }
                    }
                    bnfcReader.setDetectTime(0);
                    }
                    break;
            }
        });

        // Moves the escape chain one step per response: in BuzzerOn it sends auto-polling start,
        // and in AutoPoll it sends the sleep timeout; responses in other states are only logged.
        bluetoothReader.setOnEscapeResponseAvailableListener((reader, response, errorCode) -> {
            Log.d("BNFC", "OnEscape:" + getResponseString(response, errorCode));
            DebugOut("OnEscape:" + getResponseString(response, errorCode));
            BNFCReader bnfcReader = readerTable.get(reader);
            if (bnfcReader == null)
                return;

            if (bnfcReader.getEscapeState() == EscapeState.BuzzerOn) {
                bnfcReader.setEscapeState(EscapeState.AutoPoll);
                DebugOut("Enable AutoPoll (Escape cmd)");
                if (!reader.transmitEscapeCommand(AUTO_POLLING_START)) {
                    Log.d("BNFC", "AutoPoll:Card reader not ready");
                    DebugOut("Enable AutoPoll (Escape cmd) failed");
                }
            } else
            if (bnfcReader.getEscapeState() == EscapeState.AutoPoll) {
                bnfcReader.setEscapeState(EscapeState.SleepTimeout);
                // Sets the shared timeout byte to 4, copies it into this reader's array and sends
                // that array; the send result is not checked.
                setSleepTimeout((byte)4);
                DebugOut("Set sleep timeout (Escape cmd)");
                bnfcReader.setSleepTimeout(SET_SLEEP_TIME[4]);
                reader.transmitEscapeCommand(bnfcReader.SET_SLEEP_TIME);
            }
        });

        // Enabled notifications mean the reader is usable: a toast and the connection count are
        // shown on the handler and authentication is requested at once, and if that request is
        // refused the reader is disconnected; a failure here is only logged.
        bluetoothReader.setOnEnableNotificationCompleteListener((reader, result) -> {
            if (result == BluetoothGatt.GATT_SUCCESS) {
                Log.d("BNFC", "Device ready to use");
                handler.post(()-> {
                    if (activity != null) {
                        BNFCReader reader1 = readerTable.get(reader);
                        if (reader1 != null) {
                            Toast.makeText(activity, String.format("Reader %s ready to use", reader1.getDevice().getName()), Toast.LENGTH_SHORT).show();
                            _showStatus(String.format("%d reader(s) connected", readerTable.size()));
                        }
                    }
                });
                DebugOut("Reader ready, authenticating ...");
                if (!authenticateReader(reader)) {
                    disconnectReader(readerTable.get(reader));
                }
            } else {
                Log.d("BNFC", "The device is unable to set notification!");
            }
        });

        // Answers the getCardStatus query made 25 ms after power-on; a powered card starts the UID
        // read whatever the current state, unlike the status-change path, which does so only from
        // Initial.
        bluetoothReader.setOnCardStatusAvailableListener((bluetoothReader1, cardStatus, errorCode) -> {
            BNFCReader bnfcReader = readerTable.get(bluetoothReader1);
            if (bnfcReader == null)
                return;

            if (errorCode == 0) {
                Log.d("BNFC", String.format("CardStatusAvailable status: %d, %s", cardStatus, getCardStatusString(cardStatus)));
                if (cardStatus == 3) {
                    DebugOut("Get card UID");
                    bnfcReader.setReadState(ReadState.GetUID);
                    transmitAPDU(bluetoothReader1, GET_CARD_UID);
                }
            } else {
                Log.d("BNFC", String.format("CardStatusAvailable error: %d, %s", errorCode, getErrorString(errorCode)));
                DebugOut(String.format("CardStatusAvailable error: %d, %s", errorCode, getErrorString(errorCode)));
            }
        });
    }

    /**
     * Long toast that fills the screen, built on the application context; callers post it to the
     * handler and check activity first.
     */
    private void showToast(String text) {
        Toast toast = Toast.makeText(activity.getApplicationContext(), text, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.FILL, 0,0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Pulls the first text record out of raw tag data and returns null when the data ends early or
     * the record is not a well-known text record; it skips leading blocks, finds the NDEF block,
     * reads the record header and decodes the text payload.
     */
    private String parseNdef(byte[] apdu) {
        String text = null;

        int off = 0;
        // Each block is a type byte plus a length byte, or 0xFF followed by two length bytes;
        // blocks are skipped until type 0x03 or 0xFE, so for example 01 03 A0 0C 44 03 jumps from
        // 0 to 5 and stops on 03.
        while(off < apdu.length && apdu[off] != (byte) 0x03 && (apdu[off] & 0xFF) != 0xFE) {
            if (off + 1 >= apdu.length)
                return null;
            if ((apdu[off+1] & 0xFF) != 0xFF)
                off += 2 + (apdu[off+1] & 0xFF);
            else {
                if (off + 3 >= apdu.length)
                    return null;
                off += 4 + 256 * (apdu[off+2] & 0xFF) + (apdu[off+3] & 0xFF);
            }
        }
        // A 0xFE stop or running off the end gives null; otherwise the block's one- or three-byte
        // length header is skipped to reach the record header.
        if (off < apdu.length && (apdu[off] & 0xFF) != 0xFE) {
            off += 2;
            if (off > apdu.length)
                return null;
            if ((apdu[off-1] & 0xFF) == 0xFF)
                off += 2;
            if (off >= apdu.length)
                return null;
            // The first header byte holds the type-name format in its low bits, which must be 1,
            // plus the short-record and ID-length flags.
            byte tnf = apdu[off++];
            if ((tnf & 0x03) == 1) {
                boolean bShortRecord = (tnf & 0x10) != 0;
                boolean bIdLen = (tnf & 0x08) != 0;
                if (off >= apdu.length)
                    return null;
                byte typeLen = apdu[off++];
                int payloadLen;
                // Short records have a one-byte payload length, others four big-endian bytes; a
                // four-byte value with its top bit set turns negative and is rejected below.
                if (!bShortRecord) {
                    if (off + 4 > apdu.length)
                        return null;
                    byte[] payloadLenBytes = new byte[4];
                    System.arraycopy(apdu, off, payloadLenBytes, 0, 4);
                    payloadLen = ByteBuffer.wrap(payloadLenBytes).getInt();
                    off += 4;
                } else {
                    if (off >= apdu.length)
                        return null;
                    payloadLen = apdu[off++] & 0xFF;
                }
                if (payloadLen < 0)
                    return null;
                int idLen = 0;
                if (bIdLen && off < apdu.length)
                    idLen = apdu[off++] & 0xFF;
                if (off >= apdu.length)
                    return null;
                // The first type byte is read, then the ID and type fields are skipped to reach
                // the payload; only 'T' records are decoded.
                byte type = apdu[off];
                off += idLen;
                off += typeLen & 0xFF;
                if ((type & 0xFF) == 'T') {
                    if (off >= apdu.length)
                        return null;
                    byte langByte = apdu[off++];
                    // The status byte's high bit selects UTF-16 and its low six bits give the
                    // language code length, which is skipped along with the status byte; for
                    // example, a payload length of 8 and status 0x02 leave 8 - 2 - 1 = 5 text
                    // bytes.
                    boolean bUtf16 = (langByte & 0x80) != 0;
                    int len = langByte & 0x3F;
                    off += len;
                    payloadLen -= len;
                    payloadLen--;
                    // The remaining length must fit inside the buffer, otherwise the method
                    // returns null.
                    if (payloadLen < 0 || off > apdu.length || payloadLen > apdu.length - off)
                        return null;
                    byte[] textBytes = new byte[payloadLen];
                    System.arraycopy(apdu, off, textBytes, 0, payloadLen);
                    try {
                        // Every Java platform must support both charsets, so the catch is not
                        // expected to run; if it did, text would stay null.
                        text = new String(textBytes, bUtf16 ? "UTF-16" : "UTF-8");
                    } catch (UnsupportedEncodingException ignore) {
                    }
                }
            }
        }
        return text;
    }

    /**
     * Needs at least 15 bytes, and shorter ATRs leave the card type unchanged; when byte 13 is 0
     * the type is byte 14, otherwise -1, and the switch only logs it, so for example byte 13 = 0
     * with byte 14 = 3 stores type 3.
     */
    private void parseATR(BNFCReader reader, byte[] atr) {
        if (atr.length > 14) {
            byte type;
            if (atr[13] == 0)
                type = atr[14];
            else
                type = -1;
            DebugOut(String.format("Card type: %d", type));

            reader.setCardType(type);
            switch (type) {
                case 1:
                    Log.d("BNFC", "MiFare Classic 1K");
                    break;
                case 2:
                    Log.d("BNFC", "MiFare Classic 4K");
                    break;
                case 3:
                    Log.d("BNFC", "MiFare Ultralight");
                    break;
                case 38:
                    Log.d("BNFC", "MiFare Mini");
                    break;
                case 58:
                    Log.d("BNFC", "MiFare Ultralight C");
                    break;
                default:
                    Log.d("BNFC", "Other");
                    break;
            }
        }
    }

    /**
     * Maps status codes to log text; any code other than 1, 2, 3 and 255 reads as unknown.
     */
    private String getCardStatusString(int cardStatus) {
        if (cardStatus == 1) {
            return "Absent.";
        } else if (cardStatus == 2) {
            return "Present.";
        } else if (cardStatus == 3) {
            return "Powered.";
        } else if (cardStatus == 255) {
            return "Power saving mode.";
        } else {
            return "Unknown.";
        }
    }

    /**
     * Returns the response in hex on success, an empty string for a missing or empty response, and
     * otherwise the error text.
     */
    private String getResponseString(byte[] response, int errorCode) {
        String message;

        if (errorCode == 0) {
            if (response != null && response.length > 0) {
                message = Utils.bytesToHexString(response);
            } else {
                message = "";
            }
        } else {
            message = getErrorString(errorCode);
        }

        return message;
    }

    /**
     * Log text for SDK error codes; unlisted codes get a generic message.
     */
    private String getErrorString(int errorCode) {
        String message;

        switch (errorCode) {
            case 0:
                message = "";
                break;
            case 1:
                message = "The checksum is invalid.";
                break;
            case 2:
                message = "The data length is invalid.";
                break;
            case 3:
                message = "The command is invalid.";
                break;
            case 4:
                message = "The command ID is unknown.";
                break;
            case 5:
                message = "The card operation failed.";
                break;
            case 6:
                message = "Authentication is required.";
                break;
            case 7:
                message = "The battery is low.";
                break;
            case 1000:
                message = "Error characteristic is not found.";
                break;
            case 1001:
                message = "Write command to reader is failed.";
                break;
            case 1002:
                message = "Timeout.";
                break;
            case 8:
                message = "Authentication is failed.";
                break;
            case 1005:
                message = "Undefined error.";
                break;
            case 1006:
                message = "Received data error.";
                break;
            case 1007:
                message = "The command failed.";
                break;
            default:
                message = "Unknown error.";
                break;
        }

        return message;
    }

    private String getBatteryLevelString(int batteryLevel) {
        if (batteryLevel >= 0 && batteryLevel <= 100) {
            return batteryLevel + "%";
        } else {
            return "Unknown.";
        }
    }

    /**
     * Debug messages are broadcast with a debug extra only after setDebug(true); otherwise they
     * are dropped.
     */
    private void DebugOut(String s) {
        if (debug) {
            Intent intent = new Intent(BNFCReader.class.getName());
            intent.putExtra("debug", s);
            App.getInstance().sendBroadcast(intent);
        }
    }

    /**
     * Card types that need key loading and authentication before reading; these match the values
     * parseATR logs as Classic 1K, Classic 4K and Mini.
     */
    private boolean isMiFareClassic(byte cardType) {
        return cardType == 1 || cardType == 2 || cardType == 38;
    }

    private boolean isMiFareUltralight(byte cardType) {
        return cardType == 3 || cardType == 58;
    }
}
