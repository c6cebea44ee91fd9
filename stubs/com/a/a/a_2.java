// Stand-in for a JSON library's facade: hands on to fastjson.
package com.a.a;

import com.alibaba.fastjson.JSON;

public class a_2 {
	public static String a(Object o) {
		return JSON.toJSONString(o);
	}

	public static e_2 b(String text) {
		return e_2.of(JSON.parseObject(text));
	}

	public static b_2 c(String text) {
		return b_2.of(JSON.parseArray(text));
	}

	public static <T> T a(String text, Class<T> type) {
		return JSON.parseObject(text, type);
	}
}
