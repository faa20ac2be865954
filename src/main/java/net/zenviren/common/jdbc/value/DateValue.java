/*
 * Marks a value or a named RefValue as a Date column value, optionally with a time format. The
 * pattern overloads turn the string into a format through TimeUtil.CustomFmtType.ofPattern, and
 * every ofRefValue overload forwards to the matching of overload.
 */
package net.zenviren.common.jdbc.value;

import net.zenviren.common.jdbc.DbColumn;
import net.zenviren.common.util.TimeUtil;

public class DateValue extends ColumnTypeValue {

    private DateValue(Object value, TimeUtil.FmtType fmtType) {
        super(value, fmtType);
    }

    public static DateValue of(Object value) {
        return new DateValue(value, null);
    }

    public static DateValue ofRefValue(String name) {
        return DateValue.of(RefValue.of(name));
    }

    public static DateValue of(Object value, TimeUtil.FmtType fmtType) {
        return new DateValue(value, fmtType);
    }

    public static DateValue of(Object value, String pattern) {
        return new DateValue(value, TimeUtil.CustomFmtType.ofPattern(pattern));
    }

    public static DateValue ofRefValue(String name, String pattern) {
        return DateValue.of(RefValue.of(name), pattern);
    }

    public static DateValue ofRefValue(String name, TimeUtil.FmtType fmtType) {
        return DateValue.of(RefValue.of(name), fmtType);
    }

    @Override
    public DbColumn.ColumnType getColumnType() {
        return DbColumn.ColumnType.Date;
    }
}
