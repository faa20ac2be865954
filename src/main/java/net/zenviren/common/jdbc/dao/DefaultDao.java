/*
 * IBaseDao implementation that takes its JdbcUtil and row class through the constructor instead of
 * injection and type inspection, so one generic class can serve any row class.
 */
package net.zenviren.common.jdbc.dao;

import net.zenviren.common.jdbc.JdbcUtil;

/**
 * 默认Dao实现
 */
public class DefaultDao<T> implements IBaseDao<T> {

    private JdbcUtil jdbc;
    private Class<T> poCls;

    public DefaultDao(JdbcUtil jdbc,Class<T> poCls){
        this.jdbc = jdbc;
        this.poCls = poCls;
    }

    @Override
    public JdbcUtil getJdbcUtil() {
        return jdbc;
    }

    @Override
    public Class<T> getPoCls() {
        return poCls;
    }

}
