/*
 * Builds and runs single-table SELECT statements for a row class carrying the DbTable annotation,
 * then maps the rows into that class, another class, maps or scalar values. Fluent setters store
 * the select columns, where conditions, order, group, limit, connection source, table name and
 * field version on the instance. Each query method then calls executeQuery or executeQueryCount,
 * which call createSelectSql to render the SQL and collect parameter values in placeholder order,
 * bind them on a prepared statement and read the result. Settings persist between calls, and some
 * query methods change them, so a reused instance carries everything set before.
 * addToJoinSelectColumnSql and the fromJoinExecuter mode of createSelectSql serve JoinExecuter.
 */
package net.zenviren.common.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.zenviren.common.entity.JsonRespCode;
import net.zenviren.common.entity.NameAndValue;
import net.zenviren.common.entity.Result;
import net.zenviren.common.jdbc.convert.IResultConvert;
import net.zenviren.common.jdbc.impl.DefaultResultSetMappingSupplier;
import net.zenviren.common.jdbc.value.OrderBy;
import net.zenviren.common.jdbc.value.PageBy;
import net.zenviren.common.jdbc.vo.DbTableName;
import net.zenviren.common.util.ConcatUtil;
import net.zenviren.common.util.LinkedIgnoreCaseMap;
import net.zenviren.web.component.table.TableResult;

/**
 * 单表查询器
 *
 * @param <T> ValueObject类
 */
public class SelectExecuter<T> extends JdbcAutoLog<SelectExecuter<T>> implements PojoAndWhere<SelectExecuter<T>> {
    /**
     * Row class whose DbTable annotation gives the table, and the default mapping target of the
     * untyped query methods.
     */
    Class<T> pojoClass;
    private PojoFieldConfigSet<T> pojoConfigSet;

    //where条件中的值 参数对象
    private T target;

    /**
     * Select list in the order the columns appear in the SELECT clause; when empty,
     * createSelectSql stores an all-columns entry here on first use.
     */
    private List<SelectColumnSetting> selSettingList = new ArrayList<>();
    private ColumnSet whereCol;//where id=idvalue这种格式的
    private WhereConditionSet<SelectExecuter<T>> whereConditionSet; // 复杂的条件组
    private List<NameAndValue<JdbcUtil.OrderType>> orderCols;
    private List<String> requestOrderCols; // 来自OrderBy参数的列名，生成sql时须匹配表字段或查询别名
    private List<String> groupByCols;
    private JdbcUtil.PageLimit limit;
    private JdbcUtil jdbcUtil;
    private ConnectionSource connSource;
    /**
     * Stays null until addResultConvert is called; executeQuery passes it to ResultSetMapping
     * either way.
     */
    private List<ResultConvertConfig> convertConfigList = null;
    /**
     * When non-null, executeQuery raises an error carrying this code and message if no row was
     * read; queryCount ignores it.
     */
    private JsonRespCode resultEmptyThrow = null;
    private DbTableNameSupplier dbTableNameSupplier;
    /**
     * Passed to getAllConfigList, so it decides which field configurations are read and selected.
     */
    private int version = 0; //按指定版本查询

    public SelectExecuter<T> setDbTableNameSupplier(DbTableNameSupplier dbTableNameSupplier) {
        this.dbTableNameSupplier = dbTableNameSupplier;
        return this;
    }

    /**
     * Wraps a plain Supplier so it can be stored as a DbTableNameSupplier; the name is fetched
     * each time SQL is built, not now.
     */
    public SelectExecuter<T> setDbTableNameSupplier(Supplier<String> dbTableNameSupplier) {
        this.dbTableNameSupplier = new DbTableNameSupplier() {
            @Override
            public String get() {
                return dbTableNameSupplier.get();
            }
        };
        return this;
    }

    /**
     * Sets both the table name source and the field version from one DbTableName, so a later
     * setVersion call overrides the version again.
     */
    public SelectExecuter<T> setDbTableName(DbTableName dbTableName) {
        setDbTableNameSupplier(() -> {
            return dbTableName.getTableName();
        });
        setVersion(dbTableName.getVersion());
        return this;
    }

    public SelectExecuter<T> setVersion(int version) {
        this.version = version;
        return this;
    }

    public int getVersion() {
        return this.version;
    }

    /**
     * Starts on the JdbcUtil's default connection source and loads the field configuration of
     * rowCls from the shared analysis cache.
     */
    SelectExecuter(JdbcUtil jdbcUtil, Class<T> rowCls) {
        this.jdbcUtil = jdbcUtil;
        this.connSource = jdbcUtil.getConnSource();
        this.pojoClass = rowCls;
        this.pojoConfigSet = PojoAnalyseCache.getInstance().getPojoFieldConfigSet(rowCls);
    }

    //启用预定义Readonly源的Connection
    public SelectExecuter<T> autoUseReadonlyConnection() {
        // Switches only when a read-only JdbcUtil is registered; otherwise the current source
        // stays in use and nothing is logged.
        if (JdbcUtil.getReadonly() != null) {
            this.connSource = JdbcUtil.getReadonly().getConnSource();
            alog.log("connSource", connSource.getName());
        }
        return this;
    }

