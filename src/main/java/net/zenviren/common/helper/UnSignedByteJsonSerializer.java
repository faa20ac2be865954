/*
 * A Jackson serializer that writes an UnsignedByte as a bare JSON number taken from getValue, with
 * no wrapping object. Jackson handles null values before this is called.
 */
package net.zenviren.common.helper;

import java.io.IOException;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import net.zenviren.common.util.UnsignedByte;

/**
 * Writes UnsignedByte as its unsigned JSON number.
 */
public class UnSignedByteJsonSerializer extends JsonSerializer<UnsignedByte> {

    public void serialize(UnsignedByte value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        gen.writeNumber(value.getValue());
    }
}
