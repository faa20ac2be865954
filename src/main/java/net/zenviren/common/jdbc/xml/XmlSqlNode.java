/*
 * Holds one piece of statement SQL as text in which each child node is marked by a ${name}
 * placeholder. The children are kept in a map under those names, in insertion order. The parser
 * fills the buffer and the map, and getSql returns the text with placeholders not yet resolved.
 */
package net.zenviren.common.jdbc.xml;

import java.util.LinkedHashMap;
import java.util.Map;

import org.dom4j.Node;

/**
 * 面向xml文件中的sql语句节点<br>
 * 普通sql语句由XmlSqlNode解析<br>
 * foreach,include等由子类实现解析<br>
 * 
 *
 */
public class XmlSqlNode{
	private String parentReplaceName;
	private XmlSqlNode parentXmlSqlNode;
	private StringBuilder sqlsb=new StringBuilder();
	private Map<String,XmlSqlNode> replaceNodeMap=new LinkedHashMap<String,XmlSqlNode>();
	
	public String getParentReplaceName() {
		return parentReplaceName;
	}
	
	/**
	 * A name such as _XmlSqlNode_IfNode_0 gives ${_XmlSqlNode_IfNode_0}. A node with no name, such
	 * as a statement root, gives null.
	 */
	public String getParentReplaceFullName(){
		if(this.parentReplaceName==null)return null;
		return "${"+this.parentReplaceName+"}";
	}

	void setParentReplaceName(String parentReplaceName) {
		this.parentReplaceName = parentReplaceName;
	}

	void addReplaceSqlNode(XmlSqlNode xmlSqlNode){
		xmlSqlNode.setParentXmlSqlNode(this);
		// If a second child has the same replace name, it replaces the first in the map, and both
		// are linked to this node as parent.
		this.replaceNodeMap.put(xmlSqlNode.getParentReplaceName(), xmlSqlNode);
	}

	/**
	 * 设置父节点
	 * @param parentXmlSqlNode
	 */
	void setParentXmlSqlNode(XmlSqlNode parentXmlSqlNode) {
		this.parentXmlSqlNode=parentXmlSqlNode;
	}

	void appendToSqlsb(Node node){
		sqlsb.append(node.getText());
	}

	void appendToSqlsb(String str){
		if(str!=null)sqlsb.append(str);
	}
	
	public XmlSqlNode getParentXmlSqlNode() {
		return parentXmlSqlNode;
	}
	
	public String getSql(){
		return sqlsb.toString();
	}

	public Map<String, XmlSqlNode> getReplaceNodeMap() {
		return replaceNodeMap;
	}

}
