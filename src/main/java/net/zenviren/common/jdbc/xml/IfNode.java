/*
 * Node for an if element. It keeps the test attribute as plain text, as set by the parser.
 */
package net.zenviren.common.jdbc.xml;

/**
 * if节点<br>
 * if元素是最常用的判断语句 ,主要用于实现某些简单的条件选择。
 * 
 *
 */
public class IfNode extends XmlSqlNode{
	/**
	 * 测试表达式
	 */
	private String testExp;

	public String getTestExp() {
		return testExp;
	}

	public void setTestExp(String testExp) {
		this.testExp = testExp;
	}
	
}
