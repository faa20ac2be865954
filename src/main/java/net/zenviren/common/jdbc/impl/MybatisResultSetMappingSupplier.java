/*
 * Fixed mapping settings: decimals become double, bits become boolean and dates become date
 * objects, while long-to-string, double-to-string and double-to-long are all off. Only the row
 * class differs between instances, and the date/time converter functions come from the interface
 * defaults, since they are not overridden here.
 */
package net.zenviren.common.jdbc.impl;

import net.zenviren.common.jdbc.IResultSetMappingSupplier;

/**
 * 并非实现mybatis功能，只是实现了一样的selectList接口的返回值效果。
 */
public class MybatisResultSetMappingSupplier<T> implements IResultSetMappingSupplier<T> {

    private Class<T> rowCls;

    public MybatisResultSetMappingSupplier(Class<T> rowCls) {
        this.rowCls = rowCls;
    }

    @Override
    public Class<T> getRowCls() {
        return rowCls;
    }

    @Override
    public boolean demicalToDouble() {
        return true;
    }

    @Override
    public boolean bitToBoolean() {
        return true;
    }

    @Override
    public boolean longToString() {
        return false;
    }

    @Override
    public boolean doubleToLong() {
        return false;
    }

    @Override
    public boolean doubleToString() {
        return false;
    }

    @Override
    public boolean toDateObject() {
        return true;
    }

    //默认其他的不设置

}
