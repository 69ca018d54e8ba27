/*
 * Decides from a URL which preference values to send and under what action name. Callers look up a
 * sender with getSender, then read getActionName and getParams. getParams reads each mapped
 * preference into a new map keyed by query parameter. The lookup table is built once, statically,
 * and shared by all callers.
 */
package jp.pelleria;

import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import jp.pelleria.support.UrlManager;

public class PreferenceSender {
    private final static String TAG = "PreferenceSender";

    private final String actionName;
    private final HashMap<UrlManager.QueryParamKey, String> queryParamPreferenceKeyMap;

    /**
     * HashMap iteration order is unspecified, so a URL containing both keys matches whichever
     * entry the map yields first.
     */
    private final static HashMap<String, PreferenceSender> SendTriggerPreferenceSenderMap = new HashMap<String, PreferenceSender>() {{
        put("PUSH_CHECK_ON", new PreferenceSender("registerPushUserId", new HashMap<UrlManager.QueryParamKey, String>() {{
            put(UrlManager.QueryParamKey.PushType, "pushType");
            put(UrlManager.QueryParamKey.PushUserId, "pushUserId");
        }}));
        // Same action name as the ON entry, but with an empty key table, so getParams returns an
        // empty map.
        put("PUSH_CHECK_OFF", new PreferenceSender("registerPushUserId", new HashMap<>()));
    }};

    private PreferenceSender(String actionName, HashMap<UrlManager.QueryParamKey, String> queryParamPreferenceKeyMap) {
        this.actionName = actionName;
        this.queryParamPreferenceKeyMap = queryParamPreferenceKeyMap;
    }

    /**
     * Returns the first entry whose key occurs anywhere in url, or null when none does. For
     * example ".../PUSH_CHECK_ON?x=1" gives the registerPushUserId sender with two params. A null
     * url throws at contains.
     */
    public static PreferenceSender getSender(String url) {
        Log.d(TAG, "getSendAction's param url: " + url);
        for (Map.Entry<String, PreferenceSender> entry : SendTriggerPreferenceSenderMap.entrySet()) {
            if (url.contains(entry.getKey())) {
                Log.d(TAG, "getSender is matched: " + entry.getKey());
                return entry.getValue();
            }
        }
        Log.d(TAG, "getSender is NOT matched.");
        return null;
    }

    public String getActionName() {
        return actionName;
    }

    public HashMap<UrlManager.QueryParamKey, String> getParams(SharedPreferences sp) {
        HashMap<UrlManager.QueryParamKey, String> params = new HashMap<>();
        for (Map.Entry<UrlManager.QueryParamKey, String> pair : this.queryParamPreferenceKeyMap.entrySet()) {
            // A missing preference becomes "" rather than null, so every mapped query key is
            // always present in the result.
            String value = sp.getString(pair.getValue(), "");
            params.put(pair.getKey(), value);
        }
        return params;
    }
}
