/*
 * Holds the shared state of the auto-log executors: one attribute log that collects entries, the
 * logger it is finally printed to, and a print switch. Every setter returns getReturnObject(), so
 * subclasses can chain calls on their own type.
 */
package net.zenviren.common.log;

import org.slf4j.Logger;

public abstract class AbstractAutoLog<T> implements IAutoLog<T>{
	
	protected IAttrLog alog = null;
	protected Logger postLogger = null;
	protected boolean isPrintLog = true;

	protected abstract T getReturnObject();
	protected abstract void onLogConstTime(long time);
	
	protected AbstractAutoLog(String tag, Logger defaultLog) {
		this.alog = AttrLog.get(tag);
		this.postLogger = defaultLog;
	}
	
	@Override
	public IAttrLog getAttrLog() {
		return alog;
	}
	
	@Override
	public T setLog(Logger log, String msg) {
		// Replaces the print target and adds msg to the current attribute log rather than starting
		// a new one.
		postLogger = log;
		alog.append(msg);
		return getReturnObject();
	}
	
	@Override
	public T setNotPrint() {
		isPrintLog = false;
		return getReturnObject();
	}
	
	@Override
	public T setAlwaysPrint() {
		isPrintLog = true;
		return getReturnObject();
	}
	
	@Override
	public T setLogAndNotPrint(IAttrLog alog) {
		this.alog = alog;
		isPrintLog = false;
		return getReturnObject();
	}
	
	@Override
	public T log(String name, Object value) {
		alog.log(name, value, AutoLogMaxLength);
		return getReturnObject();
	}
	
}
