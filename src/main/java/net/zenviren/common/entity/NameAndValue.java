/*
 * Pairs a name with a typed value in final fields; the static factory of mirrors the constructor
 * and infers the value type.
 */
package net.zenviren.common.entity;

/**
 * 不可变的名称和值
 */
public class NameAndValue<V> {

	private final String name;
	private final V value;

	public NameAndValue(String name, V value) {
		this.name = name;
		this.value = value;
	}

	public static <V> NameAndValue<V> of(String name, V value) {
		return new NameAndValue<>(name, value);
	}

	public String getName() {
		return name;
	}

	public V getValue() {
		return value;
	}
}
