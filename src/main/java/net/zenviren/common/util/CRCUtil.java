/*
 * Computes the CRC32 of a string's UTF-8 bytes as lowercase hex with no leading zeros, so a result
 * may be shorter than 8 characters.
 */
package net.zenviren.common.util;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

/**
 * CRC32校验
 */
public class CRCUtil {

	public static String calcCrcHex(String str) {
		CRC32 crc = new CRC32();
		crc.update(str.getBytes(StandardCharsets.UTF_8));
		return Long.toHexString(crc.getValue());
	}
}
