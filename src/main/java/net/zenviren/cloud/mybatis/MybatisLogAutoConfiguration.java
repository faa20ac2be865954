/*
 * Holds a process-wide switch for MyBatis debug and trace output. At startup Spring injects
 * mybatis.logEnabled, which is false when unset, and init copies it into the static flag.
 * MybatisLogImpl reads that flag on every debug or trace check.
 */
package net.zenviren.cloud.mybatis;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MybatisLogAutoConfiguration{

    private static final Logger log = LoggerFactory.getLogger(MybatisLogAutoConfiguration.class);
    static boolean MybatisLogEnabled=false;
    @Value("${mybatis.logEnabled:false}")
    private boolean logEnabled;

    @PostConstruct
    private void init() {
        if(logEnabled) {
            MybatisLogEnabled=true;
            log.info("mybatis.logEnabled设置为true！");            
        }else {
            MybatisLogEnabled=false;
            log.info("mybatis.logEnabled设置为false！");     

        }
    }

    public static boolean isMybatisLogEnabled() {
        return MybatisLogEnabled;
    }

    /**
     * Overrides the startup value at runtime, with no restart. The change applies from the next
     * debug or trace call of every MybatisLogImpl.
     */
    public static void setMybatisLogEnabled(boolean mybatisLogEnabled) {
        MybatisLogEnabled = mybatisLogEnabled;
        if(MybatisLogEnabled) {
            log.info("mybatis.logEnabled设置为true！");            
        }else {
            log.info("mybatis.logEnabled设置为false！");            
        }
    }
    
}
