/*
 * Collects per-statement execution metrics in one process-wide instance and hands them to
 * registered senders on background schedules. Each SQL text is mapped to a key built from the
 * text, the local IP list and the working directory. The first time a text is seen, a SqlDetail
 * with the text and a stack trace is sent at once. afterJdbcExecuted adds each run to the
 * SqlMetrics entry for its key. Every five minutes, changed entries are turned into snapshots on a
 * queue, and a one-second task drains that queue in batches of up to 100. Nothing is recorded
 * until addJdbcMetricsSender has been called at least once.
 */
package net.zenviren.common.jdbc.metrics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.zenviren.cloud.metrics.Avg;
import net.zenviren.cloud.metrics.Counter;
import net.zenviren.common.jdbc.JdbcAutoLog;
import net.zenviren.common.jdbc.JdbcDebugPrinter;
import net.zenviren.common.log.AttrLog;
import net.zenviren.common.tpool.NamedThreadPoolExecutor;
import net.zenviren.common.util.BasicUtil;
import net.zenviren.common.util.CRCUtil;
import net.zenviren.common.util.NetworkUtil;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JdbcMetricsManager {

    private static final Logger log = LoggerFactory.getLogger(JdbcMetricsManager.class);

    /**
     * Built eagerly; the constructor reads the local IP list and the user.dir property once, so
     * both stay fixed for every key and record this instance produces.
     */
    private static JdbcMetricsManager mgr = new JdbcMetricsManager();

    private String ip;

    private String workDir;

    /**
     * Maps raw SQL text to its key. Once checkAndResetSqlMd5Map clears it, each text is keyed
     * again and its SqlDetail is sent again on next use.
     */
    private Map<String, String> sqlMd5Map = new ConcurrentHashMap<>();

    private long lastSqlMd5MapResetTime = System.currentTimeMillis();

    /**
     * Keyed by the value from buildSqlMd5KeyAndSqlDetail; entries are created on first execution
     * in afterJdbcExecuted.
     */
    private Map<String, SqlMetrics> metricsMap = new ConcurrentHashMap<>();

    /**
     * Snapshots waiting to go out. sendAllJdbcMetrics and the day-change callback in SqlMetrics
     * fill it, and sendInstantQueue drains it.
     */
    private LinkedBlockingQueue<SqlMetricsInstant> instantQueue = new LinkedBlockingQueue<>();

    /**
     * Stays null until the first sender is added; isSendEnabled tests exactly this, so it acts as
     * the switch for all recording.
     */
    private List<IJdbcMetricsSender> senderList = null;

    private ScheduledExecutorService ses = null;



    private JdbcMetricsManager() {
        this.ip = NetworkUtil.getLocalIpList().toString();

        this.workDir = System.getProperty("user.dir");
    }

    public static JdbcMetricsManager getInstance() {
        return mgr;
    }

    public String getIp() {
        return ip;
    }

    public String getWorkDir() {
        return workDir;
    }

    /**
     * The first call creates the list and the scheduler and starts both tasks; later calls only
     * append. A sender added later receives only what is sent after it joins.
     */
    public void addJdbcMetricsSender(IJdbcMetricsSender sender) {
        if(senderList == null){
            this.senderList = new ArrayList<>();

            this.ses = NamedThreadPoolExecutor.newScheduledThreadPool(2, "JdbcMetricsManager");

            //启动扫描定时任务
            ses.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    sendAllJdbcMetrics();

                    checkAndResetSqlMd5Map();
                }
            }, 5, 5, TimeUnit.MINUTES);

            // Drains the queue one second after each previous drain finishes, so queued snapshots
            // wait only about a second.
            ses.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    sendInstantQueue();
                }
            }, 1, 1, TimeUnit.SECONDS);

            log.info("JdbcMetricsManager启动成功！ip=" +ip +"; workDir="+workDir);
        }

        this.senderList.add(sender);
        log.info("JdbcMetricsManager添加发送实例！class="+sender.getClass().getName());
    }

    /**
     * Public entry points return at once while this is false, so no keys, details or statistics
     * build up before a sender exists.
     */
    public boolean isSendEnabled(){
        return senderList != null;
    }


    /**
     * Each fan-out method gives the same object to every registered sender, in the order the
     * senders were added.
     */
    private void sendSqlDetail(SqlDetail sqlDetail) {
        if (senderList != null) {
            for (IJdbcMetricsSender iJdbcMetricsSender : this.senderList) {
                iJdbcMetricsSender.sendSqlDetail(sqlDetail);
            }
        }
    }

    private void sendJdbcMetrics(JdbcMetrics jdbcMetrics){
        if (senderList != null) {
            for (IJdbcMetricsSender iJdbcMetricsSender : this.senderList) {
                iJdbcMetricsSender.sendJdbcMetrics(jdbcMetrics);
            }
        }
    }

    void sendSqlExecTooLong(SqlExecTooLong sqlExecTooLong){
        if (senderList != null) {
            for (IJdbcMetricsSender iJdbcMetricsSender : this.senderList) {
                iJdbcMetricsSender.sendSqlExecTooLong(sqlExecTooLong);
            }
        }
    }

    /**
     * Polls until the queue is empty and groups snapshots into JdbcMetrics of at most 100. For
     * example, 250 queued items go out as batches of 100, 100 and 50. The catch is needed because
     * ScheduledExecutorService stops rescheduling a task that throws.
     */
    private void sendInstantQueue() {
        try {
            if(!instantQueue.isEmpty()) {
                List<SqlMetricsInstant> sendList = new ArrayList<>();
                SqlMetricsInstant instant = instantQueue.poll();
                while (instant != null){
                    sendList.add(instant);

                    if(sendList.size() == 100){
                        JdbcMetrics jm = new JdbcMetrics();
                        jm.setSqlMetricsList(sendList);
                        sendJdbcMetrics(jm);
                        //重新生成数据
                        sendList.clear();
                    }

                    instant = instantQueue.poll();
                }

                if(sendList.size() > 0){
                    JdbcMetrics jm = new JdbcMetrics();
                    jm.setSqlMetricsList(sendList);
                    sendJdbcMetrics(jm);
                    //重新生成数据
                    sendList.clear();
                }
            }
        }catch (Exception e){
            log.error( "sendInstantQueue出错！", e);
        }
    }

    /**
     * The limit is 20 * 60 * 60 * 1000 = 72,000,000 ms, which fits in an int. It is checked only
     * from the five-minute task, so the clear happens up to five minutes after the 20 hours pass.
     */
    private void checkAndResetSqlMd5Map(){
        try {
            //20小时后重置
            if(System.currentTimeMillis() - lastSqlMd5MapResetTime > 20 * 60 * 60 * 1000){
                sqlMd5Map.clear();

                lastSqlMd5MapResetTime = System.currentTimeMillis();

                log.info( "JdbcMetricsManager清空sqlMd5Map！");
            }
        }catch (Exception e){
            log.error( "checkAndResetSqlMd5Map出错！", e);
        }
    }

    /**
     * Only entries flagged as updated are queued. toSqlMetricsInstant clears the flag, so a
     * statement that has not run since its last snapshot sends nothing.
     */
    private void sendAllJdbcMetrics(){
        try {
            metricsMap.forEach( (k, sqlMetrics) -> {
                if(sqlMetrics.isUpdated()) {
                    instantQueue.offer(sqlMetrics.toSqlMetricsInstant());
                }
            });
        }catch (Exception e){
            log.error( "sendAllJdbcMetrics出错！", e);
        }
    }


    /**
     * 返回sql的md5key
     */
    public String buildSqlMd5KeyAndSqlDetail(String sql){
        // Returns null when no sender exists or the text is empty; afterJdbcExecuted treats null
        // as nothing to record.
        if(!this.isSendEnabled()){
            return null;
        }
        if(BasicUtil.isEmpty(sql)){
            return null;
        }
        // Double-checked lookup: repeat texts take the lock-free get, and the recheck inside the
        // lock makes concurrent first calls for one text create a single key and a single
        // SqlDetail.
        String key = sqlMd5Map.get(sql);
        if(key == null){
            SqlDetail sd = null;
            synchronized (sqlMd5Map){
                key = sqlMd5Map.get(sql);
                if(key == null){
                    // Mixing in the IP list and working directory gives identical SQL different
                    // keys on different hosts or deployment directories. The key is the
                    // 32-character MD5 hex, a dash, then the CRC hex.
                    String str = sql + ip + workDir;

                    String md5Hex = DigestUtils.md5Hex(str);
                    String crc = CRCUtil.calcCrcHex(str);

                    key = md5Hex+"-"+crc;

                    sqlMd5Map.put(sql, key);

                    sd = new SqlDetail();
                }
            }
            // The detail is filled, stack-logged and sent outside the lock, so that work does not
            // hold up other threads' key lookups.
            if(sd != null){
                sd.setSqlKey(key);
                sd.setSqlText(sql);

                AttrLog alog = AttrLog.get();
                JdbcAutoLog.logStackTrace(alog);
                sd.setStackTrace(alog.toString());

                sd.setIp(ip);
                sd.setWorkDir(workDir);

                sendSqlDetail(sd);
            }
        }
        return key;
    }

    public void afterJdbcExecuted(JdbcDebugPrinter printer, long systemTime) {
        if(!this.isSendEnabled()){
            return;
        }
        // Errors are logged with the printer and swallowed, so metrics failures do not propagate
        // to the JDBC caller.
        try {
            String key = buildSqlMd5KeyAndSqlDetail(printer.getSql());
            if(key != null){
                // Same double-checked pattern as the key map, so each key gets one SqlMetrics even
                // under concurrent first executions.
                SqlMetrics metrics = metricsMap.get(key);
                if(metrics == null){
                    synchronized (metricsMap){
                        metrics = metricsMap.get(key);
                        if(metrics == null){
                            metrics = new SqlMetrics(key);
                            metricsMap.put(key, metrics);
                        }
                    }
                }

                // Runs outside the lock; only the creation of entries is serialized.
                metrics.addCostTime(printer.getCostTime(), printer.getMaxRowCount(), systemTime);
            }
        }catch (Exception e){
            log.error("afterJdbcExecuted执行出错！"+printer, e);
        }
    }

    /**
     * Reports the sizes of the key map, the statistics map and the pending queue, in that order,
     * for monitoring.
     */
    public Map getMonitorMap(){
        Map remap = new LinkedHashMap();
        remap.put("sqlMd5MapSize", sqlMd5Map.size());
        remap.put("metricsMapSize", metricsMap.size());
        remap.put("instantQueueSize", instantQueue.size());
        return remap;
    }


    /**
     * Running statistics for one key: call count, average cost and average row count. addCostTime
     * feeds them, and toSqlMetricsInstant turns them into a snapshot.
     */
    class SqlMetrics {
        String sqlKey;
        Counter cntCounter;
        Avg costAvg;
        Avg rowCntAvg;

        /**
         * Tells sendAllJdbcMetrics whether this entry has received data since its last snapshot.
         */
        AtomicBoolean updated = new AtomicBoolean(false);

        SqlMetrics(String sqlKey){
            this.sqlKey = sqlKey;
            cntCounter = new Counter();
            //按天统计，时间段切换前先发送当前统计
            costAvg = new Avg(TimeUnit.DAYS).setBeforeChangeTimeKeyFn(avg -> {
                sendSqlMetrics(sqlKey);
            });
            // Only costAvg carries the callback, but the snapshot it triggers takes all three
            // statistics.
            rowCntAvg = new Avg(TimeUnit.DAYS);
        }

        void addCostTime(long costTime, int rowCount, long systemTime){
            this.cntCounter.add(1, systemTime);
            this.costAvg.add(costTime, systemTime);
            this.rowCntAvg.add(rowCount, systemTime);

            updated.set(true);
        }

        boolean isUpdated(){
            return updated.get();
        }

        SqlMetricsInstant toSqlMetricsInstant(){
            SqlMetricsInstant instant = new SqlMetricsInstant();
            instant.setSqlKey(sqlKey);
            instant.setCntCounter(cntCounter.toCounterInstantAndReset());
            instant.setCostAvg(costAvg.toAvgInstantAndReset());
            instant.setRowCntAvg(rowCntAvg.toAvgInstantAndReset());

            updated.set(false);

            return instant;
        }

        /**
         * Looks the entry up by key in the outer map and queues its snapshot; if the key is not in
         * the map yet, nothing is queued.
         */
        void sendSqlMetrics(String sqlKey){
            try {
                SqlMetrics metrics = metricsMap.get(sqlKey);
                if(metrics != null){
                    instantQueue.offer(metrics.toSqlMetricsInstant());
                }
            }catch (Exception e){
                log.error( "", e);
            }
        }
    }
}
