/*
 * Binds a list of parameter values to a JDBC PreparedStatement, converting each value to the Java
 * type that its column config asks for before calling the matching setter. setParams walks the
 * list; each entry goes either to the single-value path (convertValue, then a setter chosen by the
 * converted class) or to the array path, which converts every element and binds one SQL Array.
 * Every bound parameter is also recorded on the JdbcDebugPrinter, which is cleared at the start of
 * each setParams call. convertInValueOnMysql reuses the same conversion to build a comma-separated
 * literal list instead of binding.
 */
package net.zenviren.common.jdbc;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

import net.zenviren.common.el.DbEnumValueConvert;
import net.zenviren.common.log.AttrLog;
import net.zenviren.common.util.ConcatUtil;
import net.zenviren.common.util.TimeUtil;

public class StatementSetValueUtil {

    /**
     * Entry point for binding. Clearing the debug list first means the printer only shows the
     * parameters of this statement, not ones left over from an earlier call.
     */
    static void setParams(PreparedStatement stmt, List<ParamValueInfo> params, JdbcDebugPrinter debuger) throws Exception {
        debuger.clearSetParamList();
        StatementSetValueUtil.setParams(stmt, params, 1,debuger);//第一号元素是1
    }

    /**
     * The placeholder index advances by exactly one per ParamValueInfo, so an array entry fills a
     * single placeholder. With three entries and startIndex 1, they bind to 1, 2 and 3. A null
     * list binds nothing and does not throw.
     */
    private static void setParams(PreparedStatement stmt, List<ParamValueInfo> params, int startIndex, JdbcDebugPrinter debuger) throws Exception {
        if (params != null) {
            int index = startIndex;
            for (int i = 0; i < params.size(); i++) {
                ParamValueInfo pvinfo = params.get(i);
                // The array flag decides which value is read: getAsInValue for the array path and
                // getValue for the single path.
                if (pvinfo.isSetArrayFlag()) {
                    setPreparedStatementArrayValue(stmt, index, pvinfo.getAsInValue(), pvinfo.getColumnConfig(),debuger);
                } else {
                    setPreparedStatementValue(stmt, index, pvinfo.getValue(), pvinfo.getColumnConfig(),debuger);
                }
                index++;
            }
        }
    }


    /**
     * Each element is run through convertValue with the same column config, and the results are
     * wrapped in a driver-created Array. The element type name comes from the column type: all
     * four numeric types share NUMERIC, and anything not listed falls back to VARCHAR.
     */
    private static void setPreparedStatementArrayValue(PreparedStatement stmt, int index, Collection orgvlist, DbColumnConfig pfc, JdbcDebugPrinter debuger) throws Exception {
        Array array;
        switch (pfc.getColumnType()) {
            case Int:
            case Long:
            case Double:
            case BigDecimal:
                array = stmt.getConnection().createArrayOf("NUMERIC", convertInValue(orgvlist, pfc));
                stmt.setArray(index, array);
                break;
            case Timestamp:
                array = stmt.getConnection().createArrayOf("TIMESTAMP", convertInValue(orgvlist, pfc));
                stmt.setArray(index, array);
                break;
            case Date:
                array = stmt.getConnection().createArrayOf("DATE", convertInValue(orgvlist, pfc));
                stmt.setArray(index, array);
                break;
            case Time:
                array = stmt.getConnection().createArrayOf("TIME", convertInValue(orgvlist, pfc));
                stmt.setArray(index, array);
                break;
            default:
                array = stmt.getConnection().createArrayOf("VARCHAR", convertInValue(orgvlist, pfc));
                stmt.setArray(index, array);
        }
        // The debug entry records the unconverted collection, so it shows what the caller passed,
        // not the converted elements.
        debuger.addSetParam("setArray("+pfc.getColumnType()+")",index,orgvlist);
    }

