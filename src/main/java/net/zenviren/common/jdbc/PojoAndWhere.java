/*
 * Adds shortcuts to the and-condition builder: conditions that bind a named parameter equal to the
 * column name, a deleted-flag filter, and conditions derived from a value object's fields. andByVO
 * reads the value object's field configs from PojoAnalyseCache, with this builder's pojo class as
 * the table class. It keeps only columns that pass the filter and exist in the pojo, and adds one
 * condition per column using the operator configured on that field.
 */
package net.zenviren.common.jdbc;

import java.util.List;
import java.util.function.Predicate;

import net.zenviren.common.jdbc.value.RefValue;

/**
 * Pojo的and条件
 */
public interface PojoAndWhere<E> extends IAndWhere<E, PojoOrWhereGroup<E>> {
    PojoFieldConfigSet getPojoFieldConfigSet();

    /**
     * 条件参数名与字段名相同: columnName=:columnName
     */
    default E andRefValueEQ(String columnName) {
        return andEQ(columnName, RefValue.of(columnName));
    }

    default E andRefValue(String columnName, JdbcUtil.Operator optr) {
        return and(columnName, optr, RefValue.of(columnName));
    }

    default E andRefValueIf(String columnName, JdbcUtil.Operator optr, Predicate<Object> predicate) {
        return andIf(columnName, optr, RefValue.of(columnName), predicate);
    }

    default E andRefValueIfNotEmpty(String columnName, JdbcUtil.Operator optr) {
        return andIfNotEmpty(columnName, optr, RefValue.of(columnName));
    }

    default E andRefValueIfNotNull(String columnName, JdbcUtil.Operator optr) {
        return andIfNotNull(columnName, optr, RefValue.of(columnName));
    }

    /**
     * 非已删除
     */
    default E andNotDeleted() {
        // Matches rows whose configured delete-flag column equals 0.
        return andEQ(JdbcUtil.getJdbcConfig().getDeleteFlagColumn(), 0);
    }

    /**
     * 用对象字段where (简单用法)
     */
    default E andByVOIfNotEmpty(Object vo) {
        return andByVO(vo, ColumnSet.all().ifNotEmpty());
    }

    /**
     * 用对象字段where (完整用法)
     * @param vo 数据对象
     * @param colFilter 过滤器
     * @param <V> 数据对象类型
     */
    default <V> E andByVO(V vo, ColumnSet colFilter) {
        // Version 0 turns off version filtering, because getAllConfigList then returns every
        // config.
        return andByVO(vo, colFilter, 0);
    }

    default <V> E andByVO(V vo, ColumnSet colFilter, int version) {
        if (vo == null) {
            // A null object adds no condition and simply ends the set.
            return getWhereConditionSet().end();
        }

        //解析Pojo类字段配置
        try {
            // Column names need not be unique here, so several fields may map to one column. The
            // pojo class supplies the DbTable annotation when the value object has none.
            PojoFieldConfigSet<V> voConfSet = PojoAnalyseCache.getInstance().getPojoFieldConfigSet((Class<V>) vo.getClass(), false, getPojoFieldConfigSet().getPojoClass());

            List<PojoFieldConfig<V>> allCols = voConfSet.getAllConfigList(version);

            for (PojoFieldConfig<V> pfc : allCols) {
                if (!colFilter.contains(pfc, voConfSet)) {
                    continue;
                }
                // The lookup ignores case, so a value-object column "USER_ID" matches a pojo
                // column "user_id".
                if (this.getPojoFieldConfigSet().getConfigByColumn(pfc.getColumnName())==null){ //pojo类中没有该列时跳过
                    continue;
                }
                JdbcUtil.Operator optr = pfc.getOperator();
                // The value is null when any enclosing sub-object along the getter chain is null,
                // and the predicate sees that null.
                Object value = pfc.getValue(vo);
                if (colFilter.getPredicate()!=null){
                    boolean b = colFilter.getPredicate().test(value);
                    if (!b){
                        continue;
                    }
                }
                // IsNull and IsNotNull take no value, so the value read above is not passed to
                // them.
                switch (optr){
                    case IsNull:
                        andIsNull(pfc.getColumnName());
                        break;
                    case IsNotNull:
                        andIsNotNull(pfc.getColumnName());
                        break;
                    default:
                        and(pfc.getColumnName(), optr, value);
                        break;
                }
            }
        } catch (Exception e) {
            // Every failure, whether reflective or from building a condition, is rethrown wrapped
            // in JdbcUtilException.
            throw new JdbcUtilException("andByVO\u51fa\u9519\uff01", e);
        }
        return getWhereConditionSet().end();
    }


}
