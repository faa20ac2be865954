/*
 * Converts one result-set field value into another object, and may throw any exception while doing
 * so.
 */
package net.zenviren.common.jdbc.convert;

/**
 * 用户传入的sql结果集Field的值转换方法
 */
@FunctionalInterface
public interface IResultConvert<T> {

    Object convert(T value) throws Exception;

}
