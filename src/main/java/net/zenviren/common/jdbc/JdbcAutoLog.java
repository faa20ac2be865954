/*
 * Base class for JDBC executors that turns a JdbcDebugPrinter into an attribute log, flags slow
 * statements and decides whether to print the log together with caller stack frames. Printing by
 * default and the slow-statement threshold both come from JdbcUtil configuration at construction.
 * printDebugDetail is called once per execution and also notifies the data-source monitor and the
 * metrics manager.
 */
package net.zenviren.common.jdbc;

import net.zenviren.common.jdbc.metrics.JdbcDataSourceMonitor;
import net.zenviren.common.jdbc.metrics.JdbcMetricsManager;
import net.zenviren.common.log.AbstractAutoLog;
import net.zenviren.common.log.IAttrLog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
  * JdbcUtil执行器的日志基类，记录执行耗时和调用栈
  */
public abstract class JdbcAutoLog<T> extends AbstractAutoLog<T> {

    private static Logger log = LoggerFactory.getLogger(JdbcAutoLog.class);
    private int costTimeAlarm;

    protected JdbcAutoLog() {
        super("[JdbcUtil]", log);
        this.isPrintLog = JdbcUtil.isDebugDetail();
        costTimeAlarm = JdbcUtil.getJdbcConfig().getCostTimeAlarm();
    }

    @Override
    protected void onLogConstTime(long time) {
        // The comparison is strict: a time equal to costTimeAlarm is not flagged. The warn flag
        // later forces printing.
        if (time > costTimeAlarm) {
            alog.log("执行时间太长", time);
            alog.setWarnFlag(true);
        }
    }

    public void printDebugDetail(JdbcDebugPrinter debug) {
        if (debug != null) {
            onLogConstTime(debug.getCostTime());
            debug.toAttrLog(alog);
        }
        boolean p = isPrintLog;
        // Warnings and errors are printed even when detail logging is off.
        if (alog.isErrorFlag() || alog.isWarnFlag()) {
            p = true;
        }
        if (p) {
            // Stack frames are added only when the post logger is still this class's own logger
            // and debugStack is enabled.
            if (postLogger == log && JdbcUtil.getJdbcConfig().isDebugStack()) {
                logStackTrace(alog);
            }
            alog.print(postLogger);
        }

        JdbcDataSourceMonitor.getInstance().endJdbcDebugPrinter(debug);

        JdbcMetricsManager.getInstance().afterJdbcExecuted(debug, System.currentTimeMillis());
    }

    public static void logStackTrace(IAttrLog alog) {
        StackTraceElement[] stackTraceArr = Thread.currentThread().getStackTrace();
        for (int i = 0; i < stackTraceArr.length; i++) {
            StackTraceElement st = stackTraceArr[i];
            String cls = st.getClassName();
            // Keeps frames of application classes under these two packages, but skips the
            // library's own package and generated classes whose names contain $$. The key index i
            // is the frame's position in the full stack.
            if (cls.startsWith("net.zenviren.") || cls.startsWith("com.ltmonitor.")) {
                if (cls.startsWith("net.zenviren.common.") || cls.contains("$$")) {
                    continue;
                }
                alog.log("stack" + i, st);
            }
        }
    }

}
