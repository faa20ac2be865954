/*
 * Holds a numeric response code and its message text; JsonResponse extends it to add a data
 * payload.
 */
package net.zenviren.common.entity;

/**
 * 返回码和提示消息
 */
public class JsonRespCode {

	private int code;
	private String message;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
