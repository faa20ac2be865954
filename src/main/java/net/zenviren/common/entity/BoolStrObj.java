/*
 * Mutable holder pairing a success flag with a message and an optional typed payload; the static
 * factories set the flag to true or false, and callers read the parts back through bool(),
 * string() and object().
 */
package net.zenviren.common.entity;

public class BoolStrObj<T> {
	private boolean b=false;
	private String s=null;
	private T obj=null;

	/**
	 * With no arguments the flag stays false and the message and payload stay null, the same state
	 * that failed(null) produces.
	 */
	public BoolStrObj() {		
	}
	
	public BoolStrObj(boolean b) {
		this.b=b;
	}
	
	public BoolStrObj(boolean b,String s) {
		this.b=b;
		this.s=s;
	}
	
	public BoolStrObj(boolean b,String s,T obj) {
		this.b=b;
		this.s=s;
		this.obj=obj;
	}
	
	public static BoolStrObj success(String msg) {
		return new BoolStrObj(true,msg);
	}
	
	public static <T> BoolStrObj<T> failed(String msg) {
		return new BoolStrObj<T>(false,msg);
	}
	
	public static <T> BoolStrObj<T> success(String msg,T obj) {
		return new BoolStrObj<T>(true,msg,obj);
	}
	
	public static <T> BoolStrObj<T> failed(String msg,T obj) {
		return new BoolStrObj<T>(false,msg,obj);
	}

	public boolean bool() {
		return b;
	}

	public void setB(boolean b) {
		this.b = b;
	}

	public String string() {
		return s;
	}

	public void setS(String s) {
		this.s = s;
	}
	
	public T object() {
		return obj;
	}

	public void setObj(T obj) {
		this.obj = obj;
	}
	
	public void set(boolean b,String s,T obj) {
		this.b=b;
		this.s=s;
		this.obj=obj;
	}

	@Override
	public String toString() {
		return "b="+b+"; s="+s+"; obj="+obj;
	}
	
	
}
