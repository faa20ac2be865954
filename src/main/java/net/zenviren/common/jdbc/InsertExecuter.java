/*
 * Builds and runs a parameterised INSERT for one pojo or a batch of pojos, configured with chained
 * calls before execute or executeBatch. The configuration calls set shared state: target or
 * targetList, the inserted columns, the version, the table-name supplier, and the MySQL-only
 * ignore and on-duplicate options. createInsertSql turns the class's field configuration into SQL
 * and collects the bound fields into paramList in placeholder order. executeUpdate or executeBatch
 * then binds each field's value from the row objects. Every execute path records SQL, parameters
 * and timing in a JdbcDebugPrinter and hands it to printDebugDetail in a finally block, on success
 * and on failure.
 */
package net.zenviren.common.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import net.zenviren.common.el.Expression;
import net.zenviren.common.jdbc.vo.DbTableName;
import net.zenviren.common.log.IAutoLog;
import net.zenviren.common.util.ConcatUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
  * 根据Class<T>生成sql："insert into 表名 (列1,列2) values (值1,值2)"
  */
public class InsertExecuter<T> extends JdbcAutoLog<InsertExecuter<T>> {

    private static Logger log = LoggerFactory.getLogger(InsertExecuter.class);
    private Class<T> pojoClass;
    private PojoFieldConfigSet<T> pojoConfigSet;
    /**
     * Defaults to all columns. Its optional predicate is applied per value only for single-row
     * inserts, because executeBatch rejects it.
     */
    private ColumnSet insertCol = ColumnSet.all();
    /**
     * on duplicate key update <br>
     * 仅支持mysql数据库
     */
    private ColumnSet onDuplicateColumns = null;
    /**
     * onDuplicateUpdate --功能更强大的设置方式，支持表达式、函数等。
     * <br>
     * 多个用“，”拼接，例如：" col1=values(col1), updateby=values(updateby) "<br>
     * 如果不含"on duplicate key update"，则自动在前面添加。<br>
     * 仅支持mysql数据库
     */
    private String onDuplicateUpdateSql = null;
    /**
     * 启用ignore.
     * <br>
     * 仅支持mysql数据库
     */
    private boolean ignore = false;
    /**
     * target and targetList are exclusive: execute requires target, and executeBatch requires
     * targetList and refuses a set target.
     */
    private T target;
    private Collection<T> targetList;
    private JdbcUtil jdbcUtil;

    private DbTableNameSupplier dbTableNameSupplier;

    /**
     * 动态设置dbTableName.<br>
     * 优先级大于\@DbTable和setVersion({}).
     *
     * @param dbTableNameSupplier
     * @return
     */
    public InsertExecuter<T> setDbTableNameSupplier(DbTableNameSupplier dbTableNameSupplier) {
        this.dbTableNameSupplier = dbTableNameSupplier;
        return this;
    }

    /**
     * 动态设置dbTableName.<br>
     * 优先级大于\@DbTable和setVersion({}).
     *
     * @param dbTableNameSupplier
     * @return
     */
    public InsertExecuter<T> setDbTableNameSupplier(Supplier<String> dbTableNameSupplier) {
        // Inside this adapter the parameter shadows the field of the same name, so the get call
        // reaches the supplied Supplier and not the field.
        this.dbTableNameSupplier = new DbTableNameSupplier() {
            @Override
            public String get() {
                return dbTableNameSupplier.get();
            }
        };
        return this;
    }

    /**
     * 指定dbTableName
     *
     * @param dbTableName db表名（含后缀）及version
     * @return
     */
    public InsertExecuter<T> setDbTableName(DbTableName dbTableName) {
        // The table name is read lazily each time the SQL is built, while the version is copied
        // immediately.
        setDbTableNameSupplier(() -> dbTableName.getTableName());//动态设置dbTableName.<br>优先级大于@DbTable和setVersion({})。
        setVersion(dbTableName.getVersion());
        return this;
    }

    /**
     * version，用于从多个\@DbTable中选择db表名，0为默认版本。
     */
    private int version;

    /**
     * The version chooses which field configurations getAllConfigList returns, both in
     * createInsertSql and in targetByVO, so set it before calling targetByVO.
     */
    public InsertExecuter<T> setVersion(int version) {
        this.version = version;
        return this;
    }

    public int getVersion() {
        return version;
    }

