/*
 * Builds and runs a multi-table SQL select from tables or sub-selects that are registered in call
 * order, each under the next TableAs alias t1 to t15. Each table()/join() call stores a JoinTable
 * and a matching JoinOperator, and on() attaches conditions to the latest one. The limit, orderby,
 * groupBy and selectColumn calls only record settings. Every query or count call rebuilds the
 * whole SQL through createJoinSql, binds the sub-select parameters, and reads rows through
 * ResultSetMapping on the current connection source. Because all of this state stays on the
 * instance, a later call sees every setting made earlier, including the limit that queryFirst
 * sets.
 */
package net.zenviren.common.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.zenviren.common.entity.JsonRespCode;
import net.zenviren.common.entity.NameAndValue;
import net.zenviren.common.jdbc.convert.IResultConvert;
import net.zenviren.common.jdbc.impl.DefaultResultSetMappingSupplier;
import net.zenviren.common.jdbc.value.OrderBy;
import net.zenviren.common.jdbc.value.PageBy;
import net.zenviren.common.util.ConcatUtil;
import net.zenviren.common.util.LinkedIgnoreCaseMap;
import net.zenviren.web.component.table.TableResult;

/**
 * 联表查询。根据tableAs组装sql，根据PojoFieldConfigSet自动转换列名。
 * @ClassName: JoinExecuter
 */
public class JoinExecuter extends JdbcAutoLog<JoinExecuter> {
	/**
	 * The first registered table has a null join type, so createJoinSql writes no join keyword
	 * before it.
	 */
	public static enum JoinType {
		InnerJoin, LeftJoin, RightJoin, FullJoin,
	}

	/**
	 * Fifteen alias slots cap a join at fifteen tables, and each alias name is written verbatim
	 * into the SQL as the table alias.
	 */
	public static enum TableAs {
		t1, t2, t3, t4, t5, t6, t7, t8, t9, t10, t11, t12, t13, t14, t15
	}

	/**
	 * Index of the next free TableAs slot, advanced once per registered table.
	 */
	private int index = 0;
	/**
	 * A LinkedHashMap keeps insertion order, which is both the order of the "t1.*, t2.*" default
	 * select list and the order in which table SQL and its parameters are built.
	 */
	private Map<TableAs, JoinTable> tableMap = new LinkedHashMap<>();
	/**
	 * One operator per registered table, in the same order as tableMap; this list drives the from
	 * clause.
	 */
	private List<JoinOperator> joinOptrList = new ArrayList<>();
	private JoinOperator justJoinOptr = null; // 最近一次添加的join操作，on()作用于它

	private JdbcUtil.PageLimit limit;
	private List<NameAndValue<JdbcUtil.OrderType>> orderCols;
	/**
	 * Only names that arrive through orderby(OrderBy) are checked against known fields and aliases
	 * when the SQL is built. Names passed to orderby(String, ...) directly skip that check unless
	 * the same name also came in here.
	 */
	private List<String> requestOrderCols; // 来自OrderBy参数的列名，生成sql时须匹配表字段或查询别名
	private List<GroupByInfo> groupCols;

	private JdbcUtil jdbcUtil;
	private ConnectionSource connSource;

	private List<ResultConvertConfig> convertConfigList = null;
	private List<SelectColumnSetting> selectSettingList = new ArrayList<>();
	/**
	 * Only the query methods check it; queryCount never throws for an empty result.
	 */
	private JsonRespCode resultEmptyThrow = null; // 查询结果为空时抛出的错误，null则不处理

	// 构造函数
	JoinExecuter(JdbcUtil jdbcUtil) {
		// The connection source starts as the owning JdbcUtil's, and useDefaultConnection restores
		// this same source later.
		this.jdbcUtil = jdbcUtil;
		this.connSource = jdbcUtil.getConnSource();
	}

	/**
	 * Keeps the current source when no readonly JdbcUtil is set. The source is read only when a
	 * query runs, so switching between queries affects later queries.
	 */
	public JoinExecuter autoUseReadonlyConnection() {
		if (JdbcUtil.getReadonly() != null) {
			this.connSource = JdbcUtil.getReadonly().getConnSource();
			alog.log("connSource", connSource.getName());
		}
		return this;
	}

	public JoinExecuter useDefaultConnection() {
		this.connSource = jdbcUtil.getConnSource();
		alog.log("connSource", connSource.getName());
		return this;
	}

	/**
	 * Returns this executor, so chained calls inherited from the generic base keep the
	 * JoinExecuter type.
	 */
	@Override
	protected JoinExecuter getReturnObject() {
		return this;
	}

	/**
	 * The sixteenth registered table runs past TableAs.values() and throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private TableAs nextTableKey() {
		return TableAs.values()[index++];
	}

	/**
	 * This replaces justJoinOptr, so on() after a new join applies only to that newest table.
	 */
	private void createJoinOperator(JoinType jtype, TableAs tableAs) {
		justJoinOptr = new JoinOperator();
		justJoinOptr.joinType = jtype;
		justJoinOptr.tableAs = tableAs;
		joinOptrList.add(justJoinOptr);
	}

