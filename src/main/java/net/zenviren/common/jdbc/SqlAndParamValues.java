package net.zenviren.common.jdbc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.zenviren.common.el.Expression;
import net.zenviren.common.entity.NameAndValue;
import net.zenviren.common.entity.Result;
import net.zenviren.common.jdbc.value.PageBy;
import net.zenviren.common.util.JacksonUtil;
import net.zenviren.common.util.LinkedIgnoreCaseMap;
import net.zenviren.common.util.TimeUtil;

public abstract class SqlAndParamValues extends JdbcAutoLog<SqlExecuter> {

    protected JdbcUtil jdbcUtil;
    private String orgSql; //原始sql语句
    private boolean toCountSql; //是否转成count sql
    private JdbcUtil.PageLimit pageLimit;
    /**
     * Stays null until addIndexParam is called. In that state buildSql rejects any ? in the SQL.
     */
    private List<Object> indexParamList; //序号方式的变量列表（为空表示非序号参数）
    private List<Object> nameParamList; //指定名称方式的值配置表
    protected Collection<?> batchUpdateParams; //批量更新参数
    /**
     * Keys are matched without regard to case, so whereName("A") and whereName("a") return the
     * same condition set.
     */
    private LinkedIgnoreCaseMap<ParamWhereConditionSet> conditionMap = new LinkedIgnoreCaseMap<>();
    private static final String AppendToEndConditionSetKey = "AppendToEndConditionSetKey";

    SqlAndParamValues(JdbcUtil jdbcUtil, String sql) {
        this.jdbcUtil = jdbcUtil;
        this.orgSql = sql;
    }

    /**
     * 获取设置的原始 SQL 语句（没有进过处理的）
     *
     * @return 返回当前设置的原始语句
     */
    protected String getOrgSql() {
        return this.orgSql;
    }

    /**
     * 设置原始 SQL 语句（没有进过处理的）
     *
     * @param orgSql 原始 SQL 语句
     */
    protected void setOrgSql(String orgSql) {
        this.orgSql = orgSql;
    }

    /**
     * 【谨慎使用！】清除原 SQL 语句，重置新的语句！
     *
     * @param orgSql 新的 SQL 语句
     */
    protected void resetSql(String orgSql) {
        resetSql(orgSql, false, null);
    }

    /**
     * 【谨慎使用！】清除原 SQL 语句，重置新的语句！
     *
     * @param orgSql     新的 SQL 语句
     * @param toCountSql 新的 SQL 语句是否是count语句
     * @param pageLimit  语句中使用分页限制
     */
    protected void resetSql(String orgSql, boolean toCountSql, JdbcUtil.PageLimit pageLimit) {
        this.orgSql = orgSql;
        this.toCountSql = toCountSql;
        this.pageLimit = pageLimit;
    }

    protected JdbcUtil.PageLimit getPageLimit() {
        return pageLimit;
    }

    /**
     * 在当前 SQL 话中替换target字符串为replacement字符串
     *
     * @param target      被替换的字符串
     * @param replacement 替换为该字符串
     * @return 当前对象
     */
    public SqlExecuter replaceSql(CharSequence target, CharSequence replacement) {
        // String.replace replaces every occurrence of target, not just the first one.
        this.orgSql = this.orgSql.replace(target, replacement);
        return getReturnObject();
    }

    /**
     * 将 sql 中 target 替换为该 pojoClass 类中查询的所有字段。该 pojoClass 所有受 filter 控制的 column 的 version 为 0。
     *
     * @param target     要被替换的查询目标字符标记内容
     * @param pojoClass  包含要查询字段的类对象
     * @param filter     设置要显示的字段过滤条件
     * @param tablePrefix 设置查询语句字段前缀
     * @return 当前对象
     */
    public SqlExecuter replaceSqlByColumn(CharSequence target, Class pojoClass, ColumnSet filter, String tablePrefix) {
        return replaceSqlByColumn(target, pojoClass, 0, filter, tablePrefix);
    }