    /**
     * Converts first and then picks the setter from the class of the converted value, not from the
     * column type. A null result, which includes a non-positive long on a Timestamp column, is
     * checked against isNullable before any setter runs.
     */
    static void setPreparedStatementValue(PreparedStatement stmt, int index, Object orgValue, DbColumnConfig pfc,JdbcDebugPrinter debuger) throws Exception {
        Object value = convertValue(orgValue, pfc);
        if (value == null) {
            //为null给按照类型设置为null
            if (!pfc.isNullable()) {
                throw new Exception("字段" + pfc.getColumnName() + "不能为NULL！");
            } else {
                // The null setter still follows the column type. Numeric columns use setNull with
                // NUMERIC, Blob uses BLOB, and every other type, strings included, goes through
                // setString(null).
                switch (pfc.getColumnType()) {
                    case Int:
                    case Long:
                    case Double:
                    case BigDecimal:
                        stmt.setNull(index, Types.NUMERIC);
                        break;
                    case Timestamp:
                        stmt.setTimestamp(index, null);
                        break;
                    case Date:
                        stmt.setDate(index, null);
                        break;
                    case Time:
                        stmt.setTime(index, null);
                        break;
                    case Blob:
                        stmt.setNull(index,Types.BLOB);
                        break;
                    default:
                        stmt.setString(index, null);
                }
                debuger.addSetParam("setNull("+pfc.getColumnType()+")",index,null);
            }
        } else {
            // orgCls is kept so the debug output can show the caller's class beside the converted
            // value, for example Integer converted from a String.
            Class orgCls = orgValue.getClass();
            Class valueCls = value.getClass();
            if (valueCls == Integer.class) {
                stmt.setInt(index, (int) value);
                debuger.addSetParam("setInt", index, value,orgCls);
            } else if (valueCls == Boolean.class) {
                // A Boolean is stored as the integer 1 or 0 rather than through setBoolean.
                Boolean b = (Boolean) value;
                if (b) {
                    stmt.setInt(index, 1);
                } else {
                    stmt.setInt(index, 0);
                }
                debuger.addSetParam("setInt", index, value,orgCls);
            } else if (valueCls == Long.class) {
                stmt.setLong(index, (long) value);
                debuger.addSetParam("setLong", index, value,orgCls);
            } else if (valueCls == Double.class) {
                stmt.setDouble(index, (double) value);
                debuger.addSetParam("setDouble", index, value,orgCls);
            } else if (valueCls == BigDecimal.class) {
                stmt.setBigDecimal(index, (BigDecimal) value);
                debuger.addSetParam("setBigDecimal", index, value,orgCls);
            } else if (valueCls == Date.class) {
                stmt.setDate(index, (Date) value);
                debuger.addSetParam("setDate", index, value,orgCls);
            } else if (valueCls == Time.class) {
                stmt.setTime(index, (Time) value);
                debuger.addSetParam("setTime", index, value,orgCls);
            } else if (valueCls == Timestamp.class) {
                stmt.setTimestamp(index, (Timestamp) value);
                debuger.addSetParam("setTimestamp", index, value,orgCls);
            } else if (valueCls == String.class) {
                String vstr = (String) value;
                // The length limit is checked before cutLength, so when both are set an over-long
                // string throws instead of being cut. With limitLength 10, a 12-character value
                // throws and the log shows limitLen=10 and realLen=12.
                if (pfc.getLimitLength() > 0 && vstr.length() > pfc.getLimitLength()) {
                    AttrLog alog = AttrLog.get("字符串太长，无法入库！").log("columnName", pfc.getColumnName()).log("limitLen",pfc.getLimitLength()).log("realLen",vstr.length());
                    throw new Exception(alog.toString());
                } else if (pfc.getCutLength() > 0) {
                    int orgLen = vstr.length();
                    if (orgLen > pfc.getCutLength()) {
                        vstr = vstr.substring(0, pfc.getCutLength());
                        debuger.appendRemark("字段"+ pfc.getColumnName()+"执行cutLength！orgLen=" + orgLen);
                    }
                }

                // This runs after truncation, so an empty string is rejected for a non-nullable
                // column while a null string was already handled in the null branch.
                if (!pfc.isNullable() && vstr.length() == 0) {//长度为0的，需要有内容
                    throw new Exception("字段" + pfc.getColumnName() + "不能为空字符串！");
                }
                stmt.setString(index, vstr);
                debuger.addSetParam("setString", index, vstr,orgCls);
            } else if (valueCls == byte[].class) {
                // A byte array is wrapped in an in-memory stream so it goes through the same
                // setBlob(InputStream) call as a stream value.
                stmt.setBlob(index, new ByteArrayInputStream((byte[]) value));
                debuger.addSetParam("setBlob", index, value,orgCls);
            } else if(InputStream.class.isAssignableFrom(valueCls)){
                stmt.setBlob(index,(InputStream)value);
                debuger.addSetParam("setBlob", index, value,orgCls);
            }else {
                throw new Exception("setPreparedStatementValue无法处理该Class类型！valueCls=" + valueCls);
            }
        }
    }

