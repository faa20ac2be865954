/*
 * Builds and runs a SQL UPDATE for a pojo class that carries a DbTable annotation. Chained setters
 * record the set columns, the where conditions, the order and the limit in fields, and nothing
 * runs until execute or executeBatch is called. Set columns come either from a ColumnSet read off
 * a target object or from explicit updateSet values. Both entry points validate the recorded state
 * and then call createUpdateSql, which writes the SQL text and fills a ParamValueInfo list in the
 * same order as its placeholders. The static helpers then bind that list and run the statement on
 * a connection from the JdbcUtil connection source.
 */
package net.zenviren.common.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.zenviren.common.jdbc.vo.DbTableName;
import net.zenviren.common.log.IAutoLog;
import net.zenviren.common.util.BasicUtil;
import net.zenviren.common.util.ConcatUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateExecuter<T> extends JdbcAutoLog<UpdateExecuter<T>> implements PojoAndWhere<UpdateExecuter<T>> {

	private static Logger log = LoggerFactory.getLogger(UpdateExecuter.class);

	private Class<T> pojoClass;
	private PojoFieldConfigSet<T> pojoConfigSet;
	private T target;
	private Collection<T> targetList;
	private ColumnSet updateCol;
	private LinkedHashMap<String, Object> updateSetValueMap;
	private ColumnSet whereCol;
	private WhereConditionSet<UpdateExecuter<T>> whereValueSet;
	private JdbcUtil.OrderType orderType;
	private String[] orderCols;
	private JdbcUtil.PageLimit limit;

	private JdbcUtil jdbcUtil;
	private DbTableNameSupplier dbTableNameSupplier;
	/**
	 * Passed to getAllConfigList, both here and in updateSetByVO, to choose which field configs
	 * apply; setDbTableName fills it from DbTableName.getVersion.
	 */
	private int version;


	public UpdateExecuter<T> setDbTableNameSupplier(DbTableNameSupplier dbTableNameSupplier) {
		this.dbTableNameSupplier = dbTableNameSupplier;
		return this;
	}


	/**
	 * Wraps a plain Supplier as a DbTableNameSupplier whose get delegates to the given supplier on
	 * every call.
	 */
	public UpdateExecuter<T> setDbTableNameSupplier(Supplier<String> dbTableNameSupplier) {
		this.dbTableNameSupplier = new DbTableNameSupplier() {
			public String get() {
				return dbTableNameSupplier.get();
			}
		};
		return this;
	}

	/**
	 * Sets the table name supplier and the version from one DbTableName; the lambda reads
	 * getTableName each time the supplier is asked.
	 */
	public UpdateExecuter<T> setDbTableName(DbTableName dbTableName) {
		this.setDbTableNameSupplier(() -> dbTableName.getTableName());
		this.setVersion(dbTableName.getVersion());
		return this;
	}

	public UpdateExecuter<T> setVersion(int version) {
		this.version = version;
		return this;
	}

	public int getVersion() {
		return this.version;
	}

	/**
	 * The field config set is fetched once here, and the whereId methods and updateSetByVO use it
	 * to find the id column and check which columns exist.
	 */
	UpdateExecuter(JdbcUtil jdbcUtil, Class<T> pojoClass) {
		this.jdbcUtil = jdbcUtil;
		this.pojoClass = pojoClass;
		pojoConfigSet = PojoAnalyseCache.getInstance().getPojoFieldConfigSet(pojoClass);
	}

	/**
	 * 设置用于取值的pojo数据
	 * 
	 * @param target
	 */
	public UpdateExecuter<T> target(T target) {
		this.target = target;
		return this;
	}

	public UpdateExecuter<T> targetList(Collection<T> targetList) {
		this.targetList = targetList;
		return this;
	}

	/**
	 * 从主键列表生成targetList，ID列表将被转成一系列带主键值的实例。
	 * 
	 * @param <K>    idList的值类型
	 * @param idList
	 * @return
	 */
	public <K> UpdateExecuter<T> targetListByIdList(Collection<K> idList) {
		try {
			// Turns each id into a new pojo instance holding that id, for use with executeBatch,
			// since execute rejects a non-null targetList.
			targetList = IdValueProcessor.setIdValueListToTargetList(pojoClass, idList);
		} catch (Exception ex) {
			throw new JdbcUtilException("targetListByIdList出错！", ex);
		}
		return this;
	}

	public UpdateExecuter<T> updateColumn(ColumnSet updateCol) {
		this.updateCol = updateCol;
		return this;
	}

	/**
	 * Replaces any earlier updateColumn call instead of merging with it.
	 */
	public UpdateExecuter<T> updateColumn(String... column) {
		this.updateCol = ColumnSet.of(column);
		return this;
	}

	public UpdateExecuter<T> updateSetIfNotEmpty(String column, Object value) {
		return this.updateSetIf(column, value, IAndWhere::isNotEmpty);
	}

	public UpdateExecuter<T> updateSetIfNotNull(String column, Object value) {
		return this.updateSetIf(column, value, IAndWhere::isNotNull);
	}

	/**
	 * The predicate sees only the value, and when it returns false no set clause is recorded.
	 */
	public UpdateExecuter<T> updateSetIf(String column, Object value, Predicate<Object> predicate) {
		if (predicate.test(value)) {
			return this.updateSet(column, value);
		} else {
			return this;
		}
	}

	public UpdateExecuter<T> updateSet(String column, Object value) {
		// The map is created lazily so that execute can treat null as "no updateSet".
		// LinkedHashMap keeps call order for the set clauses, and a repeated column overwrites its
		// value but keeps its first position.
		if (updateSetValueMap == null) {
			updateSetValueMap = new LinkedHashMap<>();
		}
		updateSetValueMap.put(column, value);
		return this;
	}

	public UpdateExecuter<T> updateSetDeleted() {
		return this.updateSet(JdbcUtil.getJdbcConfig().getDeleteFlagColumn(), 1);
	}

	/**
	 * Copies values from an object of another class column by column. A column is skipped when
	 * colFilter excludes it, when the pojo has no such column, or when colFilter's predicate
	 * rejects its value. A null vo changes nothing.
	 */
	public <V> UpdateExecuter<T> updateSetByVO(V vo, ColumnSet colFilter) {
		if (vo == null) {
			return this;
		}
		try {
			PojoFieldConfigSet<V> voConfSet = PojoAnalyseCache.getInstance().getPojoFieldConfigSet((Class<V>) vo.getClass(), false,
					this.pojoClass);

			for (PojoFieldConfig<V> pfc : voConfSet.getAllConfigList(this.version)) {

				if (!colFilter.contains(pfc, voConfSet)) {
					continue;
				}

				// 如果DO里没对应字段，跳过
				if (pojoConfigSet.getConfigByColumn(pfc.getColumnName()) == null) {
					continue;
				}

				Object value = pfc.getValue(vo);

				// 检查if
				if (colFilter.getPredicate() != null) {
					boolean b = colFilter.getPredicate().test(value);
					if (b == false) {
						continue;
					}
				}

				this.updateSet(pfc.getColumnName(), value);
			}
			return this;
		} catch (Exception ex) {
			throw new JdbcUtilException("andByVO出错！", ex);
		}
	}

	public UpdateExecuter<T> whereIdEQ(Object idValue) {
		// Adds an equality condition on the pojo's id column through the inherited andEQ.
		this.andEQ(this.pojoConfigSet.getRequiredIdColumnName(), idValue);
		return this;
	}

	public UpdateExecuter<T> whereIdRefValueEQ() {
		this.andRefValueEQ(this.pojoConfigSet.getRequiredIdColumnName());
		return this;
	}

	public UpdateExecuter<T> whereIdIf(JdbcUtil.Operator optr, Object idValue, Predicate<Object> predicate){
		this.andIf(this.pojoConfigSet.getRequiredIdColumnName(), optr, idValue, predicate);
		return this;
	}

	public UpdateExecuter<T> whereIdRefValueIf(JdbcUtil.Operator optr, Predicate<Object> predicate) {
		this.andRefValueIf(pojoConfigSet.getRequiredIdColumnName(), optr, predicate);
		return this;
	}

	public UpdateExecuter<T> whereColumn(ColumnSet whereCol) {
		this.whereCol = whereCol;
		return this;
	}

	public UpdateExecuter<T> whereColumn(String... column) {
		this.whereCol = ColumnSet.of(column);
		return this;
	}

	/**
	 * The columns are kept as given, and orderType is appended once after the whole list. For
	 * example, orderby(t, "a", "b") yields " order by a, b " followed by t.toString(), so in SQL
	 * the direction applies only to b.
	 */
	public UpdateExecuter<T> orderby(JdbcUtil.OrderType orderType, String... columnName) {
		this.orderType = orderType;
		this.orderCols = columnName;
		return this;
	}

	public UpdateExecuter<T> limit(int maxCount) {
		// A single-argument limit starts at index 0.
		return limit(0, maxCount);
	}

	public UpdateExecuter<T> limit(int startIndex, int maxCount) {
		limit = new JdbcUtil.PageLimit(startIndex, maxCount);
		return this;
	}

	@Override
	public WhereConditionSet<UpdateExecuter<T>> getWhereConditionSet() {
		// Created lazily, so it stays null until some where or orGroup call asks for it; execute
		// and executeBatch treat null as "no where condition given".
		if (whereValueSet == null) {
			whereValueSet = new WhereConditionSet<UpdateExecuter<T>>(this.jdbcUtil, this);
		}
		return whereValueSet;
	}

	@Override
	public PojoOrWhereGroup<UpdateExecuter<T>> orGroup() {
		return getWhereConditionSet().buildOrWhereGroup();
	}

	/**
	 * 执行更新，返回应用行数。
	 * 
	 * @return
	 */
	public int execute() {
		// Collects the SQL and the bound parameters, which are appended to any error message and
		// printed in the finally block.
		JdbcDebugPrinter debuger = new JdbcDebugPrinter();
		try {
			// These checks reject states execute cannot serve: a batch list, nothing to set, no
			// where at all, or column sets that need target values without a target. An
			// updateSet-only statement with explicit conditions needs no target.
			if (this.targetList != null) {
				throw new Exception("UpdateExecutor.execute()出错，无需设置targetList，targetList必须配合executeBatch使用！");
			}
			if (updateCol == null && updateSetValueMap == null) {
				throw new Exception("UpdateExecutor.execute()出错，updateColumn和updateSet不能同时为null！");
			}
			if (whereCol == null && whereValueSet == null) {
				throw new Exception("UpdateExecutor.execute()出错，必须设置至少一个where条件！");
			}
			if (updateCol != null && this.target == null) {
				throw new Exception("UpdateExecutor.execute()出错，如果设置了updateColumn，就必须设置target来取值！");
			}
			if (whereCol != null && this.target == null) {
				throw new Exception("UpdateExecutor.execute()出错，如果设置了whereColumn，就必须设置target来取值！");
			}
			// 用来收集参数的列表
			List<ParamValueInfo> pvList = new ArrayList<ParamValueInfo>();
			String sql = createUpdateSql(target, pvList, debuger);

			return executeUpdate(jdbcUtil, sql, pvList, debuger, this);
		} catch (Throwable e) {
			// Every Throwable, including the validation exceptions above, is wrapped with the
			// debug text and logged through logRid.
			throw new JdbcUtilException("UpdateExecuter.execute()执行出错！" + debuger, e).logRid(alog);
		} finally {
			printDebugDetail(debuger);
		}
	}

	/**
	 * 批量更新targetList的数据。如果某行出错，是否要忽略并进行下一行 按照PojoField的配置来组装update语句
	 * 
	 * @param ignoreItemException 遇到异常是忽略这个实例继续后面的还是抛出异常
	 * @return
	 */
	public int[] executeBatch(boolean ignoreItemException) {
		JdbcDebugPrinter debuger = new JdbcDebugPrinter();
		try {
			alog.log("ignoreItemException", ignoreItemException);
			if (this.targetList == null || this.targetList.size() == 0) {
				throw new Exception("UpdateExecutor.executeBatch()出错，targetList不能为null或者空集合！");
			}
			if (target != null) {
				throw new Exception("UpdateExecutor.executeBatch()出错，无需设置target。");
			}
			if (updateCol == null && updateSetValueMap == null) {
				throw new Exception("UpdateExecutor.executeBatch()出错，updateColumn和updateSet不能同时为null！");
			}
			if (whereCol == null && whereValueSet == null) {
				throw new Exception("UpdateExecutor.executeBatch()出错，必须设置至少一个where条件！");
			}
			// Column predicates are refused in batch mode because the SQL text is built from the
			// first item and reused, while a predicate would choose columns from that item's
			// values alone.
			if (updateCol != null && updateCol.getPredicate() != null) {
				throw new RuntimeException("UpdateExecutor.executeBatch()出错，不支持updateCol.ifTest！");
			}
			if (whereCol != null && whereCol.getPredicate() != null) {
				throw new RuntimeException("UpdateExecutor.executeBatch()出错，不支持whereCol.ifTest！");
			}

			// 用来收集参数的列表
			List<ParamValueInfo> pvList = new ArrayList<ParamValueInfo>();
			// The first item fixes the SQL shape and the initial parameter values; the static
			// executeBatch re-reads the target-derived parameters from each later item.
			String sql = createUpdateSql(BasicUtil.getFirst(this.targetList), pvList, debuger); // 第一个对象用作ParamValueInfo的初始化依据

			return executeBatch(jdbcUtil, sql, targetList, pvList, ignoreItemException, debuger, this);
		} catch (Throwable e) {
			throw new JdbcUtilException("UpdateExecuter.executeBatch()执行出错！" + debuger, e).logRid(alog);
		} finally {
			printDebugDetail(debuger);
		}
	}

	/**
	 * 组装update语句
	 * 
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public String createUpdateSql(T target, List<ParamValueInfo> pvList, JdbcDebugPrinter debugPrinter)
			throws Exception {
		// 生成update语句
		DbTable tableconfig = pojoClass.getAnnotation(DbTable.class);
		if (tableconfig == null) {
			throw new Exception("类型" + pojoClass.getName() + "缺少DbTable注解！");
		}
		PojoFieldConfigSet<T> configset = PojoAnalyseCache.getInstance().getPojoFieldConfigSet(pojoClass);
		String idcolumn = configset.getIdColumnName();

		// 过滤掉主键
		if (updateCol != null && idcolumn != null) {
			updateCol.minus(idcolumn);
		}

		List<PojoFieldConfig<T>> allFieldList = configset.getAllConfigList(version);

		StringBuilder sql = new StringBuilder();

		String tableName = DbTableManager.getInstance().getTableName(tableconfig, this.dbTableNameSupplier);

		sql.append("update ").append(tableName).append(" set ");

		// Records the length right after " set " so the updateSet branch can tell whether
		// updateCol already wrote a clause. For example, after "a = ?" the text is longer, so ", "
		// is added before "b = ?".
		int len1 = sql.length();

		// 拼接普通set字段
		if (updateCol != null) {
			// For each field config, the condition checks membership in updateCol, reads the value
			// from the target and applies the predicate. Only fields that pass write "col = ?" and
			// add a ParamValueInfo flagged true, so batch mode can refresh that value from each
			// item.
			ConcatUtil.source(allFieldList).value(pfc -> pfc.getColumnName() + " = ?").condition((pfc, upObj) -> {
				boolean b = updateCol.contains(pfc, configset);
				if (b == false) {
					return false;
				}

				try {
					Object v = pfc.getValue((T) upObj);
					if (updateCol.getPredicate() != null) {
						b = updateCol.getPredicate().test(v);
					}
					if (b == false) {
						return false;
					}

					// 过关，设置参数，返回true，拼接出一个set "column = ?"
					pvList.add(new ParamValueInfo(true, v, pfc));
					return true;
				} catch (Exception ex) {
					throw new JdbcUtilException("createUpdateSql出错！PojoField=" + pfc + "; data=" + upObj, ex);
				}
			}, target).concat(", ", sql);
		}

		// 拼接updateSet字段
		if (updateSetValueMap != null) {
			// 设置update字段
			if (sql.length() > len1) {
				sql.append(", ");
			}

			// Keys may be column or field names; an unknown name throws. The clause always uses
			// the resolved column name. Parameters are flagged false, so every batch item binds
			// the same value.
			ConcatUtil.source(updateSetValueMap.keySet()).value(col -> {
				PojoFieldConfig<T> config = configset.getSingleConfigByColumnOrField(col);
				if (config == null) {
					throw new RuntimeException("UpdateSet中找不到字段" + col);
				}

				pvList.add(new ParamValueInfo(false, updateSetValueMap.get(col), config));

				return config.getColumnName() + " = ?";
			}).concat(", ", sql);
		}

		// Always written, since the callers guarantee that whereCol or whereValueSet is present.
		// The where parameters are added to pvList after the set parameters, keeping the list in
		// placeholder order.
		sql.append(" where ");

		SelectExecuter.appendWhereCondition(configset, version, this.whereCol, target, this.whereValueSet, sql,
				pvList);

		if (this.orderCols != null) {
			sql.append(" order by ");
			ConcatUtil.source(orderCols.length).value(i -> orderCols[i]).concat(", ", sql);
			if (this.orderType != null) {
				sql.append(" ").append(this.orderType.toString());
			}
		}

		// 拼上limit
		if (this.limit != null) {
			// Only MySQL is supported. For example, limit(10) appends " limit 0, 10", and any
			// other database type throws.
			if (jdbcUtil.getDbType() == JdbcUtil.DbType.Mysql) {
				sql.append(" limit " + limit.getStartIndex() + ", " + limit.getMaxCount());
			} else {
				throw new Exception("DbType=" + jdbcUtil.getDbType() + "尚未支持toLimitSql().");
			}
		}

		String restr = sql.toString();
		debugPrinter.setSql(restr);
		return restr;
	}

	/**
	 * Takes a connection, prepares the statement, binds pvList in order and returns the update
	 * count. The finally block closes the statement before the connection and records the elapsed
	 * time even on failure.
	 */
	static int executeUpdate(JdbcUtil jdbcUtil, String sql, List<ParamValueInfo> pvList, JdbcDebugPrinter debuger,
			IAutoLog autoLog) throws Exception {
		long startMillis = System.currentTimeMillis();
		ConnectionSource connSource = jdbcUtil.getConnSource();

		Connection conn = null;
		PreparedStatement pstmt = null;

		try {
			conn = connSource.getConnection();

			pstmt = conn.prepareStatement(sql);
			StatementSetValueUtil.setParams(pstmt, pvList, debuger);

			return pstmt.executeUpdate();
		} catch (Exception ex) {
			throw ex;
		} finally {
			connSource.close(pstmt); // 规则：后申请的先关闭
			connSource.close(conn);

			long endMillis = System.currentTimeMillis();
			debuger.logConstTime(endMillis - startMillis);
		}
	}

	/**
	 * Runs one batch inside a transaction: auto-commit is turned off, every item is added to the
	 * batch, and the batch is executed and committed once. Any failure that escapes causes a
	 * rollback.
	 */
	static int[] executeBatch(JdbcUtil jdbcUtil, String sql, Collection dataList, List<ParamValueInfo> pvList,
			boolean ignoreItemException, JdbcDebugPrinter debuger, IAutoLog autoLog) throws Exception {
		long startMillis = System.currentTimeMillis();
		ConnectionSource connSource = jdbcUtil.getConnSource();

		Connection conn = null;
		PreparedStatement pstmt = null;

		int[] rowCounts = null;

		try {
			conn = connSource.getConnection();

			pstmt = conn.prepareStatement(sql);

			connSource.setAutoCommit(conn, false);

			boolean first = true;
			for (Object data : dataList) {
				// Cleared so the debug output for a failing item shows only that item's
				// parameters.
				debuger.clearSetParamList();

				try {

					// When called from executeBatch(boolean), the first item's values were already
					// read into pvList while the SQL was built, so they are bound as they are.
					if (first) {
						first = false;

						StatementSetValueUtil.setParams(pstmt, pvList, debuger);

						pstmt.addBatch();
					} else {
						// 从data中重设参数值
						for (ParamValueInfo pvinfo : pvList) {
							// 如果参数来自被更新的列名
							if (pvinfo.isFromRefName()) {
								// 转型为PojoFieldConfig，这个类型已经在分析语句的时候确定了。
								PojoFieldConfig pfc = (PojoFieldConfig) pvinfo.getColumnConfig();
								// Only target-derived parameters are refreshed; updateSet and
								// explicit where values keep what the first item bound.
								Object v = pfc.getValue(data);
								pvinfo.setValue(v);
							}
						}

						StatementSetValueUtil.setParams(pstmt, pvList, debuger);

						pstmt.addBatch();
					}

				} catch (Exception ex2) {
					// A skipped item is logged and never added to the batch.
					if (ignoreItemException) {
						log.error("executeBatch单行出错！" + debuger.toString(), ex2);
					} else {
						throw ex2;
					}
				}

			} // -- for end
			// JDBC returns one count per added command, so skipped items shorten the array. For
			// example, 5 items with 1 failing while binding gives 4 counts.
			rowCounts = pstmt.executeBatch();

			// 批处理提交动作
			connSource.commit(conn);

		} catch (Exception ex) {
			// Any escaping exception, including a rethrown item exception, rolls back the whole
			// batch.
			connSource.rollback(conn);

			throw ex;
		} finally {
			// 无论如何恢复事务为自动提交模式
			connSource.setAutoCommit(conn, true);

			connSource.close(pstmt);
			connSource.close(conn);

			long endMillis = System.currentTimeMillis();

			// The logged count is dataList.size(), which includes skipped items.
			debuger.logConstTimeAndCount(endMillis - startMillis, dataList.size());
		}

		return rowCounts;
	}

	@Override
	protected UpdateExecuter<T> getReturnObject() {
		return this;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public PojoFieldConfigSet getPojoFieldConfigSet() {
		return this.pojoConfigSet;
	}

}
