/*
 * Holds the mapped properties of one class and indexes them by column name and by field name, both
 * through LinkedIgnoreCaseMap. The constructor analyses the class once. It takes the DbTable
 * annotation from the class, or else from tableCls. It then scans the class and each superclass
 * below Object, records the id column and builds both indexes. Lookups by name try column names
 * before field names.
 */
package net.zenviren.common.jdbc;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.zenviren.common.entity.Result;
import net.zenviren.common.util.LinkedIgnoreCaseMap;

/**
 * 单字段集合配置
 */
public class PojoFieldConfigSet<T> {
    private List<PojoFieldConfig<T>> pojoFieldList = null;
    private LinkedIgnoreCaseMap<PojoFieldConfig<T>> columnMap = null;
    private Class<T> pojoClass;
    /**
     * A field name maps to a list because SubClass nesting can put fields with the same name at
     * different levels.
     */
    private LinkedIgnoreCaseMap<List<PojoFieldConfig<T>>> fieldMap = null;

    private String idColumnName = null;
    private DbTable dbTableConfig = null;


    /**
     * 是否唯一ColumnName
     */
    private boolean uniqueColumnName = true;

    /**
     * VO类时指定其对应的DB表类，pojo类没有@DbTable注解时从该类获取
     */
    private Class<?> tableCls;

    PojoFieldConfigSet(Class<T> pojoCls, boolean uniqueColumnName, Class<?> tableCls) {
        this.pojoClass = pojoCls;
        this.uniqueColumnName = uniqueColumnName;
        this.tableCls = tableCls;
        try {
            analysePojoField();
        } catch (Exception e) {
            // A failed analysis is rethrown with the class and both arguments attached, so the
            // cache never holds a half-built set.
            throw new JdbcUtilException("analysePojoField\u51fa\u9519\uff01pojoCls=" + pojoCls + "; uniqueColumnName=" + uniqueColumnName + "; tableCls=" + tableCls, e);
        }
    }

    private void analysePojoField() {
        pojoFieldList = new ArrayList<>();

        dbTableConfig = pojoClass.getAnnotation(DbTable.class);
        if (dbTableConfig == null && tableCls != null) {
            dbTableConfig = tableCls.getAnnotation(DbTable.class);
        }
        Optional<DbTable> dbTable = Optional.ofNullable(dbTableConfig);

        Class<?> tcls = pojoClass;
        Result idColumnNameResult = Result.ofNull();
        // Each level starts with an empty parent chain. Subclass fields come first in the list,
        // ahead of their superclasses' fields.
        for (; tcls != null && !tcls.equals(Object.class); tcls = tcls.getSuperclass()) {
            PojoAnalyseCache.analysePojoSelfField(tcls, dbTable, new ArrayList<PojoFieldConfig.FieldAndMethod>(), pojoFieldList, idColumnNameResult);
        }

        if (idColumnNameResult.get() != null) {
            idColumnName = idColumnNameResult.getString();
        }

        columnMap = new LinkedIgnoreCaseMap<>();
        fieldMap = new LinkedIgnoreCaseMap<>();
        for (PojoFieldConfig<T> conf : pojoFieldList) {
            // With uniqueness off, a repeated column name is put again rather than rejected, while
            // pojoFieldList keeps every config.
            if (uniqueColumnName && columnMap.containsKey(conf.getColumnName())) {
                throw new RuntimeException("ColumnName\u91cd\u590d\uff01columnName=" + conf.getColumnName() + "; cls=" + pojoClass.getName());
            }
            columnMap.put(conf.getColumnName(), conf);

            String fieldName = conf.getFieldName();
            List<PojoFieldConfig<T>> list = fieldMap.get(fieldName);
            if (list == null) {
                list = new ArrayList<>();
                fieldMap.put(fieldName, list);
            }
            list.add(conf);
        }
    }

    /**
     * 获得@DbId字段的字段名，如果对象没有@DbId抛出异常
     */
    public String getRequiredIdColumnName() {
        if (idColumnName == null) {
            // Thrown when no scanned field carried @DbId.
            throw new JdbcUtilException("\u5bf9\u8c61\u6ca1\u6709\u914d\u7f6e@DbId\u6ce8\u89e3\uff01cls=" + pojoClass.getName());
        }
        return idColumnName;
    }

