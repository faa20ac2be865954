/*
 * Runs one SQL template against several sharded tables by rewriting table names before each pass
 * and delegating the real work to SqlExecuter. The untouched SQL is kept in oldSql; for each
 * MultiDbTableName the executer restores it and swaps every old/new table-name pair, then calls
 * the superclass method. When no table list is set, each overridden query, count, update and
 * consume method falls straight back to the superclass. Updates and consume methods add up or
 * concatenate the per-table results in list order. Paged queries count each table first, then hand
 * those counts and the page limit to a ShardingProcessor whose callbacks rewrite the SQL for each
 * table.
 */
package net.zenviren.common.jdbc;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.zenviren.common.function.ThrowableBiConsumer;
import net.zenviren.common.function.ThrowableConsumer;
import net.zenviren.common.function.ThrowableFunction;
import net.zenviren.common.function.ThrowableSupplier;
import net.zenviren.common.jdbc.impl.DefaultResultSetMappingSupplier;
import net.zenviren.common.jdbc.value.PageBy;
import net.zenviren.common.jdbc.vo.DbTableName;
import net.zenviren.common.jdbc.vo.MultiDbTableName;
import net.zenviren.common.log.IAttrLog;
import net.zenviren.common.util.CmppUtil;
import net.zenviren.web.component.table.TableResult;

/**
 * 分表查询的SqlExecuter
 */
public class ShardingSqlExecuter extends SqlExecuter {

    /**
     * Null means unsharded mode. Either setter stores the given list as is; an empty list is
     * non-null, so the sharded loops run over no tables and return 0 or an empty result.
     */
    private List<MultiDbTableName> multiTableNameList;
    /**
     * The SQL as passed to the constructor. It is never changed here, so each table pass starts
     * from the same template even though replaceSql changes the live SQL.
     */
    private String oldSql;

    ShardingSqlExecuter(JdbcUtil jdbcUtil, String sql) {
        super(jdbcUtil, sql);
        this.oldSql = sql;
        // Records an id from CmppUtil.getMsgId under the key queryUUID in this executer's log.
        this.alog.log("queryUUID", CmppUtil.getMsgId());
    }

    @Override
    public ShardingSqlExecuter autoUseReadonlyConnection() {
        super.autoUseReadonlyConnection();
        return this;
    }

    @Override
    public ShardingSqlExecuter useDefaultConnection() {
        super.useDefaultConnection();
        return this;
    }

    public ShardingSqlExecuter setMultiDbTableNameList(MultiDbTableName... multiTableName) {
        // Arrays.asList gives a fixed-size view backed by the varargs array.
        this.multiTableNameList = Arrays.asList(multiTableName);
        return this;
    }

    public ShardingSqlExecuter setMultiDbTableNameList(List<MultiDbTableName> multiTableNameList) {
        this.multiTableNameList = multiTableNameList;
        return this;
    }

    private void resetSqlByMultiDbTableName(MultiDbTableName mtn) {
        // resetSql(String) also sets toCountSql to false and pageLimit to null, so any limit or
        // count mode set earlier is gone after this call.
        resetSql(this.oldSql);
        for (DbTableName tn : mtn.getTableNameList()) {
            if (tn.getOldTaleName() == null || tn.getTableName() == null) {
                continue;
            }
            // String.replace swaps every occurrence, and pairs are applied in list order, so a new
            // name that contains a later old name is rewritten again. Pairs with either name null
            // are skipped.
            this.replaceSql(tn.getOldTaleName(), tn.getTableName());
        }
    }

    private <T> int superQuery(List dataList, boolean onlyFirstRow, ThrowableFunction<ResultSet, T> rowObjFn, boolean ignoreFnReturnNull) {
        return super.query(dataList, onlyFirstRow, rowObjFn, ignoreFnReturnNull);
    }

    private int superQueryCount() {
        // Count mode wraps the SQL as select count(*) from (...), and column 1 of the first row is
        // read. The flag is turned off again afterwards so later queries on this executer are not
        // wrapped. No row yields 0.
        toCountSql(true);
        List<Integer> objlist = new ArrayList<>();
        superQuery(objlist, true, rs -> rs.getInt(1), true);
        toCountSql(false);
        if (objlist != null && objlist.size() > 0) {
            return objlist.get(0);
        }
        return 0;
    }

