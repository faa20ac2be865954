/*
 * Jackson deserializer that builds an UnsignedByte from a JSON integer, reading the token as an
 * int through UnsignedByte.of.
 */
package net.zenviren.common.helper;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

import net.zenviren.common.util.UnsignedByte;

public class UnsignedByteJsonDeserializer extends JsonDeserializer<UnsignedByte> {
    public UnsignedByteJsonDeserializer() {
    }

    public UnsignedByte deserialize(JsonParser jsonParser, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        // A null parser yields UnsignedByte.of(0); the int is passed to of with no range check
        // done here.
        return jsonParser != null ? UnsignedByte.of(jsonParser.getIntValue()) : UnsignedByte.of(0);
    }
}