    /**
     * Restores the source taken from the owning JdbcUtil, undoing autoUseReadonlyConnection.
     */
    public SelectExecuter<T> useDefaultConnection() {
        this.connSource = this.jdbcUtil.getConnSource();
        alog.log("connSource", connSource.getName());
        return this;
    }


    /**
     * 设置where条件的目标值
     */
    public SelectExecuter<T> target(T target) {
        this.target = target;
        return this;
    }

    /**
     * One select list entry. createSelectSql checks columnSet first, then fun, then columnSql, so
     * only the first non-null kind takes effect.
     */
    private class SelectColumnSetting {
        ColumnSet columnSet;
        JdbcUtil.SqlFun fun;
        String columnSql;
        String asName;
    }

    /**
     * 设置查询的列
     */
    public SelectExecuter<T> selectColumn(ColumnSet selectColumnSet) {
        SelectColumnSetting scs = new SelectColumnSetting();
        scs.columnSet = selectColumnSet;
        this.selSettingList.add(scs);
        return this;
    }

    /**
     * Each name becomes its own alias, for example "age" selects age as age, though
     * createSelectSql drops the alias when it matches the resolved column.
     */
    public SelectExecuter<T> selectColumn(String... column) {
        if (column.length > 0) {
            for (String col : column) {
                selectColumnAs(col, col);
            }
        }
        return this;
    }

    public SelectExecuter<T> selectColumnAs(String column, String asName) {
        SelectColumnSetting scs = new SelectColumnSetting();
        scs.columnSql = column;
        scs.asName = asName;
        this.selSettingList.add(scs);
        return this;
    }

    /**
     * 设置查询的列
     */
    public SelectExecuter<T> selectColumnFunAs(JdbcUtil.SqlFun fun, String column, String asName) {
        SelectColumnSetting scs = new SelectColumnSetting();
        scs.fun = fun;
        scs.columnSql = column;
        scs.asName = asName;
        this.selSettingList.add(scs);
        return this;
    }

    /**
     * Applies the same function to every column and uses each column name as its alias.
     */
    public SelectExecuter<T> selectColumnFun(JdbcUtil.SqlFun fun, String... column) {
        for (String col : column) {
            selectColumnFunAs(fun, col, col);
        }
        return this;
    }

    /**
     * 设置where id=xxx 条件的目标对象
     */
    public SelectExecuter<T> whereIdEQ(Object id) {
        // Fails in getRequiredIdColumnName when the row class has no id column; the condition is
        // added to the where condition set through andEQ.
        andEQ(this.pojoConfigSet.getRequiredIdColumnName(), id);
        return this;
    }

    public SelectExecuter<T> whereIdRefValueEQ() {
        andRefValueEQ(this.pojoConfigSet.getRequiredIdColumnName());
        return this;
    }

    /**
     * 设置where id=xxx 条件的目标对象
     */
    public SelectExecuter<T> whereIdIf(JdbcUtil.Operator optr, Object idValue, Predicate<Object> predicate) {
        // The predicate receives idValue, and the condition is added only when it accepts it, as
        // andIf decides.
        andIf(this.pojoConfigSet.getRequiredIdColumnName(), optr, idValue, predicate);
        return this;
    }

    public SelectExecuter<T> whereIdRefValueIf(JdbcUtil.Operator optr, Predicate<Object> predicate) {
        andRefValueIf(this.pojoConfigSet.getRequiredIdColumnName(), optr, predicate);
        return this;
    }

    /**
     * Replaces any earlier whereColumn setting; the values of these columns are read from target
     * when the SQL is built.
     */
    public SelectExecuter<T> whereColumn(ColumnSet whereCol) {
        this.whereCol = whereCol;
        return this;
    }

    public SelectExecuter<T> whereColumnIfNotNull() {
        // Every column is a candidate; the attached predicate runs on each value in
        // appendWhereCondition, so fields it rejects are left out of the where clause.
        whereCol = ColumnSet.all().ifNotNull();
        return this;
    }

    public SelectExecuter<T> whereColumn(String... column) {
        whereCol = ColumnSet.of(column);
        return this;
    }

    //获取WhereConditionSet
    @Override
    public WhereConditionSet<SelectExecuter<T>> getWhereConditionSet() {
        // Created lazily; createSelectSql reads the field directly, so conditions exist only once
        // this has been called.
        if (this.whereConditionSet == null)
            this.whereConditionSet = new WhereConditionSet<SelectExecuter<T>>(this.jdbcUtil, this);
        return this.whereConditionSet;
    }

    @Override
    public PojoOrWhereGroup<SelectExecuter<T>> orGroup() {
        return getWhereConditionSet().buildOrWhereGroup();
    }

    //设置多个排序字段，使用相同的排序方式
    @Deprecated
    public SelectExecuter<T> orderby(JdbcUtil.OrderType orderType, String... columnName) {
        // Columns are added after any already set, so repeated calls extend the order list.
        if (this.orderCols == null)
            this.orderCols = new ArrayList<>();
        if (orderType == null) orderType = JdbcUtil.OrderType.ASC;
        for (String col : columnName) {
            this.orderCols.add(NameAndValue.of(col, orderType));
        }
        return this;
    }

