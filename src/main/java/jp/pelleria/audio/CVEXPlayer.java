/*
 * Plays extra voice files stored under the app's files directory in "sounds". The file name comes
 * from the CVEXcheck argument of an event. Only one player is held at a time. Replaced and
 * finished players are released on a background pool. Status changes use their own "CVEX"
 * category.
 */
package jp.pelleria.audio;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;

import androidx.annotation.NonNull;

import java.io.File;

import jp.pelleria.support.ResourceManager;
import jp.pelleria.support.Str;
import jp.pelleria.support.ThreadPoolManager;
import jp.pelleria.support.constant;

public class CVEXPlayer extends AudioPlayerBase {

    public static final String PREF_KEY = "playCV";
    private final String TRIGGER = "CVEXcheck";

    public CVEXPlayer(@NonNull Context context, @NonNull SharedPreferences sp) {
        super(context, sp, null, PREF_KEY);
    }

    @Override
    protected String getResourceKey(@NonNull String event) {
        return Str.getCustomSchemeArgument(TRIGGER, event);
    }

    @Override
    protected MediaPlayer makePlayer(@NonNull String resourceKey) {
        // <files dir>/sounds/<resourceKey>
        File dir = getContext().getFileStreamPath(ResourceManager.Type.sounds.name());
        File file = new File(dir.getAbsolutePath(), resourceKey);
        // A missing file yields null, and no player is created.
        if (!file.exists()) {
            return null;
        }
        Uri uri = Uri.fromFile(file);
        return MediaPlayer.create(getContext(), uri);
    }

    @Override
    protected void applyBeforePlaying(@NonNull MediaPlayer player) {
        // When a new player arrives, the one still held in getPlayer() is released first.
        if (player != getPlayer()) {
            release();
        }
    }

    @Override
    protected float getVolume() {
        return constant.AUDIO_VOLUME_CVEX;
    }

    @Override
    public void onFinishPlaying(@NonNull MediaPlayer mp) {
        super.onFinishPlaying(mp);
        // Releases the player that just finished; if another player has since replaced it, only mp
        // is released and the newer one stays held.
        release(mp);
    }

    @Override
    public void release() {
        release(this.getPlayer());
    }

    private void release(MediaPlayer player) {
        if (player == null) {
            return;
        }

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
    @NonNull
    protected String getStatusChangeCategory() {
        return "CVEX";
    }

    @Override
    public String formatResourceKey(@NonNull String resourceKey) {
        // This player has no key-to-name formatting and always returns null.
        return null;
    }
}
