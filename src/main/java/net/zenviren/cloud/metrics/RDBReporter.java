/*
 * Samples every registered Tps once a second and writes the readings to the metric_tps table as
 * one batch insert. Every 30 minutes it deletes rows older than a set number of hours. The first
 * addTps or addTpsIfAbsent call lazily starts a two-thread scheduler that runs both tasks. Callers
 * add and remove entries in the shared concurrent name-to-Tps map while the sampling task iterates
 * it. shutdown stops the scheduler only if it was ever started.
 */
package net.zenviren.cloud.metrics;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.zenviren.cloud.metrics.entity.RDBTpsData;
import net.zenviren.common.jdbc.JdbcUtil;
import net.zenviren.common.tpool.NamedThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RDBReporter implements MetricReporter {

    private final static Logger log = LoggerFactory.getLogger(RDBReporter.class);

    /**
     * Keyed by the name written as tps_name. Each name maps to exactly one Tps.
     */
    public Map<String, Tps> tpsMap = new ConcurrentHashMap<>();

    private ScheduledExecutorService ses = null;

    private String systemName;

    private JdbcUtil jdbcUtil;

    /**
     * Retention window in hours, default 24. deleteMetric reads it on every run, so a setter
     * change applies at the next cleanup.
     */
    private int dataSaveHours = 24;

    public RDBReporter(String systemName, JdbcUtil jdbcUtil) {
        this.systemName = systemName;
        this.jdbcUtil = jdbcUtil;
    }

    /**
     * synchronized so that concurrent first registrations create only one scheduler; later calls
     * return at once. Sampling starts after 1 second, then runs every second. Cleanup starts after
     * 2 minutes, then runs every 30 minutes.
     */
    private synchronized void initSes() {
        if (ses != null) { return; }
        ses = NamedThreadPoolExecutor.newScheduledThreadPool(2, "RDBReporter");
        // 每秒钟记录一次数据
        ses.scheduleAtFixedRate(this::logMatric, 1, 1, TimeUnit.SECONDS);
        // 每30分钟检查删除保存时间较久的数据
        ses.scheduleAtFixedRate(this::deleteMetric, 2, 30, TimeUnit.MINUTES);
    }

    /**
     * Does nothing when no Tps was ever added, because the scheduler is only created on
     * registration.
     */
    public void shutdown() {
        if (ses != null) {
            ses.shutdown();
        }
    }

    @Override
    public void addTps(String name, Tps tps) {
        this.initSes();
        // putIfAbsent does the check and the insert atomically. On a duplicate name the first Tps
        // stays registered and the caller gets an exception.
        if (tpsMap.putIfAbsent(name, tps) != null) {
            throw new RuntimeException("该name已经被占用！name=" + name);
        }
    }

    @Override
    public void addTpsIfAbsent(String name, Tps tps) {
        this.initSes();
        // A duplicate name is ignored silently and the existing Tps is kept.
        tpsMap.putIfAbsent(name, tps);
    }

    @Override
    public void removeTps(String name) {
        tpsMap.remove(name);
    }

    private void logMatric() {
        try {
            if (tpsMap.size() > 0) {
                List<RDBTpsData> list = new ArrayList<>();
                // Truncates to the whole second so every row of one sample shares the same create
                // time, e.g. 12345 ms becomes 12000 ms.
                long l1 = (System.currentTimeMillis() / 1000) * 1000;
                // getTps reports the last complete second and getTpm reports the 60 seconds ending
                // there.
                tpsMap.forEach((name, tps) -> {
                    int tpsv = tps.getTps();
                    int tpmv = tps.getTpm();
                    RDBTpsData data = new RDBTpsData();
                    data.setCreateTime(l1);
                    data.setSystemName(systemName);
                    data.setTpsName(name);
                    data.setTps(tpsv);
                    data.setTpm(tpmv);
                    list.add(data);
                });
                jdbcUtil.insert(RDBTpsData.class).setNotPrint().targetList(list).executeBatch(true);
            }
        } catch (Exception e) {
            log.error("", e);
        }
    }

    public int getDataSaveHours() {
        return dataSaveHours;
    }

    public void setDataSaveHours(int dataSaveHours) {
        this.dataSaveHours = dataSaveHours;
    }

    private void deleteMetric() {
        try {
            String sql = "delete from metric_tps where create_time < ?";
            // With the default 24 hours, every row created before this moment yesterday is
            // removed.
            LocalDateTime ptime = LocalDateTime.now().minusHours(dataSaveHours);
            jdbcUtil.sql(sql).setNotPrint().addIndexParam(ptime).executeUpdate();
            log.debug("删除过期的metric数据！time=" + ptime);
        } catch (Exception e) {
            log.error("", e);
        }
    }
}
