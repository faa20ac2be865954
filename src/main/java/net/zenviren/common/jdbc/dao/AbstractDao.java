/*
 * Base DAO that gets its JdbcUtil through Spring injection and works out its row class from the
 * type argument its subclass declares. With both in place, the IBaseDao defaults run without
 * further setup.
 */
package net.zenviren.common.jdbc.dao;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import net.zenviren.common.jdbc.JdbcUtil;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Dao基类，预置了一些实现
 */
public abstract class AbstractDao<T> implements IBaseDao<T> {

    @Autowired
    protected JdbcUtil jdbc;
    protected Class<T> poCls;

    @Override
    public JdbcUtil getJdbcUtil(){
        return jdbc;
    }

    @Override
    public Class<T> getPoCls(){
        if(poCls==null){
            //获取真实的T类型
            Type type = getClass().getGenericSuperclass();
            // Needs a concrete subclass declared directly as AbstractDao<SomePo>. A raw or generic
            // subclass makes one of these casts throw ClassCastException. The result is cached in
            // poCls.
            ParameterizedType p = (ParameterizedType) type;
            poCls = (Class<T>) p.getActualTypeArguments()[0];
        }
        return poCls;
    }
}
