/*
 * Holds a table request's paging and sorting parameters and converts them into PageBy and OrderBy
 * values for the JDBC layer. Either conversion can return null, so callers must check before
 * applying it.
 */
package net.zenviren.web.component.table;

import net.zenviren.common.jdbc.DbColumn;
import net.zenviren.common.jdbc.JdbcUtil;
import net.zenviren.common.jdbc.value.OrderBy;
import net.zenviren.common.jdbc.value.PageBy;

public class BaseTableVO2 implements IBaseTableVO {

	@DbColumn(ignore=true)
	private int pageSize;
	@DbColumn(ignore=true)
	private int pageNo;
	@DbColumn(ignore=true)
	private String sortType;
	@DbColumn(ignore=true)
	private String sortProp;
	
	public PageBy toPageBy()
	{
		PageBy p = new PageBy(pageSize,pageNo);
		// Returns null instead of the PageBy unless it reports itself set, so callers can skip
		// paging.
		if(p.isSetted())
		{
			return p;
		}
		return null;
	}
	
	public OrderBy toOrderBy()
	{
		if(sortProp!=null&&sortType!=null)
		{
			OrderBy o = new OrderBy();
			o.setOrderColumns(sortProp);
			// Only a case-insensitive "DESC" sorts descending; any other non-null value, such as
			// "desc " with a trailing space, falls back to ascending.
			if(sortType.equalsIgnoreCase("DESC"))
			{
				o.setOrderType(JdbcUtil.OrderType.DESC);
			}
			else
			{
				o.setOrderType(JdbcUtil.OrderType.ASC);
			}
			return o;
		}
		
		return null;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public int getPageNo() {
		return pageNo;
	}

	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}

	public String getSortType() {
		return sortType;
	}

	public void setSortType(String sortType) {
		this.sortType = sortType;
	}

	public String getSortProp() {
		return sortProp;
	}

	public void setSortProp(String sortProp) {
		this.sortProp = sortProp;
	}
}
