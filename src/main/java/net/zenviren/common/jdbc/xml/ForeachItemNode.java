/*
 * Stands for one pass of a foreach node, told apart only by its index. Its SQL text, replace-node
 * map and parent all come from the owning ForeachNode, so every item shares one template and one
 * set of child nodes.
 */
package net.zenviren.common.jdbc.xml;

import java.util.Map;

/**
 * Foreach循环体内部节点<br>
 * foreach中的每项都是使用单独的一个对象
 *
 */
public class ForeachItemNode extends XmlSqlNode{
	/**
	 * foreach父节点
	 */
	private ForeachNode foreachNode;
	
	/**
	 * 索引编号
	 */
	private int index;

	public ForeachItemNode(ForeachNode foreachNode,int index){
		this.foreachNode=foreachNode;
		this.index=index;
	}
	
	@Override
	public XmlSqlNode getParentXmlSqlNode() {
		return foreachNode;
	}
	
	/**
	 * 使用父节点sql
	 */
	@Override
	public String getSql() {
		return foreachNode.getSql();
	}
	
	/**
	 * 使用父节点的Map集合
	 */
	@Override
	public Map<String,XmlSqlNode> getReplaceNodeMap(){
		return foreachNode.getReplaceNodeMap();
	}
	
	public ForeachNode getForeachNode(){
		return foreachNode;
	}
	
	public int getIndex() {
		return index;
	}
}
