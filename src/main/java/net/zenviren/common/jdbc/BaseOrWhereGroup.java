/*
 * Fluent builder that collects conditions added through its or* methods and then hands control
 * back to an enclosing builder. Each method appends one WhereCondition to a shared list in call
 * order and returns this cast to T, so subclasses can keep chaining their own methods; endOrGroup
 * then returns the enclosing object E to resume the outer chain. Column-based methods all funnel
 * into orIf and raw SQL methods into orSqlIf, each storing an optional predicate with its
 * condition.
 */
package net.zenviren.common.jdbc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

public abstract class BaseOrWhereGroup<T, E> {
    /**
     * Conditions kept in insertion order; the list is exposed live through getOrWherelist, so
     * readers see later additions too.
     */
    private List<WhereCondition> wclist = new ArrayList<>();
    private JdbcUtil jdbcUtil;
    /**
     * Object handed back by endOrGroup; set only by the constructor.
     */
    private E endObj = null;

    /**
     * Package-private, so any subclass must live in this package to call it.
     */
    BaseOrWhereGroup(JdbcUtil jdbcUtil, E endObj) {
        this.jdbcUtil = jdbcUtil;
        this.endObj = endObj;
    }

    List<WhereCondition> getOrWherelist() {
        return this.wclist;
    }

    JdbcUtil getJdbcUtil() {
        return this.jdbcUtil;
    }

    public T or(String columnName, JdbcUtil.Operator optr, Object value) {
        return this.orIf(columnName, optr, value, null);
    }

    /**
     * The predicate is handed to WhereCondition unevaluated; or passes null for it.
     */
    public T orIf(String columnName, JdbcUtil.Operator optr, Object value, Predicate<Object> predicate) {
        this.wclist.add(new WhereCondition(this.jdbcUtil, columnName, optr, value, predicate));
        // Unchecked cast: correct only when T is the concrete subclass type, otherwise the
        // ClassCastException surfaces at the caller's assignment.
        return (T) this;
    }

    public T orIfNotEmpty(String columnName, JdbcUtil.Operator optr, Object value) {
        return this.orIf(columnName, optr, value, IAndWhere::isNotEmpty);
    }

    public T orIfNotNull(String columnName, JdbcUtil.Operator optr, Object value) {
        return this.orIf(columnName, optr, value, IAndWhere::isNotNull);
    }

    public T orEQIfNotEmpty(String columnName, Object value) {
        return this.orIfNotEmpty(columnName, JdbcUtil.Operator.EQ, value);
    }

    public T orEQIfNotNull(String columnName, Object value) {
        return this.orIfNotNull(columnName, JdbcUtil.Operator.EQ, value);
    }

    public T orIsNull(String columnName) {
        return this.or(columnName, JdbcUtil.Operator.IsNull, null);
    }

    public T orIsNotNull(String columnName) {
        return this.or(columnName, JdbcUtil.Operator.IsNotNull, null);
    }

    public T orEQ(String columnName, Object value) {
        return this.or(columnName, JdbcUtil.Operator.EQ, value);
    }

    public T orNE(String columnName, Object value) {
        return this.or(columnName, JdbcUtil.Operator.NE, value);
    }

    public T orLT(String columnName, Object value) {
        return this.or(columnName, JdbcUtil.Operator.LT, value);
    }

    public T orLE(String columnName, Object value) {
        return this.or(columnName, JdbcUtil.Operator.LE, value);
    }

    public T orGT(String columnName, Object value) {
        return this.or(columnName, JdbcUtil.Operator.GT, value);
    }

    public T orGE(String columnName, Object value) {
        return this.or(columnName, JdbcUtil.Operator.GE, value);
    }

    public T orLike(String columnName, Object value) {
        // Like here maps to the BothLike operator.
        return this.or(columnName, JdbcUtil.Operator.BothLike, value);
    }

    public T orIn(String columnName, Object value) {
        return this.or(columnName, JdbcUtil.Operator.In, value);
    }

    public T orNotIn(String columnName, Object value) {
        return this.or(columnName, JdbcUtil.Operator.NotIn, value);
    }

    public T orSql(String sql, Object... value) {
        return this.orSqlIf(null, sql, value);
    }

    /**
     * Varargs become a fixed-size list view via Arrays.asList; with no values it is empty, while
     * an explicit null array makes Arrays.asList throw NullPointerException.
     */
    public T orSqlIf(BiPredicate<Integer, Object> predicate, String sql, Object... value) {
        this.getOrWherelist().add(new WhereCondition(this.getJdbcUtil(), sql, Arrays.asList(value), predicate));
        return (T) this;
    }

    public T orSqlIfNotEmpty(String sql, Object... value) {
        // The Integer argument is ignored; only the Object is tested by IAndWhere.isNotEmpty.
        return this.orSqlIf((i, v) -> {
            return IAndWhere.isNotEmpty(v);
        }, sql, value);
    }

    public T orSqlIfNotNull(String sql, Object... value) {
        // As above, the Integer argument is ignored and only the Object is tested, here by
        // IAndWhere.isNotNull.
        return this.orSqlIf((i, v) -> {
            return IAndWhere.isNotNull(v);
        }, sql, value);
    }

    /**
     * Returns the enclosing builder given at construction; further or* calls on this group after
     * it still add to the same list.
     */
    public E endOrGroup() {
        return this.endObj;
    }
}
