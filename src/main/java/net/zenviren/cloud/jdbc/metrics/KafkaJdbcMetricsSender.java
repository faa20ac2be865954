/*
 * Publishes JDBC metric events to Kafka as UTF-8 JSON bytes through a Spring KafkaTemplate. Each
 * of the three send methods serializes its argument and tags it with a record key naming its type.
 * All of them send to one shared topic, so consumers tell the kinds apart by key. Null arguments
 * are skipped, and exceptions inside the try are logged and swallowed rather than thrown to the
 * caller.
 */
package net.zenviren.cloud.jdbc.metrics;

import net.zenviren.common.jdbc.metrics.IJdbcMetricsSender;
import net.zenviren.common.jdbc.metrics.JdbcMetrics;
import net.zenviren.common.jdbc.metrics.SqlDetail;
import net.zenviren.common.jdbc.metrics.SqlExecTooLong;
import net.zenviren.common.util.JacksonUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.kafka.core.KafkaTemplate;

/**
 * 使用 spring-kafka，将 jdbc 度量信息发送给 kafka
 */
public class KafkaJdbcMetricsSender implements IJdbcMetricsSender {
    private static final Logger log = LoggerFactory.getLogger(KafkaJdbcMetricsSender.class);
    /**
     * Injected by Spring. If the bean is created without injection, this stays null and every send
     * method silently does nothing.
     */
    @Autowired
    private KafkaTemplate kafkaTemplate;
    private String topic = "JdbcMetrics";

    @Override
    public void sendSqlDetail(SqlDetail sqlDetail) {
        if(sqlDetail != null && kafkaTemplate != null) {
            try {
                String jsonsql = JacksonUtil.toJsonString(sqlDetail);
                // The future returned by send is not awaited. The catch therefore covers
                // serialization and local send errors, not later broker rejections.
                kafkaTemplate.send(topic, "SqlDetail", jsonsql.getBytes("UTF-8"));
            } catch (Exception e) {
                log.error("sendSqlDetail出错！" + sqlDetail, e);
            }
        }
    }

    @Override
    public void sendJdbcMetrics(JdbcMetrics jdbcMetrics) {
        if(jdbcMetrics != null && kafkaTemplate != null) {
            try {
                String jsonsql = JacksonUtil.toJsonString(jdbcMetrics);
                kafkaTemplate.send(topic, "JdbcMetrics", jsonsql.getBytes("UTF-8"));
            } catch (Exception e) {
                log.error("sendJdbcMetrics出错！" + jdbcMetrics, e);
            }

        }
    }

    @Override
    public void sendSqlExecTooLong(SqlExecTooLong sqlExecTooLong) {
        if(sqlExecTooLong != null && kafkaTemplate != null) {
            try {
                String jsonsql = JacksonUtil.toJsonString(sqlExecTooLong);
                kafkaTemplate.send(topic, "SqlExecTooLong", jsonsql.getBytes("UTF-8"));
            } catch (Exception e) {
                log.error("sendSqlExecTooLong出错！" + sqlExecTooLong, e);
            }
        }
    }
}
