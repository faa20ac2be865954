/*
 * Stands in for a batch consumer by writing each batch to disk as a Java-serialized list and
 * replaying the files later on its own thread. Files go under
 * CacheToFileConsumer/<logName>/<yyyyMMddHH>/<millis>_<index>.db, relative to the working
 * directory. A single-thread task, with a 1-second delay between runs, reads every .db file, hands
 * the list to orgBatchConsumer and deletes the file. Files that fail are renamed with an .error
 * suffix, and empty hour folders are removed once untouched for an hour.
 */
package net.zenviren.cloud.streamdata;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.zenviren.common.tpool.NamedThreadPoolExecutor;
import net.zenviren.common.util.TimeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 将List<T>写入文件的批量消费函数
 * @param <T>
 */
public class CacheToFileConsumer<T> implements Consumer<List<T>> {

    private static final Logger log = LoggerFactory.getLogger(CacheToFileConsumer.class);

    private String logName;
    private String baseFilePath;
    /**
     * Cycles through 1 to 9998 and, together with the millisecond prefix, keeps apart the names of
     * files written in the same millisecond.
     */
    private AtomicInteger fileIndex = new AtomicInteger(1);
    private Consumer<List<T>> orgBatchConsumer;

    //计划任务线程池，用于消费已保存的文件
    private ScheduledExecutorService ses = null;

    public CacheToFileConsumer(String logName,Consumer<List<T>> orgBatchConsumer) {
        this.logName = logName;
        this.baseFilePath = "CacheToFileConsumer/" + logName;
        this.orgBatchConsumer = orgBatchConsumer;
        
        ses = NamedThreadPoolExecutor.newScheduledThreadPool(1, "CacheFile_"+logName);
        ses.scheduleWithFixedDelay(this::consumeSavedFiles, 1l, 1l, TimeUnit.SECONDS);
    }

    /*
     * 当BatchProcessor超负荷的时候，把数据写入本地文件
     */
    @Override
    public void accept(List<T> t) {
        execSaveToFile(t);
    }

    //关闭线程池
    public void shutdown() {
        ses.shutdown();
    }

    private void execSaveToFile(List<T> reqlist) {
        long l1 = System.currentTimeMillis();
        if (reqlist == null) {
            return;
        }
        StringBuffer filePath = new StringBuffer();
        filePath.append(baseFilePath);
        String timestr = TimeUtil.format(new Date(), TimeUtil.CustomFmtType.ofPattern("yyyyMMddHH"));
        filePath.append("/").append(timestr);
        File f = new File(filePath.toString());
        if (!f.exists()) {
            f.mkdirs();
        }
        filePath.append("/").append(System.currentTimeMillis()).append("_").append(fileIndex.getAndIncrement()).append(".db");
        // Example: the call that takes 9998 leaves the counter at 9999, which is reset here, so
        // the next file uses 1.
        if (fileIndex.get() >= 9999) {
            fileIndex.getAndSet(1);
        }
        try (FileOutputStream fos = new FileOutputStream(filePath.toString());
                ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(fos))) { //先保存数据到文件中
            // The list and each element must be Serializable; otherwise writeObject throws, the
            // error is only logged and that batch is not written.
            oos.writeObject(reqlist);
            oos.flush();
        } catch (Exception e) {
            log.error("处理来不及后保存文件出错！logName=" + logName + "; filePath" + filePath, e);
        }
        long l2 = System.currentTimeMillis();
        log.debug("处理来不及后保存文件！logName=" + logName + "; size=" + reqlist.size() + "; 耗时=" + (l2 - l1));
    }

    /*
     * 消费存储的文件
     */
    private void consumeSavedFiles() {
        File folder = new File(baseFilePath);
        if (folder.exists()) {
            File[] farr = folder.listFiles();
            // listFiles returns null if the folder cannot be read; the next run tries again.
            if (farr == null) {
                return;
            }
            for (File timef : farr) {
                // Entries are expected to be hour folders; a plain file gives null from listFiles
                // and is skipped.
                File[] datafs = timef.listFiles();
                if (datafs == null) {
                    continue;
                }
                if (datafs.length == 0) { //文件夹里没文件
                    // The one-hour wait keeps a folder that was just created, and is about to
                    // receive files, from being removed; 3600l * 1000 ms is one hour.
                    if ((System.currentTimeMillis() - timef.lastModified()) > 3600l * 1000) { //至少一小时以上未修改的才删除
                        timef.delete();
                    }
                } else {
                    // listFiles gives no order, so batches are not necessarily replayed in the
                    // order they were saved.
                    for (File dataf : datafs) {
                        // Renamed .error files no longer match, so they stay on disk, are not
                        // retried and keep their folder from being deleted.
                        if (dataf.getName().endsWith(".db")) {
                            try {
                                long l1 = System.currentTimeMillis();
                                Object obj;
                                try (ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(new FileInputStream(dataf)))) {
                                    obj = ois.readObject();
                                }
                                List<T> datalist = (List<T>) obj;
                                // An empty list is not passed on, but its file is still deleted.
                                if (datalist.size() > 0) {
                                    // The consumer runs on this class's own scheduler thread; if
                                    // it throws, the file is renamed to .error rather than
                                    // deleted.
                                    orgBatchConsumer.accept(datalist);
                                }
                                long l2 = System.currentTimeMillis();
                                log.debug("消费存储的文件！name=" + dataf.getAbsolutePath() + "; size=" + datalist.size() + "; 耗时=" + (l2 - l1));
                                dataf.delete();
                            } catch (Exception e) {
                                log.error("消费存储的文件" + dataf.getAbsolutePath() + "出错！", e);
                                dataf.renameTo(new File(dataf.getAbsolutePath() + ".error"));
                            }
                        }
                    }
                }
            }
        }
    }

}
