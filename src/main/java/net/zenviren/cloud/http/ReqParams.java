/*
 * Gathers request parameters for a fluent builder from single pairs, JSON strings, objects and
 * maps, stores them all as strings, and turns them into query strings, name/value concatenations
 * or a JSON body. Single pairs live in pmap, and each JSON or object source becomes its own map in
 * pObjList. Lookups read pmap first, then the list in the order the maps were added. The output
 * methods that take no names get them from getAllParamNames, so the paramNames filter applies to
 * them.
 */
package net.zenviren.cloud.http;

import com.fasterxml.jackson.core.type.TypeReference;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.zenviren.common.exception.BubbleRunTimeException;
import net.zenviren.common.function.ThrowableFunction;
import net.zenviren.common.util.ConcatUtil;
import net.zenviren.common.util.JacksonUtil;

import org.apache.commons.codec.digest.DigestUtils;

public class ReqParams<T> {
    private T endObj;
    /**
     * Filter used by getAllParamNames; it is null until paramNames sets it or until that first
     * read stores NameSet.all() in it.
     */
    private NameSet pnameSet = null;
    private LinkedHashMap<String,String> pmap = null;
    private List<Map<String,String>> pObjList = null;
    /**
     * When set, getBodyJson returns this object instead of building JSON from the parameters.
     */
    private Object bodyObject;

    public ReqParams(T endObj) {
        this.endObj = endObj;
    }

    public T endParams() {
        return endObj;
    }

    public ReqParams<T> paramNames(NameSet nameSet) {
        pnameSet = nameSet;
        return this;
    }

    public ReqParams<T> setBody(Object obj) {
        bodyObject = obj;
        return this;
    }
    private void addToPObjList(Map<String,String> pobj) {
        if (pObjList == null) {
            pObjList = new ArrayList<>();
        }
        pObjList.add(pobj);
    }

    public ReqParams<T> addJsonParams(String jsonStr) throws Exception {
        if (jsonStr != null) {
            // Each call adds a separate map, and its keys iterate in HashMap order, not in the
            // order they appear in the JSON text.
            HashMap<String,String> map = JacksonUtil.parseJsonString(jsonStr, new TypeReference<HashMap<String,String>>() {});
            addToPObjList(map);
        }
        return this;
    }

    public ReqParams<T> addPojoParams(Object obj) throws Exception {
        if (obj != null) {
            // Round-trips through JSON so the object's properties become entries in a string map
            // in pObjList.
            addJsonParams(JacksonUtil.toJsonString(obj));
        }
        return this;
    }

    public ReqParams<T> addMapParams(Map<?,?> map) {
        if (map != null) {
            map.forEach((k, v) -> {
                // The value goes through String.valueOf in addParam, so a null value is stored as
                // the text "null".
                addParam(String.valueOf(k), v);
            });
        }
        return this;
    }

    public ReqParams<T> addParam(String key, Object value) {
        if (pmap == null) {
            pmap = new LinkedHashMap<>();
        }
        // A repeated key replaces the value but keeps its first position in the LinkedHashMap.
        pmap.put(key, String.valueOf(value));
        return this;
    }

    public ReqParams<T> addParam(String key, ThrowableFunction<T, Object> fun) throws Exception {
        Object value = fun.apply(endParams());
        return addParam(key, value);
    }

    public ReqParams<T> addParamByMd5(String key, String orgmd5) {
        // Stores the 32-character lowercase hex MD5 of the given text, not the text itself.
        String value = DigestUtils.md5Hex(orgmd5);
        return addParam(key, value);
    }

    public ReqParams<T> addParamByMd5(String key, ThrowableFunction<T, String> fun) throws Exception {
        String value = fun.apply(endParams());
        return addParamByMd5(key, value);
    }

    public String getParamByName(String name) {
        // pmap wins over pObjList, and among list maps the earliest added wins; for example a=1
        // via addParam and {"a":"2"} via addJsonParams gives "1".
        if (pmap != null && pmap.containsKey(name)) {
            return pmap.get(name);
        }
        if (pObjList != null) {
            for(Map<String,String> map : pObjList) {
                if (map.containsKey(name)) {
                    return map.get(name);
                }
            }
        }
        throw new RuntimeException("参数["+name+"]尚未设置值！");
    }

