/*
 * Runs one prepared SQL statement built by the SqlAndParamValues base and turns its result into
 * single values, lists, pages, batched updates or streamed callbacks. Each execution method
 * follows the same order: buildSql collects the parameter values, a connection comes from
 * connSource, the statement is prepared, StatementSetValueUtil binds the values, and the statement
 * and connection go back to connSource in a finally block. Settings made on the executer before
 * running (the connection source, the result converters and the empty-result error) are read by
 * the queries that follow. Most read methods funnel into query(List, boolean, ThrowableFunction,
 * boolean), while batchUpdate and the consume methods drive the statement themselves.
 */
package net.zenviren.common.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.zenviren.common.el.Expression;
import net.zenviren.common.entity.JsonRespCode;
import net.zenviren.common.entity.Result;
import net.zenviren.common.function.ThrowableBiConsumer;
import net.zenviren.common.function.ThrowableConsumer;
import net.zenviren.common.function.ThrowableFunction;
import net.zenviren.common.jdbc.convert.IResultConvert;
import net.zenviren.common.jdbc.impl.DefaultResultSetMappingSupplier;
import net.zenviren.common.jdbc.value.PageBy;
import net.zenviren.common.log.IAttrLog;
import net.zenviren.web.component.table.TableResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlExecuter extends SqlAndParamValues
{
    /**
     * Class-level logger used only where a per-row failure is logged and skipped, in batchUpdate
     * and the consume methods; statement errors go through alog via logRid instead.
     */
    private static Logger log = LoggerFactory.getLogger(SqlExecuter.class);

    /** 当前执行针对的connection链接节点 */
    private ConnectionSource connSource;

    /** 查询结果值时，在查询结果映射为对象之前或之后，对结果值再进行转换处理 */
    private List<ResultConvertConfig> convertConfigList = null;

    /**
     * 当查询记录结果为空时，抛出JdbcUtilException(Code, Message)异常
     * **/
	private JsonRespCode resultEmptyThrow = null;

    /**
     * Package-private, so executers are created inside this package; the connection source starts
     * as the owning JdbcUtil's and can be switched later by autoUseReadonlyConnection or
     * useDefaultConnection.
     */
    SqlExecuter(JdbcUtil jdbcUtil, String sql)
    {
        super(jdbcUtil, sql);
        this.connSource = jdbcUtil.getConnSource();
    }

    /**
     * 当sql语句为select开头时，自动优先使用readonly数据库连接(若配置有readonly数据库连接)
     * **/
    public SqlExecuter autoUseReadonlyConnection()
    {
        // Switches only when a readonly JdbcUtil is registered and the original SQL, trimmed and
        // lower-cased, starts with "select" followed by a space: "  SELECT id FROM t" switches,
        // while "select\n*", "(select ...)" or a "with" query stays on the current source.
        if (JdbcUtil.getReadonly() != null
                && getOrgSql().trim().toLowerCase().startsWith("select "))
        {
            connSource = JdbcUtil.getReadonly().getConnSource();
            alog.log("connSource", connSource.getName());
        }
        return this;
    }

    public SqlExecuter useDefaultConnection()
    {
        // Reverts to the owning JdbcUtil's source, undoing an earlier readonly switch for the
        // statements that follow on this executer.
        connSource = jdbcUtil.getConnSource();
        alog.log("connSource", connSource.getName());
        return this;
    }

    /**
     * 添加一个查询结果值转换配置
     * 
     * @param fromField
     *            结果集field字段名称（rs.getXXX参数）
     * @param toField
     *            映射为对象后的属性名字段名
     * @param convert
     *            结果转换的implements实现类
     * @return
     */
    public SqlExecuter addResultConvert(String fromField, String toField,
            IResultConvert convert)
    {
        // The list is created lazily, so it stays null on executers that never add a converter;
        // configs keep insertion order and the whole list is handed to each ResultSetMapping built
        // later.
        if (convertConfigList == null)
        {
            convertConfigList = new ArrayList<>();
        }
        convertConfigList.add(new ResultConvertConfig(fromField, toField, convert));
        return this;
    }

    protected List<ResultConvertConfig> getConvertConfigList()
    {
        return convertConfigList;
    }

    /**
     * 当utilSql查询结果为空时，则抛出自定义JsonRespCode的JdbcUtilException异常
     * **/
    public SqlExecuter onResultEmptyThrow(int code, String errMsg)
    {
    	// A fresh JsonRespCode replaces any earlier one, so only the last code and message apply;
    	// the check happens in query and the three consume methods, not in executeUpdate or
    	// batchUpdate.
    	resultEmptyThrow = new JsonRespCode();
    	resultEmptyThrow.setCode(code);
    	resultEmptyThrow.setMessage(errMsg);
        return this;
    }

    /**
     * 取消onResultEmptyThrow()设置
     * **/
    public SqlExecuter removeOnResultEmptyThrow()
    {
		resultEmptyThrow = null;
		return this;
	}

    /**
     * 查询统计记录数
     * 
     * @return
     */
    public int queryCount()
    {
        // The SQL is switched to its count form only for this query and switched back afterwards,
        // so later calls on the same executer run the original statement; the count is read as an
        // int from column 1.
        toCountSql(true);
        List<Integer> objlist = new ArrayList<>();
        query(objlist, true, rs -> rs.getInt(1), true);
        toCountSql(false);
        // Returns 0 when the count query yields no row.
        if (objlist != null && objlist.size() > 0)
        {
            return objlist.get(0);
        }
        return 0;
    }

    /**
     * 分页查询（一次执行count(*)查询与limit分页查询）
     * 
     * @param cls
     *            查询结果的bean对象类
     * @param startIndex
     *            分页查询开始行号(startIndex从0开始)
     * @param maxCount
     *            查询最多记录条数
     * @return
     */
    public <T> TableResult<T> queryTableResult(Class<T> cls, int startIndex,
            int maxCount)
    {
        // Every queryTableResult overload counts first, restores the SQL and only then applies the
        // limit, so the total covers all matching rows rather than the page; for example 57
        // matches with startIndex 20 and maxCount 10 give totalCount 57 and at most 10 rows.
        int count = toCountSql(true).queryOneInt();
        toCountSql(false);
        List<T> rowlist = toLimitSql(startIndex, maxCount).query(cls);
        TableResult<T> result = new TableResult<>();
        result.setTotalCount(count);
        result.setRows(rowlist);
        return result;
    }

    /**
     * 分页查询（一次执行count(*)查询与limit分页查询）
     * 
     * @param cls
     *            查询结果的IResultSetMappingSupplier对象类型组
     * @param pageBy
     *            分页参数
     * @return
     */
    public <T> TableResult<T> queryTableResult(
            IResultSetMappingSupplier<T> cls, PageBy pageBy)
    {
        // The PageBy object both limits the row query and is stored with the count through
        // setTotalCountAndPageBy.
        int count = toCountSql(true).queryOneInt();
        toCountSql(false);
        List<T> rowlist = toLimitSql(pageBy).query(cls);
        TableResult<T> result = new TableResult<>();
        result.setTotalCountAndPageBy(count, pageBy);
        result.setRows(rowlist);
        return result;
    }

    /**
     * 分页查询（一次执行count(*)查询与limit分页查询）
     * 
     * @param cls
     *            查询结果的IResultSetMappingSupplier对象类型组
     * @param startIndex
     *            分页查询开始行号(startIndex从0开始)
     * @param maxCount
     *            查询最多记录条数
     * @return
     */
    public <T> TableResult<T> queryTableResult(
            IResultSetMappingSupplier<T> cls, int startIndex, int maxCount)
    {
        int count = toCountSql(true).queryOneInt();
        toCountSql(false);
        List<T> rowlist = toLimitSql(startIndex, maxCount).query(cls);
        TableResult<T> result = new TableResult<>();
        result.setTotalCount(count);
        result.setRows(rowlist);
        return result;
    }

    /**
     * 分页查询（一次执行count(*)查询与limit分页查询）
     * 
     * @param cls
     *            查询结果的bean对象类
     * @param pageBy
     *            分页参数
     * @return
     */
    public <T> TableResult<T> queryTableResult(Class<T> cls, PageBy pageBy)
    {
        int count = toCountSql(true).queryOneInt();
        toCountSql(false);
        List<T> rowlist = toLimitSql(pageBy).query(cls);
        TableResult<T> result = new TableResult<>();
        result.setTotalCountAndPageBy(count, pageBy);
        result.setRows(rowlist);
        return result;
    }

    /**
     * 使用指定rowCls对应的IResultSetMapping对象映射查询,查询结果存放在dataList集合中(自动适配java基本类型与对象类型映射)
     * 
     * @param rowCls
     *            查询返回结果row的类型(若为java基本数据类型int、long、double等则只查询第一个字段。 若为对象类型如String(查询指定第一个字段)
     *            或net.fxft.common.jdbc.RowDataMap/CamelRowDataMap、自定义的类名等)
     * @param dataList
     *            返回结果集合,类型通rowCls,若为java基本类型对应型Integer、Long、String等，若采用实体bean等类型则需使用IResultSetMapping自定义转换对象
     * @return 返回实际加入的记录行数
     */
    @SuppressWarnings("rawtypes")
    public <T> int query(Class<T> rowCls, List dataList)
    {
        // Delegates with onlyFirstRow false, so every row is read.
        return this.query(rowCls, dataList, false);
    }

    /**
     * 使用指定rowCls对应的IResultSetMapping对象映射查询,查询结果存放在dataList集合中(自动适配java基本类型与对象类型映射)
     * 
     * @param rowCls
     *            查询返回结果row的IResultSetMappingSupplier
     * @param dataList
     *            返回结果集合
     * @return 返回实际加入的记录行数
     */
    @SuppressWarnings({
            "rawtypes", "unchecked"
    })
    public <T> int query(IResultSetMappingSupplier<T> rowCls, List dataList)
    {
        return this.query(rowCls, dataList, false);
    }

    /**
     * 使用指定rowCls对应的IResultSetMapping对象映射查询,查询结果存放在dataList集合中(自动适配java基本类型与对象类型映射)
     * 
     * @param rowCls
     *            查询返回结果row的类型(若为java基本数据类型int、long、double等则只查询第一个字段。 若为对象类型如String(查询指定第一个字段)
     *            或net.fxft.common.jdbc.RowDataMap/CamelRowDataMap、自定义的类名等)
     * @param dataList
     *            返回结果集合,类型通rowCls,若为java基本类型对应型Integer、Long、String等，若采用实体bean等类型则需使用IResultSetMapping自定义转换对象
     * @param onlyFirstRow
     *            是否只查询第一条记录
     * @return 返回实际加入的记录行数
     */
    @SuppressWarnings({
            "rawtypes", "unchecked"
    })
    public <T> int query(Class<T> rowCls, List dataList, boolean onlyFirstRow)
    {
        // Wraps the class in a DefaultResultSetMappingSupplier so class-based and supplier-based
        // queries share one mapping path.
        return this.query(new DefaultResultSetMappingSupplier(rowCls), dataList,
                onlyFirstRow);
    }

    /**
     * 使用指定rowCls对应的IResultSetMapping对象映射查询,查询结果存放在dataList集合中(若采用实体bean等对象，需使用IResultSetMapping自定义转换对象)
     * 
     * @param rowCls
     *            query调用返回集的IResultSetMappingSupplier<T>对象
     * @param dataList
     *            返回结果集合,类型通rowCls返回类型
     * @param onlyFirstRow
     *            是否只查询第一条记录
     * @return 返回实际加入的记录行数
     */
    public <T> int query(IResultSetMappingSupplier<T> rowCls, List dataList,
            boolean onlyFirstRow)
    {
        try
        {
            // A new ResultSetMapping is built per call and given this executer's converter list,
            // so converters added before the call apply to every mapped row.
            ResultSetMapping<T> rsmapping = new ResultSetMapping<>(rowCls);
            rsmapping.addResultConvertConfig(convertConfigList);
            return query(dataList, onlyFirstRow, rs -> rsmapping.getResultRowValue(rs),
                    false);
        } catch (JdbcUtilException je)
        {
            // JdbcUtilException is rethrown as it is, so an error already raised and logged below
            // is not wrapped a second time; anything else is wrapped with the row type in the
            // message.
            throw je;
        } catch (Exception e)
        {
            throw new JdbcUtilException("SqlExecuter.query()出错！rowCls=" + rowCls, e)
                    .logRid(alog);
        }
    }

    /**
     * 查询并以指定方式转换结果存放入dataList指定的集合中
     * 
     * @param dataList
     *            返回查询结果值收集
     * @param onlyFirstRow
     *            是否只查询前一行记录
     * @param rowObjFn
     *            定义查询结果集与T的映射函数
     * @param ignoreFnReturnNull
     *            查询结果为null时是否不加入dataList(适用于转换时自动丢弃某些情况值是null的时候)
     * @return
     */
    public <T> int query(List dataList, boolean onlyFirstRow,
            ThrowableFunction<ResultSet, T> rowObjFn, boolean ignoreFnReturnNull)
    {
        // Core read loop behind most query methods: the debug printer gathers the SQL, bound
        // values, elapsed time and row count, and addCnt is the value returned.
        JdbcDebugPrinter debuger = new JdbcDebugPrinter();
        long l1 = debuger.getBeginTime();
        Connection conn = null;
        PreparedStatement stmt = null;
        int addCnt = 0;
        try
        {
            List<ParamValueInfo> pvlist = new ArrayList<>();
            // buildSql returns the SQL text and fills pvlist in placeholder order; setParams then
            // binds those same values, so both must work on one list.
            String sql = this.buildSql(pvlist);
            debuger.setSql(sql);
            conn = connSource.getConnection();
            stmt = conn.prepareStatement(sql);
            // Query statements get jdbcUtil's query setup before binding; executeUpdate and
            // batchUpdate do not call it.
            jdbcUtil.initQueryStatement(stmt);
            StatementSetValueUtil.setParams(stmt, pvlist, debuger);
            ResultSet rs = stmt.executeQuery();
            while (rs.next())
            {
                T obj = rowObjFn.apply(rs);
                // With ignoreFnReturnNull false a null from the mapper is still added, so the list
                // may hold nulls; with true it is dropped and not counted.
                if (!ignoreFnReturnNull || obj != null)
                {
                    dataList.add(obj);
                    addCnt += 1;
                }
                // The loop stops after the first row even when that row was dropped as null, so
                // onlyFirstRow with ignoreFnReturnNull true on a null first row gives an empty
                // result instead of reading the second row.
                if (onlyFirstRow)
                    break;
            }
            rs.close();
			// addCnt counts only rows actually added to dataList, so rows the mapper turned into
			// null under ignoreFnReturnNull still count as an empty result and can trigger the
			// configured user error. Checked here, so a failing query keeps its own error.
			if (addCnt == 0 && resultEmptyThrow != null)
			{
				// The user-facing code and message come from onResultEmptyThrow, while the
				// exception text carries the debug printer's output.
				throw new JdbcUtilException("查询结果不能为空！" + debuger).logRid(alog)
	    				.setToUserError(resultEmptyThrow.getCode(), resultEmptyThrow.getMessage(), true);
			}
            return addCnt;
        } catch (Exception e)
        {
            throw new JdbcUtilException("SqlExecuter.query()出错！" + debuger, e)
                    .logRid(alog);
        } finally
        {
            // Runs on success and on failure: statement and connection go back to connSource, then
            // elapsed time and added-row count are logged.
            connSource.close(stmt, conn);
            debuger.logConstTimeAndCount(System.currentTimeMillis() - l1, addCnt);
			// dataList may be a caller's list that already held items, so its whole size is
			// checked. Only a single row that is an ArrayList with one cell is logged as the
			// return value: an Integer or Long always, a String only under 35 characters, so a row
			// ["12"] logs "12".
			if (dataList.size() == 1)
			{
				Object row = dataList.get(0);
				if (row instanceof ArrayList)
				{
					@SuppressWarnings("rawtypes")
					List rowlist = (ArrayList) row;
					if (rowlist.size() == 1)
					{
						Object cell = rowlist.get(0);
						if (cell instanceof Integer || cell instanceof Long)
						{
							this.log("return", cell);
						}
						else if (cell instanceof String)
						{
							String cellstr = String.valueOf(cell);
							if (cellstr.length() < 35)
								this.log("return", cell);
						}
					}
				}
			}
            printDebugDetail(debuger);
        }
    }

    /**
     * Convenience forms collect every row into a new list; the empty-result error still applies
     * through query.
     */
    public <T> List<T> query(IResultSetMappingSupplier<T> rowCls)
    {
        List<T> relist = new ArrayList<>();
        query(rowCls, relist);
        return relist;
    }

    public <T> List<T> query(Class<T> rowCls)
    {
        List<T> relist = new ArrayList<>();
        query(rowCls, relist);
        return relist;
    }

    /**
     * Raw-typed variants for callers holding only an untyped supplier or Class.
     */
    @SuppressWarnings("rawtypes")
    public List queryList(IResultSetMappingSupplier rowCls)
    {
        List relist = new ArrayList<>();
        query(rowCls, relist);
        return relist;
    }

    @SuppressWarnings("rawtypes")
    public List queryList(Class rowCls)
    {
        List relist = new ArrayList<>();
        query(rowCls, relist);
        return relist;
    }

    /**
     * Passing ArrayList.class makes each row come back as a list of column values, matching the
     * declared List<List<String>> result.
     */
    public List<List<String>> queryWithList()
    {
        List<List<String>> reslist = new ArrayList<>();
        query(ArrayList.class, reslist);
        return reslist;
    }

    public List<RowDataMap> queryWithMap()
    {
        List<RowDataMap> reslist = new ArrayList<>();
        query(RowDataMap.class, reslist);
        return reslist;
    }

    public List<CamelRowDataMap> queryWithCamelMap()
    {
        List<CamelRowDataMap> reslist = new ArrayList<>();
        query(CamelRowDataMap.class, reslist);
        return reslist;
    }

    /**
     * onlyFirstRow stops reading after one row; null is returned when the result is empty.
     */
    public <T> T queryFirst(IResultSetMappingSupplier<T> targetClass)
    {
        List<T> objlist = new ArrayList<>();
        query(targetClass, objlist, true);
        if (objlist != null && objlist.size() > 0)
        {
            return objlist.get(0);
        }
        return null;
    }

    public <T> T queryFirst(Class<T> targetClass)
    {
        List<T> objlist = new ArrayList<>();
        query(targetClass, objlist, true);
        if (objlist != null && objlist.size() > 0)
        {
            return objlist.get(0);
        }
        return null;
    }

    /**
     * First row as a list of column strings, or null when there is no row; the queryOne helpers
     * below build on it.
     */
    public List<String> queryFirstWithList()
    {
        List<List<String>> objlist = new ArrayList<>();
        query(ArrayList.class, objlist, true);
        if (objlist != null && objlist.size() > 0)
        {
            return objlist.get(0);
        }
        return null;
    }

    public RowDataMap queryFirstWithMap()
    {
        List<RowDataMap> objlist = new ArrayList<>();
        query(RowDataMap.class, objlist, true);
        if (objlist != null && objlist.size() > 0)
        {
            return objlist.get(0);
        }
        return null;
    }

    public CamelRowDataMap queryFirstWithCamelMap()
    {
        List<CamelRowDataMap> objlist = new ArrayList<>();
        query(CamelRowDataMap.class, objlist, true);
        if (objlist != null && objlist.size() > 0)
        {
            return objlist.get(0);
        }
        return null;
    }

    public int queryOneInt()
    {
        // Parses column 1 of the first row; no row, an empty row or a null first cell gives 0.
        // Integer.parseInt takes only whole-number text, so a value such as "3.50" throws
        // NumberFormatException, which this method does not wrap.
        List<String> list = queryFirstWithList();
        if (list != null && list.size() > 0 && list.get(0) != null)
        {
            return Integer.parseInt(list.get(0));
        }
        return 0;
    }

    public long queryOneLong()
    {
        // Same rules as queryOneInt but parsed with Long.parseLong, so values beyond the int range
        // are kept.
        List<String> list = queryFirstWithList();
        if (list != null && list.size() > 0 && list.get(0) != null)
        {
            return Long.parseLong(list.get(0));
        }
        return 0L;
    }

    public double queryOneDouble()
    {
        // Double.parseDouble also accepts whole-number text, so "7" returns 7.0; no value gives 0.
        List<String> list = queryFirstWithList();
        if (list != null && list.size() > 0 && list.get(0) != null)
        {
            return Double.parseDouble(list.get(0));
        }
        return 0;
    }

    public String queryOneString()
    {
        // Returns null, not an empty string, when there is no row or the first cell is null.
        List<String> list = queryFirstWithList();
        if (list != null && list.size() > 0 && list.get(0) != null)
        {
            return list.get(0);
        }
        return null;
    }

    public java.util.Date queryOneDate()
    {
        List<Date> relist = new ArrayList<>();
        // Reads column 1 as a Timestamp rather than through queryFirstWithList, keeping
        // milliseconds in the Date. A null cell maps to null and is dropped, so the method returns
        // null, and with onResultEmptyThrow set it raises that error since nothing was added.
        query(relist, true, rs -> {
            java.sql.Timestamp ts = rs.getTimestamp(1);
            if (ts != null)
                return new java.util.Date(ts.getTime());
            return null;
        }, true);
        if (relist.size() > 0)
            return relist.get(0);
        return null;
    }

    /**
     * 查询结果的第一列String值收集List集合
     * 
     * @return
     */
    public List<String> queryFirstColString()
    {
        List<String> relist = new ArrayList<>();
        // Nulls are kept: SQL NULL arrives as a null String element.
        query(relist, false, rs -> rs.getString(1), false);
        return relist;
    }

    /**
     * 查询结果的第一列int值收集List集合
     * 
     * @return
     */
    public List<Integer> queryFirstColInt()
    {
        List<Integer> relist = new ArrayList<>();
        // ResultSet.getInt returns 0 for SQL NULL, so null cells appear as 0 in the list.
        query(relist, false, rs -> rs.getInt(1), false);
        return relist;
    }

    /**
     * 查询结果的第一列long值收集List集合
     * 
     * @return
     */
    public List<Long> queryFirstColLong()
    {
        List<Long> relist = new ArrayList<>();
        query(relist, false, rs -> rs.getLong(1), false);
        return relist;
    }

    /**
     * 查询结果的第一列double值收集List集合
     * 
     * @return
     */
    public List<Double> queryFirstColDouble()
    {
        List<Double> relist = new ArrayList<>();
        // getDouble likewise yields 0.0 for NULL, as getLong yields 0 in the long version.
        query(relist, false, rs -> rs.getDouble(1), false);
        return relist;
    }

    /**
     * 查询结果的第一列Date值收集List集合
     * 
     * @return
     */
    public List<java.util.Date> queryFirstColDate()
    {
        List<Date> relist = new ArrayList<>();
        // Unlike queryOneDate, ignoreFnReturnNull is false, so a NULL cell stays as a null element
        // and list positions match the rows.
        query(relist, false, rs -> {
            java.sql.Timestamp ts = rs.getTimestamp(1);
            if (ts == null)
                return null;
            return new java.util.Date(ts.getTime());
        }, false);
        return relist;
    }

    /**
     * 执行更新sql语句，如insert、update、delete
     * 
     * @return
     */
    public int executeUpdate()
    {
        // No custom binding step; only the values collected by buildSql are set.
        return executeUpdate(null);
    }

    /**
     * 执行更新sql语句，如insert、update、delete
     * 
     * @param customSet 对PreparedStatement预编译语句获取后如有特定数据类型需要特殊set，则直接用PreparedStatement直接set设置值
     * 
     * @return
     */
    public int executeUpdate(ThrowableBiConsumer<PreparedStatement, IAttrLog> customSet)
    {
        JdbcDebugPrinter debuger = new JdbcDebugPrinter();
        long l1 = debuger.getBeginTime();
        Connection conn = null;
        PreparedStatement stmt = null;
        try
        {
            List<ParamValueInfo> params = new ArrayList<>();
            String sql = this.buildSql(params);
            debuger.setSql(sql);
            conn = connSource.getConnection();
            stmt = conn.prepareStatement(sql);
            StatementSetValueUtil.setParams(stmt, params, debuger);
            // customSet runs after the collected values are bound, so it can set parameters the
            // list does not cover or overwrite one already set; it also receives alog for its own
            // logging.
            if (customSet != null)
                customSet.accept(stmt, alog);
            // Returns the driver's update count; no explicit commit or rollback is issued here.
            return stmt.executeUpdate();
        } catch (Throwable e)
        {
            throw new JdbcUtilException("SqlExecuter.executeUpdate()出错！" + debuger, e)
                    .logRid(alog);
        } finally
        {
            connSource.close(stmt, conn);
            debuger.logConstTime(System.currentTimeMillis() - l1);
            printDebugDetail(debuger);
        }
    }

    /**
     * 批更新执行sql模板，为每个batchUpdateParams值添加一次批处理，最后统一执行并提交，出错时回滚
     * 
     * @return
     */
    public int[] batchUpdate(boolean ignoreItemException)
    {
        // Checked before the try, so this error skips the rollback and finally steps below.
        if (batchUpdateParams == null)
        {
            throw new JdbcUtilException(
                    "SqlExecuter.batchUpdate()必须先调用setBatchUpdateParams()方法设置值！")
                    .logRid(alog);
        }
        JdbcDebugPrinter debuger = new JdbcDebugPrinter();
        long l1 = debuger.getBeginTime();
        Connection conn = null;
        PreparedStatement pstmt = null;
        int[] rearr = null;
        try
        {
            // An empty list returns an empty array before any connection is requested.
            if (batchUpdateParams.isEmpty())
            {
                alog.log("batchUpdateParams为空", "");
                return new int[0];
            }
            List<ParamValueInfo> params = new ArrayList<>();
            // The SQL and its ParamValueInfo list are built once; each data object below only
            // replaces the values in that same list before binding.
            String sql = this.buildSql(params);
            debuger.setSql(sql);
            conn = connSource.getConnection();
            pstmt = conn.prepareStatement(sql);
            // Autocommit is turned off so all rows added to the batch are committed together after
            // executeBatch, or rolled back together if anything fails.
            connSource.setAutoCommit(conn, false);// 设置手动提交，批执行完pstmt.executeBatch()后再提交
            // 循环执行sql填写和执行
            for (Object data : batchUpdateParams)
            {
                // 取一次循环执行pstmt.addBatch()一次，最后才pstmt.executeBatch()一次性执行
                debuger.clearSetParamList();
                // With ignoreItemException true, a row whose lookup, binding or addBatch throws is
                // logged and left out, so the returned array can be shorter than
                // batchUpdateParams; with false the exception leaves the loop and the whole batch
                // is rolled back.
                try
                {
                    // 每条记录设置一次值
                    for (ParamValueInfo pvinfo : params)
                    {
                        String name = pvinfo.getColumnConfig().getColumnName();
                        // Each name is evaluated against the current data object on every pass, so
                        // one ParamValueInfo list serves all rows.
                        Result expv = Expression.getValue(name, data, true);
                        // A ? is named by its index and keeps its addIndexParam value when the row
                        // holds none; a #{name} missing from the row binds null.
                        if (expv != null)
                            pvinfo.setValue(expv.get());
                        else if (!name.matches("\\d+"))
                            pvinfo.setValue(null);
                    }
                    StatementSetValueUtil.setParams(pstmt, params, debuger);
                    pstmt.addBatch();
                } catch (Exception e)
                {
                    if (ignoreItemException)
                    {
                        log.error("batchUpdate单行出错！" + debuger.toString(), e);
                    } else
                    {
                        throw e;
                    }
                }
            }
            // executeBatch returns one count per batched row in batch order; commit follows only
            // when it succeeds.
            rearr = pstmt.executeBatch();
            connSource.commit(conn);
        } catch (Exception e)
        {
            // Any failure, including a rethrown row error, rolls back every row added so far.
            connSource.rollback(conn);
            throw new JdbcUtilException("", e).logRid(alog);
        } finally
        {
            // Autocommit is set back to true before the statement and connection are closed.
            connSource.setAutoCommit(conn, true);
            connSource.close(pstmt);
            connSource.close(conn);
            long l2 = System.currentTimeMillis();
            // The logged count is the size of the input list, even when some rows were skipped.
            debuger.logConstTimeAndCount(l2 - l1, batchUpdateParams.size());
            printDebugDetail(debuger);
        }
        return rearr;
    }

    /**
     * 查询只读消费者，每batchCnt获取到内存中调用ThrowableConsumer<List<T>>进行响应消费处理
     * **/
    public <T> int consumeQueryList(int batchCnt, Class<T> rowCls,
            ThrowableConsumer<List<T>> consumer, boolean ignoreComsumerException)
    {
        // Same wrapping as query(Class, List, boolean), so both forms share the supplier-based
        // loop.
        return consumeQueryList(batchCnt, new DefaultResultSetMappingSupplier(rowCls),
                consumer, ignoreComsumerException);
    }

    /**
     * 查询只读消费者，每batchCnt获取到内存中调用ThrowableConsumer<List<T>>进行响应消费处理
     * **/
    public <T> int consumeQueryList(int batchCnt, IResultSetMappingSupplier<T> rowCls,
            ThrowableConsumer<List<T>> consumer, boolean ignoreComsumerException)
    {
        // Streams the result in chunks so at most batchCnt mapped rows are held at once; for
        // example 250 rows with batchCnt 100 call the consumer with 100, 100 and then the
        // remaining 50.
        JdbcDebugPrinter debuger = new JdbcDebugPrinter();
        long l1 = debuger.getBeginTime();
        Connection conn = null;
        PreparedStatement stmt = null;
        int cnt = 0;
        try
        {
            List<ParamValueInfo> params = new ArrayList<>();
            String sql = this.buildSql(params);
            debuger.setSql(sql);
            ResultSetMapping<T> rsmapping = new ResultSetMapping<>(rowCls);
            rsmapping.addResultConvertConfig(convertConfigList);
            conn = connSource.getConnection();
            stmt = conn.prepareStatement(sql);
            jdbcUtil.initQueryStatement(stmt);
            StatementSetValueUtil.setParams(stmt, params, debuger);
            ResultSet rs = stmt.executeQuery();
            List<T> rslit = new ArrayList<>();
            while (rs.next())
            {
                // cnt counts rows read, not rows the consumer accepted, so it includes rows in
                // batches whose consumer failed and was ignored.
                cnt += 1;
                T rsobj = rsmapping.getResultRowValue(rs);
                rslit.add(rsobj);
                // The same list object goes to every call and is cleared right after the consumer
                // returns or fails, so a consumer that keeps rows must copy them. A batchCnt of 0
                // or less never equals the size, so all rows are delivered in the single trailing
                // call.
                if (rslit.size() == batchCnt)
                {
                    try
                    {
                        consumer.accept(rslit);
                    } catch (Exception e)
                    {
                        if (ignoreComsumerException)
                        {
                            log.error("consumer.accept出错！", e);
                        } else
                        {
                            // A rethrown consumer error stops reading, reaches the outer catch and
                            // is wrapped, while finally still closes the statement and connection.
                            throw e;
                        }
                    } finally
                    {
                        rslit.clear();
                    }
                }
            }
            // Delivers the rows left over that did not fill a whole batch.
            if (rslit.size() > 0)
            {
                try
                {
                    consumer.accept(rslit);
                } catch (Exception e)
                {
                    if (!ignoreComsumerException)
                    {
                        throw e;
                    } else
                    {
                        log.error("consumer.accept出错！", e);
                    }
                } finally
                {
                    rslit.clear();
                }
            }
            rs.close();
			// Like query(), this empty check is inside the try block, so it is wrapped again by
			// the catch below as a consumeQueryList error.
			if (cnt == 0 && resultEmptyThrow != null)
			{
				throw new JdbcUtilException("查询结果不能为空！").setToUserError(resultEmptyThrow.getCode(), resultEmptyThrow.getMessage(), true);
			}
        } catch (Throwable e)
        {
            throw new JdbcUtilException("SqlExecuter.consumeQueryList()出错！" + debuger, e)
                    .logRid(alog);
        } finally
        {
            connSource.close(stmt, conn);
            // batchCnt is logged with the row count; the per-row consume methods log 1 in its
            // place.
            debuger.logConstTimeAndCount(System.currentTimeMillis() - l1, batchCnt, cnt);
            printDebugDetail(debuger);
        }
        return cnt;
    }

    /**
     * 查询只读消费者，为每条可查询结果执行调用ThrowableConsumer<T>响应消费处理
     * **/
    public <T> int ConsumeQuery(Class<T> rowCls, ThrowableConsumer<T> consumer,
            boolean ignoreComsumerException)
    {
        return ConsumeQuery(new DefaultResultSetMappingSupplier(rowCls), consumer,
                ignoreComsumerException);
    }

    /**
     * 查询只读消费者，为每条可查询结果执行调用ThrowableConsumer<T>响应消费处理
     * **/
    public <T> int ConsumeQuery(IResultSetMappingSupplier<T> rowCls,
            ThrowableConsumer<T> consumer, boolean ignoreComsumerException)
    {
        // Maps each row and hands it to the consumer as soon as it is read, so no list of rows is
        // kept; a failing consumer is either logged and skipped or ends the whole query.
        JdbcDebugPrinter debuger = new JdbcDebugPrinter();
        long l1 = debuger.getBeginTime();
        Connection conn = null;
        PreparedStatement stmt = null;
        int cnt = 0;
        try
        {
            List<ParamValueInfo> params = new ArrayList<>();
            String sql = this.buildSql(params);
            debuger.setSql(sql);
            ResultSetMapping<T> rsmapping = new ResultSetMapping<>(rowCls);
            rsmapping.addResultConvertConfig(convertConfigList);
            conn = connSource.getConnection();
            stmt = conn.prepareStatement(sql);
            jdbcUtil.initQueryStatement(stmt);
            StatementSetValueUtil.setParams(stmt, params, debuger);
            ResultSet rs = stmt.executeQuery();
            while (rs.next())
            {
                // cnt rises before mapping, so it counts rows whose consumer failed and was
                // ignored.
                cnt += 1;
                T rsobj = rsmapping.getResultRowValue(rs);
                try
                {
                    consumer.accept(rsobj);
                } catch (Exception e)
                {
                    if (ignoreComsumerException)
                    {
                        log.error("consumer.accept出错！", e);
                    } else
                    {
                        throw e;
                    }
                }
            }
            rs.close();
			if (cnt == 0 && resultEmptyThrow != null)
			{
				throw new JdbcUtilException("查询结果不能为空！").setToUserError(resultEmptyThrow.getCode(), resultEmptyThrow.getMessage(), true);
			}
        } catch (Throwable e)
        {
            throw new JdbcUtilException("SqlExecuter.ConsumeQuery()出错！" + debuger, e)
                    .logRid(alog);
        } finally
        {
            connSource.close(stmt, conn);
            debuger.logConstTimeAndCount(System.currentTimeMillis() - l1, 1, cnt);
            printDebugDetail(debuger);
        }
        return cnt;
    }

    /**
     * 查询只读消费者，为每条可查询结果执行调用ThrowableConsumer<ResultSet>响应消费处理
     * **/
    public int consumeQuery(ThrowableConsumer<ResultSet> consumer,
            boolean ignoreComsumerException)
    {
        // The consumer gets the live ResultSet on the current row instead of a mapped object, so
        // result converters are not applied; it should read only the current row and leave the
        // cursor to this loop, since moving it would skip rows.
        JdbcDebugPrinter debuger = new JdbcDebugPrinter();
        long l1 = debuger.getBeginTime();
        Connection conn = null;
        PreparedStatement stmt = null;
        int cnt = 0;
        try
        {
            List<ParamValueInfo> params = new ArrayList<>();
            String sql = this.buildSql(params);
            debuger.setSql(sql);
            conn = connSource.getConnection();
            stmt = conn.prepareStatement(sql);
            jdbcUtil.initQueryStatement(stmt);
            StatementSetValueUtil.setParams(stmt, params, debuger);
            ResultSet rs = stmt.executeQuery();
            while (rs.next())
            {
                cnt += 1;
                try
                {
                    consumer.accept(rs);
                } catch (Exception e)
                {
                    if (ignoreComsumerException)
                    {
                        log.error("consumer.accept出错！", e);
                    } else
                    {
                        throw e;
                    }
                }
            }
            rs.close();
			if (cnt == 0 && resultEmptyThrow != null)
			{
				throw new JdbcUtilException("查询结果不能为空！").setToUserError(resultEmptyThrow.getCode(), resultEmptyThrow.getMessage(), true);
			}
        } catch (Throwable e)
        {
            throw new JdbcUtilException("SqlExecuter.ConsumeQuery()出错！" + debuger, e)
                    .logRid(alog);
        } finally
        {
            connSource.close(stmt, conn);
            debuger.logConstTimeAndCount(System.currentTimeMillis() - l1, 1, cnt);
            printDebugDetail(debuger);
        }
        return cnt;
    }

    /**
     * Returns this executer itself, which lets chained calls such as
     * toCountSql(true).queryOneInt() continue on the same instance and its settings.
     */
    @Override
    protected SqlExecuter getReturnObject()
    {
        return this;
    }
}
