package com.example.si_aosclient_sys.util;

/**
 * 支付宝结果：resultStatus={..};memo={..};result={..}
 */
public class PayResult {
	private final String raw;
	private String resultStatus, result, memo;

	public PayResult(String raw) {
		this.raw = raw;
	}

	public void parse() {
		if (raw == null)
			return;
		for (String part : raw.split(";")) {
			int eq = part.indexOf('=');
			if (eq < 0)
				continue;
			String value = part.substring(eq + 1).trim().replaceAll("^\\{|\\}$", "");
			String key = part.substring(0, eq).trim();
			if (key.equals("resultStatus"))
				resultStatus = value;
			else if (key.equals("result"))
				result = value;
			else if (key.equals("memo"))
				memo = value;
		}
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getResult() {
		return result;
	}

	public String getMemo() {
		return memo;
	}
}
