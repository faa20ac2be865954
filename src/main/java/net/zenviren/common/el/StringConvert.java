/*
 * Converts strings into typed values for a fixed range of targets. The targets are primitive
 * numbers, Number subclasses, booleans, several date/time types parsed through TimeUtil formats,
 * and enums via DbEnumValueConvert. Two static sets, filled once at class load, say which classes
 * count as primitive numbers and which object types are supported. stringConvert handles null and
 * empty strings first, then dispatches on the target class, and wraps parse failures in
 * BubbleException carrying the offending value.
 */
package net.zenviren.common.el;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;

import net.zenviren.common.exception.BubbleException;
import net.zenviren.common.util.TimeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * String的相互转换
 */
public class StringConvert {
    private static Logger log = LoggerFactory.getLogger(StringConvert.class);
    
    /**
     * Holds only primitive classes, and wrappers such as Integer.class are handled by the Number
     * branch instead.
     */
    private static HashSet<Class> basicNumberTypeSet=new HashSet<>();
    
    /**
     * Number subclasses, booleans, enums and byte[] are not stored here but are checked separately
     * in isSupportObjectType.
     */
    private static HashSet<Class> SupportObjectTypeSet=new HashSet<>();
    
    static {
        basicNumberTypeSet.add(byte.class);
        basicNumberTypeSet.add(short.class);
        basicNumberTypeSet.add(int.class);
        basicNumberTypeSet.add(long.class);
        basicNumberTypeSet.add(float.class);
        basicNumberTypeSet.add(double.class);

        SupportObjectTypeSet.add(String.class);
        SupportObjectTypeSet.add(Date.class);
        SupportObjectTypeSet.add(LocalDate.class);
        SupportObjectTypeSet.add(LocalTime.class);
        SupportObjectTypeSet.add(Calendar.class);
        SupportObjectTypeSet.add(LocalDateTime.class);
        SupportObjectTypeSet.add(Timestamp.class);
        SupportObjectTypeSet.add(Instant.class);
    }
    
