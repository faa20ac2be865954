/*
 * Marks a value or a named RefValue as a String column value, optionally carrying a time format.
 * Pattern strings become formats through TimeUtil.CustomFmtType.ofPattern, and the two-argument
 * ofRefValue overloads forward to the matching of.
 */
package net.zenviren.common.jdbc.value;

import net.zenviren.common.jdbc.DbColumn;
import net.zenviren.common.util.TimeUtil;

public class StringValue extends ColumnTypeValue {

    private StringValue(Object value, TimeUtil.FmtType fmtType) {
        super(value, fmtType);
    }

    public static StringValue of(Object value) {
        return new StringValue(value, null);
    }

    /**
     * Builds directly rather than through of, with the same result: a RefValue and no format.
     */
    public static StringValue ofRefValue(String name) {
        return new StringValue(RefValue.of(name), null);
    }

    public static StringValue of(Object value, TimeUtil.FmtType fmtType) {
        return new StringValue(value, fmtType);
    }

    public static StringValue of(Object value, String pattern) {
        return new StringValue(value, TimeUtil.CustomFmtType.ofPattern(pattern));
    }

    public static StringValue ofRefValue(String name, String pattern) {
        return StringValue.of(RefValue.of(name), pattern);
    }

    public static StringValue ofRefValue(String name, TimeUtil.FmtType fmtType) {
        return StringValue.of(RefValue.of(name), fmtType);
    }

    @Override
    public DbColumn.ColumnType getColumnType() {
        return DbColumn.ColumnType.String;
    }
}
