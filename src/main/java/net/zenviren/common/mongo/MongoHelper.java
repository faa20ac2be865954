/*
 * Reads a value from a BSON Document by turning the key into a string and evaluating it with
 * Expression.getValue, then converts that value to the requested type. A null key is rejected, and
 * any evaluation failure is rethrown as BubbleRunTimeException. When the lookup yields null, the
 * caller's default is returned instead. The numeric getters return the boxed type directly and
 * otherwise parse the value's string form. The date getters tell a missing value apart from a
 * value of the wrong type.
 */
package net.zenviren.common.mongo;

import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import net.zenviren.common.el.Expression;
import net.zenviren.common.entity.Result;
import net.zenviren.common.exception.BubbleRunTimeException;
import net.zenviren.common.util.TimeUtil;

import org.bson.Document;

public class MongoHelper {

	/**
	 * key支持el表达式
	 * @param doc
	 * @param key
	 * @param nullValue
	 * @return
	 */
	public static String getString(Document doc,Object key,String nullValue){
		Object obj = getValueByExpression(key,doc);
		if(obj==null){
			return nullValue;
		}
		return obj.toString();
	}
	
	public static int getInt(Document doc,Object key,int nullValue){
		Object obj = getValueByExpression(key,doc);
		if(obj==null){
			return nullValue;
		}
		// A Long 7 becomes "7" and parses to 7, but a Double 7.0 becomes "7.0" and parseInt throws
		// NumberFormatException.
		if(obj instanceof Integer){
			return (Integer)obj;
		} else {
			return Integer.parseInt(obj.toString());
		}
	}
	
	public static long getLong(Document doc,Object key,long nullValue){
		Object obj = getValueByExpression(key,doc);
		if(obj==null){
			return nullValue;
		}
		if(obj instanceof Long){
			return (Long)obj;
		} else {
			// An Integer 3 parses through "3" to 3L; a non-numeric string throws
			// NumberFormatException.
			return Long.parseLong(obj.toString());
		}
	}
	
	public static double getDouble(Document doc,Object key,double nullValue){
		Object obj = getValueByExpression(key,doc);
		if(obj==null){
			return nullValue;
		}
		if(obj instanceof Double){
			return (Double)obj;
		} else {
			// An Integer 5 parses through "5" to 5.0.
			return Double.parseDouble(obj.toString());
		}
	}
	
	/**
	 * key支持el表达式
	 * @param doc
	 * @param key
	 * @param otherValue
	 * @return
	 */
	public static LocalDateTime getLocalDateTime(Document doc,Object key,LocalDateTime otherValue){
		return getLocalDateTime(doc, key, otherValue, otherValue);
	}

	public static LocalDateTime getLocalDateTime(Document doc,Object key,LocalDateTime nullValue,LocalDateTime exceptionValue){
		Object obj = getValueByExpression(key, doc);
		if(obj==null){
			return nullValue;
		}
		// Only java.util.Date is converted, through its epoch milliseconds; any other type, such
		// as a string, returns exceptionValue instead of throwing.
		if(obj instanceof Date){
			Date d = (Date)obj;
			return TimeUtil.toLocalDateTime(d.getTime());
		} else {
			return exceptionValue;
		}
	}
	
	public static Date getDate(Document doc,Object key,Date otherValue){
		return getDate(doc, key, otherValue, otherValue);
	}
	
	public static Date getDate(Document doc,Object key,Date nullValue,Date exceptionValue){
		Object obj = getValueByExpression(key, doc);
		if(obj==null){
			return nullValue;
		}
		if(obj instanceof Date){
			return (Date)obj;
		} else {
			return exceptionValue;
		}
	}
	
	/**
	 * 获取doc中key对应的list值，按List<Document>返回（不做元素类型检查）
	 * @param doc
	 * @param key
	 * @param nullValue
	 * @return
	 */
	public static List<Document> getList(Document doc,Object key,List<Document> nullValue){
		Object obj = getValueByExpression(key, doc);
		if(obj==null){
			return nullValue;
		}
		// A value that is not a List throws ClassCastException here; wrong element types surface
		// later, when an element is read.
		return (List<Document>)obj;
	}

	public static Object getObject(Document doc,Object key,Object nullValue){
		Object obj = getValueByExpression(key, doc);
		if(obj==null){
			return nullValue;
		}
		return obj;
	}
	
	private static Object getValueByExpression(Object key,Document doc){
		Objects.requireNonNull(key, "key should not be null!");
		try {
			Result result = Expression.getValue(key.toString(),doc,true);
			// A null Result is treated like a missing value, so callers fall back to their
			// default.
			if(result==null){
				return null;
			}
			return result.get();
		} catch(Exception e){
			throw new BubbleRunTimeException("getValueByExpression出错！",e);
		}
	}
	
}
