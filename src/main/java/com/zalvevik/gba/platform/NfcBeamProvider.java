/*
 * Adapts the platform NfcAdapter to NfcPushProvider. create returns null when the device has no
 * adapter, so callers must check for null. fromParcelable wraps an incoming NdefMessage, and
 * pushMessage unwraps such a holder and hands it to setNdefPushMessage for the given activity.
 */
package com.zalvevik.gba.platform;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * NFC push implementation based on {@link NfcAdapter}.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
final class NfcBeamProvider implements NfcPushProvider {

    private final NfcAdapter nfcAdapter;

    /**
     * Conditionally creates an OS-Beam NFC provider. Returns null if NFC is unavailable.
     *
     * @param context context used to look up NFC adapter.
     * @return OS-Beam provider
     */
    public static NfcPushProvider create(Context context) {
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(context);
        return nfc == null
                ? null
                : new NfcBeamProvider(nfc);
    }

    private NfcBeamProvider(NfcAdapter nfcAdapter) {
        this.nfcAdapter = nfcAdapter;
    }

    @Override
    public RecordSource fromParcelable(Parcelable parcelable) {
        // Throws ClassCastException unless the parcelable is an NdefMessage.
        return new NdefMessageHolder((NdefMessage) parcelable);
    }

    /**
     * Assigns the NDEF push message to an activity.
     */
    @Override
    public void pushMessage(RecordSource records, Activity activity) {
        // Records must come from this provider's fromParcelable, or the cast fails. Null records
        // pass a null message to the adapter.
        NdefMessage message = records != null
                ? ((NdefMessageHolder) records).getMessage()
                : null;
        nfcAdapter.setNdefPushMessage(message, activity);
    }

    private static class NdefMessageHolder implements RecordSource {

        private ArrayList<NdefRecord> records;

        private NdefMessage message;

        public NdefMessageHolder() {
            this(null);
        }

        public NdefMessageHolder(NdefMessage message) {
            this.message = message;
        }

        public NdefMessage getMessage() {
            // Builds the message from the record list only when none was supplied, then caches it.
            if (message == null) {
                NdefRecord[] r = new NdefRecord[records.size()];
                message = new NdefMessage(records.toArray(r));
            }
            return message;
        }

        @Override
        public Uri getUri(int index) {
            // The index must be within the record array. NdefRecord.toUri returns null for records
            // that do not hold a URI.
            return message.getRecords()[index].toUri();
        }
    }
}
