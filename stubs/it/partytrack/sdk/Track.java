/*
 * Stand-in for the PartyTrack tracking SDK (it.partytrack.sdk), which is not served here: only the
 * members that jp.pelleria.support.EventTracker calls. There is no tracking service on this
 * machine; events are only logged.
 */
package it.partytrack.sdk;

import android.util.Log;

public class Track {
    private static final String TAG = "Track";

    public static void event(String eventName) {
        Log.d(TAG, "event: " + eventName);
    }

    public static void payment(String itemName, float price, String currency, int itemNum) {
        Log.d(TAG, "payment: " + itemName + " " + price + " " + currency + " x" + itemNum);
    }
}
