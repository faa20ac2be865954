/*
 * Runtime exception whose detail message is "[code]message", for example "[404]not found", with
 * the same code and message stored as the user-facing error.
 */
package net.zenviren.common.exception;

/***
 * 错误码例外
 */
public class ErrorCodeException extends BubbleRunTimeException {

	private static final long serialVersionUID = 1L;

	public ErrorCodeException(int errorCode, String errorMsg) {
		super("[" + errorCode + "]" + errorMsg);
		this.setToUserError(errorCode, errorMsg, true);
	}

	public ErrorCodeException(String errorCode, String errorMsg) {
		super("[" + errorCode + "]" + errorMsg);
		this.setToUserError(errorCode, errorMsg, true);
	}

	public ErrorCodeException(int errorCode, String errorMsg, Exception e) {
		super("[" + errorCode + "]" + errorMsg, e);
		// Passing true overrides any code and message the parent constructor copied from a
		// ToUserError cause.
		this.setToUserError(errorCode, errorMsg, true);
	}

	public ErrorCodeException(String errorCode, String errorMsg, Exception e) {
		super("[" + errorCode + "]" + errorMsg, e);
		this.setToUserError(errorCode, errorMsg, true);
	}
}
