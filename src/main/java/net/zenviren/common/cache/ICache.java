package net.zenviren.common.cache;

import java.util.Collection;

/**
 * Contract used by FixRateUpdateCache: queryObjectList loads the data and updateCache replaces the
 * cached contents.
 */
public interface ICache<T> {

    /**
     * 从缓存中获取数据
     * @param key key
     * @return value
     */
    public T getFromCache(String key);

    /**
     * 从数据中查询对象列表
     * @return list
     */
    public Collection<T> queryObjectList();

    /**
     * 更新缓存操作
     * @param objList list
     */
    public void updateCache(Collection<T> objList);
}