    //按OrderBy设置排序字段（逗号分隔的多个列）
    public SelectExecuter<T> orderby(OrderBy orderby) {
        // Ignored unless both the order type and the column text are set.
        if (orderby == null) {
            return this;
        }
        if (orderby != null && orderby.getOrderType() != null && orderby.getOrderColumns() != null) {
            // A value such as "name, age" becomes name and age after trimming, each with the same
            // type.
            String[] colarr = orderby.getOrderColumns().split(",");
            for (String col : colarr) {
                col = col.trim();
                if (this.requestOrderCols == null) {
                    this.requestOrderCols = new ArrayList<>();
                }
                // Recorded so createSelectSql can reject a requested name that matches no field,
                // column or select alias.
                this.requestOrderCols.add(col);
                orderby(col, orderby.getOrderType());
            }
        }
        return this;
    }

    //设置排序字段，默认为ASC
    public SelectExecuter<T> orderby(String columnName) {
        return orderby(columnName, null);
    }

    //设置一个排序字段，可单独设置每个字段的排序方式
    public SelectExecuter<T> orderby(String columnName, JdbcUtil.OrderType orderType, Object... otherColumnAndType) {
        // A null name fails here, before anything is added.
        Objects.requireNonNull(columnName, "orderby\u7684\u53c2\u6570\u4e2dcolumnName\u4e0d\u80fd\u4e3anull\uff01");
        if (this.orderCols == null)
            this.orderCols = new ArrayList<>();
        if (orderType == null) orderType = JdbcUtil.OrderType.ASC;
        this.orderCols.add(NameAndValue.of(columnName, orderType));
        try {
            // Extra arguments are read as name, type pairs: orderby("a", DESC, "b", ASC) yields a
            // DESC, b ASC. An odd count or a non-OrderType value fails in the loop and is rethrown
            // below.
            for (int i = 0; i < otherColumnAndType.length; i += 2) {
                String col = otherColumnAndType[i].toString();
                JdbcUtil.OrderType type = (JdbcUtil.OrderType) otherColumnAndType[i + 1];
                this.orderCols.add(NameAndValue.of(col, type));
            }
        } catch (Exception e) {
            throw new JdbcUtilException("orderby\u7684otherColumnAndType\u53c2\u6570\u5fc5\u987b\u662fcolumnName, orderType\u4e00\u4e00\u5bf9\u5e94\u7684\u683c\u5f0f\uff0c\u4e14\u4e0d\u80fd\u4e3anull\uff01", e);
        }
        return this;
    }

    /**
     * 设置GroupBy字段
     */
    public SelectExecuter<T> groupBy(String... columnName) {
        // Names are kept as given; createSelectSql maps each to its column name when the
        // configuration knows it.
        if (columnName.length > 0) {
            if (this.groupByCols == null)
                this.groupByCols = new ArrayList<>();
            for (String col : columnName) {
                this.groupByCols.add(col);
            }
        }
        return this;
    }

    //设置分页查询
    public SelectExecuter<T> limit(PageBy page) {
        return limit(page, false);
    }

    //设置分页查询
    //pageby允许为空，为空时忽略分页
    public SelectExecuter<T> limit(PageBy page, boolean nullable) {
        // With nullable false a null PageBy fails at once; with true it leaves any existing limit
        // unchanged.
        if (page == null && nullable == false) {
            throw new JdbcUtilException("limit\u65b9\u6cd5\u7684\u53c2\u6570PageBy\u4e0d\u80fd\u4e3anull\uff01");
        }

        // Pages count from 1. pageIndex 3 with perPage 20 gives startIndex (3-1)*20 = 40, so the
        // query reads rows 40 to 59. A zero or negative index or size sets no limit.
        if (page != null && page.getPerPage() > 0 && page.getPageIndex() > 0) {
            int startIndex = (page.getPageIndex() - 1) * page.getPerPage();
            return limit(startIndex, page.getPerPage());
        }
        return this;
    }

    public JdbcUtil.PageLimit getLimit() {
        return limit;
    }


    //限制查询返回的最大行数
    public SelectExecuter<T> limit(int maxCount) {
        return limit(0, maxCount);
    }

    //起始行为0。指定查询返回的起始行与总数
    public SelectExecuter<T> limit(int startIndex, int maxCount) {
        // Replaces any earlier limit; startIndex is a zero-based offset, so limit(10, 5) skips 10
        // rows and returns up to 5.
        this.limit = new JdbcUtil.PageLimit(startIndex, maxCount);
        return this;
    }

    /**
     * 添加查询结果的类型转换。
     */
    public SelectExecuter<T> addResultConvert(String fromField, String toField, IResultConvert convert) {
        // Converters are kept in call order and applied by ResultSetMapping while rows are read.
        if (this.convertConfigList == null) {
            this.convertConfigList = new ArrayList<>();
        }
        this.convertConfigList.add(new ResultConvertConfig(fromField, toField, convert));
        return this;
    }

    /**
     * 当查询结果为空时,抛异常
     */
    public SelectExecuter<T> onResultEmptyThrow(int code, String errMsg) {
        // Only executeQuery checks this, after all rows are read.
        this.resultEmptyThrow = new JsonRespCode();
        this.resultEmptyThrow.setCode(code);
        this.resultEmptyThrow.setMessage(errMsg);
        return this;
    }