    /**
     * 将 sql 中 target 替换为该 pojoClass 类中查询的所有字段。该 pojoClass 所有受 filter 控制的 column 的 version 为 version。
     *
     * @param target     要被替换的查询目标字符标记内容
     * @param pojoClass  包含要查询字段的类对象
     * @param version    设置要显示的字段对应的 version 版本
     * @param filter     设置要显示的字段过滤条件
     * @param tablePrefix 设置查询语句字段前缀
     * @return 当前对象
     */
    public SqlExecuter replaceSqlByColumn(CharSequence target, Class pojoClass, int version, ColumnSet filter, String tablePrefix) {
        PojoFieldConfigSet configSet = PojoAnalyseCache.getInstance().getPojoFieldConfigSet(pojoClass);
        List<PojoFieldConfig> allConfigList = configSet.getAllConfigList(version);
        StringBuilder sql = new StringBuilder();
        for (PojoFieldConfig pfc : allConfigList) {
            // A null filter keeps every column of the given version. Columns are joined with ", ".
            if (filter != null && !filter.contains(pfc, configSet)) {
                continue;
            }
            if (sql.length() > 0) {
                sql.append(", ");
            }
            sql.append(pfc.getColumnName4SelectWithAs(tablePrefix));
        }
        this.orgSql = this.orgSql.replace(target, sql.toString());
        return getReturnObject();
    }

    /**
     * 在indexParam中添加SQL中 ? 方式的对应值
     *
     * @param paramValue 设置SQL中的 ? 的值
     * @return 返回当前对象
     */
    public SqlExecuter addIndexParam(Object... paramValue) {
        if (this.indexParamList == null) {
            this.indexParamList = new ArrayList<>();
        }
        // A lone null argument arrives as a null array and binds one null.
        for (Object v : paramValue == null ? new Object[] { null } : paramValue) {
            this.indexParamList.add(v);
        }
        return getReturnObject();
    }

    /**
     * 在nameParam中添加SQL中 #{paramName} 方式的对应值
     *
     * @param paramName  设置要添加的NameParamName
     * @param paramValue 设置要添加的NameParamName对应的值
     * @return 返回当前对象
     */
    public SqlExecuter addNameParam(String paramName, Object paramValue) {
        this.addNameParamByObject(new NameAndValue<>(paramName, paramValue));
        return getReturnObject();
    }

    /**
     * 获取已经设置的nameParam对象列表.
     *
     * @return 返回当前设置的nameParam对象列表
     */
    protected List<Object> getNameParamList() {
        return this.nameParamList;
    }

    /**
     * 在nameParam对象列表中添加SQL中 #{xxx} 方式的对应值，xxx匹配 name 是对应对象字段名，或 entity 类似值
     *
     * @param obj 对象
     * @return 返回当前对象
     */
    public SqlExecuter addNameParamByObject(Object... obj) {
        // A null array is ignored. A null element is still stored, and getNameParam skips it.
        if (obj == null) {
            return getReturnObject();
        }
        if (this.nameParamList == null) {
            this.nameParamList = new ArrayList<>();
        }
        for (Object o : obj) {
            this.nameParamList.add(o);
        }
        return getReturnObject();
    }

    /**
     * 在nameParam中添加jsonstr转成的对象，xxx匹配 name 是对应对象字段名，或 entity 类似值
     *
     * @param jsonstr JSON格式的对象。
     * @return 返回当前对象
     */
    public SqlExecuter addNameParamByJson(String jsonstr) {
        try {
            Map map = JacksonUtil.parseJsonToMap(jsonstr);
            return addNameParamByObject(map);
        } catch (Exception e) {
            throw new JdbcUtilException("addNameParamByJson出错！sql=" + this.orgSql + "; jsonstr=" + jsonstr, e).logRid(alog);
        } finally {
            alog.print(postLogger);
        }
    }

    /**
     * 获取指定name对应的值
     *
     * @param name 设置欲获取的NameParamName
     * @return 返回name对应的参数值
     * @throws Exception 未设置该参数值或取值出错时抛出
     */
    public Object getNameParam(String name) throws Exception {
        // Params are searched in the order they were added, and the first match wins. A
        // NameAndValue matches only on an exact, case-sensitive name. Any other object is looked
        // up through the expression evaluator, and a null Result moves on to the next object.
        if (this.nameParamList != null) {
            for (Object v : this.nameParamList) {
                if (v == null) {
                    continue;
                }
                try {
                    if (v instanceof NameAndValue) {
                        NameAndValue nv = (NameAndValue) v;
                        if (nv.getName().equals(name)) {
                            return nv.getValue();
                        }
                        continue;
                    }
                    Result expv = Expression.getValue(name, v, true);
                    if (expv == null) {
                        continue;
                    }
                    return expv.get();
                } catch (Exception e) {
                    // The cause is not chained, so only the name and the target object appear in
                    // the message.
                    throw new Exception("SqlExecuter.getNameParam()出错！name=" + name + "; target=" + v);
                }
            }
        }
        throw new Exception("SqlExecuter.getNameParam()出错！中尚未设置" + name + "的参数值！");
    }

