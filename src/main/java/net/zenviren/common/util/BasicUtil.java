/*
 * Static helpers for null-tolerant checks on strings, collections and maps, for first or indexed
 * element access, for joining collections, and for parsing loosely typed values. The methods share
 * no state and can be called in any order. Most of them treat null input as empty or return null
 * instead of throwing.
 */
package net.zenviren.common.util;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class BasicUtil {

	public static String exceptionMsg(Throwable e) {
		if (e == null)
			return null;
		return e.getMessage();
	}
	
	/**
	 * Only null and "" count as empty; a blank string such as " " does not.
	 */
	public static boolean isEmpty(String obj) {
		if(obj==null || obj.equals("")) return true;
		return false;
	}
	
	public static boolean isNotEmpty(String obj) {
		return !isEmpty(obj);
	}
	
	public static boolean isEmpty(Collection col) {
		if(col==null || col.size()==0) return true;
		return false;
	}
	
	public static boolean isNotEmpty(Collection col) {
		return !isEmpty(col);
	}
	
	public static boolean isEmpty(Map map) {
		if(map==null || map.size()==0) return true;
		return false;
	}
	
	public static boolean isNotEmpty(Map map) {
		return !isEmpty(map);
	}

	public static <T> T getFirst(Collection<T> list) {
		if (list != null && list.size() > 0)
			return list.iterator().next();
		return null;
	}
	/**
	 * Overload resolution picks this version over getFirst(Collection) when the argument's static
	 * type is List, and it reads index 0 directly.
	 */
	public static Object getFirst(List list) {
		if (list != null && list.size() > 0)
			return list.get(0);
		return null;
	}

	public static Object getByIndex(List list, int index) {
		if (list != null && list.size() > index)
			return list.get(index);
		return null;
	}
	
	public static boolean isNotNull(Object... objs) {
		for (Object obj : objs) {
			if(obj==null) return false;
		}
		return true;
	}

	/**
	 * Null elements add no text, but their separator is still written, so [a, null, b] with ","
	 * gives "a,,b".
	 */
	public static String listToString(Collection list, String separator) {
		if (list == null)
			return "";
		StringBuffer sb = new StringBuffer();
		boolean first = true;
		for (Object obj : list) {
			if (first)
				first = false;
			else
				sb.append(separator);
			if(obj != null) sb.append(obj.toString());
		}

		return sb.toString();
	}
	
	/**
	 * Null elements and elements whose toString() is "" are skipped before the separator logic
	 * runs, so [a, null, "", b] with "," gives "a,b".
	 */
	public static String listToStringWithNotEmpty(Collection list, String separator) {
		if (list == null)
			return "";
		StringBuffer sb = new StringBuffer();
		boolean first = true;
		for (Object obj : list) {
			if (obj == null || "".equals(obj.toString())) continue;
			if (first)
				first = false;
			else
				sb.append(separator);
			if(obj != null) sb.append(obj.toString());
		}

		return sb.toString();
	}
	
	/**
	 * 校验两个MD5加密后的字节数组是否相等。此方法不做加密。
	 */
	public static boolean checkEqual(byte[] enc, byte[] digest) {
		boolean isSame = true;
		// Any array that is not exactly 16 bytes, the MD5 digest length, makes the result false
		// without comparing bytes.
		if(enc==null || enc.length!=16 || digest==null || digest.length!=16) isSame = false;
		if (isSame) {
			for (int i = 0; i < enc.length; i++) {
				if(enc[i]!=digest[i]){
					isSame = false;
					break;
				}
			}
		}
		return isSame;
	}
	
	/**
	 * 将String转为int，如果转过程出错，则返回0
	 */
	public static int parseIntErrorZero(String num) {
		// Non-numeric text such as "12a" and values outside the int range both end in the catch
		// block and give 0.
		if(num==null || "".equals(num)) return 0;
		try {
			return Integer.parseInt(num);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Emptiness here means null or a toString() of "", so an empty list, whose text is "[]", is
	 * not empty.
	 */
	public static boolean isEmpty(final Object obj1) {
		if (obj1 == null) return true;
		if (obj1.toString().equals("")) return true;
		return false;
	}
	
	/**
	 * 判断两个对象是否相等，若obj1为null，则当obj2也为null时返回true
	 */
	public static boolean isEqual(final Object obj1, final Object obj2) {
		if (obj1 == null && obj2 == null) return true;
		if (obj1 == null)	return false;
		return obj1.equals(obj2);
	}

	public static boolean isEqualAndNotEmpty(final Object obj1, final Object obj2) {
		// obj1 has the static type Object, so isEmpty(Object) is chosen even when a String or
		// Collection is passed.
		if (isEmpty(obj1)) return false;
		return isEqual(obj1, obj2);
	}
	
	public static <T> ArrayList<T> toList(T ...objs) {
		ArrayList<T> relist = new ArrayList<T>();
		for (T obj : objs) {
			relist.add(obj);
		}
		return relist;
	}
	
	/**
	 * The first loop sums the lengths so the result can be allocated once; for example, [1,2] and
	 * [3] give a 3-byte array [1,2,3].
	 */
	public static byte[] concat(byte[] ...bytesarr) {
		int len = 0;
		for (int i = 0; i < bytesarr.length; i++) {
			len += bytesarr[i].length;
		}
		byte[] rearr = new byte[len];
		int destPos = 0;
		for (int i = 0; i < bytesarr.length; i++) {
			byte[] src = bytesarr[i];
			System.arraycopy(src, 0, rearr, destPos, src.length);
			destPos += src.length;
		}
		return rearr;
	}
	
	public static int getInt(Object obj, int nullValue){
		if(obj==null) return nullValue;
		// Unlike parseIntErrorZero, parse errors here are not caught, so "3.5" throws
		// NumberFormatException.
		return Integer.parseInt(obj.toString());
	}
	
	public static long getLong(Object obj, long nullValue){
		if(obj==null) return nullValue;
		return Long.parseLong(obj.toString());
	}
	
	public static String getString(Object obj, String nullValue){
		if(obj==null) return nullValue;
		return obj.toString();
	}
	
	public static double getDouble(Object obj, double nullValue){
		if(obj==null) return nullValue;
		return Double.parseDouble(obj.toString());
	}
	
	/**
	 * 获取cls的父类中的泛型T类型
	 * <br><br>class UserDaoImpl extends BaseDaoImpl&lt;User> implements UserDao{
     * <br>...
     * <br>}
     * <br>如果把UserDaoImpl类传入，则得到User的Class；
     * 若父类没有泛型参数，则抛出ClassCastException
	 */
	public static Class getSuperGenericType(Class cls) {
		Type type = cls.getGenericSuperclass();
		ParameterizedType p = (ParameterizedType) type;
		// Only the direct superclass is inspected, and only its first type argument is returned;
		// if that argument is itself parameterized, such as List<String>, the cast to Class fails.
		return (Class) p.getActualTypeArguments()[0];
	}
}
