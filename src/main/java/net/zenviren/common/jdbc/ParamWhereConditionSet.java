/*
 * WHERE-clause builder owned by a SqlExecuter. AND conditions and OR groups collect in a
 * WhereConditionSet created on first use. toSql renders them into one fragment, and the conditions
 * add their bound parameters to the list passed in. endWhere hands back the owning executer so
 * call chains can continue, and the RefValue helpers add conditions that carry named references.
 */
package net.zenviren.common.jdbc;

import java.util.List;
import java.util.function.Predicate;

import net.zenviren.common.entity.Result;
import net.zenviren.common.jdbc.value.RefValue;
import net.zenviren.common.util.ConcatUtil;

public class ParamWhereConditionSet implements IAndWhere<ParamWhereConditionSet, ParamOrWhereGroup<ParamWhereConditionSet>>{
    /**
     * Stays null until a condition or group is added; toSql then returns an empty string.
     */
    private WhereConditionSet<ParamWhereConditionSet> wcset;
    private SqlAndParamValues npSql;
    private JdbcUtil jdbcUtil;
    private SqlExecuter endObj;
    ParamWhereConditionSet(SqlAndParamValues npSql, JdbcUtil jdbcUtil, SqlExecuter endObj){
        this.npSql = npSql;
        this.jdbcUtil = jdbcUtil;
        this.endObj = endObj;
    }

    @Override
    public WhereConditionSet<ParamWhereConditionSet> getWhereConditionSet() {
        if(wcset == null){
            wcset = new WhereConditionSet<>(jdbcUtil, this);
        }
        return wcset;
    }

    @Override
    public ParamOrWhereGroup<ParamWhereConditionSet> orGroup() {
        ParamOrWhereGroup<ParamWhereConditionSet> og = new ParamOrWhereGroup<>(jdbcUtil, this);
        getWhereConditionSet().addOrWhereGroup(og);
        return og;
    }

    public SqlExecuter endWhere(){
        return endObj;
    }

    public ParamWhereConditionSet andRefValueEQ(String columnName, String refName) {
        return andEQ(columnName, RefValue.of(refName));
    }

    public ParamWhereConditionSet andRefValue(String columnName, JdbcUtil.Operator optr, String refName) {
        return and(columnName, optr, RefValue.of(refName));
    }

    public ParamWhereConditionSet andRefValueIf(String columnName, JdbcUtil.Operator optr, String refName, Predicate<Object> predicate){
        return andIf(columnName, optr, RefValue.of(refName), predicate);
    }
    public ParamWhereConditionSet andRefValueIfNotEmpty(String columnName, JdbcUtil.Operator optr, String refName){
        return andIfNotEmpty(columnName, optr, RefValue.of(refName));
    }
    public ParamWhereConditionSet andRefValueIfNotNull(String columnName, JdbcUtil.Operator optr, String refName){
        return andIfNotNull(columnName, optr, RefValue.of(refName));
    }

    /**
     * Renders the AND list joined by " and ", then each non-empty OR group in parentheses, also
     * joined by " and ". Example: "a = ? and b = ? and (c = ? or d = ?)". A condition whose toSql
     * returns null is left out. Each condition receives paramValueList, so entries are added in
     * this rendering order.
     */
    String toSql(List<ParamValueInfo> paramValueList) throws Exception {
        if(wcset == null){
            return "";
        }
        StringBuilder sql = new StringBuilder();
        // Tracks whether any fragment has been written, so the first fragment gets no leading "
        // and ".
        boolean startAppendAnd = false;
        if(wcset.getAndWhereList() != null) {

            String tmp1 = ConcatUtil.source(wcset.getAndWhereList()).value((wc, bool) -> {
                Result re = wc.toSql(npSql, paramValueList);
                if (re != null) {
                    bool.getAndSet(true);
                    return re.get().toString();
                }
                return null;
            }).concat(" and ");
            if (tmp1.length() > 0) {
                if (startAppendAnd) {
                    sql.append(" and ");
                }
                sql.append(tmp1);
                startAppendAnd = true;
            }
        }
        if(wcset.getOrWhereList() != null) {
            for (BaseOrWhereGroup orgroup : wcset.getOrWhereList()) {
                List<WhereCondition> wclist = orgroup.getOrWherelist();
                String tmp1 = ConcatUtil.source(wclist).value((wc, bool) -> {
                    Result re = wc.toSql(npSql, paramValueList);
                    if (re != null) {
                        bool.getAndSet(true);
                        return re.get().toString();
                    }
                    return null;
                }).concat(" or ");
                // A group whose conditions all render null is omitted entirely instead of
                // producing "()".
                if (tmp1.length() > 0) {
                    if (startAppendAnd) {
                        sql.append(" and ");
                    }
                    sql.append("(");
                    sql.append(tmp1);
                    sql.append(")");
                    startAppendAnd = true;
                }
            }
        }

        return sql.toString();
    }
}
