/*
 * Reads typed values from nested maps and lists by a dot-separated path. getValue walks the path,
 * and the typed getters convert what it finds or return a default when it yields null.
 */
package net.zenviren.common.util;

import java.util.List;
import java.util.Map;

public class MapUtil {
	
	/**
	 * 获取map中键为exp的int型的值，exp用.链接起来，如map.object1.object2
	 */
	public static int getInt(Map map, String exp)
	{
		return getInt(map, exp, 0);
	}
	
	/**
	 * 获取map中键为exp的int型的值，其中，当值为null时，返回nullValue，exp用.链接起来，如map.object1.object2
	 */
	public static int getInt(Map map, String exp, int nullValue)
	{
		Object v = getValue(map, exp);
		if(v==null)
		{
			return nullValue;
		}
		else
		{
			if(v instanceof Number) return ((Number)v).intValue();
			// Non-numeric values are parsed as a double and truncated, so "3.9" gives 3; text that
			// is not a number throws NumberFormatException.
			return new Double(v.toString()).intValue();
		}
	}
	
	/**
	 * 获取map中键为exp的long型的值，exp用.链接起来，如map.object1.object2
	 */
	public static long getLong(Map map, String exp)
	{
		return getLong(map, exp, 0L);
	}
	
	/**
	 * 获取map中键为exp的long型的值，其中，当值为null时，返回nullValue，exp用.链接起来，如map.object1.object2
	 */
	public static long getLong(Map map, String exp, Long nullValue)
	{
		Object v = getValue(map, exp);
		if(v==null)
		{
			return nullValue;
		}
		else
		{
			if(v instanceof Number) return ((Number)v).longValue();
			// Same conversion as getInt: "7.5" gives 7.
			return new Double(v.toString()).longValue();
		}
	}
	
	/**
	 * 获取map中键为exp的double型的值，exp用.链接起来，如map.object1.object2
	 */
	public static double getDouble(Map map, String exp)
	{
		return getDouble(map, exp, 0D);
	}
	
	/**
	 * 获取map中键为exp的double型的值，其中，当值为null时，返回nullValue，exp用.链接起来，如map.object1.object2
	 */
	public static double getDouble(Map map, String exp, double nullValue)
	{
		Object v = getValue(map, exp);
		if(v==null)
		{
			return nullValue;
		}
		else
		{
			if(v instanceof Number) return ((Number)v).doubleValue();
			return new Double(v.toString());
		}
	}
	
	/**
	 * 获取map中键为exp的boolean型的值，其中，当值为1或true时，返回true，当值为other时，返回false，当值为null时，返回false，exp用.链接起来，如map.object1.object2
	 */
	public static boolean getBoolean(Map map, String exp)
	{
		return getBoolean(map, exp, false);
	}
	
	/**
	 * 获取map中键为exp的boolean型的值，其中，当值为1或true时，返回true，当值为other时，返回false，当值为null时，返回nullValue，exp用.链接起来，如map.object1.object2
	 */
	public static boolean getBoolean(Map map, String exp, boolean nullValue)
	{
		Object v = getValue(map, exp);
		if(v==null)
		{
			return nullValue;
		}
		else
		{
			// The value is trimmed and lower-cased first, so " TRUE " and Boolean.TRUE both give
			// true; "yes" or "0" give false.
			String vstr = v.toString().trim().toLowerCase();
			if(vstr.equals("1") || vstr.equals("true")) return true;
			return false;
		}
	}
	
	/**
	 * 获取map中键为exp的String型的值，当值为null时，返回null，exp用.链接起来，如map.object1.object2
	 */
	public static String getString(Map map, String exp)
	{
		return getString(map, exp, null);
	}
	
	/**
	 * 获取map中键为exp的String型的值，当值为null时，返回nullValue，exp用.链接起来，如map.object1.object2
	 */
	public static String getString(Map map, String exp, String nullValue)
	{
		Object v = getValue(map, exp);
		if(v==null)
		{
			return nullValue;
		}
		else
		{
			return v.toString();
		}
	}
	
	/**
	 * 获取map中键为exp的List的大小，不是List时返回0，exp用.链接起来，如map.object1.object2
	 */
	public static int getListSize(Map map, String exp)
	{
		Object v = getValue(map, exp);
		if(v==null)
		{
			return 0;
		}
		else if(v instanceof List)
		{
			// A value that is not a List, including a Set or an array, counts as size 0.
			return ((List)v).size();
		}
		else
		{
			return 0;
		}
	}
	

	/**
	 * 获取键为exp的map值，exp用.链接起来，如map.object1.object2
	 */
	public static Object getValue(Map map, String exp)
	{
		// The split is on a literal dot. For example, "a.0.b" on {a:[{b:7}]} reads key "a", then
		// list index 0, then key "b", and returns 7.
		String[] keyarr = exp.split("\\.");
		Object org = map;
		Object value = null;
		for (int i = 0; i < keyarr.length; i++) {
			if(org==null) return null;
			// A scalar reached before the path ends gives null, so "a.x" on {a:5} is null.
			if(org instanceof Map) value = ((Map)org).get(keyarr[i]);
			else if(org instanceof List)
			{
				 List list = (List)org;
				 // A path segment that reaches a list must be numeric, or Integer.parseInt throws
				 // NumberFormatException; an index past the end gives null.
				 int index = Integer.parseInt(keyarr[i]);
				 if(list.size() > index)
				 {
					 value = list.get(index);
				 }
				 else
				 {
					 value = null;
				 }
			}
			else return null;
			org = value;
		}
		return value;
	}
}
