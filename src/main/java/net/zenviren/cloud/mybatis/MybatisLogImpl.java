/*
 * MyBatis logger backed by SLF4J, whose debug and trace output is gated by the static flag in
 * MybatisLogAutoConfiguration. While the flag is false, isDebugEnabled and isTraceEnabled report
 * false and debug and trace drop their messages. Otherwise SLF4J's own level decides. Error and
 * warn are passed straight to SLF4J.
 */
package net.zenviren.cloud.mybatis;

import org.apache.ibatis.logging.slf4j.Slf4jImpl;

public class MybatisLogImpl extends Slf4jImpl{

    public MybatisLogImpl(String clazz){
        // The prefix puts every MyBatis logger under one SLF4J name branch, so their levels can be
        // set together; for example, a class name a.B logs as mybatis.a.B.
        super("mybatis."+clazz);
    }

    @Override
    public boolean isDebugEnabled() {
        if(!MybatisLogAutoConfiguration.isMybatisLogEnabled()) {
            return false;
        }
        return super.isDebugEnabled();
    }

    @Override
    public boolean isTraceEnabled() {
        if(!MybatisLogAutoConfiguration.isMybatisLogEnabled()) {
            return false;
        }
        return super.isTraceEnabled();
    }
    
    @Override
    public void error(String s, Throwable e) {
        super.error(s, e);
    }

    @Override
    public void error(String s) {
        super.error(s);
    }

    @Override
    public void debug(String s) {
        if(!MybatisLogAutoConfiguration.isMybatisLogEnabled()) {
            return;
        }
        super.debug(s);
    }

    @Override
    public void trace(String s) {
        if(!MybatisLogAutoConfiguration.isMybatisLogEnabled()) {
            return;
        }
        super.trace(s);
    }

    @Override
    public void warn(String s) {
        super.warn(s);
    }
    
    
    
}
