/*
 * Collects the AND conditions and OR groups of one statement. Both lists are created on first use,
 * so their getters return null until something is added. endObj is handed back by end() to
 * continue a fluent chain on the owner.
 */
package net.zenviren.common.jdbc;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

public class WhereConditionSet<T> {
	/**
	 * Null until the first addWhere, so readers must handle null.
	 */
	private List<WhereCondition> andWhereList = null;
	private List<BaseOrWhereGroup> orWhereList = null;
	private JdbcUtil jdbcUtil;
	private T endObj;

	WhereConditionSet(JdbcUtil jdbcUtil, T endObj) {
		this.jdbcUtil = jdbcUtil;
		this.endObj = endObj;
	}

	void addWhere(String columnName, JdbcUtil.Operator optr, Object value, Predicate<Object> predicate) {
		if (andWhereList == null) {
			andWhereList = new ArrayList<>();
		}
		WhereCondition wc = new WhereCondition(jdbcUtil, columnName, optr, value, predicate);
		andWhereList.add(wc);
	}

	void addWhere(String sql, List<Object> value, BiPredicate<Integer, Object> biPredicate) {
		if (andWhereList == null) {
			andWhereList = new ArrayList<>();
		}
		WhereCondition wc = new WhereCondition(jdbcUtil, sql, value, biPredicate);
		andWhereList.add(wc);
	}

	List<WhereCondition> getAndWhereList() {
		return andWhereList;
	}

	void addOrWhereGroup(BaseOrWhereGroup orGroup) {
		if (orWhereList == null) {
			orWhereList = new ArrayList<>();
		}
		orWhereList.add(orGroup);
	}

	/**
	 * The group is registered before it is returned, so conditions added to it later still count;
	 * it receives the same endObj.
	 */
	PojoOrWhereGroup<T> buildOrWhereGroup() {
		PojoOrWhereGroup<T> og = new PojoOrWhereGroup<T>(jdbcUtil, this.endObj);
		addOrWhereGroup(og);
		return og;
	}

	List<BaseOrWhereGroup> getOrWhereList() {
		return orWhereList;
	}

	T end() {
		return endObj;
	}

}
