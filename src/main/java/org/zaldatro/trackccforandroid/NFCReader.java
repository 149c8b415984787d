/*
 * Connects NFC foreground dispatch to one ClassAttendanceActivity and turns each scanned tag into
 * an id that marks a student present. initNfc must run first: it fetches the adapter, keeps the
 * screen on, and builds the pending intent, intent filters and tech list that
 * enableForegroundDispatch hands to the adapter. The activity forwards delivered intents to
 * onNewIntent. That method takes the id either from the tag's hardware id or from the text of its
 * first NDEF record, depending on an app setting. stop lets the screen sleep again and drops the
 * adapter, so enable, disable and isEnabled then act as if NFC were absent.
 */
package org.zaldatro.trackccforandroid;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.Build;
import android.os.Parcelable;
import android.util.Log;
import android.view.WindowManager;

import org.zaldatro.trackccforandroid.activities.ClassAttendanceActivity;

/**
 * Use single instance of this class to read NFC tags
 *
 */
public class NFCReader {
    /**
     * App singleton, read for the setting that picks how tag ids are formed.
     */
    private final App mApp = App.getInstance();
    private NfcAdapter mNfcAdapter;
    private PendingIntent mPendingIntent;
    private String[][] mTechLists;
    private IntentFilter[] mIntentFilters;

    // the activity this object is tied to and from which methods should be called
    private final ClassAttendanceActivity mActivity;

    /**
     * Nothing NFC-related is set up here; every adapter call is a no-op until initNfc finds an
     * adapter.
     */
    public NFCReader(ClassAttendanceActivity activity) {
        this.mActivity = activity;
    }

    /**
     * True only after a successful initNfc and before stop.
     */
    public boolean isEnabled() {
        return mNfcAdapter != null;
    }

    public void enableForegroundDispatch() {
        if (mNfcAdapter != null) {
            mNfcAdapter.enableForegroundDispatch(mActivity, mPendingIntent, mIntentFilters, mTechLists);
        }
    }

    public void disableForegroundDispatch() {
        if (mNfcAdapter != null)
            mNfcAdapter.disableForegroundDispatch(mActivity);
    }

    public boolean initNfc() {
        // getDefaultAdapter returns null on devices without NFC; then none of the fields below are
        // built and the method returns false.
        if ((mNfcAdapter = NfcAdapter.getDefaultAdapter(mActivity)) != null) {
            // ensure screen will not lock while nfc mode in effect
            mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // from Android 12 on the pending intent has to be declared mutable so the tag data can be added to it
            int flags = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                flags |= PendingIntent.FLAG_MUTABLE;
            }
            // Relaunches the same activity class with FLAG_ACTIVITY_SINGLE_TOP so a scanned tag
            // reaches the running instance as a new intent instead of starting another one.
            mPendingIntent = PendingIntent.getActivity(mActivity, 0, new Intent(mActivity, mActivity.getClass())
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), flags);

            // configure intent filters to handle NDEF and unknown discovered tags passed to pending intent
            IntentFilter ndefFilter = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
            try {
                // The wildcard MIME type lets the NDEF filter match tags holding any type of NDEF
                // data.
                ndefFilter.addDataType("*/*");
            } catch (IntentFilter.MalformedMimeTypeException e) {
                Log.d("RaceFinish", e.getLocalizedMessage());
            }

            mIntentFilters = new IntentFilter[]{
                ndefFilter,
                new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED),
                new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED)
            };

            mTechLists = new String[][]{new String[]{NfcA.class.getName(), NfcB.class.getName(), NfcF.class.getName(), NfcV.class.getName(), IsoDep.class.getName()}};
        }
        return mNfcAdapter != null;
    }

    public void stop() {
        Log.d("NFCReader", "stop");

        // done reading tags. the screen may go to sleep again
        mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mNfcAdapter = null;
    }

    public void onNewIntent(Intent intent) {
        long currentTime = System.currentTimeMillis();

        // pass NFC tag to handler
        Tag nfcTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if(nfcTag != null) {
            Log.d("NewIntent", "Tag detected");
            if (mApp.isChipIdIsSsid()) {
                String tagId = Utils.bytesToHexString(nfcTag.getId());
                if (tagId != null) {
                    Log.d("NewIntent", String.format("Tag Id:%s", tagId));
                    mActivity.setStudentPresent(tagId, false);
                }
            } else {
                // In text mode only NDEF-discovered intents carry usable messages; tech or tag
                // discovered intents are logged and dropped.
                if(NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
                    Parcelable[] nfcMessages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);

                    if(nfcMessages != null && nfcMessages.length > 0) {
                        // The extras arrive as Parcelable and each is cast to NdefMessage, but
                        // only the first message's first record is read below.
                        NdefMessage[] messages = new NdefMessage[nfcMessages.length];
                        for (int i = 0; i < nfcMessages.length; i++) {
                            messages[i] = (NdefMessage) nfcMessages[i];
                        }
                        // tag is based on the text field for now
                        NdefRecord[] records = messages[0].getRecords();
                        if (records[0].getTnf() == NdefRecord.TNF_WELL_KNOWN) {
                            String tagId = readNdefText(records[0]);
                            if (tagId != null) {
                                Log.d("NewIntent", String.format("Tag Id:%s", tagId));
                                mActivity.setStudentPresent(tagId, false);
                            }
                        } else {
                            Log.d("NewIntent", "no NdefRecord.TNF_WELL_KNOWN found");
                        }
                    } else {
                        Log.d("NewIntent", String.format("empty %s message", intent.getAction()));
                    }
                } else {
                    Log.d("NewIntent", "unknown action " + intent.getAction());
                }
            }
        }
    }

    /**
     * Decodes an NDEF Text record payload: a status byte whose bit 7 selects UTF-16 over UTF-8 and
     * whose bits 0 to 5 give the language code length, then the language code, then the text. For
     * example, a payload of 0x02 'e' 'n' 'A' '7' gives UTF-8, a language length of 2, and text
     * starting at offset 3 with length 5 - 1 - 2 = 2, so "A7".
     */
    private String readNdefText(NdefRecord record) {
        byte[] payload = record.getPayload();

        // get the "text encoding" from payload byte 0, bit 7
        int bit7 = payload[0] & 0x080;

        String encoding = "UTF-8";
        if (bit7 > 0) {
            encoding = "UTF-16";
        }

        // get the language code length from payload byte 0, bits 0-5
        int lengthLanguageCode = payload[0] & 0x3f;

        // Stays null if the String constructor throws, for example when the language length points
        // past the end of the payload, so the caller then marks no one present.
        String text = null;
        try {
            text = new String(
                    payload,
                    1 + lengthLanguageCode,
                    payload.length - 1 - lengthLanguageCode,
                    encoding
            );
        } catch (Exception e) {

        }
        return text;
    }
}
