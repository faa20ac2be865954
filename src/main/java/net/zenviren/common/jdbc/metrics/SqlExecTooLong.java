/*
 * Records one slow execution: which statement it was (the same sqlKey field that SqlDetail
 * carries), when it began, how long it took, and its parameters rendered as one string.
 */
package net.zenviren.common.jdbc.metrics;

/**
 * 执行时间过长的sql
 */
public class SqlExecTooLong {
    private long uuid;
    private String sqlKey;
    private long beginTime;
    private long costTime;
    private String params;

    public long getUuid() {
        return uuid;
    }

    public void setUuid(long uuid) {
        this.uuid = uuid;
    }

    public String getSqlKey() {
        return sqlKey;
    }

    public void setSqlKey(String sqlKey) {
        this.sqlKey = sqlKey;
    }

    public long getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(long beginTime) {
        this.beginTime = beginTime;
    }

    public long getCostTime() {
        return costTime;
    }

    public void setCostTime(long costTime) {
        this.costTime = costTime;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }

    @Override
    public String toString() {
        // beginTime and costTime print as raw longs, with no unit or date formatting.
        return "SqlExecTooLong [uuid=" + uuid + ", sqlKey=" + sqlKey + ", beginTime=" + beginTime + ", costTime=" + costTime + ", params=" + params + "]";
    }
}
