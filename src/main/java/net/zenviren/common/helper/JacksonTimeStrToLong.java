/*
 * Jackson deserializer that reads a time string as epoch milliseconds, parsing it with TimeUtil's
 * View format.
 */
package net.zenviren.common.helper;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

import net.zenviren.common.util.BasicUtil;
import net.zenviren.common.util.TimeUtil;

public class JacksonTimeStrToLong extends JsonDeserializer<Long> {
    public JacksonTimeStrToLong() {
    }

    public Long deserialize(JsonParser jsonParser, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        // A null parser, or text that BasicUtil.isNotEmpty rejects, yields 0L without any parse
        // attempt; getText is read twice for the same token.
        return jsonParser != null && BasicUtil.isNotEmpty(jsonParser.getText()) ? TimeUtil.parseToMillis(jsonParser.getText(), TimeUtil.DefaultFmtType.View) : 0L;
    }
}
