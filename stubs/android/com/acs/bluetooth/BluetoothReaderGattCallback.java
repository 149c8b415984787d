// Stand-in for the ACS Bluetooth reader SDK's BluetoothReaderGattCallback (vendor jar, not served): passes GATT
// connection changes to its listener and holds the reader detected on its connection.
package com.acs.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;

public class BluetoothReaderGattCallback extends BluetoothGattCallback {
    private OnConnectionStateChangeListener mListener;
    BluetoothReader mReader;

    public interface OnConnectionStateChangeListener {
        void onConnectionStateChange(BluetoothGatt gatt, int state, int newState);
    }

    public void setOnConnectionStateChangeListener(OnConnectionStateChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (mListener != null)
            mListener.onConnectionStateChange(gatt, status, newState);
    }

    /** Test hook: the reader detected on this connection (null before detectReader), to hand in its answers. */
    public BluetoothReader getReader() {
        return mReader;
    }
}
