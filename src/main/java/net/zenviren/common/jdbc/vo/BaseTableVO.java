/*
 * Holds paging and ordering settings, each field marked DbColumn(ignore=true), and turns them into
 * PageBy and OrderBy values for a query. toPageBy and toOrderBy return null when the settings are
 * not usable, so a caller can skip paging or ordering.
 */
package net.zenviren.common.jdbc.vo;

import net.zenviren.common.jdbc.DbColumn;
import net.zenviren.common.jdbc.JdbcUtil;
import net.zenviren.common.jdbc.value.OrderBy;
import net.zenviren.common.jdbc.value.PageBy;

/**
 * 数据库表VO基类<br>
 * 该类用作:<br>
 * 分页和排序,写入到VO中,可直接sql查询参数使用<br>
 * 需自行增加与数据库表相关的字段<br>
 * 
 */
@Deprecated
public class BaseTableVO{
	/**
	 * 每页条数<br>
	 * 如果&lt;1,不分页.(默认不分页)
	 */
	@DbColumn(ignore=true)
	private int perPage;
	/**
	 * 页索引(从1开始)<br>
	 */
	@DbColumn(ignore=true)
	private int pageIndex;

	/**
	 * 排序类型(ASC或DESC)<br>
	 * 非DESC时按ASC处理
	 */
	@DbColumn(ignore=true)
	private String orderType;
	
	/**
	 * ;号分隔的字段列表
	 */
	@DbColumn(ignore=true)
	private String orderColumns;

	public PageBy toPageBy(){
		PageBy p=new PageBy(this.perPage,this.pageIndex);
		// PageBy itself decides whether the values count as set. When they do not, null is
		// returned instead of an unset PageBy.
		if(p.isSetted()){
			return p;
		}
		return null;
	}
	
	public OrderBy toOrderBy(){
		// Both fields must be present. A null in either one means no ordering at all, even when
		// the other is filled.
		if(this.orderColumns==null||this.orderType==null){
			return null;
		}
		OrderBy o=new OrderBy();
		o.setOrderColumns(this.orderColumns);
		// Only the text DESC, in any letter case, gives descending order. Any other text, such as
		// "desc " with a trailing space, falls back to ascending.
		if(this.orderType.equalsIgnoreCase("DESC")){
			o.setOrderType(JdbcUtil.OrderType.DESC);
		}else{
			o.setOrderType(JdbcUtil.OrderType.ASC);
		}
		return o;
	}
	
	public int getPerPage() {
		return perPage;
	}
	
	public void setPerPage(int perPage) {
		this.perPage = perPage;
	}
	
	public int getPageIndex() {
		return pageIndex;
	}
	
	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}
	
	public String getOrderType() {
		return orderType;
	}
	
	public void setOrderType(String orderType) {
		this.orderType = orderType;
	}
	
	public String getOrderColumns() {
		return orderColumns;
	}
	
	public void setOrderColumns(String orderColumns) {
		this.orderColumns = orderColumns;
	}
	
}