    InsertExecuter(JdbcUtil jdbcUtil, Class<T> pojoClass) {
        this.jdbcUtil = jdbcUtil;
        this.pojoClass = pojoClass;
        // Resolved once here and used for the id lookup in execute(boolean) and for column
        // matching in targetByVO. createInsertSql fetches the set again from the cache.
        pojoConfigSet = PojoAnalyseCache.getInstance().getPojoFieldConfigSet(pojoClass);
    }

    public InsertExecuter<T> target(T target) {
        this.target = target;
        return this;
    }

    /**
     * 将vo中的字段值复制到target，colFilter指定需要复制的字段，可通过colFilter.ifTest过滤值。
     *
     * @param vo
     * @param colFilter
     * @return
     */
    public <V> InsertExecuter<T> targetByVO(V vo, ColumnSet colFilter) {
        Objects.requireNonNull(vo, "targetByVO的参数vo不能为null！");

        try {
            // Values are merged into any target set earlier, so only matched columns are
            // overwritten and all other fields keep their values.
            if (target == null) {
                target = pojoClass.newInstance();
            }

            PojoFieldConfigSet<V> voConfSet = PojoAnalyseCache.getInstance().getPojoFieldConfigSet((Class<V>) vo.getClass(), false,
                    pojoClass);

            for (PojoFieldConfig<V> pfc : voConfSet.getAllConfigList(version)) {
                boolean b2 = colFilter.contains(pfc, voConfSet);
                if (!b2) {
                    continue;
                }

                // 按列名匹配target中的字段，匹配不到则跳过
                PojoFieldConfig<T> targetFieldConfig = pojoConfigSet.getConfigByColumn(pfc.getColumnName());
                if (targetFieldConfig == null) {
                    continue;
                }

                // The filter's predicate is tested on the VO value. For example, a predicate that
                // rejects null leaves the target's current value in place for that column.
                Object value = pfc.getValue(vo);
                if (colFilter.getPredicate() != null) {
                    boolean b = colFilter.getPredicate().test(value);
                    if (!b) {
                        continue;
                    }
                }
                // The value is written by field name through Expression, not through
                // PojoFieldConfig.setValue. Any failure in the loop is wrapped in
                // JdbcUtilException, and the target keeps the fields already copied.
                Expression.setValue(targetFieldConfig.getFieldName(), target, value, true);
            }

        } catch (Exception e) {
            throw new JdbcUtilException("changeTargetByVO出错！", e);
        }

        return this;
    }

    public InsertExecuter<T> targetList(Collection<T> targetList) {
        this.targetList = targetList;
        return this;
    }

    public T getTarget() {
        return target;
    }

    /**
     * 指定插入字段 - 默认都插入
     *
     * @param insertCol
     * @return
     */
    public InsertExecuter<T> insertColumn(ColumnSet insertCol) {
        this.insertCol = insertCol;
        return this;
    }

    /**
     * 指定插入字段 - 默认都插入
     *
     * @param column
     * @return
     */
    public InsertExecuter<T> insertColumn(String... column) {
        insertCol = ColumnSet.of(column);
        return this;
    }

    /**
     * 启用on duplicate update。如果duplicateUpdateCol=ColumnSet.all()，则更新所有插入字段。
     *
     * @param duplicateUpdateCol - 需要更新的字段
     * @return
     */
    public InsertExecuter<T> onDuplicateUpdate(ColumnSet duplicateUpdateCol) {
        // Each MySQL-only option fails at configuration time on other database types, before any
        // SQL is built.
        if (this.jdbcUtil.getDbType() == JdbcUtil.DbType.Mysql) {
            this.onDuplicateColumns = duplicateUpdateCol;
        } else {
            throw new JdbcUtilException("onDuplicateUpdate特性仅支持Mysql数据库！dbType=" + this.jdbcUtil.getDbType());
        }
        return this;
    }

    /**
     * 启用on duplicate update。功能更强大的设置方式，支持表达式、函数等。
     *
     * @param duplicateUpdateSql - " updateby=VALUES(updateby), lastupdatetime=now+ 1000, createtime=createtime "
     * @return
     */
    public InsertExecuter<T> onDuplicateUpdateSql(String duplicateUpdateSql) {
        // In createInsertSql this raw clause takes precedence: when both options are set, the
        // column set from onDuplicateUpdate is ignored.
        if (this.jdbcUtil.getDbType() == JdbcUtil.DbType.Mysql) {
            this.onDuplicateUpdateSql = duplicateUpdateSql;
        } else {
            throw new JdbcUtilException("onDuplicateUpdate特性仅支持Mysql数据库！dbType=" + this.jdbcUtil.getDbType());
        }
        return this;
    }

