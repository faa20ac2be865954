/*
 * Collects request headers in insertion order for a fluent builder and returns control to the
 * owning object through endHeaders. Each setter overwrites any earlier value for the same name in
 * the shared map. The package-private readers let the caller read the final map and test whether
 * the body is JSON.
 */
package net.zenviren.cloud.http;

import java.util.LinkedHashMap;

import net.zenviren.common.function.ThrowableFunction;

public class ReqHeaders<T> {
    public static final String Header_Name_Content_Type = "Content-Type";
    public static final String Header_Value_Application_Json = "application/json";
    public static final String Header_Value_Application_Json_UTF8 = "application/json;charset=UTF-8";

    /**
     * Object that endHeaders returns so a chain can continue on it; setContentTypeToGBKJson also
     * casts it to BaseExecuter.
     */
    private T endObj;
    private LinkedHashMap<String, String> headerMap = new LinkedHashMap<>();

    public ReqHeaders(T endObj) {
        this.endObj = endObj;
    }

    public T endHeaders() {
        return endObj;
    }

    /**
     * 设置ContentType为application/json; charset=UTF-8
     *
     * @return
     */
    public ReqHeaders<T> setContentTypeToUtf8Json() {
        headerMap.put(Header_Name_Content_Type, "application/json; charset=UTF-8");
        return this;
    }
    /**
     * 设置ContentType为application/json; charset=GBK，并且executer的encoding也被同步设置成了GBK
     *
     * @return
     */
    public ReqHeaders<T> setContentTypeToGBKJson() {
        // Requires endObj to be a BaseExecuter, because the cast that follows fails otherwise.
        headerMap.put(Header_Name_Content_Type, "application/json; charset=GBK");
        ((BaseExecuter)endObj).encoding("GBK");
        return this;
    }

    public ReqHeaders<T> setContentTypeToJson() {
        headerMap.put(Header_Name_Content_Type, Header_Value_Application_Json);
        return this;
    }

    public ReqHeaders<T> setAcceptEncodingGzip() {
        headerMap.put("Accept-Encoding", "gzip");
        return this;
    }

    public ReqHeaders<T> addHeader(String name, String value) {
        headerMap.put(name, value);
        return this;
    }

    public ReqHeaders<T> addHeader(String name, ThrowableFunction<T, String> fun) throws Exception {
        // The function receives the owner object, so the value can be computed from the owner's
        // state at the moment of this call; any exception it throws propagates.
        headerMap.put(name, fun.apply(endHeaders()));
        return this;
    }

    /**
     * 判断ContentType是否含有application/json
     *
     * @return
     */
    boolean isJsonContentType() {
        // This is a substring test, so "application/json; charset=GBK" and
        // "application/json;charset=UTF-8" both count as JSON; a missing header gives false.
        String v = headerMap.get(Header_Name_Content_Type);
        if (v != null && v.contains(Header_Value_Application_Json)) {
            return true;
        }
        return false;
    }

    LinkedHashMap<String, String> getHeaderMap() {
        return headerMap;
    }
}
