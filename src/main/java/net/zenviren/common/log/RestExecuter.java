/*
 * Runs a function for a REST call and always turns the outcome into a JSON string. The result goes
 * through a success converter, a ToUserError through its own converter, and any other exception
 * through a fallback one. Each converter can be replaced through setConvert, where a null argument
 * keeps the current one. The attribute log records timing, errors and the response text.
 */
package net.zenviren.common.log;

import java.util.function.Function;

import net.zenviren.common.entity.JsonRespData;
import net.zenviren.common.entity.JsonResponse;
import net.zenviren.common.exception.BubbleRunTimeException;
import net.zenviren.common.exception.ToUserError;
import net.zenviren.common.function.ThrowableFunction;
import net.zenviren.common.util.JacksonUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestExecuter extends AbstractAutoLog<RestExecuter>{
	
	private static final Logger log = LoggerFactory.getLogger(RestExecuter.class);
	
	public static final int SuccessCode = 10000;
	public static final int ValidateErrorCode = 5011;

	private Function<Object, Object> successConvert = null;
	private Function<ToUserError, Object> toUserErrorConvert = null;
	private Function<Exception, Object> otherExceptionConvert = null;
	
	protected RestExecuter() {
		super("[RestExecuter]", log);

		successConvert = RestExecuter::successConvert;
		toUserErrorConvert = RestExecuter::toUserErrorConvert;
		otherExceptionConvert = RestExecuter::otherExceptionConvert;
	}
	
	public static RestExecuter build() {
		return new RestExecuter();
	}
	
	public static RestExecuter build(Logger log, String msg) {
		RestExecuter re = new RestExecuter();
		re.setLog(log, msg);
		return re;
	}
	
	@Override
	protected RestExecuter getReturnObject() {
		return this;
	}

	@Override
	protected void onLogConstTime(long time) {
	}
	
	public RestExecuter setConvert(Function<Object, Object> successConvert, Function<ToUserError, Object> toUserErrorConvert,
	        Function<Exception, Object> otherExceptionConvert) {
		if(successConvert != null) this.successConvert = successConvert;
		if(toUserErrorConvert != null) this.toUserErrorConvert = toUserErrorConvert;
		if(otherExceptionConvert != null) this.otherExceptionConvert = otherExceptionConvert;
		return this;
	}
	
	public String run(ThrowableFunction<IAttrLog, Object> exec) {
		Object resp = null;
		try {
			long l1 = System.currentTimeMillis();
			Object obj = exec.apply(alog);
			long l2 = System.currentTimeMillis();
			alog.log("耗时", l2-l1);
			// Conversion runs inside the try, so an exception thrown by the success converter is
			// converted like one thrown by exec.
			resp = successConvert.apply(obj);
		}catch(Exception e) { // 所有异常都会被处理
			if(e instanceof ToUserError) {
				ToUserError ue = (ToUserError) e;
				resp = toUserErrorConvert.apply(ue);
			} else {
				resp = otherExceptionConvert.apply(e);
			}
			// Setting the error flag here forces the final print even when printing is off.
			alog.logError(e);
			postLogger.error("RestExecuter执行出错！" + alog.toString(), e);
		}
		String respstr = "";
		try {
			respstr = JacksonUtil.toJsonString(resp);
			return respstr;
		}catch(Exception e) {
			alog.logError("RestExecuter返回值转json出错！", e);
			// A serialisation failure is rethrown, but the finally block still prints, with an
			// empty response text.
			throw new BubbleRunTimeException(alog.toString(), e);
		}finally {
			if (alog.isErrorFlag() ||isPrintLog) {
				alog.log("restResp", IAutoLog.autoCutString(respstr));
				alog.print(postLogger);
			}
		}
	}
	
	public static Object successConvert(Object obj) {
		// Objects already of a response type pass through; anything else is wrapped with code
		// 10000 and "success".
		if(obj instanceof JsonResponse) return obj;
		if(obj instanceof JsonRespData) return obj;
		return JsonResponse.of(SuccessCode, "success", obj);
	}
	
	public static JsonResponse toUserErrorConvert(ToUserError e) {
		return ToUserError.getJsonResponse(e, 9999, "其他异常");
	}
	
	/**
	 * The exception is not used; every other exception maps to the same code 9999 response.
	 */
	public static JsonResponse otherExceptionConvert(Exception e) {
		String emsg = "其他异常！";
		return JsonResponse.of(9999, emsg);
	}
}
