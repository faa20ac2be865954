/*
 * Abstract cache that refreshes itself on a fixed schedule. The constructor registers threadRunner
 * with the CacheManager scheduler, and each tick starts a new thread, named after the concrete
 * class, that runs updateRunner. updateRunner calls queryObjectList, hashes the list's toString
 * with MD5, and calls updateCache only when that hash differs from the last one applied. The
 * running flag is also used by syncUpdateCacheNow, so no two refreshes overlap.
 */
package net.zenviren.common.cache;

import java.util.Collection;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class FixRateUpdateCache<T> implements ICache<T> {

    private static final Logger log= LoggerFactory.getLogger(FixRateUpdateCache.class);

    private boolean debug=true;

    private Runnable updateRunner;

    private Runnable threadRunner;

    private String logName;

    /**
     * Guards against overlapping refreshes. The check and set are one step, so two runs never
     * start together.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);

    /**
     * Starts empty, which no MD5 hex digest equals, so the first non-null list is always applied.
     */
    private String oldmd5="";

    public FixRateUpdateCache(long initialDelay, long period, TimeUnit unit){
        logName = this.getClass().getName();
        updateRunner = new Runnable() {
            @Override
            public void run() {
                if(running.compareAndSet(false, true)){
                    try {
                        long startTime = System.currentTimeMillis();
                        Collection<T> objlist= queryObjectList();
                        // A null result leaves both the cache and the stored hash unchanged.
                        if(objlist!=null) {
                            String objString=objlist.toString();
                            String newmd5=DigestUtils.md5Hex(objString);
                            if(!oldmd5.equals(newmd5)){
                                updateCache(objlist);
                                // Stored only after updateCache returns, so a failed update is
                                // retried on the next run.
                                oldmd5=newmd5;
                                long endTime = System.currentTimeMillis();
                                if(debug)
                                    log.debug("FixRateUpdateCache缓存更新成功！claName=" + logName + "; 耗时=" + (endTime - startTime) + "ms");
                            }
                        }
                    }catch (Throwable e){
                        log.error("FixRateUpdateCache更新缓存出错！clsName="+logName,e);
                    }finally {
                        // Clears the flag even after an error, so later runs are not blocked.
                        running.set(false);
                    }
                }else{
                    if(debug)
                        log.debug("FixRateUpdateCache上次更新缓存尚未结束，不再执行更新！clsName="+logName);
                }
            }
        };
        // Runs on the one scheduler thread shared by every FixRateUpdateCache and only starts a
        // thread, so a slow query does not delay the other caches.
        threadRunner = ()->{
            if (running.get() == false) {
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        updateRunner.run();
                    }
                },logName);
                t.start();
            }else{
                if(debug)
                    log.debug("FixRateUpdateCache上次更新缓存尚未结束，不再执行更新！clsName="+logName);
            }
        };
        CacheManager.getInstance().getScheduledExecutorService().scheduleAtFixedRate(threadRunner,
                initialDelay,
                period,
                unit);
    }

    /**
     * Runs on the caller's thread; if a refresh is already running it returns at once without
     * refreshing.
     */
    public void syncUpdateCacheNow(){
        updateRunner.run();
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }
}
