/*
 * Built only through of, which sets the old and new table names. No setter exists, so version
 * always keeps its default of 0.
 */
package net.zenviren.common.jdbc.vo;

/**
 * 一张物理表：sql中要替换的表名(oldTaleName)及替换后的表名
 */
public class DbTableName {
	private String oldTaleName;
	private String tableName;
	private int version;

	public static DbTableName of(String oldTableName, String newTableName) {
		DbTableName tn = new DbTableName();
		tn.oldTaleName = oldTableName;
		tn.tableName = newTableName;
		return tn;
	}

	public String getOldTaleName() {
		return oldTaleName;
	}

	public String getTableName() {
		return tableName;
	}

	public int getVersion() {
		return version;
	}
}
