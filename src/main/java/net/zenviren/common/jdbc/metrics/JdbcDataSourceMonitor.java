/*
 * Process-wide watchdog for a HikariCP pool and for SQL statements still running. A single
 * scheduled thread wakes every 30 seconds, logs the pool counters when idle connections run short,
 * and warns about each registered statement that has run past the configured threshold. Statement
 * tracking relies on callers pairing beginJdbcDebugPrinter with endJdbcDebugPrinter, and pool
 * checks only start once setHikariDataSource gets a working JMX proxy. Warnings are throttled per
 * statement and are also sent as SqlExecTooLong records when JdbcMetricsManager allows sending.
 */
package net.zenviren.common.jdbc.metrics;

import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.HikariPoolMXBean;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.management.JMX;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import net.zenviren.cloud.jdbc.JdbcUtilConfig;
import net.zenviren.common.function.LoopConsumer;
import net.zenviren.common.jdbc.JdbcDebugPrinter;
import net.zenviren.common.log.AttrLog;
import net.zenviren.common.tpool.NamedThreadPoolExecutor;
import net.zenviren.common.util.BasicUtil;
import net.zenviren.common.util.CmppUtil;
import net.zenviren.common.util.LoopUtil;
import net.zenviren.common.util.TimeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JdbcDataSourceMonitor {

    private static final Logger log = LoggerFactory.getLogger(JdbcDataSourceMonitor.class);

    /**
     * Created eagerly when the class loads, so the scheduler thread starts even if no data source
     * is ever set.
     */
    private static JdbcDataSourceMonitor dsmonitor = new JdbcDataSourceMonitor();

    private int execTimeWarn = 10000;

    private ScheduledExecutorService scheduledExecutorService;

    private HikariPoolMXBean poolMXBean;

    /**
     * One entry per running statement, added at begin and removed at end; a printer that is never
     * ended stays here and keeps being reported.
     */
    private ConcurrentHashMap<JdbcDebugPrinter,DebugPrinterFlag> printerMap;

    private JdbcDataSourceMonitor(){
        this.printerMap = new ConcurrentHashMap<>();
        scheduledExecutorService = NamedThreadPoolExecutor.newScheduledThreadPool(1,"HikariMetrics");
        // First run comes after 30 seconds, then one every 30 seconds; with a single thread, a
        // slow run delays the next one rather than overlapping it.
        scheduledExecutorService.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // An uncaught exception would cancel the fixed-rate task for good.
                try {
                    printMonitor();
                } catch (Exception e) {
                    log.error("", e);
                }
            }
        },30,30, TimeUnit.SECONDS);
        log.info("JdbcDataSourceMonitor监控启动成功！");
    }

    public static JdbcDataSourceMonitor getInstance(){
        return dsmonitor;
    }

    /**
     * 设置要监控的数据源，并读取耗时告警配置
     */
    public void setHikariDataSource(HikariDataSource hikariDataSource, JdbcUtilConfig jdbcUtilConfig){
        try{
            //耗时告警阈值，默认是10秒
            execTimeWarn = jdbcUtilConfig.getCostTimeAlarm();

            log.info("JdbcDataSourceMonitor修改execTimeWarn配置值为："+execTimeWarn);

            // The pool starts lazily; start it, so that it has its name and its MBean is registered.
            hikariDataSource.getConnection().close();
            // 获取一个MBeanServer
            MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
            // HikariCP连接池的MBean名字
            String mbeanName = "com.zaxxer.hikari:type=Pool ("+hikariDataSource.getPoolName()+")";
            // The name has to match the ObjectName HikariCP registers, and HikariCP only registers
            // it when the pool is configured to register MBeans. Otherwise the proxy below is
            // still created, but its calls fail.
            ObjectName poolName = new ObjectName(mbeanName);

            // 获取数据源的JMX的bean
            poolMXBean = JMX.newMXBeanProxy(mBeanServer,poolName, HikariPoolMXBean.class);

            //测试一下
            try {
                // JMX proxies are not checked when they are created, so this first real call is
                // what exposes a missing MBean. On failure the field is reset and pool checks are
                // skipped.
                poolMXBean.getActiveConnections();
            }
            catch (Throwable e){
                log.info("poolMXBean无法获取到数据，JdbcDataSourceMonitor不启动！"+BasicUtil.exceptionMsg(e));
                poolMXBean = null;
            }

        } catch (Exception e) {
            log.error("JdbcDataSourceMonitor初始化HikariPoolMXBean出错！",e);
        }
    }

    public boolean isPoolMXBeanEnabled(){
        return poolMXBean!=null;
    }

    private void printMonitor(){
        if(poolMXBean != null){
            //空闲连接过少或有线程在等待连接时，打印连接池状态
            if((poolMXBean.getIdleConnections() < 2) || (poolMXBean.getThreadsAwaitingConnection() > 0)){

                // Each getter is a separate JMX call, so the four logged counters may come from
                // slightly different moments.
                AttrLog alog = AttrLog.get("Hikari连接池资源紧张！")
                        .log("Active", poolMXBean.getActiveConnections())
                        .log("Idle", poolMXBean.getIdleConnections())
                        .log("ThreadsAwaiting", poolMXBean.getThreadsAwaitingConnection())
                        .log("Total", poolMXBean.getTotalConnections());

                log.info(alog.toString());
            }
        }

        long now = System.currentTimeMillis();
        LoopUtil.loopMap(printerMap,(printer,flag)->{
            // Age is measured from the printer's begin time on every tick. With the default 10000
            // ms, a statement that began 12 s before a tick is reported at that tick.
            long costTime = now - printer.getBeginTime();
            //执行时间超过预设时间就要报警
            if(costTime > execTimeWarn){
                flag.printAndSendMetrics(now, costTime, printer);
            }
            return LoopConsumer.LoopControl.CONTINUE;
        });
    }

    public void beginJdbcDebugPrinter(JdbcDebugPrinter printer){
        // Registering the same printer again replaces its flag, which resets its uuid and print
        // throttle.
        printerMap.put(printer,new DebugPrinterFlag());
    }

    public void endJdbcDebugPrinter(JdbcDebugPrinter printer){
        printerMap.remove(printer);
    }

    /**
     * Per-statement warning state: the earliest time the next warning may print, and the uuid that
     * ties repeated warnings together.
     */
    class DebugPrinterFlag{

        //初始时间 1970年1月1日零时
        long nextPrintTime = 0;
        long uuid = 0;

        /**
         * Example: a warning printed at tick 30 s sets the next allowed time to 150 s, so the
         * ticks from 60 s to 120 s are skipped. Because the comparison is strict, printing resumes
         * at the first tick later than 150 s.
         */
        void printAndSendMetrics(long now, long costTime, JdbcDebugPrinter printer){
            //控制打印频次
            if(!isPrintable(now)){
                return;
            }
            //设置下一次打印时间，2分钟内不重复打印
            nextPrintTime = now + (60*2) * 1000;

            // Assigned on the first warning and reused afterwards, so all logs and metrics for one
            // statement share it; 0 means none assigned yet.
            if(uuid == 0)
                uuid = CmppUtil.getMsgId();

            AttrLog alog = AttrLog.get("SQL执行时间过长！")
                    .log("已经执行(ms)",costTime)
                    .log("printerMapSize",printerMap.size())
                    .log("uuid",uuid)
                    .log("sqlKey", printer.getOrCreateSqlMd5Key())
                    .log("detail", printer);
            log.warn(alog.toString());

            //判断是不是发送性能指标监控
            if(JdbcMetricsManager.getInstance().isSendEnabled()){
                SqlExecTooLong sqlExecTooLong = new SqlExecTooLong();
                sqlExecTooLong.setUuid(uuid);
                sqlExecTooLong.setSqlKey(printer.getOrCreateSqlMd5Key());
                sqlExecTooLong.setBeginTime(printer.getBeginTime());
                sqlExecTooLong.setCostTime(costTime);
                sqlExecTooLong.setParams(String.valueOf(printer.getSetParamList()));
                JdbcMetricsManager.getInstance().sendSqlExecTooLong(sqlExecTooLong);
            }
        }

        boolean isPrintable(long now){
            if(now > nextPrintTime)
                return true;
            return false;
        }

    }

    /**
     * Snapshot for display. HikariPool appears only while the JMX proxy is active, and runningSqls
     * lists every registered statement whatever its age, with uuid 0 for any not yet warned about.
     */
    public Map getMonitorMap(){
        Map map = new LinkedHashMap<>();
        if(poolMXBean != null){
            Map pool = new LinkedHashMap<>();
            pool.put("Active", poolMXBean.getActiveConnections());
            pool.put("Idle", poolMXBean.getIdleConnections());
            pool.put("ThreadsAwaiting", poolMXBean.getThreadsAwaitingConnection());
            pool.put("Total", poolMXBean.getTotalConnections());

            map.put("HikariPool",pool);
        }
        List<Map> printerList = new ArrayList<>();
        long now = System.currentTimeMillis();
        printerMap.forEach((printer,flag)->{
            Map pmap = new LinkedHashMap<>();
            pmap.put("createTime",TimeUtil.format(printer.getBeginTime()));
            pmap.put("持续时间(ms)",(now-printer.getBeginTime()));
            pmap.put("uuid",flag.uuid);
            pmap.put("sqlKey", printer.getOrCreateSqlMd5Key());
            pmap.put("sql",printer.getSql());
            pmap.put("params",printer.getSetParamList());
            printerList.add(pmap);
        });
        map.put("runningSqls",printerList);
        return map;
    }

}
