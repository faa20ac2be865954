package net.zenviren.common.jdbc;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.function.BiFunction;

/**
 * Defaults favour String for bigint and double and Long for dates; override individual methods to
 * change a mapping.
 */
public interface IResultSetMappingSupplier<T> {
	
	Class<T> getRowCls();

	/**
	 * 是否将数据库中的decimal列映射为pojo对应属性的double类型；<br/>
	 * 默认值为false，将decimal映射为Pojo对象或者Map对象中的BigDecimal属性；<br/>
	 * @return true-映射为double，false-映射为BigDecimal
	 */
	default boolean demicalToDouble() {
		// The method name is spelled this way; implementers must override it as written.
		return false;
	}

	/**
	 * 是否将数据库中的Bit列映射为pojo对应属性的boolean类型；<br/>
	 * 默认值为false，将bit映射为Pojo对象或者Map对象中的Integer属性；<br/>
	 * @return true-映射为boolean，false-映射为Integer
	 */
	default boolean bitToBoolean() {
		return false;
	}

	/**
	 * 是否将数据库中的bigint列映射为Pojo对象或者Map对象中的属性String类型；<br/>
	 * 默认值为true，将bigint映射为String；<br/>
	 * @return true-映射为String，false-映射为Long
	 */
	default boolean longToString() {
		// Defaults to String, which keeps bigint ids from losing precision in clients that read
		// numbers as doubles.
		return true;
	}

	/**
	 * 是否将数据库中的double映射为Pojo对象或者Map对象中的属性String类型；<br/>
	 * 默认值为true，将double映射为String；<br/>
	 * @return true-映射为String，false-映射为Double
	 */
	default boolean doubleToString() {
		return true;
	}

	/**
	 * 是否强制将Double型的值截取整数部分作为Long类型赋值；<br/>
	 * 默认值为true，强制截取赋值，false则报错；<br/>
	 * @return true-强制截取，false-报错
	 */
	default boolean doubleToLong() {
		return true;
	}

	/**
	 * 将数据库中的Date、Time、TimeStamp等类型映射为Pojo对象中的java.util.Date属性，不映射为Long<br/>
	 * 默认值为false；<br/>
	 *
	 * @return true-映射为java.util.Date，false-映射为Long
	 */
	default boolean toDateObject() {
		return false;
	}

	/**
	 * 自定义db中Date类型列的转换方法，参数为列名和{@link Date}值，默认返回null。
	 * @return dateFun
	 */
	default BiFunction<String, Date,Object> convertDateFunc()
	{
		return null;
	}

	/**
	 * 自定义db中Time类型列的转换方法，参数为列名和{@link Time}值，默认返回null。
	 * @return timeFun
	 */
	default BiFunction<String, Time,Object> convertTimeFunc()
	{
		return null;
	}

	/**
	 * 自定义db中Timestamp类型列的转换方法，参数为列名和{@link Timestamp}值，默认返回null。
	 * @return timestampFun
	 */
	default BiFunction<String, Timestamp,Object> convertTimestampFunc()
	{
		return null;
	}

}
