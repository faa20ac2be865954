/*
 * Jackson deserializer that builds an UnsignedInt from a JSON integer via UnsignedInt.of.
 */
package net.zenviren.common.helper;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

import net.zenviren.common.util.UnsignedInt;

public class UnsignedIntJsonDeserializer extends JsonDeserializer<UnsignedInt> {
    public UnsignedIntJsonDeserializer() {
    }

    public UnsignedInt deserialize(JsonParser jsonParser, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        // Reads the token as a long so values above Integer.MAX_VALUE, such as 4294967295, are
        // accepted by the parser; a null parser yields UnsignedInt.of(0).
        return jsonParser != null ? UnsignedInt.of(jsonParser.getLongValue()) : UnsignedInt.of(0);
    }
}
