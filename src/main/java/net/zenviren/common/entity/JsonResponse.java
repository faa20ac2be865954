/*
 * Builds response objects that carry a code, a message and an arbitrary data value. The
 * two-argument factory leaves data null.
 */
package net.zenviren.common.entity;

/**
 * 返回浏览端的JSON结果：{"code","message","data"}
 */
public class JsonResponse extends JsonRespCode {

	private Object data;

	public static JsonResponse of(int code, String message) {
		return of(code, message, null);
	}

	public static JsonResponse of(int code, String message, Object data) {
		JsonResponse jr = new JsonResponse();
		jr.setCode(code);
		jr.setMessage(message);
		jr.data = data;
		return jr;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}
}
