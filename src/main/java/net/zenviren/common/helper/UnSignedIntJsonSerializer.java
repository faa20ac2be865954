/*
 * A Jackson serializer that writes an UnsignedInt as a bare JSON number read through getLong. A
 * long can hold values above Integer.MAX_VALUE, which an int cannot.
 */
package net.zenviren.common.helper;

import java.io.IOException;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import net.zenviren.common.util.UnsignedInt;

/**
 * Writes UnsignedInt as its unsigned JSON number.
 */
public class UnSignedIntJsonSerializer extends JsonSerializer<UnsignedInt> {

    public void serialize(UnsignedInt value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        gen.writeNumber(value.getLong());
    }
}
