/*
 * Feeds items through a batching pool and runs registered processing steps on each batch. addData
 * counts the item in productorTps and submits it to execPool, which calls batchRun with lists of
 * items under a key derived from their runtime class. execConsumers then runs the before steps and
 * hands the batch to each parallel step's own pool. Next it runs the serial steps in turn on the
 * pool thread and counts the batch in consumerTps.
 */
package net.zenviren.cloud.streamdata;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Consumer;

import net.zenviren.cloud.metrics.MetricReporter;
import net.zenviren.cloud.metrics.Tps;
import net.zenviren.common.tpool.AbstractBatchExecThreadPoolExecutor;
import net.zenviren.common.tpool.NamedThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 流数据处理
 */
public class StreamDataBufferProcessor<T> {

    private static final Logger log = LoggerFactory.getLogger(StreamDataBufferProcessor.class);
    
    private AbstractBatchExecThreadPoolExecutor<Integer, T> execPool = null;

    /**
     * Register all steps before the first addData, since these are plain ArrayLists that pool
     * threads iterate without locking.
     */
    private List<Consumer<List<T>>> beforeConsumeList = new ArrayList<>();
    private List<ParallelProcessor> parallelList = new ArrayList<>();
    private List<Consumer<List<T>>> serialList = new ArrayList<>();
    
    //计划任务线程池
    private ScheduledExecutorService ses = null;
    
    //监控用的一些数据
    private Tps productorTps=new Tps();
    private Tps consumerTps=new Tps();
    
    public StreamDataBufferProcessor(String logName) {
        // Defaults: a pool of 3 threads, batches of up to 2000 items, 3 concurrent threads per
        // queue, and a check every 500 ms.
        this(logName, 3, 2000, 3, 500);
    }

    /**
     * 
     * @param logName               日志名字，不能为空
     * @param poolSize              总线程池的大小
     * @param batchMaxCnt           每批次的最大消息数量
     * @param eachQueueConcurrent   每个队列可以有效并发的线程数
     * @param checkTimeMill         检测间隔的毫秒数
     */
    public StreamDataBufferProcessor(String logName, int poolSize, int batchMaxCnt, int eachQueueConcurrent, int checkTimeMill) {
        if(logName==null || logName.length()==0) {
            throw new RuntimeException("logName不能为空!");
        }
        execPool = new AbstractBatchExecThreadPoolExecutor<Integer, T>(logName, poolSize, batchMaxCnt, eachQueueConcurrent, checkTimeMill) {

            @Override
            public Integer getQueueSplitKey(T req) {
                // Items of the same concrete class get the same key; different classes whose names
                // hash alike share one too.
                return req.getClass().getName().hashCode();
            }

            @Override
            public void batchRun(Integer splitKey, List<T> reqlist) {
                execConsumers(reqlist);
            }

        };
    }

    //关闭线程池
    public void shutdown() {
        this.execPool.shutdown();
        if(ses != null) {
            ses.shutdown();
        }
        for(ParallelProcessor pp:parallelList) {
            pp.runEc.shutdown();
        }
    }

    public String getLogName() {
        return execPool.getLogName();
    }
    
    private void execConsumers(List<T> reqlist) {
        // Each step gets the same list; a step that throws is logged and the following steps still
        // run.
        for(Consumer<List<T>> beforeConsume:beforeConsumeList) {
            try {
                beforeConsume.accept(reqlist);
            } catch (Exception e) {
                log.error(beforeConsume.getClass()+"运行出错！",e);
            }
        }
        // Parallel consumers get the same list that the serial ones use, so none of them should
        // change it. Their exceptions are logged in their own pool's thread.
        for(ParallelProcessor pp:parallelList) {
            // Submitted without waiting, so parallel steps may still be running when the serial
            // steps and the consumerTps count happen.
            pp.runEc.submit(()->{
                try {
                    pp.afterConsume.accept(reqlist);
                } catch (Exception e) {
                    log.error(pp.afterConsume.getClass()+"运行出错！",e);
                }
            });
        }
        for(Consumer<List<T>> sConsume:serialList) {
            try {
                sConsume.accept(reqlist);
            } catch (Exception e) {
                log.error(sConsume.getClass()+"运行出错！",e);
            }
        }
        // Counts items, not batches: a batch of 2000 adds 2000.
        consumerTps.add(reqlist.size());
    }
    
    //添加执行前的处理
    public void addBeforeProcess(Consumer<List<T>> beforeConsume) {
        this.beforeConsumeList.add(beforeConsume);
    }
    
    //添加顺执行的处理
    public void addSerialProcess(Consumer<List<T>> sConsume) {
        this.serialList.add(sConsume);
    }
    
    //添加并行执行的处理
    public void addParallelProcess(Consumer<List<T>> pConsume,int threadPoolCnt) {
        // Each call creates a fixed pool of threadPoolCnt threads for this step alone.
        this.parallelList.add(new ParallelProcessor(threadPoolCnt,pConsume));
    }

    private class ParallelProcessor{
        Consumer<List<T>> afterConsume;
        ThreadPoolExecutor runEc;

        private ParallelProcessor(int threadPoolCnt, Consumer<List<T>> afterConsume) {
            this.afterConsume = afterConsume;
            // The pool is named after the consumer's class, so lambdas get generated names. The
            // processor's shutdown stops it too.
            runEc = NamedThreadPoolExecutor.newFixedThreadPool(threadPoolCnt, afterConsume.getClass().getSimpleName());
        }
        
    }
    

    //put数据进队列中，
    public void addData(T data) {
        // Counted before submission, so productorTps includes items the pool has not processed
        // yet.
        productorTps.inc();
        execPool.submit(data);
    }
    
    public Tps getProductorTps() {
        return productorTps;
    }
    
    public Tps getConsumerTps() {
        return consumerTps;
    }

    public int getExecPoolQueueSize() {
        return this.execPool.getAllQueueSize();
    }
    
    public ThreadPoolExecutor getThreadPoolExecutor() {
        return this.execPool.getThreadPoolExecutor();
    }
    
    public void addTpsToMetricReporter(MetricReporter reporter) {
        // Registered under logName->productor and logName->consumer; comparing the two shows
        // whether consumption keeps up with input.
        reporter.addTps(this.getLogName()+"->productor", productorTps);
        reporter.addTps(this.getLogName()+"->consumer", consumerTps);
    }
}
