/*
 * Runtime field annotation that maps a field to a database column and carries per-column settings
 * for reflective reading; ColumnType.parse turns a type name into an enum constant.
 */
package net.zenviren.common.jdbc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface DbColumn {
    String columnName() default "";

    // Auto is the default; DbColumnConfig.setColumnType refuses Auto and SubClass, so they must be
    // resolved to a concrete type before a config is built.
    DbColumn.ColumnType columnType() default ColumnType.Auto;

    int limitLength() default -1;

    int cutLength() default -1;

    boolean nullable() default true;

    boolean ignore() default false;

    String datePattern() default "";

    String title() default "";

    // Defaults to EQ, matching the DbColumnConfig constructor default.
    JdbcUtil.Operator operator() default JdbcUtil.Operator.EQ;

    // Both version bounds default to 0, as in DbColumnConfig.
    int ignoreOnVersionLess() default 0;

    int ignoreOnVersionGreater() default 0;

    public static enum ColumnType {
        Auto,
        SubClass,
        Int,
        Long,
        Double,
        BigDecimal,
        String,
        Timestamp,
        Date,
        Time,
        Blob;

        /**
         * Matches case-insensitively by uppercasing, e.g. "timestamp" gives Timestamp; a null type
         * throws NullPointerException and an unknown name throws JdbcUtilException.
         */
        public static ColumnType parse(String type) {
            switch(type.toUpperCase()) {
                case "AUTO":
                    return Auto;
                case "SUBCLASS":
                    return SubClass;
                case "INT":
                    return Int;
                case "LONG":
                    return Long;
                case "DOUBLE":
                    return Double;
                case "BIGDECIMAL":
                    return BigDecimal;
                case "STRING":
                    return String;
                case "TIMESTAMP":
                    return Timestamp;
                case "DATE":
                    return Date;
                case "TIME":
                    return Time;
                case "BLOB":
                    return Blob;
                default:
                    throw new JdbcUtilException("未知的ColumnType！type=" + type + "; 枚举值为[Auto, SubClass, Int, Long, Double, BigDecimal, String, Timestamp], 不区分大小写!");
            }
        }
    }
}
