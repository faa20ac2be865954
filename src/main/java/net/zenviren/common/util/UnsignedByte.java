/*
 * Holds one byte and reads it back as a value from 0 to 255, and Jackson uses the named serializer
 * classes for this type.
 */
package net.zenviren.common.util;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import net.zenviren.common.helper.UnSignedByteJsonSerializer;
import net.zenviren.common.helper.UnsignedByteJsonDeserializer;

@JsonSerialize(using = UnSignedByteJsonSerializer.class)
@JsonDeserialize(using = UnsignedByteJsonDeserializer.class)
public class UnsignedByte {

	private byte value;

	public static UnsignedByte of(String value) {
		return of(Integer.parseInt(value));
	}

	public static UnsignedByte of(int value) {
		// The cast keeps the low 8 bits, so 300 is stored as 44 and -1 reads back as 255.
		return UnsignedByte.of((byte) value);
	}

	public static UnsignedByte of(short value) {
		return UnsignedByte.of((byte) value);
	}

	public static UnsignedByte of(byte value) {
		UnsignedByte us = new UnsignedByte();
		us.value = value;
		return us;
	}

	public void setValue(int value) {
		this.value = (byte) value;
	}

	public int getValue() {
		if (this.value < 0) {
			// Negative bytes are the upper half of the range: a stored -56 gives -56 + 256 = 200.
			return this.value + 256;
		}
		return this.value;
	}

	public int getUnsignedByte() {
		return getValue();
	}

	public byte getByte() {
		return this.value;
	}

	@Override
	public String toString() {
		return String.valueOf(this.getValue());
	}
}
