/*
 * A Jackson serializer that writes an UnsignedShort as a bare JSON number taken from getValue,
 * without serializing the object as a structure of fields.
 */
package net.zenviren.common.helper;

import java.io.IOException;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import net.zenviren.common.util.UnsignedShort;

/**
 * Writes UnsignedShort as its unsigned JSON number.
 */
public class UnSignedShortJsonSerializer extends JsonSerializer<UnsignedShort> {

    public void serialize(UnsignedShort value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        gen.writeNumber(value.getValue());
    }
}
