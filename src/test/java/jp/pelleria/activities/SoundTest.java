/*
 * Tests MainActivity's sound players, which the page drives by asking to load URLs: BGMcheck,
 * SEcheck, CVcheck and CVEXcheck with a name in braces, on and off switches such as BGM_OFF, and
 * the settings page. Each private AudioPlayerBase field is read by reflection to check its
 * MediaPlayer, which is null while that sound is off or released. Failures and refusals come back
 * to the page as an onAudioStatusChanged script, checked through the WebView's last evaluated
 * JavaScript. Media is registered before the activity is built, because BGM starts during setup.
 */
package jp.pelleria.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import jp.pelleria.Host;
import jp.pelleria.R;
import jp.pelleria.audio.AudioPlayerBase;

@RunWith(RobolectricTestRunner.class)
public class SoundTest {
    /**
     * Kept so a test can drive pause, resume and destroy itself.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() {
        Host.registerMedia(RuntimeEnvironment.getApplication());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        Host.idle();
    }

    /**
     * Null once the player is released, as the off and destroy tests assert.
     */
    private MediaPlayer player(String field) {
        return ReflectionHelpers.<AudioPlayerBase>getField(main, field).getPlayer();
    }

    /** The page asks for the URL; no page starts. */
    private boolean ask(String url) {
        // The return value is asserted: false for SEcheck, true for the settings page, which is
        // reloaded with its values.
        boolean handled = client().shouldOverrideUrlLoading(Host.webView(main), url);
        Host.idle();
        return handled;
    }

    private WebViewClient client() {
        return shadowOf(Host.webView(main)).getWebViewClient();
    }

    private String lastScript() {
        return shadowOf(Host.webView(main)).getLastEvaluatedJavascript();
    }

    @Test
    public void bgmPlaysFromStartAndTheSameTrackChangesNothing() {
        // Setup alone starts the BGM, looping.
        MediaPlayer bgm = player("bgmPlayer");
        assertTrue(bgm.isPlaying());
        assertTrue(bgm.isLooping());

        ask("https://app.example/x?BGMcheck{MUSIC_1_START}");
        // Asking again for the track already playing keeps the same MediaPlayer instead of
        // building a new one.
        assertSame(bgm, player("bgmPlayer"));
    }

    @Test
    public void unknownBgmTrackReportsFailure() {
        ask("https://app.example/x?BGMcheck{MUSIC_9_START}");
        // No MUSIC_9 track exists, so the request is answered with Failure instead of a player.
        assertEquals("if (typeof onAudioStatusChanged === 'function') "
                + "onAudioStatusChanged('BGM','MUSIC_9_START','Failure')", lastScript());
    }

    @Test
    public void seAndCvTriggersPlay() {
        assertFalse(ask("https://app.example/x?SEcheck{others_00001}"));
        assertTrue(player("sePlayer").isPlaying());
        ask("https://app.example/x?CVcheck{voice_1}");
        assertTrue(player("cvPlayer").isPlaying());
    }

    @Test
    public void pageStartPlaysTheMoveSound() {
        // Every page start plays the move sound on the SE player.
        client().onPageStarted(Host.webView(main), "https://app.example/home/index", null);
        assertTrue(player("sePlayer").isPlaying());
    }

    @Test
    public void cvexPlaysAFileUnderSounds() throws Exception {
        // The one-byte file only has to exist under files/sounds and be registered with Host for
        // the player to accept it.
        File file = new File(main.getFilesDir(), "sounds/voice_ex.wav");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] {0});
        }
        Host.registerMedia(main, file);
        ask("https://app.example/x?CVEXcheck{voice_ex.wav}");
        assertTrue(player("cvexPlayer").isPlaying());
    }

    @Test
    public void offSettingsStopBgmAndReportIncapable() {
        ask("https://app.example/x?BGM_OFF");
        // BGM_OFF releases the player rather than pausing it.
        assertNull(player("bgmPlayer"));
        ask("https://app.example/x?CV_OFF");
        ask("https://app.example/x?CVcheck{voice_1}");
        // With CV off, a voice request creates no player and is answered with Incapable.
        assertNull(player("cvPlayer"));
        assertEquals("if (typeof onAudioStatusChanged === 'function') "
                + "onAudioStatusChanged('CV','voice_1','Incapable')", lastScript());

        ask("https://app.example/x?BGM_ON");
        assertTrue(player("bgmPlayer").isPlaying());
    }

    @Test
    public void settingsPageGetsTheCurrentValues() {
        ask("https://app.example/x?SE_OFF");
        ask("https://app.example/x?HW_OFF");
        assertTrue(ask("https://app.example/others/settings"));
        // After SE_OFF and HW_OFF, the settings URL carries SE=false and HW=false, while BGM and
        // CV keep true.
        assertEquals("https://app.example/others/settings?BGM=true&SE=false&HW=false&CV=true", Host.loadedUrl(main));
    }

    @Test
    public void pauseKeepsTheBgmPositionAndDestroyStopsThePlayers() {
        // Lets 300 ms of BGM play, so the position restored after resume must be at least 300.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        controller.pause();
        assertNull(player("bgmPlayer"));
        controller.resume();
        Host.idle();
        assertTrue(player("bgmPlayer").getCurrentPosition() >= 300);

        ask("https://app.example/x?SEcheck{others_00001}");
        // Destroy releases every player, including one that is still playing an SE.
        controller.pause().stop().destroy();
        assertNull(player("bgmPlayer"));
        assertNull(player("sePlayer"));
    }

    @Test
    public void greetingVoicePlaysAfterStart() throws Exception {
        StartUpActivity startUp = Robolectric.buildActivity(StartUpActivity.class).setup().get();
        // Waits because the start screen sets up its voice player only after setup returns.
        assertTrue(Host.await(() -> ReflectionHelpers.getField(startUp, "cvPlayer") != null));
        startUp.findViewById(R.id.startButton).performClick();
        MediaPlayer voice = ReflectionHelpers.<AudioPlayerBase>getField(startUp, "cvPlayer").getPlayer();
        assertTrue(voice.isPlaying());
        assertEquals(DataSource.toDataSource("android.resource://jp.pelleria/" + R.raw.cv_00001),
                shadowOf(voice).getDataSource());
    }
}
