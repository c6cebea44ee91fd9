package com.example.si_aosclient_sys.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;
import java.util.Map;

/**
 * 播放语音提示
 */
public class SoundPlayer {
	private static SoundPlayer instance;
	private final Context context;
	private final SoundPool pool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
	private final Map<Integer, Integer> sounds = new HashMap<Integer, Integer>();

	private SoundPlayer(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized SoundPlayer getInstance(Context context) {
		if (instance == null)
			instance = new SoundPlayer(context);
		return instance;
	}

	public synchronized int load(int resId) {
		Integer id = sounds.get(resId);
		if (id == null) {
			id = pool.load(context, resId, 1);
			sounds.put(resId, id);
		}
		return id;
	}

	public void play(int resId) {
		pool.play(load(resId), 1, 1, 1, 0, 1);
	}
}
