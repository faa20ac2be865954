/*
 * Sets up TrimNode settings in its constructor and adds no behaviour of its own.
 */
package net.zenviren.common.jdbc.xml;

/**
 * set节点<br>
 * 前面加上set，去掉开头或结尾多余的逗号
 */
public class SetNode extends TrimNode{

	public SetNode(){
		setPrefix("set");
		setPrefixOverrides(",");
		setSuffixOverrides(",");
	}
}