    /**
     * 将符合条件的结果赋值给rowCls对象
     *
     * @param <T>          数据结果对象类型
     * @param rowCls       IResultSetMappingSupplier对象
     * @param dataList     用于存储结果对象的List
     * @param onlyFirstRow 是否只查询结果的第一条
     * @return 返回dataList.size()
     */
    @Override
    public <T> int query(IResultSetMappingSupplier<T> rowCls, List dataList, boolean onlyFirstRow) {
        return query(rowCls, dataList, onlyFirstRow, null);
    }

    /**
     * 将符合条件的结果赋值给rowCls对象
     *
     * @param <T>          数据结果对象类型
     * @param rowCls       数据结果对象类型
     * @param dataList     用于存储结果对象的List
     * @param onlyFirstRow 是否只查询结果的第一条
     * @return 返回dataList.size()
     */
    @Override
    public <T> int query(Class<T> rowCls, List dataList, boolean onlyFirstRow) {
        return query(rowCls, dataList, onlyFirstRow, null);
    }

    protected <T> int query(Class<T> rowCls, List dataList, boolean onlyFirstRow, List<Integer> cntList) {
        return query(new DefaultResultSetMappingSupplier(rowCls), dataList, onlyFirstRow, cntList);
    }

    protected <T> int query(IResultSetMappingSupplier<T> rowCls, List dataList, boolean onlyFirstRow, List<Integer> cntList) {
        try {
            // A supplier is passed rather than a function, so each table pass builds a fresh
            // ResultSetMapping. The convert configs are read when the supplier is called, not when
            // it is created.
            ThrowableSupplier<ThrowableFunction<ResultSet, T>> rowObjFnSupplier = () -> {
                ResultSetMapping<T> rsmapping = new ResultSetMapping<>(rowCls);
                rsmapping.addResultConvertConfig(getConvertConfigList());
                return rs -> rsmapping.getResultRowValue(rs);
            };
            return query(dataList, onlyFirstRow, rowObjFnSupplier, false, cntList);
        } catch (JdbcUtilException je) {
            // JdbcUtilException passes through unchanged; any other exception is wrapped and
            // logged with the request id.
            throw je;
        } catch (Exception e) {
            throw new JdbcUtilException("SqlExecuter.query()出错！rowCls=" + rowCls, e).logRid(this.alog);
        }
    }

    @Override
    public <T> int query(List dataList, boolean onlyFirstRow, ThrowableFunction<ResultSet, T> rowObjFn, boolean ignoreFnReturnNull) {
        // The fixed row function is wrapped in a supplier that returns the same instance on every
        // call.
        return query(dataList, onlyFirstRow, () -> rowObjFn, ignoreFnReturnNull, null);
    }

    protected <T> int query(List dataList, boolean onlyFirstRow, ThrowableSupplier<ThrowableFunction<ResultSet, T>> rowObjFnSupplier, boolean ignoreFnReturnNull, List<Integer> cntList) {
        if (this.multiTableNameList == null) {
            try {
                return superQuery(dataList, onlyFirstRow, rowObjFnSupplier.get(), ignoreFnReturnNull);
            } catch (Exception e) {
                throw new JdbcUtilException("query执行出错！", e);
            }
        }
        ShardingProcessor<T, MultiDbTableName> sp = new ShardingProcessor<T, MultiDbTableName>() {
            @Override
            protected int queryCount(MultiDbTableName dbTableName) throws Exception {
                resetSqlByMultiDbTableName(dbTableName);
                return superQueryCount();
            }

            @Override
            protected void executeQuery(MultiDbTableName dbTableName, int newStart, int newMaxCnt) throws Exception {
                resetSqlByMultiDbTableName(dbTableName);
                // resetSqlByMultiDbTableName has just cleared pageLimit, so the window for this
                // table must be set again. A negative newStart leaves the query unlimited.
                if (newStart >= 0) {
                    toLimitSql(newStart, newMaxCnt);
                }
                superQuery(dataList, onlyFirstRow, rowObjFnSupplier.get(), ignoreFnReturnNull);
            }
        };
        // getPageLimit is read here, before any callback resets the SQL, so it is the limit the
        // caller set. cntList may be null.
        sp.shardingQuery(multiTableNameList, onlyFirstRow, dataList, getPageLimit(), cntList);
        return dataList.size();
    }

