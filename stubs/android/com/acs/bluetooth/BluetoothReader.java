// Stand-in for the ACS Bluetooth reader SDK's BluetoothReader (vendor jar, not served): commands are accepted and
// kept (getLastCommand); the reader's answers are handed in by a test through the deliver* methods, which call the
// listeners as the device would.
package com.acs.bluetooth;

public class BluetoothReader {
    private byte[] mLastCommand;
    private OnCardStatusChangeListener mCardStatusChange;
    private OnAuthenticationCompleteListener mAuthenticationComplete;
    private OnAtrAvailableListener mAtrAvailable;
    private OnResponseApduAvailableListener mResponseApduAvailable;
    private OnEscapeResponseAvailableListener mEscapeResponseAvailable;
    private OnEnableNotificationCompleteListener mEnableNotificationComplete;
    private OnCardStatusAvailableListener mCardStatusAvailable;

    public interface OnCardStatusChangeListener {
        void onCardStatusChange(BluetoothReader reader, int cardStatus);
    }

    public interface OnAuthenticationCompleteListener {
        void onAuthenticationComplete(BluetoothReader reader, int errorCode);
    }

    public interface OnAtrAvailableListener {
        void onAtrAvailable(BluetoothReader reader, byte[] atr, int errorCode);
    }

    public interface OnResponseApduAvailableListener {
        void onResponseApduAvailable(BluetoothReader reader, byte[] apdu, int errorCode);
    }

    public interface OnEscapeResponseAvailableListener {
        void onEscapeResponseAvailable(BluetoothReader reader, byte[] response, int errorCode);
    }

    public interface OnEnableNotificationCompleteListener {
        void onEnableNotificationComplete(BluetoothReader reader, int result);
    }

    public interface OnCardStatusAvailableListener {
        void onCardStatusAvailable(BluetoothReader reader, int cardStatus, int errorCode);
    }

    BluetoothReader() {
    }

    /**
     * Every command in this stub only keeps a copy of its data and returns true. Nothing goes to a
     * device, and answers arrive only when a test calls a deliver method.
     */
    boolean _send(byte[] command) {
        mLastCommand = command != null ? command.clone() : null;
        return true;
    }

    /**
     * The enable flag is ignored here, so disabling behaves the same as enabling.
     */
    public boolean enableNotification(boolean enable) {
        return _send(null);
    }

    public boolean authenticate(byte[] masterKey) {
        return _send(masterKey);
    }

    public boolean powerOnCard() {
        return _send(null);
    }

    public boolean getCardStatus() {
        return _send(null);
    }

    public boolean transmitApdu(byte[] apdu) {
        return _send(apdu);
    }

    public boolean transmitEscapeCommand(byte[] command) {
        return _send(command);
    }

    public void setOnCardStatusChangeListener(OnCardStatusChangeListener listener) {
        mCardStatusChange = listener;
    }

    public void setOnAuthenticationCompleteListener(OnAuthenticationCompleteListener listener) {
        mAuthenticationComplete = listener;
    }

    public void setOnAtrAvailableListener(OnAtrAvailableListener listener) {
        mAtrAvailable = listener;
    }

    public void setOnResponseApduAvailableListener(OnResponseApduAvailableListener listener) {
        mResponseApduAvailable = listener;
    }

    public void setOnEscapeResponseAvailableListener(OnEscapeResponseAvailableListener listener) {
        mEscapeResponseAvailable = listener;
    }

    public void setOnEnableNotificationCompleteListener(OnEnableNotificationCompleteListener listener) {
        mEnableNotificationComplete = listener;
    }

    public void setOnCardStatusAvailableListener(OnCardStatusAvailableListener listener) {
        mCardStatusAvailable = listener;
    }

    // Test hooks: what the device reports

    /** The data of the last command sent (APDU, escape command or authentication key); null for commands without data. */
    public byte[] getLastCommand() {
        return mLastCommand;
    }

    public void deliverEnableNotificationComplete(int result) {
        if (mEnableNotificationComplete != null)
            mEnableNotificationComplete.onEnableNotificationComplete(this, result);
    }

    public void deliverAuthenticationComplete(int errorCode) {
        if (mAuthenticationComplete != null)
            mAuthenticationComplete.onAuthenticationComplete(this, errorCode);
    }

    public void deliverEscapeResponse(byte[] response, int errorCode) {
        if (mEscapeResponseAvailable != null)
            mEscapeResponseAvailable.onEscapeResponseAvailable(this, response, errorCode);
    }

    public void deliverCardStatusChange(int cardStatus) {
        if (mCardStatusChange != null)
            mCardStatusChange.onCardStatusChange(this, cardStatus);
    }

    public void deliverCardStatus(int cardStatus, int errorCode) {
        if (mCardStatusAvailable != null)
            mCardStatusAvailable.onCardStatusAvailable(this, cardStatus, errorCode);
    }

    public void deliverAtr(byte[] atr, int errorCode) {
        if (mAtrAvailable != null)
            mAtrAvailable.onAtrAvailable(this, atr, errorCode);
    }

    public void deliverResponseApdu(byte[] apdu, int errorCode) {
        if (mResponseApduAvailable != null)
            mResponseApduAvailable.onResponseApduAvailable(this, apdu, errorCode);
    }
}
