/*
 * Process-wide key-value store backed by one static ConcurrentHashMap and shared by every caller
 * through static methods. Null keys and values are rejected before any write.
 */
package net.zenviren.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Global {

	/**
	 * 保存所有的业务参数
	 */
	private static Map attrmap = new ConcurrentHashMap();
	
	/**
	 * 根据指定的key，从全局变量中获取对应的值
	 */
	public static Object getAttr(String key)
	{
		return attrmap.get(key);
	}
	
	/**
	 * 添加一个全局变量（key、value键值对，如果参数为key存在的话，则覆盖原值）
	 */
	public static void putAttr(String key, Object value)
	{
		// Rejected here with a RuntimeException before reaching the map.
		if(key==null || value==null) throw new RuntimeException("key or value can not be null.");
		attrmap.put(key, value);
	}
	
	/**
	 * 添加一个全局参数，如果指定的key已经存在，则不做任何处理，如果不存在，则赋值
	 */
	public static void putAttrIfAbsent(String key, Object value)
	{
		if(key==null || value==null) throw new RuntimeException("key or value can not be null.");
		// Unlike putAttr, an existing value is left in place.
		attrmap.putIfAbsent(key, value);
	}
}
