/*
 * Resolves the table name for a pojo in three steps. A supplier set on the executer wins when it
 * returns non-null. Otherwise the annotation's supplier class is asked, and the annotation's value
 * is the last fallback. Supplier classes named in the annotation are created once and kept in a
 * shared map.
 */
package net.zenviren.common.jdbc;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * 用来管理数据库表的@DbTable设置
 *  1.管理DbTable@supplier属性配置的Supplier实现类实例的创建
 *  2.拿到最终的表名
 */
public class DbTableManager {

    private static DbTableManager mgr=new DbTableManager();
    private DbTableManager(){
    }

    public static DbTableManager getInstance(){
        return mgr;
    }

    /**
     * Keyed by the supplier's class name, so each custom supplier class is created once and reused
     * by every later call.
     */
    private Map<String, Supplier<String>> spMap=new ConcurrentHashMap<>();
    /**
     * 获取数据库表名；
     * @param table 注解设置
     * @param dbTableNameSupplier 可通过set方法手动设置的{@link DbTableNameSupplier}
     * @return data base table name
     * @throws Exception
     */
    public String getTableName(DbTable table, DbTableNameSupplier dbTableNameSupplier) throws Exception {

        if (dbTableNameSupplier!=null){
            String reTableName = dbTableNameSupplier.get();
            if (reTableName != null) {
                return reTableName;
            }
        }

        Objects.requireNonNull(table,"DbTable不能为null！");
        Class<? extends Supplier<String>> c = table.supplier();
        if(c.equals(DbTableNameSupplier.class)){
            return table.value();
        }
        String cn = c.getName();
        Supplier<String> obj = spMap.get(cn);
        if(obj==null){
            // newInstance() needs an accessible no-arg constructor, and any failure propagates to
            // the caller as the declared Exception.
            obj=c.newInstance();
            spMap.put(cn,obj);
        }
        String tableName = obj.get();
        // A custom supplier returning null or "" falls back to value(), while the manual supplier
        // above has any non-null result, even "", used as the name.
        if(tableName == null || tableName.isEmpty()) {
            return table.value();
        }else {
            return tableName;
        }
    }




}