    /**
     * 执行查询与查询条件相同的SQL总记录数！默认查询第一个记录！
     * 请注意！执行该方法前请将 sql 中的变量设置完全！
     *
     * @return 返回符合条件的总记录数
     */
    @Override
    public int queryCount() {
        return queryCount(null);
    }

    protected int queryCount(List<Integer> cntList) {
        if (this.multiTableNameList == null) {
            // Unsharded counting still appends the single count, so callers that expect one entry
            // per table get a one-element list.
            int cnt = superQueryCount();
            if (cntList != null) {
                cntList.add(cnt);
            }
            return cnt;
        }
        int totalcnt = 0;
        // Counts are appended in table order, so entry i of cntList belongs to table i. For
        // example, tables holding 3 and 5 matching rows give [3, 5] and a total of 8. Afterwards
        // the live SQL stays rewritten for the last table.
        for (MultiDbTableName tname : multiTableNameList) {
            resetSqlByMultiDbTableName(tname);
            int cnt = superQueryCount();
            if (cntList != null) {
                cntList.add(cnt);
            }
            totalcnt += cnt;
        }
        return totalcnt;
    }

    /**
     * 分页查询所需的数据
     *
     * @param <T>        数据结果对象类型
     * @param cls        数据结果对象类型（可包含totalcount字段）
     * @param startIndex 分页查询开始位置
     * @param maxCount   每页最大查询数
     * @return 返回TableResult<cls>对象
     */
    @Override
    public <T> TableResult<T> queryTableResult(Class<T> cls, int startIndex, int maxCount) {
        if (this.multiTableNameList == null) {
            return super.queryTableResult(cls, startIndex, maxCount);
        }
        // Counting must come before toLimitSql, because every reset in the count loop clears
        // pageLimit. The limit is then read back and passed, with the per-table counts, to query.
        List<Integer> cntList = new ArrayList<>();
        int totalCnt = this.queryCount(cntList);
        toLimitSql(startIndex, maxCount);
        JdbcUtil.PageLimit orgLimit = this.getPageLimit();
        List<T> dataList = new ArrayList<>();
        query(cls, dataList, false, cntList);
        TableResult<T> result = new TableResult<>();
        // The page info comes from the limit stored on this executer; when none is stored, null is
        // passed.
        result.setTotalCountAndPageBy(totalCnt, orgLimit == null ? null : orgLimit.toPageBy());
        result.setRows(dataList);
        return result;
    }

    /**
     * 分页查询所需的数据
     *
     * @param <T>    数据结果对象类型
     * @param cls    数据结果对象类型（可包含totalcount字段）
     * @param pageBy 分页参数
     * @return 返回TableResult<cls>对象
     */
    @Override
    public <T> TableResult<T> queryTableResult(Class<T> cls, PageBy pageBy) {
        if (this.multiTableNameList == null) {
            return super.queryTableResult(cls, pageBy);
        }
        List<Integer> cntList = new ArrayList<>();
        int totalCnt = this.queryCount(cntList);
        // For example, pageIndex 3 with perPage 10 sets start 20 and max 10. A null PageBy, or one
        // with a non-positive index or size, sets no limit, so orgLimit is null and the query is
        // not paged.
        toLimitSql(pageBy);
        JdbcUtil.PageLimit orgLimit = this.getPageLimit();
        List<T> dataList = new ArrayList<>();
        query(cls, dataList, false, cntList);
        TableResult<T> result = new TableResult<>();
        result.setTotalCountAndPageBy(totalCnt, orgLimit == null ? null : orgLimit.toPageBy());
        result.setRows(dataList);
        return result;
    }

    /**
     * 用于新增、更改、删除
     *
     * @param customSet 自定义PreparedStatement参数赋值函数（可为空）
     * @return 返回更改的记录条数，若为0表示没有可更改的数据
     */
    @Override
    public int executeUpdate(ThrowableBiConsumer<PreparedStatement, IAttrLog> customSet) {
        if (this.multiTableNameList == null) {
            return super.executeUpdate(customSet);
        }
        // Each table runs the same statement and the same customSet, and the affected-row counts
        // are added up.
        int re = 0;
        for (MultiDbTableName tname : multiTableNameList) {
            resetSqlByMultiDbTableName(tname);
            re += super.executeUpdate(customSet);
        }
        return re;
    }

