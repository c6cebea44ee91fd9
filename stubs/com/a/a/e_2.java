// Stand-in for a JSON library's object: hands on to fastjson's JSONObject.
package com.a.a;

import com.alibaba.fastjson.JSONObject;

public class e_2 {
	private final JSONObject json;

	private e_2(JSONObject json) {
		this.json = json;
	}

	static e_2 of(JSONObject json) {
		return json == null ? null : new e_2(json);
	}

	public String g(String key) {
		return json.getString(key);
	}

	public e_2 d(String key) {
		return of(json.getJSONObject(key));
	}

	public b_2 e(String key) {
		return b_2.of(json.getJSONArray(key));
	}

	public int f(String key) {
		return json.getIntValue(key);
	}

	@Override
	public String toString() {
		return json.toJSONString();
	}
}
