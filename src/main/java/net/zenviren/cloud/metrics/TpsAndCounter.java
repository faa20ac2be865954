/*
 * Feeds each count and timestamp to both a Tps and a Counter, so one call updates both. It exposes
 * them for a monitor view holding tps, tpm, hour and day values, which can also be rendered as
 * JSON.
 */
package net.zenviren.cloud.metrics;

import java.util.LinkedHashMap;
import java.util.Map;

import net.zenviren.common.util.JacksonUtil;

public class TpsAndCounter {

    private Tps tps = new Tps();

    private Counter counter = new Counter();

    public void inc() {
        this.add(1, System.currentTimeMillis());
    }

    public void add(int count) {
        this.add(count, System.currentTimeMillis());
    }

    /**
     * The same timeMillis goes to both so they bucket one event at the same instant.
     */
    public void add(int count, long timeMillis) {
        tps.add(count, timeMillis);
        counter.add(count, timeMillis);
    }

    public Tps getTps() {
        return tps;
    }

    public Counter getCounter() {
        return counter;
    }

    public Map toMonitorMap() {
        // LinkedHashMap keeps the output keys in the order tps, tpm, hour, day.
        Map row = new LinkedHashMap<>();
        row.put("tps", this.getTps().getTps());
        row.put("tpm", this.getTps().getTpm());
        row.put("hour", this.getCounter().getCurrentHourCount());
        row.put("day", this.getCounter().getCurrentDayCount());
        return row;
    }

    public String toMonitorString() {
        return JacksonUtil.toJsonString(toMonitorMap());
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("TpsAndCounter{");
        sb.append(tps);
        sb.append(", ").append(counter);
        sb.append('}');
        return sb.toString();
    }
}