	/** selectExecuter/pojoClass二选一 **/
	private class JoinTable {
		TableAs tableAs;
		SelectExecuter<?> selectExecuter;
		Class<?> pojoClass;
		DbTableNameSupplier dbTableNameSupplier; // 提供pojoClass时用于获取表名

		/**
		 * A sub-select table converts names with its own pojo class config, so on/group by names
		 * for it resolve against that class's fields.
		 */
		PojoFieldConfigSet<?> getPojoFieldConfigSet() {
			if (selectExecuter != null) {
				return PojoAnalyseCache.getInstance().getPojoFieldConfigSet(selectExecuter.pojoClass);
			}
			if (pojoClass != null) {
				return PojoAnalyseCache.getInstance().getPojoFieldConfigSet(pojoClass);
			}
			return null;
		}

		String tableSql; // 子查询sql或表名，带别名
		/**
		 * Called on every SQL build, so tableSql and the parameters added to pvlist are fresh for
		 * each query and count run.
		 */
		void buildTableSql(List<ParamValueInfo> pvlist, JdbcDebugPrinter debugPrinter) {
			if (selectExecuter != null) {
				try {
					// The sub-select's placeholders are appended to pvlist now, in table order,
					// which matches their position in the from clause.
					tableSql = "(" + selectExecuter.createSelectSql(true, false, pvlist, debugPrinter) + ") as "
							+ tableAs;
				} catch (Exception e) {
					throw new JdbcUtilException("selectExecuter.createSelectSql出错！", e);
				}
			} else if (pojoClass != null) {
				// A class table's name comes from its table config, with dbTableNameSupplier
				// passed through, for example for tables whose names vary.
				PojoFieldConfigSet<?> pfcset = PojoAnalyseCache.getInstance().getPojoFieldConfigSet(pojoClass);
				try {
					tableSql = DbTableManager.getInstance().getTableName(pfcset.getDbTableConfig(), dbTableNameSupplier)
							+ " as " + tableAs;
				} catch (Exception e) {
					throw new JdbcUtilException("类" + pojoClass.getName() + "获取tableName出错！dbTableNameSupplier="
							+ dbTableNameSupplier, e);
				}
			} else {
				throw new JdbcUtilException("selectExecuter和pojoClass均为null！");
			}
		}
	}

	/** group by的列，tableAs用于列名转换 **/
	private class GroupByInfo {
		private TableAs tableAs = null;
		private String column = null;
	}

	// on链接查询的表0和本表1
	private class JoinOperator {
		private TableAs tableAs = null;
		private JoinType joinType = null;
		private List<OnDetail> onList = new ArrayList<>();

		/**
		 * The left side can be any registered alias; the right side is always the table this
		 * operator belongs to. The pair renders as "t1.col0 = t2.col1".
		 */
		void addOnDetail(TableAs table0, String column0, String column1) {
			OnDetail od = new OnDetail();
			od.tableAs0 = table0;
			od.column0 = column0;
			od.tableAs1 = this.tableAs;
			od.column1 = column1;
			this.onList.add(od);
		}
	}

	private class OnDetail {
		TableAs tableAs0;
		String column0;
		TableAs tableAs1;
		String column1;
	}

	/**
	 * One entry per selectColumn* call, rendered in call order.
	 */
	private class SelectColumnSetting {
		TableAs tableAs;
		// columnSet、fun、column按此顺序取第一个不为null的设置
		ColumnSet columnSet;
		JdbcUtil.SqlFun fun;
		String column;
		String asName; // 可以没有，或单列重命名

		/**
		 * The alias is looked up only when the SQL is built, so an unknown alias fails then with
		 * JdbcUtilException rather than at this call.
		 */
		SelectColumnSetting(TableAs tas) {
			this.tableAs = tas;
		}
	}

