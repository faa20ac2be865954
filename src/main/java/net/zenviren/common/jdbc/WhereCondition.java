/*
 * Turns one WHERE predicate into an SQL fragment and appends its bound parameters to a
 * caller-supplied list. A condition is either a column, operator and value triple, or a raw SQL
 * fragment with an ordered value list; a non-null sql field selects the raw form. Both toSql
 * overloads resolve values through toRealValue, which unwraps ColumnTypeValue, resolves RefValue
 * from named parameters or from a where object, runs the optional predicate and adds LIKE
 * wildcards. buildSql then registers the parameter and returns the fragment. A null Result means a
 * predicate rejected a value and no fragment was produced.
 */
package net.zenviren.common.jdbc;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import net.zenviren.common.entity.BoolStrObj;
import net.zenviren.common.entity.Result;
import net.zenviren.common.jdbc.value.ColumnTypeValue;
import net.zenviren.common.jdbc.value.RefValue;
import net.zenviren.common.util.TimeUtil;

public class WhereCondition {

	private JdbcUtil jdbcUtil;
	private String columnName;
	private JdbcUtil.Operator optr;
	private Object orgValue;
	/**
	 * Set as a side effect of getRealValue and read by the object-based toSql right after that
	 * call, so that call must come first.
	 */
	private boolean isRefName;
	private Predicate<Object> predicate;

	private String sql;
	private List<Object> orgValueList;
	private BiPredicate<Integer, Object> biPredicate;

	WhereCondition(JdbcUtil jdbcUtil, String columnName, JdbcUtil.Operator optr, Object value, Predicate<Object> predicate) {
		this.jdbcUtil = jdbcUtil;
		this.columnName = columnName;
		this.optr = optr;
		this.orgValue = value;
		this.predicate = predicate;
	}

	WhereCondition(JdbcUtil jdbcUtil, String sql, List<Object> valueList, BiPredicate<Integer, Object> biPredicate) {
		this.jdbcUtil = jdbcUtil;
		this.sql = sql;
		this.orgValueList = valueList;
		this.biPredicate = biPredicate;
	}

	/**
	 * Returns null only when the predicate rejects the value; otherwise bool tells whether the
	 * value came from a RefValue and object holds the resolved value. A RefValue is looked up in
	 * npsql when npsql is given; otherwise pfcset and whereobj are both required.
	 */
	private static BoolStrObj toRealValue(Object value, SqlAndParamValues npsql, PojoFieldConfigSet pfcset, Object whereobj,
			JdbcUtil.Operator optr, Predicate<Object> predicate) throws Exception {
		boolean isRefName = false;
		if (value instanceof ColumnTypeValue) {
			ColumnTypeValue ctValue = (ColumnTypeValue) value;
			value = ctValue.getValue();
		}
		if (value instanceof RefValue) {
			isRefName = true;
			String name = ((RefValue) value).getName();
			if (npsql != null) {
				value = npsql.getNameParam(name);
			} else {
				try {
					Objects.requireNonNull(whereobj, "获取RefName的实际值出错，whereObj不能为NULL！name=" + name);
					PojoFieldConfig pfc = pfcset.getSingleConfigByColumnOrField(name);
					Objects.requireNonNull(pfc, "取RefValue值时，ColumnName或者FieldName=" + name + "在对象中没有定义！");
					value = pfc.getValue(whereobj);

				} catch (Exception e) {
					throw new JdbcUtilException("获取RefName的实际值出错！name=" + name, e);
				}
			}
		}
		// The predicate sees the resolved value before any wildcard is added.
		if (predicate != null) {
			boolean b = predicate.test(value);
			if (!b) {
				return null;
			}
		}
		// Null values get no wildcards; for example "ab" becomes "%ab" with LeftLike, "ab%" with
		// RightLike and "%ab%" with BothLike.
		if (value != null && optr != null) {
			switch (optr) {
			case LeftLike:
				value = "%" + value.toString();
				break;
			case RightLike:
				value = value.toString() + "%";
				break;
			case BothLike:
				value = "%" + value.toString() + "%";
				break;
			default:
				break;
			}
		}
		// In and NotIn values are checked here, and a failed check is rethrown as
		// JdbcUtilException with the value.
		if (optr == JdbcUtil.Operator.In || optr == JdbcUtil.Operator.NotIn) {
			try {
				ParamValueInfo.checkIsInValue(value);
			} catch (Exception e) {
				throw new JdbcUtilException("checkIsInValue出错！value=" + value, e);
			}
		}
		return new BoolStrObj(isRefName, "", value);
	}

	/**
	 * Turns the null from toRealValue into a failed BoolStrObj, so callers test bool() instead of
	 * checking for null.
	 */
	private BoolStrObj getRealValue(SqlAndParamValues npsql, PojoFieldConfigSet pfcset, Object whereobj) throws Exception {
		BoolStrObj bso = toRealValue(this.orgValue, npsql, pfcset, whereobj, this.optr, this.predicate);
		if (bso==null) {
			return BoolStrObj.failed("");
		}
		this.isRefName = bso.bool();
		return BoolStrObj.success("", bso.object());
	}

