/*
 * Runs a SelectExecuter query over a list of sharded tables by switching the target table with
 * setDbTableName before each count or query. Without a table list, every call falls back to the
 * single-table behaviour. queryTableResult counts each table first and passes those counts to
 * ShardingProcessor, so paging can skip whole tables without counting them again. Both the table
 * name and the limit are changed during a run and keep the values from the last table processed.
 */
package net.zenviren.common.jdbc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.zenviren.common.jdbc.vo.DbTableName;
import net.zenviren.common.util.CmppUtil;
import net.zenviren.web.component.table.TableResult;

/**
 * 分库分表查询
 *
 * @param <T>
 */
public class ShardingSelectExecuter<T> extends SelectExecuter<T> {
	
	private List<DbTableName> tableNameList;
	
	ShardingSelectExecuter(JdbcUtil jdbcUtil, Class rowCls) {
		super(jdbcUtil, rowCls);
		alog.log("queryUUID", CmppUtil.getMsgId());
	}
	
	/**
	 * Overridden only to return this type, so calls can be chained.
	 */
	@Override
    public ShardingSelectExecuter<T> autoUseReadonlyConnection() {
		super.autoUseReadonlyConnection();
		return this;
	}
		
	@Override
    public ShardingSelectExecuter<T> useDefaultConnection() {
		super.useDefaultConnection();
		return this;
	}
	
	/**
	 * 设置分库分表的表集合
	 * @param tableName 表名参数集
	 * @return
	 */
	public ShardingSelectExecuter<T> setDbTableNameList(DbTableName... tableName) {
		// Arrays.asList gives a fixed-size list backed by the varargs array.
		this.tableNameList = Arrays.asList(tableName);
		return this;
	}
	public ShardingSelectExecuter<T> setDbTableNameList(List<DbTableName> tableNameList) {
		this.tableNameList = tableNameList;
		return this;
	}

	public ShardingSelectExecuter<T> setDbTableNameListSupplier(Supplier<List<DbTableName>> dbTableNameListSupplier) {
		// A null supplier keeps whatever list was set before.
		if(dbTableNameListSupplier!=null)
			tableNameList = dbTableNameListSupplier.get();
		return this;
	}
	
	@Override
	public int queryCount() {
		return queryCount(null);
	}
	/**
	 * 查询总数
	 * @param cntList - 每个表返回各自的总数，便于后续处理；若指定null，则默认不返回
	 * @return
	 */
	protected int queryCount(final List<Integer> cntList) {
		// With no table list, one count runs against the current table.
		if (tableNameList == null) {
			int cnt = super.queryCount();
			if (cntList != null)
				cntList.add(cnt);
			return cnt;
		}
		int totalcnt = 0;
		for (DbTableName tname : tableNameList) {
			// Each iteration switches the table, so afterwards the executer points at the last
			// table.
			setDbTableName(tname);
			int cnt = super.queryCount();
			if (cntList != null)
				cntList.add(cnt);
			totalcnt += cnt;
		}
		return totalcnt;
	}

	/**
	 * 根据条件，查询可以分页的数据列表
	 * @param <E> 结果的类型
	 * @param cls 查询返回的结果集类型， 支持List,Map,Pojo,基本数据类型等
	 * @return
	 */
	@Override
	public <E> TableResult<E> queryTableResult(Class<E> cls) {
		if (tableNameList == null)
			return super.queryTableResult(cls);
		// Captured before querying because each table's query calls limit and overwrites it.
		final JdbcUtil.PageLimit orgLimit = getLimit();
		final List<Integer> cntList = new ArrayList<Integer>();
		int totalCnt = queryCount(cntList);
		List<E> dataList = new ArrayList<E>();
		// Passing cntList lets ShardingProcessor reuse the counts just taken instead of counting
		// every table again.
		executeQuery(false, cls, dataList, null, 0, null, cntList);
		TableResult<E> result = new TableResult<E>();
		result.setTotalCountAndPageBy(totalCnt, orgLimit == null ? null : orgLimit.toPageBy());
		result.setRows(dataList);
		return result;
	}

	/**
	 * Inside the anonymous ShardingProcessor, super would mean ShardingProcessor, so these helpers
	 * reach SelectExecuter's own implementations.
	 */
	private  <E> void superExecuteQuery(boolean onlyFirstRow,
											 Class<E> rsCls,
											 List<E> dataList,
											 Consumer<E> consumer,
											 final int batchCnt,
											 Consumer<List<E>> batchConsumer) {
		super.executeQuery(onlyFirstRow, rsCls, dataList, consumer, batchCnt,batchConsumer);
	}
	private  int superExecuteQueryCount() {
		return super.executeQueryCount();
	}

	@Override
	protected <E> void executeQuery(boolean onlyFirstRow,
			Class<E> rsCls,
			List<E> dataList, Consumer<E> consumer,
			int batchCnt,
			Consumer<List<E>> batchConsumer) {
		// A null cntList makes ShardingProcessor count tables itself when it has to page.
		executeQuery(onlyFirstRow,rsCls,dataList,consumer,batchCnt,batchConsumer,null);
	}
	
	protected <E> void executeQuery(final boolean onlyFirstRow,
			final Class<E> rsCls,
			final List<E> dataList,
			final Consumer<E> consumer,
			final int batchCnt, Consumer<List<E>> batchConsumer, final List<Integer> cntList) {

		if (tableNameList == null) {
			super.executeQuery(onlyFirstRow, rsCls, dataList, consumer, batchCnt,batchConsumer);
		} else {
			ShardingProcessor<E,DbTableName> shardingCounter = new ShardingProcessor<E,DbTableName>() {
				@Override
				protected int queryCount(DbTableName dbTableName){
					//切换表名并执行查询count
					setDbTableName(dbTableName);
					return superExecuteQueryCount();
				}
				
				@Override
				protected void executeQuery(DbTableName dbTableName, int newStart, int newMaxCnt) {
					setDbTableName(dbTableName);
					// A start of -1 means no paging, and the current limit is left untouched.
					if(newStart>=0) {
						limit(newStart, newMaxCnt);
					}
					//执行实质的查询
					superExecuteQuery(onlyFirstRow, rsCls, dataList, consumer, batchCnt, batchConsumer);
				}
			};
			// The limit is read here, before any table's query replaces it.
			shardingCounter.shardingQuery(tableNameList, onlyFirstRow, dataList, getLimit(), cntList);
		}
	}
}