	/**
	 * Builds the select list. With no settings it selects every column of every table ("t1.*,
	 * t2.*"). Otherwise each setting is rendered in order and joined by ", ".
	 */
	private String SelectColumnSettingListToSql() {
		// The case-insensitive name-to-alias map gives the first ColumnSet claim a column name. If
		// t1 and t2 both have "id", only t1.id is selected.
		LinkedIgnoreCaseMap<TableAs> uniqueSelectColumnMap = new LinkedIgnoreCaseMap<>();
		StringBuilder sql = new StringBuilder();
		if (selectSettingList != null && selectSettingList.size() > 0) {
			for (SelectColumnSetting scs : selectSettingList) {
				// This throws if the setting names an alias that no table()/join() call
				// registered.
				JoinTable table = getRequiredJoinTable(scs.tableAs);
				PojoFieldConfigSet<?> pfcset = table.getPojoFieldConfigSet();
				String prefix = table.tableAs + ".";
				if (scs.columnSet != null) {
					// Sub-select tables render their own columns but share the same uniqueness
					// map, so duplicates across tables are still dropped.
					if (table.selectExecuter != null) {
						table.selectExecuter.addToJoinSelectColumnSql(table.tableAs, scs.columnSet, sql,
								uniqueSelectColumnMap);

					} else if (table.pojoClass != null) {
						// A table joined by class has no version: all its field configs, in config order.
						for (PojoFieldConfig<?> pfc : pfcset.getAllConfigList(0)) {
							String columnName = pfc.getColumnName();
							// The name is skipped before the set is checked, so an earlier table
							// that claimed it always wins.
							if (uniqueSelectColumnMap.containsKey(columnName)) {
								continue;
							}
							if (scs.columnSet.contains(pfc, pfcset)) {
								uniqueSelectColumnMap.put(columnName, table.tableAs);
								if (sql.length() > 0) {
									sql.append(", ");
								}
								sql.append(prefix).append(columnName);
							}
						}
					}

				} else if (scs.fun != null) {
					// The field or column name is converted through the table's config before the
					// function wraps it with its alias prefix.
					String col = pfcset.convertToColumnName(scs.column);
					if (sql.length() > 0) {
						sql.append(", ");
					}
					sql.append(scs.fun.toSql(prefix + col, scs.asName));

				} else if (scs.column != null) {
					String col = pfcset.convertToColumnName(scs.column);
					if (sql.length() > 0) {
						sql.append(", ");
					}
					sql.append(prefix + col);
					// The alias is written only when it differs from the converted name ignoring
					// case. Column "user_name" with asName "USER_NAME" gives just "t1.user_name".
					if (scs.asName != null && !scs.asName.equalsIgnoreCase(col)) {
						sql.append(" as " + scs.asName);
					}
				}
			}
			return sql.toString();
		}
		// Reached only when there are no settings at all.
		tableMap.forEach((k, v) -> {
			if (sql.length() > 0) {
				sql.append(", ");
			}
			sql.append(v.tableAs + ".*");
		});
		return sql.toString();
	}

	private void addJoin(SelectExecuter<?> subtable, Class<?> tableCls, DbTableNameSupplier dbTableNameSupplier,
			JoinType joinType) {
		// The alias comes from call order. The first registered table is t1, the next t2, and so
		// on.
		TableAs tableAs = nextTableKey();
		JoinTable jt = new JoinTable();
		jt.tableAs = tableAs;
		jt.selectExecuter = subtable;
		jt.pojoClass = tableCls;
		jt.dbTableNameSupplier = dbTableNameSupplier;
		tableMap.put(tableAs, jt);
		createJoinOperator(joinType, tableAs);
	}

	// 生成第一个参与join的表，若是单表也可以调用该方法，后面不加join。
	public JoinExecuter table(SelectExecuter<?> table) {
		// Registers the first table with no join type, so the from clause starts with it bare.
		// Call this once before any join method.
		addJoin(table, null, null, null);
		return this;
	}

	// 生成第一个参与join的表，若是单表也可以调用该方法，后面不加join。根据pojoCls取名。
	public JoinExecuter table(Class<?> pojoCls) {
		addJoin(null, pojoCls, null, null);
		return this;
	}

	public JoinExecuter table(Class<?> pojoCls, DbTableNameSupplier dbTableNameSupplier) {
		addJoin(null, pojoCls, dbTableNameSupplier, null);
		return this;
	}

	/**
	 * The supplier is read immediately, so the join type is fixed at this call.
	 */
	public JoinExecuter join(SelectExecuter<?> table, Supplier<JoinType> joinTypeSupplier) {
		addJoin(table, null, null, joinTypeSupplier.get());
		return this;
	}

	public JoinExecuter join(Class<?> pojoCls, Supplier<JoinType> joinTypeSupplier) {
		addJoin(null, pojoCls, null, joinTypeSupplier.get());
		return this;
	}

	public JoinExecuter join(Class<?> pojoCls, DbTableNameSupplier dbTableNameSupplier,
			Supplier<JoinType> joinTypeSupplier) {
		addJoin(null, pojoCls, dbTableNameSupplier, joinTypeSupplier.get());
		return this;
	}

	public JoinExecuter innerJoin(SelectExecuter<?> table) {
		addJoin(table, null, null, JoinType.InnerJoin);
		return this;
	}

	public JoinExecuter innerJoin(Class<?> pojoCls) {
		addJoin(null, pojoCls, null, JoinType.InnerJoin);
		return this;
	}

	public JoinExecuter innerJoin(Class<?> pojoCls, DbTableNameSupplier dbTableNameSupplier) {
		addJoin(null, pojoCls, dbTableNameSupplier, JoinType.InnerJoin);
		return this;
	}

	public JoinExecuter leftJoin(SelectExecuter<?> table) {
		addJoin(table, null, null, JoinType.LeftJoin);
		return this;
	}

