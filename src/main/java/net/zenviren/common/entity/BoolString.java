/*
 * Mutable pair of a success flag and a message, built by the success and failed factories and read
 * back through bool() and string().
 */
package net.zenviren.common.entity;

public class BoolString {
	private boolean b=false;
	private String s=null;
	
	public BoolString() {		
	}
	
	public BoolString(boolean b) {
		this.b=b;
	}
	
	public BoolString(boolean b,String s) {
		this.b=b;
		this.s=s;
	}
	
	/**
	 * Success with a null message, so toString gives "b=true; s=null".
	 */
	public static BoolString success() {
		return new BoolString(true);
	}
	
	public static BoolString success(String msg) {
		return new BoolString(true,msg);
	}
	
	public static BoolString failed(String msg) {
		return new BoolString(false,msg);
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
	
	public void set(boolean b,String s) {
		this.b=b;
		this.s=s;
	}

	@Override
	public String toString() {
		return "b="+b+"; s="+s;
	}
	
	
}
