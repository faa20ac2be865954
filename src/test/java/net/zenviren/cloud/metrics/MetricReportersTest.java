/*
 * Checks the two metric reporters of the test application. A Tps registered with the logger
 * reporter must show up in captured stdout with its per-minute count. One registered with the
 * database reporter must produce a row in metric_tps, tagged with a system name made from the
 * application name and server port. Both tests wait 2.5 seconds for the reporters to run.
 */
package net.zenviren.cloud.metrics;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.core.io.ClassPathResource;
import org.springframework.util.StreamUtils;

import net.zenviren.common.jdbc.JdbcUtil;
import net.zenviren.testapp.TestApplication;

/**
 * app and 8123 combine into the system name app_8123 that the database row is matched on.
 */
@SpringBootTest(classes = TestApplication.class, properties = {"fxft.metric.enabled=true", "logging.level.metrics=debug",
        "spring.application.name=app", "server.port=8123"})
@ExtendWith(OutputCaptureExtension.class)
class MetricReportersTest {

    @Autowired
    LoggerReporter loggerReporter;
    @Autowired
    RDBReporter rdbReporter;
    @Autowired
    JdbcUtil ju;

    @Test
    void loggerReporterReportsATpsAddedIfAbsent(CapturedOutput output) throws Exception {
        Tps tps = new Tps();
        // The Tps is registered before counting, and 2.5 seconds gives the reporter time to run
        // after at least one full second has passed.
        loggerReporter.addTpsIfAbsent("logger-probe", tps);
        tps.add(3);
        Thread.sleep(2500);
        assertTrue(output.getOut().lines().anyMatch(l -> l.contains("logger-probe") && l.contains("tpm=3")));
    }

    @Test
    void rdbReporterWritesRows() throws Exception {
        // Recreates metric_tps from the classpath script so earlier rows cannot satisfy the query.
        ju.sql("drop table if exists metric_tps").executeUpdate();
        ju.sql(StreamUtils.copyToString(new ClassPathResource("db/metric_tps.sql").getInputStream(), StandardCharsets.UTF_8)).executeUpdate();
        Tps tps = new Tps();
        rdbReporter.addTps("rdb-probe", tps);
        tps.add(5);
        Thread.sleep(2500);
        assertTrue(ju.sql("select count(*) from metric_tps where tps_name = 'rdb-probe' and system_name = 'app_8123' and tpm = 5").queryOneInt() > 0);
    }
}
