// Stand-in for the Alipay payment SDK: no payment service here, so every order answers
// unpaid (6001, cancelled) unless a test's own call sets another status.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
	private static String status = "6001";

	public PayTask(Activity activity) {
	}

	/** For tests only: the status that the next orders answer. */
	public static void setStatus(String resultStatus) {
		status = resultStatus;
	}

	public String pay(String orderInfo) {
		return "resultStatus={" + status + "};memo={" + ("9000".equals(status) ? "" : "未支付")
				+ "};result={" + ("9000".equals(status) ? orderInfo : "") + "}";
	}
}
