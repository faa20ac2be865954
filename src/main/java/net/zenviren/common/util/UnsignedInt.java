/*
 * Holds one int and reads it back in a long as an unsigned value from 0 to 4294967295, and Jackson
 * uses the named serializer classes for this type.
 */
package net.zenviren.common.util;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import net.zenviren.common.helper.UnSignedIntJsonSerializer;
import net.zenviren.common.helper.UnsignedIntJsonDeserializer;

@JsonSerialize(using = UnSignedIntJsonSerializer.class)
@JsonDeserialize(using = UnsignedIntJsonDeserializer.class)
public class UnsignedInt {

	private int value;

	public static UnsignedInt of(String value) {
		// The text is read as a long so that values above Integer.MAX_VALUE fit; the later cast to
		// int then keeps the low 32 bits.
		return of(Long.parseLong(value));
	}

	public static UnsignedInt of(int value) {
		UnsignedInt us = new UnsignedInt();
		us.value = value;
		return us;
	}

	public static UnsignedInt of(long value) {
		return UnsignedInt.of((int) value);
	}

	public static UnsignedInt of(short value) {
		UnsignedInt us = new UnsignedInt();
		us.value = value;
		return us;
	}

	public static UnsignedInt of(byte value) {
		// A byte or short is sign-extended, so (byte) -1 is stored as -1 and reads back as
		// 4294967295, not 255.
		UnsignedInt us = new UnsignedInt();
		us.value = value;
		return us;
	}

	public static UnsignedInt ofBytes(byte[] barr) {
		if (barr.length < 4) {
			throw new RuntimeException("读取int至少要有4个byte！");
		}
		return of(ByteUtil.byteToInt(barr));
	}

	public long getLong() {
		if (this.value < 0) {
			// For example, 4294967295 stored as -1 gives -1 + 2^32 = 4294967295.
			return this.value + 0x100000000L;
		}
		return this.value;
	}

	public long getUnsignedInt() {
		return getLong();
	}

	public int getInt() {
		return this.value;
	}

	public byte[] getBytes() {
		return ByteUtil.intToByte(this.value);
	}

	@Override
	public String toString() {
		return String.valueOf(this.getLong());
	}
}
