// Stand-in for a screen wake utility: keeps the screen on through the window flag.
package com.cbsr.utils;

import android.app.Activity;
import android.view.WindowManager;

public class WakeLockUtil {
	private static final WakeLockUtil instance = new WakeLockUtil();
	private Activity activity;

	public static WakeLockUtil getInstance() {
		return instance;
	}

	public void keepCreenWake(Activity activity) {
		this.activity = activity;
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	public void cancleCreenWake() {
		if (activity != null)
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		activity = null;
	}
}