    /**
     * 
     * 是否是系统支持的Object对象
     * @return
     */
   public static boolean isSupportObjectType(Class cls) {
       if(SupportObjectTypeSet.contains(cls)) {
           return true;
       }
       // This covers wrappers and other Number subclasses such as BigDecimal, but int.class is not
       // assignable to Number, so primitive number classes fall through to false.
       if(Number.class.isAssignableFrom(cls)) {
           return true;
       }
       if(boolean.class.equals(cls)||Boolean.class.equals(cls)) {
           return true;
       }

       if(cls.isEnum()) {
           return true;
       }
       if(byte[].class.equals(cls)) {
           return true;
       }

       return false;
    }
    /**
     * 
     * 是否是系统支持的基本数值类型
     * @param cls
     * @return
     */
   public static boolean isbasicNumberType(Class cls) {
       // Only the six primitive classes match, and Integer.class returns false.
       return basicNumberTypeSet.contains(cls);
    }
    
    
    /**
    * 
    * 格式转换
    * @param value 值内容
    * @param targetClass 目标类型，支持系统Object对象，将value转换为对应的类型值
    * @return
    * @throws Exception
    */
   public static Object stringConvert(String value,Class targetClass) throws Exception {
       if(value==null) {
           // A null string maps to a default: 0 of the primitive number type, false for booleans,
           // null otherwise.
           if(isbasicNumberType(targetClass)) {
               //数字类型，value给空默认给0
               return stringConvert("0", targetClass);
           }else if(boolean.class.equals(targetClass)||Boolean.class.equals(targetClass)) {
               //布尔类型，value给空默认给false
               return false;
           }else {
               //非数字类型，value给空则返回空
               return null;
           }
       }
       
       if(value.length()==0) {
           //字符串类型value给空则直接返回空字符串
           if(String.class.isAssignableFrom(targetClass)) {
               return value;
           }

           // The recursion goes through the primitive branch and yields a typed zero, Integer 0
           // for int.class or Double 0.0 for double.class. Integer.class is not in the set, so it
           // gets null here.
           if(isbasicNumberType(targetClass)) {
               //数字类型，value给空默认给0
               return stringConvert("0", targetClass);
           }else if(boolean.class.equals(targetClass)||Boolean.class.equals(targetClass)) {
               //布尔类型，value给空默认给false
               return false;
           }else {
               //其他类型，value给空则返回空
               return null;
           }
       }
       // This is an exact match, whereas the empty-string case above accepted any
       // String-assignable class.
       if(String.class.equals(targetClass)) {
           return value;
       }

       if(isbasicNumberType(targetClass)) {
           //基本类型不要转换为class类型，否则会存在个数不对应的情况，该数据传给属性时不要用obj.intValue这种自动对应类型的行为
           {
               //基本类型赋值
               try {
                   // "true" or "TRUE" becomes "1", so converting it to int gives 1 and to double
                   // gives 1.0.
                   if("true".equalsIgnoreCase(value)) {
                       value="1";
                   }
                   if("false".equalsIgnoreCase(value)) {
                       value="0";
                   }
                   if(targetClass == byte.class) {
                       return Byte.parseByte(value);
                   }else if(targetClass == short.class) {
                       return Short.parseShort(value);
                   }else if(targetClass == int.class) {
                       return Integer.parseInt(value);
                   }else if(targetClass == long.class) {
                       return Long.parseLong(value);
                   }else if(targetClass == float.class) {
                       return Float.parseFloat(value);
                   }else if(targetClass == double.class) {
                       return Double.parseDouble(value);
                   }
                   throw new BubbleException("未知的basicNumberType！"+targetClass);
               }catch (Exception e) {
                   // This also rewraps parse errors. "12.5" for int.class fails here, because
                   // Integer.parseInt rejects decimals, while the wrapper branch below truncates
                   // them.
                   throw new BubbleException("String转换成基本类型出错！ value="+value,e);
               }
           }
       }else if(Number.class.isAssignableFrom(targetClass)){
           
           try {
               if("true".equalsIgnoreCase(value)) {
                   value="1";
               }
               if("false".equalsIgnoreCase(value)) {
                   value="0";
               }
               if(targetClass.equals(Number.class)) {
                   //Number类型为abstract,不能实例化，转换为Double
                   targetClass=Double.class;
               }
               
               // Integer-like wrappers drop the fractional part by truncation, for example "12.9"
               // becomes 12; "-0.5" has index 2 and becomes -0, while ".5" has index 0 and stays
               // as is, so it fails. BigDecimal keeps its decimals.
               if(!targetClass.equals(Double.class) && !targetClass.equals(Float.class) && !targetClass.equals(BigDecimal.class)) {
                   //去掉值的小数部分
                   int index=value.indexOf(".");
                   if(index>0) {
                       value=value.substring(0, index);
                   }
               }
               
               // The target's public String constructor is used, as in new Integer("12") or new
               // BigDecimal("1.50"), and a Number subclass without one fails with
               // NoSuchMethodException, which is then wrapped.
               return targetClass.getConstructor(String.class).newInstance(value);
           }catch (Exception e) {
               throw new BubbleException("String转换成"+targetClass.getName()+"类型出错！value="+value,e);
           }
       }else if(boolean.class.equals(targetClass)||Boolean.class.equals(targetClass)) {
           try {
               // Only "1" or "true" in any case give true, so "yes", "0" and "abc" all give false.
               if("1".equalsIgnoreCase(value)||"true".equalsIgnoreCase(value)) {
                   return true;
               }
               return false;
           }catch (Exception e) {
               throw new BubbleException("String转换成"+targetClass.getName()+"类型出错！value="+value,e);

           }
       }else if(Date.class.equals(targetClass)) {
           try {
               // Date, Timestamp and Calendar all start from the epoch millis produced by
               // TimeUtil's View format.
               return new Date(TimeUtil.parseToMillis(value,TimeUtil.DefaultFmtType.View));
           }catch (Exception e) {
               throw new BubbleException("String转换成"+targetClass.getName()+"类型出错！value="+value,e);
           }
       }else if(Timestamp.class.equals(targetClass)) {
			try {
				long d=TimeUtil.parseToMillis(value,TimeUtil.DefaultFmtType.View);
				return new Timestamp(d);
			}catch (Exception e) {
				throw new BubbleException("String转换成"+targetClass.getName()+"类型出错！value="+value,e);
			}
       }else if(Calendar.class.equals(targetClass)) {
           try {
        	   long d=TimeUtil.parseToMillis(value,TimeUtil.DefaultFmtType.View);
        	   // Calendar.getInstance uses the default time zone and locale before the parsed time
        	   // is set.
        	   Calendar cal=Calendar.getInstance();
        	   cal.setTime(new Date(d));
               return cal;
           }catch (Exception e) {
               throw new BubbleException("String转换成"+targetClass.getName()+"类型出错！value="+value,e);
           }
       }else if(LocalDateTime.class.equals(targetClass)) {
           try {
               // LocalDateTime and Instant are parsed by TimeUtil directly with the View format,
               // not by way of millis.
               return TimeUtil.parseToLdt(value,TimeUtil.DefaultFmtType.View);
           }catch (Exception e) {
               throw new BubbleException("String转换成"+targetClass.getName()+"类型出错！value="+value,e);
           }
       }else if(Instant.class.equals(targetClass)) {
           try {
               return TimeUtil.parseToInstant(value,TimeUtil.DefaultFmtType.View);
           }catch (Exception e) {
               throw new BubbleException("String转换成"+targetClass.getName()+"类型出错！value="+value,e);
           }
       }else if(LocalDate.class.equals(targetClass)) {
           try {
               // LocalDate uses the Day formatter and LocalTime the Time formatter, not the View
               // format used above.
               return LocalDate.parse(value, TimeUtil.DefaultFmtType.Day.getFormatter());
           }catch (Exception e) {
               throw new BubbleException("String转换成"+targetClass.getName()+"类型出错！value="+value,e);
           }
       }else if(LocalTime.class.equals(targetClass)) {
           try {
               return LocalTime.parse(value,TimeUtil.DefaultFmtType.Time.getFormatter());
            }catch (Exception e) {
               throw new BubbleException("String转换成"+targetClass.getName()+"类型出错！value="+value,e);
           }
       }else if(targetClass.isEnum()) {
           // The enum conversion is not wrapped, so any exception from DbEnumValueConvert reaches
           // the caller unchanged.
           return DbEnumValueConvert.fromDbValue(value, targetClass);
       }else {
           // Any other target class, for example java.util.UUID, is rejected with a
           // BubbleException naming the class.
           throw new BubbleException("String转换成指定类型,无法处理"+targetClass.getName()+"类型！");
       }

       
   }
    

}
