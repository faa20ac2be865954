/*
 * Fluent and-conditions for builders. Every method adds one condition to the WhereConditionSet
 * from getWhereConditionSet() and returns what that set's end() gives, so calls chain on the owner
 * type T. The conditional variants pass a predicate along with the value, and isNotEmpty and
 * isNotNull are the predicates they use.
 */
package net.zenviren.common.jdbc;

import java.util.Arrays;
import java.util.Collection;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import net.zenviren.common.jdbc.value.InValue;

public interface IAndWhere<T,K extends BaseOrWhereGroup<K,T>> {

	public WhereConditionSet<T> getWhereConditionSet();

	public K orGroup();

	public default T andIfNotEmpty(String columnName,JdbcUtil.Operator optr,Object value) {
		return this.andIf(columnName, optr, value,IAndWhere::isNotEmpty);
	}

	public default T andIfNotNull(String columnName,JdbcUtil.Operator optr,Object value) {
		return this.andIf(columnName, optr, value,IAndWhere::isNotNull);
	}

	/**
	 * and() passes a null predicate, and every other column shorthand ends up here.
	 */
	public default T andIf(String columnName,JdbcUtil.Operator optr,Object value,Predicate<Object> predicate) {
		this.getWhereConditionSet().addWhere(columnName, optr, value, predicate);
		return this.getWhereConditionSet().end();
	}

	public default T and(String columnName,JdbcUtil.Operator optr,Object value) {
		return andIf(columnName, optr, value, null);
	}

	public default T andEQIfNotEmpty(String columnName,Object value) {
		return andIfNotEmpty(columnName, JdbcUtil.Operator.EQ, value);
	}

	public default T andEQIfNotNull(String columnName,Object value) {
		return andIfNotNull(columnName, JdbcUtil.Operator.EQ, value);
	}

	/**
	 * The null and not-null tests pass a null value, because the operator alone names the test.
	 */
	public default T andIsNull(String columnName) {
		return and(columnName, JdbcUtil.Operator.IsNull, null);
	}

	public default T andIsNotNull(String columnName) {
		return and(columnName, JdbcUtil.Operator.IsNotNull, null);
	}

	public default T andEQ(String columnName,Object value) {
		return and(columnName, JdbcUtil.Operator.EQ, value);
	}

	public default T andNE(String columnName,Object value) {
		return and(columnName, JdbcUtil.Operator.NE, value);
	}

	public default T andLT(String columnName,Object value) {
		return and(columnName, JdbcUtil.Operator.LT, value);
	}

	public default T andLE(String columnName,Object value) {
		return and(columnName, JdbcUtil.Operator.LE, value);
	}

	public default T andGT(String columnName,Object value) {
		return and(columnName, JdbcUtil.Operator.GT, value);
	}

	public default T andGE(String columnName,Object value) {
		return and(columnName, JdbcUtil.Operator.GE, value);
	}

	public default T andLike(String columnName,Object value) {
		return and(columnName, JdbcUtil.Operator.BothLike, value);
	}

	public default T andIn(String columnName,Object value) {
		return and(columnName, JdbcUtil.Operator.In, value);
	}

	public default T andNotIn(String columnName,Object value) {
		return and(columnName, JdbcUtil.Operator.NotIn, value);
	}

	public default T andSql(String sql,Object...value) {
		return this.andSqlIf(null, sql, value);
	}

	/**
	 * The varargs array becomes a fixed-size List in the same order before it goes to the
	 * condition set.
	 */
	public default T andSqlIf(BiPredicate<Integer, Object> predicate,String sql,Object...value) {
		this.getWhereConditionSet().addWhere(sql, Arrays.asList(value), predicate);
		return this.getWhereConditionSet().end();
	}

	/**
	 * The predicate ignores its Integer argument and tests only the value.
	 */
	public default T andSqlIfNotEmpty(String sql,Object...value) {
		return this.andSqlIf((i,v)->IAndWhere.isNotEmpty(v), sql, value);
	}

	public default T andSqlIfNotNull(String sql,Object...value) {
		return this.andSqlIf((i,v)->IAndWhere.isNotNull(v), sql, value);
	}

	/**
	 * Returns false for null, an InValue with an empty value list, an empty Collection or a
	 * zero-length String. Everything else returns true, so " ", 0 and an empty array all count as
	 * not empty.
	 */
	public static boolean isNotEmpty(Object value) {
		if(value==null) {
			return false;
		}
		if(value instanceof InValue) {
			InValue iv=(InValue) value;
			if(iv.getValueList().isEmpty()) {
				return false;
			}else {
				return true;
			}
		}else if(value instanceof Collection) {
			Collection vlist=(Collection) value;
			if(vlist.isEmpty()) {
				return false;
			}else {
				return true;
			}
		}else if(value instanceof String) {
			if(value.toString().length()==0) {
				return false;
			}else {
				return true;
			}
		}else {
			return true;
		}
	}

	/**
	 * Only null is rejected; empty strings and collections pass.
	 */
	public static boolean isNotNull(Object value) {
		if(value==null) {
			return false;
		}else {
			return true;
		}
	}
}
