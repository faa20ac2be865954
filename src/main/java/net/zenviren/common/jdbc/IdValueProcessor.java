/*
 * Reads and writes the id field of pojo objects, finding that field through the per-class field
 * configuration that PojoAnalyseCache caches and its getRequiredIdColumnConfig. The single-object
 * setter and the list builder create objects with Class.newInstance, so the class needs an
 * accessible no-argument constructor. The list version looks up the id field once and reuses it
 * for every element.
 */
package net.zenviren.common.jdbc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

/**
 * 处理target和idValue之间的关系，主要包含
 * getIdValueFromTarget() setIdValueToTarget()/setIdValueListToTargetList() 等方法。
 *
 */
public class IdValueProcessor {

    /**
     * 从target中获取IdValue。target中至少需要存在一个@Col(isId=true)，否则抛出异常。
     *
     * @param target
     * @return
     * @throws Exception
     */
    public static <T> Object getIdValueFromTarget(T target) throws Exception {
        Objects.requireNonNull(target, "getIdValueFromTarget中target不能为null！");
        // The configuration is chosen by the runtime class, not the declared type T, so a subclass
        // instance uses the subclass's field set.
        PojoFieldConfigSet<T> pojoConfigSet = PojoAnalyseCache.getInstance().getPojoFieldConfigSet((Class<T>) target.getClass());
        PojoFieldConfig<T> idcol = pojoConfigSet.getRequiredIdColumnConfig();
        return idcol.getValue(target);
    }

    /**
     * 创建targetCls的实例，并在\@Col(isId=true)中设置id值。
     *
     * @param targetCls
     * @param idValue
     * @return T 新创建的target
     * @throws Exception
     */
    public static <T> T setIdValueToTarget(Class<T> targetCls, Object idValue) throws Exception {
        // The new object is filled through the instance overload below, which rejects a null
        // idValue after the object has already been created.
        T target = targetCls.newInstance();
        IdValueProcessor.setIdValueToTarget(target, idValue);
        return target;
    }

    /**
     * 在\@Col(isId=true)中设置id值。
     *
     * @param target
     * @param idValue
     * @throws Exception
     */
    public static <T> void setIdValueToTarget(T target, Object idValue) throws Exception {
        Objects.requireNonNull(target, "setIdValueToTarget中target不能为null！");
        Objects.requireNonNull(idValue, "setIdValueToTarget中idValue不能为null！");
        PojoFieldConfigSet<T> pojoConfigSet = PojoAnalyseCache.getInstance().getPojoFieldConfigSet((Class<T>) target.getClass());
        PojoFieldConfig<T> idcol = pojoConfigSet.getRequiredIdColumnConfig();
        idcol.setValue(target, idValue);
    }

    /**
     * 为目标对象列表的\@Col(isId=true)中设置id值。
     *
     * @param targetCls
     * @param idValueList
     * @return
     * @throws Exception
     */
    public static <T, K> List<T> setIdValueListToTargetList(Class<T> targetCls, Collection<K> idValueList)
            throws Exception {
        // An empty collection is allowed and yields an empty list. Only null is rejected, and it
        // throws JdbcUtilException instead of the NullPointerException thrown by the other
        // methods.
        if (idValueList == null) {
            throw new JdbcUtilException("setIdValueListToTargetList中idValueList不能为null！");
        }
        PojoFieldConfigSet<T> pojoConfigSet = PojoAnalyseCache.getInstance().getPojoFieldConfigSet(targetCls);
        PojoFieldConfig<T> idcol = pojoConfigSet.getRequiredIdColumnConfig();

        List<T> targetList = new ArrayList<T>();
        // Elements are not null-checked here, unlike in setIdValueToTarget. Each value goes to
        // setValue as it is, and the output order follows the collection's iteration order.
        for (Object idv : idValueList) {
            T target = targetCls.newInstance();
            idcol.setValue(target, idv);
            targetList.add(target);
        }

        return targetList;
    }

}