    /**
     * 获得@DbId字段的字段名，如果对象没有@DbId返回null
     */
    public String getIdColumnName() {
        return idColumnName;
    }

    /**
     * 获得id字段名配置
     */
    public PojoFieldConfig<T> getIdPojoFieldConfig() {
        if (idColumnName != null) {
            // The id config is found through its column name, not its field name.
            return getConfigByColumn(idColumnName);
        }
        return null;
    }

    public DbTable getDbTableConfig() {
        return dbTableConfig;
    }

    /**
     * 获得@DbId字段的属性名，如果对象没有@DbId抛出异常
     */
    public String getRequiredIdFieldName() {
        PojoFieldConfig<T> idConf = getRequiredIdColumnConfig();
        return idConf.getFieldName();
    }

    /**
     * 获得@DbId字段的信息，如果对象没有@DbId抛出异常
     */
    public PojoFieldConfig<T> getRequiredIdColumnConfig() {
        return getConfigByColumn(getRequiredIdColumnName());
    }

    /**
     * 根据列名取得配置
     */
    public PojoFieldConfig<T> getConfigByColumn(String columnName) {
        return columnMap.get(columnName);
    }

    /**
     * 根据字段名取得列名配置（唯一的），如果出现fieldName重复，则抛出异常，
     */
    public PojoFieldConfig<T> getSingleConfigByField(String fieldName) {
        List<PojoFieldConfig<T>> list = fieldMap.get(fieldName);
        // An unknown field gives null. More than one config, such as the same name at two nesting
        // levels, throws below.
        if (list == null) {
            return null;
        } else if (list.size() == 1) {
            // A field name that is another field's column name is ambiguous and is rejected.
            // getSingleConfigByColumnOrField matches the column first, so it never reaches this
            // case.
            if (containsColumnName(fieldName) && getConfigByColumn(fieldName) != list.get(0)) {
                throw new RuntimeException("getSingleConfigByField\u51fa\u73b0FieldName\u4e0eColumnName\u91cd\u590d\uff01FieldName=" + fieldName);
            }
            return list.get(0);
        } else {
            throw new RuntimeException("getSingleConfigByField\u51fa\u73b0FieldName\u91cd\u590d\uff01FieldName=" + fieldName);
        }
    }

    public boolean containsColumnName(String columnName) {
        return columnMap.containsKey(columnName);
    }

    /**
     * 根据字段名或列名取得列名配置（唯一的），优先匹配ColumnName，再匹配FieldName；如果出现fieldName重复，则抛出异常，
     */
    public PojoFieldConfig<T> getSingleConfigByColumnOrField(String name) {
        PojoFieldConfig<T> conf = getConfigByColumn(name);
        if (conf == null) {
            conf = getSingleConfigByField(name);
        }
        return conf;
    }

    /**
     * 将fieldName或columnName标识转换为columnName；如果没有匹配的字段，则返回参数原值
     */
    public String convertToColumnName(String name) {
        PojoFieldConfig<T> pfc = getSingleConfigByColumnOrField(name);
        if (pfc == null) {
            // An unmatched name is returned unchanged, so a call with an unknown name passes it
            // through instead of failing.
            return name;
        }
        return pfc.getColumnName();
    }


    public boolean containsFieldName(String fieldName) {
        return fieldMap.containsKey(fieldName);
    }

    public List<PojoFieldConfig<T>> getAllConfigList(int version) {
        if (version == 0) {
            // Version 0 returns the internal list itself, so callers must not modify it; any other
            // version builds a new filtered list.
            return pojoFieldList;
        } else {
            List<PojoFieldConfig<T>> list = new ArrayList<>();
            for (PojoFieldConfig<T> pfc : pojoFieldList) {
                if (pfc.isIgnore(version)) {
                    continue;
                }
                list.add(pfc);
            }
            return list;
        }
    }

    public Class<T> getPojoClass() {
        return pojoClass;
    }
}
