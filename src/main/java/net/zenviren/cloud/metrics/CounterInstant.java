/*
 * Plain snapshot of a Counter's three keys and counts, convertible to and from JSON through
 * JacksonUtil. merge adds another snapshot's counts one granularity at a time, and the parse
 * methods turn keys back into local start times through Counter.
 */
package net.zenviren.cloud.metrics;

import java.time.LocalDateTime;

import net.zenviren.common.util.JacksonUtil;

public class CounterInstant
{
	/**
	 * Keys are those of Counter, the local-time period numbers that Counter.toHour, toMinute and
	 * toDay convert back.
	 */
	private long hourKey;
	private long minuteKey;
	private long dayKey;
	private long hourCount;
	private long minuteCount;
	private long dayCount;

	public CounterInstant() {
	}
	
	public long getHourKey() {
		return hourKey;
	}
	public void setHourKey(long hourKey) {
		this.hourKey = hourKey;
	}
	public long getMinuteKey() {
		return minuteKey;
	}
	public void setMinuteKey(long minuteKey) {
		this.minuteKey = minuteKey;
	}
	public long getDayKey() {
		return dayKey;
	}
	public void setDayKey(long dayKey) {
		this.dayKey = dayKey;
	}
	public long getHourCount() {
		return hourCount;
	}
	public void setHourCount(long hourCount) {
		this.hourCount = hourCount;
	}
	public long getMinuteCount() {
		return minuteCount;
	}
	public void setMinuteCount(long minuteCount) {
		this.minuteCount = minuteCount;
	}
	public long getDayCount() {
		return dayCount;
	}
	public void setDayCount(long dayCount) {
		this.dayCount = dayCount;
	}

	public LocalDateTime parseMinuteKey(){
		return Counter.toMinute(minuteKey);
	}

	public LocalDateTime parseHourKey(){
		return Counter.toHour(hourKey);
	}

	public LocalDateTime parseDayKey(){
		return Counter.toDay(dayKey);
	}

	public String toJsonString()
	{
		return JacksonUtil.toJsonString(this);
	}

	public static CounterInstant parseJsonString(String jsonStr)
	{
		return JacksonUtil.parseJsonString(jsonStr,CounterInstant.class);
	}

	/**
	 * 合并记录次数信息
	 * @return 只要有一个TimeKey一致，则都进行合并
	 */
	public boolean merge(CounterInstant instant)
	{
		boolean update = false;
		if(this.minuteKey == instant.getMinuteKey())
		{
			this.minuteCount += instant.getMinuteCount();
			update = true;
		}
		if(this.hourKey == instant.getHourKey())
		{
			this.hourCount += instant.getHourCount();
			update = true;
		}
		if(this.dayKey == instant.getDayKey())
		{
			this.dayCount += instant.getDayCount();
			update = true;
		}
		return update;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("CounterInstant{");
		sb.append("minuteKey=").append(minuteKey);
		sb.append(", hourKey=").append(hourKey);
		sb.append(", dayKey=").append(dayKey);
		sb.append(", minuteCount=").append(minuteCount);
		sb.append(", hourCount=").append(hourCount);
		sb.append(", dayCount=").append(dayCount);
		sb.append('}');
		return sb.toString();
	}
	
}
