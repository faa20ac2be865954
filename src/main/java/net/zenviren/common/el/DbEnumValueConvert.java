/*
 * Maps enum constants to and from database values. For each enum class it builds a pair of lookup
 * tables once, either from a method annotated with @DbEnumValue or, when there is none, from the
 * constant names and ordinals. toDbValue reads the enum-to-value table and, if the constant is
 * absent, falls back to the ordinal or name by column type. fromDbValue looks the text up without
 * regard to case in the value-to-enum table.
 */
package net.zenviren.common.el;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.zenviren.common.exception.BubbleException;
import net.zenviren.common.exception.BubbleRunTimeException;
import net.zenviren.common.jdbc.DbColumn;
import net.zenviren.common.jdbc.DbEnumValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Enum转换工具
 */
public class DbEnumValueConvert {

    private static final Logger log= LoggerFactory.getLogger(DbEnumValueConvert.class);

    /**
     * Filled completely under the lock before it is published, and only read afterwards.
     */
    private static class EnumValueCache {
        Map<String, Enum> valueToEnumMap = new HashMap<>();
        Map<Enum, Object> enumToValueMap = new HashMap<>();
    }

    private static Map<Class, EnumValueCache> enumcacheMap = new ConcurrentHashMap<>();

    private static EnumValueCache getEnumValueCache(Class targetClass) {
        EnumValueCache cmap = enumcacheMap.get(targetClass);
        if (cmap != null) {
            return cmap;
        }
        // The second lookup inside the lock keeps another thread from rebuilding a class that was
        // cached in the meantime.
        synchronized (enumcacheMap) {
            cmap = enumcacheMap.get(targetClass);
            if (cmap != null) {
                return cmap;
            }
            cmap = new EnumValueCache();
            try {
                Method mValues = targetClass.getMethod("values");   //会有警告，可以忽略
                Enum[] enarr = (Enum[]) mValues.invoke(null);
                Method mToDbValue = null;
                // getMethods returns public methods in no fixed order, so if several carry
                // @DbEnumValue, which one is used is not fixed.
                Method[] marr = targetClass.getMethods();
                //寻找@DbEnumValue注解的方法
                for (Method m : marr) {
                    DbEnumValue[] es = m.getAnnotationsByType(DbEnumValue.class);
                    if (es.length > 0) {
                        mToDbValue = m;
                        break;
                    }
                }
                for (Enum e : enarr) {
                    if (mToDbValue != null) {
                        Object obj = mToDbValue.invoke(e);
                        if (obj == null)
                            throw new BubbleException("@DbEnumValue注解的方法不能返回null！");
                        cmap.enumToValueMap.put(e, obj);
                        // Values are keyed by their toString in upper case; when two constants
                        // give the same key, the later one keeps it.
                        cmap.valueToEnumMap.put(obj.toString().toUpperCase(), e);
                    } else {
                        // Without the annotation both the name and the ordinal text are registered
                        // and enumToValueMap stays empty, so toDbValue always takes its fallback.
                        cmap.valueToEnumMap.put(e.name().toUpperCase(), e);
                        cmap.valueToEnumMap.put(String.valueOf(e.ordinal()), e);
                    }
                }
                // The entry is cached only after every constant succeeds; on any failure nothing
                // is stored, so the next call tries again.
                enumcacheMap.put(targetClass, cmap);
                log.debug("读取enum值成功！targetClass=" + targetClass + "; values=" + cmap);
                return cmap;
            } catch (Exception e) {
                throw new BubbleRunTimeException("读取enum值出错！targetClass=" + targetClass, e);
            }
        }
    }

    /**
     * 获取Enum的Db值对象
     * 若无@DbEnumValue注解，则对于int/long类型返回ordinal值，其余类型返回name值。
     *
     * @param target     枚举类对象
     * @param columnType 数据类型
     * @return Enum对应的Db值
     */
    public static Object toDbValue(Enum target, DbColumn.ColumnType columnType) {
        EnumValueCache cmap = getEnumValueCache(target.getClass());
        // For example, with enum {ACTIVE, CLOSED} and no annotation, CLOSED gives 1 for Int or
        // Long columns and "CLOSED" for any other type.
        Object revalue = cmap.enumToValueMap.get(target);
        if (revalue != null) {
            return revalue;
        }
        if (columnType == DbColumn.ColumnType.Int || columnType == DbColumn.ColumnType.Long) {
            return target.ordinal();
        } else {
            return target.name();
        }
    }

    public static Enum fromDbValue(String value, Class targetClass) {
        if (value == null)
            return null;
        EnumValueCache cmap = getEnumValueCache(targetClass);
        // With that same enum, "closed" and "1" both return CLOSED, and unknown text returns null.
        return cmap.valueToEnumMap.get(value.toUpperCase());
    }

}