    /**
     * Builds a Timestamp from several date and time representations. A Long that is zero or
     * negative yields null, which the caller treats as an SQL NULL. A java.util.Date that is not
     * already a Timestamp is rebuilt from its millis, while an existing Timestamp is returned as
     * is. Any other object is parsed from toString() with the given format, and a parse failure is
     * wrapped in JdbcUtilException.
     */
    private static Timestamp convertToTimeStamp(Object value, TimeUtil.FmtType fmtType) {
        if (value == null) {
            return null;
        }
        Class valueCls = value.getClass();
        Timestamp ts = null;
        if (valueCls == long.class || Long.class.equals(valueCls)) {
            long tv = (long) value;
            if (tv > 0) {
                ts = new Timestamp(tv);
            }
        } else if (java.util.Date.class.isAssignableFrom(valueCls) && !Timestamp.class.isAssignableFrom(valueCls)) {
            long time = TimeUtil.toMillis((java.util.Date) value);
            ts = new Timestamp(time);
        } else if (LocalDate.class.isAssignableFrom(valueCls)) {
            LocalDate ld = (LocalDate) value;
            // A LocalDate becomes midnight of that day before it is converted to millis.
            long time =TimeUtil.toMillis(ld.atTime(0,0));
            ts = new Timestamp(time);
        } else if (LocalDateTime.class.isAssignableFrom(valueCls)) {
            long time = TimeUtil.toMillis((LocalDateTime) value);
            ts = new Timestamp(time);
        } else if (Timestamp.class.isAssignableFrom(valueCls)) {
            ts = (Timestamp) value;
        } else if (Calendar.class.isAssignableFrom(valueCls)) {
            long time = ((Calendar) value).getTimeInMillis();
            ts = new Timestamp(time);
        } else {//尝试进行fmt获得时间戳
            String timestr = value.toString();
            try {
                ts = new Timestamp(TimeUtil.parseToMillis(timestr, fmtType));
            } catch (Exception e) {
                throw new JdbcUtilException("" , e);
            }

        }
        return ts;
    }

    private static Date convertToSqlDate(Object value, TimeUtil.FmtType fmtType) {
        if (value == null) {
            return null;
        }
        Class valueCls = value.getClass();
        Date sqlDate = null;
        // A LocalDate is used directly, and the day of a java.util.Date, LocalDateTime or Calendar;
        // every other value goes through toString() and must match the formatter.
        if (LocalDate.class.equals(valueCls)) {
            LocalDateTime ldt = ((LocalDate) value).atTime(0, 0);
            sqlDate = new Date(TimeUtil.toMillis(ldt));
        } else if (java.util.Date.class.isAssignableFrom(valueCls) || LocalDateTime.class.equals(valueCls) || Calendar.class.isAssignableFrom(valueCls)) {
            // The value is first turned into a Timestamp, and only its calendar day is kept. A
            // LocalDateTime of 2020-05-03T17:45, for example, is stored as 2020-05-03 at 00:00.
            LocalDateTime ldt = convertToTimeStamp(value, fmtType).toLocalDateTime().toLocalDate().atTime(0, 0);
            sqlDate = new Date(TimeUtil.toMillis(ldt));
        } else {
            // LocalDate.parse throws DateTimeParseException on text that does not match the
            // formatter, and convertValue's catch wraps it.
            LocalDate ld = LocalDate.parse(value.toString(), fmtType.getFormatter());
            LocalDateTime ldt = ld.atTime(0, 0);
            sqlDate = new Date(TimeUtil.toMillis(ldt));
        }
        return sqlDate;
    }

    /**
     * Only a LocalTime is used directly. Every other value is parsed from its toString() with the
     * given formatter. In both cases the time is attached to today's date to get the millis that
     * java.sql.Time needs.
     */
    private static Time convertToSqlTime(Object value, TimeUtil.FmtType fmtType) {
        if (value == null) {
            return null;
        }
        Class valueCls = value.getClass();
        Time sqlTime = null;
        if (LocalTime.class.equals(valueCls)) {
            LocalDateTime ldt = ((LocalTime) value).atDate(LocalDate.now());
            sqlTime = new Time(TimeUtil.toMillis(ldt));
        } else {
            LocalTime lt = LocalTime.parse(value.toString(), fmtType.getFormatter());
            LocalDateTime ldt = lt.atDate(LocalDate.now());
            sqlTime = new Time(TimeUtil.toMillis(ldt));
        }
        return sqlTime;
    }

