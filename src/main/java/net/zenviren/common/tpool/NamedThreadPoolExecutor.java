/*
 * Factories for fixed and scheduled pools whose threads are daemon threads named after the pool
 * and numbered from 1.
 */
package net.zenviren.common.tpool;

import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 线程名为"名称-序号"的线程池，线程为守护线程
 */
public class NamedThreadPoolExecutor {

	public static ThreadPoolExecutor newFixedThreadPool(int poolSize, String name) {
		// Core size equals max size and the work queue is unbounded, so the pool never grows past
		// poolSize, and execute queues tasks instead of rejecting them while the pool runs.
		return new ThreadPoolExecutor(poolSize, poolSize, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(),
				threadFactory(name));
	}

	public static ScheduledExecutorService newScheduledThreadPool(int poolSize, String name) {
		return Executors.newScheduledThreadPool(poolSize, threadFactory(name));
	}

	private static ThreadFactory threadFactory(String name) {
		// Each factory has its own counter, so each pool numbers its threads independently, e.g.
		// name-1, name-2.
		AtomicInteger seq = new AtomicInteger();
		return r -> {
			Thread t = new Thread(r, name + "-" + seq.incrementAndGet());
			// Daemon threads do not keep the JVM alive, so work still pending at exit can be lost.
			t.setDaemon(true);
			return t;
		};
	}
}
