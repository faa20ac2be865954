/*
 * Reads and writes values inside nested objects by a path such as "user.roles[0].name". The path
 * is split on '.', '[' and ']', and each token steps one level down through a Collection, an
 * Object array, a Map, or a bean property resolved by ClassGetSetMethodCache. Each step unwraps
 * its input with Result.toValue and wraps its output in Result. The boolean flag chooses between
 * returning null or false and throwing when a step cannot be resolved.
 */
package net.zenviren.common.el;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.zenviren.common.entity.Result;

/**
 * 简单表达式接口
 */
public class Expression {


    public static Result getValue(String exp, Object obj, boolean onExBackNull) throws Exception {
        // For example, "a.b[0].c" splits into a, b, 0, "", c; executeGet passes the empty token
        // through unchanged, and split drops any trailing empty tokens.
        String[] attrs = exp.split("[\\.\\[\\]]");  //.[]
        Object target = obj;
        for (String attr : attrs) {
            target = executeGet(target, attr, onExBackNull);
            // A null from any step ends the walk with null rather than a Result.
            if (target == null)
                return null;
        }
        return Result.of(target);
    }

    public static boolean setValue(String exp, Object obj, Object value, boolean onExBackFalse) throws Exception {
        if (obj == null)
            return false;
        String[] attrs = exp.split("[\\.\\[\\]]");  //.[]
        Object target = obj;
        // Walks every token except the last to reach the container, then writes the last token
        // into it, so "list[2]" reads list and sets its slot 2.
        for (int i = 0; i < attrs.length - 1; i++) {
            String attr = attrs[i];
            target = executeGet(target, attr, onExBackFalse);
            if (target == null)
                return false;
        }
        String lastAttr = attrs[attrs.length - 1];
        Object data = Result.toValue(target);
        return executeSet(data, value, lastAttr, onExBackFalse);
    }

    //返回boolean为是否成功
    private static boolean executeSet(Object data, Object value, String attr, boolean onExBackFalse) throws Exception {
        data = Result.toValue(data);
        if (data == null) {
            return false;
        }
        // A token that starts with a digit is an index and must be all digits, or parseInt throws
        // NumberFormatException whatever the flag.
        if (Character.isDigit(attr.charAt(0))) {
            int index = Integer.parseInt(attr);
            if (data instanceof Object[]) {
                Object[] arr = (Object[]) data;
                // Only existing slots are replaced; an index at or past the size never grows the
                // array or List.
                if (arr.length > index) {
                    arr[index] = value;
                    return true;
                } else {
                    if (onExBackFalse) {
                        return false;
                    } else {
                        throw new Exception("index大于size！index=" + index + "; size=" + arr.length);
                    }
                }
            } else if (data instanceof List) {
                List list = (List) data;
                if (list.size() > index) {
                    list.set(index, value);
                    return true;
                } else {
                    if (onExBackFalse) {
                        return false;
                    } else {
                        throw new Exception("index大于size！index=" + index + "; size=" + list.size());
                    }
                }
            } else {
                if (onExBackFalse) {
                    return false;
                } else {
                    throw new Exception("非数组或者List类型，无法按获取值！index=" + index + "; target=" + data);
                }
            }
        }
        // Maps take the token as a String key and gain it if it is absent, unlike the index paths.
        if (data instanceof Map) {
            Map target = (Map) data;
            target.put(attr, value);
            return true;
        }
        // Any other object goes to its class's cached setter lookup, which receives the same flag.
        return ClassMethodCacheMgr.getInstance().getClassGetSetMethodCache(data.getClass())
                .setAttrValue(attr, data, value, onExBackFalse);
    }

    private static Result executeGet(Object nowobj, String attr, boolean onExBackNull) throws Exception {
        nowobj = Result.toValue(nowobj);
        // A null parent ends the path with null whatever the flag.
        if (nowobj == null) {   //上级找不到，则直接返回null
            return null;
        }
        if ("".equals(attr)) {
            return Result.of(nowobj);
        }
        if (Character.isDigit(attr.charAt(0))) {
            int index = Integer.parseInt(attr);
            //为数字
            if (nowobj instanceof Collection) { //使用循环取值
                Collection c = (Collection) nowobj;
                int size = c.size();
                if (index >= size) {
                    if (onExBackNull)
                        return null;
                    else
                        throw new Exception("index大于size！index=" + index + "; size=" + size);
                }
                Iterator iter = c.iterator();
                int k = 0;
                Result reobj = null;
                while (iter.hasNext()) {
                    Object v = iter.next();
                    if (k == index) {
                        reobj = Result.of(v);
                        break;
                    }
                    k++;
                }
                return reobj;
            } else if (nowobj instanceof Object[]) {
                Object[] arr = (Object[]) nowobj;
                if (arr.length > index) {
                    return Result.of(arr[index]);
                } else {
                    if (onExBackNull) {
                        return null;
                    } else {
                        throw new Exception("index大于size！index=" + index + "; size=" + arr.length);
                    }
                }
            } else {
                if (onExBackNull) {
                    return null;
                } else {
                    throw new Exception("非数组或者集合类型，无法按获取值！index=" + index + "; target=" + nowobj);
                }
            }
        }
        if (nowobj instanceof Map) {
            Map target = (Map) nowobj;
            // containsKey separates a missing key, which returns null or throws, from a key mapped
            // to null, which is returned wrapped in a Result.
            if (!target.containsKey(attr)) {
                if (onExBackNull) {
                    return null;
                } else {
                    throw new Exception("Map中不存在该Key! key=" + attr);
                }
            }
            return Result.of(target.get(attr));
        }
        return ClassMethodCacheMgr.getInstance().getClassGetSetMethodCache(nowobj.getClass())
                .getAttrValue(attr, nowobj, onExBackNull);
    }

}
