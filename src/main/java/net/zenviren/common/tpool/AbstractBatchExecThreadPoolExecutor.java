/*
 * Subclasses supply the key that splits data into queues and the work done on one batch. Callers
 * submit without blocking. A single scheduler thread runs dispatch with a fixed delay, drains each
 * queue into batches and hands them to a fixed pool. A per-key running counter, raised before
 * execute and lowered when batchRun ends, caps how many batches per key run at once.
 */
package net.zenviren.common.tpool;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 按key分队列批量执行的线程池<br>
 * submit的数据按getQueueSplitKey放入各自的队列，每隔checkTimeMill毫秒，
 * 每个有数据且正在执行的批次少于eachQueueConcurrent的队列，取出最多batchMaxCnt条交给batchRun在线程池中执行
 *
 * @param <K> 队列的key
 * @param <T> 数据
 */
public abstract class AbstractBatchExecThreadPoolExecutor<K, T> {
    private static final Logger log = LoggerFactory.getLogger(AbstractBatchExecThreadPoolExecutor.class);

    private final String logName;
    private final int batchMaxCnt;
    private final int eachQueueConcurrent;
    private final ThreadPoolExecutor threadPoolExecutor;
    private final ScheduledExecutorService ses;
    /**
     * A queue is created on the first submit for a key and is never removed, so each distinct key
     * keeps an entry for the life of the executor.
     */
    private final Map<K, LinkedBlockingQueue<T>> queueMap = new ConcurrentHashMap<>();
    /**
     * Counts, per key, the batches handed to the pool that have not yet finished; dispatch
     * compares it against eachQueueConcurrent.
     */
    private final Map<K, AtomicInteger> runningMap = new ConcurrentHashMap<>();

    public AbstractBatchExecThreadPoolExecutor(String logName, int poolSize, int batchMaxCnt, int eachQueueConcurrent, int checkTimeMill) {
        this.logName = logName;
        this.batchMaxCnt = batchMaxCnt;
        this.eachQueueConcurrent = eachQueueConcurrent;
        this.threadPoolExecutor = NamedThreadPoolExecutor.newFixedThreadPool(poolSize, logName);
        this.ses = NamedThreadPoolExecutor.newScheduledThreadPool(1, logName + "_check");
        // With a fixed delay, a slow dispatch pushes the next one back instead of overlapping it,
        // so only one dispatch runs at a time.
        ses.scheduleWithFixedDelay(this::dispatch, checkTimeMill, checkTimeMill, TimeUnit.MILLISECONDS);
    }

    public abstract K getQueueSplitKey(T data);

    public abstract void batchRun(K splitKey, List<T> dataList);

    /**
     * 放入key对应的队列，不阻塞
     */
    public void submit(T data) {
        // getQueueSplitKey runs on the caller's thread; the queue has no set capacity, so add does
        // not block.
        queueMap.computeIfAbsent(getQueueSplitKey(data), k -> new LinkedBlockingQueue<>()).add(data);
    }

    private void dispatch() {
        try {
            queueMap.forEach((key, queue) -> {
                AtomicInteger running = runningMap.computeIfAbsent(key, k -> new AtomicInteger());
                // Example: with batchMaxCnt 100, eachQueueConcurrent 2 and 250 queued items, one
                // dispatch launches two batches of 100. While both are still running, the last 50
                // wait for a later tick.
                while (!queue.isEmpty() && running.get() < eachQueueConcurrent) {
                    List<T> batch = new ArrayList<>();
                    queue.drainTo(batch, batchMaxCnt);
                    // Incrementing on the dispatch thread before execute lets the loop condition
                    // count this batch at once, before the task even starts.
                    running.incrementAndGet();
                    threadPoolExecutor.execute(() -> {
                        // Catching Throwable and decrementing in finally keeps a failing batch
                        // from leaving the counter stuck high, which would stop its key from ever
                        // being dispatched again.
                        try {
                            batchRun(key, batch);
                        } catch (Throwable e) {
                            log.error(logName + " batchRun出错！key=" + key, e);
                        } finally {
                            running.decrementAndGet();
                        }
                    });
                }
            });
        } catch (Throwable e) {
            // Guards the scheduled task, because an exception escaping it would cancel every later
            // run of scheduleWithFixedDelay.
            log.error(logName + " 分派批次出错！", e);
        }
    }

    /**
     * A point-in-time sum across the queues; items already drained into batches are not counted.
     */
    public int getAllQueueSize() {
        int size = 0;
        for (LinkedBlockingQueue<T> queue : queueMap.values()) {
            size += queue.size();
        }
        return size;
    }

    public String getLogName() {
        return logName;
    }

    public ThreadPoolExecutor getThreadPoolExecutor() {
        return threadPoolExecutor;
    }

    /**
     * After shutdown, batches already handed to the pool still finish, but dispatch stops, so
     * items left in the queues are not run.
     */
    public void shutdown() {
        ses.shutdown();
        threadPoolExecutor.shutdown();
    }
}