    /**
     * 启用ignore。
     *
     * @return
     */
    public InsertExecuter<T> enableIgnore() {
        if (this.jdbcUtil.getDbType() == JdbcUtil.DbType.Mysql) {
            this.ignore = true;
        } else {
            throw new JdbcUtilException("ignore特性仅支持Mysql数据库！dbType=" + this.jdbcUtil.getDbType());
        }
        return this;
    }

    /**
     * executeUpdate
     *
     * @return
     */
    public int execute() {
        // Passing null means no LAST_INSERT_ID query is made.
        return execute(null);
    }

    /**
     * executeUpdate
     *
     * @param setAutoIdToTarget 是否在AutoId情况下将结果设置到target。<br>
     *                          仅在mysql情况下有效。
     * @return
     */
    public int execute(boolean setAutoIdToTarget) {
        AtomicLong auid = null;
        if (setAutoIdToTarget) {
            auid = new AtomicLong();
        }
        int reint = execute(auid);
        // auid is non-null whenever setAutoIdToTarget is true, so the first operand guards the get
        // call. A zero id, as returned when nothing was generated or on non-MySQL databases,
        // leaves the target untouched.
        if (setAutoIdToTarget && target != null && auid.get() > 0) {
            PojoFieldConfig<T> config = pojoConfigSet.getIdPojoFieldConfig();
            if (config != null) {
                try {
                    // setValue receives the id as a String whatever the field's declared type; for
                    // example, 42 is passed as "42".
                    config.setValue(target, String.valueOf(auid.get()));
                } catch (Exception e) {
                    throw new JdbcUtilException("设置Id到target出错！id=" + auid.get(), e);
                }
            }
        }
        return reint;
    }

    /**
     * executeUpdate
     *
     * @return
     */
    public int execute(AtomicLong returnAutoId) {
        JdbcDebugPrinter debuger = new JdbcDebugPrinter();
        try {
            // The check is inside the try, so this error goes through the same wrapping and debug
            // logging as database errors.
            if (target == null) {
                throw new Exception("InsertExecuter.execute()出错，target不能为null！");
            }

            List<PojoFieldConfig<T>> paramList = new ArrayList<PojoFieldConfig<T>>();
            // createInsertSql fills paramList in the order of the ? placeholders, and
            // executeUpdate reads it back in that order to bind values.
            String sql = createInsertSql(this.pojoClass, target, paramList, debuger);
            return executeUpdate(jdbcUtil, sql, target, paramList, returnAutoId, debuger, this);
        } catch (Throwable e) {
            // Throwable is caught, so Errors are wrapped too, and the debug text with SQL and
            // params goes into the message.
            throw new JdbcUtilException("InsertExecuter.execute()出错！" + debuger, e).logRid(alog);
        } finally {
            // Runs on both success and failure, so timing and SQL are logged and the monitor
            // registration made in the JdbcDebugPrinter constructor always reaches
            // endJdbcDebugPrinter.
            printDebugDetail(debuger);
        }
    }

    /**
     * executeBatch
     *
     * @return
     */
    public int[] executeBatch(boolean ignoreItemException) {
        JdbcDebugPrinter debuger = new JdbcDebugPrinter();
        try {
            alog.log("ignoreItemException", ignoreItemException);
            if (targetList == null || targetList.size() == 0) {
                throw new Exception("InsertExecuter.executeBatch()出错，targetList不能为null或者空集合！");
            }
            if (target != null) {
                throw new Exception("UpdateExecutor.executeBatch()出错，无需设置target。");
            }
            // The batch shares one SQL string, so a per-value predicate that could change the
            // column list for individual rows is rejected.
            if (insertCol.getPredicate() != null) {
                throw new RuntimeException("InsertExecutor.executeBatch()出错，不支持insertCol.ifTest！");
            }

            List<PojoFieldConfig<T>> paramList = new ArrayList<PojoFieldConfig<T>>();
            // Built with data set to null. The predicate check above ensures the insert column
            // list never reads a value from it.
            String sql = createInsertSql(this.pojoClass, null, paramList, debuger);
            return executeBatch(jdbcUtil, sql, targetList, paramList, ignoreItemException, debuger, this);
        } catch (Throwable e) {
            throw new JdbcUtilException("InsertExecutor.executeBatch()出错！" + debuger, e).logRid(alog);
        } finally {
            printDebugDetail(debuger);
        }
    }

