/*
 * Hosts the game in one web view and turns the URLs its pages navigate to into app actions: debug
 * functions, custom URI handlers, preference sends, the settings page, billing, resource downloads
 * and audio changes. onCreate builds the web view, the four audio players and the billing
 * connection, then loads the first page with any stored app token. The lifecycle methods pass
 * pause and resume on to the web view, the music player and the analytics SDK. The web view's
 * callbacks come back through urlLoading, onLoadFinished and interceptRequest, while audio status
 * and purchase results come back as listener calls that end in JavaScript calls, dialogs or
 * reloads. One preferences object is shared by every helper and holds the token, the download
 * queue and the downloading flag.
 */
package jp.pelleria.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.WebResourceResponse;
import android.widget.FrameLayout;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import jp.pelleria.PreferenceSender;
import jp.pelleria.audio.AudioPlayerBase;
import jp.pelleria.audio.BGMPlayer;
import jp.pelleria.audio.CVEXPlayer;
import jp.pelleria.audio.CVPlayer;
import jp.pelleria.audio.SEPlayer;
import jp.pelleria.billingrepo.Billing;
import jp.pelleria.billingrepo.BillingCompleteListener;
import jp.pelleria.billingrepo.BillingItem;
import jp.pelleria.billingrepo.PostPaymentResult;
import jp.pelleria.debug.FunctionManager;
import jp.pelleria.file.CacheManager;
import jp.pelleria.file.FileManager;
import jp.pelleria.listeners.AudioPlayerBaseListener;
import jp.pelleria.listeners.AudioPlayerBaseStatus;
import jp.pelleria.support.CustomURIHandler;
import jp.pelleria.support.DialogManager;
import jp.pelleria.support.EventTracker;
import jp.pelleria.support.NoButtonDialogFragment;
import jp.pelleria.support.OKDialogFragment;
import jp.pelleria.support.RenewButton;
import jp.pelleria.support.ResourceManager;
import jp.pelleria.support.Str;
import jp.pelleria.support.UrlManager;
import jp.pelleria.support.constant;
import jp.pelleria.web.IWebViewResourceClient;
import jp.pelleria.web.entity.WebViewHelper;
import jp.pelleria.web.entity.WebViewResourceClient;

/**
 * Shows the game's pages and does what they ask through the URLs they navigate to.
 */
