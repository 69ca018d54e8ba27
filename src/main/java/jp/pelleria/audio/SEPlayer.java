/*
 * Plays sound effects named by the text inside "SEcheck{...}" events, and also a fixed move sound.
 * A newly created player is stored, and the one it replaces is released on a background pool. Its
 * volume comes from the SE constant.
 */
package jp.pelleria.audio;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.pelleria.support.ThreadPoolManager;
import jp.pelleria.support.constant;

public class SEPlayer extends AudioPlayerBase {
    public static final String PREF_KEY = "playSE";
    /**
     * .+ is greedy: "SEcheck{a}{b}" captures "a}{b", up to the last closing brace.
     */
    private final String TRIGGER_BASE = "SEcheck\\{(.+)\\}";
    private final String TRIGGER_FORMAT = "se_";

    public SEPlayer(Context context, SharedPreferences sp) {
        super(context, sp, "SE", PREF_KEY);
    }

    @Override
    protected String getResourceKey(@NonNull String event) {
        Pattern pattern = Pattern.compile(TRIGGER_BASE);
        Matcher matcher = pattern.matcher(event);
        if (!matcher.find()) {
            return null;
        }

        return matcher.group(1);
    }

    @Override
    protected MediaPlayer makePlayer(@NonNull String resourceKey) {
        // The captured text is passed through unchanged, unlike the numeric keys of the other
        // players.
        int resourceId = getResourceId(resourceKey);
        if (resourceId > 0) {
            return MediaPlayer.create(getContext(), resourceId);
        }
        return null;
    }

    @Override
    protected float getVolume() {
        return constant.AUDIO_VOLUME_SE;
    }

    public void playMoveSE() {
        Log.d("SE", "play move se");
        // Uses a fixed key, which formats to "se_others_00001".
        makeAndPlay("others_00001");
    }

    @Override
    public void release() {
        release(this.getPlayer());
    }

    private void release(MediaPlayer player) {
        if (player == null) {
            return;
        }

        // Only clears the field if it still holds this player, so a newer one stays in place.
        if (player == getPlayer()) {
            // 既に別のPlayerだったら、setPlayerをかえない
            setPlayer(null);
        }
        ThreadPoolManager.getInstance().add(
            ThreadPoolManager.PoolKey.Release,
            player::release,
            null
        );
    }

    @Override
    public String formatResourceKey(@NonNull String resourceKey) {
        // Prefixes the raw key: "click" gives "se_click".
        return TRIGGER_FORMAT + resourceKey;
    }
}
