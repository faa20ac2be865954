/*
 * Exposes the JDBC data-source monitor and the metrics manager as JSON over HTTP, and periodically
 * logs the same two JSON snapshots. Both endpoints read their maps from process-wide singletons.
 * The scheduled task calls the endpoint methods directly, so the log shows exactly what the
 * endpoints would return.
 */
package net.zenviren.cloud.jdbc.metrics;

import net.zenviren.common.jdbc.metrics.JdbcDataSourceMonitor;
import net.zenviren.common.jdbc.metrics.JdbcMetricsManager;
import net.zenviren.common.util.JacksonUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 *  查看数据源监控
 */
@RestController
@RequestMapping("/monitor/jdbc")
public class JdbcMonitorController {
    private final static Logger log = LoggerFactory.getLogger(JdbcMonitorController.class);

    @RequestMapping(value = "/ds")
    public String dataSourceMonitor() {
        return JacksonUtil.toJsonString(JdbcDataSourceMonitor.getInstance().getMonitorMap());
    }

    @RequestMapping(value = "/metrics")
    public String metricsMonitor() {
        return JacksonUtil.toJsonString(JdbcMetricsManager.getInstance().getMonitorMap());
    }


    /**
     *  每隔两分钟打印数据源监控信息，仅在启用poolMXBean时打印
     */
    @Scheduled(fixedDelay = 1_000* 120L, initialDelay = 1_000 * 120L)
    public void printMonitor(){
        // The 120-second fixedDelay is counted from the end of the previous run. When the MXBean
        // flag is off, neither map is serialized at all.
        if(JdbcDataSourceMonitor.getInstance().isPoolMXBeanEnabled()){
            log.debug("JdbcUtil监控定时打印！ds=" + dataSourceMonitor() + "; metrics=" + metricsMonitor());
        }
    }
}
