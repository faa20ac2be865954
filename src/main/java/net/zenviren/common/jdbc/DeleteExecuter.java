/*
 * Builds and runs a SQL delete for a pojo class annotated with @DbTable, set up through a fluent
 * chain of setters. Where conditions come from two sources: columns named by whereColumn, whose
 * values are read from a target object, and the condition set filled by the and/or methods. At
 * least one of the two must be present. execute() deletes using a single target, while
 * executeBatch() builds the SQL from the first element of targetList and runs it for every
 * element. Both wrap any failure in JdbcUtilException with the debug text and print debug details
 * in finally.
 */
package net.zenviren.common.jdbc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.zenviren.common.jdbc.vo.DbTableName;
import net.zenviren.common.util.BasicUtil;
import net.zenviren.common.util.ConcatUtil;

public class DeleteExecuter<T>
		extends JdbcAutoLog<DeleteExecuter<T>>
		implements PojoAndWhere<DeleteExecuter<T>>{

	private Class<T> pojoClass;
	private PojoFieldConfigSet<T> pojoConfigSet;
	private T target;
	private Collection<T> targetList;
	/**
	 * Columns whose values are read from target, or from each element in a batch, to form where
	 * conditions.
	 */
	private ColumnSet whereCol;
	/**
	 * Created lazily by getWhereConditionSet(); once it is non-null, the checks below count it as
	 * a where condition.
	 */
	private WhereConditionSet<DeleteExecuter<T>> whereValueSet;
	private JdbcUtil jdbcUtil;
	private JdbcUtil.OrderType orderType;
	private String[] orderCols;
	private JdbcUtil.PageLimit limit;
	/* 动态表 添加DbTableNameSupplier支持 */
	private DbTableNameSupplier dbTableNameSupplier;
	/**
	 * 版本号，参与where条件的拼接
	 */
	private int version;

	public DeleteExecuter<T> setDbTableNameSupplier(DbTableNameSupplier dbTableNameSupplier){
		this.dbTableNameSupplier=dbTableNameSupplier;
		return this;
	}
	/**
	 * Wraps a plain Supplier so DbTableManager can use it; the wrapped supplier is only called
	 * when the SQL is built, not here.
	 */
	public DeleteExecuter<T> setDbTableNameSupplier(Supplier<String> dbTableNameSupplier){
		this.dbTableNameSupplier= new DbTableNameSupplier() {
			@Override
			public String get() {
				return dbTableNameSupplier.get();
			}
		};
		return this;
	}

	/**
	 * Sets both the table name, read lazily through a supplier, and the version that takes part in
	 * the where clause.
	 */
	public DeleteExecuter<T> setDbTableName(DbTableName dbTableName){
		this.setDbTableNameSupplier(() -> dbTableName.getTableName());
		this.setVersion(dbTableName.getVersion());
		return this;
	}

	public DeleteExecuter<T> setVersion(int version) {
		this.version = version;
		return this;
	}

	public int getVersion() {
		return version;
	}

	DeleteExecuter(JdbcUtil jdbcUtil,Class<T> pojoClass) {
		super();
		this.jdbcUtil = jdbcUtil;
		this.pojoClass = pojoClass;
		this.pojoConfigSet = PojoAnalyseCache.getInstance().getPojoFieldConfigSet(pojoClass);
	}

	public DeleteExecuter<T> target(T target) {
		this.target = target;
		return this;
	}

	public DeleteExecuter<T> targetList(Collection<T> targetList) {
		this.targetList = targetList;
		return this;
	}

	/**
	 * Turns each id into a pojo instance holding that id, for use with executeBatch; any failure
	 * becomes a JdbcUtilException.
	 */
	public <K> DeleteExecuter<T> targetListByIdList(Collection<K> idList) {
		try {
			this.targetList = IdValueProcessor.setIdValueListToTargetList(pojoClass,idList);
		} catch (Exception e) {
			throw new JdbcUtilException("targetListByIdList出错！",e);
		}
		return this;
	}

	/**
	 * Each whereId method gets the id column through getRequiredIdColumnName and adds an
	 * and-condition on it.
	 */
	public DeleteExecuter<T> whereIdEQ(Object idValue) {
		this.andEQ(pojoConfigSet.getRequiredIdColumnName(), idValue);
		return this;
	}

	public DeleteExecuter<T> whereIdIf(JdbcUtil.Operator optr, Object idValue, Predicate<Object> predicate) {
		this.andIf(pojoConfigSet.getRequiredIdColumnName(), optr, idValue, predicate);
		return this;
	}

	public DeleteExecuter<T> whereIdRefValueEQ() {
		this.andRefValueEQ(pojoConfigSet.getRequiredIdColumnName());
		return this;
	}

	public DeleteExecuter<T> whereIdRefValueIf(JdbcUtil.Operator optr, Predicate<Object> predicate) {
		this.andRefValueIf(pojoConfigSet.getRequiredIdColumnName(), optr, predicate);
		return this;
	}

	public DeleteExecuter<T> whereColumn(String...columnName) {
		this.whereCol = ColumnSet.of(columnName);
		return this;
	}

	public DeleteExecuter<T> whereColumn(ColumnSet whereCol) {
		this.whereCol = whereCol;
		return this;
	}
	public DeleteExecuter<T> orderby(JdbcUtil.OrderType orderType,String...columnName){
		this.orderType=orderType;
		this.orderCols=columnName;
		return this;
	}

	/**
	 * Same as limit(0, maxCount); limits are only turned into SQL for MySQL.
	 */
	public DeleteExecuter<T> limit(int maxCount) {
		return this.limit(0,maxCount);
	}

	public DeleteExecuter<T> limit(int startIndex, int maxCount) {
		limit = new JdbcUtil.PageLimit(startIndex,maxCount);
		return this;
	}

	@Override
	public WhereConditionSet<DeleteExecuter<T>> getWhereConditionSet() {
		// Every and/or call creates the set here, whatever its predicate, so a non-null
		// whereValueSet is what the execute checks treat as a where condition.
		if(this.whereValueSet==null) {
			this.whereValueSet=new WhereConditionSet<DeleteExecuter<T>>(jdbcUtil,this);
		}
		return whereValueSet;
	}

	@Override
	public PojoOrWhereGroup<DeleteExecuter<T>> orGroup() {
		return this.getWhereConditionSet().buildOrWhereGroup();
	}

	public int execute() {
		JdbcDebugPrinter debuger = new JdbcDebugPrinter();
		try {
			// Checks run in this order: some where condition exists, a target is present when
			// whereColumn is used, and no targetList is set, since targetList belongs to
			// executeBatch.
			if(whereCol==null&&whereValueSet==null) {
				throw new Exception("DeleteExecuter.execute()出错，必须设置至少一个where条件！");
			}
			if(whereCol!=null&&target==null) {
				throw new Exception("DeleteExecuter.execute()出错，whereColumn不为null时，对应的取值对象target也不能为null！");
			}
			if(targetList!=null) {
				throw new Exception("DeleteExecuter.execute()出错，无需设置targetList，targetList必须配合executeBatch使用！");
			}
			List<ParamValueInfo> pvList = new ArrayList<>();
			String sql = this.createDeleteSql(target, pvList, debuger);
			return UpdateExecuter.executeUpdate(jdbcUtil,sql, pvList, debuger , this);
		} catch (Throwable e) {
			throw new JdbcUtilException("DeleteExecuter.execute()出错！"+debuger,e).logRid(alog);
		}finally {
			this.printDebugDetail(debuger);
		}
	}
	/**
	 * 按targetList批量执行删除，每个元素按whereCol指定的列取值作为where条件。
	 *
	 * @param ignoreItemException 是否忽略单条执行异常，true忽略并继续执行，false遇到异常抛出
	 * @return
	 */
	public int[] executeBatch(boolean ignoreItemException) {
		JdbcDebugPrinter debuger = new JdbcDebugPrinter();
		try {
			// The SQL text and pvList are built once, from the first element, and then used for
			// every element of targetList.
			if(targetList==null||targetList.size()==0) {
				throw new Exception("DeleteExecuter.executeBatch()出错，targetList不能为null或者空集合！");
			}
			if(target!=null) {
				throw new Exception("DeleteExecuter.executeBatch()出错，无需设置target！");
			}
			if(whereCol==null && whereValueSet==null) {
				throw new Exception("DeleteExecutor.executeBatch()出错，whereCol和whereValueSet不能都为null！");
			}
			if(whereCol!=null && whereCol.getPredicate()!=null) {
				throw new Exception("DeleteExecutor.executeBatch()出错，不支持whereCol.ifTest！");
			}
			List<ParamValueInfo> pvList = new ArrayList<>();
			String sql = this.createDeleteSql(BasicUtil.getFirst(targetList), pvList, debuger);
			return UpdateExecuter.executeBatch(jdbcUtil,sql, targetList, pvList, ignoreItemException, debuger, this);
		} catch (Throwable e) {
			throw new JdbcUtilException("DeleteExecutor.executeBatch()出错！"+debuger,e).logRid(alog);
		}finally {
			this.printDebugDetail(debuger);
		}
	}

	/**
	 * Appends "delete from", the table, "where" and the conditions, then an optional order by and
	 * limit. Example: orderby(type, "a", "b") with limit(5, 10) on MySQL ends with " order by a,
	 * b", a space and type's text, then " limit 5, 10". The order type follows only the last
	 * column.
	 */
	private String createDeleteSql(T target,List<ParamValueInfo> pvList,JdbcDebugPrinter debuger) throws Exception {
		DbTable tableconfig = pojoClass.getAnnotation(DbTable.class);
		if(tableconfig==null) {
			throw new Exception("类型" + pojoClass.getName()+"缺少DbTable注解！");
		}
		if(whereCol==null && whereValueSet==null) {
			throw new Exception("where条件尚未设置！");
		}

		PojoFieldConfigSet<T> configset = PojoAnalyseCache.getInstance().getPojoFieldConfigSet(pojoClass);
		StringBuilder sql = new StringBuilder();
		// A supplier set manually on this executer takes priority over the @DbTable settings.
		String tableName = DbTableManager.getInstance().getTableName(tableconfig,dbTableNameSupplier);
		sql.append("delete from ").append(tableName);
		sql.append(" where ");
		SelectExecuter.appendWhereCondition(configset, version, whereCol, target, whereValueSet, sql, pvList);
		if(this.orderCols!=null) {
			sql.append(" order by ");
			ConcatUtil.source(orderCols.length).value(i->orderCols[i])
			.concat(", ",sql);
			if(this.orderType!=null) {
				sql.append(" ").append(this.orderType.toString());
			}
		}
		if(this.limit!=null) {
			JdbcUtil.DbType dbType = jdbcUtil.getDbType();
			// Any other DbType with a limit set throws, so limit works only on MySQL.
			if(dbType == JdbcUtil.DbType.Mysql) {
				sql.append(" limit "+limit.getStartIndex()+", "+limit.getMaxCount());
			}else {
				throw new Exception("DbType=" + dbType + "尚未支持toLimitSql().");
			}
		}

		String restr = sql.toString();
		debuger.setSql(restr);
		return restr;
	}

	@Override
	protected DeleteExecuter<T> getReturnObject() {
		return this;
	}
	@Override
	public PojoFieldConfigSet getPojoFieldConfigSet() {
		return pojoConfigSet;
	}
}
