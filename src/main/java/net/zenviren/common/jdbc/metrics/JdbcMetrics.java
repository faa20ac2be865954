/*
 * Carrier for a list of SqlMetricsInstant entries, the type that
 * IJdbcMetricsSender.sendJdbcMetrics accepts.
 */
package net.zenviren.common.jdbc.metrics;

import java.util.List;

/**
 * sql 性能指标集合
 */
public class JdbcMetrics {

    private List<SqlMetricsInstant> sqlMetricsList;

    public List<SqlMetricsInstant> getSqlMetricsList() {
        return sqlMetricsList;
    }

    public void setSqlMetricsList(List<SqlMetricsInstant> sqlMetricsList) {
        this.sqlMetricsList = sqlMetricsList;
    }

    public int sqlMetricsListSize(){
        // An unset list reports size 0 instead of throwing, so callers can test for an empty batch
        // directly.
        if(sqlMetricsList==null)
            return 0;
        return sqlMetricsList.size();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("JdbcMetrics{");
        sb.append("sqlMetricsList=").append(sqlMetricsList);
        sb.append('}');
        return sb.toString();
    }
}
