/*
 * Default name supplier: get() returns null, so the annotation's value is used.
 */
package net.zenviren.common.jdbc;

import java.util.function.Supplier;

/**
 * 对应db表名的动态获取类，默认返回null
 * 如果get()方法返回null，则使用@DbTable中的value值；
 * @see DbTable 注解
 */
public class DbTableNameSupplier implements  Supplier<String>{
	@Override
	public String get() {
		return null;
	}

}