	public JoinExecuter leftJoin(Class<?> pojoCls) {
		addJoin(null, pojoCls, null, JoinType.LeftJoin);
		return this;
	}

	public JoinExecuter leftJoin(Class<?> pojoCls, DbTableNameSupplier dbTableNameSupplier) {
		addJoin(null, pojoCls, dbTableNameSupplier, JoinType.LeftJoin);
		return this;
	}

	public JoinExecuter rightJoin(SelectExecuter<?> table) {
		addJoin(table, null, null, JoinType.RightJoin);
		return this;
	}

	public JoinExecuter rightJoin(Class<?> pojoCls) {
		addJoin(null, pojoCls, null, JoinType.RightJoin);
		return this;
	}

	public JoinExecuter rightJoin(Class<?> pojoCls, DbTableNameSupplier dbTableNameSupplier) {
		addJoin(null, pojoCls, dbTableNameSupplier, JoinType.RightJoin);
		return this;
	}

	public JoinExecuter fullJoin(SelectExecuter<?> table) {
		addJoin(table, null, null, JoinType.FullJoin);
		return this;
	}

	public JoinExecuter fullJoin(Class<?> pojoCls) {
		addJoin(null, pojoCls, null, JoinType.FullJoin);
		return this;
	}

	public JoinExecuter fullJoin(Class<?> pojoCls, DbTableNameSupplier dbTableNameSupplier) {
		addJoin(null, pojoCls, dbTableNameSupplier, JoinType.FullJoin);
		return this;
	}

	// 为最近一次添加的表追加on条件
	public JoinExecuter on(TableAs table0, String column0, String column1) {
		// Applies to the most recent table. Calling it before any table is registered throws
		// NullPointerException. Repeated calls are joined with " and ".
		justJoinOptr.addOnDetail(table0, column0, column1);
		return this;
	}

	public JoinExecuter limit(PageBy page) {
		return limit(page, false);
	}

	/**
	 * With nullable true a null page leaves any existing limit as it is. A page with a
	 * non-positive size or index also changes nothing.
	 */
	public JoinExecuter limit(PageBy page, boolean nullable) {
		if (page == null) {
			if (nullable) {
				return this;
			}
			throw new JdbcUtilException("limit方法的参数PageBy不能为null！");
		}
		if (page != null && page.getPerPage() > 0 && page.getPageIndex() > 0) {
			// pageIndex counts from 1. pageIndex 3 with perPage 20 gives startIndex (3-1)*20 = 40
			// and limit 40, 20.
			int startIndex = (page.getPageIndex() - 1) * page.getPerPage();
			return limit(startIndex, page.getPerPage());
		}
		return this;
	}

	public JoinExecuter limit(int maxCount) {
		return limit(0, maxCount);
	}

	/**
	 * Replaces any earlier limit. The count query ignores it, and it is rendered only for MySQL.
	 */
	public JoinExecuter limit(int startIndex, int maxCount) {
		this.limit = new JdbcUtil.PageLimit(startIndex, maxCount);
		return this;
	}

	public JoinExecuter orderby(OrderBy orderby) {
		if (orderby != null && orderby.getOrderType() != null && orderby.getOrderColumns() != null) {
			// Comma-separated names are split and trimmed, so "name, age" adds "name" and "age"
			// with the same order type.
			String colarr[] = orderby.getOrderColumns().split(",");
			for (String col : colarr) {
				col = col.trim();
				if (this.requestOrderCols == null) {
					this.requestOrderCols = new ArrayList<>();
				}
				this.requestOrderCols.add(col);
				this.orderby(col, orderby.getOrderType());
			}
		}
		return this;
	}

	public JoinExecuter orderby(String columnName) {
		return orderby(columnName, null);
	}

	/**
	 * Extra arguments come in name/type pairs. An odd count, a null name or a value that is not an
	 * OrderType surfaces as JdbcUtilException. Names are resolved only when the SQL is built.
	 */
	public JoinExecuter orderby(String columnName, JdbcUtil.OrderType orderType, Object... otherColumnAndType) {
		Objects.requireNonNull(columnName, "orderby的参数中columnName不能为null！");
		if (this.orderCols == null) {
			this.orderCols = new ArrayList<>();
		}
		// A null order type defaults to ascending.
		if (orderType == null) {
			orderType = JdbcUtil.OrderType.ASC;
		}
		orderCols.add(NameAndValue.of(columnName, orderType));

		try {
			for (int i = 0; i < otherColumnAndType.length; i += 2) {
				String col = otherColumnAndType[i].toString();
				JdbcUtil.OrderType type = (JdbcUtil.OrderType) otherColumnAndType[i + 1];
				orderCols.add(NameAndValue.of(col, type));
			}
		} catch (Exception e) {
			throw new JdbcUtilException("orderby的otherColumnAndType参数必须是columnName, orderType一一对应的格式，且不能为null！", e);
		}
		return this;
	}

