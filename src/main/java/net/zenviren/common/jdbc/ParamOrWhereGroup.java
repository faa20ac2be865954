/*
 * OR-group builder for parameterized SQL. Its extra methods wrap a reference name with RefValue.of
 * and then delegate to the inherited or, orEQ, orIf, orIfNotEmpty and orIfNotNull. The condition
 * therefore carries a named reference instead of a literal value.
 */
package net.zenviren.common.jdbc;

import java.util.function.Predicate;

import net.zenviren.common.jdbc.value.RefValue;

public class ParamOrWhereGroup<E> extends BaseOrWhereGroup<ParamOrWhereGroup<E>, E> {
    /**
     * endObj is passed to the base class as the object the group chains back to.
     */
    ParamOrWhereGroup(JdbcUtil jdbcUtil, E endObj) {
        super(jdbcUtil, endObj);
    }

    public ParamOrWhereGroup<E> orRefValueEQ(String columnName, String refName) {
        return orEQ(columnName, RefValue.of(refName));
    }

    public ParamOrWhereGroup<E> orRefValue(String columnName, JdbcUtil.Operator optr, String refName) {
        return or(columnName, optr, RefValue.of(refName));
    }

    public ParamOrWhereGroup<E> orRefValueIf(String columnName, JdbcUtil.Operator optr, String refName, Predicate<Object> predicate) {
        return orIf(columnName, optr, RefValue.of(refName), predicate);
    }

    public ParamOrWhereGroup<E> orRefValueIfNotEmpty(String columnName, JdbcUtil.Operator optr, String refName) {
        return orIfNotEmpty(columnName, optr, RefValue.of(refName));
    }

    public ParamOrWhereGroup<E> orRefValueIfNotNull(String columnName, JdbcUtil.Operator optr, String refName) {
        return orIfNotNull(columnName, optr, RefValue.of(refName));
    }
}
