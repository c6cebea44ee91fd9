package com.example.si_aosclient_sys.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.example.si_aosclient_sys.R;
import com.example.si_aosclient_sys.net.ApiClient;
import com.example.si_aosclient_sys.util.MessageUtil;

import java.util.HashMap;

/**
 * 检查新版本：fetch在后台询问服务器，有新版本时返回更新提示，apply显示提示并提供下载
 */
public class UpdateChecker {
	public static final String VERSION_URL = "https://api.service.example/clientinterface/getVersion.do";
	private final Activity activity;
	private String downloadUrl;

	public UpdateChecker(Activity activity) {
		this.activity = activity;
	}

	private int installedVersion() {
		try {
			return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	/** 记录当前安装的版本 */
	public void check() {
		MessageUtil.log(activity, "检查更新，当前版本" + installedVersion());
	}

	/** 有新版本时返回更新提示，否则返回空文本 */
	public String fetch() {
		try {
			JSONObject json = JSON.parseObject(ApiClient.getInstance(activity).send(VERSION_URL, new HashMap<String, String>()));
			if (json == null || json.getIntValue("versionCode") <= installedVersion())
				return "";
			downloadUrl = json.getString("url");
			return activity.getString(R.string.soft_update_info1) + json.getString("versionName");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	public void apply(String updateInfo) {
		new AlertDialog.Builder(activity).setTitle("版本更新").setMessage(updateInfo)
				.setPositiveButton("下载", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)));
					}
				}).setNegativeButton("以后再说", null).show();
	}
}
