/*
 * Marks a value or a named RefValue as a Time column value, optionally with a time format. Pattern
 * strings become formats through TimeUtil.CustomFmtType.ofPattern, and every ofRefValue overload
 * forwards to the matching of overload.
 */
package net.zenviren.common.jdbc.value;

import net.zenviren.common.jdbc.DbColumn;
import net.zenviren.common.util.TimeUtil;

public class TimeValue extends ColumnTypeValue {

    private TimeValue(Object value, TimeUtil.FmtType fmtType) {
        super(value, fmtType);
    }

    public static TimeValue of(Object value) {
        return new TimeValue(value, null);
    }

    public static TimeValue ofRefValue(String name) {
        return TimeValue.of(RefValue.of(name));
    }

    /**
     * Passing a null fmtType gives the same result as of(value).
     */
    public static TimeValue of(Object value, TimeUtil.FmtType fmtType) {
        return new TimeValue(value, fmtType);
    }

    public static TimeValue of(Object value, String pattern) {
        return new TimeValue(value, TimeUtil.CustomFmtType.ofPattern(pattern));
    }

    public static TimeValue ofRefValue(String name, String pattern) {
        return TimeValue.of(RefValue.of(name), pattern);
    }

    public static TimeValue ofRefValue(String name, TimeUtil.FmtType fmtType) {
        return TimeValue.of(RefValue.of(name), fmtType);
    }

    @Override
    public DbColumn.ColumnType getColumnType() {
        return DbColumn.ColumnType.Time;
    }
}