	/**
	 * The alias is checked and the column converted only at SQL build time, and the result is
	 * written without the alias prefix.
	 */
	public JoinExecuter groupBy(TableAs tableAs, String columnName) {
		GroupByInfo gbi = new GroupByInfo();
		gbi.tableAs = tableAs;
		gbi.column = columnName; // 使用前做列名转换
		if (this.groupCols == null) {
			this.groupCols = new ArrayList<>();
		}
		this.groupCols.add(gbi);
		return this;
	}

	/** 查询返回时某字段值转换 **/
	public JoinExecuter addResultConvert(String fromField, String toField, IResultConvert convert) {
		// Configs are handed to ResultSetMapping on every query run, in the order they were added.
		if (this.convertConfigList == null) {
			this.convertConfigList = new ArrayList<>();
		}
		this.convertConfigList.add(new ResultConvertConfig(fromField, toField, convert));
		return this;
	}

	public JoinExecuter selectColumn(TableAs tableAs, ColumnSet selectColumnSet) {
		SelectColumnSetting ss = new SelectColumnSetting(tableAs);
		ss.columnSet = selectColumnSet;
		this.selectSettingList.add(ss);
		return this;
	}

	/**
	 * 每调用一次则会追加一个列Sql，列名会按表配置转换。
	 * 
	 * @param columnSql 字段名或列sql
	 * @param asName    与列名不同时作为as别名
	 * @return JoinExecuter
	 */
	public JoinExecuter selectColumnSqlAs(TableAs tableAs, String columnSql, String asName) {
		// The column is converted through the table config, and asName is used as "as" only when
		// it differs from the converted name.
		SelectColumnSetting ss = new SelectColumnSetting(tableAs);
		ss.column = columnSql;
		ss.asName = asName;
		this.selectSettingList.add(ss);
		return this;
	}

	/**
	 * The column is converted as in selectColumnSqlAs, then the function renders both the prefixed
	 * column and the alias.
	 */
	public JoinExecuter selectColumnFunAs(TableAs tableAs, JdbcUtil.SqlFun fun, String column, String asName) {
		SelectColumnSetting ss = new SelectColumnSetting(tableAs);
		ss.fun = fun;
		ss.column = column;
		ss.asName = asName;
		this.selectSettingList.add(ss);
		return this;
	}

	/**
	 * Applies to every later query call until removeOnResultEmptyThrow.
	 */
	public JoinExecuter onResultEmptyThrow(int code, String errMsg) {
		resultEmptyThrow = new JsonRespCode();
		resultEmptyThrow.setCode(code);
		resultEmptyThrow.setMessage(errMsg);
		return this;
	}

	public JoinExecuter removeOnResultEmptyThrow() {
		resultEmptyThrow = null;
		return this;
	}

	public int queryCount() {
		return executeQueryCount();
	}

	public <E> List<E> query(IResultSetMappingSupplier<E> cls) {
		List<E> dataList = new ArrayList<>();
		this.executeQuery(false, cls, dataList, null, 0, null);
		return dataList;
	}

	public <E> List<E> query(Class<E> cls) {
		List<E> dataList = new ArrayList<>();
		this.executeQuery(false, cls, dataList, null, 0, null);
		return dataList;
	}

	public <E> TableResult<E> queryTableResult(IResultSetMappingSupplier<E> cls) {
		TableResult<E> result = new TableResult<>();
		// The count runs first with the same joins and grouping but without order or limit, so it
		// gives the total across all pages, and the limit is turned back into page info.
		result.setTotalCountAndPageBy(queryCount(), limit == null ? null : limit.toPageBy());
		result.setRows(this.query(cls));
		return result;
	}

	public <E> TableResult<E> queryTableResult(Class<E> cls) {
		TableResult<E> result = new TableResult<>();
		result.setTotalCountAndPageBy(queryCount(), limit == null ? null : limit.toPageBy());
		result.setRows(this.query(cls));
		return result;
	}

	/**
	 * Each row is read as a list. The first column, as a string, becomes the key and the second
	 * the value. Rows with fewer than two columns are skipped.
	 */
	public RowDataMap queryToMap() {
		RowDataMap rd = new RowDataMap();
		List<ArrayList> rs = this.query(ArrayList.class);
		for (List row : rs) {
			if (row.size() >= 2) {
				rd.put(String.valueOf(row.get(0)), row.get(1));
			}
		}
		return rd;
	}

	public List<RowDataMap> queryWithMap() {
		return this.query(RowDataMap.class);
	}

	public List<CamelRowDataMap> queryWithCamelMap() {
		return this.query(CamelRowDataMap.class);
	}

	/**
	 * Overwrites any limit with 0, 1, and the executor keeps it for later calls. Returns null when
	 * there is no row, unless an empty-result error is set.
	 */
	public <E> E queryFirst(IResultSetMappingSupplier<E> cls) {
		this.limit(0, 1);
		List<E> dataList = new ArrayList<>();
		this.executeQuery(true, cls, dataList, null, 0, null);
		if (dataList.size() > 0) {
			return dataList.get(0);
		}
		return null;
	}

