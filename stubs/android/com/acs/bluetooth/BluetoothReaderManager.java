// Stand-in for the ACS Bluetooth reader SDK's BluetoothReaderManager (vendor jar, not served): every connected
// device is taken to be an ACR1255U-J1 reader.
package com.acs.bluetooth;

import android.bluetooth.BluetoothGatt;

public class BluetoothReaderManager {
    private OnReaderDetectionListener mListener;

    public interface OnReaderDetectionListener {
        void onReaderDetection(BluetoothReader reader);
    }

    public void setOnReaderDetectionListener(OnReaderDetectionListener listener) {
        mListener = listener;
    }

    public boolean detectReader(BluetoothGatt gatt, BluetoothReaderGattCallback callback) {
        BluetoothReader reader = new Acr1255uj1Reader();
        callback.mReader = reader;
        if (mListener != null)
            mListener.onReaderDetection(reader);
        return true;
    }
}
