/*
 * Generic CRUD over one row class. Each default method builds a single statement chain on
 * getJdbcUtil(), using getPoCls() when only ids are given, so an implementer only supplies those
 * two accessors. Batch methods return an empty array for null or empty input without building a
 * statement. saveOrUpdate chooses between insert and update by first looking the row up.
 */
package net.zenviren.common.jdbc.dao;

import java.util.Collection;
import java.util.List;

import net.zenviren.common.jdbc.ColumnSet;
import net.zenviren.common.jdbc.JdbcUtil;

/**
 * Dao基接口预置了常用的crud方法
 *
 */
public interface IBaseDao<T> {

    //Dao由一个JdbcUtil来实现
    JdbcUtil getJdbcUtil();

    //Dao由一个T类型来实现
    Class<T> getPoCls();

    //根据java bean selective查询，等值查询
    default List<T> find(T t){
        return getJdbcUtil().select(t).whereColumn(ColumnSet.all().ifNotNull()).query();
    }

    //根据主键查询，等值查询
    default <K> T findById(K id){
        return getJdbcUtil().select(getPoCls()).whereIdEQ(id).queryFirst();
    }

    //根据java bean修改所有字段，用主键值作为where条件
    default int update(T t){
        return getJdbcUtil().update(t).updateColumn(ColumnSet.all()).whereIdRefValueEQ().execute();
    }

    //根据java bean list批量修改，用主键值作为where条件
    default int[] updateAll(Collection<T> ctList){
        // Null or empty input returns an empty array at once, so the batch chain is never built
        // with nothing to send; the other batch methods repeat this guard.
        if(ctList==null || ctList.isEmpty()){
            return new int[]{};
        }
        return getJdbcUtil().updateList(ctList).updateColumn(ColumnSet.all()).whereIdRefValueEQ().executeBatch(false);
    }

    //根据主键值列表批量逻辑删除，用主键值作为where条件
    default int[] updateSetDeletedByIdList(Collection<?> idList){
        if(idList==null || idList.isEmpty()){
            return new int[]{};
        }
        return getJdbcUtil().update(getPoCls()).updateSetDeleted().whereIdRefValueEQ().targetListByIdList(idList).executeBatch(false);
    }

    //插入单条数据
    default int insert(T t){
        return getJdbcUtil().insert(t).execute(true);
    }

    //批量插入
    default int[] insertAll(Collection<T> ctList){
        if(ctList==null || ctList.isEmpty()){
            return new int[]{};
        }
        return getJdbcUtil().insertList(ctList).executeBatch(false);
    }

    //插入或者修改，主键为空或根据主键无法查出数据则插入，否则修改
    default int saveOrUpdate(T t){
        JdbcUtil jdbc = getJdbcUtil();
        // Null id means insert. Otherwise one select by id runs, followed by insert if no row
        // comes back or update if one does, so a present id costs two statements.
        Object id = JdbcUtil.getIdValueFromTarget(t);
        if(id==null){
            return this.insert(t);
        }
        T t1 = jdbc.select(t).whereIdRefValueEQ().queryFirst();
        if(t1==null){
            return this.insert(t);
        }
        return this.update(t);
    }

    //根据java bean selective物理删除，用所有非空字段作为where条件
    default int delete(T t){
        return getJdbcUtil().delete(t).whereColumn(ColumnSet.all().ifNotNull()).execute();
    }

    //根据java bean list批量物理删除，用主键值作为where条件
    default int[] deleteAll(Collection<T> ctList){
        if(ctList==null || ctList.isEmpty()){
            return new int[]{};
        }
        return getJdbcUtil().deleteList(ctList).whereIdRefValueEQ().executeBatch(false);
    }

    //根据主键值列表批量物理删除，用主键值作为where条件
    default int[] deleteAllByIdList(Collection<?> idList){
        if(idList==null || idList.isEmpty()){
            return new int[]{};
        }
        return getJdbcUtil().delete(getPoCls()).targetListByIdList(idList).whereIdRefValueEQ().executeBatch(false);
    }

    /**
     * Deletes by a single id against the row class and returns the count that execute reports.
     */
    default <K> int deleteById(K id){
        return getJdbcUtil().delete(getPoCls()).whereIdEQ(id).execute();
    }

}
