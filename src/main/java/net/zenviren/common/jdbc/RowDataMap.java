/*
 * A concrete row type that takes all map behaviour from LinkedIgnoreCaseMap and adds no behaviour
 * of its own.
 */
package net.zenviren.common.jdbc;

import net.zenviren.common.util.LinkedIgnoreCaseMap;

/**
 * 一行查询结果，key为列名(查找时忽略大小写)
 */
public class RowDataMap extends LinkedIgnoreCaseMap<Object> implements IRowDataMap<Object> {
    private static final long serialVersionUID = 1L;

    public RowDataMap() {
    }
}
