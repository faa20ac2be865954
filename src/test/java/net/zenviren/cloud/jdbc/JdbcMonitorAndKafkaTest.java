/*
 * Runs the test application against an embedded Kafka broker, with JDBC monitoring, the Kafka
 * metrics sender and MyBatis logging enabled. The slow-SQL test relies on a periodic monitor
 * catching a running statement and logging a warning, and it checks both warnings in captured
 * stdout. Other tests read the monitor endpoints through MockMvc, read SQL details published to
 * the JdbcMetrics topic with a fresh consumer, and check that SimpleKafkaProducer sends records
 * and fails on incomplete settings. The last test flips the static MyBatis log switch and checks
 * which messages still print.
 */
package net.zenviren.cloud.jdbc;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.logging.Log;
import org.apache.ibatis.logging.LogFactory;
import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.kafka.core.DefaultKafkaConsumerFactory;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.kafka.test.context.EmbeddedKafka;
import org.springframework.kafka.test.utils.KafkaTestUtils;
import org.springframework.test.web.servlet.MockMvc;

import net.zenviren.cloud.kafka.SimpleKafkaConfig;
import net.zenviren.cloud.kafka.SimpleKafkaProducer;
import net.zenviren.cloud.mybatis.MybatisLogAutoConfiguration;
import net.zenviren.cloud.mybatis.MybatisLogImpl;
import net.zenviren.common.jdbc.JdbcUtil;
import net.zenviren.testapp.TestApplication;

/**
 * Values are sent as raw bytes to match the byte arrays the producers pass in. MyBatis logging is
 * on at debug level so debug lines can appear in the captured output.
 */
@SpringBootTest(classes = {TestApplication.class, JdbcMonitorAndKafkaTest.Producers.class}, properties = {
        "fxft.jdbc.kafka-metrics-sender=true", "fxft.jdbc.cost-time-alarm=1000",
        "spring.kafka.producer.value-serializer=org.apache.kafka.common.serialization.ByteArraySerializer",
        "spring.datasource.hikari.register-mbeans=true",
        "mybatis.logEnabled=true", "logging.level.mybatis=debug"})
@EmbeddedKafka(partitions = 1, topics = {"JdbcMetrics", "simple"}, bootstrapServersProperty = "spring.kafka.bootstrap-servers")
@AutoConfigureMockMvc
@ExtendWith(OutputCaptureExtension.class)
class JdbcMonitorAndKafkaTest {

    @TestConfiguration
    static class Producers {
        @Bean
        SimpleKafkaProducer simpleKafkaProducer(EmbeddedKafkaBroker broker) {
            SimpleKafkaConfig config = new SimpleKafkaConfig();
            config.setBootstrapServers(broker.getBrokersAsString());
            config.setProducerTopic("simple");
            return new SimpleKafkaProducer(config);
        }
    }

    @Autowired
    JdbcUtil ju;
    @Autowired
    MockMvc mvc;
    @Autowired
    EmbeddedKafkaBroker broker;
    @Autowired
    SimpleKafkaProducer producer;

    // A new group id per call, together with earliest offset reset, makes each call read the topic
    // from its start. It polls in 500 ms steps until it has atLeast records or 15 seconds pass, so
    // it can return fewer records than asked for, or none.
    List<ConsumerRecord<String, byte[]>> consume(String topic, int atLeast) {
        Map<String, Object> props = KafkaTestUtils.consumerProps("g" + System.nanoTime(), "true", broker);
        props.put("auto.offset.reset", "earliest");
        List<ConsumerRecord<String, byte[]>> list = new ArrayList<>();
        try (Consumer<String, byte[]> c = new DefaultKafkaConsumerFactory<>(props, new StringDeserializer(), new ByteArrayDeserializer()).createConsumer()) {
            broker.consumeFromAnEmbeddedTopic(c, topic);
            long end = System.currentTimeMillis() + 15000;
            while (list.size() < atLeast && System.currentTimeMillis() < end) {
                c.poll(Duration.ofMillis(500)).forEach(list::add);
            }
        }
        return list;
    }

