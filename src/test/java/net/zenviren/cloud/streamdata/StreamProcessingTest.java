/*
 * Drives the two stream-data processors with small loads and polls until the work is done. It then
 * checks that every item arrives once and that batch limits hold. It also checks that a backlog
 * spills to file-backed consumer threads and that each pipeline stage sees the same batches. Both
 * tests shut their processor down in finally so worker threads do not outlive the test.
 */
package net.zenviren.cloud.streamdata;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.springframework.util.FileSystemUtils;

class StreamProcessingTest {

    /**
     * Polls every 50 ms, so it makes at most seconds × 20 checks; on timeout it returns quietly
     * and the assertions that follow report the failure.
     */
    static void waitFor(java.util.function.BooleanSupplier done, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 20 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
    }

    /**
     * Turns each batch into its toString form and sorts the results, so two stage logs compare
     * equal whatever order their batches arrived in.
     */
    static List<String> sorted(List<List<Object>> batches) {
        return batches.stream().map(String::valueOf).sorted().collect(Collectors.toList());
    }

    @Test
    void batchProcessorBatchesAndSpillsToFilesUnderLoad() throws Exception {
        List<Integer> got = Collections.synchronizedList(new ArrayList<>());
        List<Integer> sizes = new CopyOnWriteArrayList<>();
        List<String> threads = new CopyOnWriteArrayList<>();
        // The 100 ms sleep slows the consumer, so 200 quick adds build a backlog past the file
        // threshold of 20; the test expects part of it to be drained on threads whose names start
        // with CacheFile_bpTest.
        BatchProcessor<Integer> bp = new BatchProcessor<>("bpTest", 5, 50, 1, batch -> {
            sizes.add(batch.size());
            threads.add(Thread.currentThread().getName());
            got.addAll(batch);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        bp.setSaveToFileFlagThreshold(20);
        try {
            IntStream.range(0, 200).forEach(bp::addData);
            waitFor(() -> got.size() >= 200, 60);
            assertEquals(IntStream.range(0, 200).boxed().collect(Collectors.toList()), got.stream().sorted().collect(Collectors.toList()));
            assertTrue(sizes.stream().allMatch(s -> s <= 5));
            assertTrue(threads.stream().anyMatch(t -> t.startsWith("CacheFile_bpTest")));
        } finally {
            bp.shutdown();
            // Deletes the spill directory left on disk so that later runs start empty.
            FileSystemUtils.deleteRecursively(new File("CacheToFileConsumer"));
        }
    }

    @Test
    void streamDataBufferProcessorStagesSeeEveryBatchOfOneClass() throws Exception {
        StreamDataBufferProcessor<Object> p = new StreamDataBufferProcessor<>("sdbp", 2, 3, 1, 20);
        List<List<Object>> before = new CopyOnWriteArrayList<>();
        List<List<Object>> serial = new CopyOnWriteArrayList<>();
        List<List<Object>> parallel = new CopyOnWriteArrayList<>();
        p.addBeforeProcess(before::add);
        p.addSerialProcess(serial::add);
        p.addParallelProcess(parallel::add, 1);
        try {
            for (int i = 0; i < 5; i++) {
                p.addData(i);
                p.addData("s" + i);
            }
            // Ten items arrive in batches of at most three, split by class, so waiting on the
            // parallel stage's total covers all of them.
            waitFor(() -> parallel.stream().mapToInt(List::size).sum() >= 10, 10);
            assertEquals(10, serial.stream().mapToInt(List::size).sum());
            assertEquals(sorted(before), sorted(serial));
            assertEquals(sorted(serial), sorted(parallel));
            for (List<Object> batch : serial) {
                assertTrue(batch.size() <= 3);
                // Five Integers and five Strings were added interleaved; a batch must never mix
                // the two classes.
                assertEquals(1, batch.stream().map(Object::getClass).distinct().count());
            }
            Thread.sleep(1100); // a Tps counts whole seconds gone by
            assertEquals(10, p.getConsumerTps().getTpm());
        } finally {
            p.shutdown();
        }
    }
}
