/*
 * Checks rate-limited execution, cache refresh that runs only on change, and the metric counters
 * with their JSON snapshots. The executor tests measure start times and shutdown, and the cache
 * test counts how often updateCache runs. The metric tests round-trip snapshots through JSON.
 */
package net.zenviren.common.tpool;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

import net.zenviren.cloud.metrics.Avg;
import net.zenviren.cloud.metrics.AvgInstant;
import net.zenviren.cloud.metrics.Counter;
import net.zenviren.cloud.metrics.CounterInstant;
import net.zenviren.cloud.metrics.Tps;
import net.zenviren.common.cache.FixRateUpdateCache;

class ConcurrencyAndMetricsTest {

    @Test
    void frequencyPoolExecutorKeepsStartsWithinItsRate() throws Exception {
        FrequencyPoolExecutor<Integer> fp = new FrequencyPoolExecutor<>(1, 5, 4, "freq");
        List<Long> starts = new CopyOnWriteArrayList<>();
        try {
            // The test reads starts right after blockedExecute returns, so it expects the call to
            // block until all twelve tasks have run.
            fp.blockedExecute(IntStream.range(0, 12).boxed().collect(Collectors.toList()), 10, TimeUnit.SECONDS,
                    i -> starts.add(System.currentTimeMillis()));
        } finally {
            fp.shutdown();
        }
        assertEquals(12, starts.size());
        // Five a second: twelve starts need three one-second windows, so they span over a second.
        assertTrue(Collections.max(starts) - Collections.min(starts) >= 900);

        // One start a minute: the second task waits on the limit until shutdownNow interrupts it.
        ThreadPoolExecutor pool = NamedThreadPoolExecutor.newFixedThreadPool(1, "freq-stop");
        FrequencyPoolExecutor<Integer> waiting = new FrequencyPoolExecutor<>(60, 1, pool);
        waiting.submit(1, i -> { });
        waiting.submit(2, i -> { });
        Thread.sleep(200);
        waiting.shutdownNow();
        // awaitTermination returning true shows that the waiting task gave up once interrupted.
        assertTrue(pool.awaitTermination(2, TimeUnit.SECONDS));
    }

    /**
     * In this cache stub, queryObjectList returns a copy of source, so each load is a fresh list,
     * and updates counts the calls to updateCache.
     */
    static class NamesCache extends FixRateUpdateCache<String> {
        List<String> source = new ArrayList<>(List.of("a"));
        int updates;

        NamesCache() {
            super(1, 1, TimeUnit.HOURS);
        }

        public String getFromCache(String key) {
            return null;
        }

        public Collection<String> queryObjectList() {
            return new ArrayList<>(source);
        }

        public void updateCache(Collection<String> objList) {
            updates++;
        }
    }

    @Test
    void fixRateUpdateCacheReloadsOnlyOnChange() {
        NamesCache cache = new NamesCache();
        cache.syncUpdateCacheNow();
        cache.syncUpdateCacheNow();
        // Two loads of the same list lead to only one updateCache call.
        assertEquals(1, cache.updates);
        cache.source.add("b");
        cache.syncUpdateCacheNow();
        // Adding an element makes the next load differ, so updateCache runs again.
        assertEquals(2, cache.updates);
    }

    @Test
    void tpsCounterAndAvgSnapshots() {
        long now = System.currentTimeMillis();
        Tps tps = new Tps();
        tps.add(5, now - 1000);
        tps.add(7, now - 120_000);
        // The sample one second old counts toward the per-minute total; the one two minutes old
        // does not.
        assertEquals(5, tps.getTpm());

        Counter counter = new Counter();
        counter.add(3);
        counter.inc();
        CounterInstant ci = CounterInstant.parseJsonString(counter.toCounterInstant().toJsonString());
        // add(3) plus inc() gives 4 in both the minute count and the day count, and the JSON round
        // trip keeps them along with the minute key.
        assertEquals(4, ci.getMinuteCount());
        assertEquals(4, ci.getDayCount());
        assertEquals(counter.getMinuteKey(), ci.getMinuteKey());

        Avg avg = new Avg(TimeUnit.MINUTES);
        avg.add(2);
        avg.add(4);
        AvgInstant ai = AvgInstant.parseJsonString(avg.toAvgInstant().toJsonString());
        assertTrue(avg.toAvgInstant().toJsonString().contains("\"avgValue\":3.0"));
        // Samples 2 and 4 give an average of (2 + 4) / 2 = 3.0, a max of 4, a min of 2 and a count
        // of 2.
        assertEquals(3.0, ai.getAvgValue());
        assertEquals(4.0, ai.getMaxValue());
        assertEquals(2.0, ai.getMinValue());
        assertEquals(2, ai.getCount());
    }
}
