/*
 * Tags a value, or a named RefValue, as a Double column value with no time format; instances come
 * only from of and ofRefValue.
 */
package net.zenviren.common.jdbc.value;

import net.zenviren.common.jdbc.DbColumn;

public class DoubleValue extends ColumnTypeValue {

    private DoubleValue(Object value) {
        super(value, null);
    }

    public static DoubleValue of(Object value) {
        return new DoubleValue(value);
    }

    public static DoubleValue ofRefValue(String name) {
        return new DoubleValue(RefValue.of(name));
    }

    @Override
    public DbColumn.ColumnType getColumnType() {
        return DbColumn.ColumnType.Double;
    }
}