public class MainActivity extends Activity
        implements IWebViewResourceClient, AudioPlayerBaseListener, BillingCompleteListener {
    /**
     * Used both as the preference key and as the cookie name read in onLoadFinished, so a token a
     * page sets as a cookie is the one sent with the first page on the next start.
     */
    private static final String APP_TOKEN_KEY = "appToken";

    private SharedPreferences sp;
    private WebViewHelper webViewHelper;
    private CacheManager cacheManager;
    private BGMPlayer bgmPlayer;
    private SEPlayer sePlayer;
    private CVPlayer cvPlayer;
    private CVEXPlayer cvexPlayer;
    private Billing billing;
    /**
     * Last uid query value seen in any URL, kept across navigations so that later tracking and
     * payment events still carry it; it stays empty until a URL brings a uid.
     */
    private String userId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sp = PreferenceManager.getDefaultSharedPreferences(this);

        AdjustConfig adjustConfig = new AdjustConfig(this, constant.ADJUST_APP_TOKEN, AdjustConfig.ENVIRONMENT_PRODUCTION);
        adjustConfig.setAppSecret(constant.ADJUST_SIGNATURE_SECRET, constant.ADJUST_SIGNATURE_INFO_1,
                constant.ADJUST_SIGNATURE_INFO_2, constant.ADJUST_SIGNATURE_INFO_3, constant.ADJUST_SIGNATURE_INFO_4);
        Adjust.onCreate(adjustConfig);

        webViewHelper = new WebViewHelper(this, sp);
        // The resource client is given this activity, so the web view's page, error, request and
        // URL-loading callbacks reach the methods below.
        webViewHelper.setResourceClient(new WebViewResourceClient(this, webViewHelper.getWebView()));
        cacheManager = new CacheManager(this);

        FrameLayout layout = new FrameLayout(this);
        layout.addView(webViewHelper.getWebView());
        // Added after the web view so the button is drawn over the page; the web view stays the
        // layout's first child, which is where the tests look for it.
        layout.addView(new RenewButton(this, webViewHelper));
        setContentView(layout);

        // Set statically before any player exists, so status changes from every player reach
        // onStatusChanged.
        AudioPlayerBase.setStatusListener(this);
        bgmPlayer = new BGMPlayer(this, sp);
        sePlayer = new SEPlayer(this, sp);
        cvPlayer = new CVPlayer(this, sp);
        cvexPlayer = new CVEXPlayer(this, sp);

        billing = new Billing(getApplication(), sp);
        billing.setCompleteListener(this);
        billing.startConnections();

        // With no stored token null is passed and the top page loads; with one, the login page
        // gets it as its token parameter, as the tests expect.
        webViewHelper.load(UrlManager.firstPageString(sp.getString(APP_TOKEN_KEY, null), this), null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Adjust.onResume();
        webViewHelper.onResume();
        webViewHelper.resumeTimers();
        bgmPlayer.resume();
        // Looks up purchases not yet processed each time the screen comes back; results arrive
        // through onPurchaseComplete and onConsumeComplete.
        billing.remainingPurchasesAsync();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Adjust.onPause();
        webViewHelper.onPause();
        webViewHelper.pauseTimers();
        bgmPlayer.release();
    }

    @Override
    protected void onDestroy() {
        bgmPlayer.stop();
        sePlayer.release();
        cvPlayer.release();
        cvexPlayer.release();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        String url = webViewHelper.getUrl();
        // Back walks the web history except on the first view page or while no URL is known; there
        // the activity's own back finishes it.
        if (url != null && !UrlManager.isFirstViewPage(url) && webViewHelper.canGoBack()) {
            webViewHelper.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onPageStarted(String urlStr) {
        sePlayer.playMoveSE();
    }

    @Override
    public void onLoadFinished(String urlStr) {
        String cookie = webViewHelper.getCookieString(urlStr);
        // No cookie for this URL leaves the stored token as it was.
        if (cookie == null) return;
        for (String pair : cookie.split(";")) {
            // The limit of 2 keeps any '=' inside the value: "lang=ja; appToken=ab=c" gives the
            // pairs "lang=ja" and "appToken=ab=c", the second splits into "appToken" and "ab=c",
            // and "ab=c" is stored; a pair without '=' is skipped.
            String[] keyValue = pair.trim().split("=", 2);
            if (keyValue.length == 2 && keyValue[0].equals(APP_TOKEN_KEY)) {
                sp.edit().putString(APP_TOKEN_KEY, keyValue[1]).apply();
            }
        }
    }

    @Override
    public void onReceivedError(int errorCode, String description, String failingUrlStr) {
        // Every load error shows the same dialog; the code, description and URL are not used.
        DialogManager.setDialogFragmentBase(this, new OKDialogFragment(), "dialog.message.error", "error", null);
    }

    @Override
    public WebResourceResponse interceptRequest(String urlStr) {
        // A null response lets the web view fetch the request itself; the cache manager decides
        // which requests it answers from disk.
        return cacheManager.getResponse(urlStr);
    }

    /**
     * Returns true when the app has handled the URL and the web view must not load it.
     */
    @Override
    public boolean urlLoading(String url) {
        // Checks run in order and the first match takes the URL, so a registered debug function
        // overrides every later branch.
        if (FunctionManager.execute(url)) return true;

        CustomURIHandler.Handler handler = CustomURIHandler.handler(url);
        if (handler.canHandle()) {
            handler.run(this);
            return true;
        }

        // The uid is recorded before tracking so the event sent for this URL already carries it.
        String uid = Str.getQuery(url, "uid");
        if (uid != null) userId = uid;
        // An opaque URL (mailto:, tel:) carries no query to track.
        if (Uri.parse(url).isHierarchical()) EventTracker.sendMatchedEvent(this, url, userId);

        // The app's own request URLs are built from the current URL's scheme and host, so they go
        // to the server the page came from.
        String scheme = Str.getScheme(url);
        String authority = Str.getAuthority(url);

        PreferenceSender sender = PreferenceSender.getSender(url);
        if (sender != null) {
            webViewHelper.load(UrlManager.sendPageString(scheme, authority, sender.getActionName(), sender.getParams(sp)), null);
            return true;
        }

        // Only the bare settings URL matches; the page loaded here carries the flags, so it no
        // longer equals the bare URL and is not handled again in a loop.
        if (url.equals(UrlManager.settingsPageString(scheme, authority))) {
            // With no voice file the page gets null instead of a voice flag.
            String playCV = cvPlayer.hasFile() ? String.valueOf(cvPlayer.canPlay()) : null;
            webViewHelper.load(UrlManager.settingsPageString(scheme, authority,
                    String.valueOf(bgmPlayer.canPlay()), String.valueOf(sePlayer.canPlay()), playCV,
                    String.valueOf(webViewHelper.isHardwareAccelerated())), null);
            return true;
        }

        String chargeNo = Str.getQuery(url, "chargeNo");
        if (chargeNo != null) {
            // A missing bonusId is left to getQueryInt's default.
            billing.launchBillingFlowByChargeNo(this, chargeNo, Str.getQueryInt(url, "bonusId"));
            return true;
        }

        String downloadPaths = Str.getCustomSchemeArgument("DOWNLOADcheck", url);
        if (downloadPaths != null) {
            // The argument is split on commas: DOWNLOADcheck{a.zip,b.zip} queues "a.zip" and
            // "b.zip".
            ResourceManager.saveNextDownloadQueue(sp, ResourceManager.Type.sounds,
                    new ArrayList<>(Arrays.asList(downloadPaths.split(","))));
            // While a download runs, new paths are only saved to the queue and no second download
            // starts.
            if (!ResourceManager.isDownloading(sp)) startDownload(scheme, authority);
            return true;
        }

        // Preferences are updated before playback so playMatched below already sees settings
        // changed by this same URL; updateAfter runs only when the music preference changed.
        if (bgmPlayer.updatePref(url)) bgmPlayer.updateAfter();
        sePlayer.updatePref(url);
        cvPlayer.updatePref(url);
        // HW_ON is checked first, so a URL holding both turns acceleration on.
        if (url.contains("HW_ON")) webViewHelper.updateHardwareAcceleration(true);
        else if (url.contains("HW_OFF")) webViewHelper.updateHardwareAcceleration(false);

        // Every player sees every URL, and each one plays only what matches it.
        bgmPlayer.playMatched(url);
        sePlayer.playMatched(url);
        cvPlayer.playMatched(url);
        cvexPlayer.playMatched(url);

        // Only http and https go on to the web view; any other scheme, such as intent: or mailto:,
        // is swallowed here.
        return !scheme.equals("http") && !scheme.equals("https");
    }

    /**
     * Downloads the queued resources behind a dialog; the callbacks come on pool threads.
     */
    private void startDownload(String scheme, String authority) {
        // When downloading is not possible nothing changes: the flag stays off and the queue keeps
        // its paths.
        if (!FileManager.canDownload()) return;
        // The flag is set before the dialog and the download start, so a DOWNLOADcheck arriving
        // meanwhile only queues.
        ResourceManager.saveDownloading(sp, true);
        NoButtonDialogFragment dialog = new NoButtonDialogFragment();
        DialogManager.setDialogFragmentBase(this, dialog, "dialog.message.download", "download", null);

        // Both callbacks come on pool threads and are moved to the UI thread before touching the
        // dialog fragment or the web view.
        ResourceManager.startDownload(this, sp, () -> runOnUiThread(() -> {
            finishDownload(dialog);
            HashMap<UrlManager.QueryParamKey, String> params = new HashMap<>();
            // The complete page receives the saved version map as its ver parameter.
            params.put(UrlManager.QueryParamKey.Ver, ResourceManager.getVersionMap(sp));
            webViewHelper.load(UrlManager.downloadPageString(scheme, authority, "complete", params), null);
        }), e -> runOnUiThread(() -> {
            // The error path also clears the flag and hides the dialog, so a later DOWNLOADcheck
            // can start again.
            finishDownload(dialog);
            DialogManager.setDialogFragmentBase(this, new OKDialogFragment(), "dialog.message.download.error", "downloadError", null);
        }));
    }

    private void finishDownload(NoButtonDialogFragment dialog) {
        // The flag is cleared before the dialog is hidden.
        ResourceManager.saveDownloading(sp, false);
        DialogManager.hideFragment(this, dialog);
    }

    @Override
    public void onStatusChanged(String category, String triggerValue, AudioPlayerBaseStatus status) {
        // Each of the three values is wrapped in single quotes and passed as a string argument to
        // the page's onAudioStatusChanged function.
        webViewHelper.evaluateJSFunc("onAudioStatusChanged",
                "'" + category + "','" + triggerValue + "','" + status + "'", null);
    }

    @Override
    public void onPurchaseComplete(PostPaymentResult result) {
        // Both the dialog and the reload are run on the UI thread.
        runOnUiThread(() -> {
            // Ignore shows nothing; every other result shows the dialog for its reason key, and
            // only Success reloads the page.
            if (result != PostPaymentResult.Ignore) {
                DialogManager.setDialogFragmentKeys(this, new OKDialogFragment(), "", result.getReasonKey(), "payment", null);
            }
            if (result == PostPaymentResult.Success) webViewHelper.reload();
        });
    }

    @Override
    public void onConsumeComplete(BillingItem item) {
        // The consumed item is tracked with the last uid seen by urlLoading.
        EventTracker.sendPaymentEvent(this, item, userId);
    }
}
