/*
 * Wraps any value, including null, and converts it to strings; of and toValue let code pass values
 * that may or may not already be wrapped.
 */
package net.zenviren.common.entity;

/**
 * 结果容器,用于表示返回结果
 */
public class Result {

	private Object value;

	protected Result(Object value) {
		this.value=value;
	}
	
	public static Result ofNull() {
		return new Result(null);
	}
	
	public static Result of(Object value) {
		// An existing Result is returned as is, so wrapping never nests.
		if(value instanceof Result) {
			return (Result)value;
		} else {
			return new Result(value);
		}
	}

	public static Object toValue(Object maybeResult) {
		if(maybeResult==null) {
			return null;
		} else if(maybeResult instanceof Result) {
			return ((Result)maybeResult).get();
		} else {
			return maybeResult;
		}
	}
	
	public Object get() {
		return value;
	}
	
	/**
	 * Null gives "" here, whereas getString returns null.
	 */
	public String getStringNullAsEmpty() {
		if(value==null) {
			return "";
		} else {
			return value.toString();
		}
	}
	
	public String getString() {
		if(value==null) {
			return null;
		} else {
			return String.valueOf(value);
		}
	}

	public void set(Object value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return "Result [value =" + value + "]";
	}
	
	
}
