/*
 * Turns each call on a @Mapper interface into a SQL execution. The statement id is the interface's
 * full name plus the method name, arguments are bound as named parameters, and the declared return
 * type chooses between an update, a single value, a list or a single bean. toString, equals and
 * hashCode are answered from the proxy itself.
 */
package net.zenviren.cloud.jdbc.mapper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import net.zenviren.common.el.StringConvert;
import net.zenviren.common.jdbc.JdbcUtil;
import net.zenviren.common.jdbc.SqlExecuter;
import net.zenviren.common.jdbc.impl.MybatisResultSetMappingSupplier;

import org.springframework.context.ApplicationContext;
import org.springframework.util.ClassUtils;

public class MapperImplProxy<T> implements InvocationHandler {

    private Class<T> interfaceType;
    private ApplicationContext context;
    private String jdbcUtilBeanName;

    public MapperImplProxy(Class<T> interfaceType) {
        this.interfaceType = interfaceType;
    }

    public void setApplicationContext(ApplicationContext context) {
        this.context = context;
    }

    public void setJdbcUtilBeanName(String jdbcUtilBeanName) {
        this.jdbcUtilBeanName = jdbcUtilBeanName;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // toString, equals and hashCode are answered locally; every other method goes to a SQL lookup.
        if(method.getName().equals("toString") && method.getParameters().length==0) {
            return "MapperImplProxy_"+interfaceType.getName();
        }
        if(method.getName().equals("equals") && method.getParameters().length==1) {
            // Equality means the same proxy object, which matches the identity hash below.
            return proxy == args[0];
        }
        if(method.getName().equals("hashCode") && method.getParameters().length==0) {
            return System.identityHashCode(proxy);
        }
        String namespace = interfaceType.getName();
        // e.g. method findById on interface a.b.UserMapper looks up a.b.UserMapper.findById;
        // overloads of one name share that id.
        String sqlId = namespace + "." + method.getName();
        //获取jdbcUtil
        JdbcUtil jdbc = JdbcUtil.getDefault();
        //将入参的名字和值存入sqlexec
        SqlExecuter sqlexec = jdbc.sqlById(sqlId);
        Parameter[] parameters = method.getParameters();
        for(int i=0; i< parameters.length; i++) {
            Parameter parameter = parameters[i];
            // Without @Param the reflected name is arg0, arg1 and so on unless the class was
            // compiled with -parameters.
            String pname = parameter.getName();
            Param[] pAnnotations = parameter.getDeclaredAnnotationsByType(Param.class);
            if(pAnnotations.length > 0) {
                pname = pAnnotations[0].value();
            }
            // Simple values, collections and arrays are bound under their name; beans and maps are
            // flattened.
            Class<?> ptype = parameter.getType();
            if(MapperConst.isSampleTypeClass(ptype) || Collection.class.isAssignableFrom(ptype) || ptype.isArray()) {
                sqlexec.addNameParam(pname, args[i]);
            }else {
                //不是简单类型,那么应该是javabean对象
                sqlexec.addNameParamByObject(args[i]);
            }
        }
        //获取方法的返回类型
        Class<?> returnCls = method.getReturnType();
        // Only void methods run as updates; a method declared to return int takes the next branch
        // and runs as a single-value query.
        if(returnCls == null || returnCls == void.class) {
            //void
            return sqlexec.executeUpdate();
        }else if(MapperConst.isSampleTypeClass(returnCls)) {
            //其他基本类型
            String str = sqlexec.queryOneString();
            // The first value comes back as text, and StringConvert turns it into the declared
            // return type.
            return StringConvert.stringConvert(str, returnCls);
        }else if(List.class.isAssignableFrom(returnCls)) {
            //集合类型
            Class firstActualType = getFirstActualType(method);
            if(firstActualType == null) {
                // A raw List, with no element type to read, maps each row to a HashMap.
                firstActualType = HashMap.class;
            }
            return sqlexec.query(new MybatisResultSetMappingSupplier(firstActualType));
        }else {
            //javabean类型
            return sqlexec.queryFirst(new MybatisResultSetMappingSupplier(returnCls));
        }
    }

    /**
     * Returns the raw class of the first type argument: List<User> gives User,
     * List<Map<String,Object>> gives Map, and a raw List gives null.
     */
    private Class getFirstActualType(Method method) throws ClassNotFoundException {
        Type type = method.getGenericReturnType();
        if(type instanceof ParameterizedType) {
            Type[] typesto = ((ParameterizedType) type).getActualTypeArguments();
            if(typesto.length > 0) {
                Type t0 = typesto[0];
                if(t0 instanceof ParameterizedType) {
                    return ClassUtils.forName(((ParameterizedType) t0).getRawType().getTypeName(), ClassUtils.getDefaultClassLoader());
                }else {
                    return ClassUtils.forName(t0.getTypeName(), ClassUtils.getDefaultClassLoader());
                }
            }
        }
        return null;
    }
}
