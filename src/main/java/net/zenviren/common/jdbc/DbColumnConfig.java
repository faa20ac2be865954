/*
 * Holds the resolved mapping for one column: column and field names, a concrete ColumnType, length
 * and nullability settings, an optional time format, a comparison operator and version bounds.
 * setColumnName or setColumnNameByFieldName must run before the name getters, since they fill both
 * names and cache whether they match ignoring case; that flag decides between a plain column and a
 * "column as field" alias in select lists. The type is set explicitly, refusing Auto and SubClass,
 * or derived from a Java class. Global JdbcUtil configuration, when present, can force upper-case
 * column names and turn aliasing off.
 */
package net.zenviren.common.jdbc;

import java.io.InputStream;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Calendar;
import java.util.Date;

import net.zenviren.common.el.CamelCaseUtil;
import net.zenviren.common.util.TimeUtil;

public class DbColumnConfig {
    private String columnName;
    private String fieldName;
    /**
     * Cached result of comparing columnName with fieldName ignoring case; refreshed on every
     * setColumnName.
     */
    private boolean colNameEqFiledName;
    private DbColumn.ColumnType columnType;
    /**
     * Defaults of -1 mirror the DbColumn annotation defaults.
     */
    private int limitLength = -1;
    private int cutLength = -1;
    private boolean nullable = true;
    /**
     * null means no format was set; getFmtType then falls back to the caller's default.
     */
    private TimeUtil.FmtType fmtType = null;
    private JdbcUtil.Operator operator;
    private int ignoreOnVersionLess;
    private int ignoreOnVersionGreater;

    public DbColumnConfig() {
        this.operator = JdbcUtil.Operator.EQ;
        this.ignoreOnVersionLess = 0;
        this.ignoreOnVersionGreater = 0;
    }

    public String getColumnName() {
        return this.columnName;
    }

    /**
     * Column name when it equals the field name ignoring case, otherwise the field name; e.g.
     * user_id against userId gives userId.
     */
    public String getColumnAsName() {
        return this.colNameEqFiledName ? this.columnName : this.fieldName;
    }

    private static String addPrefix(String prefix, String str) {
        return prefix == null ? str : prefix + str;
    }

    /**
     * Example with prefix "t.": column `user_id` and field userId give "t.`user_id` as userId",
     * while `userid` and userId give "t.`userid`", because backticks are stripped before the
     * case-insensitive comparison. A null prefix adds nothing.
     */
    public String getColumnName4SelectWithAs(String prefix) {
        // A null JdbcConfig leaves aliasing enabled.
        if (JdbcUtil.getJdbcConfig() != null && JdbcUtil.getJdbcConfig().isDisableSelectWithAs()) {
            return addPrefix(prefix, this.columnName);
        } else if (this.colNameEqFiledName) {
            return addPrefix(prefix, this.columnName);
        } else {
            // The prefix is prepended to the whole "column as field" text, so it qualifies only
            // the column.
            return this.columnName.replace("`", "").equalsIgnoreCase(this.fieldName) ? addPrefix(prefix, this.columnName) : addPrefix(prefix, this.columnName + " as " + this.fieldName);
        }
    }

    public void setColumnName(String columnName, String fieldName) {
        // columnName must be non-null, because updateColNameEqFiledName calls equalsIgnoreCase on
        // it.
        this.columnName = columnName;
        // Uppercasing happens before a comparison that ignores case, so it never changes
        // colNameEqFiledName.
        if (JdbcUtil.getJdbcConfig() != null && JdbcUtil.getJdbcConfig().isColumnNameToUpperCase()) {
            this.columnName = this.columnName.toUpperCase();
        }

        this.fieldName = fieldName;
        this.updateColNameEqFiledName();
    }

    private void updateColNameEqFiledName() {
        if (this.columnName.equalsIgnoreCase(this.fieldName)) {
            this.colNameEqFiledName = true;
        } else {
            this.colNameEqFiledName = false;
        }

    }

    public void setColumnNameByFieldName(String fieldName, boolean camelToUnderline) {
        if (camelToUnderline) {
            // The column name comes from CamelCaseUtil.camelToUnderline; in the other branch the
            // field name is used unchanged.
            this.setColumnName(CamelCaseUtil.camelToUnderline(fieldName), fieldName);
        } else {
            this.setColumnName(fieldName, fieldName);
        }

    }

    public DbColumn.ColumnType getColumnType() {
        return this.columnType;
    }

    public void setColumnType(DbColumn.ColumnType columnType) {
        // Only concrete types are accepted; null, Auto and SubClass throw JdbcUtilException.
        if (columnType != null && columnType != DbColumn.ColumnType.Auto && columnType != DbColumn.ColumnType.SubClass) {
            this.columnType = columnType;
        } else {
            throw new JdbcUtilException("DbColumnConfig中应设置实际的ColumnType！columnType=" + columnType);
        }
    }

