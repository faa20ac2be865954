/*
 * Builds a new JAXB context and unmarshaller on every call, reading the XML through a string
 * reader.
 */
package net.zenviren.common.util;

import java.io.StringReader;

import javax.xml.bind.JAXBContext;

/**
 * 使用JAXB把xml转换成java对象
 */
public class JaxbXmlUtil {

	@SuppressWarnings("unchecked")
	public static <K> K convertToJavaBean(String xml, Class<K> cls) {
		try {
			return (K) JAXBContext.newInstance(cls).createUnmarshaller().unmarshal(new StringReader(xml));
		} catch (Exception e) {
			// Any failure is rethrown unchecked, with the original cause kept.
			throw new RuntimeException("JaxbXmlUtil.convertToJavaBean出错！", e);
		}
	}
}
