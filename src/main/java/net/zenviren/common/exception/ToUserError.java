/*
 * Contract for exceptions that carry a user-facing code, message and request id; the static
 * helpers turn any Throwable into display text or a JsonResponse, substituting the caller's
 * defaults when nothing user-facing is set.
 */
package net.zenviren.common.exception;

import net.zenviren.common.entity.JsonResponse;
import net.zenviren.common.util.BasicUtil;

/**
 * 返回用户的错误异常
 */
public interface ToUserError {
	int getRid();
	String getErrorCode();
	String getErrorMsg();
	
	default String getRidString() {
		return "(rid=" + getRid() + ")";
	}
	
	default JsonResponse toJsonResponse(int emptyCode, String emptyMsg) {
		return ToUserError.getJsonResponse(this, emptyCode, emptyMsg);
	}
	
	/**
	 * 把错误的提示消息返回用户端(浏览端)
	 * @param e 异常
	 * @param withRid boolean
	 * @param emptyMsg String
	 * @return String
	 */
	static String getToUserMsg(Throwable e, boolean withRid, String emptyMsg) {
		if (e instanceof ToUserError) {
			ToUserError ue = (ToUserError) e;
			String code = BasicUtil.getString(ue.getErrorCode(), "");
			String msg = BasicUtil.getString(ue.getErrorMsg(), "");

			if (code.length() > 0) {
				code = "[" + code + "]";
			}
			// Code and message, read with an empty default, join as "[code]msg": code "500" and
			// message "fail" give "[500]fail", and "[500]fail(rid=7)" with withRid when the rid is
			// 7.
			String restr = code + msg;

			if (restr.length() > 0) {
				if (withRid) {
					return restr + ue.getRidString();
				} else {
					return restr;
				}
			} else {
				if (withRid) {
					return emptyMsg + ue.getRidString();
				} else {
					return emptyMsg;
				}

			}
		} else {
			// A plain Throwable has no rid, so emptyMsg is returned even when withRid is true.
			return emptyMsg;
		}
	}
	
	/**
	 * 把用户错误转成JsonResponse返回给浏览端
	 * @param ue ToUserError
	 * @param emptyCode int
	 * @param emptyMsg String
	 * @return JsonResponse
	 */
	static JsonResponse getJsonResponse(ToUserError ue, int emptyCode, String emptyMsg) {
		JsonResponse jr = new JsonResponse();
		// Each field falls back on its own default, and the string code must parse as an int or
		// parseInt throws NumberFormatException.
		if (ue.getErrorCode() != null) {
			jr.setCode(Integer.parseInt(ue.getErrorCode()));
		} else {
			jr.setCode(emptyCode);
		}
		if (ue.getErrorMsg() != null) {
			jr.setMessage(ue.getErrorMsg());
		} else {
			jr.setMessage(emptyMsg);
		}
		return jr;
	}
	
	/**
	 * 把用户错误转成JsonResponse返回给浏览端
	 * @param e Throwable
	 * @param emptyCode int
	 * @param emptyMsg String
	 * @return JsonResponse
	 */
	static JsonResponse getJsonResponse(Throwable e, int emptyCode, String emptyMsg) {
		if (e instanceof ToUserError) {
			return ToUserError.getJsonResponse((ToUserError) e, emptyCode, emptyMsg);
		}
		else {
			return JsonResponse.of(emptyCode, emptyMsg);
		}
	}
	
	static <T> T requireNonNull(T obj, String exMsg, String toUserCode, String toUserMsg) {
		if(obj == null) {
			throw new BubbleRunTimeException(exMsg).setToUserError(toUserCode, toUserMsg, true);
		}else {
			return obj;
		}
	}
	
	/**
	 * Unlike the four-argument form, this sets only the user message and leaves the code null.
	 */
	static <T> T requireNonNull(T obj, String toUserMsg) {
		if(obj == null) {
			throw new BubbleRunTimeException("requireNonNull!").setToUserError(toUserMsg, true);
		}else {
			return obj;
		}
	}
}
