// Stand-in for a string utility facade: hands on to commons-lang3's StringUtils.
package org.apache.a.a;

import org.apache.commons.lang3.StringUtils;

public class a_2 {
	public static boolean a(CharSequence s) {
		return StringUtils.isEmpty(s);
	}

	public static boolean b(CharSequence s) {
		return StringUtils.isNotEmpty(s);
	}

	public static boolean a(CharSequence s, CharSequence t) {
		return StringUtils.equals(s, t);
	}
}
