/*
 * Keeps one PojoFieldConfigSet per class in a process-wide singleton and builds each set the first
 * time its class is requested. It also holds the reflective scan that a set's construction runs
 * once for each class in a hierarchy. The scan matches each declared field to a getter and a
 * setter by lower-cased name and turns each matched pair into a PojoFieldConfig. For fields marked
 * SubClass it descends into the field's type, so that type's members become columns reached
 * through a chain of parent getters. The first @DbId field found records the id column in a shared
 * Result.
 */
package net.zenviren.common.jdbc;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.zenviren.common.entity.Result;

/**
 * Pojo类扫描缓存
 * <p>
 *   { @link net.zenviren.common.jdbc.PojoFieldConfigSet }
 */
public class PojoAnalyseCache {

    private static PojoAnalyseCache cache = new PojoAnalyseCache();
    /**
     * The map is keyed by class alone, so the uniqueColumnName and tableCls of the first request
     * for a class fix its set, and later requests with other arguments receive that same set.
     */
    private Map<Class<?>, PojoFieldConfigSet<?>> amap = new ConcurrentHashMap<>();

    private PojoAnalyseCache() {
    }


    public static PojoAnalyseCache getInstance() {
        return cache;
    }

    /**
     * 获得类的字段配置
     */
    public <T> PojoFieldConfigSet<T> getPojoFieldConfigSet(Class<T> pojoCls) {
        // Defaults to requiring unique column names and to having no separate table class.
        return getPojoFieldConfigSet(pojoCls, true, null);
    }

    public <T> PojoFieldConfigSet<T> getPojoFieldConfigSet(Class<T> pojoCls, boolean uniqueColumnName, Class<?> tableCls) {
        // Lock-free fast path; only a miss takes the lock, and the second lookup inside it stops
        // two threads from both building a set for the same class.
        PojoFieldConfigSet<T> re = (PojoFieldConfigSet<T>) amap.get(pojoCls);
        if (re == null) {
            synchronized (amap) { //确保新的PojoFieldConfigSet生成没有重复
                re = (PojoFieldConfigSet<T>) amap.get(pojoCls);
                if (re == null) {
                    // The constructor runs the whole analysis here; if it throws, put is never
                    // reached, so a failing class is not cached and the next request tries again.
                    re = new PojoFieldConfigSet(pojoCls, uniqueColumnName, tableCls);
                    amap.put(pojoCls, re);
                }
            }
        }
        return re;
    }

    /**
     * 扫描类中属性和子类属性的配置
     *
     * @param parentFields 父类属性配置
     */
    static <T> void analysePojoSelfField(Class<?> pojoClass, Optional<DbTable> dbTable, List<PojoFieldConfig.FieldAndMethod> parentFields, List<PojoFieldConfig<T>> pojoFieldList, Result idColumnName) {
        // Fields and methods both come from getDeclared*, so a field is matched only to accessors
        // declared in the same class, never to inherited ones.
        Field[] farr = pojoClass.getDeclaredFields();
        Method[] marr = pojoClass.getDeclaredMethods();
        Map<String, Method> methodMap = new HashMap<>();
        for (Method m : marr) {
            String name = m.getName();
            String key = null;
            // Getters are keyed by name alone, while setters add "*" and the parameter type, so
            // setAge(int) becomes "setage*int" and overloads with other parameter types get
            // distinct keys.
            if (name.startsWith("is") && m.getParameterTypes().length == 0) {
                key = name;
            } else if (name.startsWith("get") && m.getParameterTypes().length == 0) {
                key = name;
            } else if (name.startsWith("set") && m.getParameterTypes().length == 1) {
                key = name + "*" + m.getParameterTypes()[0].getName();
            }
            if (key != null) {
                // A bridge method repeats a getter of the same name, which is no clash.
                if (methodMap.containsKey(key.toLowerCase()) && !m.isBridge()) {
                    throw new RuntimeException("get/set\u65b9\u6cd5\u51fa\u73b0\u91cd\u590d\uff0c\u5ffd\u7565\u4e86\u5927\u5c0f\u5199\uff01method=" + m.getName());
                }
                methodMap.put(key.toLowerCase(), m);
            }
        }

        DbTrim clsTrim = pojoClass.getAnnotation(DbTrim.class);

        for (Field f : farr) {
            String getKey = null;
            // Only primitive boolean looks for an "is" getter; a Boolean field needs "get". A
            // boolean field "active" looks up "isactive".
            if (f.getType() == boolean.class) {
                getKey = "is" + f.getName().toLowerCase();
            } else {
                getKey = "get" + f.getName().toLowerCase();
            }
            Method getMethod = methodMap.get(getKey);
            if (getMethod != null) { //get方法存在
                // The setter must take exactly the field's type: an int field "count" needs
                // "setcount*int", so a setter taking Integer does not match and the field is
                // skipped.
                String setKey = "set" + f.getName() + "*" + f.getType().getName();
                setKey = setKey.toLowerCase();
                Method setMethod = methodMap.get(setKey);
                if (setMethod != null) { //set方法存在
                    DbColumn config = f.getAnnotation(DbColumn.class);
                    PojoFieldConfig<T> pfc = null;
                    if (config == null) {
                        pfc = new PojoFieldConfig(new PojoFieldConfig.FieldAndMethod(f, getMethod, setMethod), parentFields, null, dbTable);
                    } else {
                        // An ignored field gets no config, cannot become the id and is not
                        // descended into.
                        if (config.ignore()) {
                            continue;
                        }
                        // A SubClass field gets no config of its own, so pfc stays null and it is
                        // neither listed nor eligible as id. Only its type's own declared fields
                        // are scanned, not that type's superclasses.
                        if (config.columnType() == DbColumn.ColumnType.SubClass) {
                            // Copying the chain keeps sibling SubClass fields from sharing one
                            // list.
                            List<PojoFieldConfig.FieldAndMethod> newParents = new ArrayList<>();
                            newParents.addAll(parentFields);
                            newParents.add(new PojoFieldConfig.FieldAndMethod(f, getMethod, setMethod));
                            analysePojoSelfField(f.getType(), dbTable, newParents, pojoFieldList, idColumnName);
                        } else {
                            pfc = new PojoFieldConfig(new PojoFieldConfig.FieldAndMethod(f, getMethod, setMethod), parentFields, config, dbTable);
                        }
                    }

                    if (pfc != null) {
                        // A field-level DbTrim overrides the class-level one; with neither,
                        // trimming stays off.
                        DbTrim ftrim = f.getAnnotation(DbTrim.class);
                        if (ftrim != null) { //如果字段配置有DbTrim注解，优先使用字段配置
                            pfc.setTrimEnabled(ftrim.value());
                        } else if (clsTrim != null) { //如果类配置有DbTrim注解
                            pfc.setTrimEnabled(clsTrim.value());
                        }
                        pojoFieldList.add(pfc);
                    }

                    DbId dbid = f.getAnnotation(DbId.class);
                    // Only the first @DbId wins. The caller scans a subclass before its
                    // superclasses, so an id declared lower in the hierarchy takes precedence.
                    if (dbid != null && pfc != null && idColumnName.get() == null) {
                        idColumnName.set(pfc.getColumnName());
                    }
                }
            }
        }
    }

}
