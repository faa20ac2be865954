/*
 * Evaluates expressions through OgnlCache and coerces the result: to a truth value for test
 * conditions, or to an Iterable for collection expressions.
 */
package net.zenviren.common.jdbc.xml;

import java.math.BigDecimal;
import java.util.Map;

import org.springframework.util.CollectionUtils;

import net.zenviren.common.jdbc.JdbcUtilException;

/**
 * if/when的test表达式和foreach的collection表达式求值
 */
public class ExpressionEvaluator {

	/**
	 * true、非0的数字及其他非null的值为真
	 */
	public static boolean evaluateBoolean(String expression, Object root) {
		Object value = OgnlCache.getValue(expression, root);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof Number) {
			// Comparing as a BigDecimal built from the string form makes 0, 0.0 and 0L all false,
			// and makes 0.5 true instead of truncating it to 0.
			return new BigDecimal(String.valueOf(value)).compareTo(BigDecimal.ZERO) != 0;
		}
		return value != null;
	}

	/**
	 * Iterable原样返回，数组转为List，Map返回其entrySet
	 */
	public static Iterable<?> evaluateIterable(String expression, Object root) {
		Object value = OgnlCache.getValue(expression, root);
		if (value instanceof Iterable) {
			return (Iterable<?>) value;
		}
		if (value != null && value.getClass().isArray()) {
			return CollectionUtils.arrayToList(value);
		}
		if (value instanceof Map) {
			return ((Map<?, ?>) value).entrySet();
		}
		// Reached for null and for any other type, such as a plain String, so a foreach over a
		// missing parameter fails here instead of producing empty SQL.
		throw new JdbcUtilException("表达式'" + expression + "'的值无法遍历！value=" + value);
	}
}
