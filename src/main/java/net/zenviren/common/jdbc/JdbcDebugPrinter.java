/*
 * Collects diagnostics for one statement: start time, SQL, bound parameters, free-text remarks,
 * elapsed time and row counts. Creating an instance registers it with the data-source monitor. The
 * executor then sets the SQL and parameters and records timing through one of the logConstTime
 * methods. The result is rendered by toString for error messages or by toAttrLog for structured
 * logs, where the SQL also yields a cached metrics key.
 */
package net.zenviren.common.jdbc;

import java.util.ArrayList;
import java.util.List;

import net.zenviren.common.jdbc.metrics.JdbcDataSourceMonitor;
import net.zenviren.common.jdbc.metrics.JdbcMetricsManager;
import net.zenviren.common.log.IAttrLog;

import org.springframework.lang.Nullable;

public class JdbcDebugPrinter {

    private long beginTime;
    private String sql;
    private List<String> setParamList = null;
    private StringBuffer remarksb = null;
    /**
     * -1 means not recorded. toAttrLog omits negative time and total and any batch count that is
     * not positive.
     */
    private long costTime = -1;
    private int batchCount = -1;
    private int totalCount = -1;
    @Nullable
    private String sqlMd5Key;

    public JdbcDebugPrinter() {
        this.beginTime = System.currentTimeMillis();
        // Registration happens in the constructor, so creating an instance is itself a monitor
        // call.
        JdbcDataSourceMonitor.getInstance().beginJdbcDebugPrinter(this);
    }

    public long getBeginTime() {
        return beginTime;
    }

    /**
     * 使用begin到结束的间隔时间来计算。适用于单次execute().<br>
     * 计算规则：costTime=time
     */
    public void logConstTime(long time) {
        // Both counts are reset, so the printer does not report counts from an earlier call.
        costTime = time;
        batchCount = -1;
        totalCount = -1;
    }

    /**
     * 使用begin到结束的间隔时间来计算。适用于单次execute()。<br>
     * 计算规则：costTime=time; totalCount=totalCount
     */
    public void logConstTimeAndCount(long time, int totalCount) {
        costTime = time;
        this.totalCount = totalCount;
        batchCount = -1;
    }

    /**
     *    使用begin到结束的间隔时间来计算。适用于executeBatch()。<br>
     *    计算规则：costTime=time; batchCount=batchCount; totalCount=totalCount
     */
    public void logConstTimeAndCount(long time, int batchCount, int totalCount) {
        costTime = time;
        this.batchCount = batchCount;
        this.totalCount = totalCount;
    }

    /**
     * The list instance is kept, so later addSetParam calls append to the same list.
     */
    public void clearSetParamList() {
        if (setParamList != null) {
            setParamList.clear();
        }
    }

    public String getOrCreateSqlMd5Key() {
        if (sqlMd5Key == null) {
            // Computed from the SQL on first use and cached. If the SQL changes after that call,
            // the key is not recomputed.
            sqlMd5Key = JdbcMetricsManager.getInstance().buildSqlMd5KeyAndSqlDetail(getSql());
        }
        return sqlMd5Key;
    }

    public void addSetParam(String setMethod, int index, Object value) {
        Class valueCls = null;
        if (value != null) {
            valueCls = value.getClass();
        }
        addSetParam(setMethod, index, value, valueCls);
    }

    /**
     * @param setMethod
     * @param index
     * @param value
     * @param orgValueCls 原始值的class类型，一般来说等于value.getClass()，为null时不记录。
     */
    public void addSetParam(String setMethod, int index, Object value, Class orgValueCls) {
        if (setParamList == null) {
            setParamList = new ArrayList<>();
        }
        StringBuilder sb = new StringBuilder();
        String valuesstr = null;
        // Byte arrays are logged by length only; for example, a 16-byte value appears as byte[16].
        if (value != null && value instanceof byte[]) {
            valuesstr = "byte[" + ((byte[]) value).length + "]";
        } else {
            valuesstr = String.valueOf(value);
        }
        // Each entry has the form method;index;value[;type]; for example, setMethod "setString",
        // index 1 and value "abc" give setString;1;abc;String.
        sb.append(setMethod).append(";").append(index).append(";").append(valuesstr);
        if (orgValueCls != null) {
            sb.append(";").append(orgValueCls.getSimpleName());
        }
        setParamList.add(sb.toString());
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public List<String> getSetParamList() {
        return setParamList;
    }

    public void appendRemark(String remark) {
        // Remarks are joined with "; ", so remarks A and B give "A; B".
        if (remarksb == null) {
            remarksb = new StringBuffer();
        } else {
            remarksb.append("; ");
        }
        remarksb.append(remark);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("beginTime=" + beginTime).append("; sql=").append(sql).append("; params=").append(setParamList);
        if (remarksb != null) {
            sb.append("; remark=").append(remarksb);
        }
        return sb.toString();
    }

    public void toAttrLog(IAttrLog alog) {
        if (costTime >= 0) {
            alog.log("耗时", costTime);
        }
        // Batch size is shown only when positive, while time and total are shown from zero upward.
        if (batchCount > 0) {
            alog.log("每批", batchCount);
        }
        if (totalCount >= 0) {
            alog.log("总数", totalCount);
        }
        alog.log("beginTime", beginTime).log("sql", sql).log("params", setParamList);
        if (remarksb != null) {
            alog.log("remark", remarksb);
        }
        alog.log("sqlKey", getOrCreateSqlMd5Key());
    }

    public long getCostTime() {
        return costTime;
    }

    public int getBatchCount() {
        return batchCount;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public int getMaxRowCount() {
        // Without a batch size the total is returned, otherwise the smaller of the two values. For
        // example, batch 100 and total 250 give 100, and total 30 gives 30.
        if (batchCount == -1) {
            return totalCount;
        }
        if (totalCount > batchCount) {
            return batchCount;
        }
        return totalCount;
    }

}
