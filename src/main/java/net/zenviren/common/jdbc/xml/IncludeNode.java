/*
 * Stores the refid attribute text as given and does no lookup of its own.
 */
package net.zenviren.common.jdbc.xml;

/**
 * include节点<br>
 * 引用同一文件中refid对应的&lt;sql&gt;片段
 */
public class IncludeNode extends XmlSqlNode{
	private String refid;

	public String getRefid() {
		return refid;
	}
	public void setRefid(String refid) {
		this.refid = refid;
	}
}
