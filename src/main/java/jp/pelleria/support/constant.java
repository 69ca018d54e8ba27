/*
 * Holds app-wide constants: the billing product prefix and price list, the server environment and
 * its host names, the push type, Adjust tokens and signature values, audio volumes and
 * greeting-voice weights, layout values for a renew button, and the Firebase and Partytrack
 * switches. Fields without `public` are package-private, so only classes in jp.pelleria.support
 * can read them.
 */
package jp.pelleria.support;

import java.util.HashMap;

public class constant {
    public static final String PAYMENT_PREFIX = "jp.co.mstyle.amnesia.amns_product";
    /**
     * The list has 16 entries and 12000 appears twice, as the 8th and 15th, so any lookup by value
     * must allow for duplicates.
     */
    public static final Integer[] PAYMENT_PRICE_LIST
            = {120, 370, 730, 1220, 3060, 4900, 10000, 12000, 30000, 490, 860, 1340, 3300, 5020, 12000, 20400};
    public static final boolean PAYMENT_ID_USE_PRICE = false;

    /**
     * Only one environment is active at a time, and there is one host string below for each
     * environment name.
     */
    public static final UrlManager.Env URL_ENV = UrlManager.Env.Prod;
    public static final String URL_BASE_DEV = "dev.app.example";
    public static final String URL_BASE_STAGE = "stage.app.example";
    public static final String URL_BASE_PROD = "app.example";

    public static final String PUSH_TYPE = "3";

    public static final String ADJUST_APP_TOKEN = "YOUR_ADJUST_APP_TOKEN";

    static final String ADJUST_EVENT_TOKEN_OVERALL = "YOUR_ADJUST_EVENT_TOKEN_OVERALL";
    static final String ADJUST_EVENT_TOKEN_UNIQUE = "YOUR_ADJUST_EVENT_TOKEN_UNIQUE";

    static final String ADJUST_EVENT_TOKEN_IGNORE_LOW_PRICE = "YOUR_ADJUST_EVENT_TOKEN_IGNORE_LOW_PRICE";
    /**
     * This is the same value as the third entry of PAYMENT_PRICE_LIST.
     */
    static final int ADJUST_EVENT_IGNORE_LOW_PRICE_NUMBER = 730;

    public static final int ADJUST_SIGNATURE_INFO_1 = 0;
    public static final int ADJUST_SIGNATURE_INFO_2 = 0;
    public static final int ADJUST_SIGNATURE_INFO_3 = 0;
    public static final int ADJUST_SIGNATURE_INFO_4 = 0;
    public static final int ADJUST_SIGNATURE_SECRET = 2;

    /**
     * BGM plays at half the level of the other three channels, which are all at 1.
     */
    public static final float AUDIO_VOLUME_BGM = 0.5f;
    public static final float AUDIO_VOLUME_SE = 1f;
    public static final float AUDIO_VOLUME_CV = 1f;
    public static final float AUDIO_VOLUME_CVEX = 1f;
    /**
     * Greeting voices and their weights for the random pick at start; voice_1 plays cv_00001.
     */
    public static final HashMap<String, Integer> AUDIO_CV_RATE_MAP = new HashMap<String, Integer>() {{
        put("voice_1", 1);
    }};

    /**
     * These renew-button layout values are package-private. The icon width base is 64, and both
     * paddings are zero.
     */
    static final double RENEW_BUTTON_FIX_HEIGHT_ASPECT = 1.0;
    static final boolean RENEW_BUTTON_ICON_RIGHT = true;
    static final int RENEW_BUTTON_PADDING_HORIZONTAL = 0;
    static final int RENEW_BUTTON_PADDING_TOP = 0;
    static final int RENEW_BUTTON_ICON_WIDTH_BASE = 64;

    /** firebase */
    public static final boolean USE_FIREBASE_DOWNLOAD = false;
    public static final String FIREBASE_STORAGE_URL = "";
    public static final boolean USE_FIREBASE_ANALYTICS = true;

    public static final int PARTYTRACK_APPID = 0;
    public static final String PARTYTRACK_APPKEY = "";
}