    public SelectExecuter<T> removeOnResultEmptyThrow() {
        this.resultEmptyThrow = null;
        return this;
    }

    //返回符合条件的总行数
    public int queryCount() {
        // Counts with the same where and group settings but no order or limit, on its own
        // connection.
        return executeQueryCount();
    }

    /**
     * 通过id查询某行数据，找不到返回null
     */
    public T queryById(Object id) {
        // Adds an id condition to the existing where settings and then goes through queryFirst,
        // which also sets limit(0, 1).
        Objects.requireNonNull(id, "queryById\u7684Id\u503c\u4e0d\u80fd\u4e3anull\uff01");
        whereIdEQ(id);
        return queryFirst();
    }

    public <E> E queryById(Object id, Class<E> cls) {
        Objects.requireNonNull(id, "queryById\u7684Id\u503c\u4e0d\u80fd\u4e3anull\uff01");
        whereIdEQ(id);
        return queryFirst(cls);
    }

    public TableResult<T> queryTableResult() {
        return queryTableResult(pojoClass);
    }

    /**
     * Runs two statements: the count ignores the limit, while the rows respect it; the stored
     * limit supplies the page info, or null without one.
     */
    public <E> TableResult<E> queryTableResult(IResultSetMappingSupplier<E> cls) {
        TableResult<E> result = new TableResult<>();
        result.setTotalCountAndPageBy(queryCount(), limit == null ? null : limit.toPageBy());
        result.setRows(query(cls));
        return result;
    }

    public <E> TableResult<E> queryTableResult(Class<E> cls) {
        TableResult<E> result = new TableResult<>();
        result.setTotalCountAndPageBy(queryCount(), limit == null ? null : limit.toPageBy());
        result.setRows(query(cls));
        return result;
    }

    public List<T> query() {
        return query(pojoClass);
    }

    /**
     * 查询结果集的前2列为key/value映射。
     */
    public RowDataMap queryToMap() {
        RowDataMap rd = new RowDataMap();
        // Each row is read as a list of its column values; rows with fewer than two columns are
        // skipped. A row ["k", 5] stores key "k" with value 5, and a null key becomes "null"
        // through String.valueOf.
        List<ArrayList> rs = query(ArrayList.class);
        for (List row : rs) {
            if (row.size() >= 2) {
                rd.put(String.valueOf(row.get(0)), row.get(1));
            }
        }
        return rd;
    }

    public List<RowDataMap> queryWithMap() {
        return query(RowDataMap.class);
    }

    public List<CamelRowDataMap> queryWithCamelMap() {
        return query(CamelRowDataMap.class);
    }


    public <E> List<E> query(IResultSetMappingSupplier<E> cls) {
        List<E> dataList = new ArrayList<>();
        // No per-row consumer and no batching, so every mapped row is added to the list.
        executeQuery(false, cls, dataList, null, 0, null);
        return dataList;
    }

    public <E> List<E> query(Class<E> cls) {
        List<E> dataList = new ArrayList<>();
        executeQuery(false, cls, dataList, null, 0, null);
        return dataList;
    }

    //查询一行（只取第一行）
    public T queryFirst() {
        return queryFirst(pojoClass);
    }

    public RowDataMap queryFirstWithMap() {
        return queryFirst(RowDataMap.class);
    }

    public CamelRowDataMap queryFirstWithCamelMap() {
        return queryFirst(CamelRowDataMap.class);
    }

    //查询一行（只取第一行）
    public <E> E queryFirst(IResultSetMappingSupplier<E> cls) {
        // Replaces any limit set before and leaves limit(0, 1) on this instance for later queries.
        this.limit(0, 1);
        List<E> dataList = new ArrayList<>();
        // onlyFirstRow also stops the read loop after one row; an empty result returns null unless
        // onResultEmptyThrow is set.
        executeQuery(true, cls, dataList, null, 0, null);
        if (dataList.size() > 0) {
            return dataList.get(0);
        }
        return null;
    }

    //查询一行（只取第一行）
    public <E> E queryFirst(Class<E> cls) {
        this.limit(0, 1);
        List<E> dataList = new ArrayList<>();
        executeQuery(true, cls, dataList, null, 0, null);
        if (dataList.size() > 0) {
            return dataList.get(0);
        }
        return null;
    }

    /**
     * Same as query(cls): no limit is set, so every row is returned.
     */
    public <E> List<E> queryFirstCol(Class<E> cls) {
        return query(cls);
    }

    public List<String> queryFirstColString() {
        return query(String.class);
    }

    public List<Integer> queryFirstColInt() {
        return query(Integer.class);
    }

    public List<Long> queryFirstColLong() {
        return query(Long.class);
    }

    public List<Double> queryFirstColDouble() {
        return query(Double.class);
    }

    public List<Date> queryFirstColDate() {
        return query(Date.class);
    }

    public List<LocalDateTime> queryFirstColLocalDateTime() {
        return query(LocalDateTime.class);
    }

    /**
     * Goes through queryFirst, so it sets limit(0, 1) and returns null when no row matches.
     */
    public <E> E queryOne(Class<E> cls) {
        return queryFirst(cls);
    }

    public Integer queryOneInt() {
        return queryFirst(Integer.class);
    }

