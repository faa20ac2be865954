/*
 * Unchecked exception this package uses to report configuration, execution and response-conversion
 * failures, optionally with a cause.
 */
package net.zenviren.cloud.http;

import net.zenviren.common.exception.BubbleRunTimeException;

public class HttpUtilException extends BubbleRunTimeException {
	private static final long serialVersionUID=1L;

	public HttpUtilException(String msg) {
		super(msg);
	}
	
	public HttpUtilException(String msg,Throwable e) {
		super(msg,e);
	}
}