    /**
     * 使用批量方式进行新增、更改时，将新增、更改的数据列表对象设置到当前 SqlExecuter 对象中；
     * 该方式会引用指定的集合进行，因此需要保留指定集合数据在有效期中；
     * 该方式指定的 batchUpdateParams 对象列表会尝试第一行的对象作为 nameParamList 参数对象。
     *
     * @param batchUpdateParams 设置欲新增、更改的数据列表
     * @return 返回当前对象
     */
    public SqlExecuter setBatchUpdateParams(Collection<?> batchUpdateParams) {
        // Only the first element is registered as a name param, so buildSql can resolve the #{...}
        // names. The collection is kept by reference.
        this.batchUpdateParams = batchUpdateParams;
        if (batchUpdateParams != null && batchUpdateParams.size() > 0) {
            Iterator iterator = batchUpdateParams.iterator();
            if (iterator.hasNext()) {
                Object obj = iterator.next();
                addNameParamByObject(obj);
            }
        }
        return getReturnObject();
    }

    /**
     * 设置将当前sql查询语句转成统计语句（用户获取符合该sql的总计录数）
     *
     * @param b 为true表示当前sql语句返回一个count(*)记录
     * @return 返回当前对象
     */
    public SqlExecuter toCountSql(boolean b) {
        this.toCountSql = b;
        return getReturnObject();
    }

    /**
     * 设置查询语句限制在一定范围内的查询
     *
     * @param page 设置分页信息（如果 page 为 null 或无效，则不启动分页）
     * @return 返回当前对象
     */
    public SqlExecuter toLimitSql(PageBy page) {
        if (page == null) {
            return getReturnObject();
        }
        // A page index or page size of 0 or below leaves the current limit unchanged. For example,
        // page 3 with 20 per page gives startIndex 40 and a limit of 20.
        if (page != null && page.getPerPage() > 0 && page.getPageIndex() > 0) {
            int startIndex = (page.getPageIndex() - 1) * page.getPerPage();
            return toLimitSql(startIndex, page.getPerPage());
        }
        return getReturnObject();
    }

    /**
     * 设置查询语句限制在一定范围内的查询
     *
     * @param startIndex 查询开始索引
     * @param maxCount   最大查询数
     * @return 返回当前对象
     */
    public SqlExecuter toLimitSql(int startIndex, int maxCount) {
        this.pageLimit = new JdbcUtil.PageLimit(startIndex, maxCount);
        return getReturnObject();
    }

    private ParamWhereConditionSet getParamWhereConditionSet(String paramName) {
        ParamWhereConditionSet set = this.conditionMap.get(paramName);
        if (set == null) {
            set = new ParamWhereConditionSet(this, jdbcUtil, getReturnObject());
            this.conditionMap.put(paramName, set);
        }
        return set;
    }

    /**
     * 对指定 paramName 中的变量动态组合 SQL 语句
     *
     * @param paramName #{paramName}
     * @return 返回用于表示原始 SQL 句中 #{paramName} 条件对象
     */
    public ParamWhereConditionSet whereName(String paramName) {
        return getParamWhereConditionSet(paramName);
    }

    /**
     * 在当前 sql 语句的最后添加条件
     *
     * @return 返回追加到语句末尾的条件对象
     */
    public ParamWhereConditionSet whereAppendEnd() {
        return getParamWhereConditionSet(AppendToEndConditionSetKey);
    }

    /**
     * This matches either a bare ? or a #{...} placeholder. The lazy .+? stops at the first
     * closing brace, so a name cannot contain }.
     */
    private static Pattern pattern = Pattern.compile("\\?|(#\\{.+?\\})");

