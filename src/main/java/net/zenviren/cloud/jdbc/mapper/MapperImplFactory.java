/*
 * Spring FactoryBean that builds the @Mapper proxy: getObject wraps a MapperImplProxy for the
 * interface in a JDK dynamic proxy. It passes on the context and jdbcUtil bean name, which the
 * bean definition sets as properties before creation.
 */
package net.zenviren.cloud.jdbc.mapper;

import java.lang.reflect.Proxy;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.context.ApplicationContext;

public class MapperImplFactory<T> implements FactoryBean<T>{

    private Class<T> interfaceType;
    private ApplicationContext applicationContext;
    private String jdbcUtilBeanName;

    public MapperImplFactory(Class<T> interfaceType) {
        this.interfaceType = interfaceType;
    }

    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    public void setJdbcUtilBeanName(String jdbcUtilBeanName) {
        this.jdbcUtilBeanName = jdbcUtilBeanName;
    }

    @Override
    public T getObject() throws Exception {
        MapperImplProxy handler = new MapperImplProxy(interfaceType);
        handler.setApplicationContext(applicationContext);
        handler.setJdbcUtilBeanName(jdbcUtilBeanName);
        // The interface's own class loader is used so that the generated proxy class can see the
        // interface type.
        return (T) Proxy.newProxyInstance(interfaceType.getClassLoader(), new Class[] {interfaceType}, handler);
    }

    @Override
    public Class<T> getObjectType() {
        return interfaceType;
    }

    @Override
    public boolean isSingleton() {
        return true;
    }
}
