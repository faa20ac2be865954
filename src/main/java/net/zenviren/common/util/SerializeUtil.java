/*
 * Converts any object to bytes or to a Base64 string through standard Java serialization, and back
 * again. The string methods only wrap the byte methods, and every checked failure is rethrown as a
 * RuntimeException with the cause attached.
 */
package net.zenviren.common.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.commons.codec.binary.Base64;

/**
 * Java自带的序列化工具
 */
public class SerializeUtil {

	/**
	 * 对象序列化为byte[]
	 */
	public static byte[] encodeObject(Object obj) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(bos));
			oos.writeObject(obj);
			// The buffered layer holds written bytes until it is flushed, so the flush and close
			// must come before reading the byte array, or the array may come out short.
			oos.flush();
			oos.close();

			return bos.toByteArray();

		} catch (Exception e) {
			throw new RuntimeException("encodeObject出错！", e);
		}
	}

	/**
	 * byte[]序列化为对象
	 */
	public static Object decodeObject(byte[] barr) {
		try {
			ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(new ByteArrayInputStream(barr)));
			return ois.readObject();

		} catch (Exception e) {
			throw new RuntimeException("decodeObject出错！", e);
		}
	}

	/**
	 * 将对象序列化为字符串
	 */
	public static String encodeObjectToString(Object obj) {
		byte[] barr = encodeObject(obj);

		return Base64.encodeBase64String(barr);
	}

	/**
	 * 将字符串序列化为对象
	 */
	public static Object decodeObjectFromString(String objstr) {
		byte[] barr = Base64.decodeBase64(objstr);

		return decodeObject(barr);
	}
}
