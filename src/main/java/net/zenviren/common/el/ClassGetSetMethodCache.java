/*
 * Builds a name-keyed table of one class's instance fields and JavaBean accessors, then reads and
 * writes property values through those accessors by reflection. The constructor first walks the
 * fields from the class up to Object, then merges in the Introspector property descriptors, so an
 * entry may hold a field, accessors, or both. Values are read only through get methods and written
 * only through set methods; the Field is only recorded. On writes, a value that does not match the
 * parameter type is converted through StringConvert.
 */
package net.zenviren.common.el;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.springframework.util.ClassUtils;

import net.zenviren.common.entity.Result;

/**
 * 一个类(含父类)的属性及其get/set方法的缓存，key为属性名
 */
public class ClassGetSetMethodCache {

    /**
     * The LinkedHashMap keeps the order in which the constructor adds entries: fields first, from
     * the subclass upward, then properties that have accessors but no field.
     */
    private final Map<String, AttrMethods> attrMap = new LinkedHashMap<>();

    /**
     * A mutable holder in which field, getMethod and setMethod may each be null, depending on what
     * the class declares.
     */
    public static class AttrMethods {
        public Field field;
        /** 声明该属性的类 */
        public Class refClass;
        public Method getMethod;
        public Method setMethod;

        public boolean containsGetMethod() {
            return getMethod != null;
        }

        public boolean containsField() {
            return field != null;
        }
    }

    public ClassGetSetMethodCache(Class cls) {
        // Walks from cls upward and stops before Object. A name already present is skipped, so a
        // subclass field hides a superclass field of the same name. Static fields are left out.
        for (Class c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) && !attrMap.containsKey(f.getName())) {
                    AttrMethods am = new AttrMethods();
                    am.field = f;
                    am.refClass = c;
                    attrMap.put(f.getName(), am);
                }
            }
        }
        try {
            // Passing Object.class as the stop class keeps getClass out of the descriptors. For a
            // property with accessors but no field, refClass comes from the read method's
            // declaring class, or else from the write method's.
            for (PropertyDescriptor pd : Introspector.getBeanInfo(cls, Object.class).getPropertyDescriptors()) {
                AttrMethods am = attrMap.get(pd.getName());
                if (am == null) {
                    am = new AttrMethods();
                    Method m = pd.getReadMethod() != null ? pd.getReadMethod() : pd.getWriteMethod();
                    am.refClass = m == null ? cls : m.getDeclaringClass();
                    attrMap.put(pd.getName(), am);
                }
                // Both are overwritten from the descriptor, and either may be null for a read-only
                // or write-only property.
                am.getMethod = pd.getReadMethod();
                am.setMethod = pd.getWriteMethod();
            }
        } catch (Exception e) {
            throw new RuntimeException("分析类" + cls.getName() + "的get/set方法出错！", e);
        }
    }

    public Set<String> getAllAttr() {
        return attrMap.keySet();
    }

    public AttrMethods getAttrMethodsByAttr(String attr) {
        return attrMap.get(attr);
    }

    /**
     * 取属性值，属性的值为null时返回包含null的Result；没有get方法时onExBackNull为true则返回null，否则抛出异常
     */
    public Result getAttrValue(String attr, Object obj, boolean onExBackNull) throws Exception {
        AttrMethods am = attrMap.get(attr);
        if (am == null || am.getMethod == null) {
            if (onExBackNull) {
                return null;
            }
            throw new Exception("类" + obj.getClass().getName() + "不存在属性" + attr + "的get方法！");
        }
        // Wrapping the value lets the caller tell a property whose value is null apart from the
        // plain null returned for a missing getter; exceptions from invoke propagate.
        return Result.of(am.getMethod.invoke(obj));
    }

    /**
     * With onExBackFalse set, false covers both a missing setter and any failure inside
     * invokeSetMethod; otherwise both throw.
     */
    public boolean setAttrValue(String attr, Object obj, Object value, boolean onExBackFalse) throws Exception {
        AttrMethods am = attrMap.get(attr);
        if (am == null || am.setMethod == null) {
            if (onExBackFalse) {
                return false;
            }
            throw new Exception("类" + obj.getClass().getName() + "不存在属性" + attr + "的set方法！");
        }
        return invokeSetMethod(am.setMethod, obj, value, onExBackFalse);
    }

    /**
     * 调用set方法，value不是参数类型时通过StringConvert转换；null设置到基本类型时取其默认值
     */
    public static boolean invokeSetMethod(Method setMethod, Object target, Object value, boolean onExBackFalse) throws Exception {
        try {
            // Descriptor write methods take one argument, so only the first parameter type is
            // read.
            Class type = setMethod.getParameterTypes()[0];
            if (value == null) {
                if (type.isPrimitive()) {
                    // Reads the default element of a one-element primitive array, e.g. 0 for int
                    // or false for boolean, because invoking a setter with null fails on a
                    // primitive parameter.
                    value = Array.get(Array.newInstance(type, 1), 0);
                }
            } else if (!ClassUtils.resolvePrimitiveIfNecessary(type).isInstance(value)) {
                value = StringConvert.stringConvert(value.toString(), type);
            }
            setMethod.invoke(target, value);
            return true;
        } catch (Exception e) {
            if (onExBackFalse) {
                return false;
            }
            throw e;
        }
    }
}
