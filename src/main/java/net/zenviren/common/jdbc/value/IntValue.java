/*
 * Tags a value, or a named RefValue, as an Int column value with no time format; only of and
 * ofRefValue create instances.
 */
package net.zenviren.common.jdbc.value;

import net.zenviren.common.jdbc.DbColumn;

public class IntValue extends ColumnTypeValue {

    private IntValue(Object value) {
        super(value, null);
    }

    public static IntValue of(Object value) {
        return new IntValue(value);
    }

    public static IntValue ofRefValue(String name) {
        return new IntValue(RefValue.of(name));
    }

    @Override
    public DbColumn.ColumnType getColumnType() {
        return DbColumn.ColumnType.Int;
    }
}
