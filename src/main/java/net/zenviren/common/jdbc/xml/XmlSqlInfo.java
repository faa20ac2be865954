/*
 * Links one parsed statement to its file info, id and root node. getSql returns the root's text
 * with placeholders left in it, or null when no node is set.
 */
package net.zenviren.common.jdbc.xml;

/**
 * 单条xml sql语句信息
 *
 */
public class XmlSqlInfo {
	private XmlSqlFileInfo sqlFileInfo;
	private String sqlId;
	private XmlSqlNode sqlNode;
	
	public String getSql(){
		return this.sqlNode!=null?this.sqlNode.getSql():null;
	}
	
	public String getMapKey(){
		// Joins namespace and id with a dot; for example, namespace user and id findAll give
		// user.findAll. sqlFileInfo must be set first.
		return this.sqlFileInfo.getNamespace()+"."+this.sqlId;
	}

	public String getSqlId() {
		return sqlId;
	}

	public void setSqlId(String sqlId) {
		this.sqlId = sqlId;
	}

	public XmlSqlFileInfo getSqlFileInfo() {
		return sqlFileInfo;
	}
	
	public void setSqlFileInfo(XmlSqlFileInfo sqlFileInfo) {
		this.sqlFileInfo = sqlFileInfo;
	}
	
	public XmlSqlNode getSqlNode() {
		return sqlNode;
	}

	public void setSqlNode(XmlSqlNode sqlNode) {
		this.sqlNode = sqlNode;
	}
	
}
