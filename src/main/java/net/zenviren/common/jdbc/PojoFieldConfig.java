/*
 * Describes one mapped property: its field with getter and setter, the chain of enclosing
 * sub-object fields from the root object, and the column settings held by DbColumnConfig. The
 * constructor takes name, type and limits from a DbColumn annotation where one is given and
 * otherwise derives them from the field. getValue and setValue walk the parent chain to reach the
 * object that owns the field.
 */
package net.zenviren.common.jdbc;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.zenviren.common.el.ClassGetSetMethodCache;
import net.zenviren.common.log.AttrLog;
import net.zenviren.common.util.TimeUtil;

/**
 * 字段配置
 * <p>
 * ORM规则详见{@link DbColumn}
 *
 */
public class PojoFieldConfig<T> extends DbColumnConfig {
    private String title;
    private FieldAndMethod fam;

    /**
     * 属性和方法集合
     */
    static class FieldAndMethod {
        private Field field;
        private Method getMethod;
        private Method setMethod;

        FieldAndMethod(Field field, Method getMethod, Method setMethod) {
            this.field = field;
            this.getMethod = getMethod;
            this.setMethod = setMethod;
        }
    }

    /**
     * Empty for a top-level field; one entry per SubClass level, outermost first.
     */
    private List<FieldAndMethod> parentFieldList = new ArrayList<>();

    /**
     * 是否自动trim字符串字段
     */
    private boolean trimEnabled = false;

    PojoFieldConfig(FieldAndMethod fam, List<FieldAndMethod> parentFields, DbColumn config, Optional<DbTable> dbTable) {
        this.fam = fam;
        parentFieldList.addAll(parentFields);

        // A non-empty annotated column name wins. Otherwise the name is derived from the field
        // name using the DbTable's camelToUnderline setting, which counts as true when there is no
        // DbTable.
        if (config != null && config.columnName().length() > 0) {
            setColumnName(config.columnName(), getFieldName());
        } else {
            String fname = fam.field.getName();
            setColumnNameByFieldName(fname, dbTable.map(t -> t.camelToUnderline()).orElse(true));
        }

        // Without an annotation, or with type Auto, the column type follows the field's Java type.
        if (config != null && config.columnType() != DbColumn.ColumnType.Auto) {
            setColumnType(config.columnType());
        } else { //自动识别
            Class c = fam.field.getType();
            setColumnTypeByClassType(c);
        }

        // Length, nullability, title, operator and version bounds change only with an annotation;
        // otherwise the inherited defaults stay.
        if (config != null) {
            setLimitLength(config.limitLength());
            setCutLength(config.cutLength());
            setNullable(config.nullable());
            setTitle(config.title());
            setOperator(config.operator());
            if (this.getColumnType() == DbColumn.ColumnType.Timestamp
                    || this.getColumnType() == DbColumn.ColumnType.Date
                    || this.getColumnType() == DbColumn.ColumnType.Time
            ) {
                // A date pattern is applied only to Timestamp, Date and Time columns and only when
                // it is non-empty.
                if (config.datePattern().length() > 0) {
                    setFmtType(TimeUtil.CustomFmtType.ofPattern(config.datePattern()));
                }
            }
            setIgnoreOnVersionLess(config.ignoreOnVersionLess());
            setIgnoreOnVersionGreater(config.ignoreOnVersionGreater());
        }
    }


    /**
     * Version 0 is never ignored, and a bound of 0 is disabled. With less=3 and greater=5, version
     * 2 is ignored, 4 is kept and 6 is ignored.
     */
    public boolean isIgnore(int version) {
        if (version == 0) {
            return false;
        }
        if (getIgnoreOnVersionLess() > 0 && version < getIgnoreOnVersionLess()) {
            return true;
        }
        if (getIgnoreOnVersionGreater() > 0 && version > getIgnoreOnVersionGreater()) {
            return true;
        }
        return false;
    }

    public Object getValue(T data) throws Exception {
        if (data == null) {
            return null;
        }
        Object td = data;
        for (FieldAndMethod pf : parentFieldList) {
            td = pf.getMethod.invoke(td);
            // A null intermediate object yields null rather than an exception.
            if (td == null) {
                return null;
            }
        }
        return fam.getMethod.invoke(td);
    }

    public void setValue(T obj, Object value) throws Exception {
        Object target = obj;
        for (FieldAndMethod pf : parentFieldList) { //逐层初始化父类
            Object pfv = pf.getMethod.invoke(target);
            // A missing intermediate object is created through its no-argument constructor and set
            // on its parent, so setValue can add nested objects to obj.
            if (pfv == null) {
                pfv = pf.field.getType().newInstance();
                ClassGetSetMethodCache.invokeSetMethod(pf.setMethod, target, pfv, false);
            }
            target = pfv;
        }

        // Only String values are trimmed; any other type passes through unchanged.
        if (isTrimEnabled() && value != null && value instanceof String) {
            value = ((String) value).trim();
        }
        ClassGetSetMethodCache.invokeSetMethod(fam.setMethod, target, value, false);
    }

    public List<FieldAndMethod> getParentFieldList() {
        return parentFieldList;
    }

    public String getFieldName() {
        return fam.field.getName();
    }

    public Class getFieldClass() {
        return fam.field.getType();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isTrimEnabled() {
        return trimEnabled;
    }

    public void setTrimEnabled(boolean trimEnabled) {
        this.trimEnabled = trimEnabled;
    }

    @Override
    public String toString() {
        AttrLog alog = AttrLog.get()
                .log("fieldName", getFieldName()).log("fieldClass", getFieldClass())
                .log("columnName", getColumnName()).log("columnType", getColumnType())
                .log("limitLength", getLimitLength()).log("cutLength", getCutLength())
                .log("nullable", isNullable()).log("fmtType", getFmtType(null))
                .log("ignoreOnLt", getIgnoreOnVersionLess()).log("ignoreOnGt", getIgnoreOnVersionGreater());
        return alog.toString();
    }

}
