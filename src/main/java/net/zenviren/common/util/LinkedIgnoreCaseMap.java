/*
 * Adds nothing to Spring's LinkedCaseInsensitiveMap beyond a serial version and a no-argument
 * constructor.
 */
package net.zenviren.common.util;

import org.springframework.util.LinkedCaseInsensitiveMap;

/**
 * 有序的Map，key查找时忽略大小写，保存时保留原来的大小写
 */
public class LinkedIgnoreCaseMap<V> extends LinkedCaseInsensitiveMap<V> {

	private static final long serialVersionUID = 1L;

	public LinkedIgnoreCaseMap() {
	}
}
