/*
 * Counts events per wall-clock second in a map keyed by epoch second. It reports TPS as the count
 * of the last complete second and TPM as the sum over the 60 seconds ending there. Writers bump an
 * AtomicInteger per second bucket. getTpm also prunes buckets older than its window, and add calls
 * it when a new bucket pushes the map past 300 entries, so buckets don't pile up when nobody reads
 * TPM.
 */
package net.zenviren.cloud.metrics;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 计算某个点某个业务的实时的TPS、TPM数据
 */
public class Tps {

    /**
     * 每秒钟完成的业务请求数
     */
    private ConcurrentHashMap<Long, AtomicInteger> minuteMap = new ConcurrentHashMap<>();


    public void inc() {
        this.add(1);
    }

    public void add(int count) {
        this.add(count, System.currentTimeMillis());
    }

    /**
     * Reading first keeps the common case lock-free. If another thread inserts the same second
     * between get and putIfAbsent, its counter is used, so no count is lost.
     */
    public void add(int count, long timeMillis) {
        long sec = timeMillis / 1000;
        AtomicInteger counter = minuteMap.get(sec);
        boolean checkMap = false;
        // counter等null
        if (counter == null) {
            counter = new AtomicInteger();
            AtomicInteger mapv = minuteMap.putIfAbsent(sec, counter);
            if (mapv != null) {
                counter = mapv;
            }
            checkMap = true;
        }
        counter.getAndAdd(count);
        //减少对象释放时所判断的耗时
        if (checkMap) {
            if (minuteMap.size() > 300) {
                this.getTpm();
            }
        }
    }

    /**
     * 获取上一秒钟的TPS
     */
    public int getTps() {
        // The current second is still filling, so the bucket for the previous second is read. A
        // missing bucket counts as 0.
        long sec = System.currentTimeMillis() / 1000;
        AtomicInteger counter = minuteMap.get(sec - 1);
        if (counter == null) {
            return 0;
        }
        return counter.get();
    }

    /**
     * 获取上一分钟的TPM
     */
    public int getTpm() {
        // Example: at 1000 s, sec=999 and sec2=939. Keys 940 to 999 (60 buckets) are summed, keys
        // ≤939 are removed, and the filling second 1000 is neither counted nor removed.
        long sec = System.currentTimeMillis() / 1000 - 1;
        long sec2 = sec - 60;
        int count = 0;
        Iterator<Map.Entry<Long, AtomicInteger>> iter = minuteMap.entrySet().iterator();
        Map.Entry<Long, AtomicInteger> en;
        long t;
        while (iter.hasNext()) {
            en = iter.next();
            t = en.getKey();
            if (t <= sec && t > sec2) {
                count += en.getValue().get();
            } else if (t <= sec2) {
                //time out
                iter.remove();
            }
        }
        return count;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Tps{");
        sb.append("tps=").append(this.getTps());
        sb.append(", tpm=").append(this.getTpm());
        sb.append('}');
        return sb.toString();
    }
}
