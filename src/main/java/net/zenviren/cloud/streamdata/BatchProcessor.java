/*
 * Buffers single items in an unbounded queue and hands them in batches to a consumer on a worker
 * pool. A task running every 5 ms cuts batches of at most batchMaxCnt items, either when enough
 * items wait or when runMillTime has passed since the last flush. A second task, every 2 seconds,
 * reads the shared item count and switches workers to spilling batches to disk through
 * CacheToFileConsumer when the backlog is large. It also logs workers stuck on one batch.
 */
package net.zenviren.cloud.streamdata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.zenviren.common.tpool.NamedThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 批量处理服务
 *
 * @param <T>
 */
public class BatchProcessor<T> {

    private static Logger log = LoggerFactory.getLogger(BatchProcessor.class);

    /**
     * Thresholds give the disk mode hysteresis: above saveToFileFlagThreshold (50000) items it
     * turns on, below directDealThreshold (100) it turns off, and any count between keeps the
     * current mode.
     */
    private int saveToFileFlagThreshold = 50000;
    private int directDealThreshold = 100;
    /**
     * Volatile so the worker threads see the switch made by the 2-second check.
     */
    private volatile boolean saveToFileFlag = false;
    private int alarmThreadRunTime = 30000;

    private String fLogName; //日志名字
    private int batchMaxCnt; //每次请求的最大数量
    private int runMillTime; //每次请求的最大时间
    private long prevRunTime = System.currentTimeMillis(); //上次提交执行的时间
    /**
     * Counts items accepted but not yet finished. It is raised in addData and lowered only after a
     * batch's consumer finishes, so it includes batches queued or running on runEc. In disk mode
     * items count as finished once written, so replayed files are not included.
     */
    private AtomicInteger size = new AtomicInteger();

    private LinkedBlockingQueue<T> addQueue = new LinkedBlockingQueue<T>();

    //计划任务线程池
    private ScheduledExecutorService ses = null;
    //用于真正执行的线程池
    private ThreadPoolExecutor runEc = null;
    private Map<String, Long> threadMonitorMap = new ConcurrentHashMap<String, Long>();
    //批量消费函数
    private Consumer<List<T>> batchConsumer = null;
    //暂存入文件的批量消费函数
    private CacheToFileConsumer<T> saveFileConsumer = null;

    public BatchProcessor(String logName, int batchMaxCnt, int runMillTime, int poolSize, Consumer<List<T>> batchConsumer) {
        this(logName, batchMaxCnt, runMillTime, NamedThreadPoolExecutor.newFixedThreadPool(poolSize, logName), batchConsumer);
    }