	public <E> E queryFirst(Class<E> cls) {
		this.limit(0, 1);
		List<E> dataList = new ArrayList<>();
		this.executeQuery(true, cls, dataList, null, 0, null);
		if (dataList.size() > 0) {
			return dataList.get(0);
		}
		return null;
	}

	public RowDataMap queryFirstWithMap() {
		return this.queryFirst(RowDataMap.class);
	}

	public CamelRowDataMap queryFirstWithCamelMap() {
		return this.queryFirst(CamelRowDataMap.class);
	}

	public List<String> queryFirstColString() {
		return this.query(String.class);
	}

	public List<Integer> queryFirstColInt() {
		return this.query(Integer.class);
	}

	public List<Long> queryFirstColLong() {
		return this.query(Long.class);
	}

	public List<Double> queryFirstColDouble() {
		return this.query(Double.class);
	}

	public List<Date> queryFirstColDate() {
		return this.query(Date.class);
	}

	public List<LocalDateTime> queryFirstColLocalDateTime() {
		return this.query(LocalDateTime.class);
	}

	public <E> E queryOne(Class<E> cls) {
		return this.queryFirst(cls);
	}

	public Integer queryOneInt() {
		return this.queryFirst(Integer.class);
	}

	public Long queryOneLong() {
		return this.queryFirst(Long.class);
	}

	public Double queryOneDouble() {
		return this.queryFirst(Double.class);
	}

	public String queryOneString() {
		return this.queryFirst(String.class);
	}

	public Date queryOneDate() {
		return this.queryFirst(Date.class);
	}

	public LocalDateTime queryOneLocalDateTime() {
		return this.queryFirst(LocalDateTime.class);
	}

	/**
	 * 遍历处理每一条，每条数据在查询出时即交给consumer处理，而不是先汇总再处理。
	 * 
	 * @param cls      每一条记录的类型
	 * @param consumer 消费函数
	 */
	public <E> void consumerQuery(IResultSetMappingSupplier<E> cls, Consumer<E> consumer) {
		// No list is collected; each mapped row goes straight to the consumer while the result set
		// is open.
		this.executeQuery(false, cls, null, consumer, 0, null);
	}

	public <E> void consumerQuery(Class<E> cls, Consumer<E> consumer) {
		this.executeQuery(false, cls, null, consumer, 0, null);
	}

	/**
	 * 遍历处理每N条，每凑满batchCnt条执行一次consumer，剩余不足的最后执行一次。
	 * 
	 * @param cls      每一条记录的类型
	 * @param batchCnt 每批条数，小于1则不调用consumer。
	 * @param consumer 批处理消费函数
	 */
	public <E> void consumerQueryList(IResultSetMappingSupplier<E> cls, int batchCnt, Consumer<List<E>> consumer) {
		// The same list instance is passed on each batch call and cleared afterwards, so a
		// consumer that keeps rows must copy them. With 25 rows and batchCnt 10 it is called with
		// 10, 10 and 5.
		List<E> dataList = new ArrayList<>();
		this.executeQuery(false, cls, dataList, null, batchCnt, consumer);
	}

	public <E> void consumerQueryList(Class<E> cls, int batchCnt, Consumer<List<E>> consumer) {
		List<E> dataList = new ArrayList<>();
		this.executeQuery(false, cls, dataList, null, batchCnt, consumer);
	}

	// 执行计数查询
	private int executeQueryCount() {
		// Builds the count variant of the SQL, runs it and returns the first column of the first
		// row, or 0 when no row comes back.
		Connection conn = null;
		PreparedStatement stmt = null;
		JdbcDebugPrinter debuger = new JdbcDebugPrinter();
		long l1 = debuger.getBeginTime();
		try {
			List<ParamValueInfo> pvlist = new ArrayList<>();
			String sql = createJoinSql(true, pvlist, debuger);
			conn = connSource.getConnection();
			stmt = conn.prepareStatement(sql);
			jdbcUtil.initQueryStatement(stmt);
			StatementSetValueUtil.setParams(stmt, pvlist, debuger);
			// 执行查询
			ResultSet rs = stmt.executeQuery();
			// 封装数据
			if (rs.next()) {
				// With group by the sql counts the groups, so there is one row.
				return rs.getInt(1);
			} else {
				// No row gives 0.
				return 0;
			}
		} catch (Exception e) {
			throw new JdbcUtilException("JoinExecuter.executeQueryCount执行出错！" + debuger, e).logRid(alog);
		} finally {
			// 释放资源
			connSource.close(stmt);
			// Statement and connection go back to the same source that supplied them, even on
			// failure, and the elapsed time is logged.
			connSource.close(conn);
			debuger.logConstTime(System.currentTimeMillis() - l1);
			this.printDebugDetail(debuger);
		}
	}

