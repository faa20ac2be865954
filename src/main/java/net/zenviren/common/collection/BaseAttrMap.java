/*
 * Adds chainable put methods to RowDataMap; T is the subclass type, which each method returns
 * through an unchecked cast. An object is first turned into a Map by MapConvert and then copied
 * like any other map.
 */
package net.zenviren.common.collection;

import java.util.Map;

import net.zenviren.cloud.http.NameSet;
import net.zenviren.common.el.MapConvert;
import net.zenviren.common.jdbc.RowDataMap;

/**
 * 方便快速定义所有字段不固定的类。
 * 此类支持完全自定义构成数据（即：所有字段均为非固定）
 * 建议使用在快速开发的场景中
 */
public class BaseAttrMap<T> extends RowDataMap {

	public T putAttr(String key,Object value){
		put(key,value);
		return (T)this;
	}

	public T putAttrByMap(Map map) {
		return putAttrByMap(map,null);
	}

	public T putAttrByMap(Map map,NameSet filter){
		if(map!=null){
			map.forEach((k,v)->{
				boolean add=false;
				// Keys are converted with String.valueOf, so a null key is stored as "null".
				String key=String.valueOf(k);
				if(filter==null){
					add=true;
				}else{
					// With a filter, only keys it contains are copied; without one, every entry is
					// copied.
					add=filter.contains(key);
				}
				if(add) {
					put(key, v);
				}
			});
		}
		return (T)this;
	}

	public T putAttrByObject(Object obj){
		return putAttrByObject(obj,null);
	}

	public T putAttrByObject(Object obj,NameSet filter) {
		if(obj!=null){
			Map<String, Object> stringObjectMap = MapConvert.objectToMap(obj);
			return putAttrByMap(stringObjectMap,filter);
		}
		return (T) this;
	}
}
