package com.zalvevik.gba.platform;

import android.app.Activity;
import android.net.Uri;
import android.os.Parcelable;

/**
 * Pushes NDEF records to other devices via NFC.
 */
public interface NfcPushProvider {

    /**
     * Exposes the URIs held by a push message, by record index.
     */
    interface RecordSource {

        Uri getUri(int index);
    }

    /**
     * Wraps a Parcelable received through NFC.
     */
    RecordSource fromParcelable(Parcelable parcelable);

    void pushMessage(RecordSource records, Activity activity);
}
