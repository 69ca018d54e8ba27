/*
 * Plays character voice lines from app resources, selected by "CVcheck{voice_n}" events.
 * StartUpActivity builds these events from its weighted random pick. Each newly made player causes
 * the previously held one to be released, and the native release runs on a background pool.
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

public class CVPlayer extends AudioPlayerBase {

    public static final String PREF_KEY = "playCV";
    /**
     * Example: "CVcheck{voice_12}" yields key "12". An empty digit group, or one above int range,
     * makes parseInt throw.
     */
    private final String TRIGGER_BASE = "CVcheck\\{voice_(\\d{0,10})\\}";
    private final String TRIGGER_FORMAT = "cv_%05d";

    public CVPlayer(Context context, SharedPreferences sp) {
        super(context, sp, "CV", PREF_KEY);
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

        // parseInt drops leading zeros, so "voice_007" looks up resource "7".
        int index = Integer.parseInt(matcher.group(1));
        int resourceId = this.getResourceId(String.valueOf(index));
        if (resourceId == 0) {
            return null; // 対象ファイルなし
        }
        return String.valueOf(index);
    }

    @Override
    protected MediaPlayer makePlayer(@NonNull String resourceKey) {
        // Re-parsing normalizes the key again; a non-numeric key throws here.
        int resourceId = this.getResourceId(String.valueOf(Integer.parseInt(resourceKey)));
        if (resourceId > 0) {
            return MediaPlayer.create(getContext(), resourceId);
        }
        return null;
    }

    @Override
    protected void applyBeforePlaying(@NonNull MediaPlayer player) {
        // Releases the player still held in getPlayer() when a different one is about to play.
        if (player != getPlayer()) {
            release();
        }
    }

    @Override
    protected float getVolume() {
        return constant.AUDIO_VOLUME_CV;
    }

    @Override
    public void release() {
        release(this.getPlayer());
    }

    private void release(MediaPlayer player) {
        if (player == null) {
            return;
        }

        // The field is cleared only if it still holds this player, so a newer player stays in
        // place.
        if (player == getPlayer()) {
            setPlayer(null);
        }

        ThreadPoolManager.getInstance().add(
            ThreadPoolManager.PoolKey.Release,
            player::release,
            null
        );
    }

    public boolean hasFile() {
        // True when getResourceId finds a positive id for key "1".
        return this.getResourceId("1") > 0;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public String formatResourceKey(@NonNull String resourceKey) {
        // "12" gives "cv_00012".
        return String.format(TRIGGER_FORMAT, Integer.parseInt(resourceKey));
    }
}