    /**
     * Shared conversion for single values, array elements and MySQL literals. Null passes through
     * as null. An enum is first replaced by whatever DbEnumValueConvert returns for the column
     * type, and the switch then runs on that result. Any exception, such as a
     * NumberFormatException, is rethrown as JdbcUtilException carrying the value, its class, the
     * target type and the format.
     */
    private static Object convertValue(Object value, DbColumnConfig pfc) {
        if (value == null) {
            return null;
        }

        if (value.getClass().isEnum()) {
            value = DbEnumValueConvert.toDbValue((Enum) value, pfc.getColumnType());
        }

        Class valueCls = value.getClass();
        try {
            switch (pfc.getColumnType()) {
                // Any column type without its own case, string types included, receives
                // value.toString().
                default:
                    return value.toString();
                case Timestamp:
                    // Each date or time type falls back to its own default format (View, Day or
                    // Time) when the column does not set one.
                    return convertToTimeStamp(value, pfc.getFmtType(TimeUtil.DefaultFmtType.View));
                case Date:
                    return convertToSqlDate(value, pfc.getFmtType(TimeUtil.DefaultFmtType.Day));
                case Time:
                    return convertToSqlTime(value, pfc.getFmtType(TimeUtil.DefaultFmtType.Time));
                case Int:
                    if (valueCls == Integer.class) {
                        return value;
                    }
                    String vstr=value.toString();
                    // Boolean text maps to 1 or 0 for Int columns, ignoring case: "TRUE" gives 1,
                    // "12" gives 12, and "1.5" throws and is wrapped below.
                    if("true".equalsIgnoreCase(vstr)) return 1;
                    if("false".equalsIgnoreCase(vstr)) return 0;
                    return new Integer(value.toString());
                case Long:
                    if (valueCls == Long.class) {
                        return value;
                    }
                    return new Long(value.toString());
                case Double:
                    if (valueCls == Double.class) {
                        return value;
                    }
                    return new Double(value.toString());
                case BigDecimal:
                    if (valueCls == BigDecimal.class) {
                        return value;
                    }
                    return new BigDecimal(value.toString());
                // A Blob value is returned unchanged, so only a byte[] or an InputStream reaches a
                // setter; other classes throw in setPreparedStatementValue.
                case Blob:
                    return value;
            }
        }catch (Exception e){
            AttrLog alog=AttrLog.get("convertValue出错").log("value",value).log("valueCls",valueCls).log("toType",pfc.getColumnType()).log("fmtType",pfc.getFmtType(null));
            throw  new JdbcUtilException(alog.toString(),e);
        }
    }

    /**
     * Converts a collection element by element, keeping the iteration order. A null or empty
     * collection gives null instead of an empty array.
     */
    private static Object[] convertInValue(Collection valueList, DbColumnConfig pfc) {
        if (valueList == null || valueList.isEmpty()) {
            return null;
        }
        Object relist[] = new Object[valueList.size()];
        int index=0;
        for(Object v : valueList) {
            relist[index++] = convertValue(v,pfc);
        }
        return relist;
    }

    /**
     * Builds a comma-separated SQL literal list in place of binding an array. An Int column with
     * [1, "2"] gives 1,2, and a string O'Neil becomes 'O''Neil'. A null or empty collection
     * returns null, and an element that converts to null is passed to ConcatUtil as null.
     */
    static String convertInValueOnMysql(Collection valueList, DbColumnConfig pfc) {
        if (valueList == null || valueList.isEmpty()) {
            return null;
        }
        return ConcatUtil.source(valueList).value(v -> {
            try {
                Object conv = convertValue(v, pfc);
                if (conv == null) return null;

                switch (pfc.getColumnType()) {
                    default:
                        // escape backslashes and quotes so the value stays inside the SQL literal
                        return "'" + conv.toString().replace("\\", "\\\\").replace("'", "''") + "'";
                    case Int:
                    case Long:
                    case Double:
                    case BigDecimal:
                        return conv.toString();
                    case Timestamp:
                        // These literals rely on the toString forms of java.sql types. Timestamp
                        // prints yyyy-mm-dd hh:mm:ss.fffffffff, Date prints yyyy-mm-dd to match
                        // %Y-%m-%d, and Time prints hh:mm:ss to match %H:%i:%s.
                        return "TIMESTAMP('" + conv.toString() + "')";
                    case Date:
                        return "str_to_date('" + conv.toString() + "','%Y-%m-%d')";
                    case Time:
                        return "str_to_date('" + conv.toString() + "','%H:%i:%s')";
                }
            } catch (Exception e) {
                throw new JdbcUtilException("", e);
            }
        }).concat(",");
    }
}
