package net.zenviren.common.tpool;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

/**
 * 频率限制
 */
public class FrequencyLimit {
	/**
	 * 每多少秒
	 */
	private int perSecond;
	/**
	 * 最多数量
	 */
	private int limitCount;
	/**
	 * 上一次执行对应的key值
	 */
	private AtomicLong justKey = new AtomicLong();
	/**
	 * 已经请求了多少次
	 */
	private LongAdder justCount = new LongAdder();
	
	/**
	 * 严格说不是完全的period秒总共多少次！会依次计算整除秒之类的...
	 * @param perSecond 每多少秒
	 * @param limitCount 最多数量
	 */
	public FrequencyLimit(int perSecond,int limitCount){
		this.perSecond = perSecond;
		this.limitCount = limitCount;
	}
	
	public boolean tryInc(){
		return tryAdd(1);
	}
	
	/**
	 * 尝试增加count次计数，超出限制时回退计数并返回false
	 * @return
	 */
	public synchronized boolean tryAdd(int count){
		// This is a fixed window keyed by whole multiples of perSecond since the epoch, not a
		// sliding one. With perSecond 5, times 0-4 s share key 0. A burst at the end of one window
		// plus one at the start of the next can reach 2 × limitCount within a short span.
		long k = System.currentTimeMillis()/1000/perSecond;
		if(k!=justKey.get()){
			// The method is synchronized, so no other thread's add and roll-back straddle this
			// reset: that let a new window start below zero and pass more than limitCount.
			justKey.getAndSet(k);
			justCount.reset();
		}
		justCount.add(count);
		if(justCount.sum()>limitCount){
			// The add is rolled back on refusal so rejected calls do not use up the window's
			// quota.
			justCount.add(0-count);
			return false;
		}
		return true;
	}
}
