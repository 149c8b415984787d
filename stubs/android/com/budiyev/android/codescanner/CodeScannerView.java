// Stand-in for code-scanner's CodeScannerView (camera preview; library not served). A test hands in a scanned code
// with deliverDecoded(text), as the camera would.
package com.budiyev.android.codescanner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CodeScannerView extends FrameLayout {
    CodeScanner mScanner;

    public CodeScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Test hook: the camera decodes a code showing text. False if no scanner is previewing. */
    public boolean deliverDecoded(String text) {
        return mScanner != null && mScanner.decoded(text);
    }
}
