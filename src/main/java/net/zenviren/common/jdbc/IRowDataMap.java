/*
 * Map from a name to a value, with typed getters. Each getter reads the value through toString()
 * and treats null or an empty string as missing. A missing value gives the caller's fallback, or
 * zero, false or null in the shorter overloads. The getRequired methods turn a missing value into
 * a BubbleRunTimeException marked as a user validation error that carries errMsg.
 */
package net.zenviren.common.jdbc;

import java.time.LocalDateTime;
import java.util.Date;
import java.util.Map;

import net.zenviren.common.exception.BubbleRunTimeException;
import net.zenviren.common.log.RestExecuter;
import net.zenviren.common.util.TimeUtil;

public interface IRowDataMap<T> extends Map<String, T> {

	/**
	 * Only null triggers emptyValue here; an empty string is returned as is.
	 */
	default Object getObjectValue(String key,Object emptyValue){
		Object value = get(key);
		if (null==value){
			return emptyValue;
		}
		return value;
	}
	default Object getObjectValue(String key){
		return getObjectValue(key,null);
	}

	/**
	 * Non-string values, such as a stored Integer 5, become "5"; a zero-length result counts as
	 * missing.
	 */
	default String getStringValue(String key,String emptyValue){
		Object value = get(key);
		if (null==value){
			return emptyValue;
		}
		String str = value.toString();
		if (str.length()==0){
			return emptyValue;
		}

		return str;
	}
	default String getStringValue(String key){
		return getStringValue(key,null);
	}
	/**
	 * Only "1" or "true" in any case gives true. "yes", "0" or "2" give false, and a missing value
	 * gives emptyValue.
	 */
	default Boolean getBooleanValue(String key,Boolean emptyValue){
		String value = getStringValue(key);
		if (null==value||value.length()==0){
			return emptyValue;
		}else {
			if (value.equals("1") ||
					value.equalsIgnoreCase("true")){
				return true;
			}else {
				return false;
			}
		}
	}
	default Boolean getBooleanValue(String key){
		return getBooleanValue(key,false);
	}

	/**
	 * Parsing uses the string form, so "abc" throws NumberFormatException rather than returning
	 * emptyValue.
	 */
	default Double getDoubleValue(String key,Double emptyValue){
		String value = getStringValue(key);
		if (null==value||value.length()==0){
			return emptyValue;
		}else {
			return Double.valueOf(value);
		}
	}
	default Double getDoubleValue(String key){
		return getDoubleValue(key,0D);
	}
	/**
	 * Long.valueOf rejects decimals: a stored "5.0" or Double 5.0 throws NumberFormatException.
	 */
	default Long getLongValue(String key,Long emptyValue){
		String value = getStringValue(key);
		if (null==value||value.length()==0){
			return emptyValue;
		}else {
			return Long.valueOf(value);
		}
	}
	default Long getLongValue(String key){
		return getLongValue(key,0L);
	}
	default Integer getIntegerValue(String key,Integer emptyValue){
		String value = getStringValue(key);
		if (null==value||value.length()==0){
			return emptyValue;
		}else {
			return Integer.valueOf(value);
		}
	}
	default Integer getIntegerValue(String key){
		return getIntegerValue(key,0);
	}


	/**
	 * The value's string form is parsed with fmtType, and a parse failure is rethrown as
	 * JdbcUtilException naming the value and pattern.
	 */
	default Date getDateValue(String key, TimeUtil.FmtType fmtType, Date emptyValue) throws RuntimeException{
		String value = getStringValue(key);
		if (null==value||value.length()==0){
			return emptyValue;
		}else {
			long millis;
			try {
				millis = TimeUtil.parseToMillis(value, fmtType);

			} catch (Exception e) {
				throw new JdbcUtilException("Date="+value+"; pattern="+fmtType.getFormatter(),e);
			}
			return new Date(millis);


		}
	}

	default Date getDateValue(String key,String pattern,Date emptyValue) throws RuntimeException{
		return getDateValue(key,TimeUtil.CustomFmtType.ofPattern(pattern),emptyValue);
	}

	default Date getDateValue(String key,String pattern) throws RuntimeException{
		return getDateValue(key,pattern,null);
	}

	/**
	 * Uses the View default format and returns null when the value is missing.
	 */
	default Date getDateValue(String key){
		return getDateValue(key,TimeUtil.DefaultFmtType.View,null);
	}

	/**
	 * A missing value gives emptyValue; otherwise the parsed Date's millis are converted by
	 * TimeUtil.
	 */
	default LocalDateTime getLocalDateValue(String key,String pattern,LocalDateTime emptyValue){
		Date d = getDateValue(key, pattern);
		if(d==null){
			return emptyValue;
		}
		return TimeUtil.toLocalDateTime(d.getTime());
	}
	default LocalDateTime getLocalDateValue(String key,String pattern){
		return getLocalDateValue(key,pattern,null);
	}
	default LocalDateTime getLocalDateValue(String key){
		Date d = getDateValue(key);
		if(d != null){
			return TimeUtil.toLocalDateTime(d.getTime());
		}
		return null;
	}

	/**
	 * Bounds are inclusive: with min 1 and max 10, values 1 and 10 pass while 0 and 11 throw. A
	 * non-numeric value throws NumberFormatException from getIntegerValue rather than the user
	 * error.
	 */
	default int getRequiredInt(String key, int min, int max, String errMsg){
		Integer v = getIntegerValue(key, null);
		if(v==null){
			// All required getters report the same user error code, ValidateErrorCode, and show
			// errMsg to the user.
			throw new BubbleRunTimeException("参数"+key+"不存在！").setToUserError(RestExecuter.ValidateErrorCode, errMsg,true);
		}
		if(v < min || v > max){
			throw new BubbleRunTimeException("参数"+key+"超过范围！key="+key+"; min="+min+"; max="+max).setToUserError(RestExecuter.ValidateErrorCode, errMsg,true);
		}
		return v;
	}

	/**
	 * No range check here; a missing or empty value is the only user error.
	 */
	default long getRequiredLong(String key, String errMsg){
		Long v = getLongValue(key, null);
		if(v==null){
			throw new BubbleRunTimeException("参数"+key+"不存在！").setToUserError(RestExecuter.ValidateErrorCode, errMsg,true);
		}
		return v;
	}

	default Date getRequiredDate(String key, String errMsg){
		Date d = getDateValue(key);
		if(d==null){
			throw new BubbleRunTimeException("参数"+key+"不存在！").setToUserError(RestExecuter.ValidateErrorCode, errMsg,true);
		}
		return d;
	}

	default String getRequiredString(String key, String errMsg){
		String v = getStringValue(key, null);
		if(null==v||v.length()==0){
			throw new BubbleRunTimeException("参数"+key+"不存在！").setToUserError(RestExecuter.ValidateErrorCode, errMsg,true);
		}
		return v;
	}
	/**
	 * Unlike getRequiredString, only null fails, so an empty string is returned.
	 */
	default Object getRequiredValue(String key, String errMsg){
		Object v = get(key);
		if(v==null){
			throw new BubbleRunTimeException("参数"+key+"不存在！").setToUserError(RestExecuter.ValidateErrorCode, errMsg,true);
		}
		return v;
	}

}
