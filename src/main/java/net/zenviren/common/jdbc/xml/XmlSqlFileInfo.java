/*
 * Holds per-file data: the namespace, the file name, and a map from each fragment id to its SQL
 * text. Calling addToSqlMap with an id that already exists replaces the earlier text, so the last
 * fragment added under an id wins.
 */
package net.zenviren.common.jdbc.xml;

import java.util.HashMap;
import java.util.Map;

/**
 * 一个xml sql文件的信息：namespace、文件名和全局的&lt;sql id&gt;片段
 */
public class XmlSqlFileInfo {
	private String namespace;
	private String fileName;
	private Map<String,String> sqlMap=new HashMap<String,String>();

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void addToSqlMap(String id,String sqlText){
		sqlMap.put(id, sqlText);
	}

	/**
	 * 不存在时返回null
	 */
	public String getSqlById(String id){
		return sqlMap.get(id);
	}
}
