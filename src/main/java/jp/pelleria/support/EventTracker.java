/*
 * Forwards purchase and URL-triggered events to Adjust and Firebase Analytics, with PartyTrack
 * calls gated by canUsePartyTrack(), which returns false. sendPaymentEvent fans one BillingItem
 * out to several Adjust tokens and Firebase events. sendMatchedEvent reads event ids from the
 * query parameters of a URL and sends them to each service. The class also keeps an install
 * referrer, taken from a launch intent's "cid" parameter, in the default shared preferences.
 */
package jp.pelleria.support;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.google.firebase.analytics.FirebaseAnalytics;

import it.partytrack.sdk.Track;

import jp.pelleria.billingrepo.BillingItem;

public class EventTracker {
    private static final String PARTYTRACK_EVENT_KEY = "partyTrackId";
    private static final String ADJUST_EVENT_KEY = "adjustId";

    public static void sendPaymentEvent(Context context, BillingItem item, String userId){
        if(item == null)
            return;
        if(canUsePartyTrack())
            Track.payment(item.toString(), item.getPrice(), getMessage("currency", context), 1);
        // The first Adjust event carries the price as revenue and the second never does. The third
        // is sent only when the price reaches ADJUST_EVENT_IGNORE_LOW_PRICE_NUMBER.
        sendAdjustEvent("9nt5ko", item.getPrice(), userId, context);
        sendAdjustEvent("3gvrwn", 0, userId, context);
        if(item.getPrice() >= constant.ADJUST_EVENT_IGNORE_LOW_PRICE_NUMBER)
            sendAdjustEvent("ka9jho", 0, userId, context);
        sendFirebasePaymentEvent(context, item.getPrice());
    }

    private static void sendAdjustEvent(String eventTokenString, int price, String userID, Context context){
        // Nothing is sent when no Adjust app token is configured or the event token is null or
        // empty; this is how a URL without a usable Adjust id is ignored.
        if(!canUseAdjust() || TextUtils.isEmpty(eventTokenString))
            return;
        Log.d("sendMatchedEvent", "token: " + eventTokenString);
        AdjustEvent event = new AdjustEvent(eventTokenString);
        // Revenue is attached only for positive prices, in the currency named by the "currency"
        // message.
        if(price > 0) event.setRevenue(price, getMessage("currency", context));
        event.addCallbackParameter("user_id", userID);
        Adjust.trackEvent(event);
    }

    private static void sendFirebaseEvent(Context context, String event){
        if(TextUtils.isEmpty(event))
            return;
        Log.d("sendMatchedEvent", "event: " + event);
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        firebaseAnalytics.logEvent(event, null);
    }

    private static void sendFirebasePaymentEvent(Context context, int price){
        if(price <= 0)
            return;
        // A price of 480 gives a custom event named "p480". The same VALUE bundle is also sent
        // with the standard EARN_VIRTUAL_CURRENCY event.
        String event = "p" + price;
        Log.d("sendMatchedEvent", "event: " + event);
        Bundle bundle = new Bundle();
        bundle.putLong(FirebaseAnalytics.Param.VALUE, price);
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.EARN_VIRTUAL_CURRENCY, bundle);
        firebaseAnalytics.logEvent(event, bundle);
    }

    public static void sendMatchedEvent(Context context, String matchUrl, String userID){
        String partyTrackID = getPartyTrackEventId(matchUrl);
        if(canUsePartyTrack() && !TextUtils.isEmpty(partyTrackID)) {
            Log.d("sendMatchedEvent", "event: " + partyTrackID);
            Track.event(partyTrackID);
        }
        sendAdjustEvent(getAdjustEventToken(matchUrl), 0, userID, context);
        // The PartyTrack id doubles as the Firebase event name; sendFirebaseEvent skips an empty
        // id.
        sendFirebaseEvent(context, partyTrackID);
    }

    private static String getPartyTrackEventId(String url){
        Uri uri = Uri.parse(url);
        String partyTrackID = uri.getQueryParameter(PARTYTRACK_EVENT_KEY);
        if(partyTrackID != null)
            return partyTrackID;
        return "";
    }

    private static String getAdjustEventToken(String url){
        Uri uri = Uri.parse(url);
        // The key is tested as a plain substring of the whole URL. Its query value is returned
        // whenever that text appears anywhere, and the result is null if the text is not actually
        // a query key.
        if(url.contains(ADJUST_EVENT_KEY))
            return uri.getQueryParameter(ADJUST_EVENT_KEY);
        String partyTrackEventId = getPartyTrackEventId(url);
        // Otherwise a six-character PartyTrack id is reused as the Adjust token: "abc123" is
        // returned, while "12345" gives null.
        if(partyTrackEventId.length() == 6)
            return partyTrackEventId;
        return null;
    }


    private static String getMessage(String key, Context c){
        return new MessageManager(c).get(key);
    }

    private static final String INSTALL_REFERRER_KEY = "installReferrer";

    public static void saveInstallationReferrer(Context context, Intent intent){
        if(context == null || intent == null)
            return;
        Uri data = intent.getData();
        if(data == null) return;
        String cid = data.getQueryParameter("cid");
        if(TextUtils.isEmpty(cid)) return;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(INSTALL_REFERRER_KEY, cid).apply();
        Log.d("DGEG", "install referer: " + cid);
    }

    public static String loadInstallationReferrer(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getString(INSTALL_REFERRER_KEY, "");
    }

    public static boolean canUseAdjust(){
        return !TextUtils.isEmpty(constant.ADJUST_APP_TOKEN);
    }

    public static boolean canUseFirebase(){
        return constant.USE_FIREBASE_ANALYTICS;
    }

    public static boolean canUsePartyTrack(){
        return false;
    }
}
