/*
 * Wraps the MyBatis OGNL evaluation and normalizes the root first, so callers can pass a
 * CachedMapObject or null.
 */
package net.zenviren.common.jdbc.xml;

import java.util.HashMap;

/**
 * 使用MyBatis的OGNL求表达式的值；CachedMapObject按其Map求值，null按空Map求值
 */
public class OgnlCache {

	public static Object getValue(String expression, Object root) {
		if (root instanceof CachedMapObject) {
			root = ((CachedMapObject) root).objectToMap();
		} else if (root == null) {
			// A fresh empty map gives expressions a root to read from.
			root = new HashMap<>();
		}
		return org.apache.ibatis.scripting.xmltags.OgnlCache.getValue(expression, root);
	}
}