    /**
     * 生成的insert语法示例："insert into table_name (colum1,colum2,...) values (value1,value2,...)"
     *
     * @param rowClass
     * @param data           用于ifTest过滤的数据，批量插入时为null
     * @param paramFieldList
     * @return
     * @throws Exception
     */
    private String createInsertSql(Class<T> rowClass, T data, List<PojoFieldConfig<T>> paramFieldList,
            JdbcDebugPrinter debugPrinter) throws Exception {
        // The annotation is read from pojoClass while the fields come from rowClass; both callers
        // pass this.pojoClass.
        DbTable tableconfig = pojoClass.getAnnotation(DbTable.class);
        if (tableconfig == null) {
            throw new Exception("类型" + pojoClass.getName() + "缺少DbTable注解！");
        }

        PojoFieldConfigSet<T> configset = PojoAnalyseCache.getInstance().getPojoFieldConfigSet(rowClass);
        List<PojoFieldConfig<T>> allConfList = configset.getAllConfigList(version);

        StringBuilder sql = new StringBuilder();
        String tableName = DbTableManager.getInstance().getTableName(tableconfig, this.dbTableNameSupplier);

        sql.append("insert");
        if (this.jdbcUtil.getDbType() == JdbcUtil.DbType.Mysql && ignore) {
            sql.append(" ignore");
        }
        sql.append(" into ").append(tableName).append(" (");
        // concat appends each accepted column name separated by ", ", adds the accepted configs to
        // paramFieldList and returns the count. For example, accepted columns id and name give
        // "(id, name)" and cnt 2.
        int cnt = ConcatUtil.source(allConfList).value(pfc -> pfc.getColumnName()).condition(pfc -> {
            boolean b = insertCol.contains(pfc, configset);
            if (!b) {
                return false;
            }
            if (insertCol.getPredicate() != null) {
                try {
                    // In single-row mode the predicate sees the target's current value, so a
                    // column can be left out for one row. For example, a predicate that rejects
                    // null drops unset fields from the statement.
                    Object value = pfc.getValue(data);
                    return insertCol.getPredicate().test(value);
                } catch (Exception e) {
                    throw new RuntimeException("createInsertSql出错！PojoFieldConfig=" + pfc + "; data=" + data, e);
                }
            } else {
                return true;
            }
        }).concat(", ", sql, paramFieldList, null);
        sql.append(")");

        sql.append(" values (");
        // One placeholder is added per accepted column, so cnt 2 gives "values (?, ?)", matching
        // paramFieldList.
        ConcatUtil.source(cnt).value(i -> "?").concat(", ", sql);
        sql.append(')');

        if (this.jdbcUtil.getDbType() == JdbcUtil.DbType.Mysql) {
            // The clause text is lower-cased and checked for the keyword phrase, so the phrase is
            // not prepended a second time.
            if (this.onDuplicateUpdateSql != null) {
                if (this.onDuplicateUpdateSql.toLowerCase().contains("on duplicate key update")) {
                    sql.append(this.onDuplicateUpdateSql);
                } else {
                    sql.append(" on duplicate key update ");
                    sql.append(this.onDuplicateUpdateSql);
                }
            } else if (this.onDuplicateColumns != null) {
                sql.append(" on duplicate key update ");
                // Only columns already being inserted can appear, each as col=values(col), for
                // example "name=values(name)". ColumnSet.all() therefore updates every inserted
                // column.
                ConcatUtil.source(paramFieldList).value(pfc -> pfc.getColumnName() + "=values(" + pfc.getColumnName()
                        + ")").condition(pfc -> {
                    boolean b = onDuplicateColumns.contains(pfc, configset);
                    if (!b) {
                        return false;
                    }
                    if (onDuplicateColumns.getPredicate() != null) {
                        try {
                            Object value = pfc.getValue(data);
                            return onDuplicateColumns.getPredicate().test(value);
                        } catch (Exception e) {
                            throw new RuntimeException("createInsertSql出错！PojoFieldConfig=" + pfc + "; data=" + data, e);
                        }
                    } else {
                        return true;
                    }
                }).concat(", ", sql);
            }
        }

        String restr = sql.toString();
        // The SQL is stored before execution, so errors thrown while binding still report it.
        debugPrinter.setSql(restr);
        return restr;
    }

