/*
 * CounterInstant snapshot of the closing periods passed to Counter's hook. Its flags tell which
 * granularities rolled over: minute is always set, hour and day only when those periods ended too.
 */
package net.zenviren.cloud.metrics;

public class CounterEvent extends CounterInstant
{
	private boolean hourKeyChanged;
	private boolean minuteKeyChanged;
	private boolean dayKeyChanged;
	
	public CounterEvent() {
	}

	public boolean isHourKeyChanged() {
		return hourKeyChanged;
	}

	public void setHourKeyChanged(boolean hourKeyChanged) {
		this.hourKeyChanged = hourKeyChanged;
	}

	public boolean isMinuteKeyChanged() {
		return minuteKeyChanged;
	}

	public void setMinuteKeyChanged(boolean minuteKeyChanged) {
		this.minuteKeyChanged = minuteKeyChanged;
	}

	public boolean isDayKeyChanged() {
		return dayKeyChanged;
	}

	public void setDayKeyChanged(boolean dayKeyChanged) {
		this.dayKeyChanged = dayKeyChanged;
	}

}
