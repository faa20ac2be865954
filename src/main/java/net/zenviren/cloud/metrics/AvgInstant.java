/*
 * Detached snapshot of one Avg period: its unit, key, sum, count, max and min, convertible to and
 * from JSON through JacksonUtil. Snapshots from several sources are combined with merge, which
 * accepts only the same unit and key. The average is then recomputed from the merged sum and count
 * through Avg.calcAvg. parseTimeKey turns the key back into the period's local start time through
 * Counter.
 */
package net.zenviren.cloud.metrics;

import java.time.LocalDateTime;
import java.util.concurrent.TimeUnit;

import net.zenviren.common.util.JacksonUtil;

public class AvgInstant
{
	private TimeUnit timeUnit;
	private long timeKey;
	private double sumValue;
	private long count;
	/**
	 * Copied from Avg, so -1 here means the period had no samples.
	 */
	private double maxValue;
	private double minValue;
	
	public AvgInstant() {
	}

	public TimeUnit getTimeUnit() {
		return timeUnit;
	}

	public void setTimeUnit(TimeUnit timeUnit) {
		this.timeUnit = timeUnit;
	}

	public long getTimeKey() {
		return timeKey;
	}

	public void setTimeKey(long timeKey) {
		this.timeKey = timeKey;
	}

	public double getSumValue() {
		return sumValue;
	}

	public void setSumValue(double sumValue) {
		this.sumValue = sumValue;
	}

	public long getCount() {
		return count;
	}

	public void setCount(long count) {
		this.count = count;
	}

	public double getMaxValue() {
		return maxValue;
	}

	public void setMaxValue(double maxValue) {
		this.maxValue = maxValue;
	}

	public double getMinValue() {
		return minValue;
	}

	public void setMinValue(double minValue) {
		this.minValue = minValue;
	}

	/**
	 * The average is derived from sum and count rather than stored, so merged snapshots give the
	 * exact combined mean. For example, sum 10 with count 2 merged with sum 20 with count 3 gives
	 * 30/5 = 6.00.
	 */
	public double getAvgValue(int scale) {
		if(count > 0) {
			return Avg.calcAvg(sumValue,count, scale);
		}else {
			return 0;
		}
	}

	public double getAvgValue() {
		return getAvgValue(2);
	}

	/**
	 * If a parsed snapshot has no timeUnit, the switch on the null enum throws
	 * NullPointerException.
	 */
	public LocalDateTime parseTimeKey(){
		switch (timeUnit) {
			case MINUTES: {
				return Counter.toMinute(timeKey);
			}
			case HOURS: {
				return Counter.toHour(timeKey);
			}
			case DAYS: {
				return Counter.toDay(timeKey);
			}
			default: {
				throw new RuntimeException("Average仅支持MINUTES、HOURS、DAYS三种时间单元！");
			}
		}
	}

	public String toJsonString()
	{
		return JacksonUtil.toJsonString(this);
	}

	public static AvgInstant parseJsonString(String jsonstr)
	{
		return JacksonUtil.parseJsonString(jsonstr,AvgInstant.class);
	}

	/**
	 * Returns false and changes nothing when the unit or key differ. Because samples that reach
	 * Avg are non-negative, Math.max already prefers any real max over the -1 marker.
	 */
	public boolean merge(AvgInstant instant)
	{
		if(instant.getTimeUnit() != this.timeUnit)
		{
			return false;
		}
		if(instant.getTimeKey() != this.timeKey)
		{
			return false;
		}
		this.sumValue += instant.getSumValue();
		this.count += instant.getCount();
		// An empty side carries -1 for max and min, so the minimum is taken from the other side
		// alone when one of them is -1.
		this.maxValue = Math.max(this.maxValue,instant.getMaxValue());
		this.minValue = this.minValue == -1 ? instant.getMinValue()
				: instant.getMinValue() == -1 ? this.minValue : Math.min(this.minValue,instant.getMinValue());

		return true;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("AvgInstant{");
		sb.append("timeUnit=").append(timeUnit);
		sb.append(", timeKey=").append(timeKey);
		sb.append(", sumValue=").append(sumValue);
		sb.append(", count=").append(count);
		sb.append(", maxValue=").append(maxValue);
		sb.append(", minValue=").append(minValue);
		sb.append(", avgValue=").append(this.getAvgValue());
		sb.append('}');
		return sb.toString();
	}
}
