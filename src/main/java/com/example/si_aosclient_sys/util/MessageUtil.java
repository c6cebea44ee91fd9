package com.example.si_aosclient_sys.util;

import android.content.Context;
import android.util.Log;

/**
 * 调试信息，写入日志
 */
public class MessageUtil {
	public static void log(Context context, String message) {
		Log.d(context.getClass().getSimpleName(), message);
	}
}
