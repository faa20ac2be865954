/*
 * Process-wide singleton that builds one ClassGetSetMethodCache per class name on first request
 * and reuses it afterwards.
 */
package net.zenviren.common.el;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * java公共类的getset方法缓存管理器
 */
public class ClassMethodCacheMgr {

    private static ClassMethodCacheMgr mgr=new ClassMethodCacheMgr();

    private Map<String,ClassGetSetMethodCache> map=new ConcurrentHashMap<>();

    private ClassMethodCacheMgr(){}

    public static ClassMethodCacheMgr getInstance(){
        return mgr;
    }

    public ClassGetSetMethodCache getClassGetSetMethodCache(Class cls){
        ClassGetSetMethodCache cache=map.get(cls.getName());
        // The ConcurrentHashMap read avoids locking when the entry exists, and the second lookup
        // inside the lock stops two threads from both building a cache for the same class.
        if(cache==null){
            synchronized (map){
                cache=map.get(cls.getName());
                if(cache==null) {
                    cache = new ClassGetSetMethodCache(cls);
                    map.put(cls.getName(),cache);
                }
            }
        }
        return cache;
    }
}
