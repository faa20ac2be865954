/*
 * Tags a value, or a named RefValue, as a BigDecimal column value with no time format. The private
 * constructor leaves of and ofRefValue as the only ways to create one.
 */
package net.zenviren.common.jdbc.value;

import net.zenviren.common.jdbc.DbColumn;

public class BigDecimalValue extends ColumnTypeValue {

    private BigDecimalValue(Object value) {
        super(value, null);
    }

    public static BigDecimalValue of(Object value) {
        return new BigDecimalValue(value);
    }

    public static BigDecimalValue ofRefValue(String name) {
        return new BigDecimalValue(RefValue.of(name));
    }


    @Override
    public DbColumn.ColumnType getColumnType() {
        return DbColumn.ColumnType.BigDecimal;
    }
}
