/*
 * Jackson deserializer that builds an UnsignedShort from a JSON integer via UnsignedShort.of.
 */
package net.zenviren.common.helper;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

import net.zenviren.common.util.UnsignedShort;

public class UnsignedShortJsonDeserializer extends JsonDeserializer<UnsignedShort> {
    public UnsignedShortJsonDeserializer() {
    }

    public UnsignedShort deserialize(JsonParser jsonParser, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        // An int covers the whole unsigned 16-bit range, 0 to 65535; a null parser yields
        // UnsignedShort.of(0), and no range check happens here.
        return jsonParser != null ? UnsignedShort.of(jsonParser.getIntValue()) : UnsignedShort.of(0);
    }
}