	private Result toSqlModeResult(SqlAndParamValues npsql, PojoFieldConfigSet pfcset, Object whereobj, List<ParamValueInfo> paramValueList)
			throws Exception {
		List<Object> realValueList = new ArrayList<>();

		if (orgValueList != null) {
			for (Object v : orgValueList) {
				// Raw SQL values get no operator and no predicate, so they get no wildcards and no
				// In check.
				BoolStrObj bso = toRealValue(v, npsql, pfcset, whereobj, null, null);
				if (bso==null) {
					return null;
				}
				Object value = bso.object();
				realValueList.add(value);
			}
		}

		// Every value is tested before any parameter is appended, so a rejected condition leaves
		// paramValueList unchanged.
		if (biPredicate != null) {
			for (int i = 0; i < realValueList.size(); i++) {
				boolean b = biPredicate.test(i, realValueList.get(i));
				if (!b) {
					return null;
				}
			}
		}

		// Parameters are appended in list order, so they must match the order of the placeholders
		// in sql.
		// toRealValue unwrapped each value, so the column type and format come from the value as given.
		for (int i = 0; i < realValueList.size(); i++) {
			Object rv = realValueList.get(i);
			DbColumn.ColumnType columnType = null;
			TimeUtil.FmtType fmt = null;
			// orgValueList is non-null here because realValueList only gets entries from it; the
			// wrapper supplies the column type and format that unwrapping removed.
			if (orgValueList.get(i) instanceof ColumnTypeValue) {
				ColumnTypeValue ctValue = (ColumnTypeValue) orgValueList.get(i);
				columnType = ctValue.getColumnType();
				fmt = ctValue.getFmtType();
			}
			ParamValueInfo pvinfo = new ParamValueInfo(rv, columnType, fmt);
			paramValueList.add(pvinfo);
		}

		return Result.of(sql);
	}

	/**
	 * Named-parameter path: pfcset and whereobj are null, so a RefValue resolves only through
	 * npsql; if npsql is also null, it fails with JdbcUtilException.
	 */
	Result toSql(SqlAndParamValues npsql, List<ParamValueInfo> paramValueList) throws Exception {

		if (sql != null) {
			return toSqlModeResult(npsql, null, null, paramValueList);
		}

		// These operators bind no parameter, and the value is ignored.
		if (optr == JdbcUtil.Operator.IsNull || optr == JdbcUtil.Operator.IsNotNull) {
			return Result.of(columnName + JdbcUtil.Operator.toSql(optr));
		}

		BoolStrObj bso = getRealValue(npsql, null, null);
		if (!bso.bool()) {
			return null;
		}
		Object value = bso.object();

		DbColumn.ColumnType columnType = null;
		TimeUtil.FmtType fmt = null;
		if (this.orgValue instanceof ColumnTypeValue) {
			ColumnTypeValue ctValue = (ColumnTypeValue) this.orgValue;
			columnType = ctValue.getColumnType();
			fmt = ctValue.getFmtType();
		}

		ParamValueInfo pvinfo = new ParamValueInfo(value, columnType, fmt);
		return Result.of(buildSql(columnName, pvinfo, paramValueList));
	}

	<K> Result toSql(K whereobj, PojoFieldConfigSet<K> pfcSet, List<ParamValueInfo> conditionList) throws Exception {
		// Object-based path: a RefValue resolves from whereobj through pfcSet, and the column name
		// may also be a field name of the object.
		if (sql != null) {
			return toSqlModeResult(null, pfcSet, whereobj, conditionList);
		}

		// The SQL uses the configured column name, so a field name given in columnName is written
		// as its column.
		PojoFieldConfig<K> pfc = pfcSet.getSingleConfigByColumnOrField(this.columnName);

		if (optr == JdbcUtil.Operator.IsNull || optr == JdbcUtil.Operator.IsNotNull) {
			if (pfc != null) {
				return Result.of(pfc.getColumnName() + JdbcUtil.Operator.toSql(optr));
			} else {
				return Result.of(columnName + JdbcUtil.Operator.toSql(optr));
			}
		}

		if (pfc != null) {
			BoolStrObj bso = getRealValue(null, pfcSet, whereobj);
			if (!bso.bool()) {
				return null;
			}
			Object value = bso.object();
			// Relies on getRealValue having just set isRefName.
			ParamValueInfo pvinfo = new ParamValueInfo(this.isRefName, value, pfc);
			return Result.of(buildSql(pfc.getColumnName(), pvinfo, conditionList));
		} else {
			// Without a config, the value is bound as given: there is no RefValue resolution,
			// predicate or wildcard, and null is rejected.
			Objects.requireNonNull(orgValue, "where条件中的字段" + columnName + "在对象中没有定义时，对应的value值不能为null！");
			ParamValueInfo pvinfo = new ParamValueInfo(orgValue);
			return Result.of(buildSql(this.columnName, pvinfo, conditionList));
		}
	}

	/**
	 * On Mysql, In and NotIn inline the converted values into the SQL text and append no
	 * parameter; other databases bind one array-flagged parameter inside "(?)". Every other
	 * operator binds one "?".
	 */
	private String buildSql(String realColName, ParamValueInfo pvinfo, List<ParamValueInfo> paramValueList) {

		switch (optr) {
		case In:
		case NotIn:
			if (jdbcUtil.getDbType() == JdbcUtil.DbType.Mysql) {// 针对mysql，转换in的输入值
				StringBuilder resb = new StringBuilder();
				resb.append(realColName).append(JdbcUtil.Operator.toSql(optr)).append("(")
						.append(StatementSetValueUtil.convertInValueOnMysql(pvinfo.getAsInValue(), pvinfo.getColumnConfig())).append(")");
				return resb.toString();
			} else {
				pvinfo.setSetArrayFlag(true);
				paramValueList.add(pvinfo);
				return realColName + JdbcUtil.Operator.toSql(optr) + "(?)";
			}
		default:
			paramValueList.add(pvinfo);
			return realColName + JdbcUtil.Operator.toSql(optr) + "?";
		}
	}

}
