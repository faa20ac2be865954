/*
 * Declares the attribute log contract: chained entry methods, error and warn flags, and printing
 * of the collected text to a logger.
 */
package net.zenviren.common.log;

import org.slf4j.Logger;

public interface IAttrLog {
	AttrLog append(String msg);
	IAttrLog log(String key, Object value);
	IAttrLog log(String key, Object value, int limitLength);
	AttrLog logError(String key, Object value);
	AttrLog logError(Throwable e);
	IAttrLog setErrorFlag(boolean b);
	boolean isErrorFlag();
	AttrLog setWarnFlag(boolean b);
	boolean isWarnFlag();
	void print(Logger log);
}
