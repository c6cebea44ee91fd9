package com.example.si_aosclient_sys.net;

import android.content.Context;

import com.example.si_aosclient_sys.util.ToastUtil;

/**
 * 请求回调：发送前onStart；服务器应答时onSuccess；请求失败时依次onFailure、onError、onFinish
 */
public abstract class ApiCallback {
	protected final Context context;

	public ApiCallback(Context context) {
		this.context = context;
	}

	protected void onStart() {
	}

	protected abstract void onSuccess(Object data);

	protected void onFailure() {
		ToastUtil.show(context, "网络连接失败,请重试");
	}

	protected void onError() {
	}

	protected void onFinish() {
	}
}
