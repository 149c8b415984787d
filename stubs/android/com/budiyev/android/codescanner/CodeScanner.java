// Stand-in for code-scanner's CodeScanner (camera QR decoder; library not served): no camera; a code handed in
// through CodeScannerView.deliverDecoded reaches the decode callback while the preview runs, then the preview stops.
package com.budiyev.android.codescanner;

import android.content.Context;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

public class CodeScanner {
    private DecodeCallback mDecodeCallback;
    private ErrorCallback mErrorCallback;
    private boolean mPreviewActive;

    public CodeScanner(Context context, CodeScannerView view, int cameraId) {
        view.mScanner = this;
    }

    public void setDecodeCallback(DecodeCallback callback) {
        mDecodeCallback = callback;
    }

    public void setErrorCallback(ErrorCallback callback) {
        mErrorCallback = callback;
    }

    public void startPreview() {
        mPreviewActive = true;
    }

    public void stopPreview() {
        mPreviewActive = false;
    }

    public void releaseResources() {
        mPreviewActive = false;
    }

    boolean decoded(String text) {
        if (!mPreviewActive || mDecodeCallback == null)
            return false;
        mPreviewActive = false;
        mDecodeCallback.onDecoded(new Result(text, null, null, BarcodeFormat.QR_CODE));
        return true;
    }
}