    //根据orgSql、参数值、条件集、toCountSql、pageLimit生成最终的sql，并将对应的参数值信息依次加入paramValueList
    protected String buildSql(List<ParamValueInfo> paramValueList) throws Exception {
        //将原SQL语句中的#{xxx}转成?方式
        StringBuffer sb = new StringBuffer();
        Matcher m = pattern.matcher(orgSql);
        int index = 0;
        while (m.find()) {
            String name = m.group();
            if (name.equals("?")) {
                // The nth ? takes the nth index param. Running out of params throws, and extra
                // params are ignored.
                if (this.indexParamList != null && this.indexParamList.size() > index) {
                    ParamValueInfo pvinfo = new ParamValueInfo(this.indexParamList.get(index));
                    String colname = String.valueOf(index);
                    pvinfo.getColumnConfig().setColumnName(colname, colname);
                    paramValueList.add(pvinfo);
                    index++;
                } else {
                    throw new Exception("SqlExecuter执行出错！尚未设置第" + (index + 1) + "个?的参数值！");
                }
                continue;
            }
            //处理#{xxx}
            name = name.substring(2, name.length() - 1);

            if (this.conditionMap.containsKey(name)) { //处理有效的分段条件SQL
                ParamWhereConditionSet wcset = this.conditionMap.get(name);
                String wcsql = wcset.toSql(paramValueList);
                // The SQL text just before the placeholder decides the joiner. After WHERE or an
                // opening parenthesis, the condition is inserted bare. Otherwise it is prefixed
                // with " and ", and an empty condition turns into a space.
                String nowstr = this.orgSql.substring(0, m.start()).trim().toLowerCase();
                if (nowstr.endsWith(" where") || nowstr.endsWith("\nwhere") || nowstr.endsWith("\twhere") || nowstr.endsWith("(")) {
                    m.appendReplacement(sb, " " + wcsql);
                } else {
                    if (wcsql.length() > 0) {
                        m.appendReplacement(sb, " and " + wcsql);
                    } else {
                        m.appendReplacement(sb, " ");
                    }
                }
            } else { //处理普通值
                // The name can take the form name:type:format. The format is everything after the
                // second colon, so it may itself contain colons. For example,
                // "t:datetime:yyyy-MM-dd HH:mm" gives the format "yyyy-MM-dd HH:mm".
                String[] namearr = name.split(":");
                DbColumn.ColumnType columnType = null;
                TimeUtil.FmtType fmt = null;
                if (namearr.length > 1) {
                    columnType = DbColumn.ColumnType.parse(namearr[1]);
                }
                if (namearr.length > 2) {
                    String fmtstr = name.substring(namearr[0].length() + namearr[1].length() + 2);
                    fmt = TimeUtil.CustomFmtType.ofPattern(fmtstr);
                }
                // The name part alone, without type and format, is looked up and names the column.
                Object orgv = this.getNameParam(namearr[0]);
                ParamValueInfo pvinfo = new ParamValueInfo(orgv, columnType, fmt);
                pvinfo.getColumnConfig().setColumnName(namearr[0], namearr[0]);
                paramValueList.add(pvinfo);
                // The replacement is a plain "?", which contains no $ or \, so appendReplacement
                // inserts it literally.
                m.appendReplacement(sb, "?");
            }
        }
        m.appendTail(sb);
        if (this.conditionMap.containsKey(AppendToEndConditionSetKey)) { //处理有效的分段条件SQL
            ParamWhereConditionSet wcset = this.conditionMap.get(AppendToEndConditionSetKey);
            String wcsql = wcset.toSql(paramValueList);
            String nowstr = sb.toString().trim().toLowerCase();
            if (nowstr.endsWith(" where") || nowstr.endsWith("\nwhere") || nowstr.endsWith("\twhere") || nowstr.endsWith("(")) {
                sb.append(" ").append(wcsql);
            } else {
                if (wcsql.length() > 0) {
                    sb.append(" and ").append(wcsql);
                } else {
                    sb.append(" ");
                }
            }
        }
        // The count wrapper is applied before the limit, so a count query is never paged. The
        // derived table is aliased because MySQL requires an alias on a subquery in FROM.
        if (toCountSql) {
            return "select count(*) from (" + sb.toString() + ") as tmpct";
        }
        if (this.pageLimit != null) {
            if (jdbcUtil.getDbType() == JdbcUtil.DbType.Mysql) {
                // This uses MySQL's "limit offset, count" form. For example, start 40 with 20 rows
                // gives " limit 40, 20". Any other database type throws when a limit is set.
                sb.append(" limit " + this.pageLimit.getStartIndex() + ", " + this.pageLimit.getMaxCount());
                return sb.toString();
            }
            throw new Exception("DbType=" + jdbcUtil.getDbType() + "尚未支持toLimitSql().");
        }
        return sb.toString();
    }
}
