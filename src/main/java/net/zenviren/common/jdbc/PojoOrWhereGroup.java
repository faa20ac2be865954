/*
 * Or-condition group that offers the same named-parameter shortcuts as PojoAndWhere. Each method
 * adds the condition through the base group's or methods, using a RefValue named after the column,
 * and returns this group so calls can be chained.
 */
package net.zenviren.common.jdbc;

import java.util.function.Predicate;

import net.zenviren.common.jdbc.value.RefValue;

/**
 *  or条件组
 */
public class PojoOrWhereGroup<E> extends BaseOrWhereGroup<PojoOrWhereGroup<E>, E> {

    /**
     * endObj is handed to the base group along with the JdbcUtil.
     */
    PojoOrWhereGroup(JdbcUtil jdbcUtil, E endObj) {
        super(jdbcUtil, endObj);
    }

    /**
     * 条件参数名与字段名相同: columnName=:columnName
     */
    public PojoOrWhereGroup<E> orRefValueEQ(String columnName){
        // Each method here binds the value to a named parameter with the column's own name, for
        // example "age = :age".
        return orEQ(columnName, RefValue.of(columnName));
    }

    /**
     * Binds ":columnName" with the given operator instead of equality.
     */
    public PojoOrWhereGroup<E> orRefValue(String columnName, JdbcUtil.Operator optr) {
        return or(columnName, optr, RefValue.of(columnName));
    }

    public PojoOrWhereGroup<E> orRefValueIf(String columnName, JdbcUtil.Operator optr, Predicate<Object> predicate) {
        return orIf(columnName, optr, RefValue.of(columnName), predicate);
    }

    /**
     * The IfNotEmpty and IfNotNull variants pass the RefValue to the base group's matching
     * conditional methods.
     */
    public PojoOrWhereGroup<E> orRefValueIfNotEmpty(String columnName, JdbcUtil.Operator optr) {
        return orIfNotEmpty(columnName, optr, RefValue.of(columnName));
    }

    public PojoOrWhereGroup<E> orRefValueIfNotNull(String columnName, JdbcUtil.Operator optr) {
        return orIfNotNull(columnName, optr, RefValue.of(columnName));
    }

}