    public BatchProcessor(String logName, int batchMaxCnt, int runMillTime, ThreadPoolExecutor runEc, Consumer<List<T>> batchConsumer) {
        this.runEc = runEc;
        fLogName = logName;
        this.batchMaxCnt = batchMaxCnt;
        this.runMillTime = runMillTime;
        this.batchConsumer = batchConsumer;

        ses = NamedThreadPoolExecutor.newScheduledThreadPool(2, logName);
        // Fixed-rate runs of one task never overlap, so checkAndSubmitToTPE never races with
        // itself on prevRunTime or the queue.
        ses.scheduleAtFixedRate(this::checkAndSubmitToTPE, 5l, 5l, TimeUnit.MILLISECONDS);//5ms检测一次
        //每2秒检查是否需要落盘
        ses.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                checkBufferSize();
                checkThreadRunLongTime();
            }
        }, 2, 2, TimeUnit.SECONDS);
    }

    //put数据进队列中，
    public void addData(T data) {
        if (data == null) {
            return;
        }
        boolean b = addQueue.offer(data);
        if (b) {
            size.getAndIncrement();
        }
    }

    private void minusSize(int count) {
        size.getAndAdd(0 - count);
    }

    //关闭线程池
    public void shutdown() {
        runEc.shutdown();
        ses.shutdown();
        if (saveFileConsumer != null) {
            saveFileConsumer.shutdown();
        }
    }

    //返回目前管理的数据的大小
    public int size() {
        return size.get();
    }

    /**
     * Example with batchMaxCnt 100 and 250 waiting items: on a time flush all go out as 100, 100
     * and 50; otherwise only 100 and 100 are submitted, and 50 wait for more items or for the
     * timer.
     */
    private void checkAndSubmitToTPE() {
        long nt = System.currentTimeMillis();
        if (nt - prevRunTime >= runMillTime) { //时间过期，直接就把数据提交入到run中进行计算
            prevRunTime = nt;
            List<T> reqlist = new ArrayList<T>();
            for (T pobj = addQueue.poll(); pobj != null; pobj = addQueue.poll()) {
                reqlist.add(pobj);
                if (reqlist.size() >= batchMaxCnt) {
                    submitToTPE(reqlist);
                    reqlist = new ArrayList<T>();
                }
            }
            if (reqlist.size() > 0) {
                submitToTPE(reqlist);
            }
        } else {//时间没过期，直接条数多了就提交
            // Re-reads the queue size after each batch, so items added meanwhile can form further
            // full batches in the same run.
            for (int size = addQueue.size(); size >= batchMaxCnt; size = addQueue.size()) {
                List<T> reqlist = new ArrayList<T>();
                for (int i = 0; i < batchMaxCnt; i++) {
                    T pobj = addQueue.poll();
                    if (pobj != null) {
                        reqlist.add(pobj);
                    }
                }
                submitToTPE(reqlist);
            }
        }
    }

    private void submitToTPE(List<T> reqlist) {
        BatchProcessorRunnable runner = new BatchProcessorRunnable(reqlist);
        runEc.submit(runner);
    }

    private class BatchProcessorRunnable implements Runnable {

        private List<T> reqlist;

        public BatchProcessorRunnable(List<T> reqlist) {
            this.reqlist = reqlist;
        }

        @Override
        public void run() {
            String tname = Thread.currentThread().getName();
            threadMonitorMap.put(tname, System.currentTimeMillis());
            try {
                // The flag is read per batch, so batches already queued on runEc also follow a
                // mode switch.
                if (saveToFileFlag) {
                    saveFileConsumer.accept(reqlist);
                } else if (batchConsumer != null) {
                    batchConsumer.accept(reqlist);
                }
            } catch (Throwable e) {
                // Any failure, including an Error, is logged and the batch is not retried.
                log.error("[" + fLogName + "]BatchProcessorRunnable执行出错！", e);
            } finally {
                // Runs on success and failure alike, keeping size equal to the items not yet
                // finished.
                minusSize(reqlist.size());
                threadMonitorMap.remove(tname);
            }
        }

    }

    //检查任务是否运行时间太长
    private void checkThreadRunLongTime() {
        long l1 = System.currentTimeMillis();
        threadMonitorMap.forEach((k, v) -> {
            long runtime = l1 - v;
            // Example: a batch started 31000 ms ago exceeds the 30000 ms limit and is logged every
            // 2 seconds until it ends.
            if (runtime > alarmThreadRunTime) {
                log.info("线程" + k + "运行时间超长(" + runtime + ")！");
            }
        });
    }

    //检查消息缓存
    private void checkBufferSize() {
        // Example: at 60000 items disk mode starts, at 5000 it stays on, and once the count falls
        // to 80 the workers go back to batchConsumer.
        int size = size();
        if (size > saveToFileFlagThreshold) { //超过阈值，写文件
            log.info(fLogName + "切换到保存文件的模式！size=" + size);
            // Created once and kept, so its replay scheduler keeps running after the mode switches
            // back.
            if (saveFileConsumer == null) {
                saveFileConsumer = new CacheToFileConsumer<>(fLogName, batchConsumer);
            }
            saveToFileFlag = true;
        } else if (size < directDealThreshold) {
            if (saveToFileFlag) {
                saveToFileFlag = false;
                log.info(fLogName + "切换到正常处理的模式！size=" + size);
            }
        }
    }

    public void setSaveToFileFlagThreshold(int i) {
        this.saveToFileFlagThreshold = i;
    }

    public Executor getThreadPoolExecutor() {
        return runEc;
    }

}
