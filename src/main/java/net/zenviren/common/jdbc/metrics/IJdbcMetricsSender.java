package net.zenviren.common.jdbc.metrics;

/**
 * jdbc sql 性能 指标接口
 */
public interface IJdbcMetricsSender {

    /**
     * 发送sql明细，包括最终执行的sql和驱动参数
     */
    public void sendSqlDetail(SqlDetail params);

    /**
     * sendJdbcMetrics: 发送各个sql的性能指标
     */
    public void sendJdbcMetrics(JdbcMetrics metrics);

    /**
     * sendSqlExecTooLong: 一个sql执行超过一定时间时发送
     */
    public void sendSqlExecTooLong(SqlExecTooLong metrics);
}
