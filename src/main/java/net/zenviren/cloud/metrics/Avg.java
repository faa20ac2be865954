/*
 * Accumulates the sum, count, max and min of samples for the current minute, hour or day, and
 * clears them when a sample falls in a new period. add gets the period key from
 * Counter.calcTimeKey. On a change it snapshots the closing period into an AvgInstant under a lock
 * on timeKey, then passes that snapshot to the optional hook after the lock is released. Getters
 * read the live totals of the current period.
 */
package net.zenviren.cloud.metrics;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.DoubleAdder;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Consumer;

/**
 * 移动平均值统计
 */
public class Avg
{
	/**
	 * Set by the constructor to MINUTES, HOURS or DAYS; any other unit throws there, so the
	 * default branch in getTime is never reached.
	 */
	private TimeUnit timeUnit;

	/**
	 * Current period key, 0 until the first add or after reset(). It also serves as the monitor
	 * for rollovers and max/min updates.
	 */
	private AtomicLong timeKey = new AtomicLong();
	private DoubleAdder sumValue = new DoubleAdder();
	private LongAdder count = new LongAdder();
	
	/**
	 * -1 means no sample yet in this period; both go back to -1 on every rollover and reset.
	 */
	private volatile double maxValue = -1;
	private volatile double minValue = -1;
	
	private Consumer<AvgInstant> beforeChangeTimeKeyFn;
	
	public Avg(TimeUnit timeUnit)
	{
		switch (timeUnit)
		{
			case MINUTES:
			case HOURS:
			case DAYS:
			{
				this.timeUnit = timeUnit;
				break;
			}
			default:
			{
				throw new RuntimeException("Average仅支持MINUTES、HOURS、DAYS三种时间单元！");
			}
		}
	}
	
	public void add(double value) {
		this.add(value,System.currentTimeMillis());
	}
	
	public void add(double value, long timeMillis) {
		
		// Dropping negatives keeps -1 free to act as the "no sample" marker for max and min.
		if (value < 0) {
			return;
		}

		long timeKey2 = Counter.calcTimeKey(timeMillis,timeUnit);
		
		// A cheap unlocked check comes first; the key is read again under the lock, so only one of
		// several threads crossing the boundary clears the totals.
		if (timeKey2 != timeKey.get()) {
			
			AvgInstant ai = null;
			
			synchronized (timeKey) // 防并发锁
			{
				long oldTimeKey = timeKey.get();
				if (timeKey2 != oldTimeKey) {
					// An old key of 0 means nothing has been recorded since construction or
					// reset(), so there is no period to report.
					if(oldTimeKey > 0 && beforeChangeTimeKeyFn != null) {
						ai = this.toAvgInstant();
					}
					sumValue.reset();
					count.reset();
					maxValue = -1;
					minValue = -1;	
					// The new key is published only after the reset, so a thread that sees it and
					// skips the lock adds to the new period's totals, not to ones about to be wiped.
					timeKey.getAndSet(timeKey2);
				}
			}
			
			if(ai != null) { // 防止hook函数执行过程中阻塞线程
				beforeChangeTimeKeyFn.accept(ai);
			}
		}
		
		count.increment();
		sumValue.add(value);
		// Max/min read-then-write under the period's lock, so concurrent adds lose no update.
		synchronized (timeKey) {
			if (maxValue == -1) {
				maxValue = value;
			} else {
				if (value > maxValue) {
					maxValue = value;
				}
			}
		
			if (minValue == -1) {
				minValue = value;
			} else {
				if (value < minValue) {
					minValue = value;
				}
			}
		}
	}

	public Consumer<AvgInstant> getBeforeChangeTimeKeyFn() {
		return beforeChangeTimeKeyFn;
	}

	public Avg setBeforeChangeTimeKeyFn(Consumer<AvgInstant> beforeChangeTimeKeyFn) {
		this.beforeChangeTimeKeyFn = beforeChangeTimeKeyFn;
		return this;
	}

	public TimeUnit getTimeUnit() {
		return timeUnit;
	}

	public LocalDateTime getTime() {
		switch (timeUnit) {
			case MINUTES: {
				return Counter.toMinute(timeKey.get());
			}
			case HOURS: {
				return Counter.toHour(timeKey.get());
			}
			case DAYS: {
				return Counter.toDay(timeKey.get());
			}
			default: {
				throw new RuntimeException("Average仅支持MINUTES、HOURS、DAYS三种时间单元！");
			}
		}
	}

	public long getTimeKey() {
		return timeKey.get();
	}

	public double getSumValue() {
		return sumValue.sum();
	}

	public long getCount() {
		return count.sum();
	}

	public double getMaxValue() {
		return maxValue;
	}

	public double getMinValue() {
		return minValue;
	}

	public double getAvgValue()
	{
		return this.getAvgValue(2);
	}

	public double getAvgValue(int scale)
	{
		// Count is read once, so the zero test and the divisor use the same value.
		long cnt = count.sum();
		if(cnt>0)
		{
			return calcAvg(sumValue.sum(),cnt,scale);
		}
		else
		{
			return 0;
		}
	}
	
	/**
	 * Copies the live fields into a detached AvgInstant. It is called inside the rollover lock to
	 * build the hook's snapshot, and by toAvgInstantAndReset.
	 */
	public AvgInstant toAvgInstant() {
		AvgInstant ai = new AvgInstant();
		ai.setTimeUnit(this.timeUnit);
		ai.setTimeKey(this.getTimeKey());
		ai.setCount(this.getCount());
		ai.setSumValue(this.getSumValue());
		ai.setMaxValue(this.getMaxValue());
		ai.setMinValue(this.getMinValue());
		return ai;
	}
	
	/**
	 * 线程不安全
	 */
	public void reset() {
		timeKey.set(0);
		sumValue.reset();
		count.reset();
		maxValue = -1;
		minValue = -1;
	}
	
	/**
	 * reset() leaves timeKey at 0, so the next add starts a fresh period without calling the hook.
	 */
	public AvgInstant toAvgInstantAndReset() {
		AvgInstant avgInstant = this.toAvgInstant();
		this.reset();
		return avgInstant;
	}
	
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("Avg{");
		sb.append("timeUnit=").append(timeUnit);
		sb.append(", timeKey=").append(timeKey);
		sb.append(", sumValue=").append(this.getSumValue());
		sb.append(", count=").append(this.getCount());
		sb.append(", maxValue=").append(maxValue);
		sb.append(", minValue=").append(minValue);
		sb.append(", avgValue=").append(this.getAvgValue());
		sb.append('}');
		return sb.toString();
	}
	
	/**
	 * Divides with BigDecimal and rounds half up to scale decimals. For example, sum 10 and count
	 * 3 at scale 2 give 3.33, and sum 2 and count 3 give 0.67. A count of 0 returns 0 instead of
	 * dividing.
	 */
	public static double calcAvg(double sum,long count, int scale) {
		if(count ==0) {
			return 0;
		}
		BigDecimal d1 = new BigDecimal(sum);
		BigDecimal d2 = new BigDecimal(count);
		return d1.divide(d2,scale, BigDecimal.ROUND_HALF_UP).doubleValue();
	}
	
}
