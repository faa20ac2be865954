/*
 * Envelope of a JSON response with an integer code, a message and typed data; ofJson fills it by
 * streaming the top-level fields with Jackson, and the of factories build it directly. code starts
 * at -1, so an envelope whose JSON lacks "code" keeps -1.
 */
package net.zenviren.common.entity;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.type.TypeReference;

import net.zenviren.common.el.SpEL;
import net.zenviren.common.exception.BubbleRunTimeException;
import net.zenviren.common.util.JacksonUtil;

/**
 * JSON请求接口的返回结果
 * <p>
 * 
 * @param <T> 类型参数
 */
public class JsonRespData<T> {
	private int code = -1;
	private String message;
	private T data;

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

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}

	/**
	 * JSON转成JsonRespData类
	 * 
	 * @param <T>     TypeReference范型参数
	 * @param jsonStr jsonStr
	 * @param typeRef typeRef
	 * @return JsonRespData<T> JsonRespData<T>
	 */
	public static <T> JsonRespData<T> ofJson(String jsonStr, TypeReference<T> typeRef) {
		// The parser comes from the shared ObjectMapper's factory, so it carries that mapper as
		// its codec, which readValueAs below needs in order to bind data.
		JsonFactory jsonFactory  = JacksonUtil.getDefaultObjectMapper().getFactory();
		try {
			JsonParser p=jsonFactory.createParser(jsonStr);
			try {
				JsonToken tk=p.nextToken();
				
				JsonRespData<T> jd = new JsonRespData<T>();
				// Walks the top-level fields; the subtree of an unknown field is skipped, so a
				// nested "code", "message" or "data" inside it is not picked up.
				while(tk!=null) {
					JsonToken token = p.getCurrentToken();
					if(token == JsonToken.FIELD_NAME) {
						String field = p.getText();
						if(field.equals("code")) {
							p.nextToken();
							jd.setCode(p.getIntValue());
						} else if(field.equals("message")) {
							p.nextToken();
							// A JSON null message becomes Java null rather than the text "null".
							jd.setMessage(p.getCurrentToken() == JsonToken.VALUE_NULL ? null : p.getText());
						} else if(field.equals("data")) {
							p.nextToken();
							// readValueAs consumes the whole data subtree; for example
							// {"code":0,"message":"ok","data":[1,2]} with a TypeReference for
							// List<Integer> yields code 0, message "ok" and data [1,2].
							jd.setData(p.readValueAs(typeRef));
						} else {
							p.nextToken();
							p.skipChildren();
						}
					}
					tk=p.nextToken();
				}
				return jd;
			} finally {
				// Runs before any exception is wrapped, on success and failure alike.
				p.close();
			}
		} catch (Exception e) {			
			// Any parse or binding failure, such as a non-numeric code, surfaces as an unchecked
			// BubbleRunTimeException wrapping the cause.
			throw new BubbleRunTimeException("JacksonUtil.toJsonString出错！", e);
		}
	}

	public static <T> JsonRespData<T> of(int code, String message, Class<T> cls) {
		JsonRespData<T> re = new JsonRespData<T>();
		re.code = code;
		re.message = message;
		return re;
	}

	public static <T> JsonRespData<T> of(int code, String message, T data) {
		JsonRespData<T> re = new JsonRespData<T>();
		re.code = code;
		re.message = message;
		re.data = data;
		return re;
	}

	/**
	 * dataToSpEL
	 * @return SpEL
	 */
	public SpEL dataToSpEL() {
		return SpEL.build(data);
	}

	/**
	 * toExceptionString
	 * @return String
	 */
	public String toExceptionString() {
		return "[" + code + "]" + message;
	}

	/**
	 * toString
	 * @return String
	 */
	@Override
	public String toString() {
		return "JsonRespData [code=" + code + ", message=" + message + ", data=" + data + "]";
	}

	
}
