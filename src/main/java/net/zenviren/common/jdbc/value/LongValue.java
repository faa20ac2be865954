/*
 * Tags a value, or a named RefValue, as a Long column value with no time format; only of and
 * ofRefValue create instances.
 */
package net.zenviren.common.jdbc.value;

import net.zenviren.common.jdbc.DbColumn;

public class LongValue extends ColumnTypeValue {

    private LongValue(Object value) {
        super(value, null);
    }

    public static LongValue of(Object value) {
        return new LongValue(value);
    }

    public static LongValue ofRefValue(String name) {
        return new LongValue(RefValue.of(name));
    }

    @Override
    public DbColumn.ColumnType getColumnType() {
        return DbColumn.ColumnType.Long;
    }
}
