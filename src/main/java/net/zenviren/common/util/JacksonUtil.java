/*
 * Wraps one shared ObjectMapper, set to ignore unknown properties, for writing and reading JSON.
 * Checked Jackson failures are rethrown as JacksonUtilException; on parsing, the message carries
 * the input text.
 */
package net.zenviren.common.util;

import java.util.List;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import net.zenviren.common.el.SpEL;

/**
 * JSON转换工具，使用一个共享的ObjectMapper(忽略未知属性)
 */
public class JacksonUtil {

	/**
	 * Every caller shares this instance, and getDefaultObjectMapper returns it, so reconfiguring
	 * it changes every later call.
	 */
	private static final ObjectMapper objectMapper = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	public static ObjectMapper getDefaultObjectMapper() {
		return objectMapper;
	}

	public static String toJsonString(Object obj) {
		try {
			return objectMapper.writeValueAsString(obj);
		} catch (Exception e) {
			throw new JacksonUtilException("JacksonUtil.toJsonString出错！", e);
		}
	}

	public static <T> T parseJsonString(String jsonStr, Class<T> cls) {
		try {
			return objectMapper.readValue(jsonStr, cls);
		} catch (Exception e) {
			throw new JacksonUtilException("JacksonUtil.parseJsonString出错！jsonStr=" + jsonStr, e);
		}
	}

	public static <T> T parseJsonString(String jsonStr, TypeReference<T> typeRef) {
		try {
			return objectMapper.readValue(jsonStr, typeRef);
		} catch (Exception e) {
			throw new JacksonUtilException("JacksonUtil.parseJsonString出错！jsonStr=" + jsonStr, e);
		}
	}

	public static ParseJsonMap parseJsonToMap(String jsonStr) {
		return parseJsonString(jsonStr, ParseJsonMap.class);
	}

	/**
	 * 把json对象或数组解析成Map或List，作为SpEL的根对象
	 */
	public static SpEL parseJsonToSpEl(String jsonStr) {
		// A null input becomes empty text and surrounding whitespace is trimmed, so " [1,2]" is
		// read as a List. Anything else, including empty text, is parsed as a JSON object into a
		// map.
		String str = jsonStr == null ? "" : jsonStr.trim();
		if (str.startsWith("[")) {
			return SpEL.build(parseJsonString(str, List.class));
		}
		return SpEL.build(parseJsonToMap(str));
	}
}