    public Long queryOneLong() {
        return queryFirst(Long.class);
    }

    public Double queryOneDouble() {
        return queryFirst(Double.class);
    }

    public String queryOneString() {
        return queryFirst(String.class);
    }

    public Date queryOneDate() {
        return queryFirst(Date.class);
    }

    public LocalDateTime queryOneLocalDateTime() {
        return queryFirst(LocalDateTime.class);
    }

    /**
     * 消费式处理每行数据
     */
    public void consumerQuery(Consumer<T> consumer) {
        consumerQuery(pojoClass, consumer);
    }

    public <E> void consumerQuery(IResultSetMappingSupplier<E> cls, Consumer<E> consumer) {
        // A null list means rows are not kept; each mapped row goes to the consumer as it is read.
        executeQuery(false, cls, null, consumer, 0, null);
    }

    public <E> void consumerQuery(Class<E> cls, Consumer<E> consumer) {
        executeQuery(false, cls, null, consumer, 0, null);
    }

    /**
     * 消费式分批处理数据，每批最多batchCnt行
     */
    public void consumerQueryList(int batchCnt, Consumer<List<T>> consumer) {
        consumerQueryList(pojoClass, batchCnt, consumer);
    }

    public <E> void consumerQueryList(IResultSetMappingSupplier<E> cls, int batchCnt, Consumer<List<E>> consumer) {
        List<E> dataList = new ArrayList<>();
        // The batch consumer always receives this same list instance, which is cleared after each
        // accept returns, so it must copy rows it keeps. A batchCnt of zero or less disables
        // batching and the list simply fills with all rows.
        executeQuery(false, cls, dataList, null, batchCnt, consumer);
    }

    public <E> void consumerQueryList(Class<E> cls, int batchCnt, Consumer<List<E>> consumer) {
        List<E> dataList = new ArrayList<>();
        executeQuery(false, cls, dataList, null, batchCnt, consumer);
    }

    //执行count查询
    protected int executeQueryCount() {
        Connection conn = null;
        PreparedStatement stmt = null;
        JdbcDebugPrinter debuger = new JdbcDebugPrinter();
        long l1 = debuger.getBeginTime();
        try {
            // A whereColumn setting needs target to read values from; the failure is wrapped by
            // the catch below.
            if (whereCol != null && target == null) {
                throw new Exception("\u8bbe\u7f6e\u4e86whereColumn\uff0c\u5fc5\u987b\u8bbe\u7f6einstance\u7684\u503c\uff01");
            }

            List<ParamValueInfo> pvlist = new ArrayList<>();
            // Rendered as count SQL; parameter values are collected into pvlist in the order of
            // their placeholders, which setParams relies on.
            String sql = createSelectSql(false, true, pvlist, debuger);
            conn = connSource.getConnection();
            stmt = conn.prepareStatement(sql);

            jdbcUtil.initQueryStatement(stmt);

            StatementSetValueUtil.setParams(stmt, pvlist, debuger);

            ResultSet rs = stmt.executeQuery();
            // A count query returns one row; 0 is returned if none comes back.
            if (rs.next() == false)
                return 0;
            return rs.getInt(1);

        } catch (Exception e) {
            throw new JdbcUtilException("SelectExecuter.executeQueryCount\u6267\u884c\u51fa\u9519\uff01" + debuger, e).logRid(alog);
        } finally {
            // Runs on success and failure alike, so the statement and connection go back to
            // connSource and timing is logged even after an error.
            connSource.close(stmt);
            connSource.close(conn);
            debuger.logConstTime(System.currentTimeMillis() - l1);
            printDebugDetail(debuger);
        }
    }

    //只查询一行时，前面已设置this.limit(0, 1)
    protected <E> void executeQuery(boolean onlyFirstRow, Class<E> rsCls, List<E> dataList, Consumer<E> consumer, int batchCnt, Consumer<List<E>> batchConsumer) {
        // A plain Class is wrapped in the default mapping supplier so both overloads share one
        // implementation.
        executeQuery(onlyFirstRow, new DefaultResultSetMappingSupplier(rsCls), dataList, consumer, batchCnt, batchConsumer);
    }

