/*
 * Unchecked exception used across the JDBC helper to wrap lower-level failures with a message.
 */
package net.zenviren.common.jdbc;

import net.zenviren.common.exception.BubbleRunTimeException;

public class JdbcUtilException extends BubbleRunTimeException {
	private static final long serialVersionUID = 1L;

	public JdbcUtilException(String msg) {
		super(msg);
	}
	
	public JdbcUtilException(String msg, Throwable e){
		super(msg, e);
	}
}
