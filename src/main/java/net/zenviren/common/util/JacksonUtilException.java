/*
 * Runtime exception type with message-only and message-plus-cause constructors, each passing its
 * arguments straight to BubbleRunTimeException.
 */
package net.zenviren.common.util;

import net.zenviren.common.exception.BubbleRunTimeException;

public class JacksonUtilException extends BubbleRunTimeException {

	private static final long serialVersionUID = 1L;

	public JacksonUtilException(String msg) {
		super(msg);
	}
	
	public JacksonUtilException(String msg, Throwable e) {
		super(msg, e);
	}
}
