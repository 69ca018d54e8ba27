/*
 * Plays looping background music selected by "BGMcheck{MUSIC_n_START}" events. It keeps the
 * current resource id and a saved position so playback can resume where it stopped. Construction
 * selects track 1 and starts it through resume. getResourceKey updates playingResourceId as a side
 * effect. makePlayer ignores its argument and builds from that field, so it relies on
 * getResourceKey having set it first.
 */
package jp.pelleria.audio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;

import androidx.annotation.NonNull;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.pelleria.support.ThreadPoolManager;
import jp.pelleria.support.constant;

public class BGMPlayer extends AudioPlayerBase {

    private int playingResourceId;
    private int savedPosition;

    public static final String PREF_KEY = "playBGM";
    /**
     * \d{0,10} also accepts no digits, or values beyond int range; in both cases Integer.parseInt
     * throws.
     */
    private final String TRIGGER_BASE = "BGMcheck\\{MUSIC_(\\d{0,10})_START\\}";
    private final String TRIGGER_FORMAT = "bgm_%02d";

    public BGMPlayer(Context context, SharedPreferences sp) {
        super(context, sp, "BGM", PREF_KEY);
        playingResourceId = this.getResourceId("1");
        this.resume();
    }

    @Override
    protected boolean isMatchedTrigger(@NonNull String event) {
        Pattern pattern = Pattern.compile(TRIGGER_BASE);
        Matcher matcher = pattern.matcher(event);

        return  matcher.find();
    }

    @Override
    protected String getResourceKey(@NonNull String event) {
        Pattern pattern = Pattern.compile(TRIGGER_BASE);
        Matcher matcher = pattern.matcher(event);
        if (!matcher.find()) {
            return null;
        }

        // Leading zeros drop out: "MUSIC_07_START" gives index 7 and key "7".
        int index = Integer.parseInt(matcher.group(1));
        int resourceId = this.getResourceId(String.valueOf(index));
        if (resourceId == 0) {
            return null; // 対象ファイルなし
        }
        // "" means the requested track is already the current one; null means no match or no such
        // file.
        if (playingResourceId == resourceId) {
            return ""; // 変更なし
        }

        playingResourceId = resourceId;
        return String.valueOf(index);
    }

    @Override
    protected MediaPlayer makePlayer(@NonNull String resourceKey) {
        if (playingResourceId > 0) {
            // Releases the previous track without saving, so savedPosition resets to 0 and the new
            // track starts from the beginning.
            release(false);
            return MediaPlayer.create(getContext(), playingResourceId);
        }
        return null;
    }

    @Override
    protected float getVolume() {
        return constant.AUDIO_VOLUME_BGM;
    }

    @Override
    public void release() {
        release(true);
    }

    private void release(boolean isSaving) {
        MediaPlayer player = getPlayer();
        if (player == null) {
            return;
        }

        // The position is kept only when a saving release hits a playing player. A paused player
        // resets to 0 and is not stopped first.
        if (player.isPlaying() && isSaving) {
            savedPosition = player.getCurrentPosition();
            player.stop();
        } else {
            // 再開用ポジションをクリア
            savedPosition = 0;
        }
        setPlayer(null);

        // The native release runs on the Release pool; the field is already cleared, so new
        // playback won't touch this player.
        ThreadPoolManager.getInstance().add(
            ThreadPoolManager.PoolKey.Release,
            player::release,
            null
        );
    }

    public void resume() {
        String name = this.getResourceName(playingResourceId);
        if (name != null) {
            this.makeAndPlay(name);
        }
    }

    @Override
    protected void applyBeforePlaying(@NonNull MediaPlayer player) {
        player.setLooping(true);
        // Resumes from the position saved by the last saving release, or 0.
        player.seekTo(savedPosition);
    }

    public void updateAfter() {
        if (this.canPlay()) {
            // 再生位置をクリアして先頭から再生する
            savedPosition = 0;
            this.resume();
        } else {
            this.release();
        }
    }

    public void stop() {
        // Clears the track id and discards any saved position.
        playingResourceId = 0;
        release(false);
    }

    @SuppressLint("DefaultLocale")
    @Override
    public String formatResourceKey(@NonNull String resourceKey) {
        // "7" gives "bgm_07"; "123" gives "bgm_123".
        return String.format(TRIGGER_FORMAT, Integer.parseInt(resourceKey));
    }
}