	private <E> void executeQuery(boolean onlyFirstRow, Class<E> rsCls, List<E> dataList, Consumer<E> consumer,
			int batchCnt, Consumer<List<E>> batchConsumer) {
		this.executeQuery(onlyFirstRow, new DefaultResultSetMappingSupplier(rsCls), dataList, consumer, batchCnt,
				batchConsumer);
	}

	/**
	 * A single loop serves list collection, per-row consumers and batch consumers. The caller
	 * picks the mode by which arguments are non-null and by batchCnt.
	 */
	private <E> void executeQuery(boolean onlyFirstRow, IResultSetMappingSupplier<E> rsCls, List<E> dataList,
			Consumer<E> consumer, int batchCnt, Consumer<List<E>> batchConsumer) {

		boolean resultEmpty = true; // 用于校验查询结果为空
		Connection conn = null;
		PreparedStatement stmt = null;
		JdbcDebugPrinter debuger = new JdbcDebugPrinter();
		long l1 = debuger.getBeginTime();
		int cnt = 0;
		try {
			List<ParamValueInfo> paramValueList = new ArrayList<>();
			String sql = createJoinSql(false, paramValueList, debuger);
			conn = connSource.getConnection();
			stmt = conn.prepareStatement(sql);
			jdbcUtil.initQueryStatement(stmt);
			StatementSetValueUtil.setParams(stmt, paramValueList, debuger);

			ResultSetMapping<E> rsmapping = new ResultSetMapping<>(rsCls);
			rsmapping.addResultConvertConfig(this.convertConfigList);

			// 执行查询，封装数据
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				resultEmpty = false;
				E obj = rsmapping.getResultRowValue(rs);
				cnt++;
				if (dataList != null) {
					dataList.add(obj);
				}
				if (consumer != null) {
					consumer.accept(obj);
				}

				// The batch check compares the list size to batchCnt, so dataList must be non-null
				// whenever batchConsumer is given.
				if (batchCnt > 0 && batchConsumer != null && dataList.size() == batchCnt) {
					batchConsumer.accept(dataList);
					dataList.clear();
				}

				// Stops after one mapped row even if the limit would allow more.
				if (onlyFirstRow) {
					break;
				}
			}

			// Flushes the final short batch. With batchCnt below 1 the batch consumer is never
			// called.
			if (batchCnt > 0 && batchConsumer != null && dataList.size() > 0) {
				batchConsumer.accept(dataList);
				dataList.clear();
			}
			rs.close();
			// When onlyFirstRow stops at one row, that row still counts as a non-empty result.
			if (this.resultEmptyThrow != null && resultEmpty) {
				// Checks this only after all rows are read, so an empty result with consumers set
				// still raises the configured user error.
				throw new JdbcUtilException("查询结果不能为空！" + debuger).logRid(alog).setToUserError(resultEmptyThrow.getCode(),
						resultEmptyThrow.getMessage(), true);
			}
		} catch (Exception e) {
			throw new JdbcUtilException("JoinExecuter.executeQuery执行出错！" + debuger, e).logRid(alog);
		} finally {
			// 释放资源
			connSource.close(stmt);
			// Released in finally, so the connection is returned even when mapping or a consumer
			// throws; the time and row count are logged with the batch size.
			connSource.close(conn);

			debuger.logConstTimeAndCount(System.currentTimeMillis() - l1, batchCnt, cnt);
			this.printDebugDetail(debuger);
		}
	}

	/**
	 * 生成联表查询sql，例如：<br>
	 * select ... from table1 as t1 left join table2 as t2 on t1.name = t2.address<br>
	 * 
	 * @param toCountSql   是否计数查询的sql
	 * @param pvlist       收集子查询的参数
	 * @param debugPrinter 记录生成的sql
	 * @return String
	 * @throws Exception
	 */
	private String createJoinSql(boolean toCountSql, List<ParamValueInfo> pvlist, JdbcDebugPrinter debugPrinter)
			throws Exception {
		// The select list is built before the table SQL. It adds no parameters, so pvlist holds
		// only the sub-select values in from-clause order.
		StringBuilder selectcolSql = new StringBuilder();
		if (toCountSql) {
			selectcolSql.append("count(*)");
		} else {
			selectcolSql.append(this.SelectColumnSettingListToSql());
		}

		// 先生成各表的sql
		tableMap.forEach((tk, jt) -> jt.buildTableSql(pvlist, debugPrinter));

		// Each operator adds its join keyword, its table SQL and its on clause in registration
		// order. For example: "select ... from A as t1 LEFT JOIN B as t2 on t1.x = t2.y".
		StringBuilder fsql = new StringBuilder();
		fsql.append("select ").append(selectcolSql).append(" from ");

		for (int joindex = 0; joindex < joinOptrList.size(); joindex++) {
			JoinOperator jo = joinOptrList.get(joindex);
			String tablesql = getRequiredJoinTable(jo.tableAs).tableSql;
			if (tablesql == null) {
				throw new JdbcUtilException("tablesql不存在！tableAs=" + jo.tableAs);
			}
			// 第一个表的joinType为null
			if (jo.joinType != null) {
				// Only the first table has no join type, so only it appears without a keyword.
				fsql.append(" ").append(getJoinSqlString(jo.joinType)).append(" ");
			}
			fsql.append(tablesql);

			// 拼接on条件
			for (int i = 0; i < jo.onList.size(); i++) {
				// The first condition opens with " on " and the rest use " and ".
				if (i == 0) {
					fsql.append(" on ");
				} else {
					fsql.append(" and ");
				}
				OnDetail od = jo.onList.get(i);
				// Both sides convert field names through their own table's config before
				// rendering.
				PojoFieldConfigSet pfcset0 = getRequiredJoinTable(od.tableAs0).getPojoFieldConfigSet();
				PojoFieldConfigSet pfcset1 = getRequiredJoinTable(od.tableAs1).getPojoFieldConfigSet();
				String col0 = pfcset0.convertToColumnName(od.column0);
				String col1 = pfcset1.convertToColumnName(od.column1);
				fsql.append(String.format("%s.%s = %s.%s", od.tableAs0, col0, od.tableAs1, col1));
			}
		}

		// Group by names are written without an alias prefix, after conversion through the named
		// table's config.
		if (groupCols != null) {
			fsql.append(" group by ");

			ConcatUtil.source(groupCols).value(gi -> {
				JoinTable jt = getRequiredJoinTable(gi.tableAs);
				return jt.getPojoFieldConfigSet().convertToColumnName(gi.column);
			}).concat(", ", fsql);
		}

		// Order and limit are left out of the count SQL.
		if (!toCountSql && orderCols != null) {
			fsql.append(" order by ");
			ConcatUtil.source(orderCols).value(nv -> {
				if (requestOrderCols != null && requestOrderCols.contains(nv.getName())
						&& !isKnownOrderColumn(nv.getName().trim())) {
					throw new JdbcUtilException("orderby的列名不存在！column=" + nv.getName());
				}
				// Names are resolved across all tables, and unmatched ones pass through as select
				// aliases.
				String colName = convertToColumnName(nv.getName());
				return colName + " " + nv.getValue().toString();
			}).concat(", ", fsql);
		}
		if (!toCountSql && limit != null) {
			// Only MySQL's "limit start, count" form is supported. Any other database type fails
			// the build, and the query wraps that failure.
			if (jdbcUtil.getDbType() == JdbcUtil.DbType.Mysql) {
				fsql.append(" limit " + limit.getStartIndex() + ", " + limit.getMaxCount());
			} else {
				throw new Exception("DbType=" + jdbcUtil.getDbType() + "尚未支持toLimitSql().");
			}
		}

		// With group by, count the groups, as SqlAndParamValues wraps its count sql.
		if (toCountSql && groupCols != null) {
			// The grouped select becomes a subquery, so the outer count(*) returns the number of
			// groups, for example three types give 3.
			fsql.insert(0, "select count(*) from (").append(") as tmpct");
		}

		String resql = fsql.toString();
		debugPrinter.setSql(resql);
		return resql;
	}

	// orderby的列不确定属于哪个表，遍历所有表转换列名，都未匹配则原样返回
	private String convertToColumnName(String name) {
		// Tables are tried in registration order. If t1 and t2 both know "name", t1's column name
		// is used. With no match the name is kept as written.
		for (JoinTable jt : tableMap.values()) {
			PojoFieldConfig pfc = jt.getPojoFieldConfigSet().getSingleConfigByColumnOrField(name);
			if (pfc != null) {
				return pfc.getColumnName();
			}
		}
		return name;
	}

	/**
	 * A name is accepted if any table knows it as a field or column, or if any select setting uses
	 * it as an alias, ignoring case.
	 */
	private boolean isKnownOrderColumn(String name) {
		for (JoinTable jt : tableMap.values()) {
			if (jt.getPojoFieldConfigSet().getSingleConfigByColumnOrField(name) != null) {
				return true;
			}
		}
		for (SelectColumnSetting scs : selectSettingList) {
			if (scs.asName != null && scs.asName.equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Every alias lookup made while building the SQL goes through here, so an unregistered alias
	 * fails with JdbcUtilException instead of producing SQL.
	 */
	private JoinTable getRequiredJoinTable(TableAs tableAs) {
		JoinTable table = tableMap.get(tableAs);
		if (table == null) {
			throw new JdbcUtilException("TableAs未定义！tableAs=" + tableAs);
		}
		return table;
	}

	private String getJoinSqlString(JoinType jt) {
		switch (jt) {
		case InnerJoin:
			return "INNER JOIN";
		case LeftJoin:
			return "LEFT JOIN";
		case RightJoin:
			return "RIGHT JOIN";
		case FullJoin:
			return "FULL JOIN";
		default:
			return "";
		}
	}

}
