/*
 * Wraps SimpleDateFormat so that one instance can be shared across threads. Each thread keeps its
 * own SimpleDateFormat in a thread-local, and format and parse pass through to it after checking
 * that it carries this instance's pattern.
 */
package net.zenviren.common.util;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 线程安全的SimpleDateFormat
 */
public class ThreadSafeDateFormat extends DateFormat {
	private static final long serialVersionUID = 1L;
	
	private static final ThreadLocal<SimpleDateFormat> fmttl = new ThreadLocal<>();
	private String pattern;
	
	public ThreadSafeDateFormat(String pattern) {
		this.pattern = pattern;
	}

	private SimpleDateFormat getSimpleDateFormat() {
		SimpleDateFormat sdf = fmttl.get();
		// the thread-local cache is shared by all instances, so rebuild it when the pattern differs
		if (sdf == null || !sdf.toPattern().equals(pattern)) {
			sdf = new SimpleDateFormat(pattern);
			fmttl.set(sdf);
		}
		return sdf;
	}

	@Override
	public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition) {
		return getSimpleDateFormat().format(date, toAppendTo, fieldPosition);
	}
	
	@Override
	public Date parse(String source, ParsePosition pos) {
		return getSimpleDateFormat().parse(source, pos);
	}
	
	@Override
	public Object clone() {
		// Only the pattern is carried over, and the new instance draws on the same per-thread
		// cache as the original.
		return new ThreadSafeDateFormat(pattern);
	}
}
