package com.lannetia.android.lib.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

/**
 * Short user interface sounds. Every sound is loaded once, when the player is made, and is then
 * played by its raw resource id.
 */
public class UiSfxPlayer {

	/**
	 * A sound the player can play: its raw resource id.
	 */
	public interface SfxAudio {
		int audioId();
	}

	private static final int MAX_STREAMS = 4;

	private final SoundPool soundPool;
	// raw resource id -> sound id of the pool
	private final SparseIntArray soundIds = new SparseIntArray();

	/**
	 * @param sounds
	 *            raw resource ids of the sounds to load
	 */
	public UiSfxPlayer(Context context, int[] sounds) {
		soundPool = new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);
		for (int resId : sounds) {
			soundIds.put(resId, soundPool.load(context, resId, 1));
		}
	}

	/**
	 * Plays the sound once.
	 * 
	 * @return the stream id, 0 if it could not be played
	 */
	public int play(SfxAudio audio) {
		return play(audio.audioId(), 0);
	}

	/**
	 * @param audioId
	 *            raw resource id of a loaded sound
	 * @param loop
	 *            number of repeats, -1 to loop until stopped
	 * @return the stream id to give to stop, 0 if it could not be played
	 */
	public int play(int audioId, int loop) {
		int soundId = soundIds.get(audioId);
		if (soundId == 0) {
			return 0;
		}
		return soundPool.play(soundId, 1f, 1f, 1, loop, 1f);
	}

	/**
	 * @param streamId
	 *            the id that play returned
	 */
	public void stop(int streamId) {
		soundPool.stop(streamId);
	}
}
