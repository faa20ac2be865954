/*
 * Groups messages by a distribution group and sends each one over HTTP on a pool of worker
 * threads, reporting the outcome of each message to an optional callback. Callers set the request
 * function with setExecHttpRequest, and usually the finish callback and metric reporters, then
 * feed data through addData. addData wraps each item in a DistributeMsgInfo and submits it to a
 * batch executor keyed by group, and that executor calls back into execDistribute with the
 * messages of one group. Before a message is sent it may be dropped, either because the queue
 * backlog snapshot is too large or because it has waited too long. A scheduled task refreshes that
 * snapshot every second, and a total counter plus one counter per group are incremented for every
 * message handled.
 */
package net.zenviren.cloud.distribute;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import javax.net.ssl.SSLContext;

import net.zenviren.cloud.metrics.MetricReporter;
import net.zenviren.cloud.metrics.Tps;
import net.zenviren.common.tpool.AbstractBatchExecThreadPoolExecutor;
import net.zenviren.common.tpool.NamedThreadPoolExecutor;
import net.zenviren.common.util.BasicUtil;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpDistributeProcessor<T> {

    private static final Logger log = LoggerFactory.getLogger(HttpDistributeProcessor.class);

    private int dropByWaitingTimeout = -1; // 因队列等待而超时丢弃的，默认不丢弃
    private int dropByOverQueueSize = 20000; // 因队列积压过大而丢弃的，默认积压20000则开始丢弃
    /**
     * Used as the socket (read) timeout of every request made through the shared client.
     */
    private int httpReqTimeout;

    private AbstractBatchExecThreadPoolExecutor<String, DistributeMsgInfo<T>> execPool = null;
    private Consumer<HttpDistributeResult<T>> onDistributeFinished;
    private BiFunction<HttpClient, DistributeMsgInfo<T>, HttpDistributeResult<T>> execHttpRequest;
    private CloseableHttpClient httpClient = null;
    private ScheduledExecutorService ses = null;
    /**
     * Holds a copy of the executor's queue size, refreshed by the scheduled task, so the drop
     * check does not have to query the pool for each message.
     */
    private AtomicInteger queueSize = new AtomicInteger(0);
    /**
     * Filled lazily by addData, with one counter per group the first time that group is seen.
     */
    private Map<String, Tps> distributeTpsMap = new ConcurrentHashMap<>();
    private List<MetricReporter> metricList = new ArrayList<>();
    private Tps totalTps = new Tps();

    /**
     * 按distributeGroup分组执行分发
     *
     * @param logName         日志名
     * @param poolSize        总线程池大小（也是连接池大小）
     * @param maxPerRoute     每个路由的最大连接数
     * @param httpReqTimeout  http请求超时时间（毫秒）
     */
    public HttpDistributeProcessor(String logName, int poolSize, int maxPerRoute, int httpReqTimeout) {
        this.httpReqTimeout = httpReqTimeout;
        // The subclass ties the pool to this processor: the split key is the message's group, and
        // each batch is handed to execDistribute together with that key.
        execPool = new AbstractBatchExecThreadPoolExecutor<String, DistributeMsgInfo<T>>(logName, poolSize, 1, maxPerRoute, 10) {
            @Override
            public String getQueueSplitKey(DistributeMsgInfo<T> req) {
                return req.getDistributeGroup();
            }

            @Override
            public void batchRun(String splitKey, List<DistributeMsgInfo<T>> reqlist) {
                execDistribute(splitKey, reqlist);
            }
        };
        try {
            // Connecting may take at most 1000 ms, whatever httpReqTimeout is set to.
            RequestConfig requestconf = RequestConfig.custom().setConnectTimeout(1000).setSocketTimeout(this.httpReqTimeout).build();
            // HTTPS checks the server's certificate against the JVM's trusted ones and its host name.
            SSLContext sslcontext = SSLContexts.createDefault();
            SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslcontext, SSLConnectionSocketFactory.getDefaultHostnameVerifier());
            // The connection limits match the thread pool size and the per-route value passed to
            // the constructor. If building the client throws, the error is only logged and
            // httpClient stays null.
            httpClient = HttpClients.custom().setMaxConnTotal(poolSize).setMaxConnPerRoute(maxPerRoute).setDefaultRequestConfig(requestconf).setSSLSocketFactory(sslsf).build();
        } catch (Exception e) {
            log.error("配置HttpClient出错！", e);
        }
        ses = NamedThreadPoolExecutor.newScheduledThreadPool(1, "sche_" + logName);
        // Starting after 1 s and then every second, this overwrites the snapshot with
        // getAllQueueSize, so queue-full checks see a value that can be up to about a second old.
        ses.scheduleAtFixedRate(() -> queueSize.getAndSet(execPool.getAllQueueSize()), 1, 1, TimeUnit.SECONDS);
    }

    /**
     * 添加初步处理完的数据到分发队列
     * @param data
     */
    public void addData(String distributeGroup, T data) {
        // A lookup runs first so that a group which already has a counter does not allocate one on
        // every call. Two threads can still race to create it, and putIfAbsent keeps a single
        // winner.
        Tps tps = distributeTpsMap.get(distributeGroup);
        if(tps == null){
            tps = new Tps();
            // Only the thread whose counter went into the map hands it to the reporters.
            if (distributeTpsMap.putIfAbsent(distributeGroup, tps) == null) {
                // 添加原有metric！
                for (MetricReporter mr : metricList){
                    // Only reporters that were added before this group first appeared are given
                    // its counter here.
                    mr.addTpsIfAbsent(getLogName() + "->" + distributeGroup, tps);
                }
            }
        }
        // The message's creation time is set here, so any waiting timeout is measured from the
        // moment of submission.
        execPool.submit(new DistributeMsgInfo<T>(data, distributeGroup));
    }

    /**
     * 停止
     */
    public void shutdown() {
        // The worker pool is stopped before the HTTP client is closed. A close failure is logged
        // and not rethrown.
        execPool.shutdown();
        ses.shutdown();
        try {
            httpClient.close();
        } catch (IOException e) {
            log.error("", e);
        }
    }

    /**
     * 返回日志名
     * @return
     */
    public String getLogName() {
        return execPool.getLogName();
    }

    /**
     * 总队列的大小
     * @return
     */
    public AtomicInteger getQueueSize() {
        // This returns the live counter rather than a copy, so callers see each refresh.
        return queueSize;
    }

    /**
     * 因队列等待而超时丢弃的，默认不丢弃
     * @return
     */
    public int getDropByWaitingTimeout() {
        return dropByWaitingTimeout;
    }

    /**
     * 因队列等待而超时丢弃的，默认不丢弃
     * @param dropByWaitingTimeout
     */
    public void setDropByWaitingTimeout(int dropByWaitingTimeout) {
        this.dropByWaitingTimeout = dropByWaitingTimeout;
    }

    /**
     * 因队列积压过大而丢弃的，默认积压20000则开始丢弃
     * @return
     */
    public int getDropByOverQueueSize() {
        return dropByOverQueueSize;
    }

    /**
     * 因队列积压过大而丢弃的，默认积压20000则开始丢弃
     * @param dropByOverQueueSize
     */
    public void setDropByOverQueueSize(int dropByOverQueueSize) {
        // Both bounds are inclusive. For example, 10000 is accepted and 9999 throws.
        if(dropByOverQueueSize < 10000 || dropByOverQueueSize > 100000){
            throw new RuntimeException("dropByOverQueueSize的值必须在10000到100000之间");
        }
        this.dropByOverQueueSize = dropByOverQueueSize;
    }

    /**
     * 是否需要丢弃消息，需要丢弃时返回丢弃原因，否则返回null
     * @param msginfo
     * @return
     */
    private String isDropMsg(DistributeMsgInfo<T> msginfo) {
        int qs = queueSize.get();
        // The snapshot is compared rather than the real queue. With the default 20000, a snapshot
        // of 20001 drops every message checked until the next refresh.
        if (qs > dropByOverQueueSize) {
            return "Queue is full, size=" + qs;
        }
        // A value of zero or less turns the check off. With 500, a message handled 650 ms after it
        // was created gets delay=650 and is dropped.
        if (dropByWaitingTimeout > 0) {
            long delay = System.currentTimeMillis() - msginfo.getCreateTime();
            if (delay > dropByWaitingTimeout) {
                return "Waiting timeout, delay=" + delay;
            }
        }
        return null;
    }

    /**
     * 执行分发
     * @param distributeGroup
     * @param reqlist
     */
    private void execDistribute(String distributeGroup, List<DistributeMsgInfo<T>> reqlist) {
        for (DistributeMsgInfo<T> msg : reqlist) {
            try {
                String dropRemark = isDropMsg(msg);
                if (dropRemark != null) {
                    // This lowers the snapshot right away, before the next scheduled overwrite.
                    queueSize.getAndDecrement();
                    if (onDistributeFinished != null) {
                        // Both drop reasons use the WaitingTimeout type, and the remark tells the
                        // full-queue case apart from the timeout case.
                        onDistributeFinished.accept(new HttpDistributeResult<T>(msg, HttpDistributeResult.HttpDistributeResultType.WaitingTimeout, dropRemark));
                    }
                } else {
                    // If execHttpRequest was never set, this throws and the message is reported as
                    // OtherError. A null result from the function means the callback is not
                    // called.
                    HttpDistributeResult<T> result = execHttpRequest.apply(httpClient, msg);
                    if (result != null && onDistributeFinished != null) {
                        onDistributeFinished.accept(result);
                    }
                }
            } catch (Exception e) {
                // Failures are caught per message, so one bad item does not stop the rest of the
                // batch.
                log.error("execDistributeItem出错！item=" + msg.getData(), e);
                if (onDistributeFinished != null) {
                    onDistributeFinished.accept(new HttpDistributeResult<T>(msg, HttpDistributeResult.HttpDistributeResultType.OtherError, "execHttpRequest执行出错！ex=" + BasicUtil.exceptionMsg(e)));
                }
            }finally {
                // Every message counts here, whether it was dropped, sent or failed.
                totalTps.inc();
                Tps tps = distributeTpsMap.get(distributeGroup);
                // The group's counter is already in the map, because addData inserts it before it
                // submits the message.
                tps.inc();
            }
        }
    }

    /**
     * 设置分发队列完成的回调函数
     * @param onDistributeFinished
     */
    public void setOnDistributeFinished(Consumer<HttpDistributeResult<T>> onDistributeFinished) {
        this.onDistributeFinished = onDistributeFinished;
    }

    /**
     * 设置Http请求执行函数
     * @param execHttpRequest
     */
    public void setExecHttpRequest(BiFunction<HttpClient, DistributeMsgInfo<T>, HttpDistributeResult<T>> execHttpRequest) {
        this.execHttpRequest = execHttpRequest;
    }

    // 添加Metric
    public void addMetricReporter(MetricReporter reporter){
        metricList.add(reporter);
        // The total counter is registered under the name logName->total. Per-group counters reach
        // this reporter only through addData.
        reporter.addTps(getLogName()+"->total", totalTps);
    }

    // 获取总TPS
    public Tps getTotalTps(){
        return totalTps;
    }
}