    /**
     * Checks in this order: int, byte, short and their wrappers give Int; boolean and Boolean also
     * give Int; long and Long give Long; double, float and their wrappers give Double; BigDecimal
     * and subclasses give BigDecimal; java.util.Date subclasses, LocalDateTime and Calendar give
     * Timestamp; LocalDate gives Date; LocalTime gives Time; CharSequence types and enums give
     * String; byte[] and InputStream types give Blob. Anything else throws JdbcUtilException, and
     * a null class throws NullPointerException.
     */
    public void setColumnTypeByClassType(Class valueCls) {
        if (valueCls != Integer.TYPE && !Integer.class.isAssignableFrom(valueCls) && valueCls != Byte.TYPE && !Byte.class.isAssignableFrom(valueCls) && valueCls != Short.TYPE && !Short.class.isAssignableFrom(valueCls)) {
            if (valueCls != Boolean.TYPE && valueCls != Boolean.class) {
                if (valueCls != Long.TYPE && !Long.class.isAssignableFrom(valueCls)) {
                    if (valueCls != Double.TYPE && !Double.class.isAssignableFrom(valueCls) && valueCls != Float.TYPE && !Float.class.isAssignableFrom(valueCls)) {
                        if (BigDecimal.class.isAssignableFrom(valueCls)) {
                            this.columnType = DbColumn.ColumnType.BigDecimal;
                        } else if (!Date.class.isAssignableFrom(valueCls) && !LocalDateTime.class.isAssignableFrom(valueCls) && !Calendar.class.isAssignableFrom(valueCls)) {
                            if (LocalDate.class.equals(valueCls)) {
                                this.columnType = DbColumn.ColumnType.Date;
                            } else if (LocalTime.class.equals(valueCls)) {
                                this.columnType = DbColumn.ColumnType.Time;
                            } else if (CharSequence.class.isAssignableFrom(valueCls)) {
                                this.columnType = DbColumn.ColumnType.String;
                            } else if (valueCls.isEnum()) {
                                this.columnType = DbColumn.ColumnType.String;
                            } else {
                                if (!byte[].class.equals(valueCls) && !InputStream.class.isAssignableFrom(valueCls)) {
                                    throw new JdbcUtilException("无法自动识别该Class的ColumnType！cls=" + valueCls.getName());
                                }

                                this.columnType = DbColumn.ColumnType.Blob;
                            }
                        } else {
                            this.columnType = DbColumn.ColumnType.Timestamp;
                        }
                    } else {
                        this.columnType = DbColumn.ColumnType.Double;
                    }
                } else {
                    this.columnType = DbColumn.ColumnType.Long;
                }
            } else {
                this.columnType = DbColumn.ColumnType.Int;
            }
        } else {
            this.columnType = DbColumn.ColumnType.Int;
        }

    }

    public int getLimitLength() {
        return this.limitLength;
    }

    public void setLimitLength(int limitLength) {
        this.limitLength = limitLength;
    }

    public int getCutLength() {
        return this.cutLength;
    }

    public void setCutLength(int cutLength) {
        this.cutLength = cutLength;
    }

    public boolean isNullable() {
        return this.nullable;
    }

    public void setNullable(boolean nullable) {
        this.nullable = nullable;
    }

    /**
     * Returns the stored format, or nullDefault when none was set.
     */
    public TimeUtil.FmtType getFmtType(TimeUtil.DefaultFmtType nullDefault) {
        return this.fmtType == null ? nullDefault : this.fmtType;
    }

    public void setFmtType(TimeUtil.FmtType fmtType) {
        // null is ignored, so a format once set cannot be cleared back to null.
        if (fmtType != null) {
            this.fmtType = fmtType;
        }

    }

    public JdbcUtil.Operator getOperator() {
        return this.operator;
    }

    /**
     * Accepts null without any check, unlike setColumnType.
     */
    public void setOperator(JdbcUtil.Operator operator) {
        this.operator = operator;
    }

    public int getIgnoreOnVersionLess() {
        return this.ignoreOnVersionLess;
    }

    public int getIgnoreOnVersionGreater() {
        return this.ignoreOnVersionGreater;
    }

    public void setIgnoreOnVersionLess(int ignoreOnVersionLess) {
        this.ignoreOnVersionLess = ignoreOnVersionLess;
    }

    public void setIgnoreOnVersionGreater(int ignoreOnVersionGreater) {
        this.ignoreOnVersionGreater = ignoreOnVersionGreater;
    }
}
