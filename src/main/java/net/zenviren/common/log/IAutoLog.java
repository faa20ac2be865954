/*
 * Declares chainable logging setters for executors and cuts long text to AutoLogMaxLength
 * characters plus "...", so a 2500-character string becomes 2003 characters; null input returns
 * null.
 */
package net.zenviren.common.log;

import org.slf4j.Logger;

public interface IAutoLog<T> {
	
	public static int AutoLogMaxLength = 2000;
	
	IAttrLog getAttrLog();
	T setLog(Logger log, String msg);
	T setLogAndNotPrint(IAttrLog alog);
	T setNotPrint();
	T setAlwaysPrint();
	T log(String name, Object value);

	static String autoCutString(String str) {
		if (str == null) return null;
		if (str.length() > AutoLogMaxLength) {
			return str.substring(0, AutoLogMaxLength) + "...";
		} else {
			return str;
		}
	}
	
	static String autoCutString(StringBuffer sb) {
		if (sb == null) return null;
		if (sb.length() > AutoLogMaxLength) {
			return sb.substring(0, AutoLogMaxLength) + "...";
		} else {
			return sb.toString();
		}
	}
	
}