    @Test
    void slowSqlWarningsAndTheCheckSurvivesAParameterlessSql(CapturedOutput output) {
        // the check runs every 30 seconds: each SQL spans one run, the second only if the first did not kill it
        ju.sql("select sleep(31) as first_slow").queryOneInt();
        // MySQL's sleep(31) keeps each statement running for 31 seconds, long enough for at least
        // one monitor pass to see it.
        assertTrue(monitorWarned(output, "first_slow"));
        ju.sql("select sleep(31) as second_slow").queryOneInt();
        assertTrue(monitorWarned(output, "second_slow"));
    }

    static boolean monitorWarned(CapturedOutput output, String sql) {
        // A match needs a line that names the monitor class, contains the warning text and
        // contains the SQL's alias.
        return output.getOut().lines().anyMatch(l -> l.contains("JdbcDataSourceMonitor") && l.contains("SQL执行时间过长") && l.contains(sql));
    }

    @Test
    void monitorEndpoints() throws Exception {
        // Runs one query first so the pool has been used before its statistics are read.
        ju.sql("select 1").queryOneInt();
        // The ds endpoint must expose a numeric HikariPool.Total, and the metrics endpoint must
        // return a JSON object.
        mvc.perform(get("/monitor/jdbc/ds")).andExpect(status().isOk()).andExpect(jsonPath("$.HikariPool.Total").isNumber());
        mvc.perform(get("/monitor/jdbc/metrics")).andExpect(status().isOk()).andExpect(jsonPath("$").isMap());
    }

    @Test
    void sqlDetailGoesToKafka() {
        ju.sql("select 2 as kafka_probe").queryOneInt();
        boolean found = false;
        for (ConsumerRecord<String, byte[]> r : consume("JdbcMetrics", 1)) {
            // OR-ing over every record tolerates other records already in the topic. A match needs
            // the key SqlDetail and the probe alias in the UTF-8 value.
            found |= "SqlDetail".equals(r.key()) && new String(r.value(), StandardCharsets.UTF_8).contains("kafka_probe");
        }
        assertTrue(found);
    }

    @Test
    void simpleKafkaProducerSends() throws Exception {
        // The two-argument send uses the configured topic, and the three-argument form overrides
        // it.
        RecordMetadata m1 = producer.send("k1", "v1".getBytes());
        RecordMetadata m2 = producer.send("other", "k2", "v2".getBytes());
        assertEquals("simple", m1.topic());
        assertEquals("other", m2.topic());
        // Takes the first record from the start of the simple topic, which only holds k1 as long
        // as no other test writes to simple.
        ConsumerRecord<String, byte[]> r = consume("simple", 1).get(0);
        assertEquals("k1", r.key());
        assertEquals("v1", new String(r.value()));

        // Without a producer topic the bean still starts, and the topic-less send fails with an
        // NPE that carries the message checked below.
        SimpleKafkaConfig noTopic = new SimpleKafkaConfig();
        noTopic.setBootstrapServers(broker.getBrokersAsString());
        try (AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext()) {
            ctx.registerBean(SimpleKafkaProducer.class, () -> new SimpleKafkaProducer(noTopic));
            ctx.refresh();
            NullPointerException e = assertThrows(NullPointerException.class, () -> ctx.getBean(SimpleKafkaProducer.class).send("k", new byte[0]));
            assertEquals("配置文件中尚未配置ProducerTopic的值！", e.getMessage());
        }
        try (AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext()) {
            // With neither bootstrap servers nor a topic, creating the producer fails, so refresh
            // throws BeanCreationException.
            ctx.registerBean(SimpleKafkaProducer.class, () -> new SimpleKafkaProducer(new SimpleKafkaConfig()));
            assertThrows(BeanCreationException.class, ctx::refresh);
        }
    }

    @Test
    void mybatisLogSwitch(CapturedOutput output) {
        // Points MyBatis at MybatisLogImpl, so the switch below governs the log it returns.
        LogFactory.useCustomLogging(MybatisLogImpl.class);
        Log log = LogFactory.getLog("probe");
        log.debug("debug-on");
        MybatisLogAutoConfiguration.setMybatisLogEnabled(false);
        log.debug("debug-off");
        log.error("error-always");
        // Switched back on before the assertions, so the shared static switch is restored even if
        // an assertion fails.
        MybatisLogAutoConfiguration.setMybatisLogEnabled(true);
        assertTrue(output.getOut().contains("debug-on"));
        assertFalse(output.getOut().contains("debug-off"));
        assertTrue(output.getOut().contains("error-always"));
    }
}
