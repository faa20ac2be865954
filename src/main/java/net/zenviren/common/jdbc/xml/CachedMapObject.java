/*
 * Wraps an object so that its Map form from MapConvert is built once, on first request, and reused
 * after that. wrap returns null for null and returns an existing wrapper unchanged, so a wrapper
 * never wraps another wrapper.
 */
package net.zenviren.common.jdbc.xml;

import java.util.Map;

import net.zenviren.common.el.MapConvert;

/**
 * 缓存对象转换成Map<br>
 * 若已经是CachedMapObject实例，优先使用该实例呈现
 *
 */
public class CachedMapObject {
	private Object object;
	private Map objectMap;
	
	private CachedMapObject(Object object){
		this.object=object;
	}
	
	public static CachedMapObject wrap(Object object){
		if(object==null)return null;
		if(object instanceof CachedMapObject){
			return (CachedMapObject) object;
		}
		return new CachedMapObject(object);
	}
	
	public Object getObject(){
		return object;
	}
	
	public Map objectToMap(){
		if(objectMap==null)objectMap=MapConvert.objectToMap(object);
		return objectMap;
	}
}
