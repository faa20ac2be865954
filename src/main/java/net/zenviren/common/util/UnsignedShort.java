/*
 * Holds one short and reads it back in an int as a value from 0 to 65535, and Jackson uses the
 * named serializer classes for this type. ByteUtil does the conversion to and from bytes.
 */
package net.zenviren.common.util;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import net.zenviren.common.helper.UnSignedShortJsonSerializer;
import net.zenviren.common.helper.UnsignedShortJsonDeserializer;

@JsonSerialize(using = UnSignedShortJsonSerializer.class)
@JsonDeserialize(using = UnsignedShortJsonDeserializer.class)
public class UnsignedShort {

	private short value;

	public static UnsignedShort of(String value) {
		// The text is read as an int, and the cast to short keeps the low 16 bits, so "65535" is
		// stored as -1.
		return of(Integer.parseInt(value));
	}

	public static UnsignedShort of(short value) {
		UnsignedShort us = new UnsignedShort();
		us.value = value;
		return us;
	}

	public static UnsignedShort of(int value) {
		return UnsignedShort.of((short) value);
	}

	public static UnsignedShort of(byte value) {
		UnsignedShort us = new UnsignedShort();
		// A byte is sign-extended, so (byte) -1 reads back as 65535, not 255.
		us.value = value;
		return us;
	}

	public static UnsignedShort ofBytes(byte[] barr) {
		if (barr.length < 2) {
			throw new RuntimeException("读取short至少要有2个byte！");
		}
		// Only the first two bytes are used; longer arrays are accepted and the rest is ignored.
		return of(ByteUtil.byteToShort(barr[0], barr[1]));
	}

	public void setValue(int value) {
		this.value = (short) value;
	}

	public int getValue() {
		if (this.value < 0) {
			return this.value + 65536;
		}
		return this.value;
	}

	public int getUnsignedShort() {
		return getValue();
	}

	public short getShort() {
		return this.value;
	}

	public byte[] getBytes() {
		return ByteUtil.shortToByte(this.value);
	}

	@Override
	public String toString() {
		return String.valueOf(this.getValue());
	}
}
