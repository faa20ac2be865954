/*
 * Counts events for the current minute, hour and day at once, using local-time period numbers
 * (epoch millis plus the zone offset, divided by the period length). Each add compares its three
 * keys with the stored ones; under a per-granularity lock it publishes a new key and clears that
 * count. A minute change also builds a CounterEvent snapshot of the closing periods, which goes to
 * the optional hook after all three counts are updated. The static helpers turn keys back into
 * LocalDateTime and are shared with Avg and the snapshot classes.
 */
package net.zenviren.cloud.metrics;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Consumer;

/**
 * 计数器
 * 按分、时、日，统计调用次数
 */
public class Counter
{
	/**
	 * Taken once at class load, for the instant of loading, and added by every key calculation in
	 * this class.
	 */
	private static ZoneOffset localOffset = null;
	private static long offetMillis = 0;

	static
	{
		if(localOffset == null)
		{
			localOffset = ZoneId.systemDefault().getRules().getOffset(Instant.now());
			// For example, a +08:00 zone gives 28,800 seconds, that is 28,800,000 ms.
			offetMillis = localOffset.getTotalSeconds()*1000;
		}
	}


	public static LocalDateTime toMinute(long minuteKey)
	{
		// Keys are built from millis already shifted by the local offset, so reading them back at
		// UTC yields local wall-clock time. With +08:00, epoch 0 gives minute key 480, and
		// 480*60,000 read at UTC is 08:00 on the epoch day.
		return Instant.ofEpochMilli(minuteKey*60_000).atOffset(ZoneOffset.UTC).toLocalDateTime();
	}

	public static LocalDateTime toHour(long hourKey)
	{
		return Instant.ofEpochMilli(hourKey*3600_000).atOffset(ZoneOffset.UTC).toLocalDateTime();
	}

	public static LocalDateTime toDay(long dayKey)
	{
		return Instant.ofEpochMilli(dayKey*86400_000).atOffset(ZoneOffset.UTC).toLocalDateTime();
	}

	/**
	 * Package-private; it applies the same shift and division as add and is used by Avg for its
	 * single unit. With +08:00 and timeMillis 3,600,000, the hour key is
	 * (3,600,000+28,800,000)/3,600,000 = 9.
	 */
	static long calcTimeKey(long timeMillis,TimeUnit timeUnit)
	{
		timeMillis += offetMillis;

		switch (timeUnit)
		{
			case MINUTES:
			{
				return timeMillis/60_000;
			}
			case HOURS:
			{
				return timeMillis/3600_000;
			}
			case DAYS:
			{
				return timeMillis/86400_000;
			}
			default:{
				throw new RuntimeException("calcTimeKey仅支持MINUTES、HOURS、DAYS三种时间单元！");
			}
		}
	}

	/**
	 * All keys start at 0, which add treats as "never counted", so the first call builds no event.
	 */
	private AtomicLong minuteKey = new AtomicLong();

	private AtomicLong hourKey = new AtomicLong();

	private AtomicLong dayKey = new AtomicLong();

	private LongAdder minuteCount = new LongAdder();

	private LongAdder hourCount = new LongAdder();

	private LongAdder dayCount = new LongAdder();

	/**
	 * Typed as Consumer<CounterInstant>, but it receives CounterEvent objects, so a hook can cast
	 * to read the changed flags.
	 */
	private Consumer<CounterInstant> beforeChangeKeyFn;

	public void inc()
	{
		this.add(1);
	}
	
	public void add(int count)
	{
		add(count,System.currentTimeMillis());
	}
	
	public void add(int count,long timeMillis)
	{
		timeMillis += offetMillis;

		long minutekey2 = timeMillis/60_000;
		long hourkey2 = timeMillis/3600_000;
		long daykey2 = timeMillis/86400_000;
		add(count,minutekey2,hourkey2,daykey2);
	}
	
	/**
	 * Shared by add and addToAll, so every counter in a batch gets the same keys for one instant.
	 */
	private void add(int count,long minutekey2,long hourkey2,long daykey2)
	{
		CounterEvent ci = null;
		
		// Unlocked check first, then a recheck under the minute lock, so only one thread swaps the
		// key and clears the count.
		if (minutekey2 != minuteKey.get()) {
			synchronized (minuteCount) // 防并发锁
			{
				if (minutekey2 != minuteKey.get()) {	
					if(beforeChangeKeyFn != null && minuteKey.get()>0) { // 第一次触发事件时不生成事件
						ci = createCounterEvent();
						ci.setMinuteKeyChanged(true);
						// Set from the keys, as another thread may roll the hour or day first.
						ci.setHourKeyChanged(ci.getHourKey() != hourkey2);
						ci.setDayKeyChanged(ci.getDayKey() != daykey2);
					}
					minuteKey.getAndSet(minutekey2);
					minuteCount.reset();
				}
			}
		}
		
		// The count is added outside the lock; the locks only serialize the key swap and the
		// clearing.
		minuteCount.add(count);
		
		if(hourkey2 != hourKey.get()) {
			synchronized (hourCount) // 防并发锁
			{	
				if(hourkey2 != hourKey.get()) {
					// ci exists only when this same thread also closed the minute; an hour change
					// made by a thread without an event is not reported by that thread.
					if(ci != null) {
						ci.setHourKeyChanged(true);
					}
					hourKey.getAndSet(hourkey2);
					hourCount.reset();
				}
			}
		}
		
		hourCount.add(count);
		
		if(daykey2 != dayKey.get()) {
			synchronized (dayCount) // 防并发锁
			{
				if(daykey2 != dayKey.get()) {
					if(ci != null) {
						ci.setDayKeyChanged(true);
					}
					dayKey.getAndSet(daykey2);
					dayCount.reset();
				}
			}
		}
		
		dayCount.add(count);

		if(ci != null) { // 防止hook函数执行过程中阻塞线程
			beforeChangeKeyFn.accept(ci);
		}
	}

