package com.talvevia.kia.ao2014.audio;

import android.content.Context;
import android.media.MediaPlayer;

import com.talvevia.kia.ao2014.R;

import java.util.EnumMap;
import java.util.Map;

/**
 * Plays longer, possibly looping sounds with a MediaPlayer each, apart from the short sounds of
 * UiSfxPlayer. A sound keeps its player until it is played again, so it can be paused and resumed.
 */
public class AudioPlayer {

    public static enum AudioId {
        PANORAMA_CROWD(R.raw.panoramic_crowd_loop);

        private final int resId;

        private AudioId(int resId) {
            this.resId = resId;
        }
    }

    private static AudioPlayer player;

    private final Context context;
    private final Map<AudioId, MediaPlayer> players = new EnumMap<AudioId, MediaPlayer>(AudioId.class);

    private AudioPlayer(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Later calls return the player made by the first one.
     */
    public static synchronized AudioPlayer createPlayer(Context context) {
        if (player == null) {
            player = new AudioPlayer(context);
        }
        return player;
    }

    /**
     * Starts the sound from the beginning, replacing its previous player if any.
     */
    public static synchronized void play(Context context, AudioId id, boolean loop) {
        AudioPlayer p = createPlayer(context);
        MediaPlayer old = p.players.remove(id);
        if (old != null) {
            old.release();
        }
        MediaPlayer mp = MediaPlayer.create(p.context, id.resId);
        if (mp != null) {
            mp.setLooping(loop);
            mp.start();
            p.players.put(id, mp);
        }
    }

    public static synchronized void pause(AudioId id) {
        MediaPlayer mp = player != null ? player.players.get(id) : null;
        if (mp != null && mp.isPlaying()) {
            mp.pause();
        }
    }

    /**
     * Continues a paused sound; a sound not yet played stays silent.
     */
    public static synchronized void resume(AudioId id) {
        MediaPlayer mp = player != null ? player.players.get(id) : null;
        if (mp != null && !mp.isPlaying()) {
            mp.start();
        }
    }
}