    public Collection<String> getAllParamNames() {
        LinkedHashSet<String> set = new LinkedHashSet<>();

        if (pnameSet == null) {
            // The default is stored in the field, so it stays in place for later calls unless
            // paramNames replaces it.
            pnameSet = NameSet.all();
        }

        if (pmap != null) {
            // pmap keys come first, then each list map's keys; the LinkedHashSet drops names it
            // has already seen.
            pmap.keySet().forEach(k -> {
                if (pnameSet.contains(k)) {
                    set.add(k);
                }
            });
        }
        if (pObjList != null) {
            for(Map<String,String> map : pObjList) {
                map.keySet().forEach(k -> {
                    if (pnameSet.contains(k)) {
                        set.add(k);
                    }
                });    
            }
        }

        return set;
    }

    private String getUrlEncodeValueByName(String pName, String encoding) {
        try {
            return URLEncoder.encode(getParamByName(pName), encoding);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    public String toQueryString(String encoding) {
        // Returns an empty string when no parameter was ever added, without consulting the filter.
        if (pmap == null && pObjList == null) {
            return "";
        }
        // Only values are URL-encoded, so a="x y" and b="1" give "a=x+y&b=1". An unknown encoding
        // name surfaces as a RuntimeException.
        return ConcatUtil.source(getAllParamNames()).value(n -> n+"="+getUrlEncodeValueByName(n, encoding)).concat("&");
    }

    /**
     * 获取参数名和参数值的拼接字符串
     * @param names
     * @return
     */
    public String concatParamNameAndValues(String... names) {
        // Name and value are joined with no separator, so a=1 and b=2 give "a1b2".
        return ConcatUtil.source(names.length).value(i -> names[i]+getParamByName(names[i])).concat("");
    }
    /**
     * 获取所有参数名和参数值的拼接字符串
     * @return
     */
    public String concatAllParamNameAndValues() {
        return concatParamNameAndValues(getAllParamNames().toArray(new String[0]));
    }
    /**
     * 获取所有按参数名字符串顺序排序后的参数名称和参数值的拼接字符串
     * @return
     */
    public String concatAllSortedParamNameAndValues() {
        return concatParamNameAndValues(NameSet.sort(getAllParamNames()));
    }

    /**
     * 获取参数值的拼接字符串，忽略参数名称
     * @param names
     * @return
     */
    public String concatParamValues(String... names) {
        return concatParamValues2("", names);
    }
    /**
     * 获取所有参数值的拼接字符串，忽略参数名称
     * @return
     */
    public String concatAllParamValues() {
        return concatParamValues2("", getAllParamNames().toArray(new String[0]));
    }

    /**
     * 获取参数值的拼接字符串，忽略参数名称，并且用指定的分隔符进行分割
     * @param delimiter
     * @param names
     * @return
     */
    public String concatParamValues2(String delimiter, String... names) {
        // Names are used as given and are not filtered by pnameSet; delimiter "|" with values 1
        // and 2 gives "1|2".
        return ConcatUtil.source(names.length).value(i -> getParamByName(names[i])).concat(delimiter);
    }

    public boolean containsBodyObject() {
        return bodyObject != null;
    }

    public String getBodyJson() {
        try {
            if (bodyObject != null) {
                // A String body is taken as ready-made JSON and returned unchanged.
                if (bodyObject instanceof String) {
                    return (String)bodyObject;
                }
                return JacksonUtil.toJsonString(bodyObject);
            }

            // Without a body, the filtered parameters become a flat JSON object of string values,
            // in getAllParamNames order.
            Map<String,String> map = new LinkedHashMap<>();
            for (String n : getAllParamNames()) {
                map.put(n, getParamByName(n));
            }
            return JacksonUtil.toJsonString(map);
        } catch (Exception e) {
            throw new BubbleRunTimeException("getBodyJson出错！", e);
        }
    }
}
