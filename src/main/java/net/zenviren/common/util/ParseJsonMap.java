/*
 * LinkedHashMap that keeps keys in insertion order and adds typed path getters. Each getter passes
 * this map as the root to the matching MapUtil method, so paths such as "a.b.0" resolve the same
 * way.
 */
package net.zenviren.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 解析json的map，扩展一些方法
 */
public class ParseJsonMap extends LinkedHashMap {
	
	public int getInt(String exp)
	{
		return MapUtil.getInt(this, exp);
	}
	
	public int getInt(String exp, int nullValue)
	{
		return MapUtil.getInt(this, exp, nullValue);
	}
	
	public long getLong(String exp)
	{
		return MapUtil.getLong(this, exp);
	}
	
	public long getLong(String exp, long nullValue)
	{
		return MapUtil.getLong(this, exp, nullValue);
	}
	
	public double getDouble(String exp)
	{
		return MapUtil.getDouble(this, exp);
	}
	
	public double getDouble(String exp, double nullValue)
	{
		return MapUtil.getDouble(this, exp, nullValue);
	}
	
	public boolean getBoolean(String exp)
	{
		return MapUtil.getBoolean(this, exp);
	}
	
	/**
	 * Unlike the other getters, this one reads from the map passed as an argument, not from this
	 * instance.
	 */
	public boolean getBoolean(Map map, String exp, boolean nullValue)
	{
		return MapUtil.getBoolean(map, exp, nullValue);
	}
	
	public String getString(String exp)
	{
		return MapUtil.getString(this, exp);
	}
	
	public String getString(String exp, String nullValue)
	{
		return MapUtil.getString(this, exp, nullValue);
	}
	
	public int getListSize(String exp)
	{
		return MapUtil.getListSize(this, exp);
	}

	public Object getValue(String exp)
	{
		return MapUtil.getValue(this, exp);
	}
}
