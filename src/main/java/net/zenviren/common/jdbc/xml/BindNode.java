/*
 * Holds the raw name and value attribute text of a bind element as strings; nothing here evaluates
 * the value.
 */
package net.zenviren.common.jdbc.xml;

/**
 * bind节点<br>
 * 把value表达式的值以name绑定，供同级及下级节点使用
 */
public class BindNode extends XmlSqlNode{
	private String name;
	private String value;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
}
