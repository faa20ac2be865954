/*
 * Runs a Consumer over tasks on a thread pool, and caps how many consumer calls may start in each
 * time window through one FrequencyLimit that all submitted tasks share. Each task takes a pool
 * thread and checks the limit every 2 ms until it gets a slot, then runs the consumer once.
 * Consumer exceptions are logged rather than propagated, so the task's future completes normally.
 * The overloads without a consumer argument use the one given to setConsumer, so it must be set
 * before they are called.
 */
package net.zenviren.common.tpool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 频率限制的消息队列
 */
public class FrequencyPoolExecutor<T> {
	
	private static final Logger log = LoggerFactory.getLogger(FrequencyPoolExecutor.class);
	
	private FrequencyLimit frequencyLimit;
	private ThreadPoolExecutor threadPoolExecutor;
	private Consumer<T> consumer; 
	
	/**
	 * @param perSecond 
	 * @param limitCount
	 * @param threadPoolExecutor 这个会被直接使用，使用FrequencyPoolExecutor.shutdown方法可会直接关闭
	 */
	public FrequencyPoolExecutor(int perSecond,int limitCount,ThreadPoolExecutor threadPoolExecutor){
		// The pool is used as given, so the shutdown methods here also shut it down for any other
		// user.
		frequencyLimit = new FrequencyLimit(perSecond, limitCount);
		this.threadPoolExecutor = threadPoolExecutor;
	}
	
	public FrequencyPoolExecutor(int perSecond,int limitCount,int poolCount,String prePoolName){
		frequencyLimit = new FrequencyLimit(perSecond, limitCount);
		threadPoolExecutor = NamedThreadPoolExecutor.newFixedThreadPool(poolCount,prePoolName);
	}
	
	
	public FrequencyPoolExecutor<T> setConsumer(Consumer<T> consumer){
		this.consumer = consumer;
		return this;
	}
	
	/**
	 * @param task
	 * @return 返回future，可以调用get注意等待完成
	 */
	public Future submit(T task){
		return submit(task,this.consumer);
	}
	
	/**
	 * @param task
	 * @param consumer
	 * @return 返回future，可以调用get注意等待完成
	 */
	public Future submit(T task,Consumer<T> consumer){
		// The check runs in the caller's thread, so a missing default consumer fails at submit
		// time rather than inside the pool.
		Objects.requireNonNull(consumer, "Consumer不能为null！");
		
		return threadPoolExecutor.submit(new Runnable() {
			@Override
			public void run() {
				while(true){
					// Windows are epoch seconds divided by perSecond; with perSecond 2 and
					// limitCount 10, at most 10 calls start in each aligned 2-second window.
					if(frequencyLimit.tryInc()){
						try{
							consumer.accept(task);
						} catch(Exception e){
							log.error("accept出错！", e);
						}
						break;
					} else {
						try {
							// The waiting task keeps its pool thread, so when every thread is
							// waiting, later tasks stay in the queue.
							Thread.sleep(2);
						} catch (InterruptedException e) {
							// An interrupt, as from shutdownNow or cancel, ends a task that is
							// still waiting on the limit, without running it.
							log.error("Thread.sleep出错！", e);
							Thread.currentThread().interrupt();
							return;
						}
					}
				}
			} 
		});
	}
	
	public void submitList(Collection<T> list){
		submitList(list, this.consumer);
	}
	
	public void submitList(Collection<T> list,Consumer<T> consumer){
		for(T t : list){
			submit(t, consumer);
		}
	}
	
	/**
	 * 阻塞直到执行完成！
	 * @param list
	 * @param timeout
	 * @param unit
	 * @throws InterruptedException
	 * @throws ExecutionException
	 * @throws TimeoutException
	 */
	public void blockedExecute(Collection<T> list,long timeout,TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException{
		blockedExecute(list, timeout, unit,this.consumer);
	}
	
	/**
	 * 阻塞直到执行完成！
	 * @param list
	 * @param timeout
	 * @param unit
	 * @param consumer
	 * @throws InterruptedException
	 * @throws ExecutionException
	 * @throws TimeoutException
	 */
	public void blockedExecute(Collection<T> list,long timeout,TimeUnit unit,Consumer<T> consumer) throws InterruptedException, ExecutionException, TimeoutException{
		List<Future> fulist = new ArrayList<Future>();
		for(T t : list){
			Future<?> fu = submit(t, consumer);
			fulist.add(fu);
		}
		for(Future fu : fulist){
			// The timeout applies to each future in turn, so with 3 tasks and 1 second the total
			// wait can approach 3 seconds; tasks not yet done keep running after a
			// TimeoutException.
			fu.get(timeout, unit);
		}
	}
	
	public int queueSize(){
		// Counts only tasks that no thread has picked up yet; tasks already polling the limit are
		// not included.
		return threadPoolExecutor.getQueue().size();
	}
	
	
	/**
	 * 关闭pool
	 */
	public void shutdown(){
		// Already queued tasks still run; the call returns without waiting for them.
		threadPoolExecutor.shutdown();
	}
	
	public List<Runnable> shutdownNow(){
		// Returns the tasks that never started; running consumers are interrupted.
		return threadPoolExecutor.shutdownNow();
	}
}
