// Stand-in for the ACS Bluetooth reader SDK's Acr1255uj1Reader (ACR1255U-J1 reader; vendor jar, not served):
// battery levels are handed in by a test through deliverBatteryLevel / deliverBatteryLevelChange.
package com.acs.bluetooth;

public class Acr1255uj1Reader extends BluetoothReader {
    private OnBatteryLevelChangeListener mBatteryLevelChange;
    private OnBatteryLevelAvailableListener mBatteryLevelAvailable;

    public interface OnBatteryLevelChangeListener {
        void onBatteryLevelChange(BluetoothReader reader, int batteryLevel);
    }

    public interface OnBatteryLevelAvailableListener {
        void onBatteryLevelAvailable(BluetoothReader reader, int batteryLevel, int status);
    }

    Acr1255uj1Reader() {
    }

    public boolean getBatteryLevel() {
        return _send(null);
    }

    public void setOnBatteryLevelChangeListener(OnBatteryLevelChangeListener listener) {
        mBatteryLevelChange = listener;
    }

    public void setOnBatteryLevelAvailableListener(OnBatteryLevelAvailableListener listener) {
        mBatteryLevelAvailable = listener;
    }

    // Test hooks: what the device reports

    public void deliverBatteryLevel(int batteryLevel, int status) {
        if (mBatteryLevelAvailable != null)
            mBatteryLevelAvailable.onBatteryLevelAvailable(this, batteryLevel, status);
    }

    public void deliverBatteryLevelChange(int batteryLevel) {
        if (mBatteryLevelChange != null)
            mBatteryLevelChange.onBatteryLevelChange(this, batteryLevel);
    }
}
