package com.example.si_aosclient_sys.util;

import android.content.Context;

import com.example.si_aosclient_sys.R;

import java.io.File;

/**
 * 活体检测前预先载入提示音
 */
public class DataLoader {
	private static DataLoader instance;
	private final Context context;

	private DataLoader(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized DataLoader getInstance(Context context) {
		if (instance == null)
			instance = new DataLoader(context);
		return instance;
	}

	public void load() {
		SoundPlayer player = SoundPlayer.getInstance(context);
		for (int id : new int[] { R.raw.openclosemouth, R.raw.zhayan, R.raw.yangtou, R.raw.youyaotou,
				R.raw.zuoyaotou })
			player.load(id);
	}

	public static boolean deleteFile(File file) {
		return file.delete();
	}
}
