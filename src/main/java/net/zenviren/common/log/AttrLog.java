/*
 * Accumulates log text in one buffer, appending each label/value pair as a bracketed entry. It
 * also keeps error and warn flags, which decide the level at which print writes the whole text.
 */
package net.zenviren.common.log;

import net.zenviren.common.util.BasicUtil;

import org.slf4j.Logger;

public class AttrLog implements IAttrLog{
	
	private StringBuffer sb = new StringBuffer();
	
	private boolean errorFlag = false;
	private boolean warnFlag = false;
	
	private AttrLog () {
	}
	
	public static AttrLog get() {
		return new AttrLog();
	}
	
	public static AttrLog get(String msg) {
		AttrLog al = new AttrLog();
		al.sb.append(msg);
		return al;
	}
	
	public static AttrLog get(String label, String msg) {
		AttrLog al = new AttrLog();
		// The label is wrapped in brackets before msg, so get("A", "x") starts the text with
		// "[A]x".
		al.sb.append("[").append(label).append("]").append(msg);
		return al;
	}

	@Override
	public AttrLog append(String msg) {
		sb.append(msg);
		return this;
	}
	
	@Override
	public AttrLog log(String label, Object obj) {
		return log(label, obj, -1);
	}
	
	@Override
	public AttrLog log(String label, Object obj, int limitLength) {
		// A null value is written as empty, so log("k", null) appends "[k=]".
		String v = "";
		if(obj != null) {
			if(obj instanceof Class<?>) {
				v = ((Class<?>)obj).getSimpleName();
			}else if(obj instanceof Throwable) {
				v = BasicUtil.exceptionMsg((Throwable)obj);
			}else {
				v = obj.toString();
			}
		}
		String vend = "";
		// A zero or negative limitLength means no cut; with a limit of 5, "abcdefg" becomes
		// "[k=abcde...]".
		if(limitLength > 0 && v.length() > limitLength) {
			v = v.substring(0, limitLength);
			vend = "...";
		}
		sb.append("[").append(label).append("=").append(v).append(vend).append("]");
		return this;
	}
	
	@Override
	public AttrLog logError(String label, Object obj) {
		log(label, obj);
		return setErrorFlag(true);
	}
	
	@Override
	public AttrLog logError(Throwable e) {
		// The throwable is turned into text first, so it is logged like any other value before the
		// log is marked as an error.
		log("Exception", BasicUtil.exceptionMsg(e));
		return setErrorFlag(true);
	}

	@Override
	public String toString() {
		return sb.toString();
	}
	
	@Override
	public AttrLog setErrorFlag(boolean b) {
		errorFlag = b;
		return this;
	}

	@Override
	public boolean isErrorFlag() {
		return errorFlag;
	}
	
	@Override
	public AttrLog setWarnFlag(boolean b) {
		warnFlag = b;
		return this;
	}
	
	@Override
	public boolean isWarnFlag() {
		return warnFlag;
	}
	
	@Override
	public void print(Logger log) {
		// The text is logged once: at error when the error flag is set, else at warn or debug.
		if(isErrorFlag()) {
			log.error(toString());
		}else if(isWarnFlag()) {
			log.warn(toString());
		}else {
			log.debug(toString());
		}
	}
	
}