	/**
	 * Captures keys and counts before any of this call's hour or day swaps, so the event describes
	 * the periods that are closing.
	 */
	private CounterEvent createCounterEvent()
	{
		CounterEvent ci = new CounterEvent();
		ci.setMinuteKey(this.getMinuteKey());
		ci.setMinuteCount(this.getMinuteCount());
		ci.setHourKey(this.getHourKey());
		ci.setHourCount(this.getHourCount());
		ci.setDayKey(this.getDayKey());
		ci.setDayCount(this.getDayCount());
		return ci;
	}

	public LocalDateTime getHour()
	{
		return toHour(hourKey.get());
	}

	public LocalDateTime getMinute()
	{
		return toMinute(minuteKey.get());
	}

	public LocalDateTime getDay()
	{
		return toDay(dayKey.get());
	}
	
	public long getHourKey() {
		return hourKey.get();
	}
	
	public long getDayKey() {
		return dayKey.get();
	}
	
	public long getMinuteKey() {
		return minuteKey.get();
	}

	public long getHourCount()
	{
		return hourCount.sum();
	}
	
	public long getDayCount()
	{
		return dayCount.sum();
	}

	public long getMinuteCount()
	{
		return minuteCount.sum();
	}

	/**
	 * Returns 0 when nothing has been added in the current hour yet, whereas getHourCount still
	 * returns the last counted hour's total.
	 */
	public long getCurrentHourCount()
	{
		long timeMillis = System.currentTimeMillis();
		timeMillis += offetMillis;

		long hourkey2 = timeMillis/3600_000;

		if(hourkey2 == hourKey.get())
		{
			return hourCount.sum();
		}
		else
		{
			return 0;
		}
	}
	
	public long getCurrentMinuteCount()
	{
		long timeMillis = System.currentTimeMillis();
		timeMillis += offetMillis;

		long minutekey2 = timeMillis/60_000;
		if(minutekey2 == minuteKey.get())
		{
			return minuteCount.sum();
		}
		else
		{
			return 0;
		}
	}
	
	public long getCurrentDayCount()
	{
		long timeMillis = System.currentTimeMillis();
		timeMillis += offetMillis;

		long daykey2 = timeMillis/86400_000;
		
		if(daykey2 == dayKey.get())
		{
			return dayCount.sum();
		}
		else
		{
			return 0;
		}
	}

	public Consumer<CounterInstant> getBeforeChangeKeyFn() {
		return beforeChangeKeyFn;
	}

	public Counter setBeforeChangeKeyFn(Consumer<CounterInstant> beforeChangeKeyFn) {
		this.beforeChangeKeyFn = beforeChangeKeyFn;
		return this;
	}

	public CounterInstant toCounterInstant() {
		CounterInstant ci = new CounterInstant();
		ci.setMinuteKey(this.getMinuteKey());
		ci.setHourKey(this.getHourKey());
		ci.setDayKey(this.getDayKey());
		ci.setMinuteCount(this.getMinuteCount());
		ci.setHourCount(this.getHourCount());
		ci.setDayCount(this.getDayCount());
		return ci;
	}
	
	/**
	 * 线程不安全
	 */
	public void reset() {
		minuteKey.set(0);
		hourKey.set(0);
		dayKey.set(0);
		minuteCount.reset();
		hourCount.reset();
		dayCount.reset();
	}
	
	public CounterInstant toCounterInstantAndReset() {
		CounterInstant instant = this.toCounterInstant();
		this.reset();
		return instant;
	}
	
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("Counter{");
		sb.append("minuteKey=").append(this.getMinute());
		sb.append(", minuteCnt=").append(minuteCount);
		sb.append(", currentMinuteCnt=").append(this.getCurrentMinuteCount());
		sb.append(", hourKey=").append(this.getHour());
		sb.append(", hourCnt=").append(hourCount);
		sb.append(", currentHourCnt=").append(this.getCurrentHourCount());
		sb.append(", dayKey=").append(this.getDay());
		sb.append(", dayCnt=").append(dayCount);
		sb.append(", currentDayCnt=").append(this.getCurrentDayCount());
		sb.append('}');
		return sb.toString();
	}

	public static void addToAll(int count, Counter... counters) {
		addToAll(count,System.currentTimeMillis(),counters);
	}

	/**
	 * The keys are computed once, so all counters are bucketed identically even if the loop
	 * crosses a period boundary.
	 */
	public static void addToAll(int count, long timeMillis, Counter... counters) {
		timeMillis += offetMillis;

		long minutekey2 = timeMillis/60_000;
		long hourkey2 = timeMillis/3600_000;
		long daykey2 = timeMillis/86400_000;

		for(Counter c:counters){
			c.add(count,minutekey2,hourkey2,daykey2);
		}
	}
	
}
