/*
 * Eagerly created singleton that owns a one-thread scheduled executor built by
 * NamedThreadPoolExecutor under the name "CacheManager"; package-private access lets the cache
 * classes here share that single thread.
 */
package net.zenviren.common.cache;

import java.util.concurrent.ScheduledExecutorService;

import net.zenviren.common.tpool.NamedThreadPoolExecutor;

/**
 * 缓存管理器（负责按计划更新缓存信息）
 */
public class CacheManager {

    private static CacheManager cachemgr=new CacheManager();

    private ScheduledExecutorService ses;

    private CacheManager(){
        ses= NamedThreadPoolExecutor.newScheduledThreadPool(1,"CacheManager");
    }

    public static CacheManager getInstance(){
        return cachemgr;
    }

    ScheduledExecutorService getScheduledExecutorService(){
        return ses;
    }
}
