/*
 * Marks a value or a named RefValue as a Timestamp column value, optionally with a time format.
 * Pattern strings become formats through TimeUtil.CustomFmtType.ofPattern, and every ofRefValue
 * overload forwards to the matching of overload.
 */
package net.zenviren.common.jdbc.value;

import net.zenviren.common.jdbc.DbColumn;
import net.zenviren.common.util.TimeUtil;

public class TimeStampValue extends ColumnTypeValue {

    private TimeStampValue(Object value, TimeUtil.FmtType fmtType) {
        super(value, fmtType);
    }

    public static TimeStampValue of(Object value) {
        return new TimeStampValue(value, null);
    }

    public static TimeStampValue ofRefValue(String name) {
        return TimeStampValue.of(RefValue.of(name));
    }

    /**
     * Passing a null fmtType gives the same result as of(value).
     */
    public static TimeStampValue of(Object value, TimeUtil.FmtType fmtType) {
        return new TimeStampValue(value, fmtType);
    }

    public static TimeStampValue of(Object value, String pattern) {
        return new TimeStampValue(value, TimeUtil.CustomFmtType.ofPattern(pattern));
    }

    public static TimeStampValue ofRefValue(String name, String pattern) {
        return TimeStampValue.of(RefValue.of(name), pattern);
    }

    public static TimeStampValue ofRefValue(String name, TimeUtil.FmtType fmtType) {
        return TimeStampValue.of(RefValue.of(name), fmtType);
    }

    @Override
    public DbColumn.ColumnType getColumnType() {
        return DbColumn.ColumnType.Timestamp;
    }
}
