/*
 * Startup screen. It plays a bundled "startup" video if one exists; otherwise it shows a blinking
 * splash start button. Either path launches MainActivity and then plays a weighted random voice
 * line. videoView is the shared switch: non-null means a start tap plays the video and its
 * completion launches MainActivity, while null means the tap launches at once. cvPlayer is built
 * on a background pool task, so it may still be null when playVoiceRandom runs. An optional
 * clear-cache button appears only when a matching drawable exists.
 */
package jp.pelleria.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.VideoView;

import java.util.Random;

import jp.pelleria.R;
import jp.pelleria.audio.CVPlayer;
import jp.pelleria.audio.SEPlayer;
import jp.pelleria.file.CacheManager;
import jp.pelleria.support.DialogManager;
import jp.pelleria.support.DisplayInfo;
import jp.pelleria.support.EventTracker;
import jp.pelleria.support.MessageManager;
import jp.pelleria.support.OKDialogFragment;
import jp.pelleria.support.PreferenceMigrator;
import jp.pelleria.support.ThreadPoolManager;
import jp.pelleria.support.YesNoDialogFragment;
import jp.pelleria.support.constant;
import jp.pelleria.web.entity.WebViewHelper;

public class StartUpActivity extends Activity {
    private VideoView videoView = null;
    private ImageButton startImageButton, clearCacheButton;
    private SharedPreferences sp;
    private MessageManager messageManager;
    private CVPlayer cvPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.startup);
        // Runs before sp is obtained below.
        PreferenceMigrator.migrate("activities.MainActivity", this);

        sp = PreferenceManager.getDefaultSharedPreferences(this);
        messageManager = new MessageManager(this);
        // cvPlayer stays null until this pool task runs; playVoiceRandom skips playback meanwhile.
        ThreadPoolManager.getInstance().add(ThreadPoolManager.PoolKey.Init, () -> {
            cvPlayer = new CVPlayer(getApplicationContext(), sp);
        }, null);

        setupButton();
        setupMovie(sp);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Re-applies the video scale on every focus change; this does nothing when no video is in
        // use.
        fixVideoViewZoom();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, using the intent that first launched this activity.
        EventTracker.saveInstallationReferrer(this, this.getIntent());
    }

    private void setupButton() {
        startImageButton = findViewById(R.id.startButton);

        startImageButton.setOnClickListener((view) -> {
            // Removes its own listener and the cache button's listener on the first tap, so
            // repeated taps can't start the video or MainActivity twice.
            startImageButton.setOnClickListener(null);
            if (clearCacheButton != null) {
                clearCacheButton.setOnClickListener(null);
                clearCacheButton.setVisibility(View.GONE);
            }
            if (videoView != null) {
                startImageButton.clearAnimation();
                startImageButton.setVisibility(View.GONE);
                videoView.start();
            } else {
                startMainActivity();
            }
        });

        Context context = getApplicationContext();
        String packageName = context.getPackageName();
        // getIdentifier returns 0 when the drawable is absent, so the cache button is only wired
        // up when the app ships clear_cache_button.
        int resId = this.getResources().getIdentifier("clear_cache_button", "drawable", packageName);
        if (resId > 0) {
            clearCacheButton = findViewById(R.id.clearCacheButton);
            clearCacheButton.setImageResource(resId);
            clearCacheButton.setOnClickListener((view) -> {
                YesNoDialogFragment yesNoDialogFragment = new YesNoDialogFragment();
                yesNoDialogFragment.setOnClickListeners(
                    (DialogInterface dialog, int which) -> {
                        CacheManager cacheManager = new CacheManager(this);
                        cacheManager.deleteUnusedFilesAll();

                        WebViewHelper webViewHelper = new WebViewHelper(this, sp);
                        webViewHelper.getWebView().clearCache(true);

                        OKDialogFragment okDialogFragment = new OKDialogFragment();
                        DialogManager.setDialogFragmentKeys(
                            this, okDialogFragment,
                            "", "dialog.message.cache.success",
                            "complete", null
                        );
                    },
                    null
                );
                DialogManager.setDialogFragmentBase(
                    this, yesNoDialogFragment,
                    "dialog.message.cache", "cache",
                    (dialogFragment, bundle) -> {
                        String okMessage = messageManager.get("dialog.select.ok");
                        String cancelMessage = messageManager.get("dialog.select.cancel");
                        bundle.putString(YesNoDialogFragment.YES_TEXT, okMessage);
                        bundle.putString(YesNoDialogFragment.NO_TEXT, cancelMessage);
                    }
                );
            });
        }
    }

    void startAnimation() {
        // 点滅アニメーション再生
        AlphaAnimation anime = new AlphaAnimation(1.0f, 0.3f);
        anime.setDuration(1000);
        anime.setRepeatMode(Animation.REVERSE);
        anime.setRepeatCount(Animation.INFINITE);
        startImageButton.startAnimation(anime);
    }

    void startMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        // This activity is not finished here; the voice plays right after the launch request.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        playVoiceRandom();
    }

    /**
     * Weighted random pick. With weights {a:1, b:3}, total is 4 and rand is in 0..3; rand 0 gives
     * a (0-1 is below 0), and rand 1..3 gives b. Weights must be positive and sum to more than 0,
     * or nextInt throws.
     */
    void playVoiceRandom() {
        if (constant.AUDIO_CV_RATE_MAP.size() <= 0) {
            return;
        }

        int total = 0;
        for (int v : constant.AUDIO_CV_RATE_MAP.values()) {
            total += v;
        }
        int rand = new Random().nextInt(total);

        for (String cvMatchKey : constant.AUDIO_CV_RATE_MAP.keySet()) {
            rand -= constant.AUDIO_CV_RATE_MAP.get(cvMatchKey);
            // A non-negative remainder means the pick falls in a later weight bucket, so keep
            // subtracting.
            if (rand >= 0) {
                continue;
            }
            if (cvPlayer != null) {
                // CVPlayer's trigger pattern matches only keys of the form voice_<digits>; any
                // other key plays nothing.
                String param = "CVcheck{" + cvMatchKey + "}";
                cvPlayer.playMatched(param);
            }
            break;
        }
    }

    void setSplashVisibility(int visibility) {
        startImageButton.setVisibility(visibility);
        // Shows or hides the start button and the splash image together.
        findViewById(R.id.startImageView).setVisibility(visibility);
    }

    void setupMovie(SharedPreferences sp) {
        int resId = getResources().getIdentifier("startup", "raw", getPackageName());
        // Without a raw "startup" resource, videoView stays null and the splash path is used
        // instead.
        if (resId <= 0) {
            setSplashVisibility(View.VISIBLE);
            startAnimation();
            return;
        }

        Uri uri = Uri.parse( "android.resource://" + getPackageName() + "/" + resId );

        videoView = findViewById(R.id.videoView);
        videoView.setVideoURI(uri);
        videoView.seekTo(1);

        videoView.setOnCompletionListener((MediaPlayer mp) -> startMainActivity());
        videoView.setOnPreparedListener((MediaPlayer mp) -> {
            // A session id above 0 is treated as playable video. The volume follows the SE
            // preference, which defaults to on.
            if (mp.getAudioSessionId() > 0) {
                startImageButton.setVisibility(View.VISIBLE);
                boolean playSE = sp.getBoolean(SEPlayer.PREF_KEY, true);
                if (playSE) {
                    mp.setVolume(1.0f, 1.0f);
                } else {
                    mp.setVolume(0.0f, 0.0f);
                }
            } else {
                // Falls back to the splash; clearing videoView makes start taps launch
                // MainActivity directly and makes the zoom step skip.
                setSplashVisibility(View.VISIBLE);
                videoView = null;
            }

            // The start button blinks on both the video and the fallback path.
            startAnimation();
        });
    }

    void fixVideoViewZoom() {
        if (videoView == null) {
            return;
        }

        DisplayInfo di = new DisplayInfo(this);

        // ムービーを 2436 x 1124 の比率に合わせて拡大する倍率を算出する
        float ratio = 2436 * di.getViewWidth() / (1124.0f * di.getViewHeight());
        videoView.setScaleX(ratio);
        videoView.setScaleY(ratio);
    }
}
