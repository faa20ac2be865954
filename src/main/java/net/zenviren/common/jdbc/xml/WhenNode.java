/*
 * Node for a when element inside choose. Like IfNode, it keeps only the test attribute as text.
 */
package net.zenviren.common.jdbc.xml;

/**
 * When节点
 * choose中的when元素与if的格式一样
 * 
 *
 */
public class WhenNode extends XmlSqlNode{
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
