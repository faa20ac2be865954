/*
 * Runtime annotation on a pojo class that gives its database table name, whether camel-case values
 * become underscore-separated, and a Supplier class that DbTableManager may create to choose the
 * table name at run time.
 */
package net.zenviren.common.jdbc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.function.Supplier;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface DbTable {
	/**
	 * 对应db表的表名;
	 * @return
	 */
	String value();
	/**
	 * 是否将值的驼峰分隔符替换为下划线分隔符;
	 * @return
	 */
	boolean camelToUnderline() default true;
	/**
	 * 数据库表名的动态提供器，默认为{@link DbTableNameSupplier}，直接使用@DbTable中的value值；<br/>
	 * 可以设置自定义的Supplier实现类，如果其get()返回的tableName不为空，<br/>
	 * 将优先使用它作为表名；<br/>
	 * 或者可以在执行CRUD前手动设置此值，具体请参阅各CRUD类的setDbTableNameSupplier()方法；<br/>
	 *
	 * @return
	 */
	Class<? extends Supplier<String>> supplier() default DbTableNameSupplier.class;
}
