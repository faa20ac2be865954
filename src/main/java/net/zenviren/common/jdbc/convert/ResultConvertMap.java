/*
 * Converts field values by looking them up in a key-to-value map and passes unknown values through
 * unchanged. The fluent put methods let a caller fill the map inline before handing the object
 * over as a converter.
 */
package net.zenviren.common.jdbc.convert;

import java.util.HashMap;
import java.util.Map;

/**
 * 用户传入的sql结果集Field的值转换Map
 */
public class ResultConvertMap<T,R> implements IResultConvert<T>{

    //例如，将 "YUAN"、"WAN"、"MILLION"转换为 1.0 、10000.0、1000000.0
    private Map<T,R> map = new HashMap<>();

    public ResultConvertMap(){
    }

    /**
     * The given map is kept by reference, so later put and putAll calls also write into the
     * caller's map.
     */
    public ResultConvertMap(Map<T,R> map){
        this.map = map;
    }

    public Map<T,R> getMap() {
        return map;
    }

    public void setMap(Map<T,R> map) {
        this.map = map;
    }

    public R get(T key){
        return map.get(key);
    }

    public ResultConvertMap<T,R> putAll(Map<T,R> map){
        this.map.putAll(map);
        return this;
    }

    public ResultConvertMap<T,R> put(T key,R value){
        this.map.put(key,value);
        return this;
    }

    @Override
    public Object convert(T value) throws Exception {
        // The test uses containsKey rather than a null check. A key mapped to null therefore
        // yields null, while an unmapped value such as "YI" comes back as is.
        if(map.containsKey(value)){
            return map.get(value);
        }
        return value;
    }

}
