/*
 * Row map whose changeKey upper-cases each non-null key, for example user_name to USER_NAME.
 */
package net.zenviren.common.jdbc;

/**
 * 给查询结果封装成Map时，不需要驼峰命名方式的，但是我们需要key是大写的，此类将此需求定格死实现了
 */
public class UpperCaseRowDataMap extends CamelRowDataMap {

	private static final long serialVersionUID = 1L;

	protected String changeKey(String key) {
		if(key != null) {
			key = key.toUpperCase();
		}
		return key;
	}
	
}