    /**
     * Serves the list, per-row consumer and batch forms: dataList, consumer and batchConsumer may
     * each be null, and the caller picks which are used.
     */
    protected <E> void executeQuery(boolean onlyFirstRow, IResultSetMappingSupplier<E> rsCls, List<E> dataList, Consumer<E> consumer, int batchCnt, Consumer<List<E>> batchConsumer) {
        boolean resultEmpty = true;
        Connection conn = null;
        PreparedStatement stmt = null;
        JdbcDebugPrinter debuger = new JdbcDebugPrinter();
        long l1 = debuger.getBeginTime();
        int cnt = 0;
        try {
            if (whereCol != null && target == null) {
                throw new Exception("\u8bbe\u7f6e\u4e86whereColumn\uff0c\u5fc5\u987b\u8bbe\u7f6einstance\u7684\u503c\uff01");
            }

            List<ParamValueInfo> paramValueList = new ArrayList<>();
            String sql = createSelectSql(false, false, paramValueList, debuger);

            conn = connSource.getConnection();
            stmt = conn.prepareStatement(sql);
            jdbcUtil.initQueryStatement(stmt);

            //赋值
            StatementSetValueUtil.setParams(stmt, paramValueList, debuger);

            // Converters are attached before reading so each row is converted as it is mapped.
            ResultSetMapping rsmapping = new ResultSetMapping(rsCls);
            rsmapping.addResultConvertConfig(convertConfigList);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                resultEmpty = false;
                E obj = (E) rsmapping.getResultRowValue(rs);
                cnt++;
                if (dataList != null)
                    dataList.add(obj);
                if (consumer != null)
                    consumer.accept(obj);

                // When the list reaches batchCnt, for example 100 rows with batchCnt 100, it is
                // handed over and cleared, so it never holds more than one batch.
                if (batchCnt > 0 && batchConsumer != null) {
                    if (dataList.size() == batchCnt) {
                        batchConsumer.accept(dataList);
                        dataList.clear();
                    }
                }
                if (onlyFirstRow)
                    break;
            }
            // Hands over the last partial batch; with 250 rows and batchCnt 100 this is the final
            // 50.
            if (batchCnt > 0 && batchConsumer != null) {
                if (dataList.size() > 0) {
                    batchConsumer.accept(dataList);
                    dataList.clear();
                }
            }
            rs.close();
            // Thrown inside the try, so the catch below wraps it in another JdbcUtilException as
            // the cause.
            if (resultEmptyThrow != null && resultEmpty) {
                throw new JdbcUtilException("\u67e5\u8be2\u7ed3\u679c\u4e0d\u80fd\u4e3a\u7a7a\uff01" + debuger).logRid(alog).setToUserError(resultEmptyThrow.getCode(), resultEmptyThrow.getMessage(), true);
            }
        } catch (Exception e) {
            throw new JdbcUtilException("SelectExecuter.executeQuery\u6267\u884c\u51fa\u9519\uff01" + debuger, e).logRid(alog);
        } finally {
            connSource.close(stmt);
            connSource.close(conn);
            // Logs elapsed time together with the batch size and the number of rows read.
            debuger.logConstTimeAndCount(System.currentTimeMillis() - l1, batchCnt, cnt);
            printDebugDetail(debuger);
        }
    }

    /**
     * 追加关联表的查询字段
     *
     * @param tableAs            表别名信息
     * @param filter             ColumnSet过滤配置
     * @param sql                目前已配置的查询字段SQL
     * @param selectColumnSet    已配置的查询列，查询结果中的列名，已存在的列名不再追加。
     */
    void addToJoinSelectColumnSql(JoinExecuter.TableAs tableAs, ColumnSet filter, StringBuilder sql, LinkedIgnoreCaseMap<JoinExecuter.TableAs> selectColumnSet) {
        // Columns are written as tableAs followed by a dot and the column or alias, so each
        // belongs to this join table.
        String prefix = tableAs + ".";
        boolean appendComma = false;
        // A comma goes before the first added column only when the builder already holds columns
        // from other tables.
        if (sql.length() > 0) {
            appendComma = true;
        }
        List<PojoFieldConfig<T>> allConfigList = this.pojoConfigSet.getAllConfigList(version);

        if (this.selSettingList.isEmpty()) {//未指定查询列时按filter取全部列
            for (PojoFieldConfig<T> pfc : allConfigList) {
                // selectColumnSet is keyed by result name without regard to case, so when two join
                // tables share a name such as id, only the table that adds it first supplies it.
                if (filter.contains(pfc, this.pojoConfigSet) && !selectColumnSet.containsKey(pfc.getColumnAsName())) {
                    selectColumnSet.put(pfc.getColumnAsName(), tableAs); //取别名时，记录该名
                    if (appendComma) {
                        sql.append(", ");
                    }
                    sql.append(pfc.getColumnName4SelectWithAs(prefix));
                    appendComma = true;
                }
            }
        } else {
            // Without a select setting, only table columns passing filter are added; with one,
            // each must also pass its own column set.
            for (SelectColumnSetting scs : this.selSettingList) {
                if (scs.columnSet != null) {//数据表中有的列
                    for (PojoFieldConfig<T> pfc : allConfigList) {
                        if (scs.columnSet.contains(pfc, this.pojoConfigSet) && filter.contains(pfc, this.pojoConfigSet) && !selectColumnSet.containsKey(pfc.getColumnAsName())) {
                            selectColumnSet.put(pfc.getColumnAsName(), tableAs); //取别名时，记录该名

                            if (appendComma) {
                                sql.append(", ");
                            }
                            sql.append(pfc.getColumnName4SelectWithAs(prefix));
                            appendComma = true;
                        }
                    }
                } else if (scs.asName != null && (filter.contains(scs.asName) && !selectColumnSet.containsKey(scs.asName))) {//附加的一个显示列
                    selectColumnSet.put(scs.asName, tableAs); //取别名时，记录该名

                    if (appendComma) {
                        sql.append(", ");
                    }
                    sql.append(prefix + scs.asName);
                    appendComma = true;
                }
            }
        }
    }

    /**
     * Renders the SQL for this instance and fills conditionList with parameter values in
     * placeholder order. toCountSql drops order and limit and counts rows; fromJoinExecuter writes
     * plain column names, or * when no column was chosen.
     */
    String createSelectSql(boolean fromJoinExecuter, boolean toCountSql, List<ParamValueInfo> conditionList, JdbcDebugPrinter debugPrinter) throws Exception {
        DbTable tableconfig = pojoClass.getAnnotation(DbTable.class);
        // Checked before building anything, so a row class without the annotation fails for every
        // query.
        if (tableconfig == null)
            throw new Exception("\u7c7b\u578b" + pojoClass.getName() + "\u7f3a\u5c11@DbTable\u6ce8\u89e3\uff01");

        PojoFieldConfigSet<T> configSet = PojoAnalyseCache.getInstance().getPojoFieldConfigSet(pojoClass);
        List<PojoFieldConfig<T>> allConfigList = configSet.getAllConfigList(this.version);
        StringBuilder sql = new StringBuilder();
        sql.append("select ");
        if (toCountSql) {
            sql.append("count(*)");
        } else {
            if (fromJoinExecuter && this.selSettingList.isEmpty()) {
                sql.append("*");
            } else {
                // The all-columns entry is stored, so later calls and addToJoinSelectColumnSql see
                // it as an explicit select setting.
                if (this.selSettingList.isEmpty()) { //未指定查询列时默认查询全部列
                    SelectColumnSetting scs = new SelectColumnSetting();
                    scs.columnSet = ColumnSet.all();
                    this.selSettingList.add(scs);
                }
                boolean appendComma = false;
                for (SelectColumnSetting scs : this.selSettingList) {
                    if (scs.columnSet != null) {//数据表中有的列
                        for (PojoFieldConfig<T> pfc : allConfigList) {
                            if (scs.columnSet.contains(pfc, configSet)) {
                                if (appendComma) {
                                    sql.append(", ");
                                }
                                if (fromJoinExecuter) {
                                    sql.append(pfc.getColumnName());
                                } else {
                                    // Lets the field configuration choose how the column is
                                    // written, passing no table prefix.
                                    sql.append(pfc.getColumnName4SelectWithAs(null));
                                }
                                appendComma = true;
                            }
                        }
                    } else if (scs.fun != null) {
                        // The column is resolved through the field configuration before the
                        // function renders it with its alias.
                        String col = this.pojoConfigSet.convertToColumnName(scs.columnSql);
                        if (appendComma) {
                            sql.append(", ");
                        }
                        sql.append(scs.fun.toSql(col, scs.asName));
                        appendComma = true;
                    } else if (scs.columnSql != null) {//自定义列
                        String col = this.pojoConfigSet.convertToColumnName(scs.columnSql);
                        if (appendComma) {
                            sql.append(", ");
                        }
                        sql.append(col);
                        // The alias is added only when it differs from the resolved column
                        // ignoring case; selectColumn("x") with x resolving to x yields just x.
                        if (scs.asName != null && scs.asName.equalsIgnoreCase(col) == false) {
                            sql.append(" as " + scs.asName);
                        }
                        appendComma = true;
                    }
                }
            }
        }
        // DbTableManager decides the name from the annotation and the optional supplier, which
        // lets one row class query different tables.
        String tableName = DbTableManager.getInstance().getTableName(tableconfig, dbTableNameSupplier);
        sql.append(" from ").append(tableName);

        //where
        if (this.whereCol != null || this.whereConditionSet != null) {
            StringBuilder wheresb = new StringBuilder();

            appendWhereCondition(configSet, this.version, this.whereCol, this.target, this.whereConditionSet, wheresb, conditionList);

            String wheresbstr = wheresb.toString().trim();
            // Conditions can all be skipped by predicates or by toSql returning null, so where is
            // written only when text remains.
            if (wheresbstr.length() > 0) {
                sql.append(" where ");
                sql.append(wheresbstr);
            }
        }

        //group by
        if (this.groupByCols != null) {
            sql.append(" group by ");
            ConcatUtil.source(this.groupByCols)
                    .value((String col) -> {
                        // A field or column name found in the configuration becomes its column
                        // name; anything else, such as an expression, passes through as written.
                        PojoFieldConfig pfc = configSet.getSingleConfigByColumnOrField(col);
                        if (pfc != null) {
                            return pfc.getColumnName();
                        } else {
                            return col;
                        }
                    })
                    .concat(", ", sql);
        }

        //order by
        if (toCountSql == false && this.orderCols != null) {
            sql.append(" order by ");
            ConcatUtil.source(this.orderCols)
                    .value((NameAndValue<JdbcUtil.OrderType> nv) -> {
                        // Known names become column names; an unknown name passes through only if
                        // it was set directly or matches a select alias.
                        PojoFieldConfig pfc = configSet.getSingleConfigByColumnOrField(nv.getName());
                        if (pfc != null) {
                            return pfc.getColumnName() + " " + nv.getValue().toString();
                        } else {
                            // A name from an OrderBy request must be a field, column or select alias,
                            // as it goes into the sql as written.
                            if (requestOrderCols != null && requestOrderCols.contains(nv.getName())
                                    && selSettingList.stream().noneMatch(scs -> nv.getName().equalsIgnoreCase(scs.asName))) {
                                throw new JdbcUtilException("orderby的列名不存在！column=" + nv.getName());
                            }
                            return nv.getName() + " " + nv.getValue().toString();
                        }
                    }).concat(", ", sql);
        }

        //limit
        if (toCountSql == false && this.limit != null) {
            // Renders the MySQL offset form, so limit(40, 20) appends " limit 40, 20"; other
            // database types fail here.
            if (jdbcUtil.getDbType() == JdbcUtil.DbType.Mysql) {
                sql.append(" limit " + limit.getStartIndex() + ", " + limit.getMaxCount());
            } else {
                throw new Exception("DbType=" + jdbcUtil.getDbType() + "\u5c1a\u672a\u652f\u6301toLimitSql().");
            }
        }

        // With group by, count the groups, as SqlAndParamValues wraps its count sql.
        if (toCountSql && this.groupByCols != null) {
            // A count of a grouped query becomes select count(*) from (select count(*) from t
            // group by a) as tmpct, returning the number of groups.
            sql.insert(0, "select count(*) from (").append(") as tmpct");
        }

        String restr = sql.toString();
        // Stored so error messages and debug output can show the statement.
        debugPrinter.setSql(restr);
        return restr;
    }


    /**
     * 处理where条件生成。
     *
     * @param whereCol     设置where条件的哪些列，取值来自target对象。
     */
    static <K> void appendWhereCondition(PojoFieldConfigSet<K> configset, int version, ColumnSet whereCol, K target, WhereConditionSet<?> whereConditionSet, StringBuilder sql, List<ParamValueInfo> paramValueList) throws Exception {
        // Set once any part has been written, so later parts are joined with " and " and the first
        // one gets none.
        boolean startAppendAnd = false;

        if (whereCol != null) {
            AtomicInteger whereColCount = new AtomicInteger();
            List<PojoFieldConfig<K>> allFieldList = configset.getAllConfigList(version);
            // Each chosen field renders as column = ?, joined with " and ", for example id = ? and
            // name = ?. Values are added to paramValueList during the same pass, in the same order
            // as the placeholders.
            ConcatUtil.source(allFieldList)
                    .value((PojoFieldConfig<K> pfc) -> {
                        return pfc.getColumnName() + " = ?";
                    })
                    .condition(pfc -> {
                        boolean b = whereCol.contains(pfc, configset);
                        if (b == false)
                            return false;
                        try {
                            Object value = pfc.getValue(target);
                            // The predicate sees the value read from target; a rejected value
                            // drops both the placeholder and its parameter.
                            if (whereCol.getPredicate() != null) {
                                b = whereCol.getPredicate().test(value);
                            }
                            if (b == false)
                                return false;

                            paramValueList.add(new ParamValueInfo(true, value, pfc));
                            whereColCount.getAndIncrement();
                            return true;
                        } catch (Exception e) {
                            throw new JdbcUtilException("appendWhereCondition\u51fa\u9519\uff01PojoFieldConfig=" + pfc, e);
                        }
                    })
                    .concat(" and ", sql);
            // Only counts fields that were actually written, so an all-rejected whereCol does not
            // trigger a leading and.
            if (whereColCount.get() > 0) {
                startAppendAnd = true;
            }
        }

        //处理WhereConditionSet
        if (whereConditionSet != null) {
            // And-conditions follow the column conditions; each toSql call adds its own parameter
            // values to paramValueList while rendering its SQL.
            if (whereConditionSet.getAndWhereList() != null) {
                String tmp1 = ConcatUtil.source(whereConditionSet.getAndWhereList())
                        .value((WhereCondition wc, AtomicBoolean bool) -> {
                            Result re = wc.toSql(target, configset, paramValueList);
                            if (re != null) {
                                bool.getAndSet(true);
                                return re.get().toString();
                            } else {
                                return null;
                            }
                        }).concat(" and ");
                if (tmp1.length() > 0) {
                    if (startAppendAnd) {
                        sql.append(" and ");
                    }
                    sql.append(tmp1);
                    startAppendAnd = true;
                }
            }

            if (whereConditionSet.getOrWhereList() != null) {
                // Each or-group is joined with " or ", wrapped in parentheses and joined to the
                // rest with " and ", as in id = ? and (a = ? or b = ?).
                for (BaseOrWhereGroup orgroup : whereConditionSet.getOrWhereList()) {
                    List<WhereCondition> wclist = orgroup.getOrWherelist();
                    String tmp1 = ConcatUtil.source(wclist)
                            .value((WhereCondition wc, AtomicBoolean bool) -> {
                                Result re = wc.toSql(target, configset, paramValueList);
                                if (re != null) {
                                    bool.getAndSet(true);
                                    return re.get().toString();
                                } else {
                                    return null;
                                }
                            }).concat(" or ");
                    // A group whose conditions all rendered nothing is skipped entirely, so no
                    // empty parentheses are written.
                    if (tmp1.length() > 0) {
                        if (startAppendAnd) {
                            sql.append(" and ");
                        }
                        sql.append("(")
                                .append(tmp1)
                                .append(")");
                        startAppendAnd = true;
                    }
                }
            }
        }
    }

    @Override
    protected SelectExecuter<T> getReturnObject() {
        return this;
    }

    @Override
    public PojoFieldConfigSet getPojoFieldConfigSet() {
        return this.pojoConfigSet;
    }


}
