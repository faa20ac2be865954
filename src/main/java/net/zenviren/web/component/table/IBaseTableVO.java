/*
 * Lets table request objects expose their paging settings as a PageBy.
 */
package net.zenviren.web.component.table;

import net.zenviren.common.jdbc.value.PageBy;

public interface IBaseTableVO {

	public PageBy toPageBy();
}
