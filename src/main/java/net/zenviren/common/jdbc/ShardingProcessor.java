/*
 * Runs one logical query across several tables in order and turns a single page limit into a start
 * offset and row count for each table. The subclass's executeQuery fills the shared dataList,
 * whose size is checked after each call to decide when to stop.
 */
package net.zenviren.common.jdbc;

import java.util.List;

public abstract class ShardingProcessor<E, DbTableNameCls> {
	protected abstract int queryCount(DbTableNameCls tableName) throws Exception;
	
	/**
	 * Receives -1 for both values when no paging applies.
	 */
	protected abstract void executeQuery(DbTableNameCls dbTableName, int newStart, int newMaxCnt) throws Exception;
		
	public void shardingQuery(List<DbTableNameCls> tableNameList, final boolean onlyFirstRow, List<E> dataList, JdbcUtil.PageLimit orgLimit, List<Integer> cntList) {
		try {
		// Stops at the first table that adds any rows.
		if(onlyFirstRow) {
			for (DbTableNameCls dbTableName : tableNameList) {
				executeQuery(dbTableName, -1, -1);
				if(dataList.size()>0)
					break;
			}
		} else {
			if (orgLimit != null) {
				int addcnt = 0;
				boolean started = false;
				for (int i = 0; i < tableNameList.size(); ++i) {
					DbTableNameCls dbTableName = tableNameList.get(i);
					int newStart = 0;
					// Example with start 15, max 10 and counts [10,8,20]. Table 0 brings the total
					// to 10, which is not past 15, so it is skipped. Table 1 brings it to 18, so
					// it starts at 15-10=5 and can give at most 3 rows. Table 2 then starts at 0
					// with 10-3=7 rows. cntList is read by position, so it must line up with
					// tableNameList.
					if (orgLimit.getStartIndex() == 0) {
						started = true;
					} else if (!started) {
						// 累计前面各表的数量，定位起始表及表内起始位置
						int cntItem = 0;
						if (cntList != null) {
							cntItem = cntList.get(i);
						} else {
							cntItem = queryCount(dbTableName);
						}
						int prevAddCnt = addcnt;
						addcnt += cntItem;
						if (addcnt > orgLimit.getStartIndex()) {
							started = true;
							newStart = orgLimit.getStartIndex() - prevAddCnt;
						}
					}
					if (started) {
						int newMaxCnt = orgLimit.getMaxCount() - dataList.size();
						executeQuery(dbTableName, newStart, newMaxCnt);
					}
					// Stops once the page is full, so later tables are never counted or queried.
					if(dataList.size() >= orgLimit.getMaxCount())
						break;
				}
			} else {
				for (DbTableNameCls dbTableName : tableNameList) {
					executeQuery(dbTableName, -1, -1);
				}
			}
		}
		} catch (Exception e) {
			throw new JdbcUtilException("shardingQuery执行出错！", e);
		}
	}
}
