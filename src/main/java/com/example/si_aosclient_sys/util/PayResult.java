package com.example.si_aosclient_sys.util;

/**
 * 支付宝结果：resultStatus={..};memo={..};result={..}
 */
public class PayResult {
	private final String raw;
	private String resultStatus;

	public PayResult(String raw) {
		this.raw = raw;
	}

	public void parse() {
		if (raw == null)
			return;
		for (String part : raw.split(";")) {
			int eq = part.indexOf('=');
			if (eq >= 0 && part.substring(0, eq).trim().equals("resultStatus"))
				resultStatus = part.substring(eq + 1).trim().replaceAll("^\\{|\\}$", "");
		}
	}

	public String getResultStatus() {
		return resultStatus;
	}
}