    /**
     * executeUpdate
     *
     * @param returnAutoId 不为null时，在mysql下返回LAST_INSERT_ID
     * @return
     * @throws Exception
     */
    private static <T> int executeUpdate(JdbcUtil jdbcUtil, String sql, T target, List<PojoFieldConfig<T>> paramList,
            AtomicLong returnAutoId, JdbcDebugPrinter debugPrinter, IAutoLog autoLog) throws Exception {
        if (target == null) {
            throw new Exception("target不能为null！");
        }
        long l1 = System.currentTimeMillis();
        ConnectionSource connSource = jdbcUtil.getConnSource();
        Connection conn = null;
        PreparedStatement pstmt = null;
        try {
            conn = connSource.getConnection();

            pstmt = conn.prepareStatement(sql);

            // JDBC parameter indexes start at 1, hence i + 1.
            for (int i = 0; i < paramList.size(); i++) {
                int index = i + 1;
                PojoFieldConfig<T> dfc = paramList.get(i);
                Object value = dfc.getValue(target);
                StatementSetValueUtil.setPreparedStatementValue(pstmt, index, value, dfc, debugPrinter);
            }
            int reint = pstmt.executeUpdate();
            // In MySQL, LAST_INSERT_ID is per connection, so the query must run on the same
            // connection before it is closed. The insert statement is closed first and pstmt is
            // reused, leaving the finally block to close the query statement.
            if (returnAutoId != null && jdbcUtil.getDbType() == JdbcUtil.DbType.Mysql) {
                String idsql = "SELECT LAST_INSERT_ID()";
                connSource.close(pstmt);
                pstmt = conn.prepareStatement(idsql);
                ResultSet rs = pstmt.executeQuery();
                if (rs.next()) {
                    // If the query returns no row, returnAutoId keeps its prior value.
                    returnAutoId.getAndSet(rs.getLong(1));
                }
                debugPrinter.appendRemark("LAST_INSERT_ID=" + returnAutoId.get());
                rs.close();
            }
            return reint;
        } catch (Throwable e) {
            throw e;
        } finally {
            // The statement is closed before the connection. The measured time runs from
            // connection acquisition through both closes.
            connSource.close(pstmt);
            connSource.close(conn);
            long l2 = System.currentTimeMillis();
            debugPrinter.logConstTime(l2 - l1);
        }
    }

    /**
     * executeBatch
     *
     * @param ignoreItemException 为true时跳过出错的单行并记录日志
     * @return
     * @throws Exception
     */
    private static <T> int[] executeBatch(JdbcUtil jdbcUtil, String sql, Collection<T> dataList,
            List<PojoFieldConfig<T>> paramList, boolean ignoreItemException, JdbcDebugPrinter debugPrinter,
            IAutoLog autoLog) throws Exception {
        long l1 = System.currentTimeMillis();
        ConnectionSource connSource = jdbcUtil.getConnSource();
        Connection conn = null;
        PreparedStatement pstmt = null;
        int[] rearr = null;

        try {
            conn = connSource.getConnection();

            pstmt = conn.prepareStatement(sql);
            // Auto-commit is turned off so the whole batch commits or rolls back as one unit.
            connSource.setAutoCommit(conn, false);

            for (T data : dataList) {

                // Parameters logged for the previous row are cleared, so a logged item error shows
                // only the failing row's values.
                debugPrinter.clearSetParamList();
                try {
                    for (int i = 0; i < paramList.size(); i++) {
                        int index = i + 1;
                        PojoFieldConfig<T> pfc = paramList.get(i);
                        Object value = pfc.getValue(data);
                        StatementSetValueUtil.setPreparedStatementValue(pstmt, index, value, pfc, debugPrinter);
                    }
                    pstmt.addBatch();
                } catch (Exception e1) {
                    // A skipped row may have left some parameters set on pstmt, but it is never
                    // added to the batch, and the next row overwrites every index.
                    if (ignoreItemException) {
                        log.error("executeBatch单行出错！" + debugPrinter.toString(), e1);
                    } else {
                        throw e1;
                    }
                }
            }
            // Returns the driver's per-statement update counts. Skipped rows have no entry, so the
            // array can be shorter than dataList.
            rearr = pstmt.executeBatch();

            connSource.commit(conn);
        } catch (Throwable e) {
            // Rolls back on any failure, including one raised by the batch itself, so no row of
            // this call stays committed.
            connSource.rollback(conn);
            throw e;
        } finally {
            // Auto-commit is restored before the connection is handed back to connSource.
            connSource.setAutoCommit(conn, true);
            connSource.close(pstmt);
            connSource.close(conn);
            long l2 = System.currentTimeMillis();
            // Recorded with dataList.size(), which also counts skipped rows.
            debugPrinter.logConstTimeAndCount(l2 - l1, dataList.size());
        }

        return rearr;
    }

    @Override
    protected InsertExecuter<T> getReturnObject() {
        return this;
    }

}