    /**
     * 使用批量方式进行新增、更改、删除
     *
     * @param ignoreItemException 是否捕获 ThrowableBiConsumer 过程中抛出的异常，true 表示忽略 ThrowableBiConsumer
     *                           过程中抛出的异常，产生异常的数据将被忽略
     * @return 返回指定的条数的数组
     */
    @Override
    public int[] batchUpdate(boolean ignoreItemException) {
        if (this.multiTableNameList == null) {
            return super.batchUpdate(ignoreItemException);
        }
        int cnt = 0;
        List<int[]> relist = new ArrayList<>();
        // The same batch parameters are sent to every table. The per-table arrays are joined in
        // table order; for example, [1, 1] and [1] become [1, 1, 1].
        for (MultiDbTableName tname : multiTableNameList) {
            resetSqlByMultiDbTableName(tname);
            int[] arr = super.batchUpdate(ignoreItemException);
            cnt += arr.length;
            relist.add(arr);
        }
        int[] rearr = new int[cnt];
        int pos = 0;
        for (int[] arr : relist) {
            System.arraycopy(arr, 0, rearr, pos, arr.length);
            pos += arr.length;
        }
        return rearr;
    }

    /**
     * 批量查询并消费List<T>数据
     *
     * @param <T>                     数据结果对象类型
     * @param batchCnt                每批查询数
     * @param rowCls                  数据结果对象类型
     * @param consumer                数据消费函数
     * @param ignoreComsumerException 该参数为true时，捕获consumer内抛出的异常
     * @return 返回实际消费数
     */
    @Override
    public <T> int consumeQueryList(int batchCnt, Class<T> rowCls, ThrowableConsumer<List<T>> consumer, boolean ignoreComsumerException) {
        if (this.multiTableNameList == null) {
            return super.consumeQueryList(batchCnt, rowCls, consumer, ignoreComsumerException);
        }
        int addcnt = 0;
        // Each table is read in full before the next one, with the same consumer, so a batch of
        // batchCnt rows never mixes rows from two tables.
        for (MultiDbTableName tname : multiTableNameList) {
            resetSqlByMultiDbTableName(tname);
            addcnt += super.consumeQueryList(batchCnt, rowCls, consumer, ignoreComsumerException);
        }
        return addcnt;
    }

    /**
     * 批量顺序消费查询数据
     *
     * @param <T>                     数据结果对象类型
     * @param rowCls                  数据结果对象类型
     * @param consumer                数据消费函数
     * @param ignoreComsumerException 该参数为true时，捕获consumer内抛出的异常
     * @return 返回实际消费数
     */
    @Override
    public <T> int ConsumeQuery(Class<T> rowCls, ThrowableConsumer<T> consumer, boolean ignoreComsumerException) {
        if (this.multiTableNameList == null) {
            return super.ConsumeQuery(rowCls, consumer, ignoreComsumerException);
        }
        int addcnt = 0;
        // Rows reach the consumer table by table in list order, and the return value is the sum of
        // the per-table counts.
        for (MultiDbTableName tname : multiTableNameList) {
            resetSqlByMultiDbTableName(tname);
            addcnt += super.ConsumeQuery(rowCls, consumer, ignoreComsumerException);
        }
        return addcnt;
    }

    /**
     * 批量查询并逐行消费ResultSet数据
     *
     * @param consumer                数据消费函数
     * @param ignoreComsumerException 该参数为true时，捕获consumer内抛出的异常
     * @return 返回实际消费数
     */
    @Override
    public int consumeQuery(ThrowableConsumer<ResultSet> consumer, boolean ignoreComsumerException) {
        if (this.multiTableNameList == null) {
            return super.consumeQuery(consumer, ignoreComsumerException);
        }
        int addcnt = 0;
        // The same ResultSet consumer is reused across tables; the per-table counts are added up.
        for (MultiDbTableName tname : multiTableNameList) {
            resetSqlByMultiDbTableName(tname);
            addcnt += super.consumeQuery(consumer, ignoreComsumerException);
        }
        return addcnt;
    }
}
