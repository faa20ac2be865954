/*
 * Data holder for one statement's snapshot: its key plus call-count, average-cost and
 * average-row-count values, batched into JdbcMetrics for the senders. toString prints all four
 * fields for logging.
 */
package net.zenviren.common.jdbc.metrics;

import net.zenviren.cloud.metrics.AvgInstant;
import net.zenviren.cloud.metrics.CounterInstant;

public class SqlMetricsInstant {
    // sql text的md5key
    private String sqlKey;

    /**
     * Call count taken from the SqlMetrics counter at snapshot time.
     */
    private CounterInstant cntCounter;

    /**
     * Average of the cost times passed to addCostTime.
     */
    private AvgInstant costAvg;

    /**
     * Average of the max row counts passed to addCostTime.
     */
    private AvgInstant rowCntAvg;


    public String getSqlKey() {
        return sqlKey;
    }

    public void setSqlKey(String sqlKey) {
        this.sqlKey = sqlKey;
    }

    public CounterInstant getCntCounter() {
        return cntCounter;
    }

    public void setCntCounter(CounterInstant cntCounter) {
        this.cntCounter = cntCounter;
    }

    public AvgInstant getCostAvg() {
        return costAvg;
    }

    public void setCostAvg(AvgInstant costAvg) {
        this.costAvg = costAvg;
    }

    public AvgInstant getRowCntAvg() {
        return rowCntAvg;
    }

    public void setRowCntAvg(AvgInstant rowCntAvg) {
        this.rowCntAvg = rowCntAvg;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("SqlMetricsInstant{");
        sb.append("sqlKey='").append(sqlKey).append('\'');
        sb.append(", cntCounter=").append(cntCounter);
        sb.append(", costAvg=").append(costAvg);
        sb.append(", rowCntAvg=").append(rowCntAvg);
        sb.append('}');
        return sb.toString();
    }
}
