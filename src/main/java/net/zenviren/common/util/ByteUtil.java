/*
 * Converts between primitive integers and big-endian byte arrays, and renders bytes as uppercase
 * hex.
 */
package net.zenviren.common.util;

/**
 * byte数组与数字的转换，高位在前(big-endian)
 */
public class ByteUtil {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	public static String byteToHexStr(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// Masking after the shift drops sign extension; for example byte -1 (0xFF) gives
			// indexes 15 and 15, producing "FF".
			sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
		}
		return sb.toString();
	}

	public static byte[] longToByte(long value) {
		byte[] bytes = new byte[8];
		for (int i = 7; i >= 0; i--) {
			// Fills the array from the last index, so the lowest byte lands at index 7 and the
			// highest at index 0.
			bytes[i] = (byte) value;
			value >>>= 8;
		}
		return bytes;
	}

	public static byte[] intToByte(int value) {
		return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
	}

	public static int byteToInt(byte[] bytes) {
		// Each byte is masked with 0xFF before the shift so a negative byte does not spread its
		// sign into higher bits; only the first four bytes are read.
		return ((bytes[0] & 0xFF) << 24) | ((bytes[1] & 0xFF) << 16) | ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF);
	}

	public static short byteToShort(byte high, byte low) {
		return (short) (((high & 0xFF) << 8) | (low & 0xFF));
	}

	public static byte[] shortToByte(short value) {
		return new byte[] { (byte) (value >>> 8), (byte) value };
	}
}
