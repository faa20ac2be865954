/*
 * Holds the fxft.jdbc settings that Spring Boot binds, with defaults for debug output, the
 * logical-delete column, column-name case, the cost-time alarm and Kafka metrics.
 * JdbcUtilAutoConfiguration hands the bound instance to JdbcUtil.setJdbcConfig and passes
 * sqlLocations to the SQL file managers.
 */
package net.zenviren.cloud.jdbc;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Relaxed binding maps keys such as fxft.jdbc.sql-locations to sqlLocations and
 * fxft.jdbc.cost-time-alarm to costTimeAlarm.
 */
@ConfigurationProperties(prefix="fxft.jdbc")
public class JdbcUtilConfig {
    private boolean debug = true;//该debug影响debugDetail！
    private boolean debugStack = false;//该Stack影响debugStack
    /**
     * Has no default and is given as-is to SqlFileManager and XmlSqlFileManager.loadFiles during
     * startup.
     */
    private String sqlLocations;
    private String deleteFlagColumn = "deleted";//逻辑删除字段
    private boolean columnNameToUpperCase = false;
    private boolean disableSelectWithAs = false;//默认false，针对s.a. in oracle，将返回的字段名去掉as！
    private int costTimeAlarm = 10000;// ms

    /**
     * Bound from fxft.jdbc.kafka-metrics-sender, the same key that JdbcUtilAutoConfiguration tests
     * before it creates KafkaJdbcMetricsSender.
     */
    private boolean kafkaMetricsSender = false; //是否启用和kafka连用的JdbcMetricsSender

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public String getSqlLocations() {
        return sqlLocations;
    }

    public void setSqlLocations(String sqlLocations) {
        this.sqlLocations = sqlLocations;
    }

    public String getDeleteFlagColumn() {
        return deleteFlagColumn;
    }

    public void setDeleteFlagColumn(String deleteFlagColumn) {
        this.deleteFlagColumn = deleteFlagColumn;
    }

    public boolean isColumnNameToUpperCase() {
        return columnNameToUpperCase;
    }

    public boolean isDebugStack() {
        return debugStack;
    }

    public void setDebugStack(boolean debugStack) {
        this.debugStack = debugStack;
    }

    public int getCostTimeAlarm() {
        return costTimeAlarm;
    }

    public void setCostTimeAlarm(int costTimeAlarm) {
        this.costTimeAlarm = costTimeAlarm;
    }

    public void setColumnNameToUpperCase(boolean columnNameToUpperCase) {
        this.columnNameToUpperCase = columnNameToUpperCase;
    }

    public boolean isDisableSelectWithAs() {
        return disableSelectWithAs;
    }

    public void setDisableSelectWithAs(boolean disableSelectWithAs) {
        this.disableSelectWithAs = disableSelectWithAs;
    }

    public boolean isKafkaMetricsSender() {
        return kafkaMetricsSender;
    }

    public void setKafkaMetricsSender(boolean kafkaMetricsSender) {
        this.kafkaMetricsSender = kafkaMetricsSender;
    }
}
