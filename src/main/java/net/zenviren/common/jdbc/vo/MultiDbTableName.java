/*
 * Collects pairs of old and new table names in insertion order. The static factories build the
 * list from one pair or from several DbTableName values, and the setter replaces the whole list.
 */
package net.zenviren.common.jdbc.vo;

import java.util.ArrayList;
import java.util.List;

/**
 * 表名映射对象集合<br>
 *
 */
public class MultiDbTableName{
	private List<DbTableName> tableNameList=new ArrayList<DbTableName>();

	/**
	 * @param oldTableName 源表名
	 * @param newTableName 新表名
	 */
	public static MultiDbTableName of(String oldTableName,String newTableName){
		return of(DbTableName.of(oldTableName,newTableName));
	}

	public static MultiDbTableName of(DbTableName ...tableName){
		MultiDbTableName mtn=new MultiDbTableName();
		
		// Calling with no arguments gives an empty collection. Null entries are added as given.
		for(DbTableName tn:tableName){
			mtn.tableNameList.add(tn);
		}
		
		return mtn;
	}
	
	public List<DbTableName> getTableNameList() {
		// Returns the live list, so changes the caller makes show up here.
		return tableNameList;
	}

	public void addTableName(DbTableName tableName){
		this.tableNameList.add(tableName);
	}
	
	public void setTableNameList(List<DbTableName> tableNameList) {
		this.tableNameList = tableNameList;
	}
	
	
}
