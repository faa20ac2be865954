/*
 * Base for typed column values. It holds the raw value, which may be a RefValue, and an optional
 * time format, while each subclass reports its column type through getColumnType.
 */
package net.zenviren.common.jdbc.value;

import net.zenviren.common.jdbc.DbColumn;
import net.zenviren.common.util.TimeUtil;

public abstract class ColumnTypeValue {
    protected TimeUtil.FmtType fmtType = null;
    protected Object value;

    protected ColumnTypeValue(Object value, TimeUtil.FmtType fmtType){
        this.value = value;
        this.fmtType = fmtType;
    }

    public abstract DbColumn.ColumnType getColumnType();

    public TimeUtil.FmtType getFmtType() {
        return fmtType;
    }

    public Object getValue() {
        return value;
    }

    public void setFmtType(TimeUtil.FmtType fmtType) {
        this.fmtType = fmtType;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
