/*
 * Jackson deserializer that turns a JSON number into a fresh LongAdder holding that value, so
 * counter fields can be read straight from JSON.
 */
package net.zenviren.common.helper;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.util.concurrent.atomic.LongAdder;

public class JacksonLongToLongAdder extends JsonDeserializer<LongAdder> {
    public JacksonLongToLongAdder() {
    }

    public LongAdder deserialize(JsonParser jsonParser, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        if (jsonParser != null) {
            LongAdder la = new LongAdder();
            // getLongValue fails for non-numeric tokens or for numbers outside the long range.
            la.add(jsonParser.getLongValue());
            return la;
        } else {
            return new LongAdder();
        }
    }
}
