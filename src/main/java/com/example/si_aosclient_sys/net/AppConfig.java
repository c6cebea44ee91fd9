package com.example.si_aosclient_sys.net;

/**
 * 一次认证过程中共享的标志
 */
public class AppConfig {
	/** 服务器返回了参保人信息，补充信息页不再填入本地保存的内容 */
	public static boolean siInfoLoaded = false;
	/** 该地区有可用的广告素材 */
	public static boolean hasAdMaterial = false;
	/** 展示后删除缓存的广告音频 */
	public static boolean cacheEnabled = false;
	/** 微信支付的返回 */
	public static boolean wxPayReturned = false;
	public static int wxPayErrCode = -1;

	public static void clear() {
		siInfoLoaded = false;
		hasAdMaterial = false;
		wxPayReturned = false;
		wxPayErrCode = -1;
	}
}
