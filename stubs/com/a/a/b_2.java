// Stand-in for a JSON library's array: hands on to fastjson's JSONArray.
package com.a.a;

import com.alibaba.fastjson.JSONArray;

public class b_2 {
	private final JSONArray array;

	private b_2(JSONArray array) {
		this.array = array;
	}

	static b_2 of(JSONArray array) {
		return array == null ? null : new b_2(array);
	}

	public e_2 a(int i) {
		return e_2.of(array.getJSONObject(i));
	}

	public int size() {
		return array.size();
	}
}
