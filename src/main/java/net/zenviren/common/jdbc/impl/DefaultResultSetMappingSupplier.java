/*
 * Mutable set of switches that tells result-set mapping how to turn column values into rows of the
 * given class. Each setter returns this, so a caller can configure it in one chain, e.g. new
 * DefaultResultSetMappingSupplier<>(Map.class).setDemicalToDouble(true).setLongToString(false).
 * The row class is fixed at construction, and each interface getter reports whatever was last set.
 */
package net.zenviren.common.jdbc.impl;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.function.BiFunction;

import net.zenviren.common.jdbc.IResultSetMappingSupplier;

/**
 * 定义了一系列可设置的值映射开关，例如
 *  demicalToDouble()返回true表示把java.math.BigDecimal对象映射为double
 *  bitToBoolean()返回true表示把bit字段映射为boolean
 *  doubleToLong()返回true表示把double对象映射为long
 *  toDateObject()返回true表示转化为日期对象
 *
 * 并可以通过函数定义Date、Time、Timestamp类型字段（列）的返回值映射操作
 */
public class DefaultResultSetMappingSupplier<T> implements IResultSetMappingSupplier<T> {

    /**
     * Row type handed to the mapper; there is no setter, so it cannot change after construction.
     */
    private Class<T> rowCls;
    /**
     * Defaults: decimal-to-double, bit-to-boolean and date-object conversion start off, while
     * long-to-string, double-to-string and double-to-long start on.
     */
    private boolean demicalToDouble = false;
    private boolean bitToBoolean = false;
    private boolean longToString = true;
    private boolean doubleToString = true;
    private boolean doubleToLong = true;
    private boolean toDateObject = false;
    /**
     * The three date/time converters stay null until a setter supplies one; each receives a String
     * together with the JDBC value and may return any object.
     */
    private BiFunction<String,Date,Object> convertDateFunc = null;
    private BiFunction<String,Time,Object> convertTimeFunc = null;
    private BiFunction<String,Timestamp,Object> convertTimestampFunc = null;

    public DefaultResultSetMappingSupplier(Class<T> rowCls) {
        this.rowCls = rowCls;
    }

    @Override
    public Class<T> getRowCls() {
        return rowCls;
    }

    @Override
    public boolean demicalToDouble() {
        return demicalToDouble;
    }

    public DefaultResultSetMappingSupplier<T> setDemicalToDouble(boolean b) {
        this.demicalToDouble = b;
        return this;
    }

    @Override
    public boolean bitToBoolean() {
        return bitToBoolean;
    }

    public DefaultResultSetMappingSupplier<T> setBitToBoolean(boolean b) {
        this.bitToBoolean = b;
        return this;
    }

    @Override
    public boolean longToString() {
        return longToString;
    }

    public DefaultResultSetMappingSupplier<T> setLongToString(boolean b) {
        this.longToString = b;
        return this;
    }

    @Override
    public boolean doubleToString() {
        return doubleToString;
    }

    public DefaultResultSetMappingSupplier<T> setDoubleToString(boolean b) {
        this.doubleToString = b;
        return this;
    }

    @Override
    public boolean toDateObject() {
        return toDateObject;
    }

    public DefaultResultSetMappingSupplier<T> setToDateObject(boolean b) {
        this.toDateObject = b;
        return this;
    }

    @Override
    public boolean doubleToLong() {
        return doubleToLong;
    }

    public DefaultResultSetMappingSupplier<T> setDoubleToLong(boolean b) {
        this.doubleToLong = b;
        return this;
    }

    @Override
    public BiFunction<String, Date, Object> convertDateFunc() {
        return convertDateFunc;
    }

    /**
     * Passing null puts a converter back into its constructor state.
     */
    public DefaultResultSetMappingSupplier<T> setConvertDateFunc(BiFunction<String, Date, Object> func) {
        this.convertDateFunc = func;
        return this;
    }

    @Override
    public BiFunction<String, Time, Object> convertTimeFunc() {
        return convertTimeFunc;
    }

    public DefaultResultSetMappingSupplier<T> setConvertTimeFunc(BiFunction<String, Time, Object> func) {
        this.convertTimeFunc = func;
        return this;
    }

    @Override
    public BiFunction<String, Timestamp, Object> convertTimestampFunc() {
        return convertTimestampFunc;
    }

    public DefaultResultSetMappingSupplier<T> setConvertTimestampFunc(BiFunction<String, Timestamp, Object> func) {
        this.convertTimestampFunc = func;
        return this;
    }

}
